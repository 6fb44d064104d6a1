/*
 * Drives a JavaPOS magnetic stripe reader service through a device message handler, turning card
 * reads and device replies into JavaPOS events. open reads the rfid, cpem and emv configuration
 * flags and starts two threads on the same Runnable: one waits on card data and queues it, and the
 * other drains the queue and fires data, DirectIO or error events to the registered callbacks.
 * Enabling sends a reader start command and sets the internal state to 4, which is what lets the
 * IO thread poll; disabling sets it to 0x10 so polling stops. close stops both loops by clearing
 * the alive flag and the thread fields they compare against. File commands are built as byte
 * frames ending in a CRC from the shared utility, and replies are judged by their status byte at
 * index 3.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.api.jpos.services.IngenicoMSRService113;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.services.BaseMSRService;
import com.alnolix.util.IngenicoUtility;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService17;

import org.apache.log4j.Logger;

public class MSRService extends BaseMSRService implements MSRService17, IngenicoMSRService113, Runnable {
	/**
	 * The class object is looked up once through classForName and cached in msrServiceClass, so
	 * the logger is named after this class; a failed lookup surfaces as NoClassDefFoundError
	 * during class initialization.
	 */
	private static Logger s_Logger = Logger.getLogger((MSRService.msrServiceClass==null) ? (msrServiceClass = classForName("com.alnolix.jpos.services.i6k.MSRService")) : MSRService.msrServiceClass);


	/** Creates an instance of an MSRService.
	 @param logicalDeviceName 
	 @param jposEntry
	 
	 */
	public MSRService(String logicalDeviceName, JposEntry jposEntry) throws JposException {
		super(logicalDeviceName, jposEntry);
		// The handler is built after the base constructor and receives this service and its entry;
		// every device command below goes through it.
		__m_MessageHandler = new com.alnolix.jpos.MessageHandler_I6k(this, jposEntry);
	}

	/**
	 @return String
	 @see Object
	 */
	public String toString() {
		// Only the hash code is reported; open, close and setDeviceEnabled log it to tell
		// instances apart.
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("\nHash code: ").append(hashCode());
		return strBuff.toString();
	}

	public synchronized void open(String deviceName, EventCallbacks cb) throws JposException {
		super.open(deviceName, cb);

		// 0x07 sets all three track bits, the top of the 1 to 7 range that setTracksToRead
		// accepts.
		__m_nTracksToRead = 0x07;
		__m_nRfid = 0;
		// rfid wins over cpem: cpem is checked only when rfid is absent, and either one needs an
		// application version above 0xDC. Both set the same __m_nRfid flag, and a value other than
		// 1 leaves it 0. The property must hold an Integer, or the cast throws ClassCastException.
		if (__m_JposEntry.hasPropertyWithName("rfid") && __m_nAppVersion > 0xDC) {
			Integer bRfid = (Integer)__m_JposEntry.getPropertyValue("rfid");
			if (bRfid.intValue() == 1) {
				s_Logger.info("Configuration file has property rfid value set to 1");
				__m_nRfid = 1;
			}
			s_Logger.info("Configuration file has property rfid");
		} else if (__m_JposEntry.hasPropertyWithName("cpem") && __m_nAppVersion > 0xDC) {
			Integer bCpem = (Integer)__m_JposEntry.getPropertyValue("cpem");
			if (bCpem.intValue() == 1) {
				s_Logger.info("Configuration file has property cpem value set to 1");
				__m_nRfid = 1;
			}
			s_Logger.info("Configuration file has property cpem");
		}
		
		// emv needs a higher application version than rfid, above 0x12C, and the flag is reset to
		// 0 on every open.
		__m_nEmv = 0;
		if (__m_JposEntry.hasPropertyWithName("emv") && __m_nAppVersion > 0x12C) {
			Integer nVal = (Integer)__m_JposEntry.getPropertyValue("emv") ;
			if (nVal.intValue() == 1) {
				s_Logger.info("Configuration file has property emv value set to 1");
				__m_nEmv = 1;
			}
			s_Logger.info("Configuration file has property emv");
		}
		
		s_Logger.info("Thread count: " + Thread.activeCount());
		setOpenedStatus(true);
		try{
			// The alive flag keeps a repeated open from starting a second pair of threads; both
			// threads share this Runnable and pick their role in run by comparing themselves with
			// these two fields.
			if (!__m_bThreadAlive){
				__m_bThreadAlive = true;
				__m_QueueThread = new Thread(this, "MSRQueue");
				__m_QueueThread.start();
				s_Logger.debug("Start Queue Thread");
				__m_IOThread = new Thread(this, "MSREvents");
				__m_IOThread.start();
				s_Logger.debug("Started IO Thread");
			}
		}catch(Exception e){
			s_Logger.fatal("Exception at enabledPINEntry", e);
			throw new JposException(JPOS_E_FAILURE, "Could not enable/disable device", e);
		}
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info(__m_MessageHandler.onGuardEnabled() ? "OnGuard enabled" : "OnGuard disabled");
			// check last error - see if we have an error
			String lastError = __m_MessageHandler.getLastError();
			s_Logger.info(lastError == null ? "Could not get last error" : lastError);
		}

		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("MSR opened");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(toString());
		}
	}

	public synchronized void close() throws JposException {
		// Any key exchange is ended first, then the device is disabled and released as needed, so
		// closing a claimed, enabled service needs no earlier calls; the open check comes only
		// after these steps.
		KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler, s_Logger);
		if (getDeviceEnabled())
			setDeviceEnabled(false);
		if (getClaimed())
			release();	
		
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device not open");

		__m_MessageHandler.close();
		setOpenedStatus(false);
		s_Logger.debug("MSR Closed");
		try{
			// There is no join or interrupt: each thread sees the cleared flag or the nulled field
			// at its next loop check and returns from run on its own.
			__m_bThreadAlive = false;
			__m_QueueThread = null;
			__m_IOThread = null; 
		}catch(Exception e){       
			s_Logger.fatal("Exception at endEFTTransaction", e);
			throw new JposException(JPOS_E_FAILURE, "Could not enable/disable device", e);
		}
		
		setState(JPOS_S_IDLE);
		// Leaving the state at 0x10 means the IO branch in run does nothing until an enable sets
		// it back to 4.
		__m_nSOState = 0x10; // MSR_STOP_CALLED
	
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("MSR closed");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(toString());
		}
	}

	/**
	 * One Runnable serves two threads. Each thread picks its branch by comparing itself with
	 * __m_QueueThread or __m_IOThread. After close nulls both fields, neither branch runs, and
	 * each thread ends at its next loop check, once __m_bThreadAlive is false or it no longer
	 * matches either field, after at most one 750 ms sleep.
	 */
	public void run(){
		Thread currThread = Thread.currentThread();
		while (__m_bThreadAlive && (currThread == __m_QueueThread || currThread == __m_IOThread)){
			if (currThread == __m_QueueThread) {
				try{
					// Events stay queued while data events are disabled or frozen; the loop checks
					// again after the next sleep.
					if (getDataEventEnabled()&& !getFreezeEvents()){
						Object obj = dequeueEvent();
						if (obj != null)	{   //If queue is not empty, then fire on entry
							s_Logger.info("Setting DataEventEnabled to false");
							// Clearing DataEventEnabled before firing means only one queued item,
							// of whichever kind, is delivered per enable; the application must set
							// it again to receive the next.
							setDataEventEnabled(false);
							if (obj instanceof String) {
								// Status 2 marks a card in the EMV slot: no track data is built
								// and the device is flagged disabled, but a data event still
								// fires, carrying 2 as its status.
								if(__m_nStatus == 2) { // EMV card inserted
									__m_nSOState = 0x10; // MSR_STOP_CALLED
									setDeviceEnabledStatus(false);
									s_Logger.info("EMV in slot. device disabled.");
								} else {
									String sData = (String) obj;
									vMakeTrackData(sData);
									if (__m_bParseDecodeData) {
										vParseTrack1(__m_Track1DatabyteArray);
										vParseTrack2(__m_Track2DatabyteArray);
									}
								}
								// Track lengths are packed one byte each, track 1 lowest: lengths
								// 76, 37 and 0 give (0 << 16) | (37 << 8) | 76 = 9548. A nonzero
								// __m_nStatus replaces this value, and it is reset to 0 after
								// firing so the next card reports lengths again.
								int iStatus = (__m_nTrack3Length << 16) | (__m_nTrack2Length << 8) | __m_nTrack1Length;
								if(__m_nStatus > 0) {
									iStatus = __m_nStatus;
								}
								if (s_Logger.isInfoEnabled()) {
									s_Logger.info(__m_nStatus == 0 ? "Firing DataEvent: Mag stripe card data" : "Firing DataEvent: RFID card data. Status: " + __m_nStatus);
								}
								__m_EventCallbacks.fireDataEvent(new DataEvent(__m_EventCallbacks.getEventSource(), iStatus));
								__m_nStatus = 0;
							} else if (obj instanceof byte[]) {
								s_Logger.info("Firing a directIO event");
								// The counter numbers DirectIO events in order and is not reset in
								// this class; the byte array is passed as the event object, with
								// its length as the number.
								__m_nDirectIOCount ++;
								__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, ((byte[]) obj).length, obj));
							} else {
								s_Logger.warn("Firing an error event");
								// Items that are neither String nor byte[] are cast to ErrorEvent,
								// the type the IO branch enqueues for failures.
								__m_EventCallbacks.fireErrorEvent((ErrorEvent)obj);
							}
						}
					}
				} catch (JposException je){   
					s_Logger.fatal("QUEUE Thread: Could not prepare Jpos Event", je);
				}
			}
			//***************** IO thread ************************************************************
			else if (currThread == __m_IOThread){
				// Polling happens only in state 4, which the enable methods set; when
				// bWaitOnCardData returns false the thread simply waits for the next pass.
				if(__m_nSOState == 4 /*MSR_WAIT_ON_CARD*/) {
					try {
						if(bWaitOnCardData()) {
							if (s_Logger.isInfoEnabled()) {
								s_Logger.info("Enqueue MSR Event");
								s_Logger.info(getAutoDisable() ? "AutoDisable:true" : "AutDisable:false");
							}
							// After queuing, AutoDisable decides the next step: without it the
							// reader is restarted for the next card, and with it the device is
							// disabled.
							vEnqueueEvent(__m_sRawData, false);
							if (getAutoDisable() == false) {
								vStartReader();
							} else if (getAutoDisable() == true) {
								setDeviceEnabled(false);
							}
						}
					} catch (JposException je) {
						s_Logger.fatal("Caught JposException in MSR IO Thread", je);
						// Track data is reset first, and __m_TrackErrsbyteArray is then read to
						// classify the failure.
						initializeTrackData();
						// error reporting type 0: by card, 1: by track
						if (__m_nErrorReportingType == 0 && 
								(__m_TrackErrsbyteArray[0] > 0 || __m_TrackErrsbyteArray[1] > 0 || __m_TrackErrsbyteArray[2] > 0)) {
							s_Logger.info("ErrorReporting by card.  Atleast one of the tracks is not valid.  Card data not accepted.");
							// With -1, iReportTrackErr returns the code of the first failing track
							// in the order 1, 2, 3. JPOS_E_FAILURE from it gives an error with no
							// extended code; anything else goes out as JPOS_E_EXTENDED with that
							// code. The locus is INPUT_DATA while data is still counted, and INPUT
							// otherwise.
							int errorExtended = iReportTrackErr(__m_TrackErrsbyteArray, -1);
							vEnqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), errorExtended == JPOS_E_FAILURE ? JPOS_E_FAILURE : JPOS_E_EXTENDED, errorExtended == JPOS_E_FAILURE ? 0 : errorExtended, (__m_nDataCount > 0 ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT), JPOS_ER_CLEAR), __m_nDataCount > 0);
						} else if (__m_nErrorReportingType == 1 && (__m_TrackErrsbyteArray[0] > 0 || __m_TrackErrsbyteArray[1] > 0 || __m_TrackErrsbyteArray[2] > 0)) {
							s_Logger.info("ErrorReporting by Track.  Accept data if any track is valid.");
							// Each track's code is cast to a byte and masked so it fills exactly
							// one byte, track 1 lowest and track 3 highest. Example: track errors
							// {4, 0, 0} map to 202, 0 and 0, so errorCode is 202; {0, 3, 0} gives
							// 203 << 8 = 51968.
							int errorCode = (((byte) iReportTrackErr(__m_TrackErrsbyteArray, 4) & 0xFF) << 16) |
								(((byte) iReportTrackErr(__m_TrackErrsbyteArray, 2) & 0xFF) << 8) |
								(((byte) iReportTrackErr(__m_TrackErrsbyteArray, 1) & 0xFF));
							// errorCode is zero only when no track maps to a code, and then this
							// branch enqueues nothing.
							if (errorCode > 0) {
								// When track 1 failed and track 2 did not, track data is rebuilt
								// from the raw data and only track 2 is parsed. The next case,
								// where track 1 has no error, parses track 1, and also track 2
								// when track 2 has no error.
								if( __m_TrackErrsbyteArray[0] > 0 & __m_TrackErrsbyteArray[1] <= 0) {
									try{
										vMakeTrackData(__m_sRawData);
									} catch(JposException je1) {
										s_Logger.fatal("Could not make TrackData", je1);
									}
									if (__m_bParseDecodeData) {
										s_Logger.debug("ParseDecodeData Track2 data.  Track 1 not valid");
										vParseTrack2(__m_Track2DatabyteArray);
									}
								} else if(__m_TrackErrsbyteArray[1] >= 0 & __m_TrackErrsbyteArray[0] <= 0) {
									try{
										vMakeTrackData(__m_sRawData);
									} catch(JposException je1) {
										s_Logger.fatal("Could not make TrackData", je1);
									}
									if (__m_bParseDecodeData) {
										s_Logger.debug("ParseDecodeData Track1 data.");
										vParseTrack1(__m_Track1DatabyteArray);
										if (__m_TrackErrsbyteArray[1] <= 0)
											vParseTrack2(__m_Track2DatabyteArray);
									}
								}
								// The event is queued after any partial parse; errorCode is above
								// zero here, so it is always reported as JPOS_E_EXTENDED.
								vEnqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), errorCode > 0 ? JPOS_E_EXTENDED : JPOS_E_FAILURE, errorCode, (__m_nDataCount > 0 ? JPOS_EL_INPUT_DATA : JPOS_EL_INPUT), JPOS_ER_CLEAR), __m_nDataCount > 0);
							}	
						} else {
							if (s_Logger.isInfoEnabled()) {
								s_Logger.info(new StringBuffer("\nException message: ").append(je.getMessage()).append("\nErrorLocus: ").append(__m_nErrorLocus).toString());
							}
							// Reached when no track has an error, or when the reporting type is
							// neither 0 nor 1; it reports a plain failure at the locus already
							// stored in __m_nErrorLocus.
							vEnqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), JPOS_E_FAILURE, 0, __m_nErrorLocus, JPOS_ER_CLEAR), __m_nDataCount > 0);
						}
						// The reader restart or disable also follows every error path; a failure
						// here is only logged, since the error event is already queued.
						try {
							if(getAutoDisable() == false) {
								vStartReader();
							} else if (getAutoDisable() == true) {
								setDeviceEnabled(false);
							}
						} catch(JposException je2) {
							s_Logger.fatal("Could not start reader and/or disable reader. ErrorEvent enqueued.", je2);
						}
					}
				}
			}
			try {
				// Both threads sleep 750 ms per pass, which bounds how soon a queued event fires
				// or a new card is polled.
				Thread.sleep(750);
			} catch (InterruptedException e) {
				s_Logger.fatal("Caught InterruptedExcpetion in run while sleep", e);
			}
		}
	}

	/**
	 * Unlike the boolean form, this always sends the start command, even when already enabled, and
	 * passes the reader mask to vStartReader(int); state 4 and the enabled status are set only
	 * after the command succeeds.
	 */
	public synchronized void setDeviceEnabled(int readers) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device not Open");
		
		if (!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not Claimed");
		
		s_Logger.info(new StringBuffer("MSR.setDeviceEnabled readers: ").append(readers).toString());
		
		try {
			vStartReader(readers);
			setState(JPOS_S_BUSY);
			__m_nSOState = 4; //MSR_WAIT_ON_CARD
		}catch(Exception j)
		{
			s_Logger.fatal("Could not enable device", j);
			throw new JposException(JPOS_E_FAILURE, "Could not enabledevice", j);
		}   
		setDeviceEnabledStatus(true);
	}

	public synchronized void setDeviceEnabled(boolean bEnabled) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device not Open");
		
		if (!getClaimed())
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not Claimed");
		
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info(bEnabled ? "Enable MSR" : "Disable MSR");
			s_Logger.info(__m_bDisableMsr?"disableMSR jpos entry set to true":"disableMSR jpos entry set to false");
		}
		// Enabling an enabled device does nothing, but disabling always runs the stop path, even
		// when already disabled.
		if (getDeviceEnabled() && bEnabled) {
			s_Logger.info("MSR device already enabled");
		} else {
			try {
				if (bEnabled) {
					s_Logger.info("Enable readers");
					vStartReader();
					//Display msr file if present
					if (__m_JposEntry.hasPropertyWithName("EnableMsr")) {
						String strFile = (String) __m_JposEntry.getPropertyValue("EnableMsr");
						if (validateFile(strFile, true))
							displayFile(strFile);
					}

					setState(JPOS_S_BUSY);
					__m_nSOState = 4; //MSR_WAIT_ON_CARD
				} else {
					s_Logger.info("Stop polling msr");
					__m_nSOState = 0x10; // MSR_STOP_CALLED
					setState(JPOS_S_IDLE);
	
					// The reader is switched off only when __m_bDisableMsr is set and the error
					// locus is not 10; the state changes in both cases.
					if (__m_bDisableMsr & (__m_nErrorLocus != 10)) {
						disableMSRReader();
					}
				}
			} catch (JposException je) {
				// JposExceptions pass through unchanged and others are wrapped as JPOS_E_FAILURE;
				// either way the enabled status below is left as it was.
				throw je;
			} catch (Exception e) {
				s_Logger.info(new StringBuffer("Exception at enable MSR: ").append(e.getMessage()).toString());
				s_Logger.fatal(bEnabled ? "Could not enable device" : "Could not disable device", e);
				throw new JposException(JPOS_E_FAILURE, bEnabled ? "Could not enable reader" : "Could not disable reader", e);
			}
			setDeviceEnabledStatus(bEnabled);
		}
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(getParseDecodeData() ? "ParseDecodeData is true" : "ParseDecodeData is false");
			s_Logger.debug(getDecodeData() ? "DecodeData is true" : "DecodeData is false");
		}
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(toString());
		}
	}

	private void displayFile(String s) throws JposException {
		byte[] data = s.getBytes();
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info(new StringBuffer().append(s).append(" File length: ").append(data.length).toString());
		}
		// A name over 12 bytes cannot be an 8.3 name; this check runs before the try, so its
		// exception is not rewrapped.
		if (data.length > 12) {
			s_Logger.fatal("Can not display file. File name must be 8.3");
			throw new JposException(JPOS_E_FAILURE, "File name must be 8.3");
		}

		int index = 0;
		try {
			// Frame layout: 0x05, 0x00, a two-byte little-endian total length, 0x92, the name,
			// then a CRC over all preceding bytes. For a 6-byte name the frame is 12 bytes: length
			// bytes 12 and 0, the name at indexes 5 to 10, and the CRC at 11.
			byte[] cmdString = new byte[data.length + 6];
			cmdString[index++] = 0x05;
			cmdString[index++] = 0x00;
			cmdString[index++] = (byte) ((data.length + 6) & 0xFF);
			cmdString[index++] = (byte) ((data.length + 6) >> 8);
			cmdString[index++] = (byte) 0x92;
			System.arraycopy(data, 0, cmdString, index, data.length);
			index += data.length;
			cmdString[cmdString.length - 1] = IngenicoUtility.calcCRC(cmdString, cmdString.length - 1);
			byte[] resp = __m_MessageHandler.sendMyMsg(cmdString, cmdString.length);
			// Any exception in the try, this one included, and an index error on a short reply, is
			// rewrapped by the catch as "Could not display file".
			if (resp[3] != 0) {
				s_Logger.fatal("Invalid response code from device");
				throw new JposException(JPOS_E_FAILURE, "Invalid response code from device");
			}
		} catch (Exception e) {
			s_Logger.fatal("Could not display file", e);
			throw new JposException(JPOS_E_FAILURE, "Could not display file", e);
		}
	}

	/**
	 * Returns true for status 0x00 and false for 0xF6 or 0x12, while 0xF8 and any other status
	 * throw. bValidate picks the mode byte, 0x02 when true and 0x01 when false.
	 */
	protected boolean validateFile(String file, boolean bValidate) throws JposException {
		byte[] data = file.getBytes();
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(IngenicoUtility.getMsgBytes_(data, data.length));
			s_Logger.debug(new StringBuffer().append(file).append(" File length= ").append(data.length).toString());
		}
		if (data.length > 12) {
			s_Logger.fatal("Can not display file. File name must be 8.3");
			throw new JposException(JPOS_E_FAILURE, "File name must be 8.3");
		}

		int index = 0;
		try {
			// This frame has a one-byte length: 0x05, total length, 0x95, mode byte, name, CRC. A
			// 6-byte name gives an 11-byte frame with length 11 and the CRC at index 10.
			byte[] cmdString = new byte[data.length + 5];
			cmdString[index++] = 0x05;
			cmdString[index++] = (byte) (data.length + 5);
			cmdString[index++] = (byte) 0x95;
			cmdString[index++] = (bValidate ? (byte) 0x02 : (byte) 0x01);
			System.arraycopy(data, 0, cmdString, index, data.length);
			index += data.length;
			cmdString[cmdString.length - 1] = IngenicoUtility.calcCRC(cmdString, cmdString.length - 1);
			byte[] resp = __m_MessageHandler.sendMyMsg(cmdString, cmdString.length);
			if (resp[3] == 0) {
				s_Logger.debug("Got a status code of 0x00");
				return true;
			}
			if (resp[3] == (byte) 0xF6) {
				s_Logger.fatal("Got a status code of 0xF6");
				return false;
			}
			if (resp[3] == 0x12) {
				s_Logger.fatal("One of the referenced image file does not exist.");
				return false;
			}
			if (resp[3] == (byte) 0xF8) {
				s_Logger.fatal("Specified file is a form that did not parse correctly.");
				throw new JposException(JPOS_E_FAILURE, "Specified file is a form that did not parse correctly.");
			}
			if (resp[3] != (byte) 0x00) {
				s_Logger.fatal("Invalid response code from device");
				throw new JposException(JPOS_E_FAILURE, "Could not validate form");
			}
		} catch (Exception e) {
				// As in displayFile, the JposExceptions thrown above are caught here and
				// rewrapped, so callers see "Could not validate file" for every failure after the
				// length check.
				s_Logger.fatal("Could not validate file", e);
				throw new JposException(JPOS_E_FAILURE, "Could not validate file", e);
		}
		return false;
	}

	private void vStartReader(int readers) throws JposException {
		s_Logger.debug("MSR. selective enabling of readers.");
		byte[] resp = null;
		// The payload is two zero bytes followed by the reader mask, and __m_nLastTrackSetting
		// records the tracks setting current at this call.
		byte readTracks[] = new byte[3];
		readTracks[0] = 0x00;
		readTracks[1] = 0x00;
		readTracks[2] = (byte) readers;
		__m_nLastTrackSetting = __m_nTracksToRead;
		try {
			resp = __m_MessageHandler.sendRcvMsg((byte) 0x41, readTracks, readTracks.length);
			// resp[1] holds the reply length; the CRC is computed over the first iLen - 1 bytes
			// and compared with the byte at iLen - 1. A mismatch is thrown inside the try, so the
			// catch rewraps it with the same message.
			int iLen = resp[1] & 0xFF;
			byte bCRC = IngenicoUtility.calcCRC(resp, iLen - 1);
			if (bCRC != resp[iLen - 1]) {
				s_Logger.warn("CRC check failed while enabling MSR");
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
			}
			// resp[4] holds the device's readers value, which is logged beside the requested mask.
			__m_nReader = resp[4];
			if (s_Logger.isInfoEnabled()) {
				s_Logger.info(new StringBuffer("Enable readers: ").append(readers).toString());
				s_Logger.info(new StringBuffer("Readers enabled: ").append(__m_nReader).toString());
			}
		} catch (Exception e) {
			s_Logger.fatal(new StringBuffer("Could not start MSR reader ").append(e.getMessage()).toString(), e);
			throw new JposException(JPOS_E_FAILURE, e.getMessage(), e);
		}
		// Statuses 0 and 1 both count as success. For any other status the last error is fetched
		// only for logging, and a failure to fetch it does not prevent the throw below.
		if (resp[3] != 0 && resp[3] != 1) {
			s_Logger.fatal("Error response from device. Getting last error");
			try {
				String lastError = __m_MessageHandler.getLastError();
				s_Logger.fatal(lastError == null ? "Could not get last error" : lastError);
			} catch (Exception ge) {
				s_Logger.fatal("Could not get last error", ge);
			}
			throw new JposException(JPOS_E_FAILURE, "Device failed to enable");
		}
	}

	public void setTracksToRead(int tracksToRead) throws JposException {
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		//Bitwise OR of all the option values
		if (tracksToRead < 1 || tracksToRead > 7)
				throw new JposException(JPOS_E_ILLEGAL, "Tracks out of bounds.");
		s_Logger.info(new StringBuffer("MSR.setTracksToRead tracksToRead:").append(tracksToRead).toString());
		__m_nTracksToRead = tracksToRead;
	}

	// Maps a device track error code to the JavaPOS extended MSR error code
	private int iReportTrackErr(byte[] __m_TrackErrsbyteArray, int iTrack) {
		// iTrack -1 checks tracks 1, 2 and 3 in order and returns the first nonzero code, while 1,
		// 2 or 4 check a single track. Device codes 1 to 5 map to 201 to 204, with 2 and 3 both
		// giving 203; any other value gives JPOS_E_FAILURE. Example: {0, 3, 0} with -1 returns
		// 203, and all zeros return 0.
		if (iTrack == -1 || iTrack == 0x01) {
			switch (__m_TrackErrsbyteArray[0]) {
				case 0x00: //T1 okay
					break;
				case 0x04:
					return 202;
				case 0x02:
				case 0x03:
					return 203;
				case 0x05:
					return 201;
				case 0x01:
					return 204;
				default: return JPOS_E_FAILURE;
			}
		}	
		if (iTrack == -1 || iTrack == 0x02) {
			switch (__m_TrackErrsbyteArray[1]) {
				case 0x00: //T2 okay
					break;
				case 0x04:
					return 202;
				case 0x02:
				case 0x03:
					return 203;
				case 0x05:
					return 201;
				case 0x01:
					return 204;
				default: return JPOS_E_FAILURE;
			}
		}
		
		if (iTrack == -1 || iTrack == 0x04) {
			switch (__m_TrackErrsbyteArray[2]) {
				case 0x00: //T3 okay
					break;
				case 0x04:
					return 202;
				case 0x02:
				case 0x03:
					return 203;
				case 0x05:
					return 201;
				case 0x01:
					return 204;
				default: return JPOS_E_FAILURE;
			}
		}
		return 0x00;
	}
	/**
	 * Holds the class object that names the logger; it is set on first use by the logger
	 * initializer.
	 */
	static Class msrServiceClass;

	/**
	 * A ClassNotFoundException is turned into NoClassDefFoundError with the same message, so the
	 * static initializer needs no checked exception handling.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException oex) {
			throw new NoClassDefFoundError(oex.getMessage());
		}
	}

	/*
	 * Members of IngenicoMSRService113 beyond this service's JavaPOS 1.7: the service reports
	 * version 1.7, so the control does not call the 1.8 to 1.13 ones.
	 */
	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}

	public void resetStatistics(String statisticsBuffer) throws JposException {
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
	}

	public void updateStatistics(String statisticsBuffer) throws JposException {
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
	}

	/**
	 * None of the write-side members send anything: no tracks are reported writable, and the
	 * setters and writeTracks return without effect.
	 */
	public int getCapWritableTracks() throws JposException {
		return 0;
	}

	public int getEncodingMaxLength() throws JposException {
		return 0;
	}

	public int getTracksToWrite() throws JposException {
		return 0;
	}

	public void setTracksToWrite(int tracksToWrite) throws JposException {
	}

	public void clearInputProperties() throws JposException {
	}

	public void writeTracks(byte[][] data, int timeout) throws JposException {
	}

	public void retrieveDeviceAuthenticationData(byte[] outBuffer) throws JposException {
	}

	public String getCapCardAuthentication() throws JposException {
		return null;
	}

	/**
	 * The encryption and authentication members report no capability and return 0 or null data.
	 */
	public int getCapDataEncryption() throws JposException {
		return 0;
	}

	public int getCapDeviceAuthentication() throws JposException {
		return 0;
	}

	public boolean getCapTrackDataMasking() throws JposException {
		return false;
	}

	public byte[] getAdditionalSecurityInformation() throws JposException {
		return null;
	}

	public byte[] getCardAuthenticationData() throws JposException {
		return null;
	}

	public int getCardAuthenticationDataLength() throws JposException {
		return 0;
	}

	public String getCardPropertyList() throws JposException {
		return null;
	}

	public String getCardType() throws JposException {
		return null;
	}

	public String getCardTypeList() throws JposException {
		return null;
	}

	public int getDataEncryptionAlgorithm() throws JposException {
		return 0;
	}

	public void setDataEncryptionAlgorithm(int algorithm) throws JposException {
	}

	public boolean getDeviceAuthenticated() throws JposException {
		return false;
	}

	public int getDeviceAuthenticationProtocol() throws JposException {
		return 0;
	}

	public byte[] getTrack1EncryptedData() throws JposException {
		return null;
	}

	public int getTrack1EncryptedDataLength() throws JposException {
		return 0;
	}

	public byte[] getTrack2EncryptedData() throws JposException {
		return null;
	}

	public int getTrack2EncryptedDataLength() throws JposException {
		return 0;
	}

	public byte[] getTrack3EncryptedData() throws JposException {
		return null;
	}

	public int getTrack3EncryptedDataLength() throws JposException {
		return 0;
	}

	public byte[] getTrack4EncryptedData() throws JposException {
		return null;
	}

	public int getTrack4EncryptedDataLength() throws JposException {
		return 0;
	}

	public String getWriteCardType() throws JposException {
		return null;
	}

	public void setWriteCardType(String cardType) throws JposException {
	}

	public void authenticateDevice(byte[] response) throws JposException {
	}

	public void deauthenticateDevice(byte[] response) throws JposException {
	}

	public void retrieveCardProperty(String sCardPropertyName, String[] psPropData) throws JposException {
	}

	public void updateKey(String key, String sKeyData) throws JposException {
	}

	public void retrieveDeviceAuthenticationData(byte[][] challenge) throws JposException {
	}
}
