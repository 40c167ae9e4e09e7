package com.ibm.keymanager.audit;

import java.time.Instant;

/**
 * @brief One audited action, formatted as one record line.
 */
public class AuditEvent {

	/** Time the event was created. */
	private final Instant time = Instant.now();

	/** Type of the event. */
	private final String type;

	/** Source of the event: the audit source name, else the class of the reporting object. */
	private final String source;

	/** Target of the event, or the data it concerns. */
	private final String target;

	/** Outcome of the event. */
	private final AuditOutcome outcome;

	/** Optional message. */
	private String message;

	/** Optional detail. */
	private String detail;

	/**
	 * @brief Creates an event about the given data.
	 * 
	 * @param source The object reporting the event.
	 * @param type Type of the event.
	 * @param data Data the event concerns.
	 * @param success True when the action succeeded.
	 */
	public AuditEvent(Object source, String type, String data, boolean success) {
		this.type = type;
		// With this constructor the source is the reporting object's class name, not an audit
		// source name.
		this.source = source == null ? null : source.getClass().getName();
		this.target = data;
		this.outcome = new AuditOutcome(success);
	}

	/**
	 * @brief Creates an event with an audit source, target and outcome.
	 * 
	 * @param source The object reporting the event.
	 * @param type Type of the event.
	 * @param src Source of the event.
	 * @param target Target of the event.
	 * @param outcome Outcome of the event.
	 */
	public AuditEvent(Object source, String type, AuditSource src, AuditTarget target,
			AuditOutcome outcome) {
		this.type = type;
		// String.valueOf turns a null src or target into the text "null".
		this.source = String.valueOf(src);
		this.target = String.valueOf(target);
		this.outcome = outcome;
	}

	/**
	 * @brief Sets the message of the event.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @brief Sets the detail of the event.
	 */
	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * @brief Formats the event as one line: time, type, outcome, source, target, message, detail.
	 * 
	 * @return The record line (line breaks in the values become spaces).
	 */
	public String toRecordString() {
		// Instant prints in ISO-8601 UTC. A null type, source or target prints as "null", while a
		// null message or detail prints as nothing.
		StringBuffer line = new StringBuffer();
		line.append(time).append(" type=").append(type)
				.append(" outcome=").append(outcome)
				.append(" source=").append(source)
				.append(" target=").append(target)
				.append(" message=").append(message == null ? "" : message)
				.append(" detail=").append(detail == null ? "" : detail);
		// Line breaks become spaces, so one event is always one line and no value can start a line
		// of its own in the log.
		return line.toString().replace('\r', ' ').replace('\n', ' ');
	}
}
