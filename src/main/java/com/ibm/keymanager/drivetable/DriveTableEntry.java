package com.ibm.keymanager.drivetable;

import com.ibm.keymanager.logic.ProtocolConstants;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @brief One drive of the drive table: its serial, world wide name, deleted mark and attributes.
 */
public class DriveTableEntry {

	/** The drive serial. */
	private final String serial;

	/** The world wide name (null when not known). */
	private byte[] wwName;

	/** True when the entry is marked as deleted. */
	private final boolean deleted;

	/** The attributes, name to value. */
	private final Map attributes;

	/**
	 * Makes an entry.
	 * 
	 * @param serial The drive serial.
	 * @param wwName The world wide name (copied; may be null).
	 * @param attributes The attributes (copied; may be null).
	 * @param deleted The deleted mark.
	 */
	DriveTableEntry(String serial, byte[] wwName, Map attributes, boolean deleted) {
		// The entry takes its own copies of the array and the map, so later changes to the
		// caller's objects do not reach it.
		this.serial = serial;
		this.wwName = (wwName == null) ? null : wwName.clone();
		// A null map becomes an empty one. LinkedHashMap keeps the caller's iteration order, which
		// is the order toEntryString prints.
		this.attributes = (attributes == null) ? new LinkedHashMap() : new LinkedHashMap(attributes);
		this.deleted = deleted;
	}

	/**
	 * @brief Returns the drive serial.
	 * 
	 * @return The serial.
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * @brief Returns the world wide name.
	 * 
	 * @return A copy of the world wide name, or null when not known.
	 */
	public synchronized byte[] getWWName() {
		// This returns a copy, so callers cannot change the stored name. It is synchronized with
		// setWWName because wwName is the only field that changes.
		return (wwName == null) ? null : wwName.clone();
	}

	/**
	 * @brief Sets the world wide name (kept in the table; written with the next save).
	 * 
	 * @param wwName The world wide name (copied; may be null).
	 */
	public synchronized void setWWName(byte[] wwName) {
		this.wwName = (wwName == null) ? null : wwName.clone();
	}

	/**
	 * @brief Tells whether the entry is marked as deleted.
	 * 
	 * @return True when deleted.
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @brief Returns the attributes.
	 * 
	 * @return The attributes, name to value.
	 */
	public Map getAttributes() {
		// This is the entry's own map, not a copy. Changes made through it show up in
		// toEntryString.
		return attributes;
	}

	/**
	 * @brief Formats the entry for a report.
	 * 
	 * @param showAttributes True to add the attributes.
	 * 
	 * @return The serial, the world wide name in hex and, when asked, the attributes as name=value.
	 */
	public String toEntryString(boolean showAttributes) {
		// The name is read through getWWName so it is taken under the lock. A null name prints as
		// nothing after the space, for example "SER1 ".
		byte[] wwn = getWWName();
		StringBuffer result = new StringBuffer();
		result.append(serial).append(' ').append((wwn == null) ? "" : ProtocolConstants.toHexString(wwn));
		if (showAttributes) {
			Iterator i = attributes.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry attribute = (Map.Entry) i.next();
				result.append(' ').append(attribute.getKey()).append('=').append(attribute.getValue());
			}
		}
		return result.toString();
	}
}
