/*
 * Drives a payment terminal over RS232, USB HID or Ethernet for a JavaPOS service: it frames
 * request packets, sends them and turns transport failures into JposException codes. The
 * constructor reads the JposEntry and picks the terminal model from productName. From deviceBus it
 * either sets up a shared serial or HID stream through CommManager or records an Ethernet endpoint
 * held by NetManager. open() must follow construction: it may run file and EFT downloads, then
 * pings the terminal and calls openDevice and configureDevice. sendRcvMsg and sendLongMsg build
 * framed packets and pass them to sendMyMsg, which dispatches on the connection type, while static
 * fields track one EFT server process per JVM.
 */
package com.alnolix.jpos;

import com.alnolix.comm.CommException;
import com.alnolix.comm.CommParameters;
import com.alnolix.comm.DeviceStream;
import com.alnolix.comm.DeviceStreamIfc;
import com.alnolix.comm.EthernetConnect;
import com.alnolix.comm.NetManager;
import com.alnolix.comm.Rs232Connect_Default;
import com.alnolix.comm.Rs232Connect_I6k;
import com.alnolix.comm.Rs232Connect_Ibm4690;
import com.alnolix.comm.Rs232Connect_IbmLinux;
import com.alnolix.eft.DownloadManager;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.net.SocketException;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Connections are shared between instances, keyed by port name for serial and by address and port
 * for Ethernet. A transport error whose message is 'Could not receive message from device' or
 * 'Could not write message to port' becomes code 108 throughout; any other failure becomes 111.
 */
public abstract class MessageHandler_Base implements MessageHandler, MessageHandlerConst, DeviceStatusListener {

    // DATA MEMBERS
    private DeviceStreamIfc m_SerialConnection;
    /**
     * Built by initSerialParameters from the JposEntry; its port name is the key requestRNIService
     * uses to find or register the shared stream in CommManager, so it must exist before that
     * call. The stream field above stays null for Ethernet or when deviceBus is absent, which is
     * why every serial path checks it.
     */
    private CommParameters m_SerialParameters;

    /**
     * Ethernet endpoint taken from the port and ipaddress properties; together these key the
     * NetManager connection that is looked up again on each send.
     */
    private int m_nPortNumber;
    private String m_sIPAddress;

    protected MessageHandlerClient __m_oClient;
    protected JposEntry __m_JposEntry;
    protected EthernetConnect m_EthernetConnection;

    private int m_nConnectionType; // 0 = RS232, 1 = USB HID, 2 = ETHERNET
    /**
     * Stream timeout in milliseconds: 5000 unless timeOut2 overrides it; setTimeOut and
     * resetTimeOut change it and push it to the serial stream.
     */
    private int m_nTimeout;

    /**
     * Reset to an empty string at the start of open and returned unchanged by getDeviceInfo;
     * nothing in this class fills it, and getAppVer likewise returns the version field below,
     * which stays 0 here.
     */
    protected String m_sSoftwareInfo;
    protected int __m_nAppVersion;
    protected DownloadManager _DownloadManager;

    private static Logger s_Logger = Logger.getLogger(MessageHandler_Base.class);
    /**
     * Static, so one EFT server launch covers every handler in the JVM: open starts the server and
     * download only while this is false, and startEftDownload runs only while it is true.
     */
    private static boolean eftServerRunning = false;
    private static Process eftServerProcess;
    /**
     * Handle of the last download command started by startEftDownload; only assigned, never read,
     * in this class.
     */
    private static Process sendProcess;

    /**
     * Model number chosen from productName in the constructor, or 0 when no known name matches;
     * close skips closing the serial stream for 3070.
     */
    protected int __m_nTerminalModel = 0;

    /**
     * The three feature flags start false and this class never sets them; the getters at the end
     * only report them.
     */
    protected boolean __m_bOnGuardEnabled = false;

    protected boolean __m_bMacEnabled = false;

    protected boolean __m_bCodeSignEnabled = false;

    /**
     * <p>Constructor of <code>MessageHandler_Base</code>.</p>
     * 
     * @param oClient the MessageHandlerClient
     * @param oEntry the JPOSEntry
     * 
     * @exception JposException - if the command failed
     */
    public MessageHandler_Base(MessageHandlerClient oClient, JposEntry oEntry) throws JposException {

        // Set the values of the datamembers to the default
        // and maximum values to match to ingenico's standard
        // ingenico.jposentry
        __m_oClient = oClient;
        // Defaults are set first, so a missing property leaves RS232 with a 5000 ms timeout; a
        // configlog property then loads a Log4J XML setup, and a file that cannot be applied
        // aborts construction with 111.
        __m_JposEntry = oEntry;
        m_nPortNumber = 0;
        m_sIPAddress = null;
        __m_nAppVersion = 0;
        m_nConnectionType = 0; // Default
        m_nTimeout = 5000; // Default

        // Load values from Property file

        if (oEntry.hasPropertyWithName("configlog")) {
            String sPropertyFileName = (String) oEntry.getPropertyValue("configlog");
            try {
                DOMConfigurator.configure(sPropertyFileName);
            } catch (Exception e) {
                throw new JposException(111, "Could not set up Log4J Configuration", e);
            }
        }

        // timeOut2 must hold an Integer; it replaces the 5000 ms default here and again in
        // resetTimeOut.
        if (__m_JposEntry.hasPropertyWithName("timeOut2")) {
            m_nTimeout = ((Integer) __m_JposEntry.getPropertyValue("timeOut2")).intValue();
        }

        // productName is required; each substring is tried in the listed order, the first hit
        // picks the model, so a name containing 'Ingenico 6550' yields 6550, and no hit leaves 0.
        String sProductName = (String) __m_JposEntry.getPropertyValue("productName");

        if (sProductName.lastIndexOf("eN-Touch 1000") != -1) {
            __m_nTerminalModel = 1000;
        } else if (sProductName.lastIndexOf("Ingenico 6550") != -1) {
            __m_nTerminalModel = 6550;
        } else if (sProductName.lastIndexOf("Ingenico 6770") != -1) {
            __m_nTerminalModel = 6770;
        } else if (sProductName.lastIndexOf("Ingenico 6780") != -1) {
            __m_nTerminalModel = 6780;
        } else if (sProductName.lastIndexOf("Ingenico 6580") != -1) {
            __m_nTerminalModel = 6580;
        } else if (sProductName.lastIndexOf("Ingenico 6510") != -1) {
            __m_nTerminalModel = 6510;
        } else if (sProductName.lastIndexOf("Ingenico 3070") != -1) {
            __m_nTerminalModel = 3070;
        } else {
            __m_nTerminalModel = 0;
        }

        String sValue;
        // Without deviceBus only a warning is logged: the type stays RS232 but no stream is
        // created, so serial sends later fail with 107.
        if (__m_JposEntry.hasPropertyWithName("deviceBus")) {
            sValue = (String) __m_JposEntry.getPropertyValue("deviceBus");
            if (s_Logger.isDebugEnabled())
                s_Logger.debug("deviceBus property has a value: " + sValue);
            if (sValue.equalsIgnoreCase("RS232")) {
                s_Logger.debug("Connection type: Default -RS232");
                m_nConnectionType = 0;

                // initSerialParameters must run first because requestRNIService reads the port
                // name it stores as the sharing key.
                initSerialParameters();
                requestRNIService("SerialPort");
            } else if (sValue.equalsIgnoreCase("HID")) {
                m_nConnectionType = 1;
                initSerialParameters();
                requestRNIService("usbhid");
                // Registered only for HID, after requestRNIService has assigned the stream, so
                // attach and detach events reach deviceStatusChanged.
                m_SerialConnection.addDeviceStatusListener(this);
            } else if (sValue.equalsIgnoreCase("Ethernet")) {
                m_nConnectionType = 2;
                s_Logger.debug("Connection type: ETHERNET");

                // Both port and ipaddress are required; port must be an Integer and ipaddress a
                // String, or the casts throw.
                if (__m_JposEntry.hasPropertyWithName("port") && __m_JposEntry.hasPropertyWithName("ipaddress")) {
                    m_nPortNumber = ((Integer) __m_JposEntry.getPropertyValue("port")).intValue();
                    m_sIPAddress = ((String) __m_JposEntry.getPropertyValue("ipaddress"));
                } else {
                    s_Logger.fatal ("No port/ipaddress specified in configuration");
                    throw new JposException(111, "No port/ipadm_nPorts specified");
                }

                EthernetConnect connection = null;

                try {
                    // The result is not kept: a failure to obtain the connection aborts
                    // construction with 111, and sendMyMsg asks NetManager again on each call.
                    connection = (EthernetConnect) NetManager.getEthernetConnect(m_sIPAddress, m_nPortNumber);
                } catch (Exception e) {
                    s_Logger.fatal ("Caught JposException when getting EthernetConnection", e);
                    throw new JposException(111, "", e);
                }
            } else {
                // Any other deviceBus value, for example 'USB', aborts construction with 111.
                s_Logger.fatal ("Connection type not specified: deviceBus property has invalid value");
                throw new JposException(111, "deviceBus property has invalid value "+sValue);
            }
        }
        else{
        	s_Logger.warn("Property 'deviceBus' does not exist in configuration file");
        }
        s_Logger.debug("Constructor MessageHandler_Base");
    }

    /**
     * <p>Initialize the connection</p>
     * 
     * @exception JposException - open fails
     */

    public void open() throws JposException {
        // Order matters: downloads run before the terminal is pinged, then openDevice and
        // configureDevice follow, and any step that throws stops the rest.
        m_sSoftwareInfo = "";
        if (m_nConnectionType == 1) {
            s_Logger.debug("Done opening USB");
        }

        // Download files to the terminal if requested
        if (__m_JposEntry.hasPropertyWithName("download")) {
            // download must be a Boolean; the serial stream is set to surrender around the
            // download and set back to false once it returns.
            if (((Boolean) __m_JposEntry.getPropertyValue("download")).booleanValue()) {
                if (m_SerialConnection != null) {
                    m_SerialConnection.setSurrender(true);
                }
                download();
                if (m_SerialConnection != null) {
                    m_SerialConnection.setSurrender(false);
                }
            }
        }

        // Start the EFT server and trigger the download
        if (__m_JposEntry.hasPropertyWithName("edownload")) {
            if (((Boolean) __m_JposEntry.getPropertyValue("edownload")).booleanValue()) {
                if (__m_JposEntry.hasPropertyWithName("eserver")) {
                    // Only the first handler to open in the JVM starts the eserver command, waits
                    // 10 seconds and then runs etrigger; later opens skip both, and a failed
                    // server start also stops the trigger because startEftDownload checks the
                    // flag.
                    if (eftServerRunning == false) {
                        startEftServer((String) __m_JposEntry.getPropertyValue("eserver"));

                        try {
							Thread.sleep (10000);
						} catch (InterruptedException e) {
							s_Logger.fatal("Eft server sleep interrupted",e);
						}
						startEftDownload((String) __m_JposEntry.getPropertyValue("etrigger"));
                    } 
                    
                }
            }
        }

        // surrenderPort set to false forces surrender off on the serial stream; true leaves it as
        // the download step left it.
        if (__m_JposEntry.hasPropertyWithName("surrenderPort")) {
            if (m_SerialConnection != null && !((Boolean) __m_JposEntry.getPropertyValue("surrenderPort")).booleanValue()) {
                m_SerialConnection.setSurrender(false);
            }
        }

        // The 0x71 turnaround test checks the link before openDevice; the two transport texts
        // become 108, and anything else becomes 111 with the step named in the message.
        try {
        	 s_Logger.debug("Sending a message turnaround test 0x71");
            pingPort();
        } catch (JposException e) {
        	s_Logger.fatal ("Caught Exception message turnaround test 0x71",e);
            if (e.getMessage().equalsIgnoreCase("Could not receive message from device") || e.getMessage().equalsIgnoreCase("Could not write message to port"))
                throw new JposException(108, e.getMessage(), e);
            else
                throw new JposException(111, "Could not send a message turnaround test 0x71"+e.getMessage(), e);
        }

        try{
                   	s_Logger.debug("Calling openDevice");
        	openDevice();
         }

        catch(JposException e) {
            s_Logger.fatal("Caught JposException at openDevice"+e);
            if (e.getMessage().equalsIgnoreCase("Could not receive message from device") || e.getMessage().equalsIgnoreCase("Could not write message to port"))
                throw new JposException(108, e.getMessage(), e);
            else
                throw new JposException(111, "Could not open device."+e.getMessage(), e);
        }

        try {
        	s_Logger.debug("Calling configureDevice");
            configureDevice ();
        } catch (JposException e) {
        	s_Logger.fatal ("Caught JposException at configure device",e);
            if (e.getMessage().equalsIgnoreCase("Could not receive message from device") || e.getMessage().equalsIgnoreCase("Could not write message to port"))
                throw new JposException(108, e.getMessage(), e);
            else
                throw new JposException(111, "Could not configure device"+e.getMessage(), e);
        }
    }

    /**
     * <p>Returns the Device Information</p>
     * 
     * @exception JposException - getDeviceInfo fails
     */

    public String getDeviceInfo() throws JposException {
        return m_sSoftwareInfo;
    }

    public int getAppVer() throws JposException {
        return __m_nAppVersion;
    }

    /**
     * Builds m_SerialParameters and registers them with CommManager for this client; for RS232 it
     * checks portName against the system's serial ports, for HID it only checks that portName
     * contains 'HID'.
     */
    private void initSerialParameters() throws JposException {
        Enumeration oEnumSystemPorts;
        String sPortName = null;
        CommPortIdentifier oPort;
        m_SerialParameters = null;

        // Every exception in the RS232 branch, including the JposExceptions thrown inside it, is
        // rewrapped as 111 with the original message appended.
        if (m_nConnectionType == 0) {
            try {

                oEnumSystemPorts = CommPortIdentifier.getPortIdentifiers();
                boolean bValidPort = false; // assume port does not exist

                while (oEnumSystemPorts.hasMoreElements()) {
                    oPort = (CommPortIdentifier) oEnumSystemPorts.nextElement();
                    if (oPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                        sPortName = oPort.getName();
                        s_Logger.debug("Available system port: " + sPortName);

                        // Without portName the loop keeps going, so sPortName ends as the last
                        // serial port enumerated; with it, the loop stops on the first exact,
                        // case-sensitive match.
                        if (!__m_JposEntry.hasPropertyWithName("portName")) {
                            s_Logger.debug("No port described in config file");
                            continue;
                        }

                        String sTempPortName = (String) __m_JposEntry.getPropertyValue("portName");
                        if (s_Logger.isDebugEnabled()) {
                            s_Logger.debug("Port name specified in config");
                            s_Logger.debug(sTempPortName);
                        }
                        if (sPortName.equals(sTempPortName)) {
                            s_Logger.debug("Found system port described in config file");
                            bValidPort = true;
                            break;
                        }

                    }
                }

                // A configured portName that no serial port matched is an error even though
                // sPortName now holds some other port.
                if (__m_JposEntry.hasPropertyWithName("portName") && !bValidPort) {
                    s_Logger.fatal ("No system port available for portName property described in config file.");
                    throw new JposException(111,
                            "No system port available for portName property described in config file.\n\t: Port does not exist: "
                                    + (String) __m_JposEntry.getPropertyValue("portName"));
                }

                // sPortName is still null here only when the system reports no serial port at all.
                if (sPortName == null) {
                    s_Logger.debug("Port name is null");
                    throw new JposException(111,
                            "Error collecting port name.  No system port available");
                } else {
                    s_Logger.debug ("Using port: " + sPortName);
                }
            } catch (Exception e) {
            	s_Logger.fatal ("Caught Exception. Could not get system port.",e);
                throw new JposException(111,
                        "Error collecting port name in initSerialPort()" + "\nOrigin msg\t: "
                                + e.getMessage(), e);
            }
        } else if (m_nConnectionType == 1) {

            // Without portName the HID port name stays null and is handed to CommParameters that
            // way.
            if (__m_JposEntry.hasPropertyWithName("portName")) {
                try {
                    sPortName = (String) __m_JposEntry.getPropertyValue("portName");
                    if (s_Logger.isDebugEnabled()) {
                        s_Logger.debug("Port name specified in config");
                        s_Logger.debug(sPortName);
                    }

                    // A containment test, so a name like 'USB-HID1' passes and 'COM3' is rejected.
                    if (sPortName.lastIndexOf("HID") == -1) {
                        s_Logger.debug("Port name is not valid");
                        throw new JposException(111,
                                "No USB HID system port available");
                    }
                } catch (Exception e) {
                	s_Logger.fatal ("Caught Exception. Could not get system USB HID port.",e);
                    throw new JposException(111,
                            "Error collecting usb hid port name in initSerialPort()" + "\nOrigin msg\t: "
                                    + e.getMessage(), e);
                }
            } else {
                s_Logger.debug("No port described in config file");
            }
        }

        try {
            // baudRate, dataBits, stopBits and parity are cast to String; a non-String value or a
            // CommParameters failure ends in 111.
            m_SerialParameters = new CommParameters(sPortName,
                    (String) __m_JposEntry.getPropertyValue("baudRate"),
                    (String) __m_JposEntry.getPropertyValue("dataBits"),
                    (String) __m_JposEntry.getPropertyValue("stopBits"),
                    (String) __m_JposEntry.getPropertyValue("parity"), m_nTimeout);
        } catch (Exception e) {
            s_Logger.fatal ("Caught Exception. Could not initialize serial parameters",e);
            throw new JposException(111,
                    "Error in initSerialPort()", e);
        }

        // Reached only after every check above has passed, so a rejected configuration never
        // registers parameters.
        CommManager.addRS232Parms(__m_oClient, m_SerialParameters);
    }

    /**
     * Accepts only 'SerialPort' or 'usbhid', otherwise 106; then reuses the stream CommManager
     * already holds for this port name or creates and registers a new one, so handlers on the same
     * port share one stream.
     */
    private void requestRNIService(String sServiceType) throws JposException {

        if (sServiceType == null) {
        	s_Logger.fatal ("Port type is null");
            throw new JposException(106,"Malformed RNIService request");
        } else if (!sServiceType.equals("SerialPort") && !sServiceType.equals("usbhid")) {
        	s_Logger.fatal ("Port type is not SerialPort");
            throw new JposException(106, "Port type not supported");
        }

        // impl is 0 here, which selects the DeviceStream case; the other cases build the named
        // Rs232Connect classes and register them the same way.
        int impl = 0;
        try {
            String key = null;
            key = m_SerialParameters.getPortName();
            if (s_Logger.isDebugEnabled())
                s_Logger.debug("port name: " + key);
            // A hit means another handler already registered this port name; this instance then
            // works on that same stream.
            if (!CommManager.isRS232ConnectEmpty() && CommManager.getRS232Connect(key) != null) { // Check to see if
																								 // manager
																								 // has the port
                try {
                    m_SerialConnection = (DeviceStreamIfc) CommManager.getRS232Connect(key);
                } catch (Exception e) {
                s_Logger.fatal ("Could not get SerialPort",e);
                throw new JposException(111, "",
                            e);
                }
            } else
                switch (impl) {
                case 0:
                    // normal connection
                    try {
                        s_Logger.debug("Implementation type: Rs232Connection");
                        // A construction failure is only logged, leaving the stream field unset,
                        // in which case later sends fail with 107.
                        DeviceStream connection = new DeviceStream();
                        m_SerialConnection = connection;
                        CommManager.addRS232Connect(key, connection);
                    } catch (Exception e) {
                    	s_Logger.fatal ("Could not get SerialPort",e);
                    }
                    break;
                case 1:
                    try {
                        s_Logger.debug("Implementation type: Rs232Connect_Ibm4690");
                        Rs232Connect_Ibm4690 rs232connect = new Rs232Connect_Ibm4690();
                        m_SerialConnection = rs232connect;
                        CommManager.addRS232Connect(key, rs232connect);
                    } catch (Exception e) {
                    	s_Logger.fatal ("Could not get SerialPort",e);
                    }
                    break;
                case 2:
                    try {
                        s_Logger.debug("Implementation type: Rs232Connect_IbmLinux");
                        Rs232Connect_IbmLinux rs232connect = new Rs232Connect_IbmLinux();
                        m_SerialConnection = rs232connect;
                        CommManager.addRS232Connect(key, rs232connect);
                    } catch (Exception e) {
                    	s_Logger.fatal ("Could not get SerialPort",e);
                    }
                    break;
                case 3:
                    try {
                        s_Logger.debug("Implementation type: Rs232Connect_I6k");
                        Rs232Connect_I6k rs232connect = new Rs232Connect_I6k();
                        m_SerialConnection = rs232connect;
                        CommManager.addRS232Connect(key, rs232connect);
                    } catch (Exception e) {
                    	s_Logger.fatal ("Could not get SerialPort",e);
                    }
                    break;
                case 4:
                    try {
                        s_Logger.debug("Implementation type: Rs232Connect_Default");
                        Rs232Connect_Default rs232connect = new Rs232Connect_Default();
                        m_SerialConnection = rs232connect;
                        CommManager.addRS232Connect(key, rs232connect);
                    } catch (Exception e) {
                    	s_Logger.fatal ("Could not get SerialPort",e);
                    }
                    break;
                default:
                    s_Logger.debug("Unknown value for impl property. Use default");
                    try {
                        s_Logger.debug("Implementation type: Rs232Connection");
                        DeviceStream connection = new DeviceStream();
                        m_SerialConnection = connection;
                        CommManager.addRS232Connect(key, connection);
                    } catch (Exception e) {
                    	s_Logger.fatal ("Could not get SerialPort",e);
                    }
                    break;
                }
        } catch (JposException jpe) {
        	s_Logger.fatal ("Could not get SerialPort",jpe);
            throw jpe;
        }

        catch (Exception e) {
        	s_Logger.fatal ("Could not get SerialPort",e);
        	throw new JposException(111, "Could not get SerialConnection",
                    e);
        }
    }

    /**
     * <p>Send the message properly with respect to same port used for downloading.</p>
     * 
     * @param oPacket the packet to send
     * @param nPacketSize the packet size
     * @return the returned packet
     * 
     * @exception JposException - if the command failed
     */
    public byte[] sendMyMsg(byte[] oPacket, int nPacketSize) throws JposException {
        // Sends an already framed packet and returns the raw reply; types 0 and 1 fall through to
        // the serial stream, 2 uses Ethernet, and any other value also takes the serial path.
        byte[] oResponse = null;

        if (oPacket == null) {
        	s_Logger.fatal("Message is null");
            throw new JposException(111,"Packet can not be null");
        }

        switch (m_nConnectionType) {

        case 0:

        case 1:


            // 107 when no stream exists, as after construction without deviceBus.
            if (m_SerialConnection == null) {
                s_Logger.fatal("Serial port is NULL");
                throw new JposException(107, "No Port Available");
            }

            try {
                // The client is passed with each send because the stream may be shared by several
                // handlers.
                oResponse = m_SerialConnection.sendMsg(__m_oClient,oPacket, nPacketSize);
            } catch (CommException ce) {
                s_Logger.fatal("Caught CommException while sending RS232 message",ce);
                // Only these two texts, compared ignoring case, map to 108; a CommException with
                // any other text gives 111 with that text appended.
                if (ce.getMessage().equalsIgnoreCase("Could not receive message from device") || ce.getMessage().equalsIgnoreCase("Could not write message to port"))
                    throw new JposException(108, ce.getMessage(), ce);
                else
                	throw new JposException(111, "Could not send a message"+ce.getMessage(), ce);
            }
            break;

        case 2:
        	s_Logger.debug("case Ethernet");
            EthernetConnect connection = null;

            try {
                // Looked up on every send; a SocketException removes this connection from
                // NetManager so the next send gets a new one, while other failures keep it.
                connection = (EthernetConnect) NetManager.getEthernetConnect(m_sIPAddress ,m_nPortNumber);
                oResponse = connection.sendEMsg(oPacket, nPacketSize, true);
            } catch(SocketException e) {
                NetManager.removeEthernetConnect(connection,m_sIPAddress ,m_nPortNumber);
                s_Logger.fatal("Caught Exception while sending Ethernet message",e);
                throw new JposException(111,e.getMessage(), e);
            } catch (Exception e) {
                s_Logger.fatal("Caught Exception while sending Ethernet message",e);
                throw new JposException(111,e.getMessage(), e);
            }
            break;

        default: // RS232
            if (m_SerialConnection == null) {
            	s_Logger.fatal("Serial port is NULL");
                throw new JposException(107, "No Port Available");
            }
            try {
                oResponse = m_SerialConnection.sendMsg(__m_oClient, oPacket, nPacketSize);
            } catch (CommException ce) {
                s_Logger.fatal("Caught CommException while sending RS232 message",ce);
                if (ce.getMessage().equalsIgnoreCase("Could not receive message from device") || ce.getMessage().equalsIgnoreCase("Could not write message to port"))
                	throw new JposException(108, ce.getMessage(), ce);
                else
                    throw new JposException(111, "Could not send a message"+ce.getMessage(), ce);
            }
        }

        return (oResponse);
    }

    /**
     * <p>Send the message and return the response</p>
     * 
     * @param nSend the message id
     * @param oMsg the message, which is a byte[]
     * @param nMsgSize the message size
     * 
     * @exception JposException - if the command failed
     */

    public byte[] sendRcvMsg(byte nSend, byte[] oMsg, int nMsgSize) throws JposException {
        // Frames a short message as 0x05, one size byte, the message id, the data and a CRC byte,
        // nMsgSize + 4 bytes in all; for nMsgSize 3 the packet is 7 bytes, the size byte is 7 and
        // the CRC sits at index 6.
        if (oMsg == null) {
            s_Logger.fatal("Message is NULL");
            throw new JposException(111,"Packet can not be null");
        }

        // The size field is one byte, so nMsgSize must stay at most 251 for 4 + nMsgSize to fit;
        // oMsg must hold at least nMsgSize bytes or the copy below throws.
        byte[] oPacket = new byte[nMsgSize + 4];
        int nIndex2 = 0;

        // Start byte
        oPacket[nIndex2++] = (byte) 0x05;

        // SIZE
        oPacket[nIndex2++] = (byte) (4 + nMsgSize);

        // MSG
        oPacket[nIndex2++] = nSend;

        // DATA
        System.arraycopy(oMsg, 0, oPacket, nIndex2, nMsgSize);

        // calcCRC is given the packet and the count of bytes before the last one, and its result
        // fills the last slot.
        oPacket[oPacket.length - 1] = IngenicoUtility.calcCRC(oPacket, oPacket.length - 1);

        return (sendMyMsg(oPacket, oPacket.length));
    }

    /**
     * <p>Sends a long message (two byte size field) and returns the response</p>
     * 
     * @param nSend the message id
     * @param oMsg the message data
     * @param nMsgSize the message data size
     * 
     * @exception JposException - if the command failed
     */

    public byte[] sendLongMsg(byte nSend, byte[] oMsg, int nMsgSize) throws JposException {
        // Long frame: 0x05, a zero byte, the total length low byte then high byte, the id, the
        // data and a CRC, nMsgSize + 6 bytes in all; for nMsgSize 300 the total 306 is 0x132,
        // written as 0x32 then 0x01.
        byte[] nPacket = new byte[nMsgSize + 6];

        int nIndex = 0;

        // Start byte
        nPacket[nIndex++] = (byte) 0x05;

        // SIZE
        nPacket[nIndex++] = 0;
        nPacket[nIndex++] = (byte) ((nMsgSize + 6) & 0xFF);
        nPacket[nIndex++] = (byte) ((nMsgSize + 6) >> 8);

        // MSG
        nPacket[nIndex++] = nSend;


        try {
            // Unlike sendRcvMsg, a null or too short oMsg is caught here and reported as 111.
            System.arraycopy(oMsg, 0, nPacket, nIndex, nMsgSize);
        } catch (Exception e) {
        	s_Logger.fatal("Could not copy array",e);
            throw new JposException(111,"Could not send long message", e);
        }

        nPacket[nPacket.length - 1] = IngenicoUtility.calcCRC(nPacket, nPacket.length - 1);
        byte[] recmsg = null;

        // sendMyMsg has already mapped its errors; because the 108 texts survive as messages they
        // map to 108 again here, and everything else is rewrapped as 111.
        try {
           recmsg = sendMyMsg(nPacket, nPacket.length);
        } catch (Exception e) {
        	s_Logger.fatal("Could not a send long message",e);
        	if (e.getMessage().equalsIgnoreCase("Could not receive message from device") || e.getMessage().equalsIgnoreCase("Could not write message to port"))
                throw new JposException(108, e.getMessage(), e);
            else
                throw new JposException(111, "Could not send a long message"+e.getMessage(), e);
        }
        return recmsg;
    }

    /**
     * Cases fall through: default and 1 reach the serial block of case 0, which closes the stream
     * for every model except 3070; Ethernet stays open in NetManager for later sends.
     */
    public void close() throws JposException {

        switch (m_nConnectionType) {
        default:
        	s_Logger.debug("case close default?");

        case 1:
        	s_Logger.debug("case close usb");

        case 0:
            // Execute this block only if the device is NOT a 3070
            try {
                if (__m_nTerminalModel != 3070 && m_SerialConnection != null) {
                    m_SerialConnection.closeConnection(true);
                }
            } catch (CommException ce) {
                throw new JposException(111, ce.getMessage(), ce);
            }
            break;
        case 2:
            //don't release ethernet connection when close
        	s_Logger.debug("case close ethernet");
            break;
        }
    }

    /**
     * Stores the value for every type; serial and HID, and unknown types by fall-through, also
     * pass it to the stream, while Ethernet only keeps it.
     */
    public void setTimeOut(int nTimeOut) {
        this.m_nTimeout = nTimeOut;

        switch (m_nConnectionType) {
        default:
        	s_Logger.debug("case close default?");
        case 0:
        case 1:
        	s_Logger.debug("case setTimeOut RS232");
            if (m_SerialConnection != null)
                m_SerialConnection.setTimeOut(this.m_nTimeout);
            break;
        case 2:
        	s_Logger.debug("case setTimeOut ethernet");
            break;
        }

    }

    /**
     * Restores the constructor's timeout, 5000 or timeOut2, and pushes it to the serial stream the
     * same way setTimeOut does.
     */
    public void resetTimeOut() {
        this.m_nTimeout = 5000;

        if (__m_JposEntry.hasPropertyWithName("timeOut2")) {
            this.m_nTimeout = ((Integer) __m_JposEntry.getPropertyValue("timeOut2")).intValue();
        }

        switch (m_nConnectionType) {
        default:
        	s_Logger.debug("case close default?");
        case 0:
        case 1:
        	s_Logger.debug("case resetTimeOut RS232");
            if (m_SerialConnection != null)
                m_SerialConnection.setTimeOut(this.m_nTimeout);
            break;
        case 2:
        	s_Logger.debug("case resetTimeOut ethernet");
            break;
        }

    }

    public int getTimeOut() {
        // Reports the serial connection's value, or m_nTimeout when there is no serial connection.
        return m_SerialConnection != null ? m_SerialConnection.getTimeOut() : m_nTimeout;
    }

    /**
     * Sends the fixed clear-screen message up to twice; a valid reply with status byte 0 returns
     * at once, a bad CRC or a send failure throws, and two non-zero statuses return without error.
     */
    public void clearTerminalScreen() throws JposException {
        try {
            int loop_counter = 0;

            // try twice
            while (loop_counter < 2) {
                byte[] oResponse = sendMyMsg(Interface5992Const.I92_MSG_X31, Interface5992Const.I92_MSG_X31.length);
                s_Logger.info("DEBUG:MessageHandler_Baseln720 Returned from sending message");

                // Byte 1 holds the reply length; calcCRC is given length - 1 and its result is
                // compared with the byte at that index, so for a reply of length 5 it is checked
                // against byte 4.
                int length = oResponse[1] & 0xff;
                byte oCalc = IngenicoUtility.calcCRC(oResponse, length - 1);
                byte CRC = oResponse[length - 1];

                if (oCalc != CRC) {
                	s_Logger.info("DEBUG:MessageHandler_Baseln723 Throwing an Exception");
                    throw new JposException(111,"Invalid CRC");
                }

                // response status 0 means success
                if (oResponse[3] == 0) {
                	s_Logger.info("DEBUG:MessageHandler_Baseln728 Message received");
                    return;
                }

                loop_counter++;
            }
        } catch (JposException je) {
        	// Every failure, including the CRC mismatch, is wrapped again as 111 'Could not clear
        	// screen' with the inner exception attached.
        	s_Logger.info ("DEBUG:MessageHandler_Baseln733 "+je.getOrigException());
        	throw new JposException(111, "Could not clear screen", je);
        }

    }

    /**
     * Only 2001 and 2003 are logged, as attach and detach; every status, known or not, is passed
     * on to the client.
     */
    public void deviceStatusChanged(DeviceStatusEvent event) {
        switch (event.getStatus()) {
        case 2001:
        	s_Logger.warn("Device status changed: device attached.");
        	break;

        case 2003:
        	s_Logger.warn("Device status changed: device unattached.");
        	break;
        }
        __m_oClient.deviceStatusChanged(event.getStatus());
    }

    /*
     * start the server
     */
    private static boolean startEftServer(String aFilename) {
        // Runs the eserver command as a separate process; the shared flag turns true only when
        // exec returns without an IOException.
        eftServerRunning = false;
        try {
            eftServerProcess = Runtime.getRuntime().exec(aFilename);
            eftServerRunning = true;
        } catch (IOException e) {
            eftServerRunning = false;
            e.printStackTrace();
        }
        return eftServerRunning;
    }

    /*
     * Kill the server
     */
    public static boolean killEftServer() {
        // Destroys the process from the last startEftServer call and clears the flag, so a later
        // open starts the server again; the result is always false.
        eftServerProcess.destroy();
        eftServerRunning = false;
        return false;
    }

    /*
     * start send process
     */

    public static boolean startEftDownload(String aFilename) {
        // Runs the etrigger command only while the server flag is set; an IOException clears the
        // flag, and the result is true whenever the flag was set on entry.
        if (eftServerRunning == true) {
            try {
                sendProcess = Runtime.getRuntime().exec(aFilename);
            } catch (IOException e) {
                eftServerRunning = false;
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public int getTerminalModel() throws JposException {
        return __m_nTerminalModel;
    }

    public boolean onGuardEnabled() throws JposException {
        return __m_bOnGuardEnabled;
    }

    public boolean codeMacEnabled() throws JposException {
        return __m_bMacEnabled;
    }

    public boolean codeSignEnabled() throws JposException {
        return __m_bCodeSignEnabled;
    }
}
