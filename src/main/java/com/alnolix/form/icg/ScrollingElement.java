/*
 * Describes a scrolling receipt area on screen: its position (x, y), its size (cx, cy), colours
 * for text, background and border, a font number, and flags for transparency and visibility. init
 * sets every field to 0 or false, and the getters and setters then read and write them with no
 * validation. toString writes the fields as a one-line bracketed record that ends with IcgConst's
 * newline and prints each flag as 1 for true and 0 for false.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * This class represents properties for Scrolling Receipt.
 * 
 */
public class ScrollingElement 
implements Serializable, 
IcgConst
{
	public ScrollingElement() 
	{
		init();
	}  // constructor
	
	/**
	 * Initializes field.
	 */
	private void init() {
		// These are the same values the JVM already gives, so a new area starts at the origin,
		// zero-sized, opaque and hidden.
		x = 0;
		y = 0;
		cx = 0;
		cy = 0;
		transparency = false;
		show = false;
		fgcolor = 0;
		bgcolor = 0;
		bdcolor = 0;
		font	=	0;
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
	
	public void setShow(boolean boolshow) {
		show	=	boolshow;
	}
	
	public boolean getShow() {
		return show;
	}
	public void setFont(int fnt) {
		font	=	fnt;
	}
	public int	 getFont() {
		return font;
	}
	
	/**
	 * Field order here differs from SignatureElement: the colours come before show, and font
	 * closes the record, e.g. "[show:1][font:2]" for a visible area with font 2.
	 */
	public String toString() 
	{
		StringBuffer	sb = new StringBuffer();
		sb.append("ScrollingReceipt->");
		sb.append("[x:"+x+"]");
		sb.append("[y:"+y+"]");
		sb.append("[cx:"+cx+"]");
		sb.append("[cy:"+cy+"]");
		sb.append("[transparent:");
		sb.append(transparency ? "1" : "0");
		sb.append("]");		
		sb.append("[fgcolor:"+fgcolor+"]");
		sb.append("[bgcolor:"+bgcolor+"]");
		sb.append("[bordercolor:"+bdcolor+"]");
		sb.append("[show:");
		sb.append(show ? "1" : "0");
		sb.append("]");		
		sb.append("[font:"+font+"]");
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
	private int		font;
}
