/*
 * Drives a serial device over javax.comm by splitting incoming bytes into messages according to
 * their first byte and handing each message to a waiting caller. sendMsg opens the port when it is
 * closed or the caller's parameters change, clears the shared reply slot, writes, and waits in
 * vWaitOnMsg on eventMonitor. serialEvent, on the port's event thread, reads one message:
 * length-prefixed, ETX-terminated, or a single ACK or NAK byte. It stores the message in rcvMsg or
 * records serialException, then notifies. waitOnMsg collects a message the same way with a
 * caller-given limit, and an ownership listener gives the port up when surrender is enabled.
 */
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
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class Rs232Connect_I6k implements DeviceStreamIfc, SerialPortEventListener, CommPortOwnershipListener {

	private Object portOwner= null;
	private OutputStream os;
	private InputStream is;
	private CommPortIdentifier portId;
	private SerialPort spPort;
	private CommParameters currentParms = null;
	private boolean isPhysicallyOpen = false;
	/**
	 * Read error recorded by serialEvent and rethrown by handleSerialErrors; cleared by sendMsg
	 * before each write.
	 */
	private Exception serialException;
	/**
	 * Lock shared by serialEvent, vWaitOnMsg and waitOnMsg; the event thread fills rcvMsg and
	 * notifies under it.
	 */
	private Object eventMonitor = new Object();	
	/**
	 * Reply slot. Null means nothing received yet, and a one-byte array holding -1 marks a failed
	 * read.
	 */
	private byte[] rcvMsg;
	private int timeOut = 20000;
	/**
	 * When true, a leading ACK byte is a complete one-byte message instead of being followed by an
	 * ETX-terminated body.
	 */
	private boolean ACK_ONLY = false;
	/**
	 * Whether ownershipChange may close the port when another application asks for it.
	 */
	private boolean _canSurrender = false;
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Rs232Connect_I6k:\t");
		sb.append(hashCode());
		return sb.toString();
	}

	// Reads one device message into rcvMsg and wakes up the waiting sender.
	public void serialEvent(SerialPortEvent e) {

		
		if (e.getNewValue()) {
			switch (e.getEventType())
			{
			case SerialPortEvent.DATA_AVAILABLE:
				synchronized (eventMonitor){
					try {
						// Skip input until one of the lead bytes arrives:
						// 0x06 ACK, 0x15 NAK, 0x00, 0x05 ENQ or 0x02 STX.
						boolean started = false;
						int firstByte = -1;
						byte[] localMsg=null;;
						// This loop has no read limit. It ends when a lead byte arrives, read
						// throws or a receive timeout gives -1. Every other byte is dropped.
						while (started == false) {
							firstByte = is.read();
							if (firstByte == -1)
								throw new IOException("No message start byte received");
							if (firstByte == 0x06 || firstByte == 0x15 ||
									firstByte == 0x00 || firstByte == 0x05 ||
									firstByte == 0x02) {
								started = true;
								// Each message gets one 255-byte buffer; a longer message ends in
								// an IOException.
								localMsg = new byte[255];
							}
						}
						
						int b=0, messageOffSet=0;
						boolean bDone = false, etxOrFsFound = false;
						int timeOutCount = 0;
						switch(firstByte) {
						case 0x00:
						case 0x05:{
							// the second byte holds the total message length;
							// give up after 25 empty reads
							localMsg[messageOffSet++] = (byte)firstByte;
							
							int lenBytes=0;
							byte byteLength = (byte)0xff;
							while(true){
								// The signed length byte is compared to the count, so a length of
								// 128 or more never matches and the message ends only at 25 empty
								// reads or at the buffer limit. Example: 05 04 11 22 gives a
								// length of 4 after two bytes and stops after the fourth byte.
								if (byteLength == messageOffSet) break;
								b = is.read();
								if (b != -1) {
									if (messageOffSet >= localMsg.length)
										throw new IOException("Message exceeds receive buffer");
									localMsg[messageOffSet++] = (byte)b;
								} else
									lenBytes++;
								if (messageOffSet == 2)
									byteLength = localMsg[1];
								
								if (byteLength == messageOffSet) break;
								// Counts empty reads over the whole message, not consecutive ones.
								// At 25, the bytes read so far are kept with no error.
								if (lenBytes == 25) break;
							}
							break;
						}
						case 0x02:
							// read up to and including the byte after ETX
							localMsg[messageOffSet++] = (byte) firstByte;
							// Ends one byte after the first ETX (0x03) or 0xFC. Example: 02 41 42
							// 03 5C gives 5 bytes. After 25 empty reads the partial message is
							// returned as it is.
							while (!bDone && timeOutCount < 25) {
								b = is.read();
								if (b != -1) {
									if (messageOffSet >= localMsg.length)
										throw new IOException("Message exceeds receive buffer");
									// Set on the read after ETX or 0xFC, so the byte that follows
									// the terminator is stored too and then ends the loop.
									if (etxOrFsFound)
										bDone = true;
									if (b == 0x03 || b == 0xFC)
										etxOrFsFound = true;
									localMsg[messageOffSet++] = (byte) b;
								} else
									timeOutCount++;
							}
							break;
						case 0x06:
							// in ack-only mode the ACK byte is the whole message
							localMsg[messageOffSet++] = (byte) firstByte;
							if (getAck())
								break;
							// Outside ack-only mode, the ACK is kept and the following bytes are
							// read like an STX message, up to one byte past ETX or 0xFC.
							while (!bDone && timeOutCount < 25) {
								b = is.read();
								if (b != -1) {
									if (messageOffSet >= localMsg.length)
										throw new IOException("Message exceeds receive buffer");
									if (etxOrFsFound)
										bDone = true;
									if (b == 0x03 || b == 0xFC)
										etxOrFsFound = true;
									localMsg[messageOffSet++] = (byte) b;
								} else
									timeOutCount++;
							}
							break;
						case 0x15:
							// negative acknowledgement message is only one byte						
							localMsg[messageOffSet++] = (byte) firstByte;
							break;
						}

						// Resize array to actual bytes received
						rcvMsg = new byte[messageOffSet];
						System.arraycopy(localMsg, 0, rcvMsg, 0, messageOffSet);
					}catch (Exception ex){
						// The waiter wakes to a non-null slot and rethrows the stored error
						// instead of reporting a timeout.
						serialException = ex;
						rcvMsg = new byte[1];
						rcvMsg[0] = -1;
					}
					finally{
						// Notified on success and on failure, so the waiter never sits out the
						// full timeout once input has arrived.
						eventMonitor.notify();
					}
				}
				break;
			}
		}
	}

	public void setTimeOut(int newTimeOut) {
		timeOut = newTimeOut;
	}

	public int getTimeOut() {
		
		return timeOut;
	}

	public boolean getAck() {
		return ACK_ONLY;
	}

	public void setAck(boolean b) {
		ACK_ONLY = b;
	}

	protected void vWaitOnMsg() throws CommException, Exception {
	
		// The slot is checked under the lock that serialEvent uses, so a reply stored before this
		// call is taken at once instead of waited for.
		synchronized (eventMonitor){

			// if we have no rcvMsg and no exception, wait for data
			if (rcvMsg == null && serialException == null){
				try{
					eventMonitor.wait(timeOut);
				}
				catch (Exception e){
					// Any failure of the wait, including an interrupt, becomes a CommException.
					throw (CommException)new CommException("Could not wait for serial event", e);
				}
				handleSerialErrors();
			}
			else{
				// if we have exception, bailout. if we have a message just
				// return
				handleSerialErrors();
			}

		}

	}

	public byte[] waitOnMsg(int timeToWait) throws Exception {
		// Same wait as vWaitOnMsg but with a caller-given limit in milliseconds, and this method
		// also takes the message out of the slot.
		synchronized (eventMonitor){

			// if we have no rcvMsg and no exception, wait for data
			if (rcvMsg == null && serialException == null){
				try{
					eventMonitor.wait(timeToWait);
				}
				catch (InterruptedException ie)
				{
					// An interrupt returns null instead of an error and leaves the slot untouched.
					return null;
				}
				handleSerialErrors();
			}
			else{
				// if we have exception, bailout. if we have a message just
				// return
				handleSerialErrors();
			}

			byte[] msg = rcvMsg;
			rcvMsg = null;
			return msg;
		}
	}

	public byte[] baReceiveMessage() throws CommException{
		// Throws when the message is longer than one byte and its second byte is 0xFF; otherwise
		// returns the message and clears the slot. rcvMsg must not be null here; in sendMsg,
		// vWaitOnMsg ensures this and has already rethrown any stored read error.
		if (rcvMsg.length > 1 && rcvMsg[1] == -1){
			rcvMsg = null;
			throw new CommException("Error Reading Port");
		}
		byte[]msg = rcvMsg;
		rcvMsg = null;
		return msg;
	}

	private void handleSerialErrors() throws Exception{

		// A null slot is reported as a timeout. A failed read always leaves a non-null slot, so it
		// reaches the rethrow.
		if (rcvMsg == null)
			throw new CommException("Timeout On Read Data");

		if (serialException != null)
			throw serialException;
	}

	public synchronized void closeConnection(boolean forced) throws CommException {
		portOwner = null;
		// Only a forced close releases the port. isPhysicallyOpen is cleared first, and the
		// finally closes the port even when closing a stream fails.
		if (forced && spPort != null) {
			try {
				isPhysicallyOpen = false;
				os.close();
				is.close();
			} catch (IOException e) {
				throw new CommException(
						"Serial Connection streams failed to close");
			} finally{
				spPort.close();
			}
			
		}
	}

	public boolean isOpen() {
		return isPhysicallyOpen;
	}

	public synchronized byte[] sendMsg(Object je, byte[] baMessage,int nLength)
	throws CommException {
		
		// The port is reopened whenever it is closed or the caller's parameters differ from those in use.
		if (!isOpen() || currentParms == null || !CommManager.matchParms(je, currentParms)) {
			// The close is skipped when the port is already closed, for example after
			// ownershipChange gave it up.
			if (isOpen())
				closeConnection(true);
			currentParms = (CommParameters) CommManager.getRS232Parms(je);
			try {
				if (!isOpen()) {
					openConnection(currentParms.getPortName());
				}
			} catch (CommException jcEx) {
				throw jcEx;
			}

		}
		StringBuffer debugInfo= new StringBuffer();
		

		try {
			// Clearing the slot and the stored error before writing keeps leftovers from an
			// earlier exchange from being returned as this reply.
			rcvMsg = null;
			serialException = null;
			if (nLength > 0){
				debugInfo.append("\nTime stamp: ");
				debugInfo.append(System.currentTimeMillis());
				
				os.write(baMessage, 0, nLength);
				debugInfo.append("\nBytes written: ");
				debugInfo.append(IngenicoUtility.getMsgBytes(baMessage, nLength));
			}
		} catch (Exception ex) {
			
			debugInfo.append("\nCould not send message: ");
			debugInfo.append("\nTime stamp: ");
			debugInfo.append(System.currentTimeMillis());
			debugInfo.append(IngenicoUtility.getMsgBytes(baMessage, nLength));
			throw (CommException) new CommException(debugInfo.toString(), ex);
		}

		byte[] msg = null;
		try {
			// A one-byte send returns null without waiting for a reply. Any other length,
			// including zero, which writes nothing, waits up to timeOut ms.
			if (nLength != 1) {
				debugInfo.append("\nWaiting on mesage.");
				debugInfo.append("\nTime stamp: ");
				debugInfo.append(System.currentTimeMillis());
				vWaitOnMsg();
				portOwner= null;
				msg = baReceiveMessage();
			}
		} catch (Exception ex) {
			debugInfo.append("\nCould not get response from device.");
			debugInfo.append("\nTime stamp: ");
			debugInfo.append(System.currentTimeMillis());
			debugInfo.append("\nBytes read: ");
			debugInfo.append(((msg == null)?"None":IngenicoUtility.getMsgBytes(msg, msg.length)));
			debugInfo.append("\ntimeOut set to: ");
			debugInfo.append(getTimeOut());
			debugInfo.append((portOwner== null)? "\nportOwner is null" : "\nportOwner is " + portOwner.toString());
			
			throw (CommException) new CommException(debugInfo.toString(), ex);
		}
		try
		{
			// Pauses 10 ms after each exchange before returning the reply; an interrupt only cuts
			// the pause short.
			Thread.sleep(10);
		}
		catch (InterruptedException ex){}
		return msg;
	}

	private synchronized void openConnection(String portName)
	throws CommException {

		try {
			portId = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException nspEx) {
			throw new CommException(nspEx.getMessage(), nspEx);
		}

		try {
			// Opens the port under a fixed owner name, waiting up to 10000 ms for a current owner
			// to release it.
			spPort = (SerialPort) portId.open("eN-Touch 1000", 10000);
		} catch (PortInUseException jpuEx) {
			throw new CommException(jpuEx.getMessage(), jpuEx);
		}

		try {
			// Settings are applied before the streams are taken, and this also loads timeOut. Each
			// failure from here on closes the port before rethrowing.
			setConnectionParameters();
		} catch (CommException jcEx) {
			spPort.close();
			throw new CommException(jcEx.getMessage(), jcEx);
		}

		try {
			os = spPort.getOutputStream();
			is = spPort.getInputStream();
		} catch (IOException ioE) {
			spPort.close();
			throw new CommException("Error opening i/o streams", ioE);
		}

		try {
			// Without this registration serialEvent never runs and vWaitOnMsg can only time out.
			spPort.addEventListener(this);
		} catch (TooManyListenersException tooManyE) {
			spPort.close();
			throw new CommException("Too many listners for port", tooManyE);
		}

		try {
			spPort.notifyOnDataAvailable(true);
			// The 30 ms receive timeout makes read return -1 when the line goes quiet. In
			// serialEvent that ends the search for a start byte with an error and counts toward
			// the 25 empty reads.
			spPort.enableReceiveTimeout(30);

		} catch (UnsupportedCommOperationException uoE) {
			spPort.close();
			throw new CommException("Can not set port timeout", uoE);
		}
		// Registered only after every step that can fail has succeeded, just before the port is
		// marked open.
		portId.addPortOwnershipListener(this);
		isPhysicallyOpen = true;

	}
	/**
	 * A failure while reading the timeout keeps the previous value; an invalid serial setting
	 * fails the open.
	 */
	public void setConnectionParameters() throws CommException {
		try {
			setTimeOut(currentParms.getTimeOut());
		} catch (Exception nfEx) {}

		try {

			spPort.setSerialPortParams(currentParms.getBaudRate(), currentParms
					.getDatabits(), currentParms.getStopbits(), currentParms
					.getParity());

		} catch (Exception snsEx) {
			throw new CommException("Invalid Serial Parameter", snsEx);
		}
	}
	public void setSurrender(boolean canSurrender){
		portOwner = null;
		_canSurrender = canSurrender;
	}
	public void ownershipChange(int event){
		// Another application asked for the port. If surrender is enabled, the port is
		// force-closed with errors ignored, and the next sendMsg reopens it. closeConnection is
		// synchronized, so a close that starts during a running sendMsg waits until that send
		// finishes.
		if (event == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED &&
			_canSurrender)
		{
			try{
				closeConnection(true);
			}
			catch (Exception e) {}
		}	
	}


	public void addDeviceStatusListener(DeviceStatusListener listener) {
		
		
	}

	private MessageHandlerClient m_oClient;

	public void setClient(MessageHandlerClient oClient) {
		m_oClient = oClient;
	}

	public MessageHandlerClient getClient() {
		return m_oClient;
	}

	/**
	 * Returns the port opened last, or null before any open. After a close it still returns the
	 * closed port.
	 */
	public SerialPort getSerialPort() {
		return spPort;
	}
}
