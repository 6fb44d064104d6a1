/*
 * Keeps a duplicate-free list of MessageHandlerClient objects, caches the details of the last
 * device error, and supplies static helpers that read a UIA response's status and payload. The
 * methods that touch the client list are synchronized on this object, so a contains check and the
 * add or remove that follows it run as one step. getLastError clears the cached error fields,
 * queries the MessageHandler, and then copies its error values into those fields for the string
 * getters. The connected flag and the timeout are only stored and returned here.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.MessageHandler_Base;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class MultiCommunicatorMsgHdlrJposEntryWrapper implements UIAConst,
		JposConst {

	/**
	 * This is the live client list, and the getter returns it directly, so any change made through
	 * that reference skips the duplicate checks in addClient and removeClient.
	 */
	private Vector<MessageHandlerClient> m_MessageHandlerClientVector;

	/**
	 * These hold the results of the most recent getLastError call and are reset at the start of
	 * every call.
	 */
	private byte[] m_bGetLastError;
	private String m_sGetLastError;
	private String m_sGetLastErrorCode;
	private String m_sGetLastErrorDescription;
	/**
	 * Defaults to 10000 and is only stored and returned in this class; nothing here reads it to
	 * bound a call.
	 */
	private int m_nTimeOut;

	private boolean m_bConnected;

	private static Logger s_Logger = org.apache.log4j.Logger
			.getLogger(MultiCommunicatorMsgHdlrJposEntryWrapper.class);

	public MultiCommunicatorMsgHdlrJposEntryWrapper() {
		m_MessageHandlerClientVector = new Vector<MessageHandlerClient>();
		m_bGetLastError = null;
		m_sGetLastError = "";
		m_sGetLastErrorCode = "";
		m_sGetLastErrorDescription = "";
		m_nTimeOut = 10000;
		m_bConnected = false;
	}

	public Vector<MessageHandlerClient> getMessageHandlerClientVector() {
		return m_MessageHandlerClientVector;
	}

	public synchronized boolean containsClient(MessageHandlerClient client) {
		if (getMessageHandlerClientVector().contains(client)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false and leaves the list unchanged when an equal client is already present, so each
	 * client appears at most once.
	 */
	public synchronized boolean addClient(MessageHandlerClient client) {
		if (getMessageHandlerClientVector().contains(client)) {
			return false;
		}
		getMessageHandlerClientVector().add(client);
		return true;
	}

	/**
	 * Returns false when the client is absent, so a caller can tell a real removal from a no-op.
	 */
	public synchronized boolean removeClient(MessageHandlerClient client) {
		if (!getMessageHandlerClientVector().contains(client)) {
			return false;
		}
		getMessageHandlerClientVector().remove(client);
		return true;
	}

	public synchronized int clientSize() {
		return getMessageHandlerClientVector().size();
	}

	public synchronized void removeAllClient() {
		getMessageHandlerClientVector().clear();
	}

	public String getStrLastError() {
		return m_sGetLastError;
	}

	public String getStrLastErrorCode() {
		return m_sGetLastErrorCode;
	}

	public String getStrLastErrorDescription() {
		return m_sGetLastErrorDescription;
	}

	public boolean isConnected() {
		return m_bConnected;
	}

	public void setConnected(boolean bConnected) {
		m_bConnected = bConnected;
	}

	/*
	 * GetLastError The GetLastError method retrieves the last communication
	 * error from the device through the message handler
	 */
	public UIAMessageMapper getLastError(final JposEntry entry,
			MessageHandlerClient client, MessageHandler mh)
			throws JposException {
		UIAMessageMapper response = null;
		try {
			// Clearing first means that if the query below throws, the getters return empty
			// strings instead of the previous call's values.
			m_bGetLastError = null;
			m_sGetLastError = "";
			m_sGetLastErrorCode = "";
			m_sGetLastErrorDescription = "";

			response = MessageHandler_Base.getLastError(mh, s_Logger);
			// These are read from the handler only after the base query returns, because they
			// reflect what that query stored.
			m_bGetLastError = mh.getBytesGetLastError();
			m_sGetLastError = mh.getStringGetLastError();
			m_sGetLastErrorCode = mh.getStringGetLastErrorCode();
			m_sGetLastErrorDescription = mh
					.getStringGetLastErrorDescription();
		} catch (JposException e) {
			// A JposException passes through unchanged, so its original error code is kept.
			throw e;
		} catch (Exception e) {
			s_Logger.error(String.format("Could not execute GetLastError -x81. %s", e.getMessage()),e);
			// Any other exception is logged and rethrown as JPOS_E_FAILURE. The condition is fixed
			// to true, so the conversion applies every time.
			IngenicoUtility.throwIfCondition(true,
					JPOS_E_FAILURE,
					String.format("Could not execute GetLastError -x81. %s", e.getMessage()),
					e);
		}
		return response;
	}

	/*
	 * Returns the status of the UIA response message
	 */
	public static Byte getStatus(UIAMessageMapper response) {
		return response.getResponseCode();
	}

	/*
	 * Returns the Response Payload of the UIA response message
	 */
	public static byte[] getData(UIAMessageMapper response) {
		// With index 0 this returns a copy of the whole payload, or null when the payload is null
		// or empty.
		return getData(response, 0);
	}

	/*
	 * Returns the Response Payload starting with index of the UIA
	 * response message
	 */
	public static byte[] getData(UIAMessageMapper response, int index) {
		return getResponseStartingAtPos(response, index);
	}

	/*
	 * Returns the response at a position
	 */
	public static Byte getResponseAtPos(UIAMessageMapper response, int index) {
		if (response.getData() == null) {
			return (null);
		}

		// Index must name an existing byte: for a payload of length 4, index 4 gives 4 < 5 and
		// returns null.
		if (response.getData().length < index + 1) {
			return (null);
		}

		return (response.getData()[index]);
	}

	/*
	 * Returns part of the response starting at a position
	 */
	public static byte[] getResponseStartingAtPos(UIAMessageMapper response,
			int index) {
		if (response.getData() == null) {
			return (null);
		}

		if (response.getData().length < index + 1) {
			return (null);
		}

		// The copy holds the bytes from index to the end. For example, length 5 and index 2 give a
		// new 3-byte array holding bytes 2, 3 and 4.
		byte[] responseData = new byte[response.getData().length - index];
		for (int i = index; i < response.getData().length; ++i) {
			responseData[i - index] = response.getData()[i];
		}

		return (responseData);
	}

	public void setTimeOut(int nTimeOut) {
		this.m_nTimeOut = nTimeOut;
	}

	public int geTimeOut() {
		return m_nTimeOut;
	}
}
