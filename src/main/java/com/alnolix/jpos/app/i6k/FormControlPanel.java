package com.alnolix.jpos.app.i6k;

import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.FormResultDialog;
import com.alnolix.jpos.app.IcgSrcDlg;
import com.alnolix.jpos.app.JposUserTestApp;
import com.alnolix.jpos.app.JutDialog;
import com.alnolix.jpos.app.JutaConst;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.Form;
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
 * The Form Control Panel is a GUI component, which provides test buttons for
 * each method, constant and feature for the Form objects/devices. The
 * FormControlPanel manages the event handling and the handling of any error
 * codes and exceptions thrown.
 */
public final class FormControlPanel extends JPanel implements ActionListener,
		ItemListener, JutaConst, DataListener, ErrorListener,
		StatusUpdateListener, DirectIOListener, ListSelectionListener {

	private Form m_Form = null;

	private GridBagLayout gridbag;

	private GridBagConstraints rowConstraints, spanConstraints, halfConstraints,
			tallConstraints, defaultConstraints;

	private JButton m_btnOpen, // Open the Form device
			m_btnClose, // Close the Form device
			m_btnEnable, // Enable the Form device
			m_btnDisable, // Disable the Form device
			m_btnClaim, // Claim the Form device
			m_btnRelease, // Release the Form device
			m_btnPROn, // Turn on power notification
			m_btnPROff; // Turn off power notification

	// Text display variables

	private JTextField m_tfPrompt, // Prompt buttons
			m_tfFormat; // Prompt format specifiers

	private JComboBox m_cbFont, // text font combobox
						m_cbStyle; // text font style combobox

	private JTextField m_tfRow, // Define location
			m_tfCol; // Define location

	private JTextArea m_taText; // displayText() text area

	private JTextField m_tfTextAt; // displayTextAt() textfield

	private JComboBox m_cbFontAt; // displayTextAt() Font combobox

	private JComboBox m_cbLang; // Set the languagee combobox

	private JList m_FormList; // Form list

	private DefaultListModel m_DefaultListModel; // Used to add and remove

	private JButton m_btnRemove; // Remove ICG form button

	private JTextField m_tfFormName;
	
	private JButton m_btnEft; // Eft button

	// Used for switching between the "Text Display Panel" and the
	// "Prompt / Format Panel."
	// The switch is done in the form of a combo box
	private JPanel m_CardsPanel;

	/**
	 * Property naming the directory that holds the form files. Form file names are appended
	 * straight to this value, so it must end with a path separator.
	 */
	private static final String FORM_PATH = "ConfigPath"; // Jpos entry
															// property name

	private String m_sProductName = "";

	/**
	 * Used when the constructor gets null. The logical name also picks the model number for the
	 * source dialog and decides whether the keyboard button does anything.
	 */
	private String m_sLogicalName = "Form_6780"; // Logical device name

	private JposEntry m_JposEntry; // the Jpos property file handle

	private static Logger s_Logger = Logger
			.getLogger(FormControlPanel.class);

	// //////////////////////////////////////////////////////////////////////////
	// mouseListener for FormList
	// This listener catches when the user double clicks on a form to edit it
	// //////////////////////////////////////////////////////////////////////////
	MouseListener mouseListener = new MouseAdapter() {

		// A double click opens the selected form's source file in an editor dialog. Single clicks
		// only change the selection.
		public void mouseClicked(MouseEvent mouseClick) {
			if (mouseClick.getClickCount() == 2) {
				// The ConfigPath value is the prefix, and the form's own property value (its file
				// name) is appended to it.
				StringBuffer sbSourceFileToEdit = new StringBuffer(
						(String) m_JposEntry.getPropertyValue(FORM_PATH));
				int nIndex = m_FormList.getSelectedIndex();
				if (nIndex == -1) {
					return;
				}
				String sSelectedFormName = (String) m_DefaultListModel
						.getElementAt(nIndex);

				// README has no file property of its own, so its file name is built as
				// "README.txt" under the same directory.
				if (sSelectedFormName.equals("README")) {
					sbSourceFileToEdit.append(sSelectedFormName);
					sbSourceFileToEdit.append(".txt");
				} else {
					sbSourceFileToEdit
							.append((String) m_JposEntry
									.getPropertyValue(sSelectedFormName));
				}

				// If the file is missing, the user gets a dialog and no editor opens.
				File tstFile = new File(sbSourceFileToEdit.toString());
				if (tstFile.exists()) {
					// nPidModel stays 0 for any logical name not listed below, and then no dialog
					// opens.
					int nPidModel = 0;

					if (m_sLogicalName.equals("Form_6550")) {
						nPidModel = 6550;
					} else if (m_sLogicalName.equals("Form_6770")) {
						nPidModel = 6770;
					} else if (m_sLogicalName.equals("Form_6780")) {
						nPidModel = 6780;
					} else if (m_sLogicalName.equals("Form_6580")) {
						nPidModel = 6580;
					} else if (m_sLogicalName.equals("Form_6510")) {
						nPidModel = 6510;
					} else if (m_sLogicalName.equals("Form_3070")) {
						nPidModel = 3070;
					}

					if (nPidModel > 0) {
						try {
							IcgSrcDlg dlg = new IcgSrcDlg(sbSourceFileToEdit
									.toString(), nPidModel);
							dlg.show();
						} catch (Exception e) {
							// Exceptions from the editor dialog are reported here so they do not
							// escape the mouse handler.
							new JutDialog("Exception:", e.getMessage());
						}
					}
				} else {
					// File does not exist
					new JutDialog("FileNotFound",
							"File does not exist!");
				}
			}
		}
	};

	// These string arrays are used to define the possible Font options used
	// in the combo boxes

	public static final String sInsertString = "Insert";

	public static final String sDeleteString = "Remove";

	// Font options for the displayTextAt combo box
	public static final String[] saFont_ = { "Default", "Bold", "Small",
			"Large", "X-large" };

	// Font options for Set Font method/Gui button
	public static final String[] saFont = { "DEFAULT", "DEF_BOLD", "SMALL",
			"ROMAN16", "SANS20", "SANS29" };

	// Style options for Set Style method/GUI control button
	public static final String[] saStyle = { "NORMAL", "UNDERLINE", "REVERSE" };

	public static final String[] saLanguage = { "EN_US", "FR_CA", "EN_CA" };

	/**
	 * Constructor for the Form panel. This constructor sets the class-level
	 * logical device name as well as retrieving the Jpos properties of that
	 * device. Set up the GridBagLayout for the panels.
	 * 
	 * @param sLogicalName
	 *            represents the logical name of the device
	 */
	public FormControlPanel(String sLogicalName) {
		// A null name keeps the default "Form_6780".
		if (sLogicalName != null) {
			m_sLogicalName = sLogicalName;
		}

		// jpos implementation specific code
		m_JposEntry = JposServiceLoader.getManager().getEntryRegistry()
				.getJposEntry(m_sLogicalName);
		// The registry must hold an entry for m_sLogicalName, because its properties are read
		// directly and also drive the form list.
		m_sProductName = (String) m_JposEntry.getPropertyValue("productName");
		s_Logger.debug(m_sProductName);

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(sLogicalName == null ? "Logical device is NULL"
					: sLogicalName);
		}

		// This must run before makeBoxes, because the panels lay themselves out with gridbag and
		// the shared constraints created here.
		setGrids();

		add(makeBoxes());

		// The service object is created after the panels are built. Its listeners refer to buttons
		// and lists that must already exist.
		bGetServiceObject();

	}

	/**
	 * Box up the panels
	 * 
	 * @return Box container holding the left and right boxes
	 */
	private Box makeBoxes() {
		Box topBox, leftBox, rightBox;

		topBox = new Box(BoxLayout.X_AXIS);
		leftBox = new Box(BoxLayout.Y_AXIS);
		// The control panel has to be built before any handler touches the open, close, claim and
		// enable buttons.
		leftBox.add(createCtrlPanel());
		leftBox.add(createFormListPanel());
		leftBox.add(createFormFunctionPanel());
		topBox.add(leftBox);

		rightBox = new Box(BoxLayout.Y_AXIS);
		rightBox.add(createFontPanel());
		rightBox.add(createComboPanel());
		rightBox.add(createCbPnl());
		topBox.add(rightBox);
		return topBox;
	}

	/**
	 * The combo panel gives us a convenient way of selecting the panel to view
	 * from a combo box.
	 * 
	 * @return JPanel.
	 */
	private JPanel createComboPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel("Select a Panel:");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		panel.add(label);
		// These strings are also the card names used in createCbPnl. itemStateChanged shows the
		// card named by the selected item, so both lists must match exactly.
		String comboBoxItems[] = { "Text Display Panel",
				"Prompt / Format Panel." };
		JComboBox cb = new JComboBox(comboBoxItems);
		cb.setBackground(Color.white);
		cb.setEditable(false);
		cb.addItemListener(this);
		panel.add(cb);
		return panel;
	}

	/**
	 * Builds the card panel that switches between the text and the prompt/format views. Card names
	 * must equal the combo box items in createComboPanel.
	 */
	public Box createCbPnl() {
		m_CardsPanel = new JPanel(); // combo Panel
		m_CardsPanel.setLayout(new CardLayout());

		// Only two entries
		m_CardsPanel.add(createTextPanel(), "Text Display Panel");
		m_CardsPanel.add(createIckPanel(), "Prompt / Format Panel.");

		Box textCombo = new Box(1); // vertical orientation
		textCombo.add(m_CardsPanel);
		return textCombo;
	}

	/**
	 * Create the Control panel. This panel houses the open, close, enable,
	 * disable, claim and release buttons.
	 * 
	 * @return JPanel
	 */
	private JPanel createCtrlPanel() {
		JPanel tPanel = new JPanel();
		JPanel p = new JPanel(new GridLayout(2, 3, 5, 5));
		p
				.setBorder(BorderFactory
						.createTitledBorder("Control Buttons Panel"));

		// Open Button
		m_btnOpen = new JButton("OPEN");
		m_btnOpen.setActionCommand("open");
		m_btnOpen.addActionListener(this);
		p.add(m_btnOpen);

		// Claim Button
		m_btnClaim = new JButton("CLAIM");
		m_btnClaim.setActionCommand("claim");
		m_btnClaim.addActionListener(this);
		p.add(m_btnClaim);

		// Enable Button
		m_btnEnable = new JButton("ENABLE");
		m_btnEnable.setActionCommand("enable");
		m_btnEnable.addActionListener(this);
		p.add(m_btnEnable);

		// Close Button
		m_btnClose = new JButton("CLOSE");
		m_btnClose.setActionCommand("close");
		m_btnClose.setEnabled(false);
		m_btnClose.addActionListener(this);
		p.add(m_btnClose);

		// Release Button
		m_btnRelease = new JButton("RELEASE");
		m_btnRelease.setActionCommand("release");
		m_btnRelease.setEnabled(false);
		m_btnRelease.addActionListener(this);
		p.add(m_btnRelease);

		// Disable Button
		m_btnDisable = new JButton("DISABLE");
		m_btnDisable.setActionCommand("disable");
		m_btnDisable.setEnabled(false);
		m_btnDisable.addActionListener(this);
		p.add(m_btnDisable);

		return p;
	} // end of createCtrlPanel

	/**
	 * Create the form list panel with the insert, remove and health buttons.
	 * This method also calls the <code>prepareFormList()</code> method.
	 * 
	 * @return JPanel
	 */
	private JPanel createFormListPanel() {
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints cntr = new GridBagConstraints();

		JPanel iPanel = new JPanel();
		iPanel.setLayout(gbLayout);

		iPanel.setBorder(BorderFactory.createTitledBorder("Form List Panel")); // Title

		try {
			// This creates m_FormList and m_DefaultListModel, which the scroll pane below and
			// every list handler depend on.
			this.prepareFormList();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The Form List
		JScrollPane listScrollPane = new JScrollPane(m_FormList,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		gbLayout.setConstraints(listScrollPane, this.rowConstraints);
		iPanel.add(listScrollPane);

		// The Insert Button
		int cst = GridBagConstraints.BOTH;
		cntr.fill = cst;

		// Add the insert functionality
		JButton insertButton = new JButton("Insert");
		// One listener serves both the Insert button and Enter in the name field, and it also
		// tracks the field's document so the button follows its contents.
		AddFormListener addAction = new AddFormListener(insertButton);
		insertButton.addActionListener(addAction);
		// Stays disabled until the name field holds text, as driven by AddFormListener.
		insertButton.setEnabled(false);

		// Set the insert button in the layout
		gbLayout.setConstraints(insertButton, cntr);
		iPanel.add(insertButton);

		// text field
		m_tfFormName = new JTextField(12);
		m_tfFormName.addActionListener(addAction);
		m_tfFormName.getDocument().addDocumentListener(addAction);

		// set the name field in the layout
		gbLayout.setConstraints(m_tfFormName, cntr);
		iPanel.add(m_tfFormName);

		// Remove Button
		m_btnRemove = new JButton("Remove");
		// Its enabled state follows the list selection through valueChanged. RemoveFormListener
		// relies on a selection being present.
		m_btnRemove.addActionListener(new RemoveFormListener());

		// Set the insert button in the layout
		gbLayout.setConstraints(insertButton, cntr);
		iPanel.add(m_btnRemove);

		// Update List Button
		JButton UpdateListBtn = new JButton("Update List");
		UpdateListBtn.addActionListener(FormControlPanel.this);
		UpdateListBtn.setActionCommand("update");
		gbLayout.setConstraints(UpdateListBtn, cntr);

		// Health Button
		JButton healthBtn = new JButton("Health");
		healthBtn.addActionListener(FormControlPanel.this);
		healthBtn.setActionCommand("health");
		gbLayout.setConstraints(healthBtn, cntr);
		iPanel.add(healthBtn);
		return iPanel;
	} // End of CreateFormListPanel

	/**
	 * Form function panel
	 * 
	 * @return JPanel
	 */
	private JPanel createFormFunctionPanel() {
		JPanel p = new JPanel(new GridLayout(4, 3, 5, 5));
		p.setBorder(BorderFactory.createTitledBorder("Form Functions Panel"));

		// Display Button
		JButton dispButton = new JButton("Display");
		dispButton.setActionCommand("display");
		dispButton.addActionListener(this);
		p.add(dispButton);

		// Display Fast
		JButton dispFast = new JButton("Display Fast");
		dispFast.addActionListener(this);
		dispFast.setActionCommand("fast");
		p.add(dispFast);

		// Display Stored
		JButton dispStored = new JButton("Display Stored");
		dispStored.setActionCommand("dispstored");
		dispStored.addActionListener(this);
		p.add(dispStored);

		// Store Button
		JButton stoButton = new JButton("Store");
		stoButton.setActionCommand("store");
		stoButton.addActionListener(this);
		p.add(stoButton);

		// StoreAll Button
		JButton stoAll = new JButton("Store All");
		stoAll.addActionListener(this);
		stoAll.setActionCommand("storeall");
		p.add(stoAll);

		// DeleteAllForms Button
		JButton dellAll = new JButton("DelAllForms");
		dellAll.addActionListener(this);
		dellAll.setActionCommand("delallforms");
		dellAll.setEnabled(true);
		p.add(dellAll);

		// Loop
		JButton loop = new JButton("LoopImages");
		loop.addActionListener(this);
		loop.setActionCommand("loop");
		gridbag.setConstraints(loop, this.rowConstraints);
		p.add(loop);

		// End Form Button
		JButton endform = new JButton("End Form");
		endform.setActionCommand("endform");
		endform.addActionListener(this);
		p.add(endform);

		// PR On Button
		m_btnPROn = new JButton("PR On");
		m_btnPROn.setActionCommand("pron");
		m_btnPROn.addActionListener(this);
		p.add(m_btnPROn);

		// PR Off Button
		m_btnPROff = new JButton("PR Off");
		m_btnPROff.setActionCommand("proff");
		m_btnPROff.addActionListener(this);
		m_btnPROff.setEnabled(false);
		p.add(m_btnPROff);

		// Validate button
		JButton validate = new JButton("Validate");
		validate.addActionListener(this);
		validate.setActionCommand("validate");
		gridbag.setConstraints(validate, this.rowConstraints);
		p.add(validate);

		// Retrieve Button
		JButton ret = new JButton("Retrieve");
		ret.addActionListener(this);
		ret.setActionCommand("retrieve");
		gridbag.setConstraints(ret, this.rowConstraints);
		p.add(ret);

		// Update Variables
		JButton updVar = new JButton("UpdateVar");
		updVar.setActionCommand("updatevar");
		updVar.addActionListener(this);
		p.add(updVar);

		// Test
		JButton loopImgs2 = new JButton("chkVersion");
		loopImgs2.setActionCommand("test");
		loopImgs2.addActionListener(this);
		p.add(loopImgs2);

		// Loop Images 2
		JButton loop2 = new JButton("LoopImgs2");
		loop2.addActionListener(this);
		loop2.setActionCommand("loop2");
		gridbag.setConstraints(loop2, this.rowConstraints);
		p.add(loop2);

		// Clear Screen
		JButton clearScreen = new JButton("Clear Screen");
		clearScreen.setActionCommand("clrscrn");
		clearScreen.addActionListener(this);
		p.add(clearScreen);

		return p;
	}

	/**
	 * Create the Prompt / Format panel with the language, prompt, format,
	 * keypad and keyboard controls.
	 * 
	 * @return JPanel container
	 */
	private JPanel createIckPanel() {

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cnst = new GridBagConstraints();

		JPanel eps = new JPanel();
		eps.setLayout(gb);
		setFont(new Font("Helvetica", Font.PLAIN, 14));
		setLayout(gb);

		// add Language Button to GridBag
		JButton setLang = new JButton("Set Language");
		setLang.setActionCommand("setlang");
		setLang.addActionListener(this);
		gb.setConstraints(setLang, cnst);
		eps.add(setLang);

		// GridBagLayout.setConstraints stores a copy, so changing cnst afterwards only affects
		// components added later. REMAINDER ends the current row.
		cnst.gridwidth = GridBagConstraints.REMAINDER;
		m_cbLang = new JComboBox(saLanguage);
		m_cbLang.setSelectedIndex(0);
		m_cbLang.setBackground(Color.white);
		gb.setConstraints(m_cbLang, cnst);
		eps.add(m_cbLang);

		// add Prompt Button to GridBag
		JButton setPrompt = new JButton("Set Prompt");
		setPrompt.setActionCommand("setprompt");
		setPrompt.addActionListener(this);
		gb.setConstraints(setPrompt, cnst);
		eps.add(setPrompt);

		cnst.gridwidth = GridBagConstraints.REMAINDER;
		m_tfPrompt = new JTextField("Enter your Phone #", 14);
		m_tfPrompt.setEnabled(true);
		gb.setConstraints(m_tfPrompt, cnst);
		eps.add(m_tfPrompt);

		// Reset to one cell so the next button starts a new row beside its field.
		cnst.gridwidth = 1;

		JButton setFormat = new JButton("Set Format");
		setFormat.setEnabled(true);
		setFormat.setActionCommand("setfs");
		setFormat.addActionListener(this);
		gb.setConstraints(setFormat, cnst);
		eps.add(setFormat);

		cnst.gridwidth = GridBagConstraints.REMAINDER;
		m_tfFormat = new JTextField("%m10%M10%h(%o %s  %h)%o   %h-%o    ", 14);
		m_tfFormat.setEnabled(true);
		gb.setConstraints(m_tfFormat, cnst);
		eps.add(m_tfFormat);

		// Keypad button
		cnst.gridwidth = 1;
		JButton keyPadBtn = new JButton("Keypad");
		keyPadBtn.setEnabled(true);
		keyPadBtn.setActionCommand("keypad");
		keyPadBtn.addActionListener(this);
		gb.setConstraints(keyPadBtn, cnst);
		eps.add(keyPadBtn);

		JButton kybrdBtn = new JButton("Keyboard");
		kybrdBtn.setEnabled(true);
		kybrdBtn.setActionCommand("keyboard");
		kybrdBtn.addActionListener(this);
		gb.setConstraints(kybrdBtn, cnst);
		eps.add(kybrdBtn);

		return eps;
	} // end createIckPanel

	/**
	 * Create the Set Font and Set Style buttons
	 * 
	 * @return JPanel fp
	 */
	private JPanel createFontPanel() {

		JPanel fp = new JPanel();
		fp.setLayout(gridbag);

		fp.setBorder(BorderFactory.createTitledBorder("Font Panel"));

		// Set Font button
		JButton setFont = new JButton("Set Font");
		setFont.setActionCommand("setfont");
		setFont.addActionListener(this);
		gridbag.setConstraints(setFont, this.rowConstraints);
		fp.add(setFont);

		// Choose Font label
		JLabel cf = new JLabel("Select Font");
		cf.setFont(new Font("Helvetica", Font.PLAIN, 12));
		fp.add(cf);

		// Choose Style label
		JLabel bs = new JLabel("Select Style");
		bs.setFont(new Font("Helvetica", Font.PLAIN, 12));
		gridbag.setConstraints(bs, this.rowConstraints);
		fp.add(bs);

		// Font combo box
		m_cbFont = new JComboBox(saFont);
		m_cbFont.setBackground(Color.white);
		fp.add(m_cbFont);

		// Style combo box
		m_cbStyle = new JComboBox(saStyle);
		m_cbStyle.setBackground(Color.white);
		fp.add(m_cbStyle);

		return fp;
	} // end createFontPanel

	/**
	 * Create the test text panel
	 * 
	 * @return panel
	 */
	private JPanel createTextPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(gridbag);

		panel
				.setBorder(BorderFactory
						.createTitledBorder("Text display Panel"));

		JLabel label = new JLabel("Display Text");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		gridbag.setConstraints(label, this.rowConstraints);
		panel.add(label);

		String text1 = "Examplecorp's offer for major, \n"
				+ "retail chains is tailored to their needs.\n"
				+ "           -Multilane Retail.\n\n"
				+ "A high-end, screen-based\n"
				+ "electronic signature capture\n" + "payment terminal.\n"
				+ "            _ i6780.";

		tallConstraints.gridwidth = GridBagConstraints.REMAINDER;

		m_taText = new JTextArea(text1, 6, 19);
		gridbag.setConstraints(m_taText, this.rowConstraints);
		panel.add(m_taText);

		JButton displayText = new JButton("displayText");
		displayText.setActionCommand("text");
		displayText.addActionListener(this);
		panel.add(displayText);

		JButton clearText = new JButton("clearText");
		clearText.setActionCommand("clrtext");
		clearText.addActionListener(this);
		gridbag.setConstraints(clearText, this.rowConstraints);
		panel.add(clearText);

		label = new JLabel("Display Text At");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		gridbag.setConstraints(label, this.rowConstraints);
		panel.add(label);

		tallConstraints.gridwidth = GridBagConstraints.REMAINDER;
		m_tfTextAt = new JTextField("That's all she wrote!", 22);
		gridbag.setConstraints(m_tfTextAt, this.rowConstraints);
		panel.add(m_tfTextAt);

		JButton displayTextAt = new JButton("displayTextAt");
		displayTextAt.setActionCommand("textat");
		displayTextAt.addActionListener(this);
		gridbag.setConstraints(displayTextAt, this.halfConstraints);
		panel.add(displayTextAt);

		label = new JLabel(" Row");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		panel.add(label);

		m_tfRow = new JTextField("8", 2);
		panel.add(m_tfRow);

		label = new JLabel("Col ");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		panel.add(label);

		m_tfCol = new JTextField("0", 2);
		gridbag.setConstraints(m_tfCol, this.rowConstraints);
		panel.add(m_tfCol);

		label = new JLabel("Font");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		panel.add(label);

		/* Font options */
		m_cbFontAt = new JComboBox(saFont_);
		m_cbFontAt.setSelectedIndex(0);
		m_cbFontAt.setBackground(Color.white);
		panel.add(m_cbFontAt);

		return panel;

	} // end createTextPanel

	/**
	 * Create the Form service object if it does not exist yet.
	 * 
	 * @return boolean represents whether or not the service object was set
	 *         properly
	 */
	public boolean bGetServiceObject() {

		// Repeated calls reuse the existing object. Listeners are registered only once, when the
		// object is created.
		if (m_Form != null) {
			return true;
		} else {
			try {
				// Create Jpos Form Service object
				m_Form = new Form();

				// Add ourselves as EventListener
				// to handle UserInput asynchronous
				m_Form.addDataListener(this);
				m_Form.addErrorListener(this);
				m_Form.addDirectIOListener(this);
				m_Form.addStatusUpdateListener(this);
				s_Logger.debug("Initialized jpos.Form");

				return true;
			} catch (Throwable es) {
				s_Logger.fatal("Could not initialize jpos.Form", es);
				m_Form = null;
				return false;
			}
		}
	}

	/**
	 * Handle all ActionEvents generated by the panel. This method handles the
	 * events associated with opening, closing, enabling, disabling, claiming
	 * and releasing Form devices, as well as displaying, retrieving and
	 * storing forms. Errors are logged and shown in a dialog.
	 * 
	 * @param e
	 *            Action performed associated with the buttons that are in the
	 *            FormControlPanel
	 * @see Form#open
	 * @see Form#close
	 * @see Form#setDataEventEnabled
	 * @see Form#setDeviceEnabled
	 * @see Form#displayText
	 * @see Form#clearScreen
	 * @see Form#claim
	 * @see Form#clearText
	 * @see Form#displayKeyboard
	 * @see Form#deleteStoredForms()
	 * @see Form#updateAppVars(String)
	 * @see Form#setLanguage(int)
	 * @see Form#setPrompt(String)
	 */
	public void actionPerformed(ActionEvent e) {

		try {
			// open device
			if (e.getActionCommand().equals("open")) {

				// Opening only from the closed state avoids a second open. The buttons are toggled
				// either way.
				if (m_Form.getState() == JposConst.JPOS_S_CLOSED) {
					m_Form.open(m_sLogicalName);
				}

				m_btnOpen.setEnabled(false);
				m_btnClose.setEnabled(true);
			} // close device
			else if (e.getActionCommand().equals("close")) {

				if (m_Form.getState() != JposConst.JPOS_S_CLOSED) {
					m_Form.close();
				}

				s_Logger.debug("Form closed");
				m_btnClose.setEnabled(false);
				m_btnRelease.setEnabled(false);
				m_btnDisable.setEnabled(false);
				m_btnOpen.setEnabled(true);
				m_btnClaim.setEnabled(true);
				m_btnEnable.setEnabled(true);
			} // enable the device
			else if (e.getActionCommand().equals("enable")) {

				if (!m_Form.getDeviceEnabled()) {
					m_Form.setDeviceEnabled(true);
				}
				s_Logger.debug("Form enabled");

				if (!m_Form.getDataEventEnabled()) {
					m_Form.setDataEventEnabled(true);
				}

				m_btnEnable.setEnabled(false);
				m_btnDisable.setEnabled(true);
			} // disable the device
			else if (e.getActionCommand().equals("disable")) {

				if (m_Form.getDeviceEnabled()) {
					m_Form.setDeviceEnabled(false);
				}

				s_Logger.debug("Form disabled");
				m_btnEnable.setEnabled(true);
				m_btnDisable.setEnabled(false);
			} // Claim the device
			else if (e.getActionCommand().equals("claim")) {
				if (!m_Form.getClaimed()) {
					// Claim waits at most 100 ms for exclusive access.
					m_Form.claim(100);
				}
				s_Logger.debug("Form claimed");
				m_btnClaim.setEnabled(false);
				m_btnRelease.setEnabled(true);

				// Display Terminal Info
				s_Logger.debug("Terminal Info: ");
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug(m_Form.getTerminalInfo());
				}
			} // Release the device
			else if (e.getActionCommand().equals("release")) {
				// Release is called even when not claimed, so any JposException from it goes to
				// the catch below.
				m_Form.release();
				s_Logger.debug("Form released");
				m_btnClaim.setEnabled(true);
				m_btnRelease.setEnabled(false);
				m_btnEnable.setEnabled(true);
				m_btnDisable.setEnabled(false);
			} // Display button: Display Selected Form on Connected Form
			// Device
			else if (e.getActionCommand().equals("display")) {
				// Get selected form
				int nIndex = m_FormList.getSelectedIndex();
				// With no selection the index is -1 and getElementAt throws. The generic Exception
				// handler below reports this.
				String sSelected = (String) m_DefaultListModel
						.getElementAt(nIndex);
				s_Logger.debug(sSelected);

				// Display form
				s_Logger.debug(sSelected);
				m_Form.startForm(sSelected, true);
			} // Fast Button: Selected stored Form on the Connected Form Device
			else if (e.getActionCommand().equals("fast")) {
				// "Display Fast" stores only the .ICG with false, then starts the form. Per the
				// messages below, its images must already be on the device.
				int nIndex = m_FormList.getSelectedIndex();
				String sSelected = (String) m_DefaultListModel
						.getElementAt(nIndex);

				if (s_Logger.isDebugEnabled()) {
					s_Logger
							.debug("Step 1: Store .ICG file only "
									+ "- do not store images.  Images must have been "
									+ "stored previouly");
					s_Logger
							.debug("Step 2: Display stored .ICG file. "
									+ "Images must have been stored previouly");
					s_Logger.debug(sSelected);
				}

				// Store form to device (as preliminary setup to test
				// fast display)
				m_Form.storeForm(sSelected, false);

				// Display form
				m_Form.startForm(sSelected, true);
			} // Display Stored Button: Display the selected Form
			// Device
			else if (e.getActionCommand().equals("dispstored")) {
				int nIndex = m_FormList.getSelectedIndex();
				String sSelected = (String) m_DefaultListModel
						.getElementAt(nIndex);

				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("Displaying stored form");
					s_Logger.debug(sSelected);
				}
				// Display Selected Form
				m_Form.startForm(sSelected, true);
			} // Store Button: Store the selected .ICG to the connected
			// Form Device
			else if (e.getActionCommand().equals("store")) {
				// Store form to device ...
				m_Form.storeForm((String) m_FormList.getSelectedValue(), true);
			} // Loop Button: looping image parameters (not sent)
			else if (e.getActionCommand().equals("loop")) {

				byte abIntros[] = new byte[5];
				abIntros[0] = 1;
				abIntros[1] = 3;
				abIntros[2] = 25;
				abIntros[3] = 0;
				abIntros[4] = 0;
			} else if (e.getActionCommand().equals("loop2")) {

				byte abIntros[] = new byte[5];
				abIntros[0] = 4;
				abIntros[1] = 5;
				abIntros[2] = 15;
				abIntros[3] = 75;
				abIntros[4] = 0;
			} // Retrieve Button: Retrieve the selected form
			else if (e.getActionCommand().equals("retrieve")) {
				// Retrieve form selected ...

				String sSelected = (String) m_FormList.getSelectedValue();
				s_Logger.debug("Retrieve " + sSelected);

				// Check if form exists on connected Form device
				boolean bFormExists = m_Form.formExists(sSelected, false);

				s_Logger.debug(bFormExists ? "Form exists"
						: "Form does not exist");

				// retrieveFile is only called when formExists(name, false) reports the form
				// present.
				if (bFormExists) {
					// Get form
					String str = m_Form.retrieveFile(sSelected);
					s_Logger.debug(str);
				}
			} // Validate Button: Validate form ...
			else if (e.getActionCommand().equals("validate")) {
				// Validate form selected ...
				// Check if form is valid
				boolean bFormExists = m_Form.formExists((String) m_FormList
						.getSelectedValue(), true);

				s_Logger.debug(bFormExists ? "Validated" : "Not validated");
			} // Store all the Forms onto the Connected Form device
			else if (e.getActionCommand().equals("storeall")) {
				for (int i = 0; i < m_FormList.getModel().getSize(); i++) {
					String sForm = (String) m_FormList.getModel().getElementAt(
							i);

					// Names added through Insert have no property in the entry, so Store All skips
					// them.
					if (m_JposEntry.hasPropertyWithName(sForm)) {
						String sFormFilePath = (String) m_JposEntry
								.getPropertyValue(sForm);

						// This tests whether ".icg" appears anywhere in the value. prepareFormList
						// requires it as a suffix.
						if (sFormFilePath.lastIndexOf(".icg") != -1) {
							// Only the entry whose value is exactly "Images.icg" is stored with
							// true. Every other form is stored with false.
							if (sFormFilePath.equals("Images.icg")) {
								m_Form.storeForm(sForm, true);
							} else {
								m_Form.storeForm(sForm, false);
							}
						}
					}
				}
			} // chkVersion button (test)
			else if (e.getActionCommand().equals("test")) {

				int nIndex = m_FormList.getSelectedIndex();
				String sSelected = (String) m_DefaultListModel
						.getElementAt(nIndex);
				try {
					URL imgURL = JposUserTestApp.class.getResource(
							"images/logo.gif");
					int jButtonResult = -1;
					int nOption = -1;
				} catch (Exception ee) {
					s_Logger.fatal("Unhandled Exception", ee);
				}

			} // End of "test" button
			else if (e.getActionCommand().equals("test2")) {
				m_Form.startForm("Check", true); // Display
				m_Form.startForm("Sigform", true);
				m_Form.startForm("Swipe", true);
				m_Form.startForm("Sigform", true);
				m_Form.startForm("Swipe", true);
			} // Clear Screen button
			else if (e.getActionCommand().equals("clrscrn")) {
				s_Logger.debug("Clearing screen");
				// Clear Form ...
				m_Form.clearScreen();
			} // Clear Text button
			else if (e.getActionCommand().equals("clrtext")) {
				s_Logger.debug("Clearing text");
				// Clear text
				m_Form.clearText();
			} // Enable the keypad
			else if (e.getActionCommand().equals("keypad")) {
				// Enable keypad ...
				s_Logger.debug("Enable keypad");
				m_Form.enableKeypad();
			}
			// display the keyboard on the models that support it
			else if (e.getActionCommand().equals("keyboard")) {
				// Display keyboard ...
				if (m_sLogicalName.equals("Form_6770")
						|| m_sLogicalName.equals("Form_6580")
						|| m_sLogicalName.equals("Form_6780")) {
					// Only Form_6770, Form_6580 and Form_6780 call displayKeyboard. For other
					// logical names the button does nothing.
					m_Form.displayKeyboard();
				}
			} // Tun power notification ON (enable)
			else if (e.getActionCommand().equals("pron")) {

				// Call power notification
				if (m_Form.getPowerNotify() == JposConst.JPOS_PN_DISABLED) {
					// Guarded so the property is only written when it changes.
					m_Form.setPowerNotify(JposConst.JPOS_PN_ENABLED);
				}

				// The buttons toggle whether or not the property was already in that state.
				m_btnPROn.setEnabled(false);
				m_btnPROff.setEnabled(true);
			} // Turn power notification OFF (disable)
			else if (e.getActionCommand().equals("proff")) {
				// Call power notification
				if (m_Form.getPowerNotify() == JposConst.JPOS_PN_ENABLED) {
					m_Form.setPowerNotify(JposConst.JPOS_PN_DISABLED);
				}

				m_btnPROn.setEnabled(true);
				m_btnPROff.setEnabled(false);
			} // Delete All Forms
			else if (e.getActionCommand().equals("delallforms")) {
				m_Form.deleteStoredForms();
			} // Update Variables
			else if (e.getActionCommand().equals("updatevar")) {
				// Takes its input from the displayTextAt field. '+' separates variables, so
				// "A=1+B=2" is sent as "A=1\nB=2".
				String sUpdate = m_tfTextAt.getText().trim();

				// Update seeting on the connected Form device,
				// '+' separates the variables
				m_Form.updateAppVars(sUpdate.replace('+', '\n'));
			} // Display Text button
			else if (e.getActionCommand().equals("text")) {
				StringBuffer sb = new StringBuffer();
				// Each line's end offset includes its line feed, so concatenating all lines gives
				// back the whole text.
				int nNumLines = m_taText.getLineCount();
				String s = m_taText.getText();
				s_Logger.debug(s);

				// Collect lines of text
				for (int i = 0; i < nNumLines; i++) {
					sb.append(s.substring(m_taText.getLineStartOffset(i),
							m_taText.getLineEndOffset(i)));
				}

				// Converted with the platform default charset. The byte-level swap below only
				// changes single 0x0A bytes.
				byte[] abLines = sb.toString().getBytes();

				if (abLines.length > 0) {
					// Convert line feeds to carriage returns
					for (int i = 1; i < abLines.length; i++) {
						// Line feeds (0x0A) become carriage returns (0x0D). The scan starts at
						// index 1, so byte 0 is never changed.
						if (abLines[i] == 0x0A) {
							abLines[i] = 0x0D;
						}
					}

					String str = new String(abLines);
					// Display text on the connected form device
					s_Logger.debug(str);
					// Empty text is never sent, because the length check above skips the call.
					m_Form.displayText(str, 0);
				} // end of if
			} // end of "Display Text" button

			// Display Text At Button
			else if (e.getActionCommand().equals("textat")) {

				int nFont = 0;
				// The switch goes by position in saFont_. Reordering that array changes which code
				// each entry sends. An index of -1 falls to the default.
				int nTfIndx = m_cbFontAt.getSelectedIndex();

				switch (nTfIndx) {
				case 0: // Default
					nFont = 2;
					break;
				case 1: // Bold
					nFont = 3;
					break;
				case 2: // Small
					nFont = 0;
					break;
				case 3: // Large
					nFont = 6;
					break;
				case 4: // X-large
					nFont = 9;
					break;
				default: // Default
					nFont = 2;
				}

				// Row and column are parsed from free text. Non-numeric input throws
				// NumberFormatException, which is reported by the generic Exception handler.
				m_Form.displayTextAt(new Integer(m_tfRow.getText()),
						new Integer(m_tfCol.getText()),
						(String) m_tfTextAt.getText(), nFont);

			}
			// Set Language button
			else if (e.getActionCommand().equals("setlang")) {
				int nLang = 1;
				// Positions follow saLanguage: 0 maps to 1, 1 to 3, 2 to 2. Any other index,
				// including -1, sends 1.
				int nLngIndx = m_cbLang.getSelectedIndex();

				switch (nLngIndx) {
				case 1: // FR_CA
					nLang = 3;
					break;
				case 2: // EN_CA
					nLang = 2;
					break;
				default: // EN_US
					nLang = 1;
				}

				m_Form.setLanguage(nLang);
			}
			// Set Prompt Button
			else if (e.getActionCommand().equals("setprompt")) {
				// The prompt is sent as typed, without trimming.
				m_Form.setPrompt(m_tfPrompt.getText());
			} // Set Format Button
			else if (e.getActionCommand().equals("setfs")) {
				m_Form.setFormatSpecifier(m_tfFormat.getText());
				s_Logger.debug(m_tfFormat.getText());
			} // End Form Button
			else if (e.getActionCommand().equals("endform")) {
				m_Form.endForm();

				// A null event tells the result dialog that this call came from the button and not
				// from a DataEvent.
				new FormResultDialog(m_Form, null);
			} else if (e.getActionCommand().equals("health")) {
				// Health check through directIO command 13
				m_Form.directIO(13, null, null);
			}// Display the source
			else if (e.getActionCommand().equals("source")) {
				// Get directory

				StringBuffer sb = new StringBuffer(
						(String) m_JposEntry.getPropertyValue(FORM_PATH));
				int nIndex = m_FormList.getSelectedIndex();
				String sSelectedFormName = (String) m_DefaultListModel
						.getElementAt(nIndex);

				if (sSelectedFormName.equals("README")) {
					sb.append(sSelectedFormName);
					sb.append(".txt");
				} else {
					sb
							.append((String) m_JposEntry
									.getPropertyValue(sSelectedFormName));
				}

				File tstFile = new File(sb.toString());
				if (tstFile.exists()) {
					int nPidModel = 0;

					if (m_sLogicalName.equals("Form_6550")) {
						nPidModel = 6550;
					} else if (m_sLogicalName.equals("Form_6770")) {
						nPidModel = 6770;
					} else if (m_sLogicalName.equals("Form_6780")) {
						nPidModel = 6780;
					} else if (m_sLogicalName.equals("Form_6580")) {
						nPidModel = 6580;
					} else if (m_sLogicalName.equals("Form_6510")) {
						nPidModel = 6510;
					} else if (m_sLogicalName.equals("Form_3070")) {
						nPidModel = 3070;
					}

					if (nPidModel > 0) {
						IcgSrcDlg dlg = new IcgSrcDlg(sb.toString(), nPidModel);
						dlg.show();
					}
				} else {
					// File does not exist
					new JutDialog("FileNotFound",
							"File does not exist!");
				}

			} else if (e.getActionCommand().equals("stores")) {
				// Nothing to do
			} else if (e.getActionCommand().equals("setfont")) {
				// Set custom font parameters

				int nStyle = 0;

				// Get style ...
				if (m_cbStyle.getSelectedItem().equals("NORMAL")) {
					// Comparisons use the saStyle strings, so renaming an entry there without
					// updating it here leaves the style at 0.
					nStyle = 0;
				} else if (m_cbStyle.getSelectedItem().equals("UNDERLINE")) {
					nStyle = 2;
				} else if (m_cbStyle.getSelectedItem().equals("REVERSE")) {
					nStyle = 4;
				}

				int nFont = 0;

				// Get font ...
				if (m_cbFont.getSelectedItem().equals("DEFAULT")) {
					// Comparisons use the saFont strings. An unmatched item leaves nFont at 0.
					nFont = 2;
				} else if (m_cbFont.getSelectedItem().equals("DEF_BOLD")) {
					nFont = 3;
				} else if (m_cbFont.getSelectedItem().equals("SMALL")) {
					nFont = 8;
				} else if (m_cbFont.getSelectedItem().equals("ROMAN16")) {
					nFont = 5;
				} else if (m_cbFont.getSelectedItem().equals("SANS20")) {
					nFont = 6;
				} else if (m_cbFont.getSelectedItem().equals("SANS29")) {
					nFont = 9;
				}

				m_Form.setFont(nFont, nStyle);
			}
		} catch (JposException je) {
			// JposException is logged together with its original exception and translated error
			// codes, then shown in a dialog.
			s_Logger.fatal(je.getMessage(), je);
			s_Logger
					.fatal(je.getOrigException() == null ? "Original Exception is null."
							: "\nOriginal Exception Message "
									+ je.getOrigException().getMessage());
			s_Logger.fatal("Error Code: "
					+ ErrorTranslations.sTranslateReturnCode(je.getErrorCode()));
			s_Logger.fatal("Error Code Extended: "
					+ ErrorTranslations.sTranslateExtendedCode(je
							.getErrorCodeExtended()));
			new JutDialog("JposException", je.getMessage());
		} catch (Exception ee) {
			// Catches everything else from the handlers, such as -1 selection indexes and number
			// parse errors, so one failing button does not end event dispatch.
			s_Logger.fatal("Unhandled Exception: " + ee.getMessage(), ee);
			new JutDialog("Unhandled Exception", ee.getMessage());
		}
	} // end of actionPerformed

	/**
	 * Handle events generated by the panel selection combo box
	 * 
	 * @param event
	 *            user has selected a panel from the combo box
	 */
	public void itemStateChanged(ItemEvent event) {
		// The item string is used as the card name, so it must equal a name given in createCbPnl.
		CardLayout cl = (CardLayout) (m_CardsPanel.getLayout());
		cl.show(m_CardsPanel, (String) event.getItem());
	}

	/**
	 * Receive user input from the Form device
	 * 
	 * @param e
	 *            data event from the Form device
	 */
	public void dataOccurred(DataEvent e) {

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("e.getSource: ");
			s_Logger.debug(e.getSource());
			s_Logger.debug("e.getClass: ");
			s_Logger.debug(e.getClass());
			s_Logger.debug("e.toString: ");
			s_Logger.debug(e.toString());
			s_Logger.debug("getStatus: " + e.getStatus());
			s_Logger.info(e.getSource().equals(m_Form) ? "DataEvent from m_Form"
					: "DataEvent Not from m_Form");
		}

		try {
			switch (e.getStatus()) {
			// Status 1 is treated as keyed data and logged. Any other status skips this read but
			// still ends the form below.
			case 1: // keyed data available
				s_Logger.debug(m_Form.getKeyedData());
				break;
			default:
				break;
			}
		} catch (Exception exp) {
			s_Logger.debug("Could not get keyed input", exp);
		}

		// JavaPOS turns DataEventEnabled off after delivering a data event. Setting it again keeps
		// later input arriving.
		try {
			// Write End Form with dialog
			m_Form.endForm();

			// The dialog gets the event, so it shows the data that came with this input.
			FormResultDialog dlgResult = new FormResultDialog(m_Form, e);

			// Set data event enabled to true
			m_Form.setDataEventEnabled(true);
			s_Logger.debug("DataEventEnabled true");
		} catch (Exception ee) {
			s_Logger.fatal(ee.getMessage(), ee);
		}
	}// end of dataOccurred

	/**
	 * Report errors from the Form device and re-enable data events.
	 * 
	 * @param errorEv
	 *            the error event of the Form device
	 */
	public void errorOccurred(ErrorEvent errorEv) {
		s_Logger.warn("ErrorEvent: " + errorEv + "Error Code: "
				+ errorEv.getErrorCode());

		// Error locus 10: I/O error
		if (errorEv.getErrorLocus() == 10) {
			// For this locus the user sees "Device not responding!" instead of the raw code.
			s_Logger.info("JposConst.JPOS_EL_IO"
					+ " : Could not receive message from device");
			new JutDialog("Jpos ErrorEvent", "Device not responding!");
		} else if (errorEv.getErrorCode() == JposConst.JPOS_E_TIMEOUT) {
			s_Logger.warn("JposConst.JPOS_E_TIMEOUT");
			// The timeout message names the currently selected form.
			int nIndex = m_FormList.getSelectedIndex();
			String sSelected = nIndex == -1 ? ""
					: (String) m_DefaultListModel.getElementAt(nIndex);
			s_Logger.info(sSelected);
			new JutDialog("Jpos ErrorEvent", "JPOS_E_TIMEOUT while "
					+ "displaying " + sSelected);
		} else {
			s_Logger.info("ErrorEvent ErrorCode: "
					+ errorEv.getErrorCode());
			new JutDialog("Jpos ErrorEvent", "ErrorCode: "
					+ errorEv.getErrorCode());
		}

		// Set data event enabled to true
		// If you want to continue
		try {
			// After every error event the current form is ended and data events are turned back
			// on, whatever branch ran above.
			m_Form.endForm();
			m_Form.setDataEventEnabled(true);
		} catch (JposException jpe) {
			s_Logger.fatal("Caught JposException", jpe);
		}

	} // end of errorOccured

	/**
	 * Set up the shared grid bag layout and its constraints.
	 * 
	 * @return boolean represents the success of this method
	 */
	private boolean setGrids() {

		gridbag = new GridBagLayout();
		rowConstraints = new GridBagConstraints();
		// REMAINDER makes the component the last one in its row.
		rowConstraints.gridwidth = GridBagConstraints.REMAINDER;
		rowConstraints.gridheight = 1;
		rowConstraints.weighty = 1.00;

		spanConstraints = new GridBagConstraints();
		spanConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// A gridheight of 0 equals GridBagConstraints.REMAINDER, so this spans the rest of the
		// column.
		spanConstraints.gridheight = 0;
		spanConstraints.weighty = 0.00;

		halfConstraints = new GridBagConstraints();
		halfConstraints.gridwidth = 1;
		halfConstraints.gridheight = 1;
		halfConstraints.weighty = 0.50;

		tallConstraints = new GridBagConstraints();
		tallConstraints.gridwidth = 1;
		tallConstraints.gridheight = 3;
		tallConstraints.weightx = 1.00;

		defaultConstraints = new GridBagConstraints();
		defaultConstraints.gridwidth = 1;
		defaultConstraints.gridheight = 1;
		defaultConstraints.weighty = 1.00;

		// Always returns true.
		return true;
	}

	/**
	 * Prepare the form list from the property entries whose values are .icg
	 * files. A double click opens the form's source file through the
	 * mouseListener.
	 * 
	 * @throws IOException
	 */
	private void prepareFormList() throws IOException {
		m_DefaultListModel = new DefaultListModel();

		// Every property of the entry is checked. Only those whose value ends in ".icg" become
		// list items, in enumeration order.
		Enumeration en = m_JposEntry.getPropertyNames();
		String name = null;
		Object obj = null;

		// Only list the forms that have icg files ...
		while (en.hasMoreElements()) {
			obj = en.nextElement();
			// The property value is turned into text before the suffix test. A property with a
			// null value would throw here.
			name = m_JposEntry.getPropertyValue((String) obj).toString();

			if (name.endsWith(".icg")) {
				// The list holds property names, not file names. Display and store calls pass
				// these names to the device.
				m_DefaultListModel.addElement(obj);
			}
		}

		m_FormList = new JList(m_DefaultListModel);
		m_FormList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With VERTICAL_WRAP and six visible rows, items fill columns of six from top to bottom
		// before wrapping.
		m_FormList.setLayoutOrientation(JList.VERTICAL_WRAP);
		// The selection is set before the selection listener is added. valueChanged touches
		// m_btnRemove, which createFormListPanel only creates after this method returns.
		m_FormList.setSelectedIndex(0);

		// listen for selections
		m_FormList.addListSelectionListener(this);

		// Open the source dialog on double click
		m_FormList.addMouseListener(mouseListener);

		m_FormList.setVisibleRowCount(6);
	} // End of prepareFormList()

	/**
	 * Enable the remove button only while a list item is selected.
	 * 
	 * @param event
	 *            selection event of the form list
	 */
	public void valueChanged(ListSelectionEvent event) {
		// Intermediate events during a drag are ignored, and only the final selection sets the
		// button.
		if (!event.getValueIsAdjusting()) {
			if (m_FormList.getSelectedIndex() == -1) {
				// No selection
				m_btnRemove.setEnabled(false);
			} else {
				// Selection, enable button
				m_btnRemove.setEnabled(true);
			}
		}
	}// END of valueChanged()

	/**
	 * Handle status update events by checking the current power state of the
	 * device and re-enabling data events.
	 * 
	 * @param event
	 *            representing the change of status of the jpos device
	 */
	public void statusUpdateOccurred(StatusUpdateEvent event) {
		int nStatus = 1;
		s_Logger.warn("Status update event occurred!");
		String title = "";
		s_Logger.warn("Source: " + event.getSource());
		switch (event.getStatus()) {
		default:
			try {
				boolean bLoop = false;

				if (bLoop) {
					URL imgURL = JposUserTestApp.class.getResource(
							"images/logo.gif");
					int jButtonResult = -1;

					jButtonResult = JOptionPane.showConfirmDialog(null, "Close Form device?", title,
					JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
					new ImageIcon(imgURL));

					if (jButtonResult == JOptionPane.YES_OPTION) {
						m_Form.close();
						s_Logger.debug("Form closed");
						m_btnClose.setEnabled(false);
						m_btnRelease.setEnabled(false);
						m_btnDisable.setEnabled(false);
						m_btnOpen.setEnabled(true);
						m_btnClaim.setEnabled(true);
						m_btnEnable.setEnabled(true);
					} // end if
				} // end if
				else {
					// Check for status
					nStatus = m_Form.getPowerState();

					// Only OFF_OFFLINE and ONLINE produce a dialog. Other power states pass
					// without notice.
					if (nStatus == JposConst.JPOS_PS_OFF_OFFLINE) {
						s_Logger.debug("PowerState = JPOS_PS_OFF_OFFLINE ");
						new JutDialog("StatusUpdateOccurred",
								"PowerState = JPOS_PS_OFF_OFFLINE ");
					} else if (nStatus == JposConst.JPOS_PS_ONLINE) {
						s_Logger.debug("PowerState = JPOS_PS_ONLINE ");
						new JutDialog("StatusUpdateOccurred",
								"PowerState = JPOS_PS_ONLINE ");
					}

					// Set data event enabled to true
					m_Form.setDataEventEnabled(true);
				} // end else
			} // end try
			catch (Exception ex) {
				s_Logger.fatal(ex.getMessage(), ex);
			} // end catch
		} // end default
	} // end of statusUpdateOccurred()

	/**
	 * Get DirectIO change event data from server ...
	 * 
	 * @param e
	 *            the direct IO event of the form device
	 */
	public void directIOOccurred(DirectIOEvent e) {

		// Write data to the event log ...
		byte[] abRawData = (byte[]) e.getObject();

		String sMessage = "";

		// Layout read here: a status byte at offset 5, text from offset 6, and two trailing bytes
		// left out. A 20-byte array with status 0 gives 12 characters from offsets 6 to 17.
		if (abRawData[5] == 0) // Status byte at offset 5
		{
			// Get data ...
			sMessage = new String(abRawData, 6, abRawData.length - 8);
		}

		// A non-zero status logs an empty message.
		s_Logger.info(sMessage);

		try {
			// Set data event enabled to true
			m_Form.setDataEventEnabled(true);
		} catch (JposException exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Removes the selected form from the list
	 */
	class RemoveFormListener implements ActionListener {
		// This method can be called only if
		// there's a valid selection
		public void actionPerformed(ActionEvent e) {
			// so go ahead and remove whatever's selected.
			int index = m_FormList.getSelectedIndex();
			if (index == -1) {
				m_btnRemove.setEnabled(false);
				return;
			}
			// This only removes the name from the list model. The JposEntry and the device are not
			// changed.
			m_DefaultListModel.remove(index);

			int size = m_DefaultListModel.getSize();

			// With the list empty there is nothing left to remove, so the button stays off until a
			// new selection.
			if (size == 0) { // Nobody's left, disable firing.
				m_btnRemove.setEnabled(false);
			} else { // Select an tem
				// If the last item was removed, the selection moves to the new last item. With 3
				// items, removing index 2 leaves size 2, and index 1 is selected.
				if (index == m_DefaultListModel.getSize()) {
					index--;
				}

				m_FormList.setSelectedIndex(index);
				m_FormList.ensureIndexIsVisible(index);
			}
		}
	}

	// This listener is shared by add buttons and the tfFormName.
	class AddFormListener implements ActionListener, DocumentListener {
		private JButton button;

		private boolean alreadyEnabled = false;

		public AddFormListener(JButton button) {
			this.button = button;
		}

		// Required by ActionListener.
		public void actionPerformed(ActionEvent e) {
			// The name is taken as typed. It is not trimmed, so " A" and "A" count as different
			// entries.
			String name = FormControlPanel.this.m_tfFormName.getText();
			// An empty or duplicate name only beeps and selects the field text. Nothing is
			// inserted.
			if (name.equals("") || alreadyInList(name)) {
				Toolkit.getDefaultToolkit().beep();
				FormControlPanel.this.m_tfFormName.requestFocusInWindow();
				FormControlPanel.this.m_tfFormName.selectAll();
				return;
			}

			int index = m_FormList.getSelectedIndex(); // get selected index
			// With no selection the new name goes first. Otherwise it goes right after the
			// selected item, so selecting index 2 inserts at 3.
			if (index == -1) { // no selection, so insert at beginning
				index = 0;
			} else { // add after the selected item
				index++;
			}

			FormControlPanel.this.m_DefaultListModel.insertElementAt(
					FormControlPanel.this.m_tfFormName.getText(), index);

			FormControlPanel.this.m_tfFormName.requestFocusInWindow();
			// Clearing the field fires removeUpdate, which disables the Insert button again.
			FormControlPanel.this.m_tfFormName.setText("");

			// Select the new item and make it visible.
			FormControlPanel.this.m_FormList.setSelectedIndex(index);
			FormControlPanel.this.m_FormList.ensureIndexIsVisible(index);
		}

		// This method tests for string equality.
		protected boolean alreadyInList(String name) {
			// Uses equals on the model's elements, so the check is case-sensitive.
			return FormControlPanel.this.m_DefaultListModel.contains(name);
		}

		// Required by DocumentListener.
		public void insertUpdate(DocumentEvent e) {
			// Any insertion means the field is non-empty, so Insert can be enabled.
			enableButton();
		}

		// Required by DocumentListener.
		public void removeUpdate(DocumentEvent e) {
			// A removal may empty the field. Only then is the button disabled.
			handleEmptyTextField(e);
		}

		// Required by DocumentListener.
		public void changedUpdate(DocumentEvent e) {
			if (!handleEmptyTextField(e)) {
				enableButton();
			}
		}

		private void enableButton() {
			if (!alreadyEnabled) {
				button.setEnabled(true);
			}
		}

		private boolean handleEmptyTextField(DocumentEvent e) {
			// An empty document turns the button off and resets alreadyEnabled, so the next
			// insertion enables it again.
			if (e.getDocument().getLength() <= 0) {
				button.setEnabled(false);
				alreadyEnabled = false;
				return true;
			}
			return false;
		}
	}
}
