// Stand-in for com.ibm.misc.HexDumpEncoder (hex dump of a byte array).
// A small stand-in written for this project: it hands on to commons-io's HexDump.
package com.ibm.misc;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.HexDump;

/**
 * @brief Turns a byte array into a readable hex dump.
 */
public class HexDumpEncoder {

	/**
	 * @brief Creates an encoder.
	 */
	public HexDumpEncoder() {
	}

	/**
	 * @brief Returns the hex dump of the given bytes (empty for no bytes).
	 * 
	 * @param data The bytes to dump.
	 * 
	 * @return The dump, one line per 16 bytes.
	 */
	public String encode(byte[] data) {
		StringBuilder out = new StringBuilder();
		if (data.length == 0) {
			// HexDump refuses an empty array
			return out.toString();
		}
		try {
			// The line layout follows commons-io, not the real encoder.
			HexDump.dump(data, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toString();
	}
}
