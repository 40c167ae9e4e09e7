package com.ibm.keymanager;

import java.security.PrivilegedAction;

/**
 * @brief Reads the debug setting (system property "keymanager.debug") as a privileged action.
 */
public class DebugPropertyAction implements PrivilegedAction {

	/**
	 * @brief Returns the value of the "keymanager.debug" system property.
	 * 
	 * @return The trace areas, or null when the property is not set.
	 */
	public Object run() {
		// As a PrivilegedAction this can run through AccessController.doPrivileged, so the
		// property read uses this code's permissions rather than the caller's.
		return System.getProperty("keymanager.debug");
	}
}
