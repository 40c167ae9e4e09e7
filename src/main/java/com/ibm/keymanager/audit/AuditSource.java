package com.ibm.keymanager.audit;

/**
 * @brief The component an audit event comes from.
 */
public class AuditSource {

	/** Name of the source. */
	private final String name;

	/**
	 * @brief Creates a source of the given name.
	 * 
	 * @param name Name of the source.
	 */
	public AuditSource(String name) {
		this.name = name;
	}

	/**
	 * @brief Returns the name of the source.
	 */
	public String toString() {
		// Returns null for a null name; String.valueOf in AuditEvent then yields null, which is
		// appended as "null".
		return name;
	}
}
