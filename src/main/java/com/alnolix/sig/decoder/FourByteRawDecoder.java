package com.alnolix.sig.decoder;

import java.awt.Point;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Four-byte raw signature format (SIG_FORMAT=0).
 *
 * Byte layout: the data is a plain run of 4-byte points, with nothing before, between or after
 * them. Each coordinate is a 16-bit unsigned number:
 * <pre>
 *   platform 0 (U32: i6k, et1k)   XH XL YH YL   big-endian
 *   platform 1 (Telium)           XL XH YL YH   little-endian
 * </pre>
 * A point whose x is FFFF is a pen-up (sent as FF FF FF FF) and gives Point(-1,-1); it follows
 * the last point of every stroke. Two strokes (10,10)(20,20) and (30,30)(40,40) on platform 0:
 * <pre>
 *   00 0A 00 0A  00 14 00 14  FF FF FF FF  00 1E 00 1E  00 28 00 28  FF FF FF FF
 * </pre>
 * Bytes after the last whole point (a length that is not a multiple of 4) are ignored. Null or
 * empty data gives an empty array.
 */
public class FourByteRawDecoder implements SignatureDataDecoder
{
	private static Logger s_Logger = Logger.getLogger(FourByteRawDecoder.class);

	public Point[] decodeBinarySignatureData(byte[] baRawData)
	{
		return decodeBinarySignatureData(baRawData, 0);
	}

	public Point[] decodeBinarySignatureData(byte[] baRawData, int nPlatform)
	{
		if (baRawData == null)
			return new Point[0];

		if (baRawData.length % 4 != 0)
			s_Logger.warn("Ignoring " + (baRawData.length % 4) + " bytes after the last whole point");

		Vector<Point> points = new Vector<Point>();
		for (int i = 0; i + 4 <= baRawData.length; i += 4)
		{
			int x = nWord(baRawData, i, nPlatform);
			int y = nWord(baRawData, i + 2, nPlatform);
			points.addElement(x == 0xFFFF ? new Point(-1, -1) : new Point(x, y));
		}
		return points.toArray(new Point[points.size()]);
	}

	/** Reads the 16-bit unsigned number at nIndex, low byte first on Telium (platform 1). */
	private static int nWord(byte[] baData, int nIndex, int nPlatform)
	{
		int first = baData[nIndex] & 0xFF;
		int second = baData[nIndex + 1] & 0xFF;
		return (nPlatform == 1) ? (second << 8 | first) : (first << 8 | second);
	}
}
