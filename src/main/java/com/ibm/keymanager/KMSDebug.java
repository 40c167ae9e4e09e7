package com.ibm.keymanager;

import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.util.format.RecordFormatter;
import com.ibm.misc.HexDumpEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The KMSDebug provides debugging support for the KMS programming modules.
 */
public class KMSDebug {

	static final String TYPE_CONSOLE                         = unscramble(toScrambledChars(""));
	static final String TYPE_SIMPLE_FILE                     = unscramble(toScrambledChars(""));
	
	static final String HANDLER_TYPE                         = unscramble(toScrambledChars(""));
	static final String HANDLER_FILE                         = unscramble(toScrambledChars(""));
	
	public static final String AUDIT                         = unscramble(toScrambledChars(""));
	public static final String SERVER                        = unscramble(toScrambledChars(""));
	public static final String DRIVETABLE                    = unscramble(toScrambledChars(""));
	public static final String CONFIG                        = unscramble(toScrambledChars(""));
	public static final String ADMIN                         = unscramble(toScrambledChars(""));
	public static final String TRANSPORT                     = unscramble(toScrambledChars(""));
	public static final String LOGIC                         = unscramble(toScrambledChars(""));
	public static final String KEYSTORE                      = unscramble(toScrambledChars(""));
	public static final String ALL                           = unscramble(toScrambledChars(""));
	public static final String CONSOLE                       = unscramble(toScrambledChars(""));
	public static final String NONE                          = unscramble(toScrambledChars(""));
	static final String DEBUG                                = unscramble(toScrambledChars(""));

	/**
	 * the decoded string table
	 */
	private static String[] strings = {
	/* 0 */	    unscramble(toScrambledChars("")),
	/* 1 */		unscramble(toScrambledChars("")),
	/* 2 */		unscramble(toScrambledChars("")),
	/* 3 */		unscramble(toScrambledChars("")),
	/* 4 */		unscramble(toScrambledChars("")),
	/* 5 */		unscramble(toScrambledChars("")),
	/* 6 */		unscramble(toScrambledChars("")),
	/* 7 */		unscramble(toScrambledChars("")),
	/* 8 */		unscramble(toScrambledChars("")),
	/* 9 */		unscramble(toScrambledChars("")),
	/* 10 */	unscramble(toScrambledChars("")),
	/* 11 */	unscramble(toScrambledChars("")),
	/* 12 */	unscramble(toScrambledChars("")),
	/* 13 */ unscramble(toScrambledChars("")),
	/* 14 */	unscramble(toScrambledChars("")),
	/* 15 */ unscramble(toScrambledChars("")),
	/* 16 */ unscramble(toScrambledChars(""))
	};

	private static List args = new ArrayList();
	private Logger logger = Logger.getLogger(strings[10]);
	private Handler handler = new ConsoleHandler();
	private static KMSDebug debug = null;
	private boolean inited;
	private static boolean runtimeSet;

	static {
		// read the debug setting through a privileged action
		String debArgs = (String)java.security.AccessController.doPrivileged(
			new DebugPropertyAction());
		if (debArgs != null) {
			debArgs = debArgs.toLowerCase();
			if (debArgs.equals(unscramble(toScrambledChars("")))) {
				Help();
			}
			else {
                String delims = "";
				
				if(debArgs.indexOf("") > 0){
					delims = "";
				}
				
				StringTokenizer toke = new StringTokenizer(debArgs, delims);
				while (toke.hasMoreTokens()) {
					String t = toke.nextToken().trim();
					args.add(t);
				}
			}
			runtimeSet = true;
		} // end null debArgs
    
		 if (!args.contains(CONSOLE)) {
		 // must always set CONSOLE tracing.
		 args.add(CONSOLE);
		 }
	} 

	/**
	 * Protected constructor for the singleton instance.
	 * Should only be called from getInstance()
	 * Sets up the default handler, the ConsoleHandler
	 */
	protected KMSDebug() {
		handler.setFormatter(new RecordFormatter());
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);
		logger.setLevel(Level.ALL);
	}
  
	/**  
	 * static method to get an instance. Uses the lazy instantiation technique.
	 * @return The singleton instance.
	 */
	public static synchronized KMSDebug getInstance() {
		if (debug == null) debug = new KMSDebug();
		return debug;
	}

	/**
	 * Initializes the trace routines from the options in the given config object.
	 * Trace areas given at runtime take precedence over the config setting.
	 * The configured handler type may switch logging to a file.
	 * @param opts the configuration
	 */
	public void init(Config opts) throws KeyManagerException {
		if (inited || (logger == null)) return;
		inited = true;
		if (!runtimeSet) {

			String setting = null;
			try {
				setting = (String)opts.get(DEBUG);
			} catch (KeyManagerException ex) {
				setting = null;
			}
			if (setting == null) {// no setting: fall back to console tracing
				debug.trace(ALL, getClass().getName(), strings[16],
					strings[14]);
				args.add(CONSOLE);
			}
			else {
				setting = setting.toLowerCase();
                String delims = "";
				if(setting.indexOf("") > 0){
					 delims = "";
				}
				
				StringTokenizer toke = new StringTokenizer(setting, delims);
				while (toke.hasMoreTokens()) {
					String t = toke.nextToken().trim();
					args.add(t);
				}
				if (!args.contains(CONSOLE)) { // must always set CONSOLE tracing.
					args.add(CONSOLE);
				}
			}
		}

		// now the handler
    
		String ht = null;
		try {
			ht = (String)opts.get(HANDLER_TYPE);
		} catch (KeyManagerException ex) {
			ht = null;
		}
		if (ht != null) {
			if (ht.equalsIgnoreCase(TYPE_SIMPLE_FILE)) {
				logger.removeHandler(handler);
				String fileName = null;
				try {
					fileName = (String)opts.get(HANDLER_FILE);
				} catch (KeyManagerException ex) {
					throw ex;
				}
				if (fileName == null) {
					throw new KeyManagerException(strings[15]);
				}
				try {
					File logFile = new File(fileName);
					if (!logFile.exists()) {
						File parentDir = logFile.getParentFile();
						if (parentDir != null && !parentDir.exists()) {
							parentDir.mkdirs();
						}
					}
					handler = new FileHandler(fileName, true);
				} catch (java.io.IOException ex) {
					KeyManagerException mkex = new KeyManagerException();
					throw (KeyManagerException)mkex.initCause(ex);
				}
				handler.setLevel(Level.ALL);
				handler.setFormatter(new RecordFormatter());
				logger.addHandler(handler);
			}
			else if (!ht.equalsIgnoreCase(CONSOLE)) {
				throw new KeyManagerException(strings[13]);
			}
		}
	}

	/**
	 * Checks if the given area for debugging is <b>on</b>.
	 * @param area the area of focus
	 * @return  true if it is tracing
	 */
	public boolean isOn(String area) {
		String lowerArea = area.toLowerCase();
		synchronized (args) {
			if (args == null) return false;
			if (lowerArea.equals(NONE)) {
				return false;
			}
			if (args.contains(lowerArea)) return true;
			if (args.contains(ALL)) return true;
			if (args.equals(CONSOLE)) return true;
			if (args.contains(NONE)) return false;
			return false;
		}
	}

	/**
	 *  Prints the given String to the log.
	 *  @param area the area of trace focus
	 * @param className
	 * @param methodName
	 *  @param msg the print string
	 */
	public void trace(String area, String className, String methodName,
		String msg) {
		if (isOn(area) && logger != null)
			logger.logp(Level.ALL, className, methodName, msg);
	}

	/**
	 *  Similar to the trace(String, String, String, String), except this uses formatting
	 *  See <code>java.text.MessageFormat</code>  for its use.
	 */
	public void trace(String area, String className, String methodName,
		String msg, Object[] obj) {
		if (isOn(area) && logger != null) {
			logger.logp(Level.ALL, className, methodName, msg, obj);
		}
	}

	/**
	 *  Prints the given byte array as a hex dump to the log.
	 *  @param area the area of trace focus
	 * @param className
	 * @param methodName
	 *  @param aB the byte array to print.
	 */
	public void trace(String area, String className, String methodName, byte aB[]) {
		if (isOn(area) && logger != null) {
			HexDumpEncoder d = new HexDumpEncoder();
			String hex = d.encode(aB);
			logger.logp(Level.ALL, className, methodName, hex);
		}
	}

	/**
	 * Logs the given Throwable.
	 * @param area the area of trace focus
	 */
	public void trace(String area, String className, String methodName,
		Throwable ex) {
		if (isOn(area) && logger != null)
			logger.logp(Level.ALL, className, methodName, "", ex);
	}

	/**
	 *  Prints the given String and Throwable to the log.
	 *  @param area the area of trace focus
	 * @param className
	 * @param methodName
	 *  @param msg the print string
	 */
	public void trace(String area, String className, String methodName,
		String msg, Throwable ex) {
		if (isOn(area) && logger != null)
			logger.logp(Level.ALL, className, methodName, msg, ex);
	}

	/**
	 *  Logs the entry into a method.
	 *  @param area the area of trace focus
	 * @param className
	 * @param methodName
	 */
	public void entry(String area, String className, String methodName) {
		if (isOn(area) && logger != null)
			logger.entering(className, methodName);
	}

	/**
	 *  Logs the entry into a method, along with the arguments
	 *  that were passed into it.
	 *  @param area the area of trace focus
	 * @param className
	 * @param methodName
	 *  @param args the arguments as an Object array
	 */
	public void entry(String area, String className, String methodName,
		Object args[]) {
		if (isOn(area) && logger != null)
			logger.entering(className, methodName, args);
	}
 
	/**
	* Logs the return from a method.
	* @param area the area of trace focus
	* @param className
	* @param methodName
	*/
	public void exit(String area, String className, String methodName) {
		if (isOn(area) && logger != null)
			logger.exiting(className, methodName);
	}

	public void exit(String area, 
		String className,
		String methodName,
		Object result) {
		   if(isOn(area) && logger != null) 
		   		logger.exiting(className,methodName,result);
	}
		
	public void exit(String area, String className, String methodName, byte result) {
		if (isOn(area) && logger != null)
			logger.exiting(className, methodName, new Byte(result));
	}

	public void exit(String area,
		String className,
		String methodName, 	short result) {
		if (isOn(area) && logger != null) 
		logger.exiting(className, methodName, new Short(result));
	}

	public void exit(String area, String className,String methodName, int i) {
		if (isOn(area) && logger != null)
			logger.exiting(className, methodName, new Integer(i));
	}

	public void exit(String area, String className,String methodName, long l) {
		if (isOn(area) && logger != null)
		logger.exiting(className, methodName, new Long(l));
	}

	public void exit(String area, String className,String methodName, boolean exitRet) {
		if (isOn(area) && logger != null)
		logger.exiting(className, methodName, new Boolean(exitRet));
	}

	public static void Help() {
		System.err.println();
		System.err.println(strings[3]);
		System.err.println(strings[0]);
		System.err.println(strings[7]);
		System.err.println(strings[5]);
		System.err.println(strings[2]);
		System.err.println(strings[9]);
		System.err.println(strings[6]);
		System.err.println(strings[4]);
		System.err.println(strings[1]);
		System.err.println(strings[8]);
		System.exit(0);
	}

	public void refresh(Config config) {
		String setting = null;
		try {
			setting = (String)config.get(DEBUG);
		} catch (KeyManagerException exc) {
			debug.trace(SERVER, getClass().getName(), strings[11], exc);
		}
		if (setting == null) {
			debug.trace(ALL, getClass().getName(), strings[11], strings[12]);
		}
		else {
			String lower = setting.toLowerCase();
			String delims = "";
			if (lower.indexOf("") > 0) {
				delims = "";
			}
			StringTokenizer toke = new StringTokenizer(lower, delims);
			synchronized (args) {
				args.clear();
				while (toke.hasMoreTokens()) {
					String t = toke.nextToken().trim();
					args.add(t);
				}
				if (!args.contains(CONSOLE)) {
					args.add(CONSOLE);
				}
			}
		}
	}

	/**
	 * Stops logging: closes the handler and drops the singleton instance.
	 */
	public void shutdown() throws KeyManagerException {
		handler.flush();
		try {
			handler.close();
		} catch (SecurityException se) {
			// closing is best effort
		}
		logger.removeHandler(handler);
		logger = null;
		handler = null;
		inited = false;
		debug = null;
	}

	/*
	decoding of the encoded string literals
	*/
	private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
		if (chars.length != 1)
			return chars;
		char ch = (char)25;
		chars[0] ^= ch;
		return chars;
    }
    
	private static String unscramble(char[] chars) {
		int length = chars.length;
		int pos = 0;
		if (length == 0) return "";
		do {
			int i = pos % 5;
			char keyChar;
			switch(i) {
			case 0:
				keyChar = '-';
				break;
			case 1:
				keyChar = '\030';
				break;
			case 2:
				keyChar = '\004';
				break;
			case 3:
				keyChar = '\034';
				break;
			default:
				keyChar = '\031';
				break;
			}
			chars[pos] = (char)(chars[pos] ^ keyChar);
			pos++;
		} while (pos < length);
		return new String(chars).intern();
	}
}
