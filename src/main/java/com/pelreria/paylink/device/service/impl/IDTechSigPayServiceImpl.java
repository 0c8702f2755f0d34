/*
 * Drives a signature and PIN pad through the SignPay library. open claims the device and close
 * releases it. setScreen resets the display and then draws a prompt, a tender or Yes/No button
 * set, or a signature box. getManualInputCardData asks for account number, expiry and security
 * code in turn. Touch input comes from a capture started on a separate thread and is handled by a
 * registered listener, which writes the chosen button or a signature file into the shared
 * HardwareOutDTO and sets the static readedData flag. The static pointsList and flags are shared
 * by every instance.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.domain.BasicCardData;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.device.utils.DeviceUtils;
import com.pelreria.paylink.device.utils.PropertyUtil;
import com.pelreria.paylink.service.domain.Points;
import com.pelreria.paylink.service.dto.HardwareOutDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.ConverterUtil;
import com.zallatia.Encryption;
import com.zallatia.PINData;
import com.zallatia.PIN_PARAM;
import com.zallatia.SignListener;
import com.zallatia.SignPay;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IDTechSigPayServiceImpl {

	private static Logger LOG = LoggerFactory.getLogger(IDTechSigPayServiceImpl.class);
	
	BasicCardData data = null;
	
	HardwareOutDTO hardwareResponse = null;
	
	private String fileName = null;
	
	SignPay sp = null;
	
	/**
	 * Status byte from the most recent library call. open treats 1 as success, and the
	 * manual-entry prompts treat 0x01 as success.
	 */
	byte response;
	
	ErrorMessage errorMessage = new ErrorMessage();
	
	/**
	 * Signature points in pad coordinates divided by four. The list is static, so every instance
	 * shares it; it is emptied when a signature capture starts and when Clear is pressed.
	 */
	public static List<Points> pointsList = new ArrayList<Points>();
	
	/**
	 * Set true once a button choice, a signature or a manual card entry has been stored; nothing
	 * in this class sets it back to false.
	 */
	public static boolean readedData = false;
	
	/**
	 * True from a successful open until the next close.
	 */
	public static boolean isAlreadyClaimed = false;
	
	private static final String EMPTY = "";
	
	private static final String PLEAE_SWIPE_CARD = "Please Swipe Card";
	
	private static final String PLEASE_WAIT = "Please Wait..";
	
	private static final String PLEASE_SIGN_HERE = "Please Sign Here..";
	
	private static final String DONE = "Done";
	
	private static final String CLEAR = "Clear";
	
	private static final String YES = "Yes";
	
	private static final String NO = "No";
	
	/**
	 * The data argument must be a BasicCardData or the cast throws ClassCastException.
	 * hardwareResponse receives button, signature and result-code output, and fileName is passed
	 * to the signature image builder.
	 */
	public IDTechSigPayServiceImpl(Object data, HardwareOutDTO hardwareResponse, String fileName) {
		this.data = (BasicCardData) data;
		this.hardwareResponse = hardwareResponse;
		this.fileName = fileName;
		sp = new SignPay();
	}
	
	public void open() {
		// Any status other than 1 is a failure: the device is closed, the error is queued on this
		// instance's errorMessage and BadRequestException is thrown, so isAlreadyClaimed is not
		// set.
		response = sp.Pay.OpenHid(2765, 8976);
		if(response != 1) {
			LOG.debug("Failed to Open Device. "+response);
			close();
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_NOT_OPENED, EMPTY));
			throw new BadRequestException(errorMessage);
		}
		isAlreadyClaimed = true;
	}
	
	public void close() {
		this.sp.Pay.Close();
		isAlreadyClaimed = false;
		LOG.debug("Close Claimed Device.");
	}
	
	/**
	 * Each call first exits any running capture and resets text colour, font and background before
	 * drawing. The signature, tender and credit screens return before the user responds, because
	 * their captures run on background threads; hardwareResponse is filled in later by the
	 * listener. Blank only exits capture.
	 */
	public HardwareOutDTO setScreen(String displayText, DeviceServiceConstants.OnScreenGraphic toShow) {
		// Reset Screen
		sp.uSign.ExitCapture();
		//setFont
		sp.uSign.SetTextColor((byte)0, (byte)0, (byte)0);
		sp.uSign.SetFont((byte) 0x10, (byte) 0x0c, (byte) 0x10,(byte) 00, (byte) 00,(byte) 3);
		
		sp.uSign.SetBackgroundColor((byte) 0xff, (byte)0xff,(byte) 0xff);
		
		switch (toShow) {
			case Blank:
				sp.uSign.ExitCapture();
				break;
			case Swipe:
				sp.uSign.DrawString(60, 95, PLEAE_SWIPE_CARD);
				break;
			case Wait:
				sp.uSign.DrawString(70, 90, PLEASE_WAIT);
				break;
			case SigCap:
				getSignature();
				break;
			case Tender:
				getTender();
				break;
			case Credit:
				confirmCredit(displayText);
				break;
		}
		return hardwareResponse;
	}

	/**
	 * Draws the prompt, a Clear button as region 4, a Done button as region 8 and a signing clip
	 * area; these region ids must match the ones the listener in dataOccurred checks.
	 */
	private void getSignature() {
		sp.uSign.DrawString(20, 20, PLEASE_SIGN_HERE);
		//Create a rectangle for Clear Button
		sp.uSign.CreateRegion((byte) 0x04, (byte) 0x01, (byte) 0x000F, 40, 190, 115, 230, CLEAR);
		//Create a rectangle for DONE Button
		sp.uSign.CreateRegion((byte) 0x08, (byte) 0x01, (byte) 0x000F, 215, 190, 265, 230, DONE);
		//Create a rectangle as place for signing
		response = sp.uSign.SetClipArea(20, 70, 300, 160, (byte)00, (byte)0xff, (byte)0xff, (byte)0xff);
		
		dataOccurred(sp);
	}

	/**
	 * The listener reports region ids 4 to 8 as Credit, Debit, Gift, Cash and Food, so the last
	 * two names differ from the on-screen labels.
	 */
	private void getTender() {
		sp.uSign.DrawString(10, 20, "Select Tender");
		sp.uSign.SetClipArea(5, 5, 300, 10, (byte)00, (byte)0xff, (byte)0xff, (byte)0xff);
		sp.uSign.CreateRegion((byte) 0x04, (byte) 0x01, (byte) 0x000F, 30, 90, 110, 140, "Credit");
		sp.uSign.CreateRegion((byte) 0x05, (byte) 0x01, (byte) 0x000F, 130, 90, 200, 140, "Debit");
		sp.uSign.CreateRegion((byte) 0x06, (byte) 0x01, (byte) 0x000F, 220, 90, 290, 140, "Gift");
		sp.uSign.CreateRegion((byte) 0x07, (byte) 0x01, (byte) 0x000F, 40, 170, 140, 220, "EBT-Cash");
		sp.uSign.CreateRegion((byte) 0x08, (byte) 0x01, (byte) 0x000F, 180, 170, 280, 220, "EBT-Food");
		getPressedButtonName();
	}

	/**
	 * Shows the amount text passed in, with Yes as region 2 and No as region 3.
	 */
	private void confirmCredit(String toDisplay) {
		sp.uSign.SetFont((byte) 0x06,(byte) 0x0a, (byte) 0x10,(byte) 00, (byte) 00,(byte) 3);
		sp.uSign.DrawString(5,  40, "Confirm amount for Credit Card.");
		sp.uSign.DrawString(140,  80, toDisplay);
		sp.uSign.SetClipArea(5, 5, 100, 10, (byte)00, (byte)0xff, (byte)0xff, (byte)0xff);
		//create selectable Yes/No regions
        sp.uSign.CreateRegion((byte) 0x02,(byte) 0x01,(byte) 0x0F,60,150,130, 200,"Yes");
        sp.uSign.CreateRegion((byte) 0x03,(byte) 0x01,(byte) 0x0F,200,150,270, 200,"No");	  
        getPressedButtonName();
	}
	
	/**
	 * Registers a listener that turns a region press into a button name, then starts capture on a
	 * new thread so the caller returns at once. A two-element event is a region press with the
	 * region id in the second element; for example, 5 gives Debit. Ids outside 2 to 8 leave
	 * buttonName null and are ignored.
	 */
	private void getPressedButtonName() {
		sp.uSign.RegisterListener(new SignListener() {
			@Override
			public void SignHappened(int[] points) {
				String buttonName = null;
				if (points.length == 2) {
					// Regions
					if (points[1] == 2)
						buttonName = YES;
					else if (points[1] == 3)
						buttonName = NO;
					else if (points[1] == 4)
						buttonName = "Credit";
					else if (points[1] == 5)
						buttonName = "Debit";
					else if (points[1] == 6)
						buttonName = "Gift";
					else if (points[1] == 7)
						buttonName = "Cash";
					else if (points[1] == 8)
						buttonName = "Food";
					// A recognised button stores its name with result code 0, sets readedData and
					// ends capture.
					if (buttonName != null) {
						LOG.debug("Clicked Button  " + buttonName);
						hardwareResponse.setMessage(buttonName);
						hardwareResponse.setResultCode("0");
						readedData = true;
						sp.uSign.ExitCapture();
					}
				}
			}
		});
		Thread uSign = new Thread() {
			public void run() {
				sp.uSign.StartCapture((byte)0x04, (byte)122, Color.WHITE, Color.WHITE);
			}
		};
		uSign.start();
	}

	/**
	 * Collects signature strokes. An event of any length other than two is a run of x,y pairs
	 * added to pointsList; with an odd count the last element is dropped, since the loop runs
	 * length/2 times. Two-element events are region presses: region 4 clears the points and the
	 * pad. Region 8 takes effect only when at least one point exists, so Done on an empty pad does
	 * nothing.
	 */
	private void dataOccurred(final SignPay signPay) {
		// Removes points left by an earlier signature. Because the list is static, this also
		// clears it for other instances.
		pointsList.removeAll(pointsList);
		signPay.uSign.RegisterListener(new SignListener() {
			@Override
			public void SignHappened(int[] points) {
				Points objPoints = null;
				if (points.length == 2) {
					// Regions
					if (points[1] == 4) {
						pointsList.removeAll(pointsList);
						signPay.uSign.ClearSignature();
					}
					if (points[1] == 8 && pointsList.size() > 0) {
						signPay.uSign.ExitCapture();
						hardwareResponse.setPointArray(pointsList);
						HardwareOutDTO.OutPut output = new HardwareOutDTO.OutPut();
						output.setSource("Signature");
						// The image is built from the stored points in order, through
						// caputrePoints, using fileName.
						output.setFilename(DeviceUtils.buildSignature(caputrePoints(), 1, fileName));
						hardwareResponse.getOutPut().add(output);
						hardwareResponse.setResultCode("0");
						readedData = true;
					}
				} else {
					// Action
					for (int i = 0; i < points.length / 2; i++) {
						objPoints = new Points();
						// Integer division by four happens before Math.round, so round receives a
						// whole number; for example, the pair (403, 202) gives x 100 and y 50. A
						// result of zero or less is stored as -1.
						Integer x = Math.round(points[2 * i] / 4);
						objPoints.setX((x > 0) ? x : -1);
						Integer y = Math.round(points[2 * i + 1] / 4);
						objPoints.setY((y > 0) ? y : -1);
						pointsList.add(objPoints);
					}
				}
			}
		});
		Thread uSignThread = new Thread() {
			public void run() {
				signPay.uSign.StartCapture((byte)0x04, (byte)122, Color.BLACK, Color.LIGHT_GRAY);
			}
		};
		uSignThread.start();
	}
	
	/**
	 * Copies pointsList into an AWT Point array in the same order; an empty list gives an empty
	 * array.
	 */
	private Point[] caputrePoints() {
		int size = pointsList.size();
		Point point[] = new Point[size];
		for(int i=0; i<size; i++) {
			point[i] = new Point(pointsList.get(i).getX().intValue(), pointsList.get(i).getY().intValue());
		}
		return point;
	}

	/**
	 * Loads an RSA private key from the configured file path, then runs three prompts in order: an
	 * account number of 12 to 20 digits, the expiry through getExpiryDate, and a security code of
	 * 3 or 4 digits. The same PIN_PARAM and PINData are reused, so each prompt changes only the
	 * fields it sets. A failed key load, account prompt or security-code prompt closes the device
	 * and throws BadRequestException.
	 */
	public void getManualInputCardData() {
		PINData pin = new PINData();
		PIN_PARAM pinParam = new PIN_PARAM();
		Encryption keys = new Encryption();
		Properties property = PropertyUtil.getInstance().getProperties();
		String fileName = ConverterUtil.getTemplatePath(property.getProperty("device.IDTECH.RSA.FILE", EMPTY));
		boolean res = keys.PrivateKey.loadFromFile(fileName, 0x01);
		if (!res) {
			LOG.debug("Fail to load RSA Private Key");
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_FAILTOLOAD_KEY, EMPTY));
			close();
			throw new BadRequestException(errorMessage);
		}
		pinParam.p_Input.f_Width = 18;
		pinParam.k_Account = "0123456789123456";
		pinParam.p_Message[0].s_Message = "Enter Account Number";
		pinParam.k_MinLen = 12;
		pinParam.k_MaxLen = 20;
		this.response = sp.PIN.GetNumericOrAmount((byte)0x01, pin, pinParam, keys.PrivateKey);
		if (response != 0x01) {
			LOG.debug("Fail to get account number, error code " + response);
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_FAILTOGET_PAN, EMPTY));
			close();
			throw new BadRequestException(errorMessage);
		}
		data.setAccountNumber(pin.getString());
		getExpiryDate(pinParam, keys, pin);
		// x_Start and x_End keep the values 100 and 190 set in getExpiryDate, because they are not
		// reset here, so the security-code field uses that position.
		pinParam.p_Input.f_Width = 18;
		pinParam.p_Message[0].s_Message = "Enter Security Code";
		pinParam.k_MinLen = 3;
		pinParam.k_MaxLen = 4;
		this.response = sp.PIN.GetNumericOrAmount((byte)0x01, pin, pinParam, keys.PrivateKey);
		if (response != 0x01) {
			LOG.debug("Fail to get security code, error code " + response);
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_FAILTOGET_CVV, EMPTY));
			close();
			throw new BadRequestException(errorMessage);
		}
		data.setCvv(pin.getString());
		readedData = true;
	}
	
	/**
	 * Asks for exactly four digits and treats the first two as the month. A value above 12 (for
	 * example 1325, which gives 13) shows a re-entry message, pauses 20 ms and prompts again
	 * recursively until the month is 12 or less. A failed prompt throws BadRequestException.
	 */
	private void getExpiryDate(PIN_PARAM pinParam, Encryption keys, PINData pin) {
		pinParam.p_Message[0].s_Message = "Enter Expiration Date";
		pinParam.k_MinLen = 4;
		pinParam.k_MaxLen = 4;
		pinParam.p_Input.x_Start = 100;
		pinParam.p_Input.x_End = 190;
		this.response = sp.PIN.GetNumericOrAmount((byte)0x01, pin, pinParam, keys.PrivateKey);
		if (response != 0x01) {
			LOG.debug("Fail to get expiration date, error code " + response);
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_FAILTOGET_EXPIRY_DATE, EMPTY));
			throw new BadRequestException(errorMessage);
		}
		if(Integer.valueOf(pin.getString().substring(0, 2)) > 12) {
			sp.uSign.ExitCapture();
			sp.uSign.SetFont((byte) 0x06,(byte) 0x0a, (byte) 0x10,(byte) 00, (byte) 00,(byte) 3);
			sp.uSign.DrawString(5,  100, "Please Re-enter Expiration Date");
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				LOG.debug("Exception in handling thread.");
			}
			getExpiryDate(pinParam, keys, pin);
		}
		// Also runs after each recursive call returns, storing the entry that pin still holds.
		data.setExpirationDate(pin.getString());
	}
}
