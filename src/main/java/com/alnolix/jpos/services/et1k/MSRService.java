/*
 * Runs a card reader service on the terminal's message handler, using two threads that execute the
 * same run() method. open() reads the rfid/cpem configuration and starts the threads.
 * setDeviceEnabled sets __m_nSOState, and the IO thread acts only while that state is 4. The IO
 * thread waits for card data and queues the raw data, or queues an ErrorEvent built from per-track
 * error codes. The queue thread turns queued items into DataEvent, DirectIOEvent or ErrorEvent
 * callbacks when data events are enabled and not frozen. close() clears the alive flag and the
 * thread references, which ends both loops.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseMSRService;
import com.alnolix.jpos.services.i6k.KeyExchangeManager;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService17;

import org.apache.log4j.Logger;

/** The eN-Touch 1000 msr service. */
public class MSRService extends BaseMSRService
	implements jpos.services.MSRService17, Runnable {

	private static Logger s_Logger = Logger.getLogger(com.alnolix.jpos.services.et1k.MSRService.class);

	public MSRService(final String	sLogicalDeviceName,
					  final JposEntry jeProps)
		throws JposException {
		super(sLogicalDeviceName, jeProps);
		__m_MessageHandler    = new MessageHandler_Et1k(this,  jeProps);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\nHash code: "); 						buf.append(hashCode());
		buf.append("\nDevice Service Description: "); 		buf.append(__m_sDeviceServiceDescription);
		buf.append("\nDevice Service Version: "); 			buf.append(__m_nDeviceServiceVersion);
		return buf.toString();
	}

	@Override
	public synchronized void open(final String            sLogicalDeviceName,
				  				  final EventCallbacks ec) throws JposException {
		super.open(sLogicalDeviceName, ec);

		//RFID
		__m_nRfid = 0;
		// "rfid" takes precedence. "cpem" is read only when "rfid" is absent, and a value of 1 in
		// either sets __m_nRfid to 1.
		if (__m_JposEntry.hasPropertyWithName("rfid")) {
			int nRFID = ((Integer)__m_JposEntry.getPropertyValue("rfid")).intValue();
			if (nRFID == 1) {
				s_Logger.warn("Configuration file has property rfid value set to 1");
				__m_nRfid = 1;
			}
			s_Logger.warn("Configuration file has property rfid");
		}
		else if (__m_JposEntry.hasPropertyWithName("cpem")) {
			int nRFID = ((Integer)__m_JposEntry.getPropertyValue("cpem")).intValue();
			if (nRFID == 1) {
				s_Logger.warn("Configuration file has property cpem value set to 1");
				__m_nRfid = 1;
			}
			s_Logger.warn("Configuration file has property cpem");
		}

		// All three tracks are read by default. setTracksToRead can narrow this to 1 or 2.
		__m_nTracksToRead = 3;

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(__m_sDeviceServiceDescription);
			s_Logger.debug(__m_sPhysicalDeviceName);
			s_Logger.debug(__m_sPhysicalDeviceDescription);
		}

		try {
			// The flag guards against starting a second pair of threads. Both threads run this
			// object's run() and are told apart by their references.
			if (!__m_bThreadAlive) {
				__m_bThreadAlive = true;
				__m_QueueThread = new Thread(this, "MSRQueue");
				__m_QueueThread.start();
				s_Logger.debug("Start Queue Thread");

				__m_IOThread = new Thread(this, "MSREvents");
				__m_IOThread.start();
				s_Logger.debug("Started IO Thread");
			}//if
		}//try
		catch (Exception ex) {
			s_Logger.fatal("Exception at enabledPINEntry", ex);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable/disable device", ex);
		}

		setOpenedStatus(true);

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(toString());
		}
	}

	/** Disables and releases the device, closes the message handler and stops the worker threads.
	 */
	synchronized public void close() throws JposException {
		// The key exchange is ended, and the device disabled and released, before the open check.
		// A closed device still goes through these steps before JPOS_E_CLOSED is thrown.
		KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler, s_Logger);
		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}

		if (getClaimed()) {
			release();
		}

		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
		}

		__m_MessageHandler.close();
		setOpenedStatus(false);
		s_Logger.debug("MSR Closed");

		try {
			// Clearing the flag and nulling the references makes each thread's loop condition
			// false at its next check. The threads are not joined, so one may still finish its
			// current pass.
			__m_bThreadAlive = false;
			__m_IOThread = null;
			__m_QueueThread = null;
		}//try
		catch (Exception ex) {
			s_Logger.fatal("Exception at endEFTTransaction", ex);
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable/disable device", ex);
		}
		__m_nSOState  = 16;
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		// Each pass ends with a 750 ms sleep, so events and card polling are handled at most about
		// once per interval per thread.
		while (__m_bThreadAlive && (currentThread == __m_QueueThread || currentThread == __m_IOThread)) {
			if (currentThread == __m_QueueThread) {
				try {
					// Items stay queued while data events are disabled or frozen.
					if (getDataEventEnabled()
						&& !getFreezeEvents()) {
						Object oObject = dequeueEvent();
						if (oObject != null) {
							// Data events are turned off before firing, so the application must
							// re-enable them to get the next event.
							setDataEventEnabled(false);

							if (getAutoDisable()) {
								s_Logger.debug("AutoDisable set to true");
								setDeviceEnabled(false);
							}
							if (oObject instanceof String) {
								vMakeTrackData((java.lang.String)oObject);
								if (__m_bParseDecodeData) {
									vParseTrack1(__m_Track1DatabyteArray);
									vParseTrack2(__m_Track2DatabyteArray);
								}

								// Packs the track lengths one byte each. Example: track 1 = 76,
								// track 2 = 37, track 3 = 0 gives 0x254C.
								int nNbrChar = (__m_nTrack3Length << 16) | (__m_nTrack2Length << 8) | __m_nTrack1Length;

								// A positive status overrides the packed lengths. The log message
								// treats this case as RFID card data.
								if (__m_nStatus > 0) {
									nNbrChar = __m_nStatus;
								}

								if (s_Logger.isDebugEnabled()) {
									s_Logger.debug(__m_nStatus == 0 ? "Firing DataEvent: Mag stripe card data" : "Firing DataEvent: RFID card data");
								}
								__m_EventCallbacks.fireDataEvent(new DataEvent(__m_EventCallbacks.getEventSource(), nNbrChar));
								__m_nStatus = 0;
							}
							else if (oObject instanceof byte[]) {
								s_Logger.debug("Firing a directIO event");
								// The counter numbers DirectIOEvents in the order they are fired.
								__m_nDirectIOCount++;
								__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, ((byte[])oObject).length, oObject));
							}
							else {
								s_Logger.warn("Firing an error event");
								// Any queued item that is neither a String nor a byte[] is assumed
								// to be an ErrorEvent.
								__m_EventCallbacks.fireErrorEvent((ErrorEvent)oObject);
							}
						}
					}//if
				}//try
				catch (JposException je) {
					s_Logger.fatal("Caught JposException in Queue Thread ", je);
				}//catch
			}//if QueueThread
			else if (currentThread == __m_IOThread && __m_nSOState == 4) {
				try {
					if (bWaitOnCardData()) {
						s_Logger.debug("Enqueue MSR Event");
						vEnqueueEvent(__m_sRawData, false);

						// Without AutoDisable the reader is restarted at once for the next card.
						// With it, the queue thread disables the device when it fires the event.
						if (!getAutoDisable()) {
							vStartReader();
						}
					}//if
				}//try
				catch (JposException je) {
					s_Logger.fatal("Caught JposException in IO Thread", je);
					initializeTrackData();

					// The card error mode reports one code: the first non-zero track error in
					// track order, via iReportTrackErr(-1). A code of JPOS_E_FAILURE becomes
					// JPOS_E_FAILURE with extended code 0. Any other code becomes JPOS_E_EXTENDED
					// with that code.
					if (__m_nErrorReportingType == MSRConst.MSR_ERT_CARD &&
						(__m_TrackErrsbyteArray[0] > 0 || __m_TrackErrsbyteArray[1] > 0 || __m_TrackErrsbyteArray[2] > 0)) {

						int nTrackError = iReportTrackErr(__m_TrackErrsbyteArray, -1);

						vEnqueueEvent(new ErrorEvent(
								  __m_EventCallbacks.getEventSource(),
								  (nTrackError != JposConst.JPOS_E_FAILURE) ? JposConst.JPOS_E_EXTENDED : JposConst.JPOS_E_FAILURE,
								  (nTrackError == JposConst.JPOS_E_FAILURE) ? 0 : nTrackError,
								  (__m_nDataCount > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								  JposConst.JPOS_ER_CLEAR), (__m_nDataCount > 0));
					}//if
					else if (__m_nErrorReportingType == MSRConst.MSR_ERT_TRACK &&
						(__m_TrackErrsbyteArray[0] > 0 || __m_TrackErrsbyteArray[1] > 0 || __m_TrackErrsbyteArray[2] > 0)) {

						// The track error mode packs each track's code into its own byte: track 3
						// (selected by 4) in bits 16-23, track 2 in 8-15, track 1 in 0-7.
						int nData = ((byte)iReportTrackErr(__m_TrackErrsbyteArray, 4) << 16) & 0xff << 16;
						nData |= ((byte)iReportTrackErr(__m_TrackErrsbyteArray, 2) << 8) & 0xff  << 8;
						nData |= ((byte)iReportTrackErr(__m_TrackErrsbyteArray, 1) & 0xff);

						if (nData > 0) {
							// When track 1 has an error and track 2 does not, track data is still
							// built and only track 2 is parsed. When track 1 is clean, track 1 is
							// parsed, and track 2 only if its error value is not positive.
							if (__m_TrackErrsbyteArray[0] > 0 & __m_TrackErrsbyteArray[1] <= 0) {
								try {
									vMakeTrackData(__m_sRawData);
								}//try
								catch (JposException je1) {
									s_Logger.fatal("Could not make Track data");
								}//catch
								if (__m_bParseDecodeData) {
									vParseTrack2(__m_Track2DatabyteArray);
								}//if
							}//if
							else if (__m_TrackErrsbyteArray[1] >= 0 & __m_TrackErrsbyteArray[0] <= 0) {
								try {
									vMakeTrackData(__m_sRawData);
								}//try
								catch (JposException je1) {
									s_Logger.fatal("Could not make Track data");
								}//catch
								if (__m_bParseDecodeData) {
									vParseTrack1(__m_Track1DatabyteArray);
									if (__m_TrackErrsbyteArray[1] <= 0)
										vParseTrack2(__m_Track2DatabyteArray);
								}
							}
							vEnqueueEvent(new ErrorEvent(
									  __m_EventCallbacks.getEventSource(),
									  (nData > 0) ? JposConst.JPOS_E_EXTENDED : JposConst.JPOS_E_FAILURE,
									  nData,
									  (__m_nDataCount > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
									  JposConst.JPOS_ER_CLEAR), (__m_nDataCount > 0));
						}
					}
					else {
						// This covers no track errors, or an error mode other than card or track.
						// It queues a generic JPOS_E_FAILURE with extended code 0.
						vEnqueueEvent(new ErrorEvent(
								  __m_EventCallbacks.getEventSource(),
								  JposConst.JPOS_E_FAILURE,
								  0,
								  (__m_nDataCount > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								  JposConst.JPOS_ER_CLEAR), (__m_nDataCount > 0));
					}
				}
			}//else if
			try {
				Thread.sleep(750);
			}//try
			catch (InterruptedException ex) {
				s_Logger.fatal("Caught InterruptedExcpetion in run while sleep", ex);
			}
		}//while
	}//run()

	/** Does nothing. */
	public void setDeviceEnabled(final int arg0) throws JposException {
	}

	/** Enables or disables the card reader.
	 *
	 * @throw JposException 101 - JposConst.JPOS_E_CLOSED, 103 - JposConst.JPOS_E_NOTCLAIMED, 111 - JposConst.JPOS_E_FAILURE
	 */
	synchronized public void setDeviceEnabled(final boolean deviceEnabled) throws JposException {
		// Enabling and disabling both require the device to be open and claimed, checked in that
		// order.
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not Open");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
		}

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(deviceEnabled ? "Enable MSR" : "Disable MSR");
			s_Logger.debug(__m_bDisableMsr ? "disableMSR jpos entry set to true" : "disableMSR jpos entry set to false");
		}

		// A repeated enable only logs. A repeated disable still runs the disable steps.
		if (getDeviceEnabled() && deviceEnabled) {
			s_Logger.debug("MSR device already enabled");
		}//if
		else {
			try {
				if (deviceEnabled) {
					vStartReader();
					setState(JposConst.JPOS_S_BUSY);
					// State 4 lets the IO thread start polling for card data.
					__m_nSOState = 4;
				}//if
				else {
					// State 16 stops the IO thread from polling. The reader itself is shut off
					// only when __m_bDisableMsr is set.
					__m_nSOState  = 16;
					setState(JposConst.JPOS_S_IDLE);

					if (__m_bDisableMsr) {
						disableMSRReader();
					}
				}
			}//try
			catch (Exception ex) {
				s_Logger.fatal(deviceEnabled ? "Could not enable device" : "Could not disable device", ex);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not enable/disable device", ex);
			}//catch
			// Reached only when no exception occurred, so a failed enable or disable leaves the
			// recorded status unchanged.
			setDeviceEnabledStatus(deviceEnabled);
		}
	}

	/** Specifies which tracks are to be read.
	 *
	 * @param tracks A value from 1 to 3.
	 *
	 * @throw JposException 101 - JposConst.JPOS_E_CLOSED, 106 - JposConst.JPOS_E_ILLEGAL
	 */
	public void setTracksToRead(final int tracks) throws JposException {
		if (getOpen()) {
			if (tracks >= 1 && tracks <= 3) {
				__m_nTracksToRead = tracks;
			}
			else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Tracks out of bounds.");
			}
		}
		else {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
	}

	/** Maps the device track error codes to JavaPOS extended MSR error codes.
	 * trackNbr selects track 1, 2 or 4 (third track); -1 checks all tracks.
	 */
	private int iReportTrackErr(final byte [] TrackErrs, final int trackNbr) {
		// Error values 1 to 4 map to START, PARITY, END and LRC. Any other non-zero value,
		// including a negative byte, maps to JPOS_E_FAILURE. A value of 0 falls through to the
		// next selected track.
		if (trackNbr == -1 || trackNbr  == 1) {
			switch (TrackErrs[0]) {
				case 0:
					break;
				case 1:
					return MSRConst.JPOS_EMSR_START;
				case 2:
					return MSRConst.JPOS_EMSR_PARITY;
				case 3:
					return MSRConst.JPOS_EMSR_END;
				case 4:
					return MSRConst.JPOS_EMSR_LRC;
				default:
					return JposConst.JPOS_E_FAILURE;
			}
		}
		if (trackNbr == -1 || trackNbr  == 2) {
			switch (TrackErrs[1]) {
				case 0:
					break;
				case 1:
					return MSRConst.JPOS_EMSR_START;
				case 2:
					return MSRConst.JPOS_EMSR_PARITY;
				case 3:
					return MSRConst.JPOS_EMSR_END;
				case 4:
					return MSRConst.JPOS_EMSR_LRC;
				default:
					return JposConst.JPOS_E_FAILURE;
			}
		}

		if (trackNbr == -1 || trackNbr  == 4) {
			switch (TrackErrs[2]) {
				case 0:
					break;
				case 1:
					return MSRConst.JPOS_EMSR_START;
				case 2:
					return MSRConst.JPOS_EMSR_PARITY;
				case 3:
					return MSRConst.JPOS_EMSR_END;
				case 4:
					return MSRConst.JPOS_EMSR_LRC;
				default:
					return JposConst.JPOS_E_FAILURE;
			}
		}
		// Reached only when every selected track has error value 0.
		return 0;
	}
}
