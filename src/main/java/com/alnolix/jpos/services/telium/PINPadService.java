package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoPINPadService113;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.MessageHandler_Telium;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.BasePINPadService;
import com.alnolix.jpos.services.i6k.KeyExchangeMsgHdlrJposEntryWrapper;
import com.alnolix.util.IngenicoUtility;
import com.alnolix.util.PromptsDOMParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the JavaPOS PIN pad service. The instance is also the Runnable for the two worker
 * threads started in claim. The queue thread delivers events to the application, and the poll
 * thread reads PIN, keypad and button data from the device. PIN entry goes through
 * beginEFTTransaction, then enablePINEntry, then the poll thread, then endEFTTransaction.
 */
public class PINPadService extends BasePINPadService implements
		IngenicoPINPadService113, Interface5992Const, Runnable {

	/**
	 * This is set to 0 on open and to 10 when PIN polling fails with one of the two port errors.
	 * No other value is assigned in this class.
	 */
	private int m_nErrorLocus; // 10 = communication

	private String m_sPinEncryptionSystem = "";

	private static Logger s_Logger = Logger.getLogger(PINPadService.class);

	/************************ constructor ************************/
	public PINPadService(String deviceServiceDescription,
			JposEntry jposEntry) throws JposException {
        super(deviceServiceDescription, jposEntry);
        
        __m_nDeviceServiceVersion = Version.getServiceVersionMajorMinorRelease();
        __m_MessageHandler = new MessageHandler_Telium(this, jposEntry);
        
        // The insertion order of this map decides the order of the language and prompt lists built
        // from it.
        m_hmPromptsMap = new LinkedHashMap <String, PromptsDOMParser.LangWrapper>();
		m_PromptsDOMParser = new PromptsDOMParser();
	}

	/*********************** toString **************************/
	public String toString() {

		// This is used for the debug trace at the end of open.
		StringBuffer sb = new StringBuffer();
		sb.append("\nHash code: ");
		sb.append(this.hashCode());
		sb.append("\nDevice Service Description: ");
		sb.append(__m_sDeviceServiceDescription);
		sb.append("\nDevice Service Version: ");
		sb.append(__m_nDeviceServiceVersion);

		return sb.toString();
	}

	/*******************************getPromptsMap	*******************************/
	public LinkedHashMap<String, PromptsDOMParser.LangWrapper> getPromptsMap() {
		return m_hmPromptsMap;
	}
	
	/*******************************getPromptsDOMParser	*******************************/
	public PromptsDOMParser getPromptsDOMParser() {
		return m_PromptsDOMParser;
	}
	
   /**
    * Sets the maximum length for the PIN. This property cannot be set while
    * PIN entry is enabled.
    * 
    * @param maximumPINLength - Maximum length for the PIN
    * @throws JposException -
    * ERROR_ILLEGAL 106 - PIN entry has been enabled.
    * ERROR_CALLING E_CLOSED if device not open
    */
	public void setMaximumPINLength(int maximumPINLength)
	throws JposException {
		if (!getOpen())
		{
			String sErrorMsg = "Device is not opened";
			throw new JposException(JposConst.JPOS_E_CLOSED, sErrorMsg);
		}
		if (__m_bPINEntryEnabled)
		{
			String sErrorMsg = "Can not set property - enablePINEntry called"; 
			throw new JposException( JposConst.JPOS_E_ILLEGAL, sErrorMsg);
		}
		// The value is sent to the device before the field is stored, so a failed update keeps the
		// old length. There is no range check, and beginEFTTransaction may overwrite the value
		// from PinPadMaxDigitKey.
		updateAppVars("PINMAXKEY=" + maximumPINLength);
		__m_nMaximumPINLength = maximumPINLength;
	}

   /**
    * Sets the minimum length for the PIN. This property cannot be set while
    * PIN entry is enabled.
    *
    * @param minimumPINLength - Minimum length for the PIN
    * @throws JposException -
    * ERROR_ILLEGAL 106 - PIN entry has been enabled.
    * ERROR_CALLING E_CLOSED if device not open
	*/
	public void setMinimumPINLength(int minimumPINLength) 
	throws JposException {
		if (!getOpen())
		{
			String sErrorMsg = "Device is not opened";
			throw new JposException(JposConst.JPOS_E_CLOSED, sErrorMsg);
		}
		if (__m_bPINEntryEnabled)
		{
			String sErrorMsg = "Can not set property - enablePINEntry called"; 
			throw new JposException( JposConst.JPOS_E_ILLEGAL, sErrorMsg);
		}

		// The value is sent to the device before the field is stored, so a failed update keeps the
		// old length. There is no range check, and beginEFTTransaction may overwrite the value
		// from PinPadMinDigitKey.
		updateAppVars("PINMINKEY=" + minimumPINLength);
		__m_nMinimumPINLength = minimumPINLength;
	}
	
	/*******************************getAvailablePromptsList*******************************/
	/**
	* Returns the IDs of the available prompts. If the device does not support
	* the prompt list variable, the list is taken from the prompts XML file.
	*/
	public String getAvailablePromptsList() throws JposException {
		if (!getOpen())	{
			String sErrorMsg = "Device is not opened";
			throw new JposException(JposConst.JPOS_E_CLOSED, sErrorMsg);
		}
        
		// The device variable takes precedence, and its value replaces the cached list on every
		// call.
		try {
        	String sPromptLIST = getAppVarReturnValueString( "ro_PINPROMPTLIST" );
        	__m_sAvailablePromptsList = sPromptLIST;
        } catch (JposException je) {
        	s_Logger.debug("pinprompt list variable is not supported, try to parse securprompt.xml");
        	
        	// The XML file is read only when nothing is cached and the prompts map is still empty,
        	// so it is parsed at most once per loaded map.
        	if (__m_sAvailablePromptsList == null || __m_sAvailablePromptsList.length() <= 0)
    		{
        		if(m_hmPromptsMap.isEmpty())
        		{
        			// parse prompts xml file
        			updateAvailablePromptsList();
        			// get supported languages
            		updateAvailableLanguagesList();
        		}
    		}
        }
        
		return __m_sAvailablePromptsList;
	}
	
	private synchronized void updateAvailableLanguagesList() 
	throws JposException {
		
		// The list is rebuilt from the keys of the prompts map: lang2 becomes es,US, lang3 becomes
		// fr,CA and any other key becomes en,US, separated by semicolons. Keys lang1 and lang3
		// give "en,US;fr,CA". An empty map gives an empty list, because the trailing separator
		// is cut with substring only when there is one.
		Iterator<String> it = m_hmPromptsMap.keySet().iterator();
		__m_sAvailableLanguageList = "";
		
		while(it.hasNext()){
			String sValue = String.valueOf(it.next());
			
			if (sValue.equalsIgnoreCase("Lang2"))
				__m_sAvailableLanguageList += "es,US";
			else if (sValue.equalsIgnoreCase("Lang3"))
				__m_sAvailableLanguageList += "fr,CA";
			else
				__m_sAvailableLanguageList += "en,US";
			
			__m_sAvailableLanguageList += ";";
		}
		if (__m_sAvailableLanguageList.length() > 0)
			__m_sAvailableLanguageList = __m_sAvailableLanguageList.substring(0, __m_sAvailableLanguageList.length()-1);
		
	}
	
	private synchronized void updateAvailablePromptsList() 
	throws JposException {
		s_Logger.debug("update Available Prompts List");
		byte [] bHexData = null;
		byte [] bFileName = null;
		String sFileName = "securprompt.xml";
		int nIdx = 0;
				
	    bFileName = sFileName.getBytes();
	    
	    // The request is STX, length, message code, file name, then CRC. "securprompt.xml" is 15
	    // bytes, so the request is 19 bytes with 19 in the length byte.
	    bHexData = new byte[ bFileName.length + 4 ];
	    
        bHexData[ nIdx++ ] = 5;	// STX
        bHexData[ nIdx++ ] = (byte)bHexData.length;	// PSA
        bHexData[ nIdx++ ] = (byte)0x94; //GET_DATA;
        
        System.arraycopy( bFileName, 0, bHexData, nIdx, bFileName.length );
        nIdx += bFileName.length;
        
        // The CRC covers every byte before it.
        bHexData[ bHexData.length - 1 ] = 
        	IngenicoUtility.calcCRC( bHexData, bHexData.length - 1 );	// CRC
	    
        // the response is parsed into the prompts map by directIO
        directIO(1, 0, bHexData );
        
		// This uses the same language-to-key mapping as setPrompt.
		String sPromptlocalLangId = "Lang1";
		String sLocalLangId = getPromptLanguage();
        if (sLocalLangId.equalsIgnoreCase("es,US"))
        	sPromptlocalLangId = "Lang2";
        else if (sLocalLangId.equalsIgnoreCase("fr,CA"))
        	sPromptlocalLangId = "Lang3";
                
		PromptsDOMParser.LangWrapper langWrapper = m_hmPromptsMap.get(sPromptlocalLangId.toLowerCase());
        if(langWrapper != null)
    	{
    		__m_sAvailablePromptsList = "";
    		Map langItemWrapperMap = 
        		((PromptsDOMParser.LangItemWrapper)langWrapper.getLangItemWrapperMap().get("pin")).getLangItemModuleWrapperMap();
	        
	        Iterator itr = langItemWrapperMap.entrySet().iterator();
	        while(itr.hasNext())
	        {
	            Map.Entry entry = (Map.Entry)itr.next();
	            PromptsDOMParser.LangItemModuleWrapper lMW = (PromptsDOMParser.LangItemModuleWrapper)entry.getValue();
	            __m_sAvailablePromptsList += lMW.getAttributeValue("id");
	            __m_sAvailablePromptsList += ",";
	        }
	        // This drops the trailing comma, so ids 1, 2 and 3 give "1,2,3". At least one prompt
	        // is needed.
	        __m_sAvailablePromptsList = __m_sAvailablePromptsList.substring(0, __m_sAvailablePromptsList.length()-1);
    	}
	}
	
	/********************************************************************/
	/**
	 * Open the service
	 * @param logicalName of service
	 * @param eventCallbacks
	 * @throws JposException
	 */
	public synchronized void open(String logicalName,
			EventCallbacks eventCallbacks) throws JposException {

		super.open(logicalName, eventCallbacks);
		
		m_nErrorLocus = 0;
		
		// version dependent functionality
		if ( __m_nAppVersion >= 140 ) {			
			// Application version 140 and above advertises four languages.
			__m_nCapLanguage = 3;
			__m_sAvailableLanguageList = "en,US;fr,CA;en,CA;es,US";
		}
		
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(__m_sDeviceServiceDescription);
		}
		
		// ENCRYPTION
		/* Determine the type of encryption */
		readPinEncryptionSystem();
		
		/* Start the communication thread */
		MultiCommunicatorManager.getInstance().startMultiCommunicator(
				__m_JposEntry, this, __m_MessageHandler);
		setOpenedStatus(true);

		/* PowerReporting support, read after setOpenedStatus(true), which sets it to none */
		__m_nCapPowerReporting = 0;
		if (__m_JposEntry.hasPropertyWithName("EnablePowerReporting") ){
			// EnablePowerReporting must be an Integer in the configuration.
			__m_nCapPowerReporting =  
				(Integer)__m_JposEntry.getPropertyValue("EnablePowerReporting");
			s_Logger.info("Configuration file has property EnablePowerReporting value set to " + __m_nCapPowerReporting);
		}

		// Prompt 1 and en,US are the defaults. A configured currentPromptLanguage replaces the
		// language exactly as written, without the mapping that claim applies.
		__m_nPrompt = 1;
		__m_sPromptLanguage = "en,US";
		// The list is cleared so the prompt list is fetched again on the first request.
		__m_sAvailablePromptsList = null;
		if (__m_JposEntry.hasPropertyWithName("currentPromptLanguage")) 
			__m_sPromptLanguage = (String) __m_JposEntry.getPropertyValue("currentPromptLanguage");
		
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(toString());
		}
	}

	/******************************* claim *******************************/
	/**
	 * Claim the service
	 * 
	 * @param timeout
	 * @throws JposException with Error code:
	 * 	JPOS_E_CLOSED if device not open, JPOS_E_CLAIMED if already claimed
	 */
	public synchronized void claim(int timeout) 
	throws JposException {

		if (!getOpen()) {
			String sErrorMsg = "Device is not opened";
			throw new JposException(JposConst.JPOS_E_CLOSED, sErrorMsg);
		}

		if (getClaimed()) {
			String sErrorMsg = "Device already claimed";
			throw new JposException(JposConst.JPOS_E_CLAIMED, sErrorMsg);
		}

		// The threads are started once and kept until release clears the flag.
		if ( !__m_bThreadAlive ) {
		
			__m_bThreadAlive = true;
		
			__m_QueueThread = new Thread(this, "TAG_INGENICO_PINPadQueue");
			__m_QueueThread.start();
		
			__m_IOThread = new Thread(this, "TAG_INGENICO_PINPadEvents");
			__m_IOThread.start();
		}
		
		setClaimedStatus(true);
		claimRSA();
		
		// Only the primary language in the configuration counts. "es" gives es,US and "fr" gives
		// fr,CA. Anything else, including en,CA, gives en,US.
		String sPromptlocalLangId = "en,US";
        if ( __m_JposEntry.hasPropertyWithName("currentPromptLanguage") ) 
        	sPromptlocalLangId = (String) __m_JposEntry.getPropertyValue("currentPromptLanguage");
        	        
		if( IngenicoUtility.getPrimaryLangID(sPromptlocalLangId).equalsIgnoreCase("es") )
			setPromptLanguage("es,US");
		else if ( IngenicoUtility.getPrimaryLangID(sPromptlocalLangId).equalsIgnoreCase("fr") )
			setPromptLanguage("fr,CA");
		else
			setPromptLanguage("en,US");
		
		doClaimFormAction(true);
		s_Logger.debug("PINPad claimed");
	}

	/******************************* release *******************************/
	/**
	 * Release the service
	 * 
	 * @throws JposException with Error code:
	 * 	ERROR_CALLING E_CLOSED if device not open
	 * 	JPOS_E_NOTCLAIMED if device not claimed
	 */
	public synchronized void release() 
	throws JposException {

		if (!getOpen()) {
			String sErrorMsg = "Device is not opened";
			throw new JposException(JposConst.JPOS_E_CLOSED, sErrorMsg);
		}
		
		if (!getClaimed()) {
			String sErrorMsg = "Device is not claimed";
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, sErrorMsg);
		}

		if ( getDeviceEnabled() ) {
			setDeviceEnabled(false);
		}
		
		// Polling is stopped before the threads are told to end.
		setSOPollState(1); // polling stopped
		// The threads are not joined. Each sees the flag after its current pass and exits.
		__m_bThreadAlive = false;

		__m_IOThread = null;
		__m_QueueThread = null;

		// Undelivered events are dropped.
		vEmptyEventQueue();
		
		setState(JposConst.JPOS_S_IDLE);
		setClaimedStatus(false);
		__m_nLevel = 0;
		
		doClaimFormAction(false);
		s_Logger.debug("PINPad released");
	}


	/*****************retrieveKeyMinMaxProperties***********************************/
	private synchronized String retrieveKeyMinMaxProperties() {
		
		// This builds "PINMINKEY=n\nPINMAXKEY=m" from the configuration, so 4 and 12 give
		// "PINMINKEY=4\nPINMAXKEY=12". Either part is left out when its property is missing. Both
		// properties must be Integer, and they also overwrite the stored minimum and maximum
		// lengths.
		String sKeyMinMaxProps = "";
		
		if (__m_JposEntry.hasPropertyWithName( "PinPadMinDigitKey" )) {
			sKeyMinMaxProps += "PINMINKEY=";
			sKeyMinMaxProps += (Integer) __m_JposEntry.getPropertyValue( "PinPadMinDigitKey" );
			sKeyMinMaxProps += '\n';
			__m_nMinimumPINLength = (Integer)__m_JposEntry.getPropertyValue( "PinPadMinDigitKey" );
		}
        
		if (__m_JposEntry.hasPropertyWithName( "PinPadMaxDigitKey" )) {
			sKeyMinMaxProps += "PINMAXKEY=";
			sKeyMinMaxProps += (Integer) __m_JposEntry.getPropertyValue( "PinPadMaxDigitKey" );
			__m_nMaximumPINLength = (Integer) __m_JposEntry.getPropertyValue( "PinPadMaxDigitKey" );
		}
		
		return sKeyMinMaxProps;
	}

	/*****************readPinEncryptionSystem / getPinEncryptionSystem***********************************/
	// The configured PIN encryption system (PINPadSystem: M/S, DUKPT or RSA), "" when none is set.
	// beginEFTTransaction uses it when it is given none.
	private void readPinEncryptionSystem() {
		m_sPinEncryptionSystem = "";
		if (__m_JposEntry.hasPropertyWithName("PINPadSystem")) {
			m_sPinEncryptionSystem = (String) __m_JposEntry.getPropertyValue("PINPadSystem");
			s_Logger.info("Encryption type: " + m_sPinEncryptionSystem);
		}
	}

	private String getPinEncryptionSystem() {
		return m_sPinEncryptionSystem;
	}

	/*****************claimRSA***********************************/
	// With RSA PIN encryption, the terminal is given the public key of the configuration (RSAKey)
	// to encrypt the PIN with.
	private void claimRSA() throws JposException {
		if (getPinEncryptionSystem().equalsIgnoreCase("RSA") && __m_JposEntry.hasPropertyWithName("RSAKey")) {
			updateAppVars(UIA_VAR_RSA_KEY + __m_JposEntry.getPropertyValue("RSAKey"));
		}
	}

	/*****************retrievedDisplayHTML***********************************/
	// The PIN entry form: the given one, else the default of the terminal model.
	private String retrievedDisplayHTML(String sForm) throws JposException {
		return sForm != null ? sForm : getDefaultHTM(4, __m_MessageHandler.getTerminalModel(), 0);
	}
	
	/******************************* setDeviceEnabled *******************************/
	/**
	 * Set the enabled state
	 * 
	 * @param enable
	 * @throws JposException with Error code:
	 * 	ERROR_CALLING E_CLOSED if device not open
	 * 	JPOS_E_NOTCLAIMED if device not claimed
	 */
	public synchronized void setDeviceEnabled(boolean enable) 
	throws JposException {

		String sAppVarData = "";
		
		if (!getOpen()) {
			String sErrorMsg = "Device is not opened";
			s_Logger.fatal(sErrorMsg);
			throw new JposException(JposConst.JPOS_E_CLOSED, sErrorMsg);
		}

		if (!getClaimed()) {
			String sErrorMsg = "Device is not claimed";
			s_Logger.fatal(sErrorMsg);
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, sErrorMsg);
		}

		// Any call, whether enabling or disabling, ends an open transaction: PIN entry is aborted,
		// or the EFT fields are reset.
		if ( __m_bPINEntryEnabled ) {
			abortPinEntry();
		} else if ( __m_bBeginEFTTransaction ) {

			__m_bBeginEFTTransaction = false;
			__m_sEncryptionType = "";
			__m_nCurrentKey = -1;
			__m_sAccountNumber = "";
		}
		
		// Enabling an already enabled device only logs. The tone settings below are still sent.
		if ( getDeviceEnabled() && enable ) {
			s_Logger.info("PINPad already enabled");
		} else {
			__m_bPINEntryEnabled = false;
			setDeviceEnabledStatus(enable);
		}
		
		// Disabling resets the health level, marks power as unknown and stops power notification.
		if ( !enable ) {
			__m_nLevel = 0;
			PowerState(JposConst.JPOS_PS_UNKNOWN);
			MultiCommunicatorManager.getInstance().disablePowerNotifyThread(
		    														this);
		} else {
			String sToneProps = retrieveToneProperties();
	        
			sAppVarData += sToneProps;
			if (sAppVarData.length() > 0) {
				updateAppVars( sAppVarData );
			}
			
			/*
		     * PowerReporting support
		     */
			if ( __m_nCapPowerReporting != 0
				&& __m_nPowerNotify == JposConst.JPOS_PN_ENABLED ) {
				// Power reporting starts only when it is configured and PowerNotify is enabled.
				PowerState(JposConst.JPOS_PS_ONLINE);
				MultiCommunicatorManager.getInstance().enablePowerNotifyThread(
			    														this);
			}
		}
		
		
		doDeviceEnableFormAction(enable);
		setState(JposConst.JPOS_S_IDLE);
	}

	/******************************* beginEFTTransaction *******************************/
	/**
	 * Begin an EFT transaction
	 * 
	 * @param pinEncryptionSystem
	 * @param terminalNumber
	 * @throws JposException with Error code:
	 * 	ERROR_CALLING E_CLOSED if device not open
	 *  ERROR_CALLING JPOS_E_NOTCLAIMED if not claimed
	 *  ERROR_CALLING JPOS_E_DISABLED if disabled
	 *  
	 *  106 : JPOS_E_ILLEGAL if busy or on invalid parameters
	 *  114 : JPOS_E_EXTENDED if the encryption key is missing
	 */
	public void beginEFTTransaction(String pinEncryptionSystem,
			int terminalNumber) 
	throws JposException {
		// A null system falls back to the configured one, and a warning is logged below.
		String sEncryptionSystemUsed = pinEncryptionSystem == null ? getPinEncryptionSystem() : pinEncryptionSystem;
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}

		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
		}
		
		if (__m_bBeginEFTTransaction) {
			String sErrMsg = "Can not carry out this function while begin eft is enabled";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is busy");
		}
		if (__m_bPINEntryEnabled) {
			String sErrMsg = "Can not carry out this function while PIN entry is enabled";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device is busy");
		}

		if (pinEncryptionSystem == null) {
			s_Logger.warn(String.format("Configure Encryption is %s and supplied Encryption is null",
					getPinEncryptionSystem()));
		}
		
		// This runs before the account check. With __m_bOnGuardEnabled it replaces the account
		// number with sixteen zeros, which then passes the length test.
		clearInput();
		
		// Validate the account number
		if (!sEncryptionSystemUsed.equalsIgnoreCase("RSA")) {
			 // Every system other than RSA needs an account number of 1 to 24 characters.
			 if(__m_sAccountNumber == null || 
					 __m_sAccountNumber.length() < 1 || __m_sAccountNumber.length() > 24) {
				throw new JposException( JposConst.JPOS_E_ILLEGAL, "Account Number invalid");
			 }
		}
		
        int iKeyIndex = 1;
        int iEncryptionMethod = 1;

		// M/S and DUKPT accept terminal numbers 0 to 9 only, while RSA takes the value unchecked.
		// Any other system name is rejected.
		if ( sEncryptionSystemUsed.equalsIgnoreCase( "M/S" ) ) {

			// Validate Terminal Number
			if (terminalNumber < 0 || terminalNumber > 9) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Invalid Transaction Host");
			}
			iEncryptionMethod = 0; // M/S
			__m_nCurrentKey = terminalNumber;
		} else if ( sEncryptionSystemUsed.equalsIgnoreCase( "DUKPT" ) ) {

			// Validate Terminal Number
			if (terminalNumber < 0 || terminalNumber > 9) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Invalid Transaction Host");
			}
			iEncryptionMethod = 1; // DUKPT
			__m_nCurrentKey = terminalNumber;
			
		} else if ( sEncryptionSystemUsed.equalsIgnoreCase("RSA") ) { 

			__m_nCurrentKey = terminalNumber;

			iEncryptionMethod = 2; // RSA
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Invalid PIN Pad Management system");
		}
		
		try {
			// The key check runs before any variable is sent. If it fails or the key is missing,
			// the current key is reset to -1 and nothing reaches the device.
			if (!checkEncryptionKeyStatus(__m_nCurrentKey, iEncryptionMethod)) {
				s_Logger.debug("key check fails");
				throw new JposException(JposConst.JPOS_E_EXTENDED, 201, "Encryption key missing");
			}
		} catch (JposException je) {
			s_Logger.debug("error happens during key check: " + je.getMessage());
			__m_nCurrentKey = -1;
			throw je;
		}
		
		// This collects newline-separated NAME=value pairs that are sent to the device in one
		// updateAppVars call.
		StringBuffer sb = new StringBuffer();
	    
		// Only providing certain properties if DUKPT or M/S is used
		if (iEncryptionMethod != 2) {
			// Application versions 1 to 140 get the short set. Version 0 and versions above 140
			// get the set with timeouts and s_PINCARDNUMBER.
			if (__m_nAppVersion <= 140 && __m_nAppVersion > 0) {

				sb.append("KEYINDEX=").append(__m_nCurrentKey).append('\n');

				sb.append("CARDNUMBER=").append(__m_sAccountNumber).append('\n');
				
				sb.append("PROMPTINDEX=" + __m_nPrompt).append('\n');
				sb.append("PINENCRYPTION=" + iEncryptionMethod).append('\n');
			} 

			else {
				// Timeout values
				if (__m_JposEntry.hasPropertyWithName("pinTimeout1")) {
					// Timeout properties must be stored as Byte in the configuration, or the cast
					// fails.
					sb.append("PINFIRSTTIMEOUT=").append(((Byte) __m_JposEntry.getPropertyValue("pinTimeout1")).byteValue()).append('\n');
				}
				if (__m_JposEntry.hasPropertyWithName("pinTimeout2")) {
					sb.append("PININTERKEYTIMEOUT=").append(((Byte) __m_JposEntry.getPropertyValue("pinTimeout2")).byteValue()).append('\n');
				}
				sb.append("KEYINDEX=").append(__m_nCurrentKey).append('\n');

				sb.append("CARDNUMBER=").append(__m_sAccountNumber)
						.append('\n');

				// Card number variant of the PIN variable
				sb.append("s_PINCARDNUMBER=").append(__m_sAccountNumber)
						.append('\n');

				sb.append("PROMPTINDEX=" + __m_nPrompt).append('\n');
				sb.append("PINENCRYPTION=" + iEncryptionMethod).append('\n');
				
			}

			// Find the key min and key max properties to be set
			String sKeyMinMaxProps = retrieveKeyMinMaxProperties();
			
			// This also copies the configured limits into the minimum and maximum PIN length
			// fields, overriding values set through the setters.
			if (sKeyMinMaxProps != null && sKeyMinMaxProps.length() > 0)
				sb.append(sKeyMinMaxProps).append('\n');

		}
		else {
			// RSA sends only the prompt index and the method.
			sb.append("PROMPTINDEX=" + __m_nPrompt).append('\n');
			sb.append("PINENCRYPTION=" + iEncryptionMethod).append('\n');
		}
		
		// The language number is 2 for Spanish, 3 for French and 1 for anything else, taken from
		// the primary language of the prompt language.
		int nLanguage = 1;
		
		if( IngenicoUtility.getPrimaryLangID( getPromptLanguage() ).equalsIgnoreCase("es") )
			nLanguage = 2;
		else if( IngenicoUtility.getPrimaryLangID( getPromptLanguage() ).equalsIgnoreCase("fr") )
			nLanguage = 3;
		
		// This is the last variable, so it has no trailing newline.
		sb.append("CURRENTLANGUAGE=").append(nLanguage);

		updateAppVars( new String(sb) );
		
		// The flag is set only after the variables were sent, so a failed send leaves no
		// transaction open.
		__m_bBeginEFTTransaction = true;

		if ( iEncryptionMethod == 0 )
			__m_sEncryptionType = "M/S";
		else if ( iEncryptionMethod == 2 )
			__m_sEncryptionType = "RSA";
		else
			__m_sEncryptionType = "DUKPT";

		__m_nCurrentKey = terminalNumber;
	}

   /**
	* This function is implemented in the device by making a 0xA3 request.
	* <p><b>NOTE:</b></p>
    * 
    * CHECK_KEY_STATUS allows the host to verify that a key is loaded.
    * 
	* @param  terminalNumber
	* @param  pinEncryptionSystem
	* @throws JposException -
	*  
	* 111 : JPOS_E_FAILURE on a bad CRC in the response
    * 
   */
	private boolean checkEncryptionKeyStatus(int terminalNumber, int pinEncryptionSystem) 
	throws JposException {
		boolean keyStatus=false;
		byte[] bTxBuf = new byte[ 2 ];
		byte[] bRxBuf = null;
		int i = 0;
	
		// Both values are sent as single bytes, so only their low eight bits reach the device.
		bTxBuf[ i++ ] = (byte) terminalNumber;	// terminal number
		bTxBuf[ i++ ] = (byte) pinEncryptionSystem;	// pin encryption method

		try {
			bRxBuf = __m_MessageHandler.sendRcvMsg((byte) 0xA3, bTxBuf,
				(byte) bTxBuf.length);
		    	
			/* Validate CRC */
			int nMsgLen = bRxBuf[1] & 0xFF;
	
			// The reply length comes from byte 1, read unsigned. The CRC is the last byte of the
			// reply and covers every byte before it.
			if (IngenicoUtility.calcCRC(bRxBuf, nMsgLen - 1) != bRxBuf[nMsgLen - 1]) {
				String sErrMsg = "keystatus response get bad crc";
				s_Logger.error(sErrMsg);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			} 
			
			/* checkKeyStatus Return Code */
			switch(bRxBuf[3]) {
				// Status byte 3 is compared as a signed byte. Any status other than 0 and -9 also
				// returns false.
				case 0:	// key present
					s_Logger.debug("check key status successful");
					keyStatus=true;
					break;
				case -9:	// key not present
					s_Logger.debug("check key status fails");
					keyStatus=false;
					break;
			}
		} catch (JposException je) {
			throw je;
		}
		
		return keyStatus;
	}

	/************************** displayPin **************************/
	/** displayPin
	 * Utility function called by enablePINEntry, used to ask the device
	 * to display the PIN entry form
	 * 
	 * @param   File file
	 * @throws  JposException
	 **/
	private void displayPin(File file) 
	throws JposException
	{
		
		// Only the file name is sent, without directories, so "forms/pin.html" sends "pin.html".
		byte[] bFile = file.getName().getBytes();
		
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(IngenicoUtility.getMsgBytes_( bFile,bFile.length));
			s_Logger.debug(file.getName() + " File length: " + bFile.length);
		}
		int nIdx=0;
		
		try {
            byte [] bRxBuf = null;

            // The layout is STX, length, message code, name bytes, then CRC. An 8-byte name gives
            // a 12-byte message with 12 in the length byte.
            byte [] bTxBuf = new byte[ bFile.length + 4 ];
        	
            bTxBuf[ nIdx++ ] = 5;	// STX
            bTxBuf[ nIdx++ ] = (byte)bTxBuf.length;	// PSA
            bTxBuf[ nIdx++ ] = (byte)0x92; //SHOW_TEXT;
        
            System.arraycopy( bFile, 0, bTxBuf, nIdx, bFile.length );
            nIdx += bFile.length;
            
            bTxBuf[ bTxBuf.length - 1 ] = 
            		IngenicoUtility.calcCRC( bTxBuf, bTxBuf.length - 1 );	// CRC
            
            bRxBuf = __m_MessageHandler.sendMyMsg( bTxBuf, bTxBuf.length );
            
            // Any status other than 0 in byte 3 is a failure.
            if ( bRxBuf[ 3 ] == 0X00 ) {
                // Request approved
            } else {
            	String sErrMsg = String.format("Invalid response code from device 0x%02X",
            	   bRxBuf[ 3 ]);
            	s_Logger.fatal(sErrMsg);
            	throw new JposException(
				   		JposConst.JPOS_E_FAILURE, sErrMsg );
            }
            
		} catch (Exception e) {
			// Every exception, including the status failure above, is rethrown as E_FAILURE with
			// the device's last error text.
			String sErrorText = getLastError();
			s_Logger.fatal("Could not display file " + file.getName() + ". Error Msg: " + sErrorText, e);
			throw new JposException(JposConst.JPOS_E_FAILURE, 
									"Could not display file " + file.getName() + ". Error Msg: " + sErrorText, e);
		}
	}
	
	/**
	* Enables PIN entry and displays the PIN entry form
	* 
	* This method displays a form on the screen which requires user intervention
	* 
	* @throws JposException with Error code:
	*    ERROR_CALLING E_CLOSED if device not open
	*    ERROR_CALLING JPOS_E_NOTCLAIMED if not claimed
	*    ERROR_CALLING JPOS_E_DISABLED if disabled or BeginEFTTransaction not called
	*    
	*    111 : JPOS_E_FAILURE if PIN entry is already enabled or the form could not be started
	*/
	public void enablePINEntry() throws JposException {

		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}
		
		if (!getDeviceEnabled()) {
			String sErrMsg = "Device not enabled";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
		}
		
		if (!__m_bBeginEFTTransaction) {
			String sErrMsg = "Can not carry out this function while begin eft is not enabled";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_DISABLED, 
					"Unsupported functionality.");
		}

		/* PIN Entry already enabled */
		if (__m_bPINEntryEnabled) {
			String sErrMsg = "PIN entry is enabled.";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"PIN Entry Enabled");
		}
	
		File file = null;
		// The form source, from lowest to highest priority, is retrievedDisplayHTML(null), then
		// "PinEntry", then "pinform".
		String sForm = retrievedDisplayHTML( null ); 
		
		if (__m_JposEntry.hasPropertyWithName("pinform")) {
			sForm = (String) __m_JposEntry.getPropertyValue("pinform");
		}
		else if (__m_JposEntry.hasPropertyWithName("PinEntry")) {
			sForm = (String) __m_JposEntry.getPropertyValue("PinEntry");
		}
		
		file = new File(sForm);
		
		try {
			displayPin( file );
		} catch (JposException jePin) {
			s_Logger.fatal("Could not display form", jePin);
			throw jePin;
		} catch (Exception e) {
			s_Logger.fatal("Could not display form", e);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not start form", e);
		}

		// State and poll bit 8 change only after the form is shown, so a display failure leaves
		// PIN entry off.
		setState(JposConst.JPOS_S_BUSY);
		addSOPollState(8); // poll for PIN
		__m_bPINEntryEnabled = true;			
	}

   /**
    * Enables PIN entry without displaying a form.
    *   
    * @param entryMode
    * @throws JposException
    */
	public void enablePINEntry(int entryMode)
	throws JposException {
		// This skips the open, claim and EFT checks and shows no form. It only arms polling for
		// PIN data.
		if (!getDeviceEnabled()) {
			String sErrMsg = "Device not enabled";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_DISABLED, sErrMsg);
		}

		/* PIN Entry already enabled */
		if (__m_bPINEntryEnabled) {
			String sErrMsg = "PIN entry is enabled.";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"PIN Entry Enabled");
		}

		try {
			setState(JposConst.JPOS_S_BUSY);

			/* Add pin to sopoll */
			addSOPollState(8);

			__m_bPINEntryEnabled = true;

		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not enable PIN entry", e);
		}
	}

	/************************** abortPinEntry *********************************/
	private void abortPinEntry() 
	throws JposException {

		// This requires an enabled device and an open transaction or PIN entry, and it ends both
		// the PIN entry and the transaction.
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
		}

		if (!__m_bBeginEFTTransaction && !__m_bPINEntryEnabled) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"EFTTransaction never started");
		}

		__m_nCurrentKey = -1;
		
		setState(JposConst.JPOS_S_IDLE);
		removeSOPollState(8);
		__m_bPINEntryEnabled = false;
		__m_bBeginEFTTransaction = false;
	}

	/******************************* run *******************************/
	/**
	 * Runnable entry point for the event queue thread and the polling thread
	 */

	public void run() {

		// Both worker threads run this method, and comparing the current thread with the stored
		// references picks the role. Once release nulls or claim replaces the references, a thread
		// still running matches neither role and leaves the loop.
		Thread curThread = Thread.currentThread();

		while (__m_bThreadAlive && (curThread == __m_QueueThread || curThread == __m_IOThread)) {
			if (curThread == __m_QueueThread) {
				try {
					// Events stay queued while the service is closed, data events are disabled, or
					// events are frozen.
					if (getOpen() 
					&& getDataEventEnabled() 
					&& !getFreezeEvents()) {
							Object dataObject = dequeueEvent();
							if (dataObject != null) {
								if (dataObject instanceof DataEvent) {
									// Data events are switched off before each delivery, so the
									// application must re-enable them to get the next event.
									// Direct IO data from the queue is handled the same way.
									setDataEventEnabled(false);
									s_Logger.debug("Firing PINPad DataEvent: "
											+ dataObject.toString()
											+ " with status: "
											+ ((DataEvent) dataObject)
													.getStatus());
									__m_EventCallbacks
											.fireDataEvent((DataEvent) dataObject);
									doDataEventFormAction();
								} else if (dataObject instanceof byte[]) {
									setDataEventEnabled(false);
									// Each queued direct IO event gets a rising number as its
									// event number, and its byte count becomes the data value.
									__m_nDirectIOCount++;
									s_Logger
											.debug("Firing PINPad DirectIOEvent: "
													+ IngenicoUtility
															.getMsgBytes((byte[]) dataObject));
									__m_EventCallbacks
											.fireDirectIOEvent(new DirectIOEvent(
													__m_EventCallbacks
															.getEventSource(),
													__m_nDirectIOCount,
													((byte[]) dataObject).length,
													dataObject));
								} else {
									// Anything that is neither a DataEvent nor a byte array is
									// cast to ErrorEvent, so only these three kinds may be queued.
									__m_EventCallbacks
											.fireErrorEvent((ErrorEvent) dataObject);
									s_Logger.debug("Fire an Error event");
									doErrorEventFormAction();
								}
							}
						}
				} 
				catch (JposException je) {
					// A failed delivery is only logged, and the thread keeps running.
					s_Logger.warn( "Caught JposException in Queue Thread ", je );
				}
			} else if (curThread == __m_IOThread) {
				try {
					// PIN polling (bit 8) takes priority over keypad polling (bit 4), which takes
					// priority over the amount answer that verifyAmount waits for (bit 0x10). Only
					// one kind is serviced per pass.
					if ( (getSOPollState() & 8)
							== 8) {
						s_Logger.debug("PINPad Polling Wait On Pin");
						bWaitOnPIN();
					} else if ((getSOPollState() & 4) 
												== 4) {
						waitOnButtonData( true ); /* Keypad */
					}
					else if ((getSOPollState() & 0x10)
									== 0x10) {
						bWaitOnKeypadData(); /* Amount verification */
					}
				}

				catch (JposException je) {
					// A poll failure queues an ErrorEvent, with locus INPUT_DATA when data is
					// pending, and stops all polling by setting poll state 1.
					enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
							JposConst.JPOS_E_FAILURE, 0,
							(__m_nDataCount > 0) ? 
								JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), 3);
					setState(JposConst.JPOS_S_IDLE);
					setSOPollState(1);
				}
			}
			// Every pass, whether delivering or polling, ends with a pause of 750. The loop ends
			// once __m_bThreadAlive is false.
			Sleep(750, s_Logger);
		} // while
	}

	/******************************** bWaitOnKeypadData ********************************/
	private boolean bWaitOnKeypadData() 
	throws JposException {

		UIAMessageMapper msgNew = null;
		byte[] bUIAX16MsgKeypad = { 5, 4, 22, 23 };
		byte[] bRxBuf = null;

		boolean bDone = false;
		// The vector is cleared first so replies from an earlier read are not joined with this
		// one.
		getPollDataVector().clear();

		try {

			while (!bDone) {

				bRxBuf = __m_MessageHandler.sendMyMsg(bUIAX16MsgKeypad,
						bUIAX16MsgKeypad.length);

				// Verify length of message
				IngenicoUtility
						.validateLength(
								bRxBuf,
								5,
								JposConst.JPOS_E_FAILURE,
								"Could not verify amount",
								s_Logger);

				msgNew = UIAMessageMapper.parseUIAPacket(bRxBuf);
				getPollDataVector().add(msgNew);

				// Verify LRC, ResponseCode, and length
				msgNew.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

				msgNew.getData();

				// A status of -128 means more data follows. A status of -16, -6, -19 or 0 ends the
				// loop, and anything else fails the read.
				if ( msgNew.getResponseCode() == -128  ) {

					// Continue retrieving data
				} else if (msgNew.getResponseCode() == -16) {

					bDone = true;
				} else if (msgNew.getResponseCode() == -6) {

					bDone = true;
				} else if (msgNew.getResponseCode() == -19) {

					bDone = true;
				} else if (msgNew.getResponseCode() == 0) {

					bDone = true;
				} else {
					s_Logger.fatal("Error status from device.  JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"Failure Reading Keypad Data");
				}
			}

			byte[] bTemp = null;
			for (int i = 0; i < getPollDataVector().size(); i++) {
				msgNew = (UIAMessageMapper) getPollDataVector()
						.elementAt(i);
				bTemp = IngenicoUtility.append(bTemp, msgNew.getData());
			}

			// With no data, byte 4 of the last raw reply is taken as the single data byte.
			if (bTemp == null) {
				bTemp = new byte[1];
				bTemp[0] = msgNew.getInput()[4];
			}

			switch (msgNew.getResponseCode()) {
				// This is reported as a DataEvent with JPOS_FOREVER as its status, and the amount
				// is marked not verified. Setting __m_bAmountVerification also releases
				// verifyAmount.
				case -19:
	
					enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 
								JposConst.JPOS_FOREVER), 1);
					
					/* Only change state if prompting for a yes/no */
					
					__m_bAmountVerified = false;
					__m_bAmountVerification = true;
					removeSOPollState(16);
					
	
					return true;
	
				// No answer has arrived yet, so polling continues.
				case -16:
	
					return false;
	
				case 0:
	
					// Only the matching key counts as approval. Any other key returns true without
					// releasing verifyAmount, so polling goes on.
					if (bTemp[0] == 'E') { // YES
	
						enqueueEvent(new DataEvent(__m_EventCallbacks .getEventSource(), 0),
										1);
						/* Only change state if prompting for a yes/no */
						__m_bAmountVerified = true;
						__m_bAmountVerification = true;
						removeSOPollState(16);
						
					}
	
					return true;
	
				// A -6 status ends the loop above but lands here and fails.
				default:
	
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"Verify Amount Failed");
	
			}
		} catch (JposException je) {
			getLastError();
			throw je;
		}
	}

	/******************************** bWaitOnPIN  ********************************/
	private boolean bWaitOnPIN() 
	throws JposException {

		byte[] bUIAX16MsgPin = { 5, 4, 22, 23 };
		byte[] bRxBuf = null;

		boolean bDone = false;

		UIAMessageMapper msgNew = null;

		getPollDataVector().clear();

		try {

			// Replies with status -128 carry more data and keep the loop going. A status of -16,
			// -14 or 0 ends it. Any other status clears the account number and fails. Each parsed
			// reply is kept in the poll data vector.
			while (!bDone) {

				bRxBuf = __m_MessageHandler.sendMyMsg(bUIAX16MsgPin,
						bUIAX16MsgPin.length);

				// Verify length of message
				IngenicoUtility.validateLength(bRxBuf,
						5, JposConst.JPOS_E_FAILURE,
						"Could not get PIN", s_Logger);

				msgNew = UIAMessageMapper.parseUIAPacket(bRxBuf);
				getPollDataVector().add(msgNew);

				// Verify LRC, ResponseCode, and length
				msgNew.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

				msgNew.getData();

				// Continue retrieving all PIN data
				if (msgNew.getResponseCode() == -128) {
					// Request Approved  data continues
				} else if (msgNew.getResponseCode() == -16) {
					bDone = true;
				} else if (msgNew.getResponseCode() == -14) {
					bDone = true;
				} else if (msgNew.getResponseCode() == 0) {
					bDone = true;
				} else {
					s_Logger.fatal("Error status from device.  JposException thrown");
					__m_sAccountNumber = "";
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"Failure Reading Data on PIN");
				}
			}

			// The account number is cleared after every completed read, whatever the outcome.
			__m_sAccountNumber = "";

			byte[] bTemp = null;
			// This joins the data of all collected replies in arrival order. bTemp stays null if
			// none of them carried data.
			for (int i = 0; i < getPollDataVector().size(); i++) {
				msgNew = (UIAMessageMapper) getPollDataVector()
						.elementAt(i);
				bTemp = IngenicoUtility.append(bTemp, msgNew.getData());
			}

			// With no data at all, the single byte at offset 4 of the last raw reply is taken as
			// the data.
			if (bTemp == null) {
				bTemp = new byte[1];
				bTemp[0] = msgNew.getInput()[4];
			}

			// Nothing has been entered yet. The method returns without changing state, so the poll
			// thread asks again on its next pass.
			if (msgNew.getResponseCode() == -16) { // no data
				return false;
			} else if (msgNew.getResponseCode() == -14) { // entry timeout

				// A timeout ends PIN entry and polling and queues an ErrorEvent with E_TIMEOUT.
				// The locus is INPUT_DATA when data is still pending.
				__m_sEncryptedPIN = "";
				__m_sAdditionalSecurityInformation = "";
				setState(JposConst.JPOS_S_IDLE);
				setSOPollState(1);
				__m_bPINEntryEnabled = false;

				enqueueEvent(new ErrorEvent(
							__m_EventCallbacks.getEventSource(),
							JposConst.JPOS_E_TIMEOUT,
							0,
							(getDataCount() > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
							JposConst.JPOS_ER_CLEAR), 3);
				s_Logger.warn("PIN entry timeout");
				return true;

			} else if (msgNew.getResultCode() == 59
					|| msgNew.getResultCode() == 61) {

				// This tests the result code rather than the response code, and it runs before the
				// custom-button test, so a cancel takes precedence. It is reported as a DataEvent
				// with status 2, not as an error.
				__m_sEncryptedPIN = "";
				__m_sAdditionalSecurityInformation = "";
				setState(JposConst.JPOS_S_IDLE);
				setSOPollState(1);
				__m_bPINEntryEnabled = false;
				enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 2),
						1);

				s_Logger.info("PIN entry cancelled by user");
				return true;

			} else if (msgNew.getResponseCode() == 0 
					&& msgNew.getPacketLength() == 6) {

				// A successful six-byte reply carries no PIN block. Its single data byte is passed
				// on as the DataEvent status.
				__m_sEncryptedPIN = "";
				__m_sAdditionalSecurityInformation = "";
				setState(JposConst.JPOS_S_IDLE);
				setSOPollState(1);
				__m_bPINEntryEnabled = false;
				enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), bTemp[0]),
						1);

				s_Logger.info("Custom button pressed at PIN entry.");
				return true;

			} else if (msgNew.getResponseCode() != 0) {
				// Any other failure status reaches the catch below and is rethrown as "Could not
				// poll for PIN".
				s_Logger.fatal("PIN input error status");
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"PIN input error");
			}

			if (__m_sEncryptionType.equalsIgnoreCase("DUKPT")) {
				// DUKPT data must hold at least 36 bytes: 16 for the PIN block and 20 for the
				// additional security information. Shorter data is reported as ErrorEvent 300,
				// with the number of bytes received as the extended code.
				if (bTemp == null || bTemp.length < 36) {
					int nSize = bTemp == null ? 0 : bTemp.length;
					__m_sEncryptedPIN = "";
					__m_sAdditionalSecurityInformation = "";
					setState(JposConst.JPOS_S_IDLE);
					__m_nSOPollState = 1;
					__m_bPINEntryEnabled = false;
					enqueueEvent(new ErrorEvent(
								__m_EventCallbacks.getEventSource(),
								300, nSize,
								(getDataCount() > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								JposConst.JPOS_ER_CLEAR), 3);
					s_Logger.fatal("PIN input error status. Data length is "
							+ ((bTemp == null) ? "0" : String.valueOf(bTemp.length)));

					return true;
				} else {
					// Bytes 0 to 15 and 16 to 35 become strings in the default charset. Bytes past
					// 36 are ignored.
					__m_sEncryptedPIN = new String(bTemp, 0, 16);
					__m_sAdditionalSecurityInformation = new String(bTemp, 16, 20);
				}
				
			} else if (__m_sEncryptionType.equalsIgnoreCase("M/S")) {
			
				// M/S needs only the 16-byte PIN block, and the additional security information
				// stays empty.
				if (bTemp == null || bTemp.length < 16) {
					int nSize = bTemp == null ? 0 : bTemp.length;
					__m_sEncryptedPIN = "";
					__m_sAdditionalSecurityInformation = "";
					setState(JposConst.JPOS_S_IDLE);
					__m_nSOPollState = 1;
					__m_bPINEntryEnabled = false;
					enqueueEvent(new ErrorEvent(
								__m_EventCallbacks.getEventSource(),
								300, nSize,
								(getDataCount() > 0) ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								JposConst.JPOS_ER_CLEAR), 3);
					s_Logger.fatal("PIN input error status. Data length is "
							+ ((bTemp == null) ? "0" : String.valueOf(bTemp.length)));

					return true;
				} else {
					__m_sEncryptedPIN = new String(bTemp, 0, 16);
					__m_sAdditionalSecurityInformation = "";
				}
			} else if (__m_sEncryptionType.equalsIgnoreCase("RSA")) {
				// RSA data of any length is kept as Base64 text of all received bytes.
				__m_sEncryptedPIN = KeyExchangeMsgHdlrJposEntryWrapper.encodeBase64(bTemp);
				__m_sAdditionalSecurityInformation = "";
			}
			
			// Success ends PIN entry and polling and drops the current key. The transaction flag
			// stays set until endEFTTransaction.
			setState(JposConst.JPOS_S_IDLE);
			setSOPollState(1);
			__m_nCurrentKey = -1;
			__m_bPINEntryEnabled = false;
			// DataEvent status 5 marks an RSA result, and status 1 marks a DUKPT or M/S result.
			if (__m_sEncryptionType.equalsIgnoreCase("RSA")) {
				enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 5),
						1);
			} else {
				enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 1),
						1);
			}
			return true;

		} catch (Exception e) {
			// Every exception here, including the JposException thrown above, is wrapped in a new
			// E_FAILURE.
			s_Logger.fatal("Exception at poll for PIN: " + e.getMessage(), e);
			// Only these two message texts mark a communication failure.
			if ( e.getMessage().equalsIgnoreCase( "Could not receive message from device" )
				|| e.getMessage().equalsIgnoreCase( "Could not write message to port" ) ) {
				
				m_nErrorLocus = 10; // communication
			}
			getLastError();
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not poll for PIN", e);
			
		}
	}

	/************************** verifyAmount *******************************/ 
	/**
	 * Verify the amount
	 * 
	 * @param engineID
	 * @throws JposException with Error code:
	 * 	ERROR_CALLING JPOS_E_DISABLED if disabled
	 * 	JPOS_E_FAILURE (111) on failure
	 * 
	 * @return boolean - Returns <CODE>true</CODE> if the operator approves the
	 * amount; otherwise, returns <CODE>false</CODE>
	 */
	public boolean verifyAmount(int engineID) 
	throws JposException {
		
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
		}

		boolean bReturnValue = true;

		String sPromptText = null;
		byte[] bPromptText = new byte[0];
		boolean bQualifierReq = false;

		// The amount is sent as its decimal digits minus the last two, so 12345 sends "123".
		String sAmount = Long.toString(__m_lAmount);

		// Check to determine if the OK prompt is configurable for the
		// verifyAmount method
		if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")) {
			sPromptText = (String) __m_JposEntry
					.getPropertyValue("PPAD_MSG_AMOUNTOK");
			bQualifierReq = true;
			bPromptText = sPromptText.getBytes();
			// The prompt may be at most 20 bytes in the default charset.
			if (bPromptText.length > 20) {
				String sErrMsg = "Prompt text cannot be greater than twenty";
				throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg);
			}
		}

		// This is cleared before sending so that an approval from an earlier call cannot carry
		// over into this one.
		__m_bAmountVerified = false;
		try {

			byte[] bUIAX1cData = null;
			byte[] bUIAX1cMsg = null;

			int nMsgIdx = 0;

			// The size is STX, length, type and engine ID (4 bytes), plus the prompt, the 0xFF end
			// marker, the amount minus two digits and the CRC. That totals 4 plus the prompt
			// length plus the amount length. For example, prompt "OK?" and amount 12345 give 4 + 3
			// + 5 = 12 bytes.
			bUIAX1cMsg = new byte[4 + sAmount.length()
					+ bPromptText.length];

			// Fill in the STX
			bUIAX1cMsg[nMsgIdx++] = 5;
			// Put length of the packet
			bUIAX1cMsg[nMsgIdx++] = (byte)bUIAX1cMsg.length;
			// Message type
			bUIAX1cMsg[nMsgIdx++] = 28;
			// Prompt position
			bUIAX1cMsg[nMsgIdx++] = (byte)engineID;
			// Put Prompt Text
			if (bQualifierReq) {
				for (int i = 0; i < bPromptText.length; i++) {
					bUIAX1cMsg[nMsgIdx++] = bPromptText[i];
				}
			}

			// Put End of prompt
			bUIAX1cMsg[nMsgIdx++] = (byte) 0xFF;
			// Put Amount without the last two digits
			byte[] bAmount = sAmount.getBytes();
			for (int i = 0; i < bAmount.length - 2; i++) {
				bUIAX1cMsg[nMsgIdx++] = bAmount[i];
			}

			// Add LRC
			bUIAX1cMsg[bUIAX1cMsg.length - 1] = IngenicoUtility.calcCRC(
					bUIAX1cMsg, bUIAX1cMsg.length - 1);

			// The device first only acknowledges the request. The yes/no answer arrives later
			// through polling.
			bUIAX1cData = __m_MessageHandler.sendMyMsg(bUIAX1cMsg,
					bUIAX1cMsg.length);

			UIAMessageMapper msgNew = UIAMessageMapper
					.parseUIAPacket(bUIAX1cData);
			// The CRC is checked over the reply length reported by the parsed packet.
			if (IngenicoUtility.calcCRC(bUIAX1cData,
					msgNew.getPacketLength() - 1) != bUIAX1cData[msgNew
					.getPacketLength() - 1]) {
				String sErrMsg = "Invalid CRC";
				throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg);
			}
			if (bUIAX1cData[3] != 0) {
				String sErrMsg = "Verify Amount Failed";
				throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg);
			}

			// Poll for the yes/no answer
			setSOPollState(16);

			// Block waiting for feedback from the polling thread
			while (!__m_bAmountVerification && (getSOPollState() & 0x10) == 0x10) {
				// This sleeps in 20 ms steps until the poll side sets __m_bAmountVerification or
				// amount polling stops. There is no time limit and interrupts are ignored. In this file,
				// bWaitOnKeypadData is what sets the flag.
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					// nothing
				}
			}

			// The flag is reset so the next call waits again.
			__m_bAmountVerification = false;
			bReturnValue = __m_bAmountVerified;

			return bReturnValue;
		} catch (JposException je) {
			getLastError();
			throw je;
		}
	}

	/******************************* endEFTTransaction *******************************/ 
	/**
	 * Ends EFT transaction
	 * 
	 * @param completionCode
	 * @throws JposException with Error code:
	 * 	ERROR_CALLING E_CLOSED if device not open
	 * 	ERROR_CALLING JPOS_E_NOTCLAIMED if not claimed
	 * 	ERROR_CALLING JPOS_E_DISABLED if disabled
	 * 	JPOS_E_ILLEGAL if no transaction was started
	 */
	public void endEFTTransaction(int completionCode) 
	throws JposException {

		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}

		if (!getDeviceEnabled()) {
			String sErrorMsg = "Device is not enabled";
			s_Logger.error(sErrorMsg);
			throw new JposException(JposConst.JPOS_E_DISABLED, sErrorMsg);
		}
		s_Logger.debug(__m_bBeginEFTTransaction ? "end__m_bBeginEFTTransaction == true" : "__m_bBeginEFTTransaction == false");
		
		if (!__m_bBeginEFTTransaction) {

			String sErrorMsg = "EFT Transaction never started";
			s_Logger.error(sErrorMsg);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, sErrorMsg);
		}

		// This stops PIN polling and clears the account number. The encrypted PIN and security
		// information are left for the application to read.
		removeSOPollState(8);
		setState(JposConst.JPOS_S_IDLE);
		__m_nCurrentKey = -1;
		__m_bPINEntryEnabled = false;
		__m_bBeginEFTTransaction = false;
		__m_sAccountNumber = "";
	}

	/******************************* updateKey *******************************/ 
	/**
	 * updateKey sets the key index and working key property to be loaded.
	 * 
	 * @param keyIndex
	 * @param encryptedKey
	 * @throws JposException with Error code:
	 * 	ERROR_CALLING E_CLOSED if device not open
	 * 	ERROR_CALLING JPOS_E_NOTCLAIMED if not claimed
	 * 	ERROR_CALLING JPOS_E_DISABLED if disabled
	 * 	106	JPOS_E_ILLEGAL on bad parameters or no transaction started
	 * 	111	JPOS_E_FAILURE if the device is in use
	 */
	public void updateKey(int keyIndex, String encryptedKey) 
	throws JposException {

		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}

		if (!getDeviceEnabled()) {
			String sErrorMsg = "Device is not enabled";
			s_Logger.error(sErrorMsg);
			throw new JposException(JposConst.JPOS_E_DISABLED, sErrorMsg);
		}

		if (!__m_bBeginEFTTransaction) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Can not update key before beginEFTTransaction is called");
		}
		
		// Verify device status
		if (getState() == JposConst.JPOS_S_BUSY) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device in use");
		}
		setState(JposConst.JPOS_S_IDLE);

		/* Validate key index (range between 0-8) */
		if (keyIndex < 0 || keyIndex > 8) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Key Index");
		}

		/* Validate key length */
		if ((encryptedKey.length() != 16) 
		&& (encryptedKey.length() != 32)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Working Key Length");
		}

		// Every character must be a hex digit, on top of the 16- or 32-character length rule.
		for (int i = 0; i < encryptedKey.length(); i++) {
			if ( IngenicoUtility.isHex( encryptedKey.charAt(i) ) == -1 ) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Working Key");
			}
		}

		StringBuffer sb = new StringBuffer();

		// The key index and the session key go as two separate updates, index first. If the second
		// update fails, the new index is already set.
		sb.append("KEYINDEX=" + keyIndex);

		updateAppVars(new String(sb));

		sb = new StringBuffer();

		sb.append("PINSESSIONKEY=").append(encryptedKey);

		updateAppVars(new String(sb));
	}

	/**************************** clearInput ********************************/
	/**
	 * Clears the data event queue
	 * 
	 * @throws JposException with Error code:
	 * 	ERROR_CALLING E_CLOSED if device not open
	 *  ERROR_CALLING JPOS_E_NOTCLAIMED if not claimed
	 */
	public void clearInput() 
	throws JposException {

		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}
		
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}
		

		// Reset the account number, encrypted PIN and security information
		if ( __m_bOnGuardEnabled ) {
			// With __m_bOnGuardEnabled the account number is replaced by sixteen zeros rather than
			// emptied.
			__m_sAccountNumber = "0000000000000000";
		}
		__m_sEncryptedPIN = "";
		__m_sAdditionalSecurityInformation = "";

		vEmptyEventQueue();
		// Poll state 1 stops PIN, keypad and button polling.
		setSOPollState(1);
		setState(JposConst.JPOS_S_IDLE);
	}

	/*******************************close*******************************/
	/**
	 * Stop the service
	 * 
	 * @throws JposException with Error code:
	 * 	JPOS_E_CLOSED if device not open
	 */
	public synchronized void close() 
	throws JposException {

		// Teardown goes from the innermost state outwards: PIN entry, then enabled, then claimed,
		// then the message handler and the communicator.
		if (__m_bPINEntryEnabled) {
			abortPinEntry();
		}

		if (getDeviceEnabled()) {
			setDeviceEnabled(false);
		}

		if (getClaimed()) {
			release();
		}

		if (!getOpen()) {
			String sErrMsg = "Device is not opened";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_CLOSED, sErrMsg);
		}
		
		__m_MessageHandler.close();

		__m_nLevel = 0;
		MultiCommunicatorManager.getInstance().endMultiCommunicator(
				__m_JposEntry, this, __m_MessageHandler, s_Logger);
		setOpenedStatus(false);
		
		super.reinitialize();
	}

	/*****************computeMAC********************************************/
	/**
	 * Compute the MAC of the message
	 * 
	 * @param keyID - ID of the key to use
	 * @param indexOfDataForAmount - the index of the variable that contains the
	 *     amount used for computing the MAC
	 * @param data - The message used to calculate the MAC
	 * @return String - The calculated MAC
	 * @throws JposException with Error code:
	 ERROR_CALLING JPOS_E_DISABLED if disabled
	 111  JPOS_E_FAILURE if MACing is not enabled or the device fails
	 */
	public String computeMAC(int keyID, int indexOfDataForAmount, String data) 
	throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, 
				"Device is not enabled");
		}
		if ( !__s_bMacEnabled ) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
									"MACing not enabled");
		}
				
		// The string becomes bytes in the platform default charset, and each byte is one data byte
		// of the request.
		byte[] bData = data.getBytes();
		int nDataIdx = 0;
		int nDataLen = bData.length;
		int iDataMax = 200;
		int nPsaIdx = 1;
		// The first block has a seven-byte header: STX, length, message type, sequence, key ID and
		// the two amount-index bytes. Later blocks keep only the first four.
		int nMsgIdx = 7;
		int nTotalDataLen = 0;
		int nSequence = 0;
		byte[] bMessage = null;
		
		StringBuffer sb = new StringBuffer( "KID: " );
		sb.append( keyID ).append( "\nAmount Offset: " ).append( indexOfDataForAmount );
		sb.append( "\ndata: " ).append( data );
		byte[] bAck = null;
		
		try {

			// 208 is 7 header bytes plus 200 data bytes plus 1 CRC byte, which is the largest
			// first block.
			bMessage = new byte[208];
			
			// Fill in the STX
			bMessage[0] = 5;
			// Message type
			bMessage[2] = 26;
			// Put the key ID
			bMessage[4] = (byte)keyID;

			// Both branches write the low byte first and the high byte second, so 300 gives 0x2C
			// then 0x01. Bits above the lowest sixteen are dropped.
			if ( indexOfDataForAmount > 255 ) {
				bMessage[5] = (byte)indexOfDataForAmount;
				bMessage[6] = (byte)(indexOfDataForAmount >> 8);
			} else {
				bMessage[5] = (byte)(indexOfDataForAmount & 0xff);
				bMessage[6] = 0x00;
			}
			
			// Sends the data in blocks with a rising sequence number. For example, 450 bytes go as
			// 200 (length byte 208), 200 (length byte 205) and 50 (length byte 55). Empty data
			// skips the loop, so only the closing request below is sent, with sequence 0.
			while ( nDataLen > nDataIdx ) {

				int i = 0;
				int nReceiveLen = nDataLen - nDataIdx;
				nTotalDataLen = 0;
				bMessage[3] = (byte) nSequence++;

				for ( i = 0; i < nReceiveLen; i++ ) {
					bMessage[ nMsgIdx + i ] = (byte)bData[ nDataIdx++ ];
					
					if ( ++nTotalDataLen >= iDataMax ) {
						break;
					}
				}

				// put length of packet: header plus data plus crc byte
				bMessage[nPsaIdx] = (byte) (nTotalDataLen + nMsgIdx + 1);
				// The CRC sits right after the data and covers every byte before it.
				bMessage[ nTotalDataLen + nMsgIdx ] = IngenicoUtility.calcCRC (bMessage, nTotalDataLen + nMsgIdx );
				bAck = __m_MessageHandler.sendMyMsg( bMessage, nTotalDataLen + nMsgIdx + 1 );
				
				// The reply states its own length in byte 1, read unsigned. Its CRC is the last
				// byte within that length.
				int nAckLen = bAck[1] & 0xFF;

				// check crc
				if (IngenicoUtility.calcCRC (bAck, nAckLen - 1) != bAck[nAckLen - 1]) {
					String sErrMsg = "Invalid CRC";
					throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg );
				}
				
				if (bAck[ 3 ] != 0X00) {
					String sErrMsg = 
						"Transaction MAC could not be processed";
					throw new JposException(JposConst.JPOS_E_FAILURE,
											sErrMsg );
				}
				
				// A block whose length byte is below 200 was the last one. In every other case the
				// outer condition ends the loop once all data is used.
				if ( (bMessage[1] & 0xFF) < iDataMax ) {
					break;
				}

				// From the second block on, data starts at byte 4 and overwrites the key ID and
				// amount-index bytes.
				nMsgIdx = 4;
			}
			
			// Final transaction MAC request
			bMessage[1] = 5;
			// The closing request is five bytes: STX, length 5, the message type still in byte 2,
			// the next sequence number, and the CRC in byte 4. It carries no data and asks for the
			// result.
			bMessage[3] = (byte)nSequence;
			bMessage[4] = IngenicoUtility.calcCRC( bMessage, 4 );

			bAck = __m_MessageHandler.sendMyMsg( bMessage, 5 );
			
			UIAMessageMapper msgNew = UIAMessageMapper.parseUIAPacket(bAck);
			if (IngenicoUtility.calcCRC(bAck, msgNew.getPacketLength() - 1) != bAck[msgNew.getPacketLength() - 1]) {
				String sErrMsg = "In-valid CRC";
				throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg);
			}

			if (bAck[3] != 0x00) {
				String sErrMsg = "Transaction MAC could not be processed";
				throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg);
			}
		} catch (Exception e) {
			getLastError();
			throw new JposException(JposConst.JPOS_E_FAILURE, 
									"Transaction MAC could not be processed", e);
		}
		
		// The MAC is the eight bytes from offset 4 of the final reply, decoded with the default
		// charset.
		return new String(bAck, 4, 8);
	}

	/*****************verifyMAC********************************************/
	/**
	 * Verify the MAC of the message
	 * @param keyID
	 * @param MACKey
	 * @param MACData
	 * @return boolean
	 * @throws JposException with Error code:
	 	ERROR_CALLING E_CLOSED if device not open
	 	ERROR_CALLING JPOS_E_NOTCLAIMED if not claimed
	 	106	 JPOS_E_ILLEGAL		no transaction started
	 	111  JPOS_E_FAILURE		device not enabled, PIN entry enabled or device error
	 */
	public boolean verifyMAC(int keyID, String MACKey, String MACData) 
	throws JposException {

		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}

		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Device is not enabled");
		}

		if (!__m_bBeginEFTTransaction) {
			String sErrMsg = "Can not carry out this function while begin eft is not enabled";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Unsupported functionality." );
		}
		/* PIN Entry already enabled */
		if (__m_bPINEntryEnabled) {
			String sErrMsg = "PIN entry is enabled.";
			s_Logger.error(sErrMsg);
			throw new JposException(JposConst.JPOS_E_FAILURE, "PIN Entry Enabled");
		}

		if ( !__s_bMacEnabled ) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Device is not enabled");
		}
				
		byte[] bRxBuf = null;

		byte[] bData = MACData.getBytes();
		int nDataLen = bData.length;
		int nDataIdx = 0;
		// The first-block header is 14 bytes: STX, length, type, sequence, qualifier, key ID, and
		// eight bytes for the MAC key at offsets 6 to 13.
		int nMsgIdx = 14;
		byte[] bMacKey = MACKey.getBytes();
		int nSequence = 0;
		int nTotalDataLen = 0;

		try {
			// 215 is 14 header bytes plus 200 data bytes plus 1 CRC byte.
			byte[] bTxBuf = new byte[215];
			// Fill in the STX
			bTxBuf[0] = 5;
			// Message type
			bTxBuf[2] = 27;
			// Qualifier field
			bTxBuf[4] = 1;
			// Put the key ID
			bTxBuf[5] = (byte) keyID;
			// Put the selected MAC key
			for (int i = 0; i < bMacKey.length; i++) {
				// Data is written from byte 14, so only the first eight key bytes survive in the
				// first block.
				bTxBuf[6 + i] = bMacKey[i];
			}

			// This uses the same block scheme as computeMAC, with at most 200 data bytes per
			// block. For example, 250 bytes go as 200 (length byte 215) and then 50 (length byte
			// 65).
			while ( nDataLen > nDataIdx ) {

				int nReceiveLen = nDataLen - nDataIdx;
				nTotalDataLen = 0;
				bTxBuf[3] = (byte) nSequence++;

				// Put the MAC data
				for (int i = 0; i < nReceiveLen; i++) {
					bTxBuf[ nMsgIdx + i ] = bData[ nDataIdx++ ];

					if ( ++nTotalDataLen >= 200 ) {
						break;
					}
				}

				// put length of packet: header plus data plus crc byte
				bTxBuf[1] = (byte) (nTotalDataLen + nMsgIdx + 1);
				bTxBuf[ nTotalDataLen + nMsgIdx ] = IngenicoUtility.calcCRC(
						bTxBuf, nTotalDataLen + nMsgIdx );
				byte[] bAck = __m_MessageHandler.sendMyMsg(bTxBuf, nTotalDataLen + nMsgIdx + 1);

				int nAckLen = bAck[1] & 0xFF;

				// check crc
				if (IngenicoUtility.calcCRC(bAck, nAckLen - 1) != bAck[nAckLen - 1]) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}

				if (bAck[3] != 0x00) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"ICK Form download failed (Block ");
				}

				// A length byte below 200 marks the last block. Otherwise the loop ends once all
				// data has been copied.
				if ( (bTxBuf[1] & 0xFF) < 200 ) {
					break;
				}

				// Later blocks start their data at byte 4, over the qualifier, key ID and key
				// bytes.
				nMsgIdx = 4;
			}

			// Final message
			bTxBuf[1] = 5;
			// This is the closing five-byte request with the next sequence number and no data. Its
			// reply carries the verification status.
			bTxBuf[3] = (byte) nSequence;
			bTxBuf[4] = IngenicoUtility.calcCRC( bTxBuf, 4 );

			bRxBuf = __m_MessageHandler.sendMyMsg( bTxBuf, 5 );
				
			UIAMessageMapper msgNew = UIAMessageMapper
					.parseUIAPacket(bRxBuf);
			if (IngenicoUtility.calcCRC(bRxBuf, msgNew.getPacketLength() - 1) != bRxBuf[msgNew.getPacketLength() - 1]) {
				String sErrMsg = "Invalid CRC";
				throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg);
			}

			if (bRxBuf[3] != 0x00) {
				String sErrMsg = "Transaction MAC could not be verified";
				throw new JposException(JposConst.JPOS_E_FAILURE, sErrMsg);
			}
				
		} catch (Exception e) {
			// Every failure here, including the CRC and status checks above, is reported as the
			// same E_FAILURE without the cause attached.
			getLastError();
			String sErrorMsg = "Transaction MAC could not be processed";  
			throw new JposException(JposConst.JPOS_E_FAILURE, sErrorMsg);
		}

		if ( bRxBuf[ 3 ] == 0X00 ) {
			return true;
		}
		
		return false;
	}


	/*****************computeMAC*****************/
	public void computeMAC(String data, String[] MAC)
	throws JposException {
		// This overload always fails with E_ILLEGAL. The three-argument computeMAC does the work.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported.");
	}
	
	/***************clearInputProperties***********************/
	public void clearInputProperties() 
	throws JposException {
		if ( !getClaimed() ) {
			throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed" );
		}
		
		// Reset the account number, encrypted PIN and security information
		if ( __m_bOnGuardEnabled ) {
			__m_sAccountNumber = "0000000000000000";
		}
		__m_sEncryptedPIN = "";
		__m_sAdditionalSecurityInformation = "";
		s_Logger.debug("PINPad clearInputProperties: EncryptedPIN, additionSecurityInfo");
	}

	/**
	 * Not supported; does nothing.
	 * 
	 * @param firmwareFileName
	 * @param result
	 * @throws JposException
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
	}
	
	/**
	 * Request to update the firmware of the PIN pad.
	 * 
	 * @param firmwareFileName
	 * @throws JposException
	 */
	public void updateFirmware(String firmwareFileName) throws JposException {
		updateFirmwareTelium(firmwareFileName);
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
	    return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
	    return false;
	}

	public boolean getCapStatisticsReporting() throws JposException {
	    return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
	    return false;
	}
	
	/**
	 * Not supported; does nothing.
     *
	 * @param s - Vendor-supplied statistics
	 * @throws JposException
	 */
	public void resetStatistics(String s)
	throws JposException {}

	/**
	 * Not supported; does nothing.
     *
	 * @param as - Vendor-supplied statistics
	 */
	public void retrieveStatistics(String[] as)
	throws JposException {}
	
	/**
	 * Not supported; does nothing.
	 * 
	 * @param s - Vendor supplied statistic
	 */
	public void updateStatistics(String s)
	throws JposException {}

	private LinkedHashMap< String, PromptsDOMParser.LangWrapper> m_hmPromptsMap;
	private PromptsDOMParser m_PromptsDOMParser;

	/**
	 * Send a direct IO command to the Device Service.
	 */
	public void directIO(int command, int[] aiData, Object objOut)
			throws JposException {
		directIOTelium(command, aiData, objOut);
	}
	
	/**
	 * Commands 1 and 3 also load the returned prompts XML into the prompts map. All other commands
	 * pass straight through.
	 */
	public DirectIOData directIO(int command, int data, Object object) throws JposException {
		
		DirectIOData directIOData = null;
		try {
			directIOData = directIOTelium(command, data, object);
			
			switch ( command )
			{
				case 1 :
				case 3 :
					// parse the returned prompts XML into the prompts map
					if(directIOData != null)
					{	
						byte[] bHexArray = (byte [])directIOData.getSource();
						
						if(bHexArray != null)
							parseXmlData( getPromptsMap(), getPromptsDOMParser(), bHexArray );
					}
					break;
				default:
					break;
			}
		} catch (JposException je) {
			getLastError();
			throw je;
		} catch (SAXException e) {
			// XML and read errors are printed and swallowed, and the device result is still
			// returned.
			getLastError();
			e.printStackTrace();
		} catch (IOException e) {
			getLastError();
			e.printStackTrace();
		}

		return directIOData;
	}

	/*************************** waitOnButtonData **********************/
	private boolean waitOnButtonData(boolean bKeypad) {

		// Failures are caught and logged here rather than thrown, so the poll thread's error path
		// is never taken for buttons.
		UIAMessageMapper msgNew = null;
		byte[] bTemp = null;
		boolean bDone = false;
		String sErrMsg = null;

		byte[] bRxBuf = null;
		getPollDataVector().clear();

		try {

			while (!bDone) {

				bRxBuf = __m_MessageHandler.sendMyMsg(UIA_MSG_X16,
						UIA_MSG_X16.length);

				// Verify length of message
				IngenicoUtility.validateLength(bRxBuf,
						5, JposConst.JPOS_E_FAILURE,
						"Could not get input data", s_Logger);

				msgNew = UIAMessageMapper.parseUIAPacket(bRxBuf);
				getPollDataVector().add(msgNew);

				// Verify LRC, ResponseCode, and length
				msgNew.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

				bTemp = msgNew.getData();

				// A status of -128 keeps reading, and -16, -6 and 0 end the loop. Any other status
				// throws into the catch below, which keeps the last parsed reply.
				switch (msgNew.getResponseCode()) {
					case -128:
						// Request Approved - Button pressed data continues
						break;
	
					case -16:
						bDone = true;
						break;
	
					case -6:
						bDone = true;
						break;
	
					case 0:
						bDone = true;
						break;
	
					default:
						s_Logger.fatal("Error status from device.  JposException thrown");
						throw new JposException(JposConst.JPOS_E_FAILURE,
								"Failure Reading Button Data");
	
				}
			}

			// bTemp is rebuilt from all collected replies, because above it only held the latest
			// packet.
			bTemp = null;

			for (int i = 0; i < getPollDataVector().size(); i++) {
				msgNew = (UIAMessageMapper) getPollDataVector().elementAt(i);
				bTemp = IngenicoUtility.append(bTemp, msgNew.getData());
			}
		} catch (Exception e) {
			sErrMsg = getLastError();
			s_Logger.warn("Caught Exception during poll for button data.");
			s_Logger.debug("waitOnButtonData Error: " + sErrMsg);
			// A success reply that failed its checks, or no reply at all, is not reported as data.
			if (msgNew == null || msgNew.getResponseCode() == 0) {
				return false;
			}
		}

		// The outcome is decided on the last parsed reply, whether the loop ended normally or
		// through the catch.
		switch (msgNew.getResponseCode()) {
			case -16:
			
				s_Logger.debug("No data available");
				return false;
			
			// A -6 status stops keypad polling and returns false.
			case -6:
			
				s_Logger.debug("No button present on device. Stop poll");
				removeSOPollState(4);
				return false;
			
			case 0:
			
				s_Logger.debug("Data available");
				removeSOPollState(4);
				
				// This is fired straight from the poll thread, bypassing the queue and the
				// data-event and freeze settings. The event number is 146. The data value is the
				// first byte read unsigned, or 100007 when no data came, in which case the data is
				// a single zero byte.
				__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(
						__m_EventCallbacks.getEventSource(),
						146, 
						(bTemp == null) ? 
							100007: (bTemp[0] & 0xFF), (bTemp == null) ? new byte[] { 0 } : bTemp));
				
				return true;
			
			// A -9 status reaches this point through the catch, so sErrMsg holds the device's last
			// error text.
			case -9:
			
				s_Logger.debug("UIA Security Error");
				removeSOPollState(4);
				
				__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(
								__m_EventCallbacks.getEventSource(), 
								146, 100000, sErrMsg));
				
				return false;
		}

		// Every other status also stops keypad polling.
		removeSOPollState(4);

		return false;
	}

	/******************************* checkHealth *******************************/
	public void checkHealth(int healthLevel) 
	throws JposException {
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device is not claimed");
		}
		
		if (!getDeviceEnabled()) {

			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device is not enabled");
		}

		__m_nLevel = healthLevel;
		
		switch ( healthLevel ) {
			// The internal and external checks only set the text and make no device exchange.
			case JposConst.JPOS_CH_INTERNAL:

				vSetHealthText("Internal Health Check Succeeded");
				break;

			case JposConst.JPOS_CH_EXTERNAL:

				vSetHealthText("External Health Check Succeeded");
				break;

			case JposConst.JPOS_CH_INTERACTIVE:

				// The interactive check starts a real DUKPT transaction on terminal 0 with a dummy
				// 17-digit account number and enables PIN entry. Both are left open, to be ended
				// like any other transaction.
				setAccountNumber("01234567890123456");
				setPrompt(1);
				if (!getDataEventEnabled()) {
					setDataEventEnabled(true);
				}

				int nDummyNetHostNumber = 0;
				beginEFTTransaction("DUKPT", nDummyNetHostNumber);

				enablePINEntry();
				new PINPadHealthCheck(__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_CH_INTERACTIVE);

				vSetHealthText("Interactive Health Check Succeeded");
				break;

			default:

				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid check value");
		}
	}

	/**
	 * Sets the prompt number to be used for PIN entry and resolves the
	 * prompt text from the prompts file, the configuration or a default.
	 *
	 * @throws JposException with Error code:
	   106	 JPOS_E_ILLEGAL	device not open, PIN entry enabled or invalid prompt
	 */
	public void setPrompt(int prompt) 
	throws JposException {

		// An unopened device gives E_ILLEGAL here, not E_CLOSED.
		if (!getOpen()) {
			String sErrorMsg = "Device is not opened";
			throw new JposException(JposConst.JPOS_E_ILLEGAL, sErrorMsg);
		}

		/* If PIN entry is enable, error out
		 * 
		 * PIN Entry already enabled */
		if (__m_bPINEntryEnabled) {
			String sErrorMsg = "Can not set Prompt property";
			s_Logger.warn(sErrorMsg);
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Can not set property - enablePINEntry called");
		}
		 
		// Any positive number is accepted. An unknown one leaves an empty prompt text.
		if (prompt <= 0) {
			String sErrorMsg = "Invalid Prompt Selected";
			throw new JposException(JposConst.JPOS_E_ILLEGAL, sErrorMsg);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("\nPrompt 1: ");
		
		// Prompts-file keys are lang1, lang2 and lang3 in lower case. en,CA and any unknown
		// language use lang1.
		String sPromptlocalLangId = "Lang1";
		String sLocalLangId = getPromptLanguage();
		if (sLocalLangId.equalsIgnoreCase("es,US"))
        	sPromptlocalLangId = "Lang2";
        else if (sLocalLangId.equalsIgnoreCase("fr,CA"))
        	sPromptlocalLangId = "Lang3";
        
		boolean bWrapperExist = false;
		
		// The language entry must contain a "pin" item, or the lookup fails.
		PromptsDOMParser.LangWrapper langWrapper = m_hmPromptsMap.get(sPromptlocalLangId.toLowerCase());
		if(langWrapper != null)
		{
			Map langItemWrapperMap = 
				((PromptsDOMParser.LangItemWrapper)langWrapper.getLangItemWrapperMap().get("pin")).getLangItemModuleWrapperMap();
	
	        Iterator itr = langItemWrapperMap.entrySet().iterator();
	        while(itr.hasNext())
	        {
	            Map.Entry entry = (Map.Entry)itr.next();
	            PromptsDOMParser.LangItemModuleWrapper lMW = (PromptsDOMParser.LangItemModuleWrapper)entry.getValue();

	            // The ids are compared as strings, so prompt 3 matches id "3" but not "03".
	            if(lMW.getAttributeValue("id").equals(Integer.toString(prompt))){
	            	__m_sPINPrompt = lMW.getAttributeValue("message");
	            	bWrapperExist = true;
	            	break;
	            }
	        }
		}

		// The fallback for each prompt is a configured text for the current language first, then
		// the built-in English text.
		if(!bWrapperExist){
			// Prompt not found in the prompts file - use configured or default values
			switch (prompt) {
				case 1:

					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry
									.hasPropertyWithName("PPAD_MSG_ENTERPIN_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERPIN_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry
									.hasPropertyWithName("PPAD_MSG_ENTERPIN_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERPIN_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry
									.hasPropertyWithName("PPAD_MSG_ENTERPIN")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERPIN"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERPIN");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_ENTERPIN_ESUS")) {
						sb.append(__m_JposEntry.
										getPropertyValue("PPAD_MSG_ENTERPIN_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
										getPropertyValue("PPAD_MSG_ENTERPIN_ESUS");
					} else {
						sb.append("Enter your PIN number");
						__m_sPINPrompt = "Enter your PIN number";
					}
					break;
	
				case 2:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
								"PPAD_MSG_PLEASEWAIT_ENCA")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_PLEASEWAIT_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
								"PPAD_MSG_PLEASEWAIT_FRCA")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_PLEASEWAIT_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
								&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_PLEASEWAIT_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_PLEASEWAIT_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_PLEASEWAIT")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_PLEASEWAIT"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_PLEASEWAIT");
					} else {
						sb.append("The system is processing. Wait.");
						__m_sPINPrompt = "The system is processing. Wait.";
					}
					break;
	
				case 3:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_ENTERVALIDPIN_ENCA")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_ENTERVALIDPIN_FRCA")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_ENTERVALIDPIN_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
								&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_ENTERVALIDPIN_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_ENTERVALIDPIN_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_ENTERVALIDPIN")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERVALIDPIN"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_ENTERVALIDPIN");
					} else {
						sb.append("Invalid PIN. Enter correct PIN number.");
						__m_sPINPrompt = "Invalid PIN. Enter correct PIN number.";
					}
					break;
	
				case 4:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_RETRIESEXCEEDED_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_RETRIESEXCEEDED_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
								&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_RETRIESEXCEEDED_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_RETRIESEXCEEDED_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry
									.hasPropertyWithName("PPAD_MSG_RETRIESEXCEEDED")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_RETRIESEXCEEDED");
					} else {
						sb.append("Invalid PIN.  Maximum tries exceeded.");
						__m_sPINPrompt = "Invalid PIN.  Maximum tries exceeded.";
					}
					break;
	
				case 5:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_APPROVED_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_APPROVED_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_APPROVED_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_APPROVED_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_APPROVED_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_APPROVED_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_APPROVED_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_APPROVED_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_APPROVED_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_APPROVED")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_APPROVED"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_APPROVED");
					} else {
						sb.append("The request has been approved.");
						__m_sPINPrompt = "The request has been approved.";
					}
					break;
	
				case 6:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_DECLINED_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_DECLINED_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_DECLINED_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_DECLINED_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_DECLINED_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_DECLINED_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_DECLINED_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_DECLINED_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_DECLINED_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_DECLINED")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_DECLINED"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_DECLINED");
					} else {
						sb.append("Request declined by EFT host.");
						__m_sPINPrompt = "Request declined by EFT host.";
					}
					break;
	
				case 7:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_CANCELED_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_CANCELED_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_CANCELED_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_CANCELED_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_CANCELED_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_CANCELED_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
											"PPAD_MSG_CANCELED_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_CANCELED_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_CANCELED_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_CANCELED")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_CANCELED"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_CANCELED");
					} else {
						sb.append("The request is cancelled.");
						__m_sPINPrompt = "The request is cancelled.";
					}
					break;
	
				case 8:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_AMOUNTOK_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_AMOUNTOK_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_AMOUNTOK_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_AMOUNTOK_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_AMOUNTOK_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_AMOUNTOK")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_AMOUNTOK");
					} else {
						sb.append("Enter yes/no to approve the amount.");
						__m_sPINPrompt = "Enter yes/no to approve the amount.";
					}
					break;
	
				case 9:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_NOTREADY_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_NOTREADY_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_NOTREADY_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_NOTREADY_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_NOTREADY_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_NOTREADY_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_NOTREADY_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_NOTREADY_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_NOTREADY_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_NOTREADY")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_NOTREADY"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_NOTREADY");
					} else {
						sb.append("PIN Pad is not ready for use.");
						__m_sPINPrompt = "PIN Pad is not ready for use.";
					}
					break;
	
				case 10:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_IDLE_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_IDLE_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_IDLE_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_IDLE_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_IDLE_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_IDLE_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_IDLE_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_IDLE_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName("PPAD_MSG_IDLE")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_IDLE_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_IDLE");
					} else {
						sb.append("The system is idle.");
						__m_sPINPrompt = "The system is idle.";
					}
					break;
	
				// Prompts 11 to 13 use one configured text for every language.
				case 11:
					if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_SLIDE_CARD")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_SLIDE_CARD"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_SLIDE_CARD");
					} else {
						sb.append("Slide card through the MSR card slot.");
						__m_sPINPrompt = "Slide card through the MSR card slot.";
					}
					break;
	
				case 12:
					if (__m_JposEntry.hasPropertyWithName("PPAD_MSG_INSERTCARD")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_INSERTCARD"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_INSERTCARD");
					} else {
						sb.append("Insert smart card.");
						__m_sPINPrompt = "Insert smart card.";
					}
					break;
	
				case 13:
					if (__m_JposEntry
							.hasPropertyWithName("PPAD_MSG_SELECTCARDTYPE")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_SELECTCARDTYPE"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_SELECTCARDTYPE");
					} else {
						sb.append("Select card type.");
						__m_sPINPrompt = "Select card type.";
					}
					break;
	
				// For PCAN PayPal
				case 31:
					// Check to see if the specified language is specified. If not
					// use the default language
					if (getPromptLanguage().equalsIgnoreCase("en,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_PAYPAL_ENCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_PAYPAL_ENCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_PAYPAL_ENCA");
					} else if (getPromptLanguage().equalsIgnoreCase("fr,CA")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_PAYPAL_FRCA")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_PAYPAL_FRCA"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_PAYPAL_FRCA");
					} else if (getPromptLanguage().equalsIgnoreCase("es,US")
									&& __m_JposEntry.hasPropertyWithName(
										"PPAD_MSG_PAYPAL_ESUS")) {
						sb.append(__m_JposEntry.
								getPropertyValue("PPAD_MSG_PAYPAL_ESUS"));
						__m_sPINPrompt = (String)__m_JposEntry.
								getPropertyValue("PPAD_MSG_PAYPAL_ESUS");
					} else if (getPromptLanguage().equalsIgnoreCase("en,US")
							&& __m_JposEntry.hasPropertyWithName(
									"PPAD_MSG_PAYPAL")) {
						sb.append(__m_JposEntry
								.getPropertyValue("PPAD_MSG_PAYPAL"));
						__m_sPINPrompt = (String) __m_JposEntry
								.getPropertyValue("PPAD_MSG_PAYPAL");
					} else {
						sb.append("PayPal PCAN capture.");
						__m_sPINPrompt = "PayPal PCAN capture.";
					}
					break;
	
				default:
					__m_sPINPrompt = "";
					break;
			}
		}
		
		// The prompt number is stored even when no text was found.
		__m_nPrompt = prompt;

		if (s_Logger.isDebugEnabled())
			s_Logger.debug("Prompt index: " + __m_nPrompt);
	}

	/** parseXmlData
	 * Parses the prompts XML data into the given map.
	 * @param hMPromptsMap
	 * @param promptsDOMParser
	 * @param rxBuffer
	 * @throws SAXException
	 * @throws IOException
	 **/
	public void parseXmlData(LinkedHashMap< String, PromptsDOMParser.LangWrapper> hMPromptsMap,
			 	PromptsDOMParser promptsDOMParser, byte[] rxBuffer) 
	throws SAXException, IOException {
		
		// Any null argument makes this a no-op.
		if(hMPromptsMap != null && promptsDOMParser != null && rxBuffer != null)
		{
			// ISO-8859-1 maps each byte to one character, so any byte sequence decodes without
			// error.
			InputStreamReader isReader = new InputStreamReader(new ByteArrayInputStream(rxBuffer), 
						Charset.forName("ISO-8859-1"));
	        InputSource promptsIS = new InputSource(isReader);
	        promptsDOMParser.parseXml( promptsIS, hMPromptsMap );
		}
	}
}
