/*
 * Holds one RSA private key as fixed-size byte arrays, loads it from a binary file of consecutive
 * key records, and serializes it into a 708-byte buffer. The array sizes follow the constants: 128
 * bytes for values as long as the modulus and 64 for values as long as a prime, in line with a
 * 1024-bit limit. Serialization reuses the static byte helpers from PIN_PARAM.
 */
package com.zallatia;

import java.io.FileInputStream;
import java.io.IOException;

public class Encryption
{

	static final int MAX_RSA_MODULUS_BITS = (1024);
	static final int MAX_RSA_MODULUS_LEN = 128;

	static final int MAX_RSA_PRIME_BITS = (MAX_RSA_MODULUS_BITS / 2);

	static final int MAX_RSA_PRIME_LEN = 64;

	public Encryption()
	{

	}

	public class R_RSA_PRIVATE_KEY
	{
		public	byte modulus[] = new byte[MAX_RSA_MODULUS_LEN];
		public	byte publicExponent[] = new byte[MAX_RSA_MODULUS_LEN];
		public 	byte exponent[] = new byte[MAX_RSA_MODULUS_LEN];
		public	byte prime[][] = new byte[2][MAX_RSA_PRIME_LEN];
		public	byte primeExponent[][] = new byte[2][MAX_RSA_PRIME_LEN];
		public	byte coefficient[] = new byte[MAX_RSA_PRIME_LEN];

		public	int bits;
		
		private int KEYLEN = 708;
		public static final int KEY_TYPE_NUM = 1;
		public static final int KEY_TYPE_MSR = 2;
		public static final int KEY_TYPE_PIN = 3;
		
		/**
		 * Each record is 2 + 3·128 + 5·64 = 706 bytes, so type picks the record: KEY_TYPE_NUM (1)
		 * starts at byte 706 and KEY_TYPE_PIN (3) at 2118. On any IOException it prints the
		 * exception and returns false.
		 */
		public boolean loadFromFile(String fileName, int type)
		{
			try
			{
			    FileInputStream fr = new FileInputStream(fileName);
			    byte bitsBuf[] = new byte[4];
			    
			    // Records are read at type * 706, two less than KEYLEN.
			    int pos = type * (KEYLEN - 2);
			    
			    fr.skip(pos);
			    
			    fr.read(bitsBuf, 0, 2);
			    // The two bytes form bits little-endian, low byte first.
			    bits = bitsBuf[0];
			    bits |= bitsBuf[1]<<8;
			    
			    fr.read(modulus, 0, 128);
			    fr.read(publicExponent, 0, 128);
			    fr.read(exponent, 0, 128);
			    fr.read(prime[0], 0, 64);
			    fr.read(prime[1], 0, 64);
			    fr.read(primeExponent[0], 0, 64);
			    fr.read(primeExponent[1], 0, 64);
			    fr.read(coefficient, 0, 64);
			    
			    fr.close();

			    return true;
			}
			catch (IOException e) 
			{
				System.err.print(e);
				return false;
			}		
		}
		
		/**
		 * The output is bits as a 4-byte little-endian int, then the eight arrays in the same
		 * order as the file: 4 + 704 = 708 bytes.
		 */
		public byte[] toByteArray()
		{
			byte[] ret = new byte[4 + modulus.length
			                          + publicExponent.length
			                          + exponent.length
			                          + prime[0].length
			                          + prime[1].length
			                          + primeExponent[0].length
			                          + primeExponent[1].length
			                          + coefficient.length
			                          ]; 
			int i = 0;
			i += PIN_PARAM.intToBa(ret, i, bits);
			i += PIN_PARAM.copyByteArray(ret, i, modulus);
			i += PIN_PARAM.copyByteArray(ret, i, publicExponent);
			i += PIN_PARAM.copyByteArray(ret, i, exponent);
			
			i += PIN_PARAM.copyByteArray(ret, i, prime[0]);
			i += PIN_PARAM.copyByteArray(ret, i, prime[1]);
			i += PIN_PARAM.copyByteArray(ret, i, primeExponent[0]);
			i += PIN_PARAM.copyByteArray(ret, i, primeExponent[1]);
			i += PIN_PARAM.copyByteArray(ret, i, coefficient);
			
			return ret;
		}
			
	} 

	
	public	R_RSA_PRIVATE_KEY PrivateKey = new R_RSA_PRIVATE_KEY();

}
