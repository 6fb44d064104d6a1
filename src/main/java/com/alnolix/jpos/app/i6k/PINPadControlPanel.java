/*
 * Swing panel that drives a JavaPOS PINPad service object from buttons and shows its events in
 * dialogs. The constructor builds and lays out the controls, and every button routes its action
 * command into actionPerformed. That method calls the PINPad, then toggles which buttons are
 * enabled to follow the open, claim, enable and EFT transaction steps. The panel is also the
 * device's data, error, direct-IO and status-update listener, so callbacks return here and share
 * its fields. A chain of directIO commands is tracked through m_nLastIOMsg and m_bIsCheck, which
 * the send helpers and directIOOccurred read and update in turn.
 */
package com.alnolix.jpos.app.i6k;

import com.alnolix.api.jpos.PINPad;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.JutDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Logger;

/**
 * Implements all four JavaPOS listener interfaces so PINPad callbacks reach this panel directly
 * and share its fields with the button handlers.
 */
public final class PINPadControlPanel extends JPanel implements ActionListener,
		DataListener, ErrorListener, StatusUpdateListener, DirectIOListener {

	// Panel Layout Variables
	private Box bxMainBox = new Box(BoxLayout.X_AXIS);
	private Box bxLeft = new Box(BoxLayout.X_AXIS);
	private Box bxRight = new Box(BoxLayout.Y_AXIS);
	private Box bxUpper = new Box(BoxLayout.Y_AXIS);
	private Box bxMiddle = new Box(BoxLayout.Y_AXIS);
	private Box bxLower = new Box(BoxLayout.Y_AXIS);
	/**
	 * Both separators are created in createBoxes and resized in setSeparatorPreferredSizes, so
	 * they are null until createBoxes has run.
	 */
	private JSeparator srVertical, srHorizontal;
	private JPanel m_LeftPanel;
	private JPanel m_RightPanel;
	private JPanel m_UpperPanel;
	private JPanel m_MiddlePanel;
	private JPanel m_PromptPanel;
	private JPanel m_FSPanel;
	/**
	 * Null until bGetServiceObject succeeds; the actions and send helpers use it without a null
	 * check.
	 */
	private PINPad m_PINPad = null;
	/**
	 * Write index into the direct-IO test-string buffer; it is reset to 0 before each fill.
	 */
	private int m_nCharCount = 0;
	/**
	 * Marker for the last directIO command sent (the first element of its command array), or -1
	 * after the send sequence ends; directIOOccurred branches on it.
	 */
	private int m_nLastIOMsg = 0;
	/**
	 * Mode chosen by the last sendAuxEnable call; it decides which branch of directIOOccurred
	 * handles a reply.
	 */
	private boolean m_bIsCheck;
	/**
	 * Result of the last verifyAmount call; it is only logged.
	 */
	private boolean m_bAmtVerified;
	/**
	 * 32-character payload that directIOOccurred frames into a 34-byte buffer before sending.
	 */
	private String m_sTestString = "**  HELLO FROM SAMPLE VENDOR  **";
	private String m_sTransMAC;
	private String m_sTransData = "Amtasfgbhtthyjnkmjhnjmkjnmhgtyuiklmjnbhgvfcde45600AFourruns";
	/**
	 * Scratch array that is reassigned to a new array before each combo box list is filled.
	 */
	private String[] aList;
	/**
	 * Holds "0" to "39"; the numeric combo lists are slices of it.
	 */
	private String[] aNumbers;
	/**
	 * The order matters: setprompt sends the selected index plus one, so the first entry is sent
	 * as 1 and the last (13th) as 13.
	 */
	private String[] aPrompts = { "PPAD_MSG_ENTERPIN", "PPAD_MSG_PLEASEWAIT",
			"PPAD_MSG_ENTERVALIDPIN", "PPAD_MSG_RETRIESEXCEEDED",
			"PPAD_MSG_APPROVED", "PPAD_MSG_DECLINED", "PPAD_MSG_CANCELED",
			"PPAD_MSG_AMOUNTOK", "PPAD_MSG_NOTREADY", "PPAD_MSG_IDLE",
			"PPAD_MSG_SLIDE_CARD", "PPAD_MSG_INSERTCARD",
			"PPAD_MSG_SELECTCARDTYPE" };

	// Buttons
	private JButton m_btnOpen;
	private JButton m_btnClose;
	private JButton m_btnEnable;
	private JButton m_btnDisable;
	private JButton m_btnClaim;
	private JButton m_btnRelease;
	private JButton m_btnEnableEvent;
	private JButton m_btnDisableEvent;
	private JButton m_btnBeginEFT;
	private JButton m_btnEndEFT;
	private JButton m_btnEnablePPad;
	// Fields
	private JTextField m_tfAccntNum;
	private JTextField m_tfAmount;
	private JTextField m_tfWorkingKey;
	private JTextField m_tfFormat;
	// Comboboxes
	private JComboBox m_cbLoadKeyID;
	private JComboBox m_cbHealth;
	private JComboBox m_cbEncryType;
	private JComboBox m_cbKeyID;
	private JComboBox m_cbPrompts;
	private JComboBox m_cbPromptLanguage;
	/**
	 * One-element out-parameter for computeMAC; the MAC is read back from index 0.
	 */
	private String[] m_saMac = new String[1];

	/**
	 * Default logical name, used unless the constructor gets a non-null device name.
	 */
	private String m_sLogicalName = "i6780_PINPad";
	private JposEntry m_JposEntry;
	/**
	 * Set when a transaction begins with the EMVPIN type; it changes how data and error events are
	 * reported.
	 */
	private boolean m_bEmvPin = false;
	/**
	 * The class object is resolved by name through loadClass only on first use and cached in the
	 * static field, then passed to the logger factory.
	 */
	private static Logger s_Logger = Logger.getLogger((PINPadControlPanel.pinPadControlPanelClass == null ? (PINPadControlPanel.pinPadControlPanelClass = loadClass("com.alnolix.jpos.app.i6k.PINPadControlPanel")) : PINPadControlPanel.pinPadControlPanelClass));
	/**
	 * Shared font for the controls built by makeButton, makeLabel and makeComboBox.
	 */
	private Font fButton = new Font("Helvetica", Font.BOLD, 11);

	/**
	 * Builds every control, assembles the layout and creates the service object last; the device
	 * itself is opened later by the Open button.
	 */
	public PINPadControlPanel(String aDevice) {
		

		if (aDevice != null) {
			m_sLogicalName = aDevice;
		}
		s_Logger.debug("PINPadControlPanel: device = " + aDevice);

		// Looked up after the logical name is final, so a constructor argument takes effect here
		// too.
		m_JposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(m_sLogicalName);

		// Set overall panel layout
		setLayout(new BorderLayout(10, 10));

		// Create a series of sequential numbers
		aNumbers = new String[40];
		for (int i = 0; i < aNumbers.length; i++) {
			// Example: index 7 becomes the string "7".
			aNumbers[i] = new Integer(i).toString();
		}

		// LeftPanel - CONTROL BUTTONS
		m_LeftPanel = new JPanel(new GridLayout(8, 2, 5, 5));
		// Open button
		m_btnOpen = new JButton("Open");
		m_btnOpen.setVerticalTextPosition(AbstractButton.CENTER);
		m_btnOpen.setHorizontalTextPosition(AbstractButton.LEFT);
		m_btnOpen.setActionCommand("open");
		m_btnOpen.addActionListener(this);
		m_btnOpen.setToolTipText("Click this button to open the device.");
		m_LeftPanel.add(m_btnOpen);

		// Close button
		m_btnClose = new JButton("Close");
		m_btnClose.setActionCommand("close");
		m_btnClose.addActionListener(this);
		// Close, Release, Disable and DisableEvent start disabled; actionPerformed turns them on
		// and off as the device state changes.
		m_btnClose.setEnabled(false);
		m_btnClose.setToolTipText("Click this button to close the device.");
		m_LeftPanel.add(m_btnClose);

		// Claim button
		m_btnClaim = new JButton("Claim");
		m_btnClaim.setVerticalTextPosition(AbstractButton.CENTER);
		m_btnClaim.setHorizontalTextPosition(AbstractButton.LEFT);
		m_btnClaim.setActionCommand("claim");
		m_btnClaim.addActionListener(this);
		m_btnClaim.setToolTipText("Click this button to claim the device.");
		m_LeftPanel.add(m_btnClaim);

		// Release button
		m_btnRelease = new JButton("Release");
		m_btnRelease.setActionCommand("release");
		m_btnRelease.setEnabled(false);
		m_btnRelease.addActionListener(this);
		m_btnRelease.setToolTipText("Click this button to release the device.");
		m_LeftPanel.add(m_btnRelease);

		// Enable button
		m_btnEnable = new JButton("Enable");
		m_btnEnable.setVerticalTextPosition(AbstractButton.CENTER);
		m_btnEnable.setHorizontalTextPosition(AbstractButton.LEFT);
		m_btnEnable.setActionCommand("enable");
		m_btnEnable.addActionListener(this);
		m_btnEnable.setToolTipText("Click this button to enable the device.");
		m_LeftPanel.add(m_btnEnable);

		// Disable button
		m_btnDisable = new JButton("Disable");
		m_btnDisable.setActionCommand("disable");
		m_btnDisable.addActionListener(this);
		m_btnDisable.setEnabled(false);
		m_btnDisable.setToolTipText("Click this button to disable the device.");
		m_LeftPanel.add(m_btnDisable);

		// EnableEvent button
		m_btnEnableEvent = new JButton("EnableEvent");
		m_btnEnableEvent.setActionCommand("enablevnt");
		m_btnEnableEvent.setEnabled(true);
		m_btnEnableEvent.addActionListener(this);

		m_LeftPanel.add(m_btnEnableEvent);

		// DisableEvent button
		m_btnDisableEvent = new JButton("DisableEvent");
		m_btnDisableEvent.setActionCommand("disablevnt");
		m_btnDisableEvent.addActionListener(this);
		m_btnDisableEvent.setEnabled(false);
		m_btnDisableEvent
				.setToolTipText("Click this button to set data event disabled.");
		m_LeftPanel.add(m_btnDisableEvent);

		// Begin EFT button
		m_btnBeginEFT = new JButton("Begin EFT");
		m_btnBeginEFT.setActionCommand("begineft");
		m_btnBeginEFT.addActionListener(this);
		m_btnBeginEFT
				.setToolTipText("Click this button to start EFT transaction.");
		m_LeftPanel.add(m_btnBeginEFT);

		 // SetFS button (created but not added to the panel)
		 JButton verifyBtn = makeButton("SetFS", "setfs", true, "Set FS");	

		  // Verify Amount button
		  verifyBtn = makeButton("VerifyAmount", "verifyamount", true,"Verify Amount");
		  verifyBtn.setToolTipText("Click this button to verify transaction amount.");
		  m_LeftPanel.add(verifyBtn);    

		  // Enable PPad button
		  m_btnEnablePPad = new JButton("Enable PPad");
		  m_btnEnablePPad.setActionCommand("enablepad");
		  m_btnEnablePPad.addActionListener(this);
		  m_btnEnablePPad.setToolTipText("Click this button to enable PIN entry on the pad.");
		  m_LeftPanel.add(m_btnEnablePPad);

		  // Compute MAC button
		  verifyBtn = new JButton("ComputeMac");
		  verifyBtn.setActionCommand("compute");
		  verifyBtn.addActionListener(this);
		  m_LeftPanel.add(verifyBtn); 

		  // End EFT button
		  m_btnEndEFT = new JButton("End EFT");
		  m_btnEndEFT.setActionCommand("endeft");
		  m_btnEndEFT.addActionListener(this);
		  m_btnEndEFT.setToolTipText("Click this button to after capturing encrypted PIN.");
		  m_LeftPanel.add(m_btnEndEFT);

		  // Verify MAC button
		  verifyBtn = makeButton("VerifyMAC", "verifymac", true, "Verify Transaction MAC");
		  m_LeftPanel.add(verifyBtn);

		  // Health button
		JButton healthBtn = new JButton("Health");
		healthBtn.setActionCommand("health");
		healthBtn.addActionListener(this);
		// Health levels "1", "2" and "3", taken from aNumbers[1..3]; the health action adds one to
		// the selected index to send the same number.
		aList = new String[3];
		for (int i = 0; i < aList.length; i++)
			aList[i] = aNumbers[i + 1];
		m_cbHealth = new JComboBox(aList);
		m_LeftPanel.add(healthBtn);
		m_LeftPanel.add(m_cbHealth);

		// UpperPanel
		m_UpperPanel = new JPanel(new FlowLayout());
		// SetProps Button
		JButton setPropsBtn = makeButton("SetProps", "setprops", true,"Set Properties");
		m_UpperPanel.add(setPropsBtn);
		// Account Number
		m_UpperPanel.add(new JLabel("PAN:"));
		m_tfAccntNum = new JTextField("4012300500809", 10);
		m_UpperPanel.add(m_tfAccntNum);
		// Amount
		m_UpperPanel.add(new JLabel(" Enter Amount:"));
		m_tfAmount = new JTextField("45600", 6);
		m_UpperPanel.add(m_tfAmount);

		// RightPanel - LOADING KEYS
		m_RightPanel = new JPanel(new FlowLayout());
		// DownloadKEY button
		JButton downloadKEYBtn = new JButton("Download KEY");
		downloadKEYBtn.setActionCommand("downloadkey");
		downloadKEYBtn.addActionListener(this);
		downloadKEYBtn
				.setToolTipText("Click this button to download session key.");
		m_RightPanel.add(downloadKEYBtn);
		// Working Key
		m_RightPanel.add(new JLabel("Working Key:"));
		m_tfWorkingKey = new JTextField(10);
		m_RightPanel.add(m_tfWorkingKey);
		// Key ID
		m_RightPanel.add(new JLabel("Key ID"));
		// Key IDs "0" to "7"; the selected index equals the shown number, and downloadkey passes
		// the index on.
		aList = new String[8];
		for (int i = 0; i < aList.length; i++)
			aList[i] = aNumbers[i];
		m_cbLoadKeyID = new JComboBox(aList);
		m_RightPanel.add(m_cbLoadKeyID);

		// MiddlePanel - ENCRYPTION
		m_MiddlePanel = new JPanel(new FlowLayout());
		// TYPE
		m_MiddlePanel.add(new JLabel("Type"));
		aList = new String[3];
		aList[0] = "DUKPT";
		aList[1] = "M/S";
		aList[2] = "EMVPIN";
		// The selected type string is passed unchanged to beginEFTTransaction; EMVPIN also sets
		// m_bEmvPin.
		m_cbEncryType = new JComboBox(aList);
		m_MiddlePanel.add(m_cbEncryType);
		// KEY ID
		m_MiddlePanel.add(new JLabel("Key ID"));
		aList = new String[8];
		for (int i = 0; i < aList.length; i++)
			aList[i] = aNumbers[i];
		// This key ID is read both by begineft and by verifymac.
		m_cbKeyID = new JComboBox(aList);
		m_MiddlePanel.add(m_cbKeyID);

		// PromptPanel
		m_PromptPanel = new JPanel(new FlowLayout());
		// Prompt Language Button
		JButton setPromptLangBtn = makeButton("Prompt Lang", "setpromptlang",true, "Set PINPad.PromptLanguage property.");
		m_PromptPanel.add(setPromptLangBtn);
		// Each string is passed unchanged to setPromptLanguage.
		String[] aPromptLanguages = { "en,US", "fr,CA", "en,CA" };
		m_cbPromptLanguage = new JComboBox(aPromptLanguages);
		m_cbPromptLanguage.setBackground(Color.WHITE);
		m_PromptPanel.add(m_cbPromptLanguage);
		// SetPrompt Button
		JButton setPromptBtn = makeButton("Set Prompt", "setprompt", true, "Set PINPad.Prompt property.");
		m_PromptPanel.add(setPromptBtn);
		// ComboBox
		m_cbPrompts = new JComboBox(aPrompts);
		m_cbPrompts.setBackground(Color.WHITE);
		m_PromptPanel.add(m_cbPrompts);

		// SetVar Panel
		m_FSPanel = new JPanel(new FlowLayout());

		// Set Variables Button
		JButton setFSBtn = makeButton("Set Variables", "setvar", true, "Set PAN, exp date and cvv via directIO.");
		m_FSPanel.add(setFSBtn);
		// Variables text
		m_tfFormat = new JTextField("CVV2=1234+EXP_DATE=11/07+PAN=4234567890123456",32);
		m_tfFormat.setEnabled(true);
		m_FSPanel.add(m_tfFormat);

		// put everything in place
		createBoxes();

		// adjust components
		setPanelBorders();
		setSeparatorPreferredSizes();
		m_LeftPanel.setPreferredSize(new Dimension(250, 200));

		// Add to main panel
		add(bxMainBox, BorderLayout.CENTER);
		// The result is ignored; if creation fails m_PINPad stays null and each later action fails
		// into the generic catch of actionPerformed.
		bGetServiceObject();
	}

	private JButton makeButton(String name, String actionCommand,
			boolean bEnabled, String toolTip) {
		// Each button made here is wired to this panel's actionPerformed and uses the shared font.
		JButton btn = new JButton(name);
		btn.setActionCommand(actionCommand);
		btn.setEnabled(bEnabled);
		btn.setToolTipText(toolTip);
		btn.setVerticalTextPosition(AbstractButton.CENTER);
		btn.setHorizontalTextPosition(AbstractButton.LEFT);
		btn.setFont(fButton);
		btn.addActionListener(this);
		return btn;
	}

	private JLabel makeLabel(String name) {
		JLabel lbl = new JLabel(name);
		lbl.setFont(fButton);
		return lbl;
	}

	/**
	 * Replaces the shared aNumbers with "0" to "139" and aList with nCount entries starting at
	 * nOffset; nOffset plus nCount must not exceed 140 or the copy throws
	 * ArrayIndexOutOfBoundsException. Example: nCount 3 and nOffset 1 give "1", "2", "3".
	 */
	private JComboBox makeComboBox(int nCount, int nOffset, String toolTip) {
		// Make an array large enough for a decent amount of values
		aNumbers = new String[140];
		for (int i = 0; i < aNumbers.length; i++) {
			aNumbers[i] = new Integer(i).toString();
		}

		// Create a subset of values to make up the referenced options
		aList = new String[nCount];
		for (int i = 0; i < aList.length; i++) {
			aList[i] = aNumbers[i + nOffset];
		}
		// Create the actual ComboBox
		JComboBox vComboBox = new JComboBox(aList);
		vComboBox.setFont(fButton);
		vComboBox.setToolTipText(toolTip);
		vComboBox.setBackground(Color.white);
		return vComboBox;
	}

	private void createBoxes() {
		Box.createVerticalStrut(10);
		Box.createHorizontalStrut(10);

		// Stack account and encryption panels into separate Boxes
		bxUpper.add(m_UpperPanel);
		bxMiddle.add(m_MiddlePanel);

		// stack the right-hand panels vertically
		bxRight.add(bxUpper);
		bxRight.add(m_PromptPanel);
		bxRight.add(m_FSPanel);
		bxRight.add(bxMiddle);
		bxRight.add(m_RightPanel);

		// Add struts and add a horizontal separator
		bxRight.add(Box.createVerticalStrut(10));
		bxRight.add((srHorizontal = new JSeparator()));
		bxRight.add(Box.createHorizontalStrut(10));

		// push all components into the main Box
		bxMainBox.add(m_LeftPanel);
		bxMainBox.add(Box.createHorizontalStrut(10));
		bxMainBox.add((srVertical = new JSeparator(SwingConstants.VERTICAL)));
		bxMainBox.add(Box.createVerticalStrut(10));
		bxMainBox.add(bxRight);

		// Add a vertical separator to the left box
		bxLeft.add(new JSeparator(SwingConstants.VERTICAL));
	}

	private void setSeparatorPreferredSizes() {
		// Caps each separator's size on its thin axis at its preferred size, so BoxLayout
		// stretches it only along its length instead of thickening it.
		srVertical.setMaximumSize(new Dimension(
				(int) srVertical.getPreferredSize().width, Integer.MAX_VALUE));
		srHorizontal
				.setMaximumSize(new Dimension(Integer.MAX_VALUE,
						(int) srHorizontal.getPreferredSize().height));
	}

	private void setPanelBorders() {
		m_LeftPanel.setBorder(BorderFactory
				.createTitledBorder("Control Buttons"));
		m_RightPanel.setBorder(BorderFactory.createTitledBorder("Loading Keys"));
		m_UpperPanel.setBorder(BorderFactory.createTitledBorder("Account Info"));
		m_MiddlePanel.setBorder(BorderFactory.createTitledBorder("Encryption"));
	}

	/**
	 * Creates the PINPad control once and registers this panel for all four event kinds; a later
	 * call returns true at once. On any exception it logs, leaves the field null and returns
	 * false.
	 */
	private boolean bGetServiceObject() {
		if (m_PINPad != null) {
			return true;
		}
		try {
			m_PINPad = new PINPad();
			m_PINPad.addDataListener(this);
			m_PINPad.addErrorListener(this);
			m_PINPad.addDirectIOListener(this);
			m_PINPad.addStatusUpdateListener(this);
			s_Logger.debug("Initialized jpos.PINPad");
			return true;
		} catch (Exception e) {
			s_Logger.fatal("Could not initialize jpos.PINPad", e);
			m_PINPad = null;
		}
		return false;
	}

	/**
	 * Runs exactly one branch, chosen by the action command string. A JposException is logged with
	 * translated codes and shown in a dialog. Anything else, such as a NumberFormatException from
	 * the amount field or a NullPointerException when no service object exists, reaches the
	 * generic catch. Button states change only after the device call returns, because a throw
	 * skips them.
	 */
	public void actionPerformed(ActionEvent e) {

		try {
			// ----------- PINPad Specific Commands --------------------------------
			if (e.getActionCommand().equals("open")) {
				m_PINPad.open(m_sLogicalName);
				// Only Close is enabled by opening; Claim and Enable were already enabled.
				m_btnOpen.setEnabled(false);
				m_btnClose.setEnabled(true);
				// and log what we did
				if (s_Logger.isDebugEnabled())
					s_Logger.debug("PINPad open");
			} else if (e.getActionCommand().equals("close")) {
				m_PINPad.close();
				// Closing puts every button back to its initial state.
				m_btnClose.setEnabled(false);
				m_btnRelease.setEnabled(false);
				m_btnDisable.setEnabled(false);
				m_btnEnableEvent.setEnabled(true);
				m_btnDisableEvent.setEnabled(false);
				m_btnOpen.setEnabled(true);
				m_btnClaim.setEnabled(true);
				m_btnEnable.setEnabled(true);
				// and log what we did
				s_Logger.debug("PINPad closed");
			} else if (e.getActionCommand().equals("enable")) {
				m_PINPad.setDeviceEnabled(true);
				m_btnEnable.setEnabled(false);
				m_btnDisable.setEnabled(true);

				// and log what we did
				s_Logger.debug("PINPad enabled");
			} else if (e.getActionCommand().equals("disable")) {
				m_PINPad.setDeviceEnabled(false);
				m_btnEnable.setEnabled(true);
				m_btnDisable.setEnabled(false);
				// and log what we did
				s_Logger.debug("PINPad disabled");
			} else if (e.getActionCommand().equals("claim")) {
				// The claim waits up to 100 milliseconds, the JavaPOS claim timeout unit.
				m_PINPad.claim(100);
				m_btnClaim.setEnabled(false);
				m_btnRelease.setEnabled(true);
				// and log what we did
				s_Logger.debug("PINPad claimed");
			} else if (e.getActionCommand().equals("release")) {
				m_PINPad.release();
				m_btnClaim.setEnabled(true);
				m_btnRelease.setEnabled(false);
				// After a release the panel offers Enable again and turns Disable off.
				m_btnEnable.setEnabled(true);
				m_btnDisable.setEnabled(false);
				// and log what we did
				s_Logger.debug("PINPad released");
			} else if (e.getActionCommand().equals("enablevnt")) {
				m_PINPad.setDataEventEnabled(true);
				m_btnDisableEvent.setEnabled(true);
				m_btnEnableEvent.setEnabled(false);
			} else if (e.getActionCommand().equals("disablevnt")) {
				m_PINPad.setDataEventEnabled(false);
				m_btnEnableEvent.setEnabled(true);
				m_btnDisableEvent.setEnabled(false);
			} else if (e.getActionCommand().equals("setprops")) {
				m_PINPad.setAccountNumber(m_tfAccntNum.getText());
				// Long.valueOf("45600") gives 45600; text with non-digits throws
				// NumberFormatException into the generic catch.
				m_PINPad.setAmount(Long.valueOf(m_tfAmount.getText()));
			} else if (e.getActionCommand().equals("setprompt")) {
				m_PINPad.setPrompt(m_cbPrompts.getSelectedIndex() + 1);
			} else if (e.getActionCommand().equals("setpromptlang")) {
				// Runs only when getCapLanguage returns 3; otherwise the click does nothing.
				if (m_PINPad.getCapLanguage() == 3)
					m_PINPad.setPromptLanguage((String) m_cbPromptLanguage
							.getSelectedItem());
			} else if (e.getActionCommand().equals("setfs")) {
				m_PINPad.setFormatSpecifier(m_tfFormat.getText());
			} else if (e.getActionCommand().equals("setvar")) {
				if (!m_PINPad.getDataEventEnabled()) {
					m_PINPad.setDataEventEnabled(true);
				}				
				String sVars = m_tfFormat.getText().trim();			
				// Example: the text "A=1+B=2" is sent as "A=1", a newline, then "B=2".
				m_PINPad.updateAppVars(sVars.replace('+', '\n'));
			} else if (e.getActionCommand().equals("compute")) {
				String sKey = m_tfWorkingKey.getText().trim();
				m_PINPad.computeMAC(sKey, m_saMac);
				m_sTransMAC = m_saMac[0];
				// The MAC is written into the amount field, which setprops, verifyamount and
				// verifymac read next.
				m_tfAmount.setText(m_sTransMAC);
				s_Logger.debug(m_sTransMAC);
			} else if (e.getActionCommand().equals("verifyamount")) {
				// Account and amount are pushed first so that verifyAmount works on the current
				// field values.
				m_PINPad.setAccountNumber(m_tfAccntNum.getText());
				m_PINPad.setAmount(Long.valueOf(m_tfAmount.getText()));
				m_bAmtVerified = m_PINPad.verifyAmount(1);
				s_Logger.debug(m_bAmtVerified ? "___Amount verified"
						: "___Amount not verified");
			} else if (e.getActionCommand().equals("transmac")) {
				m_sTransMAC = m_PINPad.computeMAC(3,45,m_sTransData);
			} else if (e.getActionCommand().equals("verifymac")) {
				// Passes the key index, the amount field text (which compute may have replaced
				// with a MAC) and the working key.
				boolean okmac  =  m_PINPad.verifyMAC(  m_cbKeyID.getSelectedIndex(), m_tfAmount.getText().trim(), m_tfWorkingKey.getText().trim() );
				if(okmac)
				{
					s_Logger.info("MAC verified");	
				}	
				else
				{
					s_Logger.info("MAC not verified");	
				}
			} else if (e.getActionCommand().equals("begineft")) {
				String encType = (String) m_cbEncryType.getSelectedItem();
				m_PINPad.beginEFTTransaction(encType,
						m_cbKeyID.getSelectedIndex());
				// This flag is set from each new transaction's type; once set, it stays set until
				// the data or error event handler clears it.
				m_bEmvPin = encType.endsWith("EMVPIN");
				m_btnEnablePPad.setEnabled(true);
				m_btnEndEFT.setEnabled(true);
			} else if (e.getActionCommand().equals("enablepad")) {
				m_PINPad.enablePINEntry();
			} else if (e.getActionCommand().equals("endeft")) {
				// Ends with 1, the same value the cancel path in dataOccurred uses; its success
				// path uses 0.
				m_PINPad.endEFTTransaction(1);
				m_btnBeginEFT.setEnabled(true);
				m_btnEnablePPad.setEnabled(false);
				m_btnEndEFT.setEnabled(false);
			} else if (e.getActionCommand().equals("downloadkey")) {
				m_PINPad.updateKey(m_cbLoadKeyID.getSelectedIndex(),
						m_tfWorkingKey.getText());
			} else if (e.getActionCommand().equals("diochk")) {
				sendAuxEnable(true);
			} else if (e.getActionCommand().equals("dioprnt")) {
				sendAuxEnable(false);
			} else if (e.getActionCommand().equals("health")) {
				// Fall back to -1 if the selection cannot be read
				int nHealthIndex = 0;
				try {
					nHealthIndex = m_cbHealth.getSelectedIndex();
				} catch (Exception ex) {
					nHealthIndex = -1;
				}
				m_PINPad.checkHealth(nHealthIndex + 1);
				// Shows the text the device holds after the check just run.
				new JutDialog("Health Check", m_PINPad.getCheckHealthText());
			}
		} catch (JposException ex) {
			s_Logger.fatal(ex.getMessage(), ex);
			s_Logger.fatal(ex.getOrigException() == null ? "Original Exception is null."
					: "\nOriginal Exception Message "
							+ ex.getOrigException().getMessage());
			// The numeric codes are translated to readable names before logging.
			s_Logger.fatal("Error Code: " + ErrorTranslations.sTranslateReturnCode(ex.getErrorCode()));
			s_Logger.fatal("Error Code Extended: " + ErrorTranslations.sTranslateExtendedCode(ex.getErrorCodeExtended()));
			new JutDialog("JposException", ex.getMessage());
		} catch (Exception vEx) {
			s_Logger.fatal("Unhandled Exception: " + vEx.getMessage(), vEx);
			new JutDialog("Unhandled Exception", vEx.getMessage());
		}
	}

	/**
	 * Acts on the status: 1 ends the transaction with 0 and shows PIN data or an EMV message, 2
	 * ends it with 1, and 3 and 4 report the amount check. Data events are re-enabled after every
	 * status, because JavaPOS clears DataEventEnabled when it delivers a data event. The dialog
	 * appears even when no message was added.
	 */
	public void dataOccurred(DataEvent de) {
		s_Logger.debug("DataEvent occurred. Status code: " + de.getStatus());
		Vector vMsg = new Vector();
		// The event source must be a PINPad, or the cast throws.
		PINPad ppMAC = (PINPad) de.getSource();
		try {
			switch (de.getStatus()) {
			case 1:
				// The transaction is ended before the encrypted PIN and the additional security
				// information are read.
				ppMAC.endEFTTransaction(0);
				if (!m_bEmvPin) {
					vMsg.addElement("Encrypted PIN: "
							+ ppMAC.getEncryptedPIN());
					vMsg
							.addElement("KSN : "
									+ ppMAC.getAdditionalSecurityInformation());
					s_Logger.debug("DataEvent status: PPAD_SUCCESS");
				} else {
					vMsg.addElement("EMV Offline PIN:");
					vMsg.addElement("Button id : " + String.valueOf(de.getStatus()));
					s_Logger.debug("DataEvent status: EMV PIN: PPAD_SUCCESS");
					// Clearing the flag here makes the next transaction report normally unless
					// EMVPIN is chosen again.
					m_bEmvPin = false;
				}

				// Puts the buttons back so that only Begin EFT is offered for the next
				// transaction.
				m_btnBeginEFT.setEnabled(true);
				m_btnEnablePPad.setEnabled(false);
				m_btnEndEFT.setEnabled(false);
				break;
			case 2:
				vMsg.addElement("User cancelled PIN entry");
				s_Logger.debug("DataEvent status: PPAD_CANCEL");
				ppMAC.endEFTTransaction(1);
				m_btnBeginEFT.setEnabled(true);
				m_btnEnablePPad.setEnabled(false);
				m_btnEndEFT.setEnabled(false);
				break;
			case 3:
				vMsg.addElement("Amount verified.");
				s_Logger.debug("Amount verified");
				break;
			case 4:
				vMsg.addElement("Amount NOT verified.");
				s_Logger.debug("Amount not verified");
				break;
			default:
				s_Logger.warn("DataEvent status: UNKNOWN");
			}
			// If this throws, the message dialog still appears, because it sits outside the try.
			ppMAC.setDataEventEnabled(true);
		} catch (JposException vEx) {
			s_Logger.fatal(
					"JposException at setting DataEventEnabled Property", vEx);
		}
		new JutDialog("Jpos Message", vMsg);
	}

	/**
	 * In EMV mode it shows the raw codes and clears the flag without re-enabling data events.
	 * Otherwise it checks for a timeout and for locus 10, then acts on the error response, and
	 * re-enables data events in a separate try so a failure above cannot skip that step.
	 */
	public void errorOccurred(ErrorEvent ee) {
		s_Logger.warn("ErrorEvent occurred!");
		PINPad ppErr = (PINPad) ee.getSource();
		if (m_bEmvPin) {
			int nOfflineErrCode = ee.getErrorCode();
			int nOfflineErrCodeExt = ee.getErrorCodeExtended();
			Vector vMsg = new Vector();
			vMsg.addElement("Offline PIN ErrorCode: " + nOfflineErrCode);
			vMsg.addElement("Offline PIN ErrorCodeExtended: "
					+ nOfflineErrCodeExt);
			new JutDialog("Jpos Message", vMsg);
			s_Logger.warn("Offline PIN ErrorCode: " + nOfflineErrCode);
			s_Logger.warn("Offline PIN ErrorCodeExtended: "
					+ nOfflineErrCodeExt);
			m_bEmvPin = false;
		} else {
			try {
				if (ee.getErrorCode() == JposConst.JPOS_E_TIMEOUT) {
					s_Logger.debug("e.getErrorResponse()==JposConst.JPOS_E_TIMEOUT");
					new JutDialog("Jpos ErrorEvent", "PIN entry timeout.");
				}
				if (ee.getErrorLocus() == 10) {
					s_Logger.info("JposConst.JPOS_EL_IO : Could not receive message from device");
					new JutDialog("Jpos ErrorEvent",
							"Device not responding!");
				}
				// For a clear response the pending input is cleared; responses other than these
				// two show a dialog with the error code.
				if ( ee.getErrorResponse() == JposConst.JPOS_ER_CLEAR ) {
					ppErr.clearInput();
				} else if (ee.getErrorResponse() == JposConst.JPOS_E_TIMEOUT) {
					s_Logger.debug("e.getErrorResponse()==JposConst.JPOS_E_TIMEOUT");
					new JutDialog("Jpos ErrorEvent", "PIN entry timeout.");
				} else {
					new JutDialog("Jpos ErrorEvent", "ErrorCode: "
							+ ee.getErrorCode());
				}
			} catch (Exception vException) {
				s_Logger.fatal(vException.getMessage(), vException);
			}
			try {
				ppErr.setDataEventEnabled(true);
			} catch (JposException vEx) {
				s_Logger.fatal(vEx.getMessage(), vEx);
				s_Logger.debug("JposException while setting data event to true", vEx);
			}
		}
	}

	/**
	 * Formats nBufLen bytes, starting at index 4, as two-digit lowercase hex, each followed by two
	 * spaces. "00" is prefixed and the last two characters kept: byte 10 gives "00a" then "0a",
	 * and byte -1 masks to 255, giving "00ff" then "ff". The buffer needs at least nBufLen + 4
	 * bytes.
	 */
	private String printBytes(byte[] yBuffer, int nBufLen) {
		StringBuffer vSB = new StringBuffer();
		for (int i = 0; i < nBufLen; i++) {
			String sNext = new String("00"
					+ Integer.toHexString(yBuffer[i + 4] & 0xff));
			vSB.append(sNext.substring(sNext.length() - 2) + "  ");
		}
		return new String(vSB);
	}

	/**
	 * Moves the direct-IO exchange forward using the reply bytes and the marker of the last
	 * command sent.
	 */
	public void directIOOccurred(DirectIOEvent dde) {
		try {
			PINPad ppDIO = (PINPad) dde.getSource();
			byte[] com = (byte[]) dde.getObject();
			// Java bytes are signed, so the length byte is masked to read as 0..255, not as a
			// negative number. The event object must hold at least four bytes, because indexes 1
			// to 3 are read below. Any exception in this method is logged, and data events are
			// re-enabled in the catch.
			int dataLengnth = (int) (com[1] & 0xff);
			byte[] yStr = new byte[m_sTestString.length() + 2];

			// This re-sends the enable command in the current mode and so changes the marker
			// before the branches below read it.
			if (com[2] == 0) {
				sendAuxEnable(m_bIsCheck);
			}
			if (m_bIsCheck) {
				if (com[3] == 0) {
					switch (m_nLastIOMsg) {
					case 2:
						sendRetrieve();
						break;
					case 5:
						Vector vMsg = new Vector();
						vMsg.addElement(new String("Direct IO Output"));
						// Prints dataLengnth bytes, starting at index 4 of the reply.
						vMsg.addElement(printBytes(com, dataLengnth));
						new JutDialog("Sample Vendor 6xx0", vMsg);
						sendDisable();
						break;
					default:
						break;
					}
				} else if (com[3] == -16) {
					sendRetrieve();
				}
			} else {
				if (m_nLastIOMsg == 2) {
					// Frame: byte 0 is 1, bytes 1 to 32 are the test string characters and byte 33
					// is a newline (0x0A). The pre-increment stores character count-1 in slot
					// count, so m_nCharCount ends at 33.
					yStr[0] = 1;
					m_nCharCount = 0;
					while (m_nCharCount < m_sTestString.length()) {
						yStr[++m_nCharCount] = (byte) m_sTestString.charAt(m_nCharCount - 1);
					}
					yStr[++m_nCharCount] = 0x0A;
					try {
						// The marker is set before the call; unlike the send helpers, it is not
						// restored if the call throws, and the error is only printed.
						m_nLastIOMsg = Interface5992Const.AUX_SEND[0];
						ppDIO.directIO(255,
								Interface5992Const.AUX_SEND, yStr);
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				} else if (m_nLastIOMsg == Interface5992Const.AUX_SEND[0]) {
					sendDisable();
					// Overrides the marker that sendDisable has just set.
					m_nLastIOMsg = -1;
				}
			}
			// Data events are re-enabled after each direct-IO event; the catch does the same
			// through m_PINPad.
			ppDIO.setDataEventEnabled(true);
		} catch (Exception ex) {
			s_Logger.fatal(ex.getMessage(), ex);
			try {
				m_PINPad.setDataEventEnabled(true);
			} catch (JposException vEx) {
				s_Logger.fatal(vEx.getMessage(), vEx);
			}
		}
	}

	private void sendRetrieve() {
		// Sends AUX_RECEIVE with the one-byte payload 1.
		byte[] yVal = new byte[1];
		yVal[0] = 1;
		// The last-message marker is set before the directIO call, so it is already in place if
		// the reply event arrives while the call runs. A failed call is logged, and the previous
		// marker is put back.
		int nPrevMsg = m_nLastIOMsg;
		m_nLastIOMsg = Interface5992Const.AUX_RECEIVE[0];
		try {
			m_PINPad.directIO(255,
					Interface5992Const.AUX_RECEIVE, yVal);
		} catch (Exception e) {
			m_nLastIOMsg = nPrevMsg;
			s_Logger.fatal(e.getMessage(), e);
		}
	}

	private void sendDisable() {
		byte[] yVal = new byte[1];
		yVal[0] = 1;
		// Same marker-before-call and restore-on-failure pattern as sendRetrieve, here for
		// AUX_DISABLE.
		int nPrevMsg = m_nLastIOMsg;
		m_nLastIOMsg = Interface5992Const.AUX_DISABLE[0];
		try {
			m_PINPad.directIO(255,
					Interface5992Const.AUX_DISABLE, yVal);
		} catch (Exception e) {
			m_nLastIOMsg = nPrevMsg;
			s_Logger.fatal(e.getMessage(), e);
		}
	}

	private void sendAuxEnable(boolean bIsCheck) {
		byte[] yVal = new byte[5];
		// The mode is recorded before the payload is built, so it stays set even if directIO
		// fails.
		m_bIsCheck = bIsCheck;
		yVal[0] = 1;
		// Bytes 0, 1 and 4 are the same in both modes; check mode sets bytes 2 and 3 to 0 and 8,
		// the other mode to 1 and 7.
		yVal[1] = m_bIsCheck ? (byte) 4
				: (byte) 4;
		yVal[2] = m_bIsCheck ? (byte) 0
				: (byte) 1;
		yVal[3] = m_bIsCheck ? (byte) 8
				: (byte) 7;
		yVal[4] = 1;
		int nPrevMsg = m_nLastIOMsg;
		m_nLastIOMsg = Interface5992Const.AUX_ENABLE[0];
		try {
			m_PINPad.directIO(255,
					Interface5992Const.AUX_ENABLE, yVal);
		} catch (Exception e) {
			m_nLastIOMsg = nPrevMsg;
			s_Logger.fatal(e.getMessage(), e);
		}
	}

	/**
	 * Each status reaches the default branch: a modal yes/no dialog asks whether to close the
	 * device. On yes it closes and resets the buttons as the close action does, but leaves the
	 * event buttons unchanged.
	 */
	public void statusUpdateOccurred(StatusUpdateEvent sue) {
		s_Logger.warn("Status update event occurred!");
		String sMsg = "";
		switch (sue.getStatus()) {
		default:
			try {
				// The logo is looked up relative to the JposUserTestApp class, which is resolved
				// once and cached in the same way as the logger's class.
				URL vImageURL = (PINPadControlPanel.jposUserTestAppClass == null ? (PINPadControlPanel.jposUserTestAppClass = loadClass("com.alnolix.jpos.app.JposUserTestApp")) : PINPadControlPanel.jposUserTestAppClass).getResource("images/logo.gif");
				if (JOptionPane.showConfirmDialog(null, "Close PINPad device?",
						sMsg, JOptionPane.YES_NO_OPTION,
						JOptionPane.PLAIN_MESSAGE, new ImageIcon(vImageURL)) == JOptionPane.YES_OPTION) {
					m_PINPad.close();
					s_Logger.debug("PinPad closed");
					m_btnClose.setEnabled(false);
					m_btnRelease.setEnabled(false);
					m_btnDisable.setEnabled(false);
					m_btnOpen.setEnabled(true);
					m_btnClaim.setEnabled(true);
					m_btnEnable.setEnabled(true);
				}
			} catch (JposException ex) {
				s_Logger.fatal("Caught JposException", ex);
			} catch (Exception ex) {
				s_Logger.fatal("Unhandled Exception", ex);
			} 
		}
	}

	//---------Compiler help methods------------------------
	static Class loadClass(String param) {
		// Loads the class by name; a ClassNotFoundException is rethrown as NoClassDefFoundError
		// with the original exception as its cause.
		try {
			return Class.forName(param);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

	/**
	 * Lazily filled caches, set the first time the logger initializer and statusUpdateOccurred
	 * need them.
	 */
	static Class pinPadControlPanelClass;
	static Class jposUserTestAppClass;
	

}	//END PINPadControlPanel.java
