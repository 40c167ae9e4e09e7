package com.ibm.keymanager;

import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.transport.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * @brief Listens for drive connections and starts a Logic for each one.
 */
public class KeyManagerStarter extends Thread {

	private static final String CLASS_NAME = KeyManagerStarter.class.getName();
	private static final String PORT_KEY = "drive.port";
	/**
	 * Queue length for connections not yet accepted, passed straight to ServerSocket.
	 */
	private static final int BACKLOG = 50;

	private KeyManagerState session;
	private ServerSocket serverSocket;
	/**
	 * TransportFlags given to every Transport this listener makes.
	 */
	private short flags;

	private KeyManagerStarter(KeyManagerState session) {
		this.session = session;
	}

	/**
	 * @brief Creates the listener thread.
	 * @param session the server session
	 * @param name the thread's name
	 * @return the listener, not yet started
	 */
	public static KeyManagerStarter create(KeyManagerState session, String name) {
		// The session passed here is replaced by the one given to start, which is the one the
		// Logic threads get.
		KeyManagerStarter starter = new KeyManagerStarter(session);
		if (name != null) {
			starter.setName(name);
		}
		return starter;
	}

	/**
	 * @brief Opens the drive port and starts listening as a daemon thread.
	 * @param bindAddress the local address to listen on; null means all local addresses
	 * @param session the server session
	 * @param flags the TransportFlags of the drive connections
	 * @throws KeyManagerException when the port setting is missing or wrong, or the port cannot be opened
	 */
	public void start(InetAddress bindAddress, KeyManagerState session, short flags) throws KeyManagerException {
		KMSDebug debug = KMSDebug.getInstance();
		debug.entry(KMSDebug.SERVER, CLASS_NAME, "start");
		Hashtable properties = session.getProperties();
		Object setting = (properties == null) ? null : properties.get(PORT_KEY);
		if (setting == null) {
			throw new KeyManagerException("missing setting " + PORT_KEY);
		}
		int port;
		try {
			// The setting is read as text and trimmed, so " 3801 " parses. A number outside
			// 0..65535 passes here and fails below as IllegalArgumentException.
			port = Integer.parseInt(setting.toString().trim());
		} catch (NumberFormatException e) {
			throw new KeyManagerException("setting " + PORT_KEY + " is not a number: " + setting, e);
		}
		try {
			// Port 0 takes any free port, and a null bindAddress listens on every local address.
			serverSocket = new ServerSocket(port, BACKLOG, bindAddress);
		} catch (IOException | IllegalArgumentException e) {
			throw new KeyManagerException("cannot listen on port " + port, e);
		}
		this.session = session;
		this.flags = flags;
		debug.trace(KMSDebug.SERVER, CLASS_NAME, "start", "listening on " + serverSocket.getLocalSocketAddress());
		// Daemon, so this listener does not keep the JVM running once the other threads end.
		setDaemon(true);
		// The no-argument Thread.start(), not this overload, so run() begins in a new thread.
		start();
		debug.exit(KMSDebug.SERVER, CLASS_NAME, "start");
	}

	/**
	 * @brief Accepts drive connections until the socket closes.
	 */
	public void run() {
		KMSDebug debug = KMSDebug.getInstance();
		debug.entry(KMSDebug.SERVER, CLASS_NAME, "run");
		// The loop ends only when the socket is closed from elsewhere; an accept failure on an
		// open socket is traced and accept is tried again.
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				debug.trace(KMSDebug.SERVER, CLASS_NAME, "run", e);
				continue;
			}
			debug.trace(KMSDebug.SERVER, CLASS_NAME, "run",
				"connection from " + socket.getInetAddress() + ":" + socket.getPort());
			try {
				// Each connection gets its own Logic thread. If making the Transport or Logic
				// throws, nothing else owns the socket, so it is closed here.
				new Logic(new Transport(socket, flags), session).start();
			} catch (IOException e) {
				debug.trace(KMSDebug.SERVER, CLASS_NAME, "run", e);
				try {
					socket.close();
				} catch (IOException closeFailure) {
					debug.trace(KMSDebug.SERVER, CLASS_NAME, "run", closeFailure);
				}
			}
		}
		debug.exit(KMSDebug.SERVER, CLASS_NAME, "run");
	}
}
