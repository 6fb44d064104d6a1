/*
 * Drives the attached device for a JavaPOS service. Most methods build a small payload, pass it
 * with a function code to the inherited sendRcvMsg, and then read the reply's status byte at
 * ING_3_BYTE; directIOCall and openDevice instead send ready-made frames through sendMyMsg.
 * Settings such as timeouts, backlight and download file names come from the JposEntry held in
 * __m_JposEntry. pingPort and compressFlashMemory change the link timeout with setTimeOut before
 * the exchange and restore it with resetTimeOut in a finally block, so the old timeout comes back
 * even when the exchange throws. Failures surface as JposException with JPOS_E_FAILURE, usually
 * wrapping the cause.
 */
package com.alnolix.jpos;

import com.alnolix.eft.DownloadManager;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class MessageHandler_Et1k
	extends MessageHandler_Base
	implements Interface5992Const
{

	/**
	 * Shared by every instance; all protocol steps log through it.
	 */
	private static Logger	s_Logger	=
		Logger.getLogger(com.alnolix.jpos.MessageHandler_Et1k.class);

	public MessageHandler_Et1k(MessageHandlerClient oMsgHdlr, JposEntry jeJposEntry)
	    throws JposException
	{
		// The base class receives the client and the entry; the client is also kept in
		// __m_oClient.
		super(oMsgHdlr, jeJposEntry);
		this.__m_oClient = oMsgHdlr;
	};

	/*
	 * Message turnaround test, retried at device level.
	 */

	public void pingPort() throws JposException
	{
		// Replaced by each reply inside the loop, so the check after the loop sees only the last
		// reply.
		byte[] pbyResp = new byte[5];
		byte[] pbTxnArnd = new byte[] { UIAConst.UIA_PARM_TURNAROUND};
		// The ping timeout property must hold an Integer, otherwise the cast throws
		// ClassCastException before any message is sent.
		setTimeOut(
			((Integer) this.__m_JposEntry
				.getPropertyValue(
					UIAConst.JPOSCONFIG_PROP_PINGTO))
				.intValue());
		try
		{
			int nRetryCnt = 0;
			// At most two turnaround attempts. A power-up status is only logged and retried, and
			// so is any other status.
			while (nRetryCnt < 2)
			{
				pbyResp =
					this.sendRcvMsg(
						UIAConst.UIA_FC_TURNAROUND,
						pbTxnArnd,
						IngenicoConst.ING_1_BYTE);
				s_Logger.debug(
					(pbyResp == null)
						? "x71 Null byte rec'd"
						: "x71 Bytes rec'd: " + pbyResp.length);
				// A live device echoes the turnaround parameter as its status byte; power-up does
				// not count as success.
				if (pbyResp[IngenicoConst.ING_3_BYTE]
					== UIAConst.UIA_PARM_TURNAROUND)
				{
					//Device is alive
					s_Logger.debug("Got a valid response. Device present");
					break;
				}
				else if (
					pbyResp[IngenicoConst.ING_3_BYTE]
						== UIAConst.UIA_RC_POWERUP)
				{
					//Power up: Ignore
					s_Logger.warn("Device power up occurred.");
				}
				nRetryCnt++;
			}

		}
		catch (JposException jpEx)
		{
			s_Logger.fatal("Caught JposException at Message turnaround test", jpEx);
			// Only JposException is rewrapped here. Other exceptions leave the method unchanged,
			// after the finally block has restored the timeout.
			throw new JposException(JposConst.JPOS_E_FAILURE, "-> "+jpEx.getOrigException());
		}
		finally
		{
			this.resetTimeOut();
		}
		// Runs after the timeout is restored. If both attempts ended without the echo, for example
		// two power-up replies, the ping fails here.
		if (pbyResp[IngenicoConst.ING_3_BYTE] != UIAConst.UIA_PARM_TURNAROUND)
		{
			s_Logger.fatal("Invalid Message turnaround response status");
			throw new JposException(JposConst.JPOS_E_FAILURE,
			 	"Device Not Responding");
		}
	}

	public void openDevice() throws JposException
	{
		byte[] pbyTemp = null;
		try
		{
			// Sends the prebuilt device-info frame unchanged, so its length byte and check byte
			// are fixed in that array.
			pbyTemp = sendMyMsg(I92_MSG_X08, I92_MSG_X08.length);
			s_Logger.debug(
				(pbyTemp == null)
					? "x08 Null byte rec'd"
					: "x08 Bytes rec'd: " + pbyTemp.length);
		}
		catch (Exception eData)
		{

			s_Logger.fatal("Could not open x08 device", eData);
			throw new JposException(JposConst.JPOS_E_FAILURE,
				"Could not get device info. Fx 0x08", eData);
		}
		if (pbyTemp[IngenicoConst.ING_3_BYTE] == UIAConst.UIA_RC_SUCCESS)
		{
			// Takes 16 bytes starting at offset 58 and decodes them with the platform default
			// charset. A reply shorter than 74 bytes would throw StringIndexOutOfBoundsException.
			m_sSoftwareInfo =
				new String(pbyTemp, 58, 16);
			s_Logger.debug(m_sSoftwareInfo);
		}
		else
		{
			s_Logger.fatal("Invalid x08 response status");
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device Not Opened");
		}
	}

	public void configureDevice() throws JposException
	{
		byte[] pbyTemp = null;
		byte byBackLight, byPinTimeout;
		// Backlight and first-key PIN timeout are sent as two separate config messages, each with
		// a payload of parameter id then value. A missing property skips its message.
		if (__m_JposEntry.hasPropertyWithName(UIAConst.JPOSCONFIG_PROP_BACKLIGHT)){
			// The property must be stored as a Byte; any other type throws ClassCastException
			// outside the try.
			byBackLight =
				((Byte) __m_JposEntry.getPropertyValue(UIAConst.JPOSCONFIG_PROP_BACKLIGHT))
					.byteValue();
			byte[] pbyBLMsg = new byte[IngenicoConst.ING_2_BYTE];
			pbyBLMsg[0] = UIAConst.UIA_PARM_CONFIG_BACKLIGHT;
			pbyBLMsg[1] = byBackLight;
			try {
				pbyTemp = this.sendRcvMsg(UIAConst.UIA_FC_CONFIG, pbyBLMsg, 2);
				// The length byte is masked to an unsigned value, so 0x80 and above give 128 to
				// 255 rather than a negative index. For a length byte of 5, calcCRC gets count 4
				// and its result is compared with the byte at index 4.
				int crcLengthPos = pbyTemp[IngenicoConst.ING_1_BYTE] & 0xFF;
				byte crc = IngenicoUtility.calcCRC(pbyTemp, crcLengthPos-1);
				if(crc != pbyTemp[crcLengthPos -1]){
					throw new JposException(JposConst.JPOS_E_FAILURE,
				 	"Invalid CRC");
				}
				if (pbyTemp[IngenicoConst.ING_3_BYTE] != UIAConst.UIA_RC_SUCCESS){
					throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not configure backlight");
				}
			} catch (Exception ex) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
				 "Could not configure backlight", ex);
			}
		}
		
		if (__m_JposEntry.hasPropertyWithName(UIAConst.JPOSCONFIG_PROP_PINTO1)){
			byPinTimeout =
				((Byte) __m_JposEntry.getPropertyValue(UIAConst.JPOSCONFIG_PROP_PINTO1))
						.byteValue();
			byte[] pbyPinMsg = new byte[IngenicoConst.ING_2_BYTE];
			pbyPinMsg[0] = UIAConst.UIA_PARM_CONFIG_PIN_1ST_BTN_TIMEO;
			pbyPinMsg[1] = byPinTimeout;
			try {
				pbyTemp = this.sendRcvMsg(UIAConst.UIA_FC_CONFIG, pbyPinMsg, 2);
				int crcLengthPos = pbyTemp[IngenicoConst.ING_1_BYTE] & 0xFF;
				byte crc = IngenicoUtility.calcCRC(pbyTemp, crcLengthPos-1);
				if(crc != pbyTemp[crcLengthPos -1]){
					throw new JposException(JposConst.JPOS_E_FAILURE,
				 	"Invalid CRC");
				}
				if (pbyTemp[IngenicoConst.ING_3_BYTE] != UIAConst.UIA_RC_SUCCESS){
					throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not configure PIN timeout");
				}
			} catch (Exception ex) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
				 "Could not configure PIN timeout", ex);
			}
			
		}
	}
	
	/**
	 * Packs both settings into one config message instead of two. The payload is backlight pair
	 * then PIN-timeout pair, so nIdx is 2 or 4 when there is anything to send.
	 */
	public void configureDeviceDupl() throws JposException
	{
		byte[] pbyTemp = null;
		byte byBackLight, byPinTimeout;
		byte[] pbyBLMsg = new byte[6];
		int nIdx = 0;
		if (__m_JposEntry.hasPropertyWithName(UIAConst.JPOSCONFIG_PROP_BACKLIGHT)){
			byBackLight =
				((Byte) __m_JposEntry.getPropertyValue(UIAConst.JPOSCONFIG_PROP_BACKLIGHT))
					.byteValue();
			pbyBLMsg[nIdx++] = UIAConst.UIA_PARM_CONFIG_BACKLIGHT;
			pbyBLMsg[nIdx++] = byBackLight;
		}
		if (__m_JposEntry.hasPropertyWithName(UIAConst.JPOSCONFIG_PROP_PINTO1)){
			byPinTimeout =
				((Byte) __m_JposEntry.getPropertyValue(UIAConst.JPOSCONFIG_PROP_PINTO1))
					.byteValue();			
			pbyBLMsg[nIdx++] = UIAConst.UIA_PARM_CONFIG_PIN_1ST_BTN_TIMEO;
			pbyBLMsg[nIdx++] = byPinTimeout;			
		}
		// With neither property present nIdx stays 0, and no message is sent.
		if (nIdx >= 2){
			try {
				// Only the first nIdx bytes of the six-byte buffer are sent.
				pbyTemp = this.sendRcvMsg(UIAConst.UIA_FC_CONFIG, pbyBLMsg, nIdx);
				int crcLengthPos = pbyTemp[IngenicoConst.ING_1_BYTE] & 0xFF;
				byte crc = IngenicoUtility.calcCRC(pbyTemp, crcLengthPos-1);
				if(crc != pbyTemp[crcLengthPos -1]){
					throw new JposException(JposConst.JPOS_E_FAILURE,
				 	"Invalid CRC");
				}
				if (pbyTemp[IngenicoConst.ING_3_BYTE] != UIAConst.UIA_RC_SUCCESS){
					throw new JposException(JposConst.JPOS_E_FAILURE,
					"Claim failed to configure device");			
				}
			} catch (Exception ex) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
				 "Device can not be claimed", ex);
			}
		}
	}
	
	public void setDefaultFont(byte byFontID)
		throws JposException
	{
		byte[] pbyTemp = null;
		byte[] pbyBTNCfg = new byte[IngenicoConst.ING_1_BYTE];
		pbyBTNCfg[0] = byFontID;
		int i = 0;
		try
		{
			// Up to two attempts. A bad CRC aborts at once without a retry. If both replies carry
			// a non-success status, the method fails.
			while (i < 2)
			{
				pbyTemp =
					this.sendRcvMsg(
						UIAConst.UIA_FC_FONT,
						pbyBTNCfg,
						IngenicoConst.ING_1_BYTE);
				s_Logger.debug(
					(pbyTemp == null)
						? "default font. Null byte rec'd."
						: "default font. Bytes rec'd: " + pbyTemp.length);
				int crcPos = pbyTemp[IngenicoConst.ING_1_BYTE] & 0xff;
				byte crcResp = IngenicoUtility.calcCRC(pbyTemp, crcPos - 1);
				if(crcResp != pbyTemp[crcPos - 1]){
					s_Logger.fatal("default font CRC check failed");
					throw new JposException(JposConst.JPOS_E_FAILURE,
				 	"Invalid CRC");
				}
				if (pbyTemp[IngenicoConst.ING_3_BYTE] == UIAConst.UIA_RC_SUCCESS)
				{
					break;
				}
				i++;
			}
			// i reaches 2 only when both replies passed the CRC check but neither carried success.
			if (i >= 2)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE,
					"Invalid default font response status");
			}
		}
		catch (JposException jpEx)
		{
			s_Logger.fatal("Caught JposException Could  not set default font", jpEx);
			throw new JposException(JposConst.JPOS_E_FAILURE,
				"Could not set font", jpEx);
		}

	}

	public void compressFlashMemory() throws JposException
	{
		byte[] pbyTemp = null;
		byte[] pbyCompressFlash = new byte[IngenicoConst.ING_1_BYTE];
		//Setting pbyCompressFlash value to 1
		pbyCompressFlash[0] = 1;
		// Sixty seconds for this exchange only; the finally block restores the previous timeout.
		setTimeOut(60000);
		int i = 0;
		try
		{
			while (i < 2)
			{
				// Function code 0xFF with a one-byte payload of 1. Unlike the font and config
				// calls, the reply's CRC is not checked here.
				pbyTemp =
					this.sendRcvMsg(
						(byte) 0xFF,
						pbyCompressFlash,
						IngenicoConst.ING_1_BYTE);
				s_Logger.debug(
					(pbyTemp == null)
						? "default font. Null byte rec'd."
						: "default font. Bytes rec'd: " + pbyTemp.length);
				if (pbyTemp[IngenicoConst.ING_3_BYTE] == UIAConst.UIA_RC_SUCCESS)
				{
					s_Logger.debug("Compression successful");
					break;
				}
				i++;
			}
		}
		finally
		{
			this.resetTimeOut();
		}
		// The last reply decides the outcome: two non-success replies end in failure.
		if (pbyTemp[IngenicoConst.ING_3_BYTE] != UIAConst.UIA_RC_SUCCESS)
		{
			s_Logger.fatal("Compression failed error status occurred");
			throw new JposException(JposConst.JPOS_E_FAILURE,
			 	"Device Not Responding");
		}
	}


	/**
	 * Returns 0 when the device echoes the turnaround parameter and 1 after a power-up report.
	 * There is a single attempt with the current timeout, and any other status throws.
	 */
	public int online() throws JposException
	{
		byte[] pbyResp;
		//Init the return value to 1 (offline)
		int nReturn = 1;
		try
		{
			byte[] pbTxn = new byte[] { UIAConst.UIA_PARM_TURNAROUND};
			pbyResp =
				this.sendRcvMsg(
					UIAConst.UIA_FC_TURNAROUND,
					pbTxn,
					IngenicoConst.ING_1_BYTE);
			s_Logger.debug(
				(pbyResp == null)
					? "online. Null byte rec'd."
					: "online. Bytes rec'd: " + pbyResp.length);
			//Set the return value
			if (pbyResp[IngenicoConst.ING_3_BYTE] == UIAConst.UIA_PARM_TURNAROUND)
			{
				//If the response is turnaround, device is in online
				s_Logger.debug("Message turnaround a success");
				nReturn = 0;
			}
			else if (
				pbyResp[IngenicoConst.ING_3_BYTE] == UIAConst.UIA_RC_POWERUP)
			{
				//If powered up, device is in offline
				s_Logger.warn("Power up occurred.");
				nReturn = 1;
			}
			else
			{
				s_Logger.fatal("Could not get online status from device");
				// Caught by the handler just below and rewrapped, so the caller sees the Fx 0x71
				// message with this one as its cause.
				throw new JposException(JposConst.JPOS_E_FAILURE,
					"Could not get a valid reponse.");
			}
		}
		catch (JposException jpEx)
		{
			s_Logger.fatal("Caught JposException at online", jpEx);
			throw new JposException(JposConst.JPOS_E_FAILURE,
			 	"Could not get online status. Fx 0x71", jpEx);
		}
		catch (Exception ex)
		{
			s_Logger.fatal("Caught Excpetion at online", ex);
			throw new JposException(JposConst.JPOS_E_FAILURE,
			 	"Could not get online status. Fx 0x71", ex);
		} 
		//Return onLine status
		return nReturn;
	}

	public boolean download() throws JposException
	{
		boolean bReturnVal = false;
	try{				
			// All four EFT file and version properties must exist before DownloadManager is built.
			// The exception thrown here is caught below and rewrapped as "Download cannot
			// proceed".
			if (!__m_JposEntry.hasPropertyWithName("eftlfile") ||
			 !__m_JposEntry.hasPropertyWithName("eftpfile") ||
			 !__m_JposEntry.hasPropertyWithName("eftlver") ||
			 !__m_JposEntry.hasPropertyWithName("eftpver"))	
		 	{							
						throw new JposException(
							JposConst.JPOS_E_FAILURE,
							"Download cannot proceed - Update XML file");			 	 			
			}			
		}
		catch(Exception exGen){
			s_Logger.fatal("Could not read configuration file",exGen);
			throw new JposException(
									JposConst.JPOS_E_FAILURE,
									"Download cannot proceed",exGen);			
		}
		//Validate the version of EFTL and EFTP
		int nCnt = 0;
		boolean bEftDwnld = false;
		DownloadManager dwldMgr = null;
		try{		
			s_Logger.debug("Intializing the DownloadManager");	
			dwldMgr = new DownloadManager(__m_JposEntry);
			// A true result means a download took place; false means DownloadManager found no need
			// for one.
			bEftDwnld = dwldMgr.startEftDownload();
			if (!bEftDwnld){				
				s_Logger.warn("Download not necessary!");				
			}
			else{
				s_Logger.debug("Download complete");		
				// After a download the call blocks for 100 seconds (100000 ms) before returning
				// true. An interruption during the wait is wrapped as a download failure.
				Thread.sleep(100000);		
				bReturnVal = true;
			}
		}
		catch(Exception exD){
			s_Logger.fatal("Could not validate version", exD);		
			throw new JposException(JposConst.JPOS_E_FAILURE,
			 	"Download failed", exD);
		}
		return bReturnVal;
	};
	
	
	/**
	 * Always returns null; callers must handle the null.
	 */
	public String getLastError() throws JposException 
	{
		s_Logger.warn("Get last error not supoorted");
		return null;
	}	

	/**
	 * Maps a function byte to a fixed command frame from IngenicoConst and returns the raw reply.
	 * The payload argument is not read, and an unknown code only logs and returns null.
	 */
	public byte[] directIOCall(byte byMsgFunc, byte[] pData)
	throws JposException{

		byte[] pbyRc = null;
		switch(byMsgFunc){

			case 0x08:
			//UIA Open Device Call
				try{
					pbyRc = sendMyMsg(IngenicoConst.ING_CMD_X08,IngenicoConst.ING_CMD_X08.length);					
					s_Logger.debug((pbyRc == null)?"x08 Null byte rec'd":"x08 Bytes rec'd: " + pbyRc.length);														
				}
				catch(Exception ex){
					s_Logger.fatal("Could not directIO -x08.", ex);
					throw new JposException(JposConst.JPOS_E_FAILURE, 
						"Could not directIO -x08", ex);								
				}						
			break;
				
			case 0x09:
				try{
					pbyRc = sendMyMsg(IngenicoConst.ING_CMD_X09,IngenicoConst.ING_CMD_X09.length);
					s_Logger.debug((pbyRc == null)?"x08 Null byte rec'd":"x08 Bytes rec'd: " + pbyRc.length);					
				}
				catch(Exception ex){
					s_Logger.fatal("Could not directIO -x09.", ex);
					throw new JposException(JposConst.JPOS_E_FAILURE, 
						"Could not directIO -x09", ex);										
				}						
			break;
			
			case 0x0A:
				try{
					pbyRc = sendMyMsg(IngenicoConst.ING_CMD_X0A,IngenicoConst.ING_CMD_X0A.length);					
					s_Logger.debug((pbyRc == null)?"x0A Null byte rec'd":"x0A Bytes rec'd: " + pbyRc.length);					
				}
				catch(Exception ex){
					s_Logger.fatal("Could not directIO -x0A.", ex);
					throw new JposException(JposConst.JPOS_E_FAILURE, 
						"Could not directIO -x0A", ex);										
				}						
			break;

			case 0x31:
				try{
					pbyRc = sendMyMsg(IngenicoConst.ING_CMD_X31,IngenicoConst.ING_CMD_X31.length);					
					s_Logger.debug((pbyRc == null)?"x31 Null byte rec'd":"x31 Bytes rec'd: " + pbyRc.length);					
				}
				catch(Exception ex){
					s_Logger.fatal("Could not directIO -x31.", ex);
					throw new JposException(JposConst.JPOS_E_FAILURE, 
						"Could not directIO -x31", ex);										
				}						
			break;

			case 0x71:
			// x71 turnaround
				try{
					pbyRc = sendMyMsg(IngenicoConst.ING_CMD_X71,IngenicoConst.ING_CMD_X71.length);					
					s_Logger.debug((pbyRc == null)?"x71 Null byte rec'd":"x71 Bytes rec'd: " + pbyRc.length);					
				}
				catch(Exception ex){
					s_Logger.fatal("Could not directIO -x71.", ex);
					throw new JposException(JposConst.JPOS_E_FAILURE, 
						"Could not directIO -x71", ex);										
				}						
			break;
			
			default:
			//Unknown DirectIO Call
				s_Logger.info("DirectIO command unknown.");
		}	
		return pbyRc;
	}	

}
