package com.ibm.keymanager.drivetable;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.logic.ProtocolConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * @brief The table of known tape drives, kept in a properties file
 *        (per drive: serial.wwn=hex, serial.deleted=true|false, serial.attr.name=value).
 */
public class DriveTable {

	/** Class name for tracing. */
	private static final String className = DriveTable.class.getName();

	/** Setting that names the drive table file when no path is given. */
	private static final String FILE_SETTING = "drivetable.file";

	/** Key suffix of the world wide name. */
	private static final String WWN = ".wwn";

	/** Key suffix of the deleted mark. */
	private static final String DELETED = ".deleted";

	/** Key infix of an attribute. */
	private static final String ATTR = ".attr.";

	/** The drive tables, one per absolute file path. */
	private static Hashtable<String, DriveTable> tables = new Hashtable<String, DriveTable>();

	/** The drive table file. */
	private final File file;

	/** The entries, serial to entry. */
	private final Map<String, DriveTableEntry> entries = new TreeMap<String, DriveTableEntry>();

	/**
	 * Makes a drive table for a file.
	 * 
	 * @param file The drive table file.
	 */
	private DriveTable(File file) {
		this.file = file;
	}

	/**
	 * @brief Returns the drive table of a file, made (and loaded when the file exists) on first use.
	 * 
	 * @param config The configuration (read for "drivetable.file" when path is null).
	 * @param audit The audit trail (not used by the table).
	 * @param path The drive table file, or null.
	 * 
	 * @return The drive table.
	 * 
	 * @throws KeyManagerException No file named, or the file cannot be read.
	 */
	public static synchronized DriveTable getInstance(Config config, Audit audit, String path) throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.DRIVETABLE, className, "getInstance");
		// An explicit path wins over the setting. A null path with a null config, or an empty
		// path, is rejected below.
		if (path == null && config != null) {
			Object value = config.get(FILE_SETTING);
			path = (value == null) ? null : value.toString();
		}
		if (path == null || path.length() == 0) {
			throw new KeyManagerException("no drive table file: setting " + FILE_SETTING + " is missing");
		}
		File file = new File(path).getAbsoluteFile();
		// Tables are keyed by absolute path, so a relative and an absolute name of one file share
		// a table. Paths that differ only by "." or ".." segments still give separate tables.
		DriveTable table = tables.get(file.getPath());
		if (table == null) {
			table = new DriveTable(file);
			// A missing file leaves the table empty, and the file is created by the first save.
			if (file.exists()) {
				table.load();
			}
			tables.put(file.getPath(), table);
		}
		KMSDebug.getInstance().exit(KMSDebug.DRIVETABLE, className, "getInstance");
		return table;
	}

	/**
	 * @brief Finds the entry of a drive.
	 * 
	 * @param serial The drive serial.
	 * @param wwName The world wide name that must also match, or null.
	 * 
	 * @return The entry, or null when none is found.
	 */
	public synchronized DriveTableEntry fetchDriveEntry(byte[] serial, byte[] wwName) {
		// Serial bytes are decoded as US-ASCII, and each byte above 0x7F becomes U+FFFD. Serials
		// differing only in such bytes therefore map to the same entry.
		DriveTableEntry entry = entries.get(new String(serial, StandardCharsets.US_ASCII));
		// Deleted entries are returned too. A null wwName skips the check, but a given wwName
		// never matches an entry without one.
		if (entry != null && wwName != null && !Arrays.equals(wwName, entry.getWWName())) {
			entry = null;
		}
		KMSDebug.getInstance().trace(KMSDebug.DRIVETABLE, className, "fetchDriveEntry",
			(entry == null) ? "no entry" : entry.toEntryString(false));
		return entry;
	}

	/**
	 * @brief Makes a new entry (not yet saved).
	 * 
	 * @param wwName The world wide name, or null.
	 * @param serial The drive serial.
	 * @param attributes The attributes, or null.
	 * 
	 * @return The new entry.
	 * 
	 * @throws KeyManagerException No serial, or the serial is already in the table (and not deleted).
	 */
	public synchronized DriveTableEntry createDriveEntry(byte[] wwName, byte[] serial, Map attributes)
			throws KeyManagerException {
		String name = new String(serial, StandardCharsets.US_ASCII);
		DriveTableEntry old = entries.get(name);
		// A deleted entry may be made again, and saveDriveEntry then replaces it. Nothing enters
		// the table until that save.
		if (old != null && !old.isDeleted()) {
			throw new KeyManagerException("drive " + name + " is already in the drive table");
		}
		KMSDebug.getInstance().trace(KMSDebug.DRIVETABLE, className, "createDriveEntry", name);
		return new DriveTableEntry(name, wwName, attributes, false);
	}

	/**
	 * @brief Puts an entry in the table and writes the file.
	 * 
	 * @param entry The entry.
	 * 
	 * @throws KeyManagerException No entry, or a write error.
	 */
	public synchronized void saveDriveEntry(DriveTableEntry entry) throws KeyManagerException {
		// The whole file is rewritten on every save. If the write fails, the entry stays in the
		// in-memory table.
		entries.put(entry.getSerial(), entry);
		save();
	}

	/**
	 * @brief Returns the entries that are not deleted.
	 * 
	 * @return The entries, by serial.
	 */
	public synchronized List<DriveTableEntry> entries() {
		// The entries are in TreeMap order, so the list comes back sorted by serial string.
		List<DriveTableEntry> list = new ArrayList<DriveTableEntry>();
		for (DriveTableEntry entry : entries.values()) {
			if (!entry.isDeleted()) {
				list.add(entry);
			}
		}
		return list;
	}

	/**
	 * @brief Reads the file again (a missing file is an empty table).
	 * 
	 * @throws KeyManagerException Read error.
	 */
	public synchronized void load() throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.DRIVETABLE, className, "load");
		Properties props = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException | IllegalArgumentException e) {
				throw new KeyManagerException("cannot read drive table " + file, e);
			}
		}
		Map<String, String> wwns = new HashMap<String, String>();
		Map<String, Boolean> deleted = new HashMap<String, Boolean>();
		Map<String, Map> attributes = new HashMap<String, Map>();
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key);
			// The attribute test must come first. For example, "S1.attr.x.wwn" is attribute
			// "x.wwn" of drive "S1", not a world wide name. Keys matching no pattern are ignored.
			int attr = key.indexOf(ATTR);
			if (attr >= 0) {
				String serial = key.substring(0, attr);
				if (!attributes.containsKey(serial)) {
					attributes.put(serial, new LinkedHashMap());
				}
				attributes.get(serial).put(key.substring(attr + ATTR.length()), value);
				// A drive with only attribute or deleted lines still gets an entry, with no world
				// wide name. A real ".wwn" line overrides this whatever the key order.
				wwns.putIfAbsent(serial, "");
			} else if (key.endsWith(WWN)) {
				wwns.put(key.substring(0, key.length() - WWN.length()), value.trim());
			} else if (key.endsWith(DELETED)) {
				String serial = key.substring(0, key.length() - DELETED.length());
				// Only "true", in any case, marks the drive deleted.
				deleted.put(serial, Boolean.valueOf(value.trim()));
				wwns.putIfAbsent(serial, "");
			}
		}
		// A read error above leaves the current entries untouched.
		entries.clear();
		for (Map.Entry<String, String> wwn : wwns.entrySet()) {
			String serial = wwn.getKey();
			byte[] bytes = null;
			// An empty value means no world wide name, matching the "" that save writes for null.
			if (wwn.getValue().length() > 0) {
				try {
					bytes = ProtocolConstants.decodeHex(wwn.getValue());
				} catch (NumberFormatException e) {
					throw new KeyManagerException("bad world wide name of drive " + serial, e);
				}
			}
			entries.put(serial, new DriveTableEntry(serial, bytes, attributes.get(serial),
				Boolean.TRUE.equals(deleted.get(serial))));
		}
		KMSDebug.getInstance().trace(KMSDebug.DRIVETABLE, className, "load", entries.size() + " entries from " + file);
		KMSDebug.getInstance().exit(KMSDebug.DRIVETABLE, className, "load");
	}

	/**
	 * @brief Writes the file.
	 * 
	 * @throws KeyManagerException Write error.
	 */
	public synchronized void save() throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.DRIVETABLE, className, "save");
		Properties props = new Properties();
		for (DriveTableEntry entry : entries.values()) {
			String serial = entry.getSerial();
			byte[] wwn = entry.getWWName();
			// Deleted entries are written too, so their marks survive a reload.
			props.setProperty(serial + WWN, (wwn == null) ? "" : ProtocolConstants.toHexString(wwn));
			props.setProperty(serial + DELETED, String.valueOf(entry.isDeleted()));
			Iterator i = entry.getAttributes().entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry attribute = (Map.Entry) i.next();
				props.setProperty(serial + ATTR + attribute.getKey(), String.valueOf(attribute.getValue()));
			}
		}
		File parent = file.getParentFile();
		if (parent != null) {
			// The result of mkdirs is ignored, so a failure shows up as the open error below.
			parent.mkdirs();
		}
		// Opening truncates the file, so a write error can leave it partly written.
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "drive table");
		} catch (IOException e) {
			throw new KeyManagerException("cannot write drive table " + file, e);
		}
		KMSDebug.getInstance().trace(KMSDebug.DRIVETABLE, className, "save", entries.size() + " entries to " + file);
		KMSDebug.getInstance().exit(KMSDebug.DRIVETABLE, className, "save");
	}
}
