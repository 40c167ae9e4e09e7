package com.ibm.keymanager.logic;

import java.util.Arrays;

/**
 * @brief The payload of a drive message: the bytes after the header block.
 */
public class PayloadBlock {

	private final byte[] bytes;

	/**
	 * @brief Takes the bytes of the message from offset to its end.
	 * @param message the message body
	 * @param offset where the payload starts
	 * @throws IllegalArgumentException when offset is outside the message
	 */
	public PayloadBlock(byte[] message, int offset) {
		// An offset equal to the length is allowed and gives an empty payload. A null message
		// throws NullPointerException.
		if (offset < 0 || offset > message.length) {
			throw new IllegalArgumentException("payload offset " + offset
				+ " outside a message of " + message.length + " bytes");
		}
		bytes = Arrays.copyOfRange(message, offset, message.length);
	}

	/**
	 * @brief Returns the payload bytes.
	 */
	public byte[] getBytes() {
		// Each call returns a fresh copy.
		return bytes.clone();
	}
}
