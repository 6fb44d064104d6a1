/*
 * Drives a serial device over javax.comm by writing a request and then polling the input stream
 * for the reply on the calling thread, with no event listener. sendMsg reopens the port when the
 * caller's parameters change, writes the bytes, and hands off to readSerial. readSerial collects a
 * reply whose second byte gives its total length. Here timeOut counts idle rounds (batches of
 * empty reads, each followed by a one-second sleep), not milliseconds; setTimeOut and getTimeOut
 * convert to and from milliseconds.
 */
package com.alnolix.comm;

import com.alnolix.jpos.CommManager;
import com.alnolix.jpos.DeviceStatusListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class Rs232Connect_IbmLinux implements DeviceStreamIfc {

	private Object portOwner= null;
	private OutputStream os;
	private InputStream is;
	private CommPortIdentifier portId;
	private SerialPort spPort;
	private CommParameters currentParms = null;
	private boolean isPhysicallyOpen = false;
	private Exception serialException;
	private byte[] rcvMsg;
	/**
	 * Number of idle rounds readSerial allows, not milliseconds; getTimeOut reports the default 20
	 * as 20000.
	 */
	private int timeOut = 20;
	/**
	 * Fixed reply that readSerial returns in place of the received bytes when a reply starting
	 * with 5 is still open at an idle round.
	 */
	private static final byte[] pwrup = new byte[]{0,5,0,(byte)0xef,(byte)0xea}; 
	     
	public Rs232Connect_IbmLinux() {
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Rs232Connect_IRES: ");
		sb.append(hashCode());
		return sb.toString();
	}

    // Polls the port for a reply whose second byte holds the total length.
    // After every 50 empty reads it sleeps a second; timeOut counts those waits.
    private byte[] readSerial() throws CommException {
        try {
            byte[] b = new byte[235];
            int dataRead = 0;
            int dataLen = 0;
            // Starts as 0xFF, which is -1 as a signed byte, so the exit check at the top of the
            // loop cannot match until a real length arrives.
            byte msgLen = (byte) 0xff;
            int waitLoop = 0;
            int timeOutCount = 0;
            while (true) {

                // This is a signed comparison, so a length byte of 128 or more never matches here.
                // Example: the reply 00 04 AA BB sets msgLen to 4 after two bytes, and the loop
                // exits here after the fourth byte, returning 4 bytes.
                if (msgLen == dataLen) {
                    break;
                }
                int byteRead = is.read();
                if (byteRead != -1) {
                    if (dataLen >= b.length)
                        throw new IOException("Message exceeds receive buffer");
                    b[dataLen++] = (byte) byteRead;
                } else
                    waitLoop++;
                if (dataLen == 2) {
                    msgLen = b[1] ;
                }
                // The code below runs only when the count of empty reads reaches 50. The count is
                // not reset when a byte arrives.
                if (waitLoop != 50) continue;
                waitLoop = 0;
                // The post-increment compares the old count, so with timeOut 20 the throw comes on
                // the 21st idle round, after 20 sleeps. The catch below rewraps it as a reading
                // failure.
                if(timeOutCount++ == timeOut ) throw new CommException("Could not get response from device");
                // Tested before the length check, so a reply starting with 5 that is open at an
                // idle round yields pwrup. With no bytes read, b[0] is still 0.
                if (b[0] == 5) return pwrup;
                // Unsigned form of the exit test, which covers length bytes of 128 and above.
                if ((msgLen & 0xFF) == dataLen) break;
                Thread.sleep(1000L);
            }

            // Resize array to actual bytes read
            byte []result = new byte[dataLen];
            System.arraycopy(b, 0, result, 0, dataLen);
            b = null;
            return result;
        }

        catch (Exception ex) {
            throw (CommException) new CommException(
                    "Failure at reading port", ex);
        }
    }

	public void setTimeOut(int newTimeOut) {
		// Converts milliseconds to idle rounds by integer division. 20000 gives 20 and 1500 gives
		// 1. Anything under 1000 gives 0, so readSerial gives up at its first idle round.
		timeOut = newTimeOut/1000;
	}

	public int getTimeOut() {
		
		// Returns whole rounds as milliseconds, so 1500 set earlier reads back as 1000.
		return (timeOut*1000);
	}
	private void gotBytes(byte[] b) {
        
    }
	public synchronized void closeConnection(boolean forced) throws CommException {
		portOwner = null;
		// Only a forced close releases the port. isPhysicallyOpen is cleared first, so a failed
		// close still leads to a reopen.
		if (forced && spPort != null) {
			try {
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
		
		// First use or a change in the caller's parameters forces a close and a reload before
		// reopening.
		if (currentParms == null || !CommManager.matchParms(je, currentParms)) {
			closeConnection(true);
			try{
			// If the parameters cannot be fetched, currentParms is cleared and the send fails.
			currentParms = (CommParameters) CommManager.getRS232Parms(je);
			}catch (Exception ex) {
				currentParms = null;
				throw new CommException("Could not get serial parameters", ex);
            }
		}
			try {
				if (!isOpen()) {
					// A failed open leaves isPhysicallyOpen false, so the next call tries again.
					openConnection(currentParms.getPortName());
				}
			} catch (CommException jcEx) {
				throw jcEx;
			}
		StringBuffer debugInfo= new StringBuffer();
		

		try {
			
			// Every call writes and then reads; there is no one-byte case that skips the reply.
			os.write(baMessage, 0, nLength);
		} catch (Exception ex) {
			
			throw (CommException) new CommException("Could not write message to port", ex);
		}

		try {
			byte[] msg = null;			
			// Blocks this thread inside readSerial. A failure there is already wrapped once and is
			// wrapped again here.
			msg = readSerial();
			portOwner= null;
			return msg;
		} catch (Exception ex) {
			throw (CommException) new CommException("Could not get response from device", ex);
		}
		
	}

	private synchronized void openConnection(String portName)
	throws CommException {



		try {
			portId = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException nspEx) {
			// Each failure prints a numbered tag and the message to standard output before
			// rethrowing. Failures after the port is opened also close it.
			System.out.println(" 0 " + nspEx.getMessage());
			throw new CommException(nspEx.getMessage(), nspEx);
		}

		try {
			spPort = (SerialPort) portId
			.open("Ingenico" + portName, 10000);            
		} catch (PortInUseException jpuEx) {
			System.out.println(" 1 " + jpuEx.getMessage());
			throw new CommException(jpuEx.getMessage(), jpuEx);
		}

		try {
			setConnectionParameters();
		} catch (CommException jcEx) {
			System.out.println("2 "+jcEx.getMessage());
			spPort.close();
			throw new CommException(jcEx.getMessage(), jcEx);
		}
		
		

		try {
			os = spPort.getOutputStream();
			is = spPort.getInputStream();
		} catch (IOException ioE) {
			System.out.println("4 "+ioE.getMessage());
			spPort.close();
			throw new CommException("Error opening i/o streams", ioE);
		}
		        

		try {
			spPort.notifyOnDataAvailable(true);
			// readSerial relies on this receive timeout to make read return -1 when no byte
			// arrives, and those -1 results drive its idle counting.
			spPort.enableReceiveTimeout(30);
		
		} catch (UnsupportedCommOperationException uoE) {
			// The streams were already obtained, so they are closed too before the port, with
			// close errors ignored.
			try {
				os.close();
				is.close();
			} catch (IOException ioE) {
			}
			spPort.close();
			throw new CommException("Can not set port timeout", uoE);
		}

		isPhysicallyOpen = true;         
	}
	public void setConnectionParameters() throws CommException {
		try {
			// Passes milliseconds through setTimeOut, which turns them into idle rounds; a failure
			// keeps the previous value.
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
	 * Ignores its flag and only clears portOwner.
	 */
	public void setSurrender(boolean canSurrender) {
		portOwner = null;
	
	}


	public void addDeviceStatusListener(DeviceStatusListener listener) {
	
		
	}

    public byte[] waitOnMsg(int timeout) throws Exception
    {       
        return null;
    }


    public void setAck(boolean ack)
    {
        return;
    }


    public boolean getAck()
    {
        return false;
    }

}
