/*
 * Drives a payment terminal's screen as a JavaPOS line display. open reads the screen size from
 * the terminal's application variables and starts a polling thread. Enabling shows a configured
 * form and sets window 1, and the text calls turn strings into bytes and send them in packet-sized
 * chunks through the shared message handler. The current window, the window count and the
 * row/column properties are shared state: the window calls change the window, and
 * updateRowAndColum re-reads its size from variables named after it. Calls must follow open,
 * claim, enable; close undoes them in reverse and stops the loop.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoLineDisplayService113;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Telium;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BaseLineDisplayService;
import com.alnolix.jpos.services.i6k.KeyExchangeManager;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Implements Runnable so this same object is the body of the IO polling thread that open starts
 * and close stops.
 */
public class LineDisplayService extends BaseLineDisplayService implements IngenicoLineDisplayService113, UIAConst, Interface5992Const
, Runnable {
	private static Logger s_Logger = Logger.getLogger(LineDisplayService.class);
	/**
	 * Keeps the run loop going; set in open just before the thread starts and cleared in close so
	 * the loop ends at its next check.
	 */
	private boolean m_bThreadAlive;
	/**
	 * Name of the blank full-screen form for the terminal model, chosen in open and redisplayed
	 * whenever window 0 is made current.
	 */
	private String m_sWindow0;
	/**
	 * When true, displayText and displayTextAt append a newline to every string; read from the
	 * EnableAddNewLine entry property in open.
	 */
	private boolean m_bEnableAddNewLine;
	/**
	 * Highest window number handed out by createWindow; enabling sets it to 1, disabling to 0, and
	 * createWindow makes each new count the current window.
	 */
	private int m_nNumofwins;
	
	/**
	 * Records the service version, clears both flags and builds the message handler from the same
	 * entry; every later terminal command goes through that handler.
	 */
	public LineDisplayService(String logicalDeviceName,
			JposEntry entry) throws JposException {
		super(logicalDeviceName, entry);
			__m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
			m_bThreadAlive = false;
			m_bEnableAddNewLine = false;
			__m_MessageHandler = new MessageHandler_Telium(this, entry);
	}
	
	/**
	 * Builds the multi-line status text that open and release write to the log.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nHash code: ");
		buffer.append(this.hashCode());
		buffer.append("\nDevice Service Description: ");
		buffer.append(__m_sDeviceServiceDescription);
		buffer.append("\nDevice Service Version: ");
		buffer.append(__m_nDeviceServiceVersion);
		return buffer.toString();
	}
	
	
	/**
	 * Opens the device, reads the screen dimensions from the terminal and starts the IO thread.
	 */
	public synchronized void open(String deviceName, EventCallbacks eventCallbacks) throws JposException {
		super.open(deviceName, eventCallbacks);
		// Starts at 4 here and is replaced by 1 when the device is enabled.
		m_nNumofwins = 4;
		if(__m_JposEntry.hasPropertyWithName("EnableAddNewLine"))
		{
			// The entry value must be a Boolean; any other type makes this cast throw, and open
			// fails.
			m_bEnableAddNewLine = ((Boolean)__m_JposEntry.getPropertyValue("EnableAddNewLine")).booleanValue();
			s_Logger.info("Configuration file has property EnableAddNewLine value set to " + m_bEnableAddNewLine);
		}
		else
		{
			m_bEnableAddNewLine = false;
		}
		// Default dimensions and blank form per terminal model
		switch(__m_MessageHandler.getTerminalModel()) {
			// Each case picks the blank window-0 form, the pixel limits and default row and column
			// counts for one model code. The row and column counts are overwritten below by the
			// terminal's own variables; the pixel limits stay.
			case 250:
				m_sWindow0 = "BLANK480272.K3Z";
				__m_nDeviceColumns = 47;
				__m_nColumns = 47;
				__m_nDeviceRows = 13;
				__m_nRows = 13;
				__m_nMaximumX = 480;
				__m_nMaximumY = 272;
				__m_sScreenModeList = "13x47";
				break;
			case 350:
				m_sWindow0 = "BLANK640480.K3Z";
				__m_nDeviceColumns = 62;
				__m_nColumns = 62;
				__m_nDeviceRows = 22;
				__m_nRows = 22;
				__m_nMaximumX = 640;
				__m_nMaximumY = 480;
				__m_sScreenModeList = "22x62";
				break;
			case 480:
				m_sWindow0 = "BLANK800480.K3Z";
				__m_nDeviceColumns = 77;
				__m_nColumns = 77;
				__m_nDeviceRows = 20;
				__m_nRows = 20;
				__m_nMaximumX = 800;
				__m_nMaximumY = 480;
				__m_sScreenModeList = "20x77";
				break;
			case 1320:
				m_sWindow0 = "BLANK12864.K3Z";
				__m_nDeviceColumns = 22;
				__m_nColumns = 22;
				__m_nDeviceRows = 7;
				__m_nRows = 7;
				__m_nMaximumX = 128;
				__m_nMaximumY = 64;
				__m_sScreenModeList = "7x22";
				break;
			case 1350:
				m_sWindow0 = "BLANK320240.K3Z";
				__m_nDeviceColumns = 31;
				__m_nColumns = 31;
				__m_nDeviceRows = 11;
				__m_nRows = 11;
				__m_nMaximumX = 320;
				__m_nMaximumY = 240;
				__m_sScreenModeList = "11x31";
				break;
		}
		// Character set stays 0 until enabling sets it to 850.
		__m_nCharacterSet = 0;

		__m_bCapScreenMode = true;
		
		// Application versions 1 to 124 name the size variables COLSIZE/ROWSIZE; any other value,
		// 0 included, uses VERSIZE/HORSIZE. So version 124 asks for LD0COLSIZE and version 125 for
		// LD0VERSIZE.
		String strColFmt = (__m_nAppVersion <= 124) && (__m_nAppVersion > 0) ? "LD%dCOLSIZE" : "LD%dVERSIZE";
		String strRowFmt = (__m_nAppVersion <= 124) && (__m_nAppVersion > 0) ? "LD%dROWSIZE" : "LD%dHORSIZE";
		
		// Both lookups read window 0's variables from the terminal, and either one throws if the
		// terminal reports an error.
		String sLDColName =getAppVars(String.format(strColFmt,0));
		String sLDRowName=getAppVars(String.format(strRowFmt,0));
		s_Logger.info("App version : open()."
				+ "__m_nAppVersion=" + __m_nAppVersion
				+ " sLDColName="+sLDColName
				+ " sLDRowName="+sLDRowName
				);
		
		//Extracting columns and rows from sLDColName and sLDRowName
		__m_nDeviceColumns = Integer.valueOf(sLDRowName.substring(sLDRowName.lastIndexOf('=') + 1)).intValue();
		__m_nColumns = __m_nDeviceColumns;
		// Rows come from the value after the last '=' in the column-format variable, just as
		// columns above come from the row-format one. A reply ending in "=13" gives 13, and a
		// non-numeric tail makes Integer.valueOf throw out of open.
		__m_nDeviceRows = Integer.valueOf(sLDColName.substring(sLDColName.lastIndexOf('=') + 1)).intValue();
		__m_nRows = __m_nDeviceRows;
				
		StringBuffer sb = new StringBuffer();
		// The mode list joins the same two tails as columns x rows: a row-format value of 62 and a
		// column-format value of 22 give "62x22".
		sb.append(sLDRowName.substring(sLDRowName.lastIndexOf('=')+1)).append('x').append(sLDColName.substring(sLDColName.lastIndexOf('=')+1));
		__m_sScreenModeList = new String(sb);
		
		// Only mode 1 exists; setScreenMode rejects every other value.
		__m_nScreenMode = 1;
		MultiCommunicatorManager mcManager = MultiCommunicatorManager.getInstance();

		// The shared communicator starts before the device is marked open; close ends it after
		// marking the device closed.
		mcManager.startMultiCommunicator(__m_JposEntry, this, __m_MessageHandler);
		
		setOpenedStatus(true);
		// Read after setOpenedStatus(true), which sets it to none.
		__m_nCapPowerReporting = JposConst.JPOS_PR_NONE;
		if(__m_JposEntry.hasPropertyWithName("EnablePowerReporting"))
		{
			__m_nCapPowerReporting = ((Integer)__m_JposEntry.getPropertyValue("EnablePowerReporting")).intValue();
			s_Logger.info("Configuration file has property EnablePowerReporting value set to " + __m_nCapPowerReporting);
		}
		//Log status of service
		if( s_Logger.isDebugEnabled())
			s_Logger.debug(this.toString());
		// Value 1 has neither bit 4 nor bit 0x10 set, and those are the two bits the run loop
		// tests before polling.
		setSOPollState(1);
		try {
			// The flag keeps a second open from starting another thread while the first loop is
			// still alive. After close clears it, a new thread is created, and any older thread
			// exits because it is no longer __m_IOThread.
			if (!m_bThreadAlive) {
				m_bThreadAlive = true;
				__m_IOThread = new Thread(this, "TAG_INGENICO_LDIO");// start IO thread
				__m_IOThread.start();
				if(s_Logger.isDebugEnabled())
					s_Logger.debug("Start Queue Thread");
			}
		} catch (Exception e) {
			s_Logger.fatal("Exception at start Linedisplay thread", e);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Can not start Linedisplay io thread", e);
		}	
	}

	/**
	 * Obtains exclusive access to the device.
	 */
	public synchronized void claim(int timeout) throws JposException {
		// After the superclass grants the claim, the claim form action runs with true; release
		// runs it with false.
		super.claim(timeout);
		doClaimFormAction(true);
	}


	
	/**
	 *Disables the device, releases the claim to the device, and resets the device.
	 */
	public synchronized void close() throws JposException {
		
		// Disable and release come before the open check, each only when its state is set, so
		// close steps down from whatever level the caller reached.
		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}
		
		if (getClaimed()) {
			release();
		}
		
		if (!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}
		// The handler is closed first, the device is marked closed, and then the shared
		// communicator is ended for this service.
		__m_MessageHandler.close();
		setOpenedStatus(false);
		MultiCommunicatorManager mcManager = MultiCommunicatorManager.getInstance();
		
		mcManager.endMultiCommunicator(__m_JposEntry, this, __m_MessageHandler, s_Logger);
		
		if(s_Logger.isDebugEnabled())
			s_Logger.debug("LineDisplay Closed");
		__m_nLevel = 0;
		// Stops the IO thread loop
		m_bThreadAlive =false;
	// The run loop keys on __m_IOThread and m_bThreadAlive, not on this field.
	__m_QueueThread =null;

		super.reinitialize();
	}
	
	/**
	 *Releases the exclusive lock on the device.
	 */
	public synchronized void release() throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"Device is not claimed");
		}
		
	    if (getDeviceEnabled()) {
	      setDeviceEnabled(false);
	    }

		// Poll state goes back to 1, so the run loop stops polling for button or script data once
		// the claim is gone.
		setSOPollState(1);
		setClaimedStatus(false);
		__m_nLevel = 0;
		// The claim form action is undone before the optional window clear below.
		doClaimFormAction(false);
		// ClearAllWindows is compared as a string, so only a case-insensitive "true" clears, and
		// only while the terminal is not activated. The private clearText logs a failed send
		// instead of throwing, so release still completes.
		if(__m_JposEntry.hasPropertyWithName("ClearAllWindows"))
		{
			String sClearAllWins = (String)__m_JposEntry.getPropertyValue("ClearAllWindows");
			if(s_Logger.isInfoEnabled())
				s_Logger.info("Configuration file has property ClearAllWindows value set to " + sClearAllWins);
			if(!isTerminalActivated())
			{
				if(sClearAllWins.compareToIgnoreCase("true") == 0)
				{
					clearText(15);
				}
			}
		}
		if(s_Logger.isInfoEnabled()) {
			s_Logger.info("LineDisplay released");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
		}
	}
	

	/**
	 * Is the Screen Mode property
	 * implemented?
	 */
	public boolean getCapScreenMode() throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		
		return __m_bCapScreenMode;
	}

	/**
	 * Returns the Screen Mode property
	 */
	public int getScreenMode() throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		
		return __m_nScreenMode;
	}
	
	/**
	 * Sets the Screen Mode
	 */
	public void setScreenMode(int screenMode) throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		
		// Mode 1, the only mode set in open, is accepted and changes nothing; any other value is
		// rejected.
		if(screenMode != 1) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot be set - Value not present in ScreenModeList");
		}
	}
	
	/**
	 * Returns the screen mode list of the current window.
	 */
	public String getScreenModeList() throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		// The list is rebuilt from the terminal on every call instead of reusing the value from
		// open, and the stored field is overwritten with the new result.
		String sLDColName=null;
		String sLDRowName=null;
		
		// Same version rule as open: versions 1 to 124 use COLSIZE/ROWSIZE names, all others
		// VERSIZE/HORSIZE.
		String strColFmt = (__m_nAppVersion <= 124) && (__m_nAppVersion > 0) ? "LD%dCOLSIZE" : "LD%dVERSIZE";
		String strRowFmt = (__m_nAppVersion <= 124) && (__m_nAppVersion > 0) ? "LD%dROWSIZE" : "LD%dHORSIZE";

		// Any window other than 1..4 is looked up as window 0
		int preCurrWin=getCurrentWindow();

		// Example: current window 3 reads the LD3 variables, while window 0, 5 or any higher
		// number reads the LD0 ones.
		switch(preCurrWin) {
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			preCurrWin=0;
			break;
		}
		sLDColName=getAppVars(String.format(strColFmt,preCurrWin));
		sLDRowName=getAppVars(String.format(strRowFmt,preCurrWin));

		StringBuffer sb = new StringBuffer();
		// Result is row-format value x column-format value, e.g. "31x11" when the row-format
		// variable ends in 31 and the column-format one in 11.
		sb.append(sLDRowName.substring(sLDRowName.lastIndexOf('=')+1)).append('x').append(sLDColName.substring(sLDColName.lastIndexOf('=')+1));
		__m_sScreenModeList = new String(sb);
		return __m_sScreenModeList;
	}

	/**
	 * A thread started as __m_IOThread stops once another thread takes that field or
	 * m_bThreadAlive is cleared. When run is called on any other thread, it loops until the flag
	 * is cleared and only sleeps.
	 */
	public void run() {
		Thread currentThread = Thread.currentThread();
		boolean bStartedAsIOThread = (currentThread == __m_IOThread);
		while(m_bThreadAlive && (!bStartedAsIOThread || currentThread == __m_IOThread)){
			
			// Only the IO thread polls. Bit 4 is tested before bit 0x10, so with both set a pass
			// makes only the call with true.
			if (currentThread == __m_IOThread) {
				// Poll for button data when async data is enabled
				if ((getSOPollState()& 4) ==
						4) {
					waitOnButtonData(true);
				}
				// Otherwise poll when script data is enabled
				else if ((getSOPollState()& 0x10) ==
						0x10) {
					waitOnButtonData(false);
				}
			}
			// Each pass ends with this pause, which spaces out polls and also delays the loop's
			// next look at m_bThreadAlive after close.
			Sleep(750, s_Logger);
			
		}
	}
	
	/**
	 *Enables or disables the device.
	 */
	public synchronized void setDeviceEnabled(boolean flag) throws JposException {
		
		// Collects application-variable lines so they can be written to the terminal in one update
		// after enabling.
		String content = "";

			if (!getOpen()) {
				throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
			}
			
			if (!getClaimed()) {
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
			}
			
			if(flag){
				// Only do these actions if enabling the device.
				if( __m_JposEntry.hasPropertyWithName("linedisplay")) {
					// The linedisplay entry property names a form to show. When the property is
					// missing, the window is not set to 1 and no CURRENTWINDOW line is written.
					String sForm = (String) __m_JposEntry.getPropertyValue("linedisplay");
					try {
						displayFileTelium(sForm);
						//After display the background, set current window to 1
						__m_nCurrentWindow = 1;
						content = "CURRENTWINDOW=1";
					} catch (JposException e) {
						s_Logger.fatal("Could not display form: " + e.getMessage());
						throw e;
					} catch (Exception e) {
						s_Logger.fatal("Can not display form: " + e.getMessage());
						throw new JposException(JposConst.JPOS_E_FAILURE,
								"Could not start form", e);
					}
				}
				// When enabling, the state becomes idle after the form is shown, so a failed form
				// leaves the state unchanged.
				setState(JposConst.JPOS_S_IDLE);

				// Power reporting starts only if the entry enabled the capability in open and the
				// application turned notification on; the communicator then runs the power notify
				// thread for this service.
				if( (__m_nCapPowerReporting != JposConst.JPOS_PR_NONE) && (__m_nPowerNotify == JposConst.JPOS_PN_ENABLED) ) {
					PowerState(JposConst.JPOS_PS_ONLINE);
					s_Logger.debug("power report set to online");
					MultiCommunicatorManager mcManager = MultiCommunicatorManager.getInstance();
					mcManager.enablePowerNotifyThread(this);
					
				}
			} else {
				setState(JposConst.JPOS_S_IDLE);
				// The terminal screen is cleared only when the clear-screen flag is on and the
				// terminal is not activated.
				if( __m_bClearScreen && !isTerminalActivated())
					__m_MessageHandler.clearTerminalScreen();
				__m_nLevel = 0;
				PowerState(JposConst.JPOS_PS_UNKNOWN);
				MultiCommunicatorManager mcManager = MultiCommunicatorManager.getInstance();
				mcManager.disablePowerNotifyThread(this);
			}
	
		// Poll state is reset to 1 in both directions, so any pending button or script polling
		// stops.
		setSOPollState(1);
		setDeviceEnabledStatus(flag);
		
		if(flag) {
			// Example: with the form shown and tone properties present, content becomes
			// "CURRENTWINDOW=1", a newline, then the tone lines. With neither, no variable update
			// is sent.
			if(content.length() > 0)
				content += "\n";
			content += retrieveToneProperties();
			if(content.length() > 0)
				updateAppVars(content);
			//Reset the window count when the device is enabled
			m_nNumofwins = 1;
			// Reads rows and columns for the current window: window 1 when a form was shown,
			// otherwise whatever window earlier calls left.
			updateRowAndColum();
			__m_nCharacterSet = 850;
			__m_nDeviceBrightness = 100;
		}else {
			//Reset the window state when the device is disabled
			__m_nCurrentWindow = 0;
			m_nNumofwins = 0;
		}
		//Perform device enable form action when enabling/disabling device
		doDeviceEnableFormAction(flag);
	}

	/**
	 * Sets the current window for text and records it in the terminal's application variables.
	 * Window 0 redisplays the blank full screen form.
	 * @param windowNum 
	 *        The text window where the text is to be displayed / cleared.
	 * @throws JposException 
	 *              <B>JPOS_E_CLOSED</B>  if the device is not open <P>
	 *              <B>JPOS_E_ILLEGAL</B> if the window number is negative
	 */
	public void setCurrentWindow(int windowNum) throws JposException {
		
		// Unlike the other window calls, this needs only an open device, so it can run before
		// claim; createWindow and refreshWindow both go through it.
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		if(windowNum < 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid window");
		}
		__m_nCurrentWindow = windowNum;
		s_Logger.debug("set current windows: " + __m_nCurrentWindow);
		String s = "CURRENTWINDOW=" + windowNum;
		// Window 0 redisplays the blank form chosen for the model in open; other numbers only
		// change the stored window and the terminal variable. Numbers 5 and up also switch the
		// display calls to UTF-8 text.
		switch(windowNum) {
		case 0:
			displayFileTelium(new File(m_sWindow0));
			break;
		default:
			break;
		}
		//Update AppVar to record current window
		updateAppVars(s);


	}
	
	public int getCurrentWindow() throws JposException {
		
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,"Device is not opened");
		}
	
		return __m_nCurrentWindow;
	}
	
	
/**
	 *Clears the display.
	 */
		public void clearText() throws JposException {
		// Clears through a fixed prebuilt message rather than the per-window command used by the
		// private clearText.
		try {
			
			if (!getOpen()) {
				throw new JposException(JposConst.JPOS_E_CLOSED, 
					"Device is not opened");
			}
			
			if (!getClaimed()) {
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, 
					"Device is not claimed");
			}
			
			if (!getDeviceEnabled()) {
				throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
			}

			// Clearing is refused while any marquee type is set.
			if( __m_nMarqueeType != 0) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"In Marquee On Mode");
			}
			
			byte[] bResponse;
			try {
							
				// The reply's last byte is a CRC over all bytes before it, and byte 3 holds the
				// device status; a nonzero status fails the call.
				bResponse = __m_MessageHandler.sendMyMsg(UIA_MSG_X30, UIA_MSG_X30.length);
				
				if(IngenicoUtility.calcCRC(bResponse,bResponse.length -1 )!= bResponse[bResponse.length - 1]) {
					throw new JposException(JposConst.JPOS_E_FAILURE,"CRC check failed");
				}

				if( bResponse[3] != 0 ) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "[" + bResponse[3] + 
						"] Could not clear display");
				}

			}  catch (JposException je) {
				// getLastError is called before the exception is rethrown; its returned text is
				// not used here.
				getLastError();
				throw je;
			} 
		} finally {
		}
	}
		/**
		 * Sends command 48 with the window number as the only payload byte. Errors are logged as
		 * warnings and not thrown, so callers such as release keep going.
		 */
		private void clearText(int window) throws JposException {
			byte[] data = new byte[] { (byte)window }; 
			try {
				__m_MessageHandler.sendRcvMsg((byte)48, data, (byte)data.length);
			} catch(JposException jpe) {
				s_Logger.warn(jpe);
			}
		}

		
	/**
	 * Splits data into chunks no longer than the handler's maximum packet length minus 6 and sends
	 * each one with cmdId, returning the reply to the last chunk. Example: with a maximum packet
	 * length of 256 the limit is 250, so 600 bytes go as 250, 250 and 100. A len of 0 still sends
	 * one empty chunk.
	 */
	private byte[] myDisplayText(byte cmdId, byte[] data, int len)  throws JposException {

		int nDataBufSize = 0;
		
		int remainingSize=0;
		int msgLim = __m_MessageHandler.getMaxPacketLength() - 6;
		byte[] retVal = null;
		
		if(  s_Logger.isDebugEnabled() ) {
			s_Logger.debug("current window: " + __m_nCurrentWindow);
			s_Logger.debug("Default Charset = " + Charset.defaultCharset());
		    OutputStreamWriter osw = new OutputStreamWriter(new ByteArrayOutputStream());
		    s_Logger.debug("Default Charset in Use = " + osw.getEncoding()); 
		}
		
		remainingSize = len;
		if (remainingSize > msgLim){
			// Chunk count is rounded up: 600 / 250 = 2.4 gives 3.
			nDataBufSize = (int)(Math.ceil((double)remainingSize/(double)msgLim));
			s_Logger.debug("display text length: " + remainingSize + " by " + nDataBufSize + "pieces");
		} else {
			nDataBufSize = 1;
		}
		
		int offset = 0;
		int nBytesToDisplay = 0;
		for (;nDataBufSize > 0; nDataBufSize--) {
			
			// Every chunk except possibly the last is exactly msgLim bytes.
			nBytesToDisplay = remainingSize >= msgLim ? msgLim:remainingSize;
							
			try {
				byte[] bT=new byte[nBytesToDisplay];
				System.arraycopy(data, offset, bT, 0, nBytesToDisplay);
				retVal = __m_MessageHandler.sendRcvMsg(cmdId, bT, bT.length);
				// Reply status byte 3 must be 0 or 69. Any other value fails the whole call, and
				// chunks already sent are not undone.
				if ( ( retVal[3] != 0 )  & 
					( retVal[3] != 69 )) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display text");
				} else if(cmdId == 52) {
					// Chunks after the first of a positioned text are sent as plain display text
					cmdId=50;
				}
			} catch (JposException je) {
				s_Logger.error("DisplayText error: " + je.getMessage());
				throw je;
			} catch (Exception e) {
				// Other errors, such as a reply shorter than four bytes or data shorter than len,
				// are wrapped as failures.
				s_Logger.error("DisplayText unusual error: " + e.getMessage());
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"Could not display text", e);
			}
			offset += nBytesToDisplay ;
			remainingSize -= nBytesToDisplay;
		}
		
		return retVal;
	}

	/**
	 * onGoal picks the encoding: false uses the utility's single-byte conversion, true uses UTF-8.
	 * Callers pass true when the current window is 5 or above.
	 */
	private byte[] getDisplayTextByteArray(String sText, boolean onGoal) throws JposException {
		byte[] displayTextData = null;
		try {
			if (!onGoal)
			{
				// convert java string to byte array using Ingenico's built in method 
				// so 0xf0 .. 0xff byte array can display on Telium
				s_Logger.debug("display text on cgui");
				displayTextData = IngenicoUtility.getTeliumNonUnicodeBytes(sText);
			}
			else
			{
				// convert java string text to UTF-8 encoding bytes to display on GOAL
				s_Logger.debug("display text on goal, convert text to utf-8");
				displayTextData = sText.getBytes("UTF-8");
			}
		} catch (Exception e) {
			// internal string to bytes conversion problem
			s_Logger.error("convert text string to byte array error: " + e.getMessage());
			// Any conversion error becomes a failure carrying the original message.
			throw new JposException(JposConst.JPOS_E_FAILURE, e.getMessage());
		}
		return displayTextData;
	}

		/**
		Displays the string in the current window. Text longer than one
		packet is sent in several chunks.

		<pre>
			<B>Preconditions</B>
				1. Device must be enabled.
				2. Device must be claimed.
				3. Device must be opened.
		</pre>

		@param dataT   String to be displayed.
		@param attr    The attribute; only normal (0) is accepted.
		@throws JposException	101  Device is not opened
									  103  Device is not claimed
									  105  Device is not enabled
			  						  106  Invalid params
									  111  Device Error

		*/

	public void displayText(String dataT, int attr)	throws JposException {
		try {
			if (!getOpen()) {
				throw new JposException(JposConst.JPOS_E_CLOSED,"Device is not opened");
			}
			if (!getClaimed()) {
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device is not claimed");
			}
			if (!getDeviceEnabled()) {
				throw new JposException(JposConst.JPOS_E_DISABLED,"Device is not enabled");
			}
			if (dataT == null) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Null data received");
			}
			if(attr != 0)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid text blink attribute");
			
			// The newline is added before encoding, so it is counted in the byte length and sent
			// with the text.
			if(m_bEnableAddNewLine){ 
				s_Logger.debug("append a new line character at the end");
				dataT = dataT +  "\n";
			}
			
			// Windows numbered 5 and up get UTF-8 bytes; lower windows get the single-byte
			// conversion.
			byte[] displayTextData = getDisplayTextByteArray(dataT, __m_nCurrentWindow >= 5);
			int nLen = displayTextData.length;
			if( s_Logger.isDebugEnabled() ) {
				s_Logger.debug(dataT);
				String sMsg = IngenicoUtility.getMsgBytes_(displayTextData, nLen);
				s_Logger.debug(sMsg);
			}
			
			// Command 50 carries plain text with no position header.
			myDisplayText((byte)50, displayTextData, nLen);

		} finally {
	 	}
	}

	/**
		Displays the string at the given row and column.

		<pre>
			<B>Preconditions</B>
				1. Device must be enabled.
				2. Device must be claimed.
				3. Device must be opened.
		</pre>

		@param row Zero based row position of text.
		@param column Zero based column position of text.
		@param dataT   String to be displayed.
		@param attr    The attribute; not sent to the device.
		@throws JposException	101  Device is not opened
									  103  Device is not claimed
									  105  Device is not enabled
			  						  106  Invalid params
									  111  Device Error
		*/

	public void displayTextAt(int row, int column, String dataT, int attr) throws JposException {
		byte[] bData;
		try {
			if (!getOpen()) {
				throw new JposException(JposConst.JPOS_E_CLOSED,"Device is not opened");
			}
			if (!getClaimed()) {
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device is not claimed");
			}
			if (!getDeviceEnabled()) {
				throw new JposException(JposConst.JPOS_E_DISABLED,"Device is not enabled");
			}
			// Bounds come from the device row and column counts set in open, not from the current
			// window's counts.
			if (row >= __m_nDeviceRows) {
				s_Logger.error("Row outside of range");
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Row outside of range");
			}

			if (column >= __m_nDeviceColumns) {
				s_Logger.error("Column outside of range");
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Column outside of range");
			} 
			if (dataT == null) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Null data received");
			}

			if(m_bEnableAddNewLine){
				s_Logger.debug("append a new line character at the end");
				dataT = dataT+"\n";
			}
		    byte[] displayTextData = getDisplayTextByteArray(dataT, __m_nCurrentWindow >= 5);
			
			// Header layout is text length, row, column, attribute, then the text. Example: "AB"
			// at row 2, column 5 gives bytes 2, 2, 5, 0, 'A', 'B'.
			bData = new byte[displayTextData.length + 4];
			bData[0] = (byte)(bData.length  - 4);
			
			bData[1] = (byte)row;
			bData[2] = (byte)column;
			// The attr argument is not sent; the attribute byte is always 0.
			bData[3] = 0;
			System.arraycopy(displayTextData, 0, bData, 4, displayTextData.length);
			
			// Command 52 positions the text. If the data spans several chunks, myDisplayText sends
			// the rest with command 50, so the header goes out only once, in the first chunk.
			myDisplayText((byte)52, bData, bData.length);
			
		} finally {
	 	}
	}

	
	/**
	 * Extended form that returns the device reply to the last chunk. It has no null or range
	 * checks and no newline option, and it builds either the 4-byte header or a 7-byte
	 * high-precision header that starts with a 0xff marker.
	 */
	public byte[] DisplayTextAt(Long row, Long column, String dataT, Long attributes, Boolean isData, Boolean isAttribute, Boolean isHighPrecision, Boolean isBigEndian) throws JposException {

		byte[] bData  = null;
		
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}

		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
		}
		
		byte[] displayTextData = getDisplayTextByteArray(dataT, __m_nCurrentWindow >= 5);
				
		if(isHighPrecision)
		{
			bData = new byte[displayTextData.length + 7];
			bData[0] = (byte)(bData.length  - 7);
			bData[1] = (byte)0xff;
			// Coordinates are split as value % 255 and value / 255, so row 300 gives low byte 45
			// and high byte 1; isBigEndian only changes which byte of each pair comes first.
			byte lowByte =(byte) (row%255L);
			byte highByte =(byte) (row/255L);
			byte lowColumnByte =(byte) (column%255L);
			byte highColumnByte =(byte) (column/255L);
			if(isBigEndian)
			{
				bData[2] = highByte;
				bData[3] = lowByte;
				bData[4] = highColumnByte;
				bData[5] = lowColumnByte;
			}
			else
			{
				bData[2] = lowByte;
				bData[3] = highByte;
				bData[4] = lowColumnByte;
				bData[5] = highColumnByte;
			}
			// The attribute byte carries the caller's value only when isAttribute is true;
			// otherwise it is 0.
			if(isAttribute)
				bData[6] = (byte)(long)attributes;
			else
				bData[6] = 0;
		}
		else
		{
			// Short form: the same layout as displayTextAt, with row and column each cast to one
			// byte.
			bData = new byte[displayTextData.length + 4];
			bData[0] = (byte)(bData.length  - 4);
			bData[1] = (byte)(long)row;
			bData[2] = (byte)(long)column;
			if(isAttribute)
				bData[3] = (byte)(long)attributes;
			else
				bData[3] = 0;
		}
		// Text starts right after whichever header was built: offset 7 or 4.
		System.arraycopy(displayTextData, 0, bData, isHighPrecision ? 7:4, displayTextData.length);
		return myDisplayText((byte)52, bData, bData.length);		
	}


	// THis updates the __m_nRows and __m_nColumns for the repective windows
	private void updateRowAndColum() throws JposException {
		// Uses the current window number directly in the variable names, so windows above 4 are
		// read under their own numbers, unlike getScreenModeList, which maps them to 0. As in
		// open, columns come from the row-format variable and rows from the column-format one.
		String strColFmt = (__m_nAppVersion <= 124) && (__m_nAppVersion > 0) ? "LD%dCOLSIZE" : "LD%dVERSIZE";
		String strRowFmt = (__m_nAppVersion <= 124) && (__m_nAppVersion > 0) ? "LD%dROWSIZE" : "LD%dHORSIZE";

		String sColName=getAppVars(String.format(strColFmt,__m_nCurrentWindow));
		String sRowName=getAppVars(String.format(strRowFmt,__m_nCurrentWindow));
		__m_nColumns = Integer.valueOf(sRowName.substring(sRowName.lastIndexOf('=') + 1)).intValue();
		__m_nRows = Integer.valueOf(sColName.substring(sColName.lastIndexOf('=') + 1)).intValue();
		s_Logger.debug("updateRowAndColum: Col: "+ __m_nColumns + "  Row: "+__m_nRows);
	}


	/**
	 Moves to the next window and makes it current. The window geometry
	 parameters are not used.

	 @exception JposException
	 101 Closed
	 103 Not claimed
	 105 Disabled
	 106 Illegal
	 */
	public void createWindow(int win, int row, int col, int height, int len, int attr) throws JposException
	{
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"Device is not claimed");
		}
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
				"Device is not enabled");
		}
		// The geometry arguments are ignored. Starting from 1 after enabling, five calls succeed
		// and make windows 2 to 6 current in turn; the next one throws.
		if(m_nNumofwins <=5){
			m_nNumofwins++;
		}else{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot create window, max of 5 windows exist.");
		}

		// setCurrentWindow writes the window to the terminal variables before its size is read
		// back, and window 5 and up switches text to UTF-8.
		setCurrentWindow(m_nNumofwins);		
		updateRowAndColum();		
	}
	
	/**
	 Decrements the window count and refreshes rows and columns.

	 @exception JposException
	 101 Closed
	 103 Not claimed
	 105 Disabled
	 106 Illegal
	 */

	public void destroyWindow() throws JposException
	{
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"Device is not claimed");
		}
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
				"Device is not enabled");
		}
	
		// Only the count drops; the current window stays, and updateRowAndColum re-reads that
		// window's size. Windows created afterwards are numbered from the lowered count.
		if(m_nNumofwins>1){
			m_nNumofwins--;
		}else{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot destroy window0.");
		}
		
		updateRowAndColum();
	}

	/**
	 Makes the given window current.

	 @exception JposException
	 101 Closed
	 103 Not claimed
	 105 Disabled
	 106 Illegal
	 */
		
	public void refreshWindow(int device) throws JposException
	{
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"Device is not claimed");
		}
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
				"Device is not enabled");
		}
		if( __m_nMarqueeType != 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
				"In Marquee On Mode");
		}
		
		// Only the checks in setCurrentWindow apply: negatives fail, 0 redraws the blank form, and
		// any other number just becomes current.
		setCurrentWindow(device);


	}
	/**
	 Not supported.

	 @exception JposException
	 106 Illegal
	 */
	
	public void compareFirmwareVersion(String filemane, int[] result) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,"This method does not support yet");
	}
		
	/**
	 Returns capability.
	 */
		
	public boolean getCapCompareFirmwareVersion()	throws JposException {
		return false;
	}
		
	/**
	 Returns capability.
	 */
		
	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}

	/**
	 Update the firmware.
	 */
		
	public void updateFirmware(String filemane) throws JposException	{
		updateFirmwareTelium(filemane);
	}
		
	/**
	 Returns capability.
	 */
	
	public boolean getCapStatisticsReporting() throws JposException	{
		return false;
	}
		
	/**
	 Returns capability.
	 */
	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}
	/**
	 Does nothing.
	 */
	public void resetStatistics(String statistics) throws JposException	{
	}

	/**
	 Does nothing.
	 */
	public void retrieveStatistics(String[] statistics) throws JposException {
	}
	/**
	 Does nothing.
	 */	
	public void updateStatistics(String statistics) throws JposException {
	}
	/**
	 Sends a direct IO command to the terminal; failures are logged and rethrown.
	 <P>
	 @param command Command identifier of extension function.
	 @param data Data for use with extension function direct IO.
	 @param object Reference for use with extension function direct IO.
	 */
	public void directIO(int command, int[] data,Object object) throws JposException {
		try {
			directIOTelium( command, data,object);
		} catch (JposException je) {
			s_Logger.error("Direct IO command Failed: "
					+ je.getMessage());
			throw je;
		}
	}

	public DirectIOData directIO(int command, int a, Object b) throws JposException {
		return directIOTelium(  command,  a,  b);
	}
	
	/**
	 * Reads UIA blocks until a final status, then fires DirectIO event 146 when data arrived,
	 * returning true only for status 0. Read errors are logged and not rethrown, and the status of
	 * the last parsed block decides the outcome; with no usable block, false is returned.
	 */
	private boolean waitOnButtonData(boolean ingSOPoll) {
		String sLastError = null;
		UIAMessageMapper uiaMessage = null;
		byte[] bData = null;
		boolean bDone = false;
		
		//First clear button data from last poll
		getPollDataVector().clear();
		try {

			while(!bDone) {
				// Each pass sends the fixed poll request and stores the parsed block before
				// testing its check value, so a block that fails the check is still in the vector
				// when the exception leaves the loop.
				byte[] response = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
	
				// Response data will have at least header info so make
				// sure we have it before going on
				IngenicoUtility.validateLength(response, 5, JposConst.JPOS_E_FAILURE, "Could not get input data", s_Logger);
				

				uiaMessage = UIAMessageMapper.parseUIAPacket(response);
				getPollDataVector().add(uiaMessage);
				
				uiaMessage.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
				bData = uiaMessage.getData();
				
				// Statuses -16 and -6 end the loop as normal results, and 0 ends it with data. Any
				// other value except -128 throws, and the catch below leaves the result to that
				// block's status.
				if (uiaMessage.getResponseCode() == -128) {
					// more blocks follow
					continue;
				} else if (uiaMessage.getResponseCode() == -16) {
					bDone = true;
				} else if (uiaMessage.getResponseCode() == -6) {
					bDone = true;
				} else if (uiaMessage.getResponseCode() == 0) {
					bDone = true;
				} else if (uiaMessage.getResponseCode() != 0) {
					bDone = true;
					s_Logger.error("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE,"Failure Reading Button Data");
				}
	
			}
			//Assign data from individual UIA messages to flat array
			bData = null;
			for(int i=0; i < getPollDataVector().size(); i++) {
				uiaMessage= (UIAMessageMapper)getPollDataVector().elementAt(i);
				bData = IngenicoUtility.append(bData, uiaMessage.getData());
			}
		} catch (Exception e) {
			// Every exception ends here, including the one for an unexpected status. The device's
			// last error is fetched, and a final block with status 0 is dropped, so a failure
			// after the data arrived returns false instead of firing an event.
			s_Logger.warn(String.format("Caught Exception during poll for script data: %s", e.getMessage()));
			sLastError = getLastError();
			s_Logger.debug("waitOnButtonData Error: "+ sLastError);
			if (uiaMessage != null && uiaMessage.getResponseCode() == 0) {
				uiaMessage = null;
			}
		}
		if (uiaMessage == null) {
			s_Logger.error("waitOnButtonData Error");
			return false;
		}
	
		// Decided by the last block's status: 0 fires the data event, -16 just returns, and -6, -9
		// and unknown codes clear poll bit 4; -9 also fires an event carrying the last error text.
		switch(uiaMessage.getResponseCode()) {
		case 0:
			s_Logger.debug("Data available");
			removeSOPollState(4);
			byte[] ba = new byte[1];
			ba[0]=0;
			// The event number is the first data byte as a value from 0 to 255, with the full data
			// as the object; when no data came, 100007 is sent with a single zero byte.
			__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), 146, 
				bData == null ? 100007:bData[ 0 ] & 0x00FF, bData == null ? ba:bData));
			s_Logger.debug("Fire Direct io Event with data: " + ( bData == null ? 100007:bData[ 0 ] & 0x00FF) + " obj: " + IngenicoUtility.getMsgBytes_(bData==null ? ba:bData ,(bData==null ? ba:bData).length));
			return true;
		case -16:
			s_Logger.debug("No data available");
			return false;
		case -6:
			s_Logger.debug("No button present on device. Stop poll");
			removeSOPollState(4);
			return false;
		case -9:
			s_Logger.error("UIA Security Error");
			removeSOPollState(4);

			__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(),
					146, 100000,sLastError));
			s_Logger.error("Fire Direct io Event with data: " + 100000 + " obj: " + sLastError);
			return false;
		default:
			s_Logger.error("waitOnButtonData Error");
			removeSOPollState(4);
			return false;
		}
	}
	
	/**
	 * Asks the terminal for the named variable with command 0xA2, using the long-message path for
	 * names over 250 bytes. A good reply's text runs from byte 4 to the byte before the CRC, so a
	 * 20-byte reply gives 15 characters; 5 bytes or fewer return null.
	 */
	private String getAppVars(String cmd) throws JposException{
		
		boolean deviceError=false;
		
		// getBytes here uses the platform's default charset.
		byte[] bVarname = cmd.getBytes();
		try {
			byte[] baRecvData = null; 
			if (bVarname.length <= 250) {
				baRecvData = __m_MessageHandler.sendRcvMsg((byte)0xA2, bVarname, bVarname.length);
			} else {
				baRecvData = __m_MessageHandler.sendLongMsg((byte)0xA2, bVarname, bVarname.length);
			}

			if(IngenicoUtility.calcCRC(baRecvData,baRecvData.length -1 )!= baRecvData[baRecvData.length - 1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE,"Invalid CRC");
			}

			// Statuses -12 and -10 get their own messages and are rethrown unchanged. Any other
			// nonzero status marks a device error, which the catch replaces with the terminal's
			// last-error text.
			if( baRecvData[3] == -12 ) {
				s_Logger.error("Security violation. JposException thrown\n" + IngenicoUtility.getMsgBytes(baRecvData,baRecvData.length) + "\n" + new String(baRecvData));
				throw new JposException(JposConst.JPOS_E_FAILURE,"[" + baRecvData[2] + "] Variable name not specified");
			} else if( baRecvData[3] == -10 ) {
				s_Logger.error("Security violation. JposException thrown\n" + IngenicoUtility.getMsgBytes(baRecvData,baRecvData.length) + "\n" + new String(baRecvData));
				throw new JposException(JposConst.JPOS_E_FAILURE,"[" + baRecvData[2] + "] Variable not found.");
			}
			else if (baRecvData[3] != 0) {
					deviceError=true;
					s_Logger.error("Error status from device.  JposException thrown\n" + IngenicoUtility.getMsgBytes(baRecvData,baRecvData.length) + "\n" + new String(baRecvData));
					throw new JposException(JposConst.JPOS_E_FAILURE, "[" + baRecvData[2] +
						"] Variable not found.");
			} else {
				if (baRecvData.length <= 5 )
					return null;
				return new String( baRecvData,4, baRecvData.length-5  );		
			}	 
		}catch (JposException je) {
			s_Logger.fatal("Could not get variable", je);
			if(deviceError)
			{
				s_Logger.fatal("Getting last error from device:");
				String sLastError = "Could not get variable";
				try {
						sLastError = __m_MessageHandler.getLastError();
						s_Logger.fatal(sLastError == null ? "Could not get last error from device" : sLastError);
				} catch (Exception e) {
					s_Logger.fatal("Could not get last error");
				} 
				throw new JposException(JposConst.JPOS_E_FAILURE, 
					sLastError);
			}
			throw je;
		}
	}
	
	/**
	 * Needs open and claimed, but not enabled. Commands 1, 3, 22, 145 and 161 are handled by the
	 * superclass and 2 reads signature data; every other command, 0 included, sends obj to the
	 * terminal and returns the raw reply.
	 */
	public DirectIOData directIOTelium(int command, int data, Object obj) throws JposException 	{
		DirectIOData directIOData = null;
			
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"Device is not claimed");
		}

		try {
			switch( command ) {
				case 1:
				case 3:
				case 22:
				case 145:
				case 161:
					return super.directIOTelium(command, data, obj);
				default:
			}
		
			switch (command) {
				case 		0:
					// A byte array is sent as a complete message as it is. Any other object is
					// turned into string bytes and sent as payload with the command number as the
					// message id, so command 0 with "AB" sends id 0 with 'A' and 'B'.
					if (obj == null) { // if no data is passed in then there is nothing to do
							return new DirectIOData(command, null);
						} else {

							byte[] responseData;
							if (obj instanceof byte[]) {
								byte[] dt = (byte[]) obj;
								responseData = __m_MessageHandler.sendMyMsg(dt, dt.length);
							} else {
								 byte[] dt = String.valueOf(obj).getBytes();
								 responseData = __m_MessageHandler.sendRcvMsg((byte)command, dt, dt.length);
							}

							if (responseData == null) {
								throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get input data");
							}

							UIAMessageMapper uiaMessage = UIAMessageMapper.parseUIAPacket(responseData);

							// The CRC is checked over the packet length from the parsed header,
							// not the array length, so bytes past the packet do not take part.
							if(IngenicoUtility.calcCRC(responseData, uiaMessage.getPacketLength()-1 )!= responseData[uiaMessage.getPacketLength() - 1]) {
								throw new JposException(JposConst.JPOS_E_FAILURE,"Invalid CRC");
							}

							directIOData = new DirectIOData(command, responseData);
						}
						break;
					// Same handling as command 0; String.valueOf there and toString here give the
					// same bytes for a non-null object.
					default:
						if (obj == null) { // if no data is passed in then there is nothing to do
							return new DirectIOData(command, null);
						} else {

							byte[] responseData;
							if (obj instanceof byte[]) {
								byte[] dt = (byte[]) obj;
								responseData = __m_MessageHandler.sendMyMsg(dt, dt.length);
							} else {
								 byte[] dt = obj.toString().getBytes();
								 responseData = __m_MessageHandler.sendRcvMsg((byte)command, dt, dt.length);
							}

							if (responseData == null) {
								throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get input data");
							}

							UIAMessageMapper uiaMessage = UIAMessageMapper.parseUIAPacket(responseData);

							if(IngenicoUtility.calcCRC(responseData, uiaMessage.getPacketLength()-1 )!= responseData[uiaMessage.getPacketLength() - 1]) {
								throw new JposException(JposConst.JPOS_E_FAILURE,"Invalid CRC");
							}

							directIOData = new DirectIOData(command, responseData);
						}
						break;
				case 		2: // Signature data, decoded into Point values
					SignatureDataDecoder sigDecoder = new FourByteRawDecoder();
					
					try {
						byte[] responseData = __m_MessageHandler.sendMyMsg(UIAConst.UIA_MSG_X02, UIAConst.UIA_MSG_X02.length);
						if ( (responseData == null) || (responseData.length < 5) ) {
							s_Logger.fatal("Invalid response length");
							throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid response length from device.");
						}
						// addr = status byte index, addr2 - 1 = first payload byte index
						int addr = 3;
						int addr2 = 5;
						// Byte 1 holds the packet length. 0 means the length is in bytes 2 and 3,
						// low byte first, and status and payload then shift by two; bytes 0x2C and
						// 0x01 give 300.
						int packetLen = responseData[1]&0xFF;
						
						// Two additional length bytes are used when the packet exceeds 255 bytes
						if(packetLen == 0 && responseData.length > 3){
							packetLen = ((responseData[3]&0xFF) << 8) | (responseData[2]&0xFF);
							addr  = 5;
							addr2 = 7;
						}
						
						if(IngenicoUtility.calcCRC(responseData, packetLen-1) != responseData[packetLen-1]) {
							throw new JposException(JposConst.JPOS_E_FAILURE,"Invalid CRC");
						}

						// Status -6 or -16 on the first block returns no data rather than an
						// error.
						if( responseData[addr] == -6 || responseData[addr] == -16 ) 
							return new DirectIOData(command, null);

						// Each segment runs from the first payload byte to just before the final
						// CRC byte; for a 20-byte short packet that is bytes 4 to 18, 15 bytes.
						// Its size comes from the array length, not packetLen.
						byte[] segment = new byte[responseData.length - addr2];
						int totalLength = segment.length;
						System.arraycopy(responseData, addr2-1, segment, 0, segment.length);
						Vector<byte[]> segments = new Vector<byte[]>();
						segments.addElement(segment);

						// Status -128 means another block follows
						while(responseData[addr] == -128) {
							// Each further block is read and checked the same way; the loop ends
							// at the first block whose status is not -128.
							responseData = __m_MessageHandler.sendMyMsg(UIAConst.UIA_MSG_X02, UIAConst.UIA_MSG_X02.length);
							if ( (responseData == null) || (responseData.length < 5) ) {
								s_Logger.fatal("Invalid response length");
								throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid response length from device.");
							}

							packetLen = responseData[1]&0xFF;
							addr = 3;
							addr2 = 5;
							// Two additional length bytes are used when the packet exceeds 255 bytes
							if(packetLen == 0 && responseData.length > 3){
								packetLen = ((responseData[3]&0xFF) << 8) | (responseData[2]&0xFF);
								addr  = 5;
								addr2 = 7;
							}		
							
							if(IngenicoUtility.calcCRC(responseData, packetLen-1) != responseData[packetLen-1]) {
								s_Logger.fatal(IngenicoUtility.getMsgBytes_(responseData , responseData.length));
								throw new JposException(JposConst.JPOS_E_FAILURE,"Invalid CRC");
							}
							
							byte[] nextSegment = new byte[responseData.length - addr2];
							totalLength += nextSegment.length;
							System.arraycopy(responseData, addr2-1, nextSegment, 0, nextSegment.length);
							segments.addElement(nextSegment);
						}
						
						// The block that ended the chain must report 0; -6 or -16 here is an
						// error, unlike on the first block.
						if( responseData[addr] != 0 ) {
							throw new JposException(JposConst.JPOS_E_FAILURE, "Error retrieving script/signature data");
						}

						// Segments are copied back to back, in the order received, into one array
						// of the summed length.
						byte[] signatureData = new byte[totalLength];
						int offset = 0;
						for (int i = 0; i < segments.size(); i++) {
							byte[] part = segments.elementAt(i);
							System.arraycopy(part, 0, signatureData, offset, part.length);
							offset += part.length;
						}

						// The joined data is decrypted through the key exchange manager and then
						// handed to the raw decoder, along with the platform value, to produce the
						// points.
						Point[] theArrayOfPoints = sigDecoder.decodeBinarySignatureData(KeyExchangeManager.decrypt( __m_JposEntry, this, __m_MessageHandler, signatureData ), __m_nPlatform);
						directIOData = new DirectIOData(command, theArrayOfPoints);
					} catch (Exception ex) {
						// Any failure in the signature command, a JposException included, is
						// rethrown as a new failure that wraps it.
						s_Logger.fatal("Could not get signature data", ex);
						throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get i6k sig data", ex);
					}
					break;
			}
		} catch (JposException je) {
			// getLastError runs before any JposException leaves, including those from the
			// superclass commands.
			getLastError();
			throw je;
		}
		return directIOData;
	}
	
	public void checkHealth(int level) throws JposException {
		
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
				"Device is not opened");
		}
		
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
				"Device is still claimed");
		}

		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
				"Device is not enabled");
		}
		
		// All three levels show the same test sentence in the current window and differ only in
		// the health text. Any display failure propagates and leaves the health text unchanged.
		switch (level) {
		case JposConst.JPOS_CH_INTERNAL:
			displayText("This is the text to display on the Telium 2 to test line display control. ", 0);
			vSetHealthText("Internal Health Check succeeded");
			break;
		case JposConst.JPOS_CH_EXTERNAL:
			displayText("This is the text to display on the Telium 2 to test line display control. ", 0);
			vSetHealthText("External Health Check succeeded");
			break;
		case JposConst.JPOS_CH_INTERACTIVE:
			displayText("This is the text to display on the Telium 2 to test line display control. ", 0);
			vSetHealthText("Interactive Health Check succeeded");
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid check value");
		}
	}
}
