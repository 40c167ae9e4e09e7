package com.ibm.keymanager.logic;

/**
 * @brief The key block of a drive message and the drive serial that goes with it.
 *
 * The key block is 12 bytes: the drive's world wide name (8), the key code (1) and 3 zero bytes.
 */
public class KeyBlock {

	private static final int LENGTH = 12;
	private static final int WWNAME_LENGTH = 8;

	private final byte[] wwName;
	private final byte dataKey;
	private final byte[] driveName;

	/**
	 * @brief Creates a key block.
	 * @param wwName the drive's world wide name (8 bytes)
	 * @param dataKey the key code
	 * @param driveName the drive serial (12 bytes)
	 */
	public KeyBlock(byte[] wwName, byte dataKey, byte[] driveName) {
		// The arrays are copied so the block cannot be changed from outside. A null array throws
		// here.
		this.wwName = wwName.clone();
		this.dataKey = dataKey;
		this.driveName = driveName.clone();
	}

	/**
	 * @brief Returns the drive's world wide name.
	 */
	public byte[] getWWName() {
		return wwName.clone();
	}

	/**
	 * @brief Returns the key code.
	 */
	public byte getDataKey() {
		return dataKey;
	}

	/**
	 * @brief Returns the drive serial.
	 */
	public byte[] getDriveName() {
		return driveName.clone();
	}

	/**
	 * @brief Returns the 12-byte key block.
	 */
	public byte[] toByteArray() {
		// Bytes 0-7 hold the name, byte 8 the key code, and bytes 9-11 stay zero. A name shorter
		// than 8 bytes makes arraycopy throw. The serial is not part of the block.
		byte[] block = new byte[LENGTH];
		System.arraycopy(wwName, 0, block, 0, WWNAME_LENGTH);
		block[WWNAME_LENGTH] = dataKey;
		return block;
	}
}
