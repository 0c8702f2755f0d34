package com.syvivia;

import java.io.IOException;
import java.util.Properties;

public class SwipeReaderFactory {

	/**
	 * Make and initialize the SwipeReader.
	 * @param swipeReaderUser the listener for swipe reader data and errors.
	 * @param configProperties the configProperties to be used to configure this SwipeReader.
	 * @return the initialized SwipeReader.
	 * @throws IOException if the operation fails.
	 */
	public SwipeReader makeSerialPortSwipeReader(SwipeReaderUser swipeReaderUser, Properties configProperties)
	        throws IOException {
		SwipeReader swipeReader = new PortPoweredSwipeReader(configProperties);
		// initialize runs before the user is set; an IOException here means no reader is returned.
		swipeReader.initialize();
		// The reader is returned initialized but not opened or claimed; callers must still call
		// open() and claim().
		swipeReader.setSwipeReaderUser(swipeReaderUser);
		return swipeReader;
	}

}
