package com.alnolix.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;

import jpos.JposConst;
import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * Descriptive Name: Establishes a connection to a device.
 *
 */

public class EthernetConnect {
	/** Socket for device connection */
	private Socket m_Socket = null;
	/** InputStream and OutputStream to device */
	private InputStream m_InputStream = null;	
	private OutputStream m_OutputStream = null;	
	private boolean m_bConnectionState = false;
	private DeviceStatusListener m_DeviceStatusListener;
	private MessageHandlerClient m_oClient;
	private static Logger s_Logger = Logger.getLogger(EthernetConnect.class);	
	/** 
	 * EthernetConnection constructor.
	 */
	public EthernetConnect(String hostip, int port) throws JposException{
		m_InputStream = null;	
		m_OutputStream = null;
		try{
			m_Socket = new Socket(hostip, port);
			m_InputStream = m_Socket.getInputStream();
			s_Logger.debug("Got InputStream");
			m_OutputStream = m_Socket.getOutputStream();
			s_Logger.debug("Got OutputStream");	
			m_bConnectionState = true;
		}
		catch (IOException e){
			s_Logger.fatal("Could not get Ethernet Connection", e);
			m_bConnectionState = false;
			// 111: JPOS failure error code
			throw(new JposException(111, "Could not get Ethernet connection", e));
		} 
		catch (Exception e) {
			s_Logger.fatal("Could not get Ethernet Connection", e);
			m_bConnectionState = false;
			throw(new JposException(111, "Could not get Ethernet connection", e));
		}
	}
	/** 
	 * Method Name: sendEMsg(byte bOut[], int nLenOut, boolean bReadResponse).
	 * Description: sends message; reads and returns the response if
	 *              bReadResponse is true, otherwise returns null.
	 */
	public byte[] sendEMsg(byte bOut[], int nLenOut, boolean bReadResponse)throws Exception{
		// The lock is on the class, so sends from every instance are serialised, not just sends on
		// this connection.
		synchronized (EthernetConnect.class){
			try {
				m_OutputStream.write(bOut, 0, nLenOut);
			} 
			catch(SocketException e){
				s_Logger.fatal("Could not write to port ", e);
				signalOffline();
				throw(e);
			}
			catch(IOException e){
				s_Logger.fatal("Could not write to port", e);
				throw(new JposException(111, "IOException at write: ", e));
			}
			catch(Exception e){
				s_Logger.fatal("Could not write to port", e);
				throw(new JposException(111, "IOException at write: ", e));
			}		

			if (!bReadResponse){
				return(null);
			}
			else{
				byte []b;
				int nLenIn = 0;
				// Reads until the length in the reply's header has arrived: byte 1, or bytes 2-3 low
				// byte first when byte 1 is 0. The socket timeout set by setTimeOut bounds each read.
				b= new byte[1024];
				int nTotal = 0;
				try{
					while (nTotal == 0 || nLenIn < nTotal) {
						int n = m_InputStream.read(b, nLenIn, b.length - nLenIn);
						if (n < 0) {
							throw new SocketException("Connection closed by device");
						}
						nLenIn += n;
						if (nLenIn > 1 && b[1] != 0) {
							nTotal = b[1] & 0xFF;
						} else if (nLenIn > 3) {
							nTotal = ((b[3] & 0xFF) << 8) | (b[2] & 0xFF);
						}
						if (nTotal > b.length) {
							b = Arrays.copyOf(b, nTotal);
						}
					}
					nLenIn = nTotal;
				}
				catch (SocketException e){
					s_Logger.fatal("Could not receive message", e);
					signalOffline();
					b = null;
					throw (e);
				}
				catch(IOException e){
					s_Logger.fatal("Could not receive message", e);
					b = null;
					throw(new JposException(111, "IOException at read: ", e));
				}
				catch(Exception e){
					s_Logger.fatal("Could not receive message", e);
					b = null;
					throw(new JposException(111, "IOException at read: ", e));
				}
				byte bRet[] = new byte[nLenIn];
				System.arraycopy(b, 0, bRet, 0, nLenIn);
				return(bRet);
			}
		}
	}

	/**
	 * This is true after construction and becomes false after a SocketException in sendEMsg or close.
	 */
	public boolean isEConnected(){
		return(m_bConnectionState);
	}

	/**
	 * A lost connection is told to the listener once, as JPOS_SUE_POWER_OFFLINE, the status the
	 * serial stream gives for a lost carrier.
	 */
	private void signalOffline(){
		if (m_bConnectionState && m_DeviceStatusListener != null){
			m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
		}
		m_bConnectionState = false;
	}

	/**
	 * Longest wait for each read of a reply, in milliseconds; 0 waits without limit.
	 */
	public void setTimeOut(int nTimeOut) throws SocketException{
		m_Socket.setSoTimeout(nTimeOut);
	}

	public void addDeviceStatusListener(DeviceStatusListener listener){
		m_DeviceStatusListener = listener;
	}

	public void setClient(MessageHandlerClient client){
		m_oClient = client;
	}

	/**
	 * Closes the socket.
	 */
	public void close() throws IOException{
		m_bConnectionState = false;
		m_Socket.close();
	}
}
