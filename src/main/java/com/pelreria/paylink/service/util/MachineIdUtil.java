package com.pelreria.paylink.service.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Enumeration;

import org.springframework.util.StringUtils;

/**
 * Builds a machine identifier from a MAC-derived string and a disk serial, falling back to the hex
 * of the user name when either cannot be read.
 */
public class MachineIdUtil {

	
	/**
	 * Gets the unique id.
	 *
	 * @param driveLetter
	 *            the drive letter
	 * @return the unique id
	 */
	public static String getUniqueID(String driveLetter) {
		// With no drive given, only the first file-system root is used; on Windows a root such as
		// "C:\" is later cut to "C".
		if (driveLetter == null || driveLetter.isEmpty()) {
			File[] drives = File.listRoots();
			if (drives != null && drives.length > 0) {
				for (File aDrive : drives) {
					driveLetter = aDrive.getAbsolutePath();
					break;
				}
			}
		}

		// Runs with a null driveLetter if listRoots returned no roots, which throws
		// NullPointerException here.
		if (driveLetter.endsWith(":\\")) {
			// remove ":\" at the end so that only the drive letter remains.
			driveLetter = driveLetter.substring(0, driveLetter.length() - 2);
		}

		String volumeSerialNumber = "";
		String hwaddress = "";

		String os = System.getProperty("os.name").toLowerCase();

		try {
			if (isWindows(os)) {
				
				volumeSerialNumber = getVolumeSerial(driveLetter);
				
			} else if (isUnix(os)) {
				
				volumeSerialNumber = getlinuxUuid();
				
			} else { // apple
				
				volumeSerialNumber = usernameToHex();
				
			}

		} catch (IOException | InterruptedException e) {
			
			volumeSerialNumber = usernameToHex();
			
		}

		// A command can succeed but yield nothing, so an empty serial also falls back to the user
		// name hex.
		if (volumeSerialNumber.length() == 0) {
			volumeSerialNumber = usernameToHex();
		}

		try {
			hwaddress = getMacAddress();
		} catch (SocketException e) {
			// The padding keeps the fallback at least 14 characters long, because the substring
			// calls below read up to index 10 and beyond.
			hwaddress = usernameToHex();
			if (hwaddress.length() < 14)
			{
				hwaddress = hwaddress + "84930290340898";
			}
		}

		// Reorders pieces of the MAC string around the serial, e.g. a 12-char MAC "AABBCCDDEEFF"
		// gives "EF" + "ABBC" + serial + "DDEE". A MAC shorter than 10 characters, or an empty one
		// when no interface has a hardware address, throws StringIndexOutOfBoundsException.
		String uuid = hwaddress.substring(10) + hwaddress.substring(1, 5) + volumeSerialNumber
				+ hwaddress.substring(5, 9);
		
		// Command output carries newlines and spaces, which must not end up inside the identifier.
		uuid = StringUtils.trimAllWhitespace(uuid);
		
		// get last 36 chars 
		if (uuid.length() > 36) {
			// Keeps the trailing 36 characters, the length of a standard UUID string.
			uuid = uuid.substring(uuid.length() - 36);
		}
		
		return uuid;
	}

	/**
	 * Username to hex.
	 *
	 * @return the string
	 */
	private static String usernameToHex() {
		// Signum 1 keeps the number positive so the hex has no minus sign; "%x" drops leading
		// zeros.
		return String.format("%x", new BigInteger(1, System.getProperty("user.name").getBytes(Charset.defaultCharset())));
	}

	/**
	 * Gets the volume serial.
	 *
	 * @param driveLetter
	 *            the drive letter
	 * @return the volume serial
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	private static String getVolumeSerial(String driveLetter) throws IOException, InterruptedException {
		String volSerno = "";
		// Relies on "vol" printing the serial as the last space-separated token, e.g. "1A2B-3C4D"
		// becomes "1A2B3C4D".
		String command = "cmd /c vol " + driveLetter + ":";

		volSerno = executeCommand(command);
		String[] list = volSerno.split(" ");
		volSerno = list[list.length - 1].replace("-", "");

		return volSerno.trim();
	}

	/**
	 * Getlinux uuid.
	 *
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	private static String getlinuxUuid() throws IOException, InterruptedException {

		String uuid = executeCommand("blkid");

		// Takes the first quoted blkid value containing a dash, normally a UUID; if none has one,
		// the whole raw output is returned.
		String[] arr = uuid.split("\"");

		for (String string : arr) {
			if (string.contains("-")) {
				uuid = string.replace("-", "");
				break;
			}
		}

		return uuid;
	}

	/**
	 * Execute command.
	 *
	 * @param command
	 *            the command
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	private static String executeCommand(String command) throws IOException, InterruptedException {

		StringBuffer output = new StringBuffer();

		Process p = null;

		p = Runtime.getRuntime().exec(command);

		// Waits for exit before reading stdout, so a command whose output fills the pipe buffer
		// can block forever here.
		p.waitFor();

		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

		String line = "";

		while ((line = reader.readLine()) != null) {
			output.append(line + "\n");
		}

		return output.toString();

	}

	/**
	 * Gets the mac address.
	 *
	 * @return the mac address
	 * @throws SocketException
	 *             the socket exception
	 */
	private static String getMacAddress() throws SocketException {
		String macAddress = "";
		Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

		// Uses the first interface that reports a hardware address, so the result depends on
		// enumeration order.
		while (networks.hasMoreElements()) {
			NetworkInterface network = networks.nextElement();
			byte[] mac = network.getHardwareAddress();

			if (mac == null)
				continue;

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// Each byte is printed as two upper-case hex digits with no separator, so a 6-byte
				// MAC gives 12 characters.
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "" : ""));
			}
			macAddress = sb.toString();
			break;
		}

		return macAddress;
	}

	/**
	 * Checks if is windows.
	 *
	 * @param os
	 *            the os
	 * @return true, if is windows
	 */
	private static boolean isWindows(String os) {

		return (os.contains("win"));
	}

	/**
	 * Checks if is unix.
	 *
	 * @param os
	 *            the os
	 * @return true, if is unix
	 */
	private static boolean isUnix(String os) {

		// Anything matching neither test, such as macOS, falls through to the user name fallback.
		return (os.contains("nix") || os.contains("nux") || os.contains("aix"));
	}

}
