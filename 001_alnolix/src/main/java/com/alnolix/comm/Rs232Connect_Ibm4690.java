/*
 * Drives a serial device over javax.comm by sending a request and waiting for the reply that the
 * port's event thread collects. sendMsg opens or reopens the port when the caller's parameters
 * change, clears the shared reply slot, writes the bytes and blocks in vWaitOnMsg on eventMonitor.
 * serialEvent runs on the port's event thread, drains the input into rcvMsg or records
 * serialException, and then notifies the waiting sender. baReceiveMessage hands the reply over and
 * clears the slot, so each reply is returned once.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;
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

public class Rs232Connect_Ibm4690 implements DeviceStreamIfc , SerialPortEventListener{
	
	private Object portOwner= null;
	private OutputStream os;
	private InputStream is;
	private CommPortIdentifier portId;
	private SerialPort spPort;
	/**
	 * Parameters the open port was configured with. It is null until the first sendMsg, and each
	 * caller's parameters are compared against it to decide whether to reopen.
	 */
	private CommParameters currentParms = null;
	private boolean isPhysicallyOpen = false;
	/**
	 * Set by serialEvent when draining the port fails, and cleared by sendMsg before each write.
	 */
	private Exception serialException;
	/**
	 * Lock shared by serialEvent and vWaitOnMsg: the sender waits on it, and the event thread
	 * notifies it once the reply slot is filled.
	 */
	private Object eventMonitor = new Object();	
	/**
	 * Reply slot. Null means no reply yet, which vWaitOnMsg reports as a timeout; serialEvent
	 * fills it and baReceiveMessage empties it.
	 */
	private byte[] rcvMsg;
	/**
	 * Milliseconds that vWaitOnMsg waits for a reply; replaced from the port parameters on each
	 * open.
	 */
	private int timeOut = 20000;

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Rs232Connect_Gap:\t");
		sb.append(hashCode());
		return sb.toString();
	}
	
	
	// Reads all currently available bytes into rcvMsg and wakes up the waiting sender.
	public void serialEvent(SerialPortEvent e) {

		
		// Only events whose new value is true are handled, and among those only DATA_AVAILABLE
		// fills the reply slot.
		if (e.getNewValue()) {
		
			switch (e.getEventType())
			{
				case SerialPortEvent.DATA_AVAILABLE:
					synchronized (eventMonitor){
						try {
							byte[] b=new byte[231];
							int byteRead=0, totByteRead=0;
							// Reads byte by byte until read returns -1, which the 30 ms receive
							// timeout set in openConnection produces once the line goes quiet, so
							// one event collects the whole burst. More than 231 bytes aborts with
							// an IOException.
							while (byteRead != -1){
								byteRead = is.read();
								if (byteRead == -1) break;
								if (totByteRead >= b.length)
									throw new IOException("Message exceeds receive buffer");
								b[totByteRead++] = (byte)byteRead;
							}
							rcvMsg = new byte[totByteRead];
							System.arraycopy(b, 0, rcvMsg, 0, totByteRead);
						}
						catch (Exception ex){
							// On any read failure the error is stored and the slot is set to an
							// empty array, so vWaitOnMsg sees a non-null slot and rethrows the
							// stored error instead of reporting a timeout.
							serialException = ex;
							rcvMsg = new byte[0];
						}
						finally{
							// Notifying in finally wakes the sender on success and failure alike;
							// without it the sender would sit out the whole timeout.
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
	
	/**
	 * The argument is ignored, and getAck always reports false.
	 */
	public void setAck(boolean b)
	{
		return;
	}
	
	public boolean getAck()
	{
		return false;
	}

	protected void vWaitOnMsg() throws CommException, Exception {
	
		// The slot check and the wait use the same lock as serialEvent, so a reply stored between
		// the write and this call is seen here instead of waited for.
		synchronized (eventMonitor){

			// if we have no rcvMsg and no exception, wait for data
			if (rcvMsg == null && serialException == null){
				try{
					// Returns after a notify or after timeOut milliseconds; an interrupt is
					// swallowed and treated as the end of the wait.
					eventMonitor.wait(timeOut);
				}
				catch (InterruptedException ij){}			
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
		return null;
	}
	
	private void handleSerialErrors() throws CommException, Exception{

		// Checked first: a still-null slot means serialEvent never ran and is reported as a
		// timeout. A failed read leaves an empty array, so it falls through to the rethrow.
		if (rcvMsg == null)
			throw (CommException)new CommException("Timeout On Read Data");

		if (serialException != null)
			throw serialException;
	}
	
	public byte[] baReceiveMessage() throws CommException{
		// A stored read error wins over any reply, and the slot is cleared either way.
		if (serialException != null){
			rcvMsg = null;
			throw new CommException("Error Reading Port");
		}
		byte[]msg = rcvMsg;
		rcvMsg = null;
		return msg;
	}

	public synchronized void closeConnection(boolean forced) throws CommException {
		portOwner = null;
		// Only a forced close releases the port; a non-forced call just clears portOwner.
		if (forced && spPort != null) {
			try {
				// Marked closed before the streams are closed, so even a failed close makes the
				// next sendMsg reopen the port.
				isPhysicallyOpen = false;
				os.close();
				is.close();
			} catch (IOException e) {
				spPort.close();
				throw new CommException(
						"Serial Connection streams failed to close");
			}
			
			spPort.close();
		}
	}

	public boolean isOpen() {
		return isPhysicallyOpen;
	}

	public synchronized byte[] sendMsg(Object je, byte[] baMessage,int nLength)
	throws CommException {
		
		// A change in the caller's parameters forces a full close and a reload before the port is
		// reopened with the new name and settings.
		if (currentParms == null || !CommManager.matchParms(je, currentParms)) {
			closeConnection(true);
			currentParms = (CommParameters) CommManager.getRS232Parms(je);
		}
		try {
			if (!isOpen()) {
                System.out.println("DEBUG SCET1K Try to open port");
				openConnection(currentParms.getPortName());
			}
		} catch (CommException jcEx) {
            System.out.println("DEBUG SCET1K Caught exception while opening port\t" + jcEx);
			throw jcEx;
		}
		StringBuffer debugInfo= new StringBuffer();
		

		try {
			// Clearing the slot and the stored error before writing keeps a late reply or error
			// from an earlier exchange from being returned for this one.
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
			// A one-byte send returns null without waiting. Any other length, including zero,
			// which writes nothing, blocks for up to timeOut ms.
			if (nLength != 1) {
				debugInfo.append("\nWaiting on mesage.");
				debugInfo.append("\nTime stamp: ");
				debugInfo.append(System.currentTimeMillis());
				vWaitOnMsg();
				portOwner= null;
				msg = baReceiveMessage();
			}
			return msg;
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
		
	}
	
	private synchronized void openConnection(String portName)
	throws CommException {

		try {
			portId = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException nspEx) {
			throw new CommException(nspEx.getMessage(), nspEx);
		}

		// Waits up to 10000 ms for a current owner to release the port before failing.
		try {
			spPort = (SerialPort) portId
			.open("Universal_" + portName, 10000);
		} catch (PortInUseException jpuEx) {
			throw new CommException(jpuEx.getMessage(), jpuEx);
		}

		// Settings are applied first, which also loads timeOut. Every failure from here on closes
		// the port before rethrowing.
		try {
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
			// The 30 ms receive timeout is what makes read return -1 in serialEvent and end its
			// loop.
			spPort.enableReceiveTimeout(30);
					
		} catch (UnsupportedCommOperationException uoE) {
			spPort.close();
			throw new CommException("Can not set port timeout", uoE);
		}

		isPhysicallyOpen = true;

	}
	
	public void setConnectionParameters() throws CommException {
		try {
			// A failure while reading the timeout is ignored, which keeps the previous value.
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

	/**
	 * The flag is ignored; this only clears portOwner.
	 */
	public void setSurrender(boolean canSurrender) {
		portOwner = null;
	
	}


	public void addDeviceStatusListener(DeviceStatusListener listener) {
	
		
	}

}
