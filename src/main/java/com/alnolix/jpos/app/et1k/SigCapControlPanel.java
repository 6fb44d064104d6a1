package com.alnolix.jpos.app.et1k;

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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import jpos.JposException;
import jpos.SignatureCapture;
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
 * A JAVA Control Panel for the Signature Capture Device
 * 
 */
public final class SigCapControlPanel extends JPanel
        implements ActionListener,
        DirectIOListener, ItemListener,
        DataListener, ErrorListener {

    private static final long serialVersionUID = 1L;

    /**
     * SigCap service instance
     */
    private SignatureCapture soSig = null;

    /**
     * Declaring a Signature Canvas
     */
    private SignatureCapturePanel plSigArea;

    /**
     * Constraints for GUI buttons
     */
    private GridBagLayout gridbag;

    /**
     * Constraint for GUI buttons placement
     */
    private GridBagConstraints endRowConstraints;

    /**
     * Constraint for GUI buttons placement
     */
    private GridBagConstraints halfConstraints;

    /**
     * Constraint for GUI buttons placement
     */
    private GridBagConstraints tallConstraints;

    /**
     * Constraint for GUI buttons placement
     */
    private GridBagConstraints singleConstraints;

    /**
     * Vector to store signature points
     */
    private Vector vSigData;

    /**
     * length for points array
     */
    private int iLen;

    /**
     * Array for storing points
     */
    private Point[] paPoints;

    /**
     * Buttons Result panel
     */
    private JButton bnOpen;

    /**
     * Buttons Result panel
     */
    private JButton bnClose;

    /**
     * Buttons Result panel
     */
    private JButton bnEnable;

    /**
     * Buttons Result panel
     */
    private JButton bnDisable;

    /**
     * Buttons Result panel
     */
    private JButton bnClaim;

    /**
     * Buttons Result panel
     */
    private JButton bnRelease;

    /**
     * Buttons Result panel
     */
    private JButton bnBeginCapture;

    /**
     * Buttons Result panel
     */
    private JButton bnEndCapture;

    /**
     * Check box to indicate is Real Time Event is enabled or not
     */
    private Checkbox ckRTE;

    /**
     * Text field to enter signature information
     */
    private JTextField jtf;

    /**
     * Entry's logical name
     */
    private String _logicalName = "SigCap_1000";

    /**
     * Registry entry for the logical name
     */
    private JposEntry _JposEntry;

    /**
     * Buttons Result panel
     */
    private JButton bnDirectIO;

    /**
     * JComboBox to select DirectIO
     */
    private JComboBox cbDirectIO;

    /**
     * DirectIO
     */
    private int directIO;
    /**
     * Log4J Logger
     */
    private static Logger logger
            = Logger.getLogger(SigCapControlPanel.class);

    /**
     * DirectIO Combo Box Strings
     */
    public static final String[] DIRECTIO = {"GetInfo",
        "Reboot", "Abort", "ClearScrn", "PingTerm"};

    /*
     * Direct IO commands hex values
     */
    /**
     * Get Ids Direct IO command
     */
    public static final int GET_IDS = 0x08;

    /**
     * Reboot Direct IO command
     */
    public static final int REBOOT = 0x09;

    /**
     * Abort Direct IO command
     */
    public static final int ABORT = 0x0A;

    /**
     * Clear screen Direct IO command
     */
    public static final int CLR_SCRN = 0x31;

    /**
     * Ping Direct IO command
     */
    public static final int PING = 0x71;

    /**
     * A null name keeps the default logical name "SigCap_1000".
     */
    public SigCapControlPanel(String name) {
        if (name != null) {
            _logicalName = name;
        }
        _JposEntry = JposServiceLoader.getManager().
                getEntryRegistry().
                getJposEntry(_logicalName);
        // Must run before setUpGUI, because the sub-panels use gridbag and its constraints.
        setGrids();
        // The canvas must exist before setUpGUI adds it to the layout.
        plSigArea = new SignatureCapturePanel();
        plSigArea.setBackground(Color.white);
        setUpGUI();
        // The service object is created after the GUI so its listeners can refer to the checkbox
        // and buttons.
        bGetServiceObject();
    }

    /**
     * Set up the GUI
     *
     * @no params
     * @return none
     *
     */
    private void setUpGUI() {
        // Each child is given fixed x, y, width and height constants. For example, the control
        // panel sits at (300, 25) and is 300 wide by 100 high, to the right of the DirectIO panel
        // at (10, 25).
        setLayout(new SpringLayout());
        //control panel
        add(createCtrlPanel(), new SpringLayout.Constraints(Spring.constant(300),
                        Spring.constant(25), Spring.constant(300), Spring.constant(100)));

        //signature panel
        add(plSigArea, new SpringLayout.Constraints(Spring.constant(300),
                        Spring.constant(150), Spring.constant(300), Spring.constant(200)));

        //sigcap
        add(createSigCapPanel(), new SpringLayout.Constraints(Spring.constant(10),
                        Spring.constant(150), Spring.constant(200), Spring.constant(200)));

        //DirectIO.
        add(createDirectIOPanel(),
                new SpringLayout.Constraints(Spring.constant(10),
                        Spring.constant(25), Spring.constant(200), Spring.constant(100))
        );
    }


    /**
     * This uses the directIO method to communicate commands to the terminal
     *
     * @no params
     * @return JPanel containing the necessary components
     *
     */
    public JPanel createDirectIOPanel() {
        final JPanel plDirectIOPanel = new JPanel();
        //first set the gridbag layout
        plDirectIOPanel.setLayout(gridbag);
        //create a new Border and set its title
        plDirectIOPanel.setBorder(BorderFactory.
                createTitledBorder("DirectIO Panel"));

        //initialize buttonDirectIO
        bnDirectIO = new JButton("DirectIO");
        //set the action command
        bnDirectIO.setActionCommand("DirectIO");
        //add action listener
        bnDirectIO.addActionListener(this);
        //add the button to the panel
        plDirectIOPanel.add(bnDirectIO);

        //comboboxes
        cbDirectIO = new JComboBox<>(DIRECTIO);
        // Index 0 selects GetInfo, the first entry in DIRECTIO.
        cbDirectIO.setSelectedIndex(0);
        cbDirectIO.setBackground(Color.white);
        plDirectIOPanel.add(cbDirectIO);

        return plDirectIOPanel;
    }

    /**
     * Create the panel
     *
     * @no params
     * @return JPanel containing the necessary components
     *
     */
    public JPanel createSigCapPanel() {
        final JPanel plSigCapPanel = new JPanel();
        //first set the gridbag layout
        plSigCapPanel.setLayout(gridbag);
        //create a new Border and set its title
        plSigCapPanel.setBorder(BorderFactory.
                createTitledBorder("Sig Function Panel"));

        JLabel tLabel = new JLabel("Enter signature name:");
        tLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        // endRowConstraints closes the row, so the label, text field and checkbox each take a full
        // row.
        gridbag.setConstraints(tLabel, endRowConstraints);
        plSigCapPanel.add(tLabel);

        //the text area
        jtf = new JTextField("SigForm", 12);
        gridbag.setConstraints(jtf, endRowConstraints);
        plSigCapPanel.add(jtf);

        //checkboxes
        ckRTE = new Checkbox("RealTimeEnabled");
        ckRTE.addItemListener(this);
        gridbag.setConstraints(ckRTE, endRowConstraints);
        plSigCapPanel.add(ckRTE);

        //initialize buttonBegin
        bnBeginCapture = new JButton("BeginSign");
        //add action listener
        bnBeginCapture.addActionListener(this);
        bnBeginCapture.setActionCommand("begincap");
        //set the size and add the button to the panel
        gridbag.setConstraints(bnBeginCapture, halfConstraints);
        // halfConstraints has gridwidth 1, so EndSign, which ends the row, shares this row with
        // BeginSign.
        plSigCapPanel.add(bnBeginCapture);

        //initialize buttonEnd
        bnEndCapture = new JButton("EndSign");
        //add action listener
        bnEndCapture.addActionListener(this);
        bnEndCapture.setActionCommand("endcap");
        //set the size and add the button to the panel
        gridbag.setConstraints(bnEndCapture, endRowConstraints);
        plSigCapPanel.add(bnEndCapture);

        return plSigCapPanel;
    }

    /**
     * Create the Signature Control Panel
     *
     * @no params
     * @return JPanel containing the necessary components
     *
     */
    private JPanel createCtrlPanel() {
        // This panel is replaced on the next line by one using a 2 by 3 grid. Buttons fill the
        // grid row by row: OPEN, CLAIM, ENABLE on the first row, then CLOSE, RELEASE, DISABLE.
        JPanel ctrlPanel = new JPanel();
        //set layout
        ctrlPanel = new JPanel(new GridLayout(2, 3, 5, 5));
        //create a new Border and set its title
        ctrlPanel.setBorder(BorderFactory.
                createTitledBorder("Signature Control Buttons Panel"));

        //create open button
        //initiate the button OPEN
        bnOpen = new JButton("OPEN");
        //set the action command
        bnOpen.setActionCommand("Open");
        //add actionlistener
        bnOpen.addActionListener(this);
        //add the button
        ctrlPanel.add(bnOpen);

        //create claim button
        //initiate the button CLAIM
        bnClaim = new JButton("CLAIM");
        //set the action command
        bnClaim.setActionCommand("Claim");
        //add actionlistener
        bnClaim.addActionListener(this);
        //add the button
        ctrlPanel.add(bnClaim);

        //create enable button
        //initiate the button ENABLE
        bnEnable = new JButton("ENABLE");
        //set the action command
        bnEnable.setActionCommand("Enable");
        //add actionlistener
        bnEnable.addActionListener(this);
        //add the button
        ctrlPanel.add(bnEnable);

        //create close button
        //initiate the button CLOSE
        bnClose = new JButton("CLOSE");
        //set the action command
        bnClose.setActionCommand("Close");
        //set the button disabled
        bnClose.setEnabled(false);
        //add actionlistener
        bnClose.addActionListener(this);
        //add the button
        ctrlPanel.add(bnClose);

        //create release button
        //initiate the button RELEASE
        bnRelease = new JButton("RELEASE");
        //set the action command
        bnRelease.setActionCommand("Release");
        //set the button disabled
        bnRelease.setEnabled(false);
        //add actionlistener
        bnRelease.addActionListener(this);
        //add the button
        ctrlPanel.add(bnRelease);

        //create disable button
        //initiate the button DISABLE
        bnDisable = new JButton("DISABLE");
        //set the action command
        bnDisable.setActionCommand("Disable");
        //disable buttons
        bnDisable.setEnabled(false);
        //add actionlistener
        bnDisable.addActionListener(this);
        //add the button
        ctrlPanel.add(bnDisable);

        return ctrlPanel;
    }

    /**
     * retrieve service object from jpos.xml
     *
     * @no params
     * @return true if the service object is available
     *
     */
    public boolean bGetServiceObject() {
        // Returns true at once if soSig already exists, so the listeners are never registered
        // twice on the same object. On failure soSig is left null and false is returned.
        boolean bRet = true;
        if (soSig != null) {
            return bRet;
        }
        try {
            //get an instance of sigcap
            soSig = new SignatureCapture();
            //register DataListener
            soSig.addDataListener(this);
            //register ErrorListener
            soSig.addErrorListener(this);
            // Listeners are attached before open so that no events from the device are missed.
            soSig.addDirectIOListener(this);
            //log that we have the service object
            logger.debug("SigCap control initialized");
        } catch (Exception jex) {
            logger.fatal("Caught Exception while initializing SigCap control", jex);
            soSig = null;
            bRet = false;
        }
        return bRet;
    }

    /**
     * Listen for user button commands
     *
     * @param ae
     * @return void
     *
     */
    public void actionPerformed(ActionEvent ae) {
        try {
            /*
             * Open the SigCap Object
             */
            if (ae.getActionCommand().equals("Open")) {
                soSig.open(_logicalName);
                //log the event
                logger.debug("SigCap open");
                //enable the right buttons
                bnOpen.setEnabled(false);
                // Close becomes available only after a successful open, because the button updates
                // run after the call that may throw.
                bnClose.setEnabled(true);
            } /*
             * Close the SigCap Object
             */
            else if (ae.getActionCommand().equals("Close")) {
                //call the close method
                soSig.close();
                //log the event
                logger.debug("SigCap closed");
                //enable the right buttons
                bnClose.setEnabled(false);
                // Closing returns all six buttons to their start state: only Open, Claim and
                // Enable can be pressed.
                bnRelease.setEnabled(false);
                bnDisable.setEnabled(false);
                bnOpen.setEnabled(true);
                bnClaim.setEnabled(true);
                bnEnable.setEnabled(true);
            } /*
             * Enable the SigCap Object
             */
            else if (ae.getActionCommand().equals("Enable")) {
                //call setDeviceEnabled
                soSig.setDeviceEnabled(true);
                //log the event
                logger.debug("SigCap enabled");
                //enable the DataEvents
                soSig.setDataEventEnabled(true);
                //enable the right buttons
                bnEnable.setEnabled(false);
                // Data events are enabled together with the device, so captures can deliver data
                // right away.
                bnDisable.setEnabled(true);
            } /*
             * Disable the SigCap Object
             */
            else if (ae.getActionCommand().equals("Disable")) {
                //call the setDeviceEnabled method passing false
                soSig.setDeviceEnabled(false);
                //log the event
                logger.debug("SigCap disabled");
                //enable the right buttons
                bnEnable.setEnabled(true);
                bnDisable.setEnabled(false);
            } /*
             * Claim the SigCap Object
             */
            else if (ae.getActionCommand().equals("Claim")) {
                //call the claim method
                soSig.claim(100);
                //log the event
                logger.debug("SigCap claimed");
                //enable the right buttons
                bnClaim.setEnabled(false);
                bnRelease.setEnabled(true);
            } /*
             * Release the SigCap Object
             */
            else if (ae.getActionCommand().equals("Release")) {
                //call the release method
                soSig.release();
                //log the event
                logger.debug("SigCap released");
                //enable the right buttons
                bnClaim.setEnabled(true);
                bnRelease.setEnabled(false);
                bnEnable.setEnabled(true);
                bnDisable.setEnabled(false);
            } /*
             * Signature capture begins
             */
            else if (ae.getActionCommand().equals("begincap")) {
                // vSigData is created only here, so dataOccurred and drawSignature need BeginSign
                // to have run at least once. iLen is reset together with it so the two stay in
                // step.
                vSigData = new Vector();
                //reset the points length
                iLen = 0;
                // Both branches call beginCapture in the same way. Real-time behaviour comes from
                // the RealTimeDataEnabled property set in itemStateChanged; here only the log
                // message differs.
                if (ckRTE.getState() == true) {//RealTime Event
                    //call the begin capture method
                    soSig.beginCapture(jtf.getText());
                    //log the event
                    logger.debug("Begin real-time signature");
                } else { //simple capture
                    //call the begin capture method
                    soSig.beginCapture(jtf.getText());
                    //log the event
                    logger.debug("Begin signature");
                }
                //enable the right buttons
                bnBeginCapture.setEnabled(false);
                bnEndCapture.setEnabled(true);
                // Turns data events back on in case an earlier event cleared the flag.
                soSig.setDataEventEnabled(true);
            } //end of the begin capture event
            else if (ae.getActionCommand().equals("endcap")) {
                //call the end capture method
                soSig.endCapture();
                // In real-time mode the points have already arrived in data events and been
                // collected in vSigData, so the whole collected set is redrawn. Otherwise the
                // service's final point array is drawn directly.
                if (ckRTE.getState() == true) {//RealTime Event
                    logger.debug("endCapture pressed during RTE"); //log the event
                    //draw the data received
                    drawSignature();
                    //enable the DataEvents
                    soSig.setDataEventEnabled(true);
                } else {
                    logger.debug("endCapture pressed"); //log the event
                    plSigArea.drawPoints(soSig.getPointArray());
                    //enable the DataEvents
                    soSig.setDataEventEnabled(true);
                }
                //enable the right buttons
                bnBeginCapture.setEnabled(true);
                bnEndCapture.setEnabled(false);
            } //end of the end capture event
            else if (ae.getActionCommand().equals("DirectIO")) {
                // The case numbers follow the order of DIRECTIO, so changing that array means
                // changing these cases. directIO remembers the command sent so directIOOccurred
                // can tell which reply it is handling.
                switch (cbDirectIO.getSelectedIndex()) {
                    case 0: //get ids
                        logger.debug("Get ids");
                        directIO = GET_IDS;
                        soSig.directIO(directIO, null, null);
                        break;
                    case 1: //reboot
                        logger.debug("Reboot terminal");
                        directIO = REBOOT;
                        soSig.directIO(directIO, null, null);
                        break;
                    case 2: //abort
                        logger.debug("Abort.");
                        directIO = ABORT;
                        soSig.directIO(directIO, null, null);
                        break;
                    case 3: //clear screen
                        logger.debug("Clear Screen.");
                        directIO = CLR_SCRN;
                        soSig.directIO(directIO, null, null);
                        break;
                    case 4: //ping
                        logger.debug("Ping terminal.");
                        directIO = PING;
                        soSig.directIO(directIO, null, null);
                        break;
                    default: //default
                        logger.debug("default. No action");
                        // An unknown index sends nothing and leaves directIO at 0.
                        directIO = 0;
                }//end of switch statement
            }//end of the DirectIO command

        } catch (JposException jex) {
            // Only the exact message "SigCap open failed at bso" (case ignored) drops soSig and
            // builds a fresh service object, so Open can be pressed again. Any other JposException
            // keeps the current soSig and leaves the buttons as they were before the failing call.
            logger.fatal("Caught JposException", jex);
            //display message
            final JutDialog dMsg = new JutDialog("eN-Touch 1000 - Exception",
                    jex.getMessage() + ". "
                    + "Origin: " + jex.getOrigException());
            //check if message says "SigCap open failed at bso"
            if (jex.getMessage().equalsIgnoreCase("SigCap open failed at bso")) {
                //set service object to null, so that you can 
                //retry getting the service object
                soSig = null;
                //retrieve the service object
                bGetServiceObject();
            }//end of if

        }
    }

    /**
     * DataEvent handler for sigcap
     *
     * @param data the DataEvent
     * @return void
     *
     */
    public void dataOccurred(DataEvent data) {
        //log the status code of the event
        logger.info("DataEvent status code: " + data.getStatus());

        // JavaPOS clears DataEventEnabled each time a DataEvent is delivered, so the handler sets
        // it again at the end. Any exception before that point skips the re-enable.
        try {
            //non-real time
            if (ckRTE.getState() == false) {
                //obtain the signature data
                byte[] SigArray = soSig.getRawData();

                Point[] sigPoints = soSig.getPointArray();
                // Reads the last point only to print it. An empty point array skips the print.
                if (sigPoints.length > 0) {
                    Point sPoint = sigPoints[sigPoints.length - 1];
                    System.out.println("x " + sPoint.x + " y " + sPoint.y);
                }

                // With null raw data the points are not stored or drawn, but the capture buttons
                // are still re-enabled.
                logger.info(SigArray == null ? "RawData is NULL" : "RawData length: " + SigArray.length);
                if (SigArray != null) {
                    //store the sig points into the sigData vector
                    vSigData.addElement(soSig.getPointArray());
                    //increase the number of points
                    iLen += soSig.getPointArray().length;
                    //call the drawSignature method
                    drawSignature();
                }
                //enable or disable the buttons!
                bnEndCapture.setEnabled(true);
                //no problems beginning the capture
                bnBeginCapture.setEnabled(true);
            } //real-time enabled
            else {
                //log that RTE is enabled
                logger.debug("RTE Enabled");
                //add the received points in the vector
                vSigData.addElement(soSig.getPointArray());
                //increase the iLen
                iLen += soSig.getPointArray().length;
                //call the drawSignature method
                drawSignature();
            }
            //enable the DataEvents
            soSig.setDataEventEnabled(true);
            logger.debug("DataEventEnabled true"); //log the event
        } catch (Exception e) {
            logger.fatal("Caught Exception while handling DataEvent", e);
        }
    }

    /**
     * ErrorEvent handler
     *
     * @param ErrorEvent ev
     * @return void
     *
     */
    public void errorOccurred(ErrorEvent ev) {
        // Only logs the error. No retry or response is set here.
        logger.warn("ErrorEvent: " + ev + "Error Code: " + ev.getErrorCode());//log the event
    }

    /**
     * ItemEvent for the real-time checkbox
     *
     * @param ItemEvent ie
     * @return void
     *
     */
    public void itemStateChanged(ItemEvent ie) {
        // If setRealTimeDataEnabled throws, the static RTE flag and the EndSign button keep their
        // old values and the checkbox is set back to match them.
        if (ie.getSource() == ckRTE) {
            try {
                if (ckRTE.getState() == true) {
                    logger.debug("Set RealTimeDataEnabled property value to true");
                    soSig.setRealTimeDataEnabled(true);
                    // RTE is static, so it affects every SignatureCapturePanel, not only
                    // plSigArea.
                    SignatureCapturePanel.RTE = true;
                    // EndSign is disabled when real-time mode is turned on and enabled again when
                    // it is turned off.
                    bnEndCapture.setEnabled(false);
                } else {
                    logger.debug("Set RealTimeDataEnabled to false");
                    soSig.setRealTimeDataEnabled(false);
                    SignatureCapturePanel.RTE = false;
                    bnEndCapture.setEnabled(true);
                }
            } catch (JposException jex) {
                logger.fatal("Caught JposException while setting RealTimeDataEnabled", jex);
                ckRTE.setState(!ckRTE.getState());
            }
        }
    }

    /**
     * draw the whole signature from the points in the vector
     *
     * @no params
     * @return void
     *
     */
    void drawSignature() {
        //get the signature points from the vector
        Point[] points;
        // paPoints is sized from iLen, so iLen must equal the total length of all arrays held in
        // vSigData. For example, chunks of 3 and 5 points give iLen 8: the first chunk fills slots
        // 0..2 and the second fills 3..7.
        paPoints = new Point[iLen];
        int iNewLen;

        iNewLen = 0;
        for (int k = 0; k < vSigData.size(); k++) {
            //retrieve values from the vector
            points = (Point[]) vSigData.elementAt(k);
            try {
                //store the points into the new array
                for (int i = 0; i < points.length; i++) {
                    // If iLen is smaller than the stored total, this write throws partway through
                    // a chunk. The exception is caught, iNewLen is not advanced for that chunk,
                    // and the remaining slots stay null.
                    paPoints[iNewLen + i] = points[i];
                }
                //store the length
                iNewLen += points.length;
            } catch (ArrayIndexOutOfBoundsException aoe) {
                logger.fatal("Caught ArrayIndexOutOfBoundsException while getting signature points ", aoe);
            } catch (NullPointerException npe) {
                logger.fatal("Caught NullPointerException while getting signature points ", npe);
            }
        }//end of for
        //pass the array to the canvas to draw
        if (paPoints != null && paPoints.length > 0) {
            plSigArea.drawPoints(paPoints);
        }
    }

    /**
     * set constraints for the gridbag layout
     *
     * @no params
     * @return boolean
     *
     */
    private boolean setGrids() {
        //initialize the gridbag
        gridbag = new GridBagLayout();
        //set the constraints for the buttons
        endRowConstraints = new GridBagConstraints();
        // REMAINDER makes the component the last one in its row.
        endRowConstraints.gridwidth = GridBagConstraints.REMAINDER; //end row
        endRowConstraints.gridheight = 1;
        endRowConstraints.weightx = 1.0;
        //half 
        halfConstraints = new GridBagConstraints();
        halfConstraints.gridwidth = 1;
        // Spans two rows.
        halfConstraints.gridheight = 2;
        halfConstraints.weightx = 0.5;
        //tall
        tallConstraints = new GridBagConstraints();
        tallConstraints.gridwidth = 1;
        tallConstraints.gridheight = 3;
        tallConstraints.weightx = 1.0;
        //single
        singleConstraints = new GridBagConstraints();
        singleConstraints.gridwidth = 1;
        singleConstraints.gridheight = 1;
        singleConstraints.weighty = 1.0;
        return true;
    }

    /**
     * Obtain and handle information from a DirectIO event
     *
     * @param DirectIOEvent event
     * @return void
     *
     */
    public void directIOOccurred(DirectIOEvent event) {
        logger.debug("DirectIOEvent occurred");
        //get the DirectIO data
        byte[] data = (byte[]) event.getObject();
        // Assumes the event object is a byte array. The status check below also needs at least 4
        // bytes.
        int storeData = data.length; //the length of the data	
        logger.debug("Message length: " + storeData);
        boolean bHeaderOK; //check if header is ok 
        bHeaderOK = false;
        // Replies are matched to the last command sent. ABORT has no case, so its reply falls to
        // the default branch, as does any event arriving after directIO was reset to 0.
        switch (directIO) {
            case GET_IDS:
                logger.debug("DirectIOEvent: Get Ids");
                /*
                 * Header info
                 * dwCommand = Ingenico-specific request command
                 * wStatus = response status
                 * wLength = length of info string
                 */
                if (data[3] == 0x0000) {
                    // Byte 3 is taken as the status byte, and zero means success.
                    bHeaderOK = true;
                }
                // The info string is read from byte 4 and drops the last two bytes. For example, a
                // 20-byte reply gives bytes 4..17, which is 14 characters. A reply shorter than 6
                // bytes gives a negative length and throws.
                logger.debug(bHeaderOK == true
                        ? "Successful response"
                        : "Response status ?");
                //information string
                String s;
                //put data in the string, starting from position 4, 
                //till (storeData - 2)
                s = new String(data, 4, (data.length - 6));
                //log debug message
                logger.info(s);
                break;
            case REBOOT: //Reboot terminal command	
                logger.debug("DirectIOEvent: Reboot");
                /*
                 * Header info
                 * dwCommand = Ingenico-specific request command
                 * wStatus = response status
                 * wLength = length of info string (0 in this case)
                 */
                if (data[3] == 0x0000) {
                    bHeaderOK = true;
                }
                logger.debug(bHeaderOK == true
                        ? "Successful response"
                        : "Response status ?");
                break;
            case CLR_SCRN: //clear screen
                logger.debug("DirectIOEvent: Clear Screen");
                /*
                 * Header info
                 * dwCommand = Ingenico-specific request command
                 * wStatus = response status
                 * wLength = length of info string (0 in this case)
                 */
                if (data[3] == 0x0000) {
                    bHeaderOK = true;
                }
                logger.debug(bHeaderOK == true
                        ? "Successful response"
                        : "Response status ?");
                break;
            case PING:
                logger.debug("DirectIOEvent: Ping");
                /*
                 * Header info
                 * dwCommand = Ingenico-specific request command
                 * wStatus = response status 
                 * byte0 same as received
                 * byte1 incremented
                 */
                if (data[3] == 0x62) {
                    // Ping is judged by byte 3 being 0x62, not zero as for the other replies.
                    bHeaderOK = true;
                }
                logger.debug(bHeaderOK == true
                        ? "Successful response"
                        : "Response status ?");
                break;
            default: //default
                logger.debug("DirectIOEvent: Default -improbable place to be!");
                break;
        }
        //reset the value of DirectIO
        directIO = 0;
        //enable the DataEvents            
        try {
            // Re-arms data events so signature data keeps flowing after a DirectIO exchange.
            soSig.setDataEventEnabled(true);
        } catch (JposException jex) {
            logger.fatal("Could not set DataEventEnabled to true");
        }
    }
}//end of class
