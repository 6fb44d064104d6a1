package com.alnolix.form.icg;

import java.util.Vector;

/**
 * Turns the lines of an .icg file back into the elements that wrote them. Each element line is
 * a run of "[key:value]" fields, as the elements' toString methods write them. The parsed
 * elements are collected until update hands them to IcgContainer.
 */
public class IcgParser {

	private Vector vector = new Vector();

	private IcgHeader header = new IcgHeader();
	private BitmapElement bitmap;
	private SignatureElement signature;
	private TextElement text;
	private ButtonElement button;
	private ScrollingElement scrolling;
	private PinEntryElement pinEntry;

	/**
	 * Stores one header line in the header being read. The code selects the field:
	 * 1 version, 2 target device, 3 target application, 4 path delimiter, 5 form number,
	 * 6 background color, 7 foreground color, 8 form attribute, 9 reference path convention.
	 */
	public void parseHeader(int code, String line) {
		// The value follows the prefix that IcgManager matched: "Version " on the first line, '='
		// on the target lines, "->" on the path convention line and ':' on the bracketed lines.
		String mark = code == 1 ? "Version " : (code < 4 ? "=" : (code == 9 ? "->" : ":")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String value = line.substring(line.indexOf(mark) + mark.length());
		if (code >= 4 && value.endsWith("]")) { //$NON-NLS-1$
			value = value.substring(0, value.length() - 1);
		}
		switch (code) {
		case 1: header.setVersion(value); break;
		case 2: header.setTargetDevice(value); break;
		case 3: header.setTargetApp(value); break;
		case 4: header.setPathDelimeter(value.length() > 0 ? value.charAt(0) : 'd'); break;
		case 5: header.setFormNumber(toInt(value)); break;
		case 6: header.setBGColor(toInt(value)); break;
		case 7: header.setFGColor(toInt(value)); break;
		// The header writes a transparent form as "0".
		case 8: header.setFormAttr("0".equals(value)); break; //$NON-NLS-1$
		case 9: header.setPath(value); break;
		}
	}

	public void addHeader() {
		vector.add(header);
		header = new IcgHeader();
	}

	/**
	 * @param line the rest of the line after "Bitmap->[file:".
	 */
	public void parseBitmap(String line) {
		bitmap = new BitmapElement();
		int end = line.indexOf("][x:"); //$NON-NLS-1$
		bitmap.setImagePath(line.substring(0, end < 0 ? line.indexOf(']') : end));
		String rest = line.substring(bitmap.getImagePath().length());
		bitmap.setX(intField(rest, "x")); //$NON-NLS-1$
		bitmap.setY(intField(rest, "y")); //$NON-NLS-1$
		bitmap.setCX(intField(rest, "cx")); //$NON-NLS-1$
		bitmap.setCY(intField(rest, "cy")); //$NON-NLS-1$
	}

	public void addBitmap() {
		vector.add(bitmap);
	}

	public void parseSignature(String line) {
		signature = new SignatureElement();
		signature.setX(intField(line, "x")); //$NON-NLS-1$
		signature.setY(intField(line, "y")); //$NON-NLS-1$
		signature.setCX(intField(line, "cx")); //$NON-NLS-1$
		signature.setCY(intField(line, "cy")); //$NON-NLS-1$
		signature.setTransparency(flag(line, "transparent")); //$NON-NLS-1$
		signature.setShow(flag(line, "show")); //$NON-NLS-1$
		signature.setFGColor(intField(line, "fgcolor")); //$NON-NLS-1$
		signature.setBGColor(intField(line, "bgcolor")); //$NON-NLS-1$
		signature.setBDColor(intField(line, "bordercolor")); //$NON-NLS-1$
	}

	public void addSignature() {
		vector.add(signature);
	}

	public void parseText(String line) {
		text = new TextElement();
		text.setX(intField(line, "x")); //$NON-NLS-1$
		text.setY(intField(line, "y")); //$NON-NLS-1$
		text.setId(intField(line, "id")); //$NON-NLS-1$
		text.setFont(intField(line, "font")); //$NON-NLS-1$
		text.setItalics(flag(line, "italics")); //$NON-NLS-1$
		text.setUnderline(flag(line, "underline")); //$NON-NLS-1$
		text.setReverse(flag(line, "reverse")); //$NON-NLS-1$
		text.setHyperlink(flag(line, "hyperlink")); //$NON-NLS-1$
		text.setJustify(flag(line, "justify")); //$NON-NLS-1$
		text.setFGColor(intField(line, "fgcolor")); //$NON-NLS-1$
		text.setBGColor(intField(line, "bgcolor")); //$NON-NLS-1$
		text.setLength(intField(line, "len")); //$NON-NLS-1$
		text.setText(lastField(line, "text")); //$NON-NLS-1$
	}

	public void addText() {
		vector.add(text);
	}

	public void parseButton(String line) {
		button = new ButtonElement();
		button.setX(intField(line, "x")); //$NON-NLS-1$
		button.setY(intField(line, "y")); //$NON-NLS-1$
		button.setCX(intField(line, "cx")); //$NON-NLS-1$
		button.setCY(intField(line, "cy")); //$NON-NLS-1$
		button.setId(intField(line, "id")); //$NON-NLS-1$
		button.setType(intField(line, "type")); //$NON-NLS-1$
		button.setState(flag(line, "state")); //$NON-NLS-1$
		button.setGroupId(intField(line, "groupid")); //$NON-NLS-1$
		button.setTextId(intField(line, "textid")); //$NON-NLS-1$
		button.setTransparency(flag(line, "transparent")); //$NON-NLS-1$
		button.setShow(flag(line, "show")); //$NON-NLS-1$
		button.setFGColor(intField(line, "fgcolor")); //$NON-NLS-1$
		button.setBGColor(intField(line, "bgcolor")); //$NON-NLS-1$
		button.setUpImage(field(line, "up")); //$NON-NLS-1$
		button.setDownImage(field(line, "down")); //$NON-NLS-1$
	}

	public void addButton() {
		vector.add(button);
	}

	public void parseScrolling(String line) {
		scrolling = new ScrollingElement();
		scrolling.setX(intField(line, "x")); //$NON-NLS-1$
		scrolling.setY(intField(line, "y")); //$NON-NLS-1$
		scrolling.setCX(intField(line, "cx")); //$NON-NLS-1$
		scrolling.setCY(intField(line, "cy")); //$NON-NLS-1$
		scrolling.setTransparency(flag(line, "transparent")); //$NON-NLS-1$
		scrolling.setFGColor(intField(line, "fgcolor")); //$NON-NLS-1$
		scrolling.setBGColor(intField(line, "bgcolor")); //$NON-NLS-1$
		scrolling.setBDColor(intField(line, "bordercolor")); //$NON-NLS-1$
		scrolling.setShow(flag(line, "show")); //$NON-NLS-1$
		scrolling.setFont(intField(line, "font")); //$NON-NLS-1$
	}

	public void addScrolling() {
		vector.add(scrolling);
	}

	public void parsePinEntry(String line) {
		pinEntry = new PinEntryElement();
		pinEntry.setPromptX(intField(line, "promptx")); //$NON-NLS-1$
		pinEntry.setPromptY(intField(line, "prompty")); //$NON-NLS-1$
		pinEntry.setEditX(intField(line, "editx")); //$NON-NLS-1$
		pinEntry.setEditY(intField(line, "edity")); //$NON-NLS-1$
		pinEntry.setPromptfgColor(intField(line, "promptfgcolor")); //$NON-NLS-1$
		pinEntry.setPromptbgColor(intField(line, "promptbgcolor")); //$NON-NLS-1$
		pinEntry.setEditfgColor(intField(line, "editfgcolor")); //$NON-NLS-1$
		pinEntry.setEditbgColor(intField(line, "editbgcolor")); //$NON-NLS-1$
		pinEntry.setMinkey(intField(line, "minkey")); //$NON-NLS-1$
		pinEntry.setMaxkey(intField(line, "maxkey")); //$NON-NLS-1$
		pinEntry.setCursorType(intField(line, "cursortype")); //$NON-NLS-1$
		pinEntry.setFont(intField(line, "font")); //$NON-NLS-1$
		// The pin entry element writes its flags inverted: true as "0".
		pinEntry.setDirection(!flag(line, "direction")); //$NON-NLS-1$
		pinEntry.setToFirstkey(intField(line, "firstkeytimeout")); //$NON-NLS-1$
		pinEntry.setToInterkey(intField(line, "interkeytimeout")); //$NON-NLS-1$
		pinEntry.setPromptMac(nullable(field(line, "promptmac"))); //$NON-NLS-1$
		pinEntry.setBeep(!flag(line, "beep")); //$NON-NLS-1$
		pinEntry.setFormattype(intField(line, "formattype")); //$NON-NLS-1$
		pinEntry.setKeytype(!flag(line, "keytype")); //$NON-NLS-1$
		pinEntry.setKeyindex(intField(line, "keyindex")); //$NON-NLS-1$
		pinEntry.setNoenterless(!flag(line, "noenterless")); //$NON-NLS-1$
		String echo = field(line, "echochar"); //$NON-NLS-1$
		pinEntry.setEchochar(echo == null || echo.length() == 0 ? 0 : echo.charAt(0));
		pinEntry.setLength(intField(line, "len")); //$NON-NLS-1$
		pinEntry.setPrompt(nullable(lastField(line, "prompt"))); //$NON-NLS-1$
	}

	public void addPinEntry() {
		vector.add(pinEntry);
	}

	/**
	 * Hands the elements of the file just read to IcgContainer and starts an empty list for the
	 * next file.
	 */
	public void update() {
		IcgContainer.updateVector(vector);
		vector = new Vector();
		header = new IcgHeader();
	}

	/**
	 * Returns the value of the "[key:value]" field, or null when the line has none.
	 */
	private static String field(String line, String key) {
		int start = line.indexOf("[" + key + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		if (start < 0) {
			return null;
		}
		start += key.length() + 2;
		int end = line.indexOf(']', start);
		return line.substring(start, end < 0 ? line.length() : end);
	}

	/**
	 * Returns the value of the last field of a line, which runs to the last ']' and so may hold
	 * brackets of its own.
	 */
	private static String lastField(String line, String key) {
		int start = line.indexOf("[" + key + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		if (start < 0) {
			return null;
		}
		start += key.length() + 2;
		int end = line.lastIndexOf(']');
		return line.substring(start, end < start ? line.length() : end);
	}

	private static int intField(String line, String key) {
		return toInt(field(line, key));
	}

	private static boolean flag(String line, String key) {
		return "1".equals(field(line, key)); //$NON-NLS-1$
	}

	private static String nullable(String value) {
		return "null".equals(value) ? null : value; //$NON-NLS-1$
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
