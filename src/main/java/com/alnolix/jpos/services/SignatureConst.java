package com.alnolix.jpos.services;

/**
 * Signature format constants.<br>
 */

public interface SignatureConst
{
	/*
	 * Unknown signature format.
	 */
	public static final int SIG_FORMAT_UNKNOWN = 100;
	
	/*
	 * 4 byte raw signature format.
	 */
	public static final int SIG_FORMAT_4BYTE_RAW = 242;
	
	/*
	 * 5 byte ascii signature format.
	 */
	public static final int SIG_FORMAT_5BYTE_ASCII = 101;	
	
	/*
	 * 3 byte ascii signature format.
	 */
	public static final int SIG_FORMAT_3BYTE_ASCII = 241;	
	
	/*
	 * 2 byte binary signature format.
	 */
	public static final int SIG_FORMAT_2BYTE_BINARY = 240;	

	/*
	 * NCR raw signature format.
	 */
	public static final int SIG_FORMAT_NCR = 102;
		
	/*
	 * NCR 64 compression code.
	 */
	public final byte SIG_COMPR_NCR_64 = 0x00;
	
	/*
	 * NCR 128 compression code.
	 */
	public final byte SIG_COMPR_NCR_128 = 0x01;
	
	/*
	 * NCR 256 compression code.
	 */
	public final byte SIG_COMPR_NCR_256 = 0x02;
	
	/*
	 * NCR 512 compression code.
	 */
	public final byte SIG_COMPR_NCR_512 = 0x03;
			
	/*
	 * NCR 64 dpi.
	 */
	public final static String SIG_DPI_NCR64 = "64dpi";
		
	/*
	 * NCR 128 dpi.
	 */
	public final static String SIG_DPI_NCR128 = "128dpi";
		
	/*
	 * NCR 256 dpi.
	 */
	public final static String SIG_DPI_NCR256 = "256dpi";
		
	/*
	 * NCR 512 dpi.
	 */
	public final static String SIG_DPI_NCR512 = "512dpi";
		

}
