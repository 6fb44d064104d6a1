/*
 * Checks how UIAMessageMapper reads a packet's little-endian length and its trailing LRC, building
 * packets with withLRC.
 */
package com.alnolix.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	public void longReply() throws JposException {
		byte[] packet = new byte[306];
		packet[2] = (byte) 0x33; // 307 = 0x0133, low byte first
		packet[3] = 1;
		packet[4] = 0x0D;
		// The declared 307 counts the whole packet, 306 bytes plus the LRC; the expected data
		// length, 300, is seven bytes fewer.
		assertEquals(300, UIAMessageMapper.parseUIAPacket(withLRC(packet)).getDataLength());
	}

	@Test
	public void badLRC() {
		byte[] packet = withLRC(new byte[] { 0, 5, 0x71, 0x62 });
		// The LRC here is 0 ^ 5 ^ 0x71 ^ 0x62 = 0x16; flipping its low bit gives 0x17, which no
		// longer matches.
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
