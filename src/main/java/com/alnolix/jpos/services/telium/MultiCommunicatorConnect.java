/*
 * Holds the shared state for one physical connection: a lazily created wrapper that tracks the
 * client services using it and their connected flag. Open and close each add or remove one client.
 * Every method is synchronized on the instance and goes through getMsgHdlrJposEntryWrapper, so the
 * wrapper exists before any use.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.MessageHandlerClient;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class MultiCommunicatorConnect implements UIAConst, JposConst {

	private MultiCommunicatorMsgHdlrJposEntryWrapper m_MsgHdlrJposEntryWrapper = null;
	private static Logger s_Logger = Logger
			.getLogger(MultiCommunicatorConnect.class);

	public MultiCommunicatorConnect() throws JposException {
	}

	/**
	 * Creates the wrapper on first use and returns that same one afterwards.
	 */
	public synchronized MultiCommunicatorMsgHdlrJposEntryWrapper getMsgHdlrJposEntryWrapper() {
		if (m_MsgHdlrJposEntryWrapper == null) {
			m_MsgHdlrJposEntryWrapper = new MultiCommunicatorMsgHdlrJposEntryWrapper();
		}
		return m_MsgHdlrJposEntryWrapper;
	}

	public synchronized void executeOpen(JposEntry jposEntry,
			MessageHandlerClient client, MessageHandler iMessageHandler)
			throws Exception {
		getMsgHdlrJposEntryWrapper().addClient(client);
	}

	public synchronized void executeClose(JposEntry jposEntry,
			MessageHandlerClient client, MessageHandler iMessageHandler)
			throws Exception {
		getMsgHdlrJposEntryWrapper().removeClient(client);
	}

	public synchronized boolean isConnected() {
		return getMsgHdlrJposEntryWrapper().isConnected();
	}
	public synchronized void setConnected(boolean isConnected) {
		getMsgHdlrJposEntryWrapper().setConnected(isConnected);
	}

}
