/*
 * Abstract base for JavaPOS device services that talk to a payment terminal through a
 * MessageHandler. The constructor keeps the logical name and registry entry, may load a Log4J XML
 * configuration and copies description strings from the entry. open stores the event callbacks,
 * opens the handler, caches what the terminal reports and reads the mac and ConfigPath entry
 * properties. Property accessors refuse to work on a closed device, testing either __m_bOpen or
 * __m_nState, which are separate fields. updateAppVars sends a payload and checks the reply, and
 * deviceStatusChanged passes status changes to the callbacks on a new thread.
 */
package com.alnolix.jpos.services;

import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.Version;
import com.alnolix.util.IngenicoUtility;

import java.util.Enumeration;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This class serves as the main class for all device classes.
 */
public abstract class BaseJposDeviceService implements BaseService, MessageHandlerClient, JposConst, JposServiceInstance, JposDeviceServiceConst
{
	/**
	 * Registry entry passed to the constructor; open reads the mac and ConfigPath properties from
	 * it again.
	 */
	protected JposEntry             __m_JposEntry;
	protected EventCallbacks        __m_EventCallbacks = null;
	protected String                __m_sLogicalName;
	/**
	 * Link to the terminal; open and most commands dereference it, and this class never assigns
	 * it, so it must be non-null before open is called.
	 */
	protected MessageHandler        __m_MessageHandler;
	protected int                   __m_nTerminalModel;
	protected int                   __m_nAppVersion;
	protected int                   __m_nDeviceServiceVersion;
	protected String                __m_sDeviceServiceDescription;
	protected String                __m_sPhysicalDeviceDescription;
	protected String                __m_sPhysicalDeviceName;
	protected boolean               __m_bAutoDisable;
	protected int                   __m_nCapPowerReporting;
	protected String                __m_sCheckHealthText;
	/**
	 * Open flag read by getOpen, getDeviceEnabled, getAutoDisable, getMaximumX/Y and
	 * getTerminalSerialNumber; other accessors test __m_nState instead.
	 */
	protected boolean               __m_bOpen;
	protected boolean               __m_bClaim;
	protected boolean               __m_bDataEventEnabled;
	protected boolean               __m_bDeviceEnabled;
	protected boolean               __m_bFreezeEvents;
	protected int                   __m_nPowerNotify;
	protected int                   __m_nPowerState;
	/**
	 * JavaPOS state code; it starts as JPOS_S_CLOSED and changes only through setState.
	 */
	protected int                   __m_nState;
	protected String                __m_sTerminalInfo;
	protected int                   __m_nMaximumX;
	protected int                   __m_nMaximumY;
	protected String                __m_nTSN;
	protected int                   __m_nDeviceColumns;
	protected int                   __m_nDeviceRows;
	protected String                __m_sScreenModeList;
	protected Thread                __m_IOThread;
	protected Thread				__m_QueueThread;
	protected int	__m_nDirectIOCount;
	protected boolean	__m_bMacEnabled;
	protected boolean	__m_bOnGuardEnabled;
	protected boolean	__m_bCodeSignEnabled;
	protected boolean	__m_bCodeMacEnabled;
	/**
	 * Form path from the ConfigPath property; it stays empty when the property is absent and the
	 * app version allows that.
	 */
	protected String			__m_sFormPath;

    private static Logger s_Logger = Logger.getLogger(com.alnolix.jpos.services.BaseJposDeviceService.class);

	/**
	 * Constructor
	 */

	public BaseJposDeviceService(String sLogicalName, JposEntry jeEntry) throws JposException
	{
		__m_sLogicalName = sLogicalName;
		__m_JposEntry = jeEntry;
		__m_bOpen = false;
		__m_nState = JPOS_S_CLOSED;
		// Fixed service version reported by getDeviceServiceVersion, which fails only if this is
		// zero.
		__m_nDeviceServiceVersion = 1007306;
		String sLogConfig = null;

		// Logging is configured from the entry before anything else, and a failure to parse the
		// file aborts construction.
		if (jeEntry.hasPropertyWithName("ConfigLog"))  {
			sLogConfig = (String) jeEntry.getPropertyValue("ConfigLog");
			try {
				DOMConfigurator.configure(sLogConfig);
			} catch (Exception e) {
				throw new JposException(JPOS_E_FAILURE, "Could not set up Log4J Configuration", e);
			}
		}

		if (__m_JposEntry == null) {
			s_Logger.fatal("JposEntry is null.  Possible corruption of XML config file.");
			throw new JposException(JPOS_E_FAILURE,"JposEntry is NULL.");
		}

		// Physical name and physical description both come from the productName property, so a
		// missing property leaves them null and their getters then throw.
		__m_sDeviceServiceDescription = (String)__m_JposEntry.getPropertyValue("productDescription");
		__m_sPhysicalDeviceName = (String) __m_JposEntry.getPropertyValue("productName");
		__m_sPhysicalDeviceDescription = (String) __m_JposEntry.getPropertyValue("productName");
	}

	/**
	 * Synchronized so that two concurrent opens cannot both pass the already-open check.
	 */
	public synchronized void open(String sLogicalName, EventCallbacks ccecCallbacks) throws JposException
	{
		if (getOpen() == true) {
			s_Logger.warn("Device already open");
			throw new JposException(JPOS_E_ILLEGAL, "Device already open");
		}

		// Callbacks are stored before the handler is opened, so they stay set even if opening the
		// handler fails.
		__m_EventCallbacks = ccecCallbacks;

		try {

			// The handler must be open before the queries that follow; each result is cached for
			// later version and feature checks.
			__m_MessageHandler.open();
			__m_sTerminalInfo = __m_MessageHandler.getDeviceInfo();
			__m_nTerminalModel = __m_MessageHandler.getTerminalModel();
			__m_nAppVersion = __m_MessageHandler.getAppVer();
			__m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();
			__m_bCodeMacEnabled = __m_MessageHandler.codeMacEnabled();
			__m_bCodeSignEnabled = __m_MessageHandler.codeSignEnabled();
						
		} catch(JposException e) {
			s_Logger.fatal("Could not open terminalModel",e);
			throw e;
		}catch (Exception e) {
			s_Logger.fatal("Caught unhandled Exception at open",e);
			throw new JposException(JPOS_E_FAILURE,"Unhandled Exception at open!",e);
		}

		// The value is cast to Boolean, and the flag is only ever set to true here and never
		// cleared.
		if (__m_JposEntry.hasPropertyWithName("mac"))
			if((Boolean) __m_JposEntry.getPropertyValue("mac") == true)
				__m_bMacEnabled = true;
		
		__m_sFormPath = "";
		
		if (__m_JposEntry.hasPropertyWithName("ConfigPath")) {
			__m_sFormPath = (String) __m_JposEntry.getPropertyValue("ConfigPath");
		} else {
			
			// A missing ConfigPath is fatal only when the app version is below 0x11a; otherwise it
			// is just logged.
			if(__m_nAppVersion < 0x11a) {
				s_Logger.fatal("ConfigPath property does not exist!");
				throw new JposException(JPOS_E_FAILURE, "ConfigPath property does not exist!");
			} else
				s_Logger.warn("ConfigPath property does not exist");
		}
		
		__m_bOnGuardEnabled = __m_MessageHandler.onGuardEnabled();
			
		if(s_Logger.isInfoEnabled()) {
		
			s_Logger.info(Version.getVersionString());
			s_Logger.info("UIA version: " + __m_nAppVersion); 
			s_Logger.info (__m_sTerminalInfo == null ? "Terminal info is null":__m_sTerminalInfo);
			s_Logger.info ("Ingenico: "+ __m_nTerminalModel);
			s_Logger.info(__m_bCodeMacEnabled?"Code Mac On.":"Code Mac Off");
			s_Logger.info(__m_bCodeSignEnabled?"Code Sign On.":"Code Sign Off");
			s_Logger.info(__m_bOnGuardEnabled?"OnGuard enabled":"OnGuard disabled");
			
			// Dumps every entry property as one "key = ...; value = ..." line each, built only
			// when info logging is on.
			StringBuffer sb = new StringBuffer();
	        sb.append('\n');

	        Enumeration enumKeys = __m_JposEntry.getPropertyNames();
	        Object objKey = null;
	        Object objValue = null;

	        while ( enumKeys.hasMoreElements() )
	        {
	            objKey = enumKeys.nextElement();

	            objValue = __m_JposEntry.getPropertyValue((String)objKey);

	            sb.append("key = ");
	            sb.append(objKey);
	            sb.append("; value = ");
	            sb.append(objValue);
	            sb.append(" \n");
	        }
	        s_Logger.info(sb.toString());
			
		}
	}

	protected boolean getOpen() throws JposException
	{
		return __m_bOpen;
	}

	protected void setClaimedStatus(boolean bClaim)
	{
		__m_bClaim = bClaim;
	}

	/**
	 * Reads the claim flag set by setClaimedStatus and throws JPOS_E_CLOSED while the state is
	 * JPOS_S_CLOSED.
	 */
	public boolean getClaimed() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bClaim;
	}

	protected void setDeviceEnabledStatus(boolean bEnabled)
	{
		__m_bDeviceEnabled = bEnabled;
	}

	public boolean getDeviceEnabled() throws JposException
	{
		if (getOpen() == false) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bDeviceEnabled;
	}

	public boolean getDataEventEnabled() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bDataEventEnabled;
	}

	public void setDataEventEnabled(boolean bDataEventEnabled)  throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if (bDataEventEnabled) {
			s_Logger.info("DataEventEnabled set to true");
		} else {
			s_Logger.info("DataEventEnabled set to false");
		}

		__m_bDataEventEnabled = bDataEventEnabled;
	}

	public boolean getAutoDisable() throws JposException
	{
		if (__m_bOpen == false) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		return __m_bAutoDisable;
	}

	public void setAutoDisable(boolean bAutoDisable) throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		__m_bAutoDisable = bAutoDisable;
	}

	/**
	 * The description and name getters throw JPOS_E_FAILURE instead of returning null when the
	 * entry lacked the property.
	 */
	public String getDeviceServiceDescription() throws JposException
	{
		if (__m_sDeviceServiceDescription != null) {
			return __m_sDeviceServiceDescription;
		} else {
			throw new JposException(JPOS_E_FAILURE, "Service Description not available");
		}
	}

	public int getDeviceServiceVersion() throws JposException
	{
		if (__m_nDeviceServiceVersion != 0) {
			return __m_nDeviceServiceVersion;
		} else {
			throw new JposException(JPOS_E_FAILURE, "Device service version not available");
		}
	}

	public String getPhysicalDeviceDescription() throws JposException
	{
		if (__m_sPhysicalDeviceDescription != null) {
			return __m_sPhysicalDeviceDescription;
		} else {
			throw new JposException(JPOS_E_FAILURE, "Physical Description not available");
		}
	}

	public String getPhysicalDeviceName() throws JposException
	{
		if (__m_sPhysicalDeviceName != null) {
			return __m_sPhysicalDeviceName;
		} else {
			throw new JposException(JPOS_E_FAILURE, "Physical terminalModel name not available");
		}
	}

	public int getCapPowerReporting() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		return __m_nCapPowerReporting;
	}

	public int getPowerNotify() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		return __m_nPowerNotify;
	}

	public void setPowerNotify(int PowerNotify) throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		// The requested value is stored without range checks, but only when power reporting is not
		// JPOS_PR_NONE.
		if (__m_nCapPowerReporting == JPOS_PR_NONE) {
			throw new JposException(JPOS_E_ILLEGAL, "Device does not support power reporting.");
		} else {
			__m_nPowerNotify = PowerNotify;
		}
	}

	public int getPowerState() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		return __m_nPowerState;
	}

	public int getMaximumX() throws JposException
	{
		if (getOpen() == false) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nMaximumX;
	}

	public int getMaximumY() throws JposException
	{
		if (getOpen() == false) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nMaximumY;
	}

	public String getTerminalSerialNumber() throws JposException
	{
		if (!__m_bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_nTSN;
	}

	/**
	 * Has no closed check, so it also works on a closed device.
	 */
	public int getState()  throws JposException
	{
		return __m_nState;
	}

	protected int getIState()
	{
		return __m_nState;
	}

	public void setState(int i)
	{
	    __m_nState = i;
	}

	public boolean getFreezeEvents() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_bFreezeEvents;
	}

	public synchronized void setFreezeEvents(boolean bFreezeEvents) throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		__m_bFreezeEvents = bFreezeEvents;
	}

	public String getCheckHealthText() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		return __m_sCheckHealthText;
	}

	/**
	 * Calls made while closed are ignored, with no exception.
	 */
	public void vSetHealthText(String sText)
	{
		if (__m_nState != JPOS_S_CLOSED)
			__m_sCheckHealthText = sText;
	}

	public String getLogicalName()
	{
		return __m_sLogicalName;
	}

	/**
	 * Delegates to the handler after the closed check and returns its status code unchanged.
	 */
	public int online() throws JposException
	{
		if (__m_nState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}

		return __m_MessageHandler.online();
	}

	public void deleteInstance() throws JposException
	{
		// do nothing
	}

	protected void setDeviceFont(byte nFont) throws JposException
	{
		__m_MessageHandler.setDefaultFont(nFont);

	}

	/**
	 * The checks run in this order: non-empty payload, app version at least 0x11a, device enabled.
	 * The first one that fails decides the exception.
	 */
	public void updateAppVars(String sPayload) throws JposException{
		
		if(sPayload == null || sPayload.equalsIgnoreCase(""))
			{
			s_Logger.fatal("Invalid parameters");
			throw new JposException(JPOS_E_ILLEGAL, "Invalid DATA");
		}
		
		if(__m_nAppVersion < 0x11a)
					{
			s_Logger.warn("UIA (UPOS Interface App) must be version 2.82 or higher");
			throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
		}
		
		if (getDeviceEnabled() == false)
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		
		int bError = 0;
		
		// Uses the platform default charset to turn the text into bytes.
		byte[] payload = sPayload.getBytes();
		byte[] tmp = null;

		try{
			// Payloads up to 250 bytes go out in one message and longer ones go through
			// sendLongMsg; for example, 250 bytes use sendRcvMsg and 251 use sendLongMsg.
			if(payload.length <= 250)
				tmp = __m_MessageHandler.sendRcvMsg((byte)0xa1, payload, payload.length);
			else
				tmp = __m_MessageHandler.sendLongMsg((byte)0xa1, payload, payload.length);
			
			// The last reply byte must equal the CRC computed over all bytes before it, and a
			// mismatch fails without asking the device for its last error.
			if(IngenicoUtility.calcCRC(tmp, tmp.length-1) != tmp[tmp.length-1])
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");

			// A non-zero byte at index 3 is the device's error status; the message quotes byte 2,
			// and bError marks this case for the catch block.
			if(tmp[3] != 0){
				bError = 1;
				s_Logger.fatal("Error status from device.  JposException thrown");
						throw new JposException(JPOS_E_FAILURE, "[" + tmp[2] + "] Could not set variable.");
			}
		} catch(JposException e) {
			s_Logger.fatal("Could not set variable",e);
			
			// The last error is fetched only when the device reported an error status, and a
			// failure to fetch it is logged and swallowed so the original exception still
			// surfaces.
			if(bError == 1){
				s_Logger.fatal("Getting last error from device:");
			
				try{
					String errorInfo = __m_MessageHandler.getLastError();
					s_Logger.fatal(errorInfo == null ? "Could not get last error from device":errorInfo);
				}catch(Exception e2) {
					s_Logger.fatal("Could not get last error");
				}
			}
			throw e;
		}
	}
	
	/**
	 * Uses __m_EventCallbacks, so it must run only after open has stored them.
	 */
	public void deviceStatusChanged(final int status)
	{
		s_Logger.warn("Firing StatusUpdateEvent " + __m_sLogicalName);
		s_Logger.warn("Source: " + __m_EventCallbacks.getEventSource());

		// The final status is captured so the event can be fired on another thread without
		// blocking the caller.
		Runnable run = new Runnable(){
			public void run(){
				__m_EventCallbacks.fireStatusUpdateEvent
				(new StatusUpdateEvent(__m_EventCallbacks.getEventSource(),status));
			}
		};

		// Each call starts its own thread, so events from calls close together may reach listeners
		// out of order.
		Thread t = new Thread(run, "StatusUpdateThread");

		t.start();

		if(s_Logger.isDebugEnabled())
			s_Logger.debug("Thread count: " + Thread.activeCount());
	
	}
}
