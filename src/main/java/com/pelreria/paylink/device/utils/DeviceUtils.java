/*
 * Static helpers for the device layer: they classify card numbers by six-digit prefix, convert
 * between bytes, hex strings and ASCII text, turn device and EMV status strings into ErrorMessage
 * codes, and read feature flags from admin settings. Signature capture points are divided by a
 * per-device factor from getScale and drawn as connected line segments on a 495 by 150 white
 * image. That image is either returned in memory or written as a BMP file under the directory
 * formed from the pg.root system property and the sigDir setting. Configuration comes from the
 * PropertyUtil singleton, so its properties file must load before any signature or scale method
 * can run.
 */
package com.pelreria.paylink.device.utils;

import com.pelreria.paylink.device.domain.BasicCardData;
import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.domain.Points;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;
import com.pelreria.paylink.service.util.ConverterUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is DeviceUtils class, it contains the util methods used by the device
 * layer
 *
 */
public class DeviceUtils {

	private static final String EMPTY_STRING = "";
	/**
	 * Indexed by a nibble value from 0 to 15 to give its uppercase hex digit, as encode does.
	 */
	private static final String HEXA_DECIMAL_VALUES = "0123456789ABCDEF";
	private static final String STRING_0X = "0x";
	private static final String SIGNATURE_FILE_EXTENSION = ".bmp";
	/**
	 * Key of the property holding the signature directory; its value is appended to the pg.root
	 * system property with no separator added, so it must end with one for files to land inside
	 * it.
	 */
	private static final String SIGNATURE_PROPERTY_NAME = "sigDir";

	private static Logger LOG = LoggerFactory.getLogger(DeviceUtils.class);

	/**
	 * Prefix ranges are inclusive at both ends and do not overlap, so the HashMap's iteration
	 * order never changes which brand getCardType returns.
	 */
	private static final Map<Range, String> cardTypes = new HashMap<>();
	static {
		cardTypes.put(Range.between(400000, 499999), "VISA");
		cardTypes.put(Range.between(601100, 601199), "DISCOVER");
		cardTypes.put(Range.between(622126, 622925), "DISCOVER");
		cardTypes.put(Range.between(644000, 649999), "DISCOVER");
		cardTypes.put(Range.between(650000, 659999), "DISCOVER");
		cardTypes.put(Range.between(340000, 349999), "AMEX");
		cardTypes.put(Range.between(370000, 379999), "AMEX");
		cardTypes.put(Range.between(500000, 559999), "MASTERCARD");
	}

	/**
	 * Returns the brand whose inclusive range holds the first six digits, or an empty string when
	 * none does; for example 411111 gives VISA, 512345 gives MASTERCARD and 560000 gives an empty
	 * string.
	 */
	public static String getCardType(int first6) {
		for (Range<Integer> key : cardTypes.keySet()) {
			if (key.contains(first6)) {
				return cardTypes.get(key);
			}
		}
		return EMPTY_STRING;
	}

	/**
	 * Produces two uppercase hex digits per byte, so {0x1F, (byte) 0xA0} becomes "1FA0"; a null
	 * array returns null rather than an empty string.
	 */
	public static String encode(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int c = 0; c < bytes.length; c++) {
			// Masking with 0xf0 before shifting drops the sign extension of negative bytes,
			// keeping the index within 0 to 15.
			sb.append(HEXA_DECIMAL_VALUES.charAt((bytes[c] & 0xf0) >> 4));
			sb.append(HEXA_DECIMAL_VALUES.charAt((bytes[c] & 0x0f) >> 0));
		}
		return sb.toString();
	}

	/**
	 * Turns each pair of hex characters into one byte through uniteBytes; an odd trailing
	 * character is ignored because the length is halved with integer division, and any non-hex
	 * character makes Byte.decode throw NumberFormatException.
	 */
	public static byte[] hexString2Bytes(String src) {
		int len = src.length() / 2;
		byte[] ret = new byte[len];
		byte[] tmp = src.getBytes();
		for (int i = 0; i < len; i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * Decodes each character as a single hex digit from 0 to 15, shifts the first into the high
	 * nibble and ORs in the second; for "A5", 10 shifted by four is 0xA0, which casts to -96 as a
	 * byte, and OR with 5 gives 0xA5.
	 */
	private static byte uniteBytes(byte src0, byte src1) {
		byte _b0 = Byte.decode(STRING_0X + new String(new byte[] { src0 }));
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode(STRING_0X + new String(new byte[] { src1 }));
		byte ret = (byte) (_b0 | _b1);
		return ret;
	}

	/**
	 * Runs the same steps as hexString2Bytes, with the same odd-length and non-hex behaviour.
	 */
	public static byte[] HexString2Bytes(String src) {
		int len = src.length() / 2;
		byte[] ret = new byte[len];
		byte[] tmp = src.getBytes();
		for (int i = 0; i < len; i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * Casts the argument to BasicCardData, so any other type throws ClassCastException, and adds
	 * at most one Error, chosen by the first status name that matches; an unrecognised status
	 * yields an ErrorMessage with no errors, while a null status throws NullPointerException.
	 */
	public static ErrorMessage mapErrors(Object object) {
		BasicCardData basicCard = (BasicCardData) object;
		ErrorMessage errorMessage = new ErrorMessage();
		if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.BAD_READ.name())) {
			errorMessage.addError(
					new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_BAD_READ, EMPTY_STRING));
		} else if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.DATA_PARSE_ERROR.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(
					ErrorCode.DEVICE_PARSE_DATA_ERROR, EMPTY_STRING));
		} else if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.ERROR.name())) {
			errorMessage.addError(
					new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_ERROR_EVENT, EMPTY_STRING));
		} else if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.DIRECT_IO_ERROR.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(
					ErrorCode.DEVICE_DIRECT_IO_ERROR, EMPTY_STRING));
		} else if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.DEVICE_NOT_CONFIGURED.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(
					ErrorCode.DEVICE_NOT_CONFIGURED, EMPTY_STRING));
		} else if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.DEVICE_LINE_DISPLAY_ERROR.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_LINE_DISPLAY_ERROR,
					EMPTY_STRING));
		} else if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.DEVICE_FORM_PROMT_ERROR.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(
					ErrorCode.DEVICE_FORM_PROMPT_ERROR, EMPTY_STRING));
		} else if (basicCard.getStatus().equals(DeviceServiceConstants.STATUS.DEVICE_FORM_PATH_NOTFOUND.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(
					ErrorCode.DEVICE_FORM_PATH_NOTFOUND, EMPTY_STRING));
		} else if (basicCard.getStatus().equalsIgnoreCase(DeviceServiceConstants.STATUS.DEVICE_FORM_PUSH_ERROR.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_FORM_PUSH_ERROR,
					EMPTY_STRING));
		} else if (basicCard.getStatus()
				.equalsIgnoreCase(DeviceServiceConstants.STATUS.DEVICE_SIG_CAP_USER_CANCELLED.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_SIG_CAP_USER_CANCELLED,
					EMPTY_STRING));
		} else if (basicCard.getStatus()
				.equalsIgnoreCase(DeviceServiceConstants.STATUS.DEVICE_SIG_CAP_USER_IGNORED.name())) {
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_NO_SIGN_CAPTURED,
					EMPTY_STRING));
		} else if (basicCard.getStatus().equalsIgnoreCase(ErrorCode.DEVICE_EMV_NOT_ENABLED.name())) {
			errorMessage.addError(
					new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_NOT_ENABLED, EMPTY_STRING));
		}

		return errorMessage;

	}

	/**
	 * Matches the EMV code case-insensitively and adds one Error for the first match; a null or
	 * unknown code leaves the ErrorMessage empty, because equalsIgnoreCase returns false for null.
	 */
	public static ErrorMessage mapEMVErrors(String emvError) {

		ErrorMessage errorMessage = new ErrorMessage();
		if (DeviceServiceConstants.EMV_ERROR_CODE.ARRT.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_ARRT, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.ARSF.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_ARSF, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.CABLK.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CABLK, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.CAN.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CAN, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.CDIV.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CDIV, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.CDIVN.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CDIVN, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.CNSUP.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CNSUP, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.CRPRE.name().equalsIgnoreCase(emvError)) {
			// CRPRE is the one code here whose ErrorCode is not named after the code itself; it
			// maps to DEVICE_EMV_CARD_REMOVED.
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CARD_REMOVED,
					EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.CRSF.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_CRSF, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.FATAL.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_FATAL, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.T2CF.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_T2CF, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.TPSF.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_TPSF, EMPTY_STRING));
		} else if (DeviceServiceConstants.EMV_ERROR_CODE.UITMO.name().equalsIgnoreCase(emvError)) {
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_UITMO, EMPTY_STRING));
		} else if (ErrorCode.DEVICE_EMV_ARPC_FAILED.name().equalsIgnoreCase(emvError)) {
			// As in mapErrors, the last branch compares against an ErrorCode name.
			errorMessage.addError(
					new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_EMV_ARPC_FAILED, EMPTY_STRING));
		}
		return errorMessage;

	}

	/**
	 * Reads the first four bytes as a big-endian int and ignores any further bytes; {0x00, 0x00,
	 * 0x01, 0x02} gives 258, a first byte of 0xFF gives a negative result, and an array shorter
	 * than four throws ArrayIndexOutOfBoundsException.
	 */
	public static int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			// Masking with 0xFF stops negative bytes from sign-extending, so the shifted bytes
			// never overlap and adding them gives the same result as OR-ing them.
			value += (b[i] & 0xFF) << shift;
		}
		return value;
	}

	// This method is used to convert String to Integer
	public static Integer covertStringToInteger(String string) {
		// Throws NumberFormatException for null or non-numeric text, which is how a malformed
		// scale property surfaces from getScale.
		return Integer.parseInt(string);
	}

	/**
	 * Builds one Points per input point with both coordinates divided by the scale; a coordinate
	 * that comes out as zero or less is stored as -1, and a zero scale throws ArithmeticException.
	 */
	public static List<Points> pointsArrayList(Point[] points, Integer scale) {

		List<Points> pointsList = new ArrayList<Points>();

		for (Point point : points) {
			Points xyPoint = new Points();
			// The division is integer division, so Math.round receives an already truncated value:
			// with scale 2, x = 251 gives 125 and x = 1 gives 0, which becomes -1.
			Integer x = Math.round(point.x / scale);
			xyPoint.setX(x > 0 ? x : -1);
			Integer y = Math.round(point.y / scale);
			xyPoint.setY(y > 0 ? y : -1);
			pointsList.add(xyPoint);
		}

		return pointsList;
	}

	/**
	 * Decodes a Base64 encoded image and writes it as a BMP file into the
	 * signature directory
	 * 
	 * @param encodedImage The Base64 encoded image
	 * @param fileName The signature file name without extension
	 * @return The canonical path of the written file, or null on failure
	 */
	public static String writeSignatureToFile(byte[] encodedImage, String fileName) {
		// The pg.root system property and the sigDir setting are joined directly, and the file
		// name plus .bmp is later appended the same way.
		String fullpath = System.getProperty("pg.root")
				+ PropertyUtil.getInstance().getProperties().getProperty(SIGNATURE_PROPERTY_NAME, EMPTY_STRING);
		try {
			byte[] decodedImage = Base64.decodeBase64(encodedImage);

			InputStream in = new ByteArrayInputStream(decodedImage);
			// ImageIO.read returns null for data in a format it cannot read, which makes the write
			// below throw and the method return null.
			BufferedImage bufImage1 = ImageIO.read(in);
			fullpath = fullpath + fileName + SIGNATURE_FILE_EXTENSION;
			File file = new File(fullpath);
			ImageIO.write(bufImage1, "BMP", file);
			// The canonical path replaces the built path, so callers get the resolved absolute
			// location.
			fullpath = file.getCanonicalPath();

			in.close();
			in = null;

		} catch (Exception ex) {
			// Any exception from decoding, reading or writing is reported only as a null result,
			// with nothing logged.
			fullpath = null;
		}

		return fullpath;
	}

	/**
	 * Converts, scales and creates a signature on an image in memory
	 * 
	 * @param points The signature points {@link Point}
	 * @param scale The scaling factor
	 * @return A buffered image containing the scaled image of the signature {@link BufferedImage}
	 */
	public static BufferedImage buildSignatureAsBufferedImage(Point[] points, Integer scale) {
		// The canvas is fixed at 495 by 150 pixels; scaled points outside it are drawn but
		// clipped.
		Integer SIG_WIDTH = 495, SIG_HEIGHT = 150;

		BufferedImage image = new BufferedImage(SIG_WIDTH, SIG_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		Graphics2D go2d = (Graphics2D) graphics;

		// A white fill first gives the image its background, and a black three-pixel stroke then
		// draws the segments.
		go2d.setStroke(new BasicStroke(3));
		go2d.setColor(Color.white);
		go2d.fillRect(0, 0, SIG_WIDTH, SIG_HEIGHT);
		go2d.setColor(Color.black);
		go2d.setPaintMode();

		Point prevPoint = null;
		Point hitPoint = null;
		// Each segment joins a point to the one before it, starting from the second point, so
		// fewer than two points leave a blank white image.
		for (int i = 1; i < points.length; i++) {
			prevPoint = points[i - 1];
			Integer px = Math.round(prevPoint.x / scale);
			Integer py = Math.round(prevPoint.y / scale);
			// A segment is skipped when either end scales to zero or less, which leaves a gap in
			// the stroke; with scale 2, (100, 40) to (104, 46) is drawn from (50, 20) to (52, 23).
			if (px <= 0 || py <= 0)
				continue;

			hitPoint = points[i];
			Integer hx = Math.round(hitPoint.x / scale);
			Integer hy = Math.round(hitPoint.y / scale);
			if (hx <= 0 || hy <= 0)
				continue;

			go2d.drawLine(px, py, hx, hy);
		}

		// Disposing frees the graphics context; the image keeps what was drawn.
		go2d.dispose();

		return image;
	}

	/**
	 * Converts, scales and draws the signature, then writes it as a BMP file
	 * into the signature directory
	 * 
	 * @param points The signature points
	 * @param scale The scaling factor
	 * @param outFileName The output file name without extension, or null for a random name
	 * @return The signature file name, or null when the file cannot be written
	 */
	public static String buildSignature(Point[] points, Integer scale, String outFileName) {
		Integer SIG_WIDTH = 495, SIG_HEIGHT = 150;
		Properties properties = PropertyUtil.getInstance().getProperties();
		String fileDirectory = ConverterUtil.getTemplatePath(properties.getProperty(SIGNATURE_PROPERTY_NAME, EMPTY_STRING));
		// The directory is the pg.root system property followed by the sigDir setting, the same
		// location writeSignatureToFile uses.
		fileDirectory = (System.getProperty("pg.root"))+properties.getProperty(SIGNATURE_PROPERTY_NAME, EMPTY_STRING);
		LOG.info("Signature file location is: " + fileDirectory);
		String fileName = null;
		// A null name gets a random UUID, so each such call writes to a new file name.
		if (outFileName == null) {
			fileName = UUID.randomUUID() + SIGNATURE_FILE_EXTENSION;
		} else {
			fileName = outFileName + SIGNATURE_FILE_EXTENSION;
		}
		// The drawing steps below match buildSignatureAsBufferedImage, including the skipping of
		// segments with non-positive scaled points.
		String bmpFilePath = fileDirectory + fileName;

		BufferedImage image = new BufferedImage(SIG_WIDTH, SIG_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		Graphics2D go2d = (Graphics2D) graphics;

		go2d.setStroke(new BasicStroke(3));
		go2d.setColor(Color.white);
		go2d.fillRect(0, 0, SIG_WIDTH, SIG_HEIGHT);
		go2d.setColor(Color.black);
		go2d.setPaintMode();

		Point prevPoint = null;
		Point hitPoint = null;
		for (int i = 1; i < points.length; i++) {
			prevPoint = points[i - 1];
			Integer px = Math.round(prevPoint.x / scale);
			Integer py = Math.round(prevPoint.y / scale);
			if (px <= 0 || py <= 0)
				continue;

			hitPoint = points[i];
			Integer hx = Math.round(hitPoint.x / scale);
			Integer hy = Math.round(hitPoint.y / scale);
			if (hx <= 0 || hy <= 0)
				continue;

			go2d.drawLine(px, py, hx, hy);
		}

		// A write failure is logged and null is returned, since no file was written.
		try {
			LOG.info("Image is: " + image);
			LOG.info("Image file path is: " + bmpFilePath);
			ImageIO.write(image, "BMP", new File(bmpFilePath));

			go2d.dispose();
		} catch (IOException e) {
			LOG.error("Signature creation error", e);
			go2d.dispose();
			return null;
		}
		go2d.dispose();
		// Only the file name with its .bmp extension is returned, not the directory, so callers
		// must rebuild the full path themselves.
		return fileName;

	}

	/**
	 * Returns the configured scaling factor, 1 by default
	 * 
	 * @param logicalName the device logical name
	 * @return The scaling factor
	 */
	public static Integer getScale(String logicalName) {

		// Reads signature.scale.<logicalName>, falling back to 1 when no such property exists; a
		// non-numeric value throws NumberFormatException, and a value of 0 later makes the drawing
		// methods throw ArithmeticException.
		Properties properties = PropertyUtil.getInstance().getProperties();
		return covertStringToInteger(properties.getProperty("signature.scale." + logicalName, "1"));

	}

	/**
	 * function to convert Hex to Ascii
	 * 
	 * @param hexStr Hex
	 * @return Ascii
	 */
	public static String hexToAscii(String hexStr) {
		// Turns each two-digit hex group into the char with that code, so "4869" becomes "Hi"; an
		// odd-length string throws StringIndexOutOfBoundsException on its last group, and a
		// non-hex group throws NumberFormatException.
		StringBuilder output = new StringBuilder();

		for (int i = 0; i < hexStr.length(); i += 2) {
			String str = hexStr.substring(i, i + 2);
			output.append((char) Integer.parseInt(str, 16));
		}
		return output.toString();
	}

	/**
	 * Reads the first admin setting under this key and reports true only for the value TRUE in any
	 * letter case; any exception, such as an empty result list, yields false.
	 */
	public static boolean isQuickChipEnabled(AdminSettingsService adminSettingsService) {

		try {
			AdminSettingsDTO adminSettingsDTO = (AdminSettingsDTO) adminSettingsService
					.getAdminSettingsByKey("Quick Chip Enabled").get(0);
			return "TRUE".equalsIgnoreCase(adminSettingsDTO.getValue()) ? true : false;
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * Follows the same rules as isQuickChipEnabled, for the Pin Bypass Enabled setting.
	 */
	public static boolean isPinBypassEnabled(AdminSettingsService adminSettingsService) {

		try {
			AdminSettingsDTO adminSettingsDTO = (AdminSettingsDTO) adminSettingsService
					.getAdminSettingsByKey("Pin Bypass Enabled").get(0);
			return "TRUE".equalsIgnoreCase(adminSettingsDTO.getValue()) ? true : false;
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * The setting disables the tone, so the result is inverted: TRUE in any case gives false and
	 * any other value gives true, but a lookup failure still gives false, the same as a disabled
	 * tone.
	 */
	public static boolean isCardToneEnabled(AdminSettingsService adminSettingsService) {

		try {
			AdminSettingsDTO adminSettingsDTO = (AdminSettingsDTO) adminSettingsService
					.getAdminSettingsByKey("Disable 'Remove Card' Tone").get(0);
			return "TRUE".equalsIgnoreCase(adminSettingsDTO.getValue()) ? false : true;
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * True only when the entry mode contains TAP in exactly that case; a null entry mode gives
	 * false.
	 */
	public static boolean isEMVContactless(EmvCardData cardData) {
		if (cardData.getentryMode() != null) {
			if (cardData.getentryMode().contains("TAP"))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

}
