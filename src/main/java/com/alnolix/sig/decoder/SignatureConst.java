package com.alnolix.sig.decoder;

/**
 * Format codes returned by getSignatureFormat, NCR compression modes matching the low nibble read
 * by NCR5991Decoder, and their dpi labels.
 */
public interface SignatureConst
{	
   /** Unknown format of binary signature data */
   public static final int SIG_FORMAT_UNKNOWN        = 100;
   
   /** 2 bytes binary data */
   public static final int SIG_FORMAT_2BYTE_BINARY   = 240;
   
   /** 3 bytes ASCII data */
   public static final int SIG_FORMAT_3BYTE_ASCII    = 241;
   
   /** 4 bytes BINARY data */
   public static final int SIG_FORMAT_4BYTE_RAW      = 242;
   
   /** 5 bytes ASCII data */
   public static final int SIG_FORMAT_5BYTE_ASCII    = 101;
   
   /** NCR image compression */
   public static final int SIG_FORMAT_NCR            = 102;

   /** NCR 64dpi image compression mode */
   public static final byte SIG_COMPR_NCR_64          = 0;
   /** NCR 128dpi image compression mode */
   public static final byte SIG_COMPR_NCR_128         = 1;
   /** NCR 256dpi image compression mode */
   public static final byte SIG_COMPR_NCR_256         = 2;
   /** NCR 512dpi image compression mode */
   public static final byte SIG_COMPR_NCR_512         = 3;
   
   /** NCR image dpi = 64dpi */
   public static final String SIG_DPI_NCR64          = "64dpi";
   /** NCR image dpi = 128dpi */
   public static final String SIG_DPI_NCR128         = "128dpi";
   /** NCR image dpi = 256dpi */
   public static final String SIG_DPI_NCR256         = "256dpi";
   /** NCR image dpi = 512dpi */
   public static final String SIG_DPI_NCR512         = "512dpi";
}
