/*
 * Implements the common JavaPOS Line Display service behavior on top of BaseJposDeviceService,
 * keeping every property in protected fields that open resets to fixed defaults. The lifecycle
 * runs open, claim and setDeviceEnabled(true), then back through setDeviceEnabled(false), release
 * and close, with each step checking the one before it and moving the state between closed, idle
 * and busy. Property getters need only an open device, while the output methods need an enabled
 * one. Most setters accept just one value, and descriptors, glyphs, bitmaps and cursor moves end
 * every call in a JposException.
 */
package com.alnolix.jpos.services;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * This is the base class specific to Line Display JavaPOS Services.
 */
public abstract class BaseLineDisplayService extends BaseJposDeviceService implements LineDisplayConst, JposConst {
	protected int __m_nDirectIOCount;
	protected int __m_nCapBlink;
	protected boolean __m_bCapBrightness;
	protected int __m_nCapCharacterSet;
	protected boolean __m_bCapDescriptors;
	protected boolean __m_bCapHMarquee;
	protected boolean __m_bCapICharWait;
	protected boolean __m_bCapVMarquee;
	/**
	 * Set to 0 here and never assigned elsewhere in this class, so getDeviceDescriptors reports 0.
	 */
	protected int __m_nDeviceDescriptors = 0;
	protected int __m_nDeviceBrightness;
	protected int __m_nCharacterSet;
	protected String __m_sCharacterSetList;
	protected int __m_nDeviceWindows = 0;
	protected int __m_nCurrentWindow;
	/**
	 * Neither open nor any other method in this class assigns __m_nRows or __m_nColumns, so
	 * getRows and getColumns return what a subclass stores, or the Java default 0.
	 */
	protected int __m_nRows;
	protected int __m_nColumns;
	protected int __m_nCursorRow;
	/**
	 * Set to 0 by open, and setCursorColumn never writes it, so within this class getCursorColumn
	 * stays at 0.
	 */
	protected int __m_nCursorColumns;
	protected boolean __m_bCursorUpdate;
	protected int __m_nMarqueeType;
	protected int __m_nMarqueeFormat;
	protected int __m_nMarqueeUnitWait;
	protected int __m_nMarqueeRepeatWait;
	protected int __m_nInterCharacterWait;
	protected int __m_nVpRow;
	protected int __m_nVpCol;
	protected int __m_nVp1Row;
	protected int __m_nVp1Col;

	protected int __m_nWin1Rows;
	protected int __m_nWin1Columns;
	/**
	 * Never assigned in this class, so getScreenModeList returns null unless another class stores
	 * a list.
	 */
	protected String __m_sScreenModeList;
	protected boolean __m_bWin1Avail;
	protected boolean __m_bRefreshed;
	protected boolean __m_bWin1Destroyed;
	protected int __m_nWindowInUse;

	/**
	 * Both vectors are replaced by new empty ones on every open, so nothing kept in them survives
	 * a close and reopen.
	 */
	protected java.util.Vector __m_Vector0;
	protected java.util.Vector __m_Vector1;

	protected boolean __m_bCapCustomGlyph;
	protected int __m_nGlyphHeight;
	protected int __m_nGlyphWidth;
	protected String __m_sCustomGlyphList;
	protected boolean __m_bCapBlinkRate;
	protected int __m_nCapCursorType;
	protected int __m_nCapReadBack;
	protected int __m_nCapReverse;
	protected boolean __m_bCapBitmap;
	protected boolean __m_bCapMapCharacterSet;
	protected boolean __m_bCapScreenMode;

	protected boolean __m_bMapCharacterSet;
	protected int __m_nScreenMode;
	protected int __m_nBlinkRate;
	protected int __m_nCursorType;

	protected int __m_nLastBlink = -1;
	protected int __m_nLastStartCol;
	protected int __m_nUnits;
	/**
	 * Decided once in the constructor from the clearScreen property and read by
	 * setDeviceEnabled(false) to choose whether to clear the terminal.
	 */
	protected boolean __m_bClearScreen;

	private static Logger s_Logger = Logger.getLogger(BaseLineDisplayService.class);

	public BaseLineDisplayService(String deviceName, JposEntry entry) throws JposException {
		super(deviceName, entry);
		// A new service starts closed and must go through open before any getter will answer.
		setState(JPOS_S_CLOSED);
		__m_bClearScreen = true;
		// Screen clearing stays on unless the entry holds clearScreen with the value false; the
		// value is cast to Boolean, so a property of any other type fails with ClassCastException
		// instead of being read.
		if ((entry.hasPropertyWithName("clearScreen")
				&& ((Boolean) entry.getPropertyValue("clearScreen")).booleanValue() == false)) {
			__m_bClearScreen = false;
		}
	}

	/**
	 * Builds a diagnostic string from the hash code and the description and version fields held by
	 * the base class, each preceded by a newline.
	 */
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("\nHash code: ");
		stringBuffer.append(hashCode());
		stringBuffer.append("\nDevice Service Description: ");
		stringBuffer.append(__m_sDeviceServiceDescription);
		stringBuffer.append("\nDevice Service Version: ");
		stringBuffer.append(__m_nDeviceServiceVersion);
		return stringBuffer.toString();
	}

	/**
	 * Opens through the base class first, then resets every line display property to fixed
	 * defaults, so a reopened service carries nothing over from an earlier session. Because
	 * several setters accept only the value already held, these defaults also fix what those
	 * setters will allow until the next open.
	 */
	public synchronized void open(String deviceName, EventCallbacks eventCallbacks) throws JposException {
		super.open(deviceName, eventCallbacks);
		__m_nCapBlink = 0;
		__m_bCapBrightness = false;
		__m_nCapCharacterSet = 1;
		__m_bCapDescriptors = false;
		__m_bCapHMarquee = true;
		__m_bCapICharWait = true;
		__m_bCapVMarquee = true;
		__m_nDeviceBrightness = 100;
		// 998 is the only value setCharacterSet accepts, so this default is also the only legal
		// one.
		__m_nCharacterSet = 998;
		__m_sCharacterSetList = "850";
		__m_nCursorColumns = 0;
		__m_nCursorRow = 0;
		__m_bCursorUpdate = false;
		__m_nInterCharacterWait = 0;
		// The marquee setters accept only the value already held, so these four values stay as set
		// here until the next open.
		__m_nMarqueeFormat = DISP_MF_WALK;
		__m_nMarqueeRepeatWait = 0;
		__m_nMarqueeType = DISP_MT_NONE;
		__m_nMarqueeUnitWait = 0;
		__m_nCurrentWindow = 0;
		__m_nDeviceWindows = 0;
		__m_bWin1Avail = false;
		__m_nVpCol = 0;
		__m_nVpRow = 0;
		__m_Vector0 = new java.util.Vector();
		__m_Vector1 = new java.util.Vector();
		__m_bRefreshed = true;
		__m_bWin1Destroyed = false;
		__m_nWindowInUse = 0;
		__m_bCapCustomGlyph = false;
		__m_nGlyphHeight = 0;
		__m_nGlyphWidth = 0;
		__m_sCustomGlyphList = "";
		__m_bCapBlinkRate = false;
		__m_nCapCursorType = DISP_CCT_NONE;
		__m_nCapReadBack = DISP_CRB_NONE;
		__m_nCapReverse = DISP_CR_NONE;
		__m_nCursorType = 0;
		__m_bCapBitmap = false;
		__m_bCapMapCharacterSet = false;
		__m_bCapScreenMode = false;
		__m_bMapCharacterSet = false;
		__m_nScreenMode = 0;
		__m_nBlinkRate = 0;
	}

	/**
	 * Called with true to reset the shared flags to an unclaimed, disabled, idle device with no
	 * power reporting, or with false to drop the queue and I/O thread references and go back to
	 * the closed state. __m_bOpen is written last, after either branch.
	 */
	protected void setOpenedStatus(boolean isOpen) throws JposException {
		if (isOpen == true) {
			__m_bDeviceEnabled = false;
			__m_bFreezeEvents = false;
			__m_bDataEventEnabled = false;
			__m_bAutoDisable = false;
			__m_nState = JPOS_S_IDLE;
			__m_nCapPowerReporting = JPOS_PR_NONE;
			__m_nPowerNotify = JPOS_PN_DISABLED;
			__m_nPowerState = JPOS_PS_UNKNOWN;
			__m_bClaim = false;
			__m_sCheckHealthText = "";
		} else {
			__m_QueueThread = null;
			__m_IOThread = null;
			setState(JPOS_S_CLOSED);
		}

		__m_bOpen = isOpen;
	}

	/**
	 * Steps down through disable and release before closing the message handler, because disabling
	 * may still clear the screen through that handler.
	 */
	public synchronized void close() throws JposException {
		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}
		if (getClaimed()) {
			release();
		}
		// If the device is not open, this throws JPOS_E_CLOSED before the handler is closed or any
		// status is changed.
		if (getOpen() == false) {
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		__m_MessageHandler.close();

		setOpenedStatus(false);
	}

	/**
	 * The timeout is not used: claim succeeds at once on an open, unclaimed device, and a second
	 * claim throws JPOS_E_CLAIMED instead of waiting.
	 */
	public synchronized void claim(int timeout) throws JposException {
		if (getOpen() == false)
			throw new JposException(JPOS_E_CLOSED, "Device not open");

		if (getClaimed() == false) {
			setClaimedStatus(true);
		} else
			throw new JposException(JPOS_E_CLAIMED, "Device already claimed");

	}

	/**
	 * Requires open and claimed. A device still enabled is disabled first, which can clear the
	 * screen, then the state is forced to idle before the claim flag drops.
	 */
	public synchronized void release() throws JposException {
		if (getOpen() == false) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (getClaimed() == false) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is still claimed");
		}

		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}
		setState(JPOS_S_IDLE);

		setClaimedStatus(false);
	}

	/**
	 * In this class enabled maps to the busy state and disabled to idle. Disabling clears the
	 * terminal through the message handler unless clearScreen turned that off, and the enabled
	 * flag is written only after the state change and any clearing. Nothing checks the current
	 * flag, so disabling an already disabled device clears the screen again.
	 */
	public synchronized void setDeviceEnabled(boolean isDeviceEnabled) throws JposException {
		if (getOpen() == false) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (getClaimed() == false) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		if (isDeviceEnabled) {
			setState(JPOS_S_BUSY);
		} else {
			setState(JPOS_S_IDLE);
			if (__m_bClearScreen) {
				__m_MessageHandler.clearTerminalScreen();
			}
		}

		setDeviceEnabledStatus(isDeviceEnabled);
	}

	/**
	 * Each property getter from here on checks only that the device is open, not claimed or
	 * enabled, and returns the field as last set by open or a setter; after close they throw
	 * JPOS_E_CLOSED.
	 */
	public int getCapBlink() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nCapBlink;
	}

	public boolean getCapBrightness() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapBrightness;
	}

	public int getCapCharacterSet() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nCapCharacterSet;
	}

	public boolean getCapDescriptors() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_bCapDescriptors;
	}

	public boolean getCapHMarquee() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_bCapHMarquee;
	}

	public boolean getCapICharWait() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_bCapICharWait;
	}

	public boolean getCapVMarquee() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_bCapVMarquee;
	}

	public int getCharacterSet() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_nCharacterSet;
	}

	/**
	 * Accepts only 998, the value open assigns, so a call can only confirm the current character
	 * set; any other value, such as 0, throws JPOS_E_ILLEGAL and leaves the field as it was.
	 */
	public void setCharacterSet(int charSet) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		if (charSet != 998)
			throw new JposException(JPOS_E_ILLEGAL, "Not supported");

		__m_nCharacterSet = charSet;
	}

	public String getCharacterSetList() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_sCharacterSetList;
	}

	public int getColumns() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_nColumns;
	}

	/**
	 * Returns 0 in every open state; the same holds for getMaximumY.
	 */
	public int getMaximumX() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return 0;
	}

	public int getMaximumY() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return 0;
	}

	public int getCurrentWindow() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_nCurrentWindow;
	}

	public int getCursorColumn() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_nCursorColumns;
	}

	/**
	 * Every call throws, either JPOS_E_CLOSED or JPOS_E_ILLEGAL, so the cursor position can't be
	 * moved through this service.
	 */
	public void setCursorColumn(int cursCol) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		throw new JposException(JPOS_E_ILLEGAL, "Not Supported");
	}

	public int getCursorRow() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_nCursorRow;
	}

	public void setCursorRow(int curRow) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		throw new JposException(JPOS_E_ILLEGAL, "Not supported");
	}

	public boolean getCursorUpdate() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		return __m_bCursorUpdate;
	}

	/**
	 * Only true is accepted, though open starts the flag at false; after one successful call
	 * getCursorUpdate reports true until the next open, and a call with false throws
	 * JPOS_E_ILLEGAL.
	 */
	public void setCursorUpdate(boolean updateCursor) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		if (!updateCursor)
			throw new JposException(JPOS_E_ILLEGAL, "Not supported");

		__m_bCursorUpdate = updateCursor;
	}

	public int getDeviceBrightness() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_nDeviceBrightness;
	}

	/**
	 * Acts as a read-only check: it succeeds only when the value equals the current one. After
	 * open the brightness is 100, so setDeviceBrightness(100) succeeds and setDeviceBrightness(50)
	 * throws JPOS_E_ILLEGAL.
	 */
	public void setDeviceBrightness(int deviceBright) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		if (__m_nDeviceBrightness != deviceBright)
			throw new JposException(JPOS_E_ILLEGAL, "Brightness may not be modified");

		__m_nDeviceBrightness = deviceBright;
	}

	/**
	 * Returns a field declared in the base class; nothing in this class assigns it, nor
	 * __m_nDeviceRows below.
	 */
	public int getDeviceColumns() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_nDeviceColumns;
	}

	public int getDeviceDescriptors() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_nDeviceDescriptors;
	}

	public int getDeviceRows() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_nDeviceRows;
	}

	public int getDeviceWindows() throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		return __m_nDeviceWindows;
	}

	public int getInterCharacterWait() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nInterCharacterWait;
	}

	/**
	 * Same pattern as brightness: open sets the wait to 0, so only 0 passes and, for example, 20
	 * throws JPOS_E_ILLEGAL.
	 */
	public void setInterCharacterWait(int interCharWait) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (__m_nInterCharacterWait != interCharWait) {
			throw new JposException(JPOS_E_ILLEGAL, "Not supported");
		}

		__m_nInterCharacterWait = interCharWait;
	}

	public int getMarqueeFormat() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nMarqueeFormat;
	}

	/**
	 * Only DISP_MF_WALK, the format set by open, passes; any other format throws.
	 */
	public void setMarqueeFormat(int marqFormat) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (__m_nMarqueeFormat != marqFormat) {
			throw new JposException(JPOS_E_ILLEGAL, "Not supported");
		}

		__m_nMarqueeFormat = marqFormat;
	}

	public int getMarqueeRepeatWait() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nMarqueeRepeatWait;
	}

	/**
	 * Open sets the repeat wait to 0, so only 0 is accepted.
	 */
	public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (this.__m_nMarqueeRepeatWait != marqueeRepeatWait) {
			throw new JposException(JPOS_E_ILLEGAL, "Not supported");
		}

		this.__m_nMarqueeRepeatWait = marqueeRepeatWait;
	}

	public int getMarqueeType() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nMarqueeType;
	}

	/**
	 * Only DISP_MT_NONE, set by open, is accepted, so no marquee type can be started through this
	 * setter.
	 */
	public void setMarqueeType(int newMarqueeType) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (__m_nMarqueeType != newMarqueeType) {
			throw new JposException(JPOS_E_ILLEGAL, "Not supported");
		}

		__m_nMarqueeType = newMarqueeType;
	}

	public int getMarqueeUnitWait() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nMarqueeUnitWait;
	}

	/**
	 * Open sets the unit wait to 0, so only 0 is accepted.
	 */
	public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (this.__m_nMarqueeUnitWait != marqueeUnitWait) {
			throw new JposException(JPOS_E_ILLEGAL, "Not supported");
		}
		this.__m_nMarqueeUnitWait = marqueeUnitWait;
	}

	public int getRows() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nRows;
	}

	/**
	 * The enabled check comes first, so a disabled device reports JPOS_E_DISABLED and an enabled
	 * one JPOS_E_ILLEGAL; no call returns normally.
	 */
	public void clearDescriptors() throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Device does not support descriptors");
	}

	/**
	 * Checks run enabled, direction, then units, and the first failure decides the error code.
	 * Only an upward scroll of one unit passes; scrollText(DISP_ST_UP, 2) throws, and a passing
	 * call makes no further change in this class.
	 */
	public void scrollText(int direction, int units) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

		if (direction != DISP_ST_UP) {
			throw new JposException(JPOS_E_ILLEGAL, "Text scroll in upward direction only");
		}

		if (units != 1) {
			throw new JposException(JPOS_E_ILLEGAL, "Text scroll in upward direction only one line at a time");
		}
	}

	/**
	 * Unlike clearDescriptors it skips the enabled check, so it throws JPOS_E_ILLEGAL in every
	 * state, closed included.
	 */
	public void setDescriptor(int descriptor, int attribute) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Descriptors not supported");
	}

	public boolean getCapBlinkRate() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapBlinkRate;
	}

	public int getCapCursorType() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nCapCursorType;
	}

	public boolean getCapCustomGlyph() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bCapCustomGlyph;
	}

	public int getCapReadBack() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nCapReadBack;
	}

	public int getCapReverse() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nCapReverse;
	}

	public int getBlinkRate() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nBlinkRate;
	}

	/**
	 * Throws after the open check in every case, so within this class __m_nBlinkRate keeps the 0
	 * set by open.
	 */
	public void setBlinkRate(int rate) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Not supported");
	}

	public int getCursorType() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nCursorType;

	}

	/**
	 * Always throws, so the cursor type stays at the 0 open assigned.
	 */
	public void setCursorType(int type) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Not supported");
	}

	public String getCustomGlyphList() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_sCustomGlyphList;
	}

	public int getGlyphHeight() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nGlyphHeight;
	}

	public int getGlyphWidth() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nGlyphWidth;
	}

	/**
	 * Checks enabled, then throws JPOS_E_ILLEGAL regardless of type; inData is never read.
	 */
	public void defineGlyph(int type, byte[] inData) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Not supported");
	}

	/**
	 * The character array is left untouched, since every call throws.
	 */
	public void readCharacterAtCursor(int[] character) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Not supported");
	}

	public boolean getCapBitmap() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bCapBitmap;
	}

	public boolean getCapMapCharacterSet() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bCapMapCharacterSet;
	}

	public boolean getCapScreenMode() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bCapScreenMode;
	}

	public boolean getMapCharacterSet() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bMapCharacterSet;
	}

	/**
	 * Only false is accepted, in line with the false CapMapCharacterSet set by open; passing false
	 * leaves the value as it was.
	 */
	public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (mapCharacterSet == true) {
			throw new JposException(JPOS_E_ILLEGAL, "CapMapCharacterSet is false");
		}

		__m_bMapCharacterSet = mapCharacterSet;
	}

	public int getScreenMode() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nScreenMode;
	}

	/**
	 * Throws whenever the device is open, so __m_nScreenMode keeps the 0 from open.
	 */
	public void setScreenMode(int newScreenMode) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Cannot be set - CapScreenMode is false");
	}

	public String getScreenModeList() throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_sScreenModeList;
	}

	/**
	 * Needs an enabled device, then rejects the bitmap in every case, in line with the false
	 * CapBitmap set by open; setBitmap below follows the same two steps.
	 */
	public void displayBitmap(String fileName, int bitmapNumber, int width, int alignment) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Not supported");
	}

	public void setBitmap(int bitmapNumber, String fileName, int width, int alignmentHorizontal,
			int alignmentVertical) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

		throw new JposException(JPOS_E_ILLEGAL, "Not supported");
	}

	/**
	 * Guards run open, claimed, enabled, in that order. Internal and external levels store a
	 * success text; the interactive level stores a text saying it is not implemented yet still
	 * returns normally, and any other level throws JPOS_E_ILLEGAL without storing text.
	 */
	public void checkHealth(int level) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");

		if (!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is still claimed");

		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");

		switch (level) {
		case JPOS_CH_INTERNAL:
			vSetHealthText("Internal Health Check succeeded");
			break;
		case JPOS_CH_EXTERNAL:
			vSetHealthText("External Health Check succeeded");
			break;
		case JPOS_CH_INTERACTIVE:
			vSetHealthText("Interactive Health Check not implemented");
			break;
		default:
			throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");
		}

	}

	/**
	 * Rejects every command in any state, without the open check the getters use.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "DirectIO not supported by this device");

	}

	/**
	 * Checks only the claim: an unclaimed device gets JPOS_E_FAILURE and a claimed one returns
	 * with no change.
	 */
	public void clearInput() throws JposException {
		if (!getClaimed()) {
			throw new JposException(JPOS_E_FAILURE, "Device is still claimed");
		}
		// we don't buffer any data so clearInput has no effect
	}
}
