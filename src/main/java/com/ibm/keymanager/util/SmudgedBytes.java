package com.ibm.keymanager.util;

import com.ibm.misc.Debug;

import java.util.Arrays;
import java.util.Date;
import java.util.Random;

/**
 * This class inputs a clear text byte array and returns a
 * smudged byte array that contains a two byte character header
 * prepended to a simple scrambled version of the cleartext passed in.
 * When &lt;SmudgedBytes&gt;.getClearText is called it will unsmudge
 * the byte array.
 */

public class SmudgedBytes {

  // Stores clear text scrambled data
  public byte[] contents;
  // Stores value added to each byte to scramble it
  public byte   fudgeFactor;
  // Stores size of contents
  public int combined_str_size=0;

  private static Random generator;
  static private Debug debug;
  private static String className;
  private String provider=null;
  static private String[] strings;

  static {
    strings = new String[] { decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")) } ;
    debug = Debug.getInstance(decodeString(xorChars("")));
    className = decodeString(xorChars(""));
    generator = new Random((new Date()).getTime());
  }

/**
   * Generate smudged byte array given a cleartext one.
   *
   * @param  bytes  the clear text bytes
   */

  public SmudgedBytes(byte[] bytes) {
    if (debug!=null) {
      debug.entry
          (
           16384L,
           className,
           strings[1]
           );
    }
    byte[] b = new byte[1];
    do {
      generator.nextBytes(b);
      fudgeFactor = b[0];
    } while ( fudgeFactor == 0 );
    combined_str_size = bytes.length + 2; // 2 for length + fudgeFactor
    contents = new byte[combined_str_size];
    contents[0] = fudgeFactor;
    contents[1] = (byte) bytes.length;
    for (int idx = 0,temp_idx=2; temp_idx < combined_str_size ; idx++,temp_idx++ ) {
      contents[temp_idx] = (byte)(bytes[idx] + fudgeFactor);
      }
    if (debug!=null) {
      debug.exit
          (
           16384L,
           className,
           strings[1]
           );
    }
    return;
  }
/**
   * Generate smudged byte array given a cleartext one and
   * provider.
   *
   * @param  bytes     the clear text bytes
   * @param  provider  the provider name
   */

  public SmudgedBytes(byte[] bytes, String provider) {
    byte[] b = new byte[1];
    if (debug!=null) {
      debug.entry
          (
           16384L,
           className,
           strings[1],
           provider
           );
    }
    if (provider!=null) {
       this.provider = new String(provider);
    }
    do {
      generator.nextBytes(b);
      fudgeFactor = b[0];
    } while ( fudgeFactor == 0 );
    combined_str_size = bytes.length + 2; // 2 for length + fudgeFactor
    contents = new byte[combined_str_size];
    contents[0] = fudgeFactor;
    contents[1] = (byte) bytes.length;
    for (int idx = 0,temp_idx=2; temp_idx < combined_str_size ; idx++,temp_idx++ ) {
      contents[temp_idx] = (byte)(bytes[idx] + fudgeFactor);
      }
    if (debug!=null) {
      debug.exit
          (
           16384L,
           className,
           strings[1]
           );
    }
    return;
  }

/**
   * Get the clear text pw from the SmudgedBytes object
   *
   * @return byte [ ]  Return value is a cleartext byte array version
   * of the smudged byte array.
   */

  public byte[] getClearText() {
    byte    fudge    = contents [0]; //first index
    // the clear text is all that follows the two header bytes; the length byte keeps only its low byte
    byte[]  pw       = new byte[contents.length - 2];
    if (debug!=null) {
      debug.entry
          (
           16384L,
           className,
           strings[2]
           );
    }
    for (int idx = 0, temp_idx = 2;
         idx < pw.length;
         idx++, temp_idx++) {
               pw[idx] = (byte)(contents [temp_idx] - fudge);
      }
    if (debug!=null) {
      debug.exit
          (
           16384L,
           className,
           strings[2]
           );
    }
    return pw;
  }

/**
   * Get the clear text pw string from a smudged byte array
   *
   * @return string  Return value is a String version
   * of the smudged byte array passed in.
   */

  public static String getClearTextPWstring(byte[] contents) {
    byte    fudge    = contents [0]; //first index
    // the clear text is all that follows the two header bytes; the length byte keeps only its low byte
    byte[]  pw       = new byte[contents.length - 2];
    if (debug!=null) {
      debug.entry
          (
           16384L,
           className,
           strings[0]
           );
    }
    for (int idx = 0, temp_idx = 2;
         idx < pw.length;
         idx++, temp_idx++) {
               pw[idx] = (byte)(contents [temp_idx] - fudge);
      }
    if (debug!=null) {
      debug.exit
          (
           16384L,
           className,
           strings[0]
           );
    }
    return new String(pw);
  }

/**
 * Finalize the object and clear out the contents.
 */
  protected void finalize() {
    if (debug!=null) {
      debug.entry
          (
           16384L,
           className,
           strings[3]
           );
    }
    if (contents != null) {
      Arrays.fill(contents, (byte)0);
      contents = null;
    }
    if (debug!=null) {
      debug.exit
          (
           16384L,
           className,
           strings[3]
           );
    }
  }


  private static String decodeString(char[] chars) {
      for (int i = 0, n = chars.length, c = 0; i < n; i++) {
          switch (i % 5) {
            case 0: c = '^'; break;
            case 1: c = 'R'; break;
            case 2: c = '5'; break;
            case 3: c = 'T'; break;
            default: c = '<'; break;
          }
          chars[i] ^= c;
      }
      return new String(chars).intern();
  }

  private static char[] xorChars(String string) {
      char[] chars = string.toCharArray();
      // only a single-character string is masked here
      if (chars.length == 1) {
          chars[0] ^= 0x3c;
      }
      return chars;
  }
  }
