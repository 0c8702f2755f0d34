package com.syvivia;

import java.io.IOException;

/**
 * Interface for card swipe readers.
 *
 */
public interface SwipeReader {
       
   /**
    * Initialize the SwipeReader.
    * @throws IOException if a communications error occurs.
    */
   void initialize() throws IOException;
   
   /**
    * Open the SwipeReader.
    * This does not claim the SerialPort; claim() does that.
    */
    void open() throws IOException;

   /**
    * We are done with the SwipeReader.
    */
   void close();
   
   /**
    * (Re)claim the SwipeReader for use.
    * @param timeout the port-open timeout.
    * @throws IOException if a communications error occurs.
    */
   void claim(int timeout) throws IOException;
   
   /**
    * Release the SwipeReader.
    * Release usage of the device(s) and make them available to other applications.
    */
   void release();
   
   /**
    *  See if the reader is enabled to accept swipes.
    */
   boolean isEnabled();
   
   /**
    *  Enable or disable the reader for accepting swipes.
    */
   void setEnabled(boolean enable);
   
   /**
    * Get the SwipeReaderUser for this SwipeReader.
    * @return the SwipeReaderUser for this SwipeReader.
    */
   SwipeReaderUser getSwipeReaderUser();
   
   /**
    * Set the SwipeReaderUser for this SwipeReader.
    * @param swipeReaderUser the SwipeReaderUser for this SwipeReader.
    */
   void setSwipeReaderUser(SwipeReaderUser swipeReaderUser);
    
}
