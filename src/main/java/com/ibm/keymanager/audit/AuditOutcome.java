package com.ibm.keymanager.audit;

/**
 * @brief The outcome of an audited action: success or failure.
 */
public class AuditOutcome {

	/** True when the action succeeded. */
	private final boolean success;

	/**
	 * @brief Creates an outcome.
	 * 
	 * @param success True when the action succeeded.
	 */
	public AuditOutcome(boolean success) {
		this.success = success;
	}

	/**
	 * @brief Returns "success" or "failure".
	 */
	public String toString() {
		// These two words follow "outcome=" in every record line.
		return success ? "success" : "failure";
	}
}
