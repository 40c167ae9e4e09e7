// Stand-in for com.ibm.security.util.DerOutputStream (DER encoding output).
// A small stand-in written for this project: it hands on to BouncyCastle's ASN.1 classes.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * @brief Collects DER encoded values, one after another.
 */
public class DerOutputStream {

	/** The DER encodings written so far. */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * @brief Creates an empty stream.
	 */
	public DerOutputStream() {
	}

	/**
	 * @brief Appends the DER encoding of a GeneralString.
	 * 
	 * @param s The string.
	 * 
	 * @throws IOException Encoding error.
	 */
	public void putGeneralString(String s) throws IOException {
		buffer.write(new DERGeneralString(s).getEncoded());
	}

	/**
	 * @brief Appends the DER encoding of an OCTET STRING.
	 * 
	 * @param bytes The octets.
	 * 
	 * @throws IOException Encoding error.
	 */
	public void putOctetString(byte[] bytes) throws IOException {
		buffer.write(new DEROctetString(bytes).getEncoded());
	}

	/**
	 * @brief Writes all encodings, in the order they were put, to the given stream.
	 * 
	 * @param out The stream to write to.
	 * 
	 * @throws IOException Write error.
	 */
	public void writeTo(OutputStream out) throws IOException {
		buffer.writeTo(out);
	}
}
