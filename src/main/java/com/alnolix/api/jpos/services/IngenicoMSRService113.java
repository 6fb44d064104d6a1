package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.MSRService113;

/**
 * The MSR service with the terminal's raw direct I/O beside the standard calls.
 * com.alnolix.api.jpos.MSR calls it.
 */
public interface IngenicoMSRService113 extends MSRService113 {

	/**
	 * Sends one command byte with its data to the terminal and returns the reply.
	 */
	public DirectIOData directIO(byte byCommand, byte[] abyData) throws JposException;
}
