package com.ibm.keymanager.keygroups;

import java.security.Key;

/**
 * @brief A key found for a key group or alias, with its alias and whether it is active.
 */
public class KeyGroupEntry {

	private final Key key;

	private final boolean active;

	/**
	 * @brief Makes an entry.
	 *
	 * @param key The key, or null.
	 * @param active Whether the member is active.
	 */
	public KeyGroupEntry(Key key, boolean active) {
		this.key = key;
		this.active = active;
	}

	/**
	 * @brief Tells whether the member is active.
	 *
	 * @return True if active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @brief Tells whether the entry is active and holds a key.
	 *
	 * @return True if usable.
	 */
	public boolean isValid() {
		// An entry can be active yet hold no key. It is usable only when both hold.
		return active && key != null;
	}

	/**
	 * @brief Returns the key.
	 *
	 * @return The key, or null.
	 */
	public Key getKey() {
		return key;
	}
}
