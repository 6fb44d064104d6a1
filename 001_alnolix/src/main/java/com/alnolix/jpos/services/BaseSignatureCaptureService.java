package com.alnolix.jpos.services;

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

/**
 * Base JavaPOS signature capture service. It fills in per-model screen properties on open and
 * keeps a single event queue in which new events go in at index 0 and dequeueEvent takes from the
 * end, so the end of the vector is the oldest entry.
 */
public abstract class BaseSignatureCaptureService extends BaseJposDeviceService implements SignatureCaptureConst {
    protected boolean                  __m_bCapDisplay              ;
    protected boolean                  __m_bCapRealTimeData         ;
    protected boolean                  __m_bCapUserTerminated       ;
    protected byte[]                   __m_RawDatabyteArray         ;
    protected boolean                  __m_bRealTimeDataEnabled     ;
    protected SignatureDataDecoder     __m_SignatureDecoder         ;
    protected Point[]                  __m_PointArray               ;
    protected Vector                   __m_VectorOfRawPointData     ;
    protected int                      __m_nDataCount               ;
    protected int                      __m_nSOState = 16            ;
    protected boolean                  __m_bIsThreadAlive = false   ;
    protected boolean                  __m_bGotSignature = false    ;
    protected byte[][]                 __m_FormDatabyteArrays;

    protected Vector __m_VectorOfEventsQueue = new Vector();

    static Class baseSignatureCaptureServiceClass;

    /**
     * The Class is looked up once through classForName and cached in the static field, so a
     * missing class ends in NoClassDefFoundError while the class initialises.
     */
    private static Logger s_Logger = Logger.getLogger(baseSignatureCaptureServiceClass == null ? (baseSignatureCaptureServiceClass = BaseSignatureCaptureService.classForName("com.alnolix.jpos.services.BaseSignatureCaptureService")) : baseSignatureCaptureServiceClass);

    /**
     *  Creates the service.
     *  Sets the state to JPOS_S_CLOSED
     *  Sets thread alive flag to false
     *
     *@param  name             String the Jpos device name
     *@param  entry            JposEntry Hold all parameters from config file
     *@exception  JposException  If the base service cannot be created
     */
    public BaseSignatureCaptureService(String name, JposEntry entry) throws JposException {   // Constructor
        super(name, entry);
        
        setState(JposConst.JPOS_S_CLOSED);
        __m_bIsThreadAlive = false;
        
        return;
    }


    /**
     * Opens the device and sets the device properties for the connected
     * terminal model.
     *@param  logicalName         String Jpos Device Name
     *@param  eventCallbacks      Jpos event callbacks to be used in services
     *@exception  JposException   If the device cannot be opened
     */
    public synchronized void open(final String logicalName, final EventCallbacks eventCallbacks) throws JposException {
        super.open(logicalName, eventCallbacks);
        // Only the listed terminal models set these properties. Any other model leaves them at
        // whatever values they already held. Only model 1000 turns on __m_bCapRealTimeData; the
        // others leave it unchanged.
        switch (__m_nTerminalModel) {
            case 3070:
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "8x16";
                __m_nDeviceColumns = 16;
                __m_nDeviceRows = 4;
                __m_sDeviceServiceDescription = "Ingenico 3070 SignatureCapture JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 3070";
                __m_sPhysicalDeviceDescription = "Ingenico 3070 SignatureCapture";
                break;
            case 6510:
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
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
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "10x30";
                __m_nDeviceColumns = 30;
                __m_nDeviceRows = 10;
                break;
            case 6580:
                __m_sDeviceServiceDescription = "Ingenico 6580 SignatureCapture JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6580";
                __m_sPhysicalDeviceDescription = "Ingenico 6580 SignatureCapture";
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "15x40";
                __m_nDeviceColumns = 40;
                __m_nDeviceRows = 15;
                break;
            case 6770:
                __m_sDeviceServiceDescription = "Ingenico 6770 SignatureCapture JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6770";
                __m_sPhysicalDeviceDescription = "Ingenico 6780 SignatureCapture";
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "15x40";
                __m_nDeviceColumns = 40;
                __m_nDeviceRows = 15;
                break;
            case 6780:
                __m_sDeviceServiceDescription = "Ingenico 6780 SignatureCapture JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico 6780";
                __m_sPhysicalDeviceDescription = "Ingenico 6780 SignatureCapture";
                __m_nMaximumX = 2048;
                __m_nMaximumY = 1536;
                __m_sScreenModeList = "15x40";
                __m_nDeviceColumns = 40;
                __m_nDeviceRows = 15;
                break;
            case 1000:
                __m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 SignatureCapture JPOS Service Driver";
                __m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
                __m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 SignatureCapture";
                __m_bCapRealTimeData = true;
                __m_nDeviceColumns = 40;
                __m_nDeviceRows = 30;
                __m_nMaximumX = 2317;
                __m_nMaximumY = 1738;
                __m_sScreenModeList = "15x40";
        }

        // The callbacks are stored only after super.open has returned, so a failed open keeps the
        // previous callbacks.
        this.__m_EventCallbacks = eventCallbacks;

        __m_bCapDisplay          = true;
        __m_bCapUserTerminated   = true;
        __m_RawDatabyteArray     = new byte[0] ;
        __m_PointArray           = new Point[0];

        __m_nSOState = 16;

        return;
    }

    /**
     * true resets every property to its just-opened default. false drops the thread references and
     * moves to JPOS_S_CLOSED. __m_bOpen is written last in both cases.
     */
    protected void setOpenedStatus(boolean status) throws JposException {
        if (status) {
            this.__m_bDeviceEnabled = false;
            this.__m_bFreezeEvents = false;
            this.__m_bDataEventEnabled = false;
            this.__m_bAutoDisable = false;
            this.__m_nState = JposConst.JPOS_S_IDLE;
            this.__m_nCapPowerReporting = JposConst.JPOS_PR_NONE;
            this.__m_nPowerNotify = JposConst.JPOS_PN_DISABLED;
            this.__m_nPowerState = JposConst.JPOS_PS_UNKNOWN;
            this.__m_bClaim = false;
            this.__m_sCheckHealthText = "";
        } else {
            this.__m_QueueThread = null;
            this.__m_IOThread = null;
            setState(JposConst.JPOS_S_CLOSED);
        }
        this.__m_bOpen = status;
    }


    /**
     * Disables and releases the device if needed, closes the MessageHandler
     * and marks the service as closed.
     *@exception  JposException  If the device is not open
     */
    public synchronized void close() throws JposException{

        // Disable and release run before the open check, because each of them checks the open
        // state itself.
        if (getDeviceEnabled())
            setDeviceEnabled(false);
        if (getClaimed())
            release();
        if (!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED,"Device not open");

        // Close instance
        __m_MessageHandler.close();

        setOpenedStatus(false);

        s_Logger.debug("SignatureCapture closed");
    }

    /**
     * @see jpos.services.SignatureCaptureService13#claim(int)
     */
    public synchronized void claim(int timeout) throws JposException {
        if(!getOpen())
            throw new JposException(JposConst.JPOS_E_CLOSED,"Device not open");
        // The timeout is not used. The claim succeeds or fails at once.
        if (!getClaimed())
            setClaimedStatus(true);
        else
            throw new JposException(102,"Device already claimed");

        s_Logger.debug("SignatureCapture claimed");
        return;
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
     * @return  true
     */
    public boolean getCapDisplay() throws JposException {

        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        }

        return __m_bCapDisplay;
    }

    /**
     * @return  true
     */
    public boolean getCapUserTerminated() throws JposException {

        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        }

        return __m_bCapUserTerminated;
    }

    /**
     * Sets the health text for the requested check level.
     * Throws JavaposError code E_ILLEGAL for an unknown level.
     */
    public void checkHealth(int level) throws JposException {
        // Preconditions are checked in order (open, claimed, enabled), and each has its own error
        // code.
        if(!getOpen())
            throw new JposException(101,"Device is not opened");
        if(!getClaimed())
            throw new JposException(103, "Device is not claimed");
        if(!getDeviceEnabled())
            throw new JposException(105, "Device is not enabled");

        switch (level) {
            case JposConst.JPOS_CH_INTERNAL:
                //TODO check internal health
                vSetHealthText("Internal Health Check succeeded");
                break;
            case JposConst.JPOS_CH_EXTERNAL:
                //TODO check external health
                vSetHealthText("External Health Check succeeded");
                break;
            case JposConst.JPOS_CH_INTERACTIVE:
                //TODO check interactive health
                vSetHealthText("Interactive Health Check not implemented");
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid check value");
        }
    }

    /**
     * Creates a raw data byte array from a Vector of RawPointData objects
     *@return                    Raw Data Byte array
     *@exception  JposException  If the point data is invalid
     */
    protected byte[] baMakeRawDataArray( ) throws JposException {
        byte	byteArray[];
        int     i=0, j, total=0;
        byte	pointData[];
        int		byte_recds;

        // The first pass sizes the output exactly, so the copy loop never grows it. An empty
        // vector yields an empty array.
        for (i=0; i < __m_VectorOfRawPointData.size(); i++) {
            total += (((byte[])__m_VectorOfRawPointData.elementAt(i))[1] & 0xff)-6;
        }

        byteArray = new byte[total];
        j = 0;

        for (i=0; i < __m_VectorOfRawPointData.size(); i++) {
        	pointData = (byte[])__m_VectorOfRawPointData.elementAt (i);
            try{
                byte_recds = (pointData[1] & 0xff)-6;
                for( int k = 0; k < byte_recds; k++, j++) {
                    byteArray[j] = (byte)pointData[5+k];
                }
            }
            catch (Exception ex) {
                // A packet shorter than its length byte claims is reported as a JPOS_E_FAILURE.
                s_Logger.fatal("Could not make signature data",ex);
                throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid Point Data Read", ex);
            }
        }

        return( byteArray );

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
            int lc = 0;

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

        return;
    }
    
    /**
     * Removes and returns the oldest event from the queue.
     *@return  the event, or null if the queue is empty
     */
    protected Object dequeueEvent() throws JposException // la rimuove dalla coda
    {
        Object retEvent= null;

        // The last element is the oldest, because enqueueEvent inserts at index 0. The data count
        // drops when the removed event is a DataEvent, a String or a byte array.
        if (__m_VectorOfEventsQueue.size() > 0)
        {
            Object _tempObj = __m_VectorOfEventsQueue.elementAt( __m_VectorOfEventsQueue.size() - 1);
            __m_VectorOfEventsQueue.removeElementAt(__m_VectorOfEventsQueue.size() - 1);
        	if((_tempObj instanceof DataEvent) || (_tempObj instanceof String) || (_tempObj instanceof byte[]))
                setDataCount(-1);
            
            retEvent = _tempObj;
        }
        
        return retEvent;
    }
    
    /**
     * Takes an input event and adds it to an internal vector, depending on its
     * event type.
     * @param pEvent   An event
     * @param mode     int Mode of the event
     */
    protected void enqueueEvent(Object pEvent, int mode) 
    {
    	switch( mode )
    	{
            case 1:
                __m_VectorOfEventsQueue.insertElementAt( pEvent, 0 );
                setDataCount(1);
                break;
                
            case 2: // E' un data event
            {
                __m_VectorOfEventsQueue.insertElementAt( pEvent, 0 );
                setDataCount(1);
                break; //Adds event to beginning of vector
            }
            
            case 3:
            {
                // With data pending, the event goes to the tail, so dequeueEvent returns it before
                // any queued data. Otherwise it goes to the head, after everything already queued.
                // Either way the state becomes JPOS_S_ERROR.
                __m_VectorOfEventsQueue.insertElementAt( pEvent, (__m_nDataCount>0) ? __m_VectorOfEventsQueue.size() : 0 );
                setState( JposConst.JPOS_S_ERROR );
                break; //Adds event to end of vector while data is pending
            }
            
            // Unknown modes drop the event silently.
            default: 
                break;
    	}
    }
    
    /**
     * Clears the vector holding all incoming events and sets the data count
     * back to zero.
     */
    protected void vEmptyEventQueue() 
    {
    	// The queue and the count are cleared together so getDataCount never reports events that
    	// are no longer queued.
    	this.__m_VectorOfEventsQueue.setSize(0);
        this.__m_nDataCount = 0;
    }

    /**
     * Resets the amount of data contained in data event to 0.
     */
    protected void resetDataCount() {
        __m_nDataCount = 0;
    }

    /**
     * Increments the amount of data contained in the data event.
     *@param  additionalData  Amount to increment data count by
     */
    protected void setDataCount(int additionalData) {
        // The argument is added as given, so -1 decrements the count.
        __m_nDataCount += additionalData;
    }

    /**
     * @return                     Amount of data contained in data event as int
     * @exception  JposException   If device is not open.
     */
    public int getDataCount() throws JposException {

        if (getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
        }

        return __m_nDataCount;
    }
    
    /**
     * Scans from the oldest entry toward the newest and returns the first String found, or null
     * when the queue holds none.
     */
    private Object getLastDataEvent()
    {
       for( int i = __m_VectorOfEventsQueue.size()-1; i >= 0; i-- )
       {
           if( __m_VectorOfEventsQueue.elementAt( i ) instanceof String )
           {
               return __m_VectorOfEventsQueue.elementAt( i );
           }
       }
       
       return null;
    }

    /**
	   * Class.forName works the same as in Java2 but does not throw a
	   * ClassNotFoundException.
	   * 
	   * @param className The name of the class to load
	   * @return The loaded Class
	   */

	  static Class classForName(String className)
	  {
		  try
	    {
		  return Class.forName(className);
	    }
		  catch (ClassNotFoundException cnfe)
	    {
		  throw new NoClassDefFoundError(cnfe.getMessage());
	    }
	  }

}
