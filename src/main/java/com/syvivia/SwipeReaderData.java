package com.syvivia;

import java.io.Serializable;

/**
 * Class for communicating swipe reader data to listeners.
 * Immutable except as a result of deserialization.
 *
 */
public class SwipeReaderData implements Serializable {
            
    private byte[] swipeData;
    private int dataLength;
    
    /**
     * Error codes passed to SwipeReaderUser.dataReadError; they are distinct values, not bit
     * flags.
     */
    public static final int DATA_ILLEGAL_FORMAT = 1;
    public static final int DATA_NOT_TERMINATED = 2;
	public static final int DATA_INCOMPLETE = 3;
    public static final int DATA_READ_FAILURE   = 4;

    /**
     * Constructor with all fields for the SwipeReaderData.
     */
    public SwipeReaderData(byte[] swipeData, int dataLength) {
        // The array is stored by reference and may be larger than dataLength; only the first
        // dataLength bytes belong to the swipe.
        this.swipeData = swipeData;
        this.dataLength = dataLength;
    }
    
    /**
	 * Get the byte array representing this swipe data.
	 */
	public byte[] getSwipeData() {
		return swipeData;
	}

	/**
	 * Get the length of the data in this event.
	 * For fixed-length data, the length of the byte array.
	 * For variable-length data, the actual length of the data in the array.
	 */
	public int getDataLength() {
		return dataLength;
	}


    
}
