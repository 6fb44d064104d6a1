/*
 * Abstract JavaPOS service base that keeps the device state (open, claimed, enabled, power,
 * freeze) and reaches the terminal only through the MessageHandler field. That field must be
 * assigned before open(), because neither the constructor nor reinitialize() sets it. The
 * constructor and open() read configuration from the JposEntry, and open() asks the handler for
 * model, application version and feature flags; those values then decide which commands and code
 * paths are allowed. Most device operations build a byte packet, send it with sendMyMsg,
 * sendRcvMsg or sendLongMsg, parse the reply with UIAMessageMapper, check its CRC or LRC and
 * status byte, and loop while the status says more data follows. The int[] direct IO dispatcher
 * reports outcomes as DirectIO or StatusUpdate events through the EventCallbacks stored by open(),
 * so open() must come first. File saves can run on a background thread that shares the poll
 * vectors, poll state, total-size counter and firmware flag with the caller's thread.
 */
package com.alnolix.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.IngManifestData;
import com.alnolix.jpos.IngManifestDataCRC32;
import com.alnolix.jpos.IngManifestDataCRC32MaxLength;
import com.alnolix.jpos.IngManifestDataMaxLength;
import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.i6k.KeyExchangeManager;
import com.alnolix.jpos.services.telium.MultiCommunicatorManager;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Implements BaseService and JposServiceInstance directly. The constant interfaces are implemented
 * so JPOS_* and UIA constants can be used unqualified. The constructor and reinitialize() both
 * leave the power-reporting capability at 0.
 */
public abstract class BaseJposDeviceService implements BaseService, MessageHandlerClient, UIAConst, JposConst,
		JposServiceInstance, JposDeviceServiceConst {

	/**
	 * Configuration entry given to the constructor; it must be non-null. It supplies product name,
	 * ConfigPath, form actions, tone settings and file options, and retrieve-file handling may add
	 * retrieveFileDirectory to it.
	 */
	protected JposEntry 								__m_JposEntry;
	/**
	 * Set by open(). Every fire method and deviceStatusChanged dereference it, so events can only
	 * be raised after open() has stored the callbacks.
	 */
	protected EventCallbacks 							__m_EventCallbacks = null;
	protected String 									__m_sLogicalName;
	/**
	 * Carries every exchange with the terminal. open() calls its open() and then reads terminal
	 * details from it, so it has to be assigned before open().
	 */
	protected MessageHandler 							__m_MessageHandler;
	/**
	 * Model number reported by the handler. getDefaultHTM and the display-text command compare it
	 * with 220, 250, 350, 1320 and 1350.
	 */
	protected int 										__m_nTerminalModel;
	/**
	 * Application version reported by the handler at open(). The thresholds 227, 282, 290, 300,
	 * 334 and 340 decide whether ConfigPath is mandatory, whether variables can be set and whether
	 * save status queries are used.
	 */
	protected int 										__m_nAppVersion;
	protected boolean 									__m_bMockupMode;
	/**
	 * Constant 1007306, assigned by both the constructor and reinitialize().
	 * getDeviceServiceVersion throws only if it is 0.
	 */
	protected int 										__m_nDeviceServiceVersion;
	protected String 									__m_sDeviceServiceDescription;
	protected String 									__m_sPhysicalDeviceDescription;
	protected String 									__m_sPhysicalDeviceName;
	/**
	 * Stays 0 in this class, which makes setPowerNotify reject every call on an open device with
	 * JPOS_E_ILLEGAL.
	 */
	protected int 										__m_nCapPowerReporting;
	protected String 									__m_sCheckHealthText;
	/**
	 * Written only by setOpenedStatus and reinitialize(). open() checks it but does not set it, so
	 * the device counts as open only after setOpenedStatus(true).
	 */
	protected boolean 									__m_bOpen;
	protected boolean 									__m_bClaim;
	protected boolean 									__m_bDataEventEnabled;
	protected boolean 									__m_bDeviceEnabled;
	protected boolean 									__m_bFreezeEvents;
	protected boolean 									__m_bAutoDisable;
	protected int 										__m_nPowerNotify;
	protected int 										__m_nPowerState;
	/**
	 * Holds one of JPOS_S_CLOSED, IDLE, BUSY or ERROR. Many accessors test it against
	 * JPOS_S_CLOSED instead of reading __m_bOpen, and setOpenedStatus updates both fields
	 * together.
	 */
	protected int 										__m_nState;
	protected String 									__m_sTerminalInfo;
	protected int 										__m_nMaximumX;
	protected int 										__m_nMaximumY;
	/**
	 * Serial number as text. getTerminalSerialNumber returns it only while __m_bOpen is true.
	 */
	protected String 									__m_nTSN;
	protected int 										__m_nDeviceColumns;
	protected int 										__m_nDeviceRows;
	/**
	 * Single digit taken from a CURRENTWINDOW= assignment sent through command 0xA1 or 0xA6.
	 */
	protected int 										__m_nCurrentWindow;
	protected String 									__m_sScreenModeList;
	protected Thread 									__m_IOThread;
	protected Thread 									__m_QueueThread;
	protected int 										__m_nDirectIOCount;
	protected boolean 									__m_bMacEnabled;
	protected boolean 									__m_bOnGuardEnabled;
	protected boolean 									__m_bCodeSignEnabled;
	protected boolean 									__m_bCodeMacEnabled;
	/**
	 * Prefix for file names that do not exist as given: their path is appended to this value and
	 * tried again. open() sets it from ConfigPath, or to the empty string when ConfigPath is
	 * missing.
	 */
	protected String 									__m_sFormPath;
	// 0 = AppleJack, 1 = Telium
	protected int 										__m_nPlatform;
	/**
	 * Parsed reply packets collected by the prompt, MSR and file-save loops. getMSRData joins the
	 * data of every packet in it, so the vector is cleared before each such sequence.
	 */
	protected Vector<UIAMessageMapper> 					__PollDataVector = new Vector<UIAMessageMapper>();
	/**
	 * Reply packets of the current int[] direct IO call. It is cleared at the start of each call
	 * and read by the retrieve-file writers. When a command keeps no reply of its own, the input
	 * bytes of its last packet become the return value.
	 */
	protected Vector<UIAMessageMapper> 					__DIOPollDataVector = new Vector<UIAMessageMapper>();
	/**
	 * Poll-state bits changed through the set, add and remove methods. Saves set the whole value
	 * to 1, form display sets or clears bit 4, bit 0x20 blocks form display, and command 512
	 * clears bits 4 and 16.
	 */
	protected Integer 									__m_nSOPollState = 0;

	protected byte[] 									__m_bytesRawData;
	/**
	 * Arguments of the latest int[] direct IO call. Save operations also use this command code on
	 * the events they fire.
	 */
	protected int 										__m_DIOCommandData;
	protected int[] 									__m_DIONumericData;
	protected Object 									__m_DIOObjectData;
	/**
	 * Running byte total of the files saved in one batch. directIOSaveFile adds each file's
	 * length, and the timeout for save option 1 is derived from the total.
	 */
	protected int 										__m_nTotalFileSize;
	/**
	 * Decrypted card text built by getMSRData and split into tracks by vMakeTrackData.
	 */
	protected String 									m_sRawData;

	/**
	 * Value read and written by getLevel and setLevel; open() and reinitialize() reset it to 0.
	 */
	protected int 										__m_nLevel = 0;
	protected int 										__m_nCursorRow;
	protected int 										__m_nCursorColumns;

	/**
	 * Track contents cut out of the card text by vMakeTrackData. A track that is not found in a
	 * read keeps the array it held before.
	 */
	protected byte[] 									__m_Track1DatabyteArray;
	protected byte[] 									__m_Track2DatabyteArray;
	protected byte[] 									__m_Track3DatabyteArray;
	/**
	 * When true, save and activation progress is reported as StatusUpdateEvents from 2100 to 2204
	 * instead of DirectIO events. The firmware-update method sets it; a completed save without
	 * option 1 or a successful 0x6a command clears it.
	 */
	protected boolean 									__m_bUpdateFirmwareFlag;

	/**
	 * Form names from the DisplayFormAction* properties, filled by getAllActionForms; null means
	 * no form is shown for that action.
	 */
	protected String 									m_sClaimActionForm = null;
	protected String 									m_sDeviceEnableActionForm = null;
	protected String 									m_sDeviceDisableActionForm = null;
	protected String 									m_sDataEventActionForm = null;
	protected String 									m_sErrorEventActionForm = null;
	protected String 									m_sReleaseActionForm = null;

	/**
	 * Set after a successful reset or activation command in the int[] dispatcher; reinitialize()
	 * clears it.
	 */
	private boolean 									__m_bTerminalActivated;
	/**
	 * Command codes that isDIOCommand recognises. A raw packet sent through command 0x00 whose
	 * command byte matches one of them is handled as that command instead of being sent unchanged.
	 */
	private static final int[] 							__DIO_CMD_LIST = { 48, 146, 145, 512, 13, 9, 106, 49, 54, 161,
			166, 162, 149, 148, 18, 19, 50, 52, 147, 239, 53 };

	private static Logger 								s_Logger = Logger.getLogger(BaseJposDeviceService.class);

	/**
	 * Initializes service properties to default values.
	 * 
	 * @throws JposException
	 *             Specified with
	 *             <i>JPOS_E_FAILURE </i>if initialization failed.
	 */
	protected void reinitialize() throws JposException {

		// Returns every field to its pre-open value, then reloads the descriptions and platform
		// from the JposEntry, so it needs the same configuration as the constructor.
		s_Logger.info("reinitialize. RETAILMNT-840");
		
		s_Logger.info("zero out deviceservice properties");
		// BaseService Interface Properties
		__m_EventCallbacks = null;

		// BaseJposDeviceService FIELDS
		__m_MessageHandler = null;
		__m_nTerminalModel = 0;
		__m_nAppVersion = 0;
		__m_bMockupMode = false;
		// Same constant as the constructor, so the version survives a reinitialize.
		__m_nDeviceServiceVersion = 1007306;
		__m_sDeviceServiceDescription = null;
		__m_sPhysicalDeviceDescription = null;
		__m_sPhysicalDeviceName = null;
		__m_nCapPowerReporting = 0;
		__m_sCheckHealthText = null;

		__m_bOpen = false;
		__m_bClaim = false;
		__m_bDataEventEnabled = false;
		__m_bDeviceEnabled = false;
		__m_bFreezeEvents = false;
		__m_nPowerNotify = 0;
		__m_nPowerState = 0;
		// Closed state, so every accessor that tests for JPOS_S_CLOSED fails until the device is
		// opened again.
		__m_nState = JPOS_S_CLOSED;
		__m_sTerminalInfo = null;
		__m_nMaximumX = 0;
		__m_nMaximumY = 0;
		__m_nTSN = null;
		__m_nDeviceColumns = 0;
		__m_nDeviceRows = 0;
		__m_sScreenModeList = null;
		__m_IOThread = null;
		__m_QueueThread = null;
		__m_nDirectIOCount = 0;
		__m_bMacEnabled = false;
		__m_bOnGuardEnabled = false;
		__m_bCodeSignEnabled = false;
		__m_bCodeMacEnabled = false;
		__m_sFormPath = null;
		__m_nPlatform = 0;
		__m_nSOPollState = 0;

		__m_bytesRawData = null;
		__m_DIOCommandData = 0;
		__m_DIONumericData = null;
		__m_DIOObjectData = null;
		__m_nTotalFileSize = 0;
		m_sRawData = null;

		s_Logger.info("zero out Track data");
		__m_Track1DatabyteArray = null;
		__m_Track2DatabyteArray = null;
		__m_Track3DatabyteArray = null;
		__m_bUpdateFirmwareFlag = false;

		__m_bTerminalActivated = false;

		// New vectors replace the old ones instead of clearing them, so a caller still holding an
		// earlier getPollDataVector result keeps the old contents.
		__PollDataVector = new Vector<UIAMessageMapper>();
		__DIOPollDataVector = new Vector<UIAMessageMapper>();

		__m_nLevel = 0;

		// Properties Set
		if (__m_JposEntry == null) {
			s_Logger.fatal("JposEntry is null.  Possible corruption of XML config file.");
			throw new JposException(JPOS_E_FAILURE, "JposEntry is NULL.");
		}

		__m_sDeviceServiceDescription = (String) __m_JposEntry.getPropertyValue("productDescription");
		__m_sPhysicalDeviceName = (String) __m_JposEntry.getPropertyValue("productName");
		// productName supplies both the physical name and the physical description. It must be
		// present, because the platform test below calls lastIndexOf on it.
		__m_sPhysicalDeviceDescription = (String) __m_JposEntry.getPropertyValue("productName");

		__m_nPlatform = 0;
		// A substring match anywhere in the name selects platform 1; any other name keeps platform
		// 0.
		if (__m_sPhysicalDeviceDescription.lastIndexOf("Telium") != -1) {
			__m_nPlatform = 1;
		}

		__m_nCapPowerReporting = 0;
		// Power notification stays off and the power state unknown until opening or a poll changes
		// them.
		PowerNotify(0);
		PowerState(JPOS_PS_UNKNOWN);
	}

	/**
	 * Stores the logical name and entry, checks both, optionally reconfigures Log4j and derives
	 * the descriptions and platform. No connection is opened here, so no terminal traffic happens
	 * before open().
	 */
	public BaseJposDeviceService(String sLogicalName, JposEntry propList) throws JposException {
		__m_sLogicalName = sLogicalName;
		__m_JposEntry = propList;
		__m_bOpen = false;
		__m_nState = JPOS_S_CLOSED;
		__m_nDeviceServiceVersion = 1007306;

		// The logical name is checked before the entry, so a call with both null reports the
		// logical name.
		if (__m_sLogicalName == null) {
			s_Logger.fatal("Logical name is null.  Possible corruption of XML config file.");
			throw new JposException(JPOS_E_FAILURE, "LogicalName is NULL.");
		}

		if (__m_JposEntry == null) {
			s_Logger.fatal("JposEntry is null.  Possible corruption of XML config file.");
			throw new JposException(JPOS_E_FAILURE, "JposEntry is NULL.");
		}

		// ConfigLog names a Log4j XML configuration file that DOMConfigurator applies. Any failure
		// there is reported as JPOS_E_FAILURE with the cause attached.
		if (propList.hasPropertyWithName("ConfigLog")) {
			String propFile = (String) propList.getPropertyValue("ConfigLog");

			try {
				DOMConfigurator.configure(propFile);

			} catch (Exception e) {
				throw new JposException(JPOS_E_FAILURE, "Could not set up Log4J Configuration", e);
			}
		}

		__m_sDeviceServiceDescription = (String) __m_JposEntry.getPropertyValue("productDescription");
		__m_sPhysicalDeviceName = (String) __m_JposEntry.getPropertyValue("productName");
		__m_sPhysicalDeviceDescription = (String) __m_JposEntry.getPropertyValue("productName");

		__m_nPlatform = 0;
		if (__m_sPhysicalDeviceDescription.lastIndexOf("Telium") != -1) {
			__m_nPlatform = 1;
		}

		__m_nCapPowerReporting = 0;
		PowerNotify(0);
		PowerState(JPOS_PS_UNKNOWN);
	}

	/**
	 * Reads the six DisplayFormAction* properties. A value that is absent, empty or N/A in any
	 * letter case becomes null, so the do*FormAction methods only need a null check. open() calls
	 * this after the handler has opened.
	 */
	private void getAllActionForms() {
		m_sClaimActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionClaim")) {
			m_sClaimActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionClaim");
			// The N/A test runs before the length test, and both assume the property value is a
			// String.
			if (m_sClaimActionForm.equalsIgnoreCase("N/A") || m_sClaimActionForm.length() == 0) {
				m_sClaimActionForm = null;
			}
		}

		m_sDeviceEnableActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionDeviceEnable")) {
			m_sDeviceEnableActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionDeviceEnable");
			if (m_sDeviceEnableActionForm.equalsIgnoreCase("N/A") || m_sDeviceEnableActionForm.length() == 0) {
				m_sDeviceEnableActionForm = null;
			}
		}

		m_sDeviceDisableActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionDeviceDisable")) {
			m_sDeviceDisableActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionDeviceDisable");
			if (m_sDeviceDisableActionForm.equalsIgnoreCase("N/A") || m_sDeviceDisableActionForm.length() == 0) {
				m_sDeviceDisableActionForm = null;
			}
		}

		m_sDataEventActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionDataEvent")) {
			m_sDataEventActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionDataEvent");
			if (m_sDataEventActionForm.equalsIgnoreCase("N/A") || m_sDataEventActionForm.length() == 0) {
				m_sDataEventActionForm = null;
			}
		}

		m_sErrorEventActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionErrorEvent")) {
			m_sErrorEventActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionErrorEvent");
			if (m_sErrorEventActionForm.equalsIgnoreCase("N/A") || m_sErrorEventActionForm.length() == 0) {
				m_sErrorEventActionForm = null;
			}
		}

		m_sReleaseActionForm = null;
		if (__m_JposEntry.hasPropertyWithName("DisplayFormActionRelease")) {
			m_sReleaseActionForm = (String) __m_JposEntry.getPropertyValue("DisplayFormActionRelease");
			if (m_sReleaseActionForm.equalsIgnoreCase("N/A") || m_sReleaseActionForm.length() == 0) {
				m_sReleaseActionForm = null;
			}
		}
	}

	/**
	 * On platform 1 only, shows the claim form when isClaimed is true and the release form when it
	 * is false. A display failure is logged and swallowed, so claim or release itself never fails
	 * because of a form.
	 */
	protected synchronized void doClaimFormAction(boolean isClaimed) {

		if (__m_nPlatform == 1) {

			try {
				if (isClaimed == true && m_sClaimActionForm != null) {
					displayFileTelium(m_sClaimActionForm);
				} else if (isClaimed == false && m_sReleaseActionForm != null) {
					displayFileTelium(m_sReleaseActionForm);
				}
			} catch (JposException e) {
				s_Logger.error("cannot do Claim/Release Form Action");
			}

		}

	}

	/**
	 * Same pattern for the enable and disable forms: platform 1 only, unset forms skipped, and
	 * display errors logged but not rethrown.
	 */
	protected synchronized void doDeviceEnableFormAction(boolean isEnable) {

		if (__m_nPlatform == 1) {

			try {
				if (isEnable == true && m_sDeviceEnableActionForm != null) {
					displayFileTelium(m_sDeviceEnableActionForm);
				} else if (isEnable == false && m_sDeviceDisableActionForm != null) {
					displayFileTelium(m_sDeviceDisableActionForm);
				}
			} catch (JposException e) {
				s_Logger.error("cannot do Enable/Disable Form Action");
			}
		}
	}

	/**
	 * Shows the data-event form on platform 1 when one is configured; errors are only logged.
	 */
	protected synchronized void doDataEventFormAction() {

		if (__m_nPlatform == 1 && m_sDataEventActionForm != null) {
			try {
				displayFileTelium(m_sDataEventActionForm);
			} catch (JposException e) {
				s_Logger.error("cannot do DataEvent Form Action");
			}
		}
	}

	/**
	 * Shows the error-event form on platform 1 when one is configured. Errors are only logged,
	 * with the same log text as the data-event form.
	 */
	protected synchronized void doErrorEventFormAction() {

		if (__m_nPlatform == 1 && m_sErrorEventActionForm != null) {
			try {
				displayFileTelium(m_sErrorEventActionForm);
			} catch (JposException e) {
				s_Logger.error("cannot do DataEvent Form Action");
			}
		}
	}

	// BaseService Interface
	/**
	 * Opens the device.
	 * 
	 * @param sLogicalName
	 *            Name of the object.
	 * @param eventCallbacks
	 *            Callbacks to fire events.
	 * @exception JposException
	 *                Specified with <i>JPOS_E_ILLEGAL</i> if device is
	 *                already open.
	 * @exception JposException
	 *                Specified with <i>JPOS_E_FAILURE</i> if any other
	 *                errors.
	 */
	public synchronized void open(String sLogicalName, EventCallbacks eventCallbacks) throws JposException {

		// The repeat-open check depends on __m_bOpen, which setOpenedStatus(true) sets rather than
		// this method.
		if (getOpen()) {
			s_Logger.warn("Device already open");
			throw new JposException(JPOS_E_ILLEGAL, "Device already open");
		}

		// Callbacks are stored before the handler opens, so events raised while the terminal is
		// queried already have a target.
		__m_EventCallbacks = eventCallbacks;

		try {

			// Opens the connection and caches model, version and security flags. A JposException
			// is logged and rethrown unchanged; any other exception becomes JPOS_E_FAILURE.
			__m_MessageHandler.open();

			__m_sTerminalInfo = __m_MessageHandler.getDeviceInfo();
			__m_nTerminalModel = __m_MessageHandler.getTerminalModel();
			__m_nAppVersion = __m_MessageHandler.getAppVer();
			__m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();
			__m_bCodeMacEnabled = __m_MessageHandler.codeMacEnabled();
			__m_bCodeSignEnabled = __m_MessageHandler.codeSignEnabled();
			__m_bMockupMode = __m_MessageHandler.getMockUpModel();
			__m_nLevel = 0;
		} catch (JposException e) {
			s_Logger.fatal("Could not open terminalModel", e);
			throw e;
		} catch (Exception e) {
			s_Logger.fatal("Caught unhandled Exception at open", e);
			throw new JposException(JPOS_E_FAILURE, "Unhandled Exception at open!", e);
		}

		// Forms are read only after the handler opened successfully; a failed open keeps the form
		// names from before.
		getAllActionForms();
		
		// mac is expected as a Boolean. True turns MAC on; false leaves the flag as it was, and
		// only reinitialize() turns it off again.
		if (__m_JposEntry.hasPropertyWithName("mac") == true) {
			boolean isMAC = ((Boolean) __m_JposEntry.getPropertyValue("mac")).booleanValue();
			if (isMAC) {
				__m_bMacEnabled = true;
			}
		}

		// A missing ConfigPath is fatal only on platform 0 with an application version below 282.
		// For example, platform 0 with version 281 throws, while version 282 or platform 1 only
		// logs a warning and keeps the empty prefix.
		__m_sFormPath = "";
		if (__m_JposEntry.hasPropertyWithName("ConfigPath") == true) {
			__m_sFormPath = (String) __m_JposEntry.getPropertyValue("ConfigPath");

		} else if (!(__m_nPlatform == 1 || __m_nAppVersion >= 282)) {
			s_Logger.fatal("ConfigPath property does not exist!");
			throw new JposException(JPOS_E_FAILURE, "ConfigPath property does not exist!");

		} else {
			s_Logger.warn("ConfigPath property does not exist");
		}
		__m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();

		if (s_Logger.isInfoEnabled()) {
			s_Logger.info(Version.getVersionString());
			s_Logger.info("UIA version: " + __m_nAppVersion);
			s_Logger.info(__m_sTerminalInfo == null ? "Terminal info is null" : __m_sTerminalInfo);
			s_Logger.info("Ingenico: " + __m_nTerminalModel);
			s_Logger.info(__m_bCodeMacEnabled ? "Code Mac On." : "Code Mac Off");
			s_Logger.info(__m_bCodeSignEnabled ? "Code Sign On." : "Code Sign Off");
			s_Logger.info(__m_bOnGuardEnabled ? "OnGuard enabled" : "OnGuard disabled");

			StringBuffer sb = new StringBuffer();
			sb.append('\n');

			// At info level every configuration property is logged as a key and value pair, one
			// per line.
			Enumeration props = __m_JposEntry.getPropertyNames();
			while (props.hasMoreElements()) {
				Object key = props.nextElement();
				Object value = __m_JposEntry.getPropertyValue((String) key);
				sb.append("key = ");
				sb.append(key);
				sb.append("; value = ");
				sb.append(value);
				sb.append(" \n");
			}

			s_Logger.info(sb.toString());
		}
	}

	protected void setSOPollState(int state) {
		s_Logger.debug("set poll state " + state);
		__m_nSOPollState = state;
	}

	/**
	 * ORs the bits in when at least one is missing. For example, state 5 plus bit 2 gives 7, while
	 * adding 4 to 5 changes nothing.
	 */
	protected void addSOPollState(int state) {
		s_Logger.debug("add poll state " + state);
		if ((__m_nSOPollState & state) != state) {
			__m_nSOPollState = (__m_nSOPollState | state);
		}
	}

	/**
	 * Clears the bits with XOR only when all of them are set. With state 5, removing 4 gives 1,
	 * but removing 6 leaves 5 because bit 2 is not set; partial matches are ignored.
	 */
	protected void removeSOPollState(int state) {
		s_Logger.debug("remove poll state " + state);
		if ((__m_nSOPollState & state) == state) {
			__m_nSOPollState = (__m_nSOPollState ^ state);
		}
	}

	/**
	 * Plain read of the boxed value without synchronization; the background save thread also
	 * changes this value through setSOPollState.
	 */
	public int getSOPollState() {
		return __m_nSOPollState;
	}

	/**
	 * Synchronized only while returning the reference. Callers then read and modify the live
	 * vector, relying on Vector's own per-call locking.
	 */
	public synchronized Vector<UIAMessageMapper> getPollDataVector() {
		return __PollDataVector;
	}

	public synchronized Vector<UIAMessageMapper> getDIOPollDataVector() {
		return __DIOPollDataVector;
	}

	protected boolean getOpen() throws JposException {
		return __m_bOpen;
	}

	protected void setClaimedStatus(boolean bClaim) {
		this.__m_bClaim = bClaim;
	}

	/**
	 * Returns claimed indicator.
	 * 
	 * @return Claimed indicator.
	 */
	public boolean getClaimed() throws JposException {
		// Logs at info level on every read, so frequent polling of the claimed state adds a log
		// line per call.
		s_Logger.info("get claimed: " + __m_bClaim);
		return __m_bClaim;
	}

	protected void setDeviceEnabledStatus(boolean bEnabled) {
		s_Logger.debug("set device enable: " + bEnabled);
		this.__m_bDeviceEnabled = bEnabled;
	}

	/**
	 * Returns the enabled state of the Device.
	 * 
	 * @return Device enabled indicator. A value of <i>true </i>indicates that
	 *         the device is enabled; otherwise, <i>false </i>indicates that the
	 *         device is disabled.
	 */
	public boolean getDeviceEnabled() throws JposException {
		return __m_bDeviceEnabled;
	}

	/**
	 * Returns the enabled state of the DataEvent.
	 * 
	 * @return DataEvent enabled indicator. A value of <i>true </i> indicates
	 *         that the data event is enabled; otherwise, <i>false </i>
	 *         indicates that the data event is disabled.
	 */
	public boolean getDataEventEnabled() throws JposException {
		return __m_bDataEventEnabled;
	}

	/**
	 * Sets the enabled state of the DataEvent.
	 * 
	 * @param bIndicator
	 *            DataEvent enabled indicator. A value of <i>true </i> indicates
	 *            that the data event is enabled; otherwise, <i>false </i>
	 *            indicates that the data event is disabled.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_CLOSED </i> if
	 *                the device is closed.
	 */
	public void setDataEventEnabled(boolean bIndicator) throws JposException {

		s_Logger.debug("set data event enabled: " + bIndicator);
		// Closed is judged by __m_nState here, not by __m_bOpen.
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		s_Logger.info((bIndicator == true) ? "DataEventEnabled set to true" : "DataEventEnabled set to false");

		__m_bDataEventEnabled = bIndicator;
	}

	/**
	 * Unlike the setter, checks __m_bOpen and reports JPOS_E_FAILURE rather than JPOS_E_CLOSED.
	 */
	public boolean getAutoDisable() throws JposException {
		if (__m_bOpen == false) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		return __m_bAutoDisable;
	}

	public void setAutoDisable(boolean bAutoDisable) throws JposException {
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		__m_bAutoDisable = bAutoDisable;
	}

	/**
	 * Returns the device service description.
	 * 
	 * @return Device service description.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the description is not available.
	 * @see BaseService#getDeviceServiceDescription()
	 */
	public String getDeviceServiceDescription() throws JposException {
		if (__m_sDeviceServiceDescription != null) {
			return __m_sDeviceServiceDescription;
		}

		throw new JposException(JPOS_E_FAILURE, "Service Description not available");
	}

	/**
	 * Returns the device service version.
	 * 
	 * @return - Device service version.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the version is not available.
	 * @see BaseService#getDeviceServiceVersion()
	 */
	public int getDeviceServiceVersion() throws JposException {
		if (__m_nDeviceServiceVersion != 0)
			return __m_nDeviceServiceVersion;
		throw new JposException(JPOS_E_FAILURE, "Device service version not available");
	}

	/**
	 * Returns the physical device description.
	 * 
	 * @return Physical device description.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the description is not available.
	 * @see BaseService#getPhysicalDeviceDescription()
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		if (__m_sPhysicalDeviceDescription != null) {
			return __m_sPhysicalDeviceDescription;
		}

		throw new JposException(JPOS_E_FAILURE, "Physical Description not available");
	}

	/**
	 * Returns the name of the physical device.
	 * 
	 * @return Physical device name.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the name is not available.
	 */
	public String getPhysicalDeviceName() throws JposException {
		if (__m_sPhysicalDeviceName != null) {
			return __m_sPhysicalDeviceName;
		}

		throw new JposException(JPOS_E_FAILURE, "Physical terminalModel name not available");
	}

	/**
	 * Returns the power reporting capability.
	 * 
	 * @return Power reporting capability.
	 * @see jpos.JposConst#JPOS_PR_NONE
	 * @see jpos.JposConst#JPOS_PR_ADVANCED
	 * @see jpos.JposConst#JPOS_PR_STANDARD
	 * @see BaseService#getCapPowerReporting
	 */
	public int getCapPowerReporting() throws JposException {
		return __m_nCapPowerReporting;
	}

	/**
	 * Sends a fixed five-byte packet and checks the CRC of the reply. The returned value stays
	 * false, so callers learn the outcome only from whether an exception is thrown. Every
	 * exception, including those raised here, is logged with the device's last error and rethrown
	 * as JPOS_E_FAILURE with its original message, which executePollTerminal matches on.
	 */
	protected boolean pollTerminal() throws JposException {
		boolean isPoll = false;

		byte[] retVal = null;

		byte[] byteIn = new byte[] { 0x05, 0x05, 0x71, 0x62, (byte) 0x13 };

		try {

			retVal = __m_MessageHandler.sendMyMsg(byteIn, byteIn.length);

			if (retVal == null) {
				throw new JposException(JPOS_E_FAILURE, "Could not get input data");
			}

			// Parse out data
			UIAMessageMapper uiaMessageMapper = UIAMessageMapper.parseUIAPacket(retVal);

			// The CRC covers every byte before the last one of the parsed packet length. For a
			// 10-byte packet, bytes 0 to 8 feed calcCRC and the result must equal byte 9.
			byte crc = IngenicoUtility.calcCRC(retVal, uiaMessageMapper.getPacketLength() - 1);
			if (crc != retVal[uiaMessageMapper.getPacketLength() - 1])
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");

		} catch (Exception e) {
			getLastError();
			s_Logger.fatal("Exception at poll: " + e.getMessage(), e);
			throw new JposException(JPOS_E_FAILURE, e.getMessage(), e);
		}

		return isPoll;
	}

	/**
	 * Turns a poll result into power-state changes. Success moves to ONLINE; only the two handler
	 * messages for receive and write failures move to OFF_OFFLINE. Each move passes one
	 * StatusUpdateEvent with priority 4 to enqueueEvent, and a repeat of the same state passes
	 * nothing. Other poll errors are logged and leave the power state unchanged.
	 */
	protected void executePollTerminal(Object source) {

		try {
			pollTerminal();
			if (PowerState() != JPOS_PS_ONLINE) {
				PowerState(JPOS_PS_ONLINE);
				enqueueEvent(new StatusUpdateEvent(source, JPOS_PS_ONLINE), 4);
			}
		} catch (JposException e) {
			s_Logger.fatal("Exception while polling terminal : " + e.getMessage());
			String msg = e.getMessage();

			if (msg.equalsIgnoreCase("Could not receive message from device")
					|| msg.equalsIgnoreCase("Could not write message to port")) {

				if (PowerState() != JPOS_PS_OFF_OFFLINE) {
					PowerState(JPOS_PS_OFF_OFFLINE);
					enqueueEvent(new StatusUpdateEvent(source, JPOS_PS_OFF_OFFLINE), 4);
				}
			}
		}
	}

	/**
	 * Raw accessors without the closed-state checks of getPowerNotify and getPowerState; internal
	 * code and setOpenedStatus use these.
	 */
	public int PowerNotify() {
		return __m_nPowerNotify;
	}

	public void PowerNotify(int powernotify) {
		__m_nPowerNotify = powernotify;
	}

	public int PowerState() {
		return __m_nPowerState;
	}

	public void PowerState(int state) {
		__m_nPowerState = state;
	}

	/**
	 * Returns the power state.
	 * 
	 * @return Power state.
	 * @see jpos.JposConst#JPOS_PS_ONLINE
	 * @see jpos.JposConst#JPOS_PS_OFF
	 * @see jpos.JposConst#JPOS_PS_OFFLINE
	 * @see jpos.JposConst#JPOS_PS_OFF_OFFLINE
	 * @see jpos.JposConst#JPOS_PS_UNKNOWN
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the device is closed.
	 */
	public int getPowerState() throws JposException {
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return PowerState();
	}

	/**
	 * Returns the PowerNotify value.
	 * 
	 * @return Power notification mode.
	 * @see jpos.JposConst#JPOS_PN_DISABLED
	 * @see jpos.JposConst#JPOS_PN_ENABLED
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the device is closed.
	 */
	public int getPowerNotify() throws JposException {
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return PowerNotify();
	}

	/**
	 * Sets the PowerNotify mode.
	 * 
	 * @param iNotify
	 *            Mode of power state notification.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the device is closed.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_ILLEGAL </i>
	 *                because CapPowerReporting is <i>JPOS_PR_NONE </i>.
	 * @see jpos.JposConst#JPOS_PN_DISABLED
	 * @see jpos.JposConst#JPOS_PN_ENABLED
	 */
	public void setPowerNotify(int iNotify) throws JposException {
		// The closed check comes first, so a closed device reports JPOS_E_FAILURE even though
		// power reporting is also unsupported.
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		if (__m_nCapPowerReporting == 0) {
			throw new JposException(JPOS_E_ILLEGAL, "Device does not support power reporting.");
		}
		PowerNotify(iNotify);
	}

	/**
	 * Opening resets the enable, freeze, data-event and auto-disable flags, moves to IDLE, clears
	 * the claim and health text, and sets power to ONLINE only when notification is enabled.
	 * Closing drops the thread references without stopping the threads and moves to CLOSED.
	 * __m_bOpen is written last, after the state fields agree.
	 */
	protected void setOpenedStatus(boolean bOpened) throws JposException {

		if (bOpened) {
			__m_bDeviceEnabled = false;
			__m_bFreezeEvents = false;
			__m_bDataEventEnabled = false;
			__m_bAutoDisable = false;
			__m_nState = JPOS_S_IDLE;
			if (PowerNotify() == JPOS_PN_ENABLED) {
				PowerState(JPOS_PS_ONLINE);
			} else {
				PowerState(JPOS_PS_UNKNOWN);
			}
			__m_bClaim = false;
			__m_sCheckHealthText = "";
		} else {
			__m_QueueThread = null;
			__m_IOThread = null;
			setState(JPOS_S_CLOSED);
			if (PowerNotify() == JPOS_PN_ENABLED) {
				PowerState(JPOS_PS_OFF_OFFLINE);
			} else {
				PowerState(JPOS_PS_UNKNOWN);
			}
		}
		__m_bOpen = bOpened;
	}

	/**
	 * Queues an event for delivery. Does nothing here; subclasses may override.
	 * 
	 * @param objEvent
	 *            Event to enqueue
	 */
	protected synchronized void enqueueEvent(Object objEvent, int priority) {
	}

	/**
	 * Only logs. source and statusListener are formatted through toString, so both must be
	 * non-null; the same holds for signalOnline.
	 */
	public void signalOffline(int powerState, Object source, DeviceStatusListener statusListener) {
		s_Logger.debug(String.format("Ping failed. Power State: %d. Sender %s. Listener %s", powerState,
				source.toString(), statusListener.toString()));
	}

	public void signalOnline(int powerState, Object source, DeviceStatusListener statusListener) {
		s_Logger.debug(String.format("Ping succeed. Power State: %d. Sender %s. Listener %s", powerState,
				source.toString(), statusListener.toString()));
	}

	/**
	 * Passes a state change to the listener only when notification is enabled and the new state
	 * differs from the stored one. The stored state is updated before the listener runs, so a
	 * listener reading PowerState() sees the new value.
	 */
	public void signal(int powerState, Object source, DeviceStatusListener statusListener) {
		if (PowerNotify() == JPOS_PN_ENABLED && PowerState() != powerState) {
			PowerState(powerState);
			statusListener.deviceStatusChanged(new DeviceStatusEvent(source, powerState));
		}

	}

	/**
	 * Returns the X value of the maximum bit image column number.
	 * 
	 * @return X resolution of terminal display.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_CLOSED </i> if
	 *                the device is not open.
	 */
	public int getMaximumX() throws JposException {
		if (getOpen() != true) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nMaximumX;
	}

	/**
	 * Returns the Y value of the maximum bit image column number.
	 * 
	 * @return Y resolution of terminal display.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_CLOSED </i> if
	 *                the device is not open.
	 */
	public int getMaximumY() throws JposException {
		if (getOpen() != true) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nMaximumY;
	}

	/**
	 * Returns the Terminal Serial Number.
	 * 
	 * @return Terminal Serial Number.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_CLOSED </i> if
	 *                the device is not open.
	 * @see #__m_nTSN
	 */
	public String getTerminalSerialNumber() throws JposException {
		// Checks __m_bOpen and reports JPOS_E_CLOSED, like getMaximumX and getMaximumY.
		if (__m_bOpen != true) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nTSN;
	}

	/**
	 * Returns the current State of the Device.
	 * 
	 * @return Device State. One of the following values:
	 * @see jpos.JposConst#JPOS_S_CLOSED
	 * @see jpos.JposConst#JPOS_S_IDLE
	 * @see jpos.JposConst#JPOS_S_BUSY
	 * @see jpos.JposConst#JPOS_S_ERROR
	 */
	public int getState() throws JposException {
		return __m_nState;
	}

	/**
	 * Same value as getState, without the checked exception, for internal callers.
	 */
	protected int getIState() {
		return __m_nState;
	}

	public void setState(int state) {
		__m_nState = state;
	}

	/**
	 * Returns current freeze events indicator.
	 * 
	 * @return Freeze events indicator.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_CLOSED </i> if
	 *                the device is closed.
	 * @see #__m_bFreezeEvents
	 * @see BaseService#getFreezeEvents()
	 */
	public synchronized boolean getFreezeEvents() throws JposException {
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_bFreezeEvents;
	}

	/**
	 * Sets the freeze events indicator.
	 * 
	 * @param bIndicator
	 *            Freeze events indicator.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_CLOSED </i> if
	 *                the device is closed.
	 * @see #__m_bFreezeEvents
	 * @see BaseService#setFreezeEvents(boolean)
	 */
	public synchronized void setFreezeEvents(boolean bIndicator) throws JposException {
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		__m_bFreezeEvents = bIndicator;
	}

	/**
	 * Returns the text of the most recent health check.
	 * 
	 * @return Most recent health check text.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_CLOSED </i> if
	 *                the device is closed.
	 * @see #__m_sCheckHealthText
	 */
	public String getCheckHealthText() throws JposException {
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_sCheckHealthText;
	}

	/*
	 * Set the String in __m_sCheckHealthText to return the most recent health
	 * check. Ignored while the device is closed.
	 * 
	 * @param szText Most recent health check text.
	 * 
	 * @see #__m_sCheckHealthText
	 */
	public void vSetHealthText(String szText) {
		if (__m_nState != JPOS_S_CLOSED) {
			__m_sCheckHealthText = szText;
		}
	}

	public String getLogicalName() {
		return this.__m_sLogicalName;
	}

	/**
	 * Asks the message handler for the terminal online state.
	 * 
	 * @return Value returned by the message handler.
	 * @exception JposException
	 *                Specified with a result code of <i>JPOS_E_FAILURE </i> if
	 *                the device is closed.
	 */
	public int online() throws JposException {

		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return __m_MessageHandler.online();
	}

	public void deleteInstance() throws JposException {
	}

	protected void setDeviceFont(byte font) throws JposException {
		__m_MessageHandler.setDefaultFont(font);
	}

	/**
	 * Queries one terminal variable and returns only its value. The reply data is read as text,
	 * everything after the first '=' is kept and one trailing newline is dropped. For reply data
	 * TONE1TIMER=50 followed by a newline, the result is 50; data without '=' is returned whole. A
	 * null or empty name, or a reply of five bytes or less, gives null.
	 */
	public String getAppVarReturnValueString(String cmd) throws JposException {
		String returnVal = null;
		UIAMessageMapper mapper = null;
		if (cmd != null && cmd.length() != 0) {

			byte[] vars = getAppVarsReturnBytes(cmd);
			if (vars != null) {
				mapper = UIAMessageMapper.parseUIAPacket(vars);
				String var = new String(mapper.getData());

				int index = var.indexOf("=");
				if (index >= 0) {
					returnVal = var.substring(index + 1);

					if (returnVal.length() > 0 && returnVal.charAt(returnVal.length() - 1) == '\n') {
						returnVal = returnVal.substring(0, returnVal.length() - 1);
					}
				} else {
					returnVal = var;
				}
			}
		}

		return returnVal;
	}

	/**
	 * Sends the name with command 0xA2 and returns the raw reply after checking the CRC in the
	 * last byte and the status in byte 3; error messages show byte 2 in hex. A reply of five bytes
	 * or less with status 0 yields null. Every JposException, including those thrown inside, is
	 * rewrapped as Could not get variable, while other runtime exceptions pass through unwrapped.
	 */
	public byte[] getAppVarsReturnBytes(String cmd) throws JposException {

		// getBytes uses the platform default charset, so non-ASCII names depend on the JVM's
		// settings.
		byte[] buf = cmd.getBytes();
		byte[] response = null;

		try {
			// 0xA2: query variable
			response = __m_MessageHandler.sendRcvMsg((byte) 0xA2, buf, buf.length);
			byte crc = IngenicoUtility.calcCRC(response, response.length - 1);

			if (crc != response[response.length - 1]) {
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
			}

			if (response[3] == (byte) 0xF4) {
				s_Logger.error("Variable name not specified.");
				throw new JposException(JPOS_E_FAILURE, "[" + String.format("0x%2X", response[2])
						+ "] variable name not specified");
			} else if (response[3] == (byte) 0xF6) {
				s_Logger.error("Cannot find variable: " + cmd);
				throw new JposException(JPOS_E_FAILURE, "[" + String.format("0x%2X", response[2])
						+ "] variable not found.");
			} else if (response[3] != 0) {
				s_Logger.error("Error status " + (int) response[3] + " from device.");
				throw new JposException(JPOS_E_FAILURE, "[" + String.format("0x%2X", response[2])
						+ "] variable can not be queried.");
			} else if (response.length <= 5) {
				return null;
			}

			return response;

		} catch (JposException e) {
			throw new JposException(JPOS_E_FAILURE, "Could not get variable", e);
		}
	}

	/**
	 * Sets a terminal variable from a NAME=value string and returns the raw reply. Empty input is
	 * rejected with JPOS_E_ILLEGAL. Platform 0 below application version 282 is rejected with
	 * JPOS_E_FAILURE: version 281 on platform 0 fails, while any version on platform 1 proceeds.
	 */
	public byte[] updateAppVarsReturnBytes(String data) throws JposException {

		boolean isForce = true;
		byte[] strValue = null;
		byte[] MapperValue = null;

		if (data == null || data.equalsIgnoreCase("")) {
			s_Logger.debug("Invalid parameters");
			throw new JposException(JPOS_E_ILLEGAL, "Invalid DATA");
		}

		if (__m_nPlatform != 1 && __m_nAppVersion < 282) {
			s_Logger.warn("UIA (UPOS Interface App) must be version 2.82 or higher");
			throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
		}

		if (data.toUpperCase().indexOf("RSA_KEY=".toUpperCase()) > -1
				|| data.toUpperCase().indexOf("CARDPROMPT=".toUpperCase()) > -1) {
			isForce = true;
		}

		if (isForce == false && getDeviceEnabled() == false) {
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}

		boolean error = false;

		strValue = data.getBytes();

		try {

			// 0xA1: set variable
			if (strValue.length <= 250) {

				MapperValue = __m_MessageHandler.sendRcvMsg((byte) 0xA1, strValue, strValue.length);
			} else {
				MapperValue = __m_MessageHandler.sendLongMsg((byte) 0xA1, strValue, strValue.length);
			}

			byte crc = IngenicoUtility.calcCRC(MapperValue, MapperValue.length - 1);

			if (crc != MapperValue[MapperValue.length - 1]) {
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
			}

			// A nonzero status sets error, so the catch block can replace the generic message with
			// the handler's last error text.
			if (MapperValue[3] != 0) {
				error = true;
				s_Logger.error("Error status " + (int) MapperValue[3] + " from device.  JposException thrown");
				throw new JposException(JPOS_E_FAILURE, "[" + MapperValue[2] + "] Could not set variable.");
			}

			return MapperValue;

		} catch (JposException e) {
			s_Logger.error("Could not set variable", e);

			// Only device-reported failures take this path. The handler's last error becomes the
			// message; the message stays Could not set variable if fetching it throws, and becomes
			// null if the handler returns null. CRC and transport errors are rethrown unchanged
			// below.
			if (error == true) {
				s_Logger.error("Getting last error from device:");

				String lastError = "Could not set variable";

				try {
					lastError = __m_MessageHandler.getLastError();
					s_Logger.error(lastError == null ? "Could not get last error from device" : lastError);
				} catch (Exception ex) {
					s_Logger.error("Could not get last error");
				}

				throw new JposException(JPOS_E_FAILURE, lastError);
			}

			throw e;
		}

	}

	/**
	 * Thin wrapper that logs the data and the message on failure and rethrows. directIOSaveFile
	 * uses it to send FILE_LEN before transferring a file.
	 */
	public void updateAppVars(String data) throws JposException {

		try {
			updateAppVarsReturnBytes(data);
		} catch (JposException e) {
			s_Logger.error("Update App Variable " + data + " Failed: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Sets the power state, then fires on a new thread each time, so the caller never waits on
	 * listeners. Callbacks must be set by open() first.
	 */
	public void deviceStatusChanged(final int status) {
		PowerState(status);

		s_Logger.warn("Firing StatusUpdateEvent " + __m_sLogicalName);
		// getEventSource runs on the caller's thread, so callbacks that were never set fail here,
		// before any thread starts.
		s_Logger.warn("Source: " + __m_EventCallbacks.getEventSource());

		// Each call starts its own thread, so two quick status changes may reach listeners in
		// either order, while PowerState already holds the latest value.
		Runnable runnable = new Runnable() {
			public void run() {
				__m_EventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(__m_EventCallbacks.getEventSource(), status));
			}
		};

		Thread thread = new Thread(runnable, "TAG_INGENICO_StatusUpdateThread");
		thread.start();
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("Thread count: " + Thread.activeCount());
		}
	}

	/**
	 * Returns the default form file for a device type (1 = line display,
	 * 2 = MSR, 4 = PIN pad, 8 = signature capture) and terminal model.
	 */
	public static String getDefaultHTM(int deviceType, int terminalModel, int cardMode) {
		// Unknown device types and models fall through to N/A, and model 220 always maps to N/A.
		// For example, type 2 with model 350 and card mode 1 gives SWIPE640.K3Z, and type 4 with
		// model 1350 gives PINPP350.K3Z.
		String htm = "N/A";
		switch (deviceType) {
		case 4:

			switch (terminalModel) {
			case 220:
				htm = "N/A";
				break;
			case 250:
				htm = "PINSC250.K3Z";
				break;
			case 350:
				htm = "PINSC350.K3Z";
				break;
			case 1320:
				htm = "PINPP320.K3Z";
				break;
			case 1350:
				htm = "PINPP350.K3Z";
				break;
			default:
				htm = "N/A";
			}
			break;
		case 2:
			// Card modes 3 and 2 select identical names; any other mode picks the swipe names.
			if (cardMode == 3) {
				switch (terminalModel) {
				case 220:
					htm = "N/A";
					break;
				case 250:
					htm = "CLESS480.K3Z";
					break;
				case 350:
					htm = "CLESS640.K3Z";
					break;
				case 1320:
					htm = "CLESS128.K3Z";
					break;
				case 1350:
					htm = "CLESS320.K3Z";
					break;
				default:
					htm = "N/A";
				}
			} else if (cardMode == 2) {
				switch (terminalModel) {
				case 220:
					htm = "N/A";
					break;
				case 250:
					htm = "CLESS480.K3Z";
					break;
				case 350:
					htm = "CLESS640.K3Z";
					break;
				case 1320:
					htm = "CLESS128.K3Z";
					break;
				case 1350:
					htm = "CLESS320.K3Z";
					break;
				default:
					htm = "N/A";
				}
			} else {
				switch (terminalModel) {
				case 220:
					htm = "N/A";
					break;
				case 250:
					htm = "SWIPE480.K3Z";
					break;
				case 350:
					htm = "SWIPE640.K3Z";
					break;
				case 1320:
					htm = "SWIPE128.K3Z";
					break;
				case 1350:
					htm = "SWIPE320.K3Z";
					break;
				default:
					htm = "N/A";
				}
			}
			break;
		case 1:
			switch (terminalModel) {
			case 220:
				htm = "N/A";
				break;
			case 250:
				htm = "LDSC250.K3Z";
				break;
			case 350:
				htm = "LDSC350.K3Z";
				break;
			case 1320:
				htm = "LDPP320.K3Z";
				break;
			case 1350:
				htm = "LDPP350.K3Z";
				break;
			default:
				htm = "N/A";
			}
			break;
		case 8:
			switch (terminalModel) {
			case 220:
				htm = "N/A";
				break;
			case 250:
				htm = "SIGSC250.K3Z";
				break;
			case 350:
				htm = "SIGSC350.K3Z";
				break;
			// For device type 8, models 1320 and 1350 fall into the default case and return N/A.
			case 1320:
			case 1350:

			default:
				htm = "N/A";
			}
			break;
		default:
			break;
		}
		return htm;
	}

	/**
	 * Modes 1 and 2 get single-method prompts; every other value, including 0 and 3, gets the
	 * combined prompt.
	 */
	public static String getDefaultPROMPT(int cardMode) {
		String prompt = "";

		switch (cardMode) {
		case 1:
			prompt = "Swipe Card";
			break;
		case 2:
			prompt = "Tap Card";
			break;
		default:
			prompt = "Tap or Swipe Card";
			break;
		}

		return prompt;
	}

	/**
	 * Passes 1, 2 and 3 through unchanged and maps every other value to 0.
	 */
	public static int getReaderType(int GetEmvOption) {
		int readertype = 0;
		switch (GetEmvOption) {
		case 1:
			readertype = 1;
			break;
		case 2:
			readertype = 2;
			break;
		case 3:
			readertype = 3;
			break;
		default:
			break;
		}
		return readertype;
	}

	/**
	 * Synchronous direct IO variant that returns results in a DirectIOData instead of firing
	 * success events; only the save-file command still reports through events. It does not record
	 * its arguments in __m_DIOCommandData, so events from the save branch carry whatever command
	 * the int[] overload stored last.
	 */
	public DirectIOData directIOTelium(int command, int data, Object object) throws JposException {
		byte[] retVal = null;

		if (getOpen() != true) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		UIAMessageMapper mapper = null;
		// Poll state at entry, restored after a save completes.
		int nSOOptions = getSOPollState();

		try {

			switch (command) {
			// A null object returns empty data without contacting the device. A byte[] is sent
			// unchanged and any other object as the bytes of its string form. The reply is
			// returned as received, with no CRC check.
			case DirectIODataCommand.RAWDATA: {
				if (object == null) {
					return new DirectIOData(command, null);
				}

				byte[] bytesRawSend = null;

				if (object instanceof byte[]) {
					bytesRawSend = (byte[]) object;
				} else {
					bytesRawSend = String.valueOf(object).getBytes();
				}
				byte[] response = __m_MessageHandler.sendMyMsg(bytesRawSend, bytesRawSend.length);
				return new DirectIOData(command, response);
			}
			case DirectIODataCommand.SECURED_PROMPT:
			// The object must be a byte[] request. The same request is resent while the status
			// reads -128, and each reply's data is appended, so a three-part answer yields all
			// three parts joined. Status -16 or 0 ends the loop; any other status throws.
			case DirectIODataCommand.CUSTOM_PROMPT: {
				if (object == null) {
					return new DirectIOData(command, null);
				}

				byte[] bytesCustomPrompt = (byte[]) object;
				byte[] FieldData = null;
				boolean done = false;

				// Cleared so that the vector holds only this prompt's replies.
				getPollDataVector().clear();

				while (!done) {

					byte[] response = __m_MessageHandler.sendMyMsg(bytesCustomPrompt, bytesCustomPrompt.length);
					IngenicoUtility.validateLength(response, response.length, JPOS_E_FAILURE, null, s_Logger);

					mapper = UIAMessageMapper.parseUIAPacket(response);
					getPollDataVector().add(mapper);

					mapper.validateLRC(JPOS_E_FAILURE, s_Logger);
					FieldData = IngenicoUtility.append(FieldData, mapper.getData());

					if (mapper.getResponseCode() == -128) {
						// more data follows
					} else if (mapper.getResponseCode() == -16) {
						done = true;
					} else if (mapper.getResponseCode() != 0) {
						s_Logger.fatal(String.format("Error status from device 0x%02X", mapper.getResponseCode()));
						throw new JposException(JPOS_E_FAILURE, String.format("Error status from device 0x%02X",
								mapper.getResponseCode()));
					} else {
						done = true;
					}
				}

				return new DirectIOData(command, FieldData);
			}
			case DirectIODataCommand.SIGNATURE_DECODER: {

				SignatureDataDecoder fourByteRawDecoder = new FourByteRawDecoder();

				try {
					// Fetches signature blocks with UIA_MSG_X02. A reply shorter than five bytes
					// is rejected before any header field is read.
					byte[] response = __m_MessageHandler.sendMyMsg(UIAConst.UIA_MSG_X02, UIAConst.UIA_MSG_X02.length);

					if (response == null || response.length < 5) {
						s_Logger.fatal("Invalid response length");
						throw new JposException(JPOS_E_FAILURE, "Invalid response length from device.");
					}

					int CommandCodeIdx = 3;
					int DataIndex = 5;
					// A short reply carries its length in byte 1, its status at index 3 and data
					// from index 4. When byte 1 is 0, the length is little-endian in bytes 2 and 3
					// and the status and data positions move up by two; for example, bytes 2 and 3
					// of 0x10 and 0x01 give a length of 272.
					int PacketLength = response[1] & 0xff;

					if (PacketLength == 0 && response.length > 3) { // long message: length in bytes 2 and 3
						PacketLength = ((response[3] & 0xff) << 8);
						PacketLength = PacketLength | (response[2] & 0xff);
						CommandCodeIdx = 5;
						DataIndex = 7;
					}

					// The CRC covers the first PacketLength-1 bytes and must match the byte at
					// index PacketLength-1.
					byte calculatedCRC = IngenicoUtility.calcCRC(response, PacketLength - 1);
					if (calculatedCRC != response[PacketLength - 1]) {
						throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
					}

					// Status 0xFA or 0xF0 on the first reply ends the command with null data.
					if (response[CommandCodeIdx] == (byte) 0xFA || response[CommandCodeIdx] == (byte) 0xF0) {
						return new DirectIOData(command, null);
					}

					// Each block keeps the bytes from DataIndex-1 up to, but not including, the
					// last byte. A 12-byte short reply gives 7 bytes, indices 4 to 10, and leaves
					// out index 11.
					byte[] bytesRet = new byte[response.length - DataIndex];

					int nTotalSize = bytesRet.length;
					System.arraycopy(response, DataIndex - 1, bytesRet, 0, bytesRet.length);

					Vector<byte[]> blockList = new Vector<byte[]>();
					blockList.addElement(bytesRet);

					// Status 0x80 asks for another block. Each follow-up reply is parsed with the
					// short or long header on its own, independent of the previous reply.
					while (response[CommandCodeIdx] == (byte) 0x80) {
						response = __m_MessageHandler.sendMyMsg(UIAConst.UIA_MSG_X02, UIAConst.UIA_MSG_X02.length);
						if (response == null || response.length < 5) {
							s_Logger.fatal("Invalid response length");
							throw new JposException(JPOS_E_FAILURE, "Invalid response length from device.");
						}

						PacketLength = response[1] & 0xff;
						CommandCodeIdx = 3;
						DataIndex = 5;
						if (PacketLength == 0 && response.length > 3) { // long message: length in bytes 2 and 3
							PacketLength = ((response[3] & 0xff) << 8);
							PacketLength = PacketLength | (response[2] & 0xff);
							CommandCodeIdx = 5;
							DataIndex = 7;
						}

						calculatedCRC = IngenicoUtility.calcCRC(response, PacketLength - 1);
						if (calculatedCRC != response[PacketLength - 1]) {
							s_Logger.fatal(IngenicoUtility.getMsgBytes_(response, response.length));
							throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
						}

						bytesRet = new byte[response.length - DataIndex];
						nTotalSize += bytesRet.length;
						System.arraycopy(response, DataIndex - 1, bytesRet, 0, bytesRet.length);
						blockList.addElement(bytesRet);
					}

					// The last reply must have status 0; otherwise all collected blocks are
					// discarded.
					if (response[CommandCodeIdx] != 0) {
						throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
					}

					// Blocks are joined in arrival order into one array of nTotalSize bytes before
					// decryption.
					byte[] signatureData = new byte[nTotalSize];
					int offset = 0;
					for (int i = 0, size = blockList.size(); i < size; i++) {
						byte[] byteData = blockList.elementAt(i);
						System.arraycopy(byteData, 0, signatureData, offset, byteData.length);
						offset += byteData.length;
					}

					// The joined data goes through KeyExchangeManager.decrypt and then through the
					// four-byte decoder together with the platform value. Any failure in this
					// branch, including decoding, is rethrown as JPOS_E_FAILURE with the cause.
					Point pDataBuffer[] = fourByteRawDecoder.decodeBinarySignatureData(KeyExchangeManager.decrypt(
							__m_JposEntry, this, __m_MessageHandler, signatureData), __m_nPlatform);
					return new DirectIOData(command, pDataBuffer);

				} catch (Exception e) {
					s_Logger.fatal("Could not get signature data", e);
					throw new JposException(JPOS_E_FAILURE, "Could not get i6k sig data", e);
				}
			}
			case DirectIODataCommand.ENCRYPTED_PIN:
				return new DirectIOData(command, null);

			// Saves one or more files to the terminal and reports progress and outcome through
			// events; the returned DirectIOData holds the last save reply. data is the save
			// option. object is either a four-element array of stream, name bytes, target name and
			// progress flag, or a URL or path naming one file or a directory.
			case DirectIODataCommand.ING_DIO_SAVE_FILE: {
				getPollDataVector().clear();
				__m_nTotalFileSize = 0;
				StringBuffer sbFileSaveResult = new StringBuffer();
				try {
					boolean fOK = true;
					__m_DIONumericData = new int[] { data };
					__m_DIOObjectData = object;

					validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

					// The poll state is set to 1 for the save and restored to the entry value
					// afterwards; pausePing is called before the first packet and resumePing after
					// the save.
					setSOPollState(1);

					byte saveOption = 0x00;
					__m_MessageHandler.pausePing();
					if (__m_DIONumericData != null && __m_DIONumericData.length > 0) {
						saveOption = (byte) __m_DIONumericData[0];
					}
					// Stream form: the four elements must have exactly these types; otherwise the
					// object is treated as a path below.
					if (__m_DIOObjectData instanceof Object[]
							&& ((Object[]) __m_DIOObjectData).length == 4
							&& ((Object[]) __m_DIOObjectData)[0] instanceof InputStream
							&& ((Object[]) __m_DIOObjectData)[1] instanceof byte[]
							&& ((Object[]) __m_DIOObjectData)[2] instanceof String
							&& ((Object[]) __m_DIOObjectData)[3] instanceof Boolean) {
						try {
							int i = 0, len = 1;
							InputStream is = (InputStream) ((Object[]) __m_DIOObjectData)[0];
							if (!(is instanceof BufferedInputStream)) {
								is = new BufferedInputStream(is);
							}

							byte[] dio = (byte[]) ((Object[]) __m_DIOObjectData)[1];
							String target = (String) ((Object[]) __m_DIOObjectData)[2];
							Boolean progressIndicator = (Boolean) ((Object[]) __m_DIOObjectData)[3];
							// The stream is wrapped in a BufferedInputStream only when it is not
							// one already.
							retVal = directIOSaveFile(is, dio, target, progressIndicator.booleanValue());

							i++;
							if (sbFileSaveResult.length() > 0) {
								sbFileSaveResult.append("\n");
							}
							sbFileSaveResult.append(String.format("Successfully saved file %s", target));

							if (progressIndicator && i < len) {
								String dioText = String.format("%d%c%d%c%s", len, '\n', i, '\n', target);
								if (__m_bUpdateFirmwareFlag) {
									int iLoadedSize = 2100 + i * 100 / len;
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), iLoadedSize);
								} else {
									fireDIOEvent(__m_DIOCommandData, 100001, dioText);
								}
							}
						} catch (JposException e) {
							getLastError();
							s_Logger.fatal(e.getMessage());
							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
							} else {
								fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
							}
							__m_MessageHandler.resumePing();
							setSOPollState(nSOOptions);
							// This break leaves the switch and skips both the completion steps and
							// the resumePing after them, so ping and poll state are restored here
							// before returning.
							break;
						} catch (Exception e) {
							getLastError();
							s_Logger.fatal(e.getMessage());
							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
							} else {
								fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
							}
							__m_MessageHandler.resumePing();
							setSOPollState(nSOOptions);
							break;
						} finally {
							__m_MessageHandler.resetTimeOut();
						}
					} else {
						File[] directory = null;
						File file_directory = null;
						byte[] length_name = null;
						// A URL becomes a file through its URI, falling back to the raw URL path
						// when the URI syntax is invalid.
						if (__m_DIOObjectData instanceof URL) {
							URL local_url = (URL) __m_DIOObjectData;
							try {
								file_directory = new File(local_url.toURI());

							} catch (URISyntaxException e) {
								file_directory = new File(local_url.getPath());
							}

							length_name = new String(file_directory.getAbsolutePath()).getBytes();
						} else {
							// A byte[] path is decoded with the platform default charset.
							if (__m_DIOObjectData instanceof byte[]) {
								length_name = (byte[]) __m_DIOObjectData;
							} else {
								length_name = __m_DIOObjectData.toString().getBytes();
							}

							file_directory = new File(new String(length_name));
						}
						// A directory saves every entry that listFiles returns, in that order;
						// anything else saves the single named file.
						if (file_directory.isDirectory()) {
							directory = file_directory.listFiles();
						} else {
							directory = new File[] { new File(new String(length_name)) };
						}

						int len = directory.length;
						int i = 0;

						for (File file : directory) {
							try {
								retVal = directIOSaveFile(file);
								i++;
								if (sbFileSaveResult.length() > 0) {
									sbFileSaveResult.append("\n");
								}
								sbFileSaveResult.append(String.format("Successfully saved file %s",
										file.getAbsolutePath()));
								// Progress is sent after each file except the last. With four
								// files the firmware status values are 2125, 2150 and 2175;
								// otherwise DirectIO 100001 carries the file count, a newline, the
								// index, a newline and the path.
								if (i < len) {
									String dioText = String.format("%d%c%d%c%s", len, '\n', i, '\n',
											file.getAbsolutePath());
									if (__m_bUpdateFirmwareFlag) {
										int iLoadedSize = 2100 + i * 100 / len;
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), iLoadedSize);
									} else {
										fireDIOEvent(__m_DIOCommandData, 100001, dioText);
									}
								}

							} catch (JposException e) {
								getLastError();
								s_Logger.fatal(e.getMessage());
								// A failed file stops the batch: later files are not sent and the
								// completion events below are skipped.
								fOK = false;
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
								} else {
									fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
								}
								break;
							} catch (Exception e) {
								getLastError();
								s_Logger.fatal(e.getMessage());
								fOK = false;
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
								} else {
									fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
								}
								break;
							} finally {
								// The timeout is reset after every file, because the final packet
								// of each file raises it to 300000.
								__m_MessageHandler.resetTimeOut();
							}
						}
					}
					if (fOK) {
						// Option 1 stores the current timeout as the save timeout, for the 0x6a
						// activation command to restore later, and installs a size-based timeout.
						// The firmware flag stays set, and DirectIO 100003 is fired whether or not
						// it is set.
						if (saveOption == 1) {
							__m_MessageHandler.setSaveTimeOut(__m_MessageHandler.getTimeOut());
							// timeout grows with the total size of the saved files, at least 80 seconds
							double time = 8000;
							// For a 14680064-byte total the base is 14680064 × 8000 / 7340032 =
							// 16000, which times 1000 gives 16000000. saveTimeout is max(80000,
							// 8000) = 80000, so 16000000 is used; any total up to 74317 bytes ends
							// at 80000.
							int baseTimeout = Double.valueOf(__m_nTotalFileSize * time / 7340032.0).intValue() * 1000;
							int saveTimeout = Double.valueOf(Math.max(time * 10, 8000)).intValue();
							int iTimeOut = Math.max(baseTimeout, saveTimeout);
							s_Logger.debug(String.format("Setting timeout to %d", iTimeOut));
							__m_MessageHandler.setTimeOut(iTimeOut);

							fireDIOEvent(__m_DIOCommandData, 100003, sbFileSaveResult.toString());
						} else {
							// Without option 1 the save is complete: status 2200, or DirectIO
							// JPOS_SUCCESS with one result line per file, is fired, the poll state
							// is restored and the firmware flag is cleared.
							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2200);
							} else {
								fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, sbFileSaveResult.toString());
							}
							setSOPollState(nSOOptions);
							__m_bUpdateFirmwareFlag = false;
						}
					}
					__m_MessageHandler.resumePing();
				} catch (JposException e) {
					s_Logger.fatal(e.getMessage());
					if (__m_bUpdateFirmwareFlag) {
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
					} else {
						fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
					}
				} catch (Exception e) {
					s_Logger.fatal(e.getMessage());
					if (__m_bUpdateFirmwareFlag) {
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
					} else {
						fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
					}
				}
				return new DirectIOData(command, retVal);
			}

			// Sends the object as a variable assignment through updateAppVarsReturnBytes and
			// returns its raw reply; the version and empty-input checks happen there.
			case DirectIODataCommand.ING_DIO_SETVAR: {
				__m_DIOObjectData = object;
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				String sValue;
				if (__m_DIOObjectData instanceof byte[]) {
					sValue = new String((byte[]) __m_DIOObjectData);
				} else {
					sValue = String.valueOf(__m_DIOObjectData);
				}
				byte[] response = updateAppVarsReturnBytes(sValue);
				return new DirectIOData(command, response);
			}
			default: {
				// Any other command expects a ready-made byte[] packet and returns the raw reply.
				if (object == null) {
					return new DirectIOData(command, null);
				}

				byte[] bytesSender = (byte[]) object;
				byte[] response = __m_MessageHandler.sendMyMsg(bytesSender, bytesSender.length);
				return new DirectIOData(command, response);
			}
			}

		} catch (JposException je) {
			// The device's last error is fetched for the log before the exception reaches the
			// caller.
			getLastError();
			throw je;
		}

		// Reached only when the stream form of the save breaks out of the switch after a failure.
		return new DirectIOData(command, retVal);
	}

	/**
	 * Reduced synchronous variant that handles raw data, variable setting and raw packets only;
	 * variable setting needs application version 290. Unlike the int[] dispatcher it fires no
	 * events, so results and errors go straight to the caller.
	 */
	public DirectIOData directIOU32(int command, int data, Object object) throws JposException {

		if (getOpen() != true) {

			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		getSOPollState();

		try {

			switch (command) {
			case DirectIODataCommand.RAWDATA: {
				if (object == null) {
					return new DirectIOData(command, null);
				}

				byte[] bytesRawSend = null;

				if (object instanceof byte[]) {
					bytesRawSend = (byte[]) object;
				} else {
					bytesRawSend = String.valueOf(object).getBytes();
				}
				byte[] retVal = __m_MessageHandler.sendMyMsg(bytesRawSend, bytesRawSend.length);
				return new DirectIOData(command, retVal);
			}
			case DirectIODataCommand.ING_DIO_SETVAR: {
				__m_DIOObjectData = object;
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				// The version is checked after the object check, so a null object reports the
				// object error even on old versions.
				if (__m_nAppVersion < 290) {
					throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
				}

				String sValue;
				if (__m_DIOObjectData instanceof byte[]) {
					sValue = new String((byte[]) __m_DIOObjectData);
				} else {
					sValue = String.valueOf(__m_DIOObjectData);
				}
				byte[] retVal = updateAppVarsReturnBytes(sValue);
				return new DirectIOData(command, retVal);
			}
			default: {

				if (object == null) {
					return new DirectIOData(command, null);
				}

				byte[] bytesSender = (byte[]) object;
				byte[] retVal = __m_MessageHandler.sendMyMsg(bytesSender, bytesSender.length);
				return new DirectIOData(command, retVal);
			}
			}

		} catch (JposException je) {
			getLastError();
			throw je;
		}
	}

	public void Adjust5992DisplayTextAt(Long x, Long y, Long attribute, String data, Boolean McurrentWindow,
			Boolean MFontattr) {
		// Position values are computed only; no display command is sent.
		Boolean Font5992attr = false;
		Boolean current5992Window = true;
		Long yPos = y * 2;
	}

	public void AdjustTeliumDisplayTextAt(Long x, Long y, Long attribute, String data, Boolean McurrentWindow,
			Boolean MFontattr) {
		// Position values are computed only; only attribute 0 forwards to the 5992 variant.
		long BaseLineHeight = 8;
		long CharMag = 2;
		long StartXPos = 0;
		long NewY = 0;
		String CreateTeliumString = "";
		boolean current5992Window = true;
		boolean Font5992attr = false;

		// Tracing the arithmetic: for x = 8, attributes 2 and 1 give StartXPos 62 (8 × 31 / 4) and
		// attribute 32 gives 61; y = 3 gives NewY 24. Attribute 1 spaces out the text, so AB
		// becomes A B with a trailing space.
		if (attribute == 0) {
			Adjust5992DisplayTextAt(x, y, 8L, data, current5992Window, Font5992attr);
		} else if (attribute == 2) {
			CharMag = 2;
			StartXPos = ((x * 31) / 4);
			NewY = y * BaseLineHeight;
		} else if (attribute == 32) {
			CharMag = 2;
			StartXPos = ((x * 31) / 4) - 1;
			NewY = y * BaseLineHeight;
			IngenicoUtility.fill('-', data.length());
		} else if (attribute == 1) {
			CharMag = 13;
			StartXPos = ((x * 31) / 4);
			NewY = y * BaseLineHeight;

			for (int cnt = 0; cnt < data.length(); cnt++) {
				CreateTeliumString = CreateTeliumString + data.charAt(cnt) + ' ';
			}
		}

	}

	/**
	 * Builds a display-text payload and sends it with command 0x34. The text is converted by
	 * getCp850Bytes, and its byte count goes into byte 0, so a count above 255 wraps in that byte.
	 * The 7-byte header carries each coordinate as two bytes, with -1 in byte 1; the 4-byte header
	 * carries one byte per coordinate. The attribute byte holds the attribute only when MFontattr
	 * is true, and 0 otherwise.
	 */
	public byte[] DisplayTextAt(Long x, Long y, String data, Long attribute, Boolean McurrentWindow,
			Boolean MFontattr, Boolean MCurrent5992Window, Boolean MReverseBytesXY) throws JposException {

		byte[] msg_bytes = IngenicoUtility.getCp850Bytes(data);

		int headerLen;
		byte[] String_Buf;

		if (MCurrent5992Window) {
			// 16-bit coordinates split at 255
			headerLen = 7;
			String_Buf = new byte[msg_bytes.length + headerLen];
			// Coordinates are split by 255, not 256: x = 300 gives low 45 and high 1, and x = 255
			// gives low 0 and high 1. MReverseBytesXY puts the high byte first.
			byte xLow = (byte) (int) (x % 255L);
			byte xHigh = (byte) (int) (x / 255L);
			byte yLow = (byte) (int) (y % 255L);
			byte yHigh = (byte) (int) (y / 255L);
			String_Buf[0] = (byte) (String_Buf.length - headerLen);
			String_Buf[1] = -1;
			if (MReverseBytesXY) {
				String_Buf[2] = xHigh;
				String_Buf[3] = xLow;
				String_Buf[4] = yHigh;
				String_Buf[5] = yLow;
			} else {
				String_Buf[2] = xLow;
				String_Buf[3] = xHigh;
				String_Buf[4] = yLow;
				String_Buf[5] = yHigh;
			}
			if (MFontattr) {
				String_Buf[6] = attribute.byteValue();
			} else {
				String_Buf[6] = 0;
			}
		} else {
			headerLen = 4;
			String_Buf = new byte[msg_bytes.length + headerLen];
			String_Buf[0] = (byte) (String_Buf.length - headerLen);
			String_Buf[1] = x.byteValue();
			String_Buf[2] = y.byteValue();
			if (MFontattr) {
				String_Buf[3] = attribute.byteValue();
			} else {
				String_Buf[3] = 0;
			}
		}

		System.arraycopy(msg_bytes, 0, String_Buf, headerLen, msg_bytes.length);

		try {
			byte[] recMsg = __m_MessageHandler.sendRcvMsg((byte) 0x34, String_Buf, String_Buf.length);
			// The reply byte at index (byte 3) + 4 must equal 49, and byte 3 must be 0; with byte
			// 3 equal to 0 the first test reads index 4. The first test fails with the message
			// Invalid CRC, the second with the device's command byte in brackets.
			if (recMsg[(recMsg[3] & 0xff) + 4] != 49) {
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
			}
			if (recMsg[3] != 0) {
				throw new JposException(JPOS_E_FAILURE, "[" + recMsg[2] + "] " + "Display text failed");
			}
			return recMsg;

		} catch (JposException e) {
			throw e;
		} catch (Exception e) {
			throw new JposException(JPOS_E_FAILURE, "Could not display text at", e);
		}
	}

	/**
	 * Fires synchronously on the calling thread, which for background saves is the download
	 * thread; the callbacks must have been set by open().
	 */
	public void fireDIOEvent(int command, int data, Object object) {
		s_Logger.debug("Fire direct io event: " + command);
		s_Logger.debug("direct io event data: " + data);
		s_Logger.debug("direct io object: " + object);
		__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), command, data,
				object));
	}

	public void fireStatusUpdateEvent(Object source, int status) {
		s_Logger.debug("Fire StatusUpdate Event with status: " + status);
		__m_EventCallbacks.fireStatusUpdateEvent(new StatusUpdateEvent(source, status));
	}

	/**
	 * Returns true for status -16 or 0 after the LRC check. Any other status, or a failed check,
	 * logs the device's last error, fires a DirectIO event with eventId as its command and data as
	 * its numeric value, and returns false; callers therefore fire their own success event only on
	 * true. Callers pass 100000 as data, which makes that the event's error code.
	 */
	public boolean validateDirectIOMessage(UIAMessageMapper mapper, int data, int command, int eventId) {
		try {

			mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

			if (mapper.getResponseCode() == -16 || mapper.getResponseCode() == 0) {
				return true;
			}

			String msg = String.format("Error status from device: 0x%02X", mapper.getResponseCode());
			s_Logger.fatal(msg);
			s_Logger.fatal("Last Error Message: " + getLastError());

			throw new JposException(JPOS_E_FAILURE, msg);
		} catch (JposException e) {
			s_Logger.fatal(String.format("Could not directIO %s : %s", Integer.toHexString(command), e.getMessage()), e);
			fireDIOEvent(eventId, data, e.getMessage());
			return false; // error event already fired
		} catch (Exception e) {
			s_Logger.fatal(String.format("Could not directIO 0x%02X : %s", command, e.getMessage()), e);
			fireDIOEvent(eventId, data, e.getMessage());
			return false; // error event already fired
		}

	}

	/**
	 * Requires at least one numeric element. data is only the command, shown in hex in the
	 * message; command 0x34 appears as 34.
	 */
	public void validateNumericData(int data, int[] pData) throws JposException {
		if (pData == null || pData.length < 1) {
			s_Logger.fatal(String.format("Could not directIO : %s. Numeric parameter is NULL or empty",
					Integer.toHexString(data)));
			throw new JposException(JPOS_E_FAILURE, String.format(
					"Could not directIO : %s. Numeric parameter is NULL or empty", Integer.toHexString(data)));
		}
	}

	/**
	 * Rejects null and objects whose string form is empty, such as an empty String. An empty
	 * byte[] passes, because an array's toString is never empty.
	 */
	public void validateObjectData(int data, Object object) throws JposException {

		if (object == null || object.toString().length() < 1) {
			s_Logger.fatal(String.format("Could not directIO : %s. Object parameter is NULL or empty",
					Integer.toHexString(data)));
			throw new JposException(JPOS_E_FAILURE, String.format(
					"Could not directIO : %s. Object parameter is NULL or empty", Integer.toHexString(data)));
		}

	}

	/**
	 * Sends a file in 1000-byte packets followed by a name-only packet, checking byte 3 of each
	 * reply: status 0xF7 and 18 get their own messages, and any other nonzero status fails. The
	 * name is limited to 12 bytes, and a missing file is tried again under __m_sFormPath. When the
	 * terminal supports status queries, the transfer is announced first and verified after the
	 * last packet.
	 */
	protected void downloadFile(File file) throws JposException {

		BufferedInputStream reader = null;

		byte[] bBuffer = null;
		byte[] bName = file.getName().getBytes();

		int nLength = bName.length;
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(IngenicoUtility.getMsgBytes_(bName, nLength));
			s_Logger.debug(file.getName() + " File length: " + bName.length);
		}

		if (bName.length > 12) { // 8.3
			throw new JposException(JPOS_E_FAILURE, "File name must be 8.3");
		}

		try {

			byte calculatedCRC;

			int remaningBytes = -1;
			int pos = 0;

			if (file.exists() == false) {
				String filePath = __m_sFormPath + file.getPath();
				file = new File(filePath);
			}

			s_Logger.debug((file.exists()) ? "File exists." : "File does not exist.");

			reader = new BufferedInputStream(new FileInputStream(file));
			// available() on the fresh file stream is taken as the number of bytes to send.
			remaningBytes = reader.available();

			boolean hasStatus = HasDownloadStatusSupport();

			if (hasStatus) {
				startSaveNewFile(bName);
			}

			// Full packets are sent while more than 1000 bytes remain, so exactly 1000 remaining
			// bytes go out as the tail packet. 2500 bytes become 1000, 1000 and a 500-byte tail;
			// 2000 bytes become 1000 and a 1000-byte tail.
			while (remaningBytes - 1000 > 0) {

				// Packet layout: 0x05, 0, length low, length high, 0x91, name, 0xFF, 1000 data
				// bytes, CRC, which is 1007 bytes plus the name. With an 8-byte name the length is
				// 1015, sent as 0xF7 then 0x03.
				bBuffer = new byte[1007 + bName.length];

				bBuffer[pos++] = 0x05;
				bBuffer[pos++] = 0;
				bBuffer[pos++] = (byte) ((1007 + bName.length) & 0x000000ff);
				bBuffer[pos++] = (byte) ((1007 + bName.length) >> 8);
				bBuffer[pos++] = (byte) 0x91;
				System.arraycopy(bName, 0, bBuffer, pos, bName.length);
				pos += bName.length;
				bBuffer[pos++] = (byte) 0xFF;

				// read straight into the packet so it is sent as one block
				reader.read(bBuffer, pos, 1000);

				calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
				bBuffer[bBuffer.length - 1] = calculatedCRC;

				byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);

				if (response[3] == (byte) 0xF7) {
					s_Logger.fatal("Security violation.");
					throw new JposException(JPOS_E_FAILURE, "[" + response[2] + "] Security exception");
				}

				if (response[3] == 18) {
					s_Logger.fatal("File length verfication failed.");
					throw new JposException(JPOS_E_FAILURE, "[" + response[2] + "] File length verfication failed.");
				}

				if (response[3] != 0) {
					s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
					throw new JposException(JPOS_E_FAILURE, "Could not load file");
				}

				remaningBytes -= 1000;
				pos = 0;
			}

			if (remaningBytes > 0) {

				bBuffer = new byte[remaningBytes + 7 + bName.length];
				pos = 0;

				bBuffer[pos++] = 0x05;
				bBuffer[pos++] = 0;
				bBuffer[pos++] = (byte) (((remaningBytes + 7 + bName.length) & 0x00ff));
				bBuffer[pos++] = (byte) (remaningBytes + 7 + bName.length >> 8);
				bBuffer[pos++] = (byte) 0x91;
				System.arraycopy(bName, 0, bBuffer, pos, bName.length);
				pos += bName.length;
				bBuffer[pos++] = (byte) 0xFF;

				reader.read(bBuffer, pos, remaningBytes);

				calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
				bBuffer[bBuffer.length - 1] = calculatedCRC;

				byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);

				if (response[3] == (byte) 0xF7) {
					s_Logger.fatal("Security violation.");
					throw new JposException(JPOS_E_FAILURE, "[" + response[2] + "] Security exception");
				}

				if (response[3] == 18) {
					s_Logger.fatal("File length verfication failed.");
					throw new JposException(JPOS_E_FAILURE, "[" + response[2] + "] File length verfication failed.");
				}

				if (response[3] != 0) {
					s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
					throw new JposException(JPOS_E_FAILURE, "Could not load file");
				}
			}

			// an empty packet with the name is always sent as last packet

			pos = 0;

			// Name-only closing packet: 7 bytes plus the name, with no data.
			bBuffer = new byte[bName.length + 7];

			bBuffer[pos++] = 0x05;
			bBuffer[pos++] = 0;
			bBuffer[pos++] = (byte) ((bName.length + 7) & 0x000000ff);
			bBuffer[pos++] = (byte) ((bName.length + 7) >> 8);
			bBuffer[pos++] = (byte) 0x91;
			System.arraycopy(bName, 0, bBuffer, pos, bName.length);
			pos += bName.length;
			bBuffer[pos++] = (byte) 0xFF;

			calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
			bBuffer[bBuffer.length - 1] = calculatedCRC;

			s_Logger.debug("Setting timeout to 20");
			// The closing packet gets a 300000 timeout; the finally block resets it.
			__m_MessageHandler.setTimeOut(300000);

			byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);
			if (response[3] == (byte) 0xF7) {
				s_Logger.fatal("Security violation.");
				throw new JposException(JPOS_E_FAILURE, "[" + response[2] + "] Security exception");
			}
			if (response[3] == 18) {
				s_Logger.fatal("File length verfication failed.");
				throw new JposException(JPOS_E_FAILURE, "[" + response[2] + "] File length verfication failed.");
			}
			if (response[3] != 0) {
				s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
				throw new JposException(JPOS_E_FAILURE, "Could not load file");
			}

			reader.close();

			if (hasStatus) {
				// Verification runs only after the closing packet was accepted.
				verifySavedFileStatus(bName);
			}

		} catch (JposException e) {
			getLastError();
			s_Logger.fatal("Could not download file", e);
			throw e;
		} catch (Exception e) {
			getLastError();
			s_Logger.fatal("Could not download file", e);
			throw new JposException(JPOS_E_FAILURE, "Could not load file", e);
		} finally {
			s_Logger.debug("Resetting timeout");
			__m_MessageHandler.resetTimeOut();

			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				s_Logger.fatal("Could not close stream", e);
				throw new JposException(JPOS_E_FAILURE, "Could not close io stream", e);
			}
		}
	}

	/**
	 * Resolves the file the same way downloadFile does and reads FireProgressEvent (true in any
	 * letter case, after trimming, enables progress events). It then hands a buffered stream to
	 * the stream overload and closes that stream here even when the save throws. Unlike
	 * downloadFile, it applies no limit on name length.
	 */
	protected byte[] directIOSaveFile(File file) throws JposException, IOException {
		byte[] bName = file.getName().getBytes();

		if (s_Logger.isDebugEnabled()) {
			int nLength = bName.length;
			s_Logger.debug(IngenicoUtility.getMsgBytes_(bName, nLength));
			s_Logger.debug(file.getName() + " File name length: " + bName.length);
		}

		if (file.exists() == false) {
			String filePath = __m_sFormPath + file.getPath();
			file = new File(filePath);
		}

		s_Logger.debug((file.exists()) ? "File exists." : "File does not exist.");

		BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
		boolean fireProgress = false;
		if (__m_JposEntry.hasPropertyWithName("FireProgressEvent") == true) {
			String progressFlag = (String) __m_JposEntry.getPropertyValue("FireProgressEvent");
			progressFlag = progressFlag.trim();
			if (progressFlag.equalsIgnoreCase("true"))
				fireProgress = true;
		}

		try {
			return directIOSaveFile(reader, bName, file.getAbsolutePath(), fireProgress);
		} finally {
			reader.close();
		}
	}

	/**
	 * Decides whether a save is announced and verified. Platform 0 needs version 334 or later.
	 * Platform 1 uses version bands: 1 to 226 no, 227 to 299 yes, 300 to 339 no, 340 and later
	 * yes, so version 305 gives false. Only a version of 0 or below reaches the
	 * ro_HASDOWNLOADSTATUS query.
	 */
	private boolean HasDownloadStatusSupport() {
		boolean bStatus = false;

		if (__m_nPlatform == 0) {
			bStatus = (__m_nAppVersion >= 334);
			return bStatus;
		}

		if (__m_nAppVersion > 0 && __m_nAppVersion < 227) {
			s_Logger.debug("Does not support status query during saving file");
			return false;
		}

		if (__m_nAppVersion >= 227 && __m_nAppVersion < 300) {
			s_Logger.debug("Support status query during saving file");
			return true;
		}

		if (__m_nAppVersion >= 300 && __m_nAppVersion < 340) {
			s_Logger.debug("Does not support status query during saving file");
			return false;
		}

		if (__m_nAppVersion >= 340) {
			s_Logger.debug("Support status query during saving file");
			return true;
		}

		UIAMessageMapper mapper = null;

		try {
			byte[] vars = getAppVarsReturnBytes("ro_HASDOWNLOADSTATUS");
			if (vars != null) {
				mapper = UIAMessageMapper.parseUIAPacket(vars);
				String var = new String(mapper.getData());
				String returnVal;
				int index = var.indexOf("=");
				if (index >= 0) {
					// Only the single character after '=' is read, so ro_HASDOWNLOADSTATUS=1 gives
					// true. A reply without '=' gives false, and so does a JposException from the
					// query.
					returnVal = var.substring(index + 1, index + 1 + 1);
					int statusValue = Integer.valueOf(returnVal).intValue();
					bStatus = statusValue > 0;
				} else {
					bStatus = false;
				}
			}
		} catch (JposException e) {

			s_Logger.debug("Device does not support status query during saving file");
			bStatus = false;
		}

		s_Logger.debug("Support status query during saving file value: " + bStatus);
		return bStatus;

	}

	/**
	 * Announce packet of 5 bytes plus the name: 0x05, total length, 0x91, name, a byte set to 1,
	 * CRC. With an 8-byte name the buffer is 13 bytes long, with the name at indices 3 to 10, the
	 * 1 at index 11 and the CRC at index 12. A nonzero response code aborts the save.
	 */
	private void startSaveNewFile(byte[] fileName) throws JposException {
		byte[] bBuffer = null;
		int pos = 0;

		bBuffer = new byte[5 + fileName.length];
		bBuffer[pos++] = 0x05;
		bBuffer[pos++] = (byte) (5 + fileName.length);
		bBuffer[pos++] = (byte) 0x91;

		System.arraycopy(fileName, 0, bBuffer, pos, fileName.length);
		bBuffer[bBuffer.length - 2] = 1;

		byte calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
		bBuffer[bBuffer.length - 1] = calculatedCRC;

		byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);
		UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(response);
		mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

		if (mapper.getResponseCode() != 0) {
			s_Logger.fatal("Could not initialize download file.");
			throw new JposException(JPOS_E_FAILURE, "Could not load file"
					+ String.format(". Error 0x%02X on file %s", mapper.getResponseCode(), fileName));
		}
	}

	/**
	 * Status query of 5 bytes plus the name: 0x05, total length, 0x95, request 4, name, CRC. The
	 * query repeats while the first data byte is 2 or 3, sleeping 500 ms between tries, for at
	 * most 12000 tries (about 6000 seconds of sleep). A first byte of 0 passes and any other value
	 * fails.
	 */
	private boolean verifySavedFileStatus(byte[] fileName) throws JposException {

		int pos = 0;
		byte[] bBuffer = null;

		bBuffer = new byte[5 + fileName.length];
		bBuffer[pos++] = 0x05;
		bBuffer[pos++] = (byte) (5 + fileName.length);
		bBuffer[pos++] = (byte) 0x95;
		bBuffer[pos++] = 4;

		System.arraycopy(fileName, 0, bBuffer, pos, fileName.length);
		pos += fileName.length;

		byte calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
		bBuffer[bBuffer.length - 1] = calculatedCRC;

		boolean bReadyToContinue = false;
		int count = 12000;
		while (count-- > 0) {

			byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);
			UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(response);
			mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

			if (mapper.getResponseCode() != 0) {
				s_Logger.fatal("verify file status error.");
				throw new JposException(JPOS_E_FAILURE, "verified download status."
						+ String.format(" failed with rc 0x%02X", mapper.getResponseCode()));
			}

			byte[] vars = mapper.getData();
			if (vars[0] != 0) {
				bReadyToContinue = false;
				// 2 and 3: download still in process
				if (vars[0] == 2 || vars[0] == 3) {
					s_Logger.debug("verified download status. still in process");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						s_Logger.fatal("verify downloaded status. fail");
						throw new JposException(JPOS_E_FAILURE, "verified download status.. failed with interrupted", e);
					}

				} else {
					s_Logger.fatal("Could not verify downloaded file status.");
					throw new JposException(JPOS_E_FAILURE, "verified download status."
							+ String.format(" failed with download status 0x%02X", vars[0]));
				}

			} else {
				bReadyToContinue = true;
				s_Logger.info("verified download status. pass");
				break;

			}
		}

		// Running out of tries throws a timeout failure instead of returning false.
		if (count <= 0) {
			throw new JposException(JPOS_E_FAILURE, "verified download status. failed with timeout");
		}

		return bReadyToContinue;
	}

	/**
	 * Sends one file from a stream. The length is taken from available(), sent as FILE_LEN through
	 * updateAppVars and added to __m_nTotalFileSize; data then goes out in 4000-byte packets, a
	 * tail packet and a name-only closing packet. Every reply is checked for length and LRC and
	 * stored in the poll vector, and a zero-progress event is fired before the first packet.
	 */
	protected byte[] directIOSaveFile(InputStream reader, byte[] bName, String fileName, boolean firePDWProgress)
			throws JposException, IOException {

		byte[] bBuffer = null;

		byte calculatedCRC;

		int pos = 0;

		int fileLength = reader.available();
		int remaningBytes = fileLength;

		updateAppVars("FILE_LEN=" + fileLength);
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("File length: " + fileLength + " bytes");
		}
		__m_nTotalFileSize += fileLength;

		boolean hasStatus = HasDownloadStatusSupport();

		if (hasStatus) {
			startSaveNewFile(bName);
		}

		String dioText = String.format("%d%c%d%c%s", fileLength, '\n', fileLength - remaningBytes, '\n', fileName);

		if (__m_bUpdateFirmwareFlag) {
			// Firmware progress is 2100 plus the percentage sent. For a 10000-byte file the events
			// read 2100 before sending, then 2140 and 2180 after the two full packets.
			int iLoadedSize = 2100 + (fileLength - remaningBytes) * 100 / fileLength;
			fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), iLoadedSize);
		} else {
			if (firePDWProgress) {
				fireDIOEvent(__m_DIOCommandData, 100002, dioText);
			}
		}

		long mainTime = System.currentTimeMillis();
		long savesend = System.currentTimeMillis();
		SimpleDateFormat DateFor = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String stringDate = DateFor.format(new Date());
		long diff_min = (savesend - mainTime) / (60 * 1000);
		long diff_sec = (savesend - mainTime - (diff_min * 60 * 1000)) / 1000;
		long diff_milsec = savesend - mainTime - (diff_min * 60 * 1000) - (diff_sec * 1000);
		String strTime = String.format("%02dm:%02ds.%03dms", diff_min, diff_sec, diff_milsec);
		s_Logger.debug("directIOSaveFile : Before sending first package. Date Time =" + stringDate + ". Interval = "
				+ strTime);

		// Same boundary rule as downloadFile, with 4000-byte packets: 8000 bytes become one full
		// packet and a 4000-byte tail.
		while (remaningBytes - 4000 > 0) {

			// 4007 bytes plus the name: 5 header bytes, the name, 0xFF, 4000 data bytes and the
			// CRC.
			bBuffer = new byte[4007 + bName.length];

			bBuffer[pos++] = 0x05;
			bBuffer[pos++] = 0;
			bBuffer[pos++] = (byte) ((4007 + bName.length) & 0x000000ff);
			bBuffer[pos++] = (byte) ((4007 + bName.length) >> 8);
			bBuffer[pos++] = (byte) 0x91;
			System.arraycopy(bName, 0, bBuffer, pos, bName.length);
			pos += bName.length;
			bBuffer[pos++] = (byte) 0xFF;

			// read straight into the packet so it is sent as one block
			reader.read(bBuffer, pos, 4000);

			calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
			bBuffer[bBuffer.length - 1] = calculatedCRC;

			byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);

			IngenicoUtility.validateLength(response, response.length, JPOS_E_FAILURE, null, s_Logger);

			UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(response);
			getPollDataVector().add(mapper);
			mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

			// getResponseCode is compared with the byte value of 0xF7, so response codes are
			// treated as signed bytes here, as with -128 and -16 elsewhere.
			if (mapper.getResponseCode() == (byte) 0xF7) {
				s_Logger.fatal("Security violation.");
				throw new JposException(JPOS_E_FAILURE, "[" + mapper.getCommandCode() + "] Security exception");
			}

			if (mapper.getResponseCode() == 18) {
				s_Logger.fatal("File length verification failed.");
				throw new JposException(JPOS_E_FAILURE, "[" + mapper.getCommandCode()
						+ "] File length verification failed.");
			}

			if (mapper.getResponseCode() != 0) {
				s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
				throw new JposException(JPOS_E_FAILURE, "Could not load file"
						+ String.format(". Error 0x%02X on file %s", mapper.getResponseCode(), fileName));

			}

			remaningBytes -= 4000;

			// No progress event follows the packet that empties the file, and the tail packet
			// sends none either.
			if (remaningBytes > 0) {
				dioText = String.format("%d%c%d%c%s", fileLength, '\n', fileLength - remaningBytes, '\n', fileName);
				if (__m_bUpdateFirmwareFlag) {
					int iLoadedSize = 2100 + (fileLength - remaningBytes) * 100 / fileLength;
					fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), iLoadedSize);
				} else if (firePDWProgress) {
					fireDIOEvent(__m_DIOCommandData, 100002, dioText);
				}
			}
			pos = 0;
		}

		if (remaningBytes > 0) {

			bBuffer = new byte[remaningBytes + 7 + bName.length];
			pos = 0;

			bBuffer[pos++] = 0x05;
			bBuffer[pos++] = 0;
			bBuffer[pos++] = (byte) (((remaningBytes + 7 + bName.length) & 0x00ff));
			bBuffer[pos++] = (byte) (remaningBytes + 7 + bName.length >> 8);
			bBuffer[pos++] = (byte) 0x91;
			System.arraycopy(bName, 0, bBuffer, pos, bName.length);
			pos += bName.length;
			bBuffer[pos++] = (byte) 0xFF;

			reader.read(bBuffer, pos, remaningBytes);

			calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
			bBuffer[bBuffer.length - 1] = calculatedCRC;

			byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);

			IngenicoUtility.validateLength(response, response.length, JPOS_E_FAILURE, null, s_Logger);

			UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(response);
			getPollDataVector().add(mapper);
			mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

			if (mapper.getResponseCode() == (byte) 0xF7) {
				s_Logger.fatal("Security violation.");
				throw new JposException(JPOS_E_FAILURE, "[" + mapper.getCommandCode() + "] Security exception");
			}
			if (mapper.getResponseCode() == 18) {
				s_Logger.fatal("File length verification failed.");
				throw new JposException(JPOS_E_FAILURE, "[" + mapper.getCommandCode()
						+ "] File length verification failed.");
			}
			if (mapper.getResponseCode() != 0) {
				s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
				throw new JposException(JPOS_E_FAILURE, "Could not load file"
						+ String.format(". Error 0x%02X on file %s", mapper.getResponseCode(), fileName));
			}
		}

		// an empty packet with the name is always sent as last packet

		reader.close();
		savesend = System.currentTimeMillis();
		diff_min = (savesend - mainTime) / (60 * 1000);
		diff_sec = (savesend - mainTime - (diff_min * 60 * 1000)) / 1000;
		diff_milsec = savesend - mainTime - (diff_min * 60 * 1000) - (diff_sec * 1000);
		strTime = String.format("%02dm:%02ds.%03dms", diff_min, diff_sec, diff_milsec);
		s_Logger.debug("directIOSaveFile : Before sending last package. Time = " + savesend + " ms. Intervall = "
				+ strTime);
		pos = 0;

		bBuffer = new byte[bName.length + 7];

		bBuffer[pos++] = 0x05;
		bBuffer[pos++] = 0;
		bBuffer[pos++] = (byte) ((bName.length + 7) & 0x000000ff);
		bBuffer[pos++] = (byte) ((bName.length + 7) >> 8);
		bBuffer[pos++] = (byte) 0x91;
		System.arraycopy(bName, 0, bBuffer, pos, bName.length);
		pos += bName.length;
		bBuffer[pos++] = (byte) 0xFF;

		calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
		bBuffer[bBuffer.length - 1] = calculatedCRC;

		s_Logger.debug(String.format("Setting timeout to %d", 300000));
		// The closing packet may wait up to 300000; the caller resets the timeout afterwards.
		__m_MessageHandler.setTimeOut(300000);

		byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);
		savesend = System.currentTimeMillis();
		diff_min = (savesend - mainTime) / (60 * 1000);
		diff_sec = (savesend - mainTime - (diff_min * 60 * 1000)) / 1000;
		diff_milsec = savesend - mainTime - (diff_min * 60 * 1000) - (diff_sec * 1000);
		strTime = String.format("%02dm:%02ds.%03dms", diff_min, diff_sec, diff_milsec);
		s_Logger.debug("directIOSaveFile : After sending last package. Time = " + savesend + " ms. Intervall = "
				+ strTime);

		IngenicoUtility.validateLength(response, response.length, JPOS_E_FAILURE, null, s_Logger);

		UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(response);
		getPollDataVector().add(mapper);
		mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

		if (mapper.getResponseCode() == (byte) 0xF7) {
			s_Logger.fatal("Security violation.");
			throw new JposException(JPOS_E_FAILURE, "[" + mapper.getCommandCode() + "] Security exception");
		}

		// The closing reply also maps 0xF8 to a system-error message.
		if (mapper.getResponseCode() == (byte) 0xF8) {
			s_Logger.fatal("System Error.");
			throw new JposException(JPOS_E_FAILURE, "[" + mapper.getCommandCode() + "] System Error exception");
		}

		if (mapper.getResponseCode() == 18) {
			s_Logger.fatal("File length verification failed.");
			throw new JposException(JPOS_E_FAILURE, "[" + mapper.getCommandCode()
					+ "] File length verification failed.");
		}

		if (mapper.getResponseCode() != 0) {
			s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
			throw new JposException(JPOS_E_FAILURE, "Could not load file"
					+ String.format(". Error 0x%02X on file %s", mapper.getResponseCode(), fileName));
		}

		if (hasStatus) {
			verifySavedFileStatus(bName);
		}
		return response;

	}

	/**
	 * Returns the command itself when it is listed and 0 otherwise, so 0 also means not found.
	 */
	public static int isDIOCommand(int command) {
		for (int i = 0; i < __DIO_CMD_LIST.length; i++) {
			if (command == __DIO_CMD_LIST[i])
				return __DIO_CMD_LIST[i];
		}

		return 0;
	}

	/**
	 * Compares against each list entry cut down to a byte, so (byte) 0x91 matches 145 and (byte)
	 * 0xEF matches 239. 512 cuts down to 0, so a byte of 0 returns 512, because that entry comes
	 * before any other match.
	 */
	public static int isDIOCommand(byte command) {
		for (int i = 0; i < __DIO_CMD_LIST.length; i++) {
			if (command == (byte) __DIO_CMD_LIST[i])
				return __DIO_CMD_LIST[i];
		}

		return 0;
	}

	/**
	 * An interruption is swallowed after printing the stack trace, and the sleep simply ends
	 * early.
	 */
	public static void Sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void Sleep(int milliseconds, Logger logger) {
		try {
			Thread.sleep(milliseconds);
		} catch (Exception e) {
			logger.fatal("Caught InterruptedException in run while sleep", e);
		}
	}

	/**
	 * Main direct IO dispatcher. It records the arguments in the DIO fields, clears the DIO poll
	 * vector and handles the command. Most outcomes are reported as DirectIO events (JPOS_SUCCESS
	 * with reply data, or 100000 with an error message) instead of exceptions. The return value is
	 * the command's reply bytes, or the input bytes of the last collected reply when none was
	 * kept.
	 */
	public byte[] directIOTelium(int command, int[] pData, Object object) throws JposException {

		if (getOpen() != true) {

			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		s_Logger.debug("direct io command " + command);
		s_Logger.debug("pdata: " + pData);
		s_Logger.debug("object: " + object);

		__m_DIOCommandData = command;
		__m_DIONumericData = pData;
		__m_DIOObjectData = object;

		byte[] retVal = null;
		UIAMessageMapper mapper = null;

		// Poll state at entry, restored by commands that complete successfully.
		final int nSOOptions = getSOPollState();

		getDIOPollDataVector().clear();

		switch (__m_DIOCommandData) {
		case 0x00: // raw UIA packet
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] rawBytes;
				if (__m_DIOObjectData instanceof byte[]) {
					rawBytes = (byte[]) __m_DIOObjectData;
				} else {
					// A non-byte[] object is read as hexadecimal text with spaces removed, so a
					// string such as 0A 0B becomes two bytes.
					rawBytes = IngenicoUtility.hexStringToByteArray(IngenicoUtility.removeSpaces(__m_DIOObjectData
							.toString().trim()));
				}

				mapper = UIAMessageMapper.parseUIAPacket(rawBytes);
				try {
					// The request itself must carry a valid LRC; a bad one fires an error event
					// and nothing is sent.
					mapper.validateLRC(JPOS_E_FAILURE);
				} catch (JposException e) {
					s_Logger.fatal(e.getMessage());
					fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
					break;
				}

				// packets carrying a known DIO command are dispatched to that command
				int dioCommand = isDIOCommand(mapper.getCommandCode());
				// An unlisted command is sent as given and answered with the reply's full input
				// bytes.
				if (dioCommand == 0) {
					retVal = __m_MessageHandler.sendMyMsg(rawBytes, rawBytes.length);
					IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

					UIAMessageMapper responseMapper = UIAMessageMapper.parseUIAPacket(retVal);
					getDIOPollDataVector().add(responseMapper);

					if (validateDirectIOMessage(responseMapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
						fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, responseMapper.getInput());
					}
					break;
				}
				// A listed command is handled by a recursive call with the packet's data as
				// object. That call clears the poll vector again and overwrites the DIO fields
				// with the routed command.
				return directIOTelium(dioCommand, pData, mapper.getData());

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 0x09: // reset
		case 0x6a: // activate
			// Reset and activate are not wrapped in a try block, so a send failure is thrown to
			// the caller instead of becoming an error event.
			StringBuffer sbSetActivateResult = new StringBuffer();
			// disable ping to the client connections
			MultiCommunicatorManager.getInstance().disableAllClientConnection(__m_JposEntry);
			// A 750 ms pause follows the disabling of client pings, before the command is sent.
			Sleep(750, s_Logger);

			if (__m_DIOCommandData == 0x6a) {
				retVal = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X6A, IngenicoConst.ING_CMD_X6A.length);

			} else {
				retVal = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X09, IngenicoConst.ING_CMD_X09.length);
			}

			IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

			mapper = UIAMessageMapper.parseUIAPacket(retVal);
			getDIOPollDataVector().add(mapper);

			if (__m_DIOCommandData == 0x6a) {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug(String.format("Setting timeout to %d", __m_MessageHandler.getSaveTimeOut()));
				}
				// Activation restores the timeout that was saved by a save run with option 1.
				__m_MessageHandler.setTimeOut(__m_MessageHandler.getSaveTimeOut());
			}

			if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
				if (sbSetActivateResult.length() > 0) {
					sbSetActivateResult.append("\n");
				}

				// Activation reports status 2200 in firmware mode, otherwise DirectIO 100004, and
				// clears the firmware flag; reset reports DirectIO 100005. Both restore the entry
				// poll state.
				if (__m_DIOCommandData == 0x6a) {
					sbSetActivateResult.append("Software successfully activated!");
					if (__m_bUpdateFirmwareFlag) {
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2200);
					} else {
						fireDIOEvent(__m_DIOCommandData, 100004, sbSetActivateResult.toString());
					}
					setSOPollState(nSOOptions);
					__m_bUpdateFirmwareFlag = false;
				} else {
					sbSetActivateResult.append("Device successfully reset!");
					fireDIOEvent(__m_DIOCommandData, 100005, sbSetActivateResult.toString());
					setSOPollState(nSOOptions);
				}
				try {
					// After a successful reset or activation the terminal is marked activated and
					// the handler is closed; close errors are only logged.
					setTerminalActivated(true);
					s_Logger.debug("close message handler");
					if (__m_MessageHandler != null) {
						__m_MessageHandler.close();
					}
				} catch (Exception e) {
					s_Logger.debug("control has been closed");
					s_Logger.debug(e.getMessage());
				}
			}
			break;
		case 0x0D: // version information
			try {
				byte[] FieldData = null;
				boolean done = false;

				while (!done) {

					// Without an object the fixed version request is sent; with one, the object's
					// bytes are sent under command 0x0D. Parts are collected the same way as in
					// the prompt commands.
					if (__m_DIOObjectData == null) {
						retVal = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X0D,
								IngenicoConst.ING_CMD_X0D.length);
					} else {

						byte[] binaryData;
						if (__m_DIOObjectData instanceof byte[]) {
							binaryData = (byte[]) __m_DIOObjectData;
						} else {
							binaryData = __m_DIOObjectData.toString().getBytes();
						}

						retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, binaryData, binaryData.length);
					}

					if (s_Logger.isDebugEnabled()) {
						s_Logger.debug((retVal == null) ? "x0D Null byte rec'd" : "x0D Bytes rec'd: " + retVal.length);
					}

					IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

					mapper = UIAMessageMapper.parseUIAPacket(retVal);
					getDIOPollDataVector().add(mapper);

					mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

					FieldData = IngenicoUtility.append(FieldData, mapper.getData());

					if (mapper.getResponseCode() == -128) {
						// more data follows
					} else if (mapper.getResponseCode() == -16) {
						done = true;
					} else if (mapper.getResponseCode() != 0) {
						s_Logger.fatal(String.format("Error status from device 0x%02X", mapper.getResponseCode()));
						throw new JposException(JPOS_E_FAILURE, String.format("Error status from device 0x%02X",
								mapper.getResponseCode()));
					} else {
						done = true;
					}
				}

				// The collected data goes through KeyExchangeManager.decrypt. For the default
				// request the service's own version is then appended as JPOS_VER=...
				byte[] UIA_BinaryData = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, FieldData);

				if (done == true && __m_DIOObjectData == null) {
					String jposVers = "JPOS_VER=" + Version.getImplVersionNumberString();
					UIA_BinaryData = IngenicoUtility.append(UIA_BinaryData, jposVers.getBytes());
				}

				fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, UIA_BinaryData);

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 18: // control box
		case 19: // survey
			try {
				// Command 18 sends the control-box packet and command 19 the survey packet; the
				// poll state is restored only on success.
				byte[] bytes14 = (__m_DIOCommandData == 18) ? IngenicoConst.ING_SO_TR_CTRL_BOX_DATA
						: IngenicoConst.ING_SO_TR_SURVEY_DATA;
				retVal = __m_MessageHandler.sendMyMsg(bytes14, bytes14.length);

				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug((retVal == null) ? String.format("%d Null byte rec'd", __m_DIOCommandData)
							: String.format("%d Bytes rec'd: ", __m_DIOCommandData) + retVal.length);
				}

				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
					setSOPollState(nSOOptions);
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 0x30: // status LED
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);

				byte[] DtSTATUSLEDBytes = new byte[1];
				// Only the low byte of the first numeric value is sent, so 0x101 sends 0x01.
				DtSTATUSLEDBytes[0] = (byte) __m_DIONumericData[0];

				retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, DtSTATUSLEDBytes,
						DtSTATUSLEDBytes.length);
				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}

			} catch (JposException je) {
				s_Logger.fatal(je.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, je.getMessage());
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;

		case 0x31:
			try {
				retVal = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X31, IngenicoConst.ING_CMD_X31.length);

				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}

			break;
		case 0x32: // language
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] fileNameBytes = null;
				String sValue = null;

				if (__m_DIOObjectData instanceof byte[]) {
					sValue = new String((byte[]) __m_DIOObjectData);
				} else {
					sValue = __m_DIOObjectData.toString();
				}

				// The text is converted by the utility's non-Unicode encoder before it is sent.
				fileNameBytes = IngenicoUtility.getTeliumNonUnicodeBytes(sValue);

				retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, fileNameBytes, fileNameBytes.length);
				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}

			break;
		case 0x34: // display text at

			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				Boolean MFontattr = false;
				Boolean MCurrent5992Window = false;
				Boolean MReverseBytesXY = true;
				Long nX = 0L;
				Long nY = 0L;
				Long nAttrSet = 0L;
				Long nColumns = 0L;
				Integer nDataAttr = __m_DIONumericData[0];
				String sText = null;

				byte[] DisplayTextBytes = null;
				if (__m_DIOObjectData instanceof byte[]) {
					DisplayTextBytes = (byte[]) __m_DIOObjectData;
				} else {
					DisplayTextBytes = __m_DIOObjectData.toString().getBytes();
				}
				String sData = new String(DisplayTextBytes);

				String str5992Compatible;
				// 5992_Compatible is read as text, trimmed and compared without regard to case; an
				// absent property means false.
				if (__m_JposEntry.hasPropertyWithName("5992_Compatible")) {
					str5992Compatible = (String) __m_JposEntry.getPropertyValue("5992_Compatible");
				} else {
					str5992Compatible = "false";
				}
				str5992Compatible = str5992Compatible.trim();
				if (str5992Compatible.equalsIgnoreCase("true")) {
					// position and attribute are packed in the numeric parameter
					nX = (long) ((nDataAttr.intValue() & ~0xffffff) >> 24);
					// Packed form: x in bits 24 to 31, y in bits 16 to 23 and the attribute in
					// bits 0 to 7. 0x03050001 gives x 3, y 5 and attribute 1. The shift is signed,
					// so a value with bit 31 set gives a negative x.
					nY = (long) ((nDataAttr.intValue() & 0xff0000) >> 16);
					MCurrent5992Window = false;
					MFontattr = true;
					nColumns = (long) (nDataAttr.intValue() & 0xff);
					nAttrSet = nColumns;
					sText = sData;
					switch (__m_MessageHandler.getTerminalModel()) {
					case 220:
					case 250:
					case 350:
					case 1320:
					case 1350:
						// The adjust methods only compute positions; the text actually shown comes
						// from DisplayTextAt below.
						AdjustTeliumDisplayTextAt(nX, nY, nColumns, sText, MCurrent5992Window, MReverseBytesXY);
						break;
					default:
						Adjust5992DisplayTextAt(nX, nY, nColumns, sText, MCurrent5992Window, MReverseBytesXY);
						break;
					}

				} else if (sData.length() > 0) {
					// In text form the data is split on newlines. Four parts are x, y, a
					// hexadecimal attribute and the text; three parts are x, y and the text;
					// anything else is all text at 0,0. The parts 2, 1, 0A and Hello give x 2, y 1
					// and attribute 0A read as hexadecimal.
					String[] split = sData.split(new String(new byte[] { 10 }));
					if (split.length == 4) {
						nX = Long.valueOf(split[0]);
						nY = Long.valueOf(split[1]);
						nColumns = (long) IngenicoUtility.hexStringToInteger(split[2]);
						sText = split[split.length - 1];
					} else if (split.length == 3) {
						nX = Long.valueOf(split[0]);
						nY = Long.valueOf(split[1]);
						sText = split[split.length - 1];
					} else {
						sText = sData;
					}
					// Numeric value 1 selects the two-byte coordinate header without attribute, 2
					// the one-byte header with attribute, and 3 the two-byte header with
					// attribute; any other value selects the one-byte header without attribute.
					switch (nDataAttr) {
					case 1:
						MFontattr = false;
						MCurrent5992Window = true;
						break;
					case 2:
						MFontattr = true;
						MCurrent5992Window = false;
						break;
					case 3:
						MFontattr = true;
						MCurrent5992Window = true;
						break;
					default:
						MFontattr = false;
						MCurrent5992Window = false;
						break;
					}
				}

				// In the packed form with a nonzero attribute, x and y are passed on swapped;
				// otherwise they go in order. MReverseBytesXY is always true here, so two-byte
				// coordinates are sent high byte first.
				if (str5992Compatible.equalsIgnoreCase("true") && nAttrSet.longValue() != 0) {
					retVal = DisplayTextAt(nY, nX, sText, nColumns, true, MFontattr, MCurrent5992Window,
							MReverseBytesXY);
				} else {
					retVal = DisplayTextAt(nX, nY, sText, nColumns, true, MFontattr, MCurrent5992Window,
							MReverseBytesXY);
				}

				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 0x35: // set cursor position
		case 0x36: // move cursor position
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);

				byte bRow = 0;
				byte bColumn = 0;
				byte[] cursorCommand = null;

				// Move: the first numeric value carries the row in bits 8 to 15 and the column in
				// bits 0 to 7, so 0x0305 gives row 3, column 5.
				if (__m_DIOCommandData == 0x36) {
					cursorCommand = IngenicoConst.ING_CMD_X36;
					int position = __m_DIONumericData[0];
					bRow = (byte) ((position & 0xff00) >> 8);
					bColumn = (byte) (position & 0xff);
				} else if (__m_DIOCommandData == 0x35) {
					cursorCommand = IngenicoConst.ING_CMD_X35;
					// Set: a String object is parsed as a number with the row in bits 24 to 31 and
					// the column in bits 16 to 23, so 50593792 (0x03040000) gives row 3, column 4.
					// Any other object leaves both at 0.
					if (__m_DIOObjectData instanceof String) {
						Long position = Long.valueOf((String) __m_DIOObjectData);
						bRow = (byte) (int) ((position & ~0xffffffL) >> 24);
						bColumn = (byte) (int) ((position & 0xff0000L) >> 16);
					}
				}

				// The shared command arrays are changed in place: bytes 3 and 4 take row and
				// column, and byte 5 is zeroed and then replaced by the LRC of the whole array.
				cursorCommand[3] = bRow;
				cursorCommand[4] = bColumn;
				cursorCommand[5] = 0;
				cursorCommand[5] = IngenicoUtility.calcLRC(cursorCommand, cursorCommand.length);

				retVal = __m_MessageHandler.sendMyMsg(cursorCommand, cursorCommand.length);

				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}
				// The cursor fields are updated once the reply is parsed, even when the device
				// reported an error status.
				__m_nCursorColumns = bColumn;
				__m_nCursorRow = bRow;

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}

			break;
		case 0x67:
			try {
				byte[] uiaMessageBytes;
				// The object is not checked here; a null object fails on toString and is reported
				// as an error event.
				if (__m_DIOObjectData instanceof byte[]) {
					uiaMessageBytes = (byte[]) __m_DIOObjectData;
				} else {
					uiaMessageBytes = __m_DIOObjectData.toString().getBytes();
				}

				retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, uiaMessageBytes,
						uiaMessageBytes.length);

				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}

			} catch (JposException e) {
				String lastError = getLastError();
				s_Logger.fatal(lastError);
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 0x91: // save files on a background thread
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				setSOPollState(1);
				// The arguments are copied into final locals because the thread runs after this
				// call returns, and later direct IO calls overwrite the DIO fields.
				final int saveCommand = __m_DIOCommandData;
				final int[] saveNumericData = __m_DIONumericData;
				final Object saveObjectData = __m_DIOObjectData;

				final Runnable runnable = new Runnable() {
					public void run() {

						boolean fOK = true;
						byte saveOption = 0x00;
						// The thread repeats the save-file sequence for a path or directory: it
						// pauses pinging, saves each file, sends progress and completion events,
						// and then resumes pinging in every case.
						__m_MessageHandler.pausePing();
						if (saveNumericData != null && saveNumericData.length > 0) {
							saveOption = (byte) saveNumericData[0];
						}

						byte[] bytesFileName;
						if (saveObjectData instanceof byte[]) {
							bytesFileName = (byte[]) saveObjectData;
						} else {
							bytesFileName = saveObjectData.toString().getBytes();
						}

						String fileLocation = new String(bytesFileName);
						File file_directory = new File(fileLocation);
						StringBuffer sbFileSaveResult = new StringBuffer();
						File[] directory;
						if (file_directory.isDirectory()) {
							directory = file_directory.listFiles();
						} else {
							directory = new File[] { new File(fileLocation) };
						}

						int len = directory.length;
						int i = 0;
						// Reset here, on the download thread, so the size-based timeout covers
						// only this batch.
						__m_nTotalFileSize = 0;

						boolean fireProgress = false;
						if (__m_JposEntry.hasPropertyWithName("FireProgressEvent")
								&& ((String) __m_JposEntry.getPropertyValue("FireProgressEvent")).trim()
										.equalsIgnoreCase("true")) {
							fireProgress = true;
						}

						for (File file : directory) {
							try {
								directIOSaveFile(file);
								i++;
								if (sbFileSaveResult.length() > 0) {
									sbFileSaveResult.append("\n");
								}
								sbFileSaveResult.append(String.format("Successfully saved file %s",
										file.getAbsolutePath()));
								if (i < len) {
									String dioText = String.format("%d%c%d%c%s", len, '\n', i, '\n',
											file.getAbsolutePath());
									if (__m_bUpdateFirmwareFlag) {
										int iLoadedSize = 2100 + i * 100 / len;
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), iLoadedSize);
									} else {
										fireDIOEvent(saveCommand, 100001, dioText);
									}
								}
							} catch (JposException je) {
								getLastError();
								s_Logger.fatal(je.getMessage());
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
								} else {
									fireDIOEvent(saveCommand, 100000, je.getMessage());
								}
								fOK = false;
								break;
							} catch (Exception e) {
								s_Logger.fatal(e.getMessage());
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
								} else {
									fireDIOEvent(saveCommand, 100000, e.getMessage());
								}
								fOK = false;
								break;
							} finally {
								__m_MessageHandler.resetTimeOut();
							}
						}

						if (fOK) {
							if (saveOption == 1) {
								__m_MessageHandler.setSaveTimeOut(__m_MessageHandler.getTimeOut());
								// timeout grows with the total size of the saved files, at least 80 seconds
								double time = 8000;
								int baseTimeout = Double.valueOf(__m_nTotalFileSize * time / 7340032.0).intValue() * 1000;
								int saveTimeout = Double.valueOf(Math.max(time * 10, 8000)).intValue();
								int iTimeOut = Math.max(baseTimeout, saveTimeout);
								s_Logger.debug(String.format("Setting timeout to %d", iTimeOut));
								__m_MessageHandler.setTimeOut(iTimeOut);
								fireDIOEvent(saveCommand, 100003, sbFileSaveResult.toString());
							} else {
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2200);
								} else {
									fireDIOEvent(saveCommand, JPOS_SUCCESS, sbFileSaveResult.toString());
								}
								setSOPollState(nSOOptions);
								__m_bUpdateFirmwareFlag = false;
							}
						}

						try {
							if (__m_MessageHandler != null) {
								__m_MessageHandler.resumePing();
							}
						} catch (Exception e) {
							s_Logger.warn(e.getMessage(), e);
						} catch (Throwable e) {
							s_Logger.warn(e.getMessage(), e);
						}
					}
				};

				// The method returns null at once; results arrive later as events from this
				// thread.
				Thread downloadThread = new Thread(runnable, "TAG_INGENICO_DIO Download Thread");
				downloadThread.start();

			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				if (__m_bUpdateFirmwareFlag) {
					// In firmware mode a JPOS_E_FAILURE, such as an empty object, is thrown to the
					// caller. Other failures become status 2201 in firmware mode, or DirectIO
					// 100000 otherwise.
					if (e.getErrorCode() == JPOS_E_FAILURE) {
						throw e;
					}
					fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
				} else {
					fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				}
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				if (__m_bUpdateFirmwareFlag) {
					fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
				} else {
					fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				}
			}
			break;
		case 0x92: // display form file
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] bytesFileName;
				if (__m_DIOObjectData instanceof byte[]) {
					bytesFileName = (byte[]) __m_DIOObjectData;
				} else {
					bytesFileName = __m_DIOObjectData.toString().getBytes();
				}

				File file = new File(new String(bytesFileName));
				int option = __m_DIONumericData[0];
				// Options 1 and 2 set poll bit 4, and any other value clears it.
				boolean keepPolling = option == 1 || option == 2;

				// While poll bit 0x20 is set the form is not shown, yet the success event below
				// still fires.
				if ((getSOPollState() & 0x20) == 0) {
					displayFileTelium(file);
					if (keepPolling) {
						addSOPollState(4);
					} else {
						removeSOPollState(4);
					}
					s_Logger.debug(String.format("SO STATE DIO 0x%02X : ", __m_DIOCommandData) + getSOPollState());
				}
			} catch (JposException e) {
				s_Logger.fatal(getLastError(), e);
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				break;
			} catch (Exception e) {
				s_Logger.fatal(getLastError(), e);
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				break;
			}
			fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, null);
			break;
		case 0x93:
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] bytesFileName;
				if (__m_DIOObjectData instanceof byte[]) {
					bytesFileName = (byte[]) __m_DIOObjectData;
				} else {
					bytesFileName = __m_DIOObjectData.toString().getBytes();
				}

				retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, bytesFileName, bytesFileName.length);
				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				// Status 0xF6 is turned into a not-found message naming the requested file, before
				// the generic status check.
				if (mapper.getResponseCode() == (byte) 0xF6) {
					s_Logger.fatal("File/Directory does not exist.");
					throw new JposException(JPOS_E_FAILURE, String.format(
							"Error status from device: 0x%02X File/Directory [%s] Not Found.", (byte) 0xF6,
							new String(bytesFileName)));
				}

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 0x94: // retrieve file

			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				boolean SpecialFile = false;
				String fullPath = null;
				// The target directory comes from retrieveFileDirectory or from the user's home
				// directory. The fallback is stored back into the entry, so later calls use the
				// same place.
				if (__m_JposEntry.hasPropertyWithName("retrieveFileDirectory") == true) {
					fullPath = (String) __m_JposEntry.getPropertyValue("retrieveFileDirectory");
				} else {
					fullPath = System.getProperty("user.home");
					__m_JposEntry.addProperty("retrieveFileDirectory", fullPath);
				}
				fullPath = fullPath.trim();

				if (new File(fullPath).isDirectory() == false) {
					s_Logger.fatal(String.format("Invalid Retrieve File Path [%s] in 0x%02X", fullPath,
							__m_DIOCommandData));
					throw new JposException(JPOS_E_FAILURE, String.format("Invalid Retrieve File Path [%s] in 0x%02X",
							fullPath, __m_DIOCommandData));
				}

				byte[] bytesFileName = null;

				if (__m_DIOObjectData instanceof byte[]) {
					bytesFileName = (byte[]) __m_DIOObjectData;
				} else {
					bytesFileName = __m_DIOObjectData.toString().getBytes();
				}

				String sTargetFile = new String(bytesFileName);

				// Both slash styles become the local separator and a trailing separator is added,
				// so the path ends in exactly one separator either way.
				String base = fullPath.replace("\\", File.separator).replace("/", File.separator);

				if (!(base.endsWith(File.separator))) {
					base += File.separator;
				}

				String targetPath = base + sTargetFile;

				// manifest, manifestfrm and manifestcrc32, in any letter case, are written as
				// formatted .txt files; any other name is written exactly as received.
				if (sTargetFile.toLowerCase().equalsIgnoreCase("manifest")
						|| sTargetFile.toLowerCase().equalsIgnoreCase("manifestfrm")
						|| sTargetFile.toLowerCase().equalsIgnoreCase("manifestcrc32")) {
					targetPath += ".txt";
					SpecialFile = true;
				}

				bytesFileName = sTargetFile.getBytes();

				byte[] FieldData = null;
				boolean done = false;
				while (!done) {
					// The file name is resent for each part. Status -128 asks for another round,
					// -16 or 0 ends the loop, and any other status fails.
					byte[] MapperValue = sendPackageTelium((byte) __m_DIOCommandData, bytesFileName);
					IngenicoUtility.validateLength(MapperValue, MapperValue.length, JPOS_E_FAILURE, null, s_Logger);

					mapper = UIAMessageMapper.parseUIAPacket(MapperValue);
					getDIOPollDataVector().add(mapper);
					mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

					// Put field data in stream
					FieldData = IngenicoUtility.append(FieldData, mapper.getData());

					if (mapper.getResponseCode() == -128) {
						// more data follows
					} else if (mapper.getResponseCode() == -16) {
						// last packet
						done = true;
					} else if (mapper.getResponseCode() != 0) {
						s_Logger.fatal(String.format("Error status from device: 0x%02X", mapper.getResponseCode()));
						throw new JposException(JPOS_E_FAILURE, String.format(
								"Error status from device: 0x%02X", mapper.getResponseCode()));
					} else {
						done = true;
					}
				}

				// SaveFile
				if (!isInsideDirectory(base, targetPath)) {
					// Before writing, the target must resolve inside the base directory; a name
					// such as ../x is rejected with the Invalid Retrieve File name message.
					s_Logger.fatal(String.format("Invalid Retrieve File name [%s] in 0x%02X", sTargetFile,
							__m_DIOCommandData));
					throw new JposException(JPOS_E_FAILURE, String.format("Invalid Retrieve File name [%s] in 0x%02X",
							sTargetFile, __m_DIOCommandData));
				}
				// The writer is closed in finally. The DIO poll vector still holds every reply,
				// which the formatters read.
				FileOutputStream writer = new FileOutputStream(targetPath);
				try {
				if (SpecialFile) {
					if (sTargetFile.toLowerCase().equalsIgnoreCase("manifestcrc32")) {
						processManifestCRC32File(writer, getDIOPollDataVector(), true);
					} else {
						processManifestFile(writer, getDIOPollDataVector(), true);
					}

				} else {
					processOtherFile(writer, getDIOPollDataVector());
				}
				} finally {
					writer.close();
				}

				// The success event carries the raw joined data, not the formatted file text.
				fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, FieldData);
			} catch (JposException je) {
				getLastError();
				s_Logger.fatal(je.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, je.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 0x95: // query directory
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				int nRequest = 0x01;

				byte[] bytesRequest = null;
				byte[] bytesDirectoryName = null;
				int k = 0;
				if (__m_DIOObjectData instanceof byte[]) {
					bytesDirectoryName = (byte[]) __m_DIOObjectData;
				} else {
					// String names are upper-cased before sending, while byte[] names are sent
					// unchanged. The request is a single byte of 1 followed by the name.
					bytesDirectoryName = __m_DIOObjectData.toString().toUpperCase().getBytes();

				}

				bytesRequest = new byte[1 + bytesDirectoryName.length];
				bytesRequest[k++] = (byte) nRequest;
				System.arraycopy(bytesDirectoryName, 0, bytesRequest, k, bytesDirectoryName.length);

				retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, bytesRequest, bytesRequest.length);
				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}

			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}

			break;
		case 0xA1: // set variable
		case 0xA6:
			try {

				// MANUALENTRY may only be set through the MSR service subclass; any other service
				// gets JPOS_E_ILLEGAL before anything is sent.
				if (!(this instanceof BaseMSRService) && (object instanceof byte[] ? new String((byte[]) object)
						: String.valueOf(object)).contains("MANUALENTRY")) {
					throw new JposException(JPOS_E_ILLEGAL, "Does not allow to set the variable");
				}

				if (String.valueOf(object).contains("CURRENTWINDOW=")) {
					int keyIndex = String.valueOf(object).indexOf("CURRENTWINDOW=");
					if (keyIndex >= 0) {
						// Takes the single character after CURRENTWINDOW=, so CURRENTWINDOW=2
						// stores 2. A non-digit fails to parse and is reported as an error event.
						String subStr = String.valueOf(object).substring(keyIndex + 14, keyIndex + 14 + 1);
						StringBuffer sb = new StringBuffer(subStr);
						__m_nCurrentWindow = new Integer(sb.toString()).intValue();
					}
				}

				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] writeUIAData = null;

				if (__m_DIOObjectData instanceof byte[]) {
					writeUIAData = (byte[]) __m_DIOObjectData;
				} else {
					writeUIAData = __m_DIOObjectData.toString().getBytes();
				}

				retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, writeUIAData, writeUIAData.length);

				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);

				mapper = UIAMessageMapper.parseUIAPacket(retVal);
				getDIOPollDataVector().add(mapper);

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, mapper.getData());
				}

			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 0xA2: // query variable
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] bytesVariableName = null;

				if (__m_DIOObjectData instanceof byte[]) {
					bytesVariableName = (byte[]) __m_DIOObjectData;
				} else {
					bytesVariableName = __m_DIOObjectData.toString().getBytes();
				}

				retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, bytesVariableName,
						bytesVariableName.length);
				IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);
				mapper = UIAMessageMapper.parseUIAPacket(retVal);

				boolean done = false;
				int nTotalSize = 0;
				// Each reply is added to the poll vector and its data length is summed. Status
				// -128 sends the name again for the next part, 0 ends the loop, and any other
				// status fails.
				while (!done) {
					getDIOPollDataVector().add(mapper);
					nTotalSize += mapper.getDataLength();
					if (mapper.getResponseCode() == -128) {
						retVal = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, bytesVariableName,
								bytesVariableName.length);
						IngenicoUtility.validateLength(retVal, retVal.length, JPOS_E_FAILURE, null, s_Logger);
						mapper = UIAMessageMapper.parseUIAPacket(retVal);
						continue;
					}
					if (mapper.getResponseCode() != 0) {
						s_Logger.error(String.format("get variable error: 0x%X", mapper.getResponseCode()));
						throw new JposException(JPOS_E_FAILURE, String.format("get variable error: 0x%X",
								mapper.getResponseCode()));
					}
					done = true;
				}

				if (validateDirectIOMessage(mapper, 100000, __m_DIOCommandData, __m_DIOCommandData)) {
					// All parts are copied in order into one array of the summed size. The finally
					// block then clears the vector, so the return value is the last raw reply.
					byte[] variableData = new byte[nTotalSize];
					int offset = 0;
					for (int i = 0; i < getDIOPollDataVector().size(); i++) {
						UIAMessageMapper part = getDIOPollDataVector().get(i);
						System.arraycopy(part.getData(), 0, variableData, offset, part.getDataLength());
						offset += part.getDataLength();
					}
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, variableData);
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} finally {
				getDIOPollDataVector().clear();
			}
			break;
		case 0xEF: // download trigger
			// disable ping to the client connections
			MultiCommunicatorManager.getInstance().disableAllClientConnection(__m_JposEntry);
			Sleep(750, s_Logger);
			String szText = "Terminal is going to download mode";

			try {
				retVal = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_TMS_TRIGGER,
						IngenicoConst.ING_CMD_TMS_TRIGGER.length);
				fireDIOEvent(__m_DIOCommandData, 100006, szText);
			} catch (JposException e) {
				// A timeout or receive failure after the trigger produces the same DirectIO 100006
				// as a normal reply.
				if (e.getErrorCode() == JPOS_E_TIMEOUT
						|| e.getMessage().equalsIgnoreCase("Could not receive message from device")) {
					// terminal already left for download mode
					fireDIOEvent(__m_DIOCommandData, 100006, szText);
				} else {
					getLastError();
					s_Logger.fatal(e.getMessage());
					fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				}
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}
			break;
		case 512:
			// Clears poll bits 4 and 16 without contacting the terminal or firing any event.
			removeSOPollState(4);
			removeSOPollState(16);
			break;
		default:
			s_Logger.error("direct io command " + __m_DIOCommandData + " does not support");
			break;
		}

		// Fallback return value: the input bytes of the last reply kept in the DIO poll vector.
		if (retVal == null && getDIOPollDataVector().size() > 0) {
			retVal = getDIOPollDataVector().lastElement().getInput();
		}

		return retVal;
	}

	/**
	 * Synchronous retrieve-file variant that requires the device to be open and claimed and
	 * handles only 0x94; any other command returns null without action. saveFile decides whether
	 * the data is written under retrieveFileDirectory (the C:\ root when unset), and fireEvent
	 * whether DirectIO events are sent. Errors are logged and swallowed, so a failure returns the
	 * last reply's input bytes or null.
	 */
	public byte[] directIOU32(int command, int[] pData, Object object, boolean saveFile, boolean fireEvent)
			throws JposException {

		if (getOpen() != true) {

			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (getClaimed() != true) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		__m_DIOCommandData = command;
		__m_DIONumericData = pData;
		__m_DIOObjectData = object;

		byte[] retVal = null;
		UIAMessageMapper mapper = null;
		getSOPollState();

		getDIOPollDataVector().clear();

		switch (__m_DIOCommandData) {
		case 0x94: // retrieve file
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				boolean SpecialFile = false;
				String fullPath = null;
				if (__m_JposEntry.hasPropertyWithName("retrieveFileDirectory") == true) {
					fullPath = (String) __m_JposEntry.getPropertyValue("retrieveFileDirectory");
				} else {
					fullPath = "C:\\";
					__m_JposEntry.addProperty("retrieveFileDirectory", fullPath);
				}
				fullPath = fullPath.trim();

				// With saveFile false the directory is not checked, so the data can be fetched
				// even when no valid target directory exists.
				if (saveFile && new File(fullPath).isDirectory() == false) {
					s_Logger.fatal(String.format("Invalid Retrieve File Path [%s] in 0x%02X", fullPath,
							__m_DIOCommandData));
					throw new JposException(JPOS_E_FAILURE, String.format("Invalid Retrieve File Path [%s] in 0x%02X",
							fullPath, __m_DIOCommandData));
				}

				byte[] bytesFileName = null;

				if (__m_DIOObjectData instanceof byte[]) {
					bytesFileName = (byte[]) __m_DIOObjectData;
				} else {
					bytesFileName = __m_DIOObjectData.toString().getBytes();
				}

				String sTargetFile = new String(bytesFileName);

				String base = fullPath.replace("\\", File.separator).replace("/", File.separator);

				if (!(base.endsWith(File.separator))) {
					base += File.separator;
				}

				String targetPath = base + sTargetFile;

				if (sTargetFile.toLowerCase().equalsIgnoreCase("manifest")
						|| sTargetFile.toLowerCase().equalsIgnoreCase("manifestfrm")
						|| sTargetFile.toLowerCase().equalsIgnoreCase("manifestcrc32")) {
					targetPath += ".txt";
					SpecialFile = true;
				}

				bytesFileName = sTargetFile.getBytes();

				byte[] FieldData = null;
				boolean done = false;
				while (!done) {
					byte[] MapperValue = sendPackageTelium((byte) __m_DIOCommandData, bytesFileName);
					IngenicoUtility.validateLength(MapperValue, MapperValue.length, JPOS_E_FAILURE, null, s_Logger);

					mapper = UIAMessageMapper.parseUIAPacket(MapperValue);
					getDIOPollDataVector().add(mapper);
					mapper.validateLRC(JPOS_E_FAILURE, s_Logger);

					FieldData = IngenicoUtility.append(FieldData, mapper.getData());

					if (mapper.getResponseCode() == -128) {
						// more data follows
					} else if (mapper.getResponseCode() == -16) {
						// last packet
						done = true;
					} else if (mapper.getResponseCode() != 0) {
						s_Logger.fatal(String.format("Error status from device 0x%02X", mapper.getResponseCode()));
						throw new JposException(JPOS_E_FAILURE, String.format("Error status from device 0x%02X",
								mapper.getResponseCode()));
					} else {
						done = true;
					}
				}

				if (saveFile) {
					if (!isInsideDirectory(base, targetPath)) {
						s_Logger.fatal(String.format("Invalid Retrieve File name [%s] in 0x%02X", sTargetFile,
								__m_DIOCommandData));
						throw new JposException(JPOS_E_FAILURE, String.format(
								"Invalid Retrieve File name [%s] in 0x%02X", sTargetFile, __m_DIOCommandData));
					}
					FileOutputStream writer = new FileOutputStream(targetPath);
					if (SpecialFile) {
						if (sTargetFile.toLowerCase().equalsIgnoreCase("manifestcrc32")) {
							processManifestCRC32File(writer, getDIOPollDataVector(), true);
						} else {
							processManifestFile(writer, getDIOPollDataVector(), true);
						}
					} else {
						processOtherFile(writer, getDIOPollDataVector());
					}
					writer.close();
				}

				if (fireEvent) {
					fireDIOEvent(__m_DIOCommandData, JPOS_SUCCESS, FieldData);
				}
				// The joined data is returned directly, so the fallback below does not apply on
				// success.
				retVal = FieldData;
			} catch (JposException je) {
				getLastError();
				s_Logger.fatal(je.getMessage());
				if (fireEvent) {
					fireDIOEvent(__m_DIOCommandData, 100000, je.getMessage());
				}
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				if (fireEvent) {
					fireDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				}
			}
			break;
		default:
			break;
		}

		if (retVal == null && getDIOPollDataVector().size() > 0) {
			retVal = getDIOPollDataVector().lastElement().getInput();
		}

		return retVal;
	}

	/**
	 * Compares canonical paths, which resolve . and .. segments. The base gets a trailing
	 * separator so that /data/out does not accept /data/outside/x.
	 */
	private static boolean isInsideDirectory(String base, String targetPath) throws IOException {
		String baseCanonical = new File(base).getCanonicalPath();
		if (!baseCanonical.endsWith(File.separator)) {
			baseCanonical += File.separator;
		}
		String targetCanonical = new File(targetPath).getCanonicalPath();
		return targetCanonical.startsWith(baseCanonical);
	}

	/**
	 * Writes each reply's data in order, so the file is the concatenation of all parts.
	 */
	public void processOtherFile(FileOutputStream writer, Vector<UIAMessageMapper> list) throws IOException {

		byte[] data = null;

		for (int i = 0; i < list.size(); i++) {

			UIAMessageMapper uiaMessageMapper = list.elementAt(i);

			data = uiaMessageMapper.getData();
			writer.write(data);
		}
	}

	/**
	 * Joins the data of all replies as text, skipping replies without data, then formats the
	 * result as text or XML.
	 */
	public void processManifestFile(FileOutputStream writer, Vector<UIAMessageMapper> list, boolean textFormat)
			throws IOException {

		String pString = "";

		for (int i = 0; i < list.size(); i++) {

			UIAMessageMapper uiaMessageMapper = list.elementAt(i);
			if (uiaMessageMapper.getData() != null)
				pString += new String(uiaMessageMapper.getData());

		}

		if (textFormat)
			processManifestFileAsText(writer, pString);
		else
			processManifestFileAsXML(writer, pString);

	}

	public void processManifestCRC32File(FileOutputStream writer, Vector<UIAMessageMapper> list,
			boolean textFormat) throws IOException {

		String pString = "";

		for (int i = 0; i < list.size(); i++) {

			UIAMessageMapper uiaMessageMapper = list.elementAt(i);
			if (uiaMessageMapper.getData() != null)
				pString += new String(uiaMessageMapper.getData());

		}

		if (textFormat)
			processManifestCRC32FileAsText(writer, pString);
		else
			processManifestCRC32FileAsXML(writer, pString);

	}

	/**
	 * Splits the manifest on byte 0x1C and groups the fields in fours: file name, time, date,
	 * size. Each completed group is added, the longest length of each column is tracked for
	 * padding, and a trailing incomplete group is added as well. Input ending in a separator adds
	 * no empty field, because split drops trailing empty strings.
	 */
	protected void BuildManisfestDataVector(String pData, Vector<IngManifestData> ingManifestDataVector,
			IngManifestDataMaxLength ingManifestDataMaxLength) {

		String[] fields = pData.split(new String(new byte[] { 0x1c }));

		int fieldCount = 0;

		IngManifestData ingManifestData = null;

		ingManifestDataMaxLength.m_nMaxFileNameData = 0;
		ingManifestDataMaxLength.m_nMaxTimeData = 0;
		ingManifestDataMaxLength.m_nMaxDateData = 0;
		ingManifestDataMaxLength.m_nMaxSizeData = 0;

		for (int i = 0; i < fields.length; i++) {
			// For the fields A, 10:00, 01-02, 123, B and 11:00 separated by 0x1C, the result is a
			// full record A and a record B with only name and time; the maxima are reset to 0 at
			// the start of every call.
			fieldCount++;

			String strData = fields[i];

			if (fieldCount == 1) {

				ingManifestData = new IngManifestData();
				ingManifestData.Reset();

				ingManifestDataMaxLength.m_nMaxFileNameData = Math.max(
						ingManifestDataMaxLength.m_nMaxFileNameData, strData.length());

				ingManifestData.FileNameData(strData);

			} else if (fieldCount == 2) {
				ingManifestDataMaxLength.m_nMaxTimeData = Math.max(ingManifestDataMaxLength.m_nMaxTimeData,
						strData.length());

				ingManifestData.TimeData(strData);

			} else if (fieldCount == 3) {
				ingManifestDataMaxLength.m_nMaxDateData = Math.max(ingManifestDataMaxLength.m_nMaxDateData,
						strData.length());

				ingManifestData.DateData(strData);

			} else {

				ingManifestDataMaxLength.m_nMaxSizeData = Math.max(ingManifestDataMaxLength.m_nMaxSizeData,
						strData.length());

				ingManifestData.SizeData(strData);

				ingManifestDataVector.add(ingManifestData);

				fieldCount = 0;
				ingManifestData = null;
			}
		}

		if (fieldCount != 0 && ingManifestData != null) {
			ingManifestDataVector.add(ingManifestData);
		}
	}

	/**
	 * Same grouping with five fields, the CRC32 value last.
	 */
	protected void BuildManisfestDataVector(String pData, Vector<IngManifestDataCRC32> ingManifestDataVector,
			IngManifestDataCRC32MaxLength pIngManifestDataMaxLength) {

		String[] fields = pData.split(new String(new byte[] { 0x1c }));

		int fieldCount = 0;

		IngManifestDataCRC32 ingManifestData = null;

		pIngManifestDataMaxLength.m_nMaxFileNameData = 0;
		pIngManifestDataMaxLength.m_nMaxTimeData = 0;
		pIngManifestDataMaxLength.m_nMaxDateData = 0;
		pIngManifestDataMaxLength.m_nMaxSizeData = 0;
		pIngManifestDataMaxLength.m_nMaxCRC32Data = 0;

		for (int i = 0; i < fields.length; i++) {
			fieldCount++;

			String strData = fields[i];

			if (fieldCount == 1) {

				ingManifestData = new IngManifestDataCRC32();

				ingManifestData.Reset();

				pIngManifestDataMaxLength.m_nMaxFileNameData = Math.max(
						pIngManifestDataMaxLength.m_nMaxFileNameData, strData.length());

				ingManifestData.FileNameData(strData);

			} else if (fieldCount == 2) {
				pIngManifestDataMaxLength.m_nMaxTimeData = Math.max(pIngManifestDataMaxLength.m_nMaxTimeData,
						strData.length());

				ingManifestData.TimeData(strData);

			} else if (fieldCount == 3) {

				pIngManifestDataMaxLength.m_nMaxDateData = Math.max(pIngManifestDataMaxLength.m_nMaxDateData,
						strData.length());

				ingManifestData.DateData(strData);

			} else if (fieldCount == 4) {

				pIngManifestDataMaxLength.m_nMaxSizeData = Math.max(pIngManifestDataMaxLength.m_nMaxSizeData,
						strData.length());

				ingManifestData.SizeData(strData);

			} else {

				pIngManifestDataMaxLength.m_nMaxCRC32Data = Math.max(pIngManifestDataMaxLength.m_nMaxCRC32Data,
						strData.length());

				ingManifestData.CRC32Data(strData);

				ingManifestDataVector.add(ingManifestData);

				fieldCount = 0;
				ingManifestData = null;
			}
		}

		if (fieldCount != 0 && ingManifestData != null) {
			ingManifestDataVector.add(ingManifestData);
		}
	}

	/**
	 * Writes one line per record: the name padded to the longest name, then time, date and size,
	 * each padded to its longest value plus 6, then Bytes. Lines are separated by CRLF with none
	 * after the last; with a longest time of 5 characters, the time column is 11 wide.
	 */
	public void processManifestFileAsText(FileOutputStream writer, String pResult) throws IOException {

		IngManifestData manifesteData = null;

		Vector<IngManifestData> manifestDataList = new Vector<IngManifestData>();

		IngManifestDataMaxLength pIngManifestDataMaxLength = new IngManifestDataMaxLength();

		BuildManisfestDataVector(pResult, manifestDataList, pIngManifestDataMaxLength);

		for (int i = 0; i < manifestDataList.size(); i++) {

			manifesteData = manifestDataList.get(i);

			String sTxt = "";

			sTxt += IngenicoUtility.rightPadString(manifesteData.FileNameData(),
					pIngManifestDataMaxLength.m_nMaxFileNameData, ' ');

			sTxt += IngenicoUtility.leftPadString(manifesteData.TimeData(),
					pIngManifestDataMaxLength.m_nMaxTimeData + 6, ' ');

			sTxt += IngenicoUtility.leftPadString(manifesteData.DateData(),
					pIngManifestDataMaxLength.m_nMaxDateData + 6, ' ');

			sTxt += IngenicoUtility.leftPadString(manifesteData.SizeData(),
					pIngManifestDataMaxLength.m_nMaxSizeData + 6, ' ');

			sTxt += " Bytes";

			writer.write(sTxt.getBytes());

			if (i < manifestDataList.size() - 1) {
				writer.write("\r\n".getBytes());
			}
		}
	}

	/**
	 * Same layout, with a CRC32 column after Bytes that is padded to its longest value plus 6.
	 */
	public void processManifestCRC32FileAsText(FileOutputStream writer, String pResult) throws IOException {

		IngManifestDataCRC32 ingManifestData = null;

		Vector<IngManifestDataCRC32> manifestDataList = new Vector<IngManifestDataCRC32>();

		IngManifestDataCRC32MaxLength pIngManifestDataMaxLength = new IngManifestDataCRC32MaxLength();

		BuildManisfestDataVector(pResult, manifestDataList, pIngManifestDataMaxLength);

		for (int i = 0; i < manifestDataList.size(); i++) {

			ingManifestData = manifestDataList.get(i);

			String sTxt = "";

			sTxt += IngenicoUtility.rightPadString(ingManifestData.FileNameData(),
					pIngManifestDataMaxLength.m_nMaxFileNameData, ' ');

			sTxt += IngenicoUtility.leftPadString(ingManifestData.TimeData(),
					pIngManifestDataMaxLength.m_nMaxTimeData + 6, ' ');

			sTxt += IngenicoUtility.leftPadString(ingManifestData.DateData(),
					pIngManifestDataMaxLength.m_nMaxDateData + 6, ' ');

			sTxt += IngenicoUtility.leftPadString(ingManifestData.SizeData(),
					pIngManifestDataMaxLength.m_nMaxSizeData + 6, ' ');

			sTxt += " Bytes";

			sTxt += IngenicoUtility.leftPadString(ingManifestData.CRC32Data(),
					pIngManifestDataMaxLength.m_nMaxCRC32Data + 6, ' ');

			writer.write(sTxt.getBytes());

			if (i < manifestDataList.size() - 1) {
				writer.write("\r\n".getBytes());
			}
		}
	}

	public void processManifestFileAsXML(FileOutputStream writer, String pResult) throws IOException {

	}

	public void processManifestCRC32FileAsXML(FileOutputStream writer, String pResult) throws IOException {

	}

	/**
	 * Builds 0x05, total length, command, payload, CRC, and returns the raw reply; a null payload
	 * gives the 4-byte packet 0x05, 4, command, CRC. The length sits in one byte, so payloads must
	 * stay within 251 bytes for 4 plus the payload to fit in 255.
	 */
	protected byte[] sendPackageTelium(byte command, byte[] data) throws JposException {

		int pos = 0;
		byte[] bBufferShell = null;

		if (s_Logger.isDebugEnabled() && data != null) {
			s_Logger.debug(IngenicoUtility.getMsgBytes_(data, data.length));
		}

		if (data != null) {
			bBufferShell = new byte[4 + data.length];
		} else {
			bBufferShell = new byte[4];
		}

		bBufferShell[pos++] = 0x05;

		if (data != null) {
			bBufferShell[pos++] = (byte) (4 + data.length);
		} else {
			bBufferShell[pos++] = (byte) 0x04;
		}

		bBufferShell[pos++] = command;

		if (data != null) {
			System.arraycopy(data, 0, bBufferShell, pos, data.length);
			pos += data.length;
		}

		byte calculatedCRC = IngenicoUtility.calcCRC(bBufferShell, bBufferShell.length - 1);
		bBufferShell[bBufferShell.length - 1] = calculatedCRC;

		return __m_MessageHandler.sendMyMsg(bBufferShell, bBufferShell.length);

	}

	/**
	 * Shows a form by sending only the file's name, not its directory, with command 0x92 in a
	 * packet of 4 bytes plus the name (0x05, length, 0x92, name, CRC). Byte 3 of the reply must be
	 * 0, and 0xF6 is logged as a missing form. Every failure, including these, is rethrown as
	 * JPOS_E_FAILURE with the original message.
	 */
	protected void displayFileTelium(File file) throws JposException {

		if (file == null) {
			s_Logger.error("Could not display file because file is null");
			throw new JposException(JPOS_E_FAILURE, "File object is null or empty");
		}

		byte[] bName = file.getName().getBytes();

		if (s_Logger.isDebugEnabled()) {

			int nLength = bName.length;

			s_Logger.debug(IngenicoUtility.getMsgBytes_(bName, nLength));

			s_Logger.debug("display " + file.getName());

		}

		int pos = 0;
		byte[] bBuffer = null;

		try {

			bBuffer = new byte[4 + bName.length];

			bBuffer[pos++] = 0x05;
			bBuffer[pos++] = (byte) bBuffer.length;
			bBuffer[pos++] = (byte) 0x92;
			System.arraycopy(bName, 0, bBuffer, pos, bName.length);
			pos += bName.length;

			byte calculatedCRC = IngenicoUtility.calcCRC(bBuffer, bBuffer.length - 1);
			bBuffer[bBuffer.length - 1] = calculatedCRC;

			byte[] response = __m_MessageHandler.sendMyMsg(bBuffer, bBuffer.length);
			if (response[3] == (byte) 0xF6) {
				s_Logger.fatal(file.getName() + " Form file does not exist.");
				throw new JposException(JPOS_E_FAILURE, String.format("Error status from device: 0x%02X",
						(byte) 0xF6));
			}

			if (response[3] != 0) {
				s_Logger.fatal("Invalid response code from device: " + response[3]);
				throw new JposException(JPOS_E_FAILURE, String.format("Error status from device: 0x%02X",
						response[3]));
			}

		} catch (Exception e) {
			s_Logger.fatal("Could not display file: " + file, e);
			throw new JposException(JPOS_E_FAILURE, e.getMessage(), e);
		}
	}

	/**
	 * Null or empty paths are rejected. Otherwise only the name part of the path matters, since
	 * the File overload sends getName().
	 */
	protected void displayFileTelium(String szFilePath) throws JposException {

		if (szFilePath == null || szFilePath.length() == 0) {
			s_Logger.error("Could not display file because file is null");
			throw new JposException(JPOS_E_FAILURE, "File object is null or empty");
		}

		File file = new File(szFilePath);

		displayFileTelium(file);

	}

	/**
	 * Requires the device to be open and claimed, sets the firmware flag and starts the background
	 * save with option 1, so progress arrives as status events and completion as DirectIO 100003.
	 * The flag stays set until a successful activation, or a save without option 1, clears it.
	 */
	public void updateFirmwareTelium(String fileNameFullPath) throws JposException {

		if (getOpen() != true) {

			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (getClaimed() != true) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
		}

		int pData[] = { 1 };

		__m_bUpdateFirmwareFlag = true;
		directIOTelium(0x91, pData, fileNameFullPath);

	}

	/**
	 * Sets the current level.
	 */
	public void setLevel(int level) {
		__m_nLevel = level;
	}

	public int getLevel() {
		return __m_nLevel;
	}

	/**
	 * Reads card data with repeated UIA_MSG_X42 requests. A reply with another command code or
	 * with status -16 returns false, -128 asks again, a nonzero status fails, and result code 2
	 * returns true with empty track text. Any other accepted reply ends the loop, after which the
	 * data of every reply is joined, decrypted, stored in m_sRawData and split into tracks.
	 */
	protected boolean getMSRData() throws JposException {

		boolean done = false;

		UIAMessageMapper response = null;

		byte[] RecBuf = null;

		getPollDataVector().clear();

		try {
			while (true) {
				if (done) {
					m_sRawData = "";
					byte[] FieldData = null;
					for (int i = 0; i < getPollDataVector().size(); i++) {
						response = getPollDataVector().elementAt(i);
						FieldData = IngenicoUtility.append(FieldData, response.getData());
					}

					byte[] decrypted = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, FieldData);
					if (decrypted == null) {
						byte[] status = new byte[1];
						status[0] = response.getInput()[4];
					} else {
						m_sRawData = m_sRawData + new String(decrypted);
					}
					vMakeTrackData(m_sRawData);
					return true;
				}

				RecBuf = __m_MessageHandler.sendMyMsg(UIA_MSG_X42, UIA_MSG_X42.length);
				IngenicoUtility.validateLength(RecBuf, 5, JPOS_E_FAILURE, null, s_Logger);

				response = UIAMessageMapper.parseUIAPacket(RecBuf);
				getPollDataVector().add(response);

				response.validateLRC(JPOS_E_FAILURE, s_Logger);

				if (response.getCommandCode() != 0x42 || response.getResponseCode() == -16) {
					return false;
				}

				if (response.getResponseCode() == -128) {
					continue;
				}

				if (response.getResponseCode() != 0) {
					s_Logger.fatal("Error status from device.  JposException thrown");
					throw new JposException(JPOS_E_FAILURE, "Failure Reading Card Data");
				}

				if (response.getResultCode() == 2) {
					s_Logger.info("Card inserted");
					m_sRawData = "";
					vMakeTrackData(m_sRawData);
					return true;
				}

				done = true;
			}

		} catch (Exception se) {
			s_Logger.fatal("Caught Exception at polling for MSR data", se);

			getLastError();

			// The two handler messages for receive and write failures become JPOS_E_OFFLINE; every
			// other failure becomes JPOS_E_FAILURE with the cause.
			if (se.getMessage().equalsIgnoreCase("Could not receive message from device")
					|| se.getMessage().equalsIgnoreCase("Could not write message to port")) {
				throw new JposException(JPOS_E_OFFLINE, "Could not communicate with device");
			}

			throw new JposException(JPOS_E_FAILURE, "Failure to receive MSR data", se);
		}
	}

	/**
	 * Finds up to three tracks in the card text. Scanning starts at index 5 and stops before the
	 * last two characters. A start marker opens a counter with bit 15 set, which then grows by one
	 * for each scanned character until another marker clears that bit. Only the markers a, b and c
	 * yield data; the alternate markers record a position but produce no track.
	 */
	private void vMakeTrackData(String sRawData) throws JposException {

		// Track start markers: 'a'/'\u00f1' track 1, 'b'/'\u00f2' track 2, 'c'/'s' track 3.
		// The high bit flags the track currently being counted.
		int beginInternationalTrack1 = 0;
		int beginInternationalTrack2 = 0;
		int beginInternationalTrack3 = 0;

		int beginTrack1Data = 0;
		int beginTrack2Data = 0;
		int beginTrack3Data = 0;

		try {
			// For xxxxxaABCbDEzz, the a at index 5 counts 4 and the b at index 9 counts 3, giving
			// track 1 ABC (indices 6 to 8) and track 2 DE (indices 10 and 11); the final zz is not
			// scanned.
			for (int i = 5; i < sRawData.length() && i != sRawData.length() - 2; i++) {
				if ('a' == sRawData.charAt(i) || '\u00f1' == sRawData.charAt(i)) {
					beginInternationalTrack1 = i;
					beginTrack1Data = 0x8000;
					beginTrack2Data = beginTrack2Data & 0x7FFF;
					beginTrack3Data = beginTrack3Data & 0x7FFF;

					s_Logger.debug("Track1 info received.");
				} else if ('b' == sRawData.charAt(i) || '\u00f2' == sRawData.charAt(i)) {
					beginInternationalTrack2 = i;
					beginTrack1Data = beginTrack1Data & 0x7FFF;
					beginTrack2Data = 0x8000;
					beginTrack3Data = beginTrack3Data & 0x7FFF;

					s_Logger.debug("Track2 info received.");
				} else if ('c' == sRawData.charAt(i) || 's' == sRawData.charAt(i)) {
					beginInternationalTrack3 = i;
					beginTrack1Data = beginTrack1Data & 0x7FFF;
					beginTrack2Data = beginTrack2Data & 0x7FFF;
					beginTrack3Data = 0x8000;

					s_Logger.debug("Track3 info received.");
				}

				if ((beginTrack1Data & 0x8000) == 0x8000) {
					beginTrack1Data++;
				}
				if ((beginTrack2Data & 0x8000) == 0x8000) {
					beginTrack2Data++;
				}
				if ((beginTrack3Data & 0x8000) == 0x8000) {
					beginTrack3Data++;
				}

			}
		} catch (Exception se) {
			s_Logger.fatal("Could not find beginning of track data");
			throw new JposException(JPOS_E_FAILURE, "Could not find beginnig of track data!", se);
		}

		beginTrack1Data = beginTrack1Data & 0x7FFF;
		beginTrack2Data = beginTrack2Data & 0x7FFF;
		beginTrack3Data = beginTrack3Data & 0x7FFF;

		try {
			if (beginInternationalTrack1 > 0 && sRawData.charAt(beginInternationalTrack1) != '\u00f1') {
				s_Logger.debug("Track1 has data");
				__m_Track1DatabyteArray = new byte[beginTrack1Data];
				__m_Track1DatabyteArray = sRawData.substring(beginInternationalTrack1 + 1,
						beginInternationalTrack1 + beginTrack1Data).getBytes();
			}
			if (beginInternationalTrack2 > 0 && sRawData.charAt(beginInternationalTrack2) != '\u00f2') {
				s_Logger.debug("Track2 has data");
				__m_Track2DatabyteArray = new byte[beginTrack2Data];
				__m_Track2DatabyteArray = sRawData.substring(beginInternationalTrack2 + 1,
						beginInternationalTrack2 + beginTrack2Data).getBytes();
			}
			if (beginInternationalTrack3 > 0 && sRawData.charAt(beginInternationalTrack3) != 's') {
				s_Logger.debug("Track3 has data");
				__m_Track3DatabyteArray = new byte[beginTrack3Data];
				__m_Track3DatabyteArray = sRawData.substring(beginInternationalTrack3 + 1,
						beginInternationalTrack3 + beginTrack3Data).getBytes();
			}
		} catch (Exception se) {
			s_Logger.fatal("Could not make track data", se);
			throw new JposException(JPOS_E_FAILURE, "Could not make track data!", se);
		}

	}

	public boolean isTerminalActivated() {
		return __m_bTerminalActivated;
	}

	public void setTerminalActivated(boolean flag) {
		__m_bTerminalActivated = flag;
	}

	/**
	 * Asks the handler for its last error text and logs it at debug level if enabled, else info,
	 * else fatal; many callers invoke this only for the log entry. If the handler throws, the
	 * returned text is Could not get last error! followed by a line separator and the exception
	 * message.
	 */
	public String getLastError() {

		String lastError;

		try {
			lastError = __m_MessageHandler.getLastError();

			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug(lastError == null ? "getLastError(): " : lastError);
			} else if (s_Logger.isInfoEnabled()) {
				s_Logger.info(lastError == null ? "getLastError(): " : lastError);
			} else if (s_Logger.isTraceEnabled()) {
				s_Logger.trace(lastError == null ? "getLastError(): " : lastError);
			} else {
				s_Logger.fatal(lastError == null ? "getLastError(): " : lastError);
			}

		} catch (Exception e) {
			lastError = "Could not get last error!" + System.getProperty("line.separator");
			lastError += e.getMessage();

			s_Logger.warn(String.format("Could not get last error. %s", e.getMessage()));
		}

		return lastError;
	}

	public JposEntry getJposEntry() {
		return __m_JposEntry;
	}

	public MessageHandler getMessageHandler() {
		return __m_MessageHandler;
	}

	// jpos.xml property name and the matching terminal variable prefix
	private static final String[][] toneProps = { { "tone1Timer", "TONE1TIMER=" },
			{ "tone2Timer", "TONE2TIMER=" },
			{ "tone1Frequency", "TONE1FREQUENCY=" },
			{ "tone2Frequency", "TONE2FREQUENCY=" } };

	/**
	 * Joins the configured tone settings as NAME=value lines in table order, skipping absent or
	 * empty ones. tone1Timer 50 and tone2Frequency 800 give TONE1TIMER=50, a newline, then
	 * TONE2FREQUENCY=800; with nothing configured the result is an empty string.
	 */
	public String retrieveToneProperties() throws JposException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < toneProps.length; i++) {
			if (__m_JposEntry.hasPropertyWithName(toneProps[i][0]) == true) {
				String val = (String) __m_JposEntry.getPropertyValue(toneProps[i][0]);
				if (val.length() > 0) {
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(toneProps[i][1] + val);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Nested class to store the direct IO command
	 */

	public class DirectIODataCommand {
		/**
		 * Case labels for the synchronous direct IO methods that return DirectIOData.
		 * ING_DIO_SAVE_FILE and ING_DIO_SETVAR use the same codes, 0x91 and 0xA1, as the int[]
		 * dispatcher's save and set-variable commands.
		 */
		public final static int RAWDATA = 0x00;
		public final static int SECURED_PROMPT = 0x01;
		public final static int SIGNATURE_DECODER = 0x02;
		public final static int CUSTOM_PROMPT = 0x03;
		public final static int ENCRYPTED_PIN = 0x16;

		public final static int ING_DIO_SAVE_FILE = 0x0091;
		public final static int ING_DIO_SETVAR = 0x00A1;

	}
}
