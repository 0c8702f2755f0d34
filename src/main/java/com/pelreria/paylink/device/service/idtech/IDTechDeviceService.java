/*
 * Reads a magnetic-stripe card through a JavaPOS MSR opened under the logical name IDTechMSR_HID
 * and turns its fields into MSRData. readCardData clears the shared flags, then opens, claims and
 * enables the MSR and registers this object as listener. It then polls every 100 ms until
 * dataOccurred or errorOccurred sets readData, and returns the msrData or throws the exception
 * that the callback left behind. destroy takes the connection down in the reverse order. Most
 * other terminal operations are refused, some with IDTechException NOT_SUPPORTED and some with
 * UnsupportedOperationException.
 */
package com.pelreria.paylink.device.service.idtech;

import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.device.domain.MSRData;
import com.pelreria.paylink.device.domain.PinPadData;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.service.jpos.JposDeviceService;
import com.pelreria.paylink.device.service.rba.RBAException;
import com.pelreria.paylink.device.service.uia.UIAException;
import com.pelreria.paylink.device.service.uic.UICException;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.device.utils.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton with a private constructor. msrData and exception live on the one shared instance
 * between reads.
 */
public class IDTechDeviceService extends JposDeviceService {

	private static final Logger LOG = LoggerFactory.getLogger(IDTechDeviceService.class);
	private static IDTechDeviceService instance;
	/**
	 * Static and volatile because the event callbacks write it while spinUntilRead polls it from
	 * the calling thread. It is the only signal that a read has ended.
	 */
	private static volatile boolean readData = false;
	/**
	 * Replaced by a new object on each data event. reset does not clear it.
	 */
	private MSRData msrData = null;
	private TerminalCommConfig commConfig;
	/**
	 * Not volatile. Each callback writes it before the volatile readData, which makes it visible
	 * once the poller sees readData set.
	 */
	private IDTechException exception = null;

	private IDTechDeviceService() {
	}

	/**
	 * Creates the instance lazily on the first call. Every call then overwrites commConfig with
	 * the given config, null included, and because all callers share the instance, they all see
	 * the newest config.
	 */
	public static IDTechDeviceService getInstance(TerminalCommConfig config) {
		if (null == instance) {
			instance = new IDTechDeviceService();
		}
		instance.commConfig = config;
		return instance;
	}


	/**
	 * Blocks until a data or error event arrives, or until a positive timeout in milliseconds has
	 * passed. The amount, tender and AID arguments are ignored. The flags are cleared before connecting so that a stale event
	 * cannot end the wait early.
	 */
	@Override
	public Object readCardData(String amount, String cashBackAmount, String tenderType, String transType,
		Map<String, Boolean> aids, long timeout) throws IDTechException {
		reset();
		// Opens the reader on every read. destroy removes it from services again.
		checkConnection();
		// A timeout of zero or less waits with no limit.
		spinUntilRead(timeout);
		// If exception thrown, pass to caller.
		if (exception != null) {
			throw exception;
		}
		// A returned object can still be a failed swipe: its status is BAD_READ when no account
		// number was parsed.
		return msrData;
	}

	@Override
	public void destroy() throws IDTechException {
		try {
			reset();
			// Steps run as listeners, disable, release, close, the reverse of checkConnection's
			// open, claim, enable, listeners.
			removeListeners(JposDeviceType.MSR);
			deviceDisable(JposDeviceType.MSR);
			deviceRelease(JposDeviceType.MSR);
			deviceClose(JposDeviceType.MSR);
			services.remove(JposDeviceType.MSR);
		} catch (Exception ex) {
			LOG.error("destroy",ex);
			// A failure at any step is reported as CONNECT_FAILED, and the steps after the failing
			// one do not run.
			throw new IDTechException(IDTechException.CONNECT_FAILED);
		}
	}

	@Override
	public boolean downloadFile(File file) throws IDTechException {
		// Like the prompt, EMV, signature and reset methods below, this throws the checked
		// NOT_SUPPORTED instead of UnsupportedOperationException.
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public Object[] captureSignature(long timeout) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public String promptCashBack() throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public String promptCashBackOther() throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public PinPadData promptPin(String accountNumber) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public String getRxRelation(String endScreen) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public String getRxYesNo(String displayText, String endScreen) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public String getRxCounsel(String displayText, String endScreen) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public String getTip(String displayText, String endScreen) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public String getTender(String displayText, String endScreen) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public Object setCustomScreen(String Screen) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public EmvCardData emvAuthorization(String tlv) throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}


	/**
	 * Does nothing and does not throw, unlike the neighbouring unsupported operations.
	 */
	@Override
	public void setOffline() throws IDTechException {
		// nothing really to do here
	}

	@Override
	public void softReset() throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public void restartTerminal() throws IDTechException {
		throw new IDTechException(IDTechException.NOT_SUPPORTED);
	}

	@Override
	public void dataOccurred(DataEvent de) {
		// A fresh object for each event, so fields from an earlier swipe never carry into this
		// one.
		this.msrData = new MSRData();
		// Read card.
		MSR service = (MSR) services.get(JposDeviceType.MSR);

		try {
			// Clear track bytes are decoded as UTF-8 text. A track that is absent stays unset
			// instead of becoming an empty string.
			if (service.getTrack1Data() != null) {
				this.msrData.setTrack1Data(new String(service.getTrack1Data(), StandardCharsets.UTF_8));
			}
			if (service.getTrack2Data() != null) {
				this.msrData.setTrack2Data(new String(service.getTrack2Data(), StandardCharsets.UTF_8));
			}
			if (service.getTrack3Data() != null) {
				this.msrData.setTrack3Data(new String(service.getTrack3Data(), StandardCharsets.UTF_8));
			}
			if (service.getTrack4Data() != null) {
				this.msrData.setTrack4Data(new String(service.getTrack4Data(), StandardCharsets.UTF_8));
			}
			// Get Encrypted Tracks.
			if (service.getTrack1EncryptedData() != null) {
				// Encrypted tracks and the security information are binary, so they go through
				// DeviceUtils.encode instead of String decoding.
				this.msrData.setTrack1EncryptedData(DeviceUtils.encode(service.getTrack1EncryptedData()));
			}
			if (service.getTrack2EncryptedData() != null) {
				this.msrData.setTrack2EncryptedData(DeviceUtils.encode(service.getTrack2EncryptedData()));
			}
			if (service.getTrack3EncryptedData() != null) {
				this.msrData.setTrack3EncryptedData(DeviceUtils.encode(service.getTrack3EncryptedData()));
			}
			if (service.getTrack4EncryptedData() != null) {
				this.msrData.setTrack4EncryptedData(DeviceUtils.encode(service.getTrack4EncryptedData()));
			}
			// Collect any additional data if provided
			if (service.getAdditionalSecurityInformation() != null) {
				this.msrData.setAdditionalSecurityInfo(DeviceUtils.encode(service.getAdditionalSecurityInformation()));
			}
			this.msrData.setMsrSecureFormat("SecureMagV2"); // IDTech Driver
			this.msrData.setExpirationDate(service.getExpirationDate());
			// Swap the two halves of a four-digit expiration date (yymm to mmyy)
			if (StringUtils.isNotBlank(this.msrData.getExpirationDate()) &&  this.msrData.getExpirationDate().length() == 4) {
				// For example, 2612 becomes 1226. Blank values and values of any other length are
				// kept exactly as the driver gave them.
				String mm = this.msrData.getExpirationDate().substring(2);
				String yy = this.msrData.getExpirationDate().substring(0, 2);
				this.msrData.setExpirationDate(mm + yy);
			}
			this.msrData.setAccountNumber(service.getAccountNumber());
			this.msrData.setTitle(service.getTitle());
			this.msrData.setFirstName(service.getFirstName());
			this.msrData.setMiddleInitial(service.getMiddleInitial());
			this.msrData.setSurName(service.getSurname());
			this.msrData.setSuffix(service.getSuffix());
			this.msrData.setServiceCode(service.getServiceCode());
			if (service.getTrack1DiscretionaryData() != null) {
				this.msrData.setTrack1DiscretionaryData(new String(service.getTrack1DiscretionaryData(), StandardCharsets.UTF_8));
			}
			if (service.getTrack2DiscretionaryData() != null) {
				this.msrData.setTrack2DiscretionaryData(new String(service.getTrack2DiscretionaryData(), StandardCharsets.UTF_8));
			}
			this.msrData.setDataCount(service.getDataCount());
			this.msrData.setCardType(service.getCardType());
			this.msrData.setEncryptionType(service.getCapDataEncryption());
			// Read Failed.
			if (StringUtils.isBlank(this.msrData.getAccountNumber())) {
				// A swipe with no account number ends with BAD_READ but no exception, so
				// readCardData returns it to the caller.
				this.msrData.setStatus(DeviceServiceConstants.STATUS.BAD_READ.name());
			} else {
				// Payment data is valid.
				this.msrData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());
			}
		} catch (Exception ex) {
			// Any exception from a driver getter becomes MSR_FAILED. msrData keeps the fields set
			// so far, but readCardData throws instead of returning it.
			LOG.debug("handleMsrRead", ex);
			exception  = new IDTechException(IDTechException.MSR_FAILED);
		} finally {
			// Set in finally so that the waiting reader is released even when a getter throws.
			readData = true;
		}

	}

	@Override
	public void errorOccurred(ErrorEvent ee) {
		// Any error event ends the wait as a failed read. The event's details are not kept.
		exception  = new IDTechException(IDTechException.MSR_FAILED);
		readData = true;
	}

	@Override
	public void directIOOccurred(DirectIOEvent dioe) {
		//Not implemented
	}

	/**
	 * With timeout 250, the deadline first counts as passed on the check at about 300 ms, because
	 * the loop sleeps in 100 ms steps.
	 */
	private void spinUntilRead(long timeout) throws IDTechException {
		long deadline = System.currentTimeMillis() + timeout;
		while (!readData) {
			if (timeout > 0 && System.currentTimeMillis() >= deadline) {
				throw new IDTechException(IDTechException.MSR_FAILED);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				// An interrupt during the sleep ends the wait as a failed read.
				throw new IDTechException(IDTechException.MSR_FAILED);
			}
		}
	}

	private void reset() throws IDTechException {
		readData = false;
		exception = null;
	}

	/**
	 * JavaPOS needs a device to be opened and claimed before it can be enabled, so these calls run
	 * in this order.
	 */
	private void checkConnection() throws IDTechException {
		try {
			super.deviceOpen("IDTechMSR_HID", JposDeviceType.MSR);
			super.deviceClaim(JposDeviceType.MSR);
			super.deviceEnable(JposDeviceType.MSR);
			super.addListeners(JposDeviceType.MSR);
		} catch (Exception ex) {
			LOG.error("checkConnection",ex);
			// Whichever step fails, the caller sees only CONNECT_FAILED. The cause goes to the
			// log.
			throw new IDTechException(IDTechException.CONNECT_FAILED);
		}
	}

    @Override
    public Map<String, String> getDeviceInfo() throws RBAException, UIAException, IDTechException {
		// Returns a new empty map, so callers get no device details and no error.
		return new HashMap<>();
    }

    @Override
    public Object[] captureRXSignature(String displayText) throws RBAException, UIAException, IDTechException {
        // This method and the display methods below throw the unchecked
        // UnsupportedOperationException, which a caller catching only IDTechException does not
        // catch.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void displayText(String toShow) throws RBAException, UIAException, IDTechException {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public void clearText() throws RBAException, UIAException, IDTechException {
        throw new UnsupportedOperationException("Not supported yet.");

	}
    @Override
    public void disPlayAtText(int startRow, int startColumn, String toShow)  {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    @Override
    public void setScreen(DeviceServiceConstants.OnScreenGraphic toShow, String displayText, String headerText, String columnText, int columCount) throws RBAException, UIAException, IDTechException {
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
		// Throws, so it cannot be used to check whether this reader is reachable.
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
