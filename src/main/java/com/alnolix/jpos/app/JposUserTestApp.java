/*
 * Builds and runs a Swing desktop tool for exercising point-of-sale device panels, with a small
 * text log editor beside them. main reads device names and a log4j configuration path from the
 * command line, shows a splash window, configures logging and constructs the frame. The
 * constructor asks the user to pick a device model. It then builds a card panel with one control
 * panel per device service, plus a toolbar combo box whose items are the card names, so choosing
 * an item flips the visible card. A text area at the bottom is both the log written by log and a
 * plain text document that the File menu and toolbar can create, open and save, with
 * m_bTextChanged tracking unsaved edits.
 */
package com.alnolix.jpos.app;

import com.alnolix.jpos.Version;
import com.alnolix.jpos.app.i6k.FormControlPanel;
import com.alnolix.jpos.app.i6k.LineDisplayControlPanel;
import com.alnolix.jpos.app.i6k.MSRControlPanel;
import com.alnolix.jpos.app.i6k.PINPadControlPanel;
import com.alnolix.jpos.app.i6k.SigCapControlPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 ** This class defines a Swing's JFrame for the User Test Application.
 **/
@SuppressWarnings("serial")
public class JposUserTestApp extends JFrame
implements ItemListener, JutaConst {
    boolean inAnApplet = true;

    /**
     * Title of the chosen device, set by createControlsPanel; the About internal frame also uses
     * it as its title.
     */
    private String m_sDeviceName = "";
    /**
     * Numeric model set in createControlsPanel, for example 6770 for "Ingenico 6770", 1000 for the
     * eN-Touch and 0 for the combo choice; the README button switches on it.
     */
    private int m_nDeviceModel;
    /**
     * Device names taken from all but the last command-line argument. It is static because main
     * fills it before the frame exists, and only the combo choice reads it. It stays null when no
     * arguments are given.
     */
    private static String[] m_saDevices;
    /**
     * Card names for the toolbar combo box, filled by whichever panel builder runs. Each entry
     * must equal the name its card was added under, because itemStateChanged passes the selected
     * item straight to CardLayout.show.
     */
    private  String[] m_cbaItems;
    /**
     * Holds one control panel per device service under a CardLayout; itemStateChanged reads that
     * layout back from it.
     */
    private JPanel m_CardsPanel;
    /**
     * Created once in createFileMenu and shared by open and save, so the directory last browsed
     * carries over between dialogs.
     */
    protected JFileChooser jFileChooser;
    /**
     * File behind the text area; null means the document is untitled and the next save asks for a
     * path.
     */
    protected File m_CurrentFile;
    /**
     * Set by UpdateListener on any edit and cleared after New, Open or a successful save;
     * promptToSave and the menu Save action consult it.
     */
    protected boolean m_bTextChanged = false;

    /**
     * Shared by log, eraseText and the document actions, so logged lines and edited text live in
     * the same buffer and are saved together.
     */
    private JTextArea m_taDoc;
    private static Logger logger = Logger.getLogger(JposUserTestApp.class);

    // A main method for JFrame version
    public static void main(String args[]){

        // Load the splash screen
        SplashWindow splashScreen = new SplashWindow();
        // The splash stays up while the constructor runs, including the device selection dialog,
        // and is killed only after the frame is packed.
        splashScreen.showSplash();

        // Device names come first, the log4j configuration file is the last argument
        String sLog4jConfig = "res/configlog.xml";
        // Example: the arguments A B cfg.xml give the config path "cfg.xml" and m_saDevices
        // {"A","B"}; a single argument is taken as the config path and leaves an empty device
        // list.
        if( args != null && args.length > 0 ){
            sLog4jConfig = args[args.length-1];
            m_saDevices = new String[args.length-1];
            for( int i = 0; i < (args.length-1); i++ )
                m_saDevices[i]=args[i];
        }
        // Must run before the frame is constructed, so that the constructor's log calls use this
        // configuration.
        DOMConfigurator.configure(sLog4jConfig);

        // Construct the frame
        JposUserTestApp frame = new JposUserTestApp();
        frame.inAnApplet = false;

        // Closing the window ends the process without the unsaved-changes prompt that New and Open
        // use.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // pack sizes the frame from its components' preferred sizes, replacing the 600 by 500 set
        // in the constructor.
        frame.pack();
        // Kill the splash screen
        splashScreen.killSplash();
        frame.setVisible(true);
    }

    // Construct the frame
    public JposUserTestApp() {    	
        setSize(600, 500);
        // The desktop pane is given a BorderLayout, so the toolbar, cards and text area fill the
        // north, centre and south regions instead of being placed by absolute bounds.
        JDesktopPane mdi = new JDesktopPane();
        getContentPane().add(mdi);
//        Set background color to black
        mdi.setBackground(Color.black);
        mdi.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        mdi.setLayout(new BorderLayout());

        JMenuBar MenuBar = null;
        JPanel TextAreaPanel = null;
        m_CardsPanel = null;
        JToolBar ToolBar = null;

        // Order matters: createControlsPanel fills m_cbaItems, which createToolbar hands to the
        // combo box, so the toolbar must be built after the cards panel.
        try {
            MenuBar = createMenuBar();
            TextAreaPanel = createTextAreaPanel();
            m_CardsPanel = createControlsPanel();
            logger.info( m_CardsPanel == null ? "m_CardsPanel is null" : "m_CardsPanel is not null");
            ToolBar = createToolbar();
        }
        catch (Exception e) {
            // A cancelled device dialog throws from createControlsPanel and lands here. The four
            // messages show which components were built before the failure, each logged with the
            // same exception.
            logger.fatal( (MenuBar == null ? "MenuBar is NULL" : "MenuBar created."), e );
            logger.fatal( (TextAreaPanel == null ? "TextAreaPanel is NULL" : "Created text area panel"), e );
            logger.fatal( (m_CardsPanel == null ? "Cards is NULL" : "Created control panels"), e );
            logger.fatal( (ToolBar == null ? "ToolBar is NULL" : "Created Tool Bar"), e );
        }

        setJMenuBar(MenuBar);

        mdi.add(TextAreaPanel, BorderLayout.SOUTH);
        mdi.add(m_CardsPanel, BorderLayout.CENTER);
        mdi.add(ToolBar,BorderLayout.NORTH);
    }

    /**
     * Wraps the shared text area in a scroll pane with both scroll bars always shown; the 12 rows
     * by 28 columns set its preferred size, and so the height of the south region.
     */
    protected JPanel createTextAreaPanel() {
        JPanel TextAreaPanel = new JPanel(new BorderLayout());
        TextAreaPanel.setBounds(10, 10, 600, 400);

        m_taDoc = new JTextArea("",12,28);
        m_taDoc.setBackground(Color.LIGHT_GRAY);
        JScrollPane scrollPane = new JScrollPane(m_taDoc,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        TextAreaPanel.add(scrollPane, BorderLayout.CENTER);
        return TextAreaPanel;
    }

    /**
     * Builds the toolbar: New, Open and Save buttons, the card selector combo box, and a README
     * viewer button.
     */
    protected JToolBar createToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        URL imageURL;
        imageURL = JposUserTestApp.class.getResource("images/New24.gif");
        Icon newIcon = new ImageIcon(imageURL);
        JButton btNew = new JButton(newIcon);
        btNew.setToolTipText("New document");
        btNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                // promptToSave returning false means the user cancelled or the save failed, so the
                // current text is kept.
                if ( !promptToSave() )
                    return;
                newDocument();
            }
        });
        toolbar.add(btNew);

        imageURL = JposUserTestApp.class.getResource("images/Open24.gif");
        Icon openIcon = new ImageIcon(imageURL);
        JButton btOpen = new JButton(openIcon);
        btOpen.setToolTipText("Open file");
        btOpen.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if ( !promptToSave() )
                    return;
                openDocument();
            }
        });
        toolbar.add(btOpen);

        imageURL = JposUserTestApp.class.getResource("images/Save24.gif");
        Icon saveIcon = new ImageIcon(imageURL);
        JButton btSave = new JButton(saveIcon);
        btSave.setToolTipText("Save changes to current file");
        btSave.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Unlike the menu Save action, this saves even when nothing changed; with no
                // current file it opens the save dialog first.
                saveFile(false);
            }
        });
        toolbar.add(btSave);


        // Reads m_cbaItems as the panel builder left it, so the combo shows the card names that
        // were registered; the frame itself handles selection through itemStateChanged.
        JComboBox combo = new JComboBox(m_cbaItems);
        combo.setBackground(Color.white);
        combo.setEditable(false);
        combo.addItemListener(this);
        toolbar.add(combo);


        imageURL = JposUserTestApp.class.getResource("images/Prop24.gif");
        Icon propIcon = new ImageIcon(imageURL);
        JButton btProp = new JButton(propIcon);
        btProp.setToolTipText("View README file");
        btProp.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Model 1000 (eN-Touch) uses IcfSrcDlg, and every other model, including 0 for the
                // combo choice, uses IcgSrcDlg with the model number. A construction failure is
                // only logged, and no dialog is shown.
                switch (m_nDeviceModel ) {
                case 1000: // eN-Touch 1000
                IcfSrcDlg iccsd = null;
                    try {
                         iccsd = new IcfSrcDlg("README");
                     }
                     catch (Exception ex) {
                         logger.warn("Could not display README file");
                     }
                     if (iccsd != null)
                         iccsd.show();
                    break;
                 default:
                     IcgSrcDlg icssd = null;
                     try {
                         icssd = new IcgSrcDlg("README", m_nDeviceModel);
                     }
                     catch (Exception ex) {
                         logger.warn("Could not display README file");
                     }
                     if (icssd != null)
                         icssd.show();
                    break;
                }
            }
        });
        toolbar.add(btProp);

        return toolbar;
    }


    /**
     * Shows a device selection dialog and dispatches on the chosen string. Each known choice sets
     * m_sDeviceName, m_nDeviceModel and the frame title, then returns that model's card panel.
     * Cancelling the dialog throws, and an unmatched string returns null.
     */
    private JPanel createControlsPanel() throws Exception {
        URL iconURL = JposUserTestApp.class.getResource("images/logo.gif");
        // These strings must match the equals tests below character for character; a new entry
        // needs its own branch.
        String[] items = {"eN-Touch 1000","Ingenico 6770","Ingenico 6550","Ingenico 6510","Ingenico 6780","Ingenico 6580","Ingenico 3070","Ingenico Combo"};

            String device = (String)JOptionPane.showInputDialog(this,"Select device\n" +
                    "Click OK to continue", "JposUserTestApp",
                    JOptionPane.INFORMATION_MESSAGE, new ImageIcon(iconURL), items, "Set up SigCap");
            logger.debug( device == null ? "device selected is null" : device);
            // showInputDialog returns null when the user cancels or closes the dialog.
            if (device == null)
                throw( new Exception("device property value is null"));
            
        if (device.equals("eN-Touch 1000")){
        	m_sDeviceName = "eN-Touch 1000";
        	m_nDeviceModel = 1000;
        	setTitle(m_sDeviceName);
        	// Each branch returns before the next test, so exactly one builder runs and fills
        	// m_cbaItems.
        	return createEt1kCtrlsPanel();
        }

        if (device.equals("Ingenico 6770")){
        	m_sDeviceName = "Ingenico 6770";
        	m_nDeviceModel = 6770;
        	setTitle(m_sDeviceName);
        	return createI6770CtrlsPanel();
        }

        if (device.equals("Ingenico 6550")){
            	m_sDeviceName = "Ingenico 6550";
            	m_nDeviceModel = 6550;
            	setTitle(m_sDeviceName);
            	return createI6550CtrlsPanel();
        }

        if (device.equals("Ingenico 6510")){
    	    	m_sDeviceName = "Ingenico 6510";
            	m_nDeviceModel = 6510;
            	setTitle(m_sDeviceName);
            	return createI6510CtrlsPanel();
        }

        if (device.equals("Ingenico 6780")){
    	    	m_sDeviceName = "Ingenico 6780";
            	m_nDeviceModel = 6780;
            	setTitle(m_sDeviceName);
            	return createI6780CtrlsPanel();
        }

        if (device.equals("Ingenico 6580")){
    	    	m_sDeviceName = "Ingenico 6580";
            	m_nDeviceModel = 6580;
            	setTitle(m_sDeviceName);
            	return createI6580CtrlsPanel();
        }

        if (device.equals("Ingenico 3070")){
    	    	m_sDeviceName = "Ingenico 3070";
            	m_nDeviceModel = 3070;
            	setTitle(m_sDeviceName);
            	return createI3070CtrlsPanel();
        }

        // The combo choice takes its services from the command-line device list rather than a
        // fixed set, and its model number 0 sends the README button to the default branch.
        if (device.equals("Ingenico Combo")){
    	    	m_sDeviceName = "Ingenico Combo";
            	m_nDeviceModel = 0;
            	setTitle(m_sDeviceName);
            	return createComboPanel();
        }

        logger.debug("Unknown device returning null");
        return null;

    }
    

    /**
     * Builds cards from the command-line device names. The first loop turns each name into its
     * index in INGENICO_DEVICES, and the second loop maps that index to a panel class and a card
     * name.
     */
    private JPanel createComboPanel() {
        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        // Create a list of Ingenico devices
        int[] iaSelectedDevices = new int[m_saDevices.length];
        m_cbaItems = new String[m_saDevices.length];
        int nCount = 0;
        
        for( int i = 0; i < m_saDevices.length; i++ ){
        	for( int j = 0; j < INGENICO_DEVICES.length; j++ ){
        		// Matches are packed from slot 0 in argument order, so for names whose indices are
        		// 2 and 8 the array starts {2, 8}.
        		if( m_saDevices[i].equals(INGENICO_DEVICES[j])){
        			iaSelectedDevices[nCount++] = j;
        		}
        	}
        }
        
        // Reset so that the second loop packs card names into m_cbaItems from slot 0.
        nCount = 0;
        for( int i = 0; i < iaSelectedDevices.length; i++ ){
        	// The case numbers are positions in INGENICO_DEVICES, so reordering that array changes
        	// which panel class each name gets. Indices 10 to 14 select the eN-Touch panels from
        	// the et1k package, and the rest select the Ingenico panels imported above. Indices
        	// not listed add no card.
        	switch( iaSelectedDevices[i] ){
        	case 0:
                // Each panel receives the device name from INGENICO_DEVICES, while the card is
                // registered under a fixed label that is also written to m_cbaItems for the combo.
                CardsPanel.add(new FormControlPanel(INGENICO_DEVICES[0]), "Form_6770");
                m_cbaItems[nCount++] = "Form_6770";
                break;
        	case 1:
                CardsPanel.add(new SigCapControlPanel(INGENICO_DEVICES[1]), "SigCap_6770");
                m_cbaItems[nCount++] = "SigCap_6770";
        		break;
        	case 2:
                CardsPanel.add(new MSRControlPanel(INGENICO_DEVICES[2]),"MSR_6770");
                m_cbaItems[nCount++] = "MSR_6770";
        		break;
        	case 3:
                CardsPanel.add(new PINPadControlPanel(INGENICO_DEVICES[3]), "PINPad_6770");
                m_cbaItems[nCount++] = "PINPad_6770";
        		break;
        	case 4:        
                CardsPanel.add(new LineDisplayControlPanel(INGENICO_DEVICES[4]), "LineDisp_6770"  );
                m_cbaItems[nCount++] = "LineDisp_6770";
        		break;
        	case 5:
                CardsPanel.add(new FormControlPanel(INGENICO_DEVICES[5]), "Form_6550");
                m_cbaItems[nCount++] = "Form_6550";
                break;
        	case 6:
                CardsPanel.add(new SigCapControlPanel(INGENICO_DEVICES[6]), "SigCap_6550");
                m_cbaItems[nCount++] = "SigCap_6550";
        		break;
        	case 7:
                CardsPanel.add(new MSRControlPanel(INGENICO_DEVICES[7]),"MSR_6550"); 
                m_cbaItems[nCount++] = "MSR_6550";
        		break;
        	case 8:
                CardsPanel.add(new PINPadControlPanel(INGENICO_DEVICES[8]), "PINPad_6550");
                m_cbaItems[nCount++] = "PINPad_6550";
        		break;
        	case 9:
                CardsPanel.add(new LineDisplayControlPanel(INGENICO_DEVICES[9]), "LineDisp_6550"  );
                m_cbaItems[nCount++] = "LineDisp_6550";
        		break;
        	case 10:
                CardsPanel.add(new com.alnolix.jpos.app.et1k.FormControlPanel(INGENICO_DEVICES[10]), "Form_1000");
                m_cbaItems[nCount++] = "Form_1000";
                break;
        	case 11:
                CardsPanel.add(new com.alnolix.jpos.app.et1k.SigCapControlPanel(INGENICO_DEVICES[11]), "SigCap_1000");
                m_cbaItems[nCount++] = "SigCap_1000";
        		break;
        	case 12:
                CardsPanel.add(new com.alnolix.jpos.app.et1k.MSRControlPanel(INGENICO_DEVICES[12]),"MSR_1000"); 
                m_cbaItems[nCount++] = "MSR_1000";
        		break;
        	case 13:
                CardsPanel.add(new com.alnolix.jpos.app.et1k.PINPadControlPanel(INGENICO_DEVICES[13]), "PINPad_1000");
                m_cbaItems[nCount++] = "PINPad_1000";
        		break;
        	case 14:        
                CardsPanel.add(new com.alnolix.jpos.app.et1k.LineDisplayControlPanel(INGENICO_DEVICES[14]), "LineDisp_1000"  );
                m_cbaItems[nCount++] = "LineDisp_1000";
        		break;
        	case 15:
                CardsPanel.add(new FormControlPanel(INGENICO_DEVICES[15]), "Form_6510");
                m_cbaItems[nCount++] = "Form_6510";
                break;
        	case 16:
                CardsPanel.add(new MSRControlPanel(INGENICO_DEVICES[16]),"MSR_6510"); 
                m_cbaItems[nCount++] = "MSR_6510";
        		break;
        	case 17:
                CardsPanel.add(new PINPadControlPanel(INGENICO_DEVICES[17]), "PINPad_6510");
                m_cbaItems[nCount++] = "PINPad_6510";
        		break;
        	case 18:        
                CardsPanel.add(new LineDisplayControlPanel(INGENICO_DEVICES[18]), "LineDisp_6510"  );
                m_cbaItems[nCount++] = "LineDisp_6510";
        		break;
        	case 19:
                CardsPanel.add(new FormControlPanel(INGENICO_DEVICES[19]), "Form_6780");
                m_cbaItems[nCount++] = "Form_6780";
                break;
        	case 21:
                CardsPanel.add(new MSRControlPanel(INGENICO_DEVICES[21]),"MSR_6780"); 
                m_cbaItems[nCount++] = "MSR_6780";
        		break;
        	case 22:
                CardsPanel.add(new PINPadControlPanel(INGENICO_DEVICES[22]), "PINPad_6780");
                m_cbaItems[nCount++] = "PINPad_6780";
        		break;
        	case 23:        
                CardsPanel.add(new LineDisplayControlPanel(INGENICO_DEVICES[23]), "LineDisp_6780"  );
                m_cbaItems[nCount++] = "LineDisp_6780";
        		break;
        	default:
        		break;
        	}
        }
        
        return CardsPanel;
    }

    /**
     * eN-Touch 1000 variant: five cards from the et1k package, each panel given the same string it
     * is registered under. CardLayout shows the first card added, SigCap_1000, which is also the
     * combo's first item.
     */
    private JPanel createEt1kCtrlsPanel(){

        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        // Capacity 7 leaves two slots unfilled by the five cards below; nCount is the index of the
        // next free slot.
        m_cbaItems = new String[7];  // 7 is enough

        int nCount = 0;

        // Create a Sig Cap tab
        logger.info("Creating et1k sig cap panel");
        CardsPanel.add(new com.alnolix.jpos.app.et1k.SigCapControlPanel ("SigCap_1000") , "SigCap_1000");
        m_cbaItems[nCount++] = "SigCap_1000";

        // Create an MSR tab
        logger.info("Creating et1k MSR panel");
        CardsPanel.add(new com.alnolix.jpos.app.et1k.MSRControlPanel("MSR_1000"),"MSR_1000");
        m_cbaItems[nCount++] = "MSR_1000";

        // Create an PINPad tab
        logger.info("Creating et1k PINPad panel");
        CardsPanel.add(new com.alnolix.jpos.app.et1k.PINPadControlPanel("PINPad_1000"), "PINPad_1000");
        m_cbaItems[nCount++] = "PINPad_1000";

        // LineDisplay
        logger.info("Creating et1k Line display panel");
        CardsPanel.add(new com.alnolix.jpos.app.et1k.LineDisplayControlPanel("LineDisp_1000"), "LineDisp_1000"  );
        m_cbaItems[nCount++] = "LineDisp_1000";

        // Form
        logger.info("Creating et1k Form panel");
        CardsPanel.add(new com.alnolix.jpos.app.et1k.FormControlPanel("Form_1000"), "Form_1000");
        m_cbaItems[nCount++] = "Form_1000";

        return CardsPanel;
    }

    /**
     * Same pattern for the 6770 with the Ingenico panels: five cards, each card name equal to the
     * name passed to its panel, with SigCap_6770 added first and so shown first.
     */
    private JPanel createI6770CtrlsPanel(){

        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        m_cbaItems = new String[7];

        int nCount = 0;

        // Create a Sig Cap tab
        logger.info("Creating i6770 Sig cap panel");
        CardsPanel.add(new SigCapControlPanel ("SigCap_6770") , "SigCap_6770");
        m_cbaItems[nCount++] = "SigCap_6770";

        // Create an MSR tab
        logger.info("Creating i6770 MSR panel");
        CardsPanel.add(new MSRControlPanel("MSR_6770"),"MSR_6770");
        m_cbaItems[nCount++] = "MSR_6770";

        // Create an PINPad tab
        logger.info("Creating i6770 PINPad panel");
        CardsPanel.add(new PINPadControlPanel("PINPad_6770"), "PINPad_6770");
        m_cbaItems[nCount++] = "PINPad_6770";

        // LineDisplay
        logger.info("Creating i6770 LD panel");
        CardsPanel.add(new LineDisplayControlPanel("LineDisp_6770"), "LineDisp_6770"  );
        m_cbaItems[nCount++] = "LineDisp_6770";

        // Form
        logger.info("Creating i6770 Form panel");
        CardsPanel.add(new FormControlPanel("Form_6770"), "Form_6770");
        m_cbaItems[nCount++] = "Form_6770";

        return CardsPanel;
    }

    /**
     * 6550 variant with the same five services in the same order.
     */
    private JPanel createI6550CtrlsPanel(){

        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        m_cbaItems = new String[7];

        int nCount = 0;

        // Create a Sig Cap tab
        logger.info("Creating i6550 Sig cap panel");
        CardsPanel.add(new SigCapControlPanel ("SigCap_6550") , "SigCap_6550");
        m_cbaItems[nCount++] = "SigCap_6550";

        // Create an MSR tab
        logger.info("Creating i6550 MSR panel");
        CardsPanel.add(new MSRControlPanel("MSR_6550"),"MSR_6550");
        m_cbaItems[nCount++] = "MSR_6550";

        // Create an PINPad tab
        logger.info("Creating i6550 PINPad panel");
        CardsPanel.add(new PINPadControlPanel("PINPad_6550"), "PINPad_6550");
        m_cbaItems[nCount++] = "PINPad_6550";

        // LineDisplay
        logger.info("Creating i6550 LD panel");
        CardsPanel.add(new LineDisplayControlPanel("LineDisp_6550"), "LineDisp_6550"  );
        m_cbaItems[nCount++] = "LineDisp_6550";

        // Form
        logger.info("Creating i6550 Form panel");
        CardsPanel.add(new FormControlPanel("Form_6550"), "Form_6550");
        m_cbaItems[nCount++] = "Form_6550";

        return CardsPanel;
    }

    /**
     * The 6510 variant has no signature capture card, so its four cards start with MSR_6510, which
     * is shown first.
     */
    private JPanel createI6510CtrlsPanel(){

        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        m_cbaItems = new String[7];

        int nCount = 0;

        // Create an MSR tab
        logger.info("Creating i6510 MSR panel");
        CardsPanel.add(new MSRControlPanel("MSR_6510"),"MSR_6510");
        m_cbaItems[nCount++] = "MSR_6510";

        // Create an PINPad tab
        logger.info("Creating i6510 PINPad panel");
        CardsPanel.add(new PINPadControlPanel("PINPad_6510"), "PINPad_6510");
        m_cbaItems[nCount++] = "PINPad_6510";

        // LineDisplay
        logger.info("Creating i6510 LD panel");
        CardsPanel.add(new LineDisplayControlPanel("LineDisp_6510"), "LineDisp_6510"  );
        m_cbaItems[nCount++] = "LineDisp_6510";

        // Form
        logger.info("Creating i6510 Form panel");
        CardsPanel.add(new FormControlPanel("Form_6510"), "Form_6510");
        m_cbaItems[nCount++] = "Form_6510";

        return CardsPanel;
    }

    /**
     * The 3070 variant is like the 6510, with four cards and no signature capture.
     */
    private JPanel createI3070CtrlsPanel(){

        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        m_cbaItems = new String[7];

        int nCount = 0;

        // Create an MSR tab
        logger.info("Creating i3070 MSR panel");
        CardsPanel.add(new MSRControlPanel("MSR_3070"),"MSR_3070");
        m_cbaItems[nCount++] = "MSR_3070";

        // Create an PINPad tab
        logger.info("Creating i3070 PINPad panel");
        CardsPanel.add(new PINPadControlPanel("PINPad_3070"), "PINPad_3070");
        m_cbaItems[nCount++] = "PINPad_3070";

        // LineDisplay
        logger.info("Creating i3070 LD panel");
        CardsPanel.add(new LineDisplayControlPanel("LineDisp_3070"), "LineDisp_3070"  );
        m_cbaItems[nCount++] = "LineDisp_3070";

        // Form
        logger.info("Creating i3070 Form panel");
        CardsPanel.add(new FormControlPanel("Form_3070"), "Form_3070");
        m_cbaItems[nCount++] = "Form_3070";

        return CardsPanel;
    }

    /**
     * 6780 variant with all five services, signature capture first.
     */
    private JPanel createI6780CtrlsPanel(){

        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        m_cbaItems = new String[7];  // 7 is enough

        int nCount = 0;

        // Create a Sig Cap tab
        logger.info("Creating i6780 Sig cap panel");
        CardsPanel.add(new SigCapControlPanel ("SigCap_6780") , "SigCap_6780");
        m_cbaItems[nCount++] = "SigCap_6780";

        // Create an MSR tab
        logger.info("Creating i6780 MSR panel");
        CardsPanel.add(new MSRControlPanel("MSR_6780"),"MSR_6780");
        m_cbaItems[nCount++] = "MSR_6780";

        // Create an PINPad tab
        logger.info("Creating i6780 PINPad panel");
        CardsPanel.add(new PINPadControlPanel("PINPad_6780"), "PINPad_6780");
        m_cbaItems[nCount++] = "PINPad_6780";

        // LineDisplay
        logger.info("Creating i6780 LD panel");
        CardsPanel.add(new LineDisplayControlPanel("LineDisp_6780"), "LineDisp_6780"  );
        m_cbaItems[nCount++] = "LineDisp_6780";

        // Form
        logger.info("Creating i6780 FORM panel");
        CardsPanel.add(new FormControlPanel("Form_6780"), "Form_6780");
        m_cbaItems[nCount++] = "Form_6780";

        return CardsPanel;
    }
    
    /**
     * 6580 variant with all five services, signature capture first.
     */
    private JPanel createI6580CtrlsPanel(){

        // Card panel
        JPanel CardsPanel = new JPanel();
        CardsPanel.setLayout(new CardLayout());

        m_cbaItems = new String[7];  // 7 is enough

        int nCount = 0;

        // Create a Sig Cap tab
        logger.info("Creating i6580 Sig cap panel");
        CardsPanel.add(new SigCapControlPanel ("SigCap_6580") , "SigCap_6580");
        m_cbaItems[nCount++] = "SigCap_6580";

        // Create an MSR tab
        logger.info("Creating i6580 MSR panel");
        CardsPanel.add(new MSRControlPanel("MSR_6580"),"MSR_6580");
        m_cbaItems[nCount++] = "MSR_6580";

        // Create an PINPad tab
        logger.info("Creating i6580 PINPad panel");
        CardsPanel.add(new PINPadControlPanel("PINPad_6580"), "PINPad_6580");
        m_cbaItems[nCount++] = "PINPad_6580";

        // LineDisplay
        logger.info("Creating i6580 LD panel");
        CardsPanel.add(new LineDisplayControlPanel("LineDisp_6580"), "LineDisp_6580"  );
        m_cbaItems[nCount++] = "LineDisp_6580";

        // Form
        logger.info("Creating i6580 FORM panel");
        CardsPanel.add(new FormControlPanel("Form_6580"), "Form_6580");
        m_cbaItems[nCount++] = "Form_6580";

        return CardsPanel;
    }
    
    /**
     * Menu bar with the File and Help menus, followed by a logo button that has no action
     * attached.
     */
    private JMenuBar createMenuBar() {
        JMenuBar MenuBar = new JMenuBar();
        MenuBar.add(createFileMenu());
        MenuBar.add(createHelpMenu());
        // logo button
        URL imageURL = JposUserTestApp.class.getResource("images/logo.gif");
        Icon LogoIcon = new ImageIcon(imageURL);
        JButton btLogo = new JButton(LogoIcon);
        MenuBar.add(btLogo);
        return MenuBar;
    }

    /**
     * File menu with New, Open, Save, Save As and Exit; New and Open go through promptToSave
     * first.
     */
    private JMenu createFileMenu() {
        JMenu menu = new JMenu("File");
        menu.setMnemonic('f');
        jFileChooser = new JFileChooser();
        
        try {
            // The chooser starts in the process's working directory; getCanonicalFile resolves "."
            // to an absolute path and may throw IOException.
            File currDir = new File(".");
            File startDir = currDir.getCanonicalFile();
            jFileChooser.setCurrentDirectory(startDir);
        }
        catch (IOException e) {
            // keep the chooser's default directory
        }
        // Action: New
        URL imageURL = JposUserTestApp.class.getResource("images/New24.gif");
        ImageIcon newIcon = new ImageIcon(imageURL);
        AbstractAction actionNew = new AbstractAction("New", newIcon) {
            public void actionPerformed(ActionEvent evt) {
                if ( !promptToSave() )
                    return;
                newDocument();
            }
        };
        JMenuItem item = new JMenuItem(actionNew);
        item.setMnemonic('n');
        // The Ctrl+N, Ctrl+O and Ctrl+S accelerators fire the same actions as their menu items.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
        menu.add(item);
        
        // Action: Open
        imageURL = JposUserTestApp.class.getResource("images/Open16.gif");
        ImageIcon openIcon = new ImageIcon(imageURL);
        AbstractAction actionOpen = new AbstractAction("Open...", openIcon) {
            public void actionPerformed(ActionEvent evt) {
                if ( !promptToSave() )
                    return;
                openDocument();
            }
        };
        item = new JMenuItem(actionOpen);
        item.setMnemonic('o');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        menu.add(item);
        
        // Action: Save
        imageURL = JposUserTestApp.class.getResource("images/Save16.gif");
        ImageIcon saveIcon = new ImageIcon(imageURL);
        AbstractAction actionSave = new AbstractAction("Save", saveIcon) {
            public void actionPerformed(ActionEvent evt) {
                // Menu Save writes only when there are unsaved edits, so Ctrl+S on an unchanged
                // document does nothing.
                if ( !m_bTextChanged )
                    return;
                saveFile(false);
            }
        };
        item = new JMenuItem(actionSave);
        item.setMnemonic('s');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        menu.add(item);

        imageURL = JposUserTestApp.class.getResource("images/Save24.gif");
        ImageIcon saveAsIcon = new ImageIcon(imageURL);
        AbstractAction actionSaveAs = new AbstractAction("Save As...", saveAsIcon) {
            public void actionPerformed(ActionEvent evt) {
                // Always asks for a new path, even when a current file exists.
                saveFile(true);
            }
        };
        item = new JMenuItem(actionSaveAs);
        item.setMnemonic('a');
        menu.add(item);
        menu.addSeparator();
        
        // Action: Exit
        AbstractAction actionExit = new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent evt) {
                // Exits at once, without the confirmation that the Help menu's Exit shows and
                // without checking for unsaved edits.
                System.exit(0);
            }
        };
        item = new JMenuItem(actionExit);
        item.setMnemonic('x');
        menu.add(item);
        
        return menu;
    }
    
    /**
     * Help menu with an About box, a look-and-feel chooser and an Exit that asks for confirmation.
     */
    protected JMenu createHelpMenu() {
        JMenu menu = new JMenu("Help");
        menu.setMnemonic('h');
        JMenuItem item = new JMenuItem("About Ingenico Jpos");
        item.setMnemonic('i');
        item.addActionListener(new ActionListener() {
            Vector vVect = new Vector();
            public void actionPerformed(ActionEvent ae) {
                // The About message is the version string, shown in an internal frame on the
                // frame's layered pane and titled with the selected device name.
                JOptionPane jp = new JOptionPane (Version.getVersionString());
                URL imageURL = JposUserTestApp.class.getResource("images/logo.gif");
                Icon imageIcon = new ImageIcon(imageURL);
                jp.setIcon(imageIcon);
                
                JInternalFrame ji = jp.createInternalFrame(getLayeredPane(), m_sDeviceName);
                getLayeredPane().add(ji);
                ji.show();
                m_taDoc.setText(vVect.toString() );
                vVect.removeAllElements();
            }
        });
        menu.add(item);
        // Look&Feel menu item
        item = new JMenuItem("Look & Feel");
        item.setMnemonic('c');
        item.addActionListener(new ActionListener() {
            UIManager.LookAndFeelInfo[] m_infos;
            public void actionPerformed(ActionEvent evt) {
                // Retrieve installed look and feels and generate a selection dialog box.
                m_infos = UIManager.getInstalledLookAndFeels();
                String[] asLaf = new String[m_infos.length];
                for (int n = 0; n < m_infos.length; n++) {
                    asLaf[n] = m_infos[n].getName();
                }
                URL imageURL = JposUserTestApp.class.getResource("images/logo.gif");
                Icon laf = new ImageIcon(imageURL);
                String selLaf = (String)JOptionPane.showInputDialog(JposUserTestApp.this, "Select look and feel" , "Look & Feel", JOptionPane.INFORMATION_MESSAGE, laf, asLaf, "Look and feel");
                
                // dialog cancelled
                if (selLaf == null)
                    return;
                if (selLaf.equals(asLaf[0])) {
                    try {
                        UIManager.setLookAndFeel(m_infos[0].getClassName());
                        SwingUtilities.updateComponentTreeUI(JposUserTestApp.this);
                    } catch (Exception ex) {
                        System.out.println("Could not load "+m_infos[0].getClassName());
                    }
                }
                else if (selLaf.equals(asLaf[1])) {
                    try {
                        UIManager.setLookAndFeel(m_infos[1].getClassName());
                        SwingUtilities.updateComponentTreeUI(JposUserTestApp.this);
                    }
                    catch(Exception ex) {
                        System.out.println("Could not load "+m_infos[1].getClassName());
                    }
                }
                else if (selLaf.equals(asLaf[2])) {
                    try {
                        UIManager.setLookAndFeel(m_infos[2].getClassName());
                        SwingUtilities.updateComponentTreeUI(JposUserTestApp.this);
                    }
                    catch(Exception ex) {
                        System.out.println("Could not load "+m_infos[2].getClassName());
                    }
                }
            }
        });
        menu.add(item);
        
        item = new JMenuItem("Exit");
        item.setMnemonic('x');
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int nRet = JOptionPane.showConfirmDialog(JposUserTestApp.this,
                    "Do you want to quit this application ?",
                    "MAC Tool", JOptionPane.YES_NO_OPTION );
                // Only YES exits; NO and closing the dialog leave the application running.
                switch ( nRet ) {
                case JOptionPane.YES_OPTION:
                    System.exit(0);
                    break;
                case JOptionPane.NO_OPTION:
                    break;
                }
            }
        });

        menu.add(item);
        
        return menu;
    }
    
    /**
     * Title fragment for the current document: "Untitled" when no file is attached, otherwise the
     * file name without its directory.
     */
    protected String getDocumentName() {
        return m_CurrentFile == null ? "Untitled" : m_CurrentFile.getName();
    }
    
    /**
     * Clears the text area and detaches it from any file. The flag is reset after setText because
     * clearing fires removal events on any listener already attached.
     */
    protected void newDocument() {
        m_taDoc.setText("");
        m_CurrentFile = null;
        setTitle("APP_NAME [" + getDocumentName() + "]");
        
        m_bTextChanged = false;
        // Registers a listener that marks the text as changed on any edit. Until the first New or
        // Open no listener is attached, so edits and log output before then do not set
        // m_bTextChanged.
        m_taDoc.getDocument().addDocumentListener(new UpdateListener());
    }
    
    /**
     * Loads a file the user picks into the text area, replacing its contents. A cancelled dialog,
     * or a selection that is not a regular file, leaves everything unchanged.
     */
    protected void openDocument() {
        if ( jFileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION )
            return;
        File f = jFileChooser.getSelectedFile();
        if ( f == null || !f.isFile())
            return;
        // Set before reading, so a read error message names the chosen file, and that file stays
        // the current one.
        m_CurrentFile = f;
        try {
            FileReader in = new FileReader(m_CurrentFile);
            // JTextArea.read replaces the whole document with the file's text; null is passed as
            // the stream description.
            m_taDoc.read(in, null);
            in.close();
            setTitle("APP_NAME [" + getDocumentName() + "]");
        }
        catch (IOException ex) { showError(ex, "Error reading file " + m_CurrentFile); }
        // Cleared after reading, so the load itself does not count as an edit.
        m_bTextChanged = false;
        m_taDoc.getDocument().addDocumentListener(new UpdateListener());
    }
    
    /**
     * Returns true only when the text was written. With saveAs true, or no current file, the save
     * dialog chooses the path first, and cancelling returns false without writing.
     */
    protected boolean saveFile(boolean saveAs) {
        if (saveAs || m_CurrentFile == null) {
            if (jFileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                return false;
            File f = jFileChooser.getSelectedFile();
            if (f == null)
                return false;
            m_CurrentFile = f;
            setTitle("APP_NAME [" + getDocumentName() + "]");
        }
        try {
            // FileWriter truncates an existing file, so the file ends up holding exactly the text
            // area's contents.
            FileWriter out = new FileWriter(m_CurrentFile);
            m_taDoc.write(out);
            out.close();
        }
        catch (IOException ex) {
            // On failure the flag stays set, so the edits remain marked as unsaved.
            showError(ex, "Error saving file " + m_CurrentFile);
            return false;
        }
        m_bTextChanged = false;
        return true;
    }
    
    /**
     * Returns whether the caller may discard the current text. It returns true when nothing
     * changed, when the user answers No, or after a successful save on Yes, and false on Cancel or
     * a failed save.
     */
    protected boolean promptToSave() {
        if ( !m_bTextChanged)
            return true;
        int res = JOptionPane.showConfirmDialog(this,
            "Save changes to " + getDocumentName() + "?",
            "APP_NAME", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        switch (res) {
        case JOptionPane.YES_OPTION:
            if ( !saveFile(false)) return false;
            return true;
        case JOptionPane.NO_OPTION:
            return true;
        case JOptionPane.CANCEL_OPTION:
            return false;
        }
        // Reached when the dialog is closed without a button (CLOSED_OPTION), which is treated
        // like No.
        return true;
    }
    
    /**
     * Any insert, removal or attribute change marks the document as having unsaved edits.
     */
    class UpdateListener implements DocumentListener {
        public void insertUpdate(DocumentEvent evt) {
            m_bTextChanged = true;
        }
        public void removeUpdate(DocumentEvent evt) {
            m_bTextChanged = true;
        }
        public void changedUpdate(DocumentEvent evt) {
            m_bTextChanged = true;
        }
    }
    /**
     * Prints the stack trace to standard error and shows the message in a warning dialog owned by
     * the frame.
     */
    public void showError(Exception ex, String message) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(this, message, "APP_NAME",
            JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Builds the text from the frame's component name, followed by its runtime class name in
     * parentheses.
     */
    public String toString() {
        return (getName() + "(" + getClass().getName() + ")");
    }
    /** log
     *
     * @param message
     * @return boolean
     */
    public boolean log(String message) {
        // Logs the message through log4j at info level, then appends two lines to the text area:
        // the current epoch milliseconds and the message. It always returns true.
        logger.info(message);
        long ct = 0;
        ct = System.currentTimeMillis();
        m_taDoc.append("\nTime in Millis: " + ct);
        m_taDoc.append("\n" + message);
        return(true);
    }
    /**
     * Clear the text area
     * @return boolean
     */
    public boolean eraseText() {
        // Clearing fires removal events, so if a document listener is attached the text is marked
        // as changed.
        m_taDoc.setText("");
        return(true);
    }
    
    private JTextArea getTextArea(){
        return m_taDoc;
    }
    
    /**
     * The combo box calls this for both the deselected and the newly selected item, so a card is
     * shown twice and the selected one is shown last. The item string must be a card name
     * registered in m_CardsPanel; otherwise CardLayout.show leaves the current card in place.
     */
    public void itemStateChanged(ItemEvent e) {
        CardLayout cl = (CardLayout)(m_CardsPanel.getLayout());
        cl.show(m_CardsPanel, (String)e.getItem());
        logger.debug("Selected item " + (String)e.getItem());
    }

}
