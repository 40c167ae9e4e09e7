package com.ibm.keymanager.audit;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.log.AuditLogWriter;
import com.ibm.keymanager.config.Config;

import java.util.Vector;

/**
 * @brief The audit trail: decides which events are audited and hands their lines to the log writer.
 */
public class Audit {

	/** Setting: comma list of the audited types (missing: every type). */
	private static final String TYPES_KEY = "audit.types";

	/** Setting: comma list of the audited outcomes (missing: every outcome). */
	private static final String OUTCOMES_KEY = "audit.outcomes";

	private static final String className = Audit.class.getName();

	/** The single instance. */
	private static Audit instance;

	/** Audited types, or null for every type. */
	private Vector<String> types;

	/** Audited outcomes, or null for every outcome. */
	private Vector<String> outcomes;

	/** True once init has run. */
	private boolean inited;

	/** Lines recorded before a writer exists, in order. */
	private final Vector<String> kept = new Vector<String>();

	/** The log writer, or null while there is none. */
	private AuditLogWriter writer;

	/**
	 * @brief Returns the single audit instance.
	 */
	public static synchronized Audit getInstance() {
		// Created lazily under the class lock, so concurrent first calls still get one instance.
		if (instance == null) {
			instance = new Audit();
		}
		return instance;
	}

	/**
	 * @brief Reads the audited types and outcomes from the configuration.
	 * 
	 * @param config The configuration.
	 * @throws KeyManagerException The configuration cannot be read.
	 */
	public synchronized void init(Config config) throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.AUDIT, className, "init");
		// A missing setting gives null, meaning every value is audited. A set but blank setting
		// such as ",," gives an empty list, which audits nothing.
		types = toList(config.get(TYPES_KEY));
		outcomes = toList(config.get(OUTCOMES_KEY));
		inited = true;
		KMSDebug.getInstance().trace(KMSDebug.AUDIT, className, "init",
				"types " + types + ", outcomes " + outcomes);
		KMSDebug.getInstance().exit(KMSDebug.AUDIT, className, "init");
	}

	/**
	 * @brief Tells whether events of the given type and outcome are audited.
	 * 
	 * @return True after init when both the type and the outcome are listed.
	 */
	public synchronized boolean isOn(String type, String outcome) {
		// Before init nothing is audited, whatever the lists hold.
		return inited && isListed(types, type) && isListed(outcomes, outcome);
	}

	/**
	 * @brief Records an event as one line; before a writer exists the line is kept.
	 * 
	 * @param event The event to record.
	 * @throws KeyManagerException The line cannot be written.
	 */
	public synchronized void record(AuditEvent event) throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.AUDIT, className, "record");
		String line = event.toRecordString();
		KMSDebug.getInstance().trace(KMSDebug.AUDIT, className, "record", line);
		// Lines recorded before setWriter are kept in memory in order, with no limit on how many.
		if (writer == null) {
			kept.addElement(line);
		} else {
			writer.write(line);
		}
		KMSDebug.getInstance().exit(KMSDebug.AUDIT, className, "record");
	}

	/**
	 * @brief Writes the kept lines, in order, to the writer and uses it from then on.
	 * 
	 * @param writer The log writer.
	 * @throws KeyManagerException A kept line cannot be written (it and the later ones stay kept).
	 */
	public synchronized void setWriter(AuditLogWriter writer) throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.AUDIT, className, "setWriter");
		// Each line is removed only after it is written. A failure leaves that line and the later
		// ones kept, and leaves the previous writer in place.
		while (!kept.isEmpty()) {
			writer.write(kept.firstElement());
			kept.removeElementAt(0);
		}
		// Switched only after every kept line is written, so no line is written ahead of older
		// kept ones.
		this.writer = writer;
		KMSDebug.getInstance().exit(KMSDebug.AUDIT, className, "setWriter");
	}

	/**
	 * Splits a comma list setting into its trimmed, non-empty items; null when not set.
	 */
	private static Vector<String> toList(Object setting) {
		if (setting == null) {
			return null;
		}
		Vector<String> list = new Vector<String>();
		// split drops trailing empty items, and the trim and length check drop the rest, so "a,
		// ,b," gives [a, b].
		String[] items = setting.toString().split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.length() > 0) {
				list.addElement(item);
			}
		}
		return list;
	}

	/**
	 * True when the list is null (everything) or holds the name, ignoring case.
	 */
	private static boolean isListed(Vector<String> list, String name) {
		if (list == null) {
			return true;
		}
		for (int i = 0; i < list.size(); i++) {
			// equalsIgnoreCase(null) is false, so a null type or outcome is audited only when its
			// list is null.
			if (list.elementAt(i).equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
