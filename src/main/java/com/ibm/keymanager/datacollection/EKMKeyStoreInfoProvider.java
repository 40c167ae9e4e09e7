package com.ibm.keymanager.datacollection;

import java.util.Vector;

/**
 * @brief Shared state of the served symmetric keys.
 */
public class EKMKeyStoreInfoProvider {

	/** Aliases of the symmetric keys served to drives. */
	public static Vector vectorOfAliases = new Vector();

	/** The configured symmetric key set. */
	public static String symmetricKeySet;

	/** Number of served DKI aliases. */
	public static int NumberofDKIaliases;
}
