/*
 * Frames and exchanges packets with a device over a serial port. setUp must run first: it opens an
 * RS232Connection and caches its input and output streams, which every other method uses.
 * sendVISAPacket writes STX, the payload, ETX and a check byte, then handshake waits for an ACK or
 * NAK byte; the frame is resent up to ten times. receiveVISAPacket reads one STX to ETX frame plus
 * its trailing check byte, answers with ACK and returns the bytes from STX through ETX.
 */
package com.alnolix.eft;

import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class RS232Downloader implements
		com.alnolix.eft.Downloader {
	private RS232Connection rs232Connection;
	
	private OutputStream outputStream;

	private InputStream inputStream;

	private static Logger logger = Logger.getLogger(RS232Downloader.class);

	/**
	 * Sets up the RS232 port
	 */
	public void setUp(SerialParameters parameters)
			throws Exception {
		
		
		// An existing connection is closed and given the new parameters rather than replaced, so
		// repeated calls reuse one RS232Connection object.
		if (rs232Connection != null){
			
			rs232Connection.closeConnection();
			rs232Connection.setSerialParameters( parameters );
			
		}else{
			
			rs232Connection = new RS232Connection( this, parameters );
			
		}
		
	
		try{
			rs232Connection.openConnection();
				
			
		}catch(Exception ex){
			logger.fatal("Could not open connection.",ex);
			throw ex;
		}
		
		// The streams are fetched only after a successful open; if openConnection throws, the
		// fields keep whatever streams they held before.
		outputStream = rs232Connection._getOutputStream();
		inputStream = rs232Connection._getInputStream();
	}

	/**
	 * Sends a VISA packet through the port.
	 */
	public boolean sendVISAPacket(byte[] msg, int len) throws Exception {
		
		int numtries = 0;
		boolean isDone = false;
		// The check byte sent after ETX is computed from the first len bytes of msg, then passed
		// through nextLRCByte with the ETX value 3.
		byte crc = IngenicoUtility.calcCRC(msg, len); 
		byte lrc = IngenicoUtility.nextLRCByte(crc, (byte) 3);
	
		// up to 10 attempts: STX, message, ETX, LRC, then wait for ACK/NAK
		for (numtries = 0; numtries < 10 && !isDone; numtries++) {
			// Holding the stream lock keeps the four writes of one frame together against other
			// code that also locks outputStream; the handshake wait runs outside the lock.
			synchronized (outputStream) {
				if (!sendMsg((byte) 2))
					break;
		
				if (!sendMsg(msg, len))
					break;
				
				if (!sendMsg((byte) 3))
					break;
				
				if (!sendMsg(lrc))
					break;
			}
			
			try {
				// A failed handshake (NAK, timeout or read error) leaves isDone false and the
				// frame is resent, while a write failure in sendMsg throws straight out of this
				// method.
				isDone = handshake();
			}catch (Exception e) {
				logger.fatal("Exception at handshake", e);
				isDone = false; 
			}
			
		} // END for
		if (isDone) {
			return true;
		} else {
			// After ten unanswered attempts numtries is 10; for example, ten NAKs in a row raise
			// the "Max retries" exception.
			if (numtries == 10) {
				logger.fatal("Max retries exceeded");
				throw new Exception("Max retries excedded");
			} else {
				logger.fatal("Error writing message");
				throw new Exception("Error writing message");
			}
		}
	}

	/**
	 * Blocks reading single bytes until ACK (6) gives true, NAK (21) gives false, or 10000 reads
	 * returning -1 give false; any other byte is logged and skipped without counting toward the
	 * timeout.
	 */
	private boolean handshake() throws Exception {
		int nullCounter = 0;
		// Handshake 
		boolean handshake = false;
		boolean readDone = false;
		while( !readDone ) {

			int b = -1;
			try
			{
				logger.debug("Read from input stream");
				b = inputStream.read();
			} catch(IOException ex){
							
				logger.fatal("Could not read from InputStream",ex);
				nullCounter = 0;
				
				throw ex;
			} //END catch
	
			switch( b ) {
				case 21: // NAK
					logger.info("Got NAK");
					handshake = false;
					readDone = true;
					break;
	
				case 6: // ACK
					logger.info("Got ACK");
					handshake = true;
					readDone = true;
					break;
	
				case -1:
					logger.info("Got null for input byte");
					++nullCounter;
					break;
	
				default:
					logger.info("default: input byte unknown");
					break;
					
				
			}

			if (nullCounter == 10000) {
				logger.info("ACK_NAK timeout");
				handshake = false;
				readDone = true;
			}

		}
		
		return handshake;

	}
	
	/**
	 * Receives a VISA packet through the port.
	 * Timeout as a count of empty reads.
	 * 
	 */
	public byte[]  receiveVISAPacket(long tout) throws Exception {
		boolean success = false;			
		boolean isDone = false;
		int b = -1;	
		
		long timeout = tout;
		int byteCtr = 0;
		int nullCount = 0;
	
		// Initialize the byte array
		byte[] buf = new byte[127];

		boolean isStxEtxFound = false;
		boolean isStxFound = false;

		int byteCtrFinal = 0;

		do {		

			try {					
				b = inputStream.read();

			} catch(IOException ex){

				logger.fatal("Could not read from InputStream.",ex);
				
				throw ex;
			}

			// packet longer than the receive buffer: give up on it
			if( b != -1 && byteCtr >= buf.length ) {
				logger.warn("Packet exceeds buffer length");
				isDone = true;
				success = false;
				continue;
			}

			// the byte after ETX is the checksum, whatever its value
			if( b != -1 && isStxFound == true && isStxEtxFound == true ) {
				// This byte lands just past byteCtrFinal, so it is not part of the returned array.
				buf[byteCtr] = (byte)b;
				isDone = true;
				success = true;
				continue;
			}

			switch( b ) {

				case -1:
					++nullCount;
					
					// Only -1 reads count toward tout, and the loop ends on timeout when the count
					// equals tout exactly; for example, tout 500 means 500 empty reads.
					if( timeout == nullCount ) {
						
						isDone = true;
						success = false;
					}
					
					break;

				// Every STX byte is stored, including one repeated inside a frame; bytes arriving
				// before the first STX fall to default and are dropped.
				case 2: // STX
					isStxFound = true;
					buf[byteCtr++] = (byte)b;
					break;

				case 3: // ETX
					isStxEtxFound = true;
					buf[byteCtr++] = (byte)b;
					// byteCtrFinal fixes the returned length, ending at ETX; for example, STX,
					// three data bytes and ETX give 5.
					byteCtrFinal = byteCtr;
					break;
					
				default:
					
					if( isStxFound == true && isStxEtxFound == true ) {
					
						buf[byteCtr] = (byte)b;
						isDone = true;
						success = true;
					
					} else if( isStxFound == true) {
						
						buf[byteCtr++] = (byte)b;
						
					}
					
			} // END switch( b ) 
		
		} while( !isDone );
		
		if( success == true ) {

			// ACK (6) is sent only after a complete frame; sendMsg throws on a write error rather
			// than returning false.
			if( sendMsg((byte) 6) == true )
			{
				success = true;
				
			} else
				success = false;
			
		} //END if( success == true ) 
		
		// if failure, don't return the (partially filled) buffer
		if( success == false ) { 
			buf = null; 
			logger.warn("Returning NULL");
		} else {
			
			// copy buf[] into tmp buffer of exact length
			byte[] tmp = new byte[byteCtrFinal];
			System.arraycopy(buf,0,tmp,0,byteCtrFinal);

			// ret points to the tmp buffer
			byte[] ret = tmp;
			return ret;
		}

		return null;

	}

	/**
	 * Send a byte through the port.
	 */
	private boolean sendMsg(byte msg) throws Exception {
		try {

			// Each byte is flushed at once, so it reaches the port before the next write or before
			// a reply is awaited.
			outputStream.write(msg);
			outputStream.flush();
		
		} catch(IOException ex){
			
			logger.fatal("Caught IOException",ex);
			throw new Exception("Could not write to port");
		
		}catch(Exception ex){
			
			logger.fatal("Caught Exception",ex);
			throw new Exception("Could not write to port");
		
		}finally{
			
		}
		
		return true;
	}
	
	/**
	* Send bytes through the port
	*/
	private boolean sendMsg(byte[] msg, int len) throws Exception {
		try {

			outputStream.write(msg, 0, len);
			outputStream.flush();
		
		} catch(IOException ex){
			
			logger.fatal("Caught IOException",ex);
			throw new Exception("Could not write to port");
		
		}catch(Exception ex){
			
			logger.fatal("Caught Exception",ex);
			throw new Exception("Could not write to port");
		
		}finally{
			
		}
		
		return true;
	}
	

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("RS232Communicator");
		sb.append(':');
		sb.append(this.hashCode());
		
		return sb.toString();
	}

}
