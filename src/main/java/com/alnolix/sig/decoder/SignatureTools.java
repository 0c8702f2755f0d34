package com.alnolix.sig.decoder;

import java.awt.Point;
import java.awt.Rectangle;
import java.math.BigDecimal;

/**
 * Several utility functions for the signature.
 *
 */
public final class SignatureTools implements SignatureConst
{
	/**
	 * Changes x and y coordinates so that the most left/up point will have
	 * coordinates 0,0.
	 * 
	 * @param signatureData -
	 *            signature points to normalize. The signature is modified.
	 */
	public static final void normalizeSignature(Point[] signatureData)
	{
		Rectangle rectangle = getSignatureBoundingRectangle(signatureData);

		for (int i = 0; i < signatureData.length; ++i)
		{
			// Pen lifts keep their -1 values so they are not shifted into real coordinates.
			if (signatureData[i].x == -1 || signatureData[i].y == -1)
				continue;
				signatureData[i].x -= rectangle.x;
				signatureData[i].y -= rectangle.y;
		}
	}

	/**
	 * Mirrors the points vertically within the bounding box of the signature.
	 */
	public static final void invertSignature(Point[] sig)
	{
		// Must run before any shift of points, since the box is taken from the current values;
		// lifts are excluded.
		Rectangle rectangle = getSignatureBoundingRectangle(sig);

		int minY = rectangle.y;
		int maxY = rectangle.y + rectangle.height;

		for (int i = 0; i < sig.length; i++)
		{
			if (-1 == sig[i].x || -1 == sig[i].y)
				continue;

			// Reflects about the box centre: with minY 10 and maxY 50, y = 20 becomes 40.
			sig[i].y = minY + (maxY - sig[i].y);
		}
	}

	/*
	 * Scales the signature to fit into the display area and returns the scale factor.
	 */
	public static final double scaleSignatureToDisplayArea(Point[] sig, Rectangle rectangle)
	{
		Rectangle sigRectangle = getSignatureBoundingRectangle(sig);
	
		
		// Ratio of signature size to area size, the larger of width and height being used so both
		// fit; a zero-width area gives infinity.
		double scaleFactor = sigRectangle.width / (double) rectangle.width;
		double scaleFactorHeight = sigRectangle.height / (double) rectangle.height;
		
		// rescale to fit nicely into the display area
		if (scaleFactorHeight > scaleFactor)
			scaleFactor = scaleFactorHeight;
		for (int coordinate = 0; coordinate < sig.length; coordinate++)
		{
			// Only full (-1, -1) lifts are skipped here, unlike the bounding box, which skips a
			// point with either coordinate -1.
			if (sig[coordinate].x == -1 && sig[coordinate].y == -1)
				continue;
			BigDecimal xInBigDecimal = new BigDecimal(sig[coordinate].x/scaleFactor);
			BigDecimal yInBigDecimal = new BigDecimal(sig[coordinate].y/scaleFactor);
			// Rounds half up: 12.5 becomes 13.
			BigDecimal formattedX = xInBigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
			BigDecimal formattedY = yInBigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);		
			sig[coordinate].x=formattedX.intValue();
			sig[coordinate].y=formattedY.intValue();		
			
			
		}
		
		
	return scaleFactor;
	}
	
	/*
	 * Centers the signature in the center of the display area
	 */
	public static final void centerSignatureInDisplayArea(Point[] sig, Rectangle displayArea)
	{
		Rectangle sigRectangle = getSignatureBoundingRectangle(sig);

		if (sigRectangle.width > displayArea.width || sigRectangle.height > displayArea.height)
		{
			SignatureTools.scaleSignatureToDisplayArea(sig, displayArea);
			sigRectangle = getSignatureBoundingRectangle(sig);
		}
		
		// Offsets use the box measured after any scaling, so a scaled signature is centred by its
		// scaled size.
		int centerX = (displayArea.width - sigRectangle.width)/2;
		int centerY = (displayArea.height - sigRectangle.height)/2;
		for (int i = 0; i < sig.length; i++)
		{
			if (-1 == sig[i].x && -1 == sig[i].y)
				continue;
			sig[i].x += centerX;
			sig[i].y += centerY;
		}
	}

	
	/**
	 * Returns Rectangle which represents bounding box of the sequence of the
	 * points.
	 * 
	 * @param sig
	 *            - signature points
	 * @return Rectangle which represents bounding box of the sequence of the
	 *         points.
	 */
	public static final Rectangle getSignatureBoundingRectangle(Point[] sig)
	{
		// With no non-lift points the result keeps these sentinels and its width and height
		// overflow.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < sig.length; i++)
		{
			// ignoring -1 -1 lifts
			if (-1 == sig[i].x || -1 == sig[i].y)
				continue;

			if (sig[i].x < minX)
				minX = sig[i].x;
			if (sig[i].y < minY)
				minY = sig[i].y;
			if (sig[i].x > maxX)
				maxX = sig[i].x;
			if (sig[i].y > maxY)
				maxY = sig[i].y;
		}

		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 *
	 * <p>
	 * This method checks the data in signatureData array and tries to detect
	 * which SIG_FORMAT_* signature data is in.
	 * <p>
	 * There is no way to be sure what signature byte data format is used in the
	 * signature data. We are trying to guess the format.
	 * <p>
	 * Some signatures will be detected as SIG_FORMAT_UNKNOWN.
	 * </p>
	 *
	 * @return int
	 */
	public static final int getSignatureFormat(byte[] signatureData) throws Exception
	{	
		if (signatureData == null)
			throw new Exception ("Signature data is null");
		
		// Default format value is Unknown.
		int sigFormat = SIG_FORMAT_UNKNOWN;
		int pos = 0;
		// An 'N' 'F' prefix moves the marker checks for the two- and three-byte formats three
		// bytes on; arrays shorter than two bytes throw here.
		if(signatureData[0] == 'N' && signatureData[1] == 'F'){
			pos = 3;
		}
		
		// Checks run in this order and the first match wins, so the NCR header test must precede
		// the weaker marker tests.
		if (signatureData.length > 6 && signatureData[0] == 1 && signatureData[1] == 17){			 
			sigFormat = SIG_FORMAT_NCR;		
		} else if (signatureData[pos] == '1' && signatureData[pos + 1] == '0'){
			sigFormat = SIG_FORMAT_2BYTE_BINARY;			
		} else if (signatureData[pos] >= 0x60 && signatureData[pos + 1] <= 0x70){
			sigFormat = SIG_FORMAT_3BYTE_ASCII;			
		} else if (signatureData.length > 5 && ((signatureData[0] >= 'a' && signatureData[0] <= 'z') 
				|| signatureData[0] == '.' || (signatureData[0] >= '0' && signatureData[0] <= '3'))) {
			int i = 1;
            while (i < 5 && ((signatureData[i] >= 'A' && signatureData[i] <= 'Z') 
            			|| (signatureData[i] >= '4' && signatureData[i] <= '9')))
                i++;
            // Five-byte ASCII needs all four bytes after the first to be uppercase letters or
            // digits 4 to 9; otherwise the result stays unknown.
            if(i == 5)
                sigFormat = SIG_FORMAT_5BYTE_ASCII;
        } else if (signatureData.length > 4){
        	sigFormat = SIG_FORMAT_4BYTE_RAW;			
        }
		
		return sigFormat;
	}
}
