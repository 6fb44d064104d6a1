package com.alnolix.form;

import com.alnolix.form.icg.BitmapElement;
import com.alnolix.form.icg.ButtonElement;
import com.alnolix.form.icg.IcgHeader;
import com.alnolix.form.icg.IcgManager;
import com.alnolix.form.icg.SignatureElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Reads an i6xxx .icg form file and answers what the services need from it: the image files it
 * names, its version and which kinds of controls it holds. A button of type 0 is a control
 * button, type 1 a radio button and type 2 a check box.
 */
public class ICGForm {

	private IcgManager m_Manager = new IcgManager();

	/**
	 * The elements of the form read last; empty until a read succeeds.
	 */
	private Vector m_Elements = new Vector();

	/**
	 * Reads the form file, replacing the form read before.
	 */
	public void vReadData(File fForm) throws IOException {
		m_Elements = new Vector();
		if (!fForm.isFile()) {
			throw new FileNotFoundException(fForm.getPath());
		}
		if (!m_Manager.parseICG(fForm)) {
			throw new IOException("Could not read form file " + fForm.getPath());
		}
		m_Elements = m_Manager.getParsedICG();
	}

	/**
	 * Returns the paths of the images the form names (bitmaps and button images), with the
	 * form's path delimiter turned into this system's separator.
	 */
	public Set getImgFileSet() {
		Set set = new LinkedHashSet();
		char cDelimiter = File.separatorChar == '/' ? '\\' : File.separatorChar;
		for (Iterator it = m_Elements.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof IcgHeader && ((IcgHeader) o).getPathDelimeter() != 'd') {
				cDelimiter = ((IcgHeader) o).getPathDelimeter();
			}
		}
		for (Iterator it = m_Elements.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof BitmapElement) {
				vAddImage(set, ((BitmapElement) o).getImagePath(), cDelimiter);
			} else if (o instanceof ButtonElement) {
				vAddImage(set, ((ButtonElement) o).getUpImage(), cDelimiter);
				vAddImage(set, ((ButtonElement) o).getDownImage(), cDelimiter);
			}
		}
		return set;
	}

	private void vAddImage(Set set, String sPath, char cDelimiter) {
		if (sPath != null && sPath.trim().length() > 0) {
			set.add(sPath.trim().replace(cDelimiter, File.separatorChar));
		}
	}

	/**
	 * Returns the version from the form's header, or "" when it has none.
	 */
	public String getFormVersion() {
		for (Iterator it = m_Elements.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof IcgHeader) {
				return ((IcgHeader) o).getVersion().trim();
			}
		}
		return ""; //$NON-NLS-1$
	}

	public boolean hasControlButton() {
		return hasButton(0);
	}

	public boolean hasRadioButton() {
		return hasButton(1);
	}

	public boolean hasCheckBox() {
		return hasButton(2);
	}

	public boolean hasSignatureBox() {
		for (Iterator it = m_Elements.iterator(); it.hasNext();) {
			if (it.next() instanceof SignatureElement) {
				return true;
			}
		}
		return false;
	}

	private boolean hasButton(int iType) {
		for (Iterator it = m_Elements.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof ButtonElement && ((ButtonElement) o).getType() == iType) {
				return true;
			}
		}
		return false;
	}
}
