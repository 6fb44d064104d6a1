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

	/**
	 * Downloads the program file, with the terminal answering each request with the next reply,
	 * and checks the download's result.
	 */
	private static List<String> download(boolean result, String program, String... replies) throws Exception {
		try (PtyPair pty = new PtyPair()) {
			File file = File.createTempFile("eft", ".txt");
			file.deleteOnExit();
			Files.write(file.toPath(), program.getBytes());
			SimpleEntry entry = new SimpleEntry();
			entry.addProperty("portName", pty.host);
			entry.addProperty("baudRate", "9600");
			entry.addProperty("eftlfile", file.getPath());
			entry.addProperty("eftpfile", file.getPath());
			entry.addProperty("eftlver", "0001");
			entry.addProperty("eftpver", "0002");
			System.setProperty("javax.comm.ports", pty.host);
			List<String> received = new ArrayList<String>();
			Thread terminal = new Thread(() -> {
				try {
					for (String reply : replies) {
						received.add(exchange(pty, reply));
					}
				} catch (Exception e) {
					received.add(e.toString());
				}
			});
			terminal.start();
			assertEquals(result, new DownloadManager(entry).startEftDownload());
			terminal.join();
			return received;
		}
	}

	@Test(timeout = 30000)
	public void downloadSendsEachBlockOfTheProgramFile() throws Exception {
		assertEquals(Arrays.asList("01.00010002", "02.1234567800.AB\u001c", "02.1234567801.CD\u001c"),
				download(true, "00.AB\n01.CD\n", "02.12345678", "02.12345678", "01."));
	}

	/** 43. asks to skip blocks; the last reply's checksum is 0x02, the STX byte. */
	@Test(timeout = 30000)
	public void skipRequestAndAnyChecksumByteAreHandled() throws Exception {
		assertEquals(Arrays.asList("01.00010002", "02.1234567800.AB\u001c", "44.12345678", "02.1234567800.GH\u001c"),
				download(true, "00.AB\n00.CD\n00.EF\n00.GH\n01.IJ\n", "02.12345678", "43.12345678  00002", "02.12345678", "01.-"));
	}

	/** A program file whose first line does not start with 00. is not sent, and not a success. */
	@Test(timeout = 30000)
	public void invalidProgramFileFailsTheDownload() throws Exception {
		assertEquals(Arrays.asList("01.00010002"), download(false, "99.AB\n", "02.12345678"));
	}
}
