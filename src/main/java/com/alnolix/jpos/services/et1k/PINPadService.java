package com.alnolix.jpos.services.et1k;

import com.alnolix.api.jpos.services.IngenicoPINPadService113;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Et1k;
import com.alnolix.jpos.services.BasePINPadService;
import com.alnolix.util.IngenicoUtility;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.PINPadService17;

import org.apache.log4j.Logger;

/**
 * Implementation of the PINPadService for IngenicoPOS ET1000
 */
public class PINPadService extends BasePINPadService implements PINPadService17, IngenicoPINPadService113, Interface5992Const, Runnable {

    private static Logger s_Logger = Logger.getLogger(PINPadService.class);

    // constructor
    public PINPadService(String s, JposEntry entry)
            throws JposException {
        super(s, entry);
        __m_MessageHandler = new MessageHandler_Et1k(this, entry);
    } // end constructor

    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("\nHash code: ").append(hashCode());
        sb.append("\nDevice Service Description: ").append(
                __m_sDeviceServiceDescription);
        sb.append("\nDevice Service Version: ").append(
                __m_nDeviceServiceVersion);
        
        return sb.toString();
    } // end toString

    /**
     * Specified by: open in interface DeviceService *
     * 
     * Opens the connection between the JavaPOS object and the physical device.
     * This methods acts on the assumption that the JPOS parser has performed the
     * following:
     * 
     * <ul>
     *      <li>loaded the properties for the control</li>
     *      <li>validated the properties</li>
     *      <li>obtained a matching entry to the property set passed to the
     *          control
     *      </li>
     *      <li>
     *          instantiated a respective device service object of the same
     *          type
     *      </li>
     * </ul>
     * 
     * @param s the device service name to be mapped to the the opening device
     *        service
     * @param eventcallbacks
     *            represents the events that the device service needs to fire
     * @exception jpos.JposException
     *                will be thrown if there were any errors encountered within
     *                the device service
     */
    public synchronized void open(String s, EventCallbacks eventcallbacks)
            throws JposException {
        super.open(s, eventcallbacks);
        
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(__m_sDeviceServiceDescription);
        } // endif
        
        // The service is marked opened only after super.open succeeds.
        setOpenedStatus(true);
        
        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(toString());
        } // endif
    } // end of method open

    /** ************************************************************************ */
    public synchronized void setDeviceEnabled(boolean flag)
            throws JposException {
        if (!getOpen()) {
        	s_Logger.fatal("Device not open");
            throw new JposException(101, "Device not Open");
        }
        if (!getClaimed()) {
        	s_Logger.fatal("Device not claimed");
            throw new JposException(103, "Device not Claimed");
        }
        
        // make sure device isn't already enabled
        if (getDeviceEnabled() && flag) {
            // Enabling twice is a no-op. Disabling, or enabling from disabled, resets PIN entry
            // and returns the state machine to idle.
            s_Logger.debug("PINPad already enabled");
        } else {
            // PIN entry not enabled
            __m_bPINEntryEnabled = false;

            // idle state of the state machine
            // (4 - waiting for PIN, 5 - waiting for amount confirmation)
            __m_nSOState = 16;

            // enable the Pin Pad
            setDeviceEnabledStatus(flag);
        } // end if / else
    } // end setDeviceEnabled

    /**
     * Called by the application to identify the type of EFT transaction that is
     * being performed by the <code>PINPad</code>.
     * <p>
     * This method should be called by the application before the first call to
     * <code>verifyAmount</code> or <code>enablePINEntry</code>. It is left to
     * the application to ensure that there is only one host in use for the
     * transaction. This is achieved by not setting the host more than once
     * during a transaction or by using <code>beginEFTTransaction</code> and
     * <code>endEFTTransaction</code> to wrap each authorization or collection
     * of calls.
     * <p>
     * The transaction host selects the working key: 0 to 9 for "M/S",
     * 0 to 4 for "DUKPT".
     * 
     * @param verificationType The type of verification that should be used.
     * @param transactionHost An application-defined value that identifies the
     *        transaction host.
     * @throws JposException
     * 
     * @see PINPadService17#endEFTTransaction
     * @see PINPadService17#getEFTTransactionHost
     * @see PINPadService17#enablePINEntry
     * 
     */
    public void beginEFTTransaction(String verificationType, int transactionHost)
        throws JposException
    {

        if (!getDeviceEnabled())
            throw new JposException(
                JPOS_E_FAILURE,
                "Device is not enabled");

        if (__m_bPINEntryEnabled)
            throw new JposException(
                    JPOS_E_FAILURE,
                    "Device is busy");
        
        // Input is cleared before any validation, so it is cleared even when the call is then
        // rejected.
        clearInput();
        
        // The account number must be 1 to 24 characters; an empty one is rejected.
        if (__m_sAccountNumber.length() < 1 || __m_sAccountNumber.length() > 24)
        {
            throw new JposException(
                JPOS_E_ILLEGAL, 
                "Account Number invalid");
        }
        
        if (verificationType.equals("M/S"))
        {
            // M/S allows working keys 0 to 9, and DUKPT allows 0 to 4.
            if (transactionHost < 0 ||
                transactionHost > 9)
            {
                throw new JposException(
                    JPOS_E_ILLEGAL, 
                    "Invalid Transaction Host");
            
            }
            
            __m_nCurrentKey = transactionHost;
            
        }
        else if (verificationType.equals("DUKPT"))
        {
            if (transactionHost < 0 ||
                transactionHost > 4)
            {
                throw new JposException(
                    JPOS_E_ILLEGAL, 
                    "Invalid Transaction Host");
            
            } 
            
            __m_nCurrentKey = transactionHost;

        }
        else
        {
            throw new JposException (
                JPOS_E_ILLEGAL, 
                "Invalid PIN Pad Management system");
        }
        
        // without MACing, make sure both parts of the M/S working key are loaded
        if (verificationType.equals("M/S") &
        		!__s_bMacEnabled)
        {
        	// This key status request is command 56 plus the key index, sent with message class
        	// 97.
        	byte[] data = new byte[2];
        	byte[] md;
        	data[0] = 56; // key status request
        	data[1] = (byte) __m_nCurrentKey;
        	md = __m_MessageHandler.sendRcvMsg(
        			(byte) 97, data, 2);
        	int l = md[1] & 0xff;
        	if(IngenicoUtility.calcCRC(md, l-1)!=md[l-1])
        	{
        		throw new JposException(JPOS_E_FAILURE, "Invalid CRC");	
        	}
        	// The reply must be at least 8 bytes long so that md[5], md[6] and the CRC exist.
        	if(l < 8)
        		throw new JposException(JPOS_E_FAILURE, "Failed to retrieve key status");
        	
        	// The device must echo the key index at md[5], and md[6] must be 51; anything else
        	// means a key part is missing.
        	if((md[5] != data[1]) ||
        			(md[6] != 51)	)
        		throw new JposException(JPOS_E_FAILURE, "One or both key parts not loaded");
        	
        }
        
        // These are set only after every check passes, so a rejected call leaves the previous
        // transaction state untouched.
        __m_bBeginEFTTransaction = true;
        __m_sEncryptionType = verificationType;
        __m_nCurrentKey = transactionHost;

    }

    /**
     * Enables the <code>PINPad</code> for PIN entry by the customer using the
     * default PIN screen. The account number must have been previously set
     * using the <code>accountNumber</code> property and a transaction must
     * have been started with <code>beginEFTTransaction</code>.
     * <p>
     * The following properties should be read immediately after the data event
     * occurs:
     * <ul>
     * <li><code>deviceEncryptedPIN</code></li>
     * <li><code>additionalSecurityInformation</code>
     * </ul>
     * <br>
     * The data event is generated after the PIN entry is completed, this can
     * be due to a cancel, a timeout, or an actual PIN entry.
     * <br>
     * The <code>deviceEncryptedPIN</code> is set to "" and the data event
     * status is 2 if the PIN entry was cancelled or timed out.
     * <br>
     * The data event status is 1 if a PIN was correctly entered.
     * <br>
     * An error during PIN entry is reported through an error event.
     * 
     * @throws JposException JPOS_E_FAILURE if PIN entry is already enabled, 
     * 						 or an error occured during PIN Pad enabling.
     *                       JPOS_E_DISABLED if the device is not enabled.
     * 
     * @see PINPadService17#getDeviceEncryptedPIN
     * @see PINPadService17#getAdditionalSecurityInformation
     */
    public void enablePINEntry() throws JposException {
		if (!getDeviceEnabled()) {
			s_Logger.fatal("Device not enabled");
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		if (__m_bPINEntryEnabled) {
			s_Logger.fatal("PIN entry is enabled.");
			throw new JposException(JPOS_E_FAILURE, "PIN Entry Enabled");
		}
        try {
            s_Logger.debug("Enabling PIN using default PIN screen");
            // Screen 1 is the default PIN screen. The checks above are repeated only so that they
            // are logged here first.
            enablePINEntry(1);
        }
        catch (JposException e) {
            s_Logger.fatal(
                "JposException: Could not enable PIN entry using default PIN screen", e);
            throw e;
        }
        catch (Exception e) {
            // Any non-JPOS failure is wrapped as JPOS_E_FAILURE, while a JposException is rethrown
            // unchanged.
            s_Logger.fatal(
                "Exception. Could not enable PIN entry using default PIN screen.", e);
            throw new JposException(
                JPOS_E_FAILURE,
                "Could not enable PIN entry", 
                e);
        }
    } // end enablePINEntry

    /**
     * Enables the <code>PINPad</code> for PIN entry by the customer. The
     * account number must have been previously set using the
     * <code>accountNumber</code> property and a transaction must have been
     * started with <code>beginEFTTransaction</code>.
     * <p>
     * The following properties should be read immediately after the data event
     * occurs:
     * <ul>
     * <li><code>deviceEncryptedPIN</code></li>
     * <li><code>additionalSecurityInformation</code>
     * </ul>
     * If <code>deviceEncryptedPIN</code> is "" and the data event status is
     * 2, the PIN entry was cancelled or timed out.
     * 
     * @param screenID
     *        <code>int</code> specifying the screen used for PIN entry
     *        (0 to 127). <i>screenID = 2</i> selects the No-CVV window.
     * 
     * @throws JposException JPOS_E_FAILURE if PIN entry is already enabled, 
     * 						 or an error occured during PIN Pad enabling.
     *                       JPOS_E_DISABLED if the device is not enabled
     *                       or no transaction was started.
     * 
     * @see PINPadService17#getDeviceEncryptedPIN
     * @see PINPadService17#getAdditionalSecurityInformation
     */
    public void enablePINEntry(int screenID) throws JposException {

        // check to see if PINPad enabled
        if (!getDeviceEnabled())
        {
        	s_Logger.fatal("Device not enabled");
            throw new JposException(JPOS_E_DISABLED, "Device not enabled");
        } 
        // check for pin entry enabled
        if(__m_bPINEntryEnabled)
        {
        	s_Logger.fatal("PIN entry is enabled.");
        	throw new JposException(JPOS_E_FAILURE, "PIN Entry Enabled");
        }

        // create our msg queue thread
        try {
            // The threads start once per transaction, before the key and screen checks, so a
            // rejected call still leaves them running.
            if (!__m_bThreadAlive) 
            {
                __m_bThreadAlive = true;
                __m_QueueThread = new Thread(this, "PINPadQueue");
                __m_QueueThread.start();
                s_Logger.debug("Start Queue Thread");

                __m_IOThread = new Thread(this, "PINPadEvents");
                __m_IOThread.start();
                s_Logger.debug("Started IO Thread");
            } // end if
        } // end try
        catch (Exception e) 
        {
        	s_Logger.fatal("Exception at enabledPINEntry", e);
            throw new JposException(JPOS_E_FAILURE, "Could not enable/disable device", e);
        }

        byte [] data = new byte[64];
        int l = 0, i = 0, i2 = 0;
        byte [] abytes;
        int key = screenID;

        // -1 means no transaction is active. It is set by endEFTTransaction and after a successful
        // PIN.
        if (__m_nCurrentKey == -1)
        {
            throw new JposException(JPOS_E_DISABLED, "Transaction not started");
        }
        // verify the screen
        if (key < 0 || key > 127)
        {
        	throw new JposException(100, "Not a valid PIN Screen");
    	}

        if(__m_sEncryptionType.equals("DUKPT"))
        {
            // DUKPT keeps only the rightmost 18 account digits, so a 20-digit number loses its
            // first two. The field itself is shortened, not a copy.
            if(__m_sAccountNumber.length() > 18)
                __m_sAccountNumber = __m_sAccountNumber.substring(__m_sAccountNumber.length() - 18);

            // Screen 2 (no CVV) changes only this first byte: 16 instead of 112 for DUKPT, or 32
            // for M/S.
            if(key == 2)	
	            data[l++] = 16;
	        else
	            data[l++] = 112;

            // account number packed as BCD
            abytes = __m_sAccountNumber.getBytes();
            // This packs the account as BCD. An even index writes a high nibble and keeps l on
            // that byte; an odd index ORs in the low nibble and advances. "1234" becomes 0x12
            // 0x34, while "123" becomes 0x12 plus a half-filled 0x30 at l.
            for(i = 0; i < __m_sAccountNumber.length(); i++)
                if((i % 2) == 0)
                    data[l] = (byte)((byte)(abytes[i] - 48) << 4);
                else
                    data[l++] |= (byte)((byte)(abytes[i] - 48) & (byte)0xF);
    
            // amount packed as BCD behind the transaction type nibble(s)
            abytes = Long.toString(__m_lAmount / 100L).getBytes();
            // The amount goes out with its last two digits dropped; for example 12345 is sent as
            // "123". In the even-length branch the account digits fill whole bytes, so the F
            // filler and the transaction type nibble share a fresh byte: 0xFD for type 1, 0xFC
            // otherwise. The amount digits then start on a byte boundary.
            if((__m_sAccountNumber.length() % 2) == 0)
            {
                if (__m_nTransactionType == 1)
                    data[l++] = (byte) 0xFD;
                else
                    data[l++] = (byte) 0xFC;
    
                for(i2 = 0; i2 < abytes.length; i2++)
                    if((i2 % 2) == 0)
                        data[l] = (byte)((byte)(abytes[i2] - 48) << 4);
                    else
                        data[l++] |= (byte)((byte)(abytes[i2] - 48) & (byte)0xF);
    
            }
            else
            {
                // With an odd account length the last byte holds only a high nibble. F fills its
                // low nibble, and the type nibble (D or C) opens the next byte, so amount digits
                // start in a low nibble. Both branches produce the same nibble stream: account
                // digits, F, type, amount.
                data[l++] |= 0xf;
                if (__m_nTransactionType == 1)
                    data[l] = (byte) 0xD0;
                else
                    data[l] = (byte) 0xC0;
    
                for(i2 = 0; i2 < abytes.length; i2++)
                    if((i2 % 2) != 0)
                        data[l] = (byte)((byte)(abytes[i2] - 48) << 4);
                    else
                        data[l++] |= (byte)((byte)(abytes[i2] - 48) & (byte)0xF);
    
            }
            // A 0xFF byte ends the packed data. When the digits end in a high nibble, F fills its
            // low nibble first; the increment below leaves l just past the 0xFF.
            if(((__m_sAccountNumber.length() + abytes.length) % 2) != 0)
                data[l++] |= 0xf;
            data[l] = (byte)-1;
            l++;
	    } 
        else if (__m_sEncryptionType.equals("M/S"))
        {
            if(key == 2)
	            data[l++] = 16;
	        else
	        	data[l++] = 32;
	
	        // The M/S order is screen byte, working key index, MAC flag (15 with MACing, 0xFF
	        // without), then the account bytes.
	        data[l++] = (byte)__m_nCurrentKey;

	        if(__s_bMacEnabled)
	        	data[l++] = 15;
	        else
	        	data[l++] = (byte) 0xFF;

	        abytes = IngenicoUtility.getAccntNumBytes(__m_sAccountNumber);
	        for(i = 0; i < abytes.length; i++)
	            data[l++] = abytes[i];

        }//endif

        abytes = IngenicoUtility.getCp850Bytes(__m_sPINPrompt); 
        for(i = 0; i < abytes.length; i++)
            data[l++] = abytes[i];

        // With MACing the prompt is followed by 0xFF, its 8-byte MAC, the format specifier, 0xFF,
        // that specifier's 8-byte MAC, and the screen ID.
        if(__s_bMacEnabled)
        {	
        	data[l++] = (byte) 0xFF;
        	abytes = __m_sPINPromptMAC.getBytes();
        	// Exactly the first 8 bytes of each MAC string are sent, so both strings must yield at
        	// least 8 bytes.
        	for(i = 0; i<8; i++)
            data[l++] = abytes[i];
        	abytes = null;
        
	        abytes = __m_sFormatSpecifier.getBytes();
	        for(i = 0; i < abytes.length; i++)
	        	data[l++] = abytes[i];
	        abytes = null; 
	        
	        data[l++] = (byte) 0xFF;
	        abytes = __m_sFormatSpecifierMac.getBytes();
	        for(i = 0; i<8; i++)
	        	data[l++] = abytes[i];
	        
	        abytes = null;
	        data[l++] = (byte)key;
        }
        // send the PIN entry request
        try 
        {
            
            if(__m_sEncryptionType.equals("DUKPT"))
            {
                // DUKPT puts the key index last and uses message class 98. M/S already carries the
                // key near the start and uses 97.
                data[l++] = ((byte)__m_nCurrentKey);
                abytes = __m_MessageHandler.sendRcvMsg(
                    (byte) 98,
                    data,
                    l);
            }
            else
            {
                abytes = __m_MessageHandler.sendRcvMsg(
                        (byte) 97,
                        data,
                        l);
            }//endif
            
            s_Logger.debug(IngenicoUtility.getMsgBytes(abytes, abytes.length));
            // In every reply byte 1 is the total length and the last byte is a CRC over everything
            // before it. Byte 3 is the result code, where 0 means success.
            int len = abytes[1] & 0xff;
            if(IngenicoUtility.calcCRC(abytes, len - 1) != abytes[len - 1])
                throw new JposException(JPOS_E_FAILURE, "Invalid CRC");

            if(abytes[3] != 0)//return value
                throw new JposException(JPOS_E_FAILURE, "Device Enable Failure");
            
            // Events and state change only after the device accepts, so a failed request leaves
            // PIN entry disabled.
            setDataEventEnabled(true);
    
            setState(JPOS_S_BUSY);
            // Setting the state to 4 makes the PINPadEvents thread start polling bWaitOnPIN.
            __m_nSOState = 4; // waiting for PIN
            __m_bPINEntryEnabled = true;

        }
        catch(Exception exception1) 
        {
            // Every failure, including a JposException from the CRC or result check, is rewrapped
            // with the same message.
            throw new JposException(
                JPOS_E_FAILURE, 
                "Could not enable PIN entry", 
                exception1);
        }//endtry

        return;

    } // end method enablePINEntry

    /** ************************************************************************ */
    public void run() {
        DirectIOEvent directioevent;
        Thread thread = Thread.currentThread();

        // Both threads run this loop and are told apart by identity. After endEFTTransaction nulls
        // or a new transaction replaces the thread fields, neither branch matches and the thread
        // leaves the loop.
        while (__m_bThreadAlive && (thread == __m_QueueThread || thread == __m_IOThread)) {
            // check who called us
            if (thread == __m_QueueThread) {
                // dequeue events
                try {
                    // At most one event is delivered per 750 ms pass, and only while data events
                    // are enabled and not frozen.
                    if (getDataEventEnabled() && !getFreezeEvents()) {
                        Object obj = dequeueEvent();
                        // Our queueEvent may return null which means the FIFO queue is empty
                        if (obj != null) {
                            // Data events are switched off before firing, so the application must
                            // re-enable them to receive the next queued event.
                            setDataEventEnabled(false);

                            // fire data event
                            if (obj instanceof DataEvent) {
                                __m_EventCallbacks.fireDataEvent(
                                    (DataEvent) obj);
                            }
                            else if (obj instanceof byte[]) {
                                // A queued byte array is delivered as a DirectIOEvent, numbered by
                                // a running count.
                                __m_nDirectIOCount++;
                                directioevent = new DirectIOEvent(
                                        __m_EventCallbacks.getEventSource(),
                                        __m_nDirectIOCount,
                                        ((byte[]) obj).length,
                                        obj);
                                __m_EventCallbacks.fireDirectIOEvent(directioevent);
                            } else // fire error event
                            {
                                // Anything queued that is neither a DataEvent nor a byte array is
                                // taken to be an ErrorEvent.
                                __m_EventCallbacks.fireErrorEvent(
                                    (ErrorEvent) obj);
                            } // end if
                        } // end if
                    } // end if
                } // end try
                catch (JposException je) {
                    // just continue
                } // continue on

            } else if (thread == __m_IOThread) {
                // get ENTER key or PIN Number
                try {
                    // __m_nSOState selects the poll: 4 polls for the PIN, 5 for amount
                    // confirmation, and any other value does nothing.
                    if (__m_nSOState == 4) {
                        // waiting for the PIN
                        bWaitOnPIN();
                    } else if (__m_nSOState == 5) {
                        // waiting for the amount confirmation
                        bWaitOnKeypadData();
                    }// endif
                } // end try
                catch (JposException e) {
                    // A failed poll leaves __m_nSOState unchanged, so the same poll repeats on the
                    // next pass. The locus is INPUT_DATA only when data is already counted.
                    enqueueEvent(
                            new ErrorEvent(__m_EventCallbacks.getEventSource(),
                            JPOS_E_FAILURE, 
                            0,
                            __m_nDataCount > 0 ? 
                                    JPOS_EL_INPUT_DATA : JPOS_EL_INPUT, 
                            JPOS_ER_CLEAR), 1);
                } // end catch
            } // end if (read data or event)

            // sleep so we don't hog the CPU
            try {
                // sleep 3/4 of a second
                Thread.sleep(750L);
            } // end try
            catch (InterruptedException ie) {
            } // end catch

        } // wend (thread alive)

    }

    /** ************************************************************************* */
    private boolean bWaitOnKeypadData() throws JposException {
        boolean result;
        // This is a complete fixed 4-byte poll frame; byte 1 is its length.
        byte bytes[] = { 0x05, 0x04, 0x16, 0x17 };
        byte len = (byte) 0x00;
        try {
            byte response[] = __m_MessageHandler.sendMyMsg(bytes, 4);
            if (response == null)
                throw new JposException(JPOS_E_FAILURE, "Could not verify amount");
            len = response[1];
            if (IngenicoUtility.calcCRC(response, (0xff & len) - 1) != response[(0xff & len) - 1])
                throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
            switch (response[3]) {
            case (byte) 0xF0: // no key yet
                result = false;
                break;

            case (byte) 0xED: // cancel key
                // Status 0xffffffff (-1) reports a rejected amount and status 0 an accepted one.
                enqueueEvent(new DataEvent(__m_EventCallbacks
                        .getEventSource(), 0xffffffff), 1);
                // __m_bAmountVerified is set before __m_bAmountVerification, because the latter
                // releases the wait loop in verifyAmount, which then reads the former.
                __m_bAmountVerified = false;
                __m_bAmountVerification = true;
                __m_nSOState = 16;
                result = true;
                break;

            // A zero status with a key other than Enter still returns true but leaves __m_nSOState
            // at 5, so polling goes on and verifyAmount keeps waiting.
            case 0x00:
                if (abyteIsEnter(response[4]))
                {
                    enqueueEvent(new DataEvent(__m_EventCallbacks
                            .getEventSource(), 0x00000000), 1);
                    __m_bAmountVerified = true;
                    __m_bAmountVerification = true;
                    __m_nSOState = 16;
                }
                // default to true
                result = true;

                break;

            default:
                throw new JposException(JPOS_E_FAILURE, "Verify Amount Failed");
            }

        } catch (Throwable throwable) {
            throw throwable;
        }
        return result;
    }

    // the ENTER key is reported as 'E' (0x45)
    private static boolean abyteIsEnter(byte key) {
        return key == 0x45;
    }

    /** ************************************************************************* */
    private boolean bWaitOnPIN() throws JposException {
        char hexAsciiTable[] = { 
                (char) 0x30, (char) 0x31, (char) 0x32, (char) 0x33,
                (char) 0x34, (char) 0x35, (char) 0x36, (char) 0x37, 
                (char) 0x38, (char) 0x39, (char) 0x41, (char) 0x42, 
                (char) 0x43, (char) 0x44, (char) 0x45, (char) 0x46 };

        // This is a complete fixed 5-byte poll frame for the PIN result; byte 1 is its length.
        byte[] bytes = { 0x05, 0x05, 0x63, (byte) 0x6A, 0x09 };
        
        byte len = (byte) 0x00;
        byte response[] = __m_MessageHandler.sendMyMsg(bytes, 5);
        if (response == null)
            throw new JposException(JPOS_E_FAILURE, "Could not get PIN");
            
        len = response[1];
        if (IngenicoUtility.calcCRC(response, (0xff & len) - 1) != response[(0xff & len) - 1])
            throw new JposException(JPOS_E_FAILURE, "CRC check failed");
        
        // no PIN entered yet, keep polling
        if (response[3] == (byte) 0xF0)
            return false;

        // 0x3B and 0xED both end entry with an empty PIN and status 2. Unlike a successful entry,
        // the current key is kept.
        if (response[3] == 0x3B || response[3] == (byte) 0xED)
        {
            // enqueue the message
            __m_sEncryptedPIN = "";
            __m_sAdditionalSecurityInformation = "";

            setState(JPOS_S_IDLE);
            __m_nSOState = 16;
            __m_bPINEntryEnabled = false;
            
            // PIN entry cancelled
            enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 
                    2), 1);

            return true;
            
        }
        else if (response[3] == 0x00)
        {
            byte pinBytes[] = new byte[10];
            char hexChars[] = new char[20];
            if (__m_sEncryptionType.equals("DUKPT")) 
            {
                // 113 marks a DUKPT PIN reply. Sixteen bytes is the shortest reply that still
                // carries a one-byte format specifier next to the 8-byte PIN.
                if (response[4] == 113 && 
                    (0xff & len) >= 16)
                {
                    int i = 0;
                    //Retrieve the DUKPT encrypted PIN and 
                    //the (optional) Format Specifier  in the returned message
                    //Pin(8) + Format Specifier(0~10) + CRC(1)
                    while (i < 8) //retrieve the Encrypted PIN
                    {
                        // The DUKPT reply ends with PIN(8) and CRC(1), so the PIN is read
                        // backwards from the length byte. For len = 16 the PIN is bytes 7 to 14
                        // and the CRC is byte 15.
                        pinBytes[i] = response[(0xff & len) - 9 + i];
                        i++;
                    }

                    //convert to ASCII
                    for (i = 0; i < 8; i++) 
                    {
                        // Each encrypted byte becomes two characters through hexAsciiTable, high
                        // nibble first, so 8 bytes give the 16-character deviceEncryptedPIN.
                        hexChars[i * 2] = hexAsciiTable[pinBytes[i] >> 4 & 0xf];
                        hexChars[i * 2 + 1] = hexAsciiTable[pinBytes[i] & 0xf];
                    }

                    __m_sEncryptedPIN = new String(hexChars, 0, 16);

                    java.util.Arrays.fill(pinBytes, (byte) 0);
                    i = 0;
                    // Bytes 0 to 5 are header and the PIN and CRC take 9 more, so the format
                    // specifier is the len - 15 bytes starting at index 6. For len = 16 that is
                    // one byte; pinBytes holds at most 10, which matches len = 25.
                    while (i < (0xff & len) - 15) //retrieve Form Specifier
                    {
                        pinBytes[i] = response[i + 6];
                        i++;
                    }

                    //convert to ASCII 
                    for (i = 0; i < 10; i++) 
                    {
                        // All 10 entries of pinBytes are converted, high nibble first, so
                        // additionalSecurityInformation is always 20 characters however many
                        // specifier bytes were copied.
                        hexChars[i * 2] = hexAsciiTable[pinBytes[i] >> 4 & 0xf];
                        hexChars[i * 2 + 1] = hexAsciiTable[pinBytes[i] & 0xf];
                    }

                    //set the m_sAdditionalSecurityInformation 
                    __m_sAdditionalSecurityInformation = new String(hexChars);
                } 
                else 
                {
                    throw new JposException(
                        JPOS_E_FAILURE,
                        "PIN error");
                }
                
            } 
            else if (__m_sEncryptionType.equals("M/S")) 
            {
                if (response[4] == 100) 
                {
                    //Retrieve the encrypted PIN from the returned message
                    for (int k = 0; k < 8; k++)
                    {
                        // An M/S reply carries the encrypted PIN at bytes 5 to 12, right after the
                        // 100 marker.
                        pinBytes[k] = response[k + 5];
                    }

                    //convert to ASCII
                    for (int j = 0; j < 8; j++) 
                    {
                        hexChars[j * 2] = hexAsciiTable[pinBytes[j] >> 4 & 0xf];
                        hexChars[j * 2 + 1] = hexAsciiTable[pinBytes[j] & 0xf];
                    }
                    __m_sEncryptedPIN = new String(hexChars, 0, 16);
    
                    // M/S gives no additional security information, so this is null rather than
                    // "".
                    __m_sAdditionalSecurityInformation = null;
    
                } 
                else 
                {
                    
                    throw new JposException(JPOS_E_FAILURE, "PIN error");
                }
            }
            //enqueue PIN entry OK
            setState(JPOS_S_IDLE);
            // The state is reset before the event is queued, so an application handling the event
            // can call enablePINEntry again at once.
            __m_nSOState = 16;
            __m_nCurrentKey = -1;
            __m_bPINEntryEnabled = false;
            enqueueEvent(new DataEvent(
                    __m_EventCallbacks.getEventSource(), 1), 1);

        }
        else // else response[ 3 ] = some other error
        {
            throw new JposException(JPOS_E_FAILURE, "PIN input error");
        } // endif
        return true;
    }

    /**
     * Verifies the transaction amount by the customer.
     * <p>
     * This method requests the device to verify the transaction amount. To
     * correctly request the verification of the amount, the
     * <code>amount</code> property should contain the correct amount to be
     * verified before this method is called. If the
     * <code>PPAD_MSG_AMOUNTOK</code> prompt is specified in the configuration,
     * it is displayed along with the amount. The amount is displayed on the
     * PIN Pad and the user is asked to confirm it. This method waits until
     * the user has either accepted or rejected the amount; a data event is
     * also generated with the result.
     * <p>
     * @param verificationType
     *        Integer value passed to the device as the verification type.
     *
     * @return boolean value of true if the amount was accepted
     * @throws JposException JPOS_E_DISABLED if the device is not enabled,
     *         JPOS_E_FAILURE if the prompt is too long or the device fails.
     * 
     * @see PINPadService17#getAdditionalSecurityInformation
     */
    public boolean verifyAmount(int verificationType) throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JPOS_E_DISABLED,
                    "Device is not enabled");
        } // end if

        int i = 0;
        byte[] prompt = new byte[0];
        boolean bPrompt = false;

        String sTemp = Long.toString(__m_lAmount);
        // send it to the device

        if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")) {
            prompt = ((String) __m_JposEntry
                    .getPropertyValue("PPAD_MSG_AMOUNTOK"))
                    .getBytes();
            // The prompt is limited to 20 bytes in the platform default encoding.
            if (prompt.length > 20) {
                throw new JposException(JPOS_E_FAILURE,
                        "Prompt text cannot be greater than twenty");
            }
            bPrompt = true;
        }
        // This is cleared before sending, so a failed request returns through an exception and
        // never reports a stale acceptance.
        __m_bAmountVerified = false;

        // The buffer holds the 4 header bytes, the prompt, 0xFF, the amount without its last two
        // digits, and the CRC, which totals 4 + prompt + amount length. With prompt "OK" and
        // amount 12345 it is 11 bytes: 05, 11, 1C, type, 'O', 'K', FF, '1', '2', '3', CRC.
        byte msgData [] = new byte[4+(bPrompt?prompt.length:0)+sTemp.length()];
        int locData = 0;
        msgData [locData++] = 0x05;//message class
        msgData [locData++] = (byte)msgData.length;
        msgData [locData++] = 0x1C;//verify amount command
        msgData [locData++] = (byte)verificationType;
        if (bPrompt)
        {
            for (i=0;i<prompt.length;i++)
            {
                msgData[locData++] = prompt[i];
            }            
        }
        msgData[locData++] = (byte) 0xFF;
        
        byte[] bytes = sTemp.getBytes();
        // The last two characters of the amount are never sent; 12345 goes out as "123".
        for (i=0;i<(bytes.length-2);i++)
        {
            msgData[locData++] = bytes[i];
        }
        
        msgData[msgData.length-1] = IngenicoUtility.calcCRC(msgData, msgData.length-1);
        bytes =__m_MessageHandler.sendMyMsg(msgData,msgData.length);
        int l = bytes[1] & 0xff;
        if(IngenicoUtility.calcCRC(bytes, l - 1) != bytes[l - 1])
            throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        else if(bytes [3] != 0x00)
            throw new JposException(JPOS_E_FAILURE, "Verify Amount Failed");
        else
        {
            //the verify Amount is accepted
            //Wait for the Enter Key or cancel key event
            if (!__m_bThreadAlive)
            {
                __m_bThreadAlive = true;
                __m_QueueThread = new Thread(this, "PINPadQueue");
                __m_QueueThread.start();
                __m_IOThread = new Thread(this, "PINPadEvents");
                __m_IOThread.start();
            }
            __m_nSOState = 5;//set the current status to wait for the amount confirm
            // This blocks the caller with no timeout until the PINPadEvents thread, started here
            // or in enablePINEntry, sees Enter or Cancel and sets the flag, or until release or
            // close leaves state 5.
            while (!__m_bAmountVerification && __m_nSOState == 5)
            {                    
                try {
                    Thread.sleep(20L);
                }
                catch (InterruptedException e) {
                }        
            }        
            // The flag is reset so the next call waits again. __m_bAmountVerified was cleared
            // earlier, so it reads false until a key is confirmed.
            __m_bAmountVerification = false;
        }
        
        // return our result
        return __m_bAmountVerified;
    }

    /**
     * Called by the application to relinquish access to the PIN Pad device.
     * <p>
     * This method should be called by the application after the last call to
     * <code>verifyAmount</code> or <code>enablePINEntry</code>.
     *
     * @param transactionStatusFlag
     *           Application-defined transaction status; not used by this
     *           service.
     * 
     * @see PINPadService17#beginEFTTransaction
     * @see PINPadService17#enablePINEntry
     * @see PINPadService17#getEFTTransactionHost
     * @see PINPadService17#getEFTTransactionStatus
     * @see PINPadService17#getEFTTransactionVerMethod
     */
    public void endEFTTransaction(int transactionStatusFlag) throws JposException {

        if (!getDeviceEnabled()) {
        	s_Logger.fatal("Device is not enabled");
            throw new JposException(JPOS_E_DISABLED,
                    "Device is not enabled");
        } // end if

        if (!__m_bBeginEFTTransaction) {
        	s_Logger.fatal("EFT Transaction never started");
            throw new JposException(
                JPOS_E_ILLEGAL, 
                "EFTTransaction never started");
        } // end if
        
        // shutdown threads
        try {
            // The threads are only signalled and not joined. Each exits after finishing its
            // current pass, which can take up to 750 ms.
            __m_bThreadAlive = false;

            __m_IOThread = null;
            __m_QueueThread = null;

        } // end try
        catch (Exception e) {
        	s_Logger.fatal("Exception at endEFTTransaction", e);
            throw new JposException(JPOS_E_FAILURE, "Could not enable/disable device", e);
        }

        // Leaving state 4 first stops the PIN poll before the cancel command reaches the device.
        __m_nSOState = 16;

        try {
            // disable PIN entry
            if (__m_bPINEntryEnabled) {
                // send it to the device
                byte[] request = new byte[1];

                byte[] response;
    
                if (__m_sEncryptionType.equals("DUKPT")) 
                {
                    // The cancel matches the entry type: 114 with class 98 for DUKPT, or 81 with
                    // class 97 for M/S.
                    request[0] = 114; // DUKPT cancel
                    response = __m_MessageHandler.sendRcvMsg(
                        (byte) 98,
                        request,
                        1);
                } 
                else 
                {
                    request[0] = 81; // M/S cancel
                    response =
                        __m_MessageHandler.sendRcvMsg((byte) 97, 
                            request, 
                            1);
                }
                
                int l = response[1] & 0xff;
                if(IngenicoUtility.calcCRC(response, l - 1) != response[l - 1])
                    throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
                if(response[3] != 0)//return value 0x00 is success
                    throw new JposException(JPOS_E_FAILURE, "Device Termination Failure");

            }// end if
        } // end try
        catch (Exception e) {
        	s_Logger.fatal("Could not end PIN transaction. Get last error.  Throw JposException", e);
            throw new JposException(JPOS_E_FAILURE, "Could not end PIN transaction",e);
        } // end catch()

        // reset transaction state
        __m_nCurrentKey = -1;
        // If the cancel fails, this reset is skipped, so the transaction stays begun and PIN entry
        // stays flagged as enabled.
        setState(JPOS_S_IDLE);
        __m_nSOState = 16;
        __m_bPINEntryEnabled = false;
        __m_bBeginEFTTransaction = false;

    } // end endEFTTransaction

    public void updateKey(int key, String stuff) throws JposException {
        // was begin EFT Transaction called
        if (!__m_bBeginEFTTransaction)
            throw new JposException(JPOS_E_ILLEGAL, 
                "Can not update key before beginEFTTransaction is called");

        // we need to add the key entry
        int len = stuff.length();
        int i = 0;
        byte []data = new byte[len + 4];

        if (!getDeviceEnabled())
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");        
        // is the service in use?
        if (getState() != JPOS_S_IDLE)
            throw new JposException(JPOS_E_FAILURE, "Device in use");        
        setState(JPOS_S_IDLE);
        // create the msg
        if (key < 0 ||
            key > 8)
        {
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Key Index");            
        }

        // check format of stuff
        if(len == 16 || len == 32)
        {
            // Only 16 or 32 hex characters are accepted, giving a single-length or double-length
            // key. Key index must be 0 to 8.
            for(i = 0; i < len; i++)
                if(IngenicoUtility.isHex(stuff.charAt(i)) == -1)
                    throw new JposException(JPOS_E_ILLEGAL, "Invalid Working Key");
                
        } 
        else
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Working Key Length");            
        i = 0;
        data[i++] = 48; // install key command
        data[i++] = (byte)key;
        data[i++] = 4; // plain DES key
        byte[] nibbles = new byte[len];
        for(int j = 0; j < len; j++) 
        {
            // Letters are shifted by 55 and masked to a nibble, so 'A'..'F' give 10..15. Lowercase
            // also works: 'a' is 97 - 55 = 42 = 0x2A, which masks to 0xA.
            if(Character.isDigit(stuff.charAt(j)))
                nibbles[j] = (byte)(stuff.charAt(j) - 48);
            else
                nibbles[j] = (byte)(stuff.charAt(j) - 55);
            nibbles[j] = (byte)(nibbles[j] & 0xf);
        }

        // Two hex characters form one key byte, high nibble first. A 16-character key gives 8
        // bytes, so the frame is 3 + 8 + 1 = 12 of the len + 4 bytes allocated.
        for(int k = 0; k < len; k += 2)
            data[i++] = (byte)((nibbles[k] << 4) + nibbles[k + 1]);

        data[i++] = 1; // PIN mode
        byte[] response;        

        response = __m_MessageHandler.sendRcvMsg(
            (byte) 97,
            data, i);

        len = response[1] & 0xff;
        if(IngenicoUtility.calcCRC(response, len - 1) != response[len - 1])
            throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        if(response[3] != 0)//acceptance Code
            throw new JposException(JPOS_E_FAILURE, "Device Key Failure");        
        return;

    }

    public String computeMAC(int keyID, int amountOff, String data)
            throws JposException {
    
    	// check to see if PINPad enabled
        if (!getDeviceEnabled())
        {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
            
        } // end if
        
        // check that MACing is enabled
        if(!__s_bMacEnabled)
        {
        	throw new JposException(JPOS_E_FAILURE, "MACing not enabled");
        }
        
        byte msg [] = data.getBytes();
        int  msgLength = msg.length;
    	int offset = 0;
        int off = 7;//total 7 bytes before data
    	byte blk = 0x00;
        
        StringBuffer sb = new StringBuffer("KID: ");
        sb.append(keyID).append("\nAmount Offset: ").append(amountOff);
        sb.append("\ndata: ").append(data);
    	
    	byte response[] = null;
    	int l = 0;
    	byte status;
    	try {
        	byte [] request = new byte[208];//8 + 200

        	request[0] = 0x05;//message class
        	request[2] = 0x1A;//Command is for MAC computing                	

        	request[4] = (byte) keyID;
        	
            // The amount offset is sent low byte first in bytes 5 and 6; for example 300 becomes
            // 0x2C, 0x01. Both branches store the same low byte.
            if(amountOff > 255) {
                request[5] = (byte)amountOff;
                request[6] = (byte)(amountOff >> 8);
            } else {
                request[5] = (byte)amountOff;
                request[6] = 0x00;
            }
            
            do
            {
                if(msgLength > offset)
                {
                    // send a block of data
                    int i = 0;//pointer to next data byte
                    // Each block carries its own sequence number in byte 3, counting from 0. The
                    // closing frame uses the next number after the last data block.
                    request[3] = blk++;//incrementing block field
                    l = msgLength - offset;//remaining bytes in the string
                    while(i < l) 
                    {
                        request[off+i] = msg[offset++];
                        // At most 200 data bytes go in one frame, which is why the buffer is 8 +
                        // 200.
                        if(++i < 200) continue;
                        	break;
                  	}//end while
                    // Byte 1 is the whole frame length including the trailing CRC. For a full
                    // first block that is 200 + 7 + 1 = 208, which still fits in an unsigned byte.
                    request[1] = (byte)(i + off + 1);
                    request[i + off] = IngenicoUtility.calcCRC(request, i + off);
                    
                    //Send message
                    response = __m_MessageHandler.sendMyMsg(request, i + off + 1);

                    l = response[1] & 0xff;
                    if(IngenicoUtility.calcCRC(response, l - 1) != response[l - 1])
                    {
                    	throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
                    }
                    //Check for error 
                    if(response[3] != (byte)0x00)
                    {
                        throw new JposException(JPOS_E_FAILURE, "Transaction MAC could not be processed");
                    }

                    // Later frames drop the key and offset fields, so data starts at index 4. The
                    // loop continues only while the last frame was at least 200 bytes long and
                    // data remains.
                    l = 0xff & request[1];
                    off = 4;
                }
            } while(l >= 200 && msgLength > offset);//up to 200 data bytes per block
            //tell the device that we have sent the entire data
            request[1] = 5;
            // The closing frame is 5 bytes: class, length 5, the command still in byte 2, the next
            // block number, and the CRC. Empty data skips the loop, so only this frame is sent,
            // with block 0.
            request[3] = blk;
            request[4] = IngenicoUtility.calcCRC(request, 4);
    
            //send it to the device
            response = __m_MessageHandler.sendMyMsg(request, 5);
            l = response[1] & 0xff;
            if(IngenicoUtility.calcCRC(response, l - 1) != response[l - 1])
                {
				    throw new JposException(JPOS_E_FAILURE, "In-valid CRC");
				}
            
            status = response[3];
            
            //Check for error
            if(status != (byte)0x00)
            {
				throw new JposException(JPOS_E_FAILURE, "Transaction MAC could not be processed");
			}
            
    	} catch (Exception e) {
    	    throw new JposException(JPOS_E_FAILURE, "Transaction MAC could not be processed", e);
    	} // end catch

        // The MAC is the 8 bytes from index 4 of the final reply, turned into a String with the
        // platform default charset.
        return new String(response, 4, 0x08);

    }//end of computeMAC

    public boolean verifyMAC(int keyID, String formSpec, String macData)
            throws JposException {
    	
    	// check to see if PINPad enabled
        if (!getDeviceEnabled())
        {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
            
        } // end if
        
        // check that MACing is enabled
        if(!__s_bMacEnabled)
        {
        	throw new JposException(JPOS_E_FAILURE, "Device is not enabled");
        }

        boolean found = false;        
        
        byte inb[] = macData.getBytes();
        int inbLength = inb.length;
        // The first frame has data starting at 14: class, length, command, block, 1, key ID, then
        // formSpec from index 6. formSpec therefore has bytes 6 to 13 before the data.
        int i0 = 0, off = 14;//total 14 bytes before data
        int l = 0;
        byte response[];
        byte request[];
        byte status;
        byte blk = 0x00;
        
        request = null;

        // send the data in blocks, then the closing block that returns the result
        try{
            // The buffer is 15 bytes of header and CRC plus the 200-byte data limit per block.
            request = new byte[215];
            request[0] = 0x05;//message class
            request[2] = 0x1B;//Command is for MAC verification for the data form           
            request[4] = 1;
            request[5] = (byte) keyID;//parameter = keyID            
            
            byte formBytes[] = formSpec.getBytes();
            for(int i1 = 0; i1 < formBytes.length; i1++)
                request[6 + i1] = formBytes[i1];
            do
            {
                if(inbLength > i0)
                {
                    // send a block of data
                    int i = 0;
                    request[3] = blk++;
                    
                    int i2 = inbLength - i0;
                    while(i < i2) 
                    {
                        request[off+i] = inb[i0++];
                        if(++i < 200)
                            continue;
                        break;
                    }
                    request[1] = (byte)(i + off + 1);
                    request[i+off] = IngenicoUtility.calcCRC(request, i+off);
                    
            		//send it to the device
                    response = __m_MessageHandler.sendMyMsg(request, i+off+1);
                    
                    i2 = response[1] & 0xff;
                   
                    //Check for valid CRC
                    if(IngenicoUtility.calcCRC(response, i2 - 1) != response[i2 - 1])
                    {
	                     throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
                    }

                    //Check for submit error
	                if (response[3] != (byte)0x00)
	                {
                        throw new JposException(JPOS_E_FAILURE, 
                            "ICK Form download failed (Block ");
	                }

                    // This follows the same block rule as computeMAC, with data at offset 4 after
                    // the first frame.
                    l = 0xff & request[1];
                    off = 0x04;
                }//end of if(inbLength > i0)
            } while(l >= 200 && inbLength > i0);                                    
            
            //tell the device that we have sent the entire form
            request[1] = 5;
            request[3] = blk;
            request[4] = IngenicoUtility.calcCRC(request, 4);
            
            // send it to the device
            response = __m_MessageHandler.sendMyMsg(request, 5);
            
            status = response[3];
            i0 = 0xff & response[1];
            if(IngenicoUtility.calcCRC(response, i0 - 1) !=        response[i0 - 1])
                    throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
            //Check for error
            if(status != (byte)0x00)
            {
                throw new JposException(JPOS_E_FAILURE, "Transaction MAC could not be verified");
            }

            //verify the result
	        if(status  == (byte)0x00)
	            found = true;

        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Transaction MAC could not be processed");          
        }

        // Any nonzero status or failure is thrown as JposException, so this method only ever
        // returns true.
        return found;

    }//end of method verifyMAC

    
    public void computeMAC(String data, String[] results) throws JposException 
    {
        throw new JposException (JPOS_E_ILLEGAL, "Not supported.");
    }
}
