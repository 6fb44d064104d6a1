package com.alnolix.jpos.services.i6k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.alnolix.api.jpos.MSR;
import com.alnolix.api.jpos.PINPad;
import com.alnolix.standin.TerminalStandIn;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseJposControl;
import jpos.Form;
import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSRConst;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The i6k services as the test application's 6770 cards reach them: through the JavaPOS
 * controls and the *_6770 entries of res/jpos.xml, pointed at the terminal stand-in on a free port.
 * Et1kServicesTest runs the same jobs on the eN-Touch 1000.
 */
public class I6kServicesTest {

	/**
	 * Superclass field initializers run before a subclass constructor body, so a subclass can
	 * overwrite these defaults and every test here then uses its values.
	 */
	protected String m_sFamily = "i6k";
	protected int m_nModel = 6770;
	/** The signature form's property, the form with a button, and the command showing a form. */
	protected String m_sSigForm = "Sigform", m_sButtonForm = "Signature", m_sFormCommand = "92";
	/** The points of the signature "10,10 20,20 - 30,30 40,40": a pen-up after each stroke. */
	protected Point[] m_Signed = { new Point(10, 10), new Point(20, 20), new Point(-1, -1),
		new Point(30, 30), new Point(40, 40), new Point(-1, -1) };

	/** One stand-in a family, serving all the tests of its class. */
	private static final Map<String, TerminalStandIn> s_Terminals = new HashMap<String, TerminalStandIn>();
	/**
	 * Taken from the shared map in startTerminal before each test.
	 */
	protected TerminalStandIn m_Terminal;
	/** The amount of the PIN entry, in cents. */
	protected long m_lAmount;
	/**
	 * JUnit makes a new instance for each test, so events never carry over from one test to the
	 * next.
	 */
	protected final BlockingQueue<JposEvent> m_Events = new LinkedBlockingQueue<JposEvent>();
	private BaseJposControl m_Control;

	@Before
	public void startTerminal() throws Exception {
		m_Terminal = s_Terminals.get(m_sFamily);
		if (m_Terminal == null) {
			m_Terminal = new TerminalStandIn(m_sFamily, m_nModel);
			int port = m_Terminal.listen(0);
			for (String sDevice : new String[] { "MSR", "PINPad", "SigCap", "LineDisp", "Form" })
				JposServiceLoader.getManager().getEntryRegistry().getJposEntry(sDevice + "_" + m_nModel).addProperty("port", port);
			s_Terminals.put(m_sFamily, m_Terminal);
		}
	}

	@AfterClass
	public static void stopTerminals() {
		for (TerminalStandIn terminal : s_Terminals.values())
			terminal.close();
		s_Terminals.clear();
	}

	/** Opens, claims and enables the device of this model, to be closed after the test. */
	protected <C extends BaseJposControl> C open(C control, String sDevice) throws JposException {
		// Recorded before open, so close still runs after the test if claim or enable fails.
		m_Control = control;
		control.open(sDevice + "_" + m_nModel);
		control.claim(1000);
		control.setDeviceEnabled(true);
		return control;
	}

	@After
	public void close() throws JposException {
		if (m_Control != null && m_Control.getState() != JposConst.JPOS_S_CLOSED)
			m_Control.close();
	}

	protected void enablePINEntry(PINPad pinPad) throws JposException {
		pinPad.enablePINEntry();
	}

	protected JposEvent nextEvent() throws InterruptedException {
		// Waits up to ten seconds; a missing event fails the test instead of hanging it.
		JposEvent event = m_Events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event from the service", event);
		return event;
	}

	@Test
	public void msrSwipeGivesTheTracks() throws Exception {
		MSR msr = open(new MSR(), "MSR");
		msr.addDataListener(m_Events::add);
		msr.setDataEventEnabled(true);
		// Track 1 lies between % and ?, with the name field holding surname/first name, and track
		// 2 lies between ; and ?.
		m_Terminal.stage("swipe %B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?");
		assertTrue(nextEvent() instanceof DataEvent);
		assertEquals("4111111111111111", msr.getAccountNumber());
		assertEquals("DOE", msr.getSurname());
		assertEquals("4111111111111111=2512101", new String(msr.getTrack2Data()));
	}

	@Test
	public void msrPollRefusedGivesErrorEvent() throws Exception {
		MSR msr = open(new MSR(), "MSR");
		msr.addErrorListener(m_Events::add);
		msr.setDataEventEnabled(true);
		m_Terminal.stage("status 42 F8");
		assertEquals(JposConst.JPOS_E_FAILURE, ((ErrorEvent) nextEvent()).getErrorCode());
	}

	@Test
	public void msrCardWithoutTrack1GivesErrorEvent() throws Exception {
		MSR msr = open(new MSR(), "MSR");
		msr.addDataListener(m_Events::add);
		msr.addErrorListener(m_Events::add);
		// Only track 1 is asked for, while the staged card carries track 2 alone.
		msr.setTracksToRead(MSRConst.MSR_TR_1);
		msr.setDataEventEnabled(true);
		// the reply holds the track 1 error marker F1
		m_Terminal.stage("swipe ;4111111111111111=2512101?");
		assertTrue(nextEvent() instanceof ErrorEvent);
	}

	@Test
	public void msrDirectIOWithoutDataGivesItsStatus() throws Exception {
		MSR msr = open(new MSR(), "MSR");
		msr.addDirectIOListener(m_Events::add);
		msr.setDataEventEnabled(true);
		msr.directIO(49, null, null);	// clear screen: status 00 and no data
		byte[] reply = (byte[]) ((DirectIOEvent) nextEvent()).getObject();
		// The reply echoes the command, 49 being 0x31, at index 2 and the status 0 at index 3.
		assertEquals(0x31, reply[2]);
		assertEquals(0, reply[3]);
	}

	/** Starts PIN entry, the terminal doing what is staged. */
	protected PINPad startPinEntry(String sAtTerminal) throws JposException {
		PINPad pinPad = open(new PINPad(), "PINPad");
		pinPad.addDataListener(m_Events::add);
		pinPad.setDataEventEnabled(true);
		pinPad.setAccountNumber("4012300500809");
		pinPad.setAmount(m_lAmount);
		pinPad.beginEFTTransaction("DUKPT", 1);
		// Staged before enablePINEntry so the terminal's action is ready when the PIN request
		// reaches it.
		m_Terminal.stage(sAtTerminal);
		// The overridable hook; the et1k subclass passes 127 instead.
		enablePINEntry(pinPad);
		return pinPad;
	}

	@Test
	public void pinEntryEndsInTheEncryptedPin() throws Exception {
		PINPad pinPad = startPinEntry("pin 1234");
		assertEquals(1, ((DataEvent) nextEvent()).getStatus());
		assertEquals(0, pinPad.getDataCount());
		assertTrue(pinPad.getEncryptedPIN().matches("[0-9A-F]{16}"));
		assertTrue(pinPad.getAdditionalSecurityInformation().matches("FFFF9876543210E[0-9A-F]{5}"));
		pinPad.endEFTTransaction(1);
	}

	@Test(expected = JposException.class)
	public void pinEntryRefusedThrows() throws Exception {
		// The exception is expected from within startPinEntry itself.
		startPinEntry("status 62 12");
	}

	@Test
	public void computedMacIsVerified() throws Exception {
		// Marked as skipped, not failed, for any family but i6k.
		assumeTrue("the i6k PINPad card's ComputeMac and VerifyMAC", m_sFamily.equals("i6k"));
		PINPad pinPad = open(new PINPad(), "PINPad");
		pinPad.setAccountNumber("4012300500809");
		pinPad.beginEFTTransaction("DUKPT", 1);
		String[] mac = new String[1];
		pinPad.computeMAC("AMOUNT=1234", mac);
		assertTrue(pinPad.verifyMAC(0, mac[0], "AMOUNT=1234"));
		try {
			pinPad.verifyMAC(0, mac[0], "AMOUNT=9999");
			fail("the MAC of another message was verified");
		} catch (JposException e) {
			// refused by the terminal
		}
	}

	@Test
	public void signatureGivesItsPoints() throws Exception {
		SignatureCapture sigCap = open(new SignatureCapture(), "SigCap");
		sigCap.addDataListener(m_Events::add);
		sigCap.setDataEventEnabled(true);
		sigCap.beginCapture(m_sSigForm);
		// A "-" separates strokes, which gives the pen-up points (-1, -1) in m_Signed.
		m_Terminal.stage("sign 10,10 20,20 - 30,30 40,40");
		assertTrue(nextEvent() instanceof DataEvent);
		assertArrayEquals(m_Signed, sigCap.getPointArray());
		assertTrue(sigCap.getRawData().length > 0);
	}

	@Test(expected = JposException.class)
	public void signatureFormRefusedThrows() throws Exception {
		SignatureCapture sigCap = open(new SignatureCapture(), "SigCap");
		// m_sFormCommand is the command that shows a form, "92" here and "11" for et1k, so the
		// refusal meets the form shown by beginCapture.
		m_Terminal.stage("status " + m_sFormCommand + " F6");
		sigCap.beginCapture(m_sSigForm);
	}

	@Test
	public void displayTextReachesTheTerminal() throws Exception {
		LineDisplay display = open(new LineDisplay(), "LineDisp");
		display.displayText("Welcome", 0);
		// the text went out in a display command (32)
		assertTrue(new String(m_Terminal.lastRequest(0x32)).contains("Welcome"));
	}

	@Test
	public void displayTextRefusedThrows() throws Exception {
		LineDisplay display = open(new LineDisplay(), "LineDisp");
		// The refusal is staged for command 32, the display command, before displayText sends it.
		m_Terminal.stage("status 32 F4");
		try {
			display.displayText("Hello", 0);
			fail("text the terminal refused was taken as shown");
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		}
	}

	@Test
	public void formButtonPressIsTheDataEventStatus() throws Exception {
		Form form = open(new Form(), "Form");
		form.addDataListener(m_Events::add);
		form.setDataEventEnabled(true);
		form.startForm(m_sButtonForm, false);
		m_Terminal.stage("button 3");
		// The number of the pressed button, 3, becomes the DataEvent status.
		assertEquals(3, ((DataEvent) nextEvent()).getStatus());
		form.endForm();
	}

	@Test(expected = JposException.class)
	public void formRefusedThrows() throws Exception {
		Form form = open(new Form(), "Form");
		m_Terminal.stage("status " + m_sFormCommand + " F6");
		form.startForm(m_sButtonForm, false);
	}
}
