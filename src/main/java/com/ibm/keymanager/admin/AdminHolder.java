package com.ibm.keymanager.admin;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.drivetable.DriveTableEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * @brief Administration of the drive table and of the served key alias list.
 */
public class AdminHolder {

	/** Class name for tracing. */
	private static final String className = AdminHolder.class.getName();

	/** The holder without a drive table (gives the served alias list). */
	public static final AdminHolder DEFAULT = new AdminHolder();

	/** Trace reference. */
	private final KMSDebug debug;

	/** The drive table (null for DEFAULT). */
	private final DriveTable driveTable;

	/**
	 * Makes the holder without a drive table.
	 */
	private AdminHolder() {
		// DEFAULT has no drive table, so every table method throws and initialize returns false.
		// Only getAliasVector is useful on it.
		this(null, null, null, null);
	}

	/**
	 * @brief Makes the holder.
	 * 
	 * @param config The configuration (not used: the drive table holds its own file).
	 * @param debug The trace reference (null: KMSDebug.getInstance()).
	 * @param audit The audit trail (not used: the callers audit).
	 * @param driveTable The drive table.
	 */
	public AdminHolder(Config config, KMSDebug debug, Audit audit, DriveTable driveTable) {
		// config and audit are not kept.
		this.debug = (debug == null) ? KMSDebug.getInstance() : debug;
		this.driveTable = driveTable;
	}

	/**
	 * @brief Reloads the drive table from its file.
	 * 
	 * @return False when there is no drive table or it cannot be read.
	 */
	public boolean initialize() {
		debug.entry(KMSDebug.ADMIN, className, "initialize");
		boolean done = false;
		try {
			// table() throws for DEFAULT just as a failed load does, so both end as a false return
			// instead of an exception.
			table().load();
			done = true;
		} catch (KeyManagerException e) {
			debug.trace(KMSDebug.ADMIN, className, "initialize", e);
		}
		debug.exit(KMSDebug.ADMIN, className, "initialize");
		return done;
	}

	/**
	 * @brief Creates and saves a drive entry with no world wide name.
	 * 
	 * @param serial The drive serial.
	 * @param attributes The attributes, or null.
	 * 
	 * @throws KeyManagerException No serial, a serial already in the table, or a write error.
	 */
	public void addEntry(String serial, Map attributes) throws KeyManagerException {
		debug.trace(KMSDebug.ADMIN, className, "addEntry", serial);
		DriveTable table = table();
		// The serial is sent as US-ASCII bytes, and String.getBytes turns any character outside
		// ASCII into '?'.
		table.saveDriveEntry(table.createDriveEntry(null, serial.getBytes(StandardCharsets.US_ASCII), attributes));
	}

	/**
	 * @brief Lists the drive entries that are not deleted.
	 * 
	 * @return The entries.
	 * 
	 * @throws KeyManagerException No drive table.
	 */
	public List<DriveTableEntry> listEntries() throws KeyManagerException {
		return table().entries();
	}

	/**
	 * @brief Finds the entries of a serial whose attributes hold every given pair.
	 * 
	 * @param serial The drive serial (null: any).
	 * @param attributes The pairs to match (null: any).
	 * 
	 * @return The matching entries.
	 * 
	 * @throws KeyManagerException No drive table.
	 */
	public List<DriveTableEntry> findEntries(String serial, Map attributes) throws KeyManagerException {
		List<DriveTableEntry> found = new ArrayList<DriveTableEntry>();
		for (DriveTableEntry entry : table().entries()) {
			if ((serial == null || serial.equals(entry.getSerial()))
					&& (attributes == null || entry.getAttributes().entrySet().containsAll(attributes.entrySet()))) {
				found.add(entry);
			}
		}
		debug.trace(KMSDebug.ADMIN, className, "findEntries", found.size() + " entries for " + serial);
		return found;
	}

	/**
	 * @brief Writes the drive table file.
	 * 
	 * @throws KeyManagerException No drive table, or a write error.
	 */
	public void cleanup() throws KeyManagerException {
		debug.trace(KMSDebug.ADMIN, className, "cleanup", "writing the drive table");
		// Writes whatever the table holds in memory, including changes not yet saved by addEntry.
		table().save();
	}

	/**
	 * @brief Returns the served symmetric key aliases.
	 * 
	 * @return EKMKeyStoreInfoProvider.vectorOfAliases.
	 */
	public Vector getAliasVector() {
		// Returns the shared static vector itself, not a copy, so a change made by a caller is
		// seen by every user.
		return EKMKeyStoreInfoProvider.vectorOfAliases;
	}

	/**
	 * Returns the drive table.
	 * 
	 * @return The drive table.
	 * 
	 * @throws KeyManagerException This holder has no drive table.
	 */
	private DriveTable table() throws KeyManagerException {
		// Reached only through DEFAULT or a holder made with a null table; every public table
		// method goes through here.
		if (driveTable == null) {
			throw new KeyManagerException("no drive table");
		}
		return driveTable;
	}
}
