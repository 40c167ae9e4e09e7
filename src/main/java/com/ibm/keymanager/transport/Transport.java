package com.ibm.keymanager.transport;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * @brief Sends and receives transport frames over one drive connection.
 */
public class Transport {

	private static final String CLASS_NAME = Transport.class.getName();

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final KMSDebug debug = KMSDebug.getInstance();

	/**
	 * @brief Wraps a connected socket.
	 * @param socket the connection
	 * @param flags the TransportFlags bits
	 * @throws IOException when the socket cannot be set up
	 */
	public Transport(Socket socket, short flags) throws IOException {
		debug.entry(KMSDebug.TRANSPORT, CLASS_NAME, "Transport");
		this.socket = socket;
		// Only the NO_DELAY bit is tested; any other bits in flags are ignored. No-delay makes
		// small frames go out at once instead of waiting to be merged with later data.
		if ((flags & TransportFlags.NO_DELAY) != 0) {
			socket.setTcpNoDelay(true);
		}
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// Both streams are buffered. receive reads the header field by field, and the buffer
		// avoids a socket read per field. send must therefore flush.
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		debug.exit(KMSDebug.TRANSPORT, CLASS_NAME, "Transport");
	}

	/**
	 * @brief Reads one whole frame.
	 * @return the message read
	 * @throws KeyManagerException at the end of the stream or on a bad length
	 * @throws IOException when reading fails
	 */
	public TransportMessage receive() throws KeyManagerException, IOException {
		debug.entry(KMSDebug.TRANSPORT, CLASS_NAME, "receive");
		// The version is one unsigned byte (0-255). -1 means the peer closed between frames, which
		// is reported as a KeyManagerException rather than an EOFException.
		int version = in.read();
		if (version < 0) {
			throw new KeyManagerException("end of stream from " + getInetAddress());
		}
		TransportMessage message;
		try {
			short type = in.readShort();
			short flags = in.readShort();
			int length = in.readInt();
			// A length with the top bit set reads as negative and would make the array allocation
			// throw, so it is refused first.
			if (length < 0) {
				throw new KeyManagerException("bad frame body length " + length);
			}
			byte[] body = new byte[length];
			// Blocks until the whole body has arrived. A stream that ends early raises
			// EOFException, which is mapped below.
			in.readFully(body);
			message = new TransportMessage(new MessageHeader((byte)version, type, flags), body);
			debug.trace(KMSDebug.TRANSPORT, CLASS_NAME, "receive",
				"frame type " + type + ", body " + length + " bytes");
		} catch (EOFException e) {
			// An end of stream after the version byte means the frame was cut short.
			throw new KeyManagerException("end of stream inside a frame", e);
		}
		debug.exit(KMSDebug.TRANSPORT, CLASS_NAME, "receive");
		return message;
	}

	/**
	 * @brief Writes one whole frame.
	 * @param message the message to send
	 * @throws IOException when writing fails
	 */
	public synchronized void send(TransportMessage message) throws IOException {
		debug.entry(KMSDebug.TRANSPORT, CLASS_NAME, "send");
		// The method is synchronized so frames from several threads never interleave. getMessage
		// builds the whole frame first, so it goes out in one write. receive is not synchronized.
		out.write(message.getMessage());
		// Without the flush the frame could stay in the output buffer.
		out.flush();
		debug.exit(KMSDebug.TRANSPORT, CLASS_NAME, "send");
	}

	/**
	 * @brief Closes the connection.
	 * @throws IOException when closing fails
	 */
	public void close() throws IOException {
		debug.trace(KMSDebug.TRANSPORT, CLASS_NAME, "close",
			"closing " + getInetAddress() + ":" + getPort());
		// Closing the socket also closes both streams, so a receive blocked on another thread ends
		// with an exception.
		socket.close();
	}

	/**
	 * @brief Returns the address of the other end.
	 */
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	/**
	 * @brief Returns the port of the other end.
	 */
	public int getPort() {
		return socket.getPort();
	}
}
