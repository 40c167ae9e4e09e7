// Stand-in for com.ibm.jsse2.IBMJSSEProvider2 (an outside JSSE security provider).
// A small stand-in written for this project: a plain named provider that registers no service.
package com.ibm.jsse2;

import java.security.Provider;

/**
 * @brief A plain security provider named "IBMJSSE2"; it registers no service.
 */
public class IBMJSSEProvider2 extends Provider {

	/**
	 * @brief Creates the provider.
	 */
	public IBMJSSEProvider2() {
		// Unlike the real provider, this one registers no services.
		super("IBMJSSE2", "1.0", "IBMJSSE2 stand-in provider (no services)");
	}
}
