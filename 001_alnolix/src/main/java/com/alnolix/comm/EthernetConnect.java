package com.alnolix.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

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
				m_bConnectionState = false;	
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
				// A single read of up to 1024 bytes is performed. Whatever that read delivers is
				// returned, which may be only part of a longer response.
				b= new byte[1024];
				try{
					nLenIn = m_InputStream.read(b);
				}
				catch (SocketException e){
					s_Logger.fatal("Could not receive message", e);
					m_bConnectionState = false;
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
	 * This is true after construction and becomes false only after a SocketException in sendEMsg.
	 */
	public boolean isEConnected(){
		return(m_bConnectionState);
	}
}
