package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.jpos.services.MessageHandlerClient;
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
 * The purpose of this class is to control and manipulate the serial port
 * stream. This class is also the listen for COMM serial related events as data
 * availability on the serial port or removal of dongle.
 */
public class DeviceStream implements DeviceStreamIfc, SerialPortEventListener, CommPortOwnershipListener {
	/**
	 * Only one status listener is held; it is passed along with every online or offline signal.
	 */
	private DeviceStatusListener m_DeviceStatusListener;
	private OutputStream m_OutputStream;
	private InputStream m_InputStream;
	private CommPortIdentifier m_CommPortIdentifier;
	private SerialPort m_SerialPort;
	private CommParameters m_CommParameters;
	private boolean m_bIsPortOpen;
	private Exception m_ExceptionSerial;
	/**
	 * Lock shared by the serial event thread and the thread waiting in vWaitOnMsg. Its wait calls
	 * release it, so the event thread can enter while a sender waits.
	 */
	private Object m_oEventMonitor;

	private int m_nTimeout;

	private boolean m_bAckOnly;
	private boolean m_bCanSurrenderPort;
	/**
	 * Per-message receive state. sendMsg resets it before each write, and serialEvent fills it in.
	 */
	private boolean m_bGotVli = false;
	private boolean m_bDisregardSerialEvent = false;
	/**
	 * Total message length, taken from the first bytes of the reply. It is compared with m_nNdx,
	 * so it counts every byte of the message, including the bytes that carry it.
	 */
	private int m_nVLI = 0;
	private int m_nNdx = 0;
	private Vector m_VectorOfMsgs;
	private String m_ServiceName;
	private Object m_oControlName;
	private MessageHandlerClient m_oClient;

	private static Logger s_Logger = Logger.getLogger(DeviceStream.class);

	/**
	 * Constructor - Class is constructed with the jposdevice service name and
	 * control name.
	 * 
	 * @param sServiceName
	 *            - The Jpos device service name.
	 * @param oControlName
	 *            - The Jpos device control name.
	 */
	public DeviceStream(String sServiceName, Object oControlName) {
		m_bIsPortOpen = false;
		m_oEventMonitor = new Object();
		// The default wait for a reply is 8000 ms. The configured value replaces it once the port
		// is opened.
		m_nTimeout = 8000;
		m_CommParameters = null;
		m_bAckOnly = false;
		m_bCanSurrenderPort = true;
		m_DeviceStatusListener = null;
		m_ServiceName = sServiceName;
		m_oControlName = oControlName;
		// toString dereferences both names, so neither may be null.
		s_Logger.info("TAG_INGENICO_. " + this.toString());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TAG_INGENICO_DeviceStream: ").append(this.hashCode()).append('\n');
		sb.append("Jpos Device Service Name: " + m_ServiceName.toString() + ".").append(" Jpos Control Name: " + m_oControlName.toString());
		return sb.toString();
	}

	/**
	 * Serial port event handler.
	 * 
	 * This method is the event handler for events that occur on the port.
	 * 
	 * @param SerialPortEvent
	 *            sevnt - The SerialPort event object.
	 */
	public void serialEvent(SerialPortEvent sevnt) {
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("TAG_INGENICO_. SerialPortEvent info. " + sevnt.toString());
			s_Logger.debug("TAG_INGENICO_. DeviceStream info. " + this.toString());
			s_Logger.debug("TAG_INGENICO_. Current thread info. " + Thread.currentThread().toString());
			s_Logger.debug("TAG_INGENICO_. Current thread name: " + Thread.currentThread().getName());
		}

		// Set once a full message has arrived. Later data events are drained and discarded until
		// the next sendMsg.
		if (m_bDisregardSerialEvent == false) {
			if (sevnt.getNewValue() == true || sevnt.getEventType() == SerialPortEvent.CD) {
				switch (sevnt.getEventType()) {
				case SerialPortEvent.DATA_AVAILABLE:
					byte[] readBuffer;
					synchronized (m_oEventMonitor) {
						int numberOfBytes = 0;
						try {
							// Waits 25 ms before reading so more of the reply can collect in the
							// driver. wait releases the monitor during that time.
							m_oEventMonitor.wait(25);
							numberOfBytes = m_InputStream.available();
							if (numberOfBytes > 0) {
								readBuffer = new byte[numberOfBytes];
								m_InputStream.read(readBuffer, 0, readBuffer.length);

								if (s_Logger.isDebugEnabled()) {
									s_Logger.debug("TAG_INGENICO_. available bytes: " + numberOfBytes);
									s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(readBuffer, numberOfBytes));
								}

								m_VectorOfMsgs.add(readBuffer);
								m_nNdx += readBuffer.length;
								// At least 2 bytes of the reply, possibly spread over chunks, are
								// needed to carry the length. A zero in
								// byte 1 means the length follows in bytes 2 and 3, low byte
								// first. For example, bytes 0x10 and 0x01 give 0x0110 = 272.
								// Otherwise byte 1 itself is the length.
								if (m_bGotVli == false && m_nNdx > 1) {
									byte[] baHead = baHeadBytes();
									if ((baHead[1] & 0x00FF) == 0x0000) {
										if (m_nNdx > 3) {
											m_bGotVli = true;
											m_nVLI = (((baHead[3] & 0x00FF) << 8) | (baHead[2] & 0x00FF));
										}
									} else if ((baHead[1] & 0x00FF) > 0x0000) {
										m_bGotVli = true;
										m_nVLI = (baHead[1] & 0x00FF);
									}
								}
							}
						} catch (Exception e) {
							s_Logger.fatal("TAG_INGENICO_. Caught Exception while reading bytes from port", e);
							m_ExceptionSerial = e;
						}
						// Wakes the sender only when at least the declared length has arrived. A
						// length below 5 never notifies, so the sender waits the full timeout.
						if ((m_nVLI >= 5) && (m_nVLI <= m_nNdx)) {
							m_bDisregardSerialEvent = true;
							if (s_Logger.isDebugEnabled()) s_Logger.debug("TAG_INGENICO_. Notifying. m_nVLI = " + m_nVLI);
							m_oEventMonitor.notify();
						}
					}
					break;
				// This branch signals online when carrier rises and offline when it drops.
				case SerialPortEvent.CD:
					s_Logger.info("TAG_INGENICO_" + (sevnt.getNewValue() ? ". _EventObject: newValue"
							: (sevnt.getOldValue() ? ". _EventObject: newValue=false oldValue=true"
									: ". _EventObject: Impossible! newValue=false oldValue=false.")));

					if (sevnt.getNewValue()) {
						s_Logger.warn("TAG_INGENICO_. _Device Attached!");
						signalOnline(2001);
					} else if (sevnt.getOldValue()) {
						s_Logger.debug("TAG_INGENICO_. _SerialPortEvent.CD sevnt.getOldValue()");
						s_Logger.warn("TAG_INGENICO_. _Device Unattached!");
						signalOffline(2003);
					} else if (!sevnt.getOldValue()) {
						s_Logger.warn("TAG_INGENICO_. _Device Unattached!");
						signalOffline(2003);
					} else {
						s_Logger.warn("TAG_INGENICO_. _SerialPortEvent.CD of unknown value!");
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Disregard serial events received after Serial Data Available
			// and expected vli bytes have been received.
			s_Logger.debug("TAG_INGENICO_. Disregarding Serial Event");
			s_Logger.debug("TAG_INGENICO_. " + (sevnt.getEventType() == SerialPortEvent.DATA_AVAILABLE ? "DATA_AVAILABLE" : "Not of type DATA_AVAILABLE"));
			// Drains trailing bytes so they do not end up in the next reply.
			if (sevnt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				try {
					int nNumberOfBytes = m_InputStream.available();
					if (nNumberOfBytes > 0) {
						byte[] readBuffer = new byte[nNumberOfBytes];
						m_InputStream.read(readBuffer, 0, readBuffer.length);
						if (s_Logger.isDebugEnabled()) s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(readBuffer, nNumberOfBytes));
					}
				} catch (IOException e) {
					s_Logger.fatal("TAG_INGENICO_. IOException at read while disregarding serial event." + e.getMessage());
				}
			} else if (sevnt.getEventType() == SerialPortEvent.CD) {
				s_Logger.info("TAG_INGENICO_. " + (sevnt.getNewValue() ? "EventObject: newValue" : (sevnt.getOldValue() ? "EventObject: newValue=false oldValue=true"
						: "EventObject: Impossible! newValue=false oldValue=false.")));
				if (sevnt.getNewValue()) {
					s_Logger.warn("TAG_INGENICO_. Device Attached!");
					signalOnline(2001);
				} else if (sevnt.getOldValue()) {
					s_Logger.debug("TAG_INGENICO_. SerialPortEvent.CD sevnt.getOldValue()");
					s_Logger.warn("TAG_INGENICO_. Device Unattached!");
					signalOffline(2003);
				} else if (!sevnt.getOldValue()) {
					s_Logger.warn("TAG_INGENICO_. Device Unattached!");
					signalOffline(2003);
				} else {
					s_Logger.warn("TAG_INGENICO_. SerialPortEvent.CD of unknown value!");
				}
			}
		}
	}

	/**
	 * Virtual offline signal from this class to the base service class.
	 * 
	 * @param int
	 *            nFlag - The jpos flag for the type of offline.
	 */
	public void signalOffline(int nFlag) {
		if (getClient() != null) {
			// The client must be a BaseJposDeviceService, or the cast fails. The method does
			// nothing without a client.
			BaseJposDeviceService mr = (BaseJposDeviceService) getClient();
			mr.signalOffline(nFlag, this, m_DeviceStatusListener);
		}
	}

	/**
	 * Virtual online signal from this class to the base service class.
	 * 
	 * @param int
	 *            nFlag - The jpos flag for the type of online.
	 */
	public void signalOnline(int nFlag) {
		if (getClient() != null) {
			BaseJposDeviceService mr = (BaseJposDeviceService) getClient();
			mr.signalOnline(nFlag, this, m_DeviceStatusListener);
		}
	}

	/**
	 * Sets the ports time out value.
	 * 
	 * @param nValue -
	 *            The time out value in milliseconds.
	 */
	public void setTimeOut(int nValue) {
		m_nTimeout = nValue;
	}

	/**
	 * Returns the ports time out value.
	 * 
	 * @return int - The time out value in milliseconds.
	 */
	public int getTimeOut() {
		return m_nTimeout;
	}

	/**
	 * Returns the boolean value indicating whether the class has to send the
	 * Ack or not for this session.
	 * 
	 * @return boolean - True means the class shall send the ACK.
	 */
	public boolean getAck() {
		return m_bAckOnly;
	}

	/**
	 * Sets the boolean value indicating whether the class shall send the Ack or
	 * not in this session.
	 * 
	 * @param value -
	 *            True means that the class shall send the ACK.
	 */
	public void setAck(boolean value) {
		m_bAckOnly = value;
	}

	/**
	 * Returns the serial port.
	 * 
	 * @return SerialPort - The serial port instance.
	 */
	public SerialPort getSerialPort() {
		return m_SerialPort;
	}

	/**
	 * Waits on the SerialPortEventListener entry event.
	 * 
	 * This method will synchronize on the m_oEventMonitor Object and will wait
	 * on this object for a given time. This method shall be used by other
	 * classes from which they will send the request for the event monitor to
	 * wait or it could be invoked from within this class also.
	 * 
	 * @throws Exception
	 * @throws CommException
	 */
	protected void vWaitOnMsg() throws CommException, Exception {
		synchronized (m_oEventMonitor) {

			if (s_Logger.isDebugEnabled()) s_Logger.debug("TAG_INGENICO_" + (m_nVLI == 0 ? ". vWaitOnMsg VLI is 0" : ". vWaitOnMsg VLI = " + m_nVLI));

			// A read error stored before the wait skips the wait and is reported at once.
			if (m_ExceptionSerial == null) {
				try {
					// This returns early on notify, or after m_nTimeout ms. A timeout of 0 waits
					// until notified. A negative value throws, and the caller gets a
					// CommException.
					// The wait is skipped when the full reply has already arrived.
					if (m_bDisregardSerialEvent == false) m_oEventMonitor.wait(m_nTimeout);
					s_Logger.debug("TAG_INGENICO_. Notified!");
				} catch (Exception e) {
					s_Logger.fatal("TAG_INGENICO_. Caught Exception during WAIT", e);
					throw new CommException("Could not wait for serial event", e);
				}
				handleSerialErrors();
			} else {
				s_Logger.debug("TAG_INGENICO_. Handling serial errors");
				handleSerialErrors();
			}
		}
	}

	/**
	 * Not supported by this stream; always returns null.
	 * 
	 * @param int
	 *            nFlag - Ignored.
	 * @return byte[] - Always null.
	 * @throws Exception
	 */
	public byte[] waitOnMsg(int nFlag) throws Exception {
		return null;
	}

	// ////////////////////////////////////////////////
	//
	// Receive Request/Response from Device
	//
	// ////////////////////////////////////////////////
	public byte[] baReceiveMessage() throws CommException {
		int currSize = 0;
		byte[] ret = null;

		// Joins the stored chunks into one array of exactly m_nVLI bytes. It returns null when no
		// length was seen. For example, with a length of 10 and chunks of 6 and 7 bytes, it copies
		// 6 and then 4, and drops 3. If fewer bytes arrived, the tail stays zero.
		if (m_nVLI > 0) {
			ret = new byte[m_nVLI];
			Enumeration e = m_VectorOfMsgs.elements();
			while (e.hasMoreElements()) {
				byte[] inBuffer = (byte[]) e.nextElement();
				int sizeOfBuffer = inBuffer.length;
				if (currSize + sizeOfBuffer > m_nVLI) {
					s_Logger.warn("TAG_INGENICO_.DeviceStream: ignore garbage data");
					sizeOfBuffer = m_nVLI - currSize;
				}
				if (sizeOfBuffer > 0) {
					System.arraycopy(inBuffer, 0, ret, currSize, sizeOfBuffer);
					currSize += sizeOfBuffer;
				}
			}
		}
		if (s_Logger.isDebugEnabled() && ret != null) {
			s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(ret, ret.length));
		}
		return ret;
	}

	private byte[] baHeadBytes() {
		byte[] baHead = new byte[4];
		int n = 0;
		Enumeration e = m_VectorOfMsgs.elements();
		while (e.hasMoreElements() && n < baHead.length) {
			byte[] chunk = (byte[]) e.nextElement();
			for (int i = 0; i < chunk.length && n < baHead.length; i++) {
				baHead[n++] = chunk[i];
			}
		}
		return baHead;
	}

	private void handleSerialErrors() throws CommException, Exception {
		// A missing length is reported as a timeout, ahead of any stored read error.
		if (m_nVLI == 0) {
			s_Logger.fatal("TAG_INGENICO_. Timeout on read data -vli = 0");
			throw new CommException("Timeout On Read Data");
		}
		if (s_Logger.isDebugEnabled()) s_Logger.debug("TAG_INGENICO_. VLI = " + m_nVLI);
		if (m_ExceptionSerial != null) {
			s_Logger.fatal("TAG_INGENICO_. Exception occurred: ", m_ExceptionSerial);
			throw m_ExceptionSerial;
		}
		if (m_nNdx < m_nVLI) {
			s_Logger.fatal("TAG_INGENICO_. Timeout on read data - message incomplete");
			throw new CommException("Timeout On Read Data");
		}
	}

	/**
	 * Closes the terminal connection.
	 * 
	 * This method will first close the output and input streams connected to the
	 * serial port and then it will finally close the serial port itself.
	 * 
	 * @param boolean
	 *            bClose - Value to instruct this method to close the connection.
	 * @throws CommException
	 */
	public synchronized void closeConnection(boolean bClose) throws CommException {
		if (bClose && (m_SerialPort != null)) {
			try {
				s_Logger.info("TAG_INGENICO_. Closing port");
				// The port is closed in finally even if a stream fails to close. Clearing
				// m_CommParameters makes the next sendMsg reload the parameters and reopen the
				// port.
				m_bIsPortOpen = false;
				m_OutputStream.close();
				m_InputStream.close();
			} catch (IOException e) {
				s_Logger.fatal("TAG_INGENICO_. Exception at close", e);
				throw new CommException("Serial Connection streams failed to close");
			} finally {
				m_CommParameters = null;
				s_Logger.debug("TAG_INGENICO_. Port will be closed.");
				m_SerialPort.close();
				s_Logger.debug("TAG_INGENICO_. Port is now closed.");
			}
		}
	}

	/**
	 * Returns whether the terminal connection is open.
	 * 
	 * 
	 * @return boolean - True if the port is open.
	 */
	public boolean isOpen() {
		return m_bIsPortOpen;
	}

	/**
	 * Sends a message on the output stream of the serial port.
	 * 
	 * 
	 * @param Object
	 *            parms - A collection of Jpos Service Parameters from the
	 *            JposEntry object.
	 * @return byte [] - The message received.
	 */
	public synchronized byte[] sendMsg(Object parms, byte[] baData, int nLen) throws CommException {
		// Parameters are loaded and the port opened only on the first send, after a close, or
		// after a failed open.
		if (m_CommParameters == null) {
			m_CommParameters = (CommParameters) CommManager.getRS232Parms(parms);
			s_Logger.debug("TAG_INGENICO_. " + ((m_CommParameters == null) ? "Parms is NULL" : "Parms is NOT NULL"));
			try {
				if (!isOpen()) openConnection(m_CommParameters.getPortName());
			} catch (CommException ce) {
				m_CommParameters = null;
				throw ce;
			}
		}
		// The receive state is reset before writing because the reply can arrive as soon as the
		// data is flushed.
		m_bDisregardSerialEvent = false;
		m_bGotVli = false;
		m_nVLI = 0;
		m_nNdx = 0;
		m_VectorOfMsgs = new Vector();
		try {
			m_ExceptionSerial = null;
			// Writes the first nLen bytes of baData.
			m_OutputStream.write(baData, 0, nLen);
			m_OutputStream.flush();
		} catch (Exception e) {
			s_Logger.fatal("TAG_INGENICO_. Could not write message to port", e);
			throw new CommException("Could not write message to port", e);
		} finally {
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("TAG_INGENICO_. " + IngenicoUtility.getMsgBytes_(baData, nLen));
			}
		}
		byte[] ret = null;

		try {
			s_Logger.debug("TAG_INGENICO_. Wait on message");
			vWaitOnMsg();
			s_Logger.debug("TAG_INGENICO_. Get message bytes");
			ret = baReceiveMessage();
		} catch (Exception e) {
			s_Logger.fatal("TAG_INGENICO_. Could not receive message from device", e);
			throw new CommException("Could not receive message from device", e);
		} finally {
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("TAG_INGENICO_. " + (ret == null ? "No message bytes received" : IngenicoUtility.getMsgBytes_(ret, ret.length)));
			}
		}

		try {
			// Pauses 10 ms before returning. An interrupt is only logged, and the thread's
			// interrupt status is not restored.
			Thread.sleep(10);
		} catch (InterruptedException ie) {
			s_Logger.fatal("TAG_INGENICO_. InterruptedException", ie);
		}

		return ret;
	}

	private synchronized void openConnection(String sPortName) throws CommException {

		try {
			s_Logger.debug("TAG_INGENICO_. " + sPortName);
			m_CommPortIdentifier = CommPortIdentifier.getPortIdentifier(sPortName);
		} catch (NoSuchPortException e) {
			s_Logger.fatal("TAG_INGENICO_. NoSuchPortException", e);
			// The available ports are logged to help match the configured name.
			for (Enumeration en = CommPortIdentifier.getPortIdentifiers(); en.hasMoreElements();) {
				CommPortIdentifier id = (CommPortIdentifier) en.nextElement();
				s_Logger.debug("Available port: " + id.getName());
			}

			throw new CommException(e.getMessage(), e);
		}
		try {
			// Waits up to 5000 ms for another owner to release the port.
			m_SerialPort = (SerialPort) m_CommPortIdentifier.open("Ingenico", 5000);
			s_Logger.info("TAG_INGENICO_" + (m_SerialPort == null ? ". Port is NULL" : ". Port open"));
		} catch (PortInUseException e) {
			s_Logger.warn("TAG_INGENICO_. " + sPortName + " Current owner: " + m_CommPortIdentifier.getCurrentOwner());
			s_Logger.fatal("TAG_INGENICO_. " + e.getMessage(), e);
			throw new CommException(e.getMessage(), e);
		}
		s_Logger.info("TAG_INGENICO_. " + sPortName + " Current owner: " + m_CommPortIdentifier.getCurrentOwner());

		try {
			// After this point, each failure closes the port before throwing, so it is not left
			// owned.
			setConnectionParameters();
		} catch (CommException e) {
			s_Logger.fatal("TAG_INGENICO_. Could not set connection parameters", e);
			s_Logger.debug("TAG_INGENICO_. Port will be closed.");
			m_SerialPort.close();
			s_Logger.debug("TAG_INGENICO_. Port is now closed.");
			throw new CommException(e.getMessage(), e);
		}

		try {
			m_OutputStream = m_SerialPort.getOutputStream();
			s_Logger.debug("TAG_INGENICO_. " + (m_OutputStream == null ? "OutputStream is NULL" : "Got OutputStream"));
			m_InputStream = m_SerialPort.getInputStream();
			s_Logger.debug("TAG_INGENICO_. " + (m_InputStream == null ? "InputStream is NULL" : "Got InputStream"));
		} catch (IOException e) {
			s_Logger.fatal("TAG_INGENICO_. Could not get stream", e);
			s_Logger.debug("TAG_INGENICO_. Port will be closed.");
			m_SerialPort.close();
			s_Logger.debug("TAG_INGENICO_. Port is now closed.");
			throw new CommException("Error opening i/o streams", e);
		}

		try {
			s_Logger.info("TAG_INGENICO_. Adding SerialPortEventListener");
			// The listener is registered before notifications are enabled, so no event is lost.
			m_SerialPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			s_Logger.fatal("TAG_INGENICO_. TooManyListeners", e);
			s_Logger.debug("TAG_INGENICO_. Port will be closed.");
			m_SerialPort.close();
			s_Logger.debug("TAG_INGENICO_. Port is now closed.");
			throw new CommException("Too many listners for port", e);
		}

		m_SerialPort.notifyOnCarrierDetect(true);
		m_SerialPort.notifyOnDataAvailable(true);
		try {
			// A blocking read returns after at most 30 ms.
			m_SerialPort.enableReceiveTimeout(30);
		} catch (UnsupportedCommOperationException e) {
			s_Logger.fatal("TAG_INGENICO_. Caught UnsupportedCommOperationException", e);
			s_Logger.debug("TAG_INGENICO_. Port will be closed.");
			m_SerialPort.close();
			s_Logger.debug("TAG_INGENICO_. Port is now closed.");
			throw new CommException("Can not set port timeout", e);
		}

		m_CommPortIdentifier.addPortOwnershipListener(this);
		// Marked open only after every step above has succeeded.
		m_bIsPortOpen = true;
		s_Logger.debug("TAG_INGENICO_. SerialPort is physically open");
	}

	public void setConnectionParameters() throws CommException {
		try {
			// A bad timeout is only logged, and the previous value stays in use. Bad line settings
			// abort the open.
			setTimeOut(m_CommParameters.getTimeOut());
		} catch (Exception e) {
			s_Logger.fatal("TAG_INGENICO_. Setting timeout in SerialParameters", e);
		}
		try {
			m_SerialPort.setSerialPortParams(m_CommParameters.getBaudRate(), m_CommParameters.getDatabits(), m_CommParameters.getStopbits(), m_CommParameters.getParity());
		} catch (Exception e) {
			s_Logger.fatal("TAG_INGENICO_. Could not set SerialParameters", e);
			throw new CommException("Invalid Serial Parameter", e);
		}
		s_Logger.debug("TAG_INGENICO_. Connection parameters set");
	}

	/**
	 * @jpos.property default="true"
	 */
	public void setSurrender(boolean bValue) {
		m_bCanSurrenderPort = bValue;
	}

	/**
	 * Implementation of ownershipChange method from CommPortOwenershipListener
	 * interface.
	 * 
	 * @param int evt - The event type
	 */
	public void ownershipChange(int evt) {
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("TAG_INGENICO_. ownershipChange event occurred: Type: " + evt);
			s_Logger.info("TAG_INGENICO_" + (m_bCanSurrenderPort ? ". Can surrender port" : ". Can not surrender port"));
		}

		if (evt == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
			s_Logger.info("TAG_INGENICO_. CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED");
			// closeConnection locks this object, like sendMsg, so a surrender waits for a send in
			// progress to finish. Errors during the close are only logged.
			if (m_bCanSurrenderPort) {
				s_Logger.info("TAG_INGENICO_" + (m_bCanSurrenderPort ? ". Can Surrender Port" : ". Cannot surrender port"));
				try {
					closeConnection(true);
					s_Logger.info("TAG_INGENICO_. COM Port surrendered");
				} catch (Exception e) {
					s_Logger.fatal("TAG_INGENICO_. Exception while closing connection", e);
				}
			}
		} else if (evt == CommPortOwnershipListener.PORT_OWNED) {
			s_Logger.info("TAG_INGENICO_. CommPortOwnershipListener.PORT_OWNED");
		} else if (evt == CommPortOwnershipListener.PORT_UNOWNED) {
			s_Logger.info("TAG_INGENICO_. CommPortOwnershipListener.PORT_UNOWNED");
		}
	}

	public void addDeviceStatusListener(DeviceStatusListener ls) {
		m_DeviceStatusListener = ls;
	}

	public void setClient(MessageHandlerClient m) {
		m_oClient = m;
	}

	public MessageHandlerClient getClient() {
		return m_oClient;
	}
}
