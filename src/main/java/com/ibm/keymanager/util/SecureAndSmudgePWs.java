package com.ibm.keymanager.util;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * @brief Keeps the passwords of the config file smudged in memory, asking on the console for empty ones.
 */
public class SecureAndSmudgePWs {

	private static final String CLASS_NAME = SecureAndSmudgePWs.class.getName();

	/** The one instance. */
	private static SecureAndSmudgePWs instance = null;

	/** The passwords: setting name to SmudgedBytes. */
	private Hashtable passwords = new Hashtable();

	/**
	 * Takes every setting whose name ends in "password", in any case, and stores each one smudged.
	 */
	private SecureAndSmudgePWs(String configFile, boolean prompt) throws KeyManagerException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(configFile)) {
			props.load(in);
		} catch (IOException e) {
			throw new KeyManagerException("cannot read config file " + configFile, e);
		}
		Enumeration names = props.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// The match ignores case: "db.Password" and "keystorepassword" both count.
			if (!name.toLowerCase().endsWith("password")) {
				continue;
			}
			// getProperty cannot return null here, because the name came from propertyNames.
			byte[] clear = props.getProperty(name).getBytes(StandardCharsets.UTF_8);
			// A password is asked for only when its value is empty and prompt is true. Otherwise
			// an empty value is stored as it is.
			if (clear.length == 0 && prompt) {
				clear = askPassword(name);
			}
			passwords.put(name, new SmudgedBytes(clear));
			// Zeroes the local clear bytes once they have been handed to SmudgedBytes.
			Arrays.fill(clear, (byte) 0);
		}
	}

	/**
	 * @brief Returns the one instance, reading the passwords of the given config file on first use.
	 * 
	 * @param configFile The config file (java.util.Properties format).
	 * @param prompt Whether to ask on the console for empty passwords.
	 * 
	 * @return The instance.
	 * 
	 * @throws KeyManagerException Missing or unreadable config file.
	 */
	public static synchronized SecureAndSmudgePWs getInstance(String configFile, boolean prompt)
			throws KeyManagerException {
		KMSDebug.getInstance().entry(KMSDebug.CONFIG, CLASS_NAME, "getInstance");
		// The first successful call fixes the instance, and later calls ignore their arguments. If
		// the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new SecureAndSmudgePWs(configFile, prompt);
		}
		KMSDebug.getInstance().exit(KMSDebug.CONFIG, CLASS_NAME, "getInstance");
		return instance;
	}

	/** Reads one password line from the console, masked, as bytes (never a String). */
	private byte[] askPassword(String name) throws KeyManagerException {
		System.out.print("Enter " + name + ": ");
		System.out.flush();
		// The mask thread writes over the console while the password is typed.
		PasswordMask mask = new PasswordMask(this);
		// This must come before start, because setDaemon throws once the thread runs. As a daemon,
		// the thread cannot keep the JVM alive.
		mask.setDaemon(true);
		mask.start();
		mask.setMask(true);
		// The buffer starts at 64 bytes and doubles when full. The old buffer is zeroed before it
		// is dropped, so no stale copy is left in it.
		byte[] line = new byte[64];
		int length = 0;
		try {
			int b;
			// Reads raw bytes up to LF or end of input, so the password never becomes a String.
			while ((b = System.in.read()) != -1 && b != '\n') {
				// Skipping CR lets CRLF line endings work.
				if (b == '\r') {
					continue;
				}
				if (length == line.length) {
					byte[] bigger = Arrays.copyOf(line, length * 2);
					Arrays.fill(line, (byte) 0);
					line = bigger;
				}
				line[length++] = (byte) b;
			}
		} catch (IOException e) {
			throw new KeyManagerException("cannot read the password from the console", e);
		} finally {
			// Runs even when reading fails, so the mask stops and the thread ends either way.
			mask.setMask(false);
			mask.setDone(true);
		}
		// This is an exact-length copy: 5 typed bytes in the 64-byte buffer give a 5-byte result,
		// and then the buffer is zeroed.
		byte[] clear = Arrays.copyOf(line, length);
		Arrays.fill(line, (byte) 0);
		System.out.println();
		return clear;
	}

	/**
	 * Helper class of SecureAndSmudgePWs which runs as a thread and derives
	 * its behavior from the settings of the shared variables <code>done</code>
	 * and <code>mask</code>.
	 *
	 * While <code>mask</code> is <code>true</code>, this thread continuously
	 * writes the mask text (see <code>maskText</code> below) to the screen.
	 *
	 * This thread runs until a caller sets the shared variable
	 * <code>done</code> to <code>true</code>, indicating that no more
	 * password entries are to be expected and that this thread can,
	 * hence, terminate.
	 *
	 * For the recurring writing of the replacement characters, this thread
	 * looks at the value of <code>mask</code>.  If <code>mask</code> is
	 * <code>true</code>, writing continues, otherwise (<code>mask</code>
	 * is <code>false</code>), the writing is suspended.
	 */
	public static class PasswordMask extends Thread {
	  /**
	   * volatile lets this thread see the reader's updates without locking.
	   */
	  private volatile boolean  done, mask;
	  // the enclosing instance
	  private final SecureAndSmudgePWs owner;

	  public PasswordMask(SecureAndSmudgePWs passPWs) {
	    owner = passPWs;
	    done = false;
	    mask = false;
	  }

	  // Just write mask characters to the console in a never-ending loop
	  // but let setMask control if anything is being written.
	  //
	  // Terminates once done is set to true.
	  public void run () {
	    while (!done) {
	      if (mask) {
	        // write the mask text
	        System.out.print(maskText);
	        try {
	          // pause briefly between writes
	          Thread.sleep(1);
	        }
	        // do nothing
	        catch (java.lang.InterruptedException e) {
	        }
	      }
	    }
	  }

	  public void setDone (boolean done) {
	    this.done = done;
	  }

	  public void setMask (boolean mask) {
	    this.mask = mask;
	  }

	  // no clean-up required
	  public void destroy() {
	  }

	  private static String maskText = decode("");

	  // decode an xor encrypted string
	  private static String decode(String text) {
	    char[] chars = text.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
	      int key;
	      // The key repeats every five characters, so index 0 and index 5 use the same key.
	      switch (i % 5) {
	        case 0: key = 6; break;
	        case 1: key = 34; break;
	        case 2: key = 101; break;
	        case 3: key = 33; break;
	        default: key = 103; break;
	      }
	      // XOR with the same key sequence undoes itself, so the same routine both encodes and
	      // decodes.
	      chars[i] ^= key;
	    }
	    return new String(chars).intern();
	  }
	}
}
