package com.alnolix.jpos.services;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Abstract base for the device services. It holds the JPOS entry, the event callbacks and the
 * message handler that every subclass uses to talk to the terminal.
 */
public abstract class BaseJposDeviceService
        implements BaseService, MessageHandlerClient, UIAConst, JposConst, JposServiceInstance,JposDeviceServiceConst
{

    protected JposEntry __m_JposEntry;
    protected EventCallbacks __m_EventCallbacks = null;

    /**
     * The API used to communication to hardware.
     */
    protected MessageHandler __m_MessageHandler;

    /**
     * The Application version
     */
    protected int __m_nAppVersion;

    /**
     * The path for the form files.
     */
    protected String __m_sFormPath;
    /**
     * The target platform for this instance ...
     */
    protected int __m_nPlatform;

    protected int __m_nTerminal_subModel;

    private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);

    public void AdjustTeliumDisplayTextAt(Long theX, Long theY, Long theAttribute,
                                          String theData, Boolean theExpCmd, Boolean flag) {

        boolean isExpCmd = true;
        boolean isEraseLine = false;

        //operationId //0x00 clear all
        //            //0x01 draw regular text at cursor position
        //            //0x02 fill blank line at cursor position
        //            //0x20 erase line (fill spaces starting at cursor)
        //            //

        Long width = 0L;
        String text = "";
        if (theAttribute == 0x00l) {//clear all
            Adjust5992DisplayTextAt(theX, theY, 8l, theData, isExpCmd, isEraseLine);
        } else if (theAttribute == 0x02l) {//fill blank line at cursor position

            width = 2l;//font type
            long column = (theX * 31) / 4;
            long row = (theY) * 8;
            text = theData;

        } else if (theAttribute == 0x20l) {//erase line (fill spaces starting at cursor)
            width = 2l;//font type
            long column = ((theX * 31) / 4) - 1;
            long row = (theY) * 8;
            text = theData;
            text = IngenicoUtility.fill('-', text.length());
        }
        else if (theAttribute == 0x01l) {//draw regular text at cursor position
            width = 13l;//font type
            long column = (theX * 31) / 4;
            long row = (theY) * 8;
            for (int i = 0; i < theData.length(); ++i) {
                text += theData.charAt(i);
                text += ' ';
            }

        }

    }

    /**
     * Sends command 0x34 to draw text and returns the raw reply only when the device accepts it.
     * Column and row are split as value % 255 and value / 255, not by 256. For example, column 300
     * gives low 45 and high 1.
     */
    public byte[] DisplayTextAt(Long column, Long row, String text, Long font,
                                Boolean baseX, Boolean highLow, Boolean hTextScale,
                                Boolean vTextScale) throws JposException {

        byte[] data,temp;
        int start;

        temp = IngenicoUtility.getCp850Bytes(text);
        // hTextScale picks the 7-byte header with two-byte coordinates. Otherwise a 4-byte header
        // carries one byte each for column and row, so values above 255 are cut to their low byte.
        if (hTextScale) {//large packet
            start = 7;
            data = new byte[start + temp.length];

            int col_low = (int)(column%255);
            int col_high = (int)(column/255);

            int row_low = (int)(row%255);
            int row_high = (int)(row/255);

            // Byte 0 holds only the text length, without the header. Since it is stored as a byte,
            // text longer than 255 CP850 bytes wraps.
            data[0] = (byte)(data.length - start);
            // A 255 here sets the long form apart from the short form, whose byte 1 is the column
            // itself.
            data[1] = (byte)255;
            // vTextScale selects high byte first for column and row
            if (vTextScale) {
                data[2] = (byte)col_high;
                data[3] = (byte)col_low;
                data[4] = (byte)row_high;
                data[5] = (byte)row_low;

            } else {
                data[2] = (byte)col_low;
                data[3] = (byte)col_high;
                data[4] = (byte)row_low;
                data[5] = (byte)row_high;
            }
            // If highLow is false, the font is dropped and 0 is sent in its place.
            if (highLow) {
                data[6] = font.byteValue();
            } else {
                data[6] = 0;
            }
        } else {//short packet
            start = 4;
            data = new byte[start + temp.length];
            data[0] = (byte)(data.length - start);
            data[1] = column.byteValue();
            data[2] = row.byteValue();

            if (highLow) {
                data[3] = font.byteValue();
            }
            else {
                data[3] = 0;
            }
        }
        System.arraycopy(temp, 0, data, start, temp.length);
        try {
            byte msg[] = __m_MessageHandler.sendRcvMsg((byte)0x34, data, data.length);

            byte[] crc = new byte[1];

            // The check byte sits at reply index msg[3] + 4, read as unsigned. It must equal 0x31,
            // or the reply is rejected before the status is looked at.
            crc[0] = msg[(msg[3] & 0xFF) + 4];

            byte _0x31 = 0x31;
            if (crc[0] != _0x31) {
                throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
            } else {

                if (msg[3] == JPOS_SUCCESS) {
                    return msg;
                } else {
                    throw new JposException(JPOS_E_FAILURE,
                            "[" + msg[2] + "] " + "Display text failed");
                }
            }
        } catch (JposException ex) {
            // JposExceptions raised above pass through unchanged. Any other failure, such as a
            // short reply indexing past its end, is wrapped as JPOS_E_FAILURE.
            throw ex;
        } catch (Exception exc) {
            throw new JposException(JPOS_E_FAILURE, "Could not display text at",
                    exc);
        }
    }

    public void fireDIOEvent(int aNumData, int eventNum, Object aObjData) {
        s_Logger.debug("Fire direct io event: "+aNumData);
        s_Logger.debug("direct io event data: "+eventNum);
        if(aObjData==null)
            s_Logger.debug("direct io object: null");
        else if(aObjData instanceof byte[]){
            byte[] temp=(byte[])aObjData;
            s_Logger.debug("direct io object bytes: "+IngenicoUtility.getMsgBytes_(temp,temp.length));
        } else{
            s_Logger.debug("direct io object String: "+aObjData.toString());
        }
        // __m_EventCallbacks starts as null, so it must be set before any event is fired.
        __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), aNumData, eventNum, aObjData));

    }

    /**
     * Each call starts its own thread so the caller is not blocked by listeners. Events fired this
     * way have no guaranteed order relative to one another.
     */
    public void AsyncFireDIOEvent(final int aEventNumber, final int aNumData, final Object aObjData) {
        Runnable runnable = new Runnable() {
            public void run() {
                fireDIOEvent(aEventNumber, aNumData, aObjData);
            }
        };
        (new Thread(runnable, "TAG_INGENICO_DirectIOEventThread")).start();
    }

    public void fireStatusUpdateEvent(Object sender, int status) {
        s_Logger.debug("Fire StatusUpdate Event with status: "+status);
        __m_EventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(sender,status));
    }

    /**
     * Checks the LRC first, then accepts response code 0 or 0xF0 as success. Any other code is
     * logged with the last error and thrown.
     */
    public void validateDirectIOResult(UIAMessageMapper aRespMsg) throws JposException {

        aRespMsg.validateLRC(JPOS_E_FAILURE, s_Logger);

        if ((aRespMsg.getResponseCode() != (byte)0xF0) && (aRespMsg.getResponseCode() != 0)){
            String msg = String.format("Error status from device: 0x%02X"
                    , aRespMsg.getResponseCode());
            s_Logger.fatal(msg);
            s_Logger.fatal("Last Error Message: " + getLastError());
            throw new JposException(JPOS_E_FAILURE, msg);
        }
    }

    /**
     * Accepts the same response codes as validateDirectIOResult but does not check the LRC. It
     * either returns true or throws.
     */
    public boolean validateDirectIOMessage(UIAMessageMapper aRespMsg,int aNumData,int expectedNumData,int SubCmd) throws JposException {

        if ((aRespMsg.getResponseCode() != (byte)0xF0) && (aRespMsg.getResponseCode() != 0)){
            String msg = String.format("Error status from device: 0x%02X"
                    , aRespMsg.getResponseCode());
            s_Logger.fatal(msg);
            s_Logger.fatal("Last Error Message: " + getLastError());
            throw new JposException(JPOS_E_FAILURE, msg);
        }
        return true;
    }

    public void validateNumericData(int lppCmd, int[] aNumericData) throws JposException {
        if (aNumericData == null || aNumericData.length < 1) {
            s_Logger.fatal(String.format("Could not directIO : %s. Numeric parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
            throw new JposException(JPOS_E_FAILURE, String.format("Could not directIO : %s. Numeric parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
        }
    }

    public void validateObjectData(int lppCmd, Object aObjData) throws JposException {
        // The test uses the toString() length, so any object whose text is empty counts as
        // missing.
        if (aObjData == null || aObjData.toString().length() < 1) {
            s_Logger.fatal(String.format("Could not directIO : %s. Object parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
            throw new JposException(JPOS_E_FAILURE, String.format("Could not directIO : %s. Object parameter is NULL or empty",
                                Integer.toHexString(lppCmd)));
        }
    }

    /**
     * Sends a file to the device in packets of command 0x91. Each packet is 0x05 0x00, a
     * little-endian total length, 0x91, the file name, 0xFF, a content chunk and a CRC byte. A
     * final packet with no content closes the transfer.
     */
    protected void downloadFile(File resource) throws JposException {
        byte[] data = null;
        byte[] temp = null;
        temp = resource.getName().getBytes();
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(IngenicoUtility.getMsgBytes_(temp, temp.length));
            s_Logger.debug("" + resource.getName() + " File length: " + temp.length);
        }
        // The name, including its dot, must fit in 12 bytes to keep the 8.3 form. For example,
        // "FORM1234.FRM" is exactly 12.
        if (temp.length > 12) {
            throw new JposException(JPOS_E_FAILURE,
                "File name must be 8.3");
        }
        BufferedInputStream ps = null;
        int num = -1;
        int offset = 0;
        try {
            byte[] msg_data = null;
            if (!resource.exists()) {

                // The form path is prefixed as plain text with no separator added, so
                // __m_sFormPath must end in one.
                String str_path = "" + this.__m_sFormPath + resource.getPath();
                resource = new File(str_path);
            }

            s_Logger.debug((resource.exists()) ? "File exists." :
                "File does not exist.");

            ps = new BufferedInputStream(new FileInputStream(resource));
            // available() is taken as the whole file length, and the loops below size every packet
            // from it.
            int resource_len = ps.available();
            // The capability is checked once here. The same flag decides both the start request
            // and the final status polling.
            boolean flag = HasDownloadStatusSupport();//verify file saved successfully
            if (flag) {
                startSaveNewFile(temp);
            }
            // Full chunks are 1000 bytes. Because the test is "> 0", a remainder of exactly 1000
            // goes to the tail packet. For example, 2500 bytes gives two full packets and a
            // 500-byte tail, while an empty file sends only the closing packet.
            while (resource_len - 1000 > 0) {
                // The packet size is 1007 + name length: 5 header bytes, the name, the 0xFF, 1000
                // content bytes and 1 CRC. With a 12-byte name that is 1019, or 0xFB 0x03 in the
                // length bytes.
                data = new byte[1007 + temp.length];
                data[offset++] = 0x05;
                data[offset++] = 0x00;
                data[offset++] = (byte)((1007 + temp.length) & 0xFF);
                data[offset++] = (byte)((1007 + temp.length) >> 8);
                data[offset++] = (byte)0x91;
                System.arraycopy(temp, 0, data, offset, temp.length);
                offset += temp.length;
                data[offset++] = (byte)0xFF;

                ps.read(data, offset, 1000);

                data[data.length - 1] = IngenicoUtility.calcCRC(data,
                    data.length - 1);
                msg_data = __m_MessageHandler.sendMyMsg(data, data.length);
                // 0xF7 and 0x12 are reported with their own messages. Any other non-success status
                // fails in a general way. The same three checks follow every packet.
                if (msg_data[3] == (byte)0xF7) {
                    s_Logger.fatal("Security violation.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] Security exception");
                }
                if (msg_data[3] == (byte)0x12) {
                    s_Logger.fatal("File length verfication failed.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] File length verfication failed.");
                }
                if (msg_data[3] != JPOS_SUCCESS) {
                    s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                    throw new JposException(JPOS_E_FAILURE,
                        "Could not load file");
                }
                resource_len -= 1000;
                // offset is reused as the write position, so it must go back to 0 before the next
                // packet is built.
                offset = 0;
            }
            if (resource_len > 0) {
                offset = 0;
                data = new byte[resource_len + 7 + temp.length];
                data[offset++] = 0x05;
                data[offset++] = 0x00;
                data[offset++] = (byte)((resource_len + 7 + temp.length) & 0xFF);
                data[offset++] = (byte)((resource_len + 7 + temp.length) >> 8);
                data[offset++] = (byte)0x91;
                System.arraycopy(temp, 0, data, offset, temp.length);
                offset += temp.length;
                data[offset++] = (byte)0xFF;
                ps.read(data, offset, resource_len);
                data[data.length - 1] = IngenicoUtility.calcCRC(data,
                    data.length - 1);
                msg_data = __m_MessageHandler.sendMyMsg(data, data.length);
                if (msg_data[3] == (byte)0xF7) {
                    s_Logger.fatal("Security violation.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] Security exception");
                }
                if (msg_data[3] == (byte)0x12) {
                    s_Logger.fatal("File length verfication failed.");
                    throw new JposException(JPOS_E_FAILURE,
                        "[" + msg_data[2] + "] File length verfication failed.");
                }
                if (msg_data[3] != JPOS_SUCCESS) {
                    s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                    throw new JposException(JPOS_E_FAILURE,
                        "Could not load file");
                }
            }
            offset = 0;
            // The closing packet has no content. Its 0xFF follows the name directly and the CRC
            // comes last.
            data = new byte[7 + temp.length]; // 7 header + length of filename;
            data[offset++] = 0x05;
            data[offset++] = 0x00;
            data[offset++] = (byte)((7+ temp.length) & 0xFF);
            data[offset++] = (byte)((7+ temp.length) >> 8);
            data[offset++] = (byte)0x91;
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;
            data[offset++] = (byte)0xFF; // File content always end with "FF" BEL command

            data[data.length-1]= IngenicoUtility.calcCRC(data, data.length-1);

            s_Logger.debug("Setting timeout to 20");
            // The device may take a long time to commit the file, so the reply wait is raised to
            // 300000 ms for this packet only.
            __m_MessageHandler.setTimeOut(300000);
            msg_data = __m_MessageHandler.sendMyMsg(data, data.length);
            if (msg_data[3] == (byte)0xF7) {
                s_Logger.fatal("Security violation.");
                throw new JposException(JPOS_E_FAILURE,
                    "[" + msg_data[2] + "] Security exception");
            }
            if (msg_data[3] == (byte)0x12) {
                s_Logger.fatal("File length verfication failed.");
                throw new JposException(JPOS_E_FAILURE,
                    "[" + msg_data[2] + "] File length verfication failed.");
            }
            if (msg_data[3] != JPOS_SUCCESS) {
                s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                throw new JposException(JPOS_E_FAILURE, "Could not load file");
            }

            ps.close();
            if (flag) {
                // Polling runs only when the start request was sent, so that the two stay paired.
                verifySavedFileStatus(temp);
            }

        }
        catch (JposException ex)
        {
            String lastError=getLastError();
            s_Logger.fatal("Could not download file", ex);
            throw ex;
        }
        catch (Exception exc)
        {
            String lastError=getLastError();
            s_Logger.fatal("Could not download file", exc);
            throw new JposException(JPOS_E_FAILURE, "Could not load file", exc);
        } finally {
            //Reset communication timeout
            s_Logger.debug("Resetting timeout");
            // Runs on every path, so the timeouts raised for the last packet and for polling never
            // outlive this call.
            __m_MessageHandler.resetTimeOut();
            try {
                if (ps != null)
                    ps.close();
            } catch (IOException exc) {
                s_Logger.fatal("Could not close stream", exc);
                throw new JposException(JPOS_E_FAILURE,
                    "Could not close io stream", exc);
            }
        }

    }

    protected byte[] directIOSaveFile(File resource) throws JposException, IOException, InterruptedException {
        File mResource = null;
        byte[] temp=null;
        temp = resource.getName().getBytes();
        if(s_Logger.isDebugEnabled())
        {
            s_Logger.debug(IngenicoUtility.getMsgBytes_(temp, temp.length));
            s_Logger.debug(resource.getName() + " File name length: " + temp.length);
        }

        // If the name does not resolve in the working folder, it is looked up under __m_sFormPath.
        // A miss in both places fails before any stream is opened.
        if(!resource.exists()){
            s_Logger.debug("File does not exist in current running folder");
            s_Logger.debug("try to search file from config path: "+__m_sFormPath);
            mResource=new File(__m_sFormPath, resource.getPath());
        }else {

            mResource= resource;
        }
        s_Logger.debug((mResource.exists()) ? "File exists." :
                       "File does not exist.");
        if(!mResource.exists()){
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "File does not exists!");
        }
        BufferedInputStream inputStream = new BufferedInputStream(
                new FileInputStream(mResource));
        boolean needProgressEvent = false;
         // Progress events are on only when FireProgressEvent, trimmed and read without regard to
         // case, is "true".
         if (__m_JposEntry.hasPropertyWithName("FireProgressEvent")) {
             String value = (String)__m_JposEntry.getPropertyValue("FireProgressEvent");
             if (value.trim().equalsIgnoreCase("true")) 
		{
                needProgressEvent = true;
             }
         }

        return directIOSaveFile(inputStream, temp, mResource.getAbsolutePath(), needProgressEvent);
    }

    /**
     * The checks run in order and the first match wins. Platform 0 looks only at version 334 and
     * above. Sub-model 2 always has support. Otherwise the version ranges decide, and only a
     * version of 0 or less reaches the device query.
     */
    private boolean HasDownloadStatusSupport() {
       boolean returnValue = false;

       if (__m_nPlatform == 0){
           return  __m_nAppVersion >= 334;
       }

       if (__m_nTerminal_subModel == 2)
           return true;

       if ((__m_nAppVersion>0)&&(__m_nAppVersion<227)) {
           s_Logger.debug("Does not support status query during saving file");
           return false;
       }
       if (__m_nAppVersion>=227 && __m_nAppVersion<300){
           s_Logger.debug("Support status query during saving file");
           return true;
       }
       if (__m_nAppVersion>=300 &&__m_nAppVersion<340){
           s_Logger.debug("Does not support status query during saving file");
           return false;
       }
       if (__m_nAppVersion>=340){
           s_Logger.debug("Support status query during saving file");
           return true;
       }

       try {
           // otherwise ask the device for its capability
           String val = getAppVarReturnValueString("ro_HASDOWNLOADSTATUS");
           // A null value leaves the result false. Only a number above 0 means support.
           if (val != null) {
               if (Integer.valueOf(val) > 0) {
                   returnValue = true;
               }else{
                   returnValue = false;
               }
           }

       } catch (JposException e) {
           s_Logger.debug("Device does not support status query during saving file");
           returnValue = false;
       }
       s_Logger.debug("Support status query during saving file value: " + returnValue );

        return returnValue ;

    }

    /**
     * Announces a new file. The payload is the name followed by 0x01, encrypted through
     * KeyExchangeManager and sent as command 0x91. Any response code but success stops the
     * download.
     */
    private void startSaveNewFile(byte[] data) throws JposException {
        byte[] normalData = null;
        byte[] encrypteMsg = new byte[1+data.length];
        System.arraycopy(data,0,encrypteMsg,0,data.length);
        encrypteMsg[data.length] = 0x01;

        encrypteMsg = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, encrypteMsg);

        byte[] msg_data = __m_MessageHandler.sendRcvMsg((byte)0x91,
                                                        encrypteMsg, encrypteMsg.length);
        UIAMessageMapper uiaMsgMapper = UIAMessageMapper.parseUIAPacket(msg_data);
        uiaMsgMapper.validateLRC(JPOS_E_FAILURE, s_Logger);

        if (uiaMsgMapper.getResponseCode() != JPOS_SUCCESS) {
            s_Logger.fatal("Could not initialize download file.");
            throw new JposException(JPOS_E_FAILURE, "Could not load file" +
                    String.format(". Error 0x%02X on file %s", uiaMsgMapper.getResponseCode(), new String(data)));
        }

    }

    /**
     * Polls with command 0x95 and a payload of 0x04 followed by the name, both encrypted. Each
     * request waits up to 3000 ms.
     */
    private boolean verifySavedFileStatus(byte[] data) throws JposException, InterruptedException {
        byte[] normalData = null;
        __m_MessageHandler.setTimeOut(3000);
        byte[] encrypteMsg = new byte[1+data.length];
        System.arraycopy(data,0,encrypteMsg,1,data.length);
        encrypteMsg[0] = 0x04;

        encrypteMsg = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, encrypteMsg);

        // TIME 12000 * 500 = 100min
        int timerValue = 12000;

        // There are up to 12000 polls with 500 ms sleeps between them: 12000 × 500 ms = 6,000,000
        // ms, or 100 minutes, not counting reply time.
        while (timerValue-- > 0) {

            byte[] msg_data = __m_MessageHandler.sendRcvMsg((byte)0x95,
                    encrypteMsg, encrypteMsg.length);
            UIAMessageMapper uiaMsgMapper = UIAMessageMapper.parseUIAPacket(msg_data);
            uiaMsgMapper.validateLRC(JPOS_E_FAILURE, s_Logger);

            if (uiaMsgMapper.getResponseCode() != JPOS_SUCCESS) {
                s_Logger.fatal("verify file status error.");
                throw new JposException(JPOS_E_FAILURE, "verified download status."+String.format(" failed with rc 0x%02X", uiaMsgMapper.getResponseCode()));
            } else {
                byte[] normalizedData = uiaMsgMapper.getData();

                normalData = KeyExchangeManager.decrypt(__m_JposEntry,this,__m_MessageHandler,normalizedData);

                // In the decrypted status, 0 means done and 2 or 3 mean still in progress. Any
                // other value fails at once.
                if (normalData[0] == 0) {//success
                    s_Logger.info("verified download status. pass");
                    break;
                } else if(normalData[0]!=2&&normalData[0]!=3) {
                    s_Logger.fatal("Could not verify downloaded file status.");
                    throw new JposException(JPOS_E_FAILURE, "verified download status."+String.format(" failed with download status 0x%02X", normalData[0]));
                } else{
                    s_Logger.debug("verified download status. still in process");
                }
            }

            try {
                Thread.sleep(500l);
            } catch (InterruptedException ie) {
                s_Logger.fatal("Downloading has been interrupted");
                // The interrupt is passed back to the caller, which ends polling. downloadFile's
                // finally still resets the timeout.
                throw ie;
                }
            }
            if (timerValue <= 0) {
                throw new JposException(JPOS_E_FAILURE, "verified download status. failed with timeout");
            }
            return true;

            }

}
