/*
 * Tests DeviceStream over a serial line made with a PtyPair. The host side is opened as the port,
 * and a thread drives the other side as the terminal. The tests check that sendMsg returns a reply
 * only after all its bytes have arrived, however the reply is split. They also check that a
 * missing port or a terminal that never answers ends in a CommException with the expected cause.
 */
package com.alnolix.comm;

import static org.junit.Assert.*;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.Arrays;

import javax.comm.NoSuchPortException;

import org.junit.Test;

public class DeviceStreamTest {

	/**
	 * A client that ignores every status. The same client is passed to addRS232Parms and to
	 * sendMsg.
	 */
	private final MessageHandlerClient client = status -> { };
	private final DeviceStream stream = new DeviceStream("SerialPort", client);

	private byte[] send(String sPortName, byte[] request) throws CommException {
		// The port settings are registered for the client just before each send.
		CommManager.addRS232Parms(client, new CommParameters(sPortName, 9600, 8, 1, 0, 500));
		return stream.sendMsg(client, request, request.length);
	}

	/** The terminal answers the ping with a reply written in two pieces. */
	@Test(timeout = 20000)
	public void requestGetsWholeReplyOverSerialLine() throws Exception {
		try (PtyPair pty = new PtyPair()) {
			byte[] request = { 5, 5, 0x71, 0x62, 0x13 };
			// In both messages the second byte equals the message length: 5 for the request and 6
			// for the reply.
			byte[] reply = { 0, 6, 0x71, 0, 0x62, 0x15 };
			Thread terminal = new Thread(() -> {
				try {
					if (Arrays.equals(request, pty.read(5))) {
						pty.out.write(reply, 0, 3);
						// The 100 ms pause makes the two halves of the reply likely to arrive as
						// separate reads on the host side.
						Thread.sleep(100);
						pty.out.write(reply, 3, 3);
					}
				} catch (Exception e) {
				}
			});
			terminal.start();
			assertArrayEquals(reply, send(pty.host, request));
			stream.closeConnection(true);
		}
	}

	/** A reply whose first piece is its first byte alone is whole; one cut short fails. */
	@Test(timeout = 20000)
	public void replyIsReadWhateverItsPiecesAndOnlyWhenWhole() throws Exception {
		try (PtyPair pty = new PtyPair()) {
			byte[] request = { 5, 5, 0x71, 0x62, 0x13 };
			byte[] reply = { 0, 6, 0x71, 0, 0x62, 0x15 };
			Thread terminal = new Thread(() -> {
				try {
					pty.read(5);
					// Here the first piece is the single first byte, and the other five bytes
					// follow after a pause.
					pty.out.write(reply, 0, 1);
					Thread.sleep(100);
					pty.out.write(reply, 1, 5);
					// The second request gets only the first 3 of the 6 bytes. The read must wait
					// for the rest and time out instead of returning a short reply.
					pty.read(5);
					pty.out.write(reply, 0, 3);
				} catch (Exception e) {
				}
			});
			terminal.start();
			CommManager.addRS232Parms(client, new CommParameters(pty.host, 9600, 8, 1, 0, 1000));
			assertArrayEquals(reply, stream.sendMsg(client, request, request.length));
			try {
				stream.sendMsg(client, request, request.length);
				fail("half a reply was taken as whole");
			} catch (CommException e) {
				// The timeout is reported as the cause of the CommException, not as its own
				// message.
				assertEquals("Timeout On Read Data", e.getCause().getMessage());
			}
			stream.closeConnection(true);
		}
	}

	@Test(timeout = 20000)
	public void missingPortAndSilentTerminalFail() throws Exception {
		try {
			send("/nonexistent/tty", new byte[] { 5, 4, 0x42, 0x43 });
			fail();
		} catch (CommException e) {
			// A port name that does not exist fails when the port is opened, and the port lookup's
			// NoSuchPortException is kept as the cause.
			assertTrue(e.getCause() instanceof NoSuchPortException);
		}
		try (PtyPair pty = new PtyPair()) {
			DeviceStream silent = new DeviceStream("SerialPort", client);
			CommManager.addRS232Parms(client, new CommParameters(pty.host, 9600, 8, 1, 0, 300));
			try {
				silent.sendMsg(client, new byte[] { 5, 4, 0x42, 0x43 }, 4);
				fail();
			} catch (CommException e) {
				// The outer message names the failed receive, and the cause gives the timeout.
				assertEquals("Could not receive message from device", e.getMessage());
				assertEquals("Timeout On Read Data", e.getCause().getMessage());
			}
			silent.closeConnection(true);
		}
	}
}
