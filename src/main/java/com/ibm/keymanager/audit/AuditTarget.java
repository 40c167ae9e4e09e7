package com.ibm.keymanager.audit;

/**
 * @brief The resource an audit event acts on.
 */
public class AuditTarget {

	/** Name of the target. */
	private final String name;

	/** Type of the target, or null when it has none. */
	private final String type;

	/**
	 * @brief Creates a target of the given name and type.
	 * 
	 * @param name Name of the target.
	 * @param type Type of the target, or null.
	 */
	public AuditTarget(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * @brief Returns the name, followed by the type in brackets when there is one.
	 */
	public String toString() {
		// With no type only the name prints; with one, "x" and type "y" print as "x (y)".
		if (type == null) {
			return name;
		}
		return name + " (" + type + ")";
	}
}
