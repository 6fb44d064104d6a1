package com.alnolix.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import jpos.JposException;
import jpos.config.simple.SimpleEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MessageHandler_I6kTest {

	private ServerSocket m_Server;
	private volatile String m_sModel; // the model the peer reports in its 0x0C reply

	@Before
	public void startPeer() throws IOException {
		m_Server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread peer = new Thread(this::serve);
		peer.setDaemon(true);
		peer.start();
	}

	@After
	public void stopPeer() throws IOException {
		m_Server.close();
	}

	/** Answers each request 05 LL CC data LRC with one write of 00 LL CC SS data LRC. */
	private void serve() {
		try (Socket socket = m_Server.accept()) {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] request = new byte[2];
				in.readFully(request);
				request = Arrays.copyOf(request, request[1]);
				in.readFully(request, 2, request.length - 2);
				byte status = 0;
				String data = "";
				switch (request[2]) {
				case 0x71: // ping: the status echoes the data byte
					status = request[3];
					break;
				case 0x08: // device info, ending with a NUL
					data = "APP VERS=3.10\0";
					break;
				case 0x0C: // the model sits at reply bytes 12 to 15
					data = "TERMINAL" + m_sModel;
					break;
				case 0x2F: // no code MAC
					data = "\0";
					break;
				}
				byte[] reply = new byte[4 + data.length()];
				reply[1] = (byte) (reply.length + 1);
				reply[2] = request[2];
				reply[3] = status;
				System.arraycopy(data.getBytes(), 0, reply, 4, data.length());
				socket.getOutputStream().write(UIAMessageMapperTest.withLRC(reply));
			}
		} catch (IOException e) {
			// the handler or the test closed the connection
		}
	}

	private MessageHandler_I6k handler() throws JposException {
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("productName", "Ingenico i6xx0");
		entry.addProperty("productDescription", "Ingenico 6770 PIN pad");
		entry.addProperty("deviceBus", "Ethernet");
		entry.addProperty("ipaddress", "127.0.0.1");
		entry.addProperty("port", m_Server.getLocalPort());
		return new MessageHandler_I6k(state -> { }, entry);
	}

	@Test
	public void openReadsTheModelFromTheTerminal() throws JposException {
		m_sModel = "6770";
		MessageHandler_I6k handler = handler();
		handler.open();
		assertEquals(6770, handler.getTerminalModel());
		assertEquals(310, handler.getAppVer());
		handler.close();
	}

	@Test
	public void openFailsWhenTheTerminalIsAnotherModel() throws JposException {
		m_sModel = "6550";
		try {
			handler().open();
			fail("a 6550 opened as the configured 6770");
		} catch (JposException e) {
			assertEquals(111, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("does not match terminalModel"));
		}
	}
}
