/*
 * Static helpers that rewrite a signature, held as a Point array, in place, and classify raw
 * signature bytes by their leading values. Every transform starts from
 * getSignatureBoundingRectangle, which ignores points with an x or y of -1. Scaling and centering
 * skip a point only when both its x and y are -1, and centering scales first when the signature
 * exceeds the area.
 */
package com.alnolix.jpos.services;

import java.awt.Point;
import java.awt.Rectangle;
import java.math.BigDecimal;

public final class SignatureTools implements SignatureConst
{
	/**
	 * Moves the box's top-left corner to the origin; with the box at (12, 30), point (15, 40)
	 * becomes (3, 10).
	 */
	public static final void normalizeSignature( Point[] a_sigArray )
	{
		Rectangle sigRect = getSignatureBoundingRectangle( a_sigArray );
		for ( int i = 0; i < a_sigArray.length; i++ )
		{
			if ( a_sigArray[ i ].x != -1 && a_sigArray[ i ].y != -1 )
			{
				a_sigArray[ i ].x -= sigRect.x;
				a_sigArray[ i ].y -= sigRect.y;
			}
		}
	}

	public static final void invertSignature( Point[] a_sigArray )
	{
		Rectangle sigRect = getSignatureBoundingRectangle( a_sigArray );
		int topPos = sigRect.y;
		int bottomPos = sigRect.y + sigRect.height;

		for ( int i = 0; i < a_sigArray.length; i++ )
		{
			if ( -1 != a_sigArray[ i ].x && -1 != a_sigArray[ i ].y )
			{
				// Flips each point vertically inside the box: top 10 and height 20 give bottom 30,
				// so y 12 becomes 10 + 18 = 28.
				a_sigArray[ i ].y = topPos + ( bottomPos - a_sigArray[ i ].y );
			}
		}
	}

	public static final double scaleSignatureToDisplayArea( Point[] a_sigArray, Rectangle a_rect )
	{
		Rectangle sigRect = getSignatureBoundingRectangle( a_sigArray );
		// The larger ratio is the divisor, so both sides fit: a 400x100 box in a 200x100 area
		// gives scale 2, and (300, 50) becomes (150, 25). A box smaller than the area gives a
		// ratio below 1 and enlarges the signature.
		double xFactor = sigRect.width / (double) a_rect.width;
		double yFactor = sigRect.height / (double) a_rect.height;
		double scale = xFactor;
		if ( yFactor > scale )
			scale = yFactor;

		for ( int i = 0; i < a_sigArray.length; i++ )
		{
			if ( a_sigArray[ i ].x != -1 || a_sigArray[ i ].y != -1 )
			{
				// Points are divided about the origin, not the box corner, then rounded half up.
				BigDecimal bdx = new BigDecimal( a_sigArray[ i ].x / scale );
				BigDecimal bdy = new BigDecimal( a_sigArray[ i ].y / scale );
				BigDecimal x = bdx.setScale( 0, BigDecimal.ROUND_HALF_UP );
				BigDecimal y = bdy.setScale( 0, BigDecimal.ROUND_HALF_UP );
				a_sigArray[ i ].x = x.intValue();
				a_sigArray[ i ].y = y.intValue();
			}
		}

		return scale;
	}

	public static final void centerSignatureInDisplayArea( Point[] a_sigArray, Rectangle a_rect )
	{
		Rectangle sigRect = getSignatureBoundingRectangle( a_sigArray );
		// The offsets below use the bounding box measured after any scaling.
		if ( sigRect.width > a_rect.width || sigRect.height > a_rect.height )
		{
			scaleSignatureToDisplayArea( a_sigArray, a_rect );
			sigRect = getSignatureBoundingRectangle( a_sigArray );
		}
		// Offsets are added to the current positions, so the result is centred only if the box
		// starts at (0, 0); a 200-wide box in a 320-wide area gets xOffset 60.
		int xOffset = ( a_rect.width - sigRect.width ) / 2;
		int yOffset = ( a_rect.height - sigRect.height ) / 2;

		for ( int i = 0; i < a_sigArray.length; i++ )
		{
			if ( -1 != a_sigArray[ i ].x || -1 != a_sigArray[ i ].y )
			{
				a_sigArray[ i ].x += xOffset;
				a_sigArray[ i ].y += yOffset;
			}
		}
	}

	public static final Rectangle getSignatureBoundingRectangle( Point[] a_sigArray )
	{
		int topLeftX = Integer.MAX_VALUE;
		int topLeftY = Integer.MAX_VALUE;
		int bottomRightX = Integer.MIN_VALUE;
		int bottomRightY = Integer.MIN_VALUE;

		for ( int i = 0; i < a_sigArray.length; i++ )
		{
			if ( -1 != a_sigArray[ i ].x && -1 != a_sigArray[ i ].y )
			{
				if ( a_sigArray[ i ].x < topLeftX )
					topLeftX = a_sigArray[ i ].x;
				if ( a_sigArray[ i ].y < topLeftY )
					topLeftY = a_sigArray[ i ].y;
				if ( a_sigArray[ i ].x > bottomRightX )
					bottomRightX = a_sigArray[ i ].x;
				if ( a_sigArray[ i ].y > bottomRightY )
					bottomRightY = a_sigArray[ i ].y;
			}
		}
		// Width and height are max minus min, so a single point gives 0. With no usable point the
		// extremes stay at their start values, the subtraction wraps, and the result has x
		// Integer.MAX_VALUE and width 1.
		Rectangle signatureRect = new Rectangle( topLeftX, topLeftY, ( bottomRightX - topLeftX ), ( bottomRightY - topLeftY ) );
		return signatureRect;
	}

	/**
	 * Checks run in order, the first match wins, and an unmatched buffer keeps 100. A one-byte
	 * array throws ArrayIndexOutOfBoundsException at index 1.
	 */
	public static final int getSignatureFormat( byte[] image ) throws Exception
	{
		if ( null == image )
		{
			throw new Exception( "Signature data is null" );
		}

		int sigType = 100;
		int firstInvalidByte = 0;

		byte first = image[ 0 ];

		// data prefixed with "NF" is examined from offset 3
		if ( first == 78 && image[ 1 ] == 70 )
		{
			firstInvalidByte = 3;
		}

		if ( image.length > 6 && first == 0x01 && image[ 1 ] == 0x11 )
		{
			sigType = 102;
		}
		else if ( image[ firstInvalidByte ] == 0x31 && image[ 1 + firstInvalidByte ] == 0x30 )
		{
			sigType = 240;
		}
		else if ( image[ firstInvalidByte ] >= 0x60 && image[ 1 + firstInvalidByte ] <= 0x70 )
		{
			sigType = 241;
		}
		else if ( image.length > 5 && ( ( first >= 'a' && first <= 'z' || first == '.' || ( first >= '0' && first <= '3' ) ) ) )
		{
			int t;
			// Counts how many of bytes 1 to 4, in a row, are uppercase letters or digits 4 to 9;
			// only all four give t == 5, and otherwise the code stays 100 without reaching the 242
			// branch.
			for ( t = 1; t < 5 && ( ( image[ t ] >= 'A' && image[ t ] <= 'Z' ) || ( image[ t ] >= '4' && image[ t ] <= '9' ) ); t++ )
			{}
			if ( t == 5 )
				sigType = 101;
		}
		else if ( image.length > 4 )
		{
			sigType = 242;
		}
		return sigType;
	}
}
