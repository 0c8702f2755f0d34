/*
 * Sends short command frames to a device through the inherited sendRcvMsg and sendMyMsg exchanges
 * and checks each reply. The reply's status sits at index 3, and some commands also check a CRC
 * whose position comes from the length byte at index 1. Settings such as the timeout, backlight
 * and PIN timeout are read from the JposEntry held by the base class. Every failure is logged and
 * then reported through throwIfCondition with code 111. Methods that change the exchange timeout
 * restore it with resetTimeOut in a finally block, so later calls run with the usual timeout.
 */
package com.alnolix.jpos;

import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * This class <b>MessageHandler_Et1k</b> handles the JavaPOS Et1k interface.
 *
 */
public class MessageHandler_Et1k extends MessageHandler_Base implements Interface5992Const {
    /**
     * Shared by all instances; the isDebugEnabled checks below keep the debug strings from being
     * built when debug logging is off.
     */
    private static Logger s_Logger = Logger.getLogger(MessageHandler_Et1k.class);

    /**
     * The base constructor gets the client and entry first; the client is then also stored in
     * __m_oClient.
     */
    public MessageHandler_Et1k(MessageHandlerClient oClient, JposEntry jposEntry) throws JposException {
        super(oClient, jposEntry);
        __m_oClient = oClient;

    }

    /**
     * Sends the 0x71 turnaround request with one data byte, 0x62, and expects that byte back at
     * reply index 3. The timeout comes from the entry's "timeOut" property, which must hold an
     * Integer.
     */
    public void pingPort() throws JposException {
        byte o_[] = {
                (byte) 0x62
        };
        byte o_Ans[] = new byte[5];
        // Two tries let one reply with status 0xef, which is logged as a power-up, be followed by
        // a second request.
        int i_numtry = 2;
        int i_timeout = ((Integer) __m_JposEntry.getPropertyValue("timeOut"));
        setTimeOut(i_timeout);
        try {
            for (int i = 0; i < i_numtry; i++) {
                o_Ans = sendRcvMsg((byte) 0x71, o_, 1);

                if (s_Logger.isDebugEnabled()) {
                    s_Logger.debug(((o_Ans == null) ? "x71 Null byte rec'd" : "x71 Bytes rec'd: " + o_Ans.length));
                }
                if (o_Ans == null) {
                    s_Logger.fatal("x71 pingPort. failed");
                    // If throwIfCondition returns instead of throwing, the method returns here,
                    // because o_Ans would be null below.
                    IngenicoUtility.throwIfCondition(true, 111, "x71 pingPort. failed");
                    return;
                }
                // A reply whose status is neither 0x62 nor 0xef also falls through to the next
                // try.
                if (o_Ans[3] == 0x62) {
                    s_Logger.debug("Got a valid response. Device present");
                    break;

                }
                if (o_Ans[3] == (byte) 0xef) {
                    s_Logger.warn("Device power up occurred.");
                    continue;
                }

            }

        } // End try
        catch (JposException jposexception) {
            s_Logger.fatal("Caught JposException at Message turnaround test", jposexception);
            IngenicoUtility.throwIfCondition(true, 111,
                    "-> " + jposexception.getOrigException(), jposexception);
        } // end catch
        finally {
            // Runs on both the normal and the exception path, so the "timeOut" value never
            // outlives this call.
            resetTimeOut();
        }
        // Checks the reply from the last try made: for example, 0xef on the first try and 0x62 on
        // the second passes, while 0xef twice fails here.
        if (o_Ans[3] != 0x62) {
            s_Logger.fatal("Invalid Message turnaround response status");
            IngenicoUtility.throwIfCondition(true, 111, "Device Not Responding");
        }

        return;
    } // end pingPort

    /**
     * Sends the prebuilt I92_MSG_X08 frame through sendMyMsg and keeps part of the reply as
     * m_sSoftwareInfo. No CRC is checked on this path.
     */
    public void openDevice() throws JposException {
        // Fx 0x08 to get device info.
        byte o_[] = null;

        try {
            o_ = sendMyMsg(I92_MSG_X08, I92_MSG_X08.length);

            if (s_Logger.isDebugEnabled()) {
                s_Logger.debug(((o_ == null) ? "x08 Null byte rec'd" :
                        "x08 Bytes rec'd: " + o_.length));
            }
            if (o_ == null) {
                s_Logger.fatal("openDevice. failed");
                IngenicoUtility.throwIfCondition(true, 111, "openDevice. failed");
                return;
            }

        } // end try
        catch (Exception exception) {
            s_Logger.fatal("Could not open x08 device", exception);
            IngenicoUtility.throwIfCondition(true, 111, "Could not get device info. Fx 0x08",
                    exception);
        }

        // A nonzero status at index 3 means the device answered but refused, so no text is read
        // from the reply.
        if (o_[3] != 0) {
            // Device responded and said it is not open
            s_Logger.fatal("Invalid x08 response status");
            IngenicoUtility.throwIfCondition(true, 111, "Device Not Opened");
        }
        // Offset 0x3a is 58 and length 0x10 is 16, so the text comes from reply bytes 58 to 73. It
        // is decoded with the platform default charset.
        int i = 0x3a;
        int j = 0x10;

        m_sSoftwareInfo = new String(o_, i, j);

        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(m_sSoftwareInfo);
        }
        return;
    } // end openDevice

    /**
     * Sends one 0x0b command per configured property. Each command carries a tag and value pair:
     * 0xf9 for backLight and 0xfa for pinTimeout1. A property that is absent is skipped.
     */
    public void configureDevice() throws JposException {
        if (__m_JposEntry.hasPropertyWithName("backLight")) {
            // The property must hold a Byte. The cast runs before the try, so a wrong type escapes
            // as a ClassCastException and is not reported through throwIfCondition.
            byte b_1=(Byte) __m_JposEntry.getPropertyValue("backLight");

            byte[] o_Cmd = {(byte) 0xf9, b_1};


            try {
                byte[] o_rsp_  = sendRcvMsg((byte) 0x0b, o_Cmd, 2);

                // The length byte at index 1 is read unsigned; with a value of 6, calcCRC gets
                // length 5 and its result is compared with o_rsp_[5].
                int ii = o_rsp_[1] & 0xFF;
                // Do check of CRC before anything else
                byte my_crc_ = IngenicoUtility.calcCRC(o_rsp_, ii-1);

                ii--;// response does not have a null character

                if (my_crc_ != o_rsp_[ii]) {
                    IngenicoUtility.throwIfCondition(true,111,"Invalid CRC");
                }

                // The CRC is checked first, so a status at index 3 is only trusted from a reply
                // whose checksum matched.
                IngenicoUtility.throwIfCondition((o_rsp_[3] !=  0) , 111, "Could not configure backlight");

            } catch (Exception e) {


                IngenicoUtility.throwIfCondition(true,111, "Could not configure backlight",e);
            }


    }
        if (__m_JposEntry.hasPropertyWithName("pinTimeout1")) {
            // Same Byte precondition and reply checks as the backlight block, with tag 0xfa.
            byte b_2=  (Byte) __m_JposEntry.getPropertyValue("pinTimeout1");

            byte[] o_Cmd = {(byte) 0xfa, b_2};


            try {
                byte[] o_rsp_  = sendRcvMsg((byte) 0x0b, o_Cmd, 2);

                int ii = o_rsp_[1] & 0xFF;
                // Do check of CRC before anything else
                byte my_crc_ = IngenicoUtility.calcCRC(o_rsp_, ii-1);

                ii--;// response does not have a null character

                if (my_crc_ != o_rsp_[ii]) {
                    IngenicoUtility.throwIfCondition(true,111,"Invalid CRC");
                }

                IngenicoUtility.throwIfCondition((o_rsp_[3] !=  0) , 111, "Could not configure PIN timeout");

            } catch (Exception e) {


                IngenicoUtility.throwIfCondition(true,111, "Could not configure PIN timeout",e);
            }


        }
        return;
    } // end configureDevice

    /**
     * Sends both settings in a single 0x0b command instead of one command per setting.
     */
    public void configureDeviceDupl() throws JposException {
        int i_cmdLen=0;
        // Room for both pairs: with both properties set the frame is f9, backLight, fa,
        // pinTimeout1 and i_cmdLen is 4; with only one set it is 2.
        byte o_Cmd[] = new byte[6];
        byte o_resp_[] = null;
        int i_fldVal=0;

        if (__m_JposEntry.hasPropertyWithName("backLight")) {
            byte b_1=(Byte) __m_JposEntry.getPropertyValue("backLight");
            o_Cmd[i_cmdLen++] = (byte) 0xf9;
            o_Cmd[i_cmdLen++] = b_1;

        }
        if (__m_JposEntry.hasPropertyWithName("pinTimeout1")) {
            byte b_2=(Byte) __m_JposEntry.getPropertyValue("pinTimeout1");
            o_Cmd[i_cmdLen++] = (byte) 0xfa;
            o_Cmd[i_cmdLen++] = b_2;

        }
    // With neither property present i_cmdLen is 0, and nothing is sent.
    if (i_cmdLen<2) return;
        try {

            o_resp_=sendRcvMsg((byte) 0x0b,o_Cmd,i_cmdLen);

            // Same checks as in configureDevice: the length byte gives the CRC position, then
            // status 0 at index 3 means success.
            int ii = o_resp_[1] & 0xFF;
            // Do check of CRC before anything else
            byte my_crc_ = IngenicoUtility.calcCRC(o_resp_, ii-1);
            ii--;// response does not have a null character
            if (my_crc_ != o_resp_[ii]) {
                IngenicoUtility.throwIfCondition(true,111,"Invalid CRC");
            }
            IngenicoUtility.throwIfCondition(o_resp_[3] != 0,111,"Claim failed to configure device");

        }
        catch (Exception e) {
            // Any failure, including the CRC and status errors above, is reported again as a claim
            // failure.
            IngenicoUtility.throwIfCondition(true,111,"Device can not be claimed",e);
        }

    } // end configureDeviceDupl

    /**
     * Sends command 0x33 with the font byte as its only data and allows up to two tries.
     */
    public void setDefaultFont(byte b_Font) throws JposException {


        byte o_a1[] = new byte[1];

        o_a1[0] = b_Font;
        try {
            byte o_Ans[] = null;
            int i_numtry=2;

            for (int i = 0; i < i_numtry; i++) {
                o_Ans = sendRcvMsg((byte) 0x33, o_a1, 1);
                if (s_Logger.isDebugEnabled()) {
                    s_Logger.debug(((o_Ans == null) ? "default font. Null byte rec'd." :
                            "default font. Bytes rec'd: " + o_Ans.length));
                }

                if (o_Ans == null) {
                    s_Logger.fatal("Caught JposException Could  not set default font");
                    IngenicoUtility.throwIfCondition(true, 111, "Could not set font");
                    return;
                }
                // The CRC is checked before the status, so a bad checksum raises an error at once
                // instead of triggering a retry.
                int ii = o_Ans[1] & 0xFF;
                // Do check of CRC before anything else
                byte my_crc_ = IngenicoUtility.calcCRC(o_Ans, ii - 1);

                ii--;// response does not have a null character

                if (my_crc_ != o_Ans[ii]) {
                    s_Logger.fatal("default font CRC check failed");
                    IngenicoUtility.throwIfCondition(true, 111, "Invalid CRC");
                } else if (o_Ans[3] == 0) {
                    return;
                }
            }

        } catch (JposException e) {
            s_Logger.fatal("Caught JposException Could  not set default font", e);
            IngenicoUtility.throwIfCondition(true, 111, "Could not set font", e);
        }

        // Reached when both tries give a valid CRC but a nonzero status; the method then returns
        // without an error.
        return;
    } // end setDefaultFont

    public void echo() throws JposException {
        return;
    } // end echo

    /**
     * Sends command 0xff with data 0x01 and waits up to 60 * 1000 = 60000 for each reply, not the
     * usual timeout.
     */
    public void compressFlashMemory() throws JposException {
        byte o_a1_[] = new byte[1];
        byte o_Ans_[] = null;
        int i_timeout=60 * 1000;
        setTimeOut(i_timeout);

        o_a1_[0] = (byte) 0x01;
        // There is no catch here, so exceptions from sendRcvMsg pass to the caller unchanged after
        // the finally block resets the timeout.
        try {
            int i_numtry=2;
            for (int i = 0; i < i_numtry; i++) {
                o_Ans_ = sendRcvMsg((byte) 0xff, o_a1_, 1);
                if (s_Logger.isDebugEnabled()) {
                    s_Logger.debug(((o_Ans_ == null) ? "default font. Null byte rec'd." :
                            "default font. Bytes rec'd: " + o_Ans_.length));
                }
                if (o_Ans_ == null) {
                    s_Logger.fatal("compressFlashMemory. failed");
                    IngenicoUtility.throwIfCondition(true, 111, "compressFlashMemory. failed");
                    return;
                }
                if (o_Ans_[3] == (byte) 0x00) {
                    s_Logger.debug("Compression successful");
                    break;
                }
            }

        } // end try
        finally {
            resetTimeOut();

        }
        // Checks the status of the last reply, so a failure on the first try followed by a success
        // on the second passes.
        if (o_Ans_[3] != 0) {
            s_Logger.fatal("Compression failed error status occurred");
            IngenicoUtility.throwIfCondition(true, 111, "Device Not Responding");
        }


        return;

    }

    /**
     * Sends the same 0x71 / 0x62 turnaround as pingPort, but only once. It returns 0 when the byte
     * comes back and 1 when the status is 0xef, which is logged as a power-up. Any other status
     * raises an error.
     */
    public int online() throws JposException {
        byte o_a1_[] = {
                (byte) 0x62
        };
        try {
            byte[] o_Ans = sendRcvMsg((byte) 0x71, o_a1_, 1);

            if (s_Logger.isDebugEnabled()) {
                s_Logger.debug(((o_Ans == null) ? "online. Null byte rec'd." :
                        "online. Bytes rec'd: " + o_Ans.length));
            }
            if (o_Ans == null) {
                s_Logger.fatal("online. failed");
                IngenicoUtility.throwIfCondition(true, 111, "online. failed");
                // Each return 0 after throwIfCondition only runs if that call does not throw.
                return 0;
            }
            if (o_Ans[3] == (byte) 0x62) {
                s_Logger.debug("Message turnaround a success");
                return 0;
            }
            if (o_Ans[3] == (byte) 0xef) {
                s_Logger.warn("Power up occurred.");
                return 1;
            }

            s_Logger.fatal("Could not get online status from device");
            IngenicoUtility.throwIfCondition(true, 111, "Could not get a valid reponse.");
            return 0;


        } catch (JposException jposexception) {
            s_Logger.fatal("Caught JposException at online", jposexception);
            IngenicoUtility.throwIfCondition(true, 111, "Could not get online status. Fx 0x71",
                    jposexception);
            return 0;
        } catch (Exception exception1) {
            s_Logger.fatal("Caught Excpetion at online", exception1);
            IngenicoUtility.throwIfCondition(true, 111, "Could not get online status. Fx 0x71",
                    exception1);
            return 0;
        }
    } // end online

    /**
     * The static base routine is given this handler and its logger, and the text it leaves is then
     * read back through getStringGetLastErrorDescription.
     */
    public String getLastError() throws JposException {

        MessageHandler_Base.getLastError(this, s_Logger);
        return getStringGetLastErrorDescription();

    } // end getLastError

    /**
     * Maps b_1 to a prebuilt frame sent by sendMyMsg: 8, 9, 10, 49 and 113 are 0x08, 0x09, 0x0A,
     * 0x31 and 0x71. The reply goes back raw, with no status or CRC check.
     */
    public byte[] directIOCall(byte b_1, byte[] o_1) throws JposException {
        byte[] o_Ans = null;


        switch (b_1) {

            case 8:
                try {
                    o_Ans = sendMyMsg(IngenicoConst.ING_CMD_X08, IngenicoConst.ING_CMD_X08.length);

                    if (s_Logger.isDebugEnabled()) {
                        s_Logger.debug(((o_Ans == null) ? "x08 Null byte rec'd" :
                                "x08 Bytes rec'd: " + o_Ans.length));
                    }

                } // end try
                catch (Exception e) {
                    s_Logger.fatal("Could not directIO -x08.", e);
                    IngenicoUtility.throwIfCondition(true, 111, "Could not directIO -x08", e);
                }
                break;

            case 9:
                try {
                    o_Ans = sendMyMsg(IngenicoConst.ING_CMD_X09, IngenicoConst.ING_CMD_X09.length);

                    if (s_Logger.isDebugEnabled()) {
                        s_Logger.debug(((o_Ans == null) ? "x08 Null byte rec'd" :
                                "x08 Bytes rec'd: " + o_Ans.length));
                    }


                } // end try
                catch (Exception e) {
                    s_Logger.fatal("Could not directIO -x09.", e);
                    IngenicoUtility.throwIfCondition(true, 111, "Could not directIO -x09", e);
                }
                break;

            case 10:
                try {
                    o_Ans = sendMyMsg(IngenicoConst.ING_CMD_X0A, IngenicoConst.ING_CMD_X0A.length);

                    if (s_Logger.isDebugEnabled()) {
                        s_Logger.debug(((o_Ans == null) ? "x0A Null byte rec'd" :
                                "x0A Bytes rec'd: " + o_Ans.length));
                    }

                } // end try
                catch (Exception e) {
                    s_Logger.fatal("Could not directIO -x0A.", e);
                    IngenicoUtility.throwIfCondition(true, 111, "Could not directIO -x0A", e);
                }
                break;

            case 49:
                try {
                    o_Ans = sendMyMsg(IngenicoConst.ING_CMD_X31, IngenicoConst.ING_CMD_X31.length);

                    if (s_Logger.isDebugEnabled()) {
                        s_Logger.debug(((o_Ans == null) ? "x31 Null byte rec'd" :
                                "x31 Bytes rec'd: " + o_Ans.length));
                    }

                } // end try
                catch (Exception e) {
                    s_Logger.fatal("Could not directIO -x31.", e);
                    IngenicoUtility.throwIfCondition(true, 111, "Could not directIO -x31", e);
                }
                break;

            case 113:
                try {
                    o_Ans = sendMyMsg(IngenicoConst.ING_CMD_X71, IngenicoConst.ING_CMD_X71.length);

                    if (s_Logger.isDebugEnabled()) {
                        s_Logger.debug(((o_Ans == null) ? "x71 Null byte rec'd" :
                                "x71 Bytes rec'd: " + o_Ans.length));
                    }

                } // end try
                catch (Exception e) {
                    s_Logger.fatal("Could not directIO -x71.", e);
                    IngenicoUtility.throwIfCondition(true, 111, "Could not directIO -x71", e);
                }
                break;

            // An unknown code only logs, so the caller gets null back.
            default:
                s_Logger.info("DirectIO command unknown.");
                break;
        } // end switch
        return o_Ans;

    } // end directIOCall

    /**
     * Returns the __CapkeyExchange flag held by the base class.
     */
    public boolean capKeyExchange() {
        return (__CapkeyExchange);

    } // end capKeyExchange

    /**
     * Always false, whatever __CapkeyExchange holds.
     */
    public boolean keyExchangEnabled() {
        return (false);
    } // end keyExchangEnabled

} // end of Et1k class
