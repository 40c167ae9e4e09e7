package com.ibm.keymanager.util;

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
public class SecureAndSmudgePWs$PasswordMask extends Thread {
  private volatile boolean  done, mask;
  // the enclosing instance
  private final SecureAndSmudgePWs owner;

  public SecureAndSmudgePWs$PasswordMask(SecureAndSmudgePWs passPWs) {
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
          Thread.currentThread().sleep(1);
        }
        // do nothing
        catch (java.lang.InterruptedException e) {
        }
      }
    }
  }

  public void setDone (boolean var) {
    done = var;
  }

  public void setMask (boolean var) {
    mask = var;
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
      switch (i % 5) {
        case 0: key = 6; break;
        case 1: key = 34; break;
        case 2: key = 101; break;
        case 3: key = 33; break;
        default: key = 103; break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
