/*
 * Connects a JavaPOS device service to a terminal over RS232, a USB HID stream or Ethernet, and
 * frames, sends and receives its packets. The constructor reads the JposEntry: it sets up Log4j,
 * takes the timeout and a terminal model code, then initParameters picks the bus and either builds
 * or reuses a stream through CommManager, or gets an Ethernet connection from NetManager. open()
 * then runs the optional download and external-process steps, a turnaround ping, openDevice and
 * configureDevice, and closes the port if any of the last three fails. sendRcvMsg and sendLongMsg
 * build length-prefixed, CRC-terminated packets for sendMyMsg, which routes them by connection
 * type and maps I/O failures to JavaPOS error codes. Streams report status back through
 * deviceStatusChanged, and the static getLastError queries any MessageHandler and stores the
 * parsed error on it.
 */
package com.alnolix.jpos;

import com.alnolix.comm.CommException;
import com.alnolix.comm.CommParameters;
import com.alnolix.comm.DeviceStream;
import com.alnolix.comm.DeviceStreamIfc;
import com.alnolix.comm.EthernetConnect;
import com.alnolix.comm.NetManager;
import com.alnolix.comm.Rs232Connect_Default;
import com.alnolix.comm.Rs232Connect_Et1k;
import com.alnolix.comm.Rs232Connect_I6k;
import com.alnolix.comm.Rs232Connect_Ibm4690;
import com.alnolix.comm.Rs232Connect_IbmLinux;
import com.alnolix.comm.Rs232Connect_Legacy;
import com.alnolix.comm.USBHIDDeviceStream;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.comm.CommPortIdentifier;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public abstract class MessageHandler_Base implements MessageHandler, MessageHandlerConst, UIAConst, JposConst,
		JposDeviceServiceConst, DeviceStatusListener {
    protected MessageHandlerClient __m_oClient; // Messagehandler occurence
    
    protected String m_sSoftwareInfo; 			// Software information string
    
    protected int __m_nAppVersion; 				// Application version number
    protected int __m_nBuildNumber; 				// Application build number
    protected SortedMap<String,String> __m_oSoftwareInfoMap = null;  // TAG:VALUE pairs of the device information
    
    /**
     * Stream used for both RS232 and USB/HID. It may be an instance registered in CommManager
     * under the port name and shared with other handlers opened on the same port, so calls such as
     * setTimeOut or closeConnection act on that shared object.
     */
    private DeviceStreamIfc m_SerialConnection;
    /**
     * Built by initSerialParameters. requestRNIService reads its port name as the CommManager
     * registry key, so it must exist before a stream is requested.
     */
    private CommParameters m_SerialParameters; // Serial parameters
    protected JposEntry __m_JposEntry; // JposEntry object
    /**
     * Null until initEthernetParameters runs and null again after close(). sendMyMsg replaces it
     * whenever NetManager hands back a different instance.
     */
    protected EthernetConnect m_EthernetConnection; // Ethernet connection
    
    private int m_nConnectionType; // 0 = Serial; 1 = USB HID; 2 = Ethernet
    private int m_nPortNumber;
    private String m_sIPAddress;
    /**
     * Current timeout. It starts at 8000, timeOut2 overrides it, and setTimeOut/resetTimeOut
     * change it. It is passed to CommParameters, pushed to the active stream and applied to an
     * Ethernet connection that gets reconnected in sendMyMsg.
     */
    private int m_nTimeout;
    private int m_nSaveTimeOut; // reset it to this value
    /**
     * Only the HID bus sets this, through useCodeMindersDriver in the constructor. When it is
     * true, requestRNIService builds a USBHIDDeviceStream instead of a DeviceStream.
     */
    private boolean m_usecodeminders = false;
    
    static private Logger s_Logger = Logger.getLogger(MessageHandler_Base.class);
    
    /**
     * Static, so it is shared by every handler in the JVM. Once it is true, later opens with
     * edownload neither start another server nor trigger another download until killEftServer
     * clears it.
     */
    private static boolean eftServerRunning = false;						// state of triggering eft sever  
    private static Process eftServerProcess;									// eft server handle
    private static Process sendProcess;												// eft client handle

    //Terminal Model
	protected int __m_nTerminalModel = 0;		//what terminal model
    protected int __m_nTerminalVendorID = 0x0B00;
    protected int __m_nTerminalProductID = 0x0000;
	
	//Security Settings
	protected boolean __m_bOnGuardEnabled = false;		//status of OnGuard     
	protected boolean __m_bMacEnabled = false;			//status of Code MAC
	protected boolean __m_bCodeSignEnabled = false;		//status of Code Signing
	
    // Return values from using GetLastError
	private byte __m_bGetLastError[] = null;
	private String __m_sGetLastError = "";
	private String __m_sGetLastErrorCode = "";
	private String __m_sGetLastErrorDescription = "";
	
	/*
	 * Allow client to turn on/off ping test
	 */
	protected boolean __m_bEnablePing = true;

	// Cached list of the system ports
	ArrayList<CommPortIdentifier> __m_oAvailablesPorts = new ArrayList<CommPortIdentifier>();

	/*
	 * Creates a new instance of MessageHandler
	 */
	public MessageHandler_Base(MessageHandlerClient oClient,
			JposEntry oJposEntry) throws JposException {
		// Initialize all variables
		__m_oClient = oClient;
		__m_JposEntry = oJposEntry;
		
		// Defaults that hold until the configuration overrides them. Ethernet needs both port and
		// ipaddress properties, so it never runs on these defaults.
		m_nPortNumber = 0; //Default
		m_sIPAddress = null; //No Defaults
		__m_nAppVersion = 0;	//init version unknown
		__m_nBuildNumber = 0;
		
		m_nConnectionType = 0; //RS232 if not set on Config
		m_nTimeout = 8000;
        // The saved timeout is copied here, before timeOut2 is read below, so it keeps 8000 even
        // when the configuration sets a different timeout.
        m_nSaveTimeOut = m_nTimeout;
        
        //enable ping by default
        __m_bEnablePing = true;
        
		//***********************************
        //set up Log4j for JPOS
        //this should be done first so all messages will be logged.
        //****************************************
		if (oJposEntry.hasPropertyWithName("configlog")) {
			// The configlog value is a path handed to the Log4j DOM (XML) configurator. A failure
			// to load it aborts construction with JPOS_E_FAILURE.
			String logFile=(String) oJposEntry.getPropertyValue("configlog");
			try {
				DOMConfigurator.configure(logFile);
			}  catch (Exception e) {
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not set up Log4J Configuration", e);
			}
		}
		//************************
		// End Logging setup
		//***********************
		
		//***********************
		//Begin Property Handling
		//***********************
        if (__m_JposEntry.hasPropertyWithName("timeOut2")) {
            // timeOut2 must be stored as an Integer in the entry, because the cast would fail on
            // any other type.
            m_nTimeout = ((Integer) __m_JposEntry.getPropertyValue("timeOut2")).intValue();
        }

        // Set terminal model from the product name
        String sProductName =(String)__m_JposEntry.getPropertyValue("productName");

        // Each test looks for the substring anywhere in productName, and the first match in this
        // order sets the numeric model code. For example, a name containing "iPP320" gives 1320. A
        // name matching none of them leaves the model at 0.
        if(sProductName.lastIndexOf("iSC350") != -1){
        	__m_nTerminalModel=350;
        }else if(sProductName.lastIndexOf("iSC250") != -1){
        	__m_nTerminalModel=250;
        }else if(sProductName.lastIndexOf("iSC220") != -1){
        	__m_nTerminalModel=220;
        }else if(sProductName.lastIndexOf("iSC480") != -1){
        	__m_nTerminalModel=480;
        }else if(sProductName.lastIndexOf("iPP350") != -1){
        	__m_nTerminalModel=1350;
        }else if(sProductName.lastIndexOf("iPP320") != -1){
        	__m_nTerminalModel=1320;
        }else if(sProductName.lastIndexOf("eN-Touch 1000") != -1){
        	__m_nTerminalModel=1000;
        }else if(sProductName.lastIndexOf("Ingenico 6550") != -1){
        	__m_nTerminalModel=6550;
        }else if(sProductName.lastIndexOf("Ingenico 6770") != -1){
        	__m_nTerminalModel=6770;
        }else if(sProductName.lastIndexOf("Ingenico 6780") != -1){
        	__m_nTerminalModel=6780;
        }else if(sProductName.lastIndexOf("Ingenico 6580") != -1){
        	__m_nTerminalModel=6580;
        }else if(sProductName.lastIndexOf("Ingenico 6510") != -1){
        	__m_nTerminalModel=6510;
        }else if(sProductName.lastIndexOf("Ingenico 3070") != -1){
        	__m_nTerminalModel=3070;
        }else{
        	__m_nTerminalModel=0;
        }        

        // Reset here so that only the HID branch below can turn the alternate USB stream on.
        m_usecodeminders = false;

        //use DeviceBus property to determine connection type and initilize settings
		String sDeviceType = "";
		if (__m_JposEntry.hasPropertyWithName("deviceBus")) {
			String sDeviceBus = (String) __m_JposEntry
					.getPropertyValue("deviceBus");
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("deviceBus property has a value: " + sDeviceBus);
			}
			//getCodeMinders USB Driver parameters if needed
			if (sDeviceBus.equalsIgnoreCase("HID")) {
				// Decided before initParameters because requestRNIService reads this flag when it
				// builds the stream. A deviceBus of "USB" skips this call, so it always gets a
				// DeviceStream.
				m_usecodeminders = useCodeMindersDriver();
			}
			initParameters(sDeviceBus);
		} else {
			// Without deviceBus the connection type stays 0 and no stream is created. Any later
			// sendMyMsg then finds m_SerialConnection null and reports "No Port Available" with
			// JPOS_E_NOHARDWARE.
			s_Logger.warn("Property 'deviceBus' does not exist in configuration file");
		}

		s_Logger.debug("Constructor MessageHandler_Base");
	}
	
	
	/**
	 * After properly being configured, open can be called. This performs a turnaround test (ping),
	 * then the device specific open and configuration. On failure the port is closed
	 * and an exception is thrown.
	 * 
	 * @exception JposException.
	 */
	public synchronized void open() throws JposException {
		// Cleared on every open, so getDeviceInfo returns an empty string until something fills it
		// in again.
		m_sSoftwareInfo = "";
		// Re-enabled on each open, which undoes any earlier pausePing.
		__m_bEnablePing = true;

		if (m_nConnectionType == 1){
            if (s_Logger.isDebugEnabled()) {
            	s_Logger.debug("Done opening USB");
            }
		}
     		
		/*
		 * Check if download property exists.  If so, do a download of a new configuration.
		 */
		if (__m_JposEntry.hasPropertyWithName("download")) {
			// The download property must be a Boolean. The stream is put into surrender for the
			// length of download() and released afterwards. The null checks let an Ethernet
			// handler, which has no stream, take this path.
			if (((Boolean)__m_JposEntry.getPropertyValue("download")).booleanValue()) {
				if (m_SerialConnection != null) {
					m_SerialConnection.setSurrender(true);
			    }	
				download();
				if (m_SerialConnection != null) {
					m_SerialConnection.setSurrender(false);
			    }
		    }
		}
		
		/*
		 * Start the eft server and trigger the eft download if configured.
		 */
		if (__m_JposEntry.hasPropertyWithName("edownload")) {
			if (((Boolean)__m_JposEntry.getPropertyValue("edownload")).booleanValue()) {
				if (__m_JposEntry.hasPropertyWithName("eserver")) {
					// Because the flag is static, only the first handler in the JVM to open with
					// edownload and eserver starts the server and triggers the download.
					if(eftServerRunning == false){
						startEftServer((String)__m_JposEntry.getPropertyValue("eserver"));
						/** Give the process time to start */
						try {
							// Fixed ten-second wait so that the server process can come up before
							// the trigger command is run.
							Thread.sleep(10000);
						} catch (InterruptedException x) {
							s_Logger.warn ("Eft server sleep interrupted", x);
						}
						// The etrigger command runs only if startEftServer reported a successful
						// launch, because startEftDownload checks the same static flag.
						startEftDownload((String)__m_JposEntry.getPropertyValue("etrigger"));
					}
				}
			}
		}
		
		/*
		 * Release the surrender of the port if configured so.
		 */
		if (__m_JposEntry.hasPropertyWithName("surrenderPort")){
			// surrenderPort set to false releases the stream's surrender. True, or no stream at
			// all, leaves the surrender as it is.
			if(m_SerialConnection != null && !((Boolean)__m_JposEntry.getPropertyValue("surrenderPort")).booleanValue()){
				m_SerialConnection.setSurrender(false);
			}
		}
		
		try { 
	        //This is the turn around test to see if we are actually connected
            s_Logger.debug("Sending a message turnaround test 0x71");
            // The turnaround test must succeed before openDevice is tried. Any JposException from
            // it closes the port and ends open().
            pingPort();
        } catch (JposException e) {
        	s_Logger.fatal( "Caught Exception message turnaround test 0x71", e);
        	
            //Attempt to close the port so that it is not locked
            try {
            	s_Logger.debug("Attempt to close the Port");
            	close();
            } catch (Exception ce) {
            	s_Logger.debug("Closing the Port failed. " + ce.getMessage());
            }
            
            // Only these two exact messages, compared without regard to case, become
            // JPOS_E_OFFLINE with the original text. Every other failure becomes JPOS_E_FAILURE,
            // with the original message appended straight after the step's own text.
            if (e.getMessage().equalsIgnoreCase("Could not receive message from device") 
            		|| e.getMessage().equalsIgnoreCase("Could not write message to port") ) {
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
            } else {
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send a message turnaround test 0x71" + e.getMessage(), e);
            }
        }
        try { 
            s_Logger.debug("Calling openDevice");
            // Runs only after the ping succeeds, and configureDevice runs only after this
            // succeeds. Each step closes the port on failure and maps its error with the same
            // two-message OFFLINE rule.
            openDevice();
        }  catch (JposException je) {
            
        	s_Logger.fatal("Caught JposException at openDevice" + je);
            
        	//Attempt to close the port so that it is not locked
            try {
            	s_Logger.debug("Attempt to close the Port");
            	close();
            } catch (Exception e) {
            	s_Logger.debug("Closing the Port failed. " + e.getMessage());
            }

            if (je.getMessage().equalsIgnoreCase("Could not receive message from device") 
                    					|| je.getMessage().equalsIgnoreCase("Could not write message to port") ) {
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, je.getMessage(), je);
			} else {
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not open device." + je.getMessage(), je);
			}
        }
        try { 
            s_Logger.debug("Calling configureDevice");
            configureDevice();
        }  catch(JposException je) {
            
            s_Logger.fatal("Caught JposException at configure device", je);
            
        	//Attempt to close the port so that it is not locked
            try {
            	s_Logger.debug("Attempt to close the Port");
            	close();
            } catch (Exception e) {
            	s_Logger.debug("Closing the Port failed. " + e.getMessage());
            }            

            if (je.getMessage().equalsIgnoreCase("Could not receive message from device") 
                    				|| je.getMessage().equalsIgnoreCase("Could not write message to port")) {
				IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, je.getMessage(), je);
			} else {
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not configure device" + je.getMessage(), je);
			}
        }
	} // end open

	/**
	 * Returns the system ports, collecting them on first use.
	 * @return list of the available system ports
	 */
	public synchronized ArrayList<CommPortIdentifier> getAvailablesPort() {
		// Scans the javax.comm port identifiers only while the cache is empty. On a system with no
		// ports every call scans again, and a call after resetAvailablesPortList repopulates the
		// list.
		if (__m_oAvailablesPorts.size()<1) {
			Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements()) {
				CommPortIdentifier cp = (CommPortIdentifier) ports.nextElement();
				if (cp != null) {
					String name = cp.getName();
					s_Logger.debug("Available system port: " + name);
					__m_oAvailablesPorts.add(cp);
				}
			}
		}
		// The cached list itself is returned, so a caller that changes it changes the cache.
		return __m_oAvailablesPorts;
	}

	/**
	 * 校验产品ID
	 * @throws JposException
	 */
	public synchronized void validateVendorIDProductID() throws JposException {
		// Fails while the product ID still holds its initial 0. Nothing in this class assigns it,
		// so it must be set elsewhere before this check can pass.
		IngenicoUtility.throwIfCondition(((__m_nTerminalProductID == 0)), JPOS_E_FAILURE, "Product ID : " + __m_nTerminalProductID
				+ " does not match terminal model: " + __m_nTerminalModel);
		
		// Calls getSerialPort on whichever concrete stream class matches. An Ethernet handler, or
		// a stream of any other class, matches nothing and returns without a call.
		if (m_SerialConnection instanceof DeviceStream) {
            ((DeviceStream)m_SerialConnection).getSerialPort();
        } else if (m_SerialConnection instanceof Rs232Connect_Default) {
            ((Rs232Connect_Default)m_SerialConnection).getSerialPort();
        } else if (m_SerialConnection instanceof Rs232Connect_Et1k) {
            ((Rs232Connect_Et1k)m_SerialConnection).getSerialPort();
        } else if (m_SerialConnection instanceof Rs232Connect_I6k) {
            ((Rs232Connect_I6k)m_SerialConnection).getSerialPort();
        } else if (m_SerialConnection instanceof Rs232Connect_Ibm4690) {
            ((Rs232Connect_Ibm4690)m_SerialConnection).getSerialPort();
        } else if (m_SerialConnection instanceof Rs232Connect_IbmLinux) {
            ((Rs232Connect_IbmLinux)m_SerialConnection).getSerialPort();
        } else if (m_SerialConnection instanceof Rs232Connect_Legacy) {
            ((Rs232Connect_Legacy)m_SerialConnection).getSerialPort();
        }
	}

	
	///////////////////////////////////////////////////////////////////////////
	/**
	 * reset AvailablesPort List
	 */
	public synchronized void resetAvailablesPortList() {
		// After this, the next getAvailablesPort call scans the system ports again.
		__m_oAvailablesPorts.clear();
	}
	
	/**
	 * @return the software information string
     */
	public synchronized String getDeviceInfo () throws JposException{
		return m_sSoftwareInfo;
	}

	/**
	 * @return the m_nConnectionType
	 */
	public synchronized int getConnectionType() throws JposException{
		return m_nConnectionType;
	}

	/**
	 * @return the device information map, created on first use
	 */
	public synchronized SortedMap<String,String> getDeviceInfoMap() {
		// Created lazily as a TreeMap, so iteration follows the natural order of the tag strings.
		if (__m_oSoftwareInfoMap == null) {
			__m_oSoftwareInfoMap = new TreeMap<String,String>();
		}
		return __m_oSoftwareInfoMap;
	}
	
	/**
	 * @获取超时时间
	 * @return timeout value
	 */
	public synchronized int getTimeOut () {
		int timeout = 0;
		// Serial and USB report the stream's current timeout, or m_nTimeout when there is no
		// stream. Ethernet always reports 8000, not m_nTimeout.
		switch (m_nConnectionType) {
	        // RS232 and USB connections
		    case 0:
		    case 1:
		    	timeout = m_SerialConnection != null ? m_SerialConnection.getTimeOut() : m_nTimeout;
		    	break;
	        default:
		    	timeout = 8000;
		}
		return timeout;

	}

	/**
	 * @return AppVersion
	 */
	public synchronized int getAppVer() {
		return __m_nAppVersion;
	}


	/**
	 * @return BuildNumber
	 */
	public synchronized int getBuildNumber() {

		return __m_nBuildNumber;
	}
	
	/*
	 * Simulates a terminal model
	 */
	public synchronized boolean getMockUpModel() {
		return false;
	}
	
	/*
	 * Returns the maximum packetlength
	 */
	public synchronized int getMaxPacketLength() {
		return 10240;
	}
		
	/*
	 * Initialize the connection for the given device bus (RS232, HID, USB or Ethernet)
	 */
	private synchronized void initParameters(String sDeviceBus) throws JposException {
        
        // Bus names are compared without regard to case. m_nConnectionType is set before
        // initSerialParameters in each branch because that method chooses its path from it.
        if (sDeviceBus.equalsIgnoreCase("RS232")) {
        	if (s_Logger.isDebugEnabled()) 
	 			 s_Logger.debug( String.format("Connection type: %s" ,sDeviceBus.toUpperCase() + " - Default"));
        	m_nConnectionType = 0;
        	initSerialParameters();
        	// Request serial connection
			requestRNIService("SerialPort");

        	//register device status
        	m_SerialConnection.addDeviceStatusListener(this);
        
        	// set registered client for qualifying events
        	m_SerialConnection.setClient(__m_oClient);
        	
		} else if (sDeviceBus.equalsIgnoreCase("HID")) {
        	if (s_Logger.isDebugEnabled())
        		s_Logger.debug( String.format( "Connection type: %s" ,sDeviceBus.toUpperCase()));
        	// HID and USB both use connection type 1 and request "usbhid". They differ only in
        	// that the constructor ran useCodeMindersDriver for HID.
        	m_nConnectionType = 1;
        	initSerialParameters();
        	// Request serial connection
			requestRNIService("usbhid");

        	//register device status
        	m_SerialConnection.addDeviceStatusListener(this);
        
        	// set registered client for qualifying events
        	m_SerialConnection.setClient(__m_oClient);
        	
		} else if (sDeviceBus.equalsIgnoreCase("USB")) {
        	if (s_Logger.isDebugEnabled())
        		s_Logger.debug( String.format( "Connection type: %s" ,sDeviceBus.toUpperCase()));
        	m_nConnectionType = 1;
        	initSerialParameters();
        	// Request serial connection
			requestRNIService("usbhid");

        	//register device status
        	m_SerialConnection.addDeviceStatusListener(this);
        
        	// set registered client for qualifying events
        	m_SerialConnection.setClient(__m_oClient);
        	
		} else if (sDeviceBus.equalsIgnoreCase("Ethernet")) {
        	if (s_Logger.isDebugEnabled())
        		s_Logger.debug( String.format( "Connection type: %s" ,sDeviceBus.toUpperCase()));
        	// Ethernet skips serial parameters entirely. Its listener and client are registered on
        	// the NetManager connection made by initEthernetParameters.
        	m_nConnectionType = 2;
        	initEthernetParameters();
        	//register device status
        	m_EthernetConnection.addDeviceStatusListener(this);
        	// set registered client for qualifying events
        	m_EthernetConnection.setClient(__m_oClient);
	    } else {
			s_Logger.fatal( "Connection type not specified: deviceBus property has invalid value. " + String.format( "Connection type: %s" ,sDeviceBus.toUpperCase()));
			// Any other deviceBus value fails construction with JPOS_E_FAILURE.
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "deviceBus property has invalid value "+sDeviceBus);
		}
	}	//end initParameters
	

	/*
	 * Initialize serial parameters from the configuration
	 * 
	 * Used properties
	 * 		portName
	 *		baudRate 
	 *  	dataBits
	 *  	stopBits
	 *  	parity
	 */
	private synchronized void initSerialParameters() throws JposException {
        // PORT_NAME stays null unless a serial port is found (RS232) or portName is configured
        // (USB/HID). A null value still reaches CommParameters in the USB case.
        String PORT_NAME = null;
        m_SerialParameters = null;
 
        // Check for the connection being RS232 and proceed
        if (m_nConnectionType == 0) {
            try {
                Enumeration<?>    portList;
                boolean   isPortExists = false;

                // Asks javax.comm for every port it knows. Parallel, USB and other non-serial
                // ports are filtered out inside the loop.
                portList = CommPortIdentifier.getPortIdentifiers();

            	// Correction for ports that may not be sequential e.g. COM1, COM3, COM4, etc
            	while (portList.hasMoreElements()) {
            	    CommPortIdentifier cpi = (CommPortIdentifier) portList.nextElement();
            	    if (cpi.getPortType() != CommPortIdentifier.PORT_SERIAL) continue;
                    // With no portName property the loop runs to the end, so the last serial port
                    // enumerated wins. For example, COM1 then COM3 gives COM3.
                    PORT_NAME = cpi.getName();
            		s_Logger.debug( "Available system port: " + PORT_NAME);
                    if (__m_JposEntry.hasPropertyWithName("portName")) {
                        String sPortNameFromProp = (String) __m_JposEntry.getPropertyValue("portName");
                        if (s_Logger.isDebugEnabled()) {
                        	s_Logger.debug( "Port name specified in config");
                        	s_Logger.debug( sPortNameFromProp);
                        }
            	        // Exact, case-sensitive comparison with the configured name. The loop
            	        // stops at the first match, so PORT_NAME holds the configured port.
            	        if (PORT_NAME.equals(sPortNameFromProp)) {
            	        	s_Logger.debug(  "Found system port described in config file");
            	            isPortExists = true;
                            break;
            	        }
                    } else {
                    	s_Logger.debug ("No port described in config file");
                    }    
            	}
                
                /* Validate the port property */
                if (__m_JposEntry.hasPropertyWithName("portName") && isPortExists == false) {
                    // portName was given, but no enumerated serial port carried that exact name.
                    String portNumber = (String) __m_JposEntry.getPropertyValue("portName");
                    s_Logger.fatal( "No system port available for portName property described in config file.");
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No system port available for portName property described in config file.\n" +
                        "\t: " + "Port does not exist: " + portNumber);
                }

                // Reached only when no serial port was enumerated at all.
                if (PORT_NAME == null) {
                	s_Logger.debug( "Port name is null");
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting port name.  No system port available");
                }

                s_Logger.debug( "Using port: " + PORT_NAME);                
                             
            } catch (Exception e) {
            	// JposException extends Exception, so the failures raised above also land here.
            	// They reach the caller wrapped as "Error collecting port name in
            	// initSerialPort()" with their own text after "Origin msg".
            	s_Logger.fatal( "Caught Exception. Could not get system port.", e);
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting port name in initSerialPort()\n" +
					"Origin msg\t: " + e.getMessage(), e);
            }
            
        } else if (m_nConnectionType == 1) {
            if (__m_JposEntry.hasPropertyWithName("portName")) {
	            try {
		            // For USB/HID the configured name is used as given; it only has to contain the
		            // substring "HID", case-sensitive. A rejection is re-wrapped by the catch
		            // below, as in the RS232 branch.
		            PORT_NAME = (String) __m_JposEntry.getPropertyValue("portName");
		            if (s_Logger.isDebugEnabled())
			         {
			            s_Logger.debug( "Port name specified in config");
			            s_Logger.debug( PORT_NAME);
			         }
		            if (PORT_NAME.lastIndexOf("HID") == -1) {
                    	s_Logger.debug( "Port name is not valid");
        				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No USB HID system port available");
		            }            	
	            } catch (Exception e) {
	            	s_Logger.fatal( "Caught Exception. Could not get system USB HID port.", e);
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error collecting usb hid port name in initSerialPort()\n" +
						"Origin msg\t: " + e.getMessage(), e);
	            }
            } else {
            	// Without portName the USB/HID port name stays null, and that null becomes the
            	// port name in CommParameters and the CommManager key.
            	s_Logger.debug ("No port described in config file");
            }    
        }
 
        try {
	        // The line settings are read as Strings from the entry. m_nTimeout, already overridden
	        // by timeOut2 in the constructor, becomes the stream's starting timeout.
	        m_SerialParameters = new CommParameters(PORT_NAME,
	            (String)__m_JposEntry.getPropertyValue("baudRate"),
	            (String)__m_JposEntry.getPropertyValue("dataBits"),
	            (String)__m_JposEntry.getPropertyValue("stopBits"),
	            (String)__m_JposEntry.getPropertyValue("parity"),
		    	m_nTimeout
	            );
	    } catch (Exception e) {
	    	s_Logger.fatal( "Caught Exception. Could not initialize serial parameters", e);
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Error in initSerialPort()", e);
	    }

		/*
		 * Add the RS232 parameters.
		 */
		CommManager.addRS232Parms(__m_oClient, m_SerialParameters);        
    } //end initSerialParameters()
	
	
	
	/*
	 * Initialize Ethernet parameters from the configuration
	 * 
	 * Used properties
	 *		port=<Numeric>   
	 *		ipaddress=<Named> 
	 */
	private synchronized void initEthernetParameters() throws JposException {
		//check for name or num
		if ((!__m_JposEntry.hasPropertyWithName("port")) || 
				(!__m_JposEntry.hasPropertyWithName("ipaddress"))) {
   	       // Both properties are required. port must be stored as an Integer, ipaddress as a
   	       // String.
   	       s_Logger.fatal( "No port/ipaddress specified in configuration");
   	       IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "No port/ipadm_nPorts specified");
		}
		//check to see if this port is already up and running
		if (m_EthernetConnection==null){
			// Address and port are read only when no connection is held yet. A second call keeps
			// the existing connection and its address.
			m_nPortNumber =   ((Integer)__m_JposEntry.getPropertyValue("port")).intValue();
			m_sIPAddress =   ((String)__m_JposEntry.getPropertyValue("ipaddress")); 
        	// Request Ethernetconnection
			try {
				// NetManager is asked for the connection for this address, port and client. Any
				// failure becomes JPOS_E_FAILURE with an empty message and the cause attached.
				m_EthernetConnection = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
			} catch (Exception je) {
   	       		s_Logger.fatal( "Caught JposException when getting EthernetConnection", je);
   	       		IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "", je);
			}
		}
	}	//end initEthernetParameters


	/**
	 * Gets the registered connection for the port or creates a new one.
	 * @throws JposException
	 */
	private synchronized void requestRNIService(String requestPortType) throws JposException {
        
        // Both port types are checked with JPOS_E_ILLEGAL before any stream is touched.
        if (requestPortType == null) {
        	
        	s_Logger.fatal( "Port type is null");
			IngenicoUtility.throwIfCondition(true, JPOS_E_ILLEGAL, "Malformed RNIService request");
        }

		// Only these two exact, case-sensitive strings are accepted. initParameters passes one of
		// them for each serial bus.
		if (!requestPortType.equals("SerialPort") && !requestPortType.equals("usbhid")) {
        	s_Logger.fatal( "Port type is not SerialPort");
        	IngenicoUtility.throwIfCondition(true, JPOS_E_ILLEGAL, "Port type not supported");
        }
     
    	// Determine which serial connection implementation to be used
        int implType = 0;
    	
        try {
        	DeviceStreamIfc oSerialInterface = null;
         	// This port name keys the shared CommManager registry. For USB/HID without portName it
         	// is null.
         	String portName = m_SerialParameters.getPortName();
        	if (s_Logger.isDebugEnabled()) {
        		s_Logger.debug( "port name: " + portName);
        	}

        	// If a stream is already registered for this port name, it is reused instead of
        	// opening a second one. initParameters then adds this handler as another listener on
        	// the shared stream and sets its client on it.
        	if (CommManager.isRS232ConnectEmpty() == false
        			&& CommManager.getRS232Connect(portName) != null) {
        		// Reuse the connection already registered for this port
				try {
		 			m_SerialConnection = (DeviceStreamIfc) CommManager.getRS232Connect(portName);
	    		} catch (Exception e) {
	    			s_Logger.fatal( "Could not get SerialPort", e );        		
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "", e);
	    		}    
        	} else {
	        	// implType is 0 here, so the switch breaks at once and the generic stream
	        	// construction after it runs.
	        	switch(implType) {
		        	case 0:
						break;
					case 1:
						try {
							s_Logger.debug( "Implementation type: Rs232Connect_Ibm4690");
							oSerialInterface = new Rs232Connect_Ibm4690();
							m_SerialConnection = oSerialInterface;
			    			CommManager.addRS232Connect(portName, oSerialInterface); 
						} catch (Exception e) {
							s_Logger.fatal( "Could not get SerialPort", e );
						}
						return;
					case 2:
						try {
							s_Logger.debug( "Implementation type: Rs232Connect_IbmLinux");
							oSerialInterface = new Rs232Connect_IbmLinux();
							m_SerialConnection = oSerialInterface;
		    				CommManager.addRS232Connect(portName, oSerialInterface); 
						} catch (Exception e) {
							s_Logger.fatal( "Could not get SerialPort", e );
						}
						return;
					case 3:
						try {
							s_Logger.debug( "Implementation type: Rs232Connect_I6k");
							oSerialInterface = new Rs232Connect_I6k();
							m_SerialConnection = oSerialInterface;
		    				CommManager.addRS232Connect(portName, oSerialInterface); 
						} catch (Exception e) {
							s_Logger.fatal( "Could not get SerialPort", e );
						}
						return;
					case 4:
						try {
							s_Logger.debug( "Implementation type: Rs232Connect_Default");
							oSerialInterface = new Rs232Connect_Default();
							m_SerialConnection = oSerialInterface;
		    				CommManager.addRS232Connect(portName, oSerialInterface); 
						} catch (Exception e) {
							s_Logger.fatal( "Could not get SerialPort", e );
						}
						return;
					default:
		    			s_Logger.debug( "Unknown value for impl property. Use default");                	
		    			break;
	            }
        		
	    		try {
		    		s_Logger.debug( "Implementation type: Rs232Connection");
	                
		    		// USB HID connections use the CodeMinders stream when selected
		    		if (m_nConnectionType == 1)
		    		{
		    			if (m_usecodeminders == true) {
		    				// The alternate USB HID stream is used only when useCodeMindersDriver
		    				// chose it. RS232 and the "USB" bus always get a DeviceStream built
		    				// for the requested port type and client.
		    				oSerialInterface = new USBHIDDeviceStream(requestPortType, __m_oClient);
		    			} else {
		    				oSerialInterface = new DeviceStream(requestPortType, __m_oClient);
		    			}
		    		} else {
		    			oSerialInterface = new DeviceStream(requestPortType, __m_oClient);
		    		}
	 
		    		m_SerialConnection = oSerialInterface;
		    		// Registered under the port name, so later handlers on the same port reuse
		    		// this instance instead of opening the device again.
		    		CommManager.addRS232Connect(portName, oSerialInterface); 
	    		} catch (Exception e) {
	    			s_Logger.fatal( "Could not get SerialPort", e );
	    			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not get SerialConnection", e);
	    		}
        	}
        } catch (JposException je) {
			// A JposException passes out unchanged after logging. Anything else is wrapped as
			// JPOS_E_FAILURE "Could not get SerialConnection".
			s_Logger.fatal( "Could not get SerialPort", je) ;
			throw je;
		} catch (Exception e) {
			s_Logger.fatal( "Could not get SerialPort", e) ;
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not get SerialConnection", e);
		}		

	}//end request connection	
	
	
	//*******************************************
	// Ethernet
	//********************************************
	
	public synchronized void pausePing() {
		// Clearing the flag has no lasting effect across an open, because open() sets it back to
		// true.
		__m_bEnablePing = false;
		switch (m_nConnectionType) {
			case 2:
				EthernetConnect oEthernetConnection = null;
				try {
					oEthernetConnection = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
				} catch (Exception e) {
					s_Logger.fatal("Caught Exception while pausePing(). "+e.getMessage(), e);
				}
				break;

			case 0:
			case 1:
				break;
		}
	}
	
	public synchronized void resumePing() {
		// Sets the ping flag back to true, the same value open() gives it.
		__m_bEnablePing = true;
		switch (m_nConnectionType) {
			case 2:
				EthernetConnect oEthernetConnection = null;
				try {
					oEthernetConnection = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
				} catch (Exception e) {
					s_Logger.fatal("Caught Exception while pausePing(). "+e.getMessage(), e);
				}
				break;

			case 0:
			case 1:
				break;
		}
	}	
	
	/**
	 * Sends a packet to the device and returns the response.
	 * @param pMessage packet to send
	 * @param len length of the packet
	 * @return response from the device
	 * @throws JposException
	 */
	public synchronized byte[] sendMyMsg(byte[] pMessage, int len) throws JposException{

		byte[] message = null;
		
		if (pMessage == null) {
			s_Logger.fatal("Message is null");
			// A null packet is rejected before the connection is checked, whatever the connection
			// type.
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Packet can not be null");
		}

		// Connection types 0 and 1, and any value not listed, share the serial path. Only type 2
		// goes over Ethernet.
		switch (m_nConnectionType) {
	        // RS232 and USB connections
	    case 1:
		case 0:
		default:
		 if (m_SerialConnection == null) {
			 s_Logger.fatal("Serial port is NULL");
			 IngenicoUtility.throwIfCondition(true, JPOS_E_NOHARDWARE, "No Port Available");
		    }
			try {			
				// The serial send is made with the client and the first len bytes of the packet;
				// the stream returns the device's response.
				message = m_SerialConnection.sendMsg(__m_oClient, pMessage, len);
			} catch (Exception e) {
				s_Logger.fatal("Caught Exception while sending message to device", e);
				// The two message strings again map to JPOS_E_OFFLINE, and "Timeout On Read Data"
				// maps to JPOS_E_TIMEOUT. Both also pass the extra code 10. Comparing with the
				// literal first means a null exception message falls through to JPOS_E_FAILURE
				// rather than failing on null.
				if ("Could not receive message from device".equalsIgnoreCase(e.getMessage()) 
        				|| "Could not write message to port".equalsIgnoreCase(e.getMessage()) ) {
					IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, 10, e.getMessage(), e); //10 = timeout
				} else if ("Timeout On Read Data".equalsIgnoreCase(e.getMessage())) {
					IngenicoUtility.throwIfCondition(true, JPOS_E_TIMEOUT, 10, e.getMessage(), e); //10 = timeout
				} else {
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not communicate with device" + e.getMessage(), e);
				}
			}
			break;
		case 2:
			try {			
				// The connection is looked up on every send. After close() has dropped it, this
				// call yields a new one, which is then wired up below.
				EthernetConnect oEthernetConnection = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
				if (oEthernetConnection != m_EthernetConnection) {
					// A connection made again gets what initParameters gave the first one.
					oEthernetConnection.addDeviceStatusListener(this);
					oEthernetConnection.setClient(__m_oClient);
					oEthernetConnection.setTimeOut(m_nTimeout);
					m_EthernetConnection = oEthernetConnection;
				}
				message = oEthernetConnection.sendEMsg(pMessage, len, true);
			} catch (JposException je) {				
				// A JposException from the Ethernet send reaches the caller unchanged. Only other
				// exceptions are logged and mapped.
				throw je;
			} catch (Exception e) {
				s_Logger.fatal("Caught Exception while sending message to device", e);
				if ("Could not receive message from device".equalsIgnoreCase(e.getMessage()) 
        				|| "Could not write message to port".equalsIgnoreCase(e.getMessage()) ) {
					IngenicoUtility.throwIfCondition(true, JPOS_E_OFFLINE, e.getMessage(), e);
				} else {
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not communicate with device" + e.getMessage(), e);
				}
			}
			break;
		}
		return message;
	}
	
	/**
	 * Builds a packet (short or long length format) for the sub command,
	 * appends the CRC and sends it.
	 */
	public synchronized byte[] sendRcvMsg(byte subCmd, byte[] data, int len) throws JposException {
		byte[] message = null;
		
		// Null data is allowed only when len is 0, which gives a packet of just the header, sub
		// command and CRC.
		if ((data == null) && (len > 0)) {
			s_Logger.fatal("Message is NULL");
			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Packet can not be null");
		}
			
		// Construct the packet length
		int count = 0;
		// The short form, for len below 250, is lead byte 5, a one-byte total length, the sub
		// command, the data and a CRC. For len 3 that is 7 bytes: 5, 7, subCmd, d0, d1, d2, CRC.
		// From len 250 up the long form adds two bytes.
		if (len < (250)) {
    		message = new byte[len + 4];
        	message[count++] = (byte) 5;
        	// The largest short packet is 253 bytes (len 249), which still fits the one-byte
        	// length field.
        	message[count++] = (byte) (4 + len);
		} else {
			message = new byte[len + 6];			
        	message[count++] = (byte) 5;
        	message[count++] = (byte) 0;
        	// Long form: byte 1 is 0 and bytes 2 to 3 hold the total length, low byte first. For
        	// len 300 the total is 306 = 0x132, so the bytes are 0x32 then 0x01.
        	message[count++] = (byte) ((len + 6) & 0xFF);
        	message[count++] = (byte) ((len + 6) >> 8);
		}
    	// The sub command follows the length field, at index 2 in the short form and index 4 in
    	// the long form.
    	message[count++] = subCmd;

    	if (len > 0){
			try {
				// If data is shorter than len, arraycopy throws, and that surfaces as
				// JPOS_E_FAILURE "Could not send long message".
				System.arraycopy(data, 0, message, count, len);
			} catch (Exception e) {
				s_Logger.fatal ("Could not copy array", e);
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send long message", e);
			}  	    		
    	}
  
    	// The CRC is computed over every byte before the last one and stored in the last byte, so
    	// the length fields above already count it.
    	message[message.length - 1] = IngenicoUtility.calcCRC(message, message.length - 1);
		return sendMyMsg(message,message.length);
	}

    /*
     * Sends a packet in the long format (two byte length)
     */
	public synchronized byte[] sendLongMsg(byte subCmd, byte[] data, int len) throws JposException {
    		// Always uses the long form, whatever len is. For len 10 the packet is 16 bytes, with
    		// length bytes 0x10 then 0x00.
    		byte[] nbuf = new byte[len + 6];
			int i = 0;
        	nbuf[i++] = (byte) 5;
        	nbuf[i++] = (byte) 0;
        	nbuf[i++] = (byte) ((len + 6) & 0xFF);
        	nbuf[i++] = (byte) ((len + 6) >> 8);
        	nbuf[i++] = subCmd;
    		
    		try {
				// Null data with len above 0 makes arraycopy throw NullPointerException, which is
				// wrapped as JPOS_E_FAILURE.
				System.arraycopy(data, 0, nbuf, i, len);
			} catch (Exception e) {
				s_Logger.fatal ("Could not copy array", e);
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not send long message", e);
			}  	    		
    	
		nbuf[nbuf.length - 1] = IngenicoUtility.calcCRC(nbuf, nbuf.length - 1);
      	return sendMyMsg(nbuf,nbuf.length);
	}	
		
	
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Closes the connection to the device.
	 * @throws JposException
	 */
	public synchronized void close() throws JposException {
		
		// Cases fall through, so every connection type except 2 ends in the serial close. Unknown
		// types log on the way.
		switch (m_nConnectionType) {
	    default:
	    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case close default?");
	    	// fall through
	    case 1:
	    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case close usb");
	    	// fall through
	    case 0:
	    	try {
	    		if (__m_nTerminalModel == 3070) {
	    			//iWL
	    		} else if (m_SerialConnection != null) {
	    			// closeConnection is called on the stream, which may be shared through
	    			// CommManager. A CommException from it becomes JPOS_E_FAILURE with the same
	    			// message.
	    			m_SerialConnection.closeConnection(true);
	    		}
			} catch (CommException je) {
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, je.getMessage(), je);
			}
            break;
	        // Ethernet connection
	    case 2:
	    	if (__m_nTerminalModel == 3070) {
    			//iWL
    		} else {
	    		// This drops the connection a ping made as well; a second close finds none. The
	    		// address and port stay, so that a later ping or send connects again.
	    		NetManager.removeEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient, true, s_Logger);
	    		
	    		m_EthernetConnection = null;
	    	}
	    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case close ethernet");
	    	break;
		}
	}

	/**
	 * Sets the timeout.
	 * @param timeOut
	 */
	public synchronized void setTimeOut(int timeOut) {
		// Stored before the switch, so even with no connection the value survives. It is then used
		// as getTimeOut's fallback and for any Ethernet connection that sendMyMsg makes again.
		m_nTimeout = timeOut;
		switch (m_nConnectionType) {
		    default:
		    	// An unknown connection type falls through into the serial case below.
		    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case close default?");
		    	// fall through
	        // RS232 and USB connections
		    case 0:
		    case 1:
		    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case setTimeOut RS232");
		    	if (m_SerialConnection != null) m_SerialConnection.setTimeOut(m_nTimeout);
		    
		    	break;
		        // Ethernet connection
		    case 2:
		    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case setTimeOut ethernet");
	    	 	EthernetConnect oEthernetConnection = null;
				try {
					// On Ethernet, NetManager supplies the connection for this address, port and
					// client. A failure is only logged, so setTimeOut never throws.
					oEthernetConnection = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
					oEthernetConnection.setTimeOut(m_nTimeout);
				} catch (Exception e) {
		    		s_Logger.error( "Caught Exception setting timeout. " + e.getMessage(), e);
				}
		    	break;
			}

	}

	/**
	 * 重置超时
	 */
	public synchronized void resetTimeOut() {
		//start with default, change to jpos entry if present
		m_nTimeout = 8000;
        // Resets to the configured value: 8000, or timeOut2 when present. It then pushes it to the
        // active connection the same way setTimeOut does.
        if (__m_JposEntry.hasPropertyWithName("timeOut2")) {
            m_nTimeout = ((Integer) __m_JposEntry.getPropertyValue("timeOut2")).intValue();
        }
		switch (m_nConnectionType) {
		    default:
		    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case close default?");
		    	// fall through
	        // RS232 and USB connections
		    case 0:
		    case 1:
		    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case resetTimeOut RS232");
		    	if (m_SerialConnection != null) m_SerialConnection.setTimeOut(m_nTimeout);
		    
		    	break;
		        // Ethernet connection
		    case 2:
		    	if (s_Logger.isDebugEnabled()) s_Logger.debug("case resetTimeOut ethernet");
	    	 	EthernetConnect oEthernetConnection = null;
				try {
					oEthernetConnection = (EthernetConnect)NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber, __m_oClient);
					oEthernetConnection.setTimeOut(m_nTimeout);
				} catch (Exception e) {
		    		s_Logger.error( "Caught Exception resetting timeout. "  + e.getMessage(), e);
				}
		    	break;
			}
	}

	/**清屏*/
	public synchronized void clearTerminalScreen() throws JposException {
		byte[] result = null;
		
		int count = 0;
		// At most two attempts. The loop ends early only when the reply's status byte is 0.
		for (count=0; count < 2; count++) {
			try {
				result = (byte[]) sendMyMsg(Interface5992Const.I92_MSG_X31,Interface5992Const.I92_MSG_X31.length);
				s_Logger.info("DEBUG:MessageHandler_Baseln720 Returned from sending message");
                // Byte 1 of the reply is read as its total length. The CRC of the first numBytes-1
                // bytes must equal the byte at numBytes-1.
                int numBytes=result[1] & 0xFF;
				if (IngenicoUtility.calcCRC(result, numBytes - 1) != result[numBytes - 1]) {
					s_Logger.info("DEBUG:MessageHandler_Baseln723 Throwing an Exception");
					IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Invalid CRC");
				} else if (result[3] == 0x00) {
					s_Logger.info("DEBUG:MessageHandler_Baseln728 Message received");
					break;
				}
			} catch (JposException je) {
				// This catch also receives the "Invalid CRC" exception thrown just above. Any
				// exception ends the loop at once with "Could not clear screen" and is not
				// retried.
				s_Logger.info("DEBUG:MessageHandler_Baseln733 "+je.getOrigException());
				IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, "Could not clear screen", je);
			}
		}
	}
	
	//Device Status
	/**
	* Logs attach/detach of the device and passes the status to the client.
	*/
	public synchronized void deviceStatusChanged(DeviceStatusEvent e) {
		// Only statuses 2001 (attached) and 2003 (unattached) are logged, as warnings.
		switch (e.getStatus()) {
		     case 2001:
		    	s_Logger.warn( "Device status changed: device attached.");
	    		break;
		     case 2003:
			    s_Logger.warn("Device status changed: device unattached.");
                break;
	    default:
	      break;
		}
	 	// Every status, logged or not, is passed to the client, because streams and Ethernet
	 	// connections call this as the listener registered in initParameters or sendMyMsg.
	 	__m_oClient.deviceStatusChanged(e.getStatus());
	}


	/**
	 * Starts the Eft-Server process
	 * @return true if the server was started
	 */
	private static synchronized boolean startEftServer(String serverCmd) {
		String cmd = serverCmd;
		eftServerRunning = false;
		try {
			// Runtime.exec(String) splits the command on whitespace and runs it without a shell,
			// so quoting and shell syntax in eserver are not interpreted.
			eftServerProcess=Runtime.getRuntime().exec(cmd);		
			// The flag only records that exec returned. It does not follow whether the process
			// later exits.
			eftServerRunning = true;
 		} catch (IOException ex) {
 			eftServerRunning = false;
 			ex.printStackTrace();
 		}
	    return eftServerRunning;
 	}
	
	/* Stops the Eft-Server process */
	public static boolean killEftServer() {
		
		// Destroys the stored server process and clears the shared flag, so the next open with
		// edownload starts a server again.
		eftServerProcess.destroy();
 		eftServerRunning = false;
        return false;

	}


	/**
	 * Starts the external process that sends the download
	 * @param downloadCmd
	 */
	public static boolean startEftDownload(String downloadCmd) {
		String cmd = downloadCmd;
		// Runs the download command only while the server flag is set. An IOException clears that
		// flag, so a later open tries to start the server again.
		if(eftServerRunning)
		{
			try {
	            sendProcess=Runtime.getRuntime().exec(cmd);		
	 		} catch (IOException ex) {
	 			eftServerRunning = false;
	 			ex.printStackTrace();
	 		}
		        return true;
		}
		//You have to start the server first.
	    return false;
	}
	
	/**
	 * @return terminal model determined from the product name
	 */
	public int getTerminalModel() throws JposException {
		return __m_nTerminalModel;
	}

	
	/* 
	 * Return Security Status
	 */
	public boolean onGuardEnabled() throws JposException
	{
		return __m_bOnGuardEnabled;
	}
	
	public boolean codeMacEnabled() throws JposException
	{
		return __m_bMacEnabled;
	}
	
	public boolean codeSignEnabled() throws JposException
	{
		return __m_bCodeSignEnabled;
	}
	
	
	
	public boolean download() throws JposException
	{ 			
		// The download step that open() calls when the download property is true returns false
		// here and sends nothing.
		return false;
	}        

    
	/**
	 * @set MessageHandler save timeout
	 */
	public void setSaveTimeOut(int timeOut) {
		this.m_nSaveTimeOut = timeOut;
	}

	/**
	 * @return MessageHandler save timeout
	 */
	public int getSaveTimeOut() {
		return m_nSaveTimeOut;
	}

	/**
	 * @return the __m_bGetLastError
	 */
	public byte[] getBytesGetLastError() {
		return __m_bGetLastError;
	}

	/**
	 * @param value the __m_bGetLastError to set
	 */
	public void setBytesGetLastError(byte[] value) {
		__m_bGetLastError = value;
	}

	/**
	 * @return the __m_sGetLastError
	 */
	public String getStringGetLastError() {
		return __m_sGetLastError;
	}

	/**
	 * @param value the __m_sGetLastError to set
	 */
	public void setStringGetLastError(String value) {
		__m_sGetLastError = value;
	}

	/**
	 * @return the __m_sGetLastErrorCode
	 */
	public String getStringGetLastErrorCode() {
		return __m_sGetLastErrorCode;
	}

	/**
	 * @param value the __m_sGetLastErrorCode to set
	 */
	public void setStringGetLastErrorCode(String value) {
		__m_sGetLastErrorCode = value;
	}

	/**
	 * @return the __m_sGetLastErrorDescription
	 */
	public String getStringGetLastErrorDescription() {
		return __m_sGetLastErrorDescription;
	}

	/**
	 * @param value the __m_sGetLastErrorDescription to set
	 */
	public void setStringGetLastErrorDescription(String value) {
		__m_sGetLastErrorDescription = value;
	}


	/**
	 * Sends "GetLastError" - X81 to device and handles possible error responses
	 * @param oMessageHandler
	 * @param oLogger
	 * @throws JposException
	 */
	public static synchronized UIAMessageMapper getLastError(MessageHandler oMessageHandler, Logger oLogger)
			throws JposException {
		UIAMessageMapper uIAMessageMapper = null;
		try {
			// All four results are cleared first. After a "no data" reply or any failure they hold
			// null or empty strings rather than an earlier call's values.
			oMessageHandler.setBytesGetLastError(null);
			oMessageHandler.setStringGetLastError("");
			oMessageHandler.setStringGetLastErrorCode("");
			oMessageHandler.setStringGetLastErrorDescription("");
			byte[] bytes = oMessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X81, IngenicoConst.ING_CMD_X81.length);
			// The raw reply is parsed into a UIAMessageMapper, which supplies the packet length,
			// response code and data used below.
			uIAMessageMapper = UIAMessageMapper.parseUIAPacket(bytes);

			// The CRC over the first packetLength-1 bytes must match the byte at packetLength-1.
			// Otherwise the call fails with JPOS_E_FAILURE.
			if (IngenicoUtility.calcCRC(bytes, uIAMessageMapper.getPacketLength() - 1) != bytes[uIAMessageMapper
					.getPacketLength()
					- 1]) {
				// Each message here goes to the first enabled level out of debug, info and trace,
				// and to warn when none of them is enabled.
				if (oLogger.isDebugEnabled()) {
					oLogger.debug("MessageHandler. In-valid CRC on Got LastError Data");
				} else if (oLogger.isInfoEnabled()) {
					oLogger.info("MessageHandler. In-valid CRC on Got LastError Data");
				} else if (oLogger.isTraceEnabled()) {
					oLogger.trace("MessageHandler. In-valid CRC on Got LastError Data");
				} else {
					oLogger.warn("MessageHandler. In-valid CRC on Got LastError Data");
				}
				throw new JposException(JposConst.JPOS_E_FAILURE, "MessageHandler. In-valid CRC on Got LastError Data");
			}
  			// Response 0 stores the payload; -16 means no data and leaves the results cleared
  			// without an error. Any other code is logged and thrown as JPOS_E_FAILURE.
  			switch (uIAMessageMapper.getResponseCode()) {
  			case 0:
  				if (oLogger.isDebugEnabled()) {
  					oLogger.debug("MessageHandler. Got LastError Data returned some data");
  				} else if (oLogger.isInfoEnabled()) {
  					oLogger.info("MessageHandler. Got LastError Data returned some data");
  				} else if (oLogger.isTraceEnabled()) {
  					oLogger.trace("MessageHandler. Got LastError Data returned some data");
  				} else {
  					oLogger.warn("MessageHandler. Got LastError Data returned some data");
  				}
  				oMessageHandler.setBytesGetLastError(uIAMessageMapper.getData());
		        if (oMessageHandler.getBytesGetLastError() != null) {
			        // The whole payload, code bytes included, is also kept as a String decoded
			        // with the platform default charset.
			        oMessageHandler.setStringGetLastError(new String(oMessageHandler.getBytesGetLastError()));
		        }
		        if (oMessageHandler.getBytesGetLastError() != null &&
		        		oMessageHandler.getBytesGetLastError().length > 1) {
			        // error code: byte 1 is the MSB, byte 0 the LSB
			        int nGetLastErrorCode = ((oMessageHandler.getBytesGetLastError()[1] & 0x00FF) << 8) | (oMessageHandler.getBytesGetLastError()[0] & 0x00FF);
			        // The code is little-endian and formatted with at least two hex digits. Bytes
			        // 0x34, 0x12 give 0x1234 and "0x1234"; bytes 0x07, 0x00 give "0x07". A
			        // one-byte payload skips this and leaves the code empty.
			        oMessageHandler.setStringGetLastErrorCode((String.format("0x%02X", nGetLastErrorCode)));

			        if (oMessageHandler.getBytesGetLastError().length > 2) {
			        	//Get second part of the array
			        	byte[] strGetLastErrorDescription = new byte[oMessageHandler.getBytesGetLastError().length-2];
			        	// The description is every byte from index 2 to the end, decoded with the
			        	// platform default charset.
			        	for (int i=2; i < oMessageHandler.getBytesGetLastError().length; i++) {
			        		strGetLastErrorDescription[i-2] = oMessageHandler.getBytesGetLastError()[i];
			        	}
			        	oMessageHandler.setStringGetLastErrorDescription(new String(strGetLastErrorDescription));
				        if (oLogger.isDebugEnabled()) {
				        	oLogger.debug(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
				        } else if (oLogger.isInfoEnabled()) {
				        	oLogger.info(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
				        } else if (oLogger.isTraceEnabled()) {
				        	oLogger.trace(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
			        	} else {
				        	oLogger.warn(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
				        }
			        } else {
				        // A payload of exactly two bytes has a code but no description, so the
				        // description stays the empty string set at the start.
				        if (oLogger.isDebugEnabled()) {
				        	oLogger.debug(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
				        } else if (oLogger.isInfoEnabled()) {
				        	oLogger.info(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
				        } else if (oLogger.isTraceEnabled()) {
				        	oLogger.trace(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
			        	} else {
				        	oLogger.warn(String.format("MessageHandler. Last Error received. Error Code: %s. Error Description: %s", 
		  							oMessageHandler.getStringGetLastErrorCode(), oMessageHandler.getStringGetLastErrorDescription()));
				        }
			        }
		        } else {
			        if (oLogger.isDebugEnabled()) {
			        	oLogger.debug("MessageHandler. Last Error received. No Error Code and No Error Description available");
			        } else if (oLogger.isInfoEnabled()) {
			        	oLogger.info("MessageHandler. Last Error received. No Error Code and No Error Description available");
			        } else if (oLogger.isTraceEnabled()) {
			        	oLogger.trace("MessageHandler. Last Error received. No Error Code and No Error Description available");
		        	} else {
			        	oLogger.warn("MessageHandler. Last Error received. No Error Code and No Error Description available");
			        }
		        }
  				break;
  			case -16:
  				if (oLogger.isDebugEnabled()) {
  					oLogger.debug("MessageHandler. Got LastError Data returned no data");
  				} else if (oLogger.isInfoEnabled()) {
  					oLogger.info("MessageHandler. Got LastError Data returned no data");
  				} else if (oLogger.isTraceEnabled()) {
  					oLogger.trace("MessageHandler. Got LastError Data returned no data");
  				} else {
  					oLogger.warn("MessageHandler. Got LastError Data returned no data");
  				}
  				break;
	  		default:
			if (oLogger.isDebugEnabled()) {
  						oLogger.debug(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", 
  								uIAMessageMapper.getResponseCode()));
			} else if (oLogger.isInfoEnabled()) {
				oLogger.info(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", 
  								uIAMessageMapper.getResponseCode()));
			} else if (oLogger.isTraceEnabled()) {
				oLogger.trace(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", 
  								uIAMessageMapper.getResponseCode()));
			} else {
  						oLogger.warn(String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", 
  								uIAMessageMapper.getResponseCode()));
  					}
  					// The unexpected response code is thrown inside the try, but the JposException
  					// catch below passes it on unchanged.
  					throw new JposException(JposConst.JPOS_E_FAILURE, String.format("MessageHandler. Error when executing GetLastError -x81. Error status from device: 0x%02X", 
  							uIAMessageMapper.getResponseCode()));
	  		}
	  	} catch (JposException je) {
	  		throw je;		
	  	} catch (Exception e) {
			if (oLogger.isDebugEnabled()){
				oLogger.debug(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			} else if (oLogger.isInfoEnabled()){
				oLogger.info(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			} else if (oLogger.isTraceEnabled()){
				oLogger.trace(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			} else {
				oLogger.warn(String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
			}
  			// Only non-JposException failures, such as a parse error or an index beyond the reply,
  			// reach this point. They are wrapped as JPOS_E_FAILURE with their message.
  			IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("MessageHandler. Could not execute GetLastError -x81. %s", e.getMessage()), e);
		}
		return uIAMessageMapper;
	}
	
	/**
	 * Read config file and determine if we should use CodeMinders driver or Sun driver
	 */
	private synchronized boolean useCodeMindersDriver() {
		String portName = (String) __m_JposEntry.getPropertyValue("portName");
		// A productId property always selects the alternate USB HID stream, whatever the platform.
		if (__m_JposEntry.hasPropertyWithName("productId")) {
			s_Logger.debug("use CodeMinders Driver");
			return true;
		} else {
           String OS = System.getProperty("os.name").toLowerCase();
           s_Logger.debug("os.name: " + OS);
           
           // Any os.name containing "win" once lowercased counts as Windows. Every other platform
           // returns true.
           boolean WINDOWS = OS.indexOf("win") >= 0;
           if ( ! WINDOWS ) {
        	   //Linux/Mac/Unix
        	   return true;
           }
            
            //if Windows get OS Architecture
            String OSArch = System.getProperty("os.arch").toLowerCase();
            s_Logger.debug("os.arch: " + OSArch);
            
            // On Windows only the amd64 architecture selects the alternate stream. For example,
            // os.arch "x86" returns false, giving a DeviceStream.
            if (OSArch.equalsIgnoreCase("amd64"))
            {             	
            	return true;
            }
	      }	
	    return false;
	}
	
} //end of MessageHandler_Base
