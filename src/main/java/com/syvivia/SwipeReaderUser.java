package com.syvivia;

public interface SwipeReaderUser {
    
    /**
     * Notification that new data is available to the listener.
     * @param event the available swipe data.
     */
    public void dataAvailable(SwipeReaderData event);

    /**
     * Notification that an error occurred during data input from the SwipeReader.
     * @param errorCode one of the SwipeReaderData.DATA_* error codes.
     */
    public void dataReadError(int errorCode);
}
