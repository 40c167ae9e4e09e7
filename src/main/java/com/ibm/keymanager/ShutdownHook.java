package com.ibm.keymanager;

/**
 * @brief JVM shutdown hook: stops the server when it is still running.
 */
public class ShutdownHook extends Thread {

	/** Class name for tracing. */
	private static final String className = ShutdownHook.class.getName();

	/** The server. */
	private final EKMServer server;

	/** Lock held while stopping. */
	private final Object lock;

	/**
	 * @brief Makes the hook.
	 * 
	 * @param server The server to stop.
	 * @param lock The lock to hold while stopping.
	 */
	public ShutdownHook(EKMServer server, Object lock) {
		this.server = server;
		this.lock = lock;
	}

	/**
	 * @brief Stops the server if its state is running (1).
	 */
	public void run() {
		KMSDebug.getInstance().entry(KMSDebug.SERVER, className, "run");
		// Holding the shared lock keeps the state check and the shutdown together against other
		// code that uses the same lock.
		synchronized (lock) {
			// Only state 1 (running) is stopped; any other state leaves the server as it is.
			if (server.getState() == 1) {
				server.shutdown();
			}
		}
		KMSDebug.getInstance().exit(KMSDebug.SERVER, className, "run");
	}
}
