package com.alnolix.form;

import com.alnolix.jpos.Interface5992Const;
import com.alnolix.util.IngenicoUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an eN-Touch 1000 .icf form file (a header, then one "Name->[key:value]..." line per
 * element) and builds the frames that load it on the terminal.
 * <p>
 * The frames are enable-form (0x11) frames: first <code>05 07 11 type form# count LRC</code>,
 * type being I92_FC_FORM to show the form or I92_FC_STORE_IN_FLASH to store it, and count the
 * number of element frames that follow; then one <code>05 LL 11 element values... LRC</code>
 * frame per element, each field value in the line's order, a number as one byte and anything
 * else as its CP850 text. Bitmaps go down as an image file, keyboards and keypads have
 * commands of their own, so these get no frame.
 */
public class ICForm implements Interface5992Const {

	/**
	 * Element line prefixes; an element's code in its frame is its index here plus one.
	 */
	private static final String[] ELEMENTS = {
		"Text->", "Button->", "Survey->", "Signature->", "LineDisplay->", "Script->", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		"Bitmap->", "Keyboard->", "Keypad->" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final int TEXT = 0, BUTTON = 1, SURVEY = 2, SIGNATURE = 3, LINEDISPLAY = 4,
		SCRIPT = 5, BITMAP = 6, KEYBOARD = 7, KEYPAD = 8, FRAMED = 6;

	private static final Pattern FIELD = Pattern.compile("\\[(\\w+):([^\\]]*)\\]"); //$NON-NLS-1$

	private int m_nFormNumber;
	private String m_sImageFileName;
	private boolean[] m_baHas = new boolean[ELEMENTS.length];
	/** Element lines that become frames, each as {code, line}. */
	private Vector m_Elements = new Vector();

	/**
	 * Reads the form file, replacing the form read before.
	 */
	public void vReadData(File fForm) throws IOException {
		m_nFormNumber = -1;
		m_sImageFileName = null;
		m_baHas = new boolean[ELEMENTS.length];
		m_Elements = new Vector();
		BufferedReader in = new BufferedReader(new FileReader(fForm));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("FormNumber->")) { //$NON-NLS-1$
					m_nFormNumber = Integer.parseInt(sField(line, "formnumber").trim()); //$NON-NLS-1$
				}
				for (int i = 0; i < ELEMENTS.length; i++) {
					if (line.startsWith(ELEMENTS[i])) {
						m_baHas[i] = true;
						if (i == BITMAP) {
							m_sImageFileName = sField(line, "file").replace('\\', File.separatorChar); //$NON-NLS-1$
						} else if (i < FRAMED) {
							m_Elements.add(new Object[] { Integer.valueOf(i + 1), line });
						}
					}
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the frames that show the form, ended by an array whose byte 0 is 0.
	 */
	public byte[][] makeDownloadData() {
		byte[][] frames = new byte[m_Elements.size() + 2][];
		// The same fall-back to 1 as the form service uses for the number it displays.
		int nNumber = m_nFormNumber < 0 || m_nFormNumber > 200 ? 1 : m_nFormNumber;
		frames[0] = baFrame(new byte[] { I92_FC_FORM, (byte) nNumber, (byte) m_Elements.size() });
		for (int i = 0; i < m_Elements.size(); i++) {
			Object[] element = (Object[]) m_Elements.get(i);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(((Integer) element[0]).intValue());
			Matcher m = FIELD.matcher((String) element[1]);
			while (m.find()) {
				String value = m.group(2);
				if (value.matches("-?\\d+")) { //$NON-NLS-1$
					data.write(Integer.parseInt(value));
				} else {
					byte[] text = IngenicoUtility.getCp850Bytes(value);
					data.write(text, 0, text.length);
				}
			}
			frames[i + 1] = baFrame(data.toByteArray());
		}
		frames[frames.length - 1] = new byte[] { 0 };
		return frames;
	}

	/**
	 * Turns the first frame of makeDownloadData into the one that stores the form in the
	 * terminal's flash under its form number.
	 */
	public byte[] baConvertToStored(byte[] frame) {
		byte[] stored = (byte[]) frame.clone();
		stored[3] = I92_FC_STORE_IN_FLASH;
		stored[stored.length - 1] = IngenicoUtility.calcCRC(stored, stored.length - 1);
		return stored;
	}

	private static byte[] baFrame(byte[] data) {
		byte[] frame = new byte[data.length + 4];
		frame[0] = FX_ENQ;
		frame[1] = (byte) frame.length;
		frame[2] = I92_FC_ENABLE_FORM;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[frame.length - 1] = IngenicoUtility.calcCRC(frame, frame.length - 1);
		return frame;
	}

	private static String sField(String line, String key) {
		Matcher m = FIELD.matcher(line);
		while (m.find()) {
			if (m.group(1).equals(key)) {
				return m.group(2);
			}
		}
		return ""; //$NON-NLS-1$
	}

	public int iGetFormNumber() {
		return m_nFormNumber;
	}

	public String sGetImageFileName() {
		return m_sImageFileName;
	}

	public boolean bFormHasText() {
		return m_baHas[TEXT];
	}

	public boolean bFormHasButtons() {
		return m_baHas[BUTTON];
	}

	public boolean bFormHasSurvey() {
		return m_baHas[SURVEY];
	}

	public boolean bFormHasSignature() {
		return m_baHas[SIGNATURE];
	}

	public boolean bFormHasLineDisplay() {
		return m_baHas[LINEDISPLAY];
	}

	public boolean bFormHasScript() {
		return m_baHas[SCRIPT];
	}

	public boolean bFormHasBitmap() {
		return m_baHas[BITMAP];
	}

	public boolean bFormHasKeyboard() {
		return m_baHas[KEYBOARD];
	}

	public boolean bFormHasKeypad() {
		return m_baHas[KEYPAD];
	}
}
