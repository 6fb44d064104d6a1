/*
 * Builds a Swing test panel that drives a PINPad control through its JavaPOS lifecycle and its
 * EFT, prompt, MAC, key and auxiliary direct IO calls, and shows device replies in dialogs. The
 * constructor sets up shared grid constraints, builds the control, PIN and function panels, then
 * creates the PINPad control and registers this panel as its data, error and direct IO listener.
 * Every button click reaches actionPerformed, which dispatches on the action command, calls the
 * control and toggles buttons so open/close, claim/release and enable/disable alternate. Device
 * replies arrive in dataOccurred, errorOccurred and directIOOccurred, which re-enable data events;
 * directIOOccurred reads iLastIOMsg and bIsCheck, set by the send helpers, to choose the next
 * direct IO command.
 */
package com.alnolix.jpos.app.et1k;

import com.alnolix.api.jpos.PINPad;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.JutDialog;
import com.alnolix.jpos.app.Utility;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Logger;

/**
 * Acts as its own listener for both button clicks and PINPad events, so GUI state and device state
 * are kept in the same instance fields.
 */
public final class PINPadControlPanel extends JPanel
    implements ActionListener, DataListener, ErrorListener, DirectIOListener
{
    /**
     * Created lazily by bGetServiceObject and set back to null when creation fails or when opening
     * the port fails, after which a fresh control is built.
     */
    private PINPad		soPINPad           = null;

    // Program variables
    private GridBagLayout       gridbag;
    /**
     * Each constraints object is applied to components through setConstraints on the shared
     * gridbag, so changing a field after use affects only later components.
     */
    private GridBagConstraints  constraints;
    private GridBagConstraints  constraintsFill;
    private GridBagConstraints  constraintsHalf;
    private GridBagConstraints  constraintsTall;
    private GridBagConstraints  constraintsSingle;

    /**
     * Write cursor into the direct IO send buffer while the test string is copied; it ends one
     * past the line feed slot.
     */
    private int                 iCharCount  = 0;
    /**
     * First byte of the most recent direct IO command sent, set just before each directIO call and
     * reset to -1 once the auxiliary send has been answered.
     */
    private int                 iLastIOMsg  = 0;

    /**
     * Mode picked by the last sendAuxEnable call; when true, directIOOccurred follows the retrieve
     * path, otherwise the send path.
     */
    private boolean             bIsCheck; 
    /*
     * Flag to indicate that an amount has been verified
     */
    private boolean		bAmtVerified;

    /*
     * Flag to indicate if MAC services are supported.
     * Many of the fields and labels added to support
     * MAC services will be either enabled or disabled
     * based on the flag being true or false.
     */
    private boolean		MAC_ENABLED;

    /*
     * Test strings
     */
    private String      sTestString = "**  HELLO FROM ACME PAYMENTS  **";

    /**
     * Holds the result of the last TransMAC action; it is only logged.
     */
    private String      sTransMAC;

    /**
     * Fixed data passed to computeMAC by the TransMAC action, independent of the editable
     * tfTransData field.
     */
    public static final String	sTransData = "Amtasfgbhtthyjnkmjhnjmkjnmhgtyuiklmjnbhgfcde1" +
                                             "25000AFourrunsf";
    private JButton             bnOpen, bnClose, bnEnable, bnDisable, bnClaim;
    private JButton             bnRelease, bnTranMAC, bnVerifyMAC;
    private JButton             bnPrompt, bnSetFS, bnVerifyAmount;
    private JButton             bnBeginEFT, bnEndEFT, bnEnablePIN, bnUpdateKey;
    private JButton             bnSetProps;

    private JTextField          tfAccntNum, tfAmount, tfWorkingKey, tfFormat;
    private JTextField          tfFormatMAC, tfPromptMAC, tfTransData;
    private JTextField          tfTransMAC, tfAmtOff, tfKeyID;

    private JComboBox		cbLoadKeyID, cbForm, cbEncryType, cbKeyID, cbPrompts;

    /**
     * Scratch array reused for combo box contents; aNumbers holds the decimal strings 0 to 127
     * once createPINPadPanel has run.
     */
    private String[]		aList, aNumbers;

    /**
     * Registry entry for the logical name, looked up once in the constructor.
     */
    private JposEntry           _JposEntry;

  /**
   * Logger reference for the PINPadControlPanel
   */
    private static Logger logger = Logger.getLogger(PINPadControlPanel.class);
    /**
     * Combo box labels; index 0 sends an empty PIN prompt string, and any other index is passed as
     * the prompt number to setPrompt.
     */
    public static final String[] aPrompts = {"Empty String" ,    "PPAD_MSG_ENTERPIN",
                                             "PPAD_MSG_PLEASEWAIT", "PPAD_MSG_ENTERVALIDPIN",
					     "PPAD_MSG_RETRIESEXCEEDED", "PPAD_MSG_APPROVED",
					     "PPAD_MSG_DECLINED", "PPAD_MSG_CANCELED",
					     "PPAD_MSG_AMOUNTOK", "PPAD_MSG_NOTREADY",
                                             "PPAD_MSG_IDLE",    "PPAD_MSG_SLIDE_CARD",
					     "PPAD_MSG_INSERTCARD", "PPAD_MSG_SELECTCARDTYPE"};

    
    /**
     * Default logical device name
     */
    private String _logicalName = "et1k_PINPad";

    
  /**
   * Constructor for the PINPadControlPanel
   *
   */
    public PINPadControlPanel(String logicalName)
    {	
    	// Logs the name as passed in, before the null fallback below is applied.
    	if(logger.isInfoEnabled()) {
    		logger.info(logicalName == null ? "Device name is: NULL" : "Device name is: " + logicalName);
    	}
    	
    	// A null name keeps the default logical name, which is then used for both the registry
    	// lookup and open.
    	if (logicalName != null)
        {
            _logicalName = logicalName; 
        }

    	// Uses the JavaPOS service loader's registry, so the logical name must be configured there
    	// for an entry to be found.
    	_JposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry( _logicalName); 

        logger.debug(MAC_ENABLED? "MAC Enabled" : "MAC not enabled");

        // setGrids must run first because the panel builders read gridbag and the constraints
        // objects it creates.
        this.setGrids();
        this.add(this.makeBoxes());
        this.bGetServiceObject();
    }

    /**
     * Lays out two columns side by side: control buttons above the PIN panel on the left, function
     * panel on the right; the PIN panel is built before the function panel, which relies on
     * aNumbers being filled.
     */
    private Box makeBoxes()
    {

        Box     boxStack = new Box (BoxLayout.X_AXIS); // 2nd screen level

        Box     leftCol = new Box (BoxLayout.Y_AXIS);  // 3rd (top-down) screen level
        logger.debug("Creating Control Panel");
        leftCol.add(this.createCtrlPanel());
        logger.debug("Creating PINPad Panel");
        leftCol.add(this.createPINPadPanel());

        Box rightCol = new Box (BoxLayout.Y_AXIS);
        rightCol.add(this.createEFTPanel());

        boxStack.add(leftCol);
        boxStack.add(rightCol);

        return (boxStack);
    }

  /**
   * Method to create PINPad Function
   * panel.
   * @return JPanel
   */
    public JPanel createEFTPanel()
    {
        // Adds the account, amount, prompt, format specifier, amount verification, MAC and session
        // key controls; the MAC-related buttons and fields start enabled only when MAC_ENABLED is
        // true.
        JPanel      eftPanel = new JPanel();

        eftPanel.setLayout (gridbag);
        eftPanel.setBorder (BorderFactory.
                         createTitledBorder("PINPad Function Panel"));  // assign border of "group"

        bnSetProps = new JButton ("SetProps");
        bnSetProps.addActionListener(this);
        bnSetProps.setActionCommand("SetProps");
        // Sets fill on the shared constraintsHalf object, so every component given constraintsHalf
        // from here on stretches both ways.
        constraintsHalf.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(bnSetProps, constraintsHalf);
        eftPanel.add(bnSetProps);

        eftPanel.add(new JLabel ("AccountNumber:"));

        tfAccntNum = new JTextField ("4012300500809", 10);
        gridbag.setConstraints (tfAccntNum, constraints);
        eftPanel.add (tfAccntNum);

        eftPanel.add (new JLabel ("Amount:"));

        tfAmount = new JTextField("125000", 6);
        gridbag.setConstraints(tfAmount, constraints);
        eftPanel.add(tfAmount);

        JLabel L1 = new JLabel ( " ");
        gridbag.setConstraints (L1, constraints);
        eftPanel.add ( L1);

        bnPrompt = new JButton ("SetPrompt");
        bnPrompt.setActionCommand ("SetPrompt");
        bnPrompt.addActionListener (this);
        bnPrompt.setToolTipText ("Click this button to verify transaction MAC.");
        gridbag.setConstraints (bnPrompt, constraintsHalf);
        eftPanel.add (bnPrompt);

        cbPrompts = new JComboBox (aPrompts);
        cbPrompts.setBackground (Color.WHITE);
        cbPrompts.setSelectedIndex (1);
        gridbag.setConstraints (cbPrompts, constraints);
        eftPanel.add (cbPrompts);

        eftPanel.add (new JLabel ("MAC"));

        tfPromptMAC = new JTextField ("2A1FE0AA", 6);
        if ( MAC_ENABLED) tfPromptMAC.setEnabled (true);
        else              tfPromptMAC.setEnabled (false);
        gridbag.setConstraints (tfPromptMAC, constraints);
        eftPanel.add (tfPromptMAC);

        bnSetFS = new JButton ("Set FS");
        bnSetFS.setActionCommand ("SetFS");
        bnSetFS.setEnabled (true);
        bnSetFS.addActionListener (this);
        gridbag.setConstraints (bnSetFS, constraintsHalf);
        eftPanel.add (bnSetFS);

        eftPanel.add (new JLabel ("FS"));

        tfFormat = new JTextField ("%m4%M12", 10);
        tfFormat.setEnabled (true);
        gridbag.setConstraints (tfFormat, constraints);
        eftPanel.add (tfFormat);

        eftPanel.add (new JLabel ("MAC"));

        tfFormatMAC = new JTextField("2A1FE0AA", 6);
        if ( MAC_ENABLED) tfFormatMAC.setEnabled (true);
        else              tfFormatMAC.setEnabled (false);
        gridbag.setConstraints (tfFormatMAC, constraints);
        eftPanel.add (tfFormatMAC);

        /*
         * Add a line between MAC input variables: Set Prompt, MAC
         * Add a line between MAC input variables: Set Format, MAC
         * and MAC.
         */

        JLabel L6 = new JLabel ( " ");
        gridbag.setConstraints (L6, constraints);
        eftPanel.add (L6);

        bnVerifyAmount = new JButton("VerifyAmt");
        bnVerifyAmount.setActionCommand("VerifyAmt");
        if ( MAC_ENABLED) bnVerifyAmount.setEnabled (true);
        else              bnVerifyAmount.setEnabled (false);
        bnVerifyAmount.addActionListener(this);
        bnVerifyAmount.setToolTipText ("Click this button to verify transaction amount.");
        eftPanel.add (bnVerifyAmount);

        eftPanel.add (new JLabel ("Amount offset"));

        tfAmtOff = new JTextField("15", 2);
        eftPanel.add ( tfAmtOff);

        eftPanel.add ( new JLabel ( " Key ID"));

        tfKeyID = new JTextField ("2", 2);
        gridbag.setConstraints (tfKeyID, constraints);
        eftPanel.add ( tfKeyID);

        bnTranMAC = new JButton ("TransMAC");
        bnTranMAC.setActionCommand("TransMAC");
        if ( MAC_ENABLED) bnTranMAC.setEnabled (true);
        else              bnTranMAC.setEnabled (false);
        bnTranMAC.addActionListener(this);
        bnTranMAC.setToolTipText ("Click this button to verify transaction amount.");
        eftPanel.add (bnTranMAC);

        tfTransData = new JTextField ("qwertyuiopasdfghjk125000lzxcvbnm0987654321mnbvcxzlkjhgf" +
                                      "dsapoiuytrewq", 18);
        gridbag.setConstraints (tfTransData, constraints);
        eftPanel.add ( tfTransData);

        bnVerifyMAC = new JButton ("VerifyMAC");
        bnVerifyMAC.setActionCommand("VerifyMAC");
        if ( MAC_ENABLED) bnVerifyMAC.setEnabled (true);
        else              bnVerifyMAC.setEnabled (false);
        bnVerifyMAC.addActionListener(this);
        bnVerifyMAC.setToolTipText ("Click this button to verify transaction MAC.");
        gridbag.setConstraints (bnVerifyMAC, constraintsSingle);
        eftPanel.add (bnVerifyMAC);

        eftPanel.add ( new JLabel ("MAC"));

        tfTransMAC = new JTextField("06C3FDB9", 6);
        gridbag.setConstraints (tfTransMAC, constraints);
        eftPanel.add (tfTransMAC);

        JLabel L7 = new JLabel ( " ");
        gridbag.setConstraints (L7, constraints);
        eftPanel.add (L7);

        bnUpdateKey = new JButton ("updateKEY");
        bnUpdateKey.setActionCommand ("UpdateKey");
        bnUpdateKey.setToolTipText ("Click this button to download session key.");
        bnUpdateKey.addActionListener(this);
        gridbag.setConstraints (bnUpdateKey, constraintsHalf);
        eftPanel.add (bnUpdateKey);

        eftPanel.add (new JLabel ("Session Key:"));

        tfWorkingKey = new JTextField (10);
        gridbag.setConstraints (tfWorkingKey, constraints);
        eftPanel.add (tfWorkingKey);

        eftPanel.add (new JLabel ("Key ID"));


        // Builds the session key choices from aNumbers, which createPINPadPanel has left holding
        // "0" to "127".
        aList = new String[8];
        for (int j = 0; j < aList.length; ++j) {
            // Shifts by one so the list reads "1" to "8"; the UpdateKey action adds one to the
            // selected index to send the same number, e.g. index 0 sends key 1.
            aList[j] = aNumbers[j + 1];
        }

        cbLoadKeyID = new JComboBox (aList);
        gridbag.setConstraints (cbLoadKeyID, constraints);
        eftPanel.add (cbLoadKeyID);

        return (eftPanel);
    }

  /**
   * Method creates the PINPad
   * andcontrol panel for sending 
   * starting and ending EFT, and
   * initiating EFT.
   * @return JPanel
   */
    public JPanel createPINPadPanel()
    {
        // Builds the Begin EFT, Enable PIN and End EFT buttons with their encryption type, key ID
        // and screen selectors; End EFT re-enables the other two after they are disabled by their
        // own clicks.
        JPanel      pinPanel = new JPanel();

        pinPanel.setLayout (gridbag);

        pinPanel.setBorder (BorderFactory.
                              createTitledBorder("PINPad Function Panel"));  // assign border of "group"
        bnBeginEFT = new JButton ("Begin EFT");
        bnBeginEFT.setActionCommand ("beginEFT");
        bnBeginEFT.setToolTipText ("Click this button to start EFT transaction.");
        bnBeginEFT.addActionListener (this);
        gridbag.setConstraints (bnBeginEFT, constraintsFill);
        pinPanel.add (bnBeginEFT);

        // The order matters: the beginEFT action maps index 0 to "DUKPT" and any other index to
        // "M/S".
        aList = new String[2];
        aList[0] = "DUKPT";
        aList[1] = "M/S";
        cbEncryType = new JComboBox (aList);
        cbEncryType.setBackground (Color.white);
        pinPanel.add (cbEncryType);

        // This 40-entry table only feeds the key ID labels below and is replaced by a 128-entry
        // table a few steps later.
        aNumbers = new String[40];
        for (int c = 0; c < aNumbers.length; ++c)
        {
            aNumbers[c] = (new Integer (c)).toString();
        }

        // Yields "KeyID 0" to "KeyID 7"; the selected index, not the label, is passed to
        // beginEFTTransaction.
        aList = new String[8];
        for (int c = 0; c < aList.length; ++c) {
            aList[c] = "KeyID "+aNumbers[c];
        }

        cbKeyID = new JComboBox (aList);
        cbKeyID.setBackground (Color.white);
        gridbag.setConstraints (cbKeyID, constraints);
        pinPanel.add (cbKeyID);

        bnEnablePIN = new JButton ("Enable PIN");
        bnEnablePIN.setActionCommand ("enablePIN");
        bnEnablePIN.setToolTipText ("Click this button to enable PIN entry on the pad.");
        bnEnablePIN.addActionListener (this);
        gridbag.setConstraints (bnEnablePIN, constraintsFill);
        pinPanel.add (bnEnablePIN);

        pinPanel.add (new JLabel ("ICK Screen"));

        // Replaced table that stays in the field and is later read by createEFTPanel.
        aNumbers     = new String[128];
        for (int c = 0; c < aNumbers.length; ++c)
        {
            aNumbers[c] = (new Integer (c)).toString();
        }

        aList = new String[128];

        // Index 0 stands for the default screen; the enablePIN action turns it into 127, while
        // VerifyAmt passes 0 as is.
        aList[0] = "Default";      // default...
        for (int c = 1; c < aList.length; ++c)
        {
            aList[c] = aNumbers[c];
        }

        cbForm = new JComboBox (aList);
        cbForm.setToolTipText ("");
        cbForm.setBackground (Color.white);
        gridbag.setConstraints (cbForm, constraints);
        pinPanel.add (cbForm);

        bnEndEFT = new JButton ("End EFT");
        bnEndEFT.setActionCommand ("endEFT");
        bnEndEFT.setToolTipText ("Click this button to after capturing encrypted PIN.");
        bnEndEFT.addActionListener (this);
        gridbag.setConstraints (bnEndEFT, constraintsFill);
        pinPanel.add (bnEndEFT);

        return (pinPanel);
    }

  /**
   * Method that instantiates the 
   * buttons to the top left control
   * panel.
   * @return JPanel
   */
    private JPanel createCtrlPanel()
    {
        // Builds a 3 by 2 grid of lifecycle buttons; Close, Release and Disable start disabled
        // because the device starts closed, unclaimed and disabled.
        JPanel      ctrlPanel = new JPanel ();

        // Replaces the panel created on the line above with one using the grid layout.
        ctrlPanel = new JPanel (new GridLayout (3,2,5,5));
        ctrlPanel.setBorder (BorderFactory.
                             createTitledBorder("Control Buttons Panel"));  // assign border of "group"

        bnOpen = new JButton ("OPEN");
        bnOpen.setActionCommand ("Open");
        bnOpen.addActionListener(this);
        ctrlPanel.add (bnOpen);

        bnClose = new JButton ("CLOSE");
        bnClose.setActionCommand ("Close");
        bnClose.setEnabled ( false);
        bnClose.addActionListener (this);
        ctrlPanel.add (bnClose);

        bnClaim = new JButton ("CLAIM");
        bnClaim.setActionCommand("Claim");
        bnClaim.addActionListener(this);
        ctrlPanel.add (bnClaim);

        bnRelease = new JButton ("RELEASE");
        bnRelease.setActionCommand ("Release");
        bnRelease.setEnabled ( false);
        bnRelease.addActionListener (this);
        ctrlPanel.add (bnRelease);

        bnEnable = new JButton ("ENABLE");
        bnEnable.setActionCommand ("Enable");
        bnEnable.addActionListener (this);
        ctrlPanel.add (bnEnable);

        bnDisable = new JButton ("DISABLE");
        bnDisable.setActionCommand ("Disable");
        bnDisable.setEnabled ( false);
        bnDisable.addActionListener (this);
        ctrlPanel.add (bnDisable);

        return (ctrlPanel);
    }

  /**
   * Method to instantiate the service
   * object for the PINPad
   * @return boolean
   */
    private boolean bGetServiceObject()
    {
        // Returns true when a control already exists or was just created, false when construction
        // or listener registration throws.
        if (logger.isDebugEnabled())
            logger.debug(soPINPad == null ? "PINPad Control is null" : "PINPad Control not null");
        if (null != soPINPad)
        {
            return (true);
        } else  {
            try {
                soPINPad = new PINPad();
                soPINPad.addDataListener (this);
                soPINPad.addErrorListener (this);
                soPINPad.addDirectIOListener (this);
                logger.debug("PINPad control instantiated");
                return ( true);
            } catch (Exception e) {
            	logger.fatal("Could not intialize PINPad control", e);
                // Clears the field so the next call tries to create the control again instead of
                // using a half set-up one.
                soPINPad = null;
                return (false);
            }
        }
    }

  /**
   * Method handles events generated by
   * clicking on buttons in the control
   * panel GUI.
   * @param e
   */
    public void actionPerformed (ActionEvent e)
    {
        // Dispatches on the action command string; any JposException from the control is shown in
        // a dialog, and other exception types are not caught here.
        try
        {
          int iResult;

          String sFormat, sMAC, sAccount;

	  // open only binds the control to the logical name; claim and enable are separate steps
	  // driven by their own buttons.
	  if( e.getActionCommand().equals("Open")) 
	    {
              soPINPad.open (this._logicalName );
              logger.debug(_logicalName);
              bnOpen.setEnabled(false); 
              bnClose.setEnabled(true); 
              if (logger.isDebugEnabled()) {
                  logger.debug("PINPad open");
              }
	    }
	  
	  else if (e.getActionCommand().equals ("Close")) 
	    {
              // Closing resets every lifecycle button to its initial state, since closing also
              // ends any claim and enable.
              soPINPad.close();
              bnClose.setEnabled (false);
              bnRelease.setEnabled (false);
              bnDisable.setEnabled (false);
              bnOpen.setEnabled (true);
              bnClaim.setEnabled (true);
              bnEnable.setEnabled (true);
              logger.debug("PINPad closed"); 
	    }
	  
	  else if (e.getActionCommand().equals ("Enable")) 	    
	    {
              // Device enable comes before data events are enabled so the control can deliver
              // events once the device is active.
              soPINPad.setDeviceEnabled (true);
              logger.debug("PINPad Enabled");
              soPINPad.setDataEventEnabled( true);
              logger.debug("PINPad data events enabled"); 
              bnEnable.setEnabled (false);
              bnDisable.setEnabled (true);
	    }
	  
	  else if (e.getActionCommand().equals ("Disable")) 	    
	    {
              soPINPad.setDeviceEnabled (false);
              logger.debug("PINPad disabled"); 
              bnEnable.setEnabled (true);
              bnDisable.setEnabled (false);
	    }
	  
	  else if (e.getActionCommand().equals ("Claim")) 
	    {
              // Claims with a 100 millisecond timeout, as JavaPOS claim takes milliseconds.
              soPINPad.claim (100);
              logger.debug("PINPad claimed"); 
              bnClaim.setEnabled (false);
              bnRelease.setEnabled (true);
	    }
	  
	  else if (e.getActionCommand().equals ("Release")) 	    
	    {
              // Release re-arms Enable and disables Disable, since JavaPOS disables the device
              // when it is released.
              soPINPad.release();
              logger.debug("PINPad released"); 
              bnClaim.setEnabled (true);
              bnRelease.setEnabled (false);
              bnEnable.setEnabled (true);
              bnDisable.setEnabled (false);
	    }
	  
	  else if (e.getActionCommand().equals ("SetProps")) 
	    {
              soPINPad.setAccountNumber (tfAccntNum.getText());
              // The amount is parsed as a long, e.g. "125000" gives 125000; non-numeric text
              // throws NumberFormatException, which is not a JposException.
              soPINPad.setAmount (new Long(tfAmount.getText()));
              if (logger.isDebugEnabled())
              {
                  logger.debug("Set account number and amount:");
                  logger.debug(tfAccntNum.getText());
                  logger.debug(tfAmount.getText());
              }
	    }
	  
	  else if (e.getActionCommand().equals ("SetPrompt")) 
	    {
	      // The selected index doubles as the prompt number, so the combo order must match the
	      // values setPrompt expects.
	      iResult = cbPrompts.getSelectedIndex();

              if (iResult == 0) 
                {
                  soPINPad.setPINPrompt("");
                  logger.debug("Setting PIN prompt to an empty string");
                } else { 
                  soPINPad.setPrompt(iResult);
                  logger.debug("Setting PIN prompt to index "+iResult);
                }
              
              if ( MAC_ENABLED) 
                {
                  sMAC = tfPromptMAC.getText();
                  logger.debug(sMAC);

                  boolean success = true;

                  // Checks every character and opens one dialog per non-hex character, where a
                  // result of -1 from isHex marks a non-hex character; e.g. "2A1G" shows one
                  // dialog for G.
                  for (int i = 0; i < sMAC.length(); i++)
                    {
                      if (Utility.isHex (sMAC.charAt (i)) == -1)
                        {
                          Vector message = new Vector();
                          message.addElement (new String("MAC must contain hex ASCII only: "));
                          message.addElement (sMAC.charAt (i) + " entered.");
                          logger.debug("MAC value must contain hex ASCII only");
                          new JutDialog ("JPos Error", message);
                          success = false;
                        }
                    }

                  // The MAC is sent only when every character passed; an empty field passes and is
                  // sent as is.
                  if ( success) {
                    soPINPad.setPINPromptMAC(sMAC);
                  }
                }
	    }
	  
	  else if (e.getActionCommand().equals ("SetFS")) 
	    {
              // The format specifier is always sent; its MAC follows only when MAC services are
              // enabled and the MAC text is all hex.
              soPINPad.setFormatSpecifier(tfFormat.getText());

              if ( MAC_ENABLED) 
                {
                  sMAC = tfFormatMAC.getText();
                  logger.debug(sMAC);

                  boolean success = true;

                  for (int i = 0; i < sMAC.length(); i++)
                    {
                      if (Utility.isHex (sMAC.charAt (i)) == -1)
                        {
                          Vector message = new Vector();
                          message.addElement (new String("MAC must contain hex ASCII only: "));
                          message.addElement (sMAC.charAt (i) + " entered.");
                          logger.debug("MAC value must contain hex ASCII only");
                          new JutDialog ("Jpos Error", message);
                          success = false;
                        }
                    }

                  if ( success) {
                    soPINPad.setFormatSpecifierMAC(sMAC);
                  }
                }
	    }
    
	  else if (e.getActionCommand().equals ("VerifyAmt")) 
	    {
              // Stores the result so the next DataEvent with status 0 can report it.
              this.bAmtVerified = soPINPad.verifyAmount(cbForm.getSelectedIndex());
              logger.debug((new String (this.bAmtVerified ? "Amount Verified" : "Amount Not Verified")));
	    }
	  
	  else if (e.getActionCommand().equals ("TransMAC")) 
	    {
	      if ( MAC_ENABLED)
	      {
                  // Key ID and amount offset are parsed from their fields as integers, e.g. "2"
                  // and "15"; the data is the fixed sTransData, not tfTransData.
                  this.sTransMAC = soPINPad.computeMAC(
                      (new Integer (tfKeyID.getText())).intValue(),
                      (new Integer (tfAmtOff.getText())).intValue(),
                      sTransData);
                  logger.debug(sTransMAC);
	      } else {
	    	  logger.debug("MAC not enabled");
	      }
	    }
	  
	  else if (e.getActionCommand().equals ("VerifyMAC")) 
	    {
              // Unlike TransMAC, this runs without checking MAC_ENABLED and takes both the MAC and
              // the data from the editable fields.
              boolean bMACOk = soPINPad.verifyMAC((new Integer (tfKeyID.getText())).intValue(),
                                     tfTransMAC.getText(),tfTransData.getText());
              logger.debug(bMACOk ? "\nMAC verified" : "\nMAC not verified");
	    }
	  
	  else if (e.getActionCommand().equals ("beginEFT")) 
	    {
	      // Holds the encryption type name, not an account, derived from the combo index.
	      sAccount = (cbEncryType.getSelectedIndex() == 0 ? "DUKPT" : "M/S");
	      
	      iResult = cbKeyID.getSelectedIndex();
              soPINPad.beginEFTTransaction(sAccount, iResult);
              if(logger.isDebugEnabled())
              {
                  logger.debug(sAccount + " Key index = " + iResult);
              }
	      
	      bnBeginEFT.setEnabled(false);
	    }
	  
	  else if (e.getActionCommand().equals ("enablePIN")) 
	    {
	      iResult = cbForm.getSelectedIndex();

              // Index 0 is the "Default" entry and becomes screen 127; e.g. selecting "5" passes
              // 5.
              if ( iResult > 0) {
                soPINPad.enablePINEntry(iResult);
              } else {
                soPINPad.enablePINEntry(127);
              }
              logger.debug(iResult > 0 ? "key index: " + Integer.toString(iResult) : "key index is default 127");
	      
	      bnEnablePIN.setEnabled(false);
	    }
	  
	  else if (e.getActionCommand().equals ("endEFT")) 
	    {
              // Ending the transaction re-enables Begin EFT and Enable PIN, which were disabled to
              // stop repeated clicks mid-transaction.
              soPINPad.endEFTTransaction(1);
              logger.debug("End EFT transaction");

              bnBeginEFT.setEnabled(true);
              bnEnablePIN.setEnabled(true);
	    } else if (e.getActionCommand().equals("UpdateKey"))
        {
            sFormat = tfWorkingKey.getText();

            logger.debug("Update working key: "+sFormat);

            boolean success = true;

            // Same per-character hex check as the MAC fields; every bad character raises its own
            // dialog.
            for (int i = 0; i < sFormat.length(); i++)
            {
                if (Utility.isHex (sFormat.charAt (i)) == -1)
                {
                    Vector message = new Vector();
                    message.addElement (new String("Key must contain hex ASCII only: "));
                    logger.debug("Key must contain hex ASCII only");
                    message.addElement (sFormat.charAt (i) + " entered.");
                    new JutDialog ("JposError", message);
                    success = false;
                }
            }

            if ( success)
            {
                // The combo index is offset by one so index 0 updates key 1, matching the "1" to
                // "8" labels.
                soPINPad.updateKey( cbLoadKeyID.getSelectedIndex() + 1, sFormat);
            }
        } else if ( e.getActionCommand().equals("diochk")) {
                    // These commands start the auxiliary exchange; the argument sets bIsCheck,
                    // which decides how directIOOccurred handles the replies.
                    this.sendAuxEnable(true);
        } else if ( e.getActionCommand().equals("dioprnt")) {
            this.sendAuxEnable(false);
        }
      }
      catch (JposException j)
	{
          // The dialog shows both the exception message and the underlying exception the control
          // reports.
          logger.fatal("Caught JPOS exception", j);
          new JutDialog (j.getMessage() + ". Origin: " +
                         j.getOrigException());
          // Only this exact message, ignoring case, triggers the control to be discarded and
          // rebuilt so a later Open starts from a fresh instance.
          if (j.getMessage().equalsIgnoreCase("PINPad open failed at bso"))
          {
            logger.warn("Could not open port");
            this.soPINPad = null;
            this.bGetServiceObject();
          }
	}
    }
  
  /**
   * Method to handle Data Event
   * Source of event: Connection to ET1K
   */
    public void dataOccurred (DataEvent anEvent)
    {
      // Collects the event source, status and a status-specific line into a message vector, shows
      // it in one dialog, then re-enables data events.
      logger.debug("DataEvent occurred!");
      Vector message = new Vector(13);

      message.addElement (new String("DataEvent: " + anEvent.getSource()));
        
      message.addElement ("Status id: "+anEvent.getStatus());

        switch (anEvent.getStatus())
	{
        // Status 0 reports the result stored by the last VerifyAmt action.
        case 0:
	  logger.debug("DataEvent status: 0");
		logger.info(this.bAmtVerified ? "Amount verified" : "Amount not verified");
		message.addElement (this.bAmtVerified ? "Amount Verified" : "Amount Not Verified");
		break;
        case 1: // PPAD_SUCCESS
	  logger.debug("DataEvent status: PPAD_SUCCESS");
		try {
                    // getEncryptedPIN and getAdditionalSecurityInformation are each called twice,
                    // once for the log and once for the dialog.
                    logger.info("Encrypted PIN: "+this.soPINPad.getEncryptedPIN());
                    logger.info("Security: "+this.soPINPad.getAdditionalSecurityInformation());

                    message.addElement (new String ("Encrypted PIN: "+this.soPINPad.getEncryptedPIN()));
					message.addElement (new String ("Security:      "+this.soPINPad.getAdditionalSecurityInformation()));

		} catch (Exception e) {
                    logger.fatal("Could not get encrypted PIN", e);
		}
		break;
        case 2: // PPAD_CANCEL
	  logger.debug("DataEvent status: PPAD_CANCEL");
		try {
                    // A cancel may leave the encrypted PIN null, which is reported explicitly
                    // rather than printed as text.
                    logger.info( (soPINPad.getEncryptedPIN() == null ? "User did not enter PIN = null!" : "User did not enter PIN = "+this.soPINPad.getEncryptedPIN()));
                    message.addElement (soPINPad.getEncryptedPIN() == null ?
                        "User did not enter PIN=null!" : "User did not enter PIN =" +
                        this.soPINPad.getEncryptedPIN());
		} catch (JposException j) {
                    logger.fatal("Caught JposException at getting encrypted PIN", j);
                    message.addElement (new String ("Caught " + j));
		}
		break;
        default:
	  logger.warn("DataEvent status: UNKNOWN");
		break;
	}

      // The dialog is shown for every status, including unknown ones, which carry only the source
      // and status lines.
      new JutDialog ("Jpos Message", message);

      /* enable remaining events */

      try 
	{
	  logger.debug("Set DataEventEnabled Property to true");
	  // JavaPOS turns DataEventEnabled off before delivering a DataEvent, so it must be set again
	  // here to receive the next one.
	  this.soPINPad.setDataEventEnabled (true);
	}
      catch (JposException j)
	{
          logger.fatal("JposException at setting DataEventEnabled Property", j);
	}
    }
      
  /**
   * Method to handle Error Event
   * Source of event: Connection to ET1K
   */
    public void errorOccurred(ErrorEvent levent)
    {
          // Shows the translated return and extended error codes in a dialog, clears pending input
          // when the error response says so, then re-enables data events.
          int iError;

          logger.warn("ErrorEvent occurred!");

          Vector message = new Vector(3);

          logger.warn("Error Event: "+levent.getErrorCode());

          message.addElement (new String("PIN Pad Error"));
          // Both codes go through ErrorTranslations so the dialog shows text rather than raw
          // numbers.
          message.addElement (ErrorTranslations.sTranslateReturnCode (levent.getErrorCode()));
          message.addElement (ErrorTranslations.sTranslateExtendedCode (levent.getErrorCodeExtended()));

          new JutDialog ("Jpos Error", message);

          if (logger.isDebugEnabled())
          {
              logger.debug(message.toString());
          }

          try
              {
                  // Reads the response chosen for this error event before deciding whether to
                  // clear input.
                  iError = levent.getErrorResponse();
                  // 12 = clear error response
                  if(iError == 12) {
                     this.soPINPad.clearInput();
                  }

              // Runs whether or not input was cleared, so the panel keeps receiving data events
              // after an error.
              this.soPINPad.setDataEventEnabled (true);
          } catch (Exception e) {
              logger.fatal("Caught Exception", e);
          }
    }

    /**
     * Formats length bytes starting at array offset 4 as two-digit lowercase hex separated by two
     * spaces, so array must hold at least length plus 4 bytes.
     */
    private String printBytes(byte[] array, int length) {

        StringBuffer str = new StringBuffer();
        String sByte;

        for(int c = 0; c < length; c++) {
            // Padding with "00" and keeping the last two characters gives two digits; e.g. 10
            // becomes "000a" then "0a", and -1 becomes "00ff" then "ff".
            sByte = new String("00"+Integer.toHexString(array[c + 4] & 0xFF));
            str.append(sByte.substring(sByte.length() - 2) + "  ");
        }

        return (new String(str));
    }

    /**
     * Treats the event object as a reply byte array: byte 1 is a length, byte 2 and byte 3 steer
     * the next step, and bytes from offset 4 are the payload.
     */
    public void directIOOccurred( DirectIOEvent devent)
    {
        try {
          byte[] bAnswer = (byte[])devent.getObject();

          // Masking with 0xFF reads the length byte as unsigned, e.g. -1 gives 255.
          int iLength = bAnswer[1] & 0xFF;
          // Sized for a leading 1, the test string, and a trailing line feed; e.g. a 32-character
          // string needs 34 bytes.
          byte[] bSend = new byte[sTestString.length() + 2];

          // A zero at byte 2 makes the panel send the auxiliary enable command again in the
          // current mode before handling the rest.
          if (bAnswer[2] == 0) {
              this.sendAuxEnable(this.bIsCheck);
          }

          if (this.bIsCheck) {
              // In check mode the follow-up depends on the command whose reply this is, read from
              // iLastIOMsg.
              if (bAnswer[3] == 0) {
                  // iLastIOMsg holds the first byte of the last direct IO command sent
                  switch (iLastIOMsg) {
                  case 2:
                      this.sendRetrieve();
                      break;
                  case 5:
                      {
                          Vector message = new Vector();
                          message.addElement (new String("Direct IO Output"));
                          message.addElement (this.printBytes(bAnswer, iLength));
                          new JutDialog ("Jpos Success", message);
                          this.sendDisable();
                          break;
                      }
                  default:
                      break;
                  }
              } else if (bAnswer[3] == -16) {
                  this.sendRetrieve();
              }
          } else if (iLastIOMsg == 2) {
              // Send the test string followed by a line feed
              bSend[0] = 1;
              // Copies the test string one character per byte into slots 1 onward, truncating each
              // char to its low byte.
              iCharCount = 0;
              while (iCharCount < sTestString.length()) {
                  bSend[iCharCount + 1] = (byte) sTestString.charAt(iCharCount);
                  iCharCount++;
              }
              // Pre-increment puts the line feed just after the last character; e.g. after 32
              // characters iCharCount becomes 33 and bSend[33] = 10.
              bSend[++iCharCount] = 10;
              try {
                  // Set before the call so the reply to this send is matched against the aux send
                  // command in the branch below.
                  this.iLastIOMsg = Interface5992Const.AUX_SEND[0];
                  this.soPINPad.directIO(255, Interface5992Const.AUX_SEND, bSend);
              } catch (Exception e) {
                  System.out.println(e.getMessage());
              }
          } else if (iLastIOMsg == Interface5992Const.AUX_SEND[0]) {
              this.sendDisable();
              iLastIOMsg = -1;
          }

            // Runs after every handled reply so further events keep arriving.
            this.soPINPad.setDataEventEnabled(true);

        } catch (Exception e) {
            logger.fatal("Exception while handling direct IO reply", e);
            // Still re-enables data events when handling the reply failed, e.g. when the event
            // object is too short.
            try {
                this.soPINPad.setDataEventEnabled(true);
            } catch (Exception ex) {
                logger.fatal("JposException at setting DataEventEnabled Property", ex);
            }
        }
    }

    /**
     * Sends the aux receive command with a single byte payload of 1; its reply comes back through
     * directIOOccurred.
     */
    private void sendRetrieve()
    {
        byte[]  bSend = new byte[1];
        bSend[0] = 1;

        // Recorded before sending so directIOOccurred can tell this reply apart from the others.
        this.iLastIOMsg = Interface5992Const.AUX_RECEIVE[0];

        try {
          this.soPINPad.directIO( 255, Interface5992Const.AUX_RECEIVE, bSend);
        } catch (Exception e) {
          logger.fatal(e.getMessage(), e);
        }
    }

    /**
     * Sends the aux disable command with a one-byte payload of 1 and records it in iLastIOMsg;
     * failures are only logged.
     */
    private void sendDisable()
    {
        byte[]  bSend = new byte[1];
        bSend[0] = 1;
        /*
         * Send a AUX_DISABLE direct IO command to pad.
         */
        this.iLastIOMsg = Interface5992Const.AUX_DISABLE[0];

        try {
          this.soPINPad.directIO( 255, Interface5992Const.AUX_DISABLE, bSend);
        } catch (Exception e) {
          logger.fatal(e.getMessage(), e);
        }
    }

    /**
     * Builds the five-byte aux enable payload for the chosen mode, stores the mode in bIsCheck and
     * sends it; the mode governs how later replies are handled.
     */
    private void sendAuxEnable(boolean bIsCheck)
    {
		byte[] bSend = new byte[5];
		// Stored before sending because directIOOccurred reads bIsCheck when the reply arrives and
		// when byte 2 of a reply requests a resend.
		this.bIsCheck = bIsCheck;

        bSend[0] = 1;
		// Bytes 2 and 3 differ between the modes (0 and 8 in check mode, 1 and 7 otherwise), while
		// bytes 0, 1 and 4 are the same in both.
		bSend[1] = (byte) (this.bIsCheck ? 4 : 4);
        bSend[2] = (byte) (this.bIsCheck ? 0 : 1);
		bSend[3] = (byte) (this.bIsCheck ? 8 : 7);
		bSend[4] = 1;

        this.iLastIOMsg = Interface5992Const.AUX_ENABLE[0];
        try {
  	      this.soPINPad.directIO( 255, Interface5992Const.AUX_ENABLE, bSend);
        } catch (Exception e) {
          logger.fatal(e.getMessage(), e);
        }
    }

  /**
   * Method to set GUI layout of various
   * panels/buttons/labels
   * @return boolean
   */
  private boolean setGrids ()
  {
    //
      // Basic constraints
      //

      gridbag = new GridBagLayout();
      // Each component set with these constraints ends its row (REMAINDER) and gets equal vertical
      // weight.
      constraints = new GridBagConstraints();

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.gridheight = 1;
      constraints.weighty = 1;

      constraintsFill = new GridBagConstraints();
      constraintsFill.gridwidth = GridBagConstraints.REMAINDER;
      constraintsFill.gridheight = 1;
      constraintsFill.weighty = 1;
      constraintsFill.fill = GridBagConstraints.HORIZONTAL;

      constraintsHalf = new GridBagConstraints();
      // One column wide but two rows tall with half vertical weight, used for the function panel
      // buttons placed beside their fields.
      constraintsHalf.gridwidth = 1;
      constraintsHalf.gridheight =  2;
      constraintsHalf.weighty = 0.5;

      constraintsTall = new GridBagConstraints ();
      constraintsTall.gridwidth = 1;
      constraintsTall.gridheight = 3;
      constraintsTall.weightx = 1;

      constraintsSingle = new GridBagConstraints();
      constraintsSingle.gridwidth = 1;
      constraintsSingle.gridheight = 1;
      constraintsSingle.weighty = 1;

    // Always returns true; the constructor ignores the result.
    return ( true);
    }
}
