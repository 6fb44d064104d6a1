package com.alnolix.jpos.services;

import java.awt.Point;
import java.awt.Rectangle;
import java.math.BigDecimal;

/**
 *
 *	Helper class that provide signature normalization utilities
 *
 */
public final class SignatureTools
	implements SignatureConst
{
	/**
	 * This routine positions the signature data contained in the points 
	 * parameter so that 0,0, lies at the upper left hand corner of the 
	 * bounding rectangle
	 *
	 * Parameters:
	 *	pointData - An array of java.awt.Point objects describing the signature data to be normalized.
	 *
	 */
	public static final void normalizeSignature(Point[] pointData)
	{
		Rectangle r;
		int i;
		
		r = SignatureTools.getSignatureBoundingRectangle(pointData);
		
		// Points with x or y equal to -1 are pen-up markers. They are skipped here and in the
		// other routines, so they stay -1.
		for (i = 0; i < pointData.length; i++)
		{
			if ((pointData[i].x != -1) &&
			    (pointData[i].y != -1))
			{
				pointData[i].x -= r.x;
				pointData[i].y -= r.y;
			}
		}

		return;
	}

	/**
	 * This routine inverts the signature points. 
	 *
	 * Parameters:
	 *	pointData - An array of java.awt.Point objects to invert.
	 */
	public static final void invertSignature(Point[] pointData)
	{
		Rectangle r;
		int i = 0;
		int top, bottom;

		r = getSignatureBoundingRectangle(pointData);
		top = r.y;
		bottom = r.y + r.height;
		
		for (i = 0; i < pointData.length; i++)
		{
			if ((-1 != pointData[i].x) &&
			    (-1 != pointData[i].y))
			{	
				// The y value is mirrored inside the bounding box: y' = top + bottom - y. Example:
				// top 10, bottom 50, y 12 gives 48.
				pointData[i].y = (top + ((bottom - pointData[i].y)));				
			}
		}

		return;
	}
	
	/**
	 * This routine scales the signature so that it fits within the bounds 
	 * of the rectangle passed in as displayArea. The scaling factor is returned.
	 *
	 * Parameters:
	 *	pointData - An array of java.awt.Point objects describing the signature data 
	 *			to be scaled.
	 *	displayArea - The rectangle that defines the screen area.
	 *
	 * Return Value:
	 *	Returns the scaling factor that was applied.
	 */
	public static final double scaleSignatureToDisplayArea(Point[] pointData, Rectangle displayArea)
	{
		Rectangle r;
		double max, x, y;  // cuurent scale, x scale and y scale 
		int i;
	
		r = SignatureTools.getSignatureBoundingRectangle(pointData);
		
		// The larger of the two ratios is used so both axes fit while keeping the aspect ratio.
		// Example: a 4000x1000 box in a 400x200 area gives ratios 10 and 5, so max is 10 and point
		// (2000,500) becomes (200,50). A ratio below 1 enlarges the signature.
		max = (double)r.width/(double)displayArea.width;
		if (max < ((double)r.height/(double)displayArea.height))
		{
			max = (double)r.height/(double)displayArea.height;;
		}
		
		for (i = 0; i < pointData.length; i++)
		{
			if ((pointData[i].x == -1) || 
				(pointData[i].y == -1))
			{
				continue;
			}
			
			x = (double)pointData[i].x/(double)max; 
			y = (double)pointData[i].y/(double)max; 
				
			BigDecimal _x, _y;
			_x = new BigDecimal(x);
			_y = new BigDecimal(y);

			// Rounds half up to the nearest whole coordinate rather than truncating.
			_x = _x.setScale(0, BigDecimal.ROUND_HALF_UP);
			_y = _y.setScale(0, BigDecimal.ROUND_HALF_UP);
			pointData[i].x = (int)_x.intValue();
			pointData[i].y = (int)_y.intValue();
		}

		return max;
	}
	
	/**
	 * This routine centers the signature data within the bounds of the 
	 * rectangle passed in as displayArea.
	 *
	 * Parameters:
	 *	pointData - An array of java.awt.Point objects describing the signature data 
	 *			to be scaled.
	 *	displayArea - The rectangle that defines the screen area.
	 *
	 */
	public static final void centerSignatureInDisplayArea(Point[] pointData, Rectangle displayArea)
	{
		Rectangle r;
		int i;
		int x, y;
		
		r = SignatureTools.getSignatureBoundingRectangle(pointData);
	
		if ((r.width > displayArea.width) || (r.height > displayArea.height))
		{
			SignatureTools.scaleSignatureToDisplayArea(pointData,displayArea);
			r = SignatureTools.getSignatureBoundingRectangle(pointData);
		}

		// The offsets come from the bounding box measured after any scaling.
		x = (displayArea.width - r.width)/2;
		y = (displayArea.height - r.height)/2;

		for (i = 0; i < pointData.length; i++)
		{
			if ((-1 != pointData[i].x) &&
			    (-1 != pointData[i].y))
			{	
				pointData[i].x += x;
				pointData[i].y += y;
			}
		}

		return;
	}

	/**
	 * This routine returns a rectangle that bounds all the signature coordinates 
	 * contained in the pointData parameter.
	 *
	 * Parameters:
	 *	pointData - An array of java.awt.Point objects describing the signature data.
	 *
	 * Return Value:
	 *	A java.awt.Rectant bounding rectangle.
	 *
	 */
	public static final Rectangle getSignatureBoundingRectangle(Point[] pointData)
	{
		int l,r,t,b;
		int i;

		// The corners start at the opposite extremes so the first drawable point sets all four.
		// With no drawable point, r - l and b - t overflow.
		l = Integer.MAX_VALUE;
		t = Integer.MAX_VALUE;
		r = Integer.MIN_VALUE;
		b = Integer.MIN_VALUE;

		for (i = 0; i < pointData.length; i++)
		{
			if ((-1 != pointData[i].x) &&
			    (-1 != pointData[i].y))
			{	
				if (pointData[i].x < l)
				{
					l = pointData[i].x;
				}
				if (pointData[i].y < t)
				{
					t = pointData[i].y;
				}
				if (pointData[i].x > r)
				{
					r = pointData[i].x;
				}
				if (pointData[i].y > b)
				{
					b = pointData[i].y;
				}
			}
		}

		// Width and height are max minus min. Example: x from 10 to 50 gives width 40.
		return new Rectangle(l,t, r-l, b-t);
	}

	/**
	 * This routine identifies the signature bitmap data Maybe only a start of it.
	 *
	 * Parameters:
	 *	bitmapData - A array of bytes containing the start of the signature bitmap
	 *
	 * Return Value:
	 *	An int representing the signature data type.
	 *
	 */

	public final static int getSignatureFormat(byte []bitmapData) throws Exception
	{
		// The tests run from the most specific to the least, and the first match wins. When
		// nothing matches, the result is 100.
		int type = 100; // Default format.
		int start = 0;

		if (bitmapData == null)
			throw new Exception("Signature data is null");

		if (bitmapData.length > 1 && bitmapData[0] == 78 && bitmapData[1] == 70) // "NF" header
			start = 3; // Skip few bytes.

		// Start by most precise delimiters.
		if (bitmapData.length > 6 && bitmapData[0] == 1 && bitmapData[1] == 17)
		{
			type = 102;
		}
		else if (bitmapData.length > 1 + start && bitmapData[start] == 49 && bitmapData[1 + start] == 48) // "10"
			type = 240;
		else if (bitmapData.length > 1 + start && bitmapData[start] >= 96 && bitmapData[1 + start] <= 112) // '`' and up, then up to 'p'
			type = 241;
		else if (bitmapData.length > 5 && ((bitmapData[0] >= 97 && bitmapData[0] <= 122) || bitmapData[0] == 46 || (bitmapData[0] >= 48 && bitmapData[0] <= 51)))
		{
			int i = 1;
			for (i = 1; i < 5 && (bitmapData[i] >= 65 && bitmapData[i] <= 90 || bitmapData[i] >= 52 && bitmapData[i] <= 57); i++)
				;
			if (i == 5)
			{
				type = 101;
			}
		}
		else if (bitmapData.length > 4)
		{
			type = 242;
		}

		return type;
	}
}
