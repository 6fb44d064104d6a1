/*
 * Builds a Swing test panel for a JavaPOS LineDisplay control: one column of buttons steps the
 * device through open, claim and enable and their reverses, and another sends a text area or one
 * positioned string to the display. Every button routes through actionPerformed, which dispatches
 * on the action command, calls the control and then updates which buttons are enabled. The control
 * is created once in the constructor and recreated only after an open failure. JposException,
 * BadLocationException and NumberFormatException are logged and their messages passed to a
 * JutDialog.
 */
package com.alnolix.jpos.app.et1k;

import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.JutDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.events.DirectIOEvent;

import org.apache.log4j.Logger;

/**
 * Title: LineDisplayControlPanel
 * Description: To test the LineDisplay device service
 */

public final class LineDisplayControlPanel 
    extends JPanel 
    implements ActionListener, LineDisplayConst
{
    /**
     * m_LineDisplay variable - jpos.LineDisplay
     */
    private LineDisplay m_LineDisplay = null;        
	/**
	 * Set to a new JutDialog for each reported error and cleared right after.
	 */
	private JutDialog messageDialog;
    
    //Virtual Window - LineDisplay screen - Panel
	private JComboBox cbVpRow;
    private JComboBox cbVpCol;
    private JComboBox cbVpHt;
    private JComboBox cbVpWidth;
    private JComboBox cbWin;
    
    //Control Buttons Panel
    private JButton bnOpen;
    private JButton bnClose;
    private JButton bnClaim;
    private JButton bnEnable;
    private JButton bnRelease;
    private JButton bnDisable;
    
    //Text display Panel
    private JTextArea taText;
    private JTextArea taText1;
    private JButton bnText;
    private JButton bnClearScreen;
    private JTextField tfTextAt;
    private JButton bnTextAt;
    private JTextField tfRow;
    private JTextField tfCol;   
    private JComboBox cbFont_;
    /**
     * True after window 0 is refreshed or made current or after destroyWindow; false after a
     * window is created or any other index is chosen.
     */
    boolean defaultWin;
    
    /**
     * Name passed to open; fixed at construction.
     */
    private String _logicalName = null;
    
    private static Logger s_Logger = 
        Logger.getLogger (LineDisplayControlPanel.class);
    
    /**
     * Labels for the font combo; the TextAt switch maps each index to an attribute value, so this
     * order must match that switch.
     */
    public static final String[] saFont_ = 
    {
    	"Default", "Tall", "Bold", 
    	"Reverse", "Italic", "Underline"
    };
        
    /**
     * The UI is built before the control exists, so the panel appears even if creating the control
     * fails; that failure leaves m_LineDisplay null.
     */
    public LineDisplayControlPanel(String logicalName)
    {
    	_logicalName = logicalName;
        add (makeBoxes());
        s_Logger.info("Get service object");
        bGetServiceObject();
    }

    /**
     * Places the control panel and the text panel side by side, each in its own vertical box.
     */
    private Box makeBoxes() 
    {
    	Box box1 = new Box(BoxLayout.X_AXIS);
    	Box box2 = new Box(BoxLayout.Y_AXIS);
    	box2.add(createCtrlPanel());
    	box1.add(box2);
    	Box box4 = new Box(BoxLayout.Y_AXIS);
    	box4.add(createTextPanel());
    	box1.add(box4);
        return(box1);
    }
	
    private JPanel createCtrlPanel()
    {
    	GridBagLayout gridbagLayout = new GridBagLayout();
        GridBagConstraints constraints                        
            = new GridBagConstraints();
        // One constraints object serves all six buttons, so changing gridx later affects only
        // buttons added after the change.
        constraints.insets = new Insets (2, 2, 2, 2);
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;           
        // A fixed gridx with the default relative gridy stacks each following button below the
        // previous one in column 1.
        constraints.gridx = 1;                   
        constraints.fill = GridBagConstraints.HORIZONTAL;
        
        //Control Buttons Panel
        JPanel panel = new JPanel();
        panel.setLayout(gridbagLayout);
        panel.setBorder(BorderFactory.createTitledBorder("Control Buttons Panel"));

        bnOpen = new JButton("OPEN   ");
        bnOpen.setActionCommand("Open");
        bnOpen.addActionListener(this);
        gridbagLayout.setConstraints(bnOpen, constraints);
        panel.add(bnOpen);
        
        bnClaim = new JButton("CLAIM  ");
        bnClaim.setActionCommand("Claim");
        bnClaim.addActionListener(this);
        gridbagLayout.setConstraints(bnClaim, constraints);
        panel.add(bnClaim);
        
        bnEnable = new JButton("ENABLE ");
        bnEnable.setActionCommand("Enable");
        bnEnable.addActionListener(this);
        gridbagLayout.setConstraints(bnEnable, constraints);
        panel.add(bnEnable);

        // The next three buttons stack in column 2, so Close, Release and Disable sit beside Open,
        // Claim and Enable.
        constraints.gridx = 2;                   // start from next column
        
        bnClose = new JButton("CLOSE  ");
        bnClose.setActionCommand("Close");
        // Close, Release and Disable start disabled because nothing is open, claimed or enabled
        // yet.
        bnClose.setEnabled(false);
        bnClose.addActionListener(this);
        gridbagLayout.setConstraints(bnClose, constraints);
        panel.add(bnClose);

        bnRelease = new JButton("RELEASE");
        bnRelease.setActionCommand("Release");
        bnRelease.setEnabled(false);
        bnRelease.addActionListener(this);
        gridbagLayout.setConstraints(bnRelease, constraints);
        panel.add(bnRelease);
        
        bnDisable = new JButton("DISABLE");
        bnDisable.setActionCommand("Disable");
        bnDisable.setEnabled(false);
        bnDisable.addActionListener(this);
        gridbagLayout.setConstraints(bnDisable, constraints);
        panel.add(bnDisable);
        
        return(panel);
    }

    private JPanel createTextPanel()
    {
    	GridBagLayout gridbagLayout = new GridBagLayout();   
        GridBagConstraints constraints                      
            = new GridBagConstraints();                        
        constraints.insets = new Insets (2, 2, 2, 2);      
        // gridwidth 0 is GridBagConstraints.REMAINDER, so a component with it ends its row; 1 lets
        // the next component share the row.
        constraints.gridwidth = 0;
        constraints.gridheight = 1;
        constraints.weightx = 1.0; 
        
        //Text display Panel
        JPanel panel = new JPanel();
        panel.setLayout(gridbagLayout); 
        panel.setBorder(BorderFactory.createTitledBorder("Text display Panel"));
        
        JLabel label = new JLabel("Default Window");
        label.setFont(new Font("Helvetica",Font.PLAIN, 12));
        gridbagLayout.setConstraints(label, constraints);
        panel.add(label);
        // Default sample text; its line count drives the block splitting in the Text branch.
        taText = new JTextArea("If hopes were dupes, \nfears would be liars.\n" +
                               "           -John Keats.\n\n" +
                               "And, if you lose control...\n" +
                               "You'll reap the harvest you\n" +
                               "have sown.\n      _ Animals by Pink Floyd.",
                               15,26);
        JScrollPane scrollPane = new JScrollPane(taText, 
                                                 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        gridbagLayout.setConstraints(scrollPane, constraints);
        panel.add(scrollPane);
        
        JLabel label1 = new JLabel("Window Number One");
        label1.setFont(new Font("Helvetica", Font.PLAIN, 12));
        gridbagLayout.setConstraints(label1, constraints);
        taText1 = new JTextArea("If hopes were dupes,\n" +
                                "fears would be liars.\n" +
                                "           -John Keats.\n" +
                                "eN-Touch 1000\n" +
                                "JavaPOS 1_5_613_02\n",
                                6,19);
        taText1.setEnabled(false);
        gridbagLayout.setConstraints(taText1, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        // displayText takes one cell and clearText the rest, so both share one row.
        constraints.gridwidth = 1;
        bnText = new JButton("displayText");
        bnText.setActionCommand("Text");
        bnText.addActionListener(this);
        gridbagLayout.setConstraints(bnText, constraints);
        panel.add(bnText);
        constraints.gridwidth = 0; 
        bnClearScreen = new JButton("clearText");
        bnClearScreen.setActionCommand("ClearText");
        bnClearScreen.addActionListener(this);
        gridbagLayout.setConstraints(bnClearScreen, constraints);
        panel.add(bnClearScreen);

        constraints.gridwidth = 1;        
        // The displayTextAt button and its text field form the next row in the same way.
        bnTextAt = new JButton("displayTextAt");
        bnTextAt.setActionCommand("TextAt");
        bnTextAt.addActionListener(this);
        gridbagLayout.setConstraints(bnTextAt, constraints);
        panel.add(bnTextAt);
        constraints.gridwidth = 0; 
        tfTextAt = new JTextField("That's all she wrote!",22);
        gridbagLayout.setConstraints(tfTextAt, constraints);
        panel.add(tfTextAt);

        constraints.insets = new Insets (2, 2, 2, 2);      
        constraints.gridwidth = 1;
        JLabel label2 = new JLabel(" Row");
        label2.setFont(new Font("Helvetica", Font.PLAIN, 12));
        // Row, column and font widgets are added without their own constraints, so the layout
        // places them with its defaults.
        panel.add(label2);
        // Row and column are parsed in the TextAt handler. Text that is not a number throws
        // NumberFormatException, which that handler catches and reports in an error dialog.
        tfRow = new JTextField("28",2);
        panel.add(tfRow);
        JLabel label3 = new JLabel("Col ");
        label3.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(label3);
        tfCol = new JTextField("0",2);
        panel.add(tfCol);
        constraints.gridwidth = 0;
        JLabel label4 = new JLabel("Font");
        label4.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(label4);
        cbFont_ = new JComboBox(saFont_);
        // Starts at index 5, which the TextAt switch maps to attribute 34.
        cbFont_.setSelectedIndex(5);
        cbFont_.setBackground(Color.white);
        panel.add(cbFont_);
        
        return(panel);
    }
    
    /**
     * Returns true at once if a control already exists, so a caller that wants a fresh one must
     * null the field first. Any Throwable from the constructor, Errors included, is logged and
     * returns false with the field left null.
     */
    private boolean bGetServiceObject()
    {
        if (m_LineDisplay != null)
        {
            return true;
        }
        try
        {
            m_LineDisplay = new LineDisplay();
            s_Logger.debug("Done creating LineDisplay control");
            
        }catch (Throwable t) // catch anything!
        {
            s_Logger.fatal("Could not create LineDisplay Control", t);
            m_LineDisplay = null;
            return (false);
        }
        return (true);
    }
    
    /**
     * Commands are compared in order against exact strings; a command that matches none does
     * nothing.
     */
    public void actionPerformed(ActionEvent evt) 
    {
    	try
    	{
    		if (evt.getActionCommand().equals("Open"))
    		{
    			s_Logger.debug("LD open");
    			// If open throws, the lines below are skipped, so the button states stay as they
    			// were.
    			m_LineDisplay.open(_logicalName);
    			bnOpen.setEnabled(false);
    			bnClose.setEnabled(true);
    			s_Logger.debug(_logicalName);
    		}
    		else if (evt.getActionCommand().equals("Close"))
    		{
    			// After close every step is available again, so Claim and Enable are re-enabled
    			// along with Open.
    			m_LineDisplay.close();
    			s_Logger.debug("LD Closed");
    			bnClose.setEnabled(false);
    			bnRelease.setEnabled(false);
    			bnDisable.setEnabled(false);
    			bnOpen.setEnabled(true);
    			bnClaim.setEnabled(true);
    			bnEnable.setEnabled(true);
    		}
    		else if (evt.getActionCommand().equals("Enable"))
    		{
    			m_LineDisplay.setDeviceEnabled(true);
    			s_Logger.debug("LD enabled");
    			bnEnable.setEnabled(false);
    			bnDisable.setEnabled(true);
    		}
    		else if (evt.getActionCommand().equals("Disable"))
    		{
    			m_LineDisplay.setDeviceEnabled(false);
    			s_Logger.debug("LD disabled");
    			bnEnable.setEnabled(true);
    			bnDisable.setEnabled(false);
    		}
    		else if (evt.getActionCommand().equals("Claim"))
    		{
    			// Waits up to 100 milliseconds for exclusive access before throwing.
    			m_LineDisplay.claim(100);
    			s_Logger.debug("LD claimed");
    			bnClaim.setEnabled(false);
    			bnRelease.setEnabled(true);
    		}
    		else if (evt.getActionCommand().equals("Release"))
    		{
    			// Release also resets the enable pair so that Enable is active and Disable is not.
    			m_LineDisplay.release();
    			s_Logger.debug("LD released");
    			bnClaim.setEnabled(true);
    			bnRelease.setEnabled(false);
    			bnEnable.setEnabled(true);
    			bnDisable.setEnabled(false);
    		}

            
            else if (evt.getActionCommand().equals("Text"))
            {
                StringBuffer sb = new StringBuffer();
        
                // Line offsets come from the text area's document; getLineStartOffset and
                // getLineEndOffset throw BadLocationException, which is caught at the end of this
                // method.
                int lineCnt = taText.getLineCount();
                String lineText = taText.getText();
                s_Logger.debug(lineText);
                // send the text in blocks of five lines, with LF replaced by CR
                for (int i = 1; i <= lineCnt; i++)
                {
                    // The end offset includes the line's newline, so each appended line keeps its
                    // LF until the conversion below.
                    sb.append(lineText.substring(taText.getLineStartOffset(i - 1),
                                                 taText.getLineEndOffset (i - 1)));

                    if (lineCnt <= 5)
                    {
                        // Each 0x0a byte (LF) becomes 0x0d (CR) before the string is rebuilt with
                        // the default charset; the same step repeats in all three branches.
                        byte[] ibyteline = sb.toString().getBytes();
                        for (int j = 0; j < ibyteline.length; j++)
                        {
                            if ( ibyteline[j] == 0x0a )
                            {
                                ibyteline[j] = 0x0d;
                            }
                        }
                        m_LineDisplay.displayText(new String(ibyteline),
                                                  DISP_DT_NORMAL);
                        // A new buffer makes the next block start empty.
                        sb = new StringBuffer();
                    }
                    else if ( i % 5 == 0)
                    {
                        byte[] ibyteline = sb.toString().getBytes();
                        for (int j = 0; j < ibyteline.length; j++)
                        {
                            if ( ibyteline[j] == 0x0a )
                            {
                                ibyteline[j] = 0x0d;
                            }
                        }
                        m_LineDisplay.displayText(new String(ibyteline),
                                                  DISP_DT_NORMAL);
                        sb = new StringBuffer();
                    }
                    else if ((lineCnt - i) < 5)
                    {
                        byte[] ibyteline = sb.toString().getBytes();
                        for (int j = 0; j < ibyteline.length; j++)
                        {
                            if ( ibyteline[j] == 0x0a )
                            {
                                ibyteline[j] = 0x0d;
                            }
                        }
                        m_LineDisplay.displayText(new String(ibyteline),
                                                  DISP_DT_NORMAL);
                        sb = new StringBuffer();
                    }    
                }
            }

            else if (evt.getActionCommand().equals("TextAt"))
            {
            	// The combo index picks a fixed attribute: 0 uses DISP_DT_NORMAL and 1 to 5 use 2,
            	// 6, 66, 18 and 34; with no selection the index is -1 and lFont stays 0.
            	int index = cbFont_.getSelectedIndex();
            	int lFont = 0;
            	switch (index)
            	{
            	case 0: lFont = DISP_DT_NORMAL;
            	break;
            	
            	case 1: lFont = 2;
            	break;
            	
            	case 2: lFont = 6;
            	break;
            	
            	case 3: lFont = 66;
            	break;
            	
            	case 4: lFont = 18;
            	break;
            	
            	case 5: lFont = 34;
            	break;

            	default:
            		break;
            	}               
                  // Row and column are parsed only after the font is chosen, and a bad number
                  // throws before displayTextAt is called.
                  m_LineDisplay.displayTextAt((new Integer(tfRow.getText())).intValue(),
                                              (new Integer(tfCol.getText())).intValue(), 
                                              tfTextAt.getText(),
                                              lFont);
            }
    		else if (evt.getActionCommand().equals("CreateWin"))
    		{
    			m_LineDisplay.createWindow(cbVpRow.getSelectedIndex(), cbVpCol.getSelectedIndex(), 
    					cbVpHt.getSelectedIndex()+1, cbVpWidth.getSelectedIndex()+1,
    					cbVpHt.getSelectedIndex()+1, cbVpWidth.getSelectedIndex()+1);
    			defaultWin = false;
    			taText1.setEnabled(true);
    		}
 
            else if (evt.getActionCommand().equals("ClearText"))
            {
              // Clears the display; no button state depends on it.
              m_LineDisplay.clearText();
            }
            
    		else if (evt.getActionCommand().equals("RefreshWin"))
    		{
    			m_LineDisplay.refreshWindow(cbWin.getSelectedIndex());
    			if (cbWin.getSelectedIndex() == 0 )
    			{
    				defaultWin = true;
    			}
    			else
    			{
    				defaultWin = false;
    			}
    		}
    		else if (evt.getActionCommand().equals("DestroyWin"))
    		{
    			// After destroyWindow the second text area is disabled again and window 0 counts
    			// as current.
    			m_LineDisplay.destroyWindow();
    			defaultWin = true;
    			taText1.setEnabled(false);
    		}
    		else if (evt.getActionCommand().equals("SetCurrent"))
    		{
    			m_LineDisplay.setCurrentWindow(cbWin.getSelectedIndex());
    			if (cbWin.getSelectedIndex() == 0 )
    			{
    				defaultWin = true;
    			}
    			else
    			{
    				defaultWin = false;
    			}
    		}

		} catch (JposException e)
		{

			// Every JposException is logged at fatal level; the translated codes are built only
			// when debug logging is on.
			s_Logger.fatal("JposException @ actionPerformed: ",e);
			if (s_Logger.isDebugEnabled ())
			{
				s_Logger.debug ("Error Code: " + ErrorTranslations.sTranslateReturnCode (e.getErrorCode ()) + "Error Code Extended: " + ErrorTranslations.sTranslateExtendedCode (e.getErrorCodeExtended ()));
			}

			messageDialog = new JutDialog(e.getMessage() + ". Origin: "+ e.getOrigException());
			messageDialog = null;
			// Only an open failure with exactly this message, ignoring case, discards the control
			// and builds a new one; the field is nulled first because bGetServiceObject returns
			// early while it is non-null.
			if (e.getMessage().equalsIgnoreCase("LineDisplay open failed at bso"))
			{
				s_Logger.warn("Port cannot be opened");
				m_LineDisplay = null;
				bGetServiceObject();
			}

		}
		catch (BadLocationException e)
		{
			// Comes from the line offset calls in the Text branch.
			s_Logger.fatal("Exception",e);
			messageDialog = new JutDialog(e.getMessage());	                    
			messageDialog = null;
		}
		catch (NumberFormatException e)
		{
			// Comes from parsing a row or column field that does not hold an integer.
			s_Logger.fatal("Exception",e);
			messageDialog = new JutDialog(e.getMessage());
			messageDialog = null;
		}
	}

    /**
     * Logs only the event number, and only with debug on, so no string is built otherwise.
     */
    public void directIOOccurred(DirectIOEvent e)
    {
        if (s_Logger.isDebugEnabled())
        {
            s_Logger.debug("DirectIO Event: " + e.getEventNumber());
        }
    }
}
