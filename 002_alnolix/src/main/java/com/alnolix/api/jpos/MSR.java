package com.alnolix.api.jpos;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoMSRService113;

import jpos.JposException;

/**
 * The served MSR control with the terminal's raw direct I/O, passed on to a service that
 * implements IngenicoMSRService113.
 */
public class MSR extends jpos.MSR {

	public DirectIOData directIO(byte byCommand, byte[] abyData) throws JposException {
		return (DirectIOData) ServiceCall.call(bOpen, service, IngenicoMSRService113.class,
			s -> s.directIO(byCommand, abyData));
	}
}
