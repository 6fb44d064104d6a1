/*
 * Parses a complete .icg form with IcgManager and checks the header fields and one property of
 * each element. It then checks that writing the form back gives the same lines and that a
 * serialize-and-reload round trip gives equal elements. Finally it checks that a later parse
 * replaces the earlier result. The parsed Vector holds the IcgHeader first, then one element per
 * element line in file order.
 */
package com.alnolix.form.icg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IcgManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Nine header lines and five element lines, so a parse yields six entries; FORM[9] is the
	 * first element line, the bitmap.
	 */
	private static final String[] FORM = {
		"Ingenico Form Generator - Version 2.0",
		"Target Device=6550",
		"Target App=Forms",
		"FormPath->[delimiter:\\]",
		"FormNumber->[formnumber:3]",
		"FormFGColor->[formfgcolor:1]",
		"FormBGColor->[formbgcolor:2]",
		"FormAttr->[transparent:0]",
		"Reference Path Convention->.\\res\\]",
		"Bitmap->[file:logo.bmp][x:1][y:2][cx:30][cy:40]",
		"Text->[x:5][y:6][id:7][font:2][italics:1][underline:0][reverse:0][hyperlink:0][justify:1][fgcolor:0][bgcolor:15][len:9][text:Total [$]]",
		"Button->[x:10][y:20][cx:60][cy:30][id:1][type:1][state:1][groupid:4][textid:2][transparent:0][show:1][fgcolor:0][bgcolor:7][up:up.bmp][down:down.bmp]",
		"Signature->[x:0][y:100][cx:320][cy:80][transparent:1][show:1][fgcolor:0][bgcolor:15][bordercolor:3]",
		"ScrollingReceipt->[x:0][y:0][cx:200][cy:100][transparent:0][fgcolor:0][bgcolor:15][bordercolor:1][show:1][font:3]",
	};

	@Test
	public void parsedFormGivesBackHeaderAndElementsAndWritesAgain() throws Exception {
		File icg = tmp.newFile("form.icg");
		Files.write(icg.toPath(), String.join(IcgConst.newline, FORM).concat(IcgConst.newline).getBytes());

		IcgManager manager = new IcgManager();
		assertTrue(manager.parseICG(icg.getPath()));
		Vector parsed = manager.getParsedICG();
		assertEquals(6, parsed.size());

		IcgHeader header = (IcgHeader) parsed.get(0);
		assertEquals("2.0", header.getVersion());
		assertEquals("6550", header.getTargetDevice());
		assertEquals('\\', header.getPathDelimeter());
		assertEquals(3, header.getFormNumber());
		assertEquals(1, header.getFGColor());
		assertEquals(2, header.getBGColor());
		assertTrue(header.getFormAttr());
		// The closing bracket at the end of the Reference Path Convention line is not part of the
		// returned path.
		assertEquals(".\\res\\", header.getPath());
		assertEquals("logo.bmp", ((BitmapElement) parsed.get(1)).getImagePath());
		// The text value holds brackets of its own, so the parser must not end the value at the
		// first closing bracket after "Total ".
		assertEquals("Total [$]", ((TextElement) parsed.get(2)).getText());
		assertEquals(4, ((ButtonElement) parsed.get(3)).getGroupId());
		assertEquals(3, ((SignatureElement) parsed.get(4)).getBDColor());
		assertEquals(3, ((ScrollingElement) parsed.get(5)).getFont());

		// Written back, the file holds the same lines; serialized, the same elements come back.
		File copy = tmp.newFile("copy.icg");
		manager.writeICG(copy);
		// The lines are compared after readAllLines and joined with "\n", so the check holds
		// whatever line ending IcgConst.newline uses.
		assertEquals(String.join("\n", FORM), String.join("\n", Files.readAllLines(copy.toPath())));
		String ser = new File(tmp.getRoot(), "form.ser").getPath();
		assertTrue(manager.serializeICG(ser));
		assertEquals(parsed.toString(), IcgManager.getSerializedICG(ser).toString());

		// A second file parsed by the same manager replaces, not extends, the elements.
		File second = tmp.newFile("second.icg");
		// Only the bitmap line, with no header lines, so after the second parse the single entry
		// is that bitmap element.
		Files.write(second.toPath(), (FORM[9] + IcgConst.newline).getBytes());
		manager.parseICG(second);
		assertEquals(1, manager.getParsedICG().size());
	}
}
