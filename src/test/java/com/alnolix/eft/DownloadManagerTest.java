package com.alnolix.eft;

import static org.junit.Assert.*;

import com.alnolix.comm.PtyPair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.config.simple.SimpleEntry;

import org.junit.Test;

public class DownloadManagerTest {

	/** Reads STX message ETX LRC from the program and answers ACK, then STX reply ETX LRC. */
	private static String exchange(PtyPair pty, String reply) throws Exception {
		while (pty.read(1)[0] != 2) {
		}
		StringBuilder msg = new StringBuilder();
		byte lrc = 3;
		for (byte b = pty.read(1)[0]; b != 3; b = pty.read(1)[0]) {
			msg.append((char) b);
			lrc ^= b;
		}
		if (pty.read(1)[0] != lrc) {
			msg.append(" bad LRC");
		}
		pty.out.write(6);
		byte[] packet = ("\u0002" + reply + "\u0003 ").getBytes();
		packet[packet.length - 1] = 3;
		for (int i = 1; i < packet.length - 1; i++) {
			packet[packet.length - 1] ^= packet[i];
		}
		pty.out.write(packet);
		return msg.toString();
	}

	@Test(timeout = 30000)
	public void downloadSendsEachBlockOfTheProgramFile() throws Exception {
		try (PtyPair pty = new PtyPair()) {
			File program = File.createTempFile("eft", ".txt");
			program.deleteOnExit();
			Files.write(program.toPath(), "00.AB\n01.CD\n".getBytes());
			SimpleEntry entry = new SimpleEntry();
			entry.addProperty("portName", pty.host);
			entry.addProperty("baudRate", "9600");
			entry.addProperty("eftlfile", program.getPath());
			entry.addProperty("eftpfile", program.getPath());
			entry.addProperty("eftlver", "0001");
			entry.addProperty("eftpver", "0002");
			System.setProperty("javax.comm.ports", pty.host);
			List<String> received = new ArrayList<String>();
			Thread terminal = new Thread(() -> {
				try {
					received.add(exchange(pty, "02.12345678"));
					received.add(exchange(pty, "02.12345678"));
					received.add(exchange(pty, "01."));
				} catch (Exception e) {
					received.add(e.toString());
				}
			});
			terminal.start();
			assertTrue(new DownloadManager(entry).startEftDownload());
			terminal.join();
			assertEquals(Arrays.asList("01.00010002", "02.1234567800.AB\u001c", "02.1234567801.CD\u001c"), received);
		}
	}
}
