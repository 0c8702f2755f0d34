package com.syvivia;

/**
 * Call back event interface for Reader set by particular application.
 */
public interface SyviViaCardReaderEvent
{
	/**
	 * Reader event notification callback block.
	 *
	 * @param readerInput
	 * 		input data from reader that contains card info
	 */
	public 	void onDataReceived(String readerInput);
	
	/**
	 * Reader event notification callback block.
	 *
	 * @param errCode
	 * 		Error code of the failed read.
	 */
	public 	void onDataError(int errCode);
}
