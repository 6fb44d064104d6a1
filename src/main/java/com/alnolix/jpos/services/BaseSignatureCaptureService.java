package com.alnolix.jpos.services;

import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.i6k.KeyExchangeManager;
import com.alnolix.jpos.services.telium.MultiCommunicatorManager;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.SignatureCaptureConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public abstract class BaseSignatureCaptureService extends BaseJposDeviceService implements SignatureCaptureConst
{
	protected Vector<UIAMessageMapper> m_PollDataVector = new Vector<UIAMessageMapper>();  /**@associates UIAMessageMapper*/


	/**
	 * Returns the live vector, not a copy. reinitialize replaces the field, so a reference taken
	 * earlier no longer sees new poll data.
	 */
	public synchronized Vector<UIAMessageMapper> getPollDataVector()
	{
		return this.m_PollDataVector;
	}

	
	protected boolean __m_bGotSignature;
	protected boolean _m_bCapDisplay;
	protected boolean _m_bCapRealTimeData;
	protected boolean _m_bCapUserTerminated;

	protected byte[] _m_RawDatabyteArray;
	protected boolean _m_bRealTimeDataEnabled;
	protected boolean _m_bAutoDisable;
	
	protected byte[][] __m_FormDatabyteArrays;
	protected Vector __m_VectorOfEventsQueue;
	protected int __m_nDataCount;
	
	

	protected SignatureDataDecoder _m_SignatureDecoder;
    
	protected Point[] _m_PointArray;
	
	protected Vector _m_VectorOfRawPointData;
	
	

    protected boolean          __m_bIsThreadAlive;
    // Poll state of the et1k and i6k services: their IO thread polls while it is 4, 16 stops it
    protected int              __m_nSOState = 16;


    private static Logger s_Logger = Logger.getLogger(BaseSignatureCaptureService.class);

	protected void reinitialize() throws JposException
	{
		super.reinitialize();
        


		// SignatureCapture specific data structures
		s_Logger.info("zero out signature properties");
		_m_bCapDisplay = false;
		_m_bCapRealTimeData = false;
		_m_bCapUserTerminated = false;
        

		// SignatureCapture specific data structures
		s_Logger.info("zero out signature data");
		_m_RawDatabyteArray = null;
		_m_bRealTimeDataEnabled = false;
		_m_bAutoDisable = false;
		__m_VectorOfEventsQueue.clear();
		__m_nDataCount = 0;
        
		_m_SignatureDecoder = null;
		_m_PointArray = null;
        
		// Capture thread control
		s_Logger.info("zero out signature data");
		_m_VectorOfRawPointData = null;

		__m_bIsThreadAlive = false;
		__m_bGotSignature = false;
		
		__m_FormDatabyteArrays = null;

		// Fresh vectors rather than cleared ones, so references handed out before close stay
		// separate from the next session.
		m_PollDataVector = new Vector();
		__m_VectorOfEventsQueue = new Vector();

		// Every property getter that checks for the closed state fails from here until the next
		// open.
		setState(JposConst.JPOS_S_CLOSED); // Set state to closed
		__m_bIsThreadAlive = false;
		__m_nCapPowerReporting = JposConst.JPOS_PR_NONE;
		__m_nMaximumX = 0;
		__m_nMaximumY = 0;
	}

	 public BaseSignatureCaptureService(String sPhysicalDeviceName, JposEntry jposEntry) throws JposException
	{
		super(sPhysicalDeviceName, jposEntry);

		// Initialize the SignatureCapture specific data structures
		__m_bGotSignature = false;
		__m_VectorOfEventsQueue = new Vector();

		setState(JposConst.JPOS_S_CLOSED);

		__m_bIsThreadAlive = false;
		__m_nCapPowerReporting = JposConst.JPOS_PR_NONE;
	}

	
	 public synchronized void open(String sPhysicalDeviceName, EventCallbacks eventCallbacks) throws JposException
		{
			super.open(sPhysicalDeviceName, eventCallbacks);
			//Join key exchange if needed
			KeyExchangeManager.startKeyExchange(__m_JposEntry, this, __m_MessageHandler);
		
	        // Set up the service information
	        
	        switch (__m_nTerminalModel)                                        // Set up all the model dependent information
	        {
	            case 3070: 
	            	__m_nMaximumX =  2048;
	                __m_nMaximumY =  1536;
	                __m_sScreenModeList = "8x16";
					__m_nDeviceColumns = 16;
					__m_nDeviceRows = 4;
					__m_sDeviceServiceDescription = "Ingenico 3070 SignatureCapture JPOS Service Driver";
					__m_sPhysicalDeviceName = "Ingenico 3070";
					__m_sPhysicalDeviceDescription = "Ingenico 3070 SignatureCapture";
	            	break;
	            case 6510: 
	            	__m_nMaximumX =  2048;
	                __m_nMaximumY =  1536;
	                __m_sScreenModeList = "8x16";
					__m_nDeviceColumns = 16;
					__m_nDeviceRows = 8;
					__m_sDeviceServiceDescription = "Ingenico 6510 SignatureCapture JPOS Service Driver";
					__m_sPhysicalDeviceName = "Ingenico 6510";
					__m_sPhysicalDeviceDescription = "Ingenico 6510 SignatureCapture";
	            	break;
	            case 6550: 
					__m_sDeviceServiceDescription = "Ingenico 6550 SignatureCapture JPOS Service Driver";
					__m_sPhysicalDeviceName = "Ingenico 6550";
					__m_sPhysicalDeviceDescription = "Ingenico 6550 SignatureCapture";
	            	__m_nMaximumX =  2048;
	                __m_nMaximumY =  1536;
	                __m_sScreenModeList = "10x30";
					__m_nDeviceColumns = 30;
					__m_nDeviceRows = 10;
	                break;
				case 1000: 
					__m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 SignatureCapture JPOS Service Driver";
					__m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
					__m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 SignatureCapture";
	            	// Only the eN-Touch 1000 reports real-time data capability. Every other model
	            	// keeps the false set by reinitialize.
	            	_m_bCapRealTimeData = true;
					__m_nDeviceColumns = 40;
					__m_nDeviceRows = 30;
					__m_nMaximumX =  2317;
					__m_nMaximumY =  1738;
					__m_sScreenModeList = "15x40";
					break;
	            case 6580: 
					__m_sDeviceServiceDescription = "Ingenico 6580 SignatureCapture JPOS Service Driver";
					__m_sPhysicalDeviceName = "Ingenico 6580";
					__m_sPhysicalDeviceDescription = "Ingenico 6580 SignatureCapture";
	            	__m_nMaximumX =  2048;
	                __m_nMaximumY =  1536;
	                __m_sScreenModeList = "15x40";
					__m_nDeviceColumns = 40;
					__m_nDeviceRows = 15;
	                break;
				case 6780: 
					__m_sDeviceServiceDescription = "Ingenico 6780 SignatureCapture JPOS Service Driver";
					__m_sPhysicalDeviceName = "Ingenico 6780";
					__m_sPhysicalDeviceDescription = "Ingenico 6780 SignatureCapture";
	            	__m_nMaximumX =  2048;
	                __m_nMaximumY =  1536;
	                __m_sScreenModeList = "15x40";
					__m_nDeviceColumns = 40;
					__m_nDeviceRows = 15;
	                break;
				case 6770: 
					__m_sDeviceServiceDescription = "Ingenico 6770 SignatureCapture JPOS Service Driver";
					__m_sPhysicalDeviceName = "Ingenico 6770";
					__m_sPhysicalDeviceDescription = "Ingenico 6770 SignatureCapture";
	            	__m_nMaximumX =  2048;
	                __m_nMaximumY =  1536;
	                __m_sScreenModeList = "15x40";
					__m_nDeviceColumns = 40;
					__m_nDeviceRows = 15;
	                break;
	        }
	         
	        __m_EventCallbacks = eventCallbacks;                               // Initialize the private event handlers

			//Set properties from capabilities
			_m_bCapDisplay = true;
	        _m_bCapUserTerminated = true;
		    	
	        //Set appropriate fields
			_m_RawDatabyteArray = new byte[0];

			// Empty arrays rather than null, so data getters return no points instead of failing
			// before any signature is captured.
			_m_PointArray = new Point[0];

			__m_nSOState = 16;
		}
	    			

    public synchronized void close() throws JposException
    {
        //Leave key exchange if needed
    	KeyExchangeManager.endKeyExchange(__m_JposEntry, this, __m_MessageHandler, s_Logger);
    	
    	//Disable device if needed
        if (getDeviceEnabled())
            setDeviceEnabled(false);

        //Release device if needed
        if (getClaimed())
        {
            release();
        }

        // If the device ain't open, there is no reason to continue closing or releasing
        if (!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

    	setTerminalActivated(false);
    	__m_MessageHandler.close();

    	setOpenedStatus(false);
    	_m_bAutoDisable = false;
    	
    	//Shutdown the terminal communicator thread
    	MultiCommunicatorManager.getInstance().endMultiCommunicator(__m_JposEntry, this, __m_MessageHandler, s_Logger);
        
        //Reinitialize, just in case
        reinitialize();

        s_Logger.debug("SignatureCapture closed");
    }

	    	
	    	
    public synchronized void claim(int nTimeout) throws JposException
    {
        //First check for parameter errors
        if (!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

        //Check for exclusion error
        if (getClaimed())
           throw new JposException(JposConst.JPOS_E_CLAIMED, "Device already claimed");

        // Claim succeeds at once. The timeout argument is not consulted.
        setClaimedStatus(true);
        
        s_Logger.debug("SignatureCapture claimed");
    }

    /**
     * Releases the device: disables it if needed, empties the event queue
     * and drops the queue and I/O threads.
     *@exception  JposException  If the device is not open or not claimed.
     */
    public synchronized void release() throws JposException {

        if(!getOpen())
            throw new JposException(101,"Device is not opened");
        if(!getClaimed())
            throw new JposException(103, "Device is not claimed");
        // The device is disabled before the queue is emptied, and the claim is cleared last, so
        // nothing enabled is left holding a claim.
        if (getDeviceEnabled() )
            setDeviceEnabled(false);

        this.__m_nSOState = 16;
        
        vEmptyEventQueue();

        __m_QueueThread = null;
        __m_IOThread = null;

        setState(JposConst.JPOS_S_IDLE);
        // Transition to the Claimed<False> state
        setClaimedStatus(false);
        s_Logger.debug("SignatureCapture released");
    }

    /**
     * Sends a directIO command to the terminal and queues the response as a
     * data event.
     *
     *@param  directIOCommand    int Specific command to perform on device
     *@param  data               int[] Data associated with the command
     *@param  directIOData       Object Data pertaining directIO
     *@exception  JposException  If the device is not enabled or the command fails
     */
    public void directIO(int directIOCommand, int data[], Object directIOData)
    throws JposException {
        byte 	dData[] = null;

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_FAILURE , "Device is not enabled");
        }
        
        byte msg[] = null;

        // Command 161 needs an application version of at least 300 and a String payload, which is
        // sent as its bytes in the platform default charset.
        if (directIOCommand == 161) {
            if (__m_nAppVersion < 300 || directIOData == null)
                throw new JposException(JposConst.JPOS_E_FAILURE, "Feature not supported.");
            String MSG = (String)directIOData;

            byte[] dir = MSG.getBytes();

            try {
                msg = __m_MessageHandler.sendRcvMsg((byte)directIOCommand, dir, dir.length);
                int MsgLength = msg[1] & 0xff;

                // The last byte of the response is a check value over all the bytes before it.
                if (IngenicoUtility.calcCRC(msg, MsgLength-1) != msg[MsgLength - 1]) {
                    throw new JposException(200, 214, "Invalid LRC");
                }
            }
            catch (JposException jExc) {
                s_Logger.fatal("Could not send DirectIO",jExc);
                throw jExc;
            }
            catch (Exception ex) {
                s_Logger.fatal("Could not directIO to terminal");
                throw new JposException(JposConst.JPOS_E_FAILURE, "Could not directIO", ex);
            }
        }
        else {
            /* Extract array of integers into byte array. */
            if (data != null) {
                // Each int keeps only its low 8 bits. Example: 300 is sent as 44.
                dData = new byte[data.length];
                for (int j = 0; j < dData.length; j++) {
                    dData[j] = (byte)data[j];
                }
            }
            try {
                msg = __m_MessageHandler.directIOCall( (byte)directIOCommand, dData);

                // The frame's length is in byte 1. When that byte is 0, bytes 2 and 3 hold a
                // 16-bit little-endian length. Example: 0x2C, 0x01 gives 300.
                int MsgLength = msg[1] & 0xff;

                // A zero length byte means the length is in the next two bytes
                if(MsgLength==0)
                	MsgLength =((msg[3] & 0xff) << 8) | (msg[2] & 0xff);
                if (IngenicoUtility.calcCRC(msg, MsgLength-1) != msg[MsgLength - 1]) {
                    throw new JposException(200, 214, "Invalid LRC");
                }
            }
            catch (JposException jExc) {
                s_Logger.fatal("Could not send DirectIO",jExc);
                throw jExc;
            }
            catch (Exception ex) {
                s_Logger.fatal("Could not directIO to terminal");
                throw new JposException(JposConst.JPOS_E_FAILURE, "Could not directIO", ex);
            }
        }
        
        // Queue the terminal response as a data event
        enqueueEvent(msg, 2);
    }


	    	/**Returns the AutoDisable property.
	    	 * 
	    	 * @exception jpos.JposException The device is not opened
	    	 */
    public boolean getAutoDisable() throws JposException
    {
        // Checks the open flag, while the setter below checks the state. Both must agree for the
        // property to behave the same either way.
        if (!__m_bOpen)
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not opened");
        return _m_bAutoDisable;  
    }

    public void setAutoDisable(boolean autoDisable) throws JposException
    {
        if (__m_nState == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not opened");
        _m_bAutoDisable = autoDisable;
    }


	    	// Capabilities
	    	
    public boolean getCapDisplay() throws JposException
    {
        // The device must be in S_IDLE or S_ENABLED state, or else throw an exception.
        if (getState() == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        
        return _m_bCapDisplay;
    }

	 public boolean getCapUserTerminated() throws JposException
    {
        // The device must be in S_IDLE or S_ENABLED state, or else throw an exception.
        if (getState() == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        
        return _m_bCapUserTerminated;
    }


		public void checkHealth(int nLevel) throws JposException
        {
            if (!getOpen())
                throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

            //Check for exclusion error
            if (!getClaimed())
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");

            // Open, claimed and enabled are checked in that order, so the first one that fails
            // decides the error code.
            if (!getDeviceEnabled())
                throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");

            switch (nLevel)
            {
                case JposConst.JPOS_CH_INTERNAL:
                {
                    // Internal and external levels only set the health text and do not contact the
                    // terminal.
                    vSetHealthText("Internal Health Check succeeded");
                    break;
                }//internal check
                case JposConst.JPOS_CH_EXTERNAL:
                {
                    vSetHealthText("External Health Check succeeded");
                    break;
                }//External check
                case JposConst.JPOS_CH_INTERACTIVE:
                {
                    // The interactive level sets a text and returns normally instead of throwing.
                    vSetHealthText("Interactive Health Check not implemented");
                    break;
                }//Interactive check
                default: throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid check value");
            }//switch

        }


	    //*********************************************************************
		// Internal Processing Routines
	    //*********************************************************************
    	protected byte[] baMakeRawDataArray() throws JposException
		{
			//Create a byte array that is the concatenation of the raw byte arrays in the rawpointdata arraylist
			int nDataArraySize = 0;
			for (int i = 0; i < _m_VectorOfRawPointData.size(); i++)
			{
				//Payload length is the length byte minus the 6 header and trailer bytes
				nDataArraySize += ((int) ((byte[])_m_VectorOfRawPointData.elementAt(i))[1] & 0xFF) - 6;
			}
			// Sized from the first pass, so both loops must use the same length rule or the copy
			// overruns or leaves a zero-filled tail.
			byte[] bRawDataByteArray = new byte[nDataArraySize];//Concatenate the raw byte
			int nCount = 0;
			byte[] bDataByteArray = null;
			int i = 0;
			while (i < _m_VectorOfRawPointData.size())
			{
				bDataByteArray = (byte[]) _m_VectorOfRawPointData.elementAt(i);
				//Catch any errors that may arise here
				try
				{
					//Payload starts after the first 5 bytes
					int nDataLength = ((int) bDataByteArray[1] & 0xFF) - 6;
					for (int m = 0; m < nDataLength; m++)
						bRawDataByteArray[nCount + m] = bDataByteArray[5 + m];
					nCount += nDataLength;
					i++;
				}
				catch (Exception ex)
				{
					s_Logger.fatal("Could not make signature data", ex);
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid Point Data Read", ex);
				}
			}
			return bRawDataByteArray;
		}


		protected synchronized Object dequeueEvent() throws JposException
		{
			Object dequeuedobj = null;

			// A missing queue is logged and gives null instead of an exception, so callers must
			// handle a null event.
			if (__m_VectorOfEventsQueue == null)
			{
				s_Logger.fatal("Signature Capture EventsQueue is not initialized");
				return null;
			} // Bad Stuff happened above us

			synchronized (__m_VectorOfEventsQueue)
			{
				if (__m_VectorOfEventsQueue.size() > 0)
				{
					// Dequeue the last event
					dequeuedobj = __m_VectorOfEventsQueue.elementAt(__m_VectorOfEventsQueue.size() - 1);
					__m_VectorOfEventsQueue.removeElementAt(__m_VectorOfEventsQueue.size() - 1);
					// Only these three types count as data. Enqueue styles 1 and 2 always add one
					// to DataCount, so anything they queue must be one of these types or the count
					// drifts.
					if ((dequeuedobj instanceof DataEvent) || (dequeuedobj instanceof String) || (dequeuedobj instanceof byte[])) //Data Event, check and update DataCount
						setDataCount(-1);

				}
				// Wakes any thread waiting on the queue monitor, whether or not an event was
				// removed.
				__m_VectorOfEventsQueue.notifyAll();
			}//synchronized(__m_VectorOfEventsQueue)

			return dequeuedobj;
		}

        protected synchronized void enqueueEvent(Object objEventToEnqueue, int nEnqueueStyle)
        {

		if (__m_VectorOfEventsQueue == null)
        {
            __m_VectorOfEventsQueue = new Vector();  // Creates an event queue if it isn't created
        }

        s_Logger.debug("enqueue event " + objEventToEnqueue + " type: " + nEnqueueStyle);

        synchronized (__m_VectorOfEventsQueue)
        {
            // Styles 1 and 2 insert the object at the top (vector index 0) and update the DataCount
            // Style 3 appends the object if data events are pending, otherwise inserts it at the top, and sets the error state
            switch (nEnqueueStyle)
            {
                case 1:
                case 2:
                {
					__m_VectorOfEventsQueue.insertElementAt(objEventToEnqueue, 0);
					setDataCount(1);  // Update the data count
                    break;
                }
                case 3:
                    // Dequeue takes from the end, so index size() makes this error the next event
                    // out, ahead of pending data. With no data pending it goes to index 0 and
                    // comes out after everything already queued.
                    __m_VectorOfEventsQueue.insertElementAt(objEventToEnqueue, __m_nDataCount > 0 ? __m_VectorOfEventsQueue.size() : 0);
                    // Any style 3 enqueue puts the service in the error state, whatever the object
                    // is.
                    setState(JposConst.JPOS_S_ERROR);
                    break;
            }
            __m_VectorOfEventsQueue.notifyAll();
        }
    }



	    	/**Remove all events from event queue.
	    	 * 
	    	 * This method removes all events from the event queue. This method is only 
	    	 * applicable to services that deliver events.
	    	 */
		protected void vEmptyEventQueue()
        {
            if (__m_VectorOfEventsQueue == null)
                return;

            synchronized (__m_VectorOfEventsQueue)
            {
            	// Drops every queued event, including errors, and not only data events.
            	__m_VectorOfEventsQueue.setSize(0);
            	resetDataCount();  // No data events on queue after emptying
                __m_VectorOfEventsQueue.notifyAll();
            }
        }

	
		/** Sets the DataCount to 0 without emptying the event queue */
		protected void resetDataCount()
		{
			__m_nDataCount = 0;
		}

		/**
		 * Adds the change to the current count rather than replacing it. Enqueue passes 1 and
		 * dequeue passes -1.
		 */
		protected void setDataCount(int nDataCountChange)
        {
			__m_nDataCount += nDataCountChange;         
        }

		/** The count of available data event details in the input queue.
    	 * 
    	 * This property indicates the number of deliverable data events currently 
    	 * available for the service for the service to deliver via Events.
    	 * 
    	 * This property is not applicable to services that do not deliver events.
    	 *  
    	 * @return The number of data events currently available.
    	 * @exception jpos.JposException Unrecoverable error occurred while accessing the property
    	 * 
    	 * @see #setDataCount
    	 */
		public int getDataCount() throws JposException
        {
            // The device must be in non-closed state, or else throw an exception.
            if (getState() == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");

            return __m_nDataCount;
        }

    
    /**
     * Returns the String event nearest the end of the queue, and does not delete it.
     * @return the event, or null if the queue holds no String event
     */
    private Object getLastDataEvent()
    {
        Object event = null;
        // Scans from the end, which holds the oldest event, so this finds the String due to be
        // delivered first.
        for(int i = __m_VectorOfEventsQueue.size()-1; i>=0; i--)
        {
            if(__m_VectorOfEventsQueue.elementAt(i) instanceof String)
            {
                event = __m_VectorOfEventsQueue.elementAt(i);
                break;
            }
        }
        
        return event;
    }

}//class
