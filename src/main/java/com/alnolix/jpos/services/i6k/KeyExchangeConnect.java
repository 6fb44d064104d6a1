package com.alnolix.jpos.services.i6k;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.MessageHandlerClient;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Diffie-Hellman key exchange between the terminal and the driver.<br>
 * 
 * - This class (KeyExchangeConnect) performs the next steps:<br>
 * -- Validates if a new Key exchange is needed<br>
 * -- Creates the @see {@link KeyExchangeMsgHdlrJposEntryWrapper} instance<br>
 * -- Encrypts / decrypts data with the exchanged key<br>
 * 
 * Basic usage:<br>
 * <pre>
 * KeyExchangeConnect keyExchangeConnect = new KeyExchangeConnect();
 * keyExchangeConnect.executeKeyExchange(...);
 * </pre>
 */
public class KeyExchangeConnect implements UIAConst, JposConst {

	private KeyExchangeMsgHdlrJposEntryWrapper m_KeyExchangeMsgHdlrJposEntryWrapper = null;

	private static Logger s_Logger = Logger.getLogger(KeyExchangeConnect.class);

	/**
	 * Constructor.
	 */
	public KeyExchangeConnect() throws JposException {
		// empty
	}

	/**
	 * Retrieve, create when it needed{@link #m_KeyExchangeMsgHdlrJposEntryWrapper}<br>
	 * 
	 * @return {@link KeyExchangeMsgHdlrJposEntryWrapper}
	 */
	public synchronized KeyExchangeMsgHdlrJposEntryWrapper getKeyExchangeMsgHdlrJposEntryWrapper() {
		if (this.m_KeyExchangeMsgHdlrJposEntryWrapper == null) {
			this.m_KeyExchangeMsgHdlrJposEntryWrapper = new KeyExchangeMsgHdlrJposEntryWrapper();
		}
		return this.m_KeyExchangeMsgHdlrJposEntryWrapper;
	}

	/**
	 * Requests the identification info and performs a new key exchange when the
	 * session ID received does not match the stored one.<br>
	 * 
	 * There are 2 stages in this method:
	 * <ol>
	 * <li/>Stage 1 "GET IDS": Send the get-ids request, build the IDs map and
	 * validate the DH entry<br>
	 * 
	 * <li/>Stage 2 "KEY EXCHANGE": Compare the Session ID with the stored one and
	 * execute the key exchange when needed<br>
	 * 
	 * </ol>
	 * 
	 * @param jposEntry
	 * @param parameters
	 * @param hldMsgHdlr
	 * @throws JposException
	 */
	public synchronized void executeKeyExchange(JposEntry jposEntry, MessageHandlerClient parameters,
			MessageHandler hldMsgHdlr) throws JposException {

		try {
			/* ADD the MESSAGE Handler Client */
			this.getKeyExchangeMsgHdlrJposEntryWrapper().addClient(parameters);

			/* execute GET IDS Message */
			getKeyExchangeMsgHdlrJposEntryWrapper().executeGetIds(jposEntry, parameters, hldMsgHdlr);

			this.getKeyExchangeMsgHdlrJposEntryWrapper().buildIDsMap();

			/* validate the Info Received */
			this.getKeyExchangeMsgHdlrJposEntryWrapper().validateGetIdsDHEntry();

			/* Get the information returned! */
			String DH_ENABLED = (String) this.getKeyExchangeMsgHdlrJposEntryWrapper().getIdsInfoMap()
					.get("DH_ENABLED".toUpperCase());

			if (DH_ENABLED.trim().equalsIgnoreCase("true") || DH_ENABLED.trim().equalsIgnoreCase("1")) {
				String savedSessionID = (String) this.getKeyExchangeMsgHdlrJposEntryWrapper().getIdsInfoMap()
						.get("DH_SESSION".toUpperCase());

				/* It was saved a session ID, so will going to use it */
				if ((this.getKeyExchangeMsgHdlrJposEntryWrapper().getSessionID() != null) && (getKeyExchangeMsgHdlrJposEntryWrapper().getSessionID().equalsIgnoreCase(savedSessionID))) {
					s_Logger.debug("DH Key Exchange - OK");
				}
				else {
					s_Logger.debug(String.format("DH Key Exchange - New session founded  (Session ID is doesn't match. Stored [%s] Received [%s]. DH_ENABLE [%s])", savedSessionID, getKeyExchangeMsgHdlrJposEntryWrapper().getSessionID(), DH_ENABLED));
					
					getKeyExchangeMsgHdlrJposEntryWrapper().performKeyExchangeEnableDH(jposEntry, parameters,
							hldMsgHdlr, false);

					/* perform a new Key Exchange */
					getKeyExchangeMsgHdlrJposEntryWrapper().executeKeyExchange(jposEntry, parameters, hldMsgHdlr);
				}

			}
			else {
				String savedSessionID = (String) this.getKeyExchangeMsgHdlrJposEntryWrapper().getIdsInfoMap()
						.get("DH_SESSION".toUpperCase());

				if (this.getKeyExchangeMsgHdlrJposEntryWrapper().getSessionID() == null) {
					/* perform Key Exchange */
					s_Logger.debug("DH Key Exchange - First time (Session ID is NULL)");

					getKeyExchangeMsgHdlrJposEntryWrapper().executeKeyExchange(jposEntry, parameters, hldMsgHdlr);
				}
				else if (this.getKeyExchangeMsgHdlrJposEntryWrapper().getSessionID().trim().length() < 1) {
					s_Logger.debug("DH Key Exchange - No session founded  (Session ID is empty)");

					/* perform Key Exchange */
					getKeyExchangeMsgHdlrJposEntryWrapper().executeKeyExchange(jposEntry, parameters, hldMsgHdlr);
				}
				else if (!this.getKeyExchangeMsgHdlrJposEntryWrapper().getSessionID().equalsIgnoreCase(savedSessionID)) {
					/* perform Key Exchange */
					s_Logger.debug(String.format(
							"DH Key Exchange - New session founded  (Session ID is doesn't match. Stored [%s] Received [%s])",
							savedSessionID, getKeyExchangeMsgHdlrJposEntryWrapper().getSessionID()));

					getKeyExchangeMsgHdlrJposEntryWrapper().executeKeyExchange(jposEntry, parameters, hldMsgHdlr);
				}
				else {
					/* Same Session ID, the existing key is kept */
					s_Logger.debug("DH Key Exchange - OK");
				}
			}

		}
		catch (JposException e) {
			/*
			 * throw JPOS Exception as it is!
			 */
			throw e;
		}
		catch (Exception e) {
			int errorCode = 222;

			String strMessage = String.format("Hash Received but with error decoding");

			strMessage += ". " + e.getMessage();

			s_Logger.debug(strMessage);

			throw new JposException(JPOS_E_EXTENDED, errorCode, strMessage, null);
		}
	}

	/**
	 * @return {@link KeyExchangeMsgHdlrJposEntryWrapper#isExecuteKeyExchangeFlag()}
	 */
	public synchronized boolean isExecuteKeyExchangeFlag() {
		return this.getKeyExchangeMsgHdlrJposEntryWrapper().isExecuteKeyExchangeFlag();
	}

	/**
	 * Performs the DH enable step when the execute key exchange flag is set, then
	 * resets the flag.
	 * 
	 * @param jposEntry
	 * @param parameters
	 * @param hldMsgHdlr
	 * @param cleanOldDHInstance
	 * @throws JposException
	 */
	public synchronized void performKeyExchangeEnableDH(JposEntry jposEntry, MessageHandlerClient parameters,
			MessageHandler hldMsgHdlr, boolean cleanOldDHInstance) throws JposException {

		try {

			if (getKeyExchangeMsgHdlrJposEntryWrapper().isExecuteKeyExchangeFlag()) {
				getKeyExchangeMsgHdlrJposEntryWrapper().performKeyExchangeEnableDH(jposEntry, parameters, hldMsgHdlr,
						cleanOldDHInstance);

				/*RESET Execute Key exchange */
				getKeyExchangeMsgHdlrJposEntryWrapper().setExecuteKeyExchangeFlag(false);
			}

		}
		catch (JposException e) {
			/*
			 * throw JPOS Exception as it is!
			 */
			throw e;
		}
		catch (Exception e) {
			int errorCode = 222;

			String strMessage = String.format("Hash Received but with error decoding");

			strMessage += ". " + e.getMessage();

			s_Logger.debug(strMessage);

			throw new JposException(JPOS_E_EXTENDED, errorCode, strMessage, null);
		}

	}

	/**
	 * Decrypt the given Buffer using AES with custom parameters<br>
	 * 
	 * @param bytes
	 * @return
	 * @throws JposException
	 */
	public synchronized byte[] decrypt(byte[] bytes) throws JposException {
		try {
			return this.getKeyExchangeMsgHdlrJposEntryWrapper().getKEDiffieHellman().decrypt(bytes);
		}
		catch (Exception e) {
			int errorCode = 222;

			String strMessage = String.format("Hash Received but with error decoding");

			strMessage += ". " + e.getMessage();

			s_Logger.debug(strMessage);

			throw new JposException(JPOS_E_EXTENDED, errorCode, strMessage, e);
		}
	}

	/**
	 * Encrypt the given clear data buffer and return the encrypted buffer using AES with custom parameters<br>
	 * 
	 * @param bytes Clear data
	 * @return byte[] Encrypted data
	 * @throws JposException
	 */
	public synchronized byte[] encrypt(byte[] bytes) throws JposException {
		try {
			return this.getKeyExchangeMsgHdlrJposEntryWrapper().getKEDiffieHellman().encrypt(bytes);
		}
		catch (Exception e) {
			int errorCode = 222;

			String strMessage = String.format("Hash Received but with error decoding");

			strMessage += ". " + e.getMessage();

			s_Logger.debug(strMessage);

			throw new JposException(JPOS_E_EXTENDED, errorCode, strMessage, null);
		}
	}

}
