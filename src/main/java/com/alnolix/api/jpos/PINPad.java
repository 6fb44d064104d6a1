/*
 * Adds the terminal's PIN, MAC and amount calls to the standard PINPad control. Each public method
 * gets the service through ingenicoService, which reads the open flag and the service reference
 * inherited from jpos.PINPad. It then passes its arguments on unchanged and returns what the
 * service returns. The control must be opened before any of these calls.
 */
package com.alnolix.api.jpos;

import com.alnolix.api.jpos.services.IngenicoPINPadService113;

import jpos.JposConst;
import jpos.JposException;

/**
 * The served PINPad control with the terminal's own calls, passed on to a service that
 * implements IngenicoPINPadService113: only while open, a JposException passed on and anything
 * else wrapped.
 */
public class PINPad extends jpos.PINPad {

	/** The service, once the control is open and the service implements IngenicoPINPadService113. */
	private IngenicoPINPadService113 ingenicoService() throws JposException {
		// Checked before the service type, so a closed control reports JPOS_E_CLOSED even when its
		// service lacks these calls.
		if (!bOpen) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		}
		// A null service also fails instanceof, so it is reported as JPOS_E_NOSERVICE rather than
		// causing a NullPointerException.
		if (!(service instanceof IngenicoPINPadService113)) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
				"Device Service does not implement IngenicoPINPadService113");
		}
		return (IngenicoPINPadService113) service;
	}

	public void setPINPrompt(String sPrompt) throws JposException {
		try {
			// ingenicoService runs inside the try, but its JposException is not a
			// RuntimeException, so it reaches the caller with its own error code.
			ingenicoService().setPINPrompt(sPrompt);
		} catch (RuntimeException e) {
			// The runtime exception is kept as the JposException's original exception; every
			// method below wraps failures the same way, with JPOS_E_FAILURE.
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setPINPromptMAC(String sPromptMAC) throws JposException {
		try {
			ingenicoService().setPINPromptMAC(sPromptMAC);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setFormatSpecifier(String sFormatSpecifier) throws JposException {
		try {
			ingenicoService().setFormatSpecifier(sFormatSpecifier);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException {
		try {
			ingenicoService().setFormatSpecifierMAC(sFormatSpecifierMAC);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void updateAppVars(String sVariables) throws JposException {
		try {
			ingenicoService().updateAppVars(sVariables);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * The boolean is the service's own answer; this method gives no meaning of its own to nType or
	 * to the result.
	 */
	public boolean verifyAmount(int nType) throws JposException {
		try {
			return ingenicoService().verifyAmount(nType);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public String computeMAC(int nKeyId, int nOption, String sData) throws JposException {
		try {
			return ingenicoService().computeMAC(nKeyId, nOption, sData);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * The key id, MAC text and data go to the service unchanged; any checking of them happens
	 * there.
	 */
	public boolean verifyMAC(int nKeyId, String sMAC, String sData) throws JposException {
		try {
			return ingenicoService().verifyMAC(nKeyId, sMAC, sData);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void enablePINEntry(int nScreen) throws JposException {
		try {
			ingenicoService().enablePINEntry(nScreen);
		} catch (RuntimeException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}
}
