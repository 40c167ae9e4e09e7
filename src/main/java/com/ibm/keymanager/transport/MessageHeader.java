package com.ibm.keymanager.transport;

/**
 * @brief The header of a transport frame: version, type and flags.
 */
public class MessageHeader {

	/**
	 * The values are kept as given, with no range check. type and flags are signed, so 0x8001
	 * reads back as -32767.
	 */
	private final byte version;
	private final short type;
	private final short flags;

	/**
	 * @brief Creates a frame header.
	 * @param version the frame version
	 * @param type the message type
	 * @param flags the message flags
	 */
	public MessageHeader(byte version, short type, short flags) {
		this.version = version;
		this.type = type;
		this.flags = flags;
	}

	/**
	 * @brief Returns the frame version.
	 */
	public byte getVersion() {
		return version;
	}

	/**
	 * @brief Returns the message type.
	 */
	public short getType() {
		return type;
	}

	/**
	 * @brief Returns the message flags.
	 */
	public short getFlags() {
		return flags;
	}
}
