/*
 * JavaPOS signature capture service that drives a terminal form through a message handler and
 * turns the returned bytes into points. The caller opens, claims and enables the service, then
 * calls beginCapture and later endCapture. beginCapture downloads a form read from a configured
 * file. Enabling starts two threads that both execute run(): one hands queued events to the
 * callbacks, the other polls the terminal while the SO state is 4. In real-time mode that thread
 * polls for signature data, and otherwise it polls for button presses. Without real-time data,
 * endCapture reads the whole signature at once and decodes it with the decoder chosen in open.
 */
package com.alnolix.jpos.services.et1k;

import com.alnolix.form.ICForm;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BaseSignatureCaptureService;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.NCR5991Decoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.File;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.SignatureCaptureService17;

import org.apache.log4j.Logger;

public class SignatureCaptureService extends BaseSignatureCaptureService

    implements SignatureCaptureService17, Interface5992Const, Runnable
{


    /**
     * Parsed form definition, reused by every beginCapture; it also tells beginCapture whether the
     * form has buttons.
     */
    private ICForm icfForm;
    /**
     * Set by the caller thread in beginCapture and endCapture and read by the IO thread's polling
     * loop, hence volatile; clearing it stops real-time polling.
     */
    private volatile boolean gettingData;
    /**
     * Decoder for real-time packets, always a FourByteRawDecoder. The whole-signature read in
     * getSignatureData uses the configurable _m_SignatureDecoder instead.
     */
    private SignatureDataDecoder signatureDecoder;

    private static Logger logger = Logger.getLogger(SignatureCaptureService.class);

    public SignatureCaptureService(String logicalName, JposEntry jposEntry)
        throws JposException
    {
        super(logicalName, jposEntry);

        // Each service instance gets its own handler bound to this service and its configuration
        // entry; every terminal exchange below goes through it.
        __m_MessageHandler = new MessageHandler_Et1k(this, jposEntry);
        icfForm = new ICForm();
    }

    public String toString()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("\nHash code: ").append(hashCode());
        sbuf.append("\nDevice Service Description: ").
             append(__m_sDeviceServiceDescription);
        sbuf.append("\nDevice Service Version: ").
             append(__m_nDeviceServiceVersion);
        return sbuf.toString();
    }

    public synchronized void open(String logicalName, EventCallbacks eventCallbacks)
        throws JposException
    {
        super.open(logicalName, eventCallbacks);


        //use property value for sig conversion
        if (__m_JposEntry.hasPropertyWithName("sigDecoder")) {
            // The property value must be a fully qualified class name with a public no-argument
            // constructor, since the class is created by reflection.
            String sigDecoderClassName = (String) __m_JposEntry.getPropertyValue("sigDecoder");
            try {
                Class sigDecoderClass = Class.forName(sigDecoderClassName);
                _m_SignatureDecoder = (SignatureDataDecoder) sigDecoderClass.newInstance();
            } catch (ClassNotFoundException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Could not find Decoder class", e);
            } catch (IllegalAccessException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "IllegalAcces to Decoder", e);
            } catch (InstantiationException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Could not instantiate Decoder", e);
            }
        } else { // default to NCR5991
            _m_SignatureDecoder = new NCR5991Decoder();
        }

        // Buffers are reset on every open so data from an earlier session is not reported.
        _m_VectorOfRawPointData = new Vector<byte[]>();
        _m_RawDatabyteArray = new byte[0];
        _m_PointArray = new Point[0];
        signatureDecoder = new FourByteRawDecoder();



        setOpenedStatus(true);
        if(logger.isDebugEnabled())
            logger.debug(toString());
    }

    public Point[] getPointArray()
        throws JposException
    {
        if(!getClaimed())
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not claimed");
        } else
        {
            // Both branches return the latest decoded points. In real-time mode that is the last
            // polled packet, otherwise the full signature from endCapture; the array is empty
            // until data arrives.
            if(getRealTimeDataEnabled())
            {
                return _m_PointArray;
            } else
            {
                return _m_PointArray;
            }
        }
    }

    public byte[] getRawData()
        throws JposException
    {
        if(!getClaimed())
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not claimed");
        } else
        {
            return _m_RawDatabyteArray;
        }
    }

    public void clearInput()
        throws JposException
    {
        if(!getClaimed())
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not claimed");
        } else
        {
            // New empty arrays are assigned rather than emptied in place, so arrays handed out
            // earlier keep their contents.
            _m_PointArray = new Point[0];
            _m_RawDatabyteArray = new byte[0];
            _m_VectorOfRawPointData = new Vector<byte[]>();
            // Pending events are dropped too, so no data event from a previous capture reaches the
            // application after the reset.
            vEmptyEventQueue();
            logger.debug("SignatureCapture clearInput");
            return;
        }
    }

    public void beginCapture(String formName)
        throws JposException
    {
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is not enabled");
        }

        // clearInput throws if the device is not claimed, so an enabled but unclaimed device also
        // fails here.
        clearInput();

        byte abFormData[] = null;

        File fFormFile = null;

        try {
            StringBuffer sbuf = new StringBuffer();
            // The path is ConfigPath followed directly by the value of the property named by
            // formName, with no separator added, so ConfigPath must end with one.
            sbuf.append(__m_JposEntry.getPropertyValue("ConfigPath"));
            sbuf.append(__m_JposEntry.getPropertyValue(formName));
            fFormFile = new File(sbuf.toString());

            if(!fFormFile.exists())
                throw new JposException(JposConst.JPOS_E_FAILURE, "Form file does not exist");
        } catch (JposException jpe) {
            throw jpe;
        } catch(Exception ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load sig form", ex);
        }
        try {
            icfForm.vReadData(fFormFile);
            // The download data is a sequence of messages terminated by one whose first byte is
            // zero.
            __m_FormDatabyteArrays = icfForm.makeDownloadData();
        } catch(Exception ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, formName + " does not specify an actual file", ex);
        }
        try {
            int idx = 0;

            // Each message is sent with the length from its byte 1. Each reply is checked as
            // follows: byte 1 gives the reply length len, the CRC over the first len - 1 bytes
            // must equal byte len - 1, and status byte 3 must be zero, or the capture aborts.
            while(__m_FormDatabyteArrays[idx][0] != 0) {
                abFormData = __m_MessageHandler.sendMyMsg(__m_FormDatabyteArrays[idx], __m_FormDatabyteArrays[idx][1] & 255);
                idx++;
                int len = abFormData[1] & 255;
                byte crc = IngenicoUtility.calcCRC(abFormData, len - 1);
                if (crc != abFormData[len - 1]) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
                }
                // A zero status moves on to the next form message; any other status stops the
                // download with that status in the message.
                if (abFormData[3] == 0) {
                    continue;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "Start Form Failed " + (abFormData[3] & 255));

            }


            //let the IO thread poll when the form has buttons or real time data is enabled
            if(icfForm.bFormHasButtons() || getRealTimeDataEnabled())
                __m_nSOState = 4;
        } catch (JposException jpe) {
            throw jpe;
        } catch (Exception jpos) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Could not begin signature", jpos);
        }
        // Set only after the whole form has been accepted, so a failed download never starts
        // real-time polling.
        gettingData = true;
        // Reset so that endCapture performs its terminal exchange for this capture.
        __m_bGotSignature = false;
    }

    public void run(){
        Thread thread = Thread.currentThread();
        // Both threads loop here and are told apart by identity. Nulling or replacing the thread
        // fields in setDeviceEnabled makes the old thread leave the loop after its current pause.
        while (__m_bIsThreadAlive && (thread == __m_QueueThread || thread == __m_IOThread)) {
            if (thread == __m_QueueThread) {
                //  handling event queue on separate thread
                try {
                    // At most one event is delivered per pass, and only while data events are
                    // enabled and not frozen.
                    if (getDataEventEnabled() && !getFreezeEvents()) {
                        Object event = dequeueEvent();
                        if (event != null) {
                            // Data events are disabled before firing, so the application must
                            // re-enable them to receive the next queued event.
                            setDataEventEnabled(false);
                            if (event instanceof DataEvent) {
                                __m_EventCallbacks.fireDataEvent((DataEvent)event);
                            } else if (event instanceof byte[]) {
                                __m_nDirectIOCount++;
                                __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, ((byte[]) event).length, event));
                            } else {
                                // Any other queued object is assumed to be an ErrorEvent.
                                __m_EventCallbacks.fireErrorEvent((ErrorEvent)event);
                            }
                        }
                    }
                } catch (JposException err) {
                    // do nothing
                }
            } else if (thread == __m_IOThread) {
                //  handling IO on separate thread
                if (__m_nSOState == 4) {
                    logger.debug(_m_bRealTimeDataEnabled ? "RTD enabled" : "RTD Not enabled");
                    //only if there is signature and RTD is enabled
                    if(_m_bRealTimeDataEnabled)
                    {
                        logger.debug("RealTimeDataEnabled. Try getting sig data.");
                        try {
                            // The inner loop polls every 200 ms until endCapture clears
                            // gettingData or the thread is replaced. An error or interrupt ends
                            // this burst, and polling resumes after the 750 ms pause while the
                            // state is still 4.
                            while(gettingData && thread == __m_IOThread) {
                                logger.debug("m_bGettingData is true. Polling for sig data");
                                bWaitOnSignatureData();
                                Thread.sleep(200);
                            }
                        }  catch (JposException err) {
                            //do nothing
                        } catch (InterruptedException e) { }
                    } else {
                        //no signature data for thread to grab. poll button data
                        try {
                            logger.debug("polling for button dat");
                            // Each pass checks buttons once, so a press is noticed within about
                            // 750 ms plus the exchange time.
                            pollButtonData();
                        } catch (JposException err) {
                        }
                    }
                }
            }
            try {
                Thread.sleep(750);
            } catch (InterruptedException error) {
                //  do nothing
            }
        }
    }

    private boolean bWaitOnSignatureData()
        throws JposException
    {
        byte abMsg[] = null;
        byte abData[] = null;
        try {
            // Same reply check as in beginCapture: byte 1 gives the length, the last counted byte
            // is the CRC and byte 3 is the status.
            abMsg = __m_MessageHandler.sendMyMsg(I92_MSG_X88, I92_MSG_X88.length);
            int len = abMsg[1] & 255;
            byte crc = IngenicoUtility.calcCRC(abMsg, len - 1);
            if(crc != abMsg[len - 1])
                throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
        } catch(JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "wait on signature data failed", e);
        }

        switch (abMsg[3]) {

            case 0: abData = abMsg;
                    // The payload drops the four header bytes and the trailing byte. A 20-byte
                    // reply gives a 15-byte payload taken from indexes 4 to 18.
                    byte[] raw = new byte[abData.length - 5];
                    System.arraycopy(abData, 4, raw, 0, raw.length);
                    _m_PointArray = signatureDecoder.decodeBinarySignatureData(raw);

                    // Every successful poll replaces the point array and queues a data event, so
                    // the application sees a series of partial results.
                    enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1), 1);

                return true;

            // These statuses and any other nonzero status mean no data this time; the poll is
            // simply repeated.
            case -6:    // '\372'
            case -16:   // '\360'
                return false;

            default:
                return false;
        }

    }

    public boolean getCapRealTimeData()
        throws JposException
    {
        if(getState() == JposConst.JPOS_S_CLOSED)
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        } else
        {
            return _m_bCapRealTimeData;
        }
    }

    public boolean getRealTimeDataEnabled()
        throws JposException
    {
        if(getState() == JposConst.JPOS_S_CLOSED)
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        } else
        {
            return _m_bRealTimeDataEnabled;
        }
    }

    public void setRealTimeDataEnabled(boolean flag)
        throws JposException
    {
        if(getState() == JposConst.JPOS_S_CLOSED)
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not open");
        } else
        {
            // Changing the flag is allowed only when the capability is set; otherwise it throws
            // JPOS_E_ILLEGAL.
            logger.debug(getCapRealTimeData() ? "CapRealTimeDataEnabled is true" : "CapRealTimeDataEnabled is false");
            if(getCapRealTimeData())
            {
                _m_bRealTimeDataEnabled = flag;
                logger.debug(_m_bRealTimeDataEnabled ? "RTD enabled set to true" : "RTD enabled is set to false");
            } else
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device not capable of Real Time Signature");
            }
            return;
        }
    }

    private void getSignatureData()
        throws JposException
    {
        byte abData[] = null;
        try {
            // The first reply may be the start of a multi-part transfer. Status -128 means more
            // follows, so the loop keeps sending the continuation request and storing each checked
            // reply.
            abData = __m_MessageHandler.sendMyMsg(I92_MSG_X02, I92_MSG_X02.length);

            int len = abData[1] & 255;
            byte crc = IngenicoUtility.calcCRC(abData, len - 1);
            if(crc != abData[len - 1]) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
            }
            // With these statuses the method returns without touching _m_PointArray, which still
            // holds the empty array set by clearInput in beginCapture.
            if(abData[3] == -6 || abData[3] == -16)
                return;
            // Each reply is stored whole, headers included; baMakeRawDataArray builds the single
            // raw buffer from this vector.
            _m_VectorOfRawPointData.addElement(abData);
            for(; abData[3] == -128; _m_VectorOfRawPointData.addElement(abData)) {
                abData = __m_MessageHandler.sendMyMsg(I92_MSG_X05, I92_MSG_X05.length);
                len = abData[1] & 255;
                crc = IngenicoUtility.calcCRC(abData, len - 1);
                if(crc != abData[len - 1])
                    throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
            }
            // The sequence must end with status 0. Any other final status discards the transfer
            // with an exception, and the raw data and points stay as they were.
            if(abData[3] == 0) {
                _m_RawDatabyteArray = baMakeRawDataArray();
                // The configured decoder, set in open, decodes the assembled raw buffer into the
                // points returned by getPointArray.
                Point apoint[] = _m_SignatureDecoder.decodeBinarySignatureData(_m_RawDatabyteArray);
                _m_PointArray = apoint;
                return;
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Error retrieving script/signature data");
            }
        } catch (JposException jpe) {
            throw jpe;
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get et1k sig data", e);
        }
    }

    public void endCapture()
        throws JposException
    {
        // When a button press has already ended the capture, __m_bGotSignature is true and this
        // method does nothing.
        if(!__m_bGotSignature)
        {
            // Leaving state 4 stops the IO thread from starting new polls, and clearing
            // gettingData ends a real-time polling loop already running.
            __m_nSOState = 16;
            super.setState(JposConst.JPOS_S_IDLE);
            gettingData = false;
            try {
                // The short pause gives a real-time polling loop time to notice the cleared flag
                // before this thread starts its own exchange.
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Could not end capture", ie);
            }

            if(!getRealTimeDataEnabled())
                getSignatureData();
            else {
                try {
                    byte abData[] = null;
                    // In real-time mode the points have already been gathered by polling, so only
                    // the end message is sent and its reply checked.
                    abData = __m_MessageHandler.sendMyMsg(I92_MSG_X31, I92_MSG_X31.length);
                    int len = abData[1] & 255;
                    byte crc = IngenicoUtility.calcCRC(abData, len - 1);
                    if(crc != abData[len - 1])
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
                } catch (Exception ex) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "Could not end capture", ex);
                }
                // In real-time mode the points came from polling during the capture. They are
                // cleared here once the capture ends, unless a queued data event is still to
                // deliver them.
                if (__m_nDataCount == 0)
                    _m_PointArray = new Point[0];
            }
        }
    }

    public synchronized void setDeviceEnabled(boolean deviceEnabled)
        throws JposException
    {
        //  service needs to be open
        if (!this.getOpen()) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
        }
        //  must be claimed
        else if (!this.getClaimed()) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
        }

        if (deviceEnabled) {
            //  start the threads
            if (!__m_bIsThreadAlive) {
                super.setState(JposConst.JPOS_S_BUSY);
                __m_bIsThreadAlive = true;
                __m_QueueThread = new Thread(this, "SigCapQueue");
                __m_QueueThread.start();
                __m_IOThread = new Thread(this, "SigCapEvents");
                __m_IOThread.start();
            }
        } else {
            //  stop threads
            __m_bIsThreadAlive = false;
            // Clearing these makes any running thread exit run() after its current pause, even if
            // the device is enabled again meanwhile.
            __m_IOThread = null;
            __m_QueueThread = null;
            super.setState(JposConst.JPOS_S_IDLE);
            // Disabling also clears the terminal screen, and any capture in progress is abandoned.
            __m_MessageHandler.clearTerminalScreen();

        }

        // Both enable and disable reset the SO state, so the IO thread stays idle until
        // beginCapture sets it to 4.
        __m_nSOState = 16;
        setDeviceEnabledStatus(deviceEnabled);
    }

    // Check for button data. If any found, end the capture and enqueue a data event with the button id.
    private boolean pollButtonData()
        throws JposException
    {

        byte abMsg[] = null;

        try {

            // Same reply check as the other exchanges: byte 1 gives the length and the CRC is the
            // last counted byte.
            abMsg = __m_MessageHandler.sendMyMsg(I92_MSG_X12, I92_MSG_X12.length);

            int len = abMsg[1] & 255;

            //  verify the received message
            byte received_crc = abMsg[len - 1];
            byte crc = IngenicoUtility.calcCRC(abMsg, len - 1);
            if (received_crc != crc) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "CRC check failed");
            }

            // These statuses mean no button data is ready yet, and polling continues.
            if (abMsg[3] == -6 || abMsg[3] == -16) {
                return false;
            } else if (abMsg[3] == 0) {

                // The reply holds pairs starting at index 4: an id followed by a flag. With len 9
                // the flags at 5 and 7 are checked, and a nonzero flag at 7 reports id abMsg[6].
                // Only the first flagged pair is used.
                for (int i = 5; i < len; i += 2) {

                    if (abMsg[i] != 0) {
                        super.setState(JposConst.JPOS_S_IDLE);
                        __m_nSOState = 16;
                        try {
                            // The capture is ended before the event is queued, so endCapture runs
                            // while __m_bGotSignature is still false and performs its full read or
                            // end exchange.
                            endCapture();
                        } catch (JposException ecx) {
                            // If ending fails, an input error event is queued instead of the
                            // button data, and no data event is sent.
                            enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), ecx.getErrorCode(), ecx.getErrorCodeExtended(), JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), 1);
                            return false;
                        }
                        // Marks the capture as finished so a later endCapture call from the
                        // application does nothing.
                        __m_bGotSignature = true;
                        // The data event's status is the button id byte, not a signature flag.
                        enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), abMsg[i - 1]), 1);
                        return true;
                    }
                 }
                return false;
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Retrieve Button Data Failed " + (abMsg[3] & 255));
            }
        } catch(JposException jpe) {
            throw jpe;
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Could not get button data", e);
        }
    }
}
