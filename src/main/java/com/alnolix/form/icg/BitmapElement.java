package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * Holds bitmap element data parsed from the .icg file.
 */

public class BitmapElement implements Serializable, IcgConst {

	private String bmpname;
	private int	x;
	private int	y;
	private int	cx;
	private int	cy;

	public BitmapElement() {
		init();
	}
	
	private void init() {
		// The path starts empty, not null, so toString on a fresh element writes "[file:]" rather
		// than "[file:null]".
		bmpname = ""; //$NON-NLS-1$
		x = 0;
		y = 0;
		cx = 0;
		cy = 0;
	}
	
	public void setDefault() {
		init();
	}

	/**
	 * Saves bitmap image path to this object instance.
	 * 
	 * @param bmpname path of bitmap image.
	 */
	public void setImagePath(String bmpname) {
		this.bmpname = bmpname;
	}
	
	/**
	 * Returns bitmap image path of this object instance.
	 * 
	 * @return bitmap image path.
	 */
	public String getImagePath() {
		return bmpname;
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
	
	/**
	 * Writes one line. The "Bitmap->[file:" prefix is the one IcgManager.parseICG matches to read
	 * the line back, so the two must change together.
	 */
	public String toString() {
		StringBuffer signbuf = new StringBuffer();
		signbuf.append("Bitmap->[file:");  //$NON-NLS-1$
		signbuf.append(bmpname);
		signbuf.append(']');
		signbuf.append("[x:" + x); //$NON-NLS-1$
		signbuf.append(']');
		signbuf.append("[y:" + y); //$NON-NLS-1$
		signbuf.append(']');
		signbuf.append("[cx:" + cx); //$NON-NLS-1$
		signbuf.append(']');
		signbuf.append("[cy:" + cy); //$NON-NLS-1$
		signbuf.append(']');
		signbuf.append(newline);
		return signbuf.toString();
	}
}
