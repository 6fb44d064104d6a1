package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Logger;

/**
 * Descriptive Name: Establishes a connection between the device, the device 
 *					 and the Java application.
 *
 * Discription: This classs implements SerialPortEventListener and 
 *				CommPortOwnershipListener which controls access to COM port.
 *
 */

public class DeviceStream implements DeviceStreamIfc,
									 SerialPortEventListener,
									 CommPortOwnershipListener{
	/** DeviceStatusListener used for device status changes */
	private DeviceStatusListener m_DeviceStatusListener;
	/** OutputStream to and InputStream from the device */
	private OutputStream m_OutputStream;
	private InputStream m_InputStream;
	/** COMport information for connection */
	private CommPortIdentifier m_CommPortIdentifier;
	private SerialPort m_SerialPort;//The Serial port value
	private	CommParameters m_CommParameters;

	/** Is the port open?*/
	private boolean m_bIsPortOpen;
	/** Exception for failed Serial Events*/
	private Exception m_ExceptionSerial;

	
	/** Used to synchronize connection and event handling*/
	private Object m_oEventMonitor;
	/** Maximum time allowed to send a message or receive a response*/
	private int m_nTimeout;
	/** Used for Opos, if valid response is simply an ACK 0x06*/
	private boolean m_bAckOnly;
	private boolean m_bCanSurrenderPort;

	/**
	 * These four fields hold per-message receive state. sendMsg resets them before each write, and
	 * serialEvent fills them as bytes arrive.
	 */
	private boolean m_bGotVli = false;//Did we get a VLI value
	/** Disregard the serial event*/
	private boolean m_bDisregardSerialEvent = false;//true to disregard the serial event
	/** Number of bytes to capture */
	private int m_nVLI = 0;
	/** Current buffer location */
	private int m_nNdx = 0;
	/** Bytes previously captured in a serial event*/
	private Vector m_VectorOfMsgs;
	
	/** Logger */
	private static Logger s_Logger = Logger.getLogger(DeviceStream.class);
	/**
	 * DeviceStream constructor - used to initialize the communications strean. 
	 */
	public DeviceStream(){
		m_bIsPortOpen = false;
		m_oEventMonitor = new Object();
		// This value stays in effect until setConnectionParameters copies the timeout from
		// CommParameters, which defaults to 10000 ms.
		m_nTimeout = 5000;
		m_CommParameters = null;
		m_bAckOnly = false;
		m_bCanSurrenderPort = true;
		m_DeviceStatusListener = null;
		s_Logger.info(toString());
	}
	/**
	 * Returns the Jpos Device Service configuration and stream information.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("DeviceStream: ");
		sb.append(this.hashCode());
		sb.append('\n');
		sb.append("Jpos Device Service Name: ");
		return(sb.toString());
	}

	/**
	 * Method Name: void serialEvent(SerialPortEvent oEvent)
	 * Parameters: Associated serial port event
	 * Description: Notified when serial port has data available on port.
	 *              OnLine status with the device is changed when the serial
	 *				port has the Carrier Detect event.
	 */
	public void serialEvent(SerialPortEvent oEvent) {
		if (s_Logger.isDebugEnabled()){
			s_Logger.debug("Serial Event " + this.toString());
		}
		// Once a complete response is collected, this flag makes later events drain and discard
		// their bytes until the next sendMsg clears it.
		if (m_bDisregardSerialEvent == false){
			if (oEvent.getNewValue() || oEvent.getEventType() == SerialPortEvent.CD){
				switch (oEvent.getEventType()) {
					case SerialPortEvent.DATA_AVAILABLE:
						synchronized (m_oEventMonitor){
							int nAvailable;
							byte[]bBuffer;
							try { 
								// The short 25 ms wait releases the monitor and lets more bytes
								// arrive, so one event reads a larger chunk.
								m_oEventMonitor.wait(25);
								if (0 < (nAvailable = m_InputStream.available())){
									bBuffer = new byte[nAvailable];
									m_InputStream.read(bBuffer, 0, nAvailable);
									if (s_Logger.isDebugEnabled()){
										s_Logger.debug("available bytes: " + nAvailable);
										s_Logger.debug(IngenicoUtility.getMsgBytes_(bBuffer, nAvailable));
									}
									// The expected length comes from the first chunk only. If byte
									// 1 is zero, bytes 2 and 3 hold a little-endian length: 0x10
									// and 0x01 give 0x0110 = 272. Otherwise byte 1 itself is the
									// length, from 1 to 255.
									if (m_bGotVli == false){
										if (m_bAckOnly && nAvailable == 1){
											m_bGotVli = true;
											m_nVLI = 1;
										}
										else if (nAvailable > 3 && bBuffer[1] == (byte)0){
											m_bGotVli = true;
											m_nVLI = (0x00FF & (int)bBuffer[3]) << 8 | (0x00FF & (int)bBuffer[2]) ;
										}
										else if (nAvailable > 1 && ((int)(0x00FF & (int)bBuffer[1])) > 0){
											m_bGotVli = true;
											m_nVLI = (int)(0x00FF & (int)bBuffer[1]);
										}
									}
									m_VectorOfMsgs.add(bBuffer);
									m_nNdx += nAvailable;									
								}
							}
							catch (Exception exception) {
								s_Logger.fatal("Caught Exception while reading bytes from port", exception);
								m_ExceptionSerial = exception;
							}
							// Completion needs the bytes collected so far to reach the expected
							// length. Only then is the waiting sender woken.
							if (m_nVLI == m_nNdx || (m_bGotVli && m_nVLI < m_nNdx)){
								m_bDisregardSerialEvent = true; 
								if (s_Logger.isDebugEnabled()){
									s_Logger.debug("Notifying. m_nVLI = " + m_nVLI);
								}
								// This wakes vWaitOnMsg, which waits on the same monitor.
								m_oEventMonitor.notify();
							}
						}
						break;
					case SerialPortEvent.CD://Carrier Detect
						if (oEvent.getNewValue()){
							s_Logger.info("_EventObject: newValue");
						}
						else{
							if (oEvent.getOldValue()){
								s_Logger.info("_EventObject: newValue=false oldValue=true");
							}
							else{
								//then oldValue must be false
								s_Logger.info("_EventObject: Impossible! newValue=false oldValue=false.");
							}					
						}
						if (oEvent.getNewValue()){
							s_Logger.warn("_Device Attached!");
							if (m_DeviceStatusListener != null){
								// 2001: power online status
								m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(this, 2001));
							}
						}
						else if (oEvent.getOldValue()){
							s_Logger.warn("_Device Unattached!");
							if (m_DeviceStatusListener != null){
								m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(this, 2003));
							}
						}
						else if (oEvent.getOldValue() != true){
							s_Logger.warn("_Device Unattached!");
							if (m_DeviceStatusListener != null){
								// 2003: power offline status
								m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(this, 2003));
							}						
						}
						else{
							s_Logger.warn("_SerialPortEvent.CD of unknown value!");
						}
						break;
				}
			}
		}
		else{
			// Bytes arriving after a completed response are read and dropped so they do not stay
			// in the stream ahead of the next reply. Carrier changes are still reported to the
			// listener.
			s_Logger.debug("Disregarding Serial Event");
			s_Logger.debug((oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE)?"DATA_AVAILABLE": "Not of type DATA_AVAILABLE");
			int nAvailable;
			byte[]bBuffer;
			if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE){
				try {
					nAvailable = m_InputStream.available();
					if (nAvailable > 0){
						bBuffer = new byte[nAvailable];
						m_InputStream.read(bBuffer, 0, nAvailable);
						if (s_Logger.isDebugEnabled()){
							s_Logger.debug(IngenicoUtility.getMsgBytes_(bBuffer, nAvailable));
						}
					}
				} 
				catch (IOException e) {
					s_Logger.fatal("IOException at read while disregarding serial event." + e.getMessage());
				}
			}
			else if (oEvent.getEventType() == SerialPortEvent.CD){
				if (oEvent.getNewValue()){
					s_Logger.info("EventObject: newValue");
				}
				else{
					if (oEvent.getOldValue()){
						s_Logger.info("EventObject: newValue=false oldValue=true");
					}
					else{
						//then oldValue must be false
						s_Logger.info("EventObject: Impossible! newValue=false oldValue=false.");
					}					
				}
				if (oEvent.getNewValue()){
					s_Logger.warn("Device Attached!");
					if (m_DeviceStatusListener != null){
						m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(this, 2001));
					}
				}
				else if (oEvent.getOldValue()){
					s_Logger.warn("Device Unattached!");
					if (m_DeviceStatusListener != null){
						m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(this, 2003));
					}
				}
				else if (oEvent.getOldValue() != true){
					s_Logger.warn("Device Unattached!");
					if (m_DeviceStatusListener != null){
						m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(this, 2003));
					}
				}
				else{
					s_Logger.warn("SerialPortEvent.CD of unknown value!");
				}	
			}
		}
	}

	/**
	 * Method Name: void setTimeout(int nTimeout)
	 * Parameters: nTimeout
	 * Description: Sets the maximum time to wait for a message to be sent
	 *              or received.
	 */
	public void setTimeOut(int nTimeout){
		m_nTimeout = nTimeout;
	}

	/**
	 * Method Name: int getTimeOut()
	 * Parameters: None.
	 * Description: Returns the maximum time allowed for a message to be sent
	 *				or received.
	 */
	public int getTimeOut(){
		return(m_nTimeout);
	}

	/**
	 * Method Name: boolean getAck()
	 * Parameters: None.
	 * Description: Returns true if echo, acknowledge only socket communications is desired.
	 *				Otherwise, response message will be accepted.
	 */

	public boolean getAck(){
		return(m_bAckOnly);
	}
	/**
	 * Method Name: void setAck(boolean bAckOnly)
	 * Parameters: bAckOnly indicated if Ack only or response message is to be expected.
	 * Description: Sets the mode for the message response, Ack only or expect response message.
	 */
	
	public void setAck(boolean bAckOnly){
		m_bAckOnly = bAckOnly;
	}
	
	/**
	 * Method Name: vWaitOnMsg
	 * Parameters: None.
	 * Description: Causes the thread to wait until a message is received or
	 *				the timer interval expires.
	 */
	protected void vWaitOnMsg() throws CommException, Exception{
		synchronized (m_oEventMonitor){
			if (s_Logger.isDebugEnabled()){
				if (m_nVLI == 0){
					s_Logger.debug("vWaitOnMsg VLI is 0" );
				}
				else{
					s_Logger.debug("vWaitOnMsg VLI = " + m_nVLI );
				}
			}
			if (m_ExceptionSerial == null){
				try{
					// The wait returns on notify or after m_nTimeout ms. Either way,
					// handleSerialErrors then detects a timeout only by m_nVLI still being 0.
					if (m_bDisregardSerialEvent == false) m_oEventMonitor.wait(m_nTimeout);
					s_Logger.debug("Notified!");
				}
				catch (Exception exception){
					s_Logger.fatal("Caught Exception during WAIT", exception);
					throw new CommException("Could not wait for serial event", exception);
				}
				handleSerialErrors();
				if (m_nNdx < m_nVLI){
					s_Logger.fatal("Incomplete message received: " + m_nNdx + " of " + m_nVLI);
					throw new CommException("Incomplete message received");
				}
			}
			else{	//Something went wrong during the serialEvent
				s_Logger.debug("Handling serial errors");
				handleSerialErrors();			
			}
		}
	}
	/**
	 * Method Name: waitOnMsg
	 * Parameters: nTimeout - not used.
	 * Description: Not supported for serial communication; always returns null.
	 */
	public byte[] waitOnMsg(int nTimeout) throws Exception{
		return(null);
	}
	
	/**
	 * Method Name: byte[] baReceiveMessage()
	 * Parameters: None.
	 * Description:	Gets the bytes received from the device during serial event
	 *				handling and rebuilds the response message.
	 */
	public byte[] baReceiveMessage() throws CommException{
		byte[]baMsg = null;
		// Chunks are copied in arrival order into an array of exactly m_nVLI bytes.
		if (m_nVLI > 0){
			baMsg = new byte[m_nVLI];
			int nNdx = 0;
			byte[]baBytes;
			Enumeration elems = m_VectorOfMsgs.elements();
			while(elems.hasMoreElements()){
				baBytes = (byte[])elems.nextElement();
				int nCopy = Math.min(baBytes.length, m_nVLI - nNdx);
				System.arraycopy(baBytes, 0, baMsg, nNdx, nCopy);
				nNdx = nNdx + nCopy;
			}
		}
		if (s_Logger.isDebugEnabled()){
			s_Logger.debug(IngenicoUtility.getMsgBytes_(baMsg, baMsg.length));
		}
		return(baMsg);
	}
	/**
	 * Method Name: handleSerialErrors()
	 * Parameters: None.
	 * Description:	Handles serial errors received during the WAIT period or
	 *				during serial event handling.  Currently is handles 
	 *				timeouts and exceptions.
	 */
	private void handleSerialErrors() throws CommException, Exception{
		// The length check runs first, so a read that produced no length is reported as a timeout
		// even when an exception was also stored.
		if (m_nVLI == 0){
			s_Logger.fatal("Timeout on read data -vli = 0");
			throw new CommException("Timeout On Read Data");
		}
		else{
			if (s_Logger.isDebugEnabled()){
				s_Logger.debug("VLI = " + m_nVLI);
			}
		}
		if (m_ExceptionSerial != null){	
			s_Logger.fatal("Exception occurred: ", m_ExceptionSerial);
			throw m_ExceptionSerial;		
		}
	}
	/** 
	 * Method Name: closeConnection()
	 * Parameters: bClosePort - true to close the port.
	 * Description: Closes the port and streams
	 */
	public synchronized void closeConnection(boolean bClosePort) throws CommException{
		// Passing false leaves the port and streams open.
		if (bClosePort){
			if (m_SerialPort != null){
				try{
					s_Logger.info("Closing port");
					m_bIsPortOpen = false;
					m_OutputStream.close();
					m_InputStream.close();
				}
				catch(IOException ioe){
					s_Logger.fatal("Exception at close", ioe);
					throw new CommException("Serial Connection streams failed to close");
				}
				finally{
					// The port is closed and the parameters cleared even if closing a stream
					// fails. The next sendMsg then reloads parameters and reopens the port.
					m_CommParameters = null;
					m_SerialPort.close();
				}
			}
		}
	}
	/**
	 * Method Name: isOpen();
	 * Parameters: None.
	 * Description: Returns current state of connection.
	 */
	public boolean isOpen(){
		return(m_bIsPortOpen);
	}
	/**
	 * Method Name: byte[] sendMsg(Object oParms, 
	 *								byte[] byMessage, 
	 *								int nMessageLen)
	 * Parameters: oParms - Loacl and Remote device parms
	 * 							           (A parm class actually)
	 *			   byMessage  - the message bytes
	 *			   nMessageLen - the length of the message bytes
	 *
	 * Description: Sends message to remote host and receives response.
	 */
	public synchronized byte[] sendMsg(Object oParms, 
										byte[] byMessage, 
										int nMessageLen) throws CommException{

		// Parameters are fetched and the port opened only on the first call after construction or
		// close. Later calls ignore oParms.
		if (m_CommParameters == null){
			m_CommParameters = (CommParameters)CommManager.getRS232Parms(oParms);
			s_Logger.debug((m_CommParameters == null)? "Parms is NULL":"Parms is NOT NULL");
			try{
				if (!isOpen()){
					openConnection(m_CommParameters.getPortName());
				}
			}
			catch (CommException ex){
				m_CommParameters = null;
				throw ex;
			}
		}
		// All receive state is cleared before the write, so events for this response start from an
		// empty buffer.
		synchronized (m_oEventMonitor){
		m_bDisregardSerialEvent = false;
		m_bGotVli = false;
		m_nVLI = 0;//Num Bytes expected from method below
		m_nNdx = 0;
		m_VectorOfMsgs = new Vector(); //stores bytes from serial events 
		}
		try{
			// A stored exception from the previous exchange is cleared before the new message goes
			// out.
			m_ExceptionSerial = null;
			m_OutputStream.write(byMessage, 0, nMessageLen);
			m_OutputStream.flush();
		}
	 	catch (Exception e){
			s_Logger.fatal("Could not write message to port", e);
			throw new CommException("Could not write message to port", e);
	 	}
		finally{
			if (s_Logger.isDebugEnabled()){
				s_Logger.debug(IngenicoUtility.getMsgBytes_(byMessage, nMessageLen));
			}
		}
		byte[]baMsg = null;
		try{
			s_Logger.debug("Wait on message");
			vWaitOnMsg();
			s_Logger.debug("Get message bytes");
			//Either gets all the message or throws exception.
			baMsg = baReceiveMessage();	
		}
		catch (Exception e){
			s_Logger.fatal("Could not receive message from device", e);
			throw new CommException("Could not receive message from device", e);
		}
		finally{
			if (s_Logger.isDebugEnabled()){
				if (baMsg == null){
					s_Logger.debug("No message bytes received");
				}
				else{
					s_Logger.debug(IngenicoUtility.getMsgBytes_(baMsg, baMsg.length));
				}
			}		
		}
		try {
			// This 10 ms pause spaces consecutive messages. An interrupt is logged and the
			// response is still returned.
			Thread.sleep(10);//Device may need some time before next msg
		} 
		catch (InterruptedException e1) {
			s_Logger.fatal("InterruptedException", e1);
		}
		return(baMsg);
	}
	/**
	 * Method Name: openConnection()
	 * Parameters: sPort - the name of the port
	 * Description: Opens connection to the device.
	 */
	private synchronized void openConnection(String sPort) throws CommException{
		try{
			s_Logger.debug(sPort);
			m_CommPortIdentifier = CommPortIdentifier.getPortIdentifier(sPort);
		}	
		catch(NoSuchPortException e){
			s_Logger.fatal("NoSuchPortException", e);
			throw new CommException(e.getMessage(), e);
		}
		try{
			// The owner name is what other applications see when they request the port. open waits
			// up to 5000 ms for the port to be released.
			m_SerialPort = (SerialPort)m_CommPortIdentifier.open("Ingenico", 5000);
			s_Logger.info((m_SerialPort == null)? "Port is NULL" : "Port open");
		}		
		catch(PortInUseException e){
			s_Logger.fatal(e.getMessage(), e);
			throw new CommException(e.getMessage(), e);
		}
		try{
			// After the port is opened, a failure in this step or the next two closes the port
			// before rethrowing.
			setConnectionParameters();
		}
		catch(CommException e1){
			s_Logger.fatal("Could not set connection parameters", e1);
			m_SerialPort.close();
			throw new CommException(e1.getMessage(), e1);
		}

		try{
			m_OutputStream = m_SerialPort.getOutputStream();
			s_Logger.debug((m_OutputStream == null)? "OutputStream is NULL" : "Got OutputStream");
			m_InputStream = m_SerialPort.getInputStream();
			s_Logger.debug((m_InputStream == null)?"InputStream is NULL" : "Got InputStream");
		}
		catch(IOException e3){
			s_Logger.fatal("Could not get stream", e3);
			m_SerialPort.close();
			throw new CommException("Error opening i/o streams", e3);
		}
		try {
			s_Logger.info("Adding SerialPortEventListener");
			// javax.comm allows one event listener per port, and a second one causes
			// TooManyListenersException.
			m_SerialPort.addEventListener(this);
		}
		catch (TooManyListenersException e5) {
			s_Logger.fatal("TooManyListeners", e5);
			m_SerialPort.close();
			throw new CommException("Too many listners for port", e5);
		}
		// Without these two notifications serialEvent receives no carrier or data events, and
		// every read ends in a timeout.
		m_SerialPort.notifyOnCarrierDetect(true);
		m_SerialPort.notifyOnDataAvailable(true);
		try{
			// A 30 ms receive timeout keeps reads from the input stream from blocking
			// indefinitely.
			m_SerialPort.enableReceiveTimeout(30);
		}
		catch(UnsupportedCommOperationException eUnCommOpEx){
			s_Logger.fatal("Caught UnsupportedCommOperationException", eUnCommOpEx);
			m_SerialPort.close();
			throw new CommException("Can not set port timeout", eUnCommOpEx);
		}
		// Registering as ownership listener lets ownershipChange give up the port when another
		// application requests it.
		m_CommPortIdentifier.addPortOwnershipListener(this);
		// The open flag is set last, only after every step above has succeeded.
		m_bIsPortOpen = true;
		s_Logger.debug("SerialPort is physically open");
	}
	
	/**
	 * Method Name: setConnectionParameters()
	 * Parameters: None.
	 * Description: Sets the commports serial parameters 
	 *              (timeout, baud rate, databits, stop bits, parity)
	 */
	public void setConnectionParameters() throws CommException{
		try{
			// A failure here is only logged. A failure of the serial parameters below aborts the
			// open.
			setTimeOut(m_CommParameters.getTimeOut());
		}
		catch(Exception e){
			s_Logger.fatal("Setting timeout in SerialParameters", e);
		}
		try{
			// The stored integer codes are passed unchanged, since CommParameters uses the
			// javax.comm constant values.
			m_SerialPort.setSerialPortParams(m_CommParameters.getBaudRate(),
								   			m_CommParameters.getDatabits(),
								   			m_CommParameters.getStopbits(),
								   			m_CommParameters.getParity());
		}
		catch(Exception e){
			s_Logger.fatal("Could not set SerialParameters", e);
			throw new CommException("Invalid Serial Parameter", e);
		}
		s_Logger.debug("Connection parameters set");
	}
	
	/**
	 * Method Name: setSurrender()
	 * Parameters: bCanSurrender - boolean value 
	 * 					(true - can give up port, false - can not give up port)
	 * Description: Used to specify if this java application can surrender COM port.   
	 */
	public void setSurrender(boolean bCanSurrender){
		m_bCanSurrenderPort = bCanSurrender;
	}
	
	/**
	 * Method Name: ownershipChange()
	 * Parameters: nEvent - the port ownership event type
	 * Description: Closes port and surrenders control on Port ownership request occurs,
	 *              if surrendering the port is allowed.
	 */
	public void ownershipChange(int nEvent){
		if (s_Logger.isInfoEnabled()){
			s_Logger.info("ownershipChange event occurred: Type: " + nEvent);
			s_Logger.info((m_bCanSurrenderPort == true)? "Can surrender port":"Can not surrender port");
		}
		// Only an ownership request triggers any action, and only while surrendering is allowed.
		// Closing clears the parameters, so the next sendMsg reopens the port.
		if (nEvent == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED){
			s_Logger.info("CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED");
			if (m_bCanSurrenderPort){
				s_Logger.info((m_bCanSurrenderPort == true)? "Can Surrender Port":"Cannot surrender port");
				try{
					closeConnection(true);
					s_Logger.info("COM Port surrendered");							
				}
				catch (Exception e) {
					s_Logger.fatal("Exception while closing connection", e);
				}				
			}
		}
		else if (nEvent == CommPortOwnershipListener.PORT_OWNED){
			s_Logger.info("CommPortOwnershipListener.PORT_OWNED");
		}
		else if (nEvent == CommPortOwnershipListener.PORT_UNOWNED){
			s_Logger.info("CommPortOwnershipListener.PORT_UNOWNED");
		}
	}
	
	/**
	 * Method Name: addDeviceStatusListener()
	 * Parameters: deviceStatusListener object
	 * Description: DeviceService class will store the DeviceStatusListener object
	 * 				passed in here for event notification on device status changes.   
	 */
	
	public void addDeviceStatusListener(DeviceStatusListener deviceStatusListener){
		// Only one listener is kept, and a later call replaces the earlier one.
		m_DeviceStatusListener = deviceStatusListener;
	}
	
}
