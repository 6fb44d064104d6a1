/*
 * Edits form-definition text for a device given by model number; the number goes into the
 * target-device line, the Header text, the Bitmap path and the Loop file path. The constructor
 * picks a source by substring of the file name. README loads bundled help text, Loop reads a
 * per-model Loop.txt from the working directory, and any other name must be an existing file. Only
 * that last case builds the insertion buttons and the Save, Save & Exit and Cancel buttons. Each
 * insertion button prefixes its element with a newline and adds it only when the text contains
 * TARGET_DEVICE; saveFile writes back to _file and sets saveFailed.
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
 * A JDialog for viewing and editing .icg files
 * 
 */

public class IcgSrcDlg extends JDialog {
	protected JTextArea jta_Form;
	private String _file;
	/**
	 * Model number used to build TARGET_DEVICE, the Header's device line, the Bitmap folder and
	 * the Loop path.
	 */
	private int m_nDeviceModel = 0;
	/**
	 * Marker whose presence in the loaded text sets jpos; the Header button writes the same line.
	 */
	private String REF_PATH ="Reference Path Convention->JavaPOS";
	/**
	 * Instance field completed in the constructor by appending the model number. It then equals
	 * the device line that Header writes, so elements can be inserted right after pressing Header.
	 */
	private String TARGET_DEVICE = "Target Device=Ingenico ";
	/**
	 * Prefixes used only to detect existing elements, so ScrollArea and Signature add nothing when
	 * a matching line is present; the other insertion buttons have no such check.
	 */
	private String SCROLL_ELEMENT = "ScrollingReceipt->[";
	private String SIG_ELEMENT = "Signature->[";
	/**
	 * Set when the text contains REF_PATH or when Header rebuilds the text.
	 */
	private boolean jpos = false;
	/**
	 * Outcome of the most recent saveFile call, read by Save & Exit.
	 */
	private boolean saveFailed = false;
	private static Logger logger = Logger.getLogger(
				com.alnolix.jpos.app.IcgSrcDlg.class);


	/**
	 * Creates an instance of IcgSrcDlg
	 * 
	 * @param fileName The name of the ICG file to use.
	 * @param deviceModel The integer value of the device model to use.
	 */
	public IcgSrcDlg(String fileName, final int deviceModel) throws Exception {
		super();

		//set the default title of the dialog (replaced once a file is read).
		setTitle(String.valueOf(deviceModel) + " Form source file");

		JPanel jPan = new JPanel(new BorderLayout());
		jPan.setBorder(new EmptyBorder(10, 10, 5, 10));
		jta_Form = new JTextArea(15, 80);
		jta_Form.setFont(new Font("Courier", Font.PLAIN, 14));
		jPan.add(new JScrollPane(jta_Form), BorderLayout.CENTER);

		BufferedReader in;
		

		_file = fileName;
		m_nDeviceModel = deviceModel;
		// Must be completed here, before any handler can run, because every insertion handler
		// matches against the finished value.
		TARGET_DEVICE = TARGET_DEVICE + m_nDeviceModel;


		// The README test matches the substring anywhere in the name. readme6k.txt is loaded
		// relative to this class's package, and no button panels are built in this branch.
		if ( _file.indexOf("README") != -1) {
			in = null;
			try  {
				InputStream instream = getClass().getResourceAsStream("readme6k.txt");
				in = new BufferedReader(new InputStreamReader(instream));
				jta_Form.read(in, null);
				if ( jta_Form.getText().indexOf(REF_PATH) != -1) {
					jpos = true;
				}
				in.close();
				setTitle("i6xxx Form List Panel Usage");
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
		else if ( _file.indexOf("Loop") != -1 ){

			// The given name is not opened. The text always comes from res/i<model>/Loop.txt in
			// the working directory (model 6550 reads res/i6550/Loop.txt), while _file keeps the
			// given name. No button panels are built.
			try {
				in = new BufferedReader(new FileReader("res/i" + m_nDeviceModel + "/Loop.txt"));
				jta_Form.read(in, null);
				if ( jta_Form.getText().indexOf(REF_PATH) != -1) {
					jpos = true;
				}
				in.close();
				setTitle(_file);
			} catch( IOException io ) {
				// A read failure is only logged, and the dialog still opens, unlike the plain-file
				// branch.
				logger.warn("Could not open Loop.icg file.", io);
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

			// As in the .icf dialog, a read failure here aborts the dialog, so Save cannot
			// overwrite the file with partially read text.
			try {
				in = new BufferedReader(new FileReader(file));
				// The finally closes the reader even when read throws.
				try {
					jta_Form.read(in, null);
				} finally {
					in.close();
				}
				if ( jta_Form.getText().indexOf(REF_PATH) != -1) {
					jpos = true;
				}
				setTitle(_file);
			} catch( IOException io ){
				logger.warn("Error reading file " + _file, io);
				// Rethrown so the caller gets no dialog, rather than one whose Save could
				// overwrite the file with partly read text.
				throw new Exception("Error reading file " + _file, io);
			}
			 
			 try { 

				// Top panel with header, bmp, sig, etc. buttons
			 	JPanel jp1 = new JPanel(new GridLayout(1, 4, 10, 0));
	
			 	JButton jb = new JButton("Header");
			 	jb.addActionListener(new ActionListener() {
			 		public void actionPerformed(ActionEvent arg0) {
			 			// Replaces all existing text. The device line is built from m_nDeviceModel
			 			// and matches TARGET_DEVICE. The header has no trailing newline because
			 			// every inserted element begins with one.
			 			StringBuffer sb = new StringBuffer();
				        sb.append("Ingenico Form Generator - Version 4.00");
				        sb.append("\nTarget Device=Ingenico " + m_nDeviceModel);
				        sb.append("\nFormFGColor->[formfgcolor:0]");
				        sb.append("\nFormBGColor->[formbgcolor:255]");
				        sb.append("\nFormAttr->[transparent:0]");
				        sb.append("\nReference Path Convention->JavaPOS");
                                        jta_Form.setText(sb.toString());
						jpos = true;
				    }
				});
				jp1.add(jb);
			 	
				jb = new JButton("Bitmap");
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						StringBuffer sb = new StringBuffer(jta_Form.getText());
						if( sb.indexOf(TARGET_DEVICE) != -1) {
							// No duplicate check. The model number becomes a folder in the image
							// path, e.g. res\i6550\images, and the file name xxx.bmp is left for
							// the user to edit.
							sb.append("\nBitmap->[file:.\\res\\i" + m_nDeviceModel + "\\images\\xxx.bmp][x:0][y:0]");
							jta_Form.setText(sb.toString());
						}
				    }
				});
				jp1.add(jb);
				
				jb = new JButton("Signature");
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						StringBuffer sb = new StringBuffer(jta_Form.getText());
						// A Signature line is added only if none exists and the device line is
						// present.
						if( sb.indexOf(SIG_ELEMENT) == -1 ) {
							if(sb.indexOf(TARGET_DEVICE) != -1 ) {
								sb.append("\nSignature->[x:0][y:0][cx:0][cy:0][transparent:0][show:1][fgcolor:0][bgcolor:255][bordercolor:0]");
								jta_Form.setText(sb.toString());
							}
						}
				    }
				});
				jp1.add(jb);

				jb = new JButton("Btn_Action");
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						StringBuffer sb = new StringBuffer(jta_Form.getText());
						if(sb.indexOf(TARGET_DEVICE) != -1) {
							// The three Btn_ handlers append Button lines that differ in their
							// type, group and state fields. None of them checks for duplicates, so
							// repeated clicks repeat the same id.
							sb.append("\nButton->[x:0][y:0][cx:0][cy:0][id:0][label:0][show:0][transparent:0][fgcolor:0][bgcolor:255][up:xxx.bmp][down:xxx.bmp]");
							jta_Form.setText(sb.toString());
						}
				    }
				});
				jp1.add(jb);

				jb = new JButton("Btn_Checkbox");
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						StringBuffer sb = new StringBuffer(jta_Form.getText());
						if( sb.indexOf(TARGET_DEVICE) != -1) {
							sb.append("\nButton->[x:0][y:0][cx:0][cy:0][type:2][id:0][label:0][show:0][transparent:0][fgcolor:1][bgcolor:0][up:xxx.bmp][down:xxx.bmp]");
							jta_Form.setText(sb.toString());
						}
				    }
				});
				jp1.add(jb);

				jb = new JButton("Btn_Radio");
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						StringBuffer sb = new StringBuffer(jta_Form.getText());
						if( sb.indexOf(TARGET_DEVICE) != -1 ) {
							sb.append("\nButton->[x:0][y:0][cx:0][cy:0][id:1][groupid:1][state:0][type:1][label:0][show:0][transparent:0][fgcolor:1][bgcolor:0][up:xxx.bmp][down:xxx.bmp]");
							jta_Form.setText(sb.toString());
						}
				    }
				});
				jp1.add(jb);

				jb = new JButton("Text");
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						StringBuffer sb = new StringBuffer(jta_Form.getText());
						if(sb.indexOf(TARGET_DEVICE) != -1 ) {
							// No duplicate check, so each click adds another Text line with id:1.
							sb.append("\nText->[x:0][y:0][id:1][font:3][italics:0][underline:0][reverse:0][fgcolor:0][hyperlink:0][justify:0][len:20][pad: ][text:Text goes here]");
							jta_Form.setText(sb.toString());
						}
				    }
				});
				jp1.add(jb);
				
				jb = new JButton("ScrollArea");
				jb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						StringBuffer sb = new StringBuffer(jta_Form.getText());
						// A scrolling receipt is added at most once this way, and only after the
						// device line.
						if(sb.indexOf(SCROLL_ELEMENT) == -1 ) {
							if(sb.indexOf(TARGET_DEVICE) != -1 ) {
								sb.append("\nScrollingReceipt->[x:0][y:0][cx:0][cy:0][transparent:0][fgcolor:0][bgcolor:255][bordercolor:12][show:0]");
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
						// The dialog closes only when the write succeeded; otherwise the edited
						// text stays open.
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
			 } catch ( Exception e ) {
			 	// Logged only, and the dialog still opens.
			 	logger.warn("Could not create form file Dialog", e);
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
     * Save the changes made to the ICG file to disk (saves the contents of the viewport to disk).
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
				jta_Form.write(out);
			} finally {
				// Closing flushes the buffered text; an error here also counts as a failed save.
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
