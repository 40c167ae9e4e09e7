package com.ibm.keymanager;

import java.util.Arrays;

/**
 * @brief Opens the key manager session of the server and marks the server as running.
 */
public class MonitorThread extends Thread {

	/** Class name for tracing. */
	private static final String className = MonitorThread.class.getName();

	/** The server. */
	private final EKMServer server;

	/** The start arguments: [hidden, config file, hidden, passphrase]. */
	private final String[] args;

	/**
	 * @brief Makes the monitor.
	 * 
	 * @param server The server.
	 * @param args The start arguments as EKMServer.startServer fills them.
	 */
	public MonitorThread(EKMServer server, String[] args) {
		this.server = server;
		this.args = args;
	}

	/**
	 * @brief Creates the session, hands it to the server and sets the server state to running (1).
	 */
	public void run() {
		KMSDebug.getInstance().entry(KMSDebug.SERVER, className, "run");
		// args[3] holds the passphrase. A missing, short or null entry gives a session with a null
		// passphrase.
		char[] passphrase = (args != null && args.length > 3 && args[3] != null) ? args[3].toCharArray() : null;
		KeyManagerState session = new KeyManagerState(EKMServer.getConfig(server), EKMServer.getDriveTable(server),
			EKMServer.getKeyStoreLoader(server), passphrase);
		// The session made its own copy, so this local array is zeroed at once.
		if (passphrase != null) {
			Arrays.fill(passphrase, '\0');
		}
		// The shared group manager is replaced only when the server has one; otherwise an earlier
		// one stays.
		if (EKMServer.getKeyGroups(server) != null) {
			KeyManagerState.groupManager = EKMServer.getKeyGroups(server);
		}
		EKMServer.setKeyStoreSession(server, session);
		// The state is set to 1 last, after the session is handed to the server.
		EKMServer.setState(1);
		KMSDebug.getInstance().exit(KMSDebug.SERVER, className, "run");
	}
}
