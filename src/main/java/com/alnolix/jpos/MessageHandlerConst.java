package com.alnolix.jpos;

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//    Interface representing the connection type constants of the message handler.
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////
public interface MessageHandlerConst {

    /**
     * Connection types are sequential values, not bits, so a handler uses exactly one.
     */
    int MSGHDLR_CONN_TYPE_RS232 = 0;
    int MSGHDLR_CONN_TYPE_USBHID = 1;
    int MSGHDLR_CONN_TYPE_ETHERNET = 2;

}
