package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoMSRService113;
import com.alnolix.jpos.MessageHandler_Telium;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BaseMSRService;
import com.alnolix.util.IngenicoUtility;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * JavaPOS MSR service.
 *
 * This class is the JavaPOS MSR service for the Telium based Integrated devices.
 *
 * This class requires a full JPOS environment and has no standalone capabilities.
 *
 * @see com.alnolix.api.jpos.services.IngenicoMSRService113
 * @see BaseMSRService
 */
@SuppressWarnings("deprecation")
public class MSRService extends BaseMSRService implements IngenicoMSRService113, Runnable {
	/**
	 * AutoDisable value; the IO thread reads it after each completed card read.
	 */
	private boolean m_bAutodisablet;
	/**
	 * Notified by the IO thread on each pass while poll bit 0x40 is set.
	 */
	private Object m_oEventMonitor;

	//Signal Component (MSR)
	MsrHealthCheck m_scd=null;

	/**
	 * Set from FireReaderSourceEvent; when true, each card data event is followed by DirectIO
	 * event 66.
	 */
	private boolean 		 		__m_bReaderSourceEvent = false;
	/**
	 * A nonzero value makes the track parsers take the account number from s_CARDNUMBER.
	 */
	int m_iencryption=0;

	/**
	 * Static log4j Logger object
	 */
	private static Logger s_Logger = Logger.getLogger(MSRService.class);

	/**
	 * The 0x41 enable payload: DATA_FX_ENABLE_1 followed by the reader mask, which vStartReader
	 * sets.
	 */
	private static final byte[] TELIUM_DATA_FX_ENABLE_1 = new byte[]{0x01, 0x01, 0x01};

	public MSRService(String logicalName, JposEntry entry)
			throws JposException {
		super(logicalName, entry);
		__m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
		__m_MessageHandler = new MessageHandler_Telium(this, entry);
		m_oEventMonitor= new Object();
		__m_bReaderSourceEvent = false;
		m_bAutodisablet = false;
		m_scd = null;
	}

	@Override
	public String toString(){
		final StringBuffer buffer = new StringBuffer();
		buffer.append("\nHash code: ");
		buffer.append(this.hashCode());
		buffer.append("\nDevice Service Description: ");
		buffer.append(__m_sDeviceServiceDescription);
		buffer.append("\nDevice Service Version: ");
		buffer.append(__m_nDeviceServiceVersion);
		return buffer.toString();
	}

	/**
	 * Opens the service as required by CCDA. See CCDA documentation for details.
	 * @see jpos.services.EventCallbacks
	 */
	@Override
	public synchronized void open(String logicalName,
			EventCallbacks callbacks) throws JposException {
		super.open(logicalName, callbacks);
		__m_nMsr = 1; //Default to true for MSR
		if(__m_JposEntry.hasPropertyWithName("msr")){ //get msr flag
			// Properties are cast directly. So msr, rfid, cpem, emv and EnablePowerReporting must
			// be stored as Integer and FireReaderSourceEvent as Boolean, or open fails with a
			// ClassCastException.
			__m_nMsr = (Integer) __m_JposEntry.getPropertyValue("msr");
			s_Logger.info("Configuration file has property msr set to " + __m_nMsr);
		}
		__m_nRfid = 0; //Default to false for RFID
		if(__m_JposEntry.hasPropertyWithName("rfid")){ //get rfid flag
			final int temp = (Integer) __m_JposEntry.getPropertyValue("rfid");
			s_Logger.info("Configuration file has property rfid with value " + temp );
			if(temp == 1) {
				__m_nRfid = 1;
				s_Logger.info("Configuration file has property rfid value set to " + __m_nRfid);
			}
		} else if(__m_JposEntry.hasPropertyWithName("cpem")){ //get cpem flag
			final int temp = (Integer) __m_JposEntry.getPropertyValue("cpem");
			s_Logger.info("Configuration file has property cpem with value " +  temp);
			if(temp == 1) {
				__m_nRfid = 1;
				s_Logger.info("Configuration file has property cpem value set to " + __m_nRfid);
			}
		}
		__m_nEmv = 0; //Default for non-EMV
		if(__m_JposEntry.hasPropertyWithName("emv")){ //get emv flag
			__m_nEmv = (Integer) __m_JposEntry.getPropertyValue("emv");
			s_Logger.info("Configuration file has property emv set to " + __m_nEmv);
		}
		if(__m_JposEntry.hasPropertyWithName("FireReaderSourceEvent")){
			__m_bReaderSourceEvent = (Boolean)__m_JposEntry.getPropertyValue("FireReaderSourceEvent");
			s_Logger.info("Configuration file has property FireReaderEvent value set to " + __m_bReaderSourceEvent);
		}else{
			__m_bReaderSourceEvent = false;
		}
		__m_nCapPowerReporting = 0;
		if(__m_JposEntry.hasPropertyWithName("EnablePowerReporting")){
			__m_nCapPowerReporting = (Integer)__m_JposEntry.getPropertyValue("EnablePowerReporting");
			s_Logger.info("Configuration file has property EnablePowerReporting value set to " + __m_nCapPowerReporting);
		}

		//Read all tracks and set transmitSentinels off by default.
		__m_nTracksToRead = 0x07;
		__m_bTransmitSentinels = false;

		if(s_Logger.isDebugEnabled()){ // only if debugging is on
			s_Logger.debug(__m_sDeviceServiceDescription);
			s_Logger.debug(__m_sPhysicalDeviceName);
			s_Logger.debug(__m_sPhysicalDeviceDescription);
		}

		MultiCommunicatorManager.getInstance().startMultiCommunicator(__m_JposEntry, this, __m_MessageHandler);

		//Set Opened status
		setOpenedStatus(true);
		if (s_Logger.isDebugEnabled())
			s_Logger.debug(toString());
		// Opened status is already set before the threads start, because the queue thread
		// dispatches nothing while getOpen() is false.
		setSOPollState(1);
		m_bAutodisablet = false;
		try {
			// Threads start only once per open/close cycle. close clears the flag and the
			// references so the next open creates new ones.
			if (!__m_bThreadAlive) {
				__m_bThreadAlive = true;
				//Start the Queue Thread
				__m_QueueThread = new Thread(this, "TAG_INGENICO_MSRQueue");
				__m_QueueThread.start();
				s_Logger.debug("Start Queue Thread");
				//Start the IO Thread
				__m_IOThread = new Thread(this, "TAG_INGENICO_MSREvents");
				__m_IOThread.start();
				s_Logger.debug("Started IO Thread");
			}
		} catch (final Exception e) {
			s_Logger.fatal("Exception at open MSR" , e);
			throw new JposException(111, "Could not start MSR io thread", e);
		}
	}

	/**
	 * Claims the MSR as required by CCDA. See CCDA documentation for details.
	 * @see jpos.services.EventCallbacks
	 */
	@Override
	public synchronized void claim(int timeout) throws JposException {
		super.claim(timeout);
		try {
			// The encryption mode comes from app variable DFS_0091_0001; a missing variable or
			// non-numeric value falls back to 0. Any nonzero value makes the track parsers take
			// the account number from app variable s_CARDNUMBER instead of the track text.
			final String encryption = getAppVarReturnValueString("DFS_0091_0001");
			s_Logger.info("MSR encryption: "+encryption );
			setDataEncryptionAlgorithm(Integer.valueOf(encryption));
		} catch (final Exception e) {
			s_Logger.debug("encryption does not exist, we use default NO Encryption");
			setDataEncryptionAlgorithm(0);
		}
		doClaimFormAction(true);
	}

	/**
	 * Closes the MSR as required by CCDA. See CCDA documentation for details.
	 * @see jpos.services.EventCallbacks
	 */
	@Override
	public synchronized void close() throws JposException {
		//Disable device and release if enabled and claimed
		if(getDeviceEnabled()){
			// Disable and release run while the message handler is still open, since disabling may
			// send the reader-disable command to the device.
			setDeviceEnabled(false);
		}
		if(getClaimed()){
			release();
		}
		if(!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}
		__m_MessageHandler.close();
		//Set states closed
		setOpenedStatus(false);
		s_Logger.debug("MSR Closed");
		__m_nLevel = 0;

		//Stop the communicator and the service threads
		MultiCommunicatorManager.getInstance().endMultiCommunicator(__m_JposEntry, this, __m_MessageHandler, s_Logger);
		// Clearing the alive flag ends both thread loops after their current pass; they are not
		// joined.
		__m_bThreadAlive = false;
		__m_IOThread = null;
		__m_QueueThread = null;
		super.reinitialize();
	}

	/**
	 * Releases the MSR as required by CCDA.  See CCDA documentation for details.
	 * @see jpos.services.EventCallbacks
	 */
	public synchronized void release() throws JposException{
		if(!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}
		if(!getClaimed()) {
			throw new JposException(103, "Device is not claimed");
		}
		//Disable device if it is enabled
		if(getDeviceEnabled()){
			setDeviceEnabled(false);
		}

		//Turn off polling
		setSOPollState(1);
		__m_nLevel = 0;
		//Empty event queue
		vEmptyEventQueue();

		//Set Claimed property false
		setClaimedStatus(false);

		doClaimFormAction(false);
		if (s_Logger.isInfoEnabled()){
			s_Logger.info("MSR released");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
		}
	}

	/**
	 * Gets AutoDisable property
	 *
	 * @return the AutoDisable property value.
	 * @throws JposException
	 */
	public boolean getAutoDisable() throws JposException{
		//Make sure the device is open.
		if (!__m_bOpen) {
			throw new JposException(111, "Device is not opened");
		}
		return m_bAutodisablet;
	}

	/**
	 * Set AutoDisable property
	 *
	 * <p>
	 * CCDA property: <strong>AutoDisable</strong>
	 * @param autoDisable - the AutoDisable property value
	 */
	public void setAutoDisable(boolean autoDisable) throws JposException {
		//Throw if the device is closed.
		if (__m_nState == 1)
			throw new JposException(111, "Device is not opened");

		//Set AutoDisable
		m_bAutodisablet = autoDisable;
	}


	public void run() {
		int iData = 0;

		final Thread thisThread = Thread.currentThread();

		while (__m_bThreadAlive && (thisThread == __m_QueueThread || thisThread == __m_IOThread))
		{
			// This Runnable is shared by the queue thread and the IO thread started in open. Each
			// pass picks its role by comparing the current thread with the stored references.
			// A thread that no longer matches either reference leaves the loop.
			if (thisThread == __m_QueueThread) {
				try {
					if (getOpen()) {						// device must be open
						if (getDataEventEnabled()) {			// data event must be enabled
							if (false == getFreezeEvents()) {	// don't allow events if freeze events is set
								final Object EventObj = dequeueEvent();  // retrieve the event from queue
								if (EventObj != null) {
									// Level is set to 0 after every dispatched event. So the
									// interactive health check window stays up for the first event
									// after checkHealth(3), and is hidden when the next event is
									// taken.
									if((__m_nLevel == 0)&&(m_scd!=null)&&(m_scd.isShowing()==true))
									{
										m_scd.setVisible(false);
									}
									// Card data is finished here at dispatch time, so the
									// TransmitSentinels and ParseDecodeData settings in force now
									// are the ones applied.
									if (EventObj instanceof MSRParsingParam) {/*****parsing data************/
										setDataEventEnabled(false);  // disable data events until this one is released

										//parsing for different event source
										final MSRParsingParam eventparam = (MSRParsingParam) EventObj; 
										if(eventparam.m_bGoodTrack1){
											// With sentinels, track 1 is wrapped as '%'...'?' and
											// tracks 2 and 3 as ';'...'?'. Each reported length
											// grows by 2, so a 37-character track 2 is reported as
											// 39.
											if(__m_bTransmitSentinels){
												eventparam.m_sTrack1 = "%" + eventparam.m_sTrack1;
												eventparam.m_sTrack1 += "?";
											}
											__m_Track1DatabyteArray = eventparam.m_sTrack1.getBytes();
											__m_nTrack1Length = __m_Track1DatabyteArray.length;
										}else{
											__m_Track1DatabyteArray = null;
											__m_nTrack1Length = 0;
										}

										if(eventparam.m_bGoodTrack2){
											if(__m_bTransmitSentinels){
												eventparam.m_sTrack2 = ";" + eventparam.m_sTrack2;
												eventparam.m_sTrack2 += "?";
											}
											__m_Track2DatabyteArray = eventparam.m_sTrack2.getBytes();
											__m_nTrack2Length = __m_Track2DatabyteArray.length;
										}else{
											__m_Track2DatabyteArray = null;
											__m_nTrack2Length = 0;
										}

										if(eventparam.m_bGoodTrack3){
											if(__m_bTransmitSentinels){
												eventparam.m_sTrack3 = ";" + eventparam.m_sTrack3;
												eventparam.m_sTrack3 += "?";
											}
											__m_Track3DatabyteArray = eventparam.m_sTrack3.getBytes();
											__m_nTrack3Length = __m_Track3DatabyteArray.length;
										}else{
											__m_Track3DatabyteArray= null;
											__m_nTrack3Length = 0;
										}

										// Parsed fields are cleared on every card, so values from
										// an earlier swipe never remain when parsing is off or a
										// track is missing.
										__m_sAccountNumber = "";
										__m_sExpirationDate = "";
										__m_sTitle = "";
										__m_sFirstName = "";
										__m_sMiddleInitial = "";
										__m_sSurname = "";
										__m_sSuffix = "";
										__m_sServiceCode = "";

										// is auto parse enabled?
										if (__m_bParseDecodeData) {
											s_Logger.debug("Parse track data");
											vParseTrack1(__m_Track1DatabyteArray);
											vParseTrack2(__m_Track2DatabyteArray);
											vParseTrack3(__m_Track3DatabyteArray);
										}

										// track lengths packed one byte per track
										iData = 0;
										// Each track length takes one byte of the event status:
										// track 1 in bits 0-7, track 2 in bits 8-15, track 3 in
										// bits 16-23. Lengths 76, 37 and 0 give 76 | 37<<8 = 9548
										// (0x254C). A length above 255 runs into the next track's
										// byte.
										iData |= __m_nTrack1Length;
										iData |= ((__m_nTrack2Length << 8));
										iData |= ((__m_nTrack3Length << 16));
										
										// A nonzero reader-source status replaces the packed
										// lengths entirely; it is cleared once the event has been
										// fired.
										if(__m_nStatus > 0){
											iData =  __m_nStatus;
										}

										// fire the data event
										if (s_Logger.isDebugEnabled()) {
											if(__m_nStatus==0)
												s_Logger.debug("Firing DataEvent: Mag stripe card data");
											else
												s_Logger.debug("Firing DataEvent: for reader source " + __m_nStatus );
										}

										__m_EventCallbacks.fireDataEvent(new DataEvent(__m_EventCallbacks.getEventSource(), iData));

										doDataEventFormAction();

										//fire a DirectIO Event to notify a reader source event
										if(__m_bReaderSourceEvent){
											s_Logger.debug("Fire MSR Reader Source Event. source: "+ eventparam.m_readerSource);
											fireDIOEvent(66, eventparam.m_readerSource, "MSR Reader Source Event");
										}

										__m_nStatus = 0;
									} else if(EventObj instanceof byte[]) { //test events
										// Byte arrays become DirectIO events numbered by
										// __m_nDirectIOCount, with the array length as data.
										setDataEventEnabled(false);  // disable data events until this one is released
										s_Logger.info("Firing MSR DirectIOEvent: "+IngenicoUtility.getMsgBytes((byte[])EventObj));
										__m_nDirectIOCount++;
										__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(),__m_nDirectIOCount,((byte[])EventObj).length,EventObj));
									}else if( EventObj instanceof DirectIOEvent){ // Test DirectIOEvent
										setDataEventEnabled(false);  // disable data events until this one is released
										s_Logger.info("MSR Firing DirectIOEvent: "+EventObj.toString());
										__m_nDirectIOCount++;
										__m_EventCallbacks.fireDirectIOEvent((DirectIOEvent)EventObj);

									} else { // must be an error event
										// Error events do not turn data events off, unlike the
										// other kinds.
										s_Logger.error("Firing an error event");

										//Fire an error event
										__m_EventCallbacks.fireErrorEvent((ErrorEvent)EventObj);

										//Resolve Challenge timeout event
										doErrorEventFormAction();
									}
									__m_nLevel = 0;
								}
							}
						}
					}
				} catch (final JposException je) {
					s_Logger.error("Caught JposException in Queue Thread ", je);
				}
			} else if ( thisThread == __m_IOThread) {
				// Only one of button wait (0x04, then 0x10) or script poll (0x80) runs per pass,
				// in that order. Card polling (0x02) and the monitor wake-up (0x40) are checked
				// independently.
				if ((getSOPollState() & 0x04) == 0x04) {
					waitOnButtonData(true);
				} else if ((getSOPollState() & 0x10) == 0x10){
					waitOnButtonData(false);
				} else if ((getSOPollState() & 0x80) == 0x80) {
					pollScriptData();
				}
				//Card data polling is active while the device is enabled
				if ((getSOPollState() & 0x02) == 0x02) {
					try {
						if (bWaitOnCardData()) {
							// Reader sources 2 and 4 are not passed on as card data. A DirectIO
							// event 66 is queued instead, and card polling stops rather than
							// re-arming the reader.
							if (__m_nReaderSource == 2
									|| __m_nReaderSource == 4) {
								s_Logger.debug("Enqueue EMV Reader source Direct io event");
								vEnqueueEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), 66, __m_nReaderSource, "EMV Reader Source Event"), false);
								removeSOPollState(0x02);
							} else {
								// For any other source, a completed read either disables the
								// device (AutoDisable) or re-arms the reader for the next card.
								if (getAutoDisable()) {
									s_Logger.debug("AutoDisable set to true");
									setDeviceEnabled(false);
								} else {
									vStartReader();
								}
							}
						}
					} catch (final JposException je) {
						s_Logger.error("msr reader error", je);
						// Locus 3 is used when data events are already counted, otherwise 2; the
						// same count selects the second vEnqueueEvent argument. After the error
						// the reader is restarted, and if that also fails the device is disabled.
						vEnqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), 111, 0,
											(__m_nDataCount>0?3:2), 12), ((__m_nDataCount>0)?true:false));
						try {
							s_Logger.debug("restart msr reader");
							vStartReader(); //Restart MSR, return results ignored
						} catch (final Exception e) {
							s_Logger.error("Could not enable reader!  Disabling MSR.", e);
							try {
								setDeviceEnabled(false);
							} catch (final JposException je2) {
								s_Logger.error("Could not disable device!", je2);
							}
						}
					}
				}
				// While bit 0x40 is set, one thread waiting on m_oEventMonitor is woken every
				// pass.
				if( (getSOPollState() & 0x40) == 0x40 ) {
					synchronized( m_oEventMonitor ) {
						m_oEventMonitor.notify();
					}
				}
			}

			// Both threads pause 750 ms per pass, so card data, button data and script results are
			// noticed at most once per pause.
			Sleep(750, s_Logger);

		}
	}


	private boolean downloadFile(String fileID){


		return false;
	}

	public void setDeviceEnabled(int enable) throws JposException{

	}

	/**
	 * Enables or disables the MSR as required by CCDA.  See CCDA documentation for details.
	 *
	 * Implements the setDeviceEnabled function for Ingenico.  Enables or disables the MSR.
	 *
	 * @param enable - boolean that indicates whether the MSR should be enabled.
	 *
	 * @throws JPOS_E_CLOSED		Device is not opened
	 * @throws JPOS_E_NOTCLAIMED	Device is not claimed
	 * @throws JPOS_E_FAILURE	Unable to enable or disable the device
	 *
	 * @see jpos.services.EventCallbacks
	 */
	public synchronized void setDeviceEnabled(boolean enable) throws JposException {
		String displayText = "";
		if(!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}
		if(!getClaimed()) {
			throw new JposException(103, "Device not Claimed");
		}
		if(s_Logger.isDebugEnabled()){
			s_Logger.debug((enable?"Enable MSR":"Disable MSR"));
			s_Logger.debug((__m_bDisableMsr?"disableMSR jpos entry set to true":"disableMSR jpos entry set to false"));
		}
		// Enabling an enabled device does nothing. Disabling always runs the disable steps, even
		// when the device is already disabled.
		if (getDeviceEnabled() && enable) {
			s_Logger.debug("MSR device already enabled");
		}else{
			try {
				if (enable) {
					vStartReader();

					//If a prompt file was set to be displayed, display it if the reader was enabled.
					//The prompt is selected from the readers that were enabled.

					if(__m_JposEntry.hasPropertyWithName("EnableMsr")){
						final String promptFileName = (String) __m_JposEntry.getPropertyValue("EnableMsr");
						final File promptFile = new File(promptFileName);
						if(validateFile(promptFileName,false)){
							String Prompt = "";
							if(__m_JposEntry.hasPropertyWithName("MsrCardPrompt")){
								Prompt = (String) __m_JposEntry.getPropertyValue("MsrCardPrompt");
							}else{
								Prompt = getDefaultPROMPT(0);
							}
							String temp = "CARDPROMPT=" + Prompt;
							updateAppVars(temp);
							displayFileTelium(promptFile);
						}
					} else if(__m_JposEntry.hasPropertyWithName("DisplayFormActionDeviceEnable")) {
						final String promptFileName = (String) __m_JposEntry.getPropertyValue("DisplayFormActionDeviceEnable");
						final File promptFile = new File(promptFileName);
						
						if(validateFile(promptFileName,false)){
							String Prompt = "";

							// __m_nReader is the reader mask vStartReader just read back: 1 MSR
							// only, 2 RFID only, 3 both. Any other mask uses the
							// MsrCardPromptAVAILABLE text.
							if(__m_nReader == 1){
								Prompt = (String) __m_JposEntry.getPropertyValue("MsrCardPromptMSR");
							}else if(__m_nReader == 2 ){
								Prompt = (String) __m_JposEntry.getPropertyValue("MsrCardPromptCLESS");
							}else if(__m_nReader == 3){
								Prompt = (String) __m_JposEntry.getPropertyValue("MsrCardPromptMSRCLESS");
							}else {
								Prompt = (String) __m_JposEntry.getPropertyValue("MsrCardPromptAVAILABLE");
							}
							String temp = "CARDPROMPT=" + Prompt;
							updateAppVars(temp);
							displayFileTelium(promptFile);
						}
					}
					
					
					setState(2);
					//Set the polling state to fire events
					addSOPollState(0x02);
					// Power state 2001 is reported on enable only when reporting is configured and
					// power notify is 1. Disabling always reports 2000 and stops the notify
					// thread.
					if (__m_nCapPowerReporting != 0) {
						//No need device interaction.
						if (__m_nPowerNotify == 1) {
							//send StatusUpdateEvent
							PowerState(2001); 
							MultiCommunicatorManager.getInstance().enablePowerNotifyThread(this);
						}
					}
				} else {

					s_Logger.debug("Disabling MSR. Poll state : " + getSOPollState());
					//Set the polling state to not fire events
					removeSOPollState(0x02);
					PowerState(2000);
					MultiCommunicatorManager.getInstance().disablePowerNotifyThread(this);
					setState(2);
					// The reader itself is disabled only when the disableMSR entry is set and the
					// terminal is not activated; otherwise only polling stops.
					if (__m_bDisableMsr && (!isTerminalActivated())){
						//Try to disable the device.
						disableMSRReader();
					}
					s_Logger.debug("Poll state : " + getSOPollState());

					__m_nLevel = 0;
				}

			} catch(JposException je){
				//Rethrow JposExceptions from vStartReader or disableMSRreader
				throw je;
			} catch (final Exception e ) {
				s_Logger.fatal((enable?"Could not enable device":"Could not disable device"), e);
				throw new JposException(111, "Could not enable/disable device", e);
			}

			//No error has occurred, so update device state and set device enabled
			setDeviceEnabledStatus(enable);

			//Process tone properties
			if(enable == true){
				// Tone app vars are sent only on enable, and only when some tone property yields
				// text.
				displayText+= retrieveToneProperties();
				// set live AppVar values for tones
				if(displayText.length()>0)
					updateAppVars(displayText);
			}

			// do any device enable form actions
			doDeviceEnableFormAction(enable);

		}
	}


	public void setTracksToRead(int tracksToRead) throws JposException {

		if (!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}
		// 0 (no tracks) is checked first because it is valid yet falls below the 1-7 range test.
		// Values are a bitmask with 1, 2 and 4 for tracks 1, 2 and 3, so 5 reads tracks 1 and 3.
		if (tracksToRead == 0) {
			__m_nTracksToRead = 0;
			return;
		}
		if (tracksToRead < 1 || tracksToRead > 7) {
			throw new JposException(106,
					"Tracks out of bounds.");
		}

		__m_nTracksToRead = tracksToRead;
	}

	/**
	 * iReportTrackErr - loop through track status to report a track error
	 *
	 * @param bStatus - byte array containing the tracks status
	 * @param iTrack - the track that we are looking at, -1 for all tracks
	 *
	 * @return - error number
	 */
	private int iReportTrackErr(byte[] bStatus, int iTrack) {

		// test for the first track
		if (iTrack == -1 || iTrack == 1) {
			// bStatus needs at least three entries. Track 3 is selected by iTrack 4, its bit in
			// TracksToRead, not 3. With -1, the first failing track decides the result.
			switch (bStatus[0]) {
			case 0: // no error
				break;
			case 1:
				return 201;
			case 2:
				return 203;
			case 3:
				return 202;
			case 4:
				return 204;
			default: // unknown error
				return 111;
			}
		}

		// test for the second track
		if (iTrack == -1 || iTrack == 2) {
			switch (bStatus[1]) {
			case 0: // no error
				break;
			case 1:
				return 201;
			case 2:
				return 203;
			case 3:
				return 202;
			case 4:
				return 204;
			default: // unknown error
				return 111;
			}
		}

		// test for the third track
		if (iTrack == -1 || iTrack == 4) {
			switch (bStatus[2]) {
			case 0: // no error
				break;
			case 1:
				return 201;
			case 2:
				return 203;
			case 3:
				return 202;
			case 4:
				return 204;
			default: // unknown error
				return 111;
			}
		}
		return 0;
	}

	public void authenticateDevice(byte[] response) throws JposException{
		
	}

	/**
	 * Deauthenticates the device.
	 */

	public void deauthenticateDevice(byte[] response) throws JposException{
		
	}

	/**
	 * Get additional security information.
	 * For additional info on this property, please consult the IngenicoMSRService javadoc.
	 */
	public byte[] getAdditionalSecurityInformation() throws JposException{
		return null;
	}

	/**
	 * Get Card authentication capabilities.
	 * For additional info on this property, please consult the IngenicoMSRService javadoc.
	 */
	public String getCapCardAuthentication() throws JposException{
		return null;

	}

	public int getCapDataEncryption() throws JposException{

		return 0;
	}

	/**
	 * Get Device Authentication capabilities.
	 * For additional info on this property, please consult the IngenicoMSRService javadoc.
	 */
	public int getCapDeviceAuthentication() throws JposException{

		return 0;
	}

	public boolean getCapTrackDataMasking() throws JposException{
		return false;
	}

	public byte[] getCardAuthenticationData() throws JposException{

		return null;
	}

	public int getCardAuthenticationDataLength() throws JposException{
		return 0;
	}

	public String getCardPropertyList() throws JposException{
		return null;
	}

	public String getCardType() throws JposException{
		return null;
	}

	public String getCardTypeList() throws JposException{
		return null;
	}

	public int getDataEncryptionAlgorithm() throws JposException{
		return m_iencryption;
	}

	public boolean getDeviceAuthenticated() throws JposException{
		return false;
	}

	public int getDeviceAuthenticationProtocol() throws JposException{
		return 0;
	}

	public byte[] getTrack1EncryptedData() throws JposException{
		return null;
	}

	public int getTrack1EncryptedDataLength() throws JposException{
		return 0;
	}

	public byte[] getTrack2EncryptedData() throws JposException{
		return null;

	}

	public int getTrack2EncryptedDataLength() throws JposException{
		return 0;
	}

	public byte[] getTrack3EncryptedData() throws JposException{
		return null;
	}

	public int getTrack3EncryptedDataLength() throws JposException{
		return 0;
	}

	public byte[] getTrack4EncryptedData()  throws JposException{
		return null;
	}

	public int getTrack4EncryptedDataLength() throws JposException{
		return 0;
	}

	public String getWriteCardType() throws JposException{
		return null;
	}

	/**
	 * Retrieves a card property from the device.
	 *
	 * @param sCardPropertyName card property name
	 * @param psPropData card property data
	 */
	public void retrieveCardProperty(String sCardPropertyName, String[] psPropData) throws JposException{

	}

	/**
	 * Retrieves device authentication data.
	 *
	 * For additional info on this property, please consult the IngenicoMSRService javadoc.
	 */
	public void retrieveDeviceAuthenticationData(byte[] outBuffer) throws JposException{

	}

	public void retrieveDeviceAuthenticationData(byte[][] challenge) throws JposException{

	}

	public void setDataEncryptionAlgorithm(int algorithm) throws JposException{
		m_iencryption = algorithm;
	}

	public void setWriteCardType(String CardType) throws JposException{

	}

	/**
	 * Updates a key on the device.
	 */
	public void updateKey(String key, String sKeyData) throws JposException{

	}

	/**
	 * Clears input properties
	 */
	public void clearInputProperties() throws JposException{
		if(!getClaimed()) {
			throw new JposException(111, "Device is not claimed");
		}
		s_Logger.debug("MSR clearInputProperties");
		initializeTrackData(); //Clear trackdata.
	}

	public int getCapWritableTracks() throws JposException{
		return 0;
	}

	public int getEncodingMaxLength() throws JposException{
		return 0;
	}

	public int getTracksToWrite() throws JposException{
		return 0;
	}

	public void setTracksToWrite(int trackData) throws JposException{

	}
	public void writeTracks(byte[][] data, int tracks) throws JposException{

	}

	/**
	 * compares the firmware version of the device against the supplied
	 * firmware version string.
	 *
	 * @param firmwareFileName - new firmware rev level
	 * @param result - int[1] returns the result of the comparison
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException{

	}

	/**
	 * Indicates whether or not a method exists.
	 */
	public boolean getCapCompareFirmwareVersion() throws JposException{
		return false;
	}

	/**
	 * Indicates whether or not a method exists.
	 */
	public boolean getCapUpdateFirmware() throws JposException{
		return false;
	}

	public void updateFirmware(String fileName) throws JposException{
		updateFirmwareTelium(fileName);
	}

	/**
	 * Indicates whether or not statistics reporting is
	 * supported.
	 */
	public boolean getCapStatisticsReporting() throws JposException{
		return false;
	}

	/**
	 * Indicates whether or not update statistics is
	 * supported.
	 */
	public boolean getCapUpdateStatistics() throws JposException{
		return false;
	}
	public void resetStatistics(String statisticsBuffer) throws JposException{

	}

	/**
	 * retrieves device statistics
	 *
	 * @param statisticsBuffer - buffer returning the statistics
	 */
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException{

	}

	/**
	 * updates device statistics
	 *
	 * @param statisticsBuffer - statistics information to update
	 */
	public void updateStatistics(String statisticsBuffer) throws JposException{

	}

	//---------------------------------------------------
	// DirectIO Methods
	// Turning manual entry off successfully also disables the device.
	@Override
	public void directIO(int command, int[] data, Object object) throws JposException {
		final byte[] buffer = directIOTelium(command, data, object);
		if(buffer!=null ){
			if( (command == 161)
					&& ((object instanceof byte[] ? new String((byte[]) object) : String.valueOf(object)).contains("MANUALENTRY=OFF"))){
				final UIAMessageMapper packet = UIAMessageMapper.parseUIAPacket(buffer);
				if (packet.getResponseCode() == 0){
					setDeviceEnabled(false);
				}
			}
		}
	}

	/**
	 * New DirectIO method
	 *
	 * @param command - Integer used to determine action required
	 * @param data    - Integer used to pass data related to command
	 * @param object  - Object used to pass data to/from the device side
	 *
	 * @return An object containing a string and a byte array with the result.
	 *
	 * @see jpos.services.MSRService
	 */
	public DirectIOData directIO(int command, int data, Object object) throws JposException {
		return directIOTelium(command, data, object);
	}

	//--------------------------------------------------
	// Local member functions

	/**
	 * pollScriptData - This method performs a poll inquiry to for script data back from the msr.
	 *
	 */
	private boolean pollScriptData() {
		byte[] bData = null; // card data byte array
		boolean bDone = false; // done with the iterations
		int iIndex = 0;
		UIAMessageMapper packet = null;
		

		// loop and keep reading until zero status received
		// clearing the vector prior to making the poll inquiry call
		getPollDataVector().clear();
		try
		{
			// check for data on the unit
			while( !bDone )
			{
				// -128 means poll again at once, while -16 and -6 end the loop without error.
				// Every reply is kept in the poll data vector so the payloads can be joined below.
				bData = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length );

				IngenicoUtility.validateLength(bData, 5, 111, "Could not get input data", s_Logger);
				packet = UIAMessageMapper.parseUIAPacket(bData);
				getPollDataVector().add(packet);
				packet.validateLRC(111, s_Logger);
				bData = packet.getData();

				// Check the return code of the device poll
				if( packet.getResponseCode() == -128)
				{
					//continue
					continue;
				}
				else if(packet.getResponseCode() == -16)
				{
					bDone = true;
					continue;
				}
				else if(packet.getResponseCode() == -6)
				{
					bDone = true;
					continue;
				}
				else if( packet.getResponseCode() != 0) // all other states are considered errors
				{
					s_Logger.fatal("Error status from device.  JposException thrown");

					throw new JposException(111, "Failure Reading Data during Script Poll");
				}
				bDone = true;

			}

			// Size the data buffer to include polling bytes
			bData = null;

			// recapture any data obtained while the device was busy
			for( iIndex = 0; iIndex < getPollDataVector().size(); iIndex++ )
			{
				packet = (UIAMessageMapper) getPollDataVector().elementAt(iIndex);
				bData = IngenicoUtility.append(bData, packet.getData());
			}

			// When no reply carried a payload, byte 4 of the last raw reply is used as one-byte
			// data, so bData[0] below is present.
			if( bData == null )
			{
				bData = new byte[1];
				bData[0] = packet.getInput()[4];
			}

		} catch(final Exception e){
			getLastError();
			s_Logger.warn(String.format("Caught Exception during poll for script data: %s", e.getMessage()));
		}

		// no response received from the device
		if( packet == null )
		{
			return false;
		}

		// Codes other than 0, -128, -16 and -6 throw inside the loop. The catch keeps packet and
		// bData from that reply, so this switch is where -127 and -126 replies from a running or
		// finished script are handled.
		switch( packet.getResponseCode() )
		{
		case -127:
			// script still running: keep polling
			s_Logger.debug("Script running");
			// A running script is reported only when its reply is longer than 6 bytes; shorter
			// replies just keep the poll going.
			if (packet.getPacketLength() > 6) {
				s_Logger.info("Firing a DirectIOEvent");
				__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), 146, bData[0] & 0xff, bData));
			}
			return false;

		case -126:
			// script complete.
			s_Logger.info("Script complete. Stop poll. Fire DirectIOEvent");

			//fire an event informing the client that the script completed.
			__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), 146, bData[0] & 0xff, bData));

			//Stop poll, but don't set the button poll state to 0.

			removeSOPollState(0x80);
			return true;

		case -16:
			// not running.
		case -6:
		default:
			s_Logger.warn("Script not running");

			removeSOPollState(0x80);

			return false;
		}
	}

	/**
	 * waitOnButtonData -
	 *
	 * This method performs a poll inquiry to wait for the user to press a button on
	 * the secondary PIN pad device
	 *
	 */
	private boolean waitOnButtonData(boolean bSetButtonPoll) {
		byte[] bData = null; // card data byte array
		boolean bDone = false; // done with the iterations
		int iIndex = 0;
		UIAMessageMapper packet = null;
		String lastErr = null;

		// loop and keep reading until zero status received
		// clearing the vector prior to making the poll inquiry call
		getPollDataVector().clear();
		try {
			// check for data on the unit
			while( !bDone )
			{
				bData = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length );

				IngenicoUtility.validateLength(bData, 5, 111, "Could not get input data", s_Logger);
				packet = UIAMessageMapper.parseUIAPacket(bData);
				getPollDataVector().add(packet);
				packet.validateLRC(111, s_Logger);
				bData = packet.getData();

				// Check the return code of the device poll
				if( packet.getResponseCode() == -128)
				{
					//continue
					continue;
				}
				else if(packet.getResponseCode() == -16)
				{
					bDone = true;
					continue;
				}
				else if(packet.getResponseCode() == -6)
				{
					bDone = true;
					continue;
				}
				else if( packet.getResponseCode() != 0) // all other states are considered errors
				{
					s_Logger.fatal("Error status from device.  JposException thrown");

					throw new JposException(111, "Failure Reading Button Data");
				}
				bDone = true;

			}

			// Size the data buffer to include polling bytes
			bData = null;

			// recapture any data obtained while the device was busy
			for( iIndex = 0; iIndex < getPollDataVector().size(); iIndex++ )
			{
				packet = (UIAMessageMapper) getPollDataVector().elementAt(iIndex);
				bData = IngenicoUtility.append(bData, packet.getData());
			}
		} catch(final Exception e){
			lastErr = getLastError();
			s_Logger.warn( "Caught Exception during poll for button data." );
			s_Logger.debug("waitOnButtonData Error: " + lastErr);
			if (packet != null && packet.getResponseCode() == 0) return false;
		}

		// no response received from the device
		if( packet == null )
		{
			return false;
		}

		// Here too a code such as -9 reaches this switch only through the catch above. packet
		// still holds that reply and lastErr holds the device's last error text.
		switch( packet.getResponseCode() )
		{
		// -16 leaves bit 0x04 set so the IO thread asks again next pass; every other outcome
		// clears it.
		case -16:
			// no data yet; keep polling
			s_Logger.debug("No data available");
			return false;

		case -9:
			s_Logger.debug("UIA Security Error");

			removeSOPollState(0x04);

			// Security errors are reported as DirectIO 146 with data 100000 and the last error
			// text as object.
			__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), 146, 100000, lastErr));

			return false;

		case -6:
			s_Logger.debug("No button present on device. Stop poll");
			removeSOPollState(0x04);
			return false;

		case 0:
			s_Logger.debug("Data available");
			// data available; stop polling
			removeSOPollState(0x04);

			// The event data is the first payload byte as 0-255. When no payload came back, it is
			// 100007 with a one-byte zero array.
			__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), 146, (bData==null?100007:bData[0] & 0xff), (bData==null?new byte[1]:bData)));
			return true;

		default:
			removeSOPollState(0x04);
			return false;
		}

	}

	/**
	 * bTrack1OK - Checks to see if track1 has data looks ok so it can be parsed.
	 *
	 * @param iOffset - offset of track to start looking at data
	 * @param iLength - length of track
	 * @param sTrack  - track data
	 *
	 * @return boolean - true if data looks ok, otherwise false
	 */
	private boolean bTrack1OK(int iOffset, int iLength, String sTrack) {
		//Track should have the name between two ^ separators
		int iSep1 = 0;
		int iSep2 = 0;
		try{

			// The second argument is an end index, not a length. For example, "B123^DOE/JOHN^2512"
			// has separators at 4 and 13 and passes; a track with a single '^' also passes.
			String sTrackSub = sTrack.substring(iOffset,iLength);

			iSep1 = sTrackSub.indexOf('^');

			if (iSep1 > 0){
				iSep2 = sTrackSub.indexOf('^',iSep1+1);
			} else {
				iSep2 = sTrackSub.indexOf('^',0);
			}


			if(iSep2==-1) return true; // if only one separator is found then this track has data but no name

			if(iSep1>-1 && iSep2>iSep1){
				return true;
			}else{
				return false;
			}
		}catch(final Exception e){
			s_Logger.warn("Track1 data may not be OK");
			return false;
		}
	}

	/**
	 * vParseTrack1 - This method parses track 1 data.
	 *
	 * track 1 data is contained in instance variable __m_Track1DatabyteArray[]
	 * @param track1 - track 1 data
	 */
	@Override
	protected void vParseTrack1(byte[] track1) {
		int iSep1 = 0;
		int iSep2 = 0;
		int iSlash = -1;
		int iSpace = -1;

		int iParsingStart = 0;

		String sTrack1Parsed;
		// parse track 1 data
		if(((__m_nTracksToRead & 0x01)<1)){
			s_Logger.warn("TracksToRead is not set to read Track1.  Track1 data not parsed.");
			return;
		}
		if(null==track1||0==track1.length){
			s_Logger.warn("track data byte array is empty");
			return;
		}

		// track 1 bytes need to be converted to a string
		sTrack1Parsed = new String(track1);
		s_Logger.debug("Track1 data length: " + sTrack1Parsed.length());
		if(0==sTrack1Parsed.length()){
			s_Logger.warn("track data String is empty");
			return;
		}
		// Worked example without sentinels: "B1234567890^DOE/JOHN^2512101" has separators at 11
		// and 20. It gives account "B1234567890" (the leading character stays), expiry "2512",
		// service code "101", surname "DOE" and first name "JOHN".
		iSep1 = sTrack1Parsed.indexOf('^');
		// get account number
		try {
			// With encryption on, the account number comes from s_CARDNUMBER. If that variable
			// cannot be read, the text before the first '^' is used instead.
			if(this.getDataEncryptionAlgorithm()!=0){

				__m_sAccountNumber = getAppVarReturnValueString("s_CARDNUMBER");
				s_Logger.info("Use masked account Number");
			} else {
				if(iSep1>0){
					__m_sAccountNumber = sTrack1Parsed.substring(iParsingStart, iSep1);

				}else{s_Logger.debug("Missing ^ delimiter: Could not parse AccountNumber from track 1.");return;}
			}
		} catch (final JposException je) {
			s_Logger.debug("No s_CARDNUMBER variable");
			__m_sAccountNumber = sTrack1Parsed.substring(iParsingStart, iSep1);
		}

		//---------parse expire date---------------
		iSep2 = sTrack1Parsed.indexOf('^', (iSep1>0?iSep1+1:0));


		//If data exists after expiration field
		if( (sTrack1Parsed.length()-1) > (iSep2+4)){
			s_Logger.debug("Data exists after expiration date");
			// Expiry is the four characters after the second '^'; when the track ends sooner,
			// whatever is left is taken.
			__m_sExpirationDate = sTrack1Parsed.substring(iSep2+1, iSep2+5);
		}else{
			__m_sExpirationDate = sTrack1Parsed.substring(iSep2+1);
		}

		//------------parse Service code and Track1Discretionary data----------------------
		if( (sTrack1Parsed.length()-1) > (iSep2+7)) {
			// The service code is the three characters after the expiry, and everything after it
			// is discretionary data. A shorter tail becomes the service code alone, with no
			// discretionary data.
			__m_sServiceCode = sTrack1Parsed.substring( (iSep2+5), (iSep2+8) );
			__m_Track1DiscretionaryDatabyteArray = sTrack1Parsed.substring( iSep2+8).getBytes();
		} else {
			if(sTrack1Parsed.length()>=iSep2+5){
				__m_sServiceCode = sTrack1Parsed.substring(iSep2+5);
			}else{
				__m_sServiceCode = "";
			}

		}

		//-------parse card holder name-------------
		//Card must have / separator to have a name
		if((iSlash = sTrack1Parsed.indexOf('/', (iSep1>0?iSep1:0))) < 0){
			//For cards without name on back of card.
			iSlash = iSep2;
			s_Logger.debug("Card without Separator");
		}
		if(iSlash<iSep2){
			// try to find the space starting at the slash
			iSpace = sTrack1Parsed.indexOf(' ',iSlash);
			// For "B123^DOE/JOHN A^2512", the first name is "JOHN" (slash to first space) and the
			// middle initial is "A" (after the spaces, up to '^').
			if(iSpace<0||iSpace>iSep2) iSpace = iSep2;

			// [name] field contains the first name followed by a space
			// then the initial followed by a space, then followed by
			// the title of the person.
			__m_sFirstName = sTrack1Parsed.substring(iSlash+1, iSpace);

			if(iSpace<iSep2){
				while (sTrack1Parsed.charAt(iSpace)==' '){
					if (sTrack1Parsed.charAt(iSpace)=='^') break;
					iSpace++;
				}

			}

			if(iSpace<iSep2){
				__m_sMiddleInitial = sTrack1Parsed.substring(iSpace,iSep2);
			}
		}

		// The surname is the text after the first '^' up to a space or the slash. For "B123^DOE JR
		// MR/JOHN^2512" this gives surname "DOE", suffix "JR" and title "MR". Without a space
		// before the slash, the whole span is the surname.
		if( ((iSpace = sTrack1Parsed.indexOf(' ', iSep1+1))>=0) && (iSpace<=iSlash)){
			__m_sSurname = sTrack1Parsed.substring(iSep1+1,iSpace);
			while (sTrack1Parsed.charAt(iSpace)==' '){
				if (iSpace>=iSlash) break;
				iSpace++;
			}

			if (iSpace<iSlash){
				int iEnd;
				for (iEnd = iSpace+1;sTrack1Parsed.charAt(iEnd)!=' '; iEnd++){
					if (iEnd>=iSlash) break;
				}

				__m_sSuffix=sTrack1Parsed.substring(iSpace,iEnd);
				if(iEnd<iSlash)
					__m_sTitle = sTrack1Parsed.substring((iEnd+1),iSlash);
			}
		}else{
			if(iSlash==-1){
				__m_sSurname = "";
			}else{
				__m_sSurname = sTrack1Parsed.substring(iSep1+1,iSlash);
			}
		}
	}
	/**
	 * vParseTrack2 - This method parses track 2 data.
	 *
	 * track 2 data is contained in instance variable __m_Track2DatabyteArray[]
	 * @param track2 - track 2 data
	 */

	@Override
	protected void vParseTrack2(byte[] track2) {
		int iSlash = 0;
		String sTrack2Parsed;
		// parse track 2 data
		if(((__m_nTracksToRead & 0x02)<1)){
			s_Logger.warn("TracksToRead is not set to read Track2.  Track2 data not parsed.");
			return;
		}
		if(null==track2||0==track2.length){
			s_Logger.warn("track data byte array is empty");
			return;
		}

		// track 2 bytes need to be converted to a string
		sTrack2Parsed = new String(track2);
		s_Logger.debug("Track2 data length: " + sTrack2Parsed.length());
		if(0==sTrack2Parsed.length()){
			s_Logger.warn("Track2 data is empty String");
			return;
		}
		// Example "1234567890=25121011234": '=' at 10 gives account "1234567890", expiry "2512",
		// service code "101" and discretionary data "1234". With sentinels the first character is
		// skipped from the account number. A non-numeric account number is reported as empty.
		iSlash = sTrack2Parsed.indexOf('=');

		//-------parse account number---------------
		// get account number
		if(iSlash>0){	//ISO card
			try {
				__m_sAccountNumber = sTrack2Parsed.substring((this.getTransmitSentinels()?1:0), iSlash);
			} catch (final JposException e) {
				s_Logger.warn("Could not parse account number");
			}
			if(!IngenicoUtility.isNumeric(__m_sAccountNumber)){
				__m_sAccountNumber = "";
				s_Logger.warn("Account number is not numeric.");

			}
		} else { //Not ISO card: track 2 may only hold the number.
			s_Logger.info("Non-IS0 card. Assuming all track2 is account number.");
			try {
				if(this.getDataEncryptionAlgorithm()!=0){

					__m_sAccountNumber = getAppVarReturnValueString("s_CARDNUMBER");
					s_Logger.info("Use masked account Number");
				} else {
					__m_sAccountNumber = sTrack2Parsed.substring(0, track2.length);
					if(!IngenicoUtility.isNumeric(__m_sAccountNumber)){
						__m_sAccountNumber = "";
						s_Logger.info("Non-IS0 card.  No '=' delimiter.");

					}					

				}
			} catch (final JposException je) {
				s_Logger.debug("No s_CARDNUMBER variable");
				__m_sAccountNumber = sTrack2Parsed.substring(0, track2.length);
			}
			if (iSlash < 0) return;
		}


		//---------parse expire date---------------
		//If data exists after expiration field
		if( (sTrack2Parsed.length()-1) > (iSlash+4)){
			__m_sExpirationDate = sTrack2Parsed.substring(iSlash+1, iSlash+5);
		}else{
			__m_sExpirationDate = sTrack2Parsed.substring(iSlash+1);
		}

		//------------parse Service code and Track2Discretionary data----------------------
		if( (sTrack2Parsed.length()-iSlash)<=4){
			s_Logger.info("= at the end of track2 data.");
		}else if( (sTrack2Parsed.length()-1) > (iSlash+7)) {
			__m_sServiceCode = sTrack2Parsed.substring( (iSlash+5), (iSlash+8) );
			__m_Track2DiscretionaryDatabyteArray = sTrack2Parsed.substring( iSlash+8).getBytes();
		}else {
			__m_sServiceCode = sTrack2Parsed.substring(iSlash+5);
		}

	}

	/**
	 * bTrack2OK - Checks to see if track2 has data looks ok so it can be parsed.
	 *
	 * @param iOffset - offset of track to start looking at data
	 * @param iLength - length of track
	 * @param sTrack  - track data
	 *
	 * @return boolean - always true
	 */
	private boolean bTrack2OK(int iOffset, int iLength, String sTrack) {
		return true;
	}

	@Override
	protected void vMakeTrackData(String sTrackData) throws JposException{
		s_Logger.info("BaseMSRService Make track data");
		int iExp = 0;
		int iCName = 0;
		int iTrack1 = -1;
		int iTrack2 = -1;
		int iTrack3 = -1;
		int iTerminate = -1;


		initializeTrackData();

		//Parse data returned from reader
		MSRParsingParam mspData = parseMSRData(sTrackData, false);

		iTrack1 = mspData.m_nTrack1;
		iTrack2 = mspData.m_nTrack2;
		iTrack3 = mspData.m_nTrack3;
		iTerminate = mspData.m_nTerminate;

		//	Raise an exception if no tracks found.
		if (iTrack1 < 0 && iTrack2 < 0 && iTrack3 < 0) {
			s_Logger.error("Could not find beginning of track data");
			throw new JposException(111, "Could not find beginning of track data!");
		}

		if (iTrack1 > -1) {
			s_Logger.debug("Track1 info received.");
		}
		if (iTrack2 > -1) {
			s_Logger.debug("Track2 info received.");
		}
		if (iTrack3 > -1) {
			s_Logger.debug("Track3 info received.");
		}

		// what is the length of the first track
		if (((__m_nTracksToRead & 0x01) > 0) && iTrack1 > -1) {
			if (iTrack2 > -1) {
				__m_nTrack1Length = iTrack2 - iTrack1;
			} else if (iTrack3 > -1) {
				__m_nTrack1Length = iTrack3 - iTrack1;
			} else if (iTerminate > -1) {
				__m_nTrack1Length = iTerminate - iTrack1 + 1;
			} else {
				__m_nTrack1Length = sTrackData.length() - iTrack1;
			}
		} else {
			__m_nTrack1Length = 0;
		}

		// what is the length of the second track
		if (((__m_nTracksToRead & 0x02) > 0) && iTrack2 > -1) {
			if (iTrack3 > -1) {
				__m_nTrack2Length = iTrack3 - iTrack2;
			} else if (iTerminate > -1) {
				__m_nTrack2Length = iTerminate - iTrack2 + 1;
			} else {
				__m_nTrack2Length = sTrackData.length() - iTrack2;
			}
		} else {
			__m_nTrack2Length = 0;
		}

		// what is the length of the third track
		if (((__m_nTracksToRead & 0x04) > 0) && iTrack3 > -1) {
			if (iTerminate > -1) {
				__m_nTrack3Length = iTerminate - iTrack3 + 1;
			} else {
				__m_nTrack3Length = sTrackData.length() - iTrack3;
			}
		} else {
			__m_nTrack3Length = 0;
		}

		if(s_Logger.isDebugEnabled()){
			s_Logger.debug("Track1 length : " + __m_nTrack1Length);
			s_Logger.debug("Track2 length : " + __m_nTrack2Length);
			s_Logger.debug("Track3 length : " + __m_nTrack3Length);
		}


		try {
			// With sentinels, the bytes run from the start sentinel through the '?'; without them,
			// from just after the sentinel up to before the '?'. A missing sentinel falls back to
			// one past the track start, or to the computed track end. A track whose first
			// character is the marker checked here is skipped.
			if (((__m_nTracksToRead & 0x01) > 0) && iTrack1 > 0 && sTrackData.charAt(iTrack1)!='\u00f1') {
				// make account number array of bytes
				iExp = sTrackData.indexOf('%',iTrack1);
				iCName = sTrackData.indexOf('?',iTrack1);
				if(getTransmitSentinels()){
					if(iExp<0){
						iExp = iTrack1+1;
					}
					if(iCName<0){
						iCName = iTrack1+__m_nTrack1Length;
					}else{
						iCName++;
					}
				}else{
					if(iExp<0){
						iExp = iTrack1+1;
					}else{
						iExp++;
					}
					if(iCName<0){
						iCName = iTrack1+__m_nTrack1Length;
					}
				}
				__m_Track1DatabyteArray = (sTrackData.substring(iExp, iCName)).getBytes();
			}

			if (((__m_nTracksToRead & 0x02) > 0) && iTrack2 > 0 && sTrackData.charAt(iTrack2)!='\u00f2') {
				iExp = sTrackData.indexOf(';',iTrack2);
				iCName = sTrackData.indexOf('?',iTrack2);
				if(getTransmitSentinels()){
					if(iExp<0){
						iExp = iTrack2+1;
					}
					if(iCName<0){
						iCName = iTrack2+__m_nTrack2Length;
					}else{
						iCName++;
					}
				}else{
					if(iExp<0){
						iExp = iTrack2+1;
					}else{
						iExp++;
					}
					if(iCName<0){
						iCName = iTrack2+__m_nTrack2Length;
					}
				}
				__m_Track2DatabyteArray = (sTrackData.substring(iExp, iCName).getBytes());
			}

			if (((__m_nTracksToRead & 0x04) > 0) && iTrack3 > 0 && sTrackData.charAt(iTrack3)!='s') {
				iExp = sTrackData.indexOf(';',iTrack3);
				iCName = sTrackData.indexOf('?',iTrack3);
				if(getTransmitSentinels()){
					if(iExp<0){
						iExp = iTrack3+1;
					}
					if(iCName<0){
						iCName = iTrack3+__m_nTrack3Length;
					}else{
						iCName++;
					}
				}else{
					if(iExp<0){
						iExp = iTrack3+1;
					}else{
						iExp++;
					}
					if(iCName<0){
						iCName = iTrack3+__m_nTrack3Length;
					}
				}
				__m_Track3DatabyteArray = (sTrackData.substring(iExp, iCName).getBytes());
			}

		} catch (final Exception e) {
			s_Logger.error("Could not make track data", e);
			throw new JposException(111, "Could not make track data!", e);
		}

	}

	/**
	 * Verifies that the MSR is ready to provide service to the application.
	 *
	 * @throws JposException - JPOS_E_CLOSED
	 * 						 - JPOS_E_NOTCLAIMED
	 * 						 - JPOS_E_DISABLED
	 * 						 - JPOS_E_ILLEGAL
	 */
	@Override
	public void checkHealth(int level) throws JposException {

		//Make sure the device is open.
		if(!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}
		//Make sure the device is claimed.
		if(!getClaimed()) {
			throw new JposException(103, "Device is not claimed");
		}
		//Make sure the device is enabled.
		if(!getDeviceEnabled()) {
			throw new JposException(105, "Device is not enabled");
		}

		// The level is kept for the queue thread, which hides the level-3 window once the level
		// returns to 0.
		__m_nLevel = level;
		switch(level){
		case 1:
			vSetHealthText("Internal Health Check Succeeded");
			break;

		case 2:
			vSetHealthText("External Health Check Succeeded");
			break;

		case 3:
			// Level 3 turns data events on and shows a swipe window. The window is created once
			// and reset on later calls, and closing it sets the level back to 0.
			if(!getDataEventEnabled()) {
				setDataEventEnabled(true);
			}

			if( m_scd==null)
			{
				m_scd = new MsrHealthCheck(__m_EventCallbacks.getEventSource(),__m_nLevel);
				m_scd.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent evt) {
						m_scd.dispose();
						m_scd.resetData();
						m_scd.setDataEventEnable(false);
						__m_nLevel = 0;
					}
				});
			}else {
				initializeTrackData();
				m_scd.reset();
			}
			m_scd.setVisible(true);
			vSetHealthText("Interactive Health Check Completed");
			break;

		default:
			throw new JposException(106, "Invalid check value");
		}
	}

	/**
	 * vStartReader - This method enable the Ingenico MSR reader
	 */
	@Override
	protected void vStartReader() throws JposException{

		byte[] config = TELIUM_DATA_FX_ENABLE_1;
		byte[] bData = null;
		int iCount = 3; //number of times the readers will be enabled.
		// Reader bits are MSR in bit 0, RFID in bit 1 and smart card in bit 2. msr=1, rfid=0,
		// emv=1 gives 0x05. The device answers with the same layout in byte 4 of its reply, which
		// is checked below.
		byte flag = (byte)((byte) __m_nMsr | ((__m_nRfid & 0xff) << 1) | ((__m_nEmv & 0xff) << 2));
		// config refers to the TELIUM_DATA_FX_ENABLE_1 array itself, not a copy, so byte 2 stays
		// changed for any later user of that array.
		config[2] = flag;

		s_Logger.debug("Enable MSR Reader " + flag);

		__m_nLastTrackSetting = __m_nTracksToRead;

		// Up to three attempts are made. A busy reply (-14) waits 100 ms and tries again; -8 and
		// any other code end the loop and are judged below. If all three replies are busy, the
		// status check below throws.
		while(iCount-->0){
			try{
				bData = __m_MessageHandler.sendRcvMsg((byte) 65, config,config.length);
				if( bData[3] == -20 ){
					s_Logger.fatal("Return code xEC Track not supported. JposException thrown");
					// This JposException is caught by the handler just below and rethrown as
					// extended error 299 with the same message.
					throw new JposException(111, "Track not supported");
				} else if(bData[3] == -14) {
					//System busy, retry
					Thread.sleep(100);
				} else if(bData[3] == -8) {
					s_Logger.fatal("UIA returns a system error to enable msr.");
					break;
				} else {
					s_Logger.debug("enable msr successfully");
					break;
				}
			}catch(final Exception e){
				s_Logger.fatal("Could not start MSR reader " + e.getMessage(), e);
				throw new JposException(114, 299, e.getMessage(), e);
			}
		}

		// Only status 0 or 1 counts as enabled. Every reader requested in the flag must then
		// appear in the returned mask, or the call throws with that reader's own extended code.
		if(bData[3]==0||bData[3]==1){
			//Save the readers enabled, to be used later
			__m_nReader = bData[4];
			s_Logger.info("Readers enabled: "+__m_nReader);

			//If the MSR reader was enabled, but not present, throw an exception.
			if( __m_nMsr==1 && (__m_nReader&0x01)!=0x01) {
				s_Logger.fatal("MSR reader not responding. JposException thrown");
				throw new JposException(114, 299, "MSR Reader not responding");
			}

			if( __m_nRfid==1 && (__m_nReader&0x02)!=0x02) {
				s_Logger.fatal("RFID reader not responding. JposException thrown");
				throw new JposException(114, 212, "RFID Reader not responding");
			}

			if( __m_nEmv==1 && (__m_nReader&0x04)!=0x04) {
				s_Logger.fatal("Smart card reader not responding. JposException thrown");
				throw new JposException(114, 214, "Smart card Reader not responding");
			}
		}else{
			s_Logger.fatal("Error response from device.");
			String errorMsg = getLastError();
			if(errorMsg==null){
				errorMsg = "Device failed to enable, no last error message available";
			}
			s_Logger.fatal(errorMsg);
			throw new JposException(114, 299, errorMsg);
		}

	}

	/**
	 * disableMSRReader - Disables the Ingenico MSR reader.
	 *
	 * @throws JposException - JPOS_E_EXTENDED: 299 - Could not disable the MSR reader
	 */
	@Override
	protected void disableMSRReader() throws JposException {
		s_Logger.info("Disabling MSR Reader");
		String error = "Could not disable MSR reader";
		final byte[] command = {0x05,0x05,0x0a,0x02,0x08};
		byte[] data = null;

		int iCount = 3;
		while(iCount-->0){
			try{
				data =  __m_MessageHandler.sendMyMsg(command, 5);
				// A busy reply (-14) waits 100 ms and retries, up to three attempts. After the
				// loop, anything but 0 in byte 3 throws extended error 299.
				if( data[3] == -14 ){ //System busy
					Thread.sleep(100);
				} else if(data[3] == -8) {
					s_Logger.fatal("Cannot disable MSR and RC SYSTEM error");
					break;
				} else {
					s_Logger.debug("disable msr successfully");
					break;
				}
			} catch (final Exception e) {
				s_Logger.fatal("Could not disable MSR: ", e);
				error = getLastError();
				if(error==null) error = "Could not disable the MSR Reader";
				throw new JposException(114, 299, error, e);
			}
		}

		if( (data==null)||(data[3] != 0) ){
			error = getLastError();
			if(error==null){
				error = "Could not disable MSR. Error response from device";
			}
			s_Logger.fatal(error);
			throw new JposException(114, 299, error);
		}
	}

	@Override
	protected MSRParsingParam parseMSRData(String msrData, boolean makeEvent) throws JposException{
		initializeTrackData();
		MSRParsingParam eventparam = new MSRParsingParam(msrData);
		s_Logger.debug(eventparam);
		//check the tracks and queue the events only when requested
		if(makeEvent){
			s_Logger.debug("need to check track errors for TracksToRead: " + __m_nTracksToRead);
			// Only tracks selected in TracksToRead count as failures.
			if (((__m_nTracksToRead & 0x01) > 0) && (eventparam.m_bGoodTrack1 == false)
					|| ((__m_nTracksToRead & 0x02) > 0) && (eventparam.m_bGoodTrack2 == false)
					|| ((__m_nTracksToRead & 0x04) > 0) && (eventparam.m_bGoodTrack3 == false) ){
				//At least one track error
				s_Logger.debug("at least one track error");
				// Card reporting queues a single error event and no data event, even when some
				// tracks read well.
				if (__m_nErrorReportingType == 0 ){
					//Card error reporting
					s_Logger.debug("report error by card");
					vEnqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
							111, 0,
							(__m_nDataCount>0?3:2), 12), true);
					return eventparam;
				} else { //Track error reporting
					s_Logger.debug("report error by track");
					int iTrackStatus = 0;
					boolean bFireDataEvent = true;

					// Track reporting puts each bad track's error code in its own byte, so a track
					// 2 error of 3 alone gives 0x000300. The error event is queued first, and a
					// data event follows only when some track has text.
					if (!eventparam.m_bGoodTrack1)
						iTrackStatus = ((eventparam.m_nTrackErr1) &0xFF);
					if (!eventparam.m_bGoodTrack2)
						iTrackStatus = iTrackStatus | (((eventparam.m_nTrackErr2) &0xFF) << 8);
					if (!eventparam.m_bGoodTrack3)
						iTrackStatus = iTrackStatus | (((eventparam.m_nTrackErr3) &0xFF) << 16);
					s_Logger.debug(String.format("track status: 0x%06x", iTrackStatus));
					if(eventparam.m_sTrack1.length()==0&&eventparam.m_sTrack2.length()==0&&eventparam.m_sTrack3.length()==0){
						s_Logger.debug("all track data after parse are empty, no need data event");
						bFireDataEvent = false;
					}



					// Locus 2 is used only when no track has text and no data event is counted;
					// otherwise 3.
					vEnqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
							114, iTrackStatus,
							(bFireDataEvent==false&&__m_nDataCount<=0?2:3), 12), true);

					if(bFireDataEvent==true){
						s_Logger.debug("at least one track has data, send track data event");
						vEnqueueEvent(eventparam, false);
					}

					return eventparam;
				}
			} else {
				s_Logger.debug("all required tracks data looks good");
				vEnqueueEvent(eventparam, false);
			}
		} else {
			s_Logger.debug("no need to parsing track");
		}

		return eventparam;
	}
}
