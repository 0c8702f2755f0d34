// Stand-in for the terminal SDK's Java front (com.alnolix.rba_sdk, not to be had): the link settings of Connect.
// Only the declarations the device layer's RBA driver names; the terminal behind it is simulated (see RBA_API).
package com.alnolix.rba_sdk;

public class Comm_Settings {

    public int Interface_id;
    public String Com_Port;
    public String Port_Num;
    public String IP_Address;
    public int AutoDetect;
    public int BaudRate;
    public int DataBits;
    public int FlowControl;
    public int StopBits;
    public int Parity;
}
