package com.ibm.keymanager;

/**
 * Basic exception class for the KMS application.
 */
public class KeyManagerException extends Exception
{
	private static final long serialVersionUID = 4891645721626733452L;
	public static final com.ibm.keymanager.i18n.ErrorMessages epr = com.ibm.keymanager.i18n.ErrorMessages.getInstance();
	
    private Throwable  exc;
    private int        major = 1;
    private int        minor;
    private String     minorMessage;
    private String     majorString;
    
    /**
     * the message keys of the major codes
     */
    private static final String majorMessageKeys[] = {
       /* 0 */       "",
       /* 1 */       unscramble(toScrambledChars("")),
       /* 2 */       unscramble(toScrambledChars("")),
    };

    public static final int TEST_MESSAGE         = 1,
                             LOGIC_COMPONENT_ERR = 2;
    private static final int LAST_MAJOR_CODE     = 200;
    
    public KeyManagerException()
    {
        super();
    }

    public KeyManagerException(int major)
    {
        super();
        if (major > 0 && major <= LAST_MAJOR_CODE)
            this.major = major;
        setMajorString();
    }

    public KeyManagerException(int major, int minor, String minorMsg)
    {
        super(minorMsg);
        if (major > 0 && major <= LAST_MAJOR_CODE)
            this.major = major;
        this.minor = minor;
        minorMessage = minorMsg;
        setMajorString();
    }

	public KeyManagerException(String msg) {
		super(msg);
	}
	
	/**
	 * The i18n message constructor. If the given boolean
	 * is true, this constructor requests a localized String from the
	 * <code>message</code> string to serve as the message
	 * @param message the message or message key
	 * @param localize whether to localize the message
	 */
	public KeyManagerException(String message, boolean localize) {
		super(localize ? epr.getMessage(message) : message);
	}
	
	public KeyManagerException(byte[] secret, String defaultValue) {
		
	}
   /**
    * Constructs an exception with the given message and cause.
    */ 
    public KeyManagerException(String msg, Throwable cause)
    {
        super(msg);
	    	if (cause != null)
				initCause(cause);
    }
    
    public KeyManagerException(Throwable cause)
    {
        initCause(cause);
    }

    public int getMajor() {
        return major;
    }
    
    /** return the major message.*/
    public String getMajorString() {
        return majorString;
    }

    public int getMinor() {
        return minor;
    }

    private void setMajorString() {
        majorString = getString(major);
    }
    
    private String getString(int code) {
        // codes past the message keys have no major message
        if (code >= majorMessageKeys.length) return null;
        return epr.getMessage(majorMessageKeys[code]);
    } // getString

    public void setMinor(int code, String msg) {
        minor = code;
        minorMessage = msg;
    }

    /**
     * Returns the cause recorded by initCause.
     */
    public Throwable getCause() {
        return exc;
    }

	private static String causeSeparator = unscramble( toScrambledChars( "" ) );
    
	@Override
	public Throwable initCause(Throwable cause) {
		super.initCause(cause);
		exc = cause;
		return this;
	}
	
	/** Returns a displayable exception string. */
	@Override
	public String toString() {
		String es = super.toString();
		if (exc != null && exc != this){
			es = new StringBuffer(es).append(causeSeparator).append(exc.toString()).append("").toString();
		}
		return es;
	}

// ******************* String decoding methods ************
   
   private static char[] toScrambledChars( String str )
   {
      char chars[] = str.toCharArray();
      if(chars.length != 1)
         return chars;
      char onKeys = 51;
      chars[0] = (char)(chars[0] ^ onKeys);
      return chars;
   }

   
   private static String unscramble( char converted[] )
   {
      int bound = converted.length;
      int unshuffler = 0;
      if(bound == 0) return "";
      do
      {
         char ctrl;
         switch( unshuffler % 5 )
         {
            
               case 0:  ctrl = 'u';
               break;

               case 4:  ctrl = '3';
               break;

               case 3:  ctrl = '<';
               break;

               case 1:  ctrl = ']';
               break;

               default: ctrl = '+';
               break;

         }

         converted[unshuffler] = (char)(converted[unshuffler] ^ ctrl);
         ++unshuffler;
      } while(unshuffler < bound);

      return (new String( converted )).intern();
   }
}
