package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class implements DeviceStreamIfc, it is meant to provide a simple serial
 * messaging interface. This class is unique in that it's serial support is
 * specifically for the ET1K. Both it and Rs232Connect_Default have a lot of
 * code in common.
 */
public class Rs232Connect_Et1k implements DeviceStreamIfc,
		SerialPortEventListener {

	private Object portOwner = null;
	private OutputStream os;

	private InputStream is;

	private CommPortIdentifier portId;

	private SerialPort spPort;

	private CommParameters currentParms;

	private boolean isPhysicallyOpen = false;

	private java.lang.Exception serialException;

	private Object eventMonitor = new Object();

	private byte[] rcvMsg;

	private int timeOut = 20000;

	private boolean ACK_ONLY = false;

	/**
	 * Public Rs232Connect_Et1k constructor.
	 */
	public Rs232Connect_Et1k() {
		super();

		currentParms = null;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Rs232Connect_Et1k: ");
		sb.append(this.hashCode());

		return sb.toString();
	}

	/**
	 * Serial event listener for port input.
	 * 
	 */
	public void serialEvent(SerialPortEvent event) {
		// Only DATA_AVAILABLE events whose new value is true are handled; other events are
		// ignored.
		if (event.getNewValue()) {
			switch (event.getEventType()) {
				case SerialPortEvent.DATA_AVAILABLE:
					// Reading under eventMonitor means a waiter sees rcvMsg and serialException
					// only together with the notify below.
					synchronized (eventMonitor) {
						try {
							int nSize = 0;
							int nTmp = 0;

							boolean bEOT = false;
							boolean bFinished = false;
							long lStart = System.currentTimeMillis();

							// Read first byte.
							nTmp = is.read();
							// This break leaves the event-type switch. The finally block still
							// notifies, so a waiter wakes with rcvMsg null and reports a timeout.
							if (nTmp == -1) {
								break;
							}

							// Replies are capped at 256 bytes. appendByte throws past that, which
							// ends in the error marker below.
							byte[] barRcvBuff = new byte[256];

							/* The first byte decides how the rest of the message is read. */
							switch (nTmp) {
								case 0:
								case 5:
									// Read until no more data is available.
									barRcvBuff[nSize++] = (byte) nTmp;
									// Relies on the 30 ms receive timeout set in openConnection:
									// read returns -1 once the line is quiet, which ends the
									// message.
									while (nTmp != -1) {
										nTmp = is.read();
										if (nTmp == -1) {
											break;
										}
										nSize = appendByte(barRcvBuff, nSize, nTmp);
									}
                                    break;
								case 2:
									// Read remainder of message, including the byte after the end marker.
									barRcvBuff[nSize++] = (byte) nTmp;
									// Stops one byte after the first end marker, keeping the byte
									// that follows it; for example 2, data, 3, x ends in x. Reads
									// that return -1 are retried until timeOut has passed.
									while (!bFinished) {
										nTmp = is.read();
										if (nTmp != -1) {
											if (bEOT) {
												bFinished = true;
											}

											if (nTmp == 3 || (byte) nTmp == -4) {
												bEOT = true;
											}

											nSize = appendByte(barRcvBuff, nSize, nTmp);
										} else if (System.currentTimeMillis() - lStart > timeOut) {
											throw new IOException("Incomplete message");
										}
									}
                                    break;
								case 6:
									// ACK, optionally followed by a message.
									barRcvBuff[nSize++] = (byte) nTmp;
									// With setAck(true) only the single ACK byte is returned;
									// otherwise the framed message after it is read as in case 2.
									if (getAck()) {
										break;
									}
									while (!bFinished) {
										nTmp = is.read();
										if (nTmp != -1) {
											if (bEOT) {
												bFinished = true;
											}

											if (nTmp == 3 || (byte) nTmp == -4) {
												bEOT = true;
											}

											nSize = appendByte(barRcvBuff, nSize, nTmp);
										} else if (System.currentTimeMillis() - lStart > timeOut) {
											throw new IOException("Incomplete message");
										}
									}
                                    break;
								case 21:
									// NAK
									barRcvBuff[nSize++] = (byte) nTmp;
                                    break;
								// Any other first byte yields an empty rcvMsg, not null, so the
								// waiter gets a zero-length reply.
								default:
									break;
							} // switch(nTmp)

							rcvMsg = new byte[nSize];
							System.arraycopy(barRcvBuff, 0, rcvMsg, 0, nSize);
						} catch (Exception e) {
							// A failure is posted as a one-byte message of -1 together with the
							// exception. The non-null rcvMsg keeps handleSerialErrors from
							// reporting a timeout.
							serialException = e;
							rcvMsg = new byte[1];
							rcvMsg[0] = -1;
						} finally {
							eventMonitor.notify();
						}
					}
                    break;
			} // switch(event.getEventType())
		} // if (event.getNewValue())
	}

	/**
	 * Set this Connections timeout.
	 * 
	 * @param timeOut
	 *            Receive timeout (in ms)
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	private static int appendByte(byte[] buf, int pos, int value) throws IOException {
		if (pos >= buf.length) {
			throw new IOException("Receive buffer full");
		}
		buf[pos] = (byte) value;
		return pos + 1;
	}

	/**
	 * Get timeout for this connection.
	 * 
	 * @return Receive timeout (in ms)
	 */
	public int getTimeOut() {
		return this.timeOut;
	}

	public boolean getAck() {
		return ACK_ONLY;
	}

	public void setAck(boolean ackonly) {
		ACK_ONLY = ackonly;
	}

	/**
	 * Wait for resposne message from device.
	 */
	protected void vWaitOnMsg() throws CommException, Exception {

        synchronized (eventMonitor) {
            // Waits only if nothing has arrived yet, so an early reply is not missed. A timeOut of
            // 0 waits without limit.
            if (rcvMsg == null && serialException == null) {
                try {
                    eventMonitor.wait(timeOut);
                } catch (InterruptedException ex) {
                    // Suppress this exception
                }

                // An interrupt is ignored here, so it is reported as a timeout if no reply has
                // arrived.
                handleSerialErrors();
            } else {
                handleSerialErrors();
            }
        }
	}

	/**
	 * Returns the reply and clears it so the next call waits for a fresh one. Returns null if
	 * interrupted while waiting.
	 */
	public byte[] waitOnMsg(int msTimeOut) throws Exception {

        byte[] ret;
        synchronized (eventMonitor) {
            if (rcvMsg == null && serialException == null) {
                try {
                    eventMonitor.wait(msTimeOut);
                } catch (InterruptedException ex) {
                    return null;
                }

                handleSerialErrors();
            } else {
                handleSerialErrors();
            }

            ret = rcvMsg;

            rcvMsg = null;

            return ret;
        }
	}

	private void handleSerialErrors() throws CommException, Exception {
		if (rcvMsg == null)
			throw new CommException("Timeout On Read Data");

		if (serialException != null) {
			Exception e = serialException;
			serialException = null;
			rcvMsg = null;
			throw e;
		}
	}

	public byte[] baReceiveMessage() throws CommException {
		byte[] baRetVal = null;

		// Expects rcvMsg to be set, as it is after vWaitOnMsg. A leading -1 is the read-failure
		// marker from serialEvent.
		if (rcvMsg.length > 0 && rcvMsg[0] == -1) {
			rcvMsg = null;
			throw new CommException("Error Reading Port");
		} else {
			baRetVal = rcvMsg;
			rcvMsg = null;
		}

		return baRetVal;
	}

	public synchronized void closeConnection(boolean closePort)
			throws CommException {

		// portOwner is cleared even when closePort is false. The streams are closed before the
		// port.
		portOwner = null;

		if (closePort) {
			if (spPort != null) {
				try {
					isPhysicallyOpen = false;

					os.close();
					is.close();
				} catch (IOException e) {
					spPort.close();
					throw new CommException("Serial Connection streams failed to close");
				}

				spPort.close();
			}
		}
	}

	/**
	 * Determines whether or not connection is open.
	 * 
	 * @return <code>boolean</code> true if the connection is open.
	 */
	public boolean isOpen() {
		return isPhysicallyOpen;
	}

	/**
	 * Send message to Cad. This function returns a response from Cad.
	 * 
	 * @param config
	 *            Object
	 * @param msg
	 *            byte[]
	 * @param msgLen
	 *            int
	 * @throws CommException
	 * @return byte[]
	 */
	public synchronized byte[] sendMsg(Object config, byte[] msg, int msgLen) throws CommException {
		byte[] bResponse = null;

		// should we create new parms ??
		if (currentParms == null || !CommManager.matchParms(config, currentParms)) {
			// The port is closed and the parameters replaced only on the first call or when
			// config no longer matches the current parameters.
			this.closeConnection(true);
			currentParms = (CommParameters) CommManager.getRS232Parms(config);
		}

			// --------- ATTEMPT TO OPEN/SETUP SERIAL PORT ------------------
			// --------------------------------------------------------------
			for (int open = 0; open < 1; open++) {
				try {
					if (!this.isOpen()) {
						this.openConnection(currentParms.getPortName());
					}
				} catch (Exception ex) {
					currentParms = null;
					spPort = null;
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
					}
				}
			}
			// --------------------------------------------------------------

		// --------- SEND THE MESSAGE -------------
		// ----------------------------------------
		long lTime = 0;
		StringBuffer sbError = new StringBuffer();

		try {
			// Clearing before the write keeps a stale reply or error from being taken as the
			// answer to this message.
			rcvMsg = null;
			serialException = null;
			// A msgLen of 0 writes nothing but still waits for a reply.
			if (msgLen > 0) {
				lTime = System.currentTimeMillis();
				sbError.append("\nTime stamp: " + lTime);
				os.write(msg, 0, msgLen);

				sbError.append("\nBytes written: ");
				sbError.append(IngenicoUtility.getMsgBytes(msg, msgLen));
			}
		} catch (Exception e) {
			sbError.append("\nCould not send message: ");
			lTime = System.currentTimeMillis();
			sbError.append("\nTime stamp: " + lTime);
			sbError.append(IngenicoUtility.getMsgBytes(msg, msgLen));

			throw new CommException(sbError.toString(), e);
		}

		try {
			// A one-byte message is send-only: no reply is awaited and null is returned.
			if (msgLen != 1) {
				sbError.append("\nWaiting on mesage.");
				lTime = System.currentTimeMillis();
				sbError.append("\nTime stamp: " + lTime);
				vWaitOnMsg();
				portOwner = null;
				bResponse = baReceiveMessage();
			}
		} catch (Exception e) {
			sbError.append("\nCould not get response from device.");
			lTime = System.currentTimeMillis();
			sbError.append("\nTime stamp: " + lTime);
			sbError.append("\nBytes read: ");
			sbError.append(bResponse == null ? "None" : IngenicoUtility.getMsgBytes(bResponse, bResponse.length));
			sbError.append("\ntimeOut set to: " + getTimeOut());
			sbError.append(portOwner == null ? "\nportOwner is null"
					: "\nportOwner is " + portOwner.toString());

			throw new CommException(sbError.toString(), e);
		}

		try {
			// Every exchange ends with a 100 ms pause before returning.
			Thread.sleep(100);
		} catch (InterruptedException ie) {
		}

		return bResponse;
	}

	/**
	 * Open connection to the specified serial port.
	 * 
	 * @param portName
	 *            Name of port to be opened provided as a string.
	 * @throws CommException
	 */
	private synchronized void openConnection(String portName)
			throws CommException {
		try {
			// --------- LOCATE PORT IDENTIFIER -------
			// ----------------------------------------
			portId = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException e) {
			throw new CommException(e.getMessage(), e);
		}

		// --------- OPEN SERIAL PORT -------------
		// ----------------------------------------
		try {
			// The owner name carries the port name; for example, port COM1 is opened as
			// "Universal_COM1". Waits up to 10000 ms for the port.
			this.spPort = (SerialPort) portId.open("Universal_" + portName, 10000);
		} catch (PortInUseException e) {
			throw new CommException(e.getMessage(), e);
		}

		// Each failure after this point up to the listener registration closes the port again
		// before rethrowing.
		try {
			this.setConnectionParameters();
		} catch (CommException e) {
			spPort.close();

			throw new CommException(e.getMessage(), e);
		}

		// --------- OPEN I/O -------------
		// --------------------------------
		try {
			os = spPort.getOutputStream();
			is = spPort.getInputStream();
		} catch (IOException e) {
			spPort.close();
			throw new CommException("Error opening i/o streams", e);
		}

		// --------- ADD LISTENER FOR INCOMING DATA ---
		// --------------------------------------------
		try {
			spPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			spPort.close();
			throw new CommException("Too many listners for port", e);
		}

		// --------- CHECK TO SEE IF WE CAN SET PORT TIMEOUTS -----------
		// --------------------------------------------------------------
		try {
			spPort.notifyOnDataAvailable(true);
			// Makes reads in serialEvent return -1 after 30 ms with no data, which ends the
			// read-until-idle case.
			spPort.enableReceiveTimeout(30);
		} catch (UnsupportedCommOperationException e) {
			spPort.close();
			throw new CommException("Can not set port timeout", e);
		}

		// No ownership listener is registered, so this class never gives up the port when another
		// application requests it.
		isPhysicallyOpen = true;
	}

	public void setConnectionParameters() throws CommException {
		try {
			// If the parameters cannot supply a timeout, the previous timeOut stays.
			this.setTimeOut(currentParms.getTimeOut());
		} catch (Exception e) {
			// don't worry about this exception just catch it.
		}

		try {
			spPort.setSerialPortParams(currentParms.getBaudRate(),
					currentParms.getDatabits(), currentParms.getStopbits(),
					currentParms.getParity());
		} catch (Exception e) {
			throw new CommException("Invalid Serial Parameter", e);
		}
	}

	/**
	 * Only clears portOwner. The flag is not kept, since this class has no ownership handling.
	 */
	public void setSurrender(boolean surrenderable) {
		portOwner = null;
	}

	public void addDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
	}

	private MessageHandlerClient m_oClient;

	public void setClient(MessageHandlerClient oClient) {
		m_oClient = oClient;
	}

	public MessageHandlerClient getClient() {
		return m_oClient;
	}

	public SerialPort getSerialPort() {
		return spPort;
	}
}
