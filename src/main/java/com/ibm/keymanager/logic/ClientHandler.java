package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerState;
import com.ibm.keymanager.transport.Transport;

import java.util.LinkedList;

/**
 * @brief Answers the queued requests of one drive.
 */
public class ClientHandler extends Thread {

	private static final String CLASS_NAME = ClientHandler.class.getName();
	private static final long POLL_MS = 10;

	/**
	 * The queue is shared with Logic. Every access must synchronize on the queue itself, as run
	 * does.
	 */
	private final LinkedList queue = new LinkedList();
	private final Transport trans;
	private final Logic logic;
	private volatile boolean running = true;

	/**
	 * @brief Creates the handler of one drive.
	 * @param trans the drive's connection
	 * @param session the server session (the answers are built by logic)
	 * @param logic the Logic serving the connection
	 */
	public ClientHandler(Transport trans, KeyManagerState session, Logic logic) {
		this.trans = trans;
		this.logic = logic;
	}

	/**
	 * @brief Returns the queue Logic adds the request bodies to.
	 */
	public LinkedList getMessageQueue() {
		return queue;
	}

	/**
	 * @brief Stops the loop.
	 */
	public void shutdown() {
		running = false;
	}

	/**
	 * @brief Answers each queued request until shut down.
	 */
	public void run() {
		KMSDebug debug = KMSDebug.getInstance();
		debug.entry(KMSDebug.LOGIC, CLASS_NAME, "run");
		debug.trace(KMSDebug.LOGIC, CLASS_NAME, "run",
			"serving " + trans.getInetAddress() + ":" + trans.getPort());
		while (running) {
			byte[] body;
			synchronized (queue) {
				// poll returns null on an empty queue instead of throwing.
				body = (byte[])queue.poll();
			}
			if (body != null) {
				logic.statusMessage(body, (byte)0, (byte)0);
				// Queued bodies are answered back to back. The loop sleeps only when the queue is
				// empty.
				continue;
			}
			try {
				// A new body waits up to about 10 ms. A shutdown is noticed within one poll after
				// the current answer.
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				debug.trace(KMSDebug.LOGIC, CLASS_NAME, "run", e);
				// An interrupt ends the loop, just as shutdown does.
				running = false;
			}
		}
		debug.exit(KMSDebug.LOGIC, CLASS_NAME, "run");
	}
}
