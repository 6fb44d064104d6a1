package com.alnolix.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolix.standin.TerminalStandIn;

import jpos.JposException;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

public class MessageHandler_I6kTest {

	@Test
	public void openFailsWhenTheTerminalIsAnotherModel() throws Exception {
		TerminalStandIn terminal = new TerminalStandIn("i6k", 6550);
		try {
			SimpleEntry entry = new SimpleEntry();
			entry.addProperty("productName", "Ingenico i6xx0");
			entry.addProperty("productDescription", "Ingenico 6770 PIN pad");
			entry.addProperty("deviceBus", "Ethernet");
			entry.addProperty("ipaddress", "127.0.0.1");
			// With port 0, listen picks a free port and returns its number.
			entry.addProperty("port", terminal.listen(0));
			new MessageHandler_I6k(state -> { }, entry).open();
			fail("a 6550 opened as the configured 6770");
		} catch (JposException e) {
			assertEquals(111, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("does not match terminalModel"));
		} finally {
			// Closing in finally frees the port and its sockets even when an assertion fails.
			terminal.close();
		}
	}
}
