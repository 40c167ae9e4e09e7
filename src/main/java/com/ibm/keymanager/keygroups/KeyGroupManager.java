package com.ibm.keymanager.keygroups;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * @brief Key groups read from the <code>keygroups.file</code> setting: <code>group=alias1,-alias2,...</code>
 *        (an alias written <code>-alias</code> is an inactive member).
 */
public class KeyGroupManager {

	private static final String CLASS_NAME = KeyGroupManager.class.getName();

	/** Setting naming the key group file. */
	private static final String FILE_KEY = "keygroups.file";

	private final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();

	private Config config;

	/**
	 * @brief Makes a manager with no groups.
	 */
	public KeyGroupManager() {
	}

	/**
	 * @brief Reads the key groups of the configured file.
	 *
	 * @param config Server configuration.
	 * @param audit Audit trail.
	 * @throws KeyManagerException The file cannot be read.
	 */
	public void init(Config config, Audit audit) throws KeyManagerException {
		String method = "init";
		KMSDebug.getInstance().entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		this.config = config;
		// The groups are cleared first, so a second init drops the groups of the earlier file. A
		// missing setting or file leaves no groups and is not an error.
		groups.clear();
		Object path = config.get(FILE_KEY);
		File file = path == null ? null : new File(path.toString());
		if (file != null && file.exists()) {
			Properties props = new Properties();
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					// The stream is closed in finally, so a failed load does not leave the file
					// open.
					in.close();
				}
			} catch (Exception e) {
				KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
				throw new KeyManagerException("Cannot read key group file " + file, e);
			}
			// Properties is a Hashtable, so the groups are added in hash order, not file order.
			for (String group : props.stringPropertyNames()) {
				List<String> members = new ArrayList<String>();
				// Blank members are dropped and the rest are trimmed, keeping any leading "-". For
				// example "k1, -k2 ,,k3" gives [k1, -k2, k3].
				for (String member : props.getProperty(group).split(",")) {
					if (member.trim().length() > 0) {
						members.add(member.trim());
					}
				}
				groups.put(group, members);
			}
		}
		KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
	}

	/**
	 * @brief Returns the group names.
	 *
	 * @return Enumeration of <code>String</code>.
	 */
	public Enumeration groups() {
		// The enumeration is over a copy, so a later init does not change an enumeration already
		// handed out.
		return Collections.enumeration(new ArrayList<String>(groups.keySet()));
	}

	/**
	 * @brief Finds the key of a group (its first active member with a loaded key) or of a plain alias.
	 *
	 * @param alias Group name or keystore alias.
	 * @param password Key password.
	 * @return The entry, or null when no key is found.
	 * @throws KeyManagerException A key cannot be read.
	 */
	public KeyGroupEntry getKey(String alias, char[] password) throws KeyManagerException {
		String method = "getKey";
		KMSDebug.getInstance().entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		// A name that is not a group is looked up as a plain alias. It is inactive when any group
		// lists it as "-alias".
		List<String> members = groups.get(alias);
		if (members == null) {
			Key key = findKey(alias, password);
			KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
			return key == null ? null : new KeyGroupEntry(key, !isMarkedInactive(alias));
		}
		// Members are tried in their listed order. Inactive members are skipped, and a member
		// without a loaded key is passed over.
		for (String member : members) {
			if (!member.startsWith("-")) {
				Key key = findKey(member, password);
				if (key != null) {
					KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
					return new KeyGroupEntry(key, true);
				}
			}
		}
		KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, method, "No key found for " + alias);
		return null;
	}

	/**
	 * @brief Tells whether the alias is a group with no active member.
	 *
	 * @param alias Group name.
	 * @return True if every member is inactive.
	 */
	public boolean isAllInactive(String alias) {
		// A name that is not a group gives false. A group whose members were all blank has an
		// empty list and so gives true.
		List<String> members = groups.get(alias);
		if (members == null) {
			return false;
		}
		for (String member : members) {
			if (!member.startsWith("-")) {
				return false;
			}
		}
		return true;
	}

	/** Tells whether some group lists the alias as an inactive member ("-alias"). */
	private boolean isMarkedInactive(String alias) {
		for (List<String> members : groups.values()) {
			if (members.contains("-" + alias)) {
				return true;
			}
		}
		return false;
	}

	private Key findKey(String alias, char[] password) throws KeyManagerException {
		// This needs init first: with a null config, getInstance throws. Keystores are searched in
		// load order and the first key entry with the alias wins. A read error in any store stops
		// the search.
		for (Object o : KeyStoreLoader.getInstance(config, KMSDebug.getInstance()).getKeyStores()) {
			KeyStore ks = (KeyStore) o;
			try {
				if (ks.isKeyEntry(alias)) {
					return ks.getKey(alias, password);
				}
			} catch (Exception e) {
				KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, "findKey", e);
				throw new KeyManagerException("Cannot read key " + alias + ": " + e.getMessage(), e);
			}
		}
		return null;
	}
}
