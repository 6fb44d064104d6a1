/*
 * A stand-in for the payment terminal, not the device: a plain peer that answers the UIA requests
 * of the services on 127.0.0.1 over TCP (and, through a socat pty bridged to that port, over
 * RS232), so that the project's code can run where no terminal is attached. What a person does at
 * the terminal (swipe, PIN, signature, buttons, keys, survey answers) is typed on standard input
 * or passed to stage(), and comes back in the reply to the next poll. Every request and reply is printed in hex.
 * It uses the JDK only.
 */
package com.alnolix.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests are {@code 05 LL CC data LRC} or {@code 05 00 Llo Lhi CC data LRC}; they are framed by
 * their length alone, whatever their lead byte and LRC. Replies are {@code 00 LL CC SS data LRC},
 * or the long form {@code 00 00 Llo Lhi CC SS data LRC} when the data does not fit, each written in
 * one piece. Data longer than one packet goes out with status 80 ("more follows") and the rest is
 * sent when the host repeats the command or asks with 05. VISA packets ({@code 02 text 03 LRC}) are
 * the program/parameter download; they are acknowledged with 06 and answered the same way.
 */
public class TerminalStandIn {

	private static final int CHUNK = 240;
	private static final byte OK = 0x00, MORE = (byte) 0x80, NO_DATA = (byte) 0xF0, NOT_FOUND = (byte) 0xF6,
			SYSTEM_ERROR = (byte) 0xF8, UNSUPPORTED = (byte) 0xEC;
	/** PIN blocks and MACs are enciphered under this fixed test key (triple DES, K1 K2 K1). */
	private static final byte[] TEST_KEY = hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");

	private static final Map<Integer, String> TELIUM_FORMS = Map.of(
			250, "PINSC250 CLESS480 SWIPE480 LDSC250 SIGSC250 BLANK480272",
			350, "PINSC350 CLESS640 SWIPE640 LDSC350 SIGSC350 BLANK640480",
			480, "BLANK800480",
			1320, "PINPP320 CLESS128 SWIPE128 LDPP320 BLANK12864",
			1350, "PINPP350 CLESS320 SWIPE320 LDPP350 BLANK320240");

	private static final String HELP = String.join("\n",
			"swipe %T1?;T2?;T3?      swipe a card with these tracks (each between its sentinels; leave one out for an empty track)",
			"pin [digits]            enter a PIN (1234 if none), DUKPT or M/S as the last PIN request asked",
			"sign x,y x,y - x,y ...  sign these points ('-' lifts the pen) and press OK (button 1); while the host polls 0x88, only the points, there",
			"button N                press form button N (59 is the cancel key)",
			"keys TEXT               key in TEXT and press enter",
			"survey Q,B Q,B ...      answer survey question Q with button B (read by the next 0x13)",
			"status CC SS            the next reply to command CC (hex) carries status SS (hex)",
			"set NAME=value          set a terminal variable (EFT_VERS holds the downloaded program+parameter versions)",
			"help                    this list",
			"quit                    stop");

	private final String m_sFamily;
	private final int m_nModel;
	private final boolean m_bKeyExchange;
	private final String m_sSerial;
	private final Map<String, String> m_Variables = new HashMap<String, String>();
	/** What a person has done, by the command whose poll returns it. */
	private final Map<Integer, Deque<byte[]>> m_Staged = new HashMap<Integer, Deque<byte[]>>();
	private final Map<Integer, Byte> m_Refusals = new HashMap<Integer, Byte>();
	/** The data of the last request of each command. */
	private final Map<Integer, byte[]> m_Requests = new HashMap<Integer, byte[]>();
	private final List<Socket> m_Sockets = new Vector<Socket>();
	private ServerSocket m_Server;

	/** Files stored with 0x91, by upper-case name, and those still being sent. */
	private final Map<String, byte[]> m_Files = new HashMap<String, byte[]>();
	private final Map<String, ByteArrayOutputStream> m_Loading = new HashMap<String, ByteArrayOutputStream>();
	/** et1k: the form numbers stored in flash with 0x11. */
	private final Set<Integer> m_StoredForms = new HashSet<Integer>();
	private byte[] m_Signature;
	private boolean m_bRealTime;	// the host polls 0x88 for the points as they are drawn
	private int m_nTracks = 7;	// the tracks the last 0x41 asked for, 1 2 4
	private final ByteArrayOutputStream m_MacData = new ByteArrayOutputStream();
	private String m_sMacGiven;
	private int m_nCards, m_nPins, m_nSignatures, m_nForms, m_nFiles;
	private String m_sLastError;
	private byte m_LastError;
	private int m_nMoreCommand = -1;
	private boolean m_bMoreNumbered;
	private int m_nMoreNumber;
	private Deque<byte[]> m_More;

	private String m_sPinMode = "DUKPT";
	private String m_sPan = "";
	private int m_nKsnCounter;

	private BigInteger m_DhG, m_DhP, m_DhU;
	private KeyPair m_DhKeys;
	private Cipher m_DhCipher;
	private boolean m_bDhEnabled;
	private String m_sDhSession = "";

	private int m_nEftPhase;	// 0 idle, 1 program blocks, 2 parameter blocks
	private String m_sEftOffered;

	public TerminalStandIn(String family, int model) {
		this(family, model, false);
	}

	public TerminalStandIn(String family, int model, boolean keyExchange) {
		if (!Arrays.asList("i6k", "et1k", "telium").contains(family))
			throw new IllegalArgumentException("family must be i6k, et1k or telium");
		m_sFamily = family;
		m_nModel = model;
		m_bKeyExchange = keyExchange;
		m_sSerial = String.format("%08d", model);
		m_Variables.put("SIG_FORMAT", "0");
		if (family.equals("telium") && TELIUM_FORMS.containsKey(model))	// its own forms, those the telium services show
			for (String form : TELIUM_FORMS.get(model).split(" "))
				m_Files.put(form + ".K3Z", new byte[0]);
	}

	/** Serves 127.0.0.1:port (0 picks a free port) in background threads and returns the port. */
	public int listen(int port) throws IOException {
		m_Server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!m_Server.isClosed()) {
				try {
					Socket socket = m_Server.accept();
					m_Sockets.add(socket);
					Thread serve = new Thread(() -> serve(socket), "standin-" + socket.getPort());
					serve.setDaemon(true);
					serve.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "standin-accept");
		accept.setDaemon(true);
		accept.start();
		return m_Server.getLocalPort();
	}

	public void close() {
		try {
			if (m_Server != null)
				m_Server.close();
			for (Socket socket : m_Sockets.toArray(new Socket[0]))
				socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The data of the last request with this command, or null. */
	public synchronized byte[] lastRequest(int command) {
		return m_Requests.get(command);
	}

	/** Takes one command as typed on standard input; see help. */
	public synchronized void stage(String command) {
		String[] words = command.trim().split("\\s+", 2);
		String arg = words.length > 1 ? words[1].trim() : "";
		switch (words[0].toLowerCase()) {
		case "swipe":	// the tracks are read when the card reply goes out
			swipe(arg);
			stageFor(0x42, text(arg));
			m_nCards++;
			break;
		case "pin":
			stagePin(arg.isEmpty() ? "1234" : arg);
			break;
		case "sign":
			m_nSignatures++;
			if (!m_bRealTime) {
				m_Signature = signature(arg, m_sFamily.equals("et1k"));
				stage("button 1");
				break;
			}
			byte[] points = signature(arg, false);	// four bytes a point, as the real-time decoder reads them
			for (int i = 0; i < points.length; i += CHUNK)
				stageFor(0x88, Arrays.copyOfRange(points, i, Math.min(points.length, i + CHUNK)));
			break;
		case "survey":	// question, button pairs
			ByteArrayOutputStream answers = new ByteArrayOutputStream();
			for (String pair : arg.split("\\s+"))
				for (String n : pair.split(","))
					answers.write(Integer.parseInt(n));
			stageFor(0x13, answers.toByteArray());
			break;
		case "button":
			int n = Integer.parseInt(arg);
			if (m_sFamily.equals("et1k"))
				stageFor(0x12, new byte[] { (byte) n, 1 });
			else
				stageFor(0x16, new byte[] { (byte) n });
			break;
		case "keys":
			stageFor(0x16, arg.getBytes(StandardCharsets.ISO_8859_1));
			break;
		case "status":
			String[] cs = arg.split("\\s+");
			m_Refusals.put(Integer.parseInt(cs[0], 16), (byte) Integer.parseInt(cs[1], 16));
			break;
		case "set":
			int eq = arg.indexOf('=');
			m_Variables.put(arg.substring(0, eq), arg.substring(eq + 1));
			break;
		case "help":
			System.out.println(HELP);
			break;
		case "":
			break;
		default:
			throw new IllegalArgumentException("Unknown command '" + words[0] + "', type help");
		}
	}

	private void stageFor(int command, byte[] data) {
		m_Staged.computeIfAbsent(command, c -> new ArrayDeque<byte[]>()).add(data);
	}

	// ------------------------------------------------------------------ connection

	private void serve(Socket socket) {
		byte[] last = null;
		try {
			socket.setTcpNoDelay(true);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				pending.write(buf, 0, n);
				byte[] b = pending.toByteArray();
				int used = 0, length;
				while ((length = frameLength(b, used)) > 0) {
					byte[] frame = Arrays.copyOfRange(b, used, used + length);
					used += length;
					System.out.println("<- " + hex(frame));
					byte[] reply;
					if (frame[0] == 0x02)
						reply = visa(Arrays.copyOfRange(frame, 1, frame.length - 2));
					else if (frame.length == 1)
						continue;	// ACK or NAK of a download packet
					else if ((frame[frame[1] == 0 ? 4 : 2] & 0xFF) == 0xB4 && last != null)
						reply = last;
					else
						reply = last = answer(frame);
					Thread.sleep(30);	// a serial reader must be waiting before the reply arrives
					System.out.println("-> " + hex(reply));
					out.write(reply);
					out.flush();
				}
				pending.reset();
				pending.write(b, used, b.length - used);
			}
		} catch (IOException | InterruptedException e) {
			// host gone
		} finally {
			m_Sockets.remove(socket);
			synchronized (this) {
				if (m_Sockets.isEmpty()) {	// the host has gone: its session key goes with it
					m_bDhEnabled = false;
					m_nEftPhase = 0;
					m_bRealTime = false;
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** The length of the request starting at off, or 0 while it is not complete. */
	private static int frameLength(byte[] b, int off) {
		int n = b.length - off;
		if (n < 1)
			return 0;
		if (b[off] == 0x02) {
			for (int i = off + 1; i < b.length - 1; i++)
				if (b[i] == 0x03)
					return i + 2 - off;
			return 0;
		}
		if (b[off] == 0x06 || b[off] == 0x15)
			return 1;
		if (n < 2 || (b[off + 1] == 0 && n < 4))
			return 0;
		int length = b[off + 1] & 0xFF;
		if (length == 0)
			length = (b[off + 2] & 0xFF) | (b[off + 3] & 0xFF) << 8;
		if (length < 4)
			return 1;	// not a request: skip the byte
		return n >= length ? length : 0;
	}

	private synchronized byte[] answer(byte[] frame) {
		boolean isLong = frame[1] == 0;
		int command = frame[isLong ? 4 : 2] & 0xFF;
		byte[] data = Arrays.copyOfRange(frame, isLong ? 5 : 3, frame.length - 1);
		m_Requests.put(command, data);
		try {
			return reply(command, data);
		} catch (Exception e) {
			System.out.println("!! " + e);
			return packet(command, SYSTEM_ERROR, null);
		}
	}

	private byte[] reply(int command, byte[] data) throws Exception {
		Byte refusal = m_Refusals.remove(command);
		if (refusal != null) {
			m_LastError = refusal;
			m_sLastError = String.format("Status %02X on command %02X", refusal, command);
			return packet(command, refusal, null);
		}
		if (m_More != null && (command == m_nMoreCommand || command == 0x05))
			return nextChunk(command);
		switch (command) {
		case 0x71:	// turnaround: the parameter comes back in the status position
			return packet(command, data.length > 0 ? data[0] : OK, null);
		case 0x08:
			return packet(command, OK, deviceInfo());
		case 0x0C:	// the model, then the terminal variables held
			StringBuilder ids = new StringBuilder("MODEL_#=" + m_nModel + "\n");
			for (Map.Entry<String, String> variable : m_Variables.entrySet())
				ids.append(variable.getKey()).append('=').append(variable.getValue()).append('\n');
			if (m_bKeyExchange)
				ids.append("DH_ENABLED=" + (m_bDhEnabled ? 1 : 0) + "\nDH_SESSION=" + m_sDhSession + "\n");
			return packet(command, OK, text(ids.toString()));
		case 0x0D:
			return statistics();
		case 0x2F:	// no MAC, no code signing
			return packet(command, OK, new byte[] { 0 });
		case 0x81:
			if (m_sLastError == null)
				return packet(command, NO_DATA, null);
			byte[] error = concat(new byte[] { m_LastError, 0 }, text(m_sLastError));
			m_sLastError = null;
			return packet(command, OK, error);
		case 0x41:	// MSR, contactless and chip readers present: {track code, 01} enables all three, {x, x, readers} those
			// track codes 1 to 7 read tracks 1, 2, 3, 1+2, 2+3, 1+3, all
			m_nTracks = data.length == 2 ? new int[] { 7, 1, 2, 4, 3, 6, 5, 7 }[data[0] & 7] : 7;
			return packet(command, OK, new byte[] { (byte) (data.length > 2 ? data[2] & 7 : 7) });
		case 0x88:	// the host polls for the signature points as they are drawn
			m_bRealTime = true;
			// and takes them as the other polls do
		case 0x42:
		case 0x12:
		case 0x13:
		case 0x16:
		case 0x63:
			Deque<byte[]> staged = m_Staged.get(command);
			byte[] input = staged == null ? null : staged.poll();
			if (input == null)
				return packet(command, NO_DATA, null);
			if (command == 0x42)
				input = swipe(new String(input, StandardCharsets.ISO_8859_1));
			if (command == 0x42 && m_bDhEnabled)
				input = encrypt(input);
			return send(command, input, false);
		case 0x02:
			byte[] signature = m_Signature;
			m_Signature = null;
			return signature == null ? packet(command, NO_DATA, null) : send(command, signature, m_sFamily.equals("et1k"));
		case 0x05:
		case 0x14:
			return packet(command, NO_DATA, null);
		case 0x31:	// the screen cleared: a real-time capture has ended
			m_bRealTime = false;
			return packet(command, OK, null);
		case 0x92:	// form shown: what it holds, read from the stored form file
			int bits = formBits(data);
			if (bits < 0)
				return packet(command, NOT_FOUND, null);
			m_nForms++;
			return packet(command, OK, new byte[] { (byte) bits });
		case 0x93:	// deletes the named file, or with FF all stored files (et1k: 0x25, a number or FF for the stored forms too)
		case 0x25:
			if (data.length == 1 && data[0] == (byte) 0xFF) {
				m_Files.clear();
				m_StoredForms.clear();
			} else if (command == 0x25 && m_sFamily.equals("et1k") && data.length == 1 ? !m_StoredForms.remove(data[0] & 0xFF)
					: m_Files.remove(fileName(data, 0, data.length)) == null)
				return packet(command, NOT_FOUND, null);
			return packet(command, OK, null);
		case 0x11:	// et1k: the form's first frame 04 n, count stores it in flash as form n
			if (m_sFamily.equals("et1k") && data.length == 3 && data[0] == 4)
				m_StoredForms.add(data[1] & 0xFF);
			return packet(command, OK, null);
		case 0x21:	// et1k: 00 n shows stored form n
			if (m_sFamily.equals("et1k") && data.length == 2 && data[0] == 0 && !m_StoredForms.contains(data[1] & 0xFF))
				return packet(command, NOT_FOUND, null);
			return packet(command, OK, null);
		case 0x91:	// file segment: name, FF, data; the segment with no data closes the file
			int sep = indexOf(data, (byte) 0xFF);
			String file = fileName(data, 0, sep);
			ByteArrayOutputStream loading = m_Loading.computeIfAbsent(file, f -> new ByteArrayOutputStream());
			loading.write(data, sep + 1, data.length - sep - 1);
			if (sep == data.length - 1) {
				m_Files.put(file, m_Loading.remove(file).toByteArray());
				m_nFiles++;
			}
			return packet(command, OK, null);
		case 0x94:	// a stored file
			byte[] content = m_Files.get(fileName(data, 0, data.length));
			return content != null ? send(command, content, false) : packet(command, NOT_FOUND, null);
		case 0x95:	// file present: mode, name [, FF, version]
			boolean held = m_Files.containsKey(fileName(data, 1, indexOf(data, (byte) 0xFF)));
			return held ? packet(command, OK, new byte[] { 0 }) : packet(command, NOT_FOUND, null);
		case 0x61:
			if (data.length > 1 && data[0] == 0x38)	// key status: both parts of the key loaded
				return packet(command, OK, new byte[] { 0x38, data[1], 0x33 });
			int off = m_sFamily.equals("et1k") ? 3 : 2;
			if (data.length >= off + 12 && (data[0] == 0x20 || data[0] == 0x10)) {
				m_sPinMode = "M/S";
				m_sPan = new String(data, off, 12, StandardCharsets.ISO_8859_1);
			}
			return packet(command, OK, null);
		case 0x62:
			if (data.length > 1 && (data[0] == 0x70 || data[0] == 0x10)) {
				m_sPinMode = "DUKPT";
				m_sPan = m_sFamily.equals("et1k") ? bcdDigits(data, 1)
						: data.length >= 14 ? new String(data, 2, 12, StandardCharsets.ISO_8859_1) : "";
			}
			return packet(command, OK, null);
		case 0xA5:
			m_sPinMode = "EMV";
			return packet(command, OK, null);
		case 0xA3:	// key present
			m_sPinMode = data.length > 1 && data[1] == 0 ? "M/S" : data.length > 1 && data[1] == 2 ? "RSA" : "DUKPT";
			return packet(command, OK, null);
		case 0xA1:
			for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0)
					m_Variables.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			return packet(command, OK, null);
		case 0xA2:
			String name = new String(data, StandardCharsets.ISO_8859_1).trim();
			String value = variable(name);
			return value == null ? packet(command, NOT_FOUND, null) : packet(command, OK, text(name + "=" + value));
		case 0xA7:
			return m_bKeyExchange ? packet(command, OK, keyExchange(data)) : packet(command, UNSUPPORTED, null);
		case 0x1A:	// i6k: MAC of the message (after key type, slot and two offset bytes) under the test key
			if (!m_sFamily.equals("i6k"))
				return macBlock(command, data);
			return packet(command, OK, text(mac(Arrays.copyOfRange(data, Math.min(4, data.length), data.length))));
		case 0x1B:	// i6k: offset, key, message, FF, MAC: 12 when the MAC is not the message's
			if (!m_sFamily.equals("i6k"))
				return macBlock(command, data);
			int ff = indexOf(data, (byte) 0xFF);
			String given = new String(data, Math.min(ff + 1, data.length), Math.max(0, data.length - ff - 1), StandardCharsets.ISO_8859_1);
			return verified(given.trim().equals(mac(Arrays.copyOfRange(data, Math.min(2, ff), ff))));
		default:	// setters, display, forms, files: done
			return packet(command, OK, null);
		}
	}

	private static int indexOf(byte[] data, byte b) {
		for (int i = 0; i < data.length; i++)
			if (data[i] == b)
				return i;
		return data.length;
	}

	/**
	 * et1k and telium send the message in blocks: the block number, on the first block 0x1A the
	 * key and two offset bytes, 0x1B 01, the key and the eight characters of the MAC, then the
	 * message. The closing block is its number alone; its reply carries the MAC or the verdict.
	 */
	private byte[] macBlock(int command, byte[] data) throws Exception {
		if (data.length > 1) {
			if (data[0] == 0) {
				m_MacData.reset();
				m_sMacGiven = command == 0x1B ? new String(data, 3, Math.min(8, data.length - 3), StandardCharsets.ISO_8859_1).trim() : null;
			}
			int from = Math.min(data.length, data[0] != 0 ? 1 : command == 0x1A ? 4 : 11);
			m_MacData.write(data, from, data.length - from);
			return packet(command, OK, null);
		}
		String mac = mac(m_MacData.toByteArray());
		m_MacData.reset();
		return command == 0x1A ? packet(command, OK, text(mac)) : verified(mac.equals(m_sMacGiven));
	}

	/** The verify reply: 12 when the MAC differs, which the next 0x81 reports. */
	private byte[] verified(boolean ok) {
		if (ok)
			return packet(0x1B, OK, null);
		m_LastError = 0x12;
		m_sLastError = "Mac did not verify";
		return packet(0x1B, (byte) 0x12, null);
	}

	/** Eight hex digits of the message's DES MAC under the test key. */
	private String mac(byte[] message) throws Exception {
		byte[] mac = des(Cipher.ENCRYPT_MODE, "DESede/CBC/NoPadding", Arrays.copyOf(message, Math.max(8, (message.length + 7) / 8 * 8)));
		return hex(Arrays.copyOfRange(mac, mac.length - 8, mac.length - 4)).replace(" ", "");
	}

	/**
	 * The form bits of the stored form the request names: 01 control button, 02 check box,
	 * 04 radio button, 10 signature box; -1 for a form not held.
	 */
	private int formBits(byte[] data) {
		String request = new String(data, StandardCharsets.ISO_8859_1).toUpperCase();
		for (Map.Entry<String, byte[]> form : m_Files.entrySet()) {
			if (!request.contains(form.getKey()))
				continue;
			int bits = 0;
			for (String line : new String(form.getValue(), StandardCharsets.ISO_8859_1).split("\n")) {
				if (line.startsWith("Signature->"))
					bits |= 0x10;
				else if (line.startsWith("Button->"))
					bits |= line.contains("[type:2]") ? 0x02 : line.contains("[type:1]") ? 0x04 : 0x01;
			}
			return bits;
		}
		return -1;
	}

	private static String fileName(byte[] data, int from, int to) {
		return new String(data, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1).trim().toUpperCase();
	}

	/** The reply packet, short form when it fits. */
	private static byte[] packet(int command, byte status, byte[] data) {
		return packet(command, status, data, false);
	}

	private static byte[] packet(int command, byte status, byte[] data, boolean isLong) {
		int n = data == null ? 0 : data.length;
		isLong |= n + 5 > 255;
		byte[] p = new byte[n + (isLong ? 7 : 5)];
		int i = 0;
		p[i++] = 0;
		if (isLong) {
			p[i++] = 0;
			p[i++] = (byte) p.length;
			p[i++] = (byte) (p.length >> 8);
		} else {
			p[i++] = (byte) p.length;
		}
		p[i++] = (byte) command;
		p[i++] = status;
		if (n > 0)
			System.arraycopy(data, 0, p, i, n);
		p[p.length - 1] = lrc(p, p.length - 1);
		return p;
	}

	/** Sends data in packets of CHUNK bytes, each but the last with status 80. */
	private byte[] send(int command, byte[] data, boolean numbered) {
		m_More = new ArrayDeque<byte[]>();
		for (int i = 0; i < data.length; i += CHUNK)
			m_More.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
		m_nMoreCommand = command;
		m_bMoreNumbered = numbered;
		m_nMoreNumber = 0;
		return nextChunk(command);
	}

	private byte[] nextChunk(int command) {
		byte[] chunk = m_More.poll();
		if (chunk == null)
			chunk = new byte[0];
		byte status = m_More.isEmpty() ? OK : MORE;
		if (status == OK)
			m_More = null;
		// the et1k puts a block number before each block of signature data
		if (m_bMoreNumbered)
			chunk = concat(new byte[] { (byte) ++m_nMoreNumber }, chunk);
		return packet(command, status, chunk);
	}

	// ------------------------------------------------------------------ what the terminal holds

	private byte[] deviceInfo() {
		if (m_sFamily.equals("et1k")) {
			// fixed fields: the software version sits at bytes 58 to 73 of the reply
			return text(String.format("%-54s%-16s", "MODEL=" + m_nModel + " SERIAL=" + m_sSerial, "APP VERS=3.10"));
		}
		return text("APP VERS=3.10\nMODEL=" + m_nModel + "\nSERIAL=" + m_sSerial + "\n\0");
	}

	private byte[] statistics() throws Exception {
		if (m_sFamily.equals("telium")) {
			// the text is read from byte 6 on, so it always goes in the long form
			return packet(0x0D, OK, text("DEVICE=" + m_nModel + "\nAPP_VERS=1.41.0\nBUILD=7\nSERIAL=" + m_sSerial + "\n\0"), true);
		}
		// under the session key the serial number goes out as the hash the host compares
		String serial = !m_bDhEnabled ? m_sSerial
				: Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text("/*" + m_sSerial + "*/")));
		// read from byte 6 on, as telium's; a record of 256 bytes, so that the MSR's directIO,
		// which builds the reply again, also puts it in the long form (250 bytes of data or more).
		// Under the key exchange it is longer by what the host takes off when it puts the serial
		// number back in place of the hash.
		byte[] stats = text(String.format("%-" + (255 + serial.length() - m_sSerial.length()) + "s\0", "TERM_SERIAL#=" + serial + "\nMODEL=" + m_nModel + "\nCARDS=" + m_nCards
				+ "\nPINS=" + m_nPins + "\nSIGNATURES=" + m_nSignatures + "\nFORMS=" + m_nForms + "\nFILES=" + m_nFiles + "\n"));
		return packet(0x0D, OK, m_bDhEnabled ? encrypt(stats) : stats, true);
	}

	private String variable(String name) {
		String value = m_Variables.get(name);
		if (value != null || !name.matches("LD\\d+(VERSIZE|HORSIZE|COLSIZE|ROWSIZE)"))
			return value;
		int[] size;	// rows, columns of the telium screen
		switch (m_nModel) {
		case 250: size = new int[] { 13, 47 }; break;
		case 350: size = new int[] { 22, 62 }; break;
		case 480: size = new int[] { 20, 77 }; break;
		case 1320: size = new int[] { 7, 22 }; break;
		default: size = new int[] { 11, 31 }; break;
		}
		return String.valueOf(name.endsWith("VERSIZE") || name.endsWith("COLSIZE") ? size[0] : size[1]);
	}

	/**
	 * 00 = magnetic stripe reader, then the tracks behind their markers 'a', 'b', 'c'; an empty
	 * track is its error marker (F1, F2, 's') and 06. Telium sends the sentinels ('a' '%' T1 '?' 'b'
	 * ';' T2 '?' 'c' ';' T3 '?'); i6k and et1k send track 1 after its start sentinel and the others
	 * bare, with 'o' at the end ('a' '%' T1 'b' T2 'c' T3 'o'), as their track parsers cut them.
	 */
	private byte[] swipe(String tracks) {
		String[] t = new String[3];
		int i = 0;
		while (i < tracks.length()) {
			char c = tracks.charAt(i);
			if (c == ';' && i == tracks.length() - 1)
				break;	// a trailing ';' is an empty track
			int end = tracks.indexOf('?', i);
			if ((c != '%' && c != ';') || end < 0)
				throw new IllegalArgumentException("Tracks are written %T1? ;T2? ;T3?");
			t[c == '%' ? 0 : t[1] == null ? 1 : 2] = tracks.substring(i + 1, end);
			i = end + 1;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		boolean sentinels = m_sFamily.equals("telium");
		String[] start = sentinels ? new String[] { "a%", "b;", "c;" } : new String[] { "a%", "b", "c" };
		byte[][] empty = { { (byte) 0xF1, 6 }, { (byte) 0xF2, 6 }, { 's', 6 } };
		for (int k = 0; k < 3; k++)	// only the tracks asked for
			if ((m_nTracks >> k & 1) != 0)
				out.writeBytes(t[k] == null ? empty[k] : text(start[k] + t[k] + (sentinels ? "?" : "")));
		if (!sentinels)
			out.write('o');
		return out.toByteArray();
	}

	private void stagePin(String pin) {
		m_nPins++;
		if (m_sFamily.equals("telium"))
			m_sPan = m_Variables.getOrDefault("CARDNUMBER", m_Variables.getOrDefault("s_PINCARDNUMBER", ""));
		byte[] block;
		try {
			block = des(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", pinBlock(pin, m_sPan));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		String ksn = String.format("FFFF9876543210E%05X", ++m_nKsnCounter);
		String encrypted = hex(block).replace(" ", "");
		if (m_sFamily.equals("et1k")) {
			stageFor(0x63, m_sPinMode.equals("DUKPT") ? concat(new byte[] { 0x71, 10 }, concat(hex(ksn), block))
					: concat(new byte[] { 0x64 }, block));
		} else if (m_sPinMode.equals("EMV")) {
			stageFor(0x16, new byte[] { 0 });	// offline PIN verified
		} else {
			stageFor(0x16, text(m_sPinMode.equals("DUKPT") ? encrypted + ksn : encrypted));
		}
	}

	/** ISO 9564 format 0: 0, length, PIN, F padding, XOR 0000 and the 12 account digits before the check digit. */
	private static byte[] pinBlock(String pin, String pan) {
		String digits = pan.replaceAll("[^0-9]", "");
		String field = digits.length() > 12 ? digits.substring(digits.length() - 13, digits.length() - 1)
				: String.format("%12s", digits).replace(' ', '0');
		byte[] a = hex((String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] b = hex("0000" + field);
		for (int i = 0; i < 8; i++)
			a[i] ^= b[i];
		return a;
	}

	/** The account digits packed in BCD from off up to the F nibble. */
	private static String bcdDigits(byte[] data, int off) {
		StringBuilder digits = new StringBuilder();
		for (int i = off; i < data.length; i++) {
			for (int nibble : new int[] { (data[i] >> 4) & 0xF, data[i] & 0xF }) {
				if (nibble > 9)
					return digits.toString();
				digits.append(nibble);
			}
		}
		return digits.toString();
	}

	/**
	 * Encodes the strokes as the family's decoder reads them: i6k and telium by SIG_FORMAT (0 four
	 * bytes a point, big-endian on i6k and et1k real-time and little-endian on telium, FF FF FF FF
	 * after each stroke; 1 three hex digits a coordinate, FFFFFF after each stroke), et1k
	 * compressed (N, the first point, then DX DY steps or 80 and a whole point, 00 at the end).
	 */
	private byte[] signature(String points, boolean compressed) {
		List<List<int[]>> strokes = new ArrayList<List<int[]>>();
		List<int[]> stroke = new ArrayList<int[]>();
		for (String p : points.split("\\s+")) {
			if (p.equals("-") || p.isEmpty()) {
				if (!stroke.isEmpty())
					strokes.add(stroke);
				stroke = new ArrayList<int[]>();
			} else {
				String[] xy = p.split(",");
				stroke.add(new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) });
			}
		}
		if (!stroke.isEmpty())
			strokes.add(stroke);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean ascii = "1".equals(m_Variables.get("SIG_FORMAT"));
		for (List<int[]> s : strokes) {
			if (compressed) {
				out.write(s.size());
				int[] last = null;
				for (int[] pt : s) {
					int dx = last == null ? 0 : pt[0] - last[0], dy = last == null ? 0 : pt[1] - last[1];
					if (last != null && Math.abs(dx) < 128 && Math.abs(dy) < 128) {
						out.write(dx);
						out.write(dy);
					} else {
						if (last != null)
							out.write(0x80);
						out.writeBytes(new byte[] { (byte) (pt[0] >> 8), (byte) pt[0], (byte) (pt[1] >> 8), (byte) pt[1] });
					}
					last = pt;
				}
				continue;
			}
			s.add(new int[] { ascii ? 0xFFF : 0xFFFF, ascii ? 0xFFF : 0xFFFF });	// pen up
			for (int[] pt : s) {
				if (ascii)
					out.writeBytes(text(String.format("%03X%03X", pt[0], pt[1])));
				else if (m_sFamily.equals("telium"))
					out.writeBytes(new byte[] { (byte) pt[0], (byte) (pt[0] >> 8), (byte) pt[1], (byte) (pt[1] >> 8) });
				else
					out.writeBytes(new byte[] { (byte) (pt[0] >> 8), (byte) pt[0], (byte) (pt[1] >> 8), (byte) pt[1] });
			}
		}
		if (compressed)
			out.write(0);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ Diffie-Hellman (0xA7)

	/**
	 * Parameter 1 = g, 2 = p, 3 = the host's public value, 4 = the terminal's public value (asked),
	 * 5 = DH on (01) or off (00). Turning it on makes the key pair and the AES key: the first 16
	 * bytes of the shared secret are the key, the next 16 the IV (AES/CBC, no padding). While on,
	 * card data (0x42) and statistics (0x0D) go out enciphered, until the host turns DH off or its
	 * last connection closes.
	 */
	private byte[] keyExchange(byte[] data) throws Exception {
		int id = data.length > 0 ? data[0] : 0;
		BigInteger value = data.length > 1 ? new BigInteger(1, Arrays.copyOfRange(data, 1, data.length)) : null;
		switch (id) {
		case 1: m_DhG = value; break;
		case 2: m_DhP = value; break;
		case 3: m_DhU = value; break;
		case 4:
			byte[] y = ((DHPublicKey) m_DhKeys.getPublic()).getY().toByteArray();
			int size = (m_DhP.bitLength() + 7) / 8;
			byte[] v = new byte[size];
			int n = Math.min(y.length, size);
			System.arraycopy(y, y.length - n, v, size - n, n);
			return concat(new byte[] { 4 }, v);
		case 5:
			if (data.length < 2)
				return new byte[] { 5, (byte) (m_bDhEnabled ? 1 : 0) };
			if (data[1] != 1) {
				m_bDhEnabled = false;
				break;
			}
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(new DHParameterSpec(m_DhP, m_DhG));
			m_DhKeys = generator.generateKeyPair();
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(m_DhKeys.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(m_DhU, m_DhP, m_DhG)), true);
			byte[] secret = agreement.generateSecret();
			m_DhCipher = Cipher.getInstance("AES/CBC/NoPadding");
			m_DhCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, 0, 16, "AES"), new IvParameterSpec(secret, 16, 16));
			m_bDhEnabled = true;
			m_sDhSession = String.format("%08X", new SecureRandom().nextInt());
			break;
		default:
			break;
		}
		return new byte[] { (byte) id };
	}

	private byte[] encrypt(byte[] data) throws Exception {
		return m_DhCipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
	}

	// ------------------------------------------------------------------ program/parameter download (VISA)

	/**
	 * "01.versions" asks whether a download is needed: "01." when the versions are those held
	 * (EFT_VERS), else "02.serial" asks for the program. Each program block is answered "02." for
	 * the next, and the last one (second character of its line '1') with "59.serial", which asks
	 * for the parameters. Parameter blocks get only the ACK, and after the last (16 bytes or fewer)
	 * "01." ends the download and the new versions are held.
	 */
	private synchronized byte[] visa(byte[] msg) {
		String s = new String(msg, StandardCharsets.ISO_8859_1);
		String reply = null;
		if (s.startsWith("01.")) {
			m_sEftOffered = s.substring(3);
			if (m_sEftOffered.equals(m_Variables.get("EFT_VERS")))
				reply = "01.";
			else {
				m_nEftPhase = 1;
				reply = "02." + m_sSerial;
			}
		} else if (m_nEftPhase == 1) {
			if (msg.length > 12 && msg[12] == '1') {
				m_nEftPhase = 2;
				reply = "59." + m_sSerial;
			} else
				reply = "02." + m_sSerial;
		} else if (m_nEftPhase == 2 && msg.length <= 16) {
			m_nEftPhase = 0;
			m_Variables.put("EFT_VERS", m_sEftOffered);
			reply = "01.";
		}
		if (reply == null)
			return new byte[] { 0x06 };
		byte[] packet = concat(concat(new byte[] { 0x06, 0x02 }, text(reply)), new byte[] { 0x03, 0 });
		packet[packet.length - 1] = lrc(Arrays.copyOfRange(packet, 2, packet.length - 1), packet.length - 3);
		return packet;
	}

	// ------------------------------------------------------------------ helpers

	private static byte[] des(int mode, String transformation, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		if (transformation.contains("CBC"))
			cipher.init(mode, new SecretKeySpec(TEST_KEY, "DESede"), new IvParameterSpec(new byte[8]));
		else
			cipher.init(mode, new SecretKeySpec(TEST_KEY, "DESede"));
		return cipher.doFinal(data);
	}

	private static byte lrc(byte[] b, int n) {
		byte x = 0;
		for (int i = 0; i < n; i++)
			x ^= b[i];
		return x;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format(s.length() == 0 ? "%02X" : " %02X", x));
		return s.toString();
	}

	/** --family i6k|et1k|telium --model N [--port P (10000 + model)] [--keyexchange]; then commands on stdin. */
	public static void main(String[] args) throws Exception {
		String family = "i6k";
		int model = 6550, port = -1;
		boolean keyExchange = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--family": family = args[++i]; break;
			case "--model": model = Integer.parseInt(args[++i]); break;
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--keyexchange": keyExchange = true; break;
			default: throw new IllegalArgumentException("Usage: --family i6k|et1k|telium --model N [--port P] [--keyexchange]");
			}
		}
		TerminalStandIn terminal = new TerminalStandIn(family, model, keyExchange);
		port = terminal.listen(port < 0 ? 10000 + model : port);
		System.out.println("Terminal stand-in: " + family + " " + model + " on 127.0.0.1:" + port
				+ (keyExchange ? " with key exchange" : "") + ". Type help for the commands.");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null && !line.trim().equals("quit")) {
			try {
				terminal.stage(line);
			} catch (RuntimeException e) {
				System.out.println("!! " + e.getMessage());
			}
		}
		if (line == null)	// no more input: keep serving
			Thread.currentThread().join();
		terminal.close();
	}
}
