/*
 * Runs a JavaPOS SignatureCapture device service on top of uSignConnector, keeping JavaPOS state
 * and properties in fields. open reads DeviceClass, DeviceName and SDK from the configuration
 * entry, opens the connector and requires a version reply. claim starts a thread that delivers at
 * most one queued event every 10 ms. beginCapture registers this object as the connector's
 * listener, so pad packets arrive through captureDataEntry and captureError. Decoded packets go
 * either to eventQueue for immediate delivery or to storePointQueue, which endCapture merges into
 * pointArray and rawData.
 */
package com.evlalio.service;

import com.evlalio.connector.uSignConnector;

import java.awt.Point;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.SignatureCaptureConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.services.SignatureCaptureService113;
import jpos.util.tracing.Tracer;

public class uSignService implements SignatureCaptureService113, SignatureCaptureConst, JposConst, uSignEventListener
{
    protected uSignConnector connector;

    private EventCallbacks eventCallbacks;
    /**
     * Events waiting for delivery by fireEvent, taken oldest first; getDataCount counts the
     * DataEvent instances here and clearInput empties it.
     */
    private Vector eventQueue;
    /**
     * Packets and errors collected during a capture that was not started in real-time mode;
     * endCapture drains it, and ErrorEvents placed here are removed there without being fired.
     */
    private Vector storePointQueue;
    private JposEntry jposEntries;
    private String version;
    private boolean isOpened;
    private boolean isClaimed;
    private boolean autoDisable;
    private boolean deviceEnabled;
    private boolean dataEventEnabled;
    private boolean realTimeDataEnabled;
    /**
     * Copy of realTimeDataEnabled taken in beginCapture, so changing the property mid-capture does
     * not change where packets are routed or how endCapture builds its result.
     */
    private boolean m_bRealTimeDataEnabled; // real time data enable when
    // beginCapture.
    private boolean freezeEvents;
    /**
     * One of the JPOS_S_* values, set through the idleState, busyState, errorState and closedState
     * helpers.
     */
    private int state;
    private boolean isBeginCapture;

    private boolean capDisplay;
    private boolean capRealTimeData;
    private boolean capUserTerminated;

    private String checkHealthText;
    private String physicalDeviceDescription;
    private Point[] pointArray;
    private byte[] rawData;

    public uSignService(JposEntry entry)
    {
        Tracer.getInstance().println("Enter uSignService constructor\n");
        jposEntries = entry;
    }

    @Override
    public void open(String logicalName, EventCallbacks cb) throws JposException {
        // A second open without close is rejected with code 111 before the connector is touched.
        if (isOpened)
        {
            throw new JposException(111, "Service is already opened");
        }

        String cntorClass = (String) jposEntries.getPropertyValue("DeviceClass");
        String cntorName = (String) jposEntries.getPropertyValue("DeviceName");
        String cntorSDK = (String) jposEntries.getPropertyValue("SDK");
        // All three entries must be present; if any is null, the else branch reports a missing
        // connector class.
        if( cntorClass != null
                && cntorName != null
                && cntorSDK != null)
        {
            // The connector is created lazily and reused by later opens unless a failed version
            // check discarded it.
            if (connector == null)
            {
                connector = new uSignConnector();
            }
            boolean reVal = false ;
            reVal = connector.open(cntorClass,
                    cntorName,
                    cntorSDK);
            if( reVal == false )
                  throw new JposException(107, new StringBuilder("Fail to open connector,")
                              .append(cntorClass).append(":")
                              .append(cntorName).toString());

            // A null version is treated as no responding device, so the connector is closed and
            // dropped, and the next open builds a new one.
            version = connector.getVersion();

            if(version == null)
            {
                connector.close();
                connector = null;
                throw new JposException(107, "The device fail to response or no device." );
            }
            // Every per-session flag is reset here, so a reopened service starts disabled, with
            // data events off and no capture running.
            eventCallbacks = cb;
            eventQueue = new Vector();
            storePointQueue = new Vector();
            isOpened     = true;
            deviceEnabled = false;
            dataEventEnabled = false;
            realTimeDataEnabled = false;
            autoDisable =       false;
            freezeEvents = false;
            isBeginCapture = false;
            // capDisplay is set true here and never changed in this class, so setDeviceEnabled
            // always clears the pad's signature.
            capDisplay = true;
            capRealTimeData = true;
            capUserTerminated = false;
            idleState();
        }
        else{
            throw new JposException(111, "No connector class found in the jpos.xml");
        }
    }

    @Override
    public void claim(int timeout) throws JposException {
        if (!isOpened)
        {
            // Both failure paths leave state at JPOS_S_ERROR before throwing 106.
            errorState();
            throw new JposException(106, "Device is closed.");
        }
        if (isClaimed)
        {
            errorState();
            throw new JposException(106, "Device is already claimed.");
        }
        isClaimed = true;
        idleState();

        //Event thread.
        new Thread()
        {
            public void run()
            {
                // The loop rereads isClaimed on each pass, so release ends the thread after its
                // current sleep and fireEvent call; each pass delivers at most one event.
                while(isClaimed)
                {
                    try
                    {
                        this.sleep(10);
                        fireEvent();
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void release() throws JposException {
        if( !isClaimed ) return;
        //Freed for waiting event
        if( isBeginCapture ) endCapture();
        if( deviceEnabled ) setDeviceEnabled( false );

        // Queued events are dropped so nothing from this claim is delivered after a later claim.
        eventQueue.removeAllElements();
        storePointQueue.removeAllElements();
        isClaimed = false;
        idleState();
    }

    @Override
    public void close() throws JposException {
        if (!isOpened) return;
        // release runs first because it may call endCapture and setDeviceEnabled, which still need
        // the open connector.
        if (isClaimed) release();
        connector.close();
        clearInputProperties();
        isOpened = false;
        closedState();
    }

    @Override
    public boolean getClaimed() throws JposException {
        return this.isClaimed;
    }

    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        if( !isOpened )
            throw new JposException(106, "Device is not opened.");

        if (!getClaimed())
            throw new JposException(106, "Device is not claimed." );

        // Only a true-to-false transition ends a running capture; enabling, or disabling twice,
        // leaves capture alone.
        if( this.deviceEnabled && !deviceEnabled )
        {
            if( isBeginCapture ) endCapture();
        }
        // The pad is cleared on both enable and disable calls, even when the value does not
        // change.
        if( capDisplay )
        {
            connector.clearSignature();
        }
        this.deviceEnabled = deviceEnabled;
        idleState();
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        return this.deviceEnabled;
    }

    @Override
    public void setFreezeEvents(boolean fe) throws JposException {
        freezeEvents = fe;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }

    @Override
    public void checkHealth(int level) throws JposException {
        checkHealthText = "Complete checking health.";
        idleState();
    }

    @Override
    public String getCheckHealthText() throws JposException {
        return checkHealthText;
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {

        return DEVICE_SERVICE_DESCRIPTION;
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        return DEVICE_SERVICE_VERSION;
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        // Returns the connector version once open has succeeded; before any successful open it
        // falls back to the device name plus "SignatureCapture", giving
        // "Sign&PaySignatureCapture".
        physicalDeviceDescription = (version==null)?new StringBuilder(
                String.valueOf(getPhysicalDeviceName())).append("SignatureCapture").toString():version;
        return physicalDeviceDescription;
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        return PHYSICAL_DEVICE_NAME;
    }

    @Override
    public int getState() throws JposException {
        return state;
    }

    @Override
    public void deleteInstance() throws JposException {
        idleState();
    }

    @Override
    public void directIO(int command, int[] data, Object obj) throws JposException {
        idleState();
    }

    @Override
    public boolean getCapDisplay() throws JposException {
        return capDisplay;
    }

    @Override
    public boolean getCapRealTimeData() throws JposException {
        return capRealTimeData;
    }

    @Override
    public boolean getCapUserTerminated() throws JposException {
        return capUserTerminated;
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        return JPOS_PR_NONE;
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        return false;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        return false;
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return false;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        return false;
    }

    @Override
    public boolean getAutoDisable() throws JposException {
        return autoDisable;
    }

    @Override
    public void setAutoDisable(boolean autoDisable) throws JposException {
        this.autoDisable = autoDisable;
    }

    @Override
    public int getDataCount() throws JposException {
        // Linear scan, so the count reflects the queue at the moment of the call while the event
        // thread may be removing entries.
        int dc = 0;
        Vector q = eventQueue;
        int sz = q.size();
        for(int i=0;i<sz;i++)
        {
            if( isDataEvent( q.elementAt(i) ) ){ dc++; }
        }
        return dc;
    }

    @Override
    public boolean getDataEventEnabled() throws JposException {
        return dataEventEnabled;
    }

    @Override
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        this.dataEventEnabled = dataEventEnabled;
    }

    @Override
    public int getMaximumX() throws JposException {
        return MAXIMUM_X;
    }

    @Override
    public int getMaximumY() throws JposException {
        return MAXIMUM_Y;
    }

    @Override
    public Point[] getPointArray() throws JposException {
        return pointArray;
    }

    @Override
    public byte[] getRawData() throws JposException {
        return rawData;
    }

    @Override
    public boolean getRealTimeDataEnabled() throws JposException {
        return realTimeDataEnabled;
    }

    @Override
    public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException {
        this.realTimeDataEnabled = realTimeDataEnabled;
    }

    @Override
    public int getPowerNotify() throws JposException {
        return JPOS_PN_DISABLED;
    }

    @Override
    public void setPowerNotify(int powerNotify) throws JposException {
        // Power reporting is JPOS_PR_NONE, so only a request to enable is refused; other values
        // are accepted and ignored, and getPowerNotify keeps returning JPOS_PN_DISABLED.
        if( getCapPowerReporting() == JPOS_PR_NONE && powerNotify == JPOS_PN_ENABLED )
        {
            errorState();
            throw new JposException( JPOS_E_ILLEGAL);
        }
    }

    @Override
    public int getPowerState() throws JposException {
        return JPOS_PS_UNKNOWN;
    }


    @Override
    public void beginCapture(String formName) throws JposException {
        // Checks run in order: disabled gives JPOS_E_ILLEGAL, a running capture gives JPOS_E_BUSY,
        // and a connector refusal gives JPOS_E_FAILURE with no listener registered.
        if( !deviceEnabled )
            throw new JposException( JPOS_E_ILLEGAL, "Device is disabled." );

        if( isBeginCapture )
            throw new JposException( JPOS_E_BUSY, "Another Capture is beginning to runing." );

        if( connector.startCapture() == false )
            throw new JposException( JPOS_E_FAILURE, "Begin Capture failed" );

        // Removing before registering keeps this object from being attached twice across
        // successive captures.
        connector.removeuSignEventListener();
        connector.registeruSignEventListener( this );
        m_bRealTimeDataEnabled = realTimeDataEnabled;

        isBeginCapture = true;
        busyState();
    }

    @Override
    public void endCapture() throws JposException {
        // Calling endCapture with no capture running is a no-op, which lets release and
        // setDeviceEnabled call it unconditionally.
        if( !isBeginCapture )return;

        // The connector stops capturing and this listener is detached before storePointQueue is
        // drained.
        connector.exitCapture();
        connector.removeuSignEventListener();

        //Store PointArray and RawData
        if( m_bRealTimeDataEnabled == false )
        {
            // The loop removes exactly the number of entries present when len was read, taking
            // each from the front so packets keep arrival order.
            int len = storePointQueue.size();
            Vector storePointArray = new Vector();
            Vector storerawData = new Vector();
            for(int i=0 ; i<len ; i++)
            {
                JposEvent e = (JposEvent) storePointQueue.remove(0);
                if( e instanceof uSignDataEvent )
                {
                    uSignDataEvent se = (uSignDataEvent)e;
                    // A packet rejected by FBPtoPoints has a null point array and is
                    // skipped here.
                    if( se.getCapturePoinArray() == null ) continue;
                    int m = se.getCapturePoinArray().length ;
                    int n = se.getCaptureRawData().length ;

                    // Packets are concatenated: two packets of 10 ints each give 2 + 2 points and
                    // 10 + 10 raw bytes in the result.
                    for(int j=0;j< m ;j++)
                    {
                        storePointArray.add(new Point(se.getCapturePoinArray()[j]));
                    }
                    for(int k=0;k< n ;k++)
                    {
                        storerawData.add(Byte.valueOf(se.getCaptureRawData()[k]));
                    }
                }
            }
            Point[] pointArrayTemp = new Point[storePointArray.size()];
            for(int x =0;x<storePointArray.size();x++)
            {
                pointArrayTemp[x] = (Point)storePointArray.elementAt(x);
            }

            byte[] rawDataTemp = new byte[storerawData.size()];
            for(int y=0;y<storerawData.size();y++)
            {
                rawDataTemp[y] = ( (Byte)storerawData.elementAt(y) ).byteValue();
            }
            pointArray = pointArrayTemp;
            rawData = rawDataTemp;
            storePointArray.removeAllElements();
            storerawData.removeAllElements();
        }
        else{
            // In real-time mode the data already went out through DataEvents, so the stored
            // results are cleared instead of merged.
            storePointQueue.removeAllElements();
            pointArray = null;
            rawData = null;
        }
        isBeginCapture = false;
        idleState();
    }

    @Override
    public void clearInput() throws JposException {
        eventQueue.clear();
    }

    @Override
    public void resetStatistics(String statisticsBuffer) throws JposException {
        errorState();
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation: resetStatistics");
    }

    @Override
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        errorState();
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation: retrieveStatistics");
    }

    @Override
    public void updateStatistics(String statisticsBuffer) throws JposException {
        errorState();
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation: updateStatistics");
    }

    @Override
    public void compareFirmwareVersion(String firmwareFileName, int[] result ) throws JposException {
        errorState();
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation: compareFirmwareVersion");
    }

    @Override
    public void updateFirmware(String firmwareFileName) throws JposException {
        errorState();
        throw new JposException(JPOS_E_FAILURE, "Unsupported operation: updateFirmware");
    }


    @Override
    public void clearInputProperties() throws JposException {
        pointArray = null;
        rawData = null;
    }

    @Override
    public void captureDataEntry(int[] data, int len) {

        // Each point takes five ints, so len 10 gives 2 points; the arrays allocated here are
        // replaced by the two conversion results.
        int length = len/5 ;
        Point[] pointArrayTemp = new Point[length];
        byte[] rawDataTemp = new byte[len];
        // FBPtoPoints may return null for a packet with an unknown header; the event is still
        // queued, and endCapture skips it.
        pointArrayTemp = FBPtoPoints(data, len);//Data convert
        rawDataTemp = Convert(data,len);
        // Routing follows the snapshot taken in beginCapture, not the current realTimeDataEnabled
        // property.
        if( m_bRealTimeDataEnabled == true )
            eventQueue.add( new uSignDataEvent( this, 1, pointArrayTemp , rawDataTemp ) );
        else
            storePointQueue.add( new uSignDataEvent( this, 1, pointArrayTemp , rawDataTemp ) );
    }

    @Override
    public void captureError() {
        // Builds an input-locus ErrorEvent with JPOS_E_EXTENDED and extended code 12, routed to
        // the same queue data packets would use.
        if( m_bRealTimeDataEnabled == true )
            eventQueue.add( new ErrorEvent(this,JPOS_E_EXTENDED,0,JPOS_EL_INPUT,12) );
        else
            storePointQueue.add( new ErrorEvent(this,JPOS_E_EXTENDED,0,JPOS_EL_INPUT,12) );
    }


    private void idleState()
    {
        state = JPOS_S_IDLE;
    }

    private void errorState()
    {
        state = JPOS_S_ERROR;
    }

    private void busyState()
    {
        state = JPOS_S_BUSY;
    }

    private void closedState()
    {
        state = JPOS_S_CLOSED;
    }

    /**
     * Decodes 5-int records. A 0x90 header gives x from the low 7 bits of raw[i+2], bit 3 of
     * raw[i+1] as bit 7 and bits 4-5 as bits 8-9; y is built the same way from raw[i+3] and bits
     * 0, 1 and 2. For {0x90, 0x09, 0x05, 0x02}, x = 0x05|0x80 = 133 and y = 0x02|0x80 = 130.
     * raw[i+4] is not read.
     */
    private Point[] FBPtoPoints(int[] raw, int len) {

        int x,y;
        int i,j;

        i=j=x=y = 0 ;
        int len1 = len/5 ;
        int[] buf = new int[4] ;
        Point[] parr = new Point[len1];

        // A remainder of fewer than five ints at the end is ignored, matching the len/5 array
        // size.
        while(len >= 5)
        {
            if( raw[i] == 0x90 )
            {
                buf[0] = ( (raw[i+2])&0x7F );
                buf[0] |= ( ((raw[i+1])&0x08)<<4 );
                buf[1] = ( ((raw[i+1])&0x30) >> 4 );
                buf[2] = ( (raw[i+3])&0x7F );
                buf[2] |= ( ((raw[i+1])&0x01)<<7 );
                buf[3] = ( ((raw[i+1])&0x06)>>1 );
            }
            else
            {
                // A 0x80 header records the marker point (65535, 65535); any other header abandons
                // the whole packet and returns null.
                if( raw[i] == 0x80 )
                {buf[3]=0xFF;buf[2]=0xFF;buf[1]=0xFF;buf[0]=0xFF;}
                else
                    return null;

            }
            x = (buf[1] << 8) | buf[0];
            y = (buf[3] << 8) | buf[2];
            parr[j] = new Point(x,y);

            i+=5;
            j++;
            len-=5;
        }
        return parr;
    }

    private byte[] Convert(int[] src,int len)
    {
        // Each int is cut to its low 8 bits. A null source with a positive len yields len zero
        // bytes rather than failing.
        byte[] r = new byte[len];
        if( src == null || len == 0 ) return r;

        for(int i=0;i<len;i++)
        {
            r[i] = (byte)src[i];
        }
        return r;
    }

    private boolean isDataEvent(Object obj)
    {
        return (obj instanceof DataEvent);
    }

    private void fireEventThread()
    {
        // Delivers at most one queued event on a separate thread, using the same checks as the
        // claim thread's loop.
        new Thread()
        {
            public void run()
            {
                fireEvent();
            }
        }.start();
    }

    private void fireEvent()
    {
        // Frozen events or disabled data events leave everything queued, including ErrorEvents,
        // until both conditions allow delivery.
        if( freezeEvents )return;
        if( !dataEventEnabled )return;
        if( eventQueue.size() == 0 ) return ;
        JposEvent e = ( JposEvent) eventQueue.remove(0);
        if( e instanceof uSignDataEvent )
        {
            uSignDataEvent se = (uSignDataEvent)e;
            // Delivering a data event turns dataEventEnabled off, so the application must set it
            // true again to receive the next one.
            dataEventEnabled = false;
            if( autoDisable )
            {
                try
                {
                    // With autoDisable, the device is disabled before the callback, which also
                    // ends any running capture and clears the pad.
                    setDeviceEnabled( false );
                }
                catch(JposException ex)
                {
                    ex.printStackTrace();
                }
            }
            // pointArray and rawData are updated before the callback so the handler can read them
            // through getPointArray and getRawData.
            pointArray = se.getCapturePoinArray();
            rawData = se.getCaptureRawData();
            eventCallbacks.fireDataEvent( se );
            return;
        }
        // Error events do not change dataEventEnabled; events of any other type are removed and
        // never fired.
        if( e instanceof ErrorEvent )
        {
            eventCallbacks.fireErrorEvent( (ErrorEvent)e );
            Tracer.getInstance().println("A ErrorEvent is fired");
            return;
        }
    }


    private static String DEVICE_SERVICE_DESCRIPTION  = "JPOS service for Sign&Pay SignatureCapture";
    /**
     * Follows the JavaPOS major*1000000 + minor*1000 + build encoding, so 1013000 reports version
     * 1.13.0.
     */
    private static int    DEVICE_SERVICE_VERSION      = 1013000;
    private static String PHYSICAL_DEVICE_NAME        = "Sign&Pay";
    /**
     * Coordinates run from 0 to 319 across and 0 to 239 down, a 320 by 240 area.
     */
    private static int    MAXIMUM_X                   = 319;
    private static int    MAXIMUM_Y                   = 239;

}
