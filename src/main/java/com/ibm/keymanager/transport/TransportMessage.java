package com.ibm.keymanager.transport;

import java.nio.ByteBuffer;

/**
 * @brief A transport frame: a header and a body.
 *
 * On the wire: version (1 byte), type (2), flags (2), body length (4, big-endian), body.
 */
public class TransportMessage {

	/** Bytes before the body: version, type, flags and length. */
	private static final int FRAME_HEADER_LENGTH = 9;

	private final MessageHeader header;
	private final byte[] body;

	/**
	 * @brief Creates a message with the given body.
	 * @param header the frame header
	 * @param body the message body
	 */
	public TransportMessage(MessageHeader header, byte[] body) {
		this.header = header;
		// The array is kept as given, not copied.
		this.body = body;
	}

	/**
	 * @brief Creates a message whose body is part1 followed by part2.
	 * @param header the frame header
	 * @param part1 the first part of the body
	 * @param part2 the second part of the body
	 */
	public TransportMessage(MessageHeader header, byte[] part1, byte[] part2) {
		this.header = header;
		// The body is part1 then part2. For example, parts of 4 and 12 bytes give a 16-byte body.
		this.body = new byte[part1.length + part2.length];
		System.arraycopy(part1, 0, body, 0, part1.length);
		System.arraycopy(part2, 0, body, part1.length, part2.length);
	}

	/**
	 * @brief Returns the message body.
	 */
	public byte[] getMessageBody() {
		// This returns the stored array itself, so changing it changes what getMessage sends.
		return body;
	}

	/**
	 * @brief Returns the whole frame as sent on the wire.
	 */
	public byte[] getMessage() {
		// The frame is 9 header bytes plus the body; a 3-byte body gives 12 bytes. ByteBuffer
		// writes big-endian, as DataInputStream in Transport.receive reads.
		ByteBuffer frame = ByteBuffer.allocate(FRAME_HEADER_LENGTH + body.length);
		frame.put(header.getVersion());
		frame.putShort(header.getType());
		frame.putShort(header.getFlags());
		frame.putInt(body.length);
		frame.put(body);
		return frame.array();
	}
}
