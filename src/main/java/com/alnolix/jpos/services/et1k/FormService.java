/*
 * Drives a form and signature terminal for JavaPOS through a message handler. It loads form
 * definitions named in the configuration and downloads them, and their bitmaps, in numbered
 * blocks. It then shows keypad, keyboard or data entry screens, and when a form ends it pulls back
 * the button, signature, script and survey results. setDeviceEnabled starts two threads that share
 * run(): one polls the device according to __m_nSOState, which startForm, the display methods and
 * vTerminateForm set, and the other moves queued events to the callbacks. Calls must go open,
 * claim, enable before startForm or storeForm. Most exchanges read reply byte 1 as the length, the
 * last byte as a CRC and byte 3 as a status.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.form.ICForm;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseFormService;
import com.alnolix.sig.decoder.NCR5991Decoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.FormService17;

import org.apache.log4j.Logger;

public class FormService extends BaseFormService implements FormService17, Interface5992Const {

	/**
	 * Parsed form definition, created once and reloaded by each startForm or storeForm;
	 * getPointArray and vTerminateForm read its flags to decide what to fetch, so they reflect the
	 * form loaded last.
	 */
	private ICForm m_IcfForm;
	
	private String m_sKeyboardPrompt;
	/**
	 * Two keypad prompt lines; open sets both to "", and getKeypadPrompts and displayKeypad read
	 * both slots, so the array must keep length two.
	 */
	private String[] m_KeypadPromptsStringArray;
	/**
	 * Prompt text and its MAC, both sent by displayDataEntryForm; open resets the MAC to eight '0'
	 * characters.
	 */
	private String m_sPrompt;
	private String m_sPromptMac;

	/**
	 * Format specifier (at most 40 characters) and its MAC, also sent by displayDataEntryForm
	 * after the prompt.
	 */
	private String m_sFormatSpecifier;
	private String m_sFormatSpecifierMac;
	
	/**
	 * Set by pollButtonData once the polling thread has already read the buttons, so
	 * vTerminateForm does not ask for them again; vTerminateForm clears it in its finally block.
	 */
	private boolean m_bGotButtonData;
	
	/**
	 * Class object cached by class$ the first time the logger initialiser below runs.
	 */
	static Class class$com$ingenico$jpos$services$et1k$FormService;
	private static Logger s_Logger = Logger.getLogger(class$com$ingenico$jpos$services$et1k$FormService == null ? (class$com$ingenico$jpos$services$et1k$FormService = class$("com.alnolix.jpos.services.et1k.FormService")) : class$com$ingenico$jpos$services$et1k$FormService);
	
	
	/**
	 * Builds the message handler before anything else; any failure there is logged and rethrown as
	 * JPOS_E_FAILURE, so no half-built service is returned.
	 */
	public FormService(String LogicalDeviceName_p, JposEntry jposEntry_p) throws JposException {
		super(LogicalDeviceName_p, jposEntry_p);
		 
		try {
			__m_MessageHandler = new MessageHandler_Et1k(this, jposEntry_p);
		}
		catch(Exception e) {
			s_Logger.fatal("Could not intialize MessageHandler", e);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get MessageHandler ", e);
		}	
		
		// A single ICForm instance is kept for the life of the service and refilled by vReadData
		// on each form load.
		m_IcfForm = new ICForm();
		
		if(s_Logger.isDebugEnabled())
			s_Logger.debug(toString());
	}
	
	/**
	 * Diagnostic text of hash code, service description and version, written to the debug log
	 * after construction and after open.
	 */
	public String toString() {
		StringBuffer sbClassInformation = new StringBuffer();
		
		sbClassInformation.append("\nHash code: ");
		sbClassInformation.append(hashCode());
		sbClassInformation.append("\nDevice Service Description: ");
		sbClassInformation.append(__m_sDeviceServiceDescription);
		sbClassInformation.append("\nDevice Service Version: ");
		sbClassInformation.append(__m_nDeviceServiceVersion);
		
		return sbClassInformation.toString();
	}


	/**
	 * The base open runs first; if it throws, nothing below runs, so capabilities, buffers and the
	 * opened status stay as they were.
	 */
	public synchronized void open(String s, EventCallbacks eventCallbacks) throws JposException {

		try {
			super.open(s, eventCallbacks);
		}
		catch(JposException joposexception) {
			s_Logger.fatal("Caught JposException at open", joposexception);
			throw joposexception;
		}
		
		// Capabilities are fixed for this device and do not come from the configuration entry.
		__m_bCapRealTimeData = false;
		__m_bCapPhysicalKeypad = false;
		__m_bCapSplitScreen = true;
		__m_bCapSurvey = true;
		__m_bCapMAC = true;
		__m_bCapDataEntryForm = true;
		__m_bCapFormatSpecifier = true;
		__m_nCapBitmap = 1;
		__m_nMaxCols = 40;
		__m_nMaxRows = 30;
		__m_nDeviceColumns = __m_nMaxCols;
		__m_nDeviceRows = __m_nMaxRows;
		__m_nMaximumX = 2317;
		__m_nMaximumY = 1738;
		__m_sScreenModeList = "15x40";
		m_bGotButtonData = false;

		// An optional "sigDecoder" property names the decoder class; it is loaded by name and
		// built with its no-argument constructor, and without the property the built-in
		// NCR5991Decoder is used.
		if(__m_JposEntry.hasPropertyWithName("sigDecoder")) {
			String sDecoderClassName = (String)__m_JposEntry.getPropertyValue("sigDecoder");
			
			try {
				// A class that loads but is not a SignatureDataDecoder raises ClassCastException
				// here, which none of the catch blocks below handle.
				__m_SignatureDataDecoder = (SignatureDataDecoder)Class.forName(sDecoderClassName).newInstance();
			}
			catch(ClassNotFoundException classnotfoundexception) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not find Decoder class", classnotfoundexception);
			}
			catch(IllegalAccessException illegalaccessexception) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "IllegalAcces to Decoder", illegalaccessexception);
			}
			catch(InstantiationException instantiationexception) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not instantiate Decoder", instantiationexception);
			}
		}
		else
			__m_SignatureDataDecoder = new NCR5991Decoder();

		// Clears all results from any earlier session so getters return empty arrays rather than
		// stale data.
		__m_VectorOfRawScriptData = new Vector();
		__m_VectorOfPointsOfScriptData = new Vector();
		__m_byteArrayOfRawData = new byte[0];
		__m_PointArray = new Point[0];
		__m_SurveyDatabyteArray = new byte[2];
		m_sPrompt = "";
		m_sPromptMac = "00000000";
		m_sFormatSpecifier = "";
		m_sFormatSpecifierMac = "00000000";
		m_sKeyboardPrompt = "";
		// Both prompt slots start as "" because displayKeypad calls equals on them and would fail
		// on null.
		m_KeypadPromptsStringArray = new String[2];
		m_KeypadPromptsStringArray[0] = "";
		m_KeypadPromptsStringArray[1] = "";
		// Marked as opened only after every step above has succeeded.
		setOpenedStatus(true);
		
		if(s_Logger.isDebugEnabled())
			s_Logger.debug(toString());
	}
	
	
	/**
	 * Requires open and claimed. Enabling starts two threads on this object's run(), named by
	 * role; disabling clears the alive flag and drops both references, so each thread leaves its
	 * loop at the next check, which is within about one 750 ms sleep.
	 */
	public synchronized void setDeviceEnabled(boolean flag)	throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		
		// Enabling twice is a no-op, but disabling while already disabled still runs the disable
		// path and clears the terminal screen.
		if(getDeviceEnabled() && flag == true) {
			s_Logger.debug("Form device already enabled");
			return;
		}
		
		try {
			if(flag) {
				// Guards against starting a second pair of threads while the alive flag is still
				// set.
				if(!__m_bIsThreadAlive) {
					setState(JposConst.JPOS_S_BUSY);
					__m_bIsThreadAlive = true;
					__m_QueueThread = new Thread(this, "FormQueue");
					__m_QueueThread.start();
					__m_IOThread = new Thread(this, "FormEvents");
					__m_IOThread.start();
				}
			} else {
				__m_bIsThreadAlive = false;
				__m_IOThread = null;
				__m_QueueThread = null;
				setState(JposConst.JPOS_S_IDLE);
				__m_MessageHandler.clearTerminalScreen();
			}
		}
		catch(Exception exception) {
			s_Logger.fatal(flag ? "Could not enable device" : "Could not disable device", exception);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable/disable device", exception);
		}
		// Both paths leave __m_nSOState at 16, a value on which run() polls nothing, since it acts
		// only on 5 and 4.
		__m_nSOState = 16;
		setDeviceEnabledStatus(flag);
	}

	
	/**
	 * Only requires open; lengths are not checked here, and displayKeypad concatenates both lines.
	 */
	public void setKeypadPrompts(String s, String s1) throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
		
		m_KeypadPromptsStringArray[0] = s;
		m_KeypadPromptsStringArray[1] = s1;
	}

	
	/**
	 * Joins both slots with ", ", so ("Amount", "") returns "Amount, ".
	 */
	public String getKeypadPrompts() throws JposException {
	
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
		
		StringBuffer sbKeypadStrings = new StringBuffer();
		
		sbKeypadStrings.append(m_KeypadPromptsStringArray[0]);
		sbKeypadStrings.append(", ");
		sbKeypadStrings.append(m_KeypadPromptsStringArray[1]);
		
		return sbKeypadStrings.toString();
	}

	
	/**
	 * Clears the second slot so displayKeypad shows only this line.
	 */
	public void setKeypadPrompt(String s) throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
		
		m_KeypadPromptsStringArray[0] = s;
		m_KeypadPromptsStringArray[1] = "";
	}

	
	public String getKeypadPrompt() throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");

		return m_KeypadPromptsStringArray[0];
	}

	
	/**
	 * Rejected only when the physical keypad capability is set; open sets it false, so normally
	 * the value is kept for displayKeyboard.
	 */
	public void setKeyboardPrompt(String s) throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
		if(getCapPhysicalKeypad())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feature not supported");
		
		m_sKeyboardPrompt = s;
	}

	
	public String getKeyboardPrompt() throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not opened");
		if(getCapPhysicalKeypad())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Feature not supported");
		
		return m_sKeyboardPrompt;
	}

	
	/**
	 * Requires a claimed device; texts longer than 81 characters are refused, so 81 is accepted
	 * and 82 throws. A null text fails on length().
	 */
	public void setPrompt(String s) throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		int iLen = s.length();
		if(iLen > 81)
			throw new JposException(JposConst.JPOS_E_FAILURE, "Prompt text too long");
		
		m_sPrompt = s;
		if(s_Logger.isDebugEnabled())
			s_Logger.debug(m_sPrompt);
	}

	
	public String getPrompt() throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		return m_sPrompt;
	}

	
	/**
	 * No length check: displayDataEntryForm copies every character of the MAC into its message.
	 */
	public void setPromptMAC(String s) throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		m_sPromptMac = s;
		if(s_Logger.isDebugEnabled())
			s_Logger.debug(m_sPromptMac);
	}

	
	public String getPromptMAC() throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		return m_sPromptMac;
	}

	
	/**
	 * Up to 40 characters are accepted; a 41-character specifier throws before the stored value
	 * changes.
	 */
	public void setFormatSpecifier(String s) throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		int iLen = s.length();
		if(iLen > 40)
			throw new JposException(JposConst.JPOS_E_FAILURE, "Format Specifier string too long");
		
		m_sFormatSpecifier = s;
		if(s_Logger.isDebugEnabled())
			s_Logger.debug(m_sFormatSpecifier);
	}

	
	public String getFormatSpecifier() throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		return m_sFormatSpecifier;
	}

	
	public void setFormatSpecifierMAC(String s) throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		m_sFormatSpecifierMac = s;
		if(s_Logger.isDebugEnabled())
			s_Logger.debug(m_sFormatSpecifierMac);
	}

	
	public String getFormatSpecifierMAC() throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
		
		return m_sFormatSpecifierMac;
	}

	
	/**
	 * Passes 0 to the inherited overload when the loaded form has a signature and -1 otherwise.
	 */
	public Point[] getPointArray() throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not claimed");
		if(m_IcfForm.bFormHasSignature())
			return getPointArray(0);
		else
			return getPointArray(-1);
	}

	
	/**
	 * Font type must be 0, 1, 2 or 6 and attribute 0 to 7. The style byte puts the attribute in
	 * the high nibble and the type in the low nibble, so type 2 with attribute 3 gives 0x32.
	 */
	public void setFont(int iFontType_p, int iFontAttribute_p) throws JposException {
		
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not claimed");

		if(iFontType_p != 0 && iFontType_p != 1 && iFontType_p != 2) 
			if(iFontType_p != 6)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "FONT TYPE NOT VALID");

		if(iFontAttribute_p != 0 && iFontAttribute_p != 1 
				&& iFontAttribute_p != 2 && iFontAttribute_p != 3
				&& iFontAttribute_p != 4 && iFontAttribute_p != 5
				&& iFontAttribute_p != 6 && iFontAttribute_p != 7)
		 {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "ATTRIBUTE TYPE NOT VALID");
		 }

		// The style is stored before the device call, so displayTextAt(int, int, String) uses it
		// even if sending it fails.
		__m_yFontStyle = (byte)(iFontAttribute_p << 4 | iFontType_p);
		 
		 try {
			 __m_MessageHandler.setDefaultFont(__m_yFontStyle);
		 }
		 catch(Exception e) {
			 s_Logger.fatal("Could not set default font", e);
			 throw new JposException(JposConst.JPOS_E_FAILURE, "Could not set device default font", e);
		 }
	}


	/**
	 * Loads the form named by a configuration property, shows it either by downloading it or by
	 * asking the device to recall a stored copy, and then marks the form running.
	 */
	public void startForm(String s, boolean flag) throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		// Input left from an earlier form is cleared before the new form is loaded.
		clearInput();
		
		if(s_Logger.isDebugEnabled()) {
			s_Logger.debug(s);
			s_Logger.info(flag ? "Displaying stored form: " + s : "Display form not previously stored: " + s);
		}
		
		try {
			StringBuffer sbStoredFormNameRequested = new StringBuffer();
			
			// The form name is a property key whose value is a file name appended directly to
			// __m_sFormPath, so that path must already end with a separator.
			if(!__m_JposEntry.hasPropertyWithName(s)) {
				s_Logger.fatal("Form file name specified in configuration file does not exist");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Form name specified is not valid");
			}
					
			sbStoredFormNameRequested.append(__m_sFormPath).append((String)__m_JposEntry.getPropertyValue(s));
			
			if(s_Logger.isDebugEnabled())
				s_Logger.info(sbStoredFormNameRequested.toString());
			
			File PathNameOfForm = new File(sbStoredFormNameRequested.toString());

			if(!PathNameOfForm.exists())
			{
				s_Logger.fatal("Form file does not exist");
				throw new JposException(JposConst.JPOS_E_FAILURE, sbStoredFormNameRequested.toString());
			}
			
			// Parses the file and builds the download blocks; each row is one message, and the
			// send loop below stops at the first row whose first byte is 0.
			m_IcfForm.vReadData(PathNameOfForm);
			__m_Fx11byteArrays = m_IcfForm.makeDownloadData();
		}
		catch(JposException joposexception) {
			s_Logger.fatal("Caught JposException", joposexception);
			throw joposexception;
		}
		catch(Exception exception) {
			s_Logger.fatal("Caught Exception", exception);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Form name does not specify an actual file", exception);
		}

		// Form numbers outside 0 to 200 are forced to 1; the same clamp is repeated in vSendImage.
		__m_nStoredFormNumber = m_IcfForm.iGetFormNumber();

		if(__m_nStoredFormNumber < 0 || __m_nStoredFormNumber > 200)
			__m_nStoredFormNumber = 1;

		// Keyboard and keypad forms only show the input screen and return, so no blocks are sent
		// and the running flags and state set at the end are left as displayKeyboard or
		// displayKeypad set them.
		if(m_IcfForm.bFormHasKeyboard()) {
			displayKeyboard();
			return;
		}
		
		if(m_IcfForm.bFormHasKeypad()) {
			displayKeypad();
			return;
		}
		
		// A form not stored on the device needs its bitmap downloaded first; a stored form
		// replaces the download rows with one short recall message.
		if(!flag) {
			if(m_IcfForm.bFormHasBitmap())
				vSendImage();
		} else {
			
			// Rows are zero-filled, so row 1 starts with 0 and ends the send loop after the single
			// recall message. Its length byte is 6 and its CRC over bytes 0 to 4 goes in byte 5.
			__m_Fx11byteArrays = new byte[3][20];
			__m_Fx11byteArrays[0][0] = 5;
			__m_Fx11byteArrays[0][1] = 6;
			__m_Fx11byteArrays[0][2] = 33;
			__m_Fx11byteArrays[0][3] = 0;
			__m_Fx11byteArrays[0][4] = (byte)__m_nStoredFormNumber;
			__m_Fx11byteArrays[0][5] = IngenicoUtility.calcCRC(__m_Fx11byteArrays[0], 5);
			__m_Fx11byteArrays[1][0] = 0;
		}
			
		try {
			if(m_IcfForm.bFormHasBitmap()) {
				
				s_Logger.debug("Form has a bitmap");
				
				// Sends a fixed 5-byte message carrying the form number, with its CRC over the
				// first four bytes in byte 4.
				byte abyte1[] = new byte[5];
				abyte1[0] = 5;
				abyte1[1] = 5;
				abyte1[2] = 33;
				abyte1[3] = (byte)__m_nStoredFormNumber;
				abyte1[4] = IngenicoUtility.calcCRC(abyte1, 4);
				
				byte abyte2[] = __m_MessageHandler.sendMyMsg(abyte1, 5);
				// The reply length comes from byte 1; with a length of 6 the CRC over bytes 0 to 4
				// must equal byte 5.
				int len = (abyte2[1] & 0xff);
				if(IngenicoUtility.calcCRC(abyte2, len - 1) != abyte2[len - 1])
					throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			}

			// Blocks are sent only when the form has at least one element the device must draw or
			// collect.
			if(m_IcfForm.bFormHasScript() || m_IcfForm.bFormHasSignature() || m_IcfForm.bFormHasLineDisplay() || 
					m_IcfForm.bFormHasButtons() || m_IcfForm.bFormHasText() || m_IcfForm.bFormHasSurvey()) {
				
				for(int i = 0; __m_Fx11byteArrays[i][0] != 0;) {
					
					// The length for each row comes from its own byte 1, masked to 0 to 255.
					byte abyte3[] = __m_MessageHandler.sendMyMsg(__m_Fx11byteArrays[i], __m_Fx11byteArrays[i][1] & 0xff);
					i++;
					int iCurrentIndex = abyte3[1] & 0xff;
					
					if(IngenicoUtility.calcCRC(abyte3, iCurrentIndex - 1) != abyte3[iCurrentIndex - 1]) {
						s_Logger.fatal("CRC check failed");
						throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
					}
					
					// A zero in reply byte 2 on the first block is logged as a possible power-up
					// and the whole sequence restarts from row 0; on later blocks only a non-zero
					// status byte counts as failure.
					if(abyte3[2] == 0 && i == 1) {
						s_Logger.debug("Device may have powered up");
						i = 0;
					} else if(abyte3[3] != 0) {
						s_Logger.fatal("Error status code returned by device");
						throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display form.");
					}
				}
			}
				
		}
		catch(JposException joposexception) {
			s_Logger.fatal("Caught JposException", joposexception);
			throw joposexception;
		}
		catch(Exception exception) {
			s_Logger.fatal("Caught Exception", exception);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display form", exception);
		}

		// Form mode replaces any keypad mode and drops earlier keyed data; the service reports
		// busy until vTerminateForm or pollButtonData sets it idle.
		__m_bFormRunning = true;
		__m_bKeypadRunning = false;
		__m_sKeyedData = null;
		setState(JposConst.JPOS_S_BUSY);
	
		// Forms with buttons set state 4 so the I/O thread starts pollButtonData; all other forms
		// set 16, which run() does not poll.
		if(m_IcfForm.bFormHasButtons()) {
			s_Logger.debug("Form has buttons");
			__m_nSOState = 4;
		} else {
			__m_nSOState = 16;
		}
	}


	/**
	 * Downloads the form's image file in numbered blocks, each answered by a CRC-checked reply
	 * with a status of 0, and ends with an empty closing block.
	 */
	private void vSendImage() throws JposException 
	{

		int iStoredFormNumber = m_IcfForm.iGetFormNumber();
		if (iStoredFormNumber < 0 || iStoredFormNumber > 200) {
		    iStoredFormNumber = 1;
		}

		BufferedInputStream bufferedinputstream = null;
		
		String sPathnameOfFileToDownload = m_IcfForm.sGetImageFileName();

		File pathnameToLoad = new File(sPathnameOfFileToDownload);

		if(!pathnameToLoad.exists())
		{
			if (s_Logger.isDebugEnabled()) {
			    s_Logger.debug("Image file does not exist " + sPathnameOfFileToDownload);
			}
			throw new JposException(JposConst.JPOS_E_FAILURE, "Image file does not exist");
		}

		try {
			
				bufferedinputstream = new BufferedInputStream(new FileInputStream(pathnameToLoad));
				// The total size is taken once from available() before reading; the loop below
				// compares the running byte count against it.
				int iTotalNumberOfBlocks = bufferedinputstream.available();
				
				int iByteCount = 0;
				int iBlockNumber = 0;
				
				// Header: byte 1 holds the length (data plus 6), byte 3 the block counter, which
				// wraps as a byte after 255, and byte 4 the form number. The data starts at index
				// 5, followed by one CRC byte.
				byte abyte1[] = new byte[230];
				abyte1[0] = 5;
				abyte1[1] = -122;
				abyte1[2] = 81;
				abyte1[3] = (byte)iBlockNumber++;
				abyte1[4] = (byte)iStoredFormNumber;
				
				// The first block carries at most 128 bytes; later blocks carry up to 223 (230 -
				// 7).
				int iBytesRead = bufferedinputstream.read(abyte1, 5, 128);
				abyte1[1] = (byte)(iBytesRead + 6);
				iByteCount += iBytesRead; 
				
				abyte1[iBytesRead + 5] = IngenicoUtility.calcCRC(abyte1, iBytesRead + 5);
				
				byte abyte2[] = __m_MessageHandler.sendMyMsg(abyte1, iBytesRead + 6);
				
				int iResponseMessageLength = abyte2[1] & 0xff;
				
				
				if(IngenicoUtility.calcCRC(abyte2, iResponseMessageLength - 1) != abyte2[iResponseMessageLength - 1])
					throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
				if(abyte2[3] != 0)
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load file");
				
				boolean bDownloadComplete = false;
				// For a 300-byte file the blocks are 0 with 128 bytes, 1 with 172 bytes, and 2 as
				// the empty closing block.
				byte abyte3[] = new byte[230 - 7];
				
				// send data blocks until everything available has been read, then the closing block
				while(!bDownloadComplete) {
						// While bytes remain, another data block goes out; once the count reaches
						// the total, control falls through to the closing block, so a file of 128
						// bytes or less goes straight to it.
						if(iTotalNumberOfBlocks != iByteCount) {
							 iBytesRead = bufferedinputstream.read(abyte3);
							 iByteCount += iBytesRead;
							 abyte1[1] = (byte)(iBytesRead + 6);
							 abyte1[3] = (byte)iBlockNumber++;
							 for(int i = 0; i < iBytesRead; i++)
								 abyte1[5 + i] = abyte3[i];
	
							 abyte1[iBytesRead + 5] = IngenicoUtility.calcCRC(abyte1, iBytesRead + 5);
							 abyte2 = __m_MessageHandler.sendMyMsg(abyte1, iBytesRead + 6);
							 iResponseMessageLength = abyte2[1] & 0xff;
							 if(IngenicoUtility.calcCRC(abyte2, iResponseMessageLength - 1) != abyte2[iResponseMessageLength - 1])
								 throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
							 if(abyte2[3] != 0)
								 throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load file");
							 if(iTotalNumberOfBlocks != iByteCount)
								 continue;
						}
						// The closing block has no data: its length is 6, it uses the next block
						// number, and its CRC goes in byte 5.
						abyte1[1] = 6;
						abyte1[3] = (byte)iBlockNumber;
						abyte1[5] = IngenicoUtility.calcCRC(abyte1, 5);
						abyte2 = __m_MessageHandler.sendMyMsg(abyte1, 6);
						iResponseMessageLength = abyte2[1] & 0xff;
						if(IngenicoUtility.calcCRC(abyte2, iResponseMessageLength - 1) != abyte2[iResponseMessageLength - 1])
							throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
						if(abyte2[3] != 0)
							throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load file");
						bDownloadComplete = true;
				}
				
		}
		catch(JposException joposexception) {
			s_Logger.fatal("Caught JposException", joposexception);
			throw joposexception;
		}
		catch(Exception exception) {
			s_Logger.fatal("Caught Exception", exception);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load file", exception);
		}
		finally {
			try {
				if(bufferedinputstream != null)
					bufferedinputstream.close();
			}
			catch (IOException ioexception) {
				s_Logger.fatal("Caught IOException", ioexception);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not close io stream", ioexception);
			}
		}
	}
	

	/**
	 * Only data entry forms are supported: a true flag downloads the file into slot i, and false
	 * is refused.
	 */
	public void storeForm(String s, int i, boolean flag) throws JposException {
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		if(!getCapDataEntryForm())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported");
		if(flag) {
			storeDataEntryForm(s, i);
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported");
		}
	}
	

	/**
	 * Downloads a form file into device slot iStoredFormNumber as numbered blocks of up to 200
	 * data bytes, followed by an empty closing block.
	 */
	private void storeDataEntryForm(String sFormName, int iStoredFormNumber) throws JposException {
		
		int iBlockNumber = 0;
	    byte abyte0[] = null;
	    byte abyte1[] = null;
	    int iBytesRead = 0;
		
		StringBuffer sbPathnameToDownload = new StringBuffer();
		sbPathnameToDownload.append(__m_sFormPath).append(__m_JposEntry.getPropertyValue(sFormName));

		File pathnameToDownload = new File(sbPathnameToDownload.toString());

		if(!pathnameToDownload.exists())
		{
			s_Logger.warn("File does not exist");
			throw new JposException(JposConst.JPOS_E_FAILURE, "Form name specified is not a valid form name");
		}

		FileInputStream FileInfo = null;
		try
		{
	        FileInfo = new FileInputStream(pathnameToDownload);
	        // Header: byte 2 is fixed and byte 4 holds the slot number; bytes 1 and 3 are filled
	        // for each block with the length (data plus 6) and the block counter.
	        byte Message[] = new byte[206];
	        Message[0] = 5;
	        Message[2] = 24;
	        Message[4] = (byte)iStoredFormNumber;
	        byte BytesFromImage[] = new byte[200];

	        do {
		          iBytesRead = FileInfo.read(BytesFromImage);
		          // end of file: only the closing block is left to send
		          if(iBytesRead < 0)
			            break;
		          // A full read of 200 bytes gives a length of 206 and the loop continues; a
		          // length below 200 (fewer than 194 bytes read) ends it after that block.
		          Message[1] = (byte)(iBytesRead + 6);
		          if(iBytesRead > 200){
			            break;
		          }
		          Message[3] = (byte)iBlockNumber++;
		          for(int i = 0; i < iBytesRead; i++)
			            Message[5 + i] = BytesFromImage[i];

		          Message[iBytesRead + 5] = IngenicoUtility.calcCRC(Message, iBytesRead + 5);

		          abyte1 = __m_MessageHandler.sendMyMsg(Message, iBytesRead + 6);

		          int iResponseMessageLength = abyte1[1] & 0xff;
		          
		          // For a 450-byte file, blocks 0 and 1 carry 200 bytes and block 2 carries 50
		          // (length 56), which ends the loop before closing block 3 is sent.
		          if(IngenicoUtility.calcCRC(abyte1, iResponseMessageLength - 1) != abyte1[iResponseMessageLength - 1])
			            throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
		          
		          if(abyte1[3] != 0)
			            throw new JposException(JposConst.JPOS_E_FAILURE, "ICK Form download failed (Block " + (iBlockNumber - 1) + ")");
	        } while((Message[1] & 0xff) >= 200);

	        // The closing block reuses the header with no data: its length is 6, it carries the
	        // next block number, and its CRC is at index 5.
	        Message[1] = 6;
	        Message[3] = (byte)iBlockNumber; 
	        Message[5] = IngenicoUtility.calcCRC(Message, 5);
	        abyte0 = __m_MessageHandler.sendMyMsg(Message, 6);
	        int iResponseMessageLength = abyte0[1] & 0xff;
	        if(IngenicoUtility.calcCRC(abyte0, iResponseMessageLength - 1) != abyte0[iResponseMessageLength - 1])
	        	throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
	        if(abyte0[3] != 0)
	        	throw new JposException(JposConst.JPOS_E_FAILURE, "Image download failed (Block " + (iBlockNumber - 1) + ")");
		}
		catch(Exception exception) {
			s_Logger.fatal("Image file could not be processed", exception);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Image file could not be processed");
		}
		finally {
			try {
				if(FileInfo != null)
					FileInfo.close();
			}
			catch(IOException ioexception) {
				s_Logger.warn("Could not close io stream", ioexception);
			}
		}
	}


	/**
	 * The flag is ignored; this is the same as storeForm(s).
	 */
	public void storeForm(String s, boolean flag) throws JposException {
		storeForm(s);
	}


	/**
	 * Like startForm, but the first download block is converted with baConvertToStored so the
	 * device keeps the form, and nothing is shown. Form number, input and running state are left
	 * unchanged.
	 */
	public void storeForm(String s) throws JposException {		
		
			if(!getOpen())
				throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
			if(!getClaimed())
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
			if(!getDeviceEnabled())
				throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

			if(__m_JposEntry.hasPropertyWithName(s)) {
				StringBuffer sbPathnameToDownload = new StringBuffer();
				sbPathnameToDownload.append(__m_sFormPath).append(__m_JposEntry.getPropertyValue(s));
				File pathnameToDownload = new File(sbPathnameToDownload.toString());
				if(!pathnameToDownload.exists())
				{
					StringBuffer sbError = new StringBuffer("Form name, ");
					sbError.append(s);
					sbError.append(", does not specify an actual file.");
					s_Logger.warn("Form file name not valid");
					throw new JposException(JposConst.JPOS_E_FAILURE, sbError.toString());
				}
				try {
					m_IcfForm.vReadData(pathnameToDownload);
					__m_Fx11byteArrays = m_IcfForm.makeDownloadData();
					__m_Fx11byteArrays[0] = m_IcfForm.baConvertToStored(__m_Fx11byteArrays[0]);
				}
				catch(Exception exception){
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not prepare downloadable form data", exception);
				}
				// The bitmap always goes first, before the form blocks that refer to it.
				if(m_IcfForm.bFormHasBitmap())
					vSendImage();
				
				int iResponseMessageIndex = 0;
				if(m_IcfForm.bFormHasScript() || m_IcfForm.bFormHasSignature() || m_IcfForm.bFormHasLineDisplay() || 
							m_IcfForm.bFormHasButtons() || m_IcfForm.bFormHasText() || m_IcfForm.bFormHasSurvey()) {
							try
							{
								while(__m_Fx11byteArrays[iResponseMessageIndex][0] != 0) {
									byte abyte1[] = __m_MessageHandler.sendMyMsg(__m_Fx11byteArrays[iResponseMessageIndex], __m_Fx11byteArrays[iResponseMessageIndex][1] & 0xff);
									iResponseMessageIndex++;
									int i = abyte1[1] & 0xff;
									if(IngenicoUtility.calcCRC(abyte1, i - 1) != abyte1[i - 1])
										throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
									// A zero in reply byte 2 on the first block restarts the
									// download from block 0, as in startForm.
									if(abyte1[2] == 0 && iResponseMessageIndex == 1){
										iResponseMessageIndex = 0;
										continue;
									}else if(abyte1[3] != 0){
										throw new JposException(JposConst.JPOS_E_FAILURE, "Store Form Failed");
									}
								}
							}
							catch(JposException joposexception1) {
								throw joposexception1;
							}
							catch(Exception exception) {
								throw new JposException(JposConst.JPOS_E_FAILURE, "Store Form Failed", exception);
							}
						}
			}
			else
			{
				s_Logger.warn("Form property does not exist");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Form property does not exist");
			}
	}


	/**
	 * Only blink attribute 0 is accepted. The text is encoded with getCp850Bytes and sent as
	 * command 0x32; a reply status of 0 or 69 counts as success, and no CRC or enabled check is
	 * made.
	 */
	public void displayText(String s, int i) throws JposException {
		if(i != 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute");
		
		System.out.println(s);
		
		byte abyte1[] = IngenicoUtility.getCp850Bytes(s);
		
		try {
			byte abyte0[] = __m_MessageHandler.sendRcvMsg((byte)0x32, abyte1, abyte1.length);
			
			if( (abyte0[3] != (byte) 0x00) & (abyte0[3] != (byte)69))
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not DisplayText");
		}
		catch (JposException joposexception) {
			throw joposexception;
		}
		catch (Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display text", exception);
		}
		
		finally {}
	}


	/**
	 * Same as the two-argument form with a timeout of 0.
	 */
	public void displayDataEntryForm(int i) throws JposException {
		
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		if(!getCapDataEntryForm())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported");
		
		displayDataEntryForm(i, 0);
	}


	/**
	 * Shows stored data entry form i with the current prompt and format specifier. On success it
	 * switches the I/O thread to polling for keyed input.
	 */
	public void displayDataEntryForm(int i, int timeout) throws JposException {
		
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		if(!getCapDataEntryForm())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported");

		// Size is 3 header bytes, 2 separators and two 8-character MACs (21) plus both texts, so a
		// prompt of "Enter PIN" with an empty specifier gives 30 bytes.
		int i1 = 21 + m_sPrompt.length() + m_sFormatSpecifier.length();

		byte abyte0[] = new byte[i1];
		int j = 0;
		
		// Timeout and form number are cast to byte, so values above 255 keep only their low 8
		// bits.
		abyte0[j++] = (byte)timeout;
		abyte0[j++] = (byte)i;
		abyte0[j++] = 0;
		
		if(i1 > 20) {
			byte abyte1[] = m_sPrompt.getBytes();
			
			for(int k = 0; k < m_sPrompt.length(); k++)
				abyte0[j++] = abyte1[k];
		}
		
		// A 0xFF byte separates each text from its MAC.
		abyte0[j++] = -1;
		byte abyte2[] = m_sPromptMac.getBytes();
		
		for(int l = 0; l < m_sPromptMac.length(); l++)
			abyte0[j++] = abyte2[l];
		
		if(i1 > 20) {
			byte abyte3[] = m_sFormatSpecifier.getBytes();
			
			for(int i2 = 0; i2 < m_sFormatSpecifier.length(); i2++)
				abyte0[j++] = abyte3[i2];
		}
		
		abyte0[j++] = -1;
		byte abyte4[] = m_sFormatSpecifierMac.getBytes();
		
		for(int j2 = 0; j2 < m_sFormatSpecifierMac.length(); j2++)
			abyte0[j++] = abyte4[j2];
		
		try {
			byte abyte5[] = __m_MessageHandler.sendRcvMsg((byte)25, abyte0, i1);
			int bytesReceived = abyte5[1] & 0xff;
			if(IngenicoUtility.calcCRC(abyte5, bytesReceived - 1) != abyte5[bytesReceived - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			// Statuses 16 and 18 get their own authentication messages; any other non-zero status
			// is a generic failure.
			if(abyte5[3] == 16)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Authentication failed for the Text String");
			if(abyte5[3] == 18)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Authentication failed for the Data Entry Form");
			if(abyte5[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Display of data entry form Failed");
			
			// State 5 makes run() call waitOnClearInput, and keypad mode replaces form mode.
			__m_nSOState = 5;
			__m_bKeypadRunning = true;
			__m_bFormRunning = false;
		}
		catch(JposException joposexception1) {
			throw joposexception1;
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display data entry .ICK form", exception);
		}		
		
	}


	/**
	 * Each line is followed by a carriage return, so {"A", "B"} becomes "A\rB\r". It uses the same
	 * command and status rule as displayText.
	 */
	public void displayMultipleText(String as[], int i) throws JposException {

		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		char ch = '\r';
		
		StringBuffer sbAllTheLefts = new StringBuffer();
		
		for (int j = 0; j < as.length ; j++){
			sbAllTheLefts.append(as[j]);
			sbAllTheLefts.append(ch);
		}

		byte abyte2[] = IngenicoUtility.getCp850Bytes(sbAllTheLefts.toString());
		
		try {
			byte abyte1[] = __m_MessageHandler.sendRcvMsg((byte)0x32, abyte2, abyte2.length);

			if( (abyte1[3] != (byte) 0x00) & (abyte1[3] != (byte)69))
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not DisplayMultipleText");
		}
		catch(JposException joposexception1) {
			throw joposexception1;
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not DisplayMultipleText", exception);
		}
		
		finally{}
	}


	public void compressFlashMemory() throws JposException {

		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		try {
			__m_MessageHandler.compressFlashMemory();
		}
		catch(Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not compress flash", e);
		}
	}


	/**
	 * Sends both values as bytes and tries at most twice, returning on the first status of 0; a
	 * CRC mismatch throws at once without a retry.
	 */
	public void splitLCDScreen(int i, int j) throws JposException {

		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		byte abyte0[] = new byte[2];
		abyte0[0] = (byte)i;
		abyte0[1] = (byte)j;
		
		for(int k = 0; k < 2; k++) {
			byte abyte1[] = __m_MessageHandler.sendRcvMsg((byte)36, abyte0, 2);
			int l = abyte1[1] & 0xff;
			
			if(IngenicoUtility.calcCRC(abyte1, l - 1) != abyte1[l - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			if(abyte1[3] == 0)
				return;
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "Could not split screen");
	}


	/**
	 * Requests signature data and keeps requesting continuation chunks while the status is -128.
	 * Every reply is appended to the raw vector, then all are decoded into __m_PointArray.
	 */
	protected void vGetSignatureData() throws JposException {
		
		try {
			
			byte abyte0[] = __m_MessageHandler.sendMyMsg(I92_MSG_X02, I92_MSG_X02.length);
			
			int len = (abyte0[1] & 0xff);
			
			if(IngenicoUtility.calcCRC(abyte0, len - 1) != abyte0[len - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			
			// Status -6 or -16 returns at once with nothing added, so the point array keeps its
			// earlier value.
			if(abyte0[3] == -6 || abyte0[3] == -16)
				return;
			
			// The vector is not reset here, so replies add to whatever it already holds.
			__m_VectorOfRawScriptData.addElement(abyte0);
			
			while(abyte0[3] == -128) {
				
				abyte0 = __m_MessageHandler.sendMyMsg(I92_MSG_X05, I92_MSG_X05.length);
				int j = abyte0[1] & 0xff;
				
				if(IngenicoUtility.calcCRC(abyte0, j - 1) != abyte0[j - 1])
					throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
				
				__m_VectorOfRawScriptData.addElement(abyte0);	  
			}
			 
			// The last chunk must carry status 0; anything else throws before decoding, leaving
			// the point array unchanged.
			if(abyte0[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Error retrieving script/signature data");
			 
			__m_PointArray = __m_SignatureDataDecoder.decodeBinarySignatureData(baMakeRawDataArray());
		}
		catch(JposException joposexception1) {
			throw joposexception1;
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get et1k sig data", exception);
		}
	}

	
	public void enableKeypad() throws JposException {
		displayKeypad();
	}
	

	/**
	 * Payload choice: both keypad prompts joined with no separator, so "Enter" and "Amount" give
	 * "EnterAmount"; if the first prompt is empty, the trimmed general prompt; if both are empty,
	 * one zero byte.
	 */
	public void displayKeypad() throws JposException {
		
		if(!getOpen()) 
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		if(!getClaimed()) 
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		if(!getDeviceEnabled()) 
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

		byte abyte1[] = { (byte)0 };

		StringBuffer sbAllTheLefts = new StringBuffer();
		
		if(!m_KeypadPromptsStringArray[0].equals("")) {

			sbAllTheLefts.append(m_KeypadPromptsStringArray[0]);
			
			if(!m_KeypadPromptsStringArray[1].equals(""))
				sbAllTheLefts.append(m_KeypadPromptsStringArray[1]);
			
			abyte1 = IngenicoUtility.getCp850Bytes(sbAllTheLefts.toString());
		}else if (!getPrompt().trim().equals("")){
			sbAllTheLefts.append(getPrompt().trim());
			
			abyte1 = IngenicoUtility.getCp850Bytes(sbAllTheLefts.toString());
		}
		
		try {

			byte abyte0[] = __m_MessageHandler.sendRcvMsg((byte)21, abyte1, abyte1.length);
			int bytesReceived = abyte0[1] & 0xff;
			
			if(IngenicoUtility.calcCRC(abyte0, bytesReceived - 1) != abyte0[bytesReceived - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			if(abyte0[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display numeric keypad");
			
			// State 5 makes the I/O thread call waitOnClearInput every cycle until input arrives
			// or fails.
			__m_nSOState = 5;
			__m_bKeypadRunning = true;
			__m_bFormRunning = false;
		}
		catch(JposException joposexception) {
			throw joposexception;
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display numeric keypad", exception);
		}		
	}


	public void displayKeyboard() throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		if(!getClaimed())
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is still claimed");
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		// A null or empty keyboard prompt becomes two spaces, and two spaces (including ones set
		// by the caller) give way to the general prompt when that is not empty.
		String prompt = m_sKeyboardPrompt;
		if(prompt == null || prompt.length() < 1)
			prompt = new String("  ");
		
		if(prompt.equals("  ")) {
			if(m_sPrompt.length() >= 1)
				prompt = m_sPrompt;
		}
			
		try {
			
			// The length sent is prompt.length(), the character count, and not the length of the
			// encoded array.
			byte abyte0[] = __m_MessageHandler.sendRcvMsg((byte)23, IngenicoUtility.getCp850Bytes(prompt), prompt.length());
			int i = abyte0[1] & 0xff;
			
			if(IngenicoUtility.calcCRC(abyte0, i - 1) != abyte0[i - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			if(abyte0[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display numeric keypad");
			
			__m_nSOState = 5;
			__m_bKeypadRunning = true;
			__m_bFormRunning = false;
		}
		catch(JposException joposexception) {
			throw joposexception;
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display numeric keypad", exception);
		}
	}


	/**
	 * Requires the device enabled; all result collection happens in vTerminateForm.
	 */
	public void endForm() throws JposException {
		
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not enabled");
		
		System.out.println("Form.endForm");
		vTerminateForm();
	}


	/**
	 * Stops polling first by clearing both running flags and setting state 16, so the I/O thread
	 * no longer talks to the device while the results below are fetched.
	 */
	private void vTerminateForm() {
		
		__m_bFormRunning = false;
        __m_bKeypadRunning = false;
        __m_nSOState = 16;
        
		System.out.println(__m_bFormRunning ? "Form is running" : "Form not running");

		try {
			
			// Results are fetched in a fixed order: buttons (unless pollButtonData already read
			// them), signature, script, survey. The first failure skips the rest.
			if(!m_bGotButtonData && m_IcfForm.bFormHasButtons())
				bGetButtonData();
			
			if(m_IcfForm.bFormHasSignature())
				vGetSignatureData();
			
			if(m_IcfForm.bFormHasScript())
				vGetScriptData();
			
			if(m_IcfForm.bFormHasSurvey())
				vGetSurveyData();
		}
		
		catch(JposException exception_p) {

			enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_E_FAILURE, 0, __m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), 3);
		}
		catch(Exception exception_q) {

			enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_E_FAILURE, 0, __m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), 3);
		}
		finally {
			m_bGotButtonData = false;
			setState(JposConst.JPOS_S_IDLE);
		}
	}
	
	/**
	 * Requests button data with a fixed 4-byte message. Status -6 or -16 is returned as is, with
	 * no button data stored; 0 stores the reply through vMakeButtonData and returns 0.
	 */
	private byte bGetButtonData() throws JposException {
		
		byte abyte2[] = new byte[4];
		abyte2[0] = 5;
		abyte2[1] = 4;
		abyte2[2] = 18;
		abyte2[3] = 19;
		
		try {
			
			byte abyte1[] = __m_MessageHandler.sendMyMsg(abyte2, 4);
			int len = abyte1[1] & 0xff;
			
			if(IngenicoUtility.calcCRC(abyte1, len - 1) != abyte1[len - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "In-valid CRC");
			if(abyte1[3] == -6 || abyte1[3] == -16)
				return abyte1[3];
			
			if(abyte1[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get button data");
			
			vMakeButtonData(abyte1);
			return 0;
		}
		
		finally {

		}

	}


	/**
	 * Requests script data with the same request and continuation pattern as vGetSignatureData,
	 * then decodes each recorded item on its own into __m_VectorOfPointsOfScriptData.
	 */
	private void vGetScriptData() throws JposException {

		byte abyte1[] = { (byte)5, (byte)4, (byte)20, (byte)21 };
		byte abyte4[] = { (byte)5, (byte)4, (byte)5, (byte)4 };

		try {
			// A fresh raw vector is used on each call, but the decoded vector is only appended to;
			// open is what empties it.
			__m_VectorOfRawScriptData = new Vector();
			byte abyte0[] = __m_MessageHandler.sendMyMsg(abyte1, 4);
			int i = abyte0[1] & 0xff;
			
			if(IngenicoUtility.calcCRC(abyte0, i - 1) != abyte0[i - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			if(abyte0[3] == -6 || abyte0[3] == -16)
				return;
			
			__m_VectorOfRawScriptData.addElement(abyte0);
				
			while(abyte0[3] == -128) {
			
				  abyte0 = __m_MessageHandler.sendMyMsg(abyte4, 4);
				  int j = abyte0[1] & 0xff;
				  
				  if(IngenicoUtility.calcCRC(abyte0, j - 1) != abyte0[j - 1])
					  throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				  
				  __m_VectorOfRawScriptData.addElement(abyte0);
			}
			
			if(abyte0[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Error retrieving script/signature data");
			
			byte abyte2[] = baMakeRawDataArray();
			
			// each record starts with a little-endian length that includes the two length bytes
			for(int k = 0; k < abyte2.length;) {
				
				// Bytes 0x0A 0x00 give l = 10, so the next 8 bytes are decoded and k moves 10
				// bytes from the record start.
				int l = (abyte2[k] & 0xff) + 256 * (abyte2[k + 1] & 0xff);
				k += 2;
				byte abyte5[] = new byte[l - 2];
				
				for(int i1 = 0; i1 < l - 2; i1++)
					abyte5[i1] = abyte2[i1 + k];
				
				k += l - 2;
				__m_VectorOfPointsOfScriptData.addElement(__m_SignatureDataDecoder.decodeBinarySignatureData(abyte5));
			}
		}
		
		finally {
		}
	}


	/**
	 * Requests survey data; status -6 or -16 returns with no survey stored, 0 stores it, and any
	 * other status throws.
	 */
	private void vGetSurveyData() throws JposException {

		byte abyte0[] = { (byte)5, (byte)4, (byte)19, (byte)18 };
		byte abyte1[];
		
		try {
			abyte1 = __m_MessageHandler.sendMyMsg(abyte0, 4);
			int i = abyte1[1] & 0xff;
			if(IngenicoUtility.calcCRC(abyte1, i - 1) != abyte1[i - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			if(abyte1[3] == -6 || abyte1[3] == -16)
				return;
			
			if(abyte1[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get Survey data");
		}
		catch(JposException joposexception_p) {
			throw joposexception_p;
		}
		catch(Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get Survey data", e);
		}
		finally {

		}
		
		// Called outside the try block, so its exceptions pass through without the "Could not get
		// Survey data" wrapper.
		vMakeSurveyData(abyte1);
	}
	
	/**
	 * Polls the device once for keyed input. Returns true when input ended, false when the device
	 * has none yet, and throws on any other status.
	 */
	private boolean waitOnClearInput() throws JposException
	{
		byte byteaMessage[] = { (byte)5, (byte)4, (byte)22, (byte)23 };
		
		try {
				
			byte abyte1[] = __m_MessageHandler.sendMyMsg(byteaMessage, 4);
			int msg_len = abyte1[1] & 0xff;
			
			if(IngenicoUtility.calcCRC(abyte1, msg_len - 1) != abyte1[msg_len - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			switch(abyte1[3]) {
			// Status -19 queues a DataEvent with status 2 and empty keyed data, and stops polling.
			case -19:
				__m_sKeyedData = new String();
				enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 2), 1);
				__m_nSOState = 16;
				__m_bKeypadRunning = false;
				return true;
			// Status -16 leaves state 5 in place, so run() polls again after its next sleep.
			case -16:
				return false;
			case 0:
			    // Keyed data lies between the status byte and the CRC: for a reply length of 9,
			    // bytes 4 to 7 give four characters.
			    __m_sKeyedData = new String(abyte1, 4, msg_len - 5);
			    enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1), 1);
			    
			    __m_nSOState = 16;
			    __m_bKeypadRunning = false;				
			    
			    return true;
			// Any other status also stops polling before throwing; run() turns the exception into
			// an ErrorEvent.
			default:
				__m_nSOState = 16;
				__m_bKeypadRunning = false;
				
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not poll for keypad data");
			}
		}
		
		finally {}
	}
	

	/**
	 * Shared by both threads: the queue thread delivers events, and the I/O thread polls according
	 * to __m_nSOState. Each leaves when the alive flag is cleared or it is no longer one of the
	 * two registered threads.
	 */
	public void run() 
	{
		
		Thread thread_p = Thread.currentThread();
		
		while(__m_bIsThreadAlive && (thread_p == __m_QueueThread || thread_p == __m_IOThread)) {

			if(thread_p == __m_QueueThread) {
				try {
					// One item is delivered per cycle, and only while data events are enabled and
					// not frozen; error and DirectIO items wait on the same condition.
					if(getDataEventEnabled() && !getFreezeEvents()) {
						Object obj = dequeueEvent();
						if(obj != null) {
							// Data events are disabled before firing, so the application must set
							// DataEventEnabled again to receive the next item.
							setDataEventEnabled(false);
							if(obj instanceof DataEvent)
								__m_EventCallbacks.fireDataEvent((DataEvent)obj);
							else if(obj instanceof byte[]) {
								__m_nDirectIOCount++;
								__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, ((byte[])obj).length, obj));
							} else {
								__m_EventCallbacks.fireErrorEvent((ErrorEvent)obj);
							}
						}
					}
				}
				catch(JposException e) {
	
				}
			}
			else if(thread_p == __m_IOThread) {
				 
				try {

					// State 5 polls for keyed input and state 4 for buttons; any other state makes
					// this thread only sleep.
					if (__m_nSOState == 5) {
					
						waitOnClearInput();
					}
					else if (__m_nSOState == 4)
					{
						pollButtonData();
					}
				}
				catch(JposException joposexception) {

				    enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_E_FAILURE, 0, __m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), 3);
				}
			}

			try {
				
				// Both threads sleep 750 ms every cycle, so a poll happens at most about every 750
				// ms plus the exchange time.
				Thread.sleep(750L);
			}
			catch(InterruptedException interruptedexception) {
			}
		}
	}
	

	/**
	 * Polls button data once. The reply holds byte pairs from index 4; the first pair whose second
	 * byte is non-zero supplies its first byte as the DataEvent status and ends the form.
	 */
	private boolean pollButtonData() throws JposException {
				
        try {

        	byte abyte1[] = __m_MessageHandler.sendMyMsg(I92_MSG_X12, I92_MSG_X12.length);
            int iLen = abyte1[1] & 0xff;
            
            if(IngenicoUtility.calcCRC(abyte1, iLen - 1) != abyte1[iLen - 1])
                throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
            if(abyte1[3] == -6 || abyte1[3] == -16)
                return false;
            
            if(abyte1[3] != 0){
            	throw new JposException(JposConst.JPOS_E_FAILURE, "Retrieve Button Data Failed " + (abyte1[3] & 0xff));
            }
            
            // For a reply length of 9 the bytes checked are 5 and 7; if only byte 7 is non-zero,
            // the event status is byte 6.
            for(int i = 5; i < iLen; i += 2){
	                if(abyte1[i] != 0) {

	                	// Idle state and state 16 stop further polling, and the flag tells
	                	// vTerminateForm the buttons were already read.
	                	setState(JposConst.JPOS_S_IDLE);
	                	__m_nSOState = 16;
	                	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), abyte1[i - 1]), 1);
	                	
	                    m_bGotButtonData = true;
	                    vMakeButtonData(abyte1);
	                    
	                    return true;
	                }
	        }
	        return false;
        }
        catch(JposException joposexception) {
            throw joposexception;
        }
        catch(Exception e) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get button data", e);
        }
        finally
        {
        }
	}

	/**
	 * Scans button data in pairs and returns true if any pair has a first byte other than 2 and a
	 * second byte of 1; with no button data it returns false.
	 */
	private boolean bUserTerminatedForm() {
		
		if(__m_ButtonDatabyteArray != null){
			for(int i = 0; i < __m_ButtonDatabyteArray.length; i += 2) {
				if(__m_ButtonDatabyteArray[i] != 2 && __m_ButtonDatabyteArray[i + 1] == 1)
					return true;
			}			
		}
		return false;
	}

	
	public void deleteImage(String s) throws JposException {
		
	}

	
	public void storeImage(String s) throws JposException {
		
	}

	
	public boolean storeImage(String s, int i) throws JposException {
		return false;
	}

	
	/**
	 * Requires an enabled device; the work and its retry rule are in clearScreen.
	 */
	public void clearText() throws JposException {
		
        if(!getDeviceEnabled()) 
        	throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        
        clearScreen();
	}

	
	/**
	 * Payload is the text length, column, row, attribute and then the text, so "Hi" at column 3,
	 * row 5 with attribute 0 becomes {2, 3, 5, 0, 'H', 'i'}. It is sent as command 52, and status
	 * 0 or 69 counts as success.
	 */
	public void displayTextAt(int iColumn_p, int iRow_p, String s, int iAttribute_p) throws JposException {
	
		byte abyte2[] = IngenicoUtility.getCp850Bytes(s);
		
		byte abyte0[] = new byte[abyte2.length + 4];
		abyte0[0] = (byte)(abyte0.length - 4);
		abyte0[1] = (byte)iColumn_p;
		abyte0[2] = (byte)iRow_p;
		abyte0[3] = (byte)iAttribute_p;
		System.arraycopy(abyte2, 0, abyte0, 4, abyte2.length);
		
		try
		{
			byte abyte1[] = __m_MessageHandler.sendRcvMsg((byte)52, abyte0, abyte0.length);
			
			if( (abyte1[3] != (byte)0x00) & (abyte1[3] != (byte)69))
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not DisplayTextAt");
		}
		catch(JposException j)
		{
			throw j;
		}
		finally
		{
		}

	}

	
	/**
	 * Uses the style byte last stored by setFont.
	 */
	public void displayTextAt(int i, int j, String s) throws JposException {
		displayTextAt(i, j, s, __m_yFontStyle);
	}

	
	public void deleteText(int i, int j) throws JposException {
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		else
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
	}

	
	/**
	 * Requires only an open device; sends the abort message and needs a valid CRC and a status of
	 * 0.
	 */
	public void abort() throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		
		try {
				
			byte abyte1[] = __m_MessageHandler.sendMyMsg(I92_MSG_X0A, I92_MSG_X0A.length);
			
			int len = (abyte1[1] & 0xff);
			
            if(IngenicoUtility.calcCRC(abyte1, len - 1) != abyte1[len - 1])
                throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			
			if(abyte1[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Abort Form Failed");
		}
		catch(JposException joposexception1) {
			throw joposexception1;
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not abort", exception);
		}
		finally {
			
		}

	}

	
	/**
	 * Sends a fixed 4-byte message and needs a valid CRC and a status of 0; only an open device is
	 * required.
	 */
	public void reboot() throws JposException 
	{
		byte byteaMessage[] = {5,4,9,8};
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		
		try {
			
			byte abyte1[] = __m_MessageHandler.sendMyMsg(byteaMessage, byteaMessage.length);
			
			int len = (abyte1[1] & 0xff);
			
			if(IngenicoUtility.calcCRC(abyte1, len - 1) != abyte1[len - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
			if(abyte1[3] != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Reboot Failed");
		}
		catch(JposException joposexception1) {
			throw joposexception1;
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not reboot", exception);
		}
		finally {
			
		}
	}

	
	/**
	 * Sends the caller's bytes unchanged as command 35, trying at most twice. The finally block
	 * throws "Device Not Responding" when the last reply still has a non-zero status, and does not
	 * throw after a successful return.
	 */
	public void loopImages(byte abyte0[]) throws JposException {
		
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	
		byte abyte2[] = null;
		
		try {
			for(int j = 0; j < 2; j++) {
				abyte2 = __m_MessageHandler.sendRcvMsg((byte)35, abyte0, abyte0.length);
				if(abyte2[3] == 0)
					return;
			}

		}
		catch(JposException j) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display multiple forms", j);
		}
		finally {
			try {
				if(abyte2 != null && abyte2[3] != 0)
					throw new JposException(JposConst.JPOS_E_FAILURE, "Device Not Responding");
			}
			catch(JposException j) {
				throw j;
			}
		}

	}

	
	public void enableFunctionKeys() throws JposException {
	}

	
	public void disableFunctionKeys() throws JposException {
	}

	
	public String retrieveFile(String s) throws JposException {
		
		if(!getOpen())
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		else
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
	}

	
	public boolean formExists(String s, boolean flag) throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
		}
	}

	
	/**
	 * Passes 0, which deleteStoredForms(int) sends as 0xFF.
	 */
	public void deleteStoredForms() throws JposException {
		
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled"); 
		
		deleteStoredForms(0);
	}

	
	/**
	 * Any number other than 0 is sent as its low byte. It tries at most twice and accepts status 0
	 * or -10; after two other statuses the finally block throws.
	 */
	public void deleteStoredForms(int i) throws JposException {
		
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");   
		
		byte abyte1[] = new byte[1];
		if(i == 0) {
			abyte1[0] = -1;
		} else {
			abyte1[0] = (byte)i;
		}
		
		byte abyte0[] = null;
		
		try {
			for(int j = 0; j < 2; j++) {
				abyte0 = __m_MessageHandler.sendRcvMsg((byte)37, abyte1, abyte1.length);
				if(abyte0[3] == 0 || abyte0[3] == -10)
					break;
			}
			
		}
		catch(Exception exception) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not delete stored forms", exception);
		}
		finally {
			
			try {
				if(abyte0 != null && abyte0[3] != 0 && abyte0[3] != -10)
					throw new JposException(JposConst.JPOS_E_FAILURE, "Device Not Responding");
			}
			catch(JposException j) {
				throw j;
			}
		}

	}

	
	/**
	 * Tries the clear message at most twice, returning on status 0; a CRC failure throws at once.
	 * All failures are wrapped, and the finally block always sets state 16, which stops I/O
	 * polling.
	 */
	public void clearScreen() throws JposException {
		
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		try {
			for(int i = 0; i < 2; i++) {
				 
				byte byteaMessage[] = __m_MessageHandler.sendMyMsg(I92_MSG_X31, I92_MSG_X31.length);
				int len = byteaMessage[1] & 0xff;
				
				if(IngenicoUtility.calcCRC(byteaMessage, len - 1) != byteaMessage[len - 1])
					 throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				 
				if(byteaMessage[3] == 0)
					return;
				if(i == 1)
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not clear screen");
				 
			}
				
		}
		catch(JposException j) {
			
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not clear screen", j);
		}
		finally {
			__m_nSOState = 16;
		}
	}
	
	/**
	 * Start columns above 39 are refused, matching the 40 columns set in open. The window is sent
	 * as a fixed 11-byte prefix plus four coordinate bytes under command 17, then the screen is
	 * cleared.
	 */
	public void createWindow(int iColumnStart_p, int iRowStart_p, int iColumnEnd_p, int iRowEnd_p) throws JposException {
         
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		
		if(iColumnStart_p > 39)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "May not create new windows");
		 	 
		byte abyte0[] = {0, 0, 3, 0, 0, 0, 0, 1, 0, 0, 7, (byte)iColumnStart_p, (byte)iRowStart_p, (byte)iColumnEnd_p, (byte)iRowEnd_p};
		try {
			  
			byte abyte1[] = __m_MessageHandler.sendRcvMsg((byte)17, abyte0, abyte0.length);
			
			if(abyte1[3] != 0){
                throw new JposException(JposConst.JPOS_E_FAILURE, "[" + abyte1[3] + "] Could not clear display");
			}
		}
		catch(JposException j) {
				
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not create window", j);
		}

		try {
			byte abyte2[] = __m_MessageHandler.sendMyMsg(I92_MSG_X31, I92_MSG_X31.length);
			if(abyte2[3] != 0){
                throw new JposException(JposConst.JPOS_E_FAILURE, "[" + abyte2[3] + "] Could not clear display");
			}
		}
		catch(JposException j) {
				
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not create window", j);
		}

	}
	
	
	public void updateCursor(int i, int j) throws JposException {
		 if(!getOpen()) 
			 throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened"); 
		 else 
			 throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
	}

	
	public boolean getCodeMac() throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
		}
	}

	
	public void updateAppVars(String s) throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
		}
	}

	
	public boolean getCodeSign() throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
		}
	}

	
	/**
	 * Returns 1 for any open device; setLanguage below accepts any value and keeps nothing.
	 */
	public int getLanguage() throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			return 1;
		}
	}

	
	public void setLanguage(int i) throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			return;
		}
	}

	
	public boolean checkVersion(String s) throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
		}
	}

	
	public int getFormData() throws JposException {
		if(!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		} else {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported functionality.");
		}
	}

	/**
	 * Resolves a class by name for the cached class field, turning ClassNotFoundException into
	 * NoClassDefFoundError.
	 */
	static Class class$(String sb) {
		try {
			return Class.forName(sb);
		}
		catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}
