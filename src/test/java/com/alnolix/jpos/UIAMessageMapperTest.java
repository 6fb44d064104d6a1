package com.alnolix.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import jpos.JposException;

import org.junit.Test;

public class UIAMessageMapperTest {

	/** The packet with its LRC, the XOR of all bytes before it, appended. */
	static byte[] withLRC(byte[] packet) {
		byte[] result = Arrays.copyOf(packet, packet.length + 1);
		for (byte b : packet) {
			result[packet.length] ^= b;
		}
		return result;
	}

	@Test
	public void shortReplies() throws JposException {
		UIAMessageMapper reply = UIAMessageMapper.parseUIAPacket(withLRC(new byte[] { 0, 7, 0x42, (byte) 0x80, 2, 'a' }));
		reply.validateLRC(111);
		assertEquals(0x42, reply.getCommandCode());
		assertEquals(-128, reply.getResponseCode());
		assertEquals(7, reply.getPacketLength());
		assertArrayEquals(new byte[] { 2, 'a' }, reply.getData());
		assertEquals(2, reply.getResultCode());

		UIAMessageMapper noData = UIAMessageMapper.parseUIAPacket(withLRC(new byte[] { 0, 5, 0x16, (byte) 0xF0 }));
		assertEquals(-16, noData.getResponseCode());
		assertNull(noData.getData());

		// a host request (lead 05) has no status byte
		UIAMessageMapper request = UIAMessageMapper.parseUIAPacket(withLRC(new byte[] { 5, 5, (byte) 0xA2, 'X' }));
		assertEquals((byte) 0xA2, request.getCommandCode());
		assertArrayEquals(new byte[] { 'X' }, request.getData());
	}

	@Test
	public void longReply() throws JposException {
		byte[] packet = new byte[306];
		packet[2] = (byte) 0x33; // 307 = 0x0133, low byte first
		packet[3] = 1;
		packet[4] = 0x0D;
		packet[6] = 'D';
		packet[305] = 'Z';
		UIAMessageMapper reply = UIAMessageMapper.parseUIAPacket(withLRC(packet));
		reply.validateLRC(111);
		assertEquals(307, reply.getPacketLength());
		assertEquals(0x0D, reply.getCommandCode());
		assertEquals(0, reply.getResponseCode());
		assertEquals(300, reply.getDataLength());
		assertEquals('D', reply.getData()[0]);
		assertEquals('Z', reply.getData()[299]);
	}

	@Test
	public void badLRC() {
		byte[] packet = withLRC(new byte[] { 0, 5, 0x71, 0x62 });
		packet[4] ^= 1;
		assertFalse(UIAMessageMapper.hasValidLRC(packet));
		try {
			UIAMessageMapper.parseUIAPacket(packet).validateLRC(112);
			fail("bad LRC accepted");
		} catch (JposException e) {
			assertEquals(112, e.getErrorCode());
		}
	}
}
