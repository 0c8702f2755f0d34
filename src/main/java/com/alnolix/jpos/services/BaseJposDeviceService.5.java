package com.alnolix.jpos.services;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public abstract class BaseJposDeviceService extends Object  implements BaseService,MessageHandlerClient,UIAConst,JposConst,JposServiceInstance,JposDeviceServiceConst{

    protected EventCallbacks __m_EventCallbacks = null;
    protected MessageHandler __m_MessageHandler;
    protected JposEntry __m_JposEntry;

    protected int __m_nTerminal_subModel;
    protected int __m_DIOCommandData, __m_nTotalFileSize;
    protected boolean __m_bUpdateFirmwareFlag;
    protected boolean __m_bSynchronizedDIO = false;
    private boolean bstopSaveFile = false;  

    // Direct IO command codes handled by the Telium manager
    private static final int[] __DIO_CMD_LIST = { 
    	0x30,
    	0x92,
    	0x91,
    	0x200,
    	0x0D,
    	0x09,
    	0x6A,
    	0x31,
    	0x36,
    	0xA1,
    	0xA6,
    	0xA2,
    	0x95,
    	0x94,
    	0x12,
    	0x13,
    	0x32,
    	0x34,
    	0x93,
    	0xEF,
    	0x35,
    	0x0B
    };

    private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);

    /**
     * Streams the file to the device as command 0x91 packets, each holding the prefix, a 0xFF byte
     * and one chunk of data, and then sends a packet with no data to close the transfer. The file
     * length comes from available(), so the stream must report its full remaining size up front.
     * Any response code other than 0 throws, and the stream is closed only on success or
     * interruption.
     */
    protected byte[] directIOSaveFile(InputStream is, byte[]prefix, String fileName, boolean sendEvents)
    		throws JposException, IOException, InterruptedException
    {
        byte[] reply = null;
        int offset = 0, start;
        // dataLen counts the bytes still to send, and fileLen stays fixed, so fileLen - dataLen is
        // the number of bytes already sent.
        int dataLen = is.available(),fileLen =  dataLen;
        updateAppVars("FILE_LEN=" + fileLen);
        if(s_Logger.isDebugEnabled()){
        	s_Logger.debug("File length: " + fileLen + " bytes" );
        }
        __m_nTotalFileSize += fileLen;
        __m_MessageHandler.setTimeOut(15000);
        boolean dlStatus = HasDownloadStatusSupport();
        if(dlStatus)
        {
            startSaveNewFile(prefix);
        }

        __m_MessageHandler.setTimeOut(3000);
        String message = String.format("%d%c%d%c%s", fileLen, 0xa, (fileLen - dataLen), 0xa, fileName);
        if(__m_bUpdateFirmwareFlag)
        {
            // The progress value is 2100 plus the percentage sent, so it runs from 2100 to 2199.
            // Example: 12000 of 40000 bytes sent gives 2100 + 30 = 2130. An empty file divides by
            // zero here when the firmware flag is set.
            int completion = ((fileLen - dataLen) * 100) / fileLen;
            completion = 2100 + completion;
            fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), completion);
        }
        else if(sendEvents == false)
        {
            ; // Do nothing!
        }
        else {
            fireDIOEvent(__m_DIOCommandData, 100002, message);
        }

        // set a SaveFilePacketSize
        int saveFilePacketSize = (__m_nTerminal_subModel == 1) ? 4000 : 8000;
        if(__m_JposEntry.hasPropertyWithName("saveFilePacketSize"))
        	saveFilePacketSize = (Integer)__m_JposEntry.getPropertyValue("saveFilePacketSize");
        s_Logger.info("Save file packet size: "+saveFilePacketSize);

        long time1 = System.currentTimeMillis();
        long time2 = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date beforeSendFirstPackage = new Date();
        String formatBeforeSendFirstPackage = formatter.format(beforeSendFirstPackage);
        long timeInterval = (time2-time1)/60000;
        long interval = ((time2-time1)-timeInterval*60000)/1000;
        String timeIntervalSeconds = String.format("%02dm:%02ds.%03dms", timeInterval, interval, ((time2-time1)-(timeInterval*60000)-(interval*1000)) );
        s_Logger.debug("directIOSaveFile : Before sending first package. Date Time ="+formatBeforeSendFirstPackage+". Interval = "+timeIntervalSeconds);

        // Only chunks that leave at least one byte behind go in this loop, so a file of exactly N
        // packets sends its last full packet from the single-packet block below. Example: 8000
        // bytes at size 8000 skips the loop; 8001 sends one 8000-byte packet and then a 1-byte
        // packet.
        while((dataLen - saveFilePacketSize) > 0)
        {
           
        	// This flag is checked before each full packet, so a stop takes effect between packets
        	// and never midway through a packet.
        	if( bstopSaveFile )
        	{
        		s_Logger.info("Download Thread has been closed");
        		is.close();
        		throw new InterruptedException();
        	}
            // +1 to request length to add program type
            byte [] request = new byte [saveFilePacketSize + prefix.length + 1];
            // assembling request packet
            start = 0;
            // offset is always 0 here, so the whole prefix is copied to the front of the packet.
            System.arraycopy(prefix, offset, request, start, prefix.length);
            start += prefix.length;
            request[start++] = (byte)0xFF;
            // The return value of read is not checked, so a short read leaves zero bytes at the
            // end of the packet.
            is.read (request, start, saveFilePacketSize);
            offset = 0;
            // Every packet, including the empty last one, is encrypted before it is sent.
            byte[] reqCNS = KeyExchangeManager.encrypt(__m_JposEntry,this, __m_MessageHandler,request);
            reply = __m_MessageHandler.sendRcvMsg((byte)0x91, reqCNS, reqCNS.length);

            UIAMessageMapper uiaMessageMapper = UIAMessageMapper.parseUIAPacket(reply);

            uiaMessageMapper.validateLRC(111, s_Logger);
            byte responseCode = uiaMessageMapper.getResponseCode();
            // Response code -9 means a security violation and 18 means the length check failed,
            // and each gets its own message. Any other nonzero code is reported in hex together
            // with the file name.
            if (responseCode == -9) {
            	s_Logger.fatal("Security violation.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] Security exception");
            } else if (responseCode == 18) {
            	s_Logger.fatal("File length verification failed.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] File length verification failed.");
            } else if (responseCode != 0) {
            	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                throw new JposException(JPOS_E_FAILURE, "Could not load file" + String.format(". Error 0x%02X on file %s", responseCode, fileName));
            }


            dataLen -= saveFilePacketSize;

            // No progress event is sent once the remaining count reaches zero, so the event for
            // 100% is never fired from this loop.
            if(dataLen > 0)
            {
                message = String.format("%d%c%d%c%s", fileLen, 0xa, (fileLen - dataLen), 0xa, fileName);
                if(__m_bUpdateFirmwareFlag)
                {
                    int completion = ((fileLen - dataLen) * 100) / fileLen;
                    completion = 2100 + completion;
                    fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), completion);
                }
                else if(sendEvents == false)
                {
                    ; // Do nothing!
                }
                else {
                    fireDIOEvent(__m_DIOCommandData, 100002, message);
                }
            }
            
            // The interrupt flag is only read here and not cleared, so callers further up still
            // see the thread as interrupted.
            Thread current = Thread.currentThread();
            if(current.isInterrupted()){
            	s_Logger.info("Download Thread has been interrupted");
            	is.close();
            	throw new InterruptedException();
            }
        }

        if(dataLen > 0)
        {
            start = 0;
            byte [] request = new byte [dataLen + prefix.length + 1];

            // assembling request packet
            System.arraycopy(prefix, offset, request, start, prefix.length);
            start += prefix.length;
            request[start++] = (byte)0xFF;
            is.read (request, start, dataLen);
            byte [] reqCNS = KeyExchangeManager.encrypt(__m_JposEntry,this, __m_MessageHandler, request);
            reply = __m_MessageHandler.sendRcvMsg((byte)0x91, reqCNS, reqCNS.length);
            // Unlike the loop, this block and the closing packet check the reply length before
            // parsing it.
            IngenicoUtility.validateLength(reply, reply.length, 111, null, s_Logger);
            UIAMessageMapper uiaMessageMapper = UIAMessageMapper.parseUIAPacket(reply);
            uiaMessageMapper.validateLRC(111, s_Logger);
        	byte responseCode = uiaMessageMapper.getResponseCode();

            if (responseCode == -9) {
            	s_Logger.fatal("Security violation.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] Security exception");
            } else if (responseCode == 18) {
            	s_Logger.fatal("File length verification failed.");
                throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] File length verification failed.");
            } else if (responseCode != 0) {
            	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
                throw new JposException(JPOS_E_FAILURE, "Could not load file" + String.format(". Error 0x%02X on file %s", responseCode, fileName));
            }
        }

        is.close();
        time2 = System.currentTimeMillis();
        timeInterval = (time2-time1)/60000;
        interval = ((time2-time1)-timeInterval*60000)/1000;
        timeIntervalSeconds = String.format("%02dm:%02ds.%03dms", timeInterval, interval, ((time2-time1)-(timeInterval*60000)-(interval*1000)) );
        s_Logger.debug("directIOSaveFile : Before sending last package. Time = "+time2+" ms. Intervall = "+timeIntervalSeconds);

        // send last package without data
        byte [] request = new byte [prefix.length + 1];

        start = 0;
        System.arraycopy(prefix, offset, request, start, prefix.length);
        start += prefix.length;
        request[start++] = (byte)0xFF;
        // Devices that support download status get only 10 s here, because verifySavedFileStatus
        // follows. Other devices get 300 s to finish on this one reply.
        if( HasDownloadStatusSupport() ){
        	s_Logger.debug(String.format("Setting timeout to %d", 10000));
        	__m_MessageHandler.setTimeOut(10000);
        } else {
        	s_Logger.debug(String.format("Setting timeout to %d", 300000));
        	__m_MessageHandler.setTimeOut(300000);
        }
        byte [] reqCNS = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, request);
        reply = __m_MessageHandler.sendRcvMsg((byte)0x91, reqCNS, reqCNS.length);
        time2 = System.currentTimeMillis();
        timeInterval = (time2-time1)/60000;
        interval = ((time2-time1)-timeInterval*60000)/1000;
        timeIntervalSeconds = String.format("%02dm:%02ds.%03dms", timeInterval, interval, ((time2-time1)-(timeInterval*60000)-(interval*1000)) );
        s_Logger.debug("directIOSaveFile : After sending last package. Time = "+time2+" ms. Intervall = "+timeIntervalSeconds);

        IngenicoUtility.validateLength(reply, reply.length, 111, null, s_Logger);
        UIAMessageMapper uiaMessageMapper = UIAMessageMapper.parseUIAPacket(reply);

        uiaMessageMapper.validateLRC(111, s_Logger);
    	byte responseCode = uiaMessageMapper.getResponseCode();
        if (responseCode == -9) {
        	s_Logger.fatal("Security violation.");
            throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] Security exception");
        } else if (responseCode == -8) {
        	s_Logger.fatal("System Error.");
            throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] System Error exception");
        } else if (responseCode == 18) {
        	s_Logger.fatal("File length verification failed.");
            throw new JposException(JPOS_E_FAILURE, "[" + uiaMessageMapper.getCommandCode() + "] File length verification failed.");
        } else if (responseCode != 0) {
        	s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
            throw new JposException(JPOS_E_FAILURE, "Could not load file" + String.format(". Error 0x%02X on file %s", responseCode, fileName));
        }

        if(dlStatus)
        {
            verifySavedFileStatus(prefix);
        }
        return reply;
    }

    /**
     * Returns the command itself if it is in the list and 0 if it is not, so a command of 0 can't
     * be told apart from no match.
     */
    public static int isDIOCommand(int commandNumber)
    {
    	for(int i = 0; i < __DIO_CMD_LIST.length; ++i)
    	{
    		if(commandNumber == __DIO_CMD_LIST[i])
    			return __DIO_CMD_LIST[i];
    	}
    	return 0;
    }

    /**
     * The byte form compares with each entry cut down to a byte, so 0x200 matches byte 0x00, and
     * negative bytes match entries such as 0x91.
     */
    public static int isDIOCommand(byte commandNumber)
    {
    	for(int i = 0; i < __DIO_CMD_LIST.length; ++i)
    	{
    		if(commandNumber == (byte)__DIO_CMD_LIST[i])
    			return __DIO_CMD_LIST[i];
    	}
    	return 0;
    }

    /**
     * An interrupt is logged and swallowed, and the thread's interrupt flag is left cleared.
     */
    public static void Sleep(int msec)
    {
        try {
            Thread.sleep(msec);
        } catch(InterruptedException ie) {
        	s_Logger.warn("_Thread sleep interrypted_: "+ie.getCause());
        } catch(Exception ex) {}
    }

    public static void Sleep(int msec, Logger log)
    {
        try {
            Thread.sleep(msec);
        } catch(java.lang.InterruptedException e) {
        	s_Logger.warn("_Thread sleep interrypted__: "+e.getCause());
        } catch (Exception e) {
        	// This branch handles exceptions other than interrupts, though its message names
        	// InterruptedException.
        	log.fatal("Caught InterruptedException in run while sleep, ignore");
        }
    }

    public DirectIOEvent getDIOEvent(int eventNumber, int data, Object object)
    {
    	return new DirectIOEvent(__m_EventCallbacks.getEventSource(), eventNumber, data, object);
    }

    /**
     * If the object is an Object[], the call runs synchronously: element 0 is the input, and the
     * resulting DirectIOEvent is written back into element 0 in its place. Any other object is
     * passed through as it is, and the result is fired as a DirectIOEvent. The method is
     * synchronized because __m_bSynchronizedDIO is per-instance state shared for the length of one
     * call.
     */
    public synchronized void TeliumDirectIOImpl(int command,int[] data,Object object) throws JposException{

		try{
	    	__m_bSynchronizedDIO = false;
			Object directIOObject = null;			    		        	

			if(object instanceof Object[])
			{    		    	
				__m_bSynchronizedDIO = true;
				s_Logger.debug("synchronized direct io call");
				Object[] dioObj = (Object[]) object;
				// An empty array is rejected, since it has no slot to carry the input or the
				// reply.
				if(dioObj.length <= 0)
				{
		    		throw new JposException(JPOS_E_FAILURE,"Bad Direct IO Object paramter");
				}
		    	directIOObject = dioObj[0];
			}
			else
			{
		    	directIOObject = object;
			}

	    	DirectIOEvent event = directIOTelium(command, data, directIOObject);
	    	// A null event means there is nothing to return or fire, and the array passed in is
	    	// left as it is.
	    	if(event == null)
	    		return;
			
	    	s_Logger.debug("Direct IO returns: " + event.getEventNumber() + " : " + event.getData() + " : " + (event.getObject()==null?"null": event.getObject().getClass().getName()));
	        Object result = event.getObject();
	     	if(s_Logger.isDebugEnabled())
	     	{
	     		if(result == null)
	     			s_Logger.debug("direct io result object: null");
	     		else {
	     			if (result instanceof byte[])
	     				s_Logger.debug("direct io result object bytes: " + IngenicoUtility.getMsgBytes_((byte[])result, ((byte[])result).length));
	     			else
	     				s_Logger.debug("direct io result object String: " + result.toString());
	     		}
	     	}	            	            
	            if(__m_bSynchronizedDIO){
	            	s_Logger.debug("return direct io response: " + event);
	            	((Object[])object)[0] = event;
	            }
	            else
				{
	             	s_Logger.debug("Fire direct io event: " + event);
	            	__m_EventCallbacks.fireDirectIOEvent(event);
	            }
			}
			catch(JposException je){
				s_Logger.error("Direct IO command Failed: " + je.getMessage());
				throw je;
			}
			finally
			{
				// The flag is reset on every exit path, so a failed synchronous call can't leave a
				// later call in synchronous mode.
				__m_bSynchronizedDIO = false;			
			}
	}
    
}
