/*
 * Holds one message of a binary protocol with a fixed 32-byte header. The byte-array constructor
 * checks the 0x02 0x00 marker and the two-byte length, copies that many bytes as the payload and
 * splits the header into fields. The copy constructor clones another message's bytes, can bump a
 * four-byte counter, writes a new type code and reparses. Both constructors allocate the field
 * arrays before calling parseHeader, which fills them in place. Getters return the stored arrays
 * themselves, so callers share them, and each getter wraps its work in debug entry and exit
 * traces.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class ParsedMessage
{
   byte[] sessionId;
   byte[] nonce;
   byte[] checksum;
   byte typeCode;
   byte flags;
   byte version;
   byte status;
   byte[] payload;
   /**
    * Message length read from bytes 2 and 3; the payload, header included, is exactly this many
    * bytes.
    */
   BigInteger length;

   private  KMSDebug debug = KMSDebug.getInstance();
   private static String component = decodeString(xorChars(""));

   /**
    * Builds a new message from m's bytes so it does not share m's payload array; m must already
    * hold at least 32 bytes, which the parsing constructor enforces, because the copy is reparsed
    * from offset 0.
    */
   ParsedMessage(ParsedMessage m, byte newTypeCode, boolean increaseNonce)
   throws KeyManagerException
   {
   	  debug.entry(encodedStrings[0], component,
                  encodedStrings[9]);
      // The header arrays must exist before parseHeader runs, since it copies into them rather
      // than allocating them.
      sessionId = new byte[8];
      nonce = new byte[12];
      checksum = new byte[4];
      length = m.getLengthValue();
      payload = new byte[m.getLength()];
      System.arraycopy(m.getPayload(), 0,
                       payload, 0, m.getLength());

      // if the flag is enable, then increase the sequence
      // number field 
      if (increaseNonce)
      {
         byte[] tmpNonce = new byte[4];
         // Bytes 24 to 27 are read as a signed big-endian number and incremented, so 00 00 00 05
         // becomes 6; these are the same bytes parseHeader stores as checksum.
         System.arraycopy(payload, 24, tmpNonce, 0, tmpNonce.length);
         int nonce1 = (new BigInteger(tmpNonce)).add(BigInteger.ONE).intValue();
         System.arraycopy(Logic.IntToByteArray(nonce1, 4), 0,
                          payload, 24, 4);
      }

      // Offset 28 is the type code slot; writing it before parseHeader lets the typeCode field
      // pick up the new value.
      payload[28] = newTypeCode;
      parseHeader(payload, 0);
      
      debug.exit(encodedStrings[0], component,
                 encodedStrings[9]);
   }

   ParsedMessage(byte[] msg, int pos) throws KeyManagerException
   {
   	  debug.entry(encodedStrings[0], component,
                  encodedStrings[12]);

      byte[] lengthBuf = new byte[2];
      // At least the marker and the two length bytes must remain after pos, or the length could
      // not be read.
      if (pos < 0 || msg.length - pos < 4)
      {
         throw new KeyManagerException(2,
                                       1,
                                       encodedStrings[11]);
      }
      if (msg[pos] == 0x02 && msg[pos+1] == 0x00)
      {
         // the message starts with 0x02 0x00, followed by a two-byte length
         sessionId = new byte[8];
         nonce = new byte[12];
         checksum = new byte[4];
         lengthBuf[0] = msg[pos+2];
         lengthBuf[1] = msg[pos+3];
         // BigInteger reads the two bytes as signed big-endian, so 0x00 0x40 gives 64, while a
         // high byte of 0x80 or more gives a negative value that the range check rejects; accepted
         // lengths run from 32 to 32767.
         length = new BigInteger(lengthBuf);
         // the message must hold the full 32-byte header and fit in the buffer
         if (length.compareTo(BigInteger.valueOf(32)) < 0
             || length.compareTo(BigInteger.valueOf(msg.length - pos)) > 0)
         {
            throw new KeyManagerException(2,
                                          1,
                                          encodedStrings[11]);
         }
         // The payload keeps the header too: with length 64 and pos 10 it holds msg[10..73].
         payload = new byte[length.intValue()];
         System.arraycopy(msg, pos, payload, 0, length.intValue());
         // The header is parsed from msg at pos, which holds the same bytes just copied into
         // payload.
         parseHeader(msg, pos);
         debug.exit(encodedStrings[0], component,
                    encodedStrings[12]);
      }
      else
      {
         throw new KeyManagerException(2,
                                       1,
                                       encodedStrings[11]);
      }
   }

   void parseHeader(byte[] msg, int pos)
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[8]);

      // Layout from pos: 4 bytes of marker and length, 8 of session id, 12 of nonce, 4 of
      // checksum, then one byte each of type code, flags, version and status, ending at offset 31.
      int p = pos;
      p += 4;   // skip the 0x02, reserved, and length field
      System.arraycopy(msg, p, sessionId, 0, 8);
      p+=8;
      System.arraycopy(msg, p, nonce, 0, 12);
      p+=12;
      System.arraycopy(msg, p, checksum, 0, 4);
      p+=4;
      typeCode = msg[p++];
      flags = msg[p++];
      version = msg[p++];
      status = msg[p];
      debug.exit(encodedStrings[0], component,
                 encodedStrings[8]);
   }

   int getLength()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[1]);
      debug.exit(encodedStrings[0], component,
                 encodedStrings[1]);
   	
   // intValue is exact here because the parsing constructor limits the length to 32..32767.
   return length.intValue();
   }

   BigInteger getLengthValue()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[7]);
      debug.exit(encodedStrings[0], component,
                 encodedStrings[7]);
   	
      return length;
   }

   byte[] getSessionId()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[4]);
      debug.exit(encodedStrings[0], component,
                  encodedStrings[4]);
   	  
      return sessionId;
   }

   byte[] getNonce()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[2]);
      debug.exit(encodedStrings[0], component,
                  encodedStrings[2]);
   	  
      return nonce;
   }

   byte[] getChecksum()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[14]);
      debug.exit(encodedStrings[0], component,
                  encodedStrings[14]);
   	
      return checksum;
   }

   byte getTypeCode()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[5]);
      debug.exit(encodedStrings[0], component,
                  encodedStrings[5]);
   	
      return typeCode;
   }

   byte getFlags()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[6]);
      debug.exit(encodedStrings[0], component,
                  encodedStrings[6]);
   	  
      return flags;
   }

   byte getVersion()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[10]);
      debug.exit(encodedStrings[0], component,
                   encodedStrings[10]);
   	
      return version;
   }

   byte getStatus()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[3]);
      debug.exit(encodedStrings[0], component,
                encodedStrings[3]);
   	
      return status;
   }

   byte[] getPayload()
   {
      debug.entry(encodedStrings[0], component,
                  encodedStrings[13]);
      debug.exit(encodedStrings[0], component,
                encodedStrings[13]);
   	
      // Returns the stored array, not a copy; the copy constructor copies out of it, so a derived
      // message does not alias its source.
      return payload;
   }

   // single-character strings get their only char xored
   private static char[] xorChars(String s) {
	   // A string of exactly one char has that char XORed with a fixed value; any other length
	   // passes through unchanged to decodeString.
	   char[] my_chars = s.toCharArray();
	   if (my_chars.length == 1) {
	      my_chars[ 0 ] ^= 99;
	   }
	   return my_chars;
	}

	private static String decodeString(char[] my_ch) {
	   // Each char is XORed with a key chosen by its index modulo 5, and the result is interned so
	   // equal strings share one instance.
	   for (int idx = 0; idx < my_ch.length; idx++) {
	      int key = 0;
	      switch(idx % 5) {
	         case (0): key = 36; break;
	         case (1): key = 28; break;
	         case (2): key = 66; break;
	         case (3): key = 108; break;
	         case (4): key = 99; break;
	      }
	      my_ch[ idx ] ^= key;  // xor char with simple key 
	   }
	   return new String(my_ch).intern();
   }
   
   /**
    * Debug labels, built at class load through xorChars and then decodeString; entry 0 is the
    * first argument of every trace call in this class.
    */
   private static String[ ] encodedStrings = {
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars("")),
					decodeString(xorChars(""))
			};
}
