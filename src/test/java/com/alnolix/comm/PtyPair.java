package com.alnolix.comm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Two joined pseudo-terminals made by socat: the program opens host, the test plays the terminal
 * on peer.
 */
public class PtyPair implements AutoCloseable {

	public final String host;
	public final InputStream in;
	public final OutputStream out;
	private final Process socat;

	public PtyPair() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		host = dir + "/host";
		String peer = dir + "/peer";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + peer)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 250 && !(new File(host).exists() && new File(peer).exists()); i++) {
			Thread.sleep(20);
		}
		in = new FileInputStream(peer);
		out = new FileOutputStream(peer);
	}

	/** Reads exactly n bytes sent by the program. */
	public byte[] read(int n) throws Exception {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}

	public void close() throws Exception {
		in.close();
		out.close();
		socat.destroy();
		socat.waitFor();
	}
}
