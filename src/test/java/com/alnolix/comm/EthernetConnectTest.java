/*
 * Tests EthernetConnect against a local ServerSocket acting as the terminal. A reply sent in
 * pieces must come back whole. A silent peer gives a timeout that keeps the connection up. A peer
 * that closes leaves the connection down, reports one status change, and is replaced by a new
 * connection on the next NetManager lookup.
 */
package com.alnolix.comm;

import static org.junit.Assert.*;

import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.JposException;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

public class EthernetConnectTest {

	private final ServerSocket server;
	private final MessageHandlerClient client = status -> { };

	public EthernetConnectTest() throws Exception {
		// Port 0 lets the system pick a free port. connect() and tearDown reach it through
		// getLocalPort.
		server = new ServerSocket(0);
	}

	@After
	public void tearDown() throws Exception {
		// The connection is removed from NetManager after each test, so each test starts without a
		// connection left over from another test.
		NetManager.removeEthernetConnect("127.0.0.1", server.getLocalPort(), client, true, Logger.getRootLogger());
		server.close();
	}

	private EthernetConnect connect() throws Exception {
		return (EthernetConnect) NetManager.getEthernetConnect("127.0.0.1", server.getLocalPort(), client);
	}

	/** The peer reads the request, then writes the long-form reply in two pieces. */
	@Test
	public void requestGetsWholeReplyOverTcp() throws Exception {
		byte[] request = { 5, 5, 0x71, 0x62, 0x13 };
		// The reply's length, 8, is in its second and third bytes, and the 3+5 split cuts just
		// after them.
		byte[] reply = { 0, 0, 8, 0, 0x71, 0, 0x62, 0x1B };
		byte[] received = new byte[5];
		Thread peer = new Thread(() -> {
			try (Socket s = server.accept()) {
				new DataInputStream(s.getInputStream()).readFully(received);
				OutputStream out = s.getOutputStream();
				out.write(reply, 0, 3);
				out.flush();
				Thread.sleep(100);
				out.write(reply, 3, 5);
				// The peer keeps the socket open for a while after sending the last piece, while
				// the client reads it.
				Thread.sleep(500);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		peer.start();
		EthernetConnect connection = connect();
		connection.setTimeOut(2000);
		assertArrayEquals(reply, connection.sendEMsg(request, request.length, true));
		assertArrayEquals(request, received);
		peer.join();
	}

	@Test
	public void silentPeerTimesOutAndLostPeerIsReported() throws Exception {
		EthernetConnect connection = connect();
		Socket peer = server.accept();
		List<Integer> states = new ArrayList<Integer>();
		connection.addDeviceStatusListener((DeviceStatusEvent e) -> states.add(e.getStatus()));
		connection.setTimeOut(200);
		try {
			connection.sendEMsg(new byte[] { 5, 4, 0x42, 0x43 }, 4, true);
			fail();
		} catch (JposException e) {
			// The timeout comes as a JposException with code 111, whose original exception is the
			// SocketTimeoutException. The next assertion shows it leaves the connection up.
			assertEquals(111, e.getErrorCode());
			assertTrue(e.getOrigException() instanceof SocketTimeoutException);
		}
		assertTrue(connection.isEConnected());
		InputStream in = peer.getInputStream();
		// The peer reads the request sent above before it closes its end.
		in.read(new byte[4]);
		peer.close();
		// Two sends are made after the peer closes. Both throw SocketException and leave the
		// connection marked down, yet the listener records status 2003 only once.
		for (int i = 0; i < 2; i++) {
			try {
				connection.sendEMsg(new byte[] { 5, 4, 0x42, 0x43 }, 4, true);
				fail();
			} catch (SocketException e) {
				assertFalse(connection.isEConnected());
			}
		}
		assertEquals(Arrays.asList(2003), states);
		// once the terminal is back, the client's next lookup closes the lost connection and connects again
		EthernetConnect again = connect();
		assertNotSame(connection, again);
		assertTrue(again.isEConnected());
		// The private m_Socket is read by reflection to check that the socket of the old
		// connection was closed.
		Field socket = EthernetConnect.class.getDeclaredField("m_Socket");
		socket.setAccessible(true);
		assertTrue("the lost connection was left open", ((Socket) socket.get(connection)).isClosed());
		// Accepts the new connection's server side and closes it.
		server.accept().close();
	}
}
