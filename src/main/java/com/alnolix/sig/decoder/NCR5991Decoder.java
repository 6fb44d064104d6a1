package com.alnolix.sig.decoder;

import java.awt.Point;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Compressed binary signature format of the et1k (function code 0x02, "get compressed binary
 * signature data"; also each record of its script data).
 *
 * Byte layout: a run of strokes, numbers big-endian:
 * <pre>
 *   stroke = N  XH XL YH YL  move * (N-1)
 *     N            points in the stroke, 1 to 255; N = 00 ends the data
 *     XH XL YH YL  first point of the stroke, 16-bit unsigned x and y
 *   move   = DX DY               signed bytes added to the previous point (DX is not 80)
 *          | 80 XH XL YH YL      a point given whole, for a step that does not fit in a byte
 * </pre>
 * Between the N points of one stroke and the next the decoder adds the pen-up Point(-1,-1). Two strokes
 * (10,10)(20,20) and (30,30)(40,40):
 * <pre>
 *   02 00 0A 00 0A 0A 0A  02 00 1E 00 1E 0A 0A  00
 * </pre>
 * The data may also end without the 00. A stroke cut short by the end of the data keeps its
 * whole points. Null or empty data gives an empty array. The layout is
 * the same on every platform.
 */
public class NCR5991Decoder implements SignatureDataDecoder
{
	private static Logger s_Logger = Logger.getLogger(NCR5991Decoder.class);

	public Point[] decodeBinarySignatureData(byte[] baRawData)
	{
		return decodeBinarySignatureData(baRawData, 0);
	}

	public Point[] decodeBinarySignatureData(byte[] baRawData, int nPlatform)
	{
		Vector<Point> points = new Vector<Point>();
		int i = 0;
		int length = (baRawData == null) ? 0 : baRawData.length;

		while (i < length && baRawData[i] != 0)
		{
			int nPoints = baRawData[i++] & 0xFF;
			int x = 0, y = 0, n;
			for (n = 0; n < nPoints; n++)
			{
				if (n > 0 && i + 2 <= length && baRawData[i] != (byte) 0x80)
				{
					x += baRawData[i];
					y += baRawData[i + 1];
					i += 2;
				}
				else
				{
					// The first point, or a point given whole after 80
					int start = (n > 0) ? i + 1 : i;
					if (start + 4 > length)
					{
						s_Logger.warn("Signature data ends inside a stroke");
						i = length;
						break;
					}
					x = (baRawData[start] & 0xFF) << 8 | (baRawData[start + 1] & 0xFF);
					y = (baRawData[start + 2] & 0xFF) << 8 | (baRawData[start + 3] & 0xFF);
					i = start + 4;
				}
				points.addElement(new Point(x, y));
			}
			if (n > 0)
				points.addElement(new Point(-1, -1));
		}
		if (!points.isEmpty())
			points.removeElementAt(points.size() - 1);
		return points.toArray(new Point[points.size()]);
	}
}
