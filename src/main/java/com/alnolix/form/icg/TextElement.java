/*
 * Holds one text item of a form: its position, numeric id, font, style flags (italics, underline,
 * reverse, hyperlink, justify), foreground and background colours, a length and the text itself.
 * Unlike the other element classes, init here is public and setDefault calls it, so a single
 * instance can be cleared back to zeros, false flags and empty text and then filled again. Setters
 * store values as given, and toString renders every field as a one-line bracketed record ending
 * with IcgConst's newline.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * This class represents properties attached to text element.
 * 
 */
public class TextElement 
implements Serializable,
IcgConst
{
	public TextElement()
	{
		init();
	}
	
	/**
	 * Initializes field.
	 */
	public void init() {
		x = 0;
		y = 0;
		id = 0;
		font = 0;
		italics = false;
		underline = false;
		reverse = false;
		hyperlink = false;
		justify = false;
		fgcolor = 0;
		bgcolor = 0;
		len = 0;
		// text starts as an empty string rather than null, so a fresh element prints "[text:]";
		// after setText(null) it prints "[text:null]" instead.
		text = "";
	}
	
	/**
	 * Resets field.
	 */
	public void setDefault() {
		init();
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
	
	public void setId(int	id1) {
		id	=	id1;
	}
	
	public int	  getId() {
		return id;
	}
	
	public void setFont(int	fnt) {
		font	=	fnt;
	}
	
	public int	 getFont() {
		return font;
	}
	
	public void setItalics(boolean	italics1) {
		italics	=	italics1;
	}
	
	public boolean getItalics() {
		return italics;
	}
	
	public void setUnderline(boolean	underline1) {
		underline	=	underline1;
	}
	
	public boolean getUnderline() {
		return underline;
	}
	
	public void setReverse(boolean	reverse1) {
		reverse	=	reverse1;
	}
	
	public boolean getReverse() {
		return reverse;
	}
	
	public void setHyperlink(boolean	hyperlink1) {
		hyperlink	=	hyperlink1;
	} 
	
	public boolean getHyperlink() {
		return hyperlink;
	}
	
	public void setJustify(boolean	justify1) {
		justify	=	justify1;
	}
	
	public boolean getJustify() {
		return justify;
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
	
	/**
	 * len is independent of text: after setText("PAY") the length stays at whatever it was before,
	 * e.g. 0 on a fresh element.
	 */
	public void setLength(int	len1) {
		len	=	len1;
	}
	
	public int getLength() {
		return len;
	}
	
	public void setText(String text1) {
		text	=	text1;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Each style flag prints as 1 for true and 0 for false, so an italic, underlined item gives
	 * "[italics:1][underline:1]".
	 */
	public String toString() {
		StringBuffer	sb = new StringBuffer();
		sb.append("Text->");
		sb.append("[x:"+x+"]");
		sb.append("[y:"+y+"]");
		sb.append("[id:"+id+"]");
		sb.append("[font:"+font+"]");
		sb.append("[italics:");
		sb.append(italics ? "1" : "0");
		sb.append("]");		
		sb.append("[underline:");
		sb.append(underline ? "1" : "0");
		sb.append("]");		
		sb.append("[reverse:");
		sb.append(reverse ? "1" : "0");
		sb.append("]");		
		sb.append("[hyperlink:");
		sb.append(hyperlink ? "1" : "0");
		sb.append("]");		
		sb.append("[justify:");
		sb.append(justify ? "1" : "0");
		sb.append("]");		
		sb.append("[fgcolor:"+fgcolor+"]");
		sb.append("[bgcolor:"+bgcolor+"]");
		sb.append("[len:"+len+"]");
		sb.append("[text:");
		sb.append(text);
		sb.append("]");		
		sb.append(newline);
		return sb.toString();
	}
	
	private	int		x;
	private	int		y;
	private	int		id;
	private	int		font;
	private	boolean	italics;
	private	boolean	underline;
	private	boolean	reverse;
	private	boolean	hyperlink;
	private	boolean	justify;	
	private	int		fgcolor;
	private	int		bgcolor;
	private	int		len;
	private	String	text;
}
