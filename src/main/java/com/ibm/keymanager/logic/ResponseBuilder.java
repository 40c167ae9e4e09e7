package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.io.ByteArrayOutputStream;

/**
 * @brief Builds the answer to a drive message.
 *
 * Layout: key block, status block (0x21, block id, request, type), drive serial,
 * header block (copy of the request's, next nonce, new type code and version), payload.
 */
class ResponseBuilder {

	private static final String CLASS_NAME = ResponseBuilder.class.getName();
	private static final int VERSION_POS = 30;

	private final KeyBlock keyBlock;
	private final ParsedMessage header;
	private final PayloadBlock payload;
	private final byte[] statusBlock;

	/**
	 * @brief Prepares the answer.
	 * @param kb the key block of the request
	 * @param hb the header block of the request
	 * @param pb the payload to send back
	 * @param blockId the status block id
	 * @param typeCode the type code of the answer's header block
	 * @param version the version of the answer's header block
	 * @param request the request status
	 * @param type the status type
	 * @param crypto the session's key wrapper (a status answer carries no key; may be null)
	 * @throws KeyManagerException when a block is missing or the header block cannot be copied
	 */
	ResponseBuilder(KeyBlock kb, ParsedMessage hb, PayloadBlock pb, byte blockId, byte typeCode,
			byte version, byte request, byte type, KeyWrapper crypto) throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.LOGIC, CLASS_NAME, "ResponseBuilder");
		keyBlock = kb;
		payload = pb;
		header = new ParsedMessage(hb, typeCode, true);
		// The version goes into the header bytes at position 30 and into the field, which must
		// stay in step. The header bytes must be longer than 30.
		header.payload[VERSION_POS] = version;
		header.version = version;
		// The status block is always 4 bytes.
		statusBlock = new byte[] {(byte)0x21, blockId, request, type};
		KMSDebug.getInstance().exit(KMSDebug.LOGIC, CLASS_NAME, "ResponseBuilder");
	}

	/**
	 * @brief Returns the answer's bytes.
	 */
	byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Order matters. The 12-byte key block, the 4-byte status block and the 12-byte serial put
		// the header at offset 28. The total length is 28 + header + payload.
		out.writeBytes(keyBlock.toByteArray());
		out.writeBytes(statusBlock);
		out.writeBytes(keyBlock.getDriveName());
		out.writeBytes(header.payload);
		out.writeBytes(payload.getBytes());
		KMSDebug.getInstance().trace(KMSDebug.LOGIC, CLASS_NAME, "toByteArray",
			"answer of " + out.size() + " bytes");
		return out.toByteArray();
	}
}
