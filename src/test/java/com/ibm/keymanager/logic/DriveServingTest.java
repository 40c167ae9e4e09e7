/*
 * Tests the drive-facing side over real loopback sockets. body builds one request, and pair
 * connects two Transports, so a Logic or ClientHandler answers on one end while the test reads
 * from the other. session builds a KeyManagerState on the shared TestServer config. The tests
 * check the layout of the status answer, that a ClientHandler answers each queued body and stops
 * on shutdown, that a started listener closes a drive connection, and that short or inconsistent
 * input raises KeyManagerException.
 */
package com.ibm.keymanager.logic;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.KeyManagerStarter;
import com.ibm.keymanager.KeyManagerState;
import com.ibm.keymanager.TestServer;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportFlags;
import com.ibm.keymanager.transport.TransportMessage;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * @brief Serving a drive: frames, the drive message body, status answers and the listener.
 */
public class DriveServingTest {

	/**
	 * Both values must come back unchanged in the parsed answer.
	 */
	static final byte[] WWN = {1, 2, 3, 4, 5, 6, 7, 8};
	static final byte[] SERIAL = "DRIVE0000042".getBytes();

	/** A drive request body: key block, a 0x21 0x00 block, serial, 32-byte header, payload. */
	static byte[] body() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(WWN);
		// The 8 WWN bytes plus 4 zeros make a 12-byte key block. Resulting offsets: key block
		// 0..11, 0x21 block 12..23, serial 24..35, header 36..67, payload 68..70, for 71 bytes in
		// all.
		out.writeBytes(new byte[] {0, 0, 0, 0});
		byte[] optional = new byte[12];
		optional[0] = 0x21;
		out.writeBytes(optional);
		out.writeBytes(SERIAL);
		byte[] header = new byte[32];
		header[0] = 0x02;
		// Byte 3 holds the header's own length; malformedInputIsRefused changes it to 31 to get a
		// refusal.
		header[3] = 32;
		header[27] = 7;
		out.writeBytes(header);
		out.writeBytes(new byte[] {9, 9, 9});
		return out.toByteArray();
	}

	/** A connected pair of transports over loopback: [server side, drive side]. */
	static Transport[] pair() throws Exception {
		// The client connects before accept is called, and the backlog of 1 holds that one
		// connection; closing the listener leaves both accepted sockets open.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket drive = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
			return new Transport[] {new Transport(listener.accept(), TransportFlags.DEFAULT_FLAGS),
				new Transport(drive, TransportFlags.DEFAULT_FLAGS)};
		}
	}

	static KeyManagerState session() throws Exception {
		TestServer.setUp();
		// The drive table and state get null for their other services.
		return new KeyManagerState(TestServer.config, DriveTable.getInstance(TestServer.config, null, null), null, null);
	}

	@Test
	public void statusAnswerEchoesTheRequest() throws Exception {
		Transport[] t = pair();
		// The two status bytes -17 and 1 must appear at answer bytes 14 and 15, after 0x21 0xFE.
		new Logic(t[0], session()).statusMessage(body(), (byte) -17, (byte) 1);
		TransportMessage answer = t[1].receive();
		byte[] response = answer.getMessageBody();

		MessageParser parsed = new MessageParser(response);
		assertArrayEquals(WWN, parsed.getKeyBlock().getWWName());
		assertArrayEquals(SERIAL, parsed.getKeyBlock().getDriveName());
		assertArrayEquals(new byte[] {0x21, (byte) 0xFE, -17, 1}, Arrays.copyOfRange(response, 12, 16));
		// In the answer the header starts at 28: 16 bytes of leading blocks, then the 12-byte
		// serial.
		ParsedMessage header = new ParsedMessage(response, 16 + 12);
		// The request header had type 0x02 and byte 27 set to 7; the answer carries type 0x70,
		// version 5 and 8 in checksum byte 3.
		assertEquals(0x70, header.getTypeCode());
		assertEquals(5, header.getVersion());
		assertEquals(8, header.getChecksum()[3]);
		// The 3 payload bytes end the answer.
		assertArrayEquals(new byte[] {9, 9, 9}, Arrays.copyOfRange(response, response.length - 3, response.length));
	}

	@Test
	public void clientHandlerAnswersEachQueuedRequest() throws Exception {
		Transport[] t = pair();
		Logic logic = new Logic(t[0], session());
		ClientHandler handler = new ClientHandler(t[0], session(), logic);
		handler.start();
		// The queue is shared with the running handler thread, so both bodies are added while
		// holding its monitor.
		synchronized (handler.getMessageQueue()) {
			handler.getMessageQueue().addLast(body());
			handler.getMessageQueue().addLast(body());
		}
		for (int i = 0; i < 2; i++) {
			byte[] response = t[1].receive().getMessageBody();
			// Requests that go through the handler are answered with status bytes 0 0.
			assertArrayEquals(new byte[] {0x21, (byte) 0xFE, 0, 0}, Arrays.copyOfRange(response, 12, 16));
		}
		handler.shutdown();
		// The 5-second bound turns a handler that ignores shutdown into a failed assert instead of
		// a hung test.
		handler.join(5000);
		assertFalse(handler.isAlive());
	}

	@Test
	public void listenerServesADriveUntilTheHiddenCharsetStopsIt() throws Exception {
		int port;
		// A probe socket finds a free port and is closed at once, so the listener can bind that
		// port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		KeyManagerState session = session();
		// This changes the shared config, so later users of drive.port see this port.
		TestServer.config.add("drive.port", String.valueOf(port));
		KeyManagerStarter.create(session, "drives").start(InetAddress.getLoopbackAddress(), session, TransportFlags.DEFAULT_FLAGS);
		Transport drive = new Transport(new Socket(InetAddress.getLoopbackAddress(), port), TransportFlags.DEFAULT_FLAGS);
		drive.send(new TransportMessage(new MessageHeader((byte) 1, (short) 1, (short) 0), body()));
		// Logic names the drive with a hidden (empty) charset and closes the connection
		assertThrows(KeyManagerException.class, drive::receive);
	}

	@Test
	public void malformedInputIsRefused() throws Exception {
		// 20 bytes stop inside the 0x21 block, before any serial or header.
		assertThrows(KeyManagerException.class, () -> new MessageParser(Arrays.copyOf(body(), 20)));
		// Bytes 36..59 are the first 24 bytes of the 32-byte header.
		byte[] shortHeader = Arrays.copyOfRange(body(), 36, 60);
		assertThrows(KeyManagerException.class, () -> new ParsedMessage(shortHeader, 0));
		byte[] badLength = body();
		badLength[36 + 3] = 31;
		assertThrows(KeyManagerException.class, () -> new ParsedMessage(badLength, 36));
		Transport[] t = pair();
		t[1].close();
		// Once the drive end is closed, receive on the server end throws KeyManagerException.
		assertThrows(KeyManagerException.class, t[0]::receive);
		assertEquals(150, new KeyManagerException(150).getMajor());
	}
}
