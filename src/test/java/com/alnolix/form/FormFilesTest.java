/*
 * Reads sample .icg and .icf form files through ICGForm and ICForm and checks the button and
 * element flags, version, image list, download frames and stored frame those parsers derive. Each
 * test writes its lines with write, calls vReadData, then queries the same form object.
 */
package com.alnolix.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.util.IngenicoUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * What the services read from the .icg and .icf form files.
 */
public class FormFilesTest {

	private static File write(String sName, String... lines) throws Exception {
		// A fresh temporary directory on every call lets each test use a fixed file name without
		// meeting another test's file.
		File file = new File(Files.createTempDirectory("forms").toFile(), sName);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	@Test
	public void icgButtonTypesAndImages() throws Exception {
		ICGForm form = new ICGForm();
		form.vReadData(write("radio.icg", "Ingenico Form Generator - Version 4.00",
			"FormPath->[delimiter:\\]", "Reference Path Convention->JavaPOS",
			"Bitmap->[file:res\\i6770\\logo.bmp][x:0][y:0]",
			"Button->[x:0][y:0][cx:9][cy:9][type:1][id:1][groupid:1][up:up.bmp][down:down.bmp]"));
		assertTrue(form.hasRadioButton());
		assertFalse(form.hasControlButton() || form.hasCheckBox() || form.hasSignatureBox());
		assertEquals("4.00", form.getFormVersion());
		// The bitmap's backslash path comes back with the platform separator, and the images keep
		// file order: the bitmap first, then the button's up and down images.
		assertEquals(Arrays.asList("res" + File.separator + "i6770" + File.separator + "logo.bmp", "up.bmp",
			"down.bmp"), Arrays.asList(form.getImgFileSet().toArray()));
	}

	@Test
	public void icfFramesShowOrStoreTheForm() throws Exception {
		ICForm form = new ICForm();
		form.vReadData(write("sig.icf", "FormNumber->[formnumber:11]", "Signature->[x:3][y:13][cx:30][cy:6]",
			"Button->[x:25][y:20][cx:6][cy:2][id:1]", "Bitmap->[file:logo.pcx]"));
		assertTrue(form.bFormHasSignature() && form.bFormHasButtons() && form.bFormHasBitmap());
		byte[][] frames = form.makeDownloadData();
		// a header with the form number and the count of element frames, one frame per element
		// but the bitmap, then the row that ends the list
		assertEquals(4, frames.length);
		assertArrayEquals(new byte[] { 5, 7, 0x11, 3, 11, 2, 0x19 }, frames[0]);
		assertArrayEquals(new byte[] { 5, 9, 0x11, 4, 3, 13, 30, 6, 0x0F }, frames[1]);
		assertEquals(0, frames[3][0]);
		// The stored copy of the header frame must carry 4 at index 3 and, at index 6, the value
		// IngenicoUtility.calcCRC gives for the stored array with 6.
		byte[] stored = form.baConvertToStored(frames[0]);
		assertEquals(4, stored[3]);
		assertEquals(IngenicoUtility.calcCRC(stored, 6), stored[6]);
	}
}
