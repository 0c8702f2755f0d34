/*
 * Declares a callback that receives a byte array of card data.
 */
package com.zallatia;

public interface MSRListener
{
	public void CardSwiped(byte[] cardData);
}
