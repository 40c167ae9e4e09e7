// Stand-in for com.ibm.security.util.DerInputStream (DER decoding input).
// A small stand-in written for this project: it hands on to BouncyCastle's ASN1InputStream.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1GeneralString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * @brief Reads DER encoded values, in order, from a byte array.
 */
public class DerInputStream {

	/** The BouncyCastle reader over the data. */
	private final ASN1InputStream in;

	/**
	 * @brief Creates a reader over the given DER data.
	 * 
	 * @param data The DER encodings, one after another.
	 * 
	 * @throws IOException Unreadable data.
	 */
	public DerInputStream(byte[] data) throws IOException {
		in = new ASN1InputStream(data);
	}

	/**
	 * @brief Reads the next value, which must be a GeneralString.
	 * 
	 * @return The string.
	 * 
	 * @throws IOException End of data, bad encoding or another tag.
	 */
	public String getGeneralString() throws IOException {
		ASN1Primitive value = next();
		if (!(value instanceof ASN1GeneralString)) {
			throw new IOException("DER value is not a GeneralString: " + value.getClass().getName());
		}
		return ((ASN1GeneralString) value).getString();
	}

	/**
	 * @brief Reads the next value, which must be an OCTET STRING.
	 * 
	 * @return The octets.
	 * 
	 * @throws IOException End of data, bad encoding or another tag.
	 */
	public byte[] getOctetString() throws IOException {
		ASN1Primitive value = next();
		if (!(value instanceof ASN1OctetString)) {
			throw new IOException("DER value is not an OCTET STRING: " + value.getClass().getName());
		}
		return ((ASN1OctetString) value).getOctets();
	}

	/** Reads the next value; the end of the data is an IOException. */
	private ASN1Primitive next() throws IOException {
		ASN1Primitive value = in.readObject();
		if (value == null) {
			throw new IOException("no more DER values");
		}
		return value;
	}
}
