/*
 * Wraps a JavaPOS control held in `service` so subclasses can open, claim, enable, drive through
 * directIO and close a device, turning each JposException or other failure into a
 * BadRequestException carrying an error code. openDevice calls open, then the subclass's
 * loadAdditionalSettings, then claim, enable and addListeners, and only when all succeed does it
 * add the instance to the shared openDevices list. closeDevice reverses these steps and removes
 * the instance from the list. The static isAlreadyClaimed flag and openDevices list are shared by
 * every instance. setScreen maps an on-screen graphic to a directIO write for device names
 * beginning "iSC" or "iPP".
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.service.DeviceService;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;

import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseJposControl;
import jpos.JposException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceService implements DeviceService {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDeviceService.class);

	private static final String EMPTY = "";

	protected BaseJposControl service;

	/**
	 * Set true only after claim and enable both succeed, and cleared in closeDevice's finally
	 * block even when closing throws.
	 */
	public static volatile boolean isAlreadyClaimed = false;

	public static final CopyOnWriteArrayList<DeviceService> openDevices = new CopyOnWriteArrayList<DeviceService>();

	/**
	 * Per instance and never cleared here, so errors added by earlier failed calls stay in the
	 * exceptions thrown by later calls on the same instance.
	 */
	ErrorMessage errorMessage = new ErrorMessage();

	public void openDevice(String logicalName) {
		try {
			LOG.debug("OpenDevice: Attempting to Open the device " + logicalName);
			service.open(logicalName);
		} catch (JposException e) {
			LOG.error("OpenDevice: Failed to open device (no further action taken):", e);
			errorMessage.addError(new Error(ErrorCode.DEVICE_NOT_OPENED, EMPTY));
			throw new BadRequestException(errorMessage);
		} catch (Exception e) {
			LOG.error("OpenDevice: Caught Exception while sending message to device :", e);
			errorMessage.addError(new Error(ErrorCode.DEVICE_NOT_OPENED, EMPTY));
			throw new BadRequestException(errorMessage);
		}
		// Runs after open succeeds and before claim, so subclass settings apply to an opened but
		// still unclaimed control.
		loadAdditionalSettings(logicalName);
		try {
			service.claim(DeviceServiceConstants.claimTimeout);
			service.setDeviceEnabled(true);
			isAlreadyClaimed = true;
			addListeners();
		} catch (JposException e) {
			LOG.error("OpenDevice: Failed to claim device (no further action taken): ", e);
			errorMessage.addError(new Error(ErrorCode.DEVICE_NOT_CLAIMED, EMPTY));
			throw new BadRequestException(errorMessage);
		}
		// Reached only if claim, enable and addListeners all completed without an exception.
		openDevices.add(this);
	}

	public void closeDevice() {
		try {
			if (service != null) {
				try {
					service.setDeviceEnabled(false);
					removeListeners();
				} finally {
					try {
						service.release();
					} finally {
						service.close();
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Error closing device", e);
			errorMessage.addError(new Error(ErrorCode.DEVICE_NOT_RELEASED, EMPTY));
			throw new BadRequestException(errorMessage);
		} finally {
			// Runs on both paths, so a failed close still leaves service null, but the removal
			// from openDevices below is skipped when an exception is thrown.
			isAlreadyClaimed = false;
			service = null;
			System.gc();
		}
		openDevices.remove(this);
	}

	public void directIO(int command, int[] parameters, Object data) {
		try {
			service.directIO(command, parameters, data);
		} catch (Exception e) {
			LOG.error("Error occured: DirectIO operation :", e);
			errorMessage.addError(new Error(ErrorCode.DEVICE_DIRECT_IO_ERROR, EMPTY));
			throw new BadRequestException(errorMessage);
		}
	}

	public void setScreen(String device, DeviceServiceConstants.OnScreenGraphic toShow) {
		// Other device names return without doing anything; PleaseWait and Wait show the same
		// graphic.
		if (device.startsWith("iSC") || device.startsWith("iPP")) {
			switch (toShow) {
			case Approve:
				directIO(146, DeviceServiceConstants.write, "Approve.K3Z");
				break;
			case Decline:
				directIO(146, DeviceServiceConstants.write, "Decline.K3Z");
				break;
			case PleaseWait:
			case Wait:
				directIO(146, DeviceServiceConstants.write, "PleaseWait.K3Z");
				break;
			case Blank:
				directIO(146, DeviceServiceConstants.write, "BLANK.K3Z");
				break;
			case Swipe:
				directIO(146, DeviceServiceConstants.write, "SWIPECARD.K3Z");
				break;
			default:
				errorMessage.addError(new Error(ErrorCode.DEVICE_DIRECT_IO_ERROR, EMPTY));
				throw new BadRequestException(errorMessage);
			}
		}
	}
}
