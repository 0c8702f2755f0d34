/*
 * Drives a JavaPOS magnetic stripe reader through the inherited JposDeviceService helpers and
 * supports only card swipes. readCardData clears the shared state and opens, claims and enables
 * the reader. It then polls a volatile flag that the event callbacks dataOccurred and
 * errorOccurred set. Each callback stores either an MSRData built from the reader's properties or
 * a UICException, and readCardData returns the data or throws the exception. destroy unwinds the
 * device setup. Most other terminal operations fail at once with UICException NOT_SUPPORTED or
 * with UnsupportedOperationException, while setOffline and directIOOccurred do nothing.
 */
package com.pelreria.paylink.device.service.uic;

import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.domain.PinPadData;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.idtech.IDTechException;
import com.pelreria.paylink.device.service.jpos.JposDeviceService;
import com.pelreria.paylink.device.service.rba.RBAException;
import com.pelreria.paylink.device.service.uia.UIAException;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.device.utils.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UICDeviceService extends JposDeviceService {
    
    private static final Logger LOG = LoggerFactory.getLogger(UICDeviceService.class);

    /**
     * Single shared instance; every caller of getInstance gets the same object, and its read state
     * is shared with it.
     */
    private static UICDeviceService instance;
    /**
     * Written by the event callbacks and polled by spinUntilRead on the caller's thread. Being
     * volatile, the write that sets it also makes the earlier writes to msrData and exception
     * visible to the poller.
     */
    private static volatile boolean readData = false;
    /**
     * Replaced on every data event and returned by readCardData. reset does not clear it.
     */
    private MSRData msrData = null;
    /**
     * Read timeout in milliseconds; zero or a negative value makes spinUntilRead wait with no
     * limit.
     */
    private long readTimeout = 0;
    /**
     * Overwritten on every getInstance call, so it holds the config from the most recent caller.
     */
    private TerminalCommConfig commConfig;
    /**
     * Set by a callback when a read fails, rethrown by readCardData, and cleared by reset before
     * each read.
     */
    private UICException exception = null;
    
    private UICDeviceService() {
    }

    public static UICDeviceService getInstance(TerminalCommConfig config) {
        if (null == instance) {
            instance = new UICDeviceService();
        }
        // The config is replaced even when the instance already exists.
        instance.commConfig = config;
        return instance;
    }

    /**
     * Only the swipe path is used: amount, tender and aids are ignored, and the call blocks until a
     * data or error event arrives, or until a positive timeout in milliseconds has passed.
     */
    @Override
    public Object readCardData(String amount, String cashBackAmount, String tenderType, String transType,
            Map<String, Boolean> aids, long timeout)
            throws UICException {
        // Clearing the flag before the reader is enabled keeps a finished earlier read from ending
        // this wait at once, and keeps a swipe that arrives right after enabling from being wiped.
        reset();
        // The reader is opened, claimed and enabled, and its listeners are added, on every read. A
        // failure surfaces as CONNECT_FAILED before any waiting starts.
        checkConnection();
        readTimeout = timeout;
        spinUntilRead();
        // A callback failure takes precedence over any data, so a partly filled msrData from a
        // failed parse is never returned.
        if (exception != null){
            throw exception;
        }
        // A read can succeed without an exception and still carry BAD_READ status when no account
        // number was found, so callers should check the status.
        return msrData;
    }

    @Override
    public void destroy() throws UICException {
        // Listeners are removed first so no further events arrive, then the reader is disabled,
        // released and closed, the reverse of checkConnection's setup.
        try {
            reset();
            removeListeners(JposDeviceService.JposDeviceType.MSR);
            deviceDisable(JposDeviceService.JposDeviceType.MSR);
            deviceRelease(JposDeviceService.JposDeviceType.MSR);
            deviceClose(JposDeviceService.JposDeviceType.MSR);
            // The MSR entry is dropped from the inherited services map, so the next readCardData
            // opens the device afresh.
            services.remove(JposDeviceService.JposDeviceType.MSR);
        } catch (Exception ex) {
            // Any failure in the teardown is logged and rethrown as a UICException.
            LOG.error("destroy", ex);
            throw new UICException(UICException.CONNECT_FAILED);
        }
    }

    @Override
    public boolean downloadFile(File file) throws UICException {
        // This and the following operations down to restartTerminal fail at once with
        // NOT_SUPPORTED, except setOffline.
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public Object[] captureSignature(long timeout) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public String promptCashBack() throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public String promptCashBackOther() throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public PinPadData promptPin(String accountNumber) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public String getRxRelation(String endScreen) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public String getRxYesNo(String displayText, String endScreen) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public String getRxCounsel(String displayText, String endScreen) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public String getTip(String displayText, String endScreen) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public String getTender(String displayText, String endScreen) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public Object setCustomScreen(String Screen) throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);        
    }
    
    @Override
    public EmvCardData emvAuthorization(String tlv)throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }
    
    /**
     * Completes silently with no effect, unlike the neighbouring unsupported operations.
     */
    @Override
    public void setOffline() throws UICException {
        
    }
    
    @Override
    public void softReset() throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }
    
    @Override
    public void restartTerminal() throws UICException {
        throw new UICException(UICException.NOT_SUPPORTED);
    }

    @Override
    public void dataOccurred(DataEvent de) {
        // A fresh object for each event keeps fields from a previous swipe from carrying over.
        msrData = new MSRData();
        // This is the MSR service that checkConnection registered under the MSR key.
        MSR service = (MSR) services.get(JposDeviceService.JposDeviceType.MSR);
        try {
            if (service.getTrack1Data() != null) {
                // Raw track bytes are decoded as UTF-8 text; a null track is left unset.
                msrData.setTrack1Data(new String(service.getTrack1Data(),StandardCharsets.UTF_8));
            }

            if (service.getTrack2Data() != null) {
                msrData.setTrack2Data(new String(service.getTrack2Data(),StandardCharsets.UTF_8));
            }

            if (service.getTrack3Data() != null) {
                msrData.setTrack3Data(new String(service.getTrack3Data(),StandardCharsets.UTF_8));
            }

            if (service.getTrack4Data() != null) {
                msrData.setTrack4Data(new String(service.getTrack4Data(),StandardCharsets.UTF_8));
            }

            if (service.getTrack1EncryptedData() != null) {
                // Encrypted tracks and the security information stay binary and are converted with
                // DeviceUtils.encode rather than decoded as text.
                msrData.setTrack1EncryptedData(DeviceUtils.encode(service.getTrack1EncryptedData()));
            }

            if (service.getTrack2EncryptedData() != null) {
                msrData.setTrack2EncryptedData(DeviceUtils.encode(service.getTrack2EncryptedData()));
            }

            if (service.getTrack3EncryptedData() != null) {
                msrData.setTrack3EncryptedData(DeviceUtils.encode(service.getTrack3EncryptedData()));
            }

            if (service.getTrack4EncryptedData() != null) {
                msrData.setTrack4EncryptedData(DeviceUtils.encode(service.getTrack4EncryptedData()));
            }

            if (service.getAdditionalSecurityInformation() != null) {
                msrData.setAdditionalSecurityInfo(DeviceUtils.encode(service.getAdditionalSecurityInformation()));
            }
            msrData.setMsrSecureFormat("SecureMagV2");
            msrData.setExpirationDate(service.getExpirationDate());
            // Only a non-blank value of exactly four characters is rearranged, for example "2512"
            // becomes "1225". Any other length is kept as the reader gave it.
            if (StringUtils.isNotBlank(msrData.getExpirationDate()) && msrData.getExpirationDate().length() == 4) {//swap the two-digit halves
                msrData.setExpirationDate(msrData.getExpirationDate().substring(2) + msrData.getExpirationDate().substring(0, 2));
            }
            msrData.setAccountNumber(service.getAccountNumber());
            msrData.setTitle(service.getTitle());
            msrData.setFirstName(service.getFirstName());
            msrData.setMiddleInitial(service.getMiddleInitial());
            msrData.setSurName(service.getSurname());
            msrData.setSuffix(service.getSuffix());
            msrData.setServiceCode(service.getServiceCode());
            if (service.getTrack1DiscretionaryData() != null) {
                msrData.setTrack1DiscretionaryData(new String(service.getTrack1DiscretionaryData(),StandardCharsets.UTF_8));
            }

            if (service.getTrack2DiscretionaryData() != null) {
                msrData.setTrack2DiscretionaryData(new String(service.getTrack2DiscretionaryData(),StandardCharsets.UTF_8));
            }

            msrData.setDataCount(service.getDataCount());
            msrData.setCardType(service.getCardType());
            msrData.setEncryptionType(service.getCapDataEncryption());
            // A blank account number marks the read BAD_READ rather than failing it, so the caller
            // still gets the data.
            if (StringUtils.isBlank(msrData.getAccountNumber())) {
                msrData.setStatus(DeviceServiceConstants.STATUS.BAD_READ.name());
            } else {
                msrData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());
            }            
            
        } catch (Exception ex) {
            LOG.debug("handleMsrRead", ex);
            exception = new UICException(UICException.MSR_FAILED);
            return;
        } finally {
            // The flag is set in the finally block so the waiting caller wakes on success and on
            // failure alike. It is set after msrData or exception has been assigned.
            readData = true;
        }
    }

    @Override
    public void errorOccurred(ErrorEvent ee) {
        // The error event's details are not examined; any error becomes MSR_FAILED. The exception
        // is assigned before the flag so the poller sees it when it wakes.
        exception = new UICException(UICException.MSR_FAILED);
        readData = true;
    }
    
    // Blocks until a data or error event marks the read as finished.
    private void spinUntilRead() throws UICException{
        // Polls every 100 ms; a positive timeout ends the wait with a read failure, otherwise the
        // caller blocks until an event arrives.
        long deadline = System.currentTimeMillis() + readTimeout;
        while(!readData){
            // For example, with readTimeout 3000 the deadline is the start time plus 3000. After
            // about 30 sleeps of 100 ms the check throws MSR_FAILED even if no event came.
            if (readTimeout > 0 && System.currentTimeMillis() >= deadline) {
                throw new UICException(UICException.MSR_FAILED);
            }
            try{
                Thread.sleep(100);
            }catch(InterruptedException ex){
                // An interrupt ends the wait as a read failure, not as a separate exception type.
                throw new UICException(UICException.MSR_FAILED);
            }            
        }
    }
    
    /**
     * Clears only the completion flag and the stored error; msrData keeps the last read until the
     * next data event replaces it.
     */
    private void reset() throws UICException{
        readData = false;
        exception = null;
    }
    
    private void checkConnection()  throws UICException{
        try {
            // JavaPOS requires this order of open, claim, enable. Listeners are added last, after
            // the device is enabled.
            deviceOpen("MSR213E", JposDeviceService.JposDeviceType.MSR);
            deviceClaim(JposDeviceService.JposDeviceType.MSR);
            deviceEnable(JposDeviceService.JposDeviceType.MSR);           
            addListeners(JposDeviceService.JposDeviceType.MSR);
        } catch (Exception ex) {
            LOG.error("checkConnection", ex);
            throw new UICException(UICException.CONNECT_FAILED);
        }
    }


    @Override
    public void directIOOccurred(DirectIOEvent dioe) {
    }

    @Override
    public Map<String, String> getDeviceInfo() throws RBAException, UIAException, UICException {
        // From here to the end, operations throw the unchecked UnsupportedOperationException, so a
        // caller catching only the declared checked exceptions will not catch them.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object[] captureRXSignature(String displayText) throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void displayText(String toShow) throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void clearText() throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void disPlayAtText(int startRow, int startColumn, String toShow) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setScreen(DeviceServiceConstants.OnScreenGraphic toShow, String displayText, String headerText, String columnText, int columCount) throws RBAException, UIAException, UICException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object readManualCardData() throws RBAException, UIAException, UICException, IDTechException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBackLight() throws RBAException, UIAException, UICException, IDTechException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String promptForZip() throws RBAException, UIAException, UICException, IDTechException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean canConnet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
