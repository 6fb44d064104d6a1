package com.alnolix.sig.decoder;

import java.awt.Point;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Three-byte ASCII signature format (SIG_FORMAT=1).
 *
 * Byte layout: each coordinate is three ASCII hex digits, most significant first ('0'-'9',
 * 'A'-'F' or 'a'-'f', 0 to 4095), so a point is six characters, x then y, with no separators:
 * <pre>
 *   X2 X1 X0 Y2 Y1 Y0
 * </pre>
 * A point whose x is "FFF" is a pen-up (sent as "FFFFFF") and gives Point(-1,-1); it follows the
 * last point of every stroke. Two strokes (10,10)(20,20) and (30,30)(40,40):
 * <pre>
 *   "00A00A" "014014" "FFFFFF" "01E01E" "028028" "FFFFFF"
 * </pre>
 * The layout is the same on every platform. Characters after the last whole point (a length
 * that is not a multiple of 6) are ignored, and decoding stops at the first point that holds a
 * character other than a hex digit. Null or empty data gives an empty array.
 */
public class ThreeByteASCIIDecoder implements SignatureDataDecoder
{
	private static Logger s_Logger = Logger.getLogger(ThreeByteASCIIDecoder.class);

	public Point[] decodeBinarySignatureData(byte[] baRawData)
	{
		return decodeBinarySignatureData(baRawData, 0);
	}

	public Point[] decodeBinarySignatureData(byte[] baRawData, int nPlatform)
	{
		if (baRawData == null)
			return new Point[0];

		Vector<Point> points = new Vector<Point>();
		for (int i = 0; i + 6 <= baRawData.length; i += 6)
		{
			int x = nHex3(baRawData, i);
			int y = nHex3(baRawData, i + 3);
			if (x < 0 || y < 0)
			{
				s_Logger.warn("Signature data is not hex at offset " + i + ", decoding stops");
				break;
			}
			points.addElement(x == 0xFFF ? new Point(-1, -1) : new Point(x, y));
		}
		return points.toArray(new Point[points.size()]);
	}

	/** The value of the three hex digits at nIndex, or -1 if one is not a hex digit. */
	private static int nHex3(byte[] baData, int nIndex)
	{
		int value = 0;
		for (int i = nIndex; i < nIndex + 3; i++)
		{
			int digit = Character.digit((char) (baData[i] & 0xFF), 16);
			if (digit < 0)
				return -1;
			value = value << 4 | digit;
		}
		return value;
	}
}
