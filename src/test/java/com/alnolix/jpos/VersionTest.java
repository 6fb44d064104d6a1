package com.alnolix.jpos;

import static org.junit.Assert.assertTrue;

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
			System.setOut(out);
		}
		assertTrue(buf.toString().trim().endsWith(Version.getVersionString()));
	}
}
