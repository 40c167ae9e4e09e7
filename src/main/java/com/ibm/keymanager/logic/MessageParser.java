package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.util.Arrays;

/**
 * @brief Reads the key block and the drive serial of a drive message body.
 *
 * Layout: key block (12), optional blocks (0x21 0x00: 12 bytes, 0x21 0xFE: 4, 0x20 0x20: 32),
 * drive serial (12), header block, payload.
 */
public class MessageParser {

	private static final String CLASS_NAME = MessageParser.class.getName();
	private static final int KEY_BLOCK_LENGTH = 12;
	private static final int WWNAME_LENGTH = 8;
	private static final int SERIAL_LENGTH = 12;

	private final KeyBlock keyBlock;

	/**
	 * @brief Parses a message body.
	 * @param body the message body
	 * @throws KeyManagerException when the body is too short for the key block, the optional blocks and the serial
	 */
	public MessageParser(byte[] body) throws KeyManagerException {
		KMSDebug debug = KMSDebug.getInstance();
		debug.entry(KMSDebug.LOGIC, CLASS_NAME, "MessageParser");
		if (body == null || body.length < KEY_BLOCK_LENGTH) {
			throw new KeyManagerException("message too short for the key block");
		}
		// The optional blocks are checked in a fixed order. Each is skipped only when its two
		// marker bytes sit at the current offset. Example: with the 0x21 0x00 and 0x20 0x20 blocks
		// present, the serial starts at 12 + 12 + 32 = 56.
		int off = KEY_BLOCK_LENGTH;
		if (startsBlock(body, off, 0x21, 0x00)) {
			off += 12;
		}
		if (startsBlock(body, off, 0x21, 0xFE)) {
			off += 4;
		}
		if (startsBlock(body, off, 0x20, 0x20)) {
			off += 32;
		}
		// This single check also covers a skipped block cut short, since the serial comes after
		// it.
		if (body.length < off + SERIAL_LENGTH) {
			throw new KeyManagerException("message too short for the drive serial");
		}
		// The name comes from bytes 0-7 and the key code from byte 8. Bytes 9-11 are not read.
		keyBlock = new KeyBlock(Arrays.copyOfRange(body, 0, WWNAME_LENGTH), body[WWNAME_LENGTH],
			Arrays.copyOfRange(body, off, off + SERIAL_LENGTH));
		debug.trace(KMSDebug.LOGIC, CLASS_NAME, "MessageParser", "drive serial at offset " + off);
		debug.exit(KMSDebug.LOGIC, CLASS_NAME, "MessageParser");
	}

	private static boolean startsBlock(byte[] body, int off, int first, int second) {
		// The length test keeps a body that ends inside a marker from being read past its end.
		return body.length >= off + 2 && body[off] == (byte)first && body[off + 1] == (byte)second;
	}

	/**
	 * @brief Returns the key block with the drive serial.
	 */
	public KeyBlock getKeyBlock() {
		return keyBlock;
	}

	/**
	 * @brief Returns where the blocks after the key block start (12).
	 */
	public int getOffset() {
		// This is always 12, whatever blocks were skipped. The serial offset is not kept.
		return KEY_BLOCK_LENGTH;
	}
}
