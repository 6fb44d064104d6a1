/*
 * Implements a JavaPOS signature capture service that shows a form on a terminal, polls it for a
 * button press and turns the returned packets into signature points. The expected order is open,
 * then claim, then setDeviceEnabled(true), then beginCapture. Claim starts two threads on the same
 * run method: one fires queued events to the application and the other polls the device according
 * to the poll-state bits. beginCapture sets bit 32, so the polling thread calls pollButtonData,
 * which on a button press calls endCapture to fetch and decode the signature and then queues a
 * DataEvent. Bits 4 and 16 make the polling thread call waitOnButtonData, which fires
 * DirectIOEvent 146 straight to the callbacks.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoSignatureCaptureService113;
import com.alnolix.jpos.MessageHandler_Telium;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BaseSignatureCaptureService;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.sig.decoder.ThreeByteASCIIDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Implements Runnable so that one run method serves both threads created in claim; each thread
 * picks its work by comparing itself with the two thread fields.
 */
public class SignatureCaptureService extends BaseSignatureCaptureService implements IngenicoSignatureCaptureService113, UIAConst, Runnable {

	/**
	 * Set in open from the optimize configuration property; stays false when the property is
	 * absent or false.
	 */
	private boolean m_bOptimize;
	private boolean m_bClearScreen;
	/**
	 * Starts false and selects the alternate branches in getPointArray and in the empty-signature
	 * case of pollButtonData.
	 */
	private boolean m_bJposSpec = false;
	private SignatureDataDecoder m_SignatureDecoder;
	
	private static Logger s_Logger = Logger.getLogger(SignatureCaptureService.class);

    /**
     * The constructor for this SignatureCaptureService.
     * 
     * @param sDeviceName The logical device name.
     * @param JposEntry The configuration element for the sDeviceName passed in. 
     */
    public SignatureCaptureService(String sDeviceName, JposEntry JposEntry) throws JposException {
		super(sDeviceName, JposEntry);
		// The version must be set before the handler is built, and the handler must exist before
		// open, which asks it for the terminal model.
		__m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
		__m_MessageHandler = new MessageHandler_Telium (this, JposEntry);
	}
	
	/**
     * This method returns the textual description of this SignatureCaptureService.
     * @return The textual description of this SignatureCaptureService.
     */
    @Override
    public String toString() { 
		StringBuffer sb = new StringBuffer();
		sb.append("\nHash code: ");
		sb.append(hashCode());
		sb.append("\nDevice Service Description: ");
		sb.append(__m_sDeviceServiceDescription);
		sb.append("\nDevice Service Version: ");
		sb.append(__m_nDeviceServiceVersion);
		return(sb.toString());
	}
	
	 /**
	 *
	 * The open method:</br>
	 * </br>
	 * Causes the device service to connect to the device and initialize the device.</br>
	 *
	 * @throws JposException as defined by the JavaPOS specification.
	 */
	@Override
	public synchronized void open(String sLogicalDeviceName, EventCallbacks eventCallbacks) throws JposException
    {
		super.open(sLogicalDeviceName, eventCallbacks);
		
		// Get the power reporting configuration of this device
		__m_nCapPowerReporting = JposConst.JPOS_PR_NONE;
		// Defaults to JPOS_PR_NONE; the property value is cast to Integer, so it must be stored as
		// an integer in the configuration.
		if (__m_JposEntry.hasPropertyWithName("EnablePowerReporting")) {
			__m_nCapPowerReporting = ((Integer)__m_JposEntry.getPropertyValue("EnablePowerReporting")).intValue();
			s_Logger.info("Configuration file has property EnablePowerReporting value set to " + __m_nCapPowerReporting );
		}
		
		// A sigFormat of 1 selects the three-byte ASCII decoder; any other value, or no property,
		// selects the four-byte raw decoder used later by retrieveSignatureData.
		byte sigFormat=0;
		if (__m_JposEntry.hasPropertyWithName("sigFormat"))   
			sigFormat = ((Byte) __m_JposEntry.getPropertyValue("sigFormat")).byteValue();
		switch(sigFormat){
		case 1:  _m_SignatureDecoder = new ThreeByteASCIIDecoder(); break;
		default: _m_SignatureDecoder = new FourByteRawDecoder();    break;
		} // end switch
		// Empty buffers rather than null let getPointArray and getRawData return zero-length
		// arrays before any capture.
		_m_VectorOfRawPointData = new Vector<> ();
		_m_RawDatabyteArray = new byte[0];
		_m_PointArray = new Point[0];
		
		_m_bCapRealTimeData=false;  // This device does not support Real Time Data
		
		// Get the optimize configuration of this device
		m_bOptimize = false;
		// The short-circuit test keeps a missing property from ever reaching the Boolean cast.
		if (__m_JposEntry.hasPropertyWithName("optimize") && ((Boolean)__m_JposEntry.getPropertyValue("optimize")).booleanValue()) {
			m_bOptimize = true;
			s_Logger.debug("Property optimize is set to true");
		}
		
		// screen resolution by terminal model
		switch (__m_MessageHandler.getTerminalModel()) {
			// Sets the screen size from the terminal model, for example model 350 gives 640 by
			// 480; an unlisted model leaves __m_nMaximumX and __m_nMaximumY as they were.
			case 250:
				__m_nMaximumX = 480;
				__m_nMaximumY = 272;
				break;
			case 350:
				__m_nMaximumX = 640;
				__m_nMaximumY = 480;
				break;
			case 480:
				__m_nMaximumX = 800;
				__m_nMaximumY = 480;
				break;
			case 1320:
				__m_nMaximumX = 128;
				__m_nMaximumY = 64;
				break;
			case 1350:
				__m_nMaximumX = 320;
				__m_nMaximumY = 240;
				break;
			default: break;
		}
		
		// Poll state 1 holds none of bits 4, 16 or 32, so the IO thread sends nothing to the
		// device until beginCapture adds bit 32.
		setSOPollState(1);
		
		// Registers this service and its handler with the shared communicator manager;
		// setDeviceEnabled later turns power notification on and off through the same manager.
		MultiCommunicatorManager.getInstance().startMultiCommunicator(__m_JposEntry, this, __m_MessageHandler);
		
		setOpenedStatus(true); 
	}	
		
	/*
     * (non-Javadoc)
     * This method claims the device for exclusive access by this application.
     * @see SignatureCaptureService.claim
     */
    @Override
    public synchronized void claim(int i) throws JposException
    {
    	
    	if(!getOpen())
		{
    		throw new JposException(JposConst.JPOS_E_CLOSED,"Device is not opened");
		}
        // The threads start only when none are running. __m_bIsThreadAlive must be true before
        // start, or run would exit its loop at once.
        if(!getClaimed()){
            if(!__m_bIsThreadAlive){
	    		__m_bIsThreadAlive = true;
	    		
	            // Each thread field is assigned before start, so run can recognise its own thread
	            // by comparing identities.
	            __m_QueueThread = new Thread(this, "TAG_INGENICO_SigCapQueue");
	            __m_QueueThread.start();
	            
	            __m_IOThread = new Thread(this, "TAG_INGENICO_SigCapEvents");
	            __m_IOThread.start();
	        }
	        
	        setClaimedStatus(true);
            doClaimFormAction(true);
	        
	        s_Logger.debug("SignatureCapture claimed");
	        return;
        }
        // Reached only when the device is already claimed.
        throw new JposException(JposConst.JPOS_E_CLAIMED, "Device already claimed");
    }

    /**
     * This method relinquishes the exclusive access gained by this application on the claim call.
     * @see Base.release
     */
    public synchronized void release() throws JposException
    {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

       // Disabling first removes capture polling bit 32 and may clear the terminal screen.
       if(getDeviceEnabled())
       {
            setDeviceEnabled(false);
        }
        
        setSOPollState(1);
        
        // The threads are not joined. Each one exits at its next loop test, which can be up to one
        // 750 ms sleep later, because the flag is false and its identity no longer matches the
        // nulled fields.
        __m_bIsThreadAlive = false; // stop the queue and IO threads
        __m_IOThread = null;
        __m_QueueThread = null;
        
        // Events still queued are dropped, so nothing is fired after release.
        vEmptyEventQueue();
        setState(JposConst.JPOS_S_IDLE);
        setClaimedStatus(false);
        __m_nLevel = 0;
        doClaimFormAction(false);
        s_Logger.debug("SignatureCapture released");
    }

    /**
     * This method returns the Cartesian pairs of signature data.
     * If a signature of more than one stroke was captured,
     * then the strokes are consecutively contained in the array, with Point(-1,-1) 
     * indicating the end of one stroke and beginning of the next stroke.
     * @see SignatureCaptureService.getPointArray
     */
    public Point[] getPointArray() throws JposException
    {
    	if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		
		 Point previous = new Point(-1, -1);
		 Point replace  = new Point(-1, -1);
		 
		 // With m_bJposSpec false, the stored array itself is returned and not a copy, so callers
		 // share it until clearInput or the next retrieval replaces it.
		 if (m_bJposSpec) {
			 Point[] SignatureArray = new Point[_m_PointArray.length];
			 for (int i = 0; i <= SignatureArray.length; i++) {
				 if (_m_PointArray[i] == previous) {
					 SignatureArray[i] = replace;
				 } else {
					 SignatureArray[i] = _m_PointArray[i];
				 }
			}
		 	return(SignatureArray); 
		 }
		return(_m_PointArray);
    }

    /**
     * This method returns device-specific format for what might be described as raw
     * signature data.  Because it is device-specific, the calling application may not know
     * how to interpret the information.
     * @see SignatureCaptureService.getRawData
     */
    public byte[] getRawData() throws JposException
    {
    	 if(!getOpen())
	     	throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
	     if(!getClaimed())
	         throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
	     if(!getDeviceEnabled())
	     	throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	     
        // Holds the concatenated packet payloads built by retrieveSignatureData; it is empty after
        // open, clearInput, or a retrieval that ended with status -6 or -16.
        return(_m_RawDatabyteArray);
    }

    /**
     * This method clears the device's buffer of any signature data that it may have collected
     * but not yet delivered (or the application-stored data from the last signature captured).
     * @see SignatureCaptureService.clearInput
     */
	public void clearInput() throws JposException
    {
     	// Checks only the claim, and reports a missing claim as JPOS_E_FAILURE rather than
     	// JPOS_E_NOTCLAIMED.
     	if(!getClaimed())
    		throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
    	
		// Fresh arrays are assigned, so arrays a caller already holds keep their old contents.
		_m_PointArray = new Point[0];   
		_m_RawDatabyteArray = new byte[0];
		_m_VectorOfRawPointData = new Vector<> ();
		
		// Also discards any queued DataEvent or ErrorEvent from an earlier capture.
		vEmptyEventQueue();
		
		s_Logger.debug("SignatureCapture clearInput");
     }

    /**
     * This method causes the signature capture device to use a specified
     * form file as a background overlay, while capturing the signature.
     * The formName parameter must either reference a form name stored in
     * the JPOS config file for the Ingenico alias, or must be a valid K3Z file name.
     * @see SignatureCapturService.beginCapture
     */
    public void beginCapture(String formName) throws JposException
    {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

        if(!getDeviceEnabled())
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        
		// Clears the previous signature and pending events before the new form is shown.
		clearInput();
		
		s_Logger.debug("begin Sig Capture: " + formName);
		
		String formFile = "";
        // An empty name passes an empty form file to the display call. A name ending in .k3z, in
        // any letter case, is used as the file itself. Any other name is looked up as a
        // configuration property, for example sigform gives that property's value, and a missing
        // property throws JPOS_E_ILLEGAL.
        if (formName.length() > 0)
        {
            // check for a filename extension	in which the user passed in k3z filename.
        	if (formName.toLowerCase().endsWith(".k3z")){
        		formFile = formName; 
        	}
        	else{
        		// we must lookup the filename for the display form in the JPOS config file
        		if (!__m_JposEntry.hasPropertyWithName(formName)) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,"formName not specified in jpos config file");
                }
                formFile = (String)(String)__m_JposEntry.getPropertyValue(formName);
        	}
        }
        
            // A JposException is rethrown unchanged; any other failure is wrapped as
            // JPOS_E_FAILURE with its cause.
            try
            {
            	displayFileTelium(formFile);
            	
            } catch (JposException e) {
            	s_Logger.fatal("Could not display form", e);
            	throw e;
            } catch (Exception ex) {
            	s_Logger.fatal("Could not display form", ex);
            	throw new JposException(JposConst.JPOS_E_FAILURE, "Could not start form", ex);
            } finally {
            	if (s_Logger.isDebugEnabled()) s_Logger.debug(formName);
            	
            }
        
        // Bit 32 makes the IO thread call pollButtonData. It is added only after the form is
        // shown, so a display failure leaves polling off.
        addSOPollState(32);
        
        // Reset so that the endCapture call made after a button press will fetch the data.
        __m_bGotSignature = false;
    }
    
    /**
     * This is the thread initialization for a Signature Capture Device.
     * The claim method creates this thread. This thread handles the processing
     * of enqueuing and firing events.
     */
    public void run()
    {
        Thread iThread = Thread.currentThread();
        Object eQueue;
        
        // Both threads share this loop. A thread whose field was replaced or nulled, or that runs
        // after the flag is cleared, leaves it.
        while(__m_bIsThreadAlive && (iThread == __m_QueueThread || iThread == __m_IOThread))
        {
            if(iThread == __m_QueueThread)
            {
                try
                {
                    // Events are fired only while the service is open, data events are enabled and
                    // events are not frozen; otherwise they stay queued for a later pass.
                    if(getOpen() && getDataEventEnabled() && !getFreezeEvents())
                    {
                       eQueue = dequeueEvent();
                       
                        if(eQueue != null)
                        {
                        	if(eQueue instanceof DataEvent) 
                            {
                            	// Data events are disabled before firing, so the application must
                            	// enable them again to receive the next event. DirectIO events
                            	// from the queue do the same.
                            	setDataEventEnabled(false);
                            	s_Logger.debug ("Firing Signature DataEvent: "+ eQueue.toString()+" with status: "+((DataEvent)eQueue).getStatus());
	                        	__m_EventCallbacks.fireDataEvent((DataEvent) eQueue);
	                        	doDataEventFormAction();
                            }
                            else if(eQueue instanceof byte[])
                            {
                            	setDataEventEnabled(false);
                            	s_Logger.debug ("Firing Signature DirectIOEvent: "+ IngenicoUtility.getMsgBytes ((byte[])eQueue));
	                        	// We have a direct IO event
	                        	__m_nDirectIOCount++;
		                        __m_EventCallbacks.fireDirectIOEvent(
		                        		new DirectIOEvent(__m_EventCallbacks.getEventSource(),
                                           __m_nDirectIOCount, ((byte[])eQueue).length, eQueue));
                            }
                            else
                            {
                            	// Any queued object that is neither a DataEvent nor a byte array
                            	// is cast to ErrorEvent.
                            	s_Logger.error ("Firing ErrorEvent");
                            	__m_EventCallbacks.fireErrorEvent((ErrorEvent) eQueue);
                            	doErrorEventFormAction();
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                	// Failures are logged and the loop keeps running.
                	s_Logger.error("Caught Exception in Queue Thread", e);
                }
            }
            
            else if(iThread == __m_IOThread)
            {
				// The bits are tested in order 32, then 4, then 16, so only one poll runs per
				// pass. For example, a state of 36 (32 plus 4) polls only for capture until bit 32
				// is removed.
				if ((getSOPollState() & 32) == 32) {
				    try
                    {
						pollButtonData();
					}
                    catch (JposException e)
                    {
						// A device error becomes a queued ErrorEvent with the exception's code.
						// Error events here are queued with a second argument of 3, while data
						// events use 1.
						enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
								e.getErrorCode(), 0, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR),
								3);
						// Dropping bit 32 stops capture polling after an error.
						removeSOPollState(32);
					} catch (Exception ex)
                    {
						s_Logger.error("Caught Exception at polling for button event in IO Thread.", ex);
						removeSOPollState(32);
						enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
								JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR),
								3);
					}
				}
				else if ((getSOPollState() & 4) == 4) {
					waitOnButtonData(true);
				}
				else if ((getSOPollState() & 16) == 16) {
					waitOnButtonData(false);
				}
		    }
            // Every pass of both threads sleeps 750 ms, which sets the polling rate and the
            // longest wait before a queued event is fired.
            Sleep(750, s_Logger);
        }
    } // run

    /**
     * Sends the X16 request until the reply is no longer -128. Each reply must be at least 5 bytes
     * with a valid LRC. The payloads are joined, then the last reply's code decides what is
     * queued. Returns false only when sending or receiving fails.
     */
    private boolean pollButtonData() throws JposException
    {
		int finished = 0;
		Object eBuffer = null;
		byte[] cValue = null;
		UIAMessageMapper input = null;

		// clear data from any previous poll
		getPollDataVector().clear();
		try {
			while (finished == 0) {
				byte[] data = __m_MessageHandler.sendMyMsg(UIA_MSG_X16,
						UIA_MSG_X16.length);
				IngenicoUtility.validateLength(data, 5,
						JposConst.JPOS_E_FAILURE,
						"Could not get input data", s_Logger);
				input = UIAMessageMapper.parseUIAPacket(data);
				// The packet is stored before its LRC is checked, so a packet that fails the check
				// is in the vector too.
				getPollDataVector().add(input);
				input.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
				cValue = input.getData();
				// -128 asks for another packet; -16 and -6 end the loop quietly; -14 throws a
				// timeout; any other nonzero code throws a failure; 0 ends the loop.
				if (input.getResponseCode() == -128) {
					continue; // more packets follow
				} else if (input.getResponseCode() == -16) {
					finished = 1;
					continue;
				} else if (input.getResponseCode() == -6) {
					finished = 1;
					continue;
				} else if (input.getResponseCode() == -14) {
					s_Logger.error("Signature timeout on device. JposException thrown");
					throw new JposException(JposConst.JPOS_E_TIMEOUT, "Signature timeout on device.");
				} 
				else if (input.getResponseCode() != 0) {
					s_Logger.fatal("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"Failure Reading Button Data Poll");
				}
				finished = 1;
			}

			// go through the vector which contains UIAMessageMapper Objects
			cValue = null; // reset
			// Joins the payloads of every packet in arrival order into one byte array.
			for (int i = 0; i < getPollDataVector().size(); i++) {
				input = (UIAMessageMapper) getPollDataVector().elementAt(i);
				cValue = IngenicoUtility.append(cValue, input.getData()); // concatenate till loop ends 
			}
			// if cValue is null, is button press with 1 byte response description.
			// get the last packet in the vector and put the single data byte in
			// cValue
			if (cValue == null) {
				// When no packet carried payload, the byte at index 4 of the last packet's raw
				// input is used as the single value.
				cValue = new byte[1];
				cValue[0] = input.getInput()[4]; // get last in chain
			}
			
		} catch (JposException je) {
			if (je.getErrorCode() != JposConst.JPOS_E_TIMEOUT) {
				getLastError();
			}
			throw je;
		}
		catch (Exception e) {
			// Only the two communication failure messages stop polling, queue an error and return
			// false. Any other exception falls through to the switch on the last packet received.
			getLastError();
			s_Logger.fatal(e.getMessage(), e);
			if (e.getMessage().equalsIgnoreCase("Could not receive message from device")
					|| e.getMessage().equalsIgnoreCase("Could not write message to port")) {
				removeSOPollState(32);
				enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_E_FAILURE, 0, 10, JposConst.JPOS_ER_CLEAR),
						3);
				return(false);
			}
		}

		// The outcome depends on the response code of the last packet received.
		switch (input.getResponseCode()) {
			case 0: {
				setState(JposConst.JPOS_S_IDLE);
				s_Logger.debug("Got button press on signature form");
				removeSOPollState(32);

				// A first data byte of 59 is queued as the DataEvent status without reading
				// signature data; any other value ends the capture and fetches the signature
				// first.
				if (cValue[0] == 59) {
					enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), cValue[0]), 1);
				} else {
					try {
						// retrieve the signature data from the device
						endCapture();
						s_Logger.debug("execute end capture");
					} catch (Exception e) {
						s_Logger.fatal("Could not end signature", e);
						// The error locus is JPOS_EL_INPUT_DATA when data is already counted,
						// otherwise JPOS_EL_INPUT.
						removeSOPollState(32);
						enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
								JposConst.JPOS_E_FAILURE, 0,
								(getDataCount() > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT), JposConst.JPOS_ER_CLEAR),
								3);
						return(true);
					}
					// Set only after a successful retrieval, so a later endCapture call does not
					// fetch the data again.
					__m_bGotSignature = true;
					s_Logger.debug("Get signature");
					if (_m_PointArray.length == 0 && m_bJposSpec) {
						// empty signature reported with status 0
						enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 0), 1);
					} else {
						// The DataEvent status is the first data byte of the button reply.
						enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), cValue[0]), 1);
					}
				}
			}
				break;
			case -14:
				s_Logger.error("Signature time out expired!");
				removeSOPollState(32);
				enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_E_TIMEOUT, 0,
						(getDataCount() > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT), JposConst.JPOS_ER_CLEAR),
						3);
				break;
			case -8: {
				getLastError();
				s_Logger.fatal("0xF8 System Error.");
				removeSOPollState(32);
				enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_E_FAILURE, 0, (getDataCount() > 0 ? JposConst.JPOS_EL_INPUT_DATA
								: JposConst.JPOS_EL_INPUT), JposConst.JPOS_ER_CLEAR),
						3);
			}
				break;
			case -7:
				s_Logger.error("0xF9  Signature buffer full");
				removeSOPollState(32);
				// Code -7 is reported as JPOS_E_EXTENDED with extended code 249.
				enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_E_EXTENDED, 249, (getDataCount() > 0 ? JposConst.JPOS_EL_INPUT_DATA
								: JposConst.JPOS_EL_INPUT), JposConst.JPOS_ER_CLEAR),
						3);
				break;
			// -6 stops polling without an event. -16 keeps bit 32, so the next pass polls again.
			case -6:
				removeSOPollState(32);
				s_Logger.debug("0xFA No control buttons on signature form");
				break;
			case -16:
				break;
			default: {
				getLastError();
				s_Logger.fatal("Unknown status received");
				removeSOPollState(32);
				enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_E_FAILURE, 0, (getDataCount() > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT),
						JposConst.JPOS_ER_CLEAR), 3);
			}
				break;
		}
		return (true);
	}

    /* (non-Javadoc)
   	 * @see SignatureCaptureService.getCapRealTimeData
   	 */     
    public boolean getCapRealTimeData() throws JposException {
		// Set false in open, because this device reports no real-time data.
		if (getState() == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
		return(_m_bCapRealTimeData);
   }
    
    /* (non-Javadoc)
   	 * @see SignatureCaptureService.getRealTimeDataEnabled
   	 */     
    public boolean getRealTimeDataEnabled() throws JposException {
        if (getState() == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        return(_m_bRealTimeDataEnabled);  
    }

    
    /* (non-Javadoc)
   	 * @see SignatureCaptureService.setRealTimeDataEnabled
   	 */     
    public void setRealTimeDataEnabled(boolean pDataEnabled)
            throws JposException {
        if (getState() == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        s_Logger.debug(getCapRealTimeData()? "CapRealTimeDataEnabled is true" : "CapRealTimeDataEnabled is false");
        // While the capability stays false as open leaves it, this throws JPOS_E_ILLEGAL and the
        // enabled flag is not changed.
        if (getCapRealTimeData()) {
            _m_bRealTimeDataEnabled = pDataEnabled;
            s_Logger.debug(_m_bRealTimeDataEnabled? "RTD enabled set to true": "RTD enabled is set to false");                       
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device not capable of Real Time Signature");
        }

    }    
	
    /* (non-Javadoc)
     * @see SignatureCaptureService.endCapture
     */
    public synchronized void endCapture() throws JposException
    {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

        if(!getClaimed())
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

        if(!getDeviceEnabled())
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
        
        // Does nothing once a signature has been fetched. Otherwise it stops capture polling and
        // waits 50 ms before requesting the data.
        if (!__m_bGotSignature)
        {
			removeSOPollState(32);
            setState(JposConst.JPOS_S_IDLE);
            
            try{
        	    Thread.sleep(50);
        	} catch (InterruptedException Ie){
                s_Logger.error("Caught InterruptedException during sleep" ,Ie);
        		throw new JposException(JposConst.JPOS_E_FAILURE, "Could not end capture", Ie);
        	}
        	
        	try {
        		retrieveSignatureData();
        	} catch (Exception ex) {
        		s_Logger.fatal("Could not get signature data", ex);
        		throw new JposException(JposConst.JPOS_E_FAILURE, "Could not end capture", ex);
        	}

            s_Logger.debug("SignatureCapture.endCapture");
		}
    	
    }
    
    /**
     * Reads the signature with the X02 request. The length is byte 1; when byte 1 is 0 and there
     * are more than 3 bytes, bytes 2 and 3 form a little-endian length, and the status and payload
     * offsets each move by 2. For example, bytes 2 and 3 of 0x10 and 0x02 give a length of 0x0210,
     * which is 528.
     */
    private synchronized void retrieveSignatureData() throws JposException {
    	int x, l;
		byte[] data;
		
		try {
			int responseLengthOffset = 1;
			int retDataOffset = 5;
			data = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
			if (data == null || data.length < 5) {
				s_Logger.fatal("Invalid response length");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid response length from device.");
			}
			
			l = (data[responseLengthOffset] & 0x00FF);
			if (l == 0 && data.length > 3)
			{
				// this is a long packet get the length 
				l = (((data[3] & 0x00FF) << 8) | (data[2] & 0x00FF));
				responseLengthOffset += 2; // move offset for response length 
				retDataOffset += 2;
			}
			
			// The CRC of the first l-1 bytes must equal the byte at index l-1.
			if (IngenicoUtility.calcCRC(data, l - 1) != data[l - 1])
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");

			// The status byte is at index 3 for short packets and index 5 for long ones; -6 and
			// -16 return without changing the stored arrays.
			if (data[responseLengthOffset + 2] == -6
					|| data[responseLengthOffset + 2] == -16) {
				return;
			}

			// The copy starts at offset 4 (6 for long packets) and runs to one byte before the
			// end. For example, a 20-byte short packet gives bytes 4 to 18, which is 15 bytes.
			byte[] tmpData = new byte[data.length - retDataOffset]; // get packet from beginning
			l = tmpData.length;
			System.arraycopy(data, (retDataOffset - 1), tmpData, 0,
					tmpData.length);
			Vector<byte[]> dataVector = new Vector<byte[]>();
			dataVector.addElement(tmpData);
			// more packets follow
			while (data[responseLengthOffset + 2] == -128) {
				data = __m_MessageHandler.sendMyMsg(UIA_MSG_X02,
						UIA_MSG_X02.length);
				
				if (data == null || data.length < 5) {
					s_Logger.fatal("Invalid response length");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid response length from device.");
				}
				
				responseLengthOffset = 1;
				retDataOffset = 5;
				int packetDataLength = (data[responseLengthOffset] & 0x00FF);
				if (packetDataLength == 0 && data.length > 3)
				{
					// this is a long packet get the length
					packetDataLength = (((data[3] & 0x00FF) <<8) | (data[2] & 0x00FF));
					responseLengthOffset += 2; // move offset 
					retDataOffset += 2;
				}
				
				if (IngenicoUtility.calcCRC(data, packetDataLength - 1) != data[packetDataLength - 1]) {
					s_Logger.fatal(IngenicoUtility.getMsgBytes_(data, data.length));
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}
				
				tmpData = new byte[data.length - retDataOffset];
				// l adds up all payload lengths so the raw array can be sized once.
				l += tmpData.length; // increment length count for array copy
				System.arraycopy(data, (retDataOffset - 1), tmpData, 0,
						tmpData.length);
				dataVector.addElement(tmpData);
			}
			
			// The last packet must carry status 0, otherwise the retrieval fails.
			if (data[responseLengthOffset + 2] == 0)
			{
                _m_RawDatabyteArray = new byte[l];
                x = dataVector.size();
                int targetPos = 0;
                for (int y = 0; y < x; y++) {
                    byte[] t = (byte[]) dataVector.elementAt(y);
					System.arraycopy(t, 0, _m_RawDatabyteArray, targetPos, t.length);
					targetPos += t.length;
                }
                s_Logger.trace(IngenicoUtility.getMsgBytes_(_m_RawDatabyteArray, _m_RawDatabyteArray.length));
                // Decoded by the decoder chosen in open, using the platform value.
                _m_PointArray = _m_SignatureDecoder.decodeBinarySignatureData(_m_RawDatabyteArray, __m_nPlatform);  
			} else { 
				throw new JposException(JposConst.JPOS_E_FAILURE, "Error retrieving script/signature data");
			}
		} catch (Exception e) {
			s_Logger.fatal("Could not get signature data", e);
			getLastError();
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get sig data. "+ e.getMessage(), e);
		}
    }

    /**
     * Builds the SIGMAXLEN setting from the maxSigSize property, or 8192 bytes by default, giving
     * for example SIGMAXLEN=8192.
     */
    private synchronized String getSigProperties() {
    	String props = "SIGMAXLEN=";
    	
		if (__m_JposEntry.hasPropertyWithName("maxSigSize")) {
			Integer maxLen = ((Integer)(Integer)__m_JposEntry.getPropertyValue("maxSigSize")).intValue();
			props +=  maxLen.toString(); 
        } else {
            props += "8192"; // number of bytes
        }
		return props;    	
    }
    
    /* (non-Javadoc)
     * @see SignatureCaptureService.setDeviceEnabled
     */
    public synchronized void setDeviceEnabled(boolean bEnable) throws JposException
    {
    	String buff = "";
    	
    	if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}
		if (bEnable) {
			setState(JposConst.JPOS_S_IDLE);
		} else 
        {
			// turn off polling.
			s_Logger.debug("Disabling SignatureCapture. Poll state : "+
					getSOPollState());
			// Disabling stops capture polling and clears the terminal screen unless the terminal
			// is activated.
			removeSOPollState(32);
			setState(JposConst.JPOS_S_IDLE);
			if(!isTerminalActivated()) 
                {
				__m_MessageHandler.clearTerminalScreen();
			}
		}
		
		s_Logger.debug("Device Enable : " + bEnable + " . Poll state : "+
				getSOPollState());
		// The enabled status is recorded before the enable-only steps below run.
		setDeviceEnabledStatus(bEnable);
  		
		if (!bEnable) {
			__m_nLevel = 0;
			
			PowerState(JposConst.JPOS_PS_UNKNOWN);
			MultiCommunicatorManager.getInstance().disablePowerNotifyThread(this);

		} else {
    		// The tone properties and the signature setting are sent together, separated by a
    		// newline. Since getSigProperties never returns an empty string, updateAppVars runs on
    		// every enable.
    		buff += retrieveToneProperties();
    		if (buff != null && buff.length() > 0) {
    			buff += '\n';
    		}
    		
    		buff += getSigProperties();
			if (buff != null && buff.length() > 0) {
			    updateAppVars(buff);
			}
			
			// Enable power reporting if required
			if(__m_nCapPowerReporting != JposConst.JPOS_PR_NONE && (__m_nPowerNotify == JposConst.JPOS_PN_ENABLED)) {
					PowerState(JposConst.JPOS_PS_ONLINE);
					MultiCommunicatorManager.getInstance().enablePowerNotifyThread(this); 
			}
		}

		// The form action runs last, after the device state has changed for both enable and
		// disable.
		doDeviceEnableFormAction(bEnable);

    } // setDeviceEnabled
    
    /**
     * Resets the same buffers as clearInput, but with no claim check and without emptying the
     * event queue.
     */
    public void clearInputProperties() throws JposException
    {
            s_Logger.debug("clearInputProperties: PointArray, RawData");
            _m_PointArray = new Point[0];
            _m_RawDatabyteArray = new byte[0];
            _m_VectorOfRawPointData = new Vector<>();
    }
    
    public void compareFirmwareVersion(String pFirmwareFileName, int[] pResult)
    throws JposException {
    }
    
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        return false ;
    }
    
    public boolean getCapUpdateFirmware() throws JposException
    {
        return false ;
    }
    
    public void updateFirmware(String firmwareFileName) throws JposException
    {
    	updateFirmwareTelium(firmwareFileName);
    }
    
    public boolean getCapStatisticsReporting() throws JposException
    {
        return false ;
    }
    
    public boolean getCapUpdateStatistics() throws JposException
    {
        return false ;
    }
    
    public void resetStatistics(String pStatisticsBuffer) throws JposException
    {
    }
    
    public void retrieveStatistics(String[] pStatisticsBuffer)
        throws JposException
    {
    }
    
    public void updateStatistics(String pStatisticsBuffer)
            throws JposException
        {
        }

    /**
     * Both directIO overloads pass the call to the shared base handling; this one returns nothing
     * and the other returns DirectIOData.
     */
    public void directIO(int command, int[] pData, Object pString)
    throws JposException {
    	directIOTelium(command, pData, pString);
    }
    	
    public DirectIOData directIO(int command, int data, Object obj)
            throws JposException {
    	return directIOTelium(command, data, obj);
    }

    /**
     * Uses the same X16 packet loop as pollButtonData but has no timeout branch. On code 0 it
     * fires DirectIOEvent 146 straight to the callbacks, bypassing the queue and the data-event
     * flag.
     */
    private boolean waitOnButtonData(boolean status)
    {
        int finished = 0;
        Object eBuffer = null;
        byte[] cValue = null;
        String errDesc = null;
        UIAMessageMapper input = null;

        // clear data from any previous poll
        getPollDataVector().clear();
        try
        {
            while(finished == 0)
            {
                byte[] data = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);
				IngenicoUtility.validateLength(data, 5,
						JposConst.JPOS_E_FAILURE,
						"Could not get input data", s_Logger);
                input = UIAMessageMapper.parseUIAPacket(data);
                getPollDataVector().add(input); 
                input.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
                cValue = input.getData();

                if(input.getResponseCode() == -128)
                    continue; // more packets follow
                else if(input.getResponseCode() == -16)
                    finished = 1;
                else if(input.getResponseCode() == -6)
                    finished = 1; 
                else if(input.getResponseCode() != 0){
                    s_Logger.fatal("Error status from device.  JposException thrown");
                    throw new JposException(JposConst.JPOS_E_FAILURE, "Failure Reading Button Data");
                }
    			finished = 1;
            }

			// go through the vector which contains UIAMessageMapper Objects
			cValue = null; // reset
			for (int i = 0; i < getPollDataVector().size(); i++) {
				input = (UIAMessageMapper) getPollDataVector().elementAt(i);
				cValue = IngenicoUtility.append(cValue, input.getData());
			}
        }
        catch (Exception e)
        {
        	errDesc = getLastError();
            s_Logger.error("Caught Exception during poll for button data.");
            if (s_Logger.isDebugEnabled()) s_Logger.debug("waitOnButtonData Error: "+ errDesc);
            // An exception with no packet, or with a last code of 0, -128, -16 or -6, returns
            // false; other codes fall through to the switch.
            if (input == null || input.getResponseCode() == 0 || input.getResponseCode() == -128
                    || input.getResponseCode() == -16 || input.getResponseCode() == -6) {
                return(false);
            }
        }
        
        int responseCode = input.getResponseCode();
        switch (responseCode)
        {
        	case 0:
        		if (s_Logger.isDebugEnabled()) s_Logger.debug("Data available");
        		removeSOPollState(4);
        		byte[] data = new byte[1];
        		data[0] = 0;
        		__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(),
	              		146, cValue == null ? 100007 : (cValue[0] & 0x00FF),
	              				cValue == null ? data : cValue));
        		return(true);
        		
        	case -6:
                if (s_Logger.isEnabledFor(org.apache.log4j.Level.WARN)) s_Logger.warn("No button present on device. Stop poll");
        		removeSOPollState(4);
        		break;
        	
        	case -16:
        		if (s_Logger.isDebugEnabled()) s_Logger.debug("No data available");
        		break;
        	case -9:
                s_Logger.error("UIA Security Error");
            	removeSOPollState(4);
				// A security error fires event 146 with value 100000 and the device's last-error
				// text.
				__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(),
		              146, 100000, errDesc));   				
            	break;
        		
        	default	:
        		removeSOPollState(4);
        		break;
        }
        return(false);
    } // waitOnButtonData

    /**
     * This method runs health checks at three levels
     * @see SignatureCaptureService.checkHealth
     */
    @Override
    public void checkHealth(int level) throws JposException
    {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
		}

		// Stores the requested level before the check runs.
		__m_nLevel = level;

		switch (level) {

			case JposConst.JPOS_CH_INTERNAL:
				vSetHealthText("Internal Health Check Succeeded");
				break;

			case JposConst.JPOS_CH_EXTERNAL:
				vSetHealthText("External Health Check Succeeded");
				break;

			case JposConst.JPOS_CH_INTERACTIVE:
				if (!getDataEventEnabled()) {
					setDataEventEnabled(true); // if not already enabled
				}
				// Uses the Sigform property when the configuration has it, otherwise sigform,
				// which beginCapture then looks up in the configuration.
				String sigForm = "sigform";
		        if (__m_JposEntry.hasPropertyWithName("Sigform")) {
		        	sigForm = "Sigform";
		        } 
				beginCapture(sigForm); // bring up signature capture screen
				new SigCapHealthCheck(__m_EventCallbacks.getEventSource(), JposConst.JPOS_CH_INTERACTIVE);
				vSetHealthText("Interactive Health Check Succeeded");
				break;

			default:
				// Any level other than internal, external or interactive is rejected.
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid check value");
		}
    } // checkHealth

}
