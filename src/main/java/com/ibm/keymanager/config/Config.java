package com.ibm.keymanager.config;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.util.Hashtable;

/**
 * @brief The server configuration: named settings read from and written to a file.
 */
public abstract class Config {

	/** The configurations, one per name. */
	private static Hashtable instances = new Hashtable();

	/**
	 * @brief Returns the configuration of the given name, made on first use.
	 * 
	 * @param name The configuration name.
	 * 
	 * @return The configuration.
	 */
	public static synchronized Config getInstance(String name) {
		// One instance per name, kept for the life of the class. Every name gets a ConfigImpl,
		// whose settings live in static fields, so all names share the same settings.
		Config config = (Config) instances.get(name);
		if (config == null) {
			KMSDebug.getInstance().trace(KMSDebug.CONFIG, Config.class.getName(), "getInstance",
				"new configuration " + name);
			config = new ConfigImpl();
			instances.put(name, config);
		}
		return config;
	}

	/**
	 * @brief Loads the default configuration file.
	 * 
	 * @throws KeyManagerException Load error.
	 */
	public abstract void init() throws KeyManagerException;

	/**
	 * @brief Loads the given configuration file.
	 * 
	 * @param path The file path.
	 * 
	 * @throws KeyManagerException Load error.
	 */
	public abstract void init(String path) throws KeyManagerException;

	/**
	 * @brief Returns the value of one setting.
	 * 
	 * @param key The setting name.
	 * 
	 * @return The value, or null when not set.
	 * 
	 * @throws KeyManagerException Lookup error.
	 */
	public abstract Object get(String key) throws KeyManagerException;

	/**
	 * @brief Returns all settings.
	 * 
	 * @return The settings, name to value.
	 */
	public abstract Hashtable get();

	/**
	 * @brief Adds or replaces one setting.
	 * 
	 * @param key The setting name.
	 * @param value The value.
	 * 
	 * @throws KeyManagerException Update error.
	 */
	public abstract void add(String key, Object value) throws KeyManagerException;

	/**
	 * @brief Writes the settings to the given file.
	 * 
	 * @param path The file path.
	 * 
	 * @throws KeyManagerException Write error.
	 */
	public abstract void write(String path) throws KeyManagerException;
}
