/*
 * Holds the JavaPOS PIN pad properties shared by terminal-specific services and implements their
 * lifecycle, validation, prompt selection, raw command pass-through and event queue on top of the
 * inherited device service. open picks description strings from the terminal model and resets the
 * PIN pad properties to fixed defaults; close unwinds PIN entry, the enabled state and the claim,
 * in that order, before shutting the message handler. Setters for transaction data refuse changes
 * once __m_bBeginEFTTransaction is set, and the prompt and language setters refuse changes while
 * PIN entry is enabled. directIO sends a command through the message handler and checks the reply
 * CRC. It may also poll for swiped card data, which vMakeTrackData splits into track arrays, and
 * it queues the reply so the data count rises. dequeueEvent hands items back oldest first and
 * lowers that count.
 */
package com.alnolix.jpos.services;

import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAConst;
import com.alnolix.util.IngenicoUtility;

import java.util.Vector;

import jpos.JposException;
import jpos.PINPadConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Base class to hold parameter common to all derived Service Classes.
 */

public abstract class BasePINPadService extends BaseJposDeviceService implements UIAConst, Interface5992Const, PINPadConst {
	// JavaPOS Capabilities
	protected int __m_nCapDisplay;

	/**
	 * Value 2 makes setPromptLanguage accept only the current language. Value 3, which open sets
	 * when the application version is 301 or more, lets it choose any entry of
	 * __m_sAvailableLanguageList.
	 */
	protected int __m_nCapLanguage;

	/**
	 * The keyboard, MAC calculation and tone capability flags are all reset to false by open, and
	 * no method in this class sets them true.
	 */
	protected boolean __m_bCapKeyboard;

	protected boolean __m_bCapMACCalculation;

	protected boolean __m_bCapTone;

	// Other
	protected String __m_sAccountNumber;

	/**
	 * Cleared to empty by open and by clearInput; nothing in this class fills it.
	 */
	protected String __m_sAdditionalSecurityInformation;

	/**
	 * Transaction amount. setAmount accepts any long, negative values included, but only before an
	 * EFT transaction begins.
	 */
	protected long __m_lAmount;

	/**
	 * Semicolon-separated language,country pairs such as en,US. setPromptLanguage checks a
	 * requested language by a substring search in this text.
	 */
	protected String __m_sAvailableLanguageList;

	/**
	 * The thirteen prompt texts joined by ';' in prompt-index order, built once by
	 * makeAvailablePromptList at the end of open.
	 */
	protected String __m_sAvailablePromptsList;

	/**
	 * Emptied by open and by clearInput; getEncryptedPIN returns it without reading the device.
	 */
	protected String __m_sEncryptedPIN;

	/**
	 * Both PIN length limits are fixed at 4 by open, and their setters always reject a change.
	 */
	protected int __m_nMinimumPINLength;

	protected int __m_nMaximumPINLength;

	/**
	 * Merchant and terminal IDs are free-form strings with no format check; like the amount, they
	 * are frozen once beginEFTTransaction has been called.
	 */
	protected String __m_sMerchantID;

	/**
	 * True while PIN entry is active. While it is set, close calls abortPinEntry, and setPrompt
	 * and setPromptLanguage refuse changes.
	 */
	protected boolean __m_bPINEntryEnabled;

	/**
	 * Prompt index in the range 1 to 13. setPrompt stores it only after it has resolved the
	 * matching text into __m_sPINPrompt.
	 */
	protected int __m_nPrompt;

	/**
	 * Current prompt language. setPrompt compares it without regard to case to pick
	 * language-specific jpos.xml properties.
	 */
	protected String __m_sPromptLanguage;

	protected String __m_sTerminalID;

	/**
	 * Track arrays are empty after open. vMakeTrackData replaces tracks 1 to 3 after a card read,
	 * and the setters store the caller's array itself.
	 */
	protected byte[] __m_Track1DatabyteArray;

	protected byte[] __m_Track2DatabyteArray;

	protected byte[] __m_Track3DatabyteArray;

	/**
	 * Defaults to 1 on open; setTransactionType stores any int without a range check.
	 */
	protected int __m_nTransactionType;

	/**
	 * Track 4 is set only through setTrack4Data; card parsing fills only tracks 1 to 3.
	 */
	protected byte[] __m_Track4DatabyteArray;

	/**
	 * Text of the current prompt. setPrompt resolves it from the prompt index, and setPINPrompt
	 * can set it directly to at most 40 characters.
	 */
	protected String __m_sPINPrompt;

	/**
	 * The MAC strings hold 8 or 16 characters that pass the hex check and default to eight zeros
	 * on open. Their accessors require __s_bMacEnabled.
	 */
	protected String __m_sPINPromptMAC;

	/**
	 * Format specifier text of at most 40 characters, empty after open.
	 */
	protected String __m_sFormatSpecifier;

	protected String __m_sFormatSpecifierMac;

	/**
	 * Static, so one open with a true mac property enables the MAC accessors for every instance in
	 * the JVM. Nothing in this class sets it back to false.
	 */
	protected static boolean __s_bMacEnabled = false;

	protected boolean __m_bAmountVerification;

	protected boolean __m_bAmountVerified;

	protected boolean __m_nDataReady = false;

	/**
	 * Compared with "DUKPT" by abortPinEntry to choose which end-PIN message to send. It must be
	 * set before abortPinEntry runs, because equals is called on it.
	 */
	protected String __m_sEncryptionType;
	
	//	current key index
	protected int __m_nCurrentKey;
	
	/**
	 * Cleared by abortPinEntry together with the I/O and queue thread references.
	 */
	protected boolean __m_bThreadAlive;
	
	/**
	 * Set once an EFT transaction begins. While it is true, the amount, ID, track and transaction
	 * type setters throw JPOS_E_ILLEGAL, and abortPinEntry requires it to be true.
	 */
	protected boolean __m_bBeginEFTTransaction;
	
	/**
	 * variable to store MSR terminal data from directIO()
	 * this value can be fetched by derived services
	 */
	protected String m_sRawData;

	// local member variables
	
	protected int __m_nSOState;
	
	/**
	 * Event queue. New items go in at index 0 and dequeueEvent takes from the last index; an error
	 * event may be put at the last index instead so that it is delivered first.
	 */
	protected Vector __m_VectorOfEventsQueue = new Vector();
	
	/**
	 * Number of pending data items. setDataCount changes it by a delta and resetDataCount clears
	 * it.
	 */
	protected int __m_nDataCount;
//	Creating a logger for this class
	private static Logger s_Logger = Logger.getLogger(BasePINPadService.class);
	
	/**
	 * The constructor creates an instance of the class for each logical name defined 
	 * in the PIN Pad section of jpos.xml.
	 * 
	 * @param Name	Name for instance of the class
	 * @param entry Node of jpos.xml that this class instance represents.
	 */
	public BasePINPadService(String Name, JposEntry entry) throws JposException
	{
		// The state is forced to closed right after the base constructor, so the getters that test
		// for JPOS_S_CLOSED throw until open runs.
		super(Name, entry);
		setState( JPOS_S_CLOSED );
		__m_nSOState = 16;
		__m_bThreadAlive = false;
	}
	
	/**
	 * Builds a diagnostic string with the hash code, service description and version, each on its
	 * own line. open sets the description only for the terminal models it lists.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nHash code: ");
		sb.append(hashCode());
		sb.append("\nDevice Service Description: ");
		sb.append(__m_sDeviceServiceDescription);
		sb.append("\nDevice Service Version: ");
		sb.append(__m_nDeviceServiceVersion);
		
		return sb.toString();
	}

	/**
	 * Opens the base service, reads the mac entry property and derives description strings from
	 * the terminal model. It then overwrites the PIN pad properties below with their defaults, so
	 * values from an earlier session do not carry over.
	 */
	public synchronized void open( String Name, EventCallbacks cb ) throws JposException
	{
		super.open(Name, cb);
		
		// The property value is cast to Boolean, so a mac entry stored as any other type throws
		// ClassCastException. A missing or false entry leaves the static flag as it already was.
		if (__m_JposEntry.hasPropertyWithName("mac") && (Boolean)__m_JposEntry.getPropertyValue("mac"))
		{
			__s_bMacEnabled = true;
			s_Logger.debug("MAC enabled");
		}
		
		// Only the listed model numbers set the description and physical device strings; any other
		// model leaves those fields unchanged.
		switch (__m_nTerminalModel)
		{
		case 1000:
			__m_sDeviceServiceDescription = new String("Ingenico eN-Touch 1000 PINPad JPOS Service Driver");
			__m_sPhysicalDeviceName = new String("Ingenico eN-Touch 1000");
			__m_sPhysicalDeviceDescription = new String("Ingenico eN-Touch 1000 PINPad");
			break;
		case 3070:
			__m_sDeviceServiceDescription = new String("Ingenico 3070 PINPad JPOS Service Driver");
			__m_sPhysicalDeviceName = new String("Ingenico 3070");
			__m_sPhysicalDeviceDescription = new String("Ingenico 3070 PINPad");
			break;
		case 6510:
			__m_sDeviceServiceDescription = new String("Ingenico 6510 PINPad JPOS Service Driver");
			__m_sPhysicalDeviceName = new String("Ingenico 6510");
			__m_sPhysicalDeviceDescription = new String("Ingenico 6510 PINPad");
			break;
		case 6550:
			__m_sDeviceServiceDescription = new String("Ingenico 6550 PINPad JPOS Service Driver");
			__m_sPhysicalDeviceName = new String("Ingenico 6550");
			__m_sPhysicalDeviceDescription = new String("Ingenico 6550 PINPad");
			break;
		case 6580:
			__m_sDeviceServiceDescription = new String("Ingenico 6580 PINPad JPOS Service Driver");
			__m_sPhysicalDeviceName = new String("Ingenico 6580");
			__m_sPhysicalDeviceDescription = new String("Ingenico 6580 PINPad");
			break;
		case 6770:
			__m_sDeviceServiceDescription = new String("Ingenico 6770 PINPad JPOS Service Driver");
			__m_sPhysicalDeviceName = new String("Ingenico 6770");
			__m_sPhysicalDeviceDescription = new String("Ingenico 6770 PINPad");
			break;
		case 6780:
			__m_sDeviceServiceDescription = new String("Ingenico 6780 PINPad JPOS Service Driver");
			__m_sPhysicalDeviceName = new String("Ingenico 6780");
			__m_sPhysicalDeviceDescription = new String("Ingenico 6780 PINPad");
			break;
		}
		
		// Only the counter is reset here; the event queue itself is left as it is.
		resetDataCount();
		__m_nSOState = 16;
		__m_bCapMACCalculation = false;
		__m_nCapDisplay = 3;
		__m_nCapLanguage = 2;
		__m_bCapKeyboard = false;
		__m_bCapTone = false;
		__m_nPrompt = 1;
		__m_sAvailableLanguageList = "en,US";
		__m_sPromptLanguage = "en,US";
		__m_sAccountNumber = "";
		__m_lAmount = 0;
		__m_sMerchantID = "";
		__m_sTerminalID = "";
		__m_Track1DatabyteArray = new byte[0];
		__m_Track2DatabyteArray = new byte[0];
		__m_Track3DatabyteArray = new byte[0];
		__m_Track4DatabyteArray = new byte[0];
		__m_nTransactionType = 1;
		__m_nMinimumPINLength = 4;
		__m_nMaximumPINLength = 4;
		__m_bPINEntryEnabled = false;
		__m_sEncryptedPIN = "";
		__m_sAdditionalSecurityInformation = "";
		__m_sPINPrompt = "";
		__m_sPINPromptMAC = "00000000";
		__m_sFormatSpecifier = "";
		__m_sFormatSpecifierMac = "00000000";
		__m_bBeginEFTTransaction = false;
		__m_bAmountVerification = false;
		__m_nCurrentKey = -1;
		
		// Newer terminal applications support multiple languages
		if (__m_nAppVersion >= 301)
		{
			// Application versions of 301 and up offer four languages, which switches
			// setPromptLanguage to checking against the list. Lower versions stay on the single
			// en,US language.
			__m_nCapLanguage = 3;
			__m_sAvailableLanguageList = "en,US;fr,CA;en,CA;es,US";
		}
		
		// Built last, from the jpos.xml entry of this open. Only the plain en,US property names
		// are consulted.
		__m_sAvailablePromptsList = makeAvailablePromptList();

	}//end open()

	/*
	 * Sets all the states for the object
	 */
	protected void setOpenedStatus(boolean bValue) throws JposException
	{
		// Opening sets the base flags to an idle, unclaimed, disabled state with power reporting
		// off. Closing drops the thread references and sets the closed state. In either case
		// __m_bOpen is written last.
		if (bValue)
		{
			__m_bDeviceEnabled = false;
			__m_bFreezeEvents = false;
			__m_bDataEventEnabled = false;
			__m_bAutoDisable = false;
			__m_nState = JPOS_S_IDLE;
			__m_nCapPowerReporting = JPOS_PR_NONE;
			__m_nPowerNotify = JPOS_PN_DISABLED;
			__m_nPowerState = JPOS_PS_UNKNOWN;
			__m_bClaim = false;
			__m_sCheckHealthText = "";
		}
		else
		{
			//	When closing kill the threads and set the status closed
			__m_QueueThread = null;
			__m_IOThread = null;
			setState(JPOS_S_CLOSED);
		}
		__m_bOpen = bValue;
	}//end setOpenedStatus()

	/**
	 * Unwinds in the reverse order of setup. PIN entry is aborted while the device is still
	 * enabled, because abortPinEntry requires that; then the device is disabled and released. Only
	 * after that is the open state checked and the message handler closed.
	 */
	public synchronized void close() throws JposException
	{
		// If PIN entry is on but the device is disabled or no EFT transaction has begun,
		// abortPinEntry throws and close stops here, with the service still open.
		if (__m_bPINEntryEnabled)
		{
			abortPinEntry(); //device needs to be enabled and beginEFT needed to be called.
		}
		
		if (getDeviceEnabled()) //release device if needed
		{
			setDeviceEnabled(false); //kill threads
		}
		
		if (getClaimed()) //release device if needed.
		{
			release(); //device needs to be disabled and empty event queue
		}

		// Reached after the unwinding steps, so closing a service that is not open throws
		// JPOS_E_CLOSED here unless an earlier step has already thrown.
		if (!getOpen())
		{
			s_Logger.fatal("Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		
		// The message handler is closed before the opened flags are cleared, so a failure here
		// leaves the service marked open.
		__m_MessageHandler.close();

		setOpenedStatus(false);
	}//end close()


	/**
	 * Ends PIN entry on the terminal. It requires an enabled device and a begun EFT transaction,
	 * drops the thread references, sends an end-PIN message chosen by encryption type, and accepts
	 * only a CRC-valid reply with status 0. The key index, state and transaction flags are reset
	 * only after that success.
	 */
	private void abortPinEntry() throws JposException
	{
		if (!getDeviceEnabled()) //does the device need to be enabled?
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		if (!__m_bBeginEFTTransaction) //does beginEFTTransaction need to be called?
			throw new JposException(JPOS_E_ILLEGAL, "EFTTransaction never started");
		try
		{
			// The flag and the references are cleared before the terminal exchange, so they stay
			// cleared even if the exchange fails.
			__m_bThreadAlive = false;
			__m_IOThread = null;
			__m_QueueThread = null;
		}
		catch (Exception e)
		{
			s_Logger.fatal("Exception at endEFTTransaction",e);
			throw new JposException(JPOS_E_FAILURE,"Could not enable/disable device", e);
		}
		__m_nSOState = 16;
		
		boolean bErrorFromDevice = false;
		try
		{
			// The encryption type decides which one-byte end-PIN message is sent; any encryption
			// type other than DUKPT takes the second branch.
			if (__m_bPINEntryEnabled)
			{
				byte[] bytePINcmd = new byte[1];
				byte[] byteRcvMsgPIN; //message from the terminal
				if (__m_sEncryptionType.equals("DUKPT"))
				{
					bytePINcmd[0] = 114; //lets try to abort the pin pad
					//	Send End PIN Mode DUKPT
					byteRcvMsgPIN = __m_MessageHandler.sendRcvMsg((byte)98,
							bytePINcmd,
							1
							);
				}
				else
				{
					bytePINcmd[0] = 81;
					//	Send End PIN Mode Master Key
					byteRcvMsgPIN = __m_MessageHandler.sendRcvMsg((byte)97,
							bytePINcmd,
							1
							);
				}
				
				//	Get the message length
				int nRespLength = byteRcvMsgPIN[1] & 0xFF;
				
				// Byte 1 of the reply holds its total length, and the last counted byte is a CRC
				// over all the bytes before it. For a 5-byte reply, calcCRC covers bytes 0 to 3
				// and is compared with byte 4; byte 3 carries the status.
				if (IngenicoUtility.calcCRC(byteRcvMsgPIN, nRespLength-1) == byteRcvMsgPIN[nRespLength-1] )
				{
					byte byteDevStatus = byteRcvMsgPIN[3];
					
					if (byteDevStatus == 0)
					{
					}
					else
					{
						// The flag is set before throwing so that the catch below also asks the
						// terminal for its last error text, which is only logged.
						bErrorFromDevice = true;
						
						//else these are Exceptions
						s_Logger.fatal("Error response from device");
						throw new JposException(JPOS_E_FAILURE, "Device Termination Failure");
						
					}
				}
				else
				{
					throw new JposException(JPOS_E_FAILURE, "Invalid CRC");				
				}
				
			}//end if PINEntryEnabled
		}
		catch (Exception e)
		{
			// Every failure in the exchange is rethrown as JPOS_E_FAILURE with the cause attached.
			// That includes the JposExceptions thrown above and any index error from a short
			// reply.
			s_Logger.fatal("Could not end PIN transaction. Get last error.  Throw JposException",e);
			if (bErrorFromDevice == true)
			{
				//lets get the last error from device
				s_Logger.fatal("Getting last error from device");
				try
				{
					String sRet = __m_MessageHandler.getLastError();
					if (sRet == null)
						sRet = "Could not get last error";
					s_Logger.fatal(sRet);
				}
				catch (Exception e1)
				{
					s_Logger.fatal("Could not get last error",e1);
				}
			}
			throw new JposException(JPOS_E_FAILURE,"Could not end PIN transaction", e);
		}
		// Reached only on success, or when PIN entry was not enabled. The key index returns to -1,
		// the state to idle and both transaction flags to false.
		__m_nCurrentKey = -1;
		setState(JPOS_S_IDLE);
		__m_nSOState = 16;
		__m_bPINEntryEnabled = false;
		__m_bBeginEFTTransaction = false;
	}




	/**
	 * Claims by flag only: the timeout is not used and there is no terminal exchange. A second
	 * claim throws JPOS_E_CLAIMED.
	 */
	public synchronized void claim(int timeout) throws JposException
	{
		if (!getOpen())
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		if (!getClaimed()) {
			setClaimedStatus(true);
			return;
		}
		else {
			throw new JposException(JPOS_E_CLAIMED, "Device already claimed");
		}
		
	}//end claim()
	
	//*************************************************************************
	//*************************************************************************
	//***************************   Jave POS Release   ************************
	//*************************************************************************
	//*************************************************************************
	/**
	@exception jpos.JposException            
		A JposException is thrown to the application reporting a failure. 
	@see #claim
	@see #getClaimed
	@see #getOpen
	*/
	public synchronized void release () throws JposException
	{
		// Requires an open, claimed service. It disables the device if needed, then empties the
		// queue, drops the thread references, returns to idle and clears the claim, in that order.
		String sErrorDescription = "";

		if (!getOpen())
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		
		if (!getClaimed())
		{
			sErrorDescription = "Device is not claimed";
			throw new JposException(JPOS_E_NOTCLAIMED, sErrorDescription);
		}
		else
		{
			if (getDeviceEnabled())
			{
				setDeviceEnabled(false);	//kill threads
			}
		}
		
			// Emptying the queue also zeroes the data count, so pending events are discarded on
			// release.
			vEmptyEventQueue();
		
			__m_QueueThread = null;
			__m_IOThread = null;
			
			setState(JPOS_S_IDLE);
			__m_nSOState = 16;
			
			setClaimedStatus(false);
		
	}//end release()
	
	/**
	 * The capability getters throw only in the closed state; they return the values set by open.
	 */
	public int getCapDisplay() throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, 
				"Device is not opened");
		}
		return __m_nCapDisplay;
	} // end getCapDisplay()


	public int getCapLanguage() throws JposException{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, 
				"Device is not opened");
		}
		return __m_nCapLanguage;
	}


	public boolean getCapKeyboard() throws JposException{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, 
				"Device is not opened");
		}
		return __m_bCapKeyboard;
	} // end getCapKeyboard()


	public boolean getCapMACCalculation() throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, 
				"Device is not opened");
		}
		return __m_bCapMACCalculation;
	}


	public boolean getCapTone() throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, 
				"Device is not opened");
		}
		return __m_bCapTone;
	}


	/**
	 * This getter and several below test getOpen rather than the state, so they answer in any
	 * state except not-opened.
	 */
	public String getAccountNumber() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return __m_sAccountNumber;
	}


	/**
	 * Accepts 1 to 24 characters that Character.isDigit accepts. For example, "12345" is stored
	 * and "12a45" fails with JPOS_E_ILLEGAL; an empty string and a 25-digit string both reach the
	 * length error. The null check applies to the stored value, not to the argument.
	 */
	public void setAccountNumber(String sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, 
				"Device is not claimed");
		}
		else if (__m_sAccountNumber == null)
		{
			throw new JposException(JPOS_E_FAILURE, "AccountNumber property is null");
		}
		else if( sOLEValue.length() >= 1	&&	sOLEValue.length() <= 24)
		{
			// Every character is tested before anything is stored, so a rejected value leaves the
			// previous account number in place.
			for(int i = 0; i<sOLEValue.length(); i++)
			{
				if(Character.isDigit(sOLEValue.charAt(i))!= true)
				{
					throw new JposException(JPOS_E_ILLEGAL, 
						"AccountNumber property can not hold invalid numberic digits");
				}
			}
			__m_sAccountNumber = sOLEValue;
		}
		else
		{
			throw new JposException(JPOS_E_ILLEGAL, 
				"AccountNumber property can not hold more than twenty-four digits");
		}
	}


	public String getAdditionalSecurityInformation() throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return __m_sAdditionalSecurityInformation;
	}


	public long getAmount() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not claimed");
		}
		return __m_lAmount;
	}


	/**
	 * Rejected once an EFT transaction has begun, so the amount must be set before
	 * beginEFTTransaction; values of either sign are accepted.
	 */
	public void setAmount(long sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Can not set property - beginEFTRanscation called");
		}
		__m_lAmount = sOLEValue;
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug("Amount set to: " + __m_lAmount);
		}
	}


	public String getAvailableLanguagesList() throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return __m_sAvailableLanguageList;
	}


	public String getAvailablePromptsList() throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return __m_sAvailablePromptsList;
	}


	public String getEncryptedPIN() throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return __m_sEncryptedPIN;
	}


	public int getMaximumPINLength() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_nMaximumPINLength;
	}


	/**
	 * Throws whenever the service is open, so both PIN lengths stay at the 4 set by open.
	 */
	public void setMaximumPINLength(int sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		else
		{
			s_Logger.fatal("Can not set MaximumPINLength");
			throw new JposException(JPOS_E_ILLEGAL, "Can not set MaximumPINLength");
		}
	}


	public int getMinimumPINLength() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_nMinimumPINLength;
	}


	/**
	 * Rejects every value, the same way setMaximumPINLength does.
	 */
	public void setMinimumPINLength(int sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		else
		{
			s_Logger.fatal("Can not set MinimumPINLength");
			throw new JposException(JPOS_E_ILLEGAL, "Can not set MinimumPINLength");
		}
	}


	public String getMerchantID() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		if (s_Logger.isDebugEnabled())
		{
			s_Logger.debug("MerchantID: " + __m_sMerchantID);
		}
		return __m_sMerchantID;
	}


	/**
	 * Stores any string until an EFT transaction begins.
	 */
	public void setMerchantID(String sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Cannot set property - beginEFTRanscation called");
		}
		__m_sMerchantID = sOLEValue;
	}


	public boolean getPINEntryEnabled() throws JposException{
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not opened");
		}
		return __m_bPINEntryEnabled;
	}


	public int getPrompt() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_nPrompt;
	}


	/**
	 * Resolves a prompt index of 1 to 13 into __m_sPINPrompt. For indexes 1 to 10 it uses the
	 * jpos.xml property for the current prompt language and falls back to built-in English text
	 * when that property is absent. Indexes 11 to 13 use one property regardless of language.
	 * Refused while PIN entry is enabled.
	 */
	public void setPrompt(int sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		else if (__m_bPINEntryEnabled)
		{
			s_Logger.warn("Can not set Prompt property");
			throw new JposException(JPOS_E_ILLEGAL, "Can not set property - enablePINEntry called");
		}
		// Example: with language fr,CA and prompt 2, a missing PPAD_MSG_PLEASEWAIT_FRCA makes
		// every language branch fail, so the built-in English wait text is used even if
		// PPAD_MSG_PLEASEWAIT exists. Values outside 1 to 13, including 0, throw JPOS_E_ILLEGAL
		// and keep the old prompt.
		if((sOLEValue > 0) && (sOLEValue <= 13))
		{

			StringBuffer sDebugPrompt = new StringBuffer();
			sDebugPrompt.append("\nPrompt 1: ");
			switch(sOLEValue)
			{
			case 1:
				// getPromptLanguage cannot throw here, because open status was checked above.
				// Property values are cast to String, so an entry of any other type throws
				// ClassCastException.
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN_ESUS");
				}
				else
				{
					sDebugPrompt.append("Enter your PIN number");
					__m_sPINPrompt = "Enter your PIN number";
				}
				break;
			case 2:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT");
				}
				else
				{
					sDebugPrompt.append("The system is processing. Wait.");
					__m_sPINPrompt = "The system is processing. Wait.";
				}
				break;
			case 3:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN");
				}
				else
				{
					sDebugPrompt.append("Invalid PIN. Enter correct PIN number.");
					__m_sPINPrompt = "Invalid PIN. Enter correct PIN number.";
				}
				break;
			case 4:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED");
				}
				else
				{
					sDebugPrompt.append("Invalid PIN.  Maximum tries exceeded.");
					__m_sPINPrompt = "Invalid PIN.  Maximum tries exceeded.";
				}
				break;
			case 5:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED");
				}
				else
				{
					sDebugPrompt.append("The request has been approved.");
					__m_sPINPrompt = "The request has been approved.";
				}
				break;
			case 6:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED");
				}
				else
				{
					sDebugPrompt.append("Request declined by EFT host.");
					__m_sPINPrompt = "Request declined by EFT host.";
				}
				break;
			case 7:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED");
				}
				else
				{
					sDebugPrompt.append("The request is cancelled.");
					__m_sPINPrompt = "The request is cancelled.";
				}
				break;
			case 8:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK");
				}
				else
				{
					sDebugPrompt.append("Enter yes/no to approve the amount.");
					__m_sPINPrompt = "Enter yes/no to approve the amount.";
				}
				break;
			case 9:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY");
				}
				else
				{
					sDebugPrompt.append("PIN Pad is not ready for use.");
					__m_sPINPrompt = "PIN Pad is not ready for use.";
				}
				break;
			case 10:
				if (getPromptLanguage().equalsIgnoreCase("en,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ENCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ENCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("fr,CA") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_FRCA"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA");
				}
				else if (getPromptLanguage().equalsIgnoreCase("es,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE_ESUS"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_ESUS");
				}
				else if (getPromptLanguage().equalsIgnoreCase("en,US") && __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE");
				}
				else
				{
					sDebugPrompt.append("The system is idle.");
					__m_sPINPrompt = "The system is idle.";
				}
				break;
			case 11:
				// Card prompts 11 to 13 each have a single property and ignore the prompt
				// language.
				if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD");
				}
				else
				{
					sDebugPrompt.append("Slide card through the MSR card slot.");
					__m_sPINPrompt = "Slide card through the MSR card slot.";
				}
				break;
			case 12:
				if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD");
				}
				else
				{
					sDebugPrompt.append("Insert smart card.");
					__m_sPINPrompt = "Insert smart card.";
				}
				break;
			case 13:
				if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE"))
				{
					sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
					__m_sPINPrompt = (String)__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE");
				}
				else
				{
					sDebugPrompt.append("Select card type.");
					__m_sPINPrompt = "Select card type.";
				}
				break;
			default:
				__m_sPINPrompt= "";
			break;
			}

			// Stored only after the switch, so the index and its text change together.
			__m_nPrompt = sOLEValue;
			if (s_Logger.isDebugEnabled())
			{
				s_Logger.debug("Prompt index: " + __m_nPrompt);
			}
		}
		else
			throw new JposException(JPOS_E_ILLEGAL, "Invalid Prompt Selected");
	}
	
	/**
	 * Joins the thirteen prompt texts with ';' and no trailing separator, using the en,US property
	 * names or the built-in English defaults. With no properties defined, the list starts "Enter
	 * your PIN number;The system is processing. Wait.;" and ends with "Select card type.".
	 */
	public String makeAvailablePromptList()
	{
		StringBuffer sDebugPrompt = new StringBuffer();
		
//		prompt 1
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERPIN"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERPIN"));
		}
		else
		{
			sDebugPrompt.append("Enter your PIN number");
		}
		sDebugPrompt.append(';');

//		prompt 2
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
		}
		else
		{
			sDebugPrompt.append("The system is processing. Wait.");
		}
		sDebugPrompt.append(';');
		
//		prompt 3
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
		}
		else
		{
			sDebugPrompt.append("Invalid PIN. Enter correct PIN number.");
		}
		sDebugPrompt.append(';');
		
//		prompt 4
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
		}
		else
		{
			sDebugPrompt.append("Invalid PIN.  Maximum tries exceeded.");
		}
		sDebugPrompt.append(';');
		
//		prompt 5
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_APPROVED"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_APPROVED"));
		}
		else
		{
			sDebugPrompt.append("The request has been approved.");
		}
		sDebugPrompt.append(';');
		
//		prompt 6
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_DECLINED"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_DECLINED"));
		}
		else
		{
			sDebugPrompt.append("Request declined by EFT host.");
		}
		sDebugPrompt.append(';');
		
//		prompt 7
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_CANCELED"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_CANCELED"));
		}
		else
		{
			sDebugPrompt.append("The request is cancelled.");
		}
		sDebugPrompt.append(';');
		
//		prompt 8
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK"));
		}
		else
		{
			sDebugPrompt.append("Enter yes/no to approve the amount.");
		}
		sDebugPrompt.append(';');
		
//		prompt 9
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_NOTREADY"));
		}
		else
		{
			sDebugPrompt.append("PIN Pad is not ready for use.");
		}
		sDebugPrompt.append(';');
		
//		prompt 10
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_IDLE"));
		}
		else
		{
			sDebugPrompt.append("The system is idle.");
		}
		sDebugPrompt.append(';');
		
//		prompt 11
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
		}
		else
		{
			sDebugPrompt.append("Slide card through the MSR card slot.");
		}
		sDebugPrompt.append(';');
		
//		prompt 12
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_INSERTCARD"));
		}
		else
		{
			sDebugPrompt.append("Insert smart card.");
		}
		sDebugPrompt.append(';');
		
//		prompt 13
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE"))
		{
			sDebugPrompt.append(__m_JposEntry.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
		}
		else
		{
			sDebugPrompt.append("Select card type.");
		}

		return sDebugPrompt.toString();
	}


	public String getPromptLanguage() throws JposException{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_sPromptLanguage;
	}


	/**
	 * With language capability 2, the only value accepted is the current language, compared
	 * without regard to case. With capability 3, PIN entry must be off and the value must occur in
	 * __m_sAvailableLanguageList. Any other capability value accepts anything.
	 */
	public void setPromptLanguage(String sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}

		if(__m_nCapLanguage == 2)
		{
			if(sOLEValue.equalsIgnoreCase(__m_sPromptLanguage) == false)
			throw new JposException(JPOS_E_ILLEGAL, "Device supports only one language.");
		}
		else if(__m_nCapLanguage == 3)
		{
			// With the four-language list, "fr,CA" passes, but "FR,CA" is rejected because
			// lastIndexOf matches case-sensitively; the capability 2 test, by contrast, ignores
			// case.
			if(getPINEntryEnabled())
			{
				throw new JposException(JPOS_E_BUSY, "PINEntryEnabled is true.");
			}
			else if(__m_sAvailableLanguageList.lastIndexOf(sOLEValue) == -1)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Device does not support selected language.");
			}
		}
		// Reached only when the checks for the current capability pass; the stored value keeps the
		// caller's case.
		__m_sPromptLanguage = sOLEValue;
	}


	public String getTerminalID() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_sTerminalID;
	}


	public void setTerminalID(String sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Can not set property - beginEFTRanscation called");
		}
		__m_sTerminalID = sOLEValue;
	}


	public byte[] getTrack1Data() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_Track1DatabyteArray;
	}


	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getTrack1Data; the other track setters behave the same way. Refused after an EFT transaction
	 * begins.
	 */
	public void setTrack1Data(byte[] sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Can not set property - beginEFTRanscation called");
		}
		__m_Track1DatabyteArray = sOLEValue;
	}


	public byte[] getTrack2Data() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_Track2DatabyteArray;
	}


	public void setTrack2Data(byte[] sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Can not set property - beginEFTRanscation called");
		}
		__m_Track2DatabyteArray = sOLEValue;
	}


	public byte[] getTrack3Data() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_Track3DatabyteArray;
	}


	public void setTrack3Data(byte[] sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Can not set property - beginEFTRanscation called");
		}
		__m_Track3DatabyteArray = sOLEValue;
	}


	public byte[] getTrack4Data() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED, "Device is not opened");
		}
		return __m_Track4DatabyteArray;
	}


	public void setTrack4Data(byte[] sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Can not set property - beginEFTRanscation called");
		}
		__m_Track4DatabyteArray = sOLEValue;
	}


	/**
	 * Unlike the other property getters, this one requires a claim, not just an open service.
	 */
	public int getTransactionType() throws JposException
	{
		if (getClaimed() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		return __m_nTransactionType;
	}


	public void setTransactionType(int sOLEValue) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		else if (__m_bBeginEFTTransaction)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Can not set property - beginEFTRanscation called");
		}
		__m_nTransactionType = sOLEValue;
	}


	/**
	 * Requires an enabled device. It clears the PIN results and the event queue and returns to
	 * idle; the track arrays are left unchanged.
	 */
	public void clearInput() throws JposException
	{
		if (!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		// With on-guard enabled, the account number is overwritten with sixteen zeros rather than
		// emptied.
		if (__m_bOnGuardEnabled)
		{
			__m_sAccountNumber = "0000000000000000";
		}
		__m_sEncryptedPIN = "";
		__m_sAdditionalSecurityInformation = "";
		vEmptyEventQueue();
		__m_nSOState = 16;
		setState(JPOS_S_IDLE);
	}


	/**
	 * Always throws JPOS_E_ILLEGAL; this service offers no MAC verification.
	 */
	public void verifyMAC(String sOLEString) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,	"verifyMAC(String string) not supported by device");
	}


	/**
	 * Stores up to 40 characters with no content check; a null argument throws
	 * NullPointerException from length().
	 */
	public void setPINPrompt(String sStr) throws JposException {
		if(getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
		}
		else if (sStr.length() <= 40)
		{
			__m_sPINPrompt = sStr;
			s_Logger.debug(__m_sPINPrompt);
		}
		else
		{
			throw new JposException(JPOS_E_ILLEGAL, "Invalid Prompt String");
		}
	}


	public String getPINPrompt() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not opened");
		}
		return __m_sPINPrompt;
	}


	/**
	 * Requires the static MAC flag, a length of exactly 8 or 16, and every character accepted by
	 * isHex. For example, "00FF00FF" is stored, a 10-character value fails with JPOS_E_FAILURE,
	 * and a rejected character fails with JPOS_E_ILLEGAL.
	 */
	public void setPINPromptMAC(String sStr) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not opened");
		}
		else if (__s_bMacEnabled == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
		}
		
		boolean bLengthIncorrectFlag = true;
		
		// The non-short-circuit | evaluates both length tests, which gives the same result as ||
		// would here.
		if (sStr.length() == 8 | sStr.length() == 16 ) bLengthIncorrectFlag = false;
		if (bLengthIncorrectFlag)
		{
			throw new JposException(JPOS_E_FAILURE, "PromptMAC invalid length");
		}
		for (int i = 0; i < sStr.length(); i++)
			if (IngenicoUtility.isHex(sStr.charAt(i)) == -1)
				throw new JposException(JPOS_E_ILLEGAL, "Invalid MAC value");
		
		__m_sPINPromptMAC = sStr;
		s_Logger.debug(__m_sPINPromptMAC);
	}


	public String getPINPromptMAC() throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not opened");
		}
		else if(__s_bMacEnabled == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
		}
		return __m_sPINPromptMAC;
	}


	/**
	 * A length over 40 throws JPOS_E_FAILURE, whereas setPINPrompt throws JPOS_E_ILLEGAL for the
	 * same limit.
	 */
	public void setFormatSpecifier(String sStr) throws JposException {
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not opened");
		}
		else if (sStr.length() <= 40)
		{
			__m_sFormatSpecifier = sStr;
			s_Logger.debug(__m_sFormatSpecifier);
		}
		else
		{
			throw new JposException(JPOS_E_FAILURE, "Format Specifier string too long");
		}
	}


	public String getFormatSpecifier() throws JposException {
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not opened");
		}

		return __m_sFormatSpecifier;
	}


	/**
	 * Applies the same flag, length and hex rules as setPINPromptMAC, storing the value in the
	 * format specifier MAC field.
	 */
	public void setFormatSpecifierMAC(String sStr) throws JposException {
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not opened");
		}
		else if (__s_bMacEnabled == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
		}
		boolean bLengthIncorrectFlag = true;
		if (sStr.length() == 8 | sStr.length() == 16) bLengthIncorrectFlag = false;
		if (bLengthIncorrectFlag)
		{
			throw new JposException(JPOS_E_FAILURE, "Format Specifier MAC string invalid length");
		}
		for (int i = 0; i < sStr.length(); i++)
			if (IngenicoUtility.isHex(sStr.charAt(i)) == -1)
				throw new JposException(JPOS_E_ILLEGAL, "Invalid MAC value");
		__m_sFormatSpecifierMac = sStr;
		s_Logger.debug(__m_sFormatSpecifierMac);
	}


	public String getFormatSpecifierMAC() throws JposException {
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_FAILURE,"Device is not opened");
		}
		else if(__s_bMacEnabled == false)
		{
			throw new JposException(JPOS_E_FAILURE, "Mac not enabled");
		}
		return __m_sFormatSpecifierMac;
	}


	/**
	 * Always throws JPOS_E_ILLEGAL without using its arguments.
	 */
	public String computeMAC(int nLengthInInt, String sOLEString) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL,"computeMAC(int String) not supported by device");
	}

	/**
	 * Checks open, claimed and enabled in that order, each failure with its own error code. It
	 * then sets the health text for levels 1 to 3 without talking to the terminal; any other level
	 * throws JPOS_E_ILLEGAL.
	 */
	public void checkHealth( int nLevel ) throws JposException
	{
		if (getOpen() == false)
		{
			throw new JposException(JPOS_E_CLOSED,
				"Device is not opened");
		}
		else if (getClaimed() == false)
		{
			throw new JposException(JPOS_E_NOTCLAIMED,
				"Device is not claimed");
		}
		else if (getDeviceEnabled() == false)
		{
			throw new JposException(JPOS_E_DISABLED,"Device is not enabled");
		}
		else
		{
			switch( nLevel )
			{
				case 1:
					vSetHealthText ("Internal Health Check succeeded");
					break;

				case 2:
					vSetHealthText ("External Health Check succeeded");
					break;

				case 3:
					vSetHealthText ("Interactive Health Check " +
						"not implemented");
					break;

				default:
					throw new JposException(JPOS_E_ILLEGAL,
						"Invalid check value");
			}
		}
	}//end checkHealth


	/**
	 * Sends a raw command to the terminal and queues the CRC-checked reply as one data item.
	 * Command 161 takes a String payload in obj and, on a zero status with on-guard enabled, also
	 * reads swiped card data; any other command takes nData as its payload.
	 */
	public void directIO(int nCommand, int [] nData, Object obj) throws JposException
	{

		if (!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
		}
		
		// Command 161 needs an application version of at least 290 and a non-null obj, which must
		// be a String or the cast throws ClassCastException.
		if (nCommand == 161)
		{
			//	special case to get text.
			if (__m_nAppVersion < 290 || obj == null)
			{
				throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
			}
			// Raw data is cleared before sending, so afterwards it holds only what this call's
			// card read stored. String.getBytes uses the platform default charset.
			m_sRawData = "";
			byte[] byteEscMessage = ((String)obj).getBytes();
			byte[] byteRcvMsgPIN; //message from the terminal
			try
			{
				byteRcvMsgPIN = __m_MessageHandler.sendRcvMsg((byte)nCommand, byteEscMessage,
						byteEscMessage.length);


				int nRespLength = byteRcvMsgPIN[1] & 0xFF;
				
				// Byte 1 holds the reply length and the last counted byte holds the CRC, as in
				// abortPinEntry. A mismatch throws with the codes 200 and 214.
				if (IngenicoUtility.calcCRC(byteRcvMsgPIN, nRespLength-1) != byteRcvMsgPIN[nRespLength-1])
				{
					throw new JposException(200, 214, "Invalid LRC");
				}
			}
			catch (JposException e)
			{
				// JposExceptions are logged and rethrown unchanged; any other exception is wrapped
				// as JPOS_E_FAILURE.
				s_Logger.fatal("Could not send DirectIO", e);
				throw e;
			}
			catch (Exception e)
			{
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(JPOS_E_FAILURE,"Could not directIO", e);
			}
			
			// Byte 3 is the reply status. Only status 0 with on-guard enabled triggers the
			// card-data read; if that read fails, it is rewrapped as JPOS_E_FAILURE and the reply
			// is not queued.
			if (byteRcvMsgPIN[3] == 0x00 && __m_bOnGuardEnabled)
			{
				//	Sending escape sends terminal into passthru mode so we now need to look for
				//	X42 messages.

				try
				{
					//	get the MSR data and return 
					getMSRData();
				}
				catch (JposException e)
				{
					s_Logger.fatal("Could not get MSR data");
					throw new JposException(JPOS_E_FAILURE,"Could not get MSR data", e);
				}
			}

			//	Let application know there is DirectIO to read

			enqueueEvent(byteRcvMsgPIN, 2);
		}
		else
		{
			// Each int is narrowed to a byte by keeping its low eight bits, so 300 becomes 44 and
			// -1 becomes 0xFF. A null nData passes a null payload, and obj is not used on this
			// path.
			byte[] xObj = null;
			if(nData != null)
			{
				xObj = new byte[nData.length];
				for(int i = 0; i < xObj.length; i++)
				{
					xObj[i] = (byte)nData[i];
				}
			}
			byte[] byteRcvMsgPIN;
			try
			{
	
				// Uses directIOCall rather than sendRcvMsg; the reply is checked the same way as
				// in the branch above.
				byteRcvMsgPIN = __m_MessageHandler.directIOCall((byte)nCommand,xObj);

				int nRespLength = byteRcvMsgPIN[1] & 0xFF;
				
				if (IngenicoUtility.calcCRC(byteRcvMsgPIN, nRespLength-1) != byteRcvMsgPIN[nRespLength-1])
				{
					throw new JposException(200, 214, "Invalid LRC");
				}
			}
			catch (JposException e)
			{
				s_Logger.fatal("Could not send DirectIO", e);
				throw e;
			}
			catch (Exception e)
			{
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(JPOS_E_FAILURE,"Could not directIO", e);
			}
	
			//	Let application know there is DirectIO to read
	
			enqueueEvent(byteRcvMsgPIN, 2);
			
		}
	}
	
	/**
	 * Specialized method to poll the UIA_MSG_X42 for MSR data
	 * @return true if track data was received
	 * @throws JposException
	 */
	protected boolean getMSRData() throws JposException
	{
		// Sends the fixed UIA_MSG_X42 poll. It returns true after storing and parsing card data,
		// or false when the reply reports no data or is not an X42 reply. Any exception becomes
		// JPOS_E_OFFLINE when its message names a failed receive or write, and JPOS_E_FAILURE
		// otherwise.
		byte[] byteResponseMsg;
		boolean bErrorFromDevice = false;

		try
		{
			// Replies shorter than 5 bytes are rejected before any indexing, so bytes 1 to 3 exist
			// when they are read below.
			byteResponseMsg = __m_MessageHandler.sendMyMsg(UIA_MSG_X42,
					UIA_MSG_X42.length
					);
			//check to see if we got something
			if ( byteResponseMsg == null || byteResponseMsg.length < 5)
			{
				s_Logger.fatal("Invalid response length");
				throw new JposException(JPOS_E_FAILURE,
						"Invalid response length from device.");
			}
			//lets check the crc of the message
			int nRespLength = byteResponseMsg[1] & 0xFF;
			// Uses the same layout as the other replies: byte 1 is the length, the last counted
			// byte is the CRC, byte 2 is the message type and byte 3 the status.
			if (IngenicoUtility.calcCRC(byteResponseMsg, nRespLength-1) == byteResponseMsg[nRespLength-1])
			{
				if (byteResponseMsg[2] == 0x42) //we have a X42
				{
					if (byteResponseMsg[3] != (byte)0xf0) //0xf0 is no data
					//we got some data
					{
						// Status 0 means data: the whole reply, header included, is turned into a
						// String with the default charset and parsed. Any status other than 0 or
						// 0xf0 is treated as a device error.
						if ((byte)0x00 == byteResponseMsg[3]) //we got data
						{
							m_sRawData = new String(byteResponseMsg);
							//	Make proper data structure from raw data
							vMakeTrackData(m_sRawData);
							return true;
						}
						else
						{
							bErrorFromDevice = true;
							s_Logger.fatal("Error status from device.  JposException thrown");
							throw new JposException(JPOS_E_FAILURE,
									"Failure Reading Card Data");
						}
					}
				}
			}
			else
			{
				s_Logger.fatal("CRC check failed on device response message");
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
			}
		}
		catch (Exception e1)
		{
			//if X42 has dropped off then this is
			//	the last error and can be ignored
			s_Logger.fatal("Caught Exception at polling for MSR data",e1);
			// The exceptions thrown above also land in this catch, so the last-error request is
			// made only after a device error status.
			if (bErrorFromDevice == true)
			{
				//lets get the last error from device
				s_Logger.fatal("Getting last error from device");
				try
				{
					String sRet = __m_MessageHandler.getLastError();
					if (sRet == null)
						sRet = "Could not get last error";
					s_Logger.fatal(sRet);
				}
				catch (Exception e)
				{
					s_Logger.fatal("Could not get last error",e);
				}
			}
			// getMessage is compared, ignoring case, with two exact texts to tell a communication
			// failure from other errors.
			if ((e1.getMessage().equalsIgnoreCase("Could not receive message from device") |
					e1.getMessage().equalsIgnoreCase("Could not write message to port")) )
				throw new JposException(JPOS_E_OFFLINE,
						"Could not communicate with device");
			throw new JposException(JPOS_E_FAILURE,	"Failure to receive MSR data", e1);
		}
		//	
		//	else we did not have any data according to the X42	
		//
		return false;
	}

	/**
	 * Finds the tracks in the reply text. From index 5 it looks for a marker of track 1, 2 or 3,
	 * records its position and counts characters up to the next marker or the end of the scan. It
	 * then copies the characters after each marker into that track's array.
	 */
	private void vMakeTrackData( String sSwipedData) throws JposException
	{
		int nSwipedT1 = 0;
		int nSwipedT1Len = 0;
		int nSwipedT2 = 0;
		int nSwipedT2Len = 0;
		int nSwipedT3 = 0;
		int nSwipedT3Len = 0;

		//	Find where the track data is starting
		int i = 5;	//	skip header
		try
		{
			// The scan stops two characters before the end, so the last two characters are never
			// part of any track.
			for(i = 5; i < sSwipedData.length(); i++)
			{
				if((i+2) == sSwipedData.length() ) //just dont go too far along the message
					break;
	
				if('a' == sSwipedData.charAt(i) || (char)0xf1 == sSwipedData.charAt(i))
				{
					nSwipedT1 = i;
					// Bit 0x8000 marks the counter that is currently running. Starting one track
					// clears the bit of the other counters, which keep the counts they have so
					// far.
					nSwipedT1Len = 0x8000;
					nSwipedT2Len &= 0x7FFF;
					nSwipedT3Len &= 0x7FFF;
					s_Logger.debug("Track1 info received.");
				}
				else if ('b' == sSwipedData.charAt(i) || (char)0xf2 == sSwipedData.charAt(i))
				{
					nSwipedT2 = i;
					nSwipedT1Len &= 0x7FFF;
					nSwipedT2Len = 0x8000;
					nSwipedT3Len &= 0x7FFF;
					s_Logger.debug("Track2 info received.");
				}
				else if ('c' == sSwipedData.charAt(i) || 0x73 == sSwipedData.charAt(i))
				{
					nSwipedT3 = i;
					nSwipedT1Len &= 0x7FFF;
					nSwipedT2Len &= 0x7FFF;
					nSwipedT3Len = 0x8000;
					s_Logger.debug("Track3 info received.");
				}
				
				// the high bit marks the track currently being counted
				if ((nSwipedT1Len & 0x8000) == 0x8000) nSwipedT1Len++;
				if ((nSwipedT2Len & 0x8000) == 0x8000) nSwipedT2Len++;
				if ((nSwipedT3Len & 0x8000) == 0x8000) nSwipedT3Len++;
			}
		}
		catch (Exception e)
		{
			s_Logger.fatal("Could not find beginning of track data");
			throw new JposException(JPOS_E_FAILURE,"Could not find beginnig of track data!", e);
		}
		
		// Example: take a 14-character reply with 'a' at index 5, "123" at 6 to 8, 'b' at 9, "45"
		// at 10 and 11, and two closing characters. The loop runs i from 5 to 11 and, once the
		// marker bit is masked off, leaves track 1 at 4 and track 2 at 3. Track 1 then gets
		// substring(6, 9), "123", and track 2 gets substring(10, 12), "45".
		nSwipedT1Len &= 0x7FFF;
		nSwipedT2Len &= 0x7FFF;
		nSwipedT3Len &= 0x7FFF;

		//	Build byte arrays for the requested data
		try
		{
			// A track whose marker is the alternative character (0xF1, 0xF2 or 0x73) is not
			// copied, so its array keeps its previous value. A track with no marker keeps position
			// 0 and is skipped too.
			if( nSwipedT1 > 0)
			{
				if(sSwipedData.charAt(nSwipedT1) != (char)0xF1)
				{
					s_Logger.debug("Track1 has data");
					__m_Track1DatabyteArray = new byte[nSwipedT1Len];
					__m_Track1DatabyteArray = sSwipedData.substring(nSwipedT1 + 1, 
						nSwipedT1 + nSwipedT1Len).getBytes();
				}			
			}
			if( nSwipedT2 > 0)
			{
				if(sSwipedData.charAt(nSwipedT2) != (char)0xF2)
				{
					s_Logger.debug("Track2 has data");
					__m_Track2DatabyteArray = new byte[nSwipedT2Len];
					__m_Track2DatabyteArray = sSwipedData.substring(nSwipedT2 + 1, 
						nSwipedT2 + nSwipedT2Len).getBytes();
				}			
			}
			if( nSwipedT3 > 0)
			{
				if(sSwipedData.charAt(nSwipedT3) != (char)0x73)
				{
					s_Logger.debug("Track3 has data");
					__m_Track3DatabyteArray = new byte[nSwipedT3Len];
					__m_Track3DatabyteArray = sSwipedData.substring(nSwipedT3 + 1, 
						nSwipedT3 + nSwipedT3Len).getBytes();
				}			
			}
		}
		catch (Exception e)
		{
			s_Logger.fatal("Could not make track data",e);
			throw new JposException(JPOS_E_FAILURE,"Could not make track data!", e);
		}
	}
	//	Event queue utility functions

	//	A little different here; at this point we know we have a string
	//	so use the dataCount to control the state
	protected Object dequeueEvent() throws JposException
	{
		// Returns null when the queue is empty, leaving the count unchanged.
		Object oEvent = null;
		if(__m_VectorOfEventsQueue.size() > 0)
		{
			// Events are inserted at index 0 and taken from the end, so the queue is first in,
			// first out. Data events, byte arrays and Strings lower the data count, as enqueueEvent
			// raised it for them; error events leave it unchanged.
			oEvent = __m_VectorOfEventsQueue.elementAt(__m_VectorOfEventsQueue.size() - 1);
			__m_VectorOfEventsQueue.removeElementAt(__m_VectorOfEventsQueue.size() - 1);
			if((oEvent instanceof DataEvent) || (oEvent instanceof String) || (oEvent instanceof byte[]))
			{
				setDataCount(-1);
			}
			return oEvent;
		}
		return null;
	}

	/**
	 * Statuses 1 and 2 both add the item at index 0 and raise the data count by one, whatever the
	 * item's type. Status 3 adds an error item and moves the state to error without touching the
	 * count. Any other status drops the item.
	 */
	protected void enqueueEvent(Object oData, int nStatus)
	{
		switch(nStatus)
		{
			case 1:
				__m_VectorOfEventsQueue.insertElementAt(oData,0);
				setDataCount(1);
				break;
			case 2:
				__m_VectorOfEventsQueue.insertElementAt(oData,0);
				setDataCount(1);
				break;
			case 3:
				// With data pending, the error goes to the last index, which dequeueEvent takes
				// next, so it is reported before the queued data. With no data pending, it goes to
				// index 0, behind any other queued items.
				int nPos = 0;	//	Head of queue
				if(__m_nDataCount > 0)
					nPos = __m_VectorOfEventsQueue.size();	//	End of queue
				__m_VectorOfEventsQueue.insertElementAt(oData, nPos);
				setState(JPOS_S_ERROR);
				break;
			default:
				break;
		}
	}

	/**
	 * Removes every item and zeroes the count together, so the two stay consistent.
	 */
	protected void vEmptyEventQueue()
	{
		//	Empty the event queue
		__m_VectorOfEventsQueue.setSize(0);
		resetDataCount();
	}

	protected void resetDataCount()
	{
		__m_nDataCount = 0;
	}

	/**
	 * Adds a delta rather than setting a value: enqueueEvent passes 1 and dequeueEvent passes -1.
	 */
	protected void setDataCount(int nData)
	{
		__m_nDataCount += nData;
	}

	/**
	 * Property accessor for the DataCount attribute
	 * */
	public int getDataCount() throws JposException
	{
		// Throws JPOS_E_CLOSED only in the closed state; otherwise it returns the running counter
		// kept by the queue methods.
		if (getState() == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED,"Device is not opened");
		}
		return __m_nDataCount;
	}//end getDataCount

	/**
	 * Walks from the last index, the oldest item, toward index 0 and returns the first String it
	 * finds, which is the oldest queued String, or null if there is none. The item stays in the
	 * queue.
	 */
	private Object oGetLastDataEvent()
	{
		for(int i = __m_VectorOfEventsQueue.size() - 1; i >= 0; i--)
		{
			if(__m_VectorOfEventsQueue.elementAt(i) instanceof String)
			{
				return __m_VectorOfEventsQueue.elementAt(i);
			}
		}
		return null;
	}	

	/*
	 * Members of IngenicoPINPadService113 beyond the i6k and et1k services' JavaPOS 1.7: they report
	 * version 1.7, so the control does not call the 1.8 to 1.13 ones.
	 */
	public boolean getCapStatisticsReporting() throws JposException
	{
		// The statistics and firmware capabilities are all reported as false; the matching
		// operations below do nothing and neither throw nor fill their output arguments.
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException
	{
		return false;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException
	{
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException
	{
		return false;
	}

	public void resetStatistics(String statisticsBuffer) throws JposException
	{
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException
	{
	}

	public void updateStatistics(String statisticsBuffer) throws JposException
	{
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException
	{
	}

	public void updateFirmware(String firmwareFileName) throws JposException
	{
	}

	/**
	 * Does nothing, so no property is reset by this call.
	 */
	public void clearInputProperties() throws JposException
	{
	}
}//end of BasePINPadService
