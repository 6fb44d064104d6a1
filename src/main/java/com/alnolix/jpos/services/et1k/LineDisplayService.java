/*
 * Drives a terminal's line display over the terminal's message handler, which is created in the
 * constructor and used for every command. open() fills in the fixed descriptions and geometry,
 * then builds a font byte from the optional "font" and "attribute" configuration properties. The
 * text methods require the device to be enabled, encode text as CP850 bytes and send it. Each
 * reply is then checked by its status byte, and some replies also by a trailing byte. Failures are
 * rethrown as JposException with JPOS_E_FAILURE.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseLineDisplayService;
import com.alnolix.util.IngenicoUtility;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

import org.apache.log4j.Logger;

/** The eN-Touch 1000 line display service. */
public class LineDisplayService extends BaseLineDisplayService implements jpos.services.LineDisplayService17, Interface5992Const {

	/**
	 * Font byte sent with every displayTextAt command: attribute in the upper nibble and font in
	 * the lower one, or 0 when either property is missing.
	 */
	private byte	m_yFont;

	private static Logger s_Logger = Logger.getLogger(com.alnolix.jpos.services.et1k.LineDisplayService.class);

	public LineDisplayService(final String	sLogicalDeviceName,
							  final JposEntry jeProps)
		throws JposException  {
		super(sLogicalDeviceName, jeProps);
		__m_MessageHandler    = new MessageHandler_Et1k(this,  jeProps);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\nHash code: "); 						buf.append(hashCode());
		buf.append("\nDevice Service Description: "); 		buf.append(__m_sDeviceServiceDescription);
		buf.append("\nDevice Service Version: "); 			buf.append(__m_nDeviceServiceVersion);
		return buf.toString();
	}

	@Override
	public synchronized void open(final String            sLogicalDeviceName,
				  				  final EventCallbacks ec) throws JposException {
		super.open(sLogicalDeviceName, ec);

		__m_sDeviceServiceDescription  = "Ingenico eN-Touch 1000 LineDisplay JPOS Service Driver";
		__m_sPhysicalDeviceName        = "Ingenico eN-Touch 1000";
		__m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 LineDisplay";

		m_yFont = 0;
		// Both properties must be present. If only one is configured, the font byte stays 0.
		if (__m_JposEntry.hasPropertyWithName("font") && __m_JposEntry.hasPropertyWithName("attribute")) {
			byte	bAttribute = ((Byte)__m_JposEntry.getPropertyValue("attribute")).byteValue();
			byte	bFont	   = ((Byte)__m_JposEntry.getPropertyValue("font")).byteValue();

			// Example: attribute 1 and font 2 give (1 << 4) | 2 = 0x12.
			m_yFont	   = (byte)((bAttribute << 4) | bFont);
		}

		// The geometry is fixed rather than read from the device. displayTextAt checks row and
		// column against __m_nDeviceRows and __m_nDeviceColumns.
		__m_nDeviceColumns = 40;
		__m_nColumns       = 40;

		__m_nDeviceRows    = 30;
		__m_nRows          = 30;

		__m_nMaximumX      = 320;
		__m_nMaximumY      = 240;

		__m_sScreenModeList = "15x40";

		setOpenedStatus(true);

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(toString());
		}
	}

	/** Changes the current buffer window.
	 *
	 * @param	index	Index of the window to select (0 or 1).
	 * @throw JposException	101 - JposConst.JPOS_E_CLOSED, 106 - JposConst.JPOS_E_ILLEGAL
	 */
	public void setCurrentWindow(int index) throws JposException {
		// The index is accepted only when the device is open and the index is 0 or 1. It is stored
		// without sending anything to the device.
		if (getOpen()) {
			if (index > 1) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid window");
			if (index < 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid window");
			__m_nCurrentWindow = index;
		}
		else {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
	}

	/** Clears the display.
	 *
	 * @throws JposException	105 - JposConst.JPOS_E_DISABLED, 111 - JposConst.JPOS_E_FAILURE
	 */
	public void clearText() throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		byte    [] bmsg;

		// Fixed four-byte clear command, sent through sendMyMsg with its explicit length of 4.
		bmsg = new byte[4];
		bmsg[0] = 0x05;
		bmsg[1] = 0x04;
		bmsg[2] = 0x31;
		bmsg[3] = 0x30;

		try {
			byte []	bData;

			bData = __m_MessageHandler.sendMyMsg(bmsg, 4);
			// The reply's byte 3 is treated as an unsigned offset. The byte at index 4 plus that
			// offset must equal the fixed value, and byte 3 itself must be 0 for success.
			if (bData[4 + (bData[3] & 0xff)] != 0x34) throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");

			if (bData[3] != 0) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "[" + bData[3] + "] Could not clear display");
			}
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/** displayText().
	 *
	 * @param data           Specifies the text to be displayed.
	 * @param nAttribute     Text attribute; only normal display is supported.
	 * @throws JposException 105 - JposConst.JPOS_E_DISABLED, 106 - JposConst.JPOS_E_ILLEGAL, 111 - JposConst.JPOS_E_FAILURE
	 */
	public void displayText(final String data, final int nAttribute) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		// Only DISP_DT_NORMAL passes, so blinking or any other attribute is rejected before
		// anything is sent.
		if (nAttribute != LineDisplayConst.DISP_DT_NORMAL) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute");
		}
		byte [] bData = IngenicoUtility.getCp850Bytes(data);
		try {
			byte [] bReply = __m_MessageHandler.sendRcvMsg((byte) 50, bData, bData.length);
			// Two status values in byte 3 count as success: 0 and 0x45. Any other value fails.
			if ((bReply[3] != 0) & (bReply[3] != 0x45)) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not DisplayTextAt");
			}
		}
		catch (JposException e) {
			throw e;
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display text", e);
		}
	}

	/** Displays a string at the given row and column.
	 *
	 * @param row        					Specifies the location of the first character to be filled. Indexing starts from 0.
	 * @param column      					Indexing starts from 0.
	 * @param data         					Specifies the text to be displayed.
	 * @param displayAttribute          	Not used.
	 * @throw JposException 				105 - JposConst.JPOS_E_DISABLED, 106 - JposConst.JPOS_E_ILLEGAL, 111 - JposConst.JPOS_E_FAILURE
	 */
	public void displayTextAt(final int row, final int column, final String data, final int displayAttribute) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		if (row >= __m_nDeviceRows) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Row outside of range");
		}

		if (column >= __m_nDeviceColumns) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Column outside of range");
		}

		String sData = data;

		// Text running past the last column is cut off. Example: column 35 with 10 characters
		// gives 10 + 35 > 40, so only substring(0, 5) is sent.
		if (sData.length() + column > __m_nDeviceColumns) {
			sData = sData.substring(0, __m_nDeviceColumns - column);
		}

		byte[] tbyte = IngenicoUtility.getCp850Bytes(sData);

		// Payload layout: byte count of the text, row, column, font byte, then the CP850 text
		// starting at index 4.
		byte[] TempDataToSend = new byte[tbyte.length + 4];
		TempDataToSend[0] = (byte)(TempDataToSend.length - 4);
		TempDataToSend[1] = (byte) row;
		TempDataToSend[2] = (byte) column;
		TempDataToSend[3] = m_yFont;
		System.arraycopy(tbyte, 0, TempDataToSend, 4, tbyte.length);
		try {
			byte [] bData = __m_MessageHandler.sendRcvMsg((byte) 52, TempDataToSend, TempDataToSend.length);
			// Same reply check as clearText, except that the trailing byte must match a different
			// fixed value.
			if (bData[4 + (bData[3] & 0xff)] != 0x31) throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			if (bData[3] != 0) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "[" + bData[3] + "] Display text failed");
			}
		}
		catch (JposException e) {
			throw e;
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display text at", e);
		}
	}

	/**
	 * Window management is accepted without effect, so callers get no error.
	 */
	public void createWindow(final int viewportRow, final int viewportColumn, final int viewportHeight, final int viewportWidth, final int windowHeight, final int windowWidth) throws JposException {
	}

	public void destroyWindow() throws JposException {
	}

	public void refreshWindow(final int window) throws JposException {
	}
}
