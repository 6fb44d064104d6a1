/*
 * Sends bytes over a javax.comm serial port and reads the reply by polling the input stream on the
 * calling thread, with no event listener. sendMsg reopens the port when the caller's parameters
 * change, writes the bytes and then calls readSerial. readSerial takes the packet length from the
 * second reply byte and stops once that many bytes have arrived, or fails after a number of
 * one-second polling rounds. timeOut is stored in seconds, while setTimeOut and getTimeOut take
 * and return milliseconds.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class Rs232Connect_IbmLinux implements DeviceStreamIfc {
 
  private Object portOwner = null;

  private OutputStream os;

  private InputStream is;

  private CommPortIdentifier portId;

  private SerialPort spPort;

  private CommParameters currentParms;
  
  private boolean isPhysicallyOpen = false;

  private Exception serialException;

  private byte[] rcvMsg;

  /**
   * Counted in readSerial's polling rounds, each of which ends with a one-second sleep; the
   * default is 20.
   */
  private int timeOut = 20;
  
  private MessageHandlerClient m_oClient;
  
  /**
   * Fixed reply that readSerial returns in place of the bytes received whenever the first byte
   * received is 5 at the end of a polling round.
   */
  private static final byte[] pwrup = new byte[] { 0x0, 0x05, 0x00, (byte)0xEF, (byte)0xEA};
  
  public Rs232Connect_IbmLinux() {
    currentParms = null;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Rs232Connect_IRES: ");
    sb.append(hashCode());
    return sb.toString(); 
  }

  /**
   * The loop ends when the byte count equals specLength, which starts at -1 so the loop cannot end
   * before two bytes have arrived. Example: a reply whose second byte is 6 ends the loop at the
   * sixth byte. specLength is a signed byte, so a length above 127, such as 200, reads as -56 and
   * never matches the count; such a reply ends only through the unsigned check at the end of a
   * polling round.
   */
  private byte[] readSerial() throws CommException {
  	try {
        int MAXSIZE = 235;
  		byte[] buff = new byte[MAXSIZE];
  		int nBuff = 0;
  		int nCount = 0;
  		byte specLength = -1;
        int timeoutcount = 0;
        int tenSec = 0;
  		// second byte of the reply holds the packet length
  		while (specLength != nCount) {
  			nBuff = is.read();
  			if (nBuff != -1) {
  				if (nCount >= MAXSIZE) {
  					throw new CommException("Reply exceeds receive buffer");
  				}
  				buff[nCount++] = (byte) nBuff;
  			} else {
                timeoutcount++;
            }
  			if (nCount == 2) {
  				specLength = buff[1];
  			}
            // A round is 50 reads that returned -1. The post-increment compares the old count, so
            // with timeOut 20 the exception comes at the 21st round, after 20 one-second sleeps,
            // and with timeOut 0 it comes at the first round.
            if (timeoutcount == 50) {
                timeoutcount = 0;
                if (tenSec++ == timeOut)  {
                    throw new CommException("Could not get response from device");
                }
                // buff[0] is still 0 when nothing has been read, so this branch needs at least one
                // received byte.
                if (buff[0] == 5) {
                    return pwrup;
                }
                if ((specLength & 0xff) == nCount) {
                    break;
                }
                Thread.sleep(1 * 1000);
            }
  		}
  		byte[] retVal = new byte[nCount];
  		System.arraycopy(buff, 0, retVal, 0, nCount);
  		buff = null;
  		return retVal;
  	} catch (Exception e) {
  		throw new CommException("Failure at reading port", e);
  	}
  }

  /*
    NOTE: timeOut is kept in seconds
  */
  public void setTimeOut(int nTimeOut) {
    // Integer division drops any part of a second: 1500 ms stores 1 and getTimeOut then returns
    // 1000, and any value below 1000 stores 0.
    timeOut = nTimeOut / 1000;
  }

  public int getTimeOut() {
    return timeOut * 1000;
  }

  private void gotBytes(byte[] rcv) {
    byte[] received = rcv;
  }
  
  /**
   * portOwner is cleared on every call. The nested finally tries to close the input stream even
   * when closing the output stream fails, and the outer finally closes the port whether or not
   * either stream closed.
   */
  public synchronized void closeConnection(boolean discPort ) throws CommException {
  
    portOwner = null;

    if ((discPort) && (spPort != null)) {

      try {
      	isPhysicallyOpen = false;
        try {
          os.close();
        } finally {
          is.close();
        }
      } catch (IOException e) {
        throw new CommException("Serial Connection streams failed to close");
      } finally {
        spPort.close();
      }
      
    }

  }
  
  public boolean isOpen() {
  	return isPhysicallyOpen;
  }
  
  /**
   * Closes the port only when no parameters are set or the caller's parameters differ from the
   * current ones, and opens it whenever it is not open. Every write, one byte long or not, waits
   * for a reply through readSerial.
   */
  public synchronized byte[] sendMsg(Object obj, byte[] data, int length) throws CommException {
  	
  	if (((currentParms == null) || !CommManager.matchParms(obj, currentParms))) {
  		closeConnection(true);
  		try {
  		  currentParms = (CommParameters) CommManager.getRS232Parms(obj);
  		} catch (Exception e) {
  		  // Clearing the parameters makes the next call fetch them again instead of reusing values
  		  // from before the change.
  		  currentParms = null;
  		  throw new CommException("Could not get serial parameters", e);
  		}
  	}
  	try {
  		if (!isOpen()) {
  		  openConnection(currentParms.getPortName());
  		}
  	} catch (CommException exception) {
  		// After a failed open the port reference is dropped and isPhysicallyOpen stays false, so
  		// the next call tries a fresh open.
  		spPort = null;
  		throw exception;
  	}
  	
  	try {
  		os.write(data, 0, length);
  	} catch (Exception e) {
	    throw new CommException("Could not write message to port", e);
  	}
  	
  	byte[] reply = null;
  	try {
  		reply = readSerial();
  	portOwner = null;
  	return reply;
  	} catch (Exception e) {
  		throw new CommException("Could not get response from device", e);
  	}
  }
  
  /**
   * Same sequence as the event-driven variant without registering a listener. The 30 ms receive
   * timeout lets a read return without data, and readSerial counts each read returning -1 as an
   * empty poll. Each failure after the port is opened closes it before rethrowing, and
   * isPhysicallyOpen is set only at the end.
   */
  private synchronized void openConnection(String portName) throws CommException {

    try {
      portId = CommPortIdentifier.getPortIdentifier(portName);
    } catch (NoSuchPortException e) {
       System.out.println(" 0 " + e.getMessage());
      throw new CommException(e.getMessage(), e);
    }

    try {
      spPort = (SerialPort) portId.open("Ingenico" + portName, 10000);
    } catch (PortInUseException e) {
       System.out.println(" 1 " + e.getMessage());
      throw new CommException(e.getMessage(), e);
    }

    try {
      setConnectionParameters();
    } catch (CommException e) {
       System.out.println("2 " + e.getMessage());
      spPort.close();
      throw new CommException(e.getMessage(), e);
    }

    try {
      os = spPort.getOutputStream();
      is = spPort.getInputStream();

    } catch (IOException e) {
      System.out.println("4 " + e.getMessage());
      spPort.close();
      throw new CommException("Error opening i/o streams", e);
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
   * Uses currentParms and spPort, so it runs only after the parameters are loaded and the port is
   * opened. The timeout goes through setTimeOut and is therefore converted to seconds, and a
   * failure to read it keeps the previous value.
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
   * The argument is not used; the call only clears portOwner.
   */
  public void setSurrender(boolean bSurrender) {
    portOwner = null;
  }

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
