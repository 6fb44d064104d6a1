package com.alnolix.api.jpos;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoMSRService113;

import jpos.JposConst;
import jpos.JposException;

/**
 * The served MSR control with the terminal's raw direct I/O, passed on to a service that
 * implements IngenicoMSRService113.
 */
public class MSR extends jpos.MSR {

	public DirectIOData directIO(byte byCommand, byte[] abyData) throws JposException {
		if (!bOpen) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		}
		if (!(service instanceof IngenicoMSRService113)) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
				"Device Service does not implement IngenicoMSRService113");
		}
		try {
			return ((IngenicoMSRService113) service).directIO(byCommand, abyData);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}
}
