package com.ibm.keymanager.transport;

/**
 * @brief The option flags of a drive connection (a bit set).
 */
public final class TransportFlags {

	/** Turns on TCP no-delay on the socket. */
	public static final short NO_DELAY = 1;

	/** The flags the server uses for drive connections. */
	public static final short DEFAULT_FLAGS = NO_DELAY;
}
