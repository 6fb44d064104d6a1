/*
 * Builds the test application's frame for the Ingenico 6550 and for the eN-Touch 1000, then checks
 * that each frame holds a toolbar, a text area and the five control panels of its family. It also
 * checks that the et1k Form panel is built with an empty or missing form list, and that a file
 * opened in the editor is saved with its text. The constructor waits on a model dialog, so build
 * answers that dialog from a second thread that scans all windows for a combo box and an OK
 * button.
 */
package com.alnolix.jpos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test application's window, built as main builds it, with the model dialog answered from
 * another thread. Needs a display (DISPLAY=:99 under Xvfb).
 */
public class JposUserTestAppTest {

	private static JposUserTestApp s_I6550, s_Et1k;

	@BeforeClass
	public static void buildFrames() throws Exception {
		s_I6550 = build("Ingenico 6550");
		s_Et1k = build("eN-Touch 1000");
	}

	@AfterClass
	public static void disposeAll() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/** Builds the frame while a second thread picks the model in its dialog and presses OK. */
	private static JposUserTestApp build(String sModel) throws Exception {
		Thread answer = new Thread(() -> {
			try {
				// Up to 200 polls 50 ms apart, about ten seconds, for the dialog to show.
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows()) {
						List<Component> all = components(w);
						JComboBox combo = find(all, JComboBox.class, null);
						AbstractButton ok = find(all, AbstractButton.class, "OK");
						// Only a showing JDialog that holds both a combo box and an OK button is
						// answered; any other window is passed over.
						if (w instanceof JDialog && w.isShowing() && combo != null && ok != null) {
							// Selecting and clicking run on the event dispatch thread, as Swing
							// requires; OK closes the dialog and lets the constructor go on.
							SwingUtilities.invokeAndWait(() -> { combo.setSelectedItem(sModel); ok.doClick(); });
							return;
						}
					}
					Thread.sleep(50);
				}
				// No dialog came: closing whatever is open lets the constructor return and fail.
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answer.start();
		JposUserTestApp frame = new JposUserTestApp();
		// The frame is returned only after the answering thread has clicked OK or disposed the
		// windows.
		answer.join();
		return frame;
	}

	private static List<Component> components(Component c) {
		List<Component> all = new ArrayList<Component>();
		all.add(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				all.addAll(components(child));
			}
		}
		return all;
	}

	private static <T> T find(List<Component> all, Class<T> type, String sText) {
		for (Component c : all) {
			// When a text is given the component is cast to AbstractButton, so a text may be
			// passed only for button types.
			if (type.isInstance(c) && (sText == null || sText.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
		}
		return null;
	}

	private static void assertCards(JposUserTestApp frame, String sPackage) throws Exception {
		List<Component> all = components(frame.getContentPane());
		assertNotNull(find(all, JToolBar.class, null));
		assertNotNull(find(all, JTextArea.class, null));
		for (String sPanel : new String[] { "Form", "SigCap", "MSR", "PINPad", "LineDisplay" }) {
			// Panels are found by class name, for example
			// com.alnolix.jpos.app.i6k.FormControlPanel; a missing class makes Class.forName
			// throw.
			Class<?> card = Class.forName("com.alnolix.jpos.app." + sPackage + "." + sPanel + "ControlPanel");
			assertNotNull(sPanel, find(all, card, null));
		}
	}

	@Test
	public void i6kFrameHasEveryCard() throws Exception {
		assertCards(s_I6550, "i6k");
	}

	@Test
	public void et1kFrameHasEveryCard() throws Exception {
		assertCards(s_Et1k, "et1k");
	}

	/** The eN-Touch 1000 Form card is built when its form list is empty or missing. */
	@Test
	public void et1kFormCardTakesAnEmptyOrMissingFormList() throws Exception {
		JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("Form_1000");
		Object forms = entry.getPropertyValue("forms");
		File empty = File.createTempFile("forms", ".txt");
		empty.deleteOnExit();
		try {
			for (String sList : new String[] { empty.getPath(), empty.getPath() + ".missing" }) {
				// Each list path is set in turn on the shared registry entry and a panel is built
				// on the event thread; the test passes if neither build throws.
				entry.modifyPropertyValue("forms", sList);
				SwingUtilities.invokeAndWait(() -> new com.alnolix.jpos.app.et1k.FormControlPanel("Form_1000"));
			}
		} finally {
			// The original value is put back so later tests see the registry as it was loaded.
			entry.modifyPropertyValue("forms", forms);
		}
	}

	@Test
	public void openedFileIsSavedWithItsText() throws Exception {
		File file = File.createTempFile("juta", ".txt");
		file.deleteOnExit();
		String sText = "first line\nsecond line\n";
		Files.write(file.toPath(), sText.getBytes("UTF-8"));
		// This chooser approves at once without showing anything, so openDocument takes the file
		// set below.
		s_I6550.jFileChooser = new JFileChooser() {
			public int showOpenDialog(Component parent) {
				return APPROVE_OPTION;
			}
		};
		s_I6550.jFileChooser.setSelectedFile(file);
		s_I6550.openDocument();
		// Emptying the file after it is opened shows that saveFile writes the text held by the
		// application.
		Files.write(file.toPath(), new byte[0]);
		assertTrue(s_I6550.saveFile(false));
		assertEquals(sText, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
