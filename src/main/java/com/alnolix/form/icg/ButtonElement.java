/*
 * Holds the fields of one button read from an .icg file and turns them back into a single
 * "Button->" text line. The parser fills it through the setters. When the container's vector is
 * written out, each element's toString becomes text in the new file, so the bracketed field order
 * and spelling here must stay readable by the dispatch that recognises the "Button->" prefix.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * Holds button elements data parsed from the .icg file.
 */
public class ButtonElement implements Serializable, IcgConst {

	private int	 x;
	private int	 y;
	private int	 cx;
	private int	 cy;
	private int id;
	//	button type; 1 and 2 carry a state, 1 also a group id.
	private int type;	
	private int textid;
	
	/**
	 * Written out as "1" or "0", like show and state, rather than as true or false.
	 */
	private boolean transparency;
	
	private boolean show;
	private int fgcolor;
	private int bgcolor;
	private String upImg;
	private String downImg;
	// is checked or not
	private boolean state;
	// Group button
	private int groupid;
	
	public ButtonElement () {
		init();
	}
	
	/**
	 * Both the constructor and setDefault reset through here, so a reused instance starts with
	 * zeros, false flags and empty image names. Without the empty strings, toString would print
	 * "null" for an unset image, because StringBuffer appends null that way.
	 */
	private void init() {
		x = 0;
		y = 0;
		cx = 0;
		cy = 0;
		id = 0;
		type = 0;
		textid = 0;
		transparency = false;
		show = false;
		fgcolor = 0;
		bgcolor = 0; 
		upImg = ""; //$NON-NLS-1$
		downImg = ""; //$NON-NLS-1$
		state = false;
		groupid = 0;
	}

	public void setDefault() {
		init();
	}

	public void setX(int x) {
		this.x = x;
	}
	public int getX() {
		return x;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	public int getY() {
		return y;
	}
	
	public void setCX(int cx) {
		this.cx = cx;
	}
	public int getCX() {
		return cx;
	}
	
	public void setCY(int cy) {
		this.cy = cy;
	}
	public int getCY() {
		return cy;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	
	public void setState(boolean state) {
		this.state = state;
	}
	public boolean getState() {
		return state;
	}
	
	public void setGroupId(int groupid) {
		this.groupid = groupid;
	}
	public int getGroupId() {
		return groupid;
	}
	
	public void setTextId(int textid) {
		this.textid = textid;
	}
	public int getTextId() {
		return textid;
	}
	
	public void setTransparency(boolean transparency) {
		this.transparency = transparency;
	}
	public boolean getTransparency() {
		return transparency;
	}
	
	public void setShow(boolean show) {
		this.show = show;
	}
	public boolean getShow() {
		return show;
	}
	
	public void setFGColor(int fgcolor) {
		this.fgcolor = fgcolor;
	}
	public int getFGColor() {
		return fgcolor;
	}
	
	public void setBGColor(int bgcolor) {
		this.bgcolor = bgcolor;
	}
	public int getBGColor() {
		return bgcolor;
	}
	
	public void setUpImage(String upImg) {
		this.upImg = upImg;
	}
	public String getUpImage() {
		return upImg;
	}
	
	public void setDownImage(String downImg) {
		this.downImg = downImg;
	}
	public String getDownImage() {
		return downImg;
	}
	
	/**
	 * Builds the line in a fixed order: x, y, cx, cy, id and type, then the optional fields, then
	 * textid, transparent, show, both colors and the two image names, each as "[name:value]".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Button->"); //$NON-NLS-1$
		buf.append("[x:" + x); //$NON-NLS-1$
		buf.append(']');
		buf.append("[y:" + y); //$NON-NLS-1$
		buf.append(']');
		buf.append("[cx:" + cx); //$NON-NLS-1$
		buf.append(']');
		buf.append("[cy:" + cy); //$NON-NLS-1$
		buf.append(']');
		buf.append("[id:" + id); //$NON-NLS-1$
		buf.append(']');

		buf.append("[type:" + type); //$NON-NLS-1$
		buf.append(']');

		// Example: with type 1, state true and groupid 4, "[state:1][groupid:4]" follows
		// "[type:1]". Type 2 emits only the state, and any other type emits neither, so its stored
		// state and groupid never reach the file.
		if (type == 2 || type == 1) {
		    buf.append("[state:"); //$NON-NLS-1$
		    buf.append((state == true) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
		    buf.append(']');
		}

		if (type == 1) {
		    buf.append("[groupid:" + groupid); //$NON-NLS-1$
		    buf.append(']');
		}

		buf.append("[textid:" + textid); //$NON-NLS-1$
		buf.append(']');
		
		buf.append("[transparent:"); //$NON-NLS-1$
		buf.append((transparency == true) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append(']');
		
		buf.append("[show:"); //$NON-NLS-1$
		buf.append((show == true) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append(']');
		
		buf.append("[fgcolor:" + fgcolor); //$NON-NLS-1$
		buf.append(']');
		
		buf.append("[bgcolor:" + bgcolor); //$NON-NLS-1$
		buf.append(']');

		buf.append("[up:"); //$NON-NLS-1$
		buf.append(upImg);
		buf.append(']');
		
		buf.append("[down:"); //$NON-NLS-1$
		buf.append(downImg);
		buf.append(']');
		
		// The trailing newline from IcgConst ends this record, because the writer joins element
		// strings with no separator of its own.
		buf.append(newline);
		return buf.toString();
	}
}
