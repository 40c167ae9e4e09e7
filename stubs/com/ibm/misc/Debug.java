// Stand-in for com.ibm.misc.Debug (an outside JDK's method trace).
// A small stand-in written for this project: it hands on to java.util.logging.
package com.ibm.misc;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * @brief Method entry/exit trace of a named component, written to java.util.logging.
 */
public class Debug {

	/** The instances, one per name. */
	private static final Hashtable instances = new Hashtable();

	/** The logger of this instance's name. */
	private final Logger logger;

	private Debug(String name) {
		logger = Logger.getLogger(name);
	}

	/**
	 * @brief Returns the instance for the given name, made on first use.
	 * 
	 * @param name The component name (also the logger name).
	 * 
	 * @return The instance.
	 */
	public static synchronized Debug getInstance(String name) {
		Debug debug = (Debug) instances.get(name);
		if (debug == null) {
			debug = new Debug(name);
			instances.put(name, debug);
		}
		return debug;
	}

	/**
	 * @brief Logs the entry into a method.
	 * 
	 * @param mask The trace mask (not used by this stand-in).
	 * @param cls The class name.
	 * @param method The method name.
	 */
	public void entry(long mask, String cls, String method) {
		// The mask is ignored. java.util.logging logs this at FINER, so it shows only when that
		// level is enabled.
		logger.entering(cls, method);
	}

	/**
	 * @brief Logs the entry into a method with its argument.
	 * 
	 * @param mask The trace mask (not used by this stand-in).
	 * @param cls The class name.
	 * @param method The method name.
	 * @param arg The argument.
	 */
	public void entry(long mask, String cls, String method, Object arg) {
		logger.entering(cls, method, arg);
	}

	/**
	 * @brief Logs the return from a method.
	 * 
	 * @param mask The trace mask (not used by this stand-in).
	 * @param cls The class name.
	 * @param method The method name.
	 */
	public void exit(long mask, String cls, String method) {
		logger.exiting(cls, method);
	}
}
