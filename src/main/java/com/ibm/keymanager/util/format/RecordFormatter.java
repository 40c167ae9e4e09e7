package com.ibm.keymanager.util.format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * @brief Formats a log record as one line: time [thread] class.method: message.
 */
public class RecordFormatter extends Formatter {

	/** The time format of a line. */
	private static final DateTimeFormatter TIME =
		DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	/**
	 * @brief Formats one record, with the stack trace of its throwable when it has one.
	 * 
	 * @param record The log record.
	 * 
	 * @return The formatted line(s), ending with a line separator.
	 */
	public String format(LogRecord record) {
		StringBuilder line = new StringBuilder();
		// Uses the system default zone with millisecond precision. DateTimeFormatter is immutable,
		// so one static instance serves all threads.
		line.append(TIME.format(record.getInstant()));
		line.append(" [").append(record.getLongThreadID()).append("] ");
		// A missing class or method name is appended as "null".
		line.append(record.getSourceClassName()).append('.').append(record.getSourceMethodName());
		// formatMessage applies localization and {0}-style parameters.
		line.append(": ").append(formatMessage(record));
		line.append(System.lineSeparator());
		// The stack trace follows after the line separator, so the message line stays whole.
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			PrintWriter out = new PrintWriter(trace);
			record.getThrown().printStackTrace(out);
			// The flush makes sure the whole trace is in the StringWriter before it is appended.
			out.flush();
			line.append(trace);
		}
		return line.toString();
	}
}
