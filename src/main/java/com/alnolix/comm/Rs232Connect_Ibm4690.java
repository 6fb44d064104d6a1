/*
 * Sends a request over a serial port through javax.comm and waits for the reply, which the port's
 * data-available event delivers on another thread. sendMsg reopens the port when the caller's
 * parameters change and writes the bytes. It then blocks in vWaitOnMsg on eventMonitor until
 * serialEvent stores the received bytes in rcvMsg and notifies, or the timeout passes, and
 * baReceiveMessage hands the reply back. rcvMsg and serialException are shared between the event
 * thread and the caller and are reset before each write. openConnection must succeed before any
 * write, since it creates the streams and registers this object as the port's listener.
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
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class Rs232Connect_Ibm4690 implements DeviceStreamIfc, SerialPortEventListener {
 
  private Object portOwner = null;

  private OutputStream os;

  private InputStream is;

  private CommPortIdentifier portId;

  private SerialPort spPort;

  private CommParameters currentParms;
  
  private boolean isPhysicallyOpen = false;

  private Exception serialException;

  /**
   * Lock that pairs the notify in serialEvent with the wait in vWaitOnMsg; both also read and
   * write rcvMsg and serialException while holding it.
   */
  private Object eventMonitor = new Object();

  private byte[] rcvMsg;

  /**
   * Milliseconds handed to Object.wait in vWaitOnMsg; the default of 20000 waits 20 seconds, and
   * setConnectionParameters replaces it with the value from the port parameters.
   */
  private int timeOut = 20000;
  
  private MessageHandlerClient m_oClient;
  
  public Rs232Connect_Ibm4690() {
    currentParms = null;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Rs232Connect_Gap:\t");
    sb.append(hashCode());
    return sb.toString(); 
  }

  /**
   * Runs on the port's event thread and ignores events whose new value is false. For
   * DATA_AVAILABLE it reads until read returns -1 and stores the bytes as one reply. The notify in
   * the finally block wakes the waiting sender after both a good read and a failed one.
   */
  public void serialEvent(SerialPortEvent evt) {
    if (evt.getNewValue() == false) {
      return;
    }
    switch (evt.getEventType()) {
      case SerialPortEvent.DATA_AVAILABLE:
        synchronized (eventMonitor) {
          try {
            byte[] buff = new byte[231];
            int nCount = 0;
            int nBuff = 0;
            while (nBuff != -1) {
              nBuff = is.read();
              if (nBuff == -1) {
                break;
              }
              // The buffer holds 231 bytes, so a 232nd byte sends control to the catch block
              // instead of writing past the end.
              if (nCount >= buff.length) {
                throw new IOException("Message exceeds receive buffer");
              }
              int nTempCount = nCount++;
              buff[nTempCount] = (byte) nBuff;
            }
            // The copy is trimmed to the bytes actually read; for example, 5 bytes give a
            // 5-element rcvMsg.
            rcvMsg = new byte[nCount];
            System.arraycopy(buff, 0, rcvMsg, 0, nCount);
          } catch (Exception e) {
            // Leaving rcvMsg non-null on failure makes handleSerialErrors rethrow this exception
            // instead of reporting a timeout.
            serialException = e;
            // make sure there is a buffer to carry the error marker
            if (rcvMsg == null || rcvMsg.length < 2) {
              rcvMsg = new byte[2];
            }
            rcvMsg[1] = (byte) -1;
          } finally {
            eventMonitor.notify();
          }
        }
    }
  }

  public void setTimeOut(int nTimeOut) {
    timeOut = nTimeOut;
  }

  public int getTimeOut() {
    return timeOut;
  }

  /**
   * If serialEvent already stored a reply or an error before this lock is taken, the method
   * returns without waiting, because the notify for that data has already happened and a wait
   * would only run into the timeout. An interrupted wait falls through to the same checks as a
   * timed-out one.
   */
  protected void vWaitOnMsg() throws CommException, Exception {
    synchronized (eventMonitor) {
      if ((rcvMsg != null) || (serialException != null)) {
        handleSerialErrors();
        return;
      }
      try {
        eventMonitor.wait(timeOut);
      } catch (InterruptedException localInterruptedException1) {
      }
      handleSerialErrors();
    }
  }

  /**
   * The order of the checks matters: a null rcvMsg after the wait means nothing arrived and is
   * reported as a timeout, while an error from serialEvent always comes with a non-null rcvMsg and
   * is rethrown as it was caught.
   */
  private void handleSerialErrors() throws CommException, Exception {
    if (rcvMsg == null) {
      throw new CommException("Timeout On Read Data");
    }
    if (serialException != null) {
      throw serialException;
    }
  }

  /**
   * A read error stored by serialEvent is reported as a read failure. rcvMsg is cleared on both
   * paths, so the next exchange starts empty.
   */
  public byte[] baReceiveMessage() throws CommException {
		if (serialException != null) {
		  rcvMsg = null;
		  throw new CommException("Error Reading Port");
		}
		byte[] retVal = rcvMsg;
		rcvMsg = null;
		return retVal;
  }

  /**
   * portOwner is cleared on every call, but the streams and the port are closed only when discPort
   * is true and a port exists. If a stream fails to close, the port is still closed before the
   * exception is thrown. isPhysicallyOpen is cleared first, so the next sendMsg reopens the port.
   */
  public synchronized void closeConnection(boolean discPort ) throws CommException {
  
    portOwner = null;

    if ((discPort) && (spPort != null)) {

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
  
  public boolean isOpen() {
  	return isPhysicallyOpen;
  }
  
  /**
   * The port is closed only when no parameters are set yet or the caller's parameters differ from
   * the current ones. It is opened whenever it is not open.
   */
  public synchronized byte[] sendMsg(Object obj, byte[] data, int length) throws CommException {
  	
  	if (((currentParms == null) || !CommManager.matchParms(obj, currentParms))) {
  		closeConnection(true);
  		currentParms = (CommParameters) CommManager.getRS232Parms(obj);
  	}
  	try {
  		if (!isOpen()) {
  		  System.out.println("DEBUG SCET1K Try to open port");
  		  openConnection(currentParms.getPortName());
  		}
  	} catch (CommException exception) {
  	  System.out.println("DEBUG SCET1K Caught exception while opening port\t" + exception);
  		throw exception;
  	}
  	
  	StringBuffer sb = new StringBuffer();
  	try {
  	  // Both are cleared before the write, so a reply or error left from an earlier exchange is
  	  // not taken as the answer to this one; serialEvent may fill them as soon as the device
  	  // starts answering.
  	  rcvMsg = null;
  		serialException = null;
  		// With a length of zero nothing is written, but the method still waits for a reply, since
  		// only a length of exactly 1 skips the wait; for a length of 1 the method returns null.
  		if (length > 0) {
  			sb.append("\nTime stamp: " + System.currentTimeMillis());
  			os.write(data, 0, length);
  			sb.append("\nBytes written: ");
  			sb.append(IngenicoUtility.getMsgBytes(data, length));
  		}
  	} catch (Exception e) {
  		sb.append("\nCould not send message: ");
  		sb.append("\nTime stamp: " + System.currentTimeMillis());
  		sb.append(IngenicoUtility.getMsgBytes(data, length));
  		throw new CommException(sb.toString(), e);
  	}
  	
  	byte[] reply = null;
  	try {
  		// a single-byte message expects no reply
  		if (length != 1) {
  			sb.append("\nWaiting on mesage.");
  			sb.append("\nTime stamp: " + System.currentTimeMillis());
  			vWaitOnMsg();
  			portOwner = null;
  			reply = baReceiveMessage();
  		}
  	} catch (Exception e) {
  		sb.append("\nCould not get response from device.");
  		sb.append("\nTime stamp: " + System.currentTimeMillis());
  		sb.append("\nBytes read: ");
  		sb.append((reply == null) ? "None" : IngenicoUtility.getMsgBytes(reply, reply.length));
  		sb.append("\ntimeOut set to: " + getTimeOut());
  		sb.append((portOwner == null) ? "\nportOwner is null" : "\nportOwner is " + portOwner.toString());
  		throw new CommException(sb.toString(), e);
  	}
  	return reply;
  }
  
  /**
   * Each step depends on the one before it: the identifier, then the port, which is opened with a
   * 10000 ms wait for ownership, then its parameters, streams, listener and the 30 ms receive
   * timeout. Any failure after the port is opened closes it before rethrowing, and
   * isPhysicallyOpen is set only after every step has succeeded.
   */
  private synchronized void openConnection(String portName) throws CommException {

    try {
      portId = CommPortIdentifier.getPortIdentifier(portName);
    } catch (NoSuchPortException e) {
      throw new CommException(e.getMessage(), e);
    }

    try {
      spPort = (SerialPort) portId.open("Universal_" + portName, 10000);
    } catch (PortInUseException e) {
      throw new CommException(e.getMessage(), e);
    }

    try {
      setConnectionParameters();
    } catch (CommException e) {
      spPort.close();
      throw new CommException(e.getMessage(), e);
    }

    try {
      os = spPort.getOutputStream();
      is = spPort.getInputStream();
    } catch (IOException e) {
      spPort.close();
      throw new CommException("Error opening i/o streams", e);
    }

    try {
      spPort.addEventListener(this);
    } catch (TooManyListenersException e) {
      spPort.close();
      throw new CommException("Too many listners for port", e);
    }

    try {
      spPort.notifyOnDataAvailable(true);
      spPort.enableReceiveTimeout(30);
    } catch (UnsupportedCommOperationException e) {
      spPort.close();
      throw new CommException("Can not set port timeout", e);
    }
    
    isPhysicallyOpen = true;
  }

  /**
   * Reads currentParms and configures spPort, so it can run only after sendMsg has loaded the
   * parameters and openConnection has opened the port. A failure to read the timeout is ignored
   * and leaves the previous value in place.
   */
  public void setConnectionParameters() throws CommException {
 
    try {
	  	setTimeOut(currentParms.getTimeOut());
	  } catch (Exception localException) {
	  }

	  try {
	    spPort.setSerialPortParams(currentParms.getBaudRate(), currentParms.getDatabits(), currentParms.getStopbits(), currentParms.getParity());
	  } catch (Exception e) {
	    throw new CommException("Invalid Serial Parameter", e);
	  }
  
  }

  /**
   * The argument is not used; the only effect is clearing portOwner.
   */
  public void setSurrender(boolean bSurrender) {
    portOwner = null;
  }

  /**
   * Returns null without reading anything; replies reach the caller only through sendMsg.
   */
  @Override
  public byte[] waitOnMsg(int nTimeout) throws Exception {
  	return null;
  }

  @Override
  public void setAck(boolean bOnlyAck) {}

  @Override
  public boolean getAck() {
  	return false;
  }

  @Override
  public void addDeviceStatusListener(DeviceStatusListener l) {}

  
  public SerialPort getSerialPort() {
    return spPort;
  }

@Override
public void setClient(MessageHandlerClient oClient) {
	m_oClient = oClient;
}

@Override
public MessageHandlerClient getClient() {
	return m_oClient;
}
}
