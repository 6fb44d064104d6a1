/*
 * Draws a signature as blue segments between successive points, shrinking all points by one factor
 * when they reach past the panel. drawPoints stores the array and asks for a repaint, and paint
 * does the scaling and drawing.
 */
package com.alnolix.jpos.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;

/***********************************************************************
  		SIGNATURE CAPTURE PANEL ----- display signature points 
************************************************************************/
public class SignatureCapturePanel extends Panel {

	private Point[] points;

	public static boolean RTE = false;

	public SignatureCapturePanel() {
		super();
	   	setLayout(new FlowLayout());
		points=null;
	}

	public Dimension preferredSize() {
		return new Dimension(300,100);
	}

	public void drawPoints(Point[] points) {
		this.points=points;
		repaint();
	}

	public void clearPoints() {
		points=null;
	}

	/**
	 * Draws a line between each two neighbouring points, from points[0] on.
	 */
	public void paint(Graphics g) {
		float scaleWidth=1.0f, scaleHeight=1.0f;
		if (points != null && points.length > 0) {
			int maxx=points[0].x,maxy=points[0].y;
			for (int i=1; i<points.length; ++i) {
				if (maxx<points[i].x)
					maxx=points[i].x;
				if (maxy<points[i].y)
					maxy=points[i].y;
			}
			if (maxy>getHeight() || maxx >getWidth()) {	//scale down points
				scaleWidth=(float)getWidth()/maxx;
				scaleHeight=(float)getHeight()/maxy;
			}
			// Example: a 300x100 panel with maxx 600 and maxy 150 gives 0.5 and 0.67. The smaller,
			// 0.5, is used on both axes so the shape keeps its proportions.
			if (scaleWidth<scaleHeight)
				scaleHeight=scaleWidth;
			else
				scaleWidth=scaleHeight;

			g.setColor(Color.blue);
			int x1=0,y1=0;
			for(int i=1; i<points.length; ++i) {
				x1=points[i-1].x;
				y1=points[i-1].y;
				// x == -1 marks a pen lift: skip the connecting segment
				if (points[i].x==-1) {
					// This i++ plus the loop's ++i skip the segments into and out of the marker,
					// so drawing resumes from the point after it.
					i++;
				}
				else {
					g.drawLine((int)(x1 * scaleWidth),(int)(y1 * scaleHeight),(int)((float)points[i].x * scaleWidth),(int)((float)points[i].y * scaleHeight));
				}
			}
		}
	}
} // end class
