package com.ibm.keymanager.audit.log;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * @brief Appends audit record lines to the audit log file, retrying failed writes.
 */
public class AuditLogWriter {

	private static final String className = AuditLogWriter.class.getName();

	/** The audit log file. */
	private final File file;

	/** Wait between tries, in milliseconds. */
	private final long timeoutMs;

	/** Further tries after a failed write (negative: none). */
	private final int retries;

	private AuditLogWriter(File file, long timeoutMs, int retries) {
		this.file = file;
		this.timeoutMs = timeoutMs;
		this.retries = retries;
	}

	/**
	 * @brief Creates the writer for the given file and hands it to the audit trail.
	 * 
	 * @param path The audit log file.
	 * @param timeoutMs Wait between tries of a failed write, in milliseconds.
	 * @param retries Further tries of a failed write (negative: none).
	 * @return The writer.
	 * @throws KeyManagerException No path, the folders cannot be made, or a kept line cannot be written.
	 */
	public static synchronized AuditLogWriter getInstance(String path, long timeoutMs, int retries)
			throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.AUDIT, className, "getInstance");
		if (path == null) {
			throw new KeyManagerException("no audit log file is set");
		}
		// Made absolute so a bare file name still has a parent folder to check.
		File file = new File(path).getAbsoluteFile();
		File parent = file.getParentFile();
		// Only the folders are made here; the file itself is created by the first write.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new KeyManagerException("cannot make the audit log folder " + parent);
		}
		AuditLogWriter writer = new AuditLogWriter(file, timeoutMs, retries);
		// Kept audit lines are flushed into the new writer before it is returned. Each call makes
		// a new writer and replaces the previous one in Audit.
		Audit.getInstance().setWriter(writer);
		KMSDebug.getInstance().trace(KMSDebug.AUDIT, className, "getInstance", "audit log " + file);
		KMSDebug.getInstance().exit(KMSDebug.AUDIT, className, "getInstance");
		return writer;
	}

	/**
	 * @brief Appends the line and a newline to the file, trying again after a failure.
	 * 
	 * @param line The record line.
	 * @throws KeyManagerException The line could not be written after every try.
	 */
	public synchronized void write(String line) throws KeyManagerException {
		// Encoded once with the platform line separator, so every try writes the same bytes.
		byte[] bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
		// Total tries are retries + 1, so retries 2 means three writes with two waits; retries 0
		// or negative means one try.
		for (int tried = 0; ; tried++) {
			try {
				// CREATE with APPEND makes the file on the first write and never truncates it.
				Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				return;
			} catch (IOException e) {
				KMSDebug.getInstance().trace(KMSDebug.AUDIT, className, "write", e);
				if (tried >= retries) {
					throw new KeyManagerException("cannot write the audit log " + file, e);
				}
			}
			try {
				// A negative wait counts as zero, since Thread.sleep rejects negative values.
				Thread.sleep(Math.max(timeoutMs, 0));
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller can still see it.
				Thread.currentThread().interrupt();
				throw new KeyManagerException("interrupted while writing the audit log " + file, e);
			}
		}
	}
}
