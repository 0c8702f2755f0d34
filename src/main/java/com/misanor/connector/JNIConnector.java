/*
 * Wraps a native connector library so Java code can open a device path, exchange bytes and send
 * control calls. The static block loads the library when the class is initialised. The opened flag
 * is set only by open and cleared by close. Only read and write check that flag; the other
 * wrappers pass straight through to their native methods.
 */
package com.misanor.connector;

import jpos.util.tracing.Tracer;

/**
 * The connector talk with native library
 *
 */
public class JNIConnector {

	/**
	 * True only after a native open has succeeded and before close is called.
	 */
	protected boolean opened;

	public JNIConnector() {
	}

	/**
	 * A second call while already open returns false and does not call the native open again, so
	 * the existing native session is kept.
	 */
	public boolean open(String path) {
		if (isOpened()) {
			return false;
		}

		opened = false;
		if (Openj(path)) {
			opened = true;
		} else {
			opened = false;
		}
		return opened;
	}

	/**
	 * Calls the native close even when nothing is open, then clears the flag so read and write
	 * refuse further calls.
	 */
	public void close() {
		Closej();

		opened = false;
		System.gc();
	}

	/**
	 * Returns -1 without reaching native code when not opened; otherwise returns the native count
	 * unchanged.
	 */
	public int write(byte[] wrBuf, int timeout) {
		if (!isOpened()) {
			return -1;
		}

		int count = writej(wrBuf, timeout);
		return count;
	}

	public int read(byte[] wrBuf, int timeout) {
		if (!isOpened()) {
			return -1;
		}

		int count = readj(wrBuf, timeout);
		return count;
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Unlike read and write, this does not check the opened flag.
	 */
	public boolean interrupt(int opMode) {
		return interruptj(opMode);
	}

	// io control
	public int ioctrl(long ioId, long pIn) {
		return ioctrlj(ioId, pIn);
	}

	final static public int TYPE_USBKB = 1;
	final static public int TYPE_USBHID = 2;
	final static public int TYPE_PS2KB = 3;
	final static public int TYPE_SERIAL = 4;
	final static public int TYPE_KBHID = 5;
	final static public int TYPE_RS232 = 6;
	final static public int TYPE_USBCDC = 7;

	public int getType() {
		return getTypej();
	}

	/**
	 * Maps the native type through names[type - 1], so type 4 gives names[3], "Serial connector";
	 * codes outside 1 to 7 give "Unknown".
	 */
	public String getTypeName() {
		int type = getTypej();
		if (type >=1 && type <=7)
			return names[type-1];

		return "Unknown";
	}

	public void setEncryption(int encLevel) {
		setEncryptionj(encLevel);
	}

	public int DoLockPS2KB(Boolean iIsLock) {
		return DoLockPS2KBj(iIsLock);
	}

	public int SendCom(byte[] opcode, byte[] commandStr, int len) {
		return SendComj(opcode, commandStr, len);
	}

	public void KBAttachDevice(int iType) {
		KBAttachDevicej(iType);
	}

	private native boolean Openj(String path);

	private native void Closej();

	private native int writej(byte wrBuf[], int timeout);

	private native int readj(byte rdBuf[], int timeout);

	private native boolean interruptj(int opMode);

	private native int ioctrlj(long ioId, long pIn);

	private native int getTypej();

	private native void setEncryptionj(int encLevel);

	private native int DoLockPS2KBj(Boolean lock);

	private native int SendComj(byte[] opcode, byte[] commandStr, int len);

	private native void KBAttachDevicej(int iType);

	/**
	 * Order must match TYPE_USBKB through TYPE_USBCDC (1 to 7), because getTypeName indexes by
	 * type minus one.
	 */
	private String[] names = { "USB Keyboard connector", "USB HID connector", "PS2 Keyboard connector",
		"Serial connector", "KBHID connector", "RS232 connector", "USBCDC connector"};

	public static final int WR = 0;
	public static final int RD = 1;
	public static final int PURGE = 100;
	public static final int TIMEOUT = -1;

	public static final int INTERRUPTED = -100;
	public final static int DEV_REMOVED = -101;

	// IOControll Codes
	public final static int IO_BRCMD = 0x1000;
	public final static int IO_BRDATA = 0x1001;
	public final static int IO_CLAIM = 0x1002;
	public final static int IO_RELEASE = 0x1003;

	static {
		// Runs once, on class initialisation; System.loadLibrary throws UnsatisfiedLinkError if
		// the library cannot be found.
		Tracer.getInstance().println("Load JNI connector library...");
		System.loadLibrary("com_misanor_connector_JNIConnector");
	}
}
