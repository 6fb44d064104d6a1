/*
 * Builds a Swing test panel for a JavaPOS Form device and sends each button press to the shared
 * Form control, coForm, through actionPerformed, which dispatches on the action command string.
 * The constructor reads the registry entry for the logical name, prepares the GridBag constraints,
 * builds the panels, and only then creates the control. The form-name list is read from the file
 * named by the entry's "forms" property into listModel; Insert and Remove edit it, Update writes
 * it back, and StoreAll walks the file on a worker thread while driving jpbForm. The Open, Claim
 * and Enable buttons are enabled and disabled in step with their counterparts, which is the only
 * thing that orders the device calls.
 */
package com.alnolix.jpos.app.et1k;

import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.IcfSrcDlg;
import com.alnolix.jpos.app.JutDialog;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.Form;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Logger;

/**
 * Serves as the listener for button actions, combo item changes, device data and error events, and
 * form-list selection, so most callbacks from the child components arrive at this one object.
 */
public final class FormControlPanel extends JPanel implements ActionListener,
        ItemListener, DataListener, ErrorListener, ListSelectionListener {

    /**
     * Set by bGetServiceObject and set back to null when creation fails or when an open fails in
     * the service. Every device command in the handlers goes through this reference.
     */
    Form coForm = null;
    // the logical name needs to match
    // an entry in the jcl registry

    // Layout Manager objects
    private GridBagLayout gridbag;
    /**
     * Shared by every GridBag panel and changed in place while panels are built. setConstraints
     * stores a copy, so a change affects only components added after it.
     */
    private GridBagConstraints rowConstraints;
    /**
     * Makes a component one column wide and two rows tall. Its fill is switched to BOTH around
     * single buttons and then restored to NONE.
     */
    private GridBagConstraints buttonConstraints;
    private GridBagConstraints tallConstraints;

    // control panel objects
    private JButton bnOpen;
    private JButton bnClose;
    private JButton bnEnable;
    private JButton bnDisable;
    private JButton bnClaim;
    private JButton bnRelease;

    // User info objects
    private JButton bnSetFS;
    /**
     * The prompt and format fields feed SetPrompt and SetFS. The prompt text is also reused by the
     * Keypad and Keyboard commands.
     */
    private JTextField tfPrompt;
    private JTextField tfPromptMAC;
    private JTextField tfFormat;
    private JTextField tfFormatMAC;
    /**
     * The ICK name, number and type fields feed StoreIck and DispIck. The number and type are
     * parsed as ints when pressed, so text that is not a number ends in the general exception
     * dialog.
     */
    private JTextField tfIck;
    private JTextField tfIckNum;
    private JTextField tfIckType;

    // Font Panel objects
    private JComboBox cbFont;
    /**
     * Its items come from saStyle and are matched by string in SetFont.
     */
    private JComboBox cbStyle;

    // Text display objects
    private JTextField tfRow; // text display at location
    private JTextField tfCol; // text display at location
    private JTextField tfTextAt; // text display at location
    private JTextArea taText; // text for display
    /**
     * Read by index, not by string. The TextAt switch turns positions 0 to 5 into a font code.
     */
    private JComboBox cbFont_; // font for text
    /**
     * Created in prepareFormList with single selection. Display, DispStored, Store, Source and the
     * insert and remove listeners all act on its selected index.
     */
    private JList lFormList; // form list
    /**
     * Holds the form names in file order. It is the data that Update writes out, and its size sets
     * the progress denominator for StoreAll.
     */
    DefaultListModel listModel; // form list model
    private JButton bRemoveForm;

    /**
     * Disabled as soon as a StoreAll run starts and re-enabled by the worker thread when the run
     * ends, so runs cannot overlap.
     */
    JButton bStoreAll;
    private JTextField tfFormName;

    /** indicates progress in performing tasks */ 
    JProgressBar jpbForm;
    /**
     * Its CardLayout is switched by itemStateChanged using the combo's item strings as card names.
     */
    private JPanel cards; // a panel that uses CardLayout
    /**
     * Flipped on every StoreAll click, so the percentage text shows on one run and is hidden on
     * the next.
     */
    protected boolean m_stringPainted = false; // toggle flag
    // properties names
    private static final String PROP_FORM_LIST = "forms";
    /**
     * Registry property used as the path prefix when building the source file path of a form.
     */
    private static final String PROP_FORM_PATH = "ConfigPath";

    /**
     * Used when the constructor receives null. It must name an entry in the JavaPOS registry
     * because both the lookup and Open use it.
     */
    private String _logicalName = "Form_1000";
    JposEntry _JposEntry;
    /**
     * Fixed at false in this class, so both MAC fields are created disabled and SetPrompt and
     * SetFS skip the MAC setters.
     */
    private boolean MAC_ENABLED = false;
    private static Logger logger = Logger.getLogger(FormControlPanel.class);

    // constructor
    public FormControlPanel(String Logical) {
        // The entry lookup comes before building the panels because prepareFormList reads the
        // form-list path from _JposEntry while the form list panel is being created.
        super();
        if (Logical != null) {
            _logicalName = Logical;
        }
        _JposEntry = JposServiceLoader.getManager().getEntryRegistry()
                .getJposEntry(_logicalName);

        // Guarded so the message string is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug((Logical == null) ? "Logical device is NULL"
                    : Logical);
        }
        // Must run before makeBoxes, because every GridBag panel uses gridbag and the shared
        // constraints it creates here.
        setGrids();
        // Builds all panels in one pass and adds the resulting box as this panel's only child.
        add(makeBoxes());
        // Creates the control after the UI exists. The boolean result is not checked, so a failure
        // shows up only in the log and through later handler errors.
        bGetServiceObject();
    } // constructor

    /** returns a box holding the left and right columns of panels. */
    private Box makeBoxes() {
        // Create a Box that will hold the groupBoxes.
        Box mainBox = new Box(BoxLayout.X_AXIS);

        // The left column holds the control buttons, the form list and the form functions, stacked
        // from top to bottom.
        Box box_l = new Box(BoxLayout.Y_AXIS);

        box_l.add(createCtrlPanel());
        box_l.add(createFormListPanel());
        box_l.add(createFormFunctionPanel());

        mainBox.add(box_l);

        // The right column holds the font panel, the card selector and the cards. Because the font
        // panel is built before the text card, the font panel still gets the original constraint
        // values.
        Box box_r = new Box(BoxLayout.Y_AXIS);
        box_r.add(createFontPanel());
        box_r.add(createComboPanel());
        box_r.add(createCbPnl());
        mainBox.add(box_r);

        return mainBox;
    } // makeBoxes

    /**
     * The combo strings must match, character for character, the card names registered in
     * createCbPnl, because the selected item is passed to CardLayout.show as the card name.
     */
    private JPanel createComboPanel() {
        // create a panel using FlowLayout.
        final JPanel comboBoxPane = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // create a label and add it to the panel.
        final JLabel cbLabel = new JLabel("Select a Panel:");
        cbLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        comboBoxPane.add(cbLabel);

        // fill array with panel names.
        final String[] petStrings = new String[] { "Text Display Panel",
                ".ICK and Prompt MAC Panel." };

        // create the combo box and add it to the panel.
        JComboBox cb = new JComboBox(petStrings);
        cb.setBackground(Color.white);
        cb.setEditable(false);
        // This panel is the item listener, so each change of selection arrives at
        // itemStateChanged.
        cb.addItemListener(this); 
        comboBoxPane.add(cb);

        return comboBoxPane;
    } // createComboPanel

    /**
     * Registers the text card first, which makes it the card shown at start, matching the first
     * combo entry.
     */
    public Box createCbPnl() {

        // create a panel that uses CardLayout.
        cards = new JPanel();
        cards.setLayout(new CardLayout());
        cards.add(createTextPanel(), "Text Display Panel");
        cards.add(createIckPanel(), ".ICK and Prompt MAC Panel.");

        Box theBox = new Box(BoxLayout.Y_AXIS);
        theBox.add(cards);
        return theBox;

    } // createCbPnl

    /** ItemListener to change combo boxes */
    public void itemStateChanged(ItemEvent evt) {
        // A combo change fires a deselect event for the old item and then a select event for the
        // new one. Both call show, so the last call leaves the newly chosen card on screen.
        CardLayout cl = (CardLayout) (cards.getLayout());
        cl.show(cards, (String) evt.getItem());
    } // itemStateChanged

    private JPanel createCtrlPanel() {
        // A 2x3 grid. The top row is Open, Claim, Enable; the bottom row is Close, Release,
        // Disable, which start disabled until their counterpart succeeds.
        JPanel panel = new JPanel(new GridLayout(2, 3, 5, 5));
        panel.setBorder(BorderFactory.createTitledBorder("Control Buttons Panel"));

        bnOpen = new JButton("OPEN");
        bnOpen.setActionCommand("Open");
        bnOpen.addActionListener(this);
        panel.add(bnOpen);

        bnClaim = new JButton("CLAIM");
        bnClaim.setActionCommand("Claim");
        bnClaim.addActionListener(this);
        panel.add(bnClaim);

        bnEnable = new JButton("ENABLE");
        bnEnable.setActionCommand("Enable");
        bnEnable.addActionListener(this);
        panel.add(bnEnable);

        bnClose = new JButton("CLOSE");
        bnClose.setActionCommand("Close");
        bnClose.setEnabled(false);
        bnClose.addActionListener(this);
        panel.add(bnClose);

        bnRelease = new JButton("RELEASE");
        bnRelease.setActionCommand("Release");
        bnRelease.setEnabled(false);
        bnRelease.addActionListener(this);
        panel.add(bnRelease);

        bnDisable = new JButton("DISABLE");
        bnDisable.setActionCommand("Disable");
        bnDisable.setEnabled(false);
        bnDisable.addActionListener(this);
        panel.add(bnDisable);

        return panel;
    } // createCtrlPanel
    
    /**********************************************************************
     * Form List Panel Element
     * 
     **********************************************************************/
    private JPanel createFormListPanel() {
        // Uses the shared gridbag. Components added without setConstraints get the layout's
        // default constraints and flow along the current row.
        JPanel panel = new JPanel();
        panel.setLayout(gridbag);

        // create a border and title for this panel
        panel.setBorder(BorderFactory.createTitledBorder("Form List Panel"));

        // Update rewrites the form-list file from listModel, so Insert and Remove changes become
        // visible to StoreAll and to the next start.
        JButton bImportForms = new JButton("Update List");
        bImportForms.addActionListener(this);
        bImportForms.setActionCommand("Update");
        panel.add(bImportForms);

        // Created here, so it exists before the StoreAll listener in createFormFunctionPanel and
        // the handlers refer to it.
        jpbForm = new JProgressBar();
        jpbForm.setIndeterminate(false);
        panel.add(jpbForm);

        // Ends its row through rowConstraints, which keeps the scroll pane on a row of its own.
        JButton bsource = new JButton("Source");
        bsource.addActionListener(this);
        bsource.setActionCommand("Source");
        gridbag.setConstraints(bsource, rowConstraints);
        panel.add(bsource);

        // Creates lFormList and listModel; both must exist before the scroll pane below wraps the
        // list. A missing file is reported inside with a dialog and leaves an empty list.
        try {
            prepareFormList();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Both scrollbars are always shown, since the list wraps vertically into columns three
        // rows high.
        JScrollPane listScrollPane = new JScrollPane(lFormList,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        gridbag.setConstraints(listScrollPane, rowConstraints);
        panel.add(listScrollPane);

        JPanel aPanel = new JPanel();

        // Starts disabled. AddFormListener turns it on once the name field has text.
        JButton bInsertForm = new JButton(sInsertString);

        // One listener handles the button, the Enter key in the field, and document edits, so
        // insert rules and button state stay in one place.
        AddFormListener listener = new AddFormListener(bInsertForm);
        bInsertForm.addActionListener(listener);
        bInsertForm.setEnabled(false);
        panel.add(bInsertForm);

        tfFormName = new JTextField(10);
        tfFormName.addActionListener(listener);
        tfFormName.getDocument().addDocumentListener(listener);
        String name = (lFormList.getSelectedIndex() < 0) ? "" : listModel
                .getElementAt(lFormList.getSelectedIndex()).toString();
        panel.add(tfFormName);

        // Its enabled state is later driven by valueChanged and RemoveFormListener from the
        // current selection.
        bRemoveForm = new JButton(sDeleteString);
        bRemoveForm.addActionListener(new RemoveFormListener());

        panel.add(bRemoveForm);

        return panel;
    } // createFormListPanel
    
    /***************************************************************
     * Form Functions Panel Element
     * 
     **************************************************************/
    private JPanel createFormFunctionPanel() {
        // A 4x3 grid filled in the order the buttons are added below, three per row.
        JPanel panel = new JPanel(new GridLayout(4, 3, 5, 5));
        panel.setBorder(BorderFactory.createTitledBorder("Form Functions Panel"));

        JButton bDisplayForm = new JButton("Display");
        bDisplayForm.setActionCommand("Display");
        bDisplayForm.addActionListener(this);
        panel.add(bDisplayForm);

        JButton bDispStoredForm = new JButton("DispStored");
        bDispStoredForm.setActionCommand("DispStored");
        bDispStoredForm.addActionListener(this);
        panel.add(bDispStoredForm);

        JButton bStoreForm = new JButton("Store");
        bStoreForm.setActionCommand("Store");
        bStoreForm.addActionListener(this);
        panel.add(bStoreForm);

        JButton bDispKbd = new JButton("Keyboard");
        bDispKbd.setActionCommand("Keyboard");
        bDispKbd.addActionListener(this);
        panel.add(bDispKbd);

        JButton bDispKpd = new JButton("Keypad");
        bDispKpd.setActionCommand("Keypad");
        bDispKpd.addActionListener(this);
        panel.add(bDispKpd);

        JButton bEndForm = new JButton("End Form");
        bEndForm.setActionCommand("EndForm");
        bEndForm.addActionListener(this);
        panel.add(bEndForm);

        JButton bClearScreen = new JButton("Clear Scrn");
        bClearScreen.setActionCommand("ClrScrn");
        bClearScreen.addActionListener(this);
        panel.add(bClearScreen);

        JButton bDeleteForms = new JButton("Del Stored");
        bDeleteForms.setActionCommand("DeleteAll");
        bDeleteForms.addActionListener(this);
        panel.add(bDeleteForms);

        JButton bCompress = new JButton("Compress");
        bCompress.setActionCommand("Compress");
        bCompress.addActionListener(this);
        panel.add(bCompress);

        JButton bAbort = new JButton("Abort");
        bAbort.setActionCommand("Abort");
        bAbort.addActionListener(this);

        bStoreAll = new JButton("StoreAll");
        // Runs the bulk store off the event thread so the window stays responsive while forms are
        // stored one by one.
        bStoreAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Toggling before the run means successive runs alternate between showing and
                // hiding the percentage text.
                m_stringPainted = !m_stringPainted;
                jpbForm.setStringPainted(m_stringPainted);
                // Disabled before the thread starts, so a second click cannot start another walk
                // until this one finishes.
                bStoreAll.setEnabled(false);
                Thread t = new Thread() {

                    int m_counter = 0;
                    // Taken from the list model when the thread object is built. For example, with
                    // 8 names and 2 forms stored, the bar shows 2*100/8 = 25.
                    int max = listModel.size();

                    public void run() {

                        // The button is disabled on the click and stays disabled until the whole
                        // file has been walked, so a second run cannot start while one is active.
                        jpbForm.setIndeterminate(true);

                        // The same property read by prepareFormList and written by Update, so the
                        // worker stores forms in the order saved in that file.
                        String fordds = (String) _JposEntry.getPropertyValue(PROP_FORM_LIST);

                        BufferedReader in = null;
                        m_counter = 0;
                        String aLine = "";
                        try {
                            // Waits three seconds with an indeterminate bar before opening the
                            // file. If interrupted, the file is not opened, in stays null, the
                            // loop is skipped and the button comes back.
                            Thread.sleep(3000);
                            in = new BufferedReader(new FileReader(fordds));
                        } catch (InterruptedException intErr) {
                        } catch (FileNotFoundException fnf) {
                            // A missing file is logged and leaves in null, which skips both the
                            // loop and the close below.
                            logger.fatal("Could not open form list " + fordds, fnf);
                        }

                        jpbForm.setIndeterminate(false);

                        // Repeats until readLine returns null at end of file, or until a store
                        // failure sets aLine to null.
                        while (in != null && aLine != null) {
                            // The progress update is posted to the event thread. The runnable
                            // reads m_counter when it runs, so it shows the latest count rather
                            // than the value at posting time.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    jpbForm.setValue(m_counter * 100 / max);
                                }
                            });
                            try {
                                // Each line is passed unchanged to storeForm as a form name. An
                                // empty line is passed as well.
                                aLine = in.readLine();
                                if (aLine != null) {
                                    coForm.storeForm(aLine);
                                    m_counter++;
                                } else {
                                    // Resetting at end of file makes the final posted update show
                                    // 0 rather than the last count.
                                    m_counter = 0;
                                }
                                // Pauses 100 ms between forms. An IOException from readLine is
                                // swallowed and leaves aLine unchanged, so the loop tries the next
                                // read.
                                Thread.sleep(100);
                            } catch (InterruptedException intErr) {
                            } catch (IOException ioErr) {
                            } catch (JposException e) {
                                // Logs the failing name first. The dialog is then built on the
                                // event thread from a copy of the message.
                                logger.fatal("Could not store form " + aLine, e);
                                final String msg = e.getMessage();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        new JutDialog("Jpos Exception", msg);
                                    }
                                });
                                // Stops the walk at the first form the device rejects. The file is
                                // still closed below.
                                aLine = null;
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioErr) {
                                logger.fatal("Could not close form list " + fordds, ioErr);
                            }
                        }
                        // Re-enabled only after the file has been closed, which allows a new run.
                        bStoreAll.setEnabled(true);
                    }// run
                }; // Thread
                t.start();
            } // actionPerformed
        });
        panel.add(bStoreAll);

        // The keyed data is fetched from the control and shown in a dialog by actionPerformed.
        JButton bKeyedData = new JButton("KeyedData");
        bKeyedData.addActionListener(this);
        bKeyedData.setActionCommand("KeyedData");
        panel.add(bKeyedData);

        // Its Loop command reaches an empty branch in actionPerformed.
        JButton bLoop = new JButton("LoopBMPs");
        bLoop.addActionListener(this);
        bLoop.setActionCommand("Loop");
        panel.add(bLoop);

        return panel;
    } // createFormFunctionPanel
    
    /***************************************************************
     * ICK Forms Panel Element. The ICK Forms Panel allows the user to store ICK
     * forms and the Prompt and MAC data. A form can be selected and provided
     * with data and MAC - all during the runtime.
     * 
     **************************************************************/
    private JPanel createIckPanel() {
        // Uses the shared constraints after createTextPanel has changed them, so the components
        // here inherit insets of 2 on each side and fill NONE.
        JPanel panel = new JPanel();
        panel.setLayout(gridbag);

        // create a border and title for this panel
        panel.setBorder(BorderFactory.createTitledBorder("ICK Forms Panel"));

        JLabel tfIckLabel = new JLabel("ICK Name");
        tfIckLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(tfIckLabel);
        // The default name "Test" is sent as the ICK name by StoreIck.
        tfIck = new JTextField("Test", 8);
        tfIck.setEnabled(true);
        gridbag.setConstraints(tfIck, rowConstraints);
        panel.add(tfIck);

        JLabel tfIckNumLabel = new JLabel("Number");
        tfIckNumLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(tfIckNumLabel);
        // Parsed with Integer.parseInt by both StoreIck and DispIck. DispIck also parses the type
        // field.
        tfIckNum = new JTextField("10", 3);
        tfIckNum.setEnabled(true);
        panel.add(tfIckNum);

        JLabel tfIckTypeLabel = new JLabel("Type");
        tfIckTypeLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(tfIckTypeLabel);
        tfIckType = new JTextField("0", 2);
        tfIckType.setEnabled(true);
        gridbag.setConstraints(tfIckType, rowConstraints);
        panel.add(tfIckType);

        JButton bStoreIck = new JButton("Store ICK");
        bStoreIck.setActionCommand("StoreIck");
        bStoreIck.addActionListener(this);
        panel.add(bStoreIck);

        JButton bDispIck = new JButton("Display ICK");
        bDispIck.setActionCommand("DispIck");
        bDispIck.addActionListener(this);
        gridbag.setConstraints(bDispIck, rowConstraints);
        panel.add(bDispIck);

        JLabel lSetPrompt = new JLabel("Set Prompt and MAC value");
        lSetPrompt.setFont(new Font("Helvetica", Font.PLAIN, 12));
        gridbag.setConstraints(lSetPrompt, rowConstraints);
        panel.add(lSetPrompt);

        // Uses buttonConstraints, so the button is two rows tall next to its text field and MAC
        // field.
        JButton bnSetPrompt = new JButton("Set Prompt");
        bnSetPrompt.setActionCommand("SetPrompt");
        bnSetPrompt.addActionListener(this);
        gridbag.setConstraints(bnSetPrompt, buttonConstraints);
        panel.add(bnSetPrompt);

        tfPrompt = new JTextField("Enter Your data", 10);
        tfPrompt.setEnabled(true);
        gridbag.setConstraints(tfPrompt, rowConstraints);
        panel.add(tfPrompt);

        // Enabled only when MAC_ENABLED is set, matching SetPrompt, which sends the MAC only in
        // that case.
        tfPromptMAC = new JTextField("2E8555BB", 10);
        if (MAC_ENABLED) {
            tfPromptMAC.setEnabled(true);
        } else {
            tfPromptMAC.setEnabled(false);
        }
        gridbag.setConstraints(tfPromptMAC, rowConstraints);
        panel.add(tfPromptMAC);

        JLabel lSetFS = new JLabel("Set Format Specifier and MAC value");
        lSetFS.setFont(new Font("Helvetica", Font.PLAIN, 12));
        gridbag.setConstraints(lSetFS, rowConstraints);
        panel.add(lSetFS);

        // Kept as a field, unlike the prompt button. Pressing it sends the format field text as
        // the format specifier.
        bnSetFS = new JButton("Set Format");
        bnSetFS.setActionCommand("SetFS");
        bnSetFS.addActionListener(this);
        gridbag.setConstraints(bnSetFS, buttonConstraints);
        panel.add(bnSetFS);

        tfFormat = new JTextField("%m4%M12", 10);
        tfFormat.setEnabled(true);
        gridbag.setConstraints(tfFormat, rowConstraints);
        panel.add(tfFormat);

        // Follows the same MAC_ENABLED rule as the prompt MAC field and is read only by SetFS.
        tfFormatMAC = new JTextField("370D2E35", 10);
        if (MAC_ENABLED) {
            tfFormatMAC.setEnabled(true);
        } else {
            tfFormatMAC.setEnabled(false);
        }
        gridbag.setConstraints(tfFormatMAC, rowConstraints);
        panel.add(tfFormatMAC);

        return panel;
    } // createIckPanel

    /***************************************************************
     * Text Panel Element
     * 
     **************************************************************/
    private JPanel createTextPanel() {
        // Built after the font panel. The constraint changes it makes stay in effect for the ICK
        // card built next.
        JPanel panel = new JPanel();
        panel.setLayout(gridbag);
        // create a border and title for this panel
        panel.setBorder(BorderFactory.createTitledBorder("Text display Panel"));

        JLabel lText = new JLabel("Display Text");
        lText.setFont(new Font("Helvetica", Font.PLAIN, 12));
        gridbag.setConstraints(lText, rowConstraints);
        panel.add(lText);

        final String desiderata = "If hopes were dupes,\nfears would be liars.\n"
                + "           -John Keats.\n" + "eN-Touch 1000\n"
                + "JavaPOS 1_5_613_02\n";
        // A 6-row, 19-column area whose lines are sent by the displayText button with line feeds
        // turned into carriage returns.
        taText = new JTextArea(desiderata, 6, 19);
        gridbag.setConstraints(taText, rowConstraints);
        panel.add(taText);

        // Changes the shared constraints in place. These insets stay for the rest of this panel
        // and for createIckPanel.
        rowConstraints.insets = new Insets(2, 2, 2, 2);// padding
        // Width 1 keeps displayText in the same row as the next button. Setting REMAINDER for
        // clearText then closes that row.
        rowConstraints.gridwidth = 1; // first pair of buttons in row
        rowConstraints.fill = GridBagConstraints.HORIZONTAL;
        JButton bDispTextLater = new JButton("displayText");
        bDispTextLater.setActionCommand("Text");
        gridbag.setConstraints(bDispTextLater, rowConstraints);
        bDispTextLater.addActionListener(this);
        panel.add(bDispTextLater);

        rowConstraints.gridwidth = GridBagConstraints.REMAINDER;
        JButton bClearTextLater = new JButton("clearText");
        bClearTextLater.setActionCommand("ClrText");
        bClearTextLater.addActionListener(this);
        gridbag.setConstraints(bClearTextLater, rowConstraints);
        panel.add(bClearTextLater);
        // end second row
        rowConstraints.fill = GridBagConstraints.NONE;

        JLabel lTextAt = new JLabel("Display Text At");
        lTextAt.setFont(new Font("Helvetica", Font.PLAIN, 12));
        gridbag.setConstraints(lTextAt, rowConstraints);
        panel.add(lTextAt);

        tfTextAt = new JTextField("That's all she wrote!", 22);
        gridbag.setConstraints(tfTextAt, rowConstraints);
        panel.add(tfTextAt);

        // BOTH lets displayTextAt fill its two-row cell. It is reset right after so later users of
        // buttonConstraints are not stretched.
        buttonConstraints.fill = GridBagConstraints.BOTH;

        JButton bDispTextAt = new JButton("displayTextAt");
        bDispTextAt.setActionCommand("TextAt");
        bDispTextAt.addActionListener(this);
        gridbag.setConstraints(bDispTextAt, buttonConstraints);
        panel.add(bDispTextAt);
        buttonConstraints.fill = GridBagConstraints.NONE;

        // The row and column labels and fields take default constraints and share a row, which
        // tfCol ends with rowConstraints.
        JLabel lRow = new JLabel(" Row");
        lRow.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(lRow);
        // The default row 28 and column 0 are parsed as they stand when displayTextAt is pressed.
        tfRow = new JTextField("28", 2);
        panel.add(tfRow);

        JLabel lCol = new JLabel("Col ");
        lCol.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(lCol);

        tfCol = new JTextField("0", 2);
        gridbag.setConstraints(tfCol, rowConstraints);
        panel.add(tfCol);

        JLabel lFont = new JLabel("Font");
        lFont.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(lFont);

        // Starts at index 5, "Underline", which the TextAt switch turns into 32 + 2 = 34.
        cbFont_ = new JComboBox(saFont_);
        cbFont_.setSelectedIndex(5);
        cbFont_.setBackground(Color.white);
        panel.add(cbFont_);

        return panel;
    } // createTextPanel

    /***************************************************************
     * Font Panel Element
     * 
     **************************************************************/
    private JPanel createFontPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(gridbag);
        // create a border and title for this panel
        panel.setBorder(BorderFactory.createTitledBorder("Font Panel"));

        // row 1
        buttonConstraints.fill = GridBagConstraints.BOTH;
        JButton bnSetFont = new JButton("Set Font");
        bnSetFont.setActionCommand("SetFont");
        bnSetFont.addActionListener(this);
        gridbag.setConstraints(bnSetFont, buttonConstraints);
        panel.add(bnSetFont);

        buttonConstraints.fill = GridBagConstraints.NONE;
        // HORIZONTAL lets each combo stretch across its row. It is set back to NONE before
        // returning so the panels built later start from NONE.
        rowConstraints.fill = GridBagConstraints.HORIZONTAL;

        JLabel lFont = new JLabel("Font");
        lFont.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(lFont);

        // The selected string is matched in the SetFont branch. Unmatched text would leave font 0.
        cbFont = new JComboBox(saFont);
        cbFont.setBackground(Color.white);
        gridbag.setConstraints(cbFont, rowConstraints);
        panel.add(cbFont);

        JLabel lStyle = new JLabel("Style");
        lStyle.setFont(new Font("Helvetica", Font.PLAIN, 12));
        panel.add(lStyle);

        cbStyle = new JComboBox(saStyle);
        cbStyle.setBackground(Color.white);
        gridbag.setConstraints(cbStyle, rowConstraints);
        panel.add(cbStyle);
        rowConstraints.fill = GridBagConstraints.NONE;

        return panel;
    } // createFontPanel

    /**
     * Returns true at once if a control already exists, which makes repeated calls harmless. Both
     * callers ignore the result.
     */
    public boolean
    bGetServiceObject() {
        if (coForm != null) {
            return true;
        }
        try { // create new control 
            // Registers this panel for data and error events right after creation, so events from
            // later device calls reach dataOccurred and errorOccurred.
            coForm = new Form(); // new control
            coForm.addDataListener(this);
            coForm.addErrorListener(this);
            logger.debug("Done creating Form control");
            return true;
        } catch (Throwable e) {
            logger.fatal("Could not create Form Control", e);
            coForm = null;
            return false;
        }
    } // bGetServiceObject
    
    /** Invoked when an action occurs. */
    public void actionPerformed(ActionEvent e) {
        // Each branch compares the action command against a fixed string. A JposException goes to
        // the detailed dialog; any other exception, such as a failed number parse or a bad list
        // index, goes to a short dialog.
        try {
            if (e.getActionCommand().equals("Open")) {
                // Opens by the logical name given to the constructor or the default. On success
                // only Close becomes available in place of Open.
                coForm.open(_logicalName);
                logger.debug("Form open");
                bnOpen.setEnabled(false);
                bnClose.setEnabled(true);
            } else if (e.getActionCommand().equals("Close")) {
                // Re-enables Open, Claim and Enable and disables the others, returning the buttons
                // to their start state.
                coForm.close();
                logger.debug("Form closed");
                bnClose.setEnabled(false);
                bnRelease.setEnabled(false);
                bnDisable.setEnabled(false);
                bnOpen.setEnabled(true);
                bnClaim.setEnabled(true);
                bnEnable.setEnabled(true);
            } else if (e.getActionCommand().equals("Enable")) {
                // Enables the device before turning data events on, so events can be delivered
                // once the device is active.
                coForm.setDeviceEnabled(true);
                logger.debug("Form enabled");
                coForm.setDataEventEnabled(true);
                coForm.setDataEventEnabled(true);
                bnEnable.setEnabled(false);
                bnDisable.setEnabled(true);
            } else if (e.getActionCommand().equals("Disable")) {
                // Turns data events off along with the device and swaps the Enable and Disable
                // buttons back.
                coForm.setDeviceEnabled(false);
                logger.debug("Form disabled");
                coForm.setDataEventEnabled(false);
                bnEnable.setEnabled(true);
                bnDisable.setEnabled(false);
            } else if (e.getActionCommand().equals("Claim")) {
                // Claims with a 100 ms timeout, the claim timeout argument of JavaPOS. On success
                // Release replaces Claim.
                coForm.claim(100);
                logger.debug("Form claimed");
                bnClaim.setEnabled(false);
                bnRelease.setEnabled(true);
            } else if (e.getActionCommand().equals("Release")) {
                // After release, Claim and Enable are offered again and Disable is turned off.
                coForm.release();
                logger.debug("Form released");
                bnClaim.setEnabled(true);
                bnRelease.setEnabled(false);
                bnEnable.setEnabled(true);
                bnDisable.setEnabled(false);
            } else if (e.getActionCommand().equals("Display")) {
                // With no selection the index is -1 and getElementAt throws. The general catch
                // then shows a dialog and clears the indeterminate bar.
                jpbForm.setIndeterminate(true);
                int idxform = lFormList.getSelectedIndex();
                String the_form = (String) listModel.getElementAt(idxform);
                logger.debug(the_form);
                coForm.startForm(the_form, false);
                jpbForm.setIndeterminate(false);
            } else if (e.getActionCommand().equals("DispStored")) {
                jpbForm.setIndeterminate(true);
                int idxform = lFormList.getSelectedIndex();
                String the_form = (String) listModel.getElementAt(idxform);
                logger.debug(the_form);
                // Same as Display except that startForm gets true.
                coForm.startForm(the_form, true);
                jpbForm.setIndeterminate(false);
            } else if (e.getActionCommand().equals("DispIck")) {
                // Parses the number and type fields at press time. Text that is not a number
                // raises NumberFormatException and is handled by the general catch.
                coForm.displayDataEntryForm(Integer.parseInt(tfIckNum.getText()), Integer.parseInt(tfIckType.getText()));
            } else if (e.getActionCommand().equals("Store")) {
                // Stores the selected name. getSelectedValue gives null when nothing is selected.
                coForm.storeForm((String) lFormList.getSelectedValue());
            } else if (e.getActionCommand().equals("StoreIck")) {
                // Sends the ICK name with the parsed number and true.
                coForm.storeForm(tfIck.getText(),
                        Integer.parseInt(tfIckNum.getText()), true);
            } else if (e.getActionCommand().equals("StoreAll")) {
                jpbForm.setIndeterminate(true);
                // Reads the form-list file and stores each line in turn on the calling thread,
                // with no progress steps.
                String forms_folder = (String) (_JposEntry
                        .getPropertyValue(PROP_FORM_LIST));

                BufferedReader in = new BufferedReader(new FileReader(
                        forms_folder));
                String aLine = "";
                while ((aLine = in.readLine()) != null) {
                    coForm.storeForm(aLine);
                }
                in.close();
                jpbForm.setIndeterminate(false);
            } else if (e.getActionCommand().equals("ClrScrn")) {
                coForm.clearScreen();
            } else if (e.getActionCommand().equals("ClrText")) {
                coForm.clearText();
            } else if (e.getActionCommand().equals("DeleteAll")) {
                coForm.deleteStoredForms();
            } else if (e.getActionCommand().equals("Compress")) {
                coForm.compressFlashMemory();
            } else if (e.getActionCommand().equals("SetFont")) {
                // The codes stay 0 when no branch matches. For example, WIDE_TALL with REV_VID_UL
                // gives setFont(1, 6).
                int font = 0;
                int style = 0;

                if (cbFont.getSelectedItem().equals("DEFAULT")) {
                    font = 0;
                } else if (cbFont.getSelectedItem().equals("WIDE_TALL")) {
                    font = 1;
                } else if (cbFont.getSelectedItem().equals("TALL")) {
                    font = 2;
                } else if (cbFont.getSelectedItem().equals("BOLD")) {
                    font = 6;
                }

                if (cbStyle.getSelectedItem().equals("DEFAULT")) {
                    style = 0;
                } else if (cbStyle.getSelectedItem().equals("ITALICS")) {
                    style = 1;
                } else if (cbStyle.getSelectedItem().equals("UNDERLINE")) {
                    style = 2;
                } else if (cbStyle.getSelectedItem().equals("UL_ITAL")) {
                    style = 3;
                } else if (cbStyle.getSelectedItem().equals("REV_VID")) {
                    style = 4;
                } else if (cbStyle.getSelectedItem().equals("REV_VID_ITAL")) {
                    style = 5;
                } else if (cbStyle.getSelectedItem().equals("REV_VID_UL")) {
                    style = 6;
                } else if (cbStyle.getSelectedItem().equals("REV_VID_UL_ITAL")) {
                    style = 7;
                }

                coForm.setFont(font, style);
            } else if (e.getActionCommand().equals("SetPrompt")) {
                // The prompt is always sent; the MAC follows only when MAC_ENABLED is set.
                coForm.setPrompt(tfPrompt.getText());
                if (MAC_ENABLED) {
                    coForm.setPromptMAC(tfPromptMAC.getText());
                }
            } else if (e.getActionCommand().equals("SetFS")) {
                coForm.setFormatSpecifier(tfFormat.getText());
                if (MAC_ENABLED) {
                    coForm.setFormatSpecifierMAC(tfFormatMAC.getText());
                }
            } else if (e.getActionCommand().equals("Keypad")) {
                // Uses the prompt field as the first keypad prompt and an empty string as the
                // second, then shows the keypad.
                coForm.setKeypadPrompts(tfPrompt.getText(), "");
                coForm.displayKeypad();
            } else if (e.getActionCommand().equals("Keyboard")) {
                coForm.setKeyboardPrompt(tfPrompt.getText());
                coForm.displayKeyboard();
            } else if (e.getActionCommand().equals("KeyedData")) {
                new JutDialog(coForm.getKeyedData());
            } else if (e.getActionCommand().equals("EndForm")) {
                // Ends the form and prints the last captured point to standard output. An empty
                // array makes the index -1 and falls into the general catch.
                coForm.endForm();
                Point[] laLast = coForm.getPointArray();
                Point xy = laLast[laLast.length - 1];
                System.out.println("x " + xy.x + " y " + xy.y);
            } else if (e.getActionCommand().equals("Source")) {
                // The path is ConfigPath plus a file part. For README the file part is
                // "README.txt"; for other names it is the registry property keyed by the form
                // name, taken untrimmed here, unlike the mouse listener.
                StringBuffer sb = new StringBuffer((String) (_JposEntry.getPropertyValue(PROP_FORM_PATH)));
                int idxform = lFormList.getSelectedIndex();
                String formName = (String) listModel.getElementAt(idxform);
                if (formName.equals("README")) {
                    sb.append(formName).append(".txt");
                } else {
                    sb.append((String) _JposEntry.getPropertyValue(formName));
                }
                IcfSrcDlg srcDlg = new IcfSrcDlg(sb.toString());
                srcDlg.show();
            } else if (e.getActionCommand().equals("Update")) {
                String forms_folder = (String) (_JposEntry
                        .getPropertyValue(PROP_FORM_LIST));
                // Opening the FileWriter truncates the list file, and the model is then written
                // one name per line in display order.
                BufferedWriter out = new BufferedWriter(new FileWriter(
                        forms_folder));
                int len = listModel.getSize();
                for (int idx = 0; idx < len; idx++) {
                    String line = (String) listModel.getElementAt(idx);
                    out.write(line, 0, line.length());
                    out.newLine();
                }
                out.close();
            } else if (e.getActionCommand().equals("Loop")) {
                // the LoopBMPs button has no action
            } else if (e.getActionCommand().equals("Text")) {
                // Joining the substring of each line rebuilds the full text, including its line
                // feeds.
                StringBuffer sbuf = new StringBuffer();
                int nLines = taText.getLineCount();
                String txtData = taText.getText();
                for (int idx = 0; idx < nLines; idx++) {
                    sbuf.append(txtData.substring(taText.getLineStartOffset(idx), taText.getLineEndOffset(idx)));
                }
                // Uses the platform default charset for both encoding and decoding. Each line-feed
                // byte becomes a carriage return, so "ab\ncd" is sent as "ab\rcd".
                byte[] bytes = sbuf.toString().getBytes();
                for (int idx = 0; idx < bytes.length; idx++) {
                    if (bytes[idx] == 0x0A) {
                        // \r = 0x0D
                        // \n = 0x0A
                        bytes[idx] = 0x0D;
                    }
                }
                String data = new String(bytes);
                coForm.displayText(data, 0);
            } else if (e.getActionCommand().equals("TextAt")) {
                int font = 0;
                int selIdx = cbFont_.getSelectedIndex();
                // Maps the combo position to a code. For example, Reverse at index 3 gives 2 + 64
                // = 66, and Italic at index 4 gives 16 + 2 = 18.
                switch (selIdx) {
                case 0: // default
                    font = 0;
                    break;
                case 1: // tall
                    font = 2;
                    break;
                case 2: // bold
                    font = 6;
                    break;
                case 3: // reverse
                    font = 2 + 64;
                    break;
                case 4: // italic
                    font = 16 + 2;
                    break;
                case 5: // underline
                    font = 32 + 2;
                    break;
                }

                // The row and column are parsed with Integer.valueOf and unboxed. Bad text ends in
                // the general exception dialog.
                coForm.displayTextAt(
                        Integer.valueOf(tfRow.getText()),
                        Integer.valueOf(tfCol.getText()),
                        tfTextAt.getText(), font);
            }
        } catch (JposException e1) {
            logger.fatal("Caught JposException: ", e1);
            // Clears the indeterminate bar in case the failing branch had turned it on.
            jpbForm.setIndeterminate(false);

            Vector message = new Vector();
            message.add("Jpos Exception:");
            message.add("Error Message: " + e1.getMessage());
            message.add("Origin: " + e1.getOrigException());
            // The result codes are turned into text by ErrorTranslations before being shown in the
            // dialog.
            message.add("Error code: "
                    + ErrorTranslations.sTranslateReturnCode(e1.getErrorCode()));
            message.add("Error code extended: "
                    + ErrorTranslations.sTranslateExtendedCode(e1
                            .getErrorCodeExtended()));
            JutDialog e2 = new JutDialog("Jpos Exception", message);

            // When the message matches this text, ignoring case, the control is dropped and a new
            // one is created and registered, so the next Open starts on a fresh control.
            if (e1.getMessage().equalsIgnoreCase("Form open failed at bso")) {
                coForm = null;
                bGetServiceObject();
            }
        } catch (Exception e3) {
            // Covers failures other than JposException, such as parse errors, list index errors
            // and file errors from Update.
            logger.fatal("Caught Exception", e3);
            new JutDialog("Exception", e3.getMessage());
            jpbForm.setIndeterminate(false);
        }
    } // actionPerformed

    /** watches Data */
    public void dataOccurred(DataEvent e) {
        // On each data event the form is ended and its survey data read. Any JposException is
        // logged, and data events are re-enabled in either case.
        try {
            logger.info("DatEvent status: " + (e).getStatus());
            coForm.endForm();
            byte[] lcaTemp = coForm.getSurveyData();
            // i is advanced inside the log call, so each pass logs two bytes. For 5 bytes the
            // pairs are (0,1), (2,3) and then byte 4 with an empty second value.
            for (int i = 0; i < lcaTemp.length; i++) {
                logger.info(lcaTemp[i++] + " " + ((i < lcaTemp.length) ? String.valueOf(lcaTemp[i]) : ""));
            }
        } catch (JposException JPe) {
            logger.fatal("JposException while reading data", JPe);
        }
        try {
            // JavaPOS clears DataEventEnabled when it delivers a data event, so it is set again
            // here to receive the next one.
            coForm.setDataEventEnabled(true);
        } catch (Exception Ie) {
            logger.fatal("Exception at setting data events enable", Ie);
            new JutDialog("Exception", Ie.getMessage());
        }
    } // dataOccurred

    /** watches for error */
    public void errorOccurred(ErrorEvent e) {
        // Logs the error code and source and then sets data events on again, so events continue
        // after an error.
        logger.info("Error Event: " + e.getErrorCode() + e.getSource());
        try {
            coForm.setDataEventEnabled(true);
        } catch (JposException JPe) {
            logger.fatal("JposException: " + JPe);
        }
    } // errorOccurred

    /**
     * Replaces listModel with a new model, so it must run before any code that reads the list. It
     * is called once, from createFormListPanel.
     */
    private void prepareFormList() throws IOException {
        BufferedReader in = null;
        String forms_folder = (String) (_JposEntry.getPropertyValue(PROP_FORM_LIST));
        try {
            listModel = new DefaultListModel(); // List model
            in = new BufferedReader(new FileReader(forms_folder));
            String line =null;
            // Each line becomes one entry as read: duplicates and empty lines are kept and order
            // is preserved.
            while ((line = in.readLine()) != null) {
                listModel.addElement(line);
            }
            in.close();
        } catch (FileNotFoundException fnf) {
            // A missing file leaves an empty model, so the list is still built below and shows no
            // entries.
            new JutDialog("Exception while loading form", fnf.getMessage());
            if (in != null) {
                in.close();
            }
        } catch (IOException ioe) {
            new JutDialog("Exception while loading form", ioe.getMessage());
            in.close();
        }
        lFormList = new JList(listModel);
        lFormList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lFormList.setLayoutOrientation(JList.VERTICAL_WRAP);
        // Selects the first entry, which has no effect on an empty list. The selection listener is
        // added afterwards, so valueChanged does not run before bRemoveForm is created.
        lFormList.setSelectedIndex(0);
        lFormList.addListSelectionListener(this);
        // The field initializer has already run before the constructor body, so this listener is
        // not null here.
        lFormList.addMouseListener(mouseListener);
        lFormList.setVisibleRowCount(3);
    } // prepareFormList
    
    /**
     * Field listener for the form list. It shows the source dialog for the row just clicked.
     */
    MouseListener mouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent mouseEvent) {
            // Only single clicks act. The click has already moved the selection, so the selected
            // index is the clicked row.
            if (mouseEvent.getClickCount() == 1) { // single click
                // Show the source of the selected form.
                StringBuffer sb = new StringBuffer((String) (_JposEntry.getPropertyValue(PROP_FORM_PATH)));
                int idxform = lFormList.getSelectedIndex();
                if (idxform == -1) {
                    return;
                }
                // Trims the name before checking for README and before using it as the registry
                // key for the form's file.
                String formName = ((String) listModel.getElementAt(idxform)).trim();
                if (formName.equals("README")) {
                    sb.append(formName).append(".txt");
                } else {
                    sb.append((String) _JposEntry.getPropertyValue(formName));
                }

                IcfSrcDlg srcDlg = null;
                // A failure to build the dialog is logged and leaves srcDlg null, which the check
                // below turns into an early return.
                try {
                    srcDlg = new IcfSrcDlg(sb.toString());
                } catch (Exception einit) {
                    logger.fatal("Could not do form source dialog");
                }

                if (srcDlg == null) {
                    logger.fatal("Form source dialog is null");
                    return;
                }
                srcDlg.show();

            }
        }
    };

    /** This listener listens for changes to the selection in the form list. */
    public void valueChanged(ListSelectionEvent e) {
        // Acts only on the final event of a selection change, enabling Remove exactly when a row
        // is selected.
        if (e.getValueIsAdjusting() == false) {
            if (lFormList.getSelectedIndex() == -1) {
                bRemoveForm.setEnabled(false); // No selection, disable remove
            } else {
                bRemoveForm.setEnabled(true);// Selection, enable remove
            }
        }
    }

    /** Listens to the insert button and the form name field. */
    class AddFormListener implements ActionListener, DocumentListener {
        private boolean alreadyEnabled = false;
        private JButton button;

        public AddFormListener(JButton button) {
            this.button = button;
        }

        // Required by ActionListener.
        public void actionPerformed(ActionEvent e) {
            String name = tfFormName.getText();

            // User didn't type in a unique name...
            if (name.equals("") || alreadyInList(name)) {
                Toolkit.getDefaultToolkit().beep();
                tfFormName.requestFocusInWindow();
                tfFormName.selectAll();
                return;
            }

            // Inserts after the selected row, or at the top when nothing is selected. With row 2
            // selected, the new name goes to index 3.
            int index = lFormList.getSelectedIndex(); // get selected index
            if (index == -1) { // no selection, so insert at beginning
                index = 0;
            } else { // add after the selected item
                index++;
            }

            listModel.insertElementAt(tfFormName.getText(), index);

            // Reset the text field.
            tfFormName.requestFocusInWindow();
            // Clearing the field fires removeUpdate on an empty document, which disables the
            // insert button.
            tfFormName.setText("");

            // Select the new item and make it visible.
            lFormList.setSelectedIndex(index);
            lFormList.ensureIndexIsVisible(index);
        }

        // This method tests for string equality. You could certainly
        // get more sophisticated about the algorithm. For example,
        // you might want to ignore white space and capitalization.
        protected boolean alreadyInList(String name) {
            return listModel.contains(name);
        }

        // Required by DocumentListener.
        public void insertUpdate(DocumentEvent e) {
            // Any insertion means the field has text, so the button may be enabled.
            enableButton();
        }

        // Required by DocumentListener.
        public void removeUpdate(DocumentEvent e) {
            // A removal disables the button only when the field ends up empty; otherwise the state
            // is left as it was.
            handleEmptyTextField(e);
        }

        // Required by DocumentListener.
        public void changedUpdate(DocumentEvent e) {
            if (!handleEmptyTextField(e)) {
                enableButton();
            }
        }

        private void enableButton() {
            // Enables the button unless alreadyEnabled is set.
            if (!alreadyEnabled) {
                button.setEnabled(true);
            }
        }

        private boolean handleEmptyTextField(DocumentEvent e) {
            // An empty document disables the button and clears alreadyEnabled. It returns true so
            // changedUpdate skips enabling.
            if (e.getDocument().getLength() <= 0) {
                button.setEnabled(false);
                alreadyEnabled = false;
                return true;
            }
            return false;
        }
    } // AddFormListener class

    /** Delete button listener. */
    class RemoveFormListener implements ActionListener {
        /**
         * Removes the selected row and then selects the row now at the same position, moving back
         * one row when the last row was removed.
         */
        public void actionPerformed(ActionEvent e) {
            // Remove the selected item in the list.
            int index = lFormList.getSelectedIndex();
            if (index == -1) {
                bRemoveForm.setEnabled(false);
                return;
            }
            listModel.remove(index);

            int size = listModel.getSize();

            if (size == 0) { // Nothing left, disable removing.
                bRemoveForm.setEnabled(false);
            } else { // Select an index.
                // For example, removing index 2 from 3 rows leaves size 2; index equals size, so
                // row 1 is selected.
                if (index == listModel.getSize()) {
                    // removed item in last position
                    index--;
                }
                lFormList.setSelectedIndex(index);
                lFormList.ensureIndexIsVisible(index);
            }
        }
    } // RemoveFormListener

    /**
     * This method creates a GridBagLayout for the panel, and prepares
     * GridBagConstraints objects for use in adding components to this layout
     * manager.
     */
    private boolean setGrids() {
        // create an instance of GridBagLayout
        gridbag = new GridBagLayout();

        // create an instance of GridBagConstraints
        rowConstraints = new GridBagConstraints();
        // configure the constraints
        rowConstraints.gridwidth = GridBagConstraints.REMAINDER; // End row
        // A REMAINDER width with height 1 makes each component that uses rowConstraints end its
        // row. The panel builders change these values later.
        rowConstraints.gridheight = 1;
        rowConstraints.weightx = 1.0; // expand in x on resize event
        buttonConstraints = new GridBagConstraints();
        buttonConstraints.gridwidth = 1; // one column wide
        // Two rows tall, so a button sits beside two stacked rows of fields, as in the prompt and
        // format groups.
        buttonConstraints.gridheight = 2; // 2 rows tall
        buttonConstraints.weighty = 1.0; // expand in y on resize event
        tallConstraints = new GridBagConstraints();
        tallConstraints.gridwidth = 1; // one column wide
        tallConstraints.gridheight = 3; // 3 rows tall
        tallConstraints.weightx = 1.0; // expand in x on resize event
        // Returns true in every case; the constructor ignores the result.
        return true;
    } // setGrids

    /**
     * Labels for the insert and remove buttons of the form list panel.
     */
    private static final String sInsertString = "Insert";
    private static final String sDeleteString = "Remove";
    /** values for the Special combobox */
    public static final String[] saFont_ = { "Default", // 0
            "Tall", // 2
            "Bold", // 6
            "Reverse", // 64 + 2
            "Italic", // 16 + 2
            "Underline" // 32 + 2
    };
    /** values for the Font combobox */
    public static final String[] saFont = { "DEFAULT", // 0
            "WIDE_TALL", // 1
            "TALL", // 2
            "BOLD" // 6
    };
    /** values for the Style combobox */
    public static final String[] saStyle = { "DEFAULT", // 0
            "ITALICS", // 1
            "UNDERLINE", // 2
            "UL_ITAL", // 3
            "REV_VID", // 4
            "REV_VID_ITAL", // 5
            "REV_VID_UL", // 6
            "REV_VID_UL_ITAL" // 7
    };
}  // class
