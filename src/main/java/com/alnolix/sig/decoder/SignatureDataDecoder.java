package com.alnolix.sig.decoder;

import java.awt.Point;

/**
 * Decoder for the data of the signature.
 *
 */
public interface SignatureDataDecoder
{
	/**
	 * Decodes a raw stream into points where (-1, -1) or a -1 coordinate marks a pen lift;
	 * sigByteFormat picks a variant where a decoder supports one.
	 */
	public Point[] decodeBinarySignatureData(byte[] signatureData, int sigByteFormat);
}
