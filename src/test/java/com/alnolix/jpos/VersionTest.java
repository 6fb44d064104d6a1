/*
 * Runs Version.main with System.out captured and checks that it prints only the version string.
 */
package com.alnolix.jpos;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	@Test
	public void mainPrintsTheVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Version.main(new String[0]);
		} finally {
			// Restoring in finally keeps later output off the buffer even if main throws.
			System.setOut(out);
		}
		assertEquals(Version.getVersionString(), buf.toString().trim());
	}
}
