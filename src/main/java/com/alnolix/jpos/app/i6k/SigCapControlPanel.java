/*
 * Hosts a Swing test panel that drives a JavaPOS SignatureCapture device through its open, claim,
 * enable and capture lifecycle, sends vendor DirectIO commands, and draws the captured signature
 * points. The panel registers itself as every listener: button clicks go to actionPerformed, which
 * calls the service and then flips button enablement, while the device answers through
 * dataOccurred, errorOccurred, directIOOccurred and statusUpdateOccurred. Captured Point arrays
 * build up in a shared vector and running count, and drawSignature flattens them into one array
 * for SignatureCapturePanel. m_nDirectIO records the last DirectIO command so the asynchronous
 * response can be decoded for that command.
 */
package com.alnolix.jpos.app.i6k;

import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.JposUserTestApp;
import com.alnolix.jpos.app.JutDialog;
import com.alnolix.jpos.app.SignatureCapturePanel;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import jpos.JposConst;
import jpos.JposException;
import jpos.SignatureCapture;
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
 * Layout and listener hub for one SignatureCapture device; all device calls and GUI updates go
 * through this single instance, so its fields carry state between button clicks and device events.
 */
public final class SigCapControlPanel extends JPanel implements ActionListener, 
        ItemListener, DataListener,DirectIOListener, StatusUpdateListener, ErrorListener  
{
    private static final long serialVersionUID = 1L;
    /**
     * Null until bGetServiceObject succeeds; if that fails it stays null, and every later button
     * action throws a NullPointerException that actionPerformed's generic handler shows in a
     * dialog.
     */
    private SignatureCapture m_SignatureCapture = null;
    private SignatureCapturePanel m_SignatureCapturePanel;
    private GridBagLayout gridbag;
    private GridBagConstraints constraintsFull;
    private GridBagConstraints constraintsHalf;
    private GridBagConstraints constraintsTall;
    private GridBagConstraints constraintsVertical;
    /**
     * Holds one Point[] chunk per completed capture or data event; begincap replaces it with an
     * empty vector before each new capture.
     */
    private Vector m_VectorOfSigData;
    /**
     * Running total of points across all chunks in m_VectorOfSigData; drawSignature sizes its
     * merged array from this, so it must grow by exactly each chunk's length.
     */
    private int m_nLengthOfPointArray;
    private Point m_SignaturePoints[];
    private JButton m_btnOpen;
    private JButton m_btnClose;
    private JButton m_btnEnable;
    private JButton m_btnDisable;
    private JButton m_btnClaim;
    private JButton m_btnRelease;
    private JButton m_btnBeginCapture;
    private JButton m_btnEndCapture;
    private Checkbox m_ckRTE;
    private JTextField m_tfSigform;
    private JButton m_btnDirectIO;
    private JComboBox m_cbDirectIO;
    /**
     * Code of the DirectIO command last sent, or 0 when none is pending; directIOOccurred switches
     * on it to decode the reply and then resets it.
     */
    private int m_nDirectIO;
    /**
     * Default logical name, kept when the constructor receives null.
     */
    private String m_sLogicalName = "i6770_SigCap";
    @SuppressWarnings("unused")
	private JposEntry m_JposEntry;
    private static Logger s_Logger = Logger.getLogger(SigCapControlPanel.class);

   /**
    * The following constants are modifiers for the directIO() method for the SigCap Service.
    */
       
    final public static String DIRECTIO[] = {
        "GetInfo",      // DirectIO 8
        "GetTerm",      // DirectIO 12
        "Reboot",       // DirectIO 9
        "Abort",        // DirectIO 10
        "ClearScrn",    // DirectIO 49
        "PingTerm",     // DirectIO 113
        "DelText",      // DirectIO 53
        "DisableRfid",  // DirectIO 11 
        "SetVars"       // DirectIO 161
    }; 
    
    final public static int GET_IDS     = 8;
    final public static int GET_TERMNAME = 12;
    final public static int REBOOT      = 9;
    final public static int ABORT       = 10;
    final public static int CLR_SCRN    = 49;
    final public static int PING        = 113;
    final public static int DEL_TEXT    = 53;
    final public static int CONFIGURE   = 11;
    final public static int SETVARS     = 161;
    
    /**
     * Constructor for instantiating this class 
     */
    
    public SigCapControlPanel(String sLogicalName) {
    	// A null argument keeps the default logical name instead of overwriting it.
    	if (sLogicalName != null){
    		m_sLogicalName = sLogicalName;
    	}
    	 // Looks up the registry entry for the logical name; the result is stored but not read
    	 // anywhere else in this class.
    	 m_JposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(m_sLogicalName);
    	 // Must run before setUpGUI, because createSigCapPanel and createDirectIOPanel use the
    	 // gridbag and constraint objects built here.
    	 setGrids();
        // The drawing panel must exist before setUpGUI adds it to the layout.
        m_SignatureCapturePanel = new SignatureCapturePanel();
        m_SignatureCapturePanel.setBackground(Color.white);
        setUpGUI();
        s_Logger.debug("GUI build up complete");
        // Creates the service object last, so the GUI is shown even if the JavaPOS control cannot
        // be built; the boolean result is ignored here.
        bGetServiceObject();
    }
  
    /**
     * Method to set up GUI 
     */
    
    
    private void setUpGUI() {
        // Each SpringLayout.Constraints is (x, y, width, height) in fixed pixels: DirectIO box at
        // 10,25 and signature function box at 10,150 form the left column, control buttons at
        // 300,25 and the drawing area at 300,150 form the right column.
        setLayout(new SpringLayout());
        add(createCtrlPanel(), new SpringLayout.Constraints(Spring.constant(300),Spring.constant(25),
                          Spring.constant(300),Spring.constant(100)));
        add(m_SignatureCapturePanel, new SpringLayout.Constraints(Spring.constant(300),Spring.constant(150),
                            Spring.constant(300),Spring.constant(200)));
        add(createSigCapPanel(), new SpringLayout.Constraints(Spring.constant(10),Spring.constant(150),
                            Spring.constant(200),Spring.constant(200)));
        add(createDirectIOPanel(), new SpringLayout.Constraints(Spring.constant(10),Spring.constant(25),
                            Spring.constant(200),Spring.constant(100)));
    }
  
    /**
     * Method to create the DirectIO Panel
     */
    
    public JPanel createDirectIOPanel() {
        JPanel pnlTmp = new JPanel();
        pnlTmp.setLayout(gridbag);
        pnlTmp.setBorder(BorderFactory.createTitledBorder("DirectIO Panel"));

        m_btnDirectIO = new JButton("DirectIO");
        m_btnDirectIO.setActionCommand("DirectIO");
        m_btnDirectIO.addActionListener(this);
        pnlTmp.add(m_btnDirectIO);

        // Filled from DIRECTIO, so the selected index maps straight onto the DirectIO switch
        // cases.
        m_cbDirectIO = new JComboBox(DIRECTIO);
        
        m_cbDirectIO.setSelectedIndex(0); 
        m_cbDirectIO.setBackground(java.awt.Color.white);  
        pnlTmp.add(m_cbDirectIO);
        return pnlTmp;
    }

    /**
     * Method to create the Sigcap Function Panel
     */
    
    public JPanel createSigCapPanel() {
        JPanel pnlTmp = new JPanel();
        pnlTmp.setLayout(gridbag);
        pnlTmp.setBorder(BorderFactory.createTitledBorder("Sig Function Panel"));
        
        JLabel lbl =new JLabel("Enter signature name:");
        lbl.setFont(new Font("Helvetica", Font.PLAIN, 12));        
        gridbag.setConstraints(lbl, constraintsFull);
        pnlTmp.add(lbl);    
        
        m_tfSigform=new JTextField("Sigform",12);
        gridbag.setConstraints(m_tfSigform, constraintsFull);
        pnlTmp.add(m_tfSigform);
        
        // Toggling this box calls itemStateChanged, which sets RealTimeDataEnabled on the service.
        m_ckRTE = new Checkbox("RealTimeEnabled");
        m_ckRTE.addItemListener(this);
        gridbag.setConstraints(m_ckRTE, constraintsFull);

        
        m_btnBeginCapture= new JButton("BeginSign");
        m_btnBeginCapture.addActionListener(this);
        m_btnBeginCapture.setActionCommand("begincap");
        // constraintsHalf has gridwidth 1, so BeginSign stays on the row and EndSign, placed with
        // constraintsFull (REMAINDER), lands beside it and ends the row.
        gridbag.setConstraints(m_btnBeginCapture, constraintsHalf);
        pnlTmp.add(m_btnBeginCapture);

        
        m_btnEndCapture= new JButton("EndSign");
        m_btnEndCapture.addActionListener(this);
        m_btnEndCapture.setActionCommand("endcap");
        gridbag.setConstraints(m_btnEndCapture, constraintsFull);
        pnlTmp.add(m_btnEndCapture);
        
        return pnlTmp;
    }

    /**
     * Method to create the Control Panel
     */
    
    private JPanel createCtrlPanel() {
        JPanel pnlTmp = new JPanel();
 
        // Two rows of four cells with 5 pixel gaps; the six buttons fill them row by row, so Open,
        // Claim, Enable, Close sit on the first row and Release, Disable on the second.
        pnlTmp = new JPanel(new GridLayout(2, 4, 5, 5));
        pnlTmp.setBorder(BorderFactory.createTitledBorder("Signature Control Buttons Panel"));
 
        m_btnOpen = new JButton("OPEN");
        m_btnOpen.setActionCommand("Open");
        m_btnOpen.addActionListener(this);
        pnlTmp.add(m_btnOpen);
 
        m_btnClaim = new JButton("CLAIM");
        m_btnClaim.setActionCommand("Claim");
        m_btnClaim.addActionListener(this);
        pnlTmp.add(m_btnClaim);
        
        m_btnEnable = new JButton("ENABLE");
        m_btnEnable.setActionCommand("Enable");
        m_btnEnable.addActionListener(this);
        pnlTmp.add(m_btnEnable);

        m_btnClose = new JButton("CLOSE");
        m_btnClose.setActionCommand("Close");
        // Close, Release and Disable start disabled because nothing is open, claimed or enabled
        // yet; their partner button re-enables them after a successful call.
        m_btnClose.setEnabled(false);
        m_btnClose.addActionListener(this);
        pnlTmp.add(m_btnClose);

        m_btnRelease = new JButton("RELEASE");
        m_btnRelease.setActionCommand("Release");
        m_btnRelease.setEnabled(false);
        m_btnRelease.addActionListener(this);
        pnlTmp.add(m_btnRelease);

        m_btnDisable = new JButton("DISABLE");
        m_btnDisable.setActionCommand("Disable");
        m_btnDisable.setEnabled(false);
        m_btnDisable.addActionListener(this);
        pnlTmp.add(m_btnDisable);
 
        return pnlTmp;
    }

    /**
     * Create object from JavaPOS device service
     */
    
    public boolean bGetServiceObject() {
        // Returns at once if the control already exists, so repeated calls do not create a second
        // control or register the listeners twice.
        if (null != m_SignatureCapture) {
            return true;
        }
        try {
            m_SignatureCapture = new SignatureCapture();
            // Registers this panel for all four event kinds, which routes device events to the
            // handlers below.
            m_SignatureCapture.addDataListener(this);
            m_SignatureCapture.addErrorListener(this);
            m_SignatureCapture.addDirectIOListener(this);
            m_SignatureCapture.addStatusUpdateListener(this);
            s_Logger.debug("Initialized jpos.SignatureCapture");
            return true;
        } catch (Exception e) {
            s_Logger.fatal("Could not initialize jpos.SignatureCapture", e);
            // Leaves the field null after a failure so a later call retries the construction.
            m_SignatureCapture = null;
            return false;
        }
    }
    
   /**
    * Listener for button events
    * @param e the action event
    */
    
    public void actionPerformed(ActionEvent e) {
        // Each branch calls the service first and changes buttons afterwards, so when a call
        // throws, control jumps to the catch blocks and the buttons keep their old state.
        try {
            if (e.getActionCommand().equals("Open")) {
                m_SignatureCapture.open(m_sLogicalName);
                s_Logger.debug("SigCap open");                
                m_btnOpen.setEnabled(false);
                m_btnClose.setEnabled(true);
            } else if (e.getActionCommand().equals("Close")) {
                m_SignatureCapture.close();
                s_Logger.debug("SigCap closed");
                m_btnClose.setEnabled(false);
                m_btnRelease.setEnabled(false);
                m_btnDisable.setEnabled(false);
               
                m_btnOpen.setEnabled(true);
                m_btnClaim.setEnabled(true);
                m_btnEnable.setEnabled(true);
            }
            
            else if (e.getActionCommand().equals("Enable")) {
               // Enable device and start Data Events
               // to be delivered.
                m_SignatureCapture.setDeviceEnabled(true);
                s_Logger.debug("SigCap enabled");
                // Enables data events right after enabling the device so the first DataEvent of a
                // capture is delivered.
                m_SignatureCapture.setDataEventEnabled(true); // Control Data Event
              
                m_btnEnable.setEnabled(false);
                m_btnDisable.setEnabled(true);
                   } else if (e.getActionCommand().equals("Disable")) {
                m_SignatureCapture.setDeviceEnabled(false);
                s_Logger.debug("SigCap disabled");
               
                m_btnEnable.setEnabled(true);
                m_btnDisable.setEnabled(false);
            } else if (e.getActionCommand().equals("Claim")) {
                // Claims exclusive access, waiting up to 100 milliseconds as the JavaPOS claim
                // timeout.
                m_SignatureCapture.claim(100);
                s_Logger.debug("SigCap claimed");
                m_btnClaim.setEnabled(false);
                m_btnRelease.setEnabled(true);
      
            }else if (e.getActionCommand().equals("Release")) {
                m_SignatureCapture.release();
                s_Logger.debug("SigCap released");
                m_btnClaim.setEnabled(true);
                m_btnRelease.setEnabled(false);
                // Release also resets the Enable and Disable buttons, since a released device is
                // treated as no longer enabled.
                m_btnEnable.setEnabled(true);
                m_btnDisable.setEnabled(false);
            }
            
            else if (e.getActionCommand().equals("begincap")) {
                
                // Clears earlier chunks and the point count so a new signature is not merged with
                // the previous one in drawSignature.
                m_VectorOfSigData = new Vector();
                m_nLengthOfPointArray = 0;
                m_SignatureCapture.beginCapture(m_tfSigform.getText());
                s_Logger.debug("BeginCapture called");
                m_btnBeginCapture.setEnabled(false);
                m_btnEndCapture.setEnabled(true);              
                
                // Re-enables data events, since JavaPOS turns DataEventEnabled off after
                // delivering each DataEvent.
                m_SignatureCapture.setDataEventEnabled(true);    // Get ready to read data

            } else if (e.getActionCommand().equals("endcap")) {
                // Buttons are flipped before endCapture, so they are already swapped if endCapture
                // or a later call throws.
                m_btnBeginCapture.setEnabled(true);
                m_btnEndCapture.setEnabled(false);
                m_SignatureCapture.endCapture();
                byte byteData[] = m_SignatureCapture.getRawData();
                s_Logger.info((byteData==null)?"RawData is NULL":"RawData length: " + byteData.length);
                Point[] sigPoints = m_SignatureCapture.getPointArray();
                  s_Logger.info((sigPoints==null)?"sigPoints is NULL":"Points array length: " + sigPoints.length);
                // Appends this capture's points and redraws the whole set; when the service
                // returns no points nothing is added or drawn.
                if (sigPoints != null){
                    m_VectorOfSigData.addElement(sigPoints);
                    m_nLengthOfPointArray += m_SignatureCapture.getPointArray().length;

                    drawSignature();
                    m_SignatureCapture.setDataEventEnabled(true);
                }
            } else if (e.getActionCommand().equals( "DirectIO" ) ) {
                
                // Index comes from the DIRECTIO labels; cases 0 to 5 send only the command code,
                // cases 6 and 7 add an int array and case 8 adds a string.
                switch ( m_cbDirectIO.getSelectedIndex() ) {
                case 0:
                    s_Logger.debug( "Get ids" );
                    m_nDirectIO = GET_IDS;      // 0x08
                    // Call DirectIO with Get Ids message
                    m_SignatureCapture.directIO( m_nDirectIO, null, null );
                    break;
                    
                case 1:
                    s_Logger.debug( "Get term info" );
                    m_nDirectIO = GET_TERMNAME; // 0x0C
                    // Call DirectIO with Get Terminal Name message
                    m_SignatureCapture.directIO( m_nDirectIO, null, null );
                    break;
                    
                case 2:
                    s_Logger.debug( "Reboot terminal" );
                    m_nDirectIO = REBOOT;       // 0x09
                    // Call DirectIO with Reboot message
                    m_SignatureCapture.directIO( m_nDirectIO, null, null );
                    break;
                    
                case 3:
                    s_Logger.debug( "Abort." );
                    m_nDirectIO = ABORT;        // 0x0A
                    // Call DirectIO with ABORT message
                    m_SignatureCapture.directIO( m_nDirectIO, null, null );
                    break; 
                    
                case 4:
                    s_Logger.debug( "Clear Screen." );
                    m_nDirectIO = CLR_SCRN;     // 0x31
                    // Call DirectIO with ClearScreen command
                    m_SignatureCapture.directIO( m_nDirectIO, null, null );
                    break;
                    
                case 5:
                    s_Logger.debug( "Ping terminal." );
                    m_nDirectIO = PING;         // 0x71
                    // Call DirectIO with ping message
                    m_SignatureCapture.directIO( m_nDirectIO, null, null );
                    break;

                case 6: 
                    // Delete text
                    int[] nDTData = {0x02, 0x00};  
                    s_Logger.debug( "Delete text.");
                    m_nDirectIO = DEL_TEXT;   // 0x35
                    m_SignatureCapture.directIO( m_nDirectIO, nDTData, null );
                    break;
                case 7: 
                    // Disable RFID
                    int[] nRfData = {0x0B, 0x00};
                    s_Logger.debug( "Disable RFID.");
                    // Since we want to disable RFID we use the command 'CONFIGURE'
                    m_nDirectIO = CONFIGURE;   // 0x0B
                    m_SignatureCapture.directIO( m_nDirectIO, nRfData, null );
                    break;
                case 8: 
                    // Set variable
                    String sSetVarData =""; 
                    // Builds two NAME=value lines separated by a newline and passes them as the
                    // directIO object argument.
                    StringBuffer strBfData = new StringBuffer();
                    strBfData.append("VAR_NUMERIC_1=XXXXXXXXXXX1234");
                    strBfData.append('\n');                    
                    strBfData.append("VAR_CLRPROMPT_1=1");
                    sSetVarData=strBfData.toString();
                    s_Logger.debug("Set variables");
                    m_nDirectIO = SETVARS;   // 0xA1
                    m_SignatureCapture.directIO( m_nDirectIO, null, sSetVarData );  
                    break;
                default:
                    s_Logger.debug( "default. No action" );
                    // Any index outside 0 to 8 sends nothing and clears the pending command.
                    m_nDirectIO = 0;
                    break;
                } // end switch
            } // end if
        } catch (JposException jpe) {
            s_Logger.fatal(jpe.getMessage(), jpe);
            // Also logs the cause held in the JposException when the service wrapped another
            // exception.
            s_Logger.fatal(jpe.getOrigException()==null
                    ?"Original Exception is null."
                            :"\nOriginal Exception Message "
                            +jpe.getOrigException().getMessage());
            // ErrorTranslations turns the numeric codes into readable names for the log.
            s_Logger.fatal("Error Code: "
                    +ErrorTranslations.sTranslateReturnCode(jpe.getErrorCode()));
            s_Logger.fatal("Error Code Extended: "
                    + ErrorTranslations.sTranslateExtendedCode(jpe.getErrorCodeExtended()));
            new JutDialog("JposException", jpe.getMessage());
        } catch (Exception ue) {
            s_Logger.fatal("Unhandled Exception: " + ue.getMessage(), ue);
            new JutDialog("Unhandled Exception", ue.getMessage());
        }
    }

   /**
    * Method called upon data event
    * @param e the data event
    */
   
    public void dataOccurred(DataEvent e) {
        
        // Fired when the device reports a completed signature; the handler finishes the capture
        // and pulls the data in the same way as the EndSign button.
        s_Logger.info("DataEvent status code: " + e.getStatus());
      
        try {
            m_SignatureCapture.endCapture();
            byte byteData[] = m_SignatureCapture.getRawData();

            s_Logger.info((byteData==null)?"RawData is NULL":"RawData length: " + byteData.length);

            Point[] sigPoints = m_SignatureCapture.getPointArray();
            s_Logger.info((sigPoints==null)?"sigPoints is NULL":"Points array length: " + sigPoints.length);
            
            if (sigPoints != null) {
                // Same append-and-count step as in endcap, using the already fetched array for the
                // count.
                m_VectorOfSigData.addElement(sigPoints);
                m_nLengthOfPointArray+=sigPoints.length;
                drawSignature();
                s_Logger.debug("Signature drawn");
            }

            m_btnBeginCapture.setEnabled(true);
            m_btnEndCapture.setEnabled(false);
            // Re-arms data events because JavaPOS disables them after each DataEvent.
            m_SignatureCapture.setDataEventEnabled(true);

        } catch (Exception ex) {
            // Any failure here is only logged, so the buttons may stay in their capture state.
            s_Logger.fatal("Exception while handling DataEvent", ex);
        }
    }

   /**
    * Method called upon error event
    * @param e the error event
    */
    
    public void errorOccurred(ErrorEvent e) {
        s_Logger.warn("ErrorEvent: " + e +"Error Code: "+ e.getErrorCode());
        // Only the error locus 10 branch shows a device-not-responding dialog; other loci fall
        // through to the timeout or generic branch by error code.
        if (e.getErrorLocus() == 10) {   // I/O error locus reported by the service
            s_Logger.info("JposConst.JPOS_EL_IO : Could not receive message from device");
            new JutDialog("Jpos ErrorEvent", "Device not responding!");
        } else if (e.getErrorCode() == JposConst.JPOS_E_TIMEOUT) {
            s_Logger.debug("ErrorCode: JPOS_E_TIMEOUT");
            try {
            	URL imgURL = JposUserTestApp.class.getResource("images/logo.gif");
                // The icon comes from the test app's class resources; the getResource result goes
                // directly into ImageIcon.
                if (JOptionPane.showConfirmDialog(null,  "Begin signature capture again?",
                		"Signature timeout",
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.PLAIN_MESSAGE,
                        new ImageIcon(imgURL)) == JOptionPane.YES_OPTION) {
                    m_SignatureCapture.setDataEventEnabled(true);
                    // Restarts capture with the current form name without clearing
                    // m_VectorOfSigData, so points from the new capture are appended to earlier
                    // chunks when drawn.
                    m_SignatureCapture.beginCapture(m_tfSigform.getText());
                }
            } catch (JposException je) {
            	s_Logger.fatal("Caught JposException", je);
            } catch (Exception ex) {
            	s_Logger.fatal("Unhandled Exception", ex);
            }
        }else {
            new JutDialog("Jpos ErrorEvent", "ErrorCode: " + e.getErrorCode());
        }
        
        try {
            // Runs after every branch, re-arming data events whichever error was reported.
            m_SignatureCapture.setDataEventEnabled(true);    // Get ready to read data
        } catch (JposException je) {
        	s_Logger.fatal("Caught JposException", je);
        } 
    }

   /**
    * Method called upon check box event
    * @param e the item event
    */
    
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == m_ckRTE) {
            try {
                if (m_ckRTE.getState()) {
                    m_SignatureCapture.setRealTimeDataEnabled(true);
                } else {
                    m_SignatureCapture.setRealTimeDataEnabled(false);
            }
            } catch (JposException je) {
                s_Logger.fatal("Caught JposException", je);
                // Flips the checkbox back when the service rejects the change, so its state keeps
                // matching the service setting.
                m_ckRTE.setState(!m_ckRTE.getState());
                }
        }
    }

    
   /**
    * Method to display the captured signature
    */
    
    void drawSignature(){
        // Sizes the merged array from the running count; for two chunks of 30 and 45 points it
        // allocates 75, copies the first into 0 to 29 and the second into 30 to 74.
        m_SignaturePoints = new Point[m_nLengthOfPointArray];
        int sigIndex = 0;
        Point tmp[];
        for (int index = 0; index < m_VectorOfSigData.size(); ++index){ 
            
            tmp = (Point[])m_VectorOfSigData.elementAt(index);
            try{
                for(int copyIndex = 0; copyIndex < tmp.length; ++copyIndex)              
                    m_SignaturePoints[sigIndex + copyIndex] = tmp[copyIndex]; 
                // Advances the write position by the chunk length, so each chunk starts right
                // after the previous one.
                sigIndex += tmp.length;
            
            }catch (ArrayIndexOutOfBoundsException ioobe) {
                   s_Logger.fatal("Caught ArrayIndexOutOfBoundsException while getting signature points " 
                           , ioobe);
            }catch(NullPointerException npe){
                   s_Logger.fatal("Caught NullPointerException while getting signature points " 
                           , npe);
            }
        }
        
        // Skips drawing when the count is zero, e.g. when every capture returned an empty point
        // array.
        if(m_SignaturePoints != null && m_SignaturePoints.length > 0){
            m_SignatureCapturePanel.drawPoints(m_SignaturePoints);
        }
    }
    
   /**
    * Method dealing with sig cap grids
    */

    private boolean setGrids() {
        // Builds one shared GridBagLayout and reusable constraint sets; only constraintsFull and
        // constraintsHalf are applied by the panel builders.
        gridbag = new GridBagLayout();

        constraintsFull = new GridBagConstraints();
        // REMAINDER makes the component the last in its row, so each component placed with these
        // constraints starts a new row after it.
        constraintsFull.gridwidth = GridBagConstraints.REMAINDER; 
        // end row    
        constraintsFull.gridheight = 1; 
        constraintsFull.weightx = 1.0;  
        // can grow full width

        constraintsHalf = new GridBagConstraints();
        constraintsHalf.gridwidth = 1; 
        constraintsHalf.gridheight = 2; 
        constraintsHalf.weightx = 0.5;  

        constraintsTall = new GridBagConstraints();
        constraintsTall.gridwidth = 1; 
        constraintsTall.gridheight = 3; 
        constraintsTall.weightx = 1.0;  

        constraintsVertical = new GridBagConstraints();
        constraintsVertical.gridwidth = 1; 
        constraintsVertical.gridheight = 1; 
        constraintsVertical.weighty = 1.0;  

        return true;
    }

    /**
     * Method called upon direct IO event.
     * 
     * NOTE: To simplify the code slightly, there is no attempt made to perform checks to ensure
     *       the length  of the arrays match the length  specified in their length  fields. For clarity
     *       semantic checking of the status response is simplistic.
     */
    
    public void directIOOccurred(DirectIOEvent e) {
        
    	// Decodes the reply to the command in m_nDirectIO; the payload byte array is read as
    	// status at index 3 and a two byte CRC at the end.
    	s_Logger.debug("DirectIOEvent occurred");
        
        byte payload[] = (byte[])e.getObject();
        // A null event object makes this throw before any decoding, and the exception is not
        // caught here.
        int mLength = payload.length;
        s_Logger.debug("Message length: " + mLength);
                                               // payload[3] = status of the response
                                               // payload[mLength - 2], payload[mLength - 1] = CRC
        boolean res = false;

        // Only GET_IDS, GET_TERMNAME, REBOOT, CLR_SCRN and PING have cases; replies to ABORT,
        // DEL_TEXT, CONFIGURE and SETVARS reach only the default log message.
        switch ( m_nDirectIO ) {
        case GET_IDS:
            s_Logger.debug("DirectIOEvent: Get Ids");
            if ( payload[3] == (byte)0x00 ) res = true;
            s_Logger.debug(res ? "Successful response" : "Response status ?");
            String str = null;
            // Skips the four header bytes and the two CRC bytes, so a 20 byte payload yields a 14
            // byte string from indices 4 to 17; payloads shorter than 6 bytes make the String
            // constructor throw.
            str = new String( payload, 4, payload.length - 6 ); // payload[4]..payload[n]
                                                                // payload[n+1] = CRC hi
                                                                // payload[n+2] = CRC lo
            s_Logger.info( str );
            break;

        case GET_TERMNAME:
            s_Logger.debug("DirectIOEvent: Get Ids");
            if ( payload[3] == (byte)0x00 ) res = true;
            s_Logger.debug(res ? "Successful response" : "Response status ?");
            str = null;
            str = new String( payload, 4, payload.length - 6 ); // payload[4]...payload[n]
                                                                // payload[n+1] = CRC hi
                                                                // payload[n+2] = CRC lo
            s_Logger.info( str );
            break;
            
        case REBOOT:
            s_Logger.debug("DirectIOEvent: Reboot");
            if ( payload[3] == (byte)0x00 ) res = true;
            s_Logger.debug(res ? "Successful response" : "Response status ?");
            break;

        case  CLR_SCRN:
            s_Logger.debug("DirectIOEvent: Clear Screen");
            if ( payload[3] == (byte)0x00 ) res = true;
            s_Logger.debug(res ? "Successful response" : "Response status ?");
            break;
        case PING:
            s_Logger.debug("DirectIOEvent: Ping");
            // PING counts as successful on status byte 0x62, unlike the other commands which
            // expect 0x00.
            if ( payload[3] == (byte)0x62 ) res = true;
            s_Logger.debug(res ? "Successful response" : "Response status ?");
            break;

        default:
            s_Logger.debug("DirectIOEvent: Default -improbable place to be!");
        }

        // Clears the pending command so the next reply is not decoded as a response to this one.
        m_nDirectIO = 0;
        
        try {
            // Re-arms data events after every DirectIO reply so signature DataEvents keep
            // arriving.
            m_SignatureCapture.setDataEventEnabled( true ) ;   // Get ready to read data
        } catch ( JposException ce ) {
            s_Logger.fatal("Could not set DataEventEnabled to true");
        }
    }

   /**
    * Method called upon status update event
    * @param e the status update event
    */
    
    public void statusUpdateOccurred  (StatusUpdateEvent e ) {
    	
    	// Every status update, whatever its status value, asks the user whether to close the
    	// device.
    	s_Logger.warn("Status update event occurred!");
    	String title = "";
                try {
                	URL imgURL = JposUserTestApp.class.getResource("images/logo.gif");
                    if (JOptionPane.showConfirmDialog(null, "Close SigCap device?",
                            		title,
                                    JOptionPane.YES_NO_OPTION, 
                                    JOptionPane.PLAIN_MESSAGE, 
                                    new ImageIcon(imgURL)) == JOptionPane.YES_OPTION) {
                        // On yes, closes the device and resets the buttons the same way as the
                        // Close button branch in actionPerformed.
                        m_SignatureCapture.close();
                        s_Logger.debug("SigCap closed");
                        m_btnClose.setEnabled(false);
                        m_btnRelease.setEnabled(false);
                        m_btnDisable.setEnabled(false);
                        m_btnOpen.setEnabled(true);
                        m_btnClaim.setEnabled(true);
                        m_btnEnable.setEnabled(true);
                    }
                } catch (JposException je) {
                	s_Logger.fatal("Caught JposException", je);
                } catch (Exception ex) {
                	s_Logger.fatal("Unhandled Exception", ex);
                }
    }
}
