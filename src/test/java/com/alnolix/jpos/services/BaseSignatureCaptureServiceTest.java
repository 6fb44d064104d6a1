/*
 * Feeds two canned et1k signature replies to BaseSignatureCaptureService and checks that
 * baMakeRawDataArray joins their data back into the original raw bytes.
 */
package com.alnolix.jpos.services;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Vector;

import jpos.config.simple.SimpleEntry;

import org.junit.Test;

public class BaseSignatureCaptureServiceTest
{
	static BaseSignatureCaptureService service() throws Exception
	{
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("productName", "eN-Touch 1000");
		entry.addProperty("productDescription", "SignatureCapture");
		return new BaseSignatureCaptureService("sig", entry) {
			public void setDeviceEnabled(boolean b) {}
		};
	}

	/** An et1k reply to 0x02 or 0x05: 00 LL CC SS block data LRC. */
	static byte[] reply(int command, int status, byte[] data)
	{
		// Six bytes beyond the data: a five-byte header and the LRC, with byte 4 left 0; for 9
		// data bytes the packet is 15 long and byte 1 holds 15.
		byte[] packet = new byte[data.length + 6];
		packet[1] = (byte) packet.length;
		packet[2] = (byte) command;
		packet[3] = (byte) status;
		System.arraycopy(data, 0, packet, 5, data.length);
		for (int i = 0; i < packet.length - 1; i++)
			packet[packet.length - 1] ^= packet[i];
		return packet;
	}

	@Test
	public void signatureSplitOverTwoRepliesIsJoined() throws Exception
	{
		byte[] raw = { 2, 0, 10, 0, 10, 10, 10, 2, 0, 30, 0, 30, 10, 10, 0 };
		BaseSignatureCaptureService service = service();
		service._m_VectorOfRawPointData = new Vector<byte[]>();
		// raw is split after nine bytes, so the result matches only if each reply's header and LRC
		// are dropped and the data joined in vector order.
		service._m_VectorOfRawPointData.add(reply(0x02, 0x80, Arrays.copyOfRange(raw, 0, 9)));
		service._m_VectorOfRawPointData.add(reply(0x05, 0x00, Arrays.copyOfRange(raw, 9, raw.length)));
		assertArrayEquals(raw, service.baMakeRawDataArray());
	}
}
