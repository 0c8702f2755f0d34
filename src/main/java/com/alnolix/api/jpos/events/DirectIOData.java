package com.alnolix.api.jpos.events;

/**
 * The result of a directIO call: the command and the data the terminal gave back (null when none).
 */
public class DirectIOData {

	private int command;
	private Object source;

	/**
	 * Keeps source by reference, so changes to a mutable source show through.
	 */
	public DirectIOData(int command, Object source) {
		this.command = command;
		this.source = source;
	}

	public int getCommand() { return command; }

	public Object getSource() { return source; }
}
