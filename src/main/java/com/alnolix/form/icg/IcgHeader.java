package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * Holds all header parsed data from .icg file.
 */
public class IcgHeader implements Serializable, IcgConst {
	// Header strings
	private String version;
	private String targetDevice;
	private String targetApp;

	// Header values
	private int formNum;
	private int fgcolor;
	private int bgcolor;
	private boolean transparent;
	
	// Header paths
	private String path;
	
	// Path delimeter
	private char pathdlmtr;

	public IcgHeader() {
		init();
	}

	private void init() {
		version = ""; //$NON-NLS-1$
		targetDevice = ""; //$NON-NLS-1$
		targetApp = ""; //$NON-NLS-1$
		// -1 marks no form number. While it holds, toString leaves out the FormNumber line.
		formNum = -1;
		fgcolor = (int) 0;
		bgcolor = (int) 0;
		transparent = false;
		path = ""; //$NON-NLS-1$
		// 'd' marks no delimiter. While it holds, toString leaves out the FormPath line.
		pathdlmtr = 'd';
	}
	
	public void setDefault() {
		init();
	}

	/**
	 * Stores software version. 
	 * 
	 * @param version software version.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns software version. 
	 * 
	 * @return software version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Save target device.
	 * 
	 * @param targetDevice target device.
	 */
	public void setTargetDevice(String targetDevice) {
		this.targetDevice = targetDevice;
	}
	
	/**
	 * Return target device.
	 * 
	 * @return target device.
	 */
	public String getTargetDevice() {
		return targetDevice;
	}

	/**
	 * Save target application.
	 * 
	 * @param targetApp target application.
	 */
	public void setTargetApp(String targetApp) {
		this.targetApp = targetApp;
	}
	
	/**
	 * Returns target application. 
	 * 
	 * @return target application.
	 */
	public String getTargetApp() {
		return targetApp;
	}
	
	/**
	 * Save path delimiter character.
	 * 
	 * @param pathdlmtr path delimiter.
	 */
	public void setPathDelimeter(char pathdlmtr) {
		this.pathdlmtr = pathdlmtr;
	}
	
	/**
	 * Returns path delimiter character. 
	 * 
	 * @return path delimiter.
	 */
	public char getPathDelimeter() {
		return pathdlmtr;
	}

	/**
	 * Stores form number for this instance.
	 * 
	 * @param formNum form number.
	 */
	public void setFormNumber(int formNum) {
		this.formNum = (int)formNum;
	}
	
	/**
	 * Returns form number for this instance.
	 * 
	 * @return form number.
	 */
	public int getFormNumber() {
		return formNum;
	}

	/**
	 * Save form foreground color value.
	 * 
	 * @param fgcolor foreground color value.
	 */
	public void setFGColor(int fgcolor) {
		this.fgcolor = fgcolor;
	}
	
	/**
	 * Returns form foreground color value.
	 * 
	 * @return foreground color value.
	 */
	public int getFGColor() {
		return fgcolor;
	}

	/**
	 * Save form background color value.
	 * 
	 * @param bgcolor background color value.
	 */
	public void setBGColor(int bgcolor) {
		this.bgcolor = bgcolor;
	}
	
	/**
	 * Returns form background color value.
	 * 
	 * @return background color value.
	 */
	public int getBGColor() {
		return bgcolor;
	}

	/**
	 * Save form attributes.
	 * 
	 * @param formAttr attributes of the form.
	 */
	public void setFormAttr(boolean formAttr) {
		this.transparent = formAttr;
	}
	
	/**
	 * Returns form attributes.
	 * 
	 * @return attributes of form.
	 */
	public boolean getFormAttr() {
		return transparent;
	}

	/**
	 * Sets the reference path convention.
	 * 
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Gets the reference path convention.
	 * 
	 * @return path 
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Writes the header block, one line per field. The "Reference Path Convention->" line must
	 * stay last: IcgManager.parseICG adds the header when it reads that line, so any field written
	 * after it would be read only after the header was added.
	 */
	public String toString() {
		StringBuffer headerbuf = new StringBuffer();
		// Each line prefix here is the one IcgManager.parseICG matches. Changing one means the
		// file no longer reads back into that field.
		headerbuf.append("Ingenico Form Generator - Version ");  //$NON-NLS-1$
		headerbuf.append(version);
		headerbuf.append(newline);
		headerbuf.append("Target Device=");  //$NON-NLS-1$
		headerbuf.append(targetDevice);
		headerbuf.append(newline);
		headerbuf.append("Target App="); //$NON-NLS-1$
		headerbuf.append(targetApp);
		headerbuf.append(newline);
		if (pathdlmtr != 'd' )	{
			headerbuf.append("FormPath->[delimiter:"); //$NON-NLS-1$
			headerbuf.append(pathdlmtr);
			headerbuf.append(']');
			headerbuf.append(newline);
		}
		if (formNum != -1) {
			headerbuf.append("FormNumber->[formnumber:" + formNum); //$NON-NLS-1$
			headerbuf.append(']');
			headerbuf.append(newline);
		}
		headerbuf.append("FormFGColor->[formfgcolor:" + fgcolor ); //$NON-NLS-1$
		headerbuf.append(']');
		headerbuf.append(newline);
		headerbuf.append("FormBGColor->[formbgcolor:" + bgcolor); //$NON-NLS-1$
		headerbuf.append(']');
		headerbuf.append(newline);
		headerbuf.append("FormAttr->[transparent:"); //$NON-NLS-1$
		headerbuf.append(transparent== true ? "0" : "1");  //$NON-NLS-1$ //$NON-NLS-2$
		headerbuf.append(']');
		headerbuf.append(newline);
		headerbuf.append("Reference Path Convention->"); //$NON-NLS-1$
		headerbuf.append(path);
		headerbuf.append(']');
		headerbuf.append(newline);
		return headerbuf.toString();
	}
}
