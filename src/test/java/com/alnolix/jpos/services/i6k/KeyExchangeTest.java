package com.alnolix.jpos.services.i6k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.alnolix.standin.TerminalStandIn;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Diffie-Hellman key exchange of an i6k MSR, run at open through the JavaPOS control and the
 * MSR_6550 entry (with EnableDHKeyExchange set on it, as a fresh terminal starts with DH off),
 * against the stand-in playing a 6550 with key exchange on a free port.
 */
public class KeyExchangeTest {

	private TerminalStandIn m_Terminal;
	private final JposEntry m_Entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("MSR_6550");

	@Before
	public void startTerminal() throws Exception {
		m_Terminal = new TerminalStandIn("i6k", 6550, true);
		m_Entry.addProperty("port", m_Terminal.listen(0));
		m_Entry.addProperty("EnableDHKeyExchange", "true");
	}

	@After
	public void stopTerminal() {
		m_Entry.removeProperty("EnableDHKeyExchange");
		m_Terminal.close();
	}

	@Test
	public void swipedCardIsDecrypted() throws Exception {
		BlockingQueue<DataEvent> events = new LinkedBlockingQueue<DataEvent>();
		MSR msr = new MSR();
		msr.addDataListener(events::add);
		msr.open("MSR_6550");
		try {
			msr.claim(1000);
			msr.setDeviceEnabled(true);
			msr.setDataEventEnabled(true);
			String sAccount = accountEncipheredAsEmv();
			m_Terminal.stage("swipe %B" + sAccount + "^DOE/JOHN^2512101?;" + sAccount + "=2512101?");
			DataEvent event = events.poll(30, TimeUnit.SECONDS);
			assertNotNull("no DataEvent", event);
			assertEquals("B" + sAccount + "^DOE/JOHN^2512101", new String(msr.getTrack1Data()));
			assertEquals(sAccount + "=2512101", new String(msr.getTrack2Data()));
			assertEquals(sAccount, msr.getAccountNumber());
			// tracks 1 and 2 with their markers: the result code 0 was read from the decrypted data
			assertEquals((25 << 8) | 36, event.getStatus() & 0xFFFF);
		} finally {
			msr.close();
		}
	}

	/**
	 * An account whose card reply, as the stand-in enciphers it, starts with 2 or 4: the result
	 * codes of an EMV card, were that byte read before the data is deciphered.
	 */
	private String accountEncipheredAsEmv() throws Exception {
		Method swipe = TerminalStandIn.class.getDeclaredMethod("swipe", String.class);
		Method encrypt = TerminalStandIn.class.getDeclaredMethod("encrypt", byte[].class);
		swipe.setAccessible(true);
		encrypt.setAccessible(true);
		for (int i = 0; ; i++) {
			// the digits that vary lie in the first cipher block
			String sAccount = String.format("4%05d1111111111", i);
			byte[] reply = (byte[]) encrypt.invoke(m_Terminal, swipe.invoke(m_Terminal, "%B" + sAccount + "^DOE/JOHN^2512101?;" + sAccount + "=2512101?"));
			if (reply[0] == 2 || reply[0] == 4)
				return sAccount;
		}
	}

	@Test
	public void failedExchangeFailsOpen() throws Exception {
		m_Terminal.stage("status A7 F4");
		MSR msr = new MSR();
		try {
			msr.open("MSR_6550");
			fail("open succeeded without the key exchange");
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
		}
	}
}
