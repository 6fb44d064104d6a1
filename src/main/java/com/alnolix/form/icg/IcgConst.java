package com.alnolix.form.icg;

/**
 * Constants shared by the ICG elements.
 */
public interface IcgConst {
	/**
	 * Ends every line an element writes to the .icg file.
	 */
	public static final String newline = System.getProperty("line.separator"); //$NON-NLS-1$
}
