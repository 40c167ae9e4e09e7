/*
 * Decides which key codes are allowed, using a resource-bundle setting read once, when getInstance
 * first creates the single instance. The setting selects the restricted mask, selects the full
 * mask, or is split into key names. Each listed name's position in keyNames switches on an entry
 * of activeMask and is collected in allowedKeys. isValidKey then tests a key code byte against
 * activeMask, and useFullMask and useRestrictedMask can swap the active mask later. Static helpers
 * convert bytes to unsigned values and between byte arrays and hex text.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.i18n.ErrorMessages;

import java.util.Vector;

public class ProtocolConstants 
{
   /**
    * Labels and messages for traces, exceptions and hex encoding, built at class load through
    * xorChars and then decodeString; keyNames reads entry 2, so this array must be initialized
    * before it.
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
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars(""))
   };

   private final String component = encodedStrings[8];
   /**
    * Counts constructor runs that performed mask setup; once it is nonzero, any later constructor
    * skips the setup.
    */
   private static int initCount = 0;
   private static boolean hasCustomKeys = false;
   private static KMSDebug debug = null;
   /**
    * Every bundle lookup below, including the mode flags and the OEM text, goes through this one
    * ErrorMessages instance.
    */
   private static ErrorMessages resources = ErrorMessages.getInstance(decodeString(xorChars("")));
   // the OEM text of the bundle, named in the audit record of the OEM version mode
   public static final String OEM_INFO = resources.getString("oemInfo");
   private static ProtocolConstants instance = null;
   /**
    * Static list of the trimmed, lowercased key names enabled from the configured list; it grows
    * with each name the custom branch accepts.
    */
   public static Vector allowedKeys = new Vector(20,20);

   public final static byte[] emptyKey1 = new byte[] {};		// 0
   public final static byte[] emptyKey2 = new byte[] {};		// 1
   public final static byte[] emptyKey3 = new byte[] {};		// 2
   
   // key names, indexed by key code
    private final static String keyNames[] = {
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
   		decodeString(xorChars("")),
   		encodedStrings[2]
   	};

   private static final int MODE_RESTRICTED = 0;
   private static final int MODE_CUSTOM = 1;
   private static final int MODE_ALL = 2;
   private static final int BYTE_MASK = 255;
   
   // masks indexed by key code; 1 means the key code is allowed
   public static byte[] activeMask = {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
   /**
    * restrictedMask and fullMask are shared arrays: assigning one to activeMask aliases it rather
    * than copying, and isValidKey and isFullyEnabled test identity against fullMask.
    */
   public final static byte[] restrictedMask = {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
   public final static byte[] fullMask = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};

   private String configValue = null;
   private String label = null;

   private ProtocolConstants()
   {
      
   }

   /**
    * Mask setup runs only on the first construction, but dbg is stored in the static debug field
    * every time, before indexOfKey and the traces use it.
    */
   private ProtocolConstants(KMSDebug dbg)
   {
      debug = dbg;
      if (initCount == 0)
      {
         initCount++;

         configValue = resources.getString(encodedStrings[5]);

         // the configured value selects the restricted mask, the full mask,
         // or a mask built from the listed key names
         if (configValue.equalsIgnoreCase(encodedStrings[4]))
         {
            // These early returns leave hasCustomKeys false and allowedKeys empty.
            activeMask = restrictedMask;
            return;
         }
         if (configValue.equalsIgnoreCase(encodedStrings[2]))
         {
            activeMask = fullMask;
            return;
         }

         if (!configValue.equalsIgnoreCase(encodedStrings[4]))
         {
        	 hasCustomKeys = true;
        	 
        	 // set mask for configured key codes
        	 String[] codes = configValue.split("");
             for (int i = 0; i < codes.length; i++)
             {
                // Names are trimmed and lowercased before lookup, and this normalized form is what
                // allowedKeys stores.
                codes[i] = codes[i].trim().toLowerCase();
                debug.trace(encodedStrings[6], component, encodedStrings[3], codes[i]);
                debug.trace(encodedStrings[6], component, encodedStrings[3], codes[i])
                ;
                Integer index = indexOfKey(codes[i]);
                debug.trace(encodedStrings[6], component, encodedStrings[1], index.toString())
                ;
                // indexOfKey returns keyNames.length (16) when no name matches, so an unknown name
                // takes the trace branch and enables nothing.
                if (index.intValue() < 16)
                {
                   activeMask[index.intValue()] = 1;
                   allowedKeys.add(codes[i]);
                }
                else
                {
                   debug.trace(encodedStrings[6], component, encodedStrings[3], encodedStrings[7] + codes[i])
                   ;
                }
             }
         }
      }
   }

   private Integer indexOfKey(String key)
   {
      debug.entry(encodedStrings[6], component, encodedStrings[14]);
      int i;
      // Linear, case-insensitive search: on a match the position is the key code, and after a full
      // miss i equals keyNames.length.
      for (i=0; i < keyNames.length; i++)
      {
         if (key.equalsIgnoreCase(keyNames[i]))
         {
            Integer num = new Integer(i);
            debug.trace(encodedStrings[6], component, encodedStrings[14], encodedStrings[13] + num.toString());
            debug.exit(encodedStrings[6], component, encodedStrings[14]);
            return num;
         }
      }
      Integer num = new Integer(i);
      debug.trace(encodedStrings[6], component, encodedStrings[14], encodedStrings[13] + num.toString());
      debug.exit(encodedStrings[6], component, encodedStrings[14]);
      return num;
   }

   /**
    * Checks whether the given key code is enabled in the active mask.
    *
    * @param b key code value
    * @param data not used
    */
   public boolean isValidKey(byte b, char[] data)
   {
      debug.entry(encodedStrings[6], component, encodedStrings[9])
      ;
      // When fullMask is active, every key code is accepted without looking at b.
      if (activeMask == fullMask)
      {
         return true;
      }
      debug.trace(encodedStrings[6], component, encodedStrings[9], encodedStrings[12] + b)
      ;

      // The byte is widened to 0..255 first, so (byte)0x81 gives 129, which is past the 15-entry
      // mask and is rejected before any array access.
      if (toUnsigned(b) >= activeMask.length)
      {
         debug.trace(encodedStrings[6], component, encodedStrings[9], encodedStrings[11])
         ;
         debug.exit(encodedStrings[6], component, encodedStrings[9])
         ;
         return false;
      }

      if (activeMask[toUnsigned(b)] == 1)
      {
         debug.trace(encodedStrings[6], component, encodedStrings[9], encodedStrings[10])
         ;
         debug.exit(encodedStrings[6], component, encodedStrings[9])
         ;
         return true;
      }
      debug.trace(encodedStrings[6], component, encodedStrings[9], encodedStrings[11])
      ;
      debug.exit(encodedStrings[6], component, encodedStrings[9])
      ;
      return false;
   }

   /**
    * @brief Tells whether the bundle sets the OEM mode ("oemMode" is true).
    */
   public boolean isOemMode()
   {
      // Boolean.parseBoolean gives true only for "true" in any letter case; any other text gives
      // false.
      return Boolean.parseBoolean(resources.getString("oemMode"));
   }

   /**
    * @brief Tells whether the bundle sets the OEM version mode ("oemVersionMode" is true).
    */
   public boolean isOemVersionMode()
   {
      return Boolean.parseBoolean(resources.getString("oemVersionMode"));
   }

   public void useFullMask()
   {
      activeMask = fullMask;
   }

   public void useRestrictedMask()
   {
      activeMask = restrictedMask;
   }

   /**
    * A null dbg is rejected on every call, even after the instance exists; after the first success
    * the same instance is returned and any dbg passed later is ignored.
    */
   public static ProtocolConstants getInstance(KMSDebug dbg)
   throws KeyManagerException
   {
      if (dbg == null)
      {
         throw new KeyManagerException(encodedStrings[15]);
      }
      if (instance != null)
      {
         return instance;
      }
      instance = new ProtocolConstants(dbg);
      return instance;
   }

   /**
    * Masking with 255 maps a negative byte such as -1 to 255.
    */
   public static int toUnsigned(byte b)
   {
      return b & BYTE_MASK;
   }

   public Vector getAllowedKeys()
   {
      return allowedKeys;
   }

   public boolean isFullyEnabled()
   {
      if (activeMask == fullMask)
      {
         return true;
      }
      return false;
   }

   /**
    * True only after the constructor took the custom-list branch; useFullMask and
    * useRestrictedMask never reset it.
    */
   public boolean hasRestrictedKeys()
   {
      if (hasCustomKeys)
      {
         return true;
      }
      return false;
   }

    public static String encodeHex(byte[] b)
    {
        if (b == null) return null;
        // Digits come from encodedStrings[0], indexed by each nibble, so byte 0xAB uses indexes 10
        // and 11; a null array returns null instead of throwing.
        String digits = encodedStrings[0];
        StringBuffer sb = new StringBuffer();
        char c1, c2;
        int val;
        for (int i = 0; i < b.length; i++)
        {
           val = b[i] & BYTE_MASK;
           c1 = digits.charAt(val/16);
           c2 = digits.charAt(val%16);
           sb.append(c1);
           sb.append(c2);
        }
        return sb.toString();
    }
    
    public static String toHexString(byte[] md) {
      // Same nibble split as encodeHex but with fixed lowercase digits, so 0xAB becomes "ab"; a
      // null array throws NullPointerException.
      char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
      StringBuffer hexString = new StringBuffer(md.length * 2);
      for (int i = 0; i < md.length; i++) {
        hexString.append(hexDigits[(md[i] & 0xf0) >>> 4]);
        hexString.append(hexDigits[md[i] & 0x0f]);
      }
      return hexString.toString();
    }    

    //***************************************************************************
    //                    decodeHex
    //***************************************************************************
    public static byte[] decodeHex(String txtHexString)
        throws NumberFormatException
    {
        //
        // ugly algorithm designed to allow an odd number of characters
        //
        int nhVal = 0;
        int len = txtHexString.length();
        // For an odd count of digits the first digit becomes the low nibble of byte 0, so "abc"
        // gives {0x0A, 0xBC}, while "1f" gives {0x1F}.
        byte[] nh = new byte[(len+1)/2];
        byte bNibble = 0;
        boolean firstNibble = true;
        // Starting with firstNibble false lets the first digit complete byte 0 on its own.
        if ((len % 2) == 1)
        {
            firstNibble = false;
        }
        for (int x = 0; x < len; x++)
        {
            char c = txtHexString.charAt(x);
            if ((c >= '0') && (c <= '9'))
            {
                nhVal = c - '0';
            }
            else if ((c >= 'A') && (c <= 'F'))
            {
                nhVal = c - 'A' + 10;
            }
            else if ((c >= 'a') && (c <= 'f'))
            {
                nhVal = c - 'a' + 10;
            }
            else
            {
                // Any char that is not a hex digit, such as a space or the x of a 0x prefix,
                // aborts the whole decode.
                throw new NumberFormatException(
                        encodedStrings[17] +
                        c +
                        encodedStrings[16]);
            }
            if (firstNibble)
            {
                // A high nibble fills the top four bits; the low nibble is then added, which
                // cannot carry because the low four bits are still zero.
                bNibble = (byte)(nhVal << 4);
            }
            else
            {
                bNibble += (byte)nhVal;
                // x/2 maps the digit that closes each byte to its slot: for length 5 the digits at
                // 0, 2 and 4 close bytes 0, 1 and 2, and for length 4 the digits at 1 and 3 close
                // bytes 0 and 1.
                nh[x/2] = bNibble;
            }
            firstNibble = !firstNibble;
        }
        return nh;
    }
    
   // single-character strings get their only char xored
   private static char[] xorChars(String s) {
	   // A string of exactly one char has that char XORed with a fixed value; any other length
	   // passes through unchanged to decodeString.
	   char[] my_chars = s.toCharArray();
	   if (my_chars.length == 1) {
	      my_chars[ 0 ] ^= 74;
	   }
	   return my_chars;
	}

	private static String decodeString(char[] my_ch) {
	   // XORs each char with a key picked by its index modulo 5, then interns the result so equal
	   // strings share one instance.
	   for (int idx = 0; idx < my_ch.length; idx++) {
	      int key = 0;
	      switch(idx % 5) {
	         case (0): key = 18; break;
	         case (1): key = 10; break;
	         case (2): key = 74; break;
	         case (3): key = 117; break;
	         case (4): key = 74; break;
	      }
	      my_ch[ idx ] ^= key;  // xor char with simple key 
	   }
	   return new String(my_ch).intern();
   }
}
