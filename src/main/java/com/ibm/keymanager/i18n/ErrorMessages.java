package com.ibm.keymanager.i18n;

import com.ibm.keymanager.KMSDebug;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * @brief Message texts from a resource bundle; a key without text stands for itself.
 */
public class ErrorMessages {

	/** The instances with a bundle name, one per name. */
	private static Hashtable instances = new Hashtable();

	/** The instance without a bundle. */
	private static ErrorMessages plain = null;

	/** The bundle, or null when there is none. */
	private final ResourceBundle bundle;

	private ErrorMessages(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @brief Returns the instance without a bundle (every key stands for itself).
	 * 
	 * @return The instance.
	 */
	public static synchronized ErrorMessages getInstance() {
		// The instance is made on first use. The method is synchronized so only one instance
		// without a bundle ever exists.
		if (plain == null) {
			plain = new ErrorMessages(null);
		}
		return plain;
	}

	/**
	 * @brief Returns the instance for the given bundle name, made on first use.
	 * 
	 * @param bundleName The resource bundle base name; a missing bundle means no bundle.
	 * 
	 * @return The instance.
	 */
	public static synchronized ErrorMessages getInstance(String bundleName) {
		// The instance for a bundle name is cached even when the bundle is missing. The bundle
		// lookup therefore runs once per name.
		ErrorMessages messages = (ErrorMessages) instances.get(bundleName);
		if (messages == null) {
			ResourceBundle bundle = null;
			try {
				bundle = ResourceBundle.getBundle(bundleName);
			} catch (MissingResourceException e) {
				// A missing bundle is traced, not thrown. Every key of that instance then stands
				// for itself.
				KMSDebug.getInstance().trace(KMSDebug.SERVER, ErrorMessages.class.getName(), "getInstance",
					"no message bundle " + bundleName);
			}
			messages = new ErrorMessages(bundle);
			instances.put(bundleName, messages);
		}
		return messages;
	}

	/**
	 * @brief Returns the text of the given key.
	 * 
	 * @param key The message key.
	 * 
	 * @return The bundle's text, else the key itself.
	 */
	public String getMessage(String key) {
		// A null key returns null. A key the bundle lacks returns the key unchanged.
		if (bundle != null && key != null) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException e) {
				// no text: the key stands for itself
			}
		}
		return key;
	}

	/**
	 * @brief Returns the text of the given key (same as getMessage).
	 * 
	 * @param key The message key.
	 * 
	 * @return The bundle's text, else the key itself.
	 */
	public String getString(String key) {
		return getMessage(key);
	}
}
