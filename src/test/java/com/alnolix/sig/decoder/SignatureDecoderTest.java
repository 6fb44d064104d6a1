/*
 * Feeds hand-built signature data to three decoders and checks each yields the expected points,
 * with (-1,-1) as the pen-up marker.
 */
package com.alnolix.sig.decoder;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Point;
import java.util.Arrays;

import org.junit.Test;

public class SignatureDecoderTest
{
	/** Two strokes, (10,10)(20,20) and (30,30)(40,40), each followed by the pen-up point. */
	static final Point[] TWO_STROKES = {
		new Point(10, 10), new Point(20, 20), new Point(-1, -1),
		new Point(30, 30), new Point(40, 40), new Point(-1, -1) };

	/**
	 * Lets tests write bytes above 127 as ints; the cast keeps the low eight bits, so 0xFF becomes
	 * -1.
	 */
	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void fourByteRawIsBigEndianOnU32AndLittleEndianOnTelium()
	{
		byte[] u32 = bytes(0, 10, 0, 10, 0, 20, 0, 20, 0xFF, 0xFF, 0xFF, 0xFF,
				0, 30, 0, 30, 0, 40, 0, 40, 0xFF, 0xFF, 0xFF, 0xFF);
		byte[] telium = bytes(10, 0, 10, 0, 20, 0, 20, 0, 0xFF, 0xFF, 0xFF, 0xFF,
				30, 0, 30, 0, 40, 0, 40, 0, 0xFF, 0xFF, 0xFF, 0xFF);
		SignatureDataDecoder decoder = new FourByteRawDecoder();
		assertArrayEquals(TWO_STROKES, decoder.decodeBinarySignatureData(u32));
		// With 1 the decoder reads the low byte first, so 10, 0 gives 10 just as 0, 10 does
		// big-endian.
		assertArrayEquals(TWO_STROKES, decoder.decodeBinarySignatureData(telium, 1));
	}

	@Test
	public void threeByteASCIIReadsThreeHexDigitsPerCoordinate()
	{
		SignatureDataDecoder decoder = new ThreeByteASCIIDecoder();
		// "00A" and "00A" give (10,10), FFFFFF gives the pen-up, and lower-case "01e" gives 30.
		assertArrayEquals(TWO_STROKES, decoder.decodeBinarySignatureData(
				"00A00A014014FFFFFF01e01e028028FFFFFF".getBytes(), 1));
	}

	@Test
	public void ncr5991ReadsStrokesOfMovesFromAWholeFirstPoint()
	{
		SignatureDataDecoder decoder = new NCR5991Decoder();
		// pen-ups between strokes only
		assertArrayEquals(Arrays.copyOf(TWO_STROKES, 5), decoder.decodeBinarySignatureData(
				bytes(2, 0, 10, 0, 10, 10, 10, 2, 0, 30, 0, 30, 10, 10, 0)));
		// A negative move, then a jump given whole after 0x80; the data may end without the 00
		assertArrayEquals(new Point[] { new Point(500, 300), new Point(495, 302), new Point(1000, 10) },
				decoder.decodeBinarySignatureData(bytes(3, 1, 0xF4, 1, 0x2C, -5, 2, 0x80, 3, 0xE8, 0, 10)));
	}
}
