package com.alnolix.jpos.services.et1k;

import com.alnolix.api.jpos.PINPad;
import com.alnolix.jpos.services.i6k.I6kServicesTest;

import jpos.JposException;

/**
 * The jobs of I6kServicesTest on the et1k services, as the test application's eN-Touch 1000
 * cards reach them: the *_1000 entries of res/jpos.xml and the stand-in on a free port.
 */
public class Et1kServicesTest extends I6kServicesTest {

	public Et1kServicesTest() {
		m_sFamily = "et1k";
		m_nModel = 1000;
		m_sSigForm = "SigForm";
		m_sFormCommand = "11";
	}

	protected void enablePINEntry(PINPad pinPad) throws JposException {
		pinPad.enablePINEntry(127);
	}
}
