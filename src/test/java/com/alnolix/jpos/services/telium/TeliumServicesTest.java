package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alnolix.standin.TerminalStandIn;

import java.awt.Point;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.loader.JposServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The telium services as a POS application reaches them: through the JavaPOS controls and the
 * *_iSC350 entries of res/jpos.xml, pointed at the terminal stand-in playing an iSC350 on a free port.
 */
public class TeliumServicesTest {

	private static TerminalStandIn s_Terminal;
	private static int s_nPort;
	/**
	 * JUnit makes a new instance for each test, so events left over from one test never reach the
	 * next.
	 */
	private final BlockingQueue<JposEvent> m_Events = new LinkedBlockingQueue<JposEvent>();

	@BeforeClass
	public static void startTerminal() throws Exception {
		s_Terminal = new TerminalStandIn("telium", 350);
		s_nPort = s_Terminal.listen(0);
		for (String sDevice : new String[] { "MSR", "PINPad", "SigCap", "LineDisp" })
			JposServiceLoader.getManager().getEntryRegistry().getJposEntry(sDevice + "_iSC350").addProperty("port", s_nPort);
	}

	@AfterClass
	public static void stopTerminal() {
		s_Terminal.close();
	}

	/**
	 * Fails the test after ten seconds instead of returning null, so callers can cast the event
	 * straight away.
	 */
	private JposEvent nextEvent() throws InterruptedException {
		JposEvent event = m_Events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event from the service", event);
		return event;
	}

	@Test
	public void msrReadsSwipedCard() throws Exception {
		MSR msr = new MSR();
		msr.addDataListener(m_Events::add);
		msr.open("MSR_iSC350");
		try {
			msr.claim(1000);
			msr.setDeviceEnabled(true);
			msr.setDataEventEnabled(true);
			s_Terminal.stage("swipe %B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?");
			assertTrue(nextEvent() instanceof DataEvent);
			assertEquals("4111111111111111", msr.getAccountNumber());
			// Taken from the four digits after the name field of track 1, "2512101".
			assertEquals("2512", msr.getExpirationDate());
			assertEquals("DOE", msr.getSurname());
		} finally {
			msr.close();
		}
	}

	/** Opens, claims and enables a PIN pad, and starts PIN entry for the given system. */
	private PINPad startPinEntry(String sSystem) throws Exception {
		PINPad pinPad = new PINPad();
		pinPad.addDataListener(m_Events::add);
		pinPad.open("PINPad_iSC350");
		pinPad.claim(1000);
		pinPad.setDeviceEnabled(true);
		pinPad.setDataEventEnabled(true);
		pinPad.setAccountNumber("4111111111111111");
		pinPad.beginEFTTransaction(sSystem, 0);
		pinPad.enablePINEntry();
		s_Terminal.stage("pin 1234");
		return pinPad;
	}

	@Test
	public void pinEntryGivesDukptBlockAndKsn() throws Exception {
		PINPad pinPad = startPinEntry("DUKPT");
		try {
			assertEquals(1, ((DataEvent) nextEvent()).getStatus());
			assertTrue(pinPad.getEncryptedPIN().matches("[0-9A-F]{16}"));
			assertTrue(pinPad.getAdditionalSecurityInformation().matches("FFFF9876543210E[0-9A-F]{5}"));
		} finally {
			pinPad.close();
		}
	}

	@Test
	public void rsaPinComesAsBase64OfTheTerminalData() throws Exception {
		PINPad pinPad = startPinEntry("RSA");
		try {
			assertEquals(5, ((DataEvent) nextEvent()).getStatus());
			assertTrue(new String(Base64.getDecoder().decode(pinPad.getEncryptedPIN())).matches("[0-9A-F]{16}"));
		} finally {
			pinPad.close();
		}
	}

	/**
	 * The timeout bounds both verifyAmount calls, which wait on the terminal's polls.
	 */
	@Test(timeout = 20000)
	public void verifyAmountReturnsTheCustomersAnswer() throws Exception {
		com.alnolix.api.jpos.PINPad pinPad = new com.alnolix.api.jpos.PINPad();
		pinPad.open("PINPad_iSC350");
		try {
			pinPad.claim(1000);
			pinPad.setDeviceEnabled(true);
			pinPad.setAmount(12345);
			// Keys staged for the 0x16 poll are the customer's answer that makes the first
			// verifyAmount return true.
			s_Terminal.stage("keys E");
			assertTrue(pinPad.verifyAmount(1));
			// a refused poll ends the wait
			s_Terminal.stage("status 16 FA");
			assertFalse(pinPad.verifyAmount(1));
		} finally {
			pinPad.close();
		}
	}

	@Test
	public void signatureCaptureReturnsStrokes() throws Exception {
		SignatureCapture sigCap = new SignatureCapture();
		sigCap.addDataListener(m_Events::add);
		sigCap.open("SigCap_iSC350");
		try {
			sigCap.claim(1000);
			sigCap.setDeviceEnabled(true);
			sigCap.setDataEventEnabled(true);
			sigCap.beginCapture("SIGSC350.K3Z");
			s_Terminal.stage("sign 10,10 20,20 - 30,30 40,40");
			nextEvent();
			sigCap.endCapture();
			// The pen-up point the decoder puts after each stroke.
			Point end = new Point(-1, -1);
			assertArrayEquals(new Point[] { new Point(10, 10), new Point(20, 20), end, new Point(30, 30),
					new Point(40, 40), end }, sigCap.getPointArray());
		} finally {
			sigCap.close();
		}
	}

	/** Opens, claims and enables a line display. */
	private LineDisplay startDisplay() throws Exception {
		LineDisplay display = new LineDisplay();
		display.addDirectIOListener(m_Events::add);
		display.open("LineDisp_iSC350");
		display.claim(1000);
		display.setDeviceEnabled(true);
		return display;
	}

	@Test
	public void lineDisplayTextAtReachesTheTerminal() throws Exception {
		LineDisplay display = startDisplay();
		try {
			display.displayTextAt(21, 57, "World", 0);
			// command 0x34: text length, row, column, attribute 0, then the text
			assertArrayEquals(new byte[] { 5, 21, 57, 0, 'W', 'o', 'r', 'l', 'd' }, s_Terminal.lastRequest(0x34));
		} finally {
			display.close();
		}
	}

	/**
	 * The terminal goes away and comes back on its port, twice: no status update finds the power
	 * state still online when the terminal has gone, power comes back online, the display works
	 * again, and close leaves the terminal no connection.
	 */
	@Test
	public void lineDisplayReportsPowerAsTheTerminalComesAndGoes() throws Exception {
		final LineDisplay display = new LineDisplay();
		final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
		display.addStatusUpdateListener(e -> {
			try {
				updates.add(e.getStatus() + (display.getPowerState() == JposConst.JPOS_PS_ONLINE ? " online" : " off"));
			} catch (JposException je) {
				updates.add(je.getMessage());
			}
		});
		display.open("LineDisp_iSC350");
		try {
			// Set while the device is still disabled, before claim and enable.
			display.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			display.claim(1000);
			display.setDeviceEnabled(true);
			assertEquals(JposConst.JPOS_PS_ONLINE, display.getPowerState());
			// enabled again while the reporting thread sleeps, having found no service left
			display.setDeviceEnabled(false);
			Thread.sleep(3100);
			display.setDeviceEnabled(true);
			for (int i = 0; i < 2; i++) {
				// Closes the listening socket and every client socket, so the service finds the
				// terminal gone.
				s_Terminal.close();
				// each update is fired on a thread of its own, so these two may come in either order
				Set<String> gone = new TreeSet<String>(Arrays.asList(String.valueOf(updates.poll(10, TimeUnit.SECONDS)),
						String.valueOf(updates.poll(10, TimeUnit.SECONDS))));
				s_Terminal = new TerminalStandIn("telium", 350);
				s_Terminal.listen(s_nPort);
				// JavaPOS power status updates: 2003 offline and 2004 off-offline, and 2001 below
				// is online.
				assertEquals("[2003 off, 2004 off]", gone.toString());
				assertEquals("2001 online", updates.poll(10, TimeUnit.SECONDS));
				display.displayText("Back", 0);
			}
		} finally {
			display.close();
		}
		Field sockets = TerminalStandIn.class.getDeclaredField("m_Sockets");
		sockets.setAccessible(true);
		List<?> clients = (List<?>) sockets.get(s_Terminal);
		for (int i = 0; i < 50 && !clients.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(0, clients.size());
	}

	@Test
	public void checkHealthShowsTestText() throws Exception {
		LineDisplay display = startDisplay();
		try {
			display.checkHealth(JposConst.JPOS_CH_INTERNAL);
			assertEquals("Internal Health Check succeeded", display.getCheckHealthText());
		} finally {
			display.close();
		}
	}

	/** Two services share the terminal: a reset through one disables the other too. */
	@Test
	public void resetThroughOneServiceDisablesBoth() throws Exception {
		MSR msr = new MSR();
		msr.open("MSR_iSC350");
		LineDisplay display = null;
		try {
			msr.claim(1000);
			msr.setDeviceEnabled(true);
			display = startDisplay();
			// The reset goes through the display service alone; the DirectIOEvent comes back on
			// the display's listener added in startDisplay.
			display.directIO(9, new int[1], null);
			DirectIOEvent event = (DirectIOEvent) nextEvent();
			assertEquals(100005, event.getData());
			// The MSR was enabled by this test, so finding it disabled shows the reset reached it
			// too.
			assertFalse(msr.getDeviceEnabled());
		} finally {
			// Null when claiming or enabling the MSR failed before the display was opened.
			if (display != null)
				display.close();
			msr.close();
		}
	}
}
