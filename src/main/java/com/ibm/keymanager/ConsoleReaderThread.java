package com.ibm.keymanager;

import com.ibm.keymanager.util.SecureAndSmudgePWs.PasswordMask;

/**
 * @brief Masks console input while the server reads a line (the masking is the PasswordMask's).
 */
public class ConsoleReaderThread extends PasswordMask {

	/** Class name for tracing. */
	private static final String className = ConsoleReaderThread.class.getName();

	/**
	 * @brief Makes the masking thread.
	 * 
	 * @param server The server reading the console (the mask has no password store of its own).
	 */
	public ConsoleReaderThread(EKMServer server) {
		// The mask is built with no password store of its own; the server argument is only named
		// in the constructor and is not kept.
		super(null);
		KMSDebug.getInstance().trace(KMSDebug.SERVER, className, "ConsoleReaderThread", "console mask created");
	}

	/**
	 * @brief Turns the mask on or off.
	 * 
	 * @param masking True to print the mask.
	 */
	public void setMasking(boolean masking) {
		// Only forwards to the inherited mask switch, so the masking rules are PasswordMask's.
		setMask(masking);
	}

	/**
	 * @brief Stops the thread (or not).
	 * 
	 * @param stopped True to end the thread.
	 */
	public void setStopped(boolean stopped) {
		// Only forwards to the inherited done flag; ending the thread is up to PasswordMask.
		setDone(stopped);
	}
}
