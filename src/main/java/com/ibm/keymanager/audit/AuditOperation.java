package com.ibm.keymanager.audit;

/**
 * @brief An audited administrative operation of a server on a target.
 */
public class AuditOperation extends AuditEvent {

	/**
	 * @brief Creates an operation event.
	 * 
	 * @param source The object reporting the operation.
	 * @param type Type of the operation.
	 * @param target Name of the target the operation acts on.
	 * @param serverName Name of the server doing the operation.
	 * @param success True when the operation succeeded.
	 */
	public AuditOperation(Object source, String type, String target, String serverName,
			boolean success) {
		// The server name becomes the source and the target has no type, so the target prints as
		// the bare name. The reporting object is not recorded.
		super(source, type, new AuditSource(serverName), new AuditTarget(target, null),
				new AuditOutcome(success));
	}
}
