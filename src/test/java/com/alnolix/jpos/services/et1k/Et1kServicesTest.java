package com.alnolix.jpos.services.et1k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolix.api.jpos.PINPad;
import com.alnolix.jpos.services.i6k.I6kServicesTest;

import java.util.Arrays;
import java.util.HexFormat;

import jpos.Form;
import jpos.JposConst;
import jpos.JposException;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.Test;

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
		// the et1k decoder puts pen-ups between strokes only
		m_Signed = Arrays.copyOf(m_Signed, 5);
	}

	protected void enablePINEntry(PINPad pinPad) throws JposException {
		pinPad.enablePINEntry(127);
	}

	@Test
	public void pinRequestPacksTheAmountBeforeItsEndMarker() throws Exception {
		m_lAmount = 125000;
		startPinEntry("pin 1234");
		assertEquals(1, ((DataEvent) nextEvent()).getStatus());
		// 13 account digits, F, type D, the amount in hundreds (1250), then F and FF
		String sRequest = HexFormat.of().withUpperCase().formatHex(m_Terminal.lastRequest(0x62));
		assertTrue(sRequest, sRequest.contains("4012300500809FD1250FFF"));
	}

	@Test(timeout = 20000)
	public void verifyAmountReturnsTheCustomersAnswer() throws Exception {
		PINPad pinPad = open(new PINPad(), "PINPad");
		pinPad.setAmount(12345);
		m_Terminal.stage("keys E");
		assertTrue(pinPad.verifyAmount(0));
	}

	@Test
	public void storedFormIsShownOnlyWhileStored() throws Exception {
		Form form = open(new Form(), "Form");
		assertStoredFormRefused(form);
		form.storeForm("Welcome");
		form.startForm("Welcome", true);
		form.endForm();
		form.deleteStoredForms();
		assertStoredFormRefused(form);
	}

	/** A press, once delivered, leaves no data pending: a later refused poll is an input error. */
	@Test
	public void formErrorAfterADeliveredPressIsAnInputError() throws Exception {
		Form form = open(new Form(), "Form");
		form.addDataListener(m_Events::add);
		form.addErrorListener(m_Events::add);
		form.setDataEventEnabled(true);
		form.startForm(m_sButtonForm, false);
		m_Terminal.stage("button 3");
		assertTrue(nextEvent() instanceof DataEvent);
		form.setDataEventEnabled(true);
		form.startForm(m_sButtonForm, false);
		m_Terminal.stage("status 12 F8");
		assertEquals(JposConst.JPOS_EL_INPUT, ((ErrorEvent) nextEvent()).getErrorLocus());
	}

	/** Real-time points still queued when the capture ends reach the application. */
	@Test
	public void realTimePointsQueuedAtTheEndAreKept() throws Exception {
		SignatureCapture sigCap = open(new SignatureCapture(), "SigCap");
		sigCap.addDataListener(m_Events::add);
		sigCap.setRealTimeDataEnabled(true);
		sigCap.beginCapture(m_sSigForm);
		while (m_Terminal.lastRequest(0x88) == null)
			Thread.sleep(100);
		m_Terminal.stage("sign 10,10 20,20");
		while (sigCap.getDataCount() == 0)
			Thread.sleep(100);
		sigCap.endCapture();
		sigCap.setDataEventEnabled(true);
		assertTrue(nextEvent() instanceof DataEvent);
		assertArrayEquals(Arrays.copyOf(m_Signed, 3), sigCap.getPointArray());
	}

	private static void assertStoredFormRefused(Form form) {
		try {
			form.startForm("Welcome", true);
			fail("a form not stored was shown");
		} catch (JposException e) {
			assertEquals("Could not display form.", e.getMessage());
		}
	}
}
