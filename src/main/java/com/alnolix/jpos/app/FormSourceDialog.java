/*
 * Loads a form definition text file into an editable monospaced text area and writes the area back
 * to the same path on Save. It also offers buttons that append template lines for form elements.
 * Every template button except Header appends only when the text already contains the
 * target-device line. Header supplies that line by replacing the whole text with a fresh header.
 * Signature and ScrollArea also refuse to add a second element of their kind. The constructor
 * builds and packs the dialog but does not show it, so callers must make it visible. Read and save
 * errors are only printed, and the dialog stays usable afterwards.
 */
package com.alnolix.jpos.app;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * This dialog shows a JavaPOS form file and allows clients to edit it.
 */
public class FormSourceDialog extends JDialog
{
	/** Text region that holds the source code of the form. */
	protected JTextArea jta_Form;
	/** Path/name of the form file. */
	private String fileName;

	/** Set to true if the text contains the JavaPOS reference path convention. */
	private boolean jpos;
	
	/**
	 * Marker searched for after loading; finding it sets jpos. Header writes the same marker.
	 */
	private static final String REF_PATH = "Reference Path Convention->JavaPOS"; 	
	/**
	 * Gate checked by every template button. Header writes this text as its own literal on the
	 * second line, so the two must stay identical or a fresh header would no longer unlock the
	 * buttons.
	 */
	private static final String TARGET_DEVICE = "Target Device=Ingenico 6770";
	/**
	 * Prefix used to detect an existing scrolling receipt, so that only one is ever appended.
	 */
	private static final String SCROLL_ELEMENT = "ScrollingReceipt->[";
	/**
	 * Prefix used to detect an existing signature element, so that only one is ever appended.
	 */
	private static final String SIG_ELEMENT = "Signature->[";	
	
	/**
	 * Creates the dialog. Then it shows the contents of aFileName in
	 * a JTextArea object. 
	 * @param aFileName The name/path of the form to display.
	 */
	public FormSourceDialog( String aFileName )
	{
		setTitle("Form source file");
		JPanel p = new JPanel(new BorderLayout());
		
		p.setBorder(new EmptyBorder(10, 10, 5, 10));
		
		fileName = aFileName;

		jta_Form = new JTextArea(15,80);
		
		jta_Form.setFont(new Font("Courier", Font.PLAIN, 14));
		
        p.add(new JScrollPane(jta_Form),BorderLayout.CENTER);
	
		// Read 'fileName' into the text area
		try
		{
            // Try-with-resources closes the reader whether or not read succeeds. An IOException
            // from opening or reading the file lands in the catch below.
            try (BufferedReader input = new BufferedReader(new FileReader(fileName)))
            {
			// read replaces the area's contents with the whole file. The null descriptor is passed
			// because the plain document needs none.
			jta_Form.read(input, null);						

			if ( jta_Form.getText().indexOf(REF_PATH) != -1 )
				jpos=true;
			
			}

			// The title becomes the file name only after a successful read. On failure it stays
			// "Form source file", the area stays empty, and a later Save would create or overwrite
			// the file with that empty text.
			setTitle(aFileName);			
		}
		catch (IOException aEx)
		{
			System.out.println("DEBUG:FormSourceDialog\tError reading file "+ aFileName);
		}

		try
		{
			// With one fixed row, GridLayout places all 8 buttons added below side by side, giving
			// 8 columns rather than 4.
			JPanel p3 = new JPanel(new GridLayout(1,4,10,0));

			JButton btnFileHeader = new JButton("Header");
            btnFileHeader.addActionListener(
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						// Header discards the current text entirely, so pressing it on a loaded
						// form replaces the form with a bare header.
						StringBuffer sb=new StringBuffer();
						sb.append("Ingenico Form Generator - Version 4.00");
						sb.append("\nTarget Device=Ingenico 6770");
						sb.append("\nFormFGColor->[formfgcolor:0]");
						sb.append("\nFormBGColor->[formbgcolor:255]");
						sb.append("\nFormAttr->[transparent:0]");
						sb.append("\n" + REF_PATH);
						
						jta_Form.setText(sb.toString());
						jpos=true;
					} 
				} );
		
			p3.add(btnFileHeader);
                           
            JButton btnBitmap = new JButton("Bitmap");
			btnBitmap.addActionListener ( 		
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						// Each template button follows the same steps: copy the text, check the
						// gate, append the template on a new line, and write the text back. If the
						// gate line is absent, nothing happens and no message is shown.
						StringBuffer sb=new StringBuffer(jta_Form.getText());

						if ( sb.indexOf(TARGET_DEVICE) != -1 )
						{
							sb.append("\nBitmap->[file:.\\res\\i6k\\images\\xxx.bmp][x:0][y:0]");
							jta_Form.setText(sb.toString());                            
						}
					} 
				} );
		
			p3.add(btnBitmap);                                   
                                    
            JButton btnSignature = new JButton("Signature");
			btnSignature.addActionListener ( 		
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						StringBuffer sb=new StringBuffer(jta_Form.getText());
						
						// The duplicate check means that pressing Signature twice appends only one
						// Signature line, because the second press finds the prefix already
						// present.
						if( sb.indexOf( SIG_ELEMENT) == -1 && sb.indexOf(TARGET_DEVICE) != -1)								 
						{
							sb.append("\nSignature->[x:0][y:0][cx:0][cy:0][transparent:0][show:1][fgcolor:0][bgcolor:255][bordercolor:0]");	
							jta_Form.setText(sb.toString());
						}                            
					} 
				} ); 
		
			p3.add(btnSignature);                                               

            JButton btnBtnAction = new JButton("Btn_Action");
			btnBtnAction.addActionListener ( // Anonymous inner-class listener
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						StringBuffer sb=new StringBuffer(jta_Form.getText());
																 
						// Button templates have no duplicate check, so each press appends another
						// Button line with the same zeroed geometry.
						if ( sb.indexOf(TARGET_DEVICE) != -1 )
						{
							sb.append("\nButton->[x:0][y:0][cx:0][cy:0][id:0][label:0][show:0][transparent:0][fgcolor:0][bgcolor:255][up:xxx.bmp][down:xxx.bmp]");
							jta_Form.setText(sb.toString());
						}                            
					} 
				} ); 
		
			p3.add(btnBtnAction);                                               

            JButton btncheckbox = new JButton("Btn_Checkbox");
			btncheckbox.addActionListener (  
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						StringBuffer sb=new StringBuffer(jta_Form.getText());
																	 
						if ( sb.indexOf(TARGET_DEVICE) != -1 )
						{
							sb.append("\nButton->[x:0][y:0][cx:0][cy:0][type:2][id:0][label:0][show:0][transparent:0][fgcolor:1][bgcolor:0][up:xxx.bmp][down:xxx.bmp]");
							jta_Form.setText(sb.toString());
						}                            
					} 
				} ); 
		
			p3.add(btncheckbox);                           
            
            JButton btnRadiobutton = new JButton("Btn_Radio");
			btnRadiobutton.addActionListener ( 		
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						StringBuffer sb=new StringBuffer(jta_Form.getText());
																	 
						if (sb.indexOf(TARGET_DEVICE) != -1)
						{
							sb.append("\nButton->[x:0][y:0][cx:0][cy:0][id:1][groupid:1][state:0][type:1][label:0][show:0][transparent:0][fgcolor:1][bgcolor:0][up:xxx.bmp][down:xxx.bmp]");
							jta_Form.setText(sb.toString());
						}                            
					} 
				} ); 
		
			p3.add(btnRadiobutton);               
                                   
            JButton btnText = new JButton("Text");
			btnText.addActionListener ( 		
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						StringBuffer sb=new StringBuffer(jta_Form.getText());
																	 
						if (sb.indexOf(TARGET_DEVICE) != -1)
						{
							sb.append("\nText->[x:0][y:0][id:1][font:3][italics:0][underline:0][reverse:0][fgcolor:0][hyperlink:0][justify:0][len:20][pad: ][text:Text goes here]");
							jta_Form.setText(sb.toString());
						}                            
					} 
				} ); 
		
			p3.add(btnText);                                                                  

            JButton btnCloseScrollArea = new JButton("ScrollArea");
			btnCloseScrollArea.addActionListener ( 		
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						StringBuffer sb=new StringBuffer(jta_Form.getText());
																	 
						// The same single-instance rule as Signature applies here, keyed on the
						// ScrollingReceipt prefix.
						if (sb.indexOf(SCROLL_ELEMENT) == -1 &&  sb.indexOf(TARGET_DEVICE) != -1)
						{
							sb.append("\nScrollingReceipt->[x:0][y:0][cx:0][cy:0][transparent:0][fgcolor:0][bgcolor:255][bordercolor:12][show:0]");
							jta_Form.setText(sb.toString());
						}                            
					} 
				} ); 
		
			p3.add(btnCloseScrollArea);                     

			// Create the buttons panel

			JPanel butPanel=new JPanel();

			// Save always writes to the path given at construction and never prompts for a new
			// name.
			JButton btnSave = new JButton("Save");
			
			btnSave.addActionListener(		
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						saveFile();                
					} 
				} );

			butPanel.add(btnSave);                         
			
			JButton btnSaveAndExit = new JButton("Save & Exit");
			
			btnSaveAndExit.addActionListener(	
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						// saveFile catches its own IOException, so the dialog closes whether or
						// not the write succeeded.
						saveFile();
						dispose();                                    
					} 
				});

			butPanel.add(btnSaveAndExit);
			                            
			JButton btnCancel = new JButton("Cancel");
			
			btnCancel.addActionListener(
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						dispose();                                    
					} 
				});

			butPanel.add(btnCancel);                                
			
			p.add(butPanel, BorderLayout.SOUTH);			
			p.add(p3,BorderLayout.NORTH);
		}	
		catch(Exception e)
		{
			System.out.println("DEBUG:FormSourceDialog\t"+e);
		}
		
		getContentPane().add(p, BorderLayout.CENTER);                        

		pack();
		setResizable(true);
	}

	/**
	 * Overwrites the whole file with the current text, because FileWriter truncates on open and
	 * uses the platform default character set. Try-with-resources flushes and closes the writer,
	 * and errors are only printed as a stack trace.
	 */
	public void saveFile()
	{
		try
		{
            try (BufferedWriter fw = new BufferedWriter(new FileWriter(fileName)))
            {
			jta_Form.write(fw);	
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}

	}
}
