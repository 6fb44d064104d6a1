/*
 * Describes a digital signature box on screen: its position (x, y), its size (cx, cy), colours for
 * stroke, background and border, and flags for transparency and visibility. The constructor runs
 * init, which zeroes every field; the setters and getters then store and return values unchanged,
 * with no range checks. toString renders the fields as one bracketed line ending with IcgConst's
 * newline.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * This class represents properties for Digital Signature.
 * 
 */
public class SignatureElement 
implements Serializable, IcgConst
{
	public SignatureElement()
	{
		init();
	}  
	
	/**
	 * Initializes field.
	 */
	private void init() {
		// After this step a new box sits at the origin with zero width and height, is opaque and
		// hidden, and has all three colours at 0.
		x = 0;
		y = 0;
		cx = 0;
		cy = 0;
		transparency = false;
		show = false;
		fgcolor = 0;
		bgcolor	=	0;
		bdcolor	=	0;
	}

	public void setX(int	x1) {
		x	=	x1;
	}
	
	public int  getX() {
		return x;
	}
	
	public void setY(int	y1) {
		y	=	y1;
	}
	
	public int   getY() {
		return y;
	}
	
	public void setCX(int	cx1) {
		cx	=	cx1;
	}
	
	public int   getCX() {
		return cx;
	}
	
	public void setCY(int	cy1) {
		cy	=	cy1;
	}
	
	public int   getCY() {
		return cy;
	}
	
	public void setFGColor(int fgcolor1) {
		fgcolor	=	fgcolor1;
	}
	
	public int getFGColor() {
		return fgcolor;
	}
	
	public void setBGColor(int bgcolor1) {
		bgcolor	=	bgcolor1;
	}
	
	public int	getBGColor() {
		return bgcolor;
	}
	
	public void setBDColor(int bdcolor1) {
		bdcolor	=	bdcolor1;
	}
	
	public int getBDColor() {
		return bdcolor;
	}
	
	public void setTransparency(boolean boolTransparency) {
		transparency	=	boolTransparency;
	}
	
	public boolean getTransparency() {
		return transparency;
	}
	
	public void setShow(boolean boolShow) {
		show	=	boolShow;
	}
	
	public boolean getShow() {
		return show;
	}
	
	/**
	 * show is printed right after transparent and before the colours, each flag as 1 or 0, so a
	 * transparent but hidden box gives "[transparent:1][show:0]".
	 */
	public String toString() {
		StringBuffer	sb = new StringBuffer();
		sb.append("Signature->");
		sb.append("[x:"+x+"]");
		sb.append("[y:"+y+"]");
		sb.append("[cx:"+cx+"]");
		sb.append("[cy:"+cy+"]");
		sb.append("[transparent:");
		sb.append(transparency ? "1" : "0");
		sb.append("]");		
		sb.append("[show:");
		sb.append(show ? "1" : "0");
		sb.append("]");		
		sb.append("[fgcolor:"+fgcolor+"]");
		sb.append("[bgcolor:"+bgcolor+"]");
		sb.append("[bordercolor:"+bdcolor+"]");
		sb.append(newline);
		return sb.toString();
	}
	
	private int		x;
	private int		y;
	private int		cx;
	private int		cy;
	private boolean	transparency;
	private boolean	show;
	private int		fgcolor;
	private int		bgcolor;
	private int		bdcolor;
}
