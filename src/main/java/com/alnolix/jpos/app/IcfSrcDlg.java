/*
 * Shows a form-definition text file in an editable fixed-width text area and writes the edited
 * text back to the same path. A file name containing README loads a bundled help text and builds
 * no buttons. Any other name must be an existing file; it is read in full before the insertion
 * buttons and the Save, Save & Exit and Cancel buttons are built. Each insertion button appends a
 * preset element line, but only once the text holds the HDR_DEVICE line. saveFile uses the stored
 * path and sets saveFailed, which Save & Exit checks before closing.
 */
package com.alnolix.jpos.app;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * A JDialog for viewing and editing .icf files
 * 
 */

public class IcfSrcDlg extends JDialog {
	/**
	 * Holds the whole form source. Every button handler copies it with getText, appends to or
	 * rebuilds that copy, and puts it back with setText; saveFile writes it out as is.
	 */
	protected JTextArea jta_Form;
	/**
	 * Path that was read and that saveFile overwrites; in the README case it is only the name that
	 * picked the help text.
	 */
	private String _file;
	/**
	 * Set when the loaded text contains REF_PATH or when Header rebuilds the text.
	 */
	private boolean jpos;
	/**
	 * Outcome of the most recent saveFile call only, because each save resets it first.
	 */
	private boolean saveFailed = false;
	/**
	 * Marker whose presence in the loaded text sets jpos; the header also reuses it as its
	 * reference-path line.
	 */
	private static final String REF_PATH ="Reference Path Convention->JavaPOS";
    /**
     * Header lines, written in declaration order, each followed by a newline; HDR_DEVICE is also
     * the line every insertion button looks for before adding anything.
     */
    private final static String HDR_VER =
        "Ingenico Form Generator - Version 3.00";
    private final static String HDR_DEVICE = "Target Device=eN-Touch 1000";
    private final static String HDR_REF_PATH = REF_PATH;
    private final static String HDR_FORM_NUMBER = "FormNumber->[formnumber:10]";
    /**
     * Complete element lines with preset coordinates and sizes, appended as they are for the user
     * to edit afterwards.
     */
    private final static String ELEM_SIG =
        "Signature->[x:3][y:13][cx:30][cy:6]";
    private final static String ELEM_SCROLL =
        "LineDisplay->[x:3][y:21][cx:30][cy:6]";
    private final static String ELEM_TEXT =
        "Text->[x:11][y:10][font:0][italics:0][underline:0][reverse:0][text:Text]";
    private final static String ELEM_SURVEY =
        "Survey->[x:1][y:1][cx:0][cy:0][group:1][id:1][filled:0]";
    private final static String ELEM_BUTTON =
        "Button->[x:25][y:10][cx:2][cy:2][id:1]";
    private final static String ELEM_BMP =
    	"Bitmap->[file:.\\res\\et1k\\images\\logo.pcx]";

    /**
     * Prefixes used only to detect an existing element, so Bitmap, Signature and ScrollArea add
     * nothing when a matching line is already present; Text, Survey and Button have no such check.
     */
    private final static String SCROLL_NAME = "LineDisplay->[";
    private final static String SIG_NAME = "Signature->[";
    private final static String TEXT_NAME = "Text->[";
    private final static String SURVEY_NAME = "Survey->[";
    private final static String BUTTON_NAME = "Button->[";
    private final static String BMP_NAME = "Bitmap->[";

	private static Logger logger = Logger.getLogger(
			com.alnolix.jpos.app.IcfSrcDlg.class);
	
	/**
	 * Creates an instance of IcfSrcDlg
	 * 
	 * @param fileName The name of the ICF file to use.
	 */
	public IcfSrcDlg(String fileName) throws Exception {
		super();
		
		//set the default title of the dialog (replaced once a file is read).
		setTitle("eN-Touch 1000 Form source file");
		
		JPanel jPan = new JPanel(new BorderLayout());
		jPan.setBorder(new EmptyBorder(10, 10, 5, 10));
		// 15 rows by 80 columns sets the preferred size that pack uses later.
		jta_Form = new JTextArea(15, 80);
		jta_Form.setFont(new Font("Courier", Font.PLAIN, 14));
		jPan.add(new JScrollPane(jta_Form), BorderLayout.CENTER);

		BufferedReader in;
		

		_file = fileName;		
		
		// The README test matches the substring anywhere in the name. This branch builds no button
		// panels, so the dialog only displays the help text.
		if ( _file.indexOf("README") != -1) {
			in = null;
			try  {
				// Resolved against this class's package on the classpath, not against the working
				// directory.
				InputStream instream = getClass().getResourceAsStream("readme1k.txt");
				in = new BufferedReader(new InputStreamReader(instream));
				jta_Form.read(in, null);
				if ( jta_Form.getText().indexOf(REF_PATH) != -1) {
					jpos = true;
				}
				in.close();
				// Set only after a successful read, so a failure keeps the default title.
				setTitle("eN-Touch 1000 Form List Panel Usage");
			}
			catch (FileNotFoundException e) {
				logger.warn("Could not find README file", e);
				try{
					in.close();
				}
				catch (IOException e2) {
					logger.warn("Could not close stream", e);
				}
			} catch (IOException io){

				logger.warn("Could not open README file", io);
				try{
					in.close();
				}
				catch (IOException e2) {
					logger.warn("Could not close stream", e2);
				}
			}
			
		}
		else {
			logger.debug(_file == null ? "File is NULL" : _file );

			File file = new File(_file);

			// Open the specified file and add its text to the TextArea
			if( !file.exists() ) {
				logger.fatal("File does not exist");
				throw new Exception("File does not exist");
			}

			logger.debug("File exists");

			 try  {
				in = new BufferedReader(new FileReader(file));
				// The inner finally closes the reader whether or not read succeeds. A read error
				// then reaches the outer catch and aborts construction, so Save is never offered
				// over partly read text.
				try {
					jta_Form.read(in, null);
				} finally {
					in.close();
				}
				if ( jta_Form.getText().indexOf(REF_PATH) != -1) {
					jpos = true;
				}
				setTitle(_file);
			} 
			 catch (IOException io){

				 logger.fatal("Could not read form file", io);
				 throw new Exception("Could not read form file", io);
			 }
			 
			try { 

				// Top panel with header, bmp, sig, etc. buttons
				JPanel jp1 = new JPanel(new GridLayout(1, 4, 10, 0));

				JButton jb = new JButton("Header");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							// Replaces the entire text instead of appending, so any existing
							// elements are discarded. Each header line ends in a newline, so
							// elements appended later start on their own line.
							StringBuffer element = new StringBuffer();
							element.append(HDR_VER);
							element.append('\n');
							element.append(HDR_DEVICE);
							element.append('\n');
							element.append(HDR_REF_PATH);
							element.append('\n');
							element.append(HDR_FORM_NUMBER);
							element.append('\n');

							jta_Form.setText(element.toString());
							jpos = true;
						}
					});
				jp1.add(jb);

				jb = new JButton("Bitmap");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							StringBuffer sb =
								new StringBuffer(jta_Form.getText());
							// Two guards: do nothing if a bitmap line already exists, and do
							// nothing unless the device header is present. Either failing leaves
							// the text unchanged and shows no message.
							if (sb.indexOf(BMP_NAME) == -1) {
								if (sb.indexOf(HDR_DEVICE) != -1) {
									sb.append(ELEM_BMP);
									sb.append('\n');
									jta_Form.setText(sb.toString());
								}
							}
						}
					});			

				jp1.add(jb);

				jb = new JButton("Signature");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							StringBuffer sb =
								new StringBuffer(jta_Form.getText());
							if (sb.indexOf(SIG_NAME) == -1) {
								if (sb.indexOf(HDR_DEVICE) != -1) {
									sb.append(ELEM_SIG);
									sb.append('\n');
									jta_Form.setText(sb.toString());
								}
							}
						}
					});
				jp1.add(jb);

				jb = new JButton("Button");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							StringBuffer sb =
								new StringBuffer(jta_Form.getText());
							// No duplicate check, so each click adds another Button line with the
							// same id:1.
							if (sb.indexOf(HDR_DEVICE) != -1) {
								sb.append(ELEM_BUTTON);
								sb.append('\n');
								jta_Form.setText(sb.toString());
							}
						}
					});
				jp1.add(jb);

				jb = new JButton("Survey");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							StringBuffer sb =
								new StringBuffer(jta_Form.getText());
							if (sb.indexOf(HDR_DEVICE) != -1) {
								sb.append(ELEM_SURVEY);
								sb.append('\n');
								jta_Form.setText(sb.toString());
							}
						}
					});
				jp1.add(jb);

				jb = new JButton("Text");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							StringBuffer sb =
								new StringBuffer(jta_Form.getText());
							if (sb.indexOf(HDR_DEVICE) != -1) {
								sb.append(ELEM_TEXT);
								sb.append('\n');
								jta_Form.setText(sb.toString());
							}
						}
					});

				jp1.add(jb);

				jb = new JButton("ScrollArea");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							StringBuffer sb =
								new StringBuffer(jta_Form.getText());
							// At most one scroll area is added this way, and only below a device
							// header.
							if (sb.indexOf(SCROLL_NAME) == -1) {
								if (sb.indexOf(HDR_DEVICE) != -1) {
									sb.append(ELEM_SCROLL);
									sb.append('\n');
									jta_Form.setText(sb.toString());
								}
							}
						}
					});
				jp1.add(jb);

				// Panel of buttons at the bottom of the dialog
				JPanel jp2 = new JPanel();

				jb = new JButton("Save");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							saveFile();
						}
					});
				jp2.add(jb);

				jb = new JButton("Save & Exit");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							// saveFile reports its own errors; the dialog closes only when the
							// write succeeded, so the text is kept after a failure.
							saveFile();
							if (!saveFailed) {
								dispose();
							}
						}
					});
				jp2.add(jb);

				jb = new JButton("Cancel");
				jb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							// Closes without saving or asking, discarding any edits.
							dispose();
						}
					});
				jp2.add(jb);

				jPan.add(jp2, BorderLayout.SOUTH);
				jPan.add(jp1, BorderLayout.NORTH);
			} catch (Exception e) {
				// A failure while building the panels is only printed, and the dialog still opens.
				System.out.println("DEBUG:FormSourceDialog\t" + e);
			}
		}
		
	
		// Add the panel to the dialog
		getContentPane().add(jPan, BorderLayout.CENTER);
		// Display the dialog
		pack();
		// The caller still has to make the dialog visible.
		setResizable(true);
	}

    /**
     * Save the changes made to the ICF file to disk (saves the contents of the viewport to disk).
     */
	public void saveFile() {
		// Open the file
		BufferedWriter out;
		// Reset first, so an earlier failure does not block a later Save & Exit.
		saveFailed = false;
		try {
			// FileWriter creates or truncates the file at _file and uses the platform default
			// encoding.
			out = new BufferedWriter(new FileWriter(_file));
			// Write out the contents of the viewport
			try {
				// The finally closes the writer, flushing its buffer, even if write throws; an
				// error during close also counts as a failed save.
				jta_Form.write(out);
			} finally {
				out.close();
			}
		} catch( IOException io ) {
			logger.warn("Could not save form file", io);
			saveFailed = true;
			// The error box is modal, so Save & Exit checks saveFailed only after the user
			// dismisses it.
			JOptionPane.showMessageDialog(this, "Could not save form file: " + io.getMessage(),
					"Save", JOptionPane.ERROR_MESSAGE);
		}
	}
}
