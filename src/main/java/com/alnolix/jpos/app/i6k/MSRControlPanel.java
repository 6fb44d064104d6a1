/*
 * Builds a Swing panel for exercising a JavaPOS magnetic stripe reader by hand: buttons drive the
 * open, claim, enable and data-event lifecycle, checkboxes and radio buttons set reader
 * properties, and a combo box sends directIO commands. The constructor builds the layout and
 * panels, then creates the MSR object and registers this panel as its data, error, directIO and
 * status listener. Button handlers call the device and then flip which buttons are enabled, so the
 * enabled set mirrors the state the device was driven into. m_nDirectIO carries the last command
 * sent from actionPerformed to directIOOccurred, which uses it to choose how to read the reply.
 */
package com.alnolix.jpos.app.i6k;

import com.alnolix.api.jpos.MSR;
import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.JposUserTestApp;
import com.alnolix.jpos.app.JutDialog;
import com.alnolix.jpos.app.JutaConst;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jpos.JposException;
import jpos.MSRConst;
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
 * Acts as its own listener for every widget and every device event, so all handlers share the
 * fields below and dispatch on the event source or action command.
 */
public final class MSRControlPanel extends JPanel implements JutaConst, ActionListener, ItemListener, DataListener, DirectIOListener, StatusUpdateListener, ErrorListener
{
	/**
	 * Stays null until bGetServiceObject succeeds; every handler dereferences it without a null
	 * check.
	 */
	private MSR 					m_MSR = null;
	
	// Layout managers
	private GridBagLayout			gridbag;

	/**
	 * Ends the current grid row (gridwidth REMAINDER), so the component it is set on is the last
	 * in its row of the MSR panel.
	 */
	private GridBagConstraints	fullRow;
	private GridBagConstraints	halfSpan;
	private GridBagConstraints	tall;
	private GridBagConstraints	weighted;
		
	// control buttons
	
	private JButton				m_btnOpen;
	private JButton				m_btnClose;
	private JButton				m_btnEnable;
	private JButton				m_btnDisable;
	private JButton				m_btnClaim;
	private JButton				m_btnRelease;
	private JButton				m_btnEnblEvnt;
	private JButton				m_btnDsblEvnt;
	private JButton				m_btnClearInput;
	
	// error reporting type
	private JRadioButton		m_rbByCard;
	private JRadioButton		m_rbByTrack;
	
	// tracks to read
	private JCheckBox				m_ckTrackOne;
	private JCheckBox				m_ckTrackTwo;
	private JCheckBox				m_ckTrackThree;
	private JCheckBox				m_ckDecodeData;
	private JCheckBox				m_ckParseData;
	private JCheckBox				m_ckAutoDisable;
	
	/** Entry of the MSR in the JposEntryRegistry */
	private JposEntry	      m_JposEntry;
	
	/** Logical Name of the MSR to be tested */
	private String 	m_sLogicalName;
	
	// DirectIO
	private JComboBox cbDirectIO;
	/**
	 * Command code of the last directIO sent, read by directIOOccurred to pick a reply format and
	 * reset to 0 after each reply.
	 */
	private int m_nDirectIO;
	
	private static Logger s_Logger = Logger.getLogger(MSRControlPanel.class);

	/**
	 * Order matters: the combo box index chosen here is the case number in the DirectIO switch of
	 * actionPerformed, so adding or moving an entry needs the same change there.
	 */
	public final static String[] DIRECTIO = {"GetInfo",
																						"GetTerm",
																						"Reboot", 
																						"Abort",
																						"ClearScrn",
																						"PingTerm",
																						"DelText",
																						"DisableRfid",
																						"EnableRfid",
																						"GetStats",
																						"Beep"};
																						
  /**
   * Command codes passed to directIO and matched again in directIOOccurred; CONFIGURE is shared by
   * the two RFID entries, which differ only in the data array sent.
   */
  public static final int GET_IDS = 8;
  public static final int GET_TERMNAME = 12;
  public static final int GET_STATS = 13;
  public static final int REBOOT = 9;
  public static final int ABORT = 10;
  public static final int CLR_SCRN = 49;
  public static final int PING = 113;
  public static final int DEL_TEXT = 53;
  public static final int CONFIGURE = 11;
			


	/** Creates the control panel for the MSR device
	 *
	 **/
	public
	MSRControlPanel( String logicalName )
	{
		// A null logicalName leaves m_sLogicalName null, and that null is then used both for the
		// registry lookup and later for open().
		super();
		
		if (logicalName != null)
			m_sLogicalName = logicalName;

		m_JposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(m_sLogicalName);
		
		// Must run before makeBoxes, because the DirectIO and MSR panels install gridbag and apply
		// fullRow, which would still be null otherwise.
		setGrids();

		add(makeBoxes());
		
		// Runs after the widgets exist, so any event delivered through the listeners registered
		// here finds the buttons already built; a failure is only logged and leaves m_MSR null.
		bGetServiceObject();
		
		
	}
	
	
	/**
	 * Lays out the DirectIO panel on the left and, to its right, the control buttons stacked above
	 * the MSR property panel.
	 */
	private Box makeBoxes() {
		Box hbox = new Box(BoxLayout.X_AXIS);

		Box vbox = new Box(BoxLayout.Y_AXIS);
		vbox.add(createCtrlPanel());
		vbox.add(createMSRPanel());
		
		hbox.add(createDirectIOPanel());
		hbox.add(vbox);

		return hbox;
	}


  public JPanel createDirectIOPanel()
	{
		JPanel panel = new JPanel();

		// Shares the one GridBagLayout with the MSR panel; the layout keeps constraints per
		// component, so the two panels do not disturb each other.
		panel.setLayout(gridbag);
		
		panel.setBorder(BorderFactory.createTitledBorder("DirectIO Panel"));

		// The button only carries the "DirectIO" command; which operation runs is read from the
		// combo box when it is pressed.
		JButton button = new JButton("DirectIO");
		button.setActionCommand("DirectIO");
    button.addActionListener(this);
		panel.add(button);
				
		cbDirectIO = new JComboBox(DIRECTIO);
		cbDirectIO.setSelectedIndex(0);
		cbDirectIO.setBackground(Color.white);
		panel.add(cbDirectIO);
		
		return panel;
	}



	/** creates the control panel for the MSR
	 */
	private JPanel
	createCtrlPanel()
	{
		JPanel btnPanel = new JPanel();
		
		// With two rows fixed, GridLayout derives the columns from the count: eight buttons give 8
		// / 2 = 4 columns, so OPEN, CLAIM, ENABLE, ENBLEVNT form the top row and their opposites
		// the bottom row.
		JPanel crPanel = new JPanel(new GridLayout(2,3,5,5));

		crPanel.setBorder(BorderFactory.createTitledBorder("Control Buttons Panel"));

		m_btnOpen = new JButton("OPEN");
		m_btnOpen.setActionCommand("Open");
    m_btnOpen.addActionListener(this);
		crPanel.add(m_btnOpen);
		
		m_btnClaim = new JButton("CLAIM");
		m_btnClaim.setActionCommand("Claim");
    m_btnClaim.addActionListener(this);
		crPanel.add(m_btnClaim);
		
		m_btnEnable = new JButton("ENABLE");
		m_btnEnable.setActionCommand("Enable");
    m_btnEnable.addActionListener(this);
		crPanel.add(m_btnEnable);

		m_btnEnblEvnt = new JButton("ENBLEVNT");
		m_btnEnblEvnt.setActionCommand("EnblEvnt");
    m_btnEnblEvnt.addActionListener(this);
		crPanel.add(m_btnEnblEvnt);

		// The four bottom-row buttons start disabled, since their actions only make sense after
		// the matching top-row action has succeeded.
		m_btnClose = new JButton("CLOSE");
		m_btnClose.setActionCommand("Close");
    m_btnClose.setEnabled(false);
    m_btnClose.addActionListener(this);
    crPanel.add(m_btnClose);
		
		m_btnRelease = new JButton("RELEASE");
		m_btnRelease.setActionCommand("Release");
    m_btnRelease.setEnabled(false);
    m_btnRelease.addActionListener(this);
    crPanel.add(m_btnRelease);

		m_btnDisable = new JButton("DISABLE");
		m_btnDisable.setActionCommand("Disable");
    m_btnDisable.setEnabled(false);
    m_btnDisable.addActionListener(this);
    crPanel.add(m_btnDisable);
		
		m_btnDsblEvnt = new JButton("DSBLEVNT");
		m_btnDsblEvnt.setActionCommand("DsblEvnt");
    m_btnDsblEvnt.setEnabled(false);
    m_btnDsblEvnt.addActionListener(this);
    crPanel.add(m_btnDsblEvnt);

		return crPanel;
	}


  /** Creates the panel for the MSR properties*/
	private JPanel
	createMSRPanel()
	{
		JPanel panel = new JPanel();

		panel.setLayout(gridbag);
		
		panel.setBorder(BorderFactory.createTitledBorder("MSR Panel"));

		// Each heading label gets fullRow so the widgets after it start on a new row.
		JLabel prompt = new JLabel("Tracks to Read_________________");
		prompt.setFont(new Font("Helvetica", Font.PLAIN, 12));

		gridbag.setConstraints(prompt, fullRow);
		panel.add(prompt);

		// One and Two take the default constraints and share a row; Three carries fullRow and
		// closes that row.
		m_ckTrackOne = new JCheckBox("One");
		m_ckTrackOne.addItemListener(this);
		panel.add(m_ckTrackOne);
		
		m_ckTrackTwo = new JCheckBox("Two");
		m_ckTrackTwo.addItemListener(this);
		panel.add(m_ckTrackTwo);
		
		m_ckTrackThree = new JCheckBox("Three");
		m_ckTrackThree.addItemListener(this);
		gridbag.setConstraints(m_ckTrackThree, fullRow);
		panel.add(m_ckTrackThree);

		prompt = new JLabel("Error Reporting________________");
		prompt.setFont(new Font("Helvetica", Font.PLAIN, 12));

		gridbag.setConstraints(prompt, fullRow);
		panel.add(prompt);

		// The group makes the two reporting choices exclusive; neither is selected at start, so
		// the device keeps its own default until one is clicked.
		ButtonGroup rbGroup = new ButtonGroup();

		// MSR Error Reporting Type
		m_rbByTrack = new JRadioButton("By Track");
		m_rbByTrack.addItemListener(this);
		rbGroup.add(m_rbByTrack);
		panel.add(m_rbByTrack);

		m_rbByCard = new JRadioButton("By Card");
		m_rbByCard.addItemListener(this);
		rbGroup.add(m_rbByCard);
		panel.add(m_rbByCard);
		// Constraints set after add still apply, since GridBagLayout looks them up when it lays
		// the panel out, so By Card ends the reporting row.
		gridbag.setConstraints(m_rbByCard, fullRow);

		// data
		prompt = new JLabel("Data___________________________");
		prompt.setFont(new Font("Helvetica", Font.PLAIN, 12));

		gridbag.setConstraints(prompt, fullRow);
		panel.add(prompt);

		// MSR decode data
		m_ckDecodeData = new JCheckBox("Decode Data");
		m_ckDecodeData.addItemListener(this);
		panel.add(m_ckDecodeData);

		// MSR parse data
		m_ckParseData = new JCheckBox("Parse Data");
		m_ckParseData.addItemListener(this);
		panel.add(m_ckParseData);

		// MSR Auto Disable
		m_ckAutoDisable = new JCheckBox("Auto Disable");
		m_ckAutoDisable.addItemListener(this);
		panel.add(m_ckAutoDisable);
	
		// Starts disabled; it is enabled after data events are switched off or a data event
		// arrives, and disabled again after each clearInput.
		m_btnClearInput = new JButton("ClearInput");
		m_btnClearInput.setActionCommand("clearinput");
    m_btnClearInput.setEnabled(false);
    m_btnClearInput.addActionListener(this);
    panel.add(m_btnClearInput);
		
		return panel;
	}

	/**
	 * Creates an MSR instance.
	 */
	private boolean
	bGetServiceObject()
	{
		// Returns at once when an MSR already exists, so repeated calls never replace the device
		// or register the listeners twice.
		if (null != m_MSR) return(true);

		try
		{
			// All four listener registrations sit in the same try, so a failure in any of them
			// discards the half-built object by setting m_MSR back to null.
			m_MSR = new MSR();
			m_MSR.addDataListener(this);
			m_MSR.addErrorListener(this);
			m_MSR.addDirectIOListener(this);
			m_MSR.addStatusUpdateListener(this);
			
			s_Logger.debug("Initialized jpos.MSR");
			return(true);
			
		}
		catch (Throwable e)
		{
			s_Logger.fatal("Could not initialize jpos.MSR");
			m_MSR = null;
			return(false);
		}

	}

	/* Set the tracks to read. */
	private void	vSetTracksToRead()
	{
		int iTracks;

		// The mask is rebuilt from all three boxes on every change, so it does not matter which
		// box fired: One and Three ticked give MSR_TR_1 | MSR_TR_3, and none ticked gives 0.
		iTracks = 0;
		
		if (m_ckTrackOne.isSelected())
			iTracks |= MSRConst.MSR_TR_1;
		if (m_ckTrackTwo.isSelected())
			iTracks |= MSRConst.MSR_TR_2;
		if (m_ckTrackThree.isSelected())
			iTracks |= MSRConst.MSR_TR_3;

		try
		{
			// Runs on every checkbox click, even before the device is opened; the device's refusal
			// then shows up as a dialog rather than being stored anywhere.
			m_MSR.setTracksToRead(iTracks);
		}
		catch (JposException e)
		{
			new JutDialog("eN-Touch 1000 - Set A Exception",e.getMessage());
		}
	}

	// handle checkbox and radio button events
	public void
	itemStateChanged(ItemEvent event)
	{
		Object source = event.getSource();
 
 		// Reference comparison against the stored widgets identifies the sender; each branch
 		// pushes the widget's current state straight to the device.
 		if ((source == m_ckTrackOne) || (source == m_ckTrackTwo) || (source == m_ckTrackThree))
 		{
			vSetTracksToRead();
		}
		else if ((source == m_rbByTrack) || (source == m_rbByCard)) 
		{
			// Both select and deselect events reach this branch; because Swing's button group
			// deselects the old button before selecting the new one, the last call made sets the
			// type the user chose.
			try 
			{
				if ( source.equals(m_rbByTrack) )
					m_MSR.setErrorReportingType( MSRConst.MSR_ERT_TRACK );
				else
					m_MSR.setErrorReportingType( MSRConst.MSR_ERT_CARD );
			}
			catch ( JposException e ) 
			{
				new JutDialog("eN-Touch 1000 - Set 1 Exception",e.getMessage());
			}
		
		}
		else if (source == m_ckParseData)
		{
			try
			{
				// ParseDecodeData and DecodeData are set independently here; neither checkbox
				// changes the other.
				m_MSR.setParseDecodeData(m_ckParseData.isSelected());
			}
			catch (JposException e) 
			{
				new JutDialog("eN-Touch 1000 - Set 2 Exception", e.getMessage());
			}
		}
		else if (source == m_ckDecodeData)
		{
			try
			{
				m_MSR.setDecodeData(m_ckDecodeData.isSelected());
			}
			catch (JposException e) 
			{
				new JutDialog("eN-Touch 1000 - Set 3 Exception",e.getMessage());
			}
		}
		else if ( source.equals( m_ckAutoDisable ) )
		{
			// Unlike the other branches, a failure here is only logged, so the checkbox can end up
			// ticked while the device keeps its old setting; the Enable action reapplies it for
			// that reason.
			try
			{
				if ( m_ckAutoDisable.isSelected() )
					m_MSR.setAutoDisable( true );
				else
					m_MSR.setAutoDisable( false );

        s_Logger.debug( m_ckAutoDisable.isSelected() ? "AutoDisable set to true" : "AutoDisable set to false" );
			}
			catch (JposException e) 
			{
        s_Logger.fatal( e.getMessage() );
			}
		}
	}

	// handle button actions
	public void actionPerformed(ActionEvent event)
	{
		// Action commands are compared exactly, including case, so the "clearinput" string must
		// match the one given to m_btnClearInput.
		try
		{
			if (event.getActionCommand().equals("Open"))
			{
				// Buttons change only after the call returns, so a failed open leaves OPEN enabled
				// and CLOSE disabled.
				m_MSR.open(m_sLogicalName);
				s_Logger.debug("MSR open");
				m_btnOpen.setEnabled(false);
				m_btnClose.setEnabled(true);
			}
			else	if(event.getActionCommand().equals("Close"))
			{
				// Closing resets the buttons to their initial layout: every top-row button enabled
				// and every bottom-row button disabled.
				m_MSR.close();
				s_Logger.debug("MSR closed");
				m_btnClose.setEnabled(false);
				m_btnRelease.setEnabled(false);
				m_btnDisable.setEnabled(false);
				m_btnDsblEvnt.setEnabled(false);
				
				m_btnOpen.setEnabled(true);
				m_btnClaim.setEnabled(true);
				m_btnEnable.setEnabled(true);
				m_btnEnblEvnt.setEnabled(true);
			}
			else if (event.getActionCommand().equals("Enable"))
			{
				m_MSR.setDeviceEnabled(true);
				s_Logger.debug("MSR enabled");
				m_btnEnable.setEnabled(false);
				m_btnDisable.setEnabled(true);

    		// Reapplies AutoDisable on each enable, so a checkbox ticked while the device could
    		// not accept the property still takes effect now.
    		if ( m_ckAutoDisable.isSelected() )
          m_MSR.setAutoDisable( true );
			}
			else if (event.getActionCommand().equals("Disable"))
			{
				m_MSR.setDeviceEnabled(false);
				s_Logger.debug("MSR disabled");
				m_btnEnable.setEnabled(true);
				m_btnDisable.setEnabled(false);
			}
			else if (event.getActionCommand().equals("EnblEvnt"))
			{
				// TransmitSentinels is set before data events are enabled so the track data
				// delivered in the next event is read with the sentinel setting already in place.
				m_MSR.setTransmitSentinels(true);
				m_MSR.setDataEventEnabled(true);
				s_Logger.debug("MSR DataEventEnabled");
				m_btnEnblEvnt.setEnabled(false);
				m_btnDsblEvnt.setEnabled(true);
			}
			else if (event.getActionCommand().equals("DsblEvnt"))
			{
				m_MSR.setDataEventEnabled(false);
				s_Logger.debug("MSR DataEvent disabled");
				m_btnEnblEvnt.setEnabled(true);
				// Enabling ClearInput here lets the user drop any data still queued now that
				// events are off.
				m_btnClearInput.setEnabled(true);
				m_btnDsblEvnt.setEnabled(false);
			}
			else if (event.getActionCommand().equals("clearinput"))
			{
			  m_MSR.clearInput();
			  m_btnClearInput.setEnabled(false);
	    }
			else if (event.getActionCommand().equals("Claim"))
			{
				// The argument is the claim timeout in milliseconds as defined by JavaPOS, so a
				// claim held elsewhere fails after 100 ms instead of waiting.
				m_MSR.claim(100);
				s_Logger.debug("MSR claimed");
				m_btnClaim.setEnabled(false);
				m_btnRelease.setEnabled(true);
			}
			else if (event.getActionCommand().equals("Release"))
			{
				m_MSR.release();
				s_Logger.debug("MSR released");
				// After release the buttons return to the not-enabled state: ENABLE available,
				// DISABLE off, CLAIM available again.
				m_btnClaim.setEnabled(true);
				m_btnRelease.setEnabled(false);
				m_btnEnable.setEnabled(true);
				m_btnDisable.setEnabled(false);
			}
			else if (event.getActionCommand().equals("DirectIO"))
			{
				int input_index = cbDirectIO.getSelectedIndex();
			  // This value is overwritten by every case except Beep, which leaves it at 103;
			  // directIOOccurred has no case for 103, so a Beep reply goes to its default branch.
			  m_nDirectIO = 103;
			  
			  // Data events are switched on before each command and the event buttons updated to
			  // match, so the panel shows events as enabled whichever command is sent.
			  m_MSR.setDataEventEnabled( true );
				m_btnEnblEvnt.setEnabled( false );
				m_btnDsblEvnt.setEnabled( true );
			  
			  // Case numbers follow the order of the DIRECTIO array; each case stores its code in
			  // m_nDirectIO before the call so the reply handler can recognise it.
			  switch(input_index)
				{
					case 0:
					    s_Logger.debug("Get ids");
					    m_nDirectIO = GET_IDS;
						  m_MSR.directIO(m_nDirectIO, null, null);
						  break;
					case 1:
					    s_Logger.debug("Get term info");
					    m_nDirectIO = GET_TERMNAME;
						  m_MSR.directIO(m_nDirectIO, null, null);
					    
					    break;
					case 2:
					    s_Logger.debug("Reboot terminal");
					    m_nDirectIO = REBOOT;
					    m_MSR.directIO(REBOOT, null, null);
					    break;
					case 3:
					    s_Logger.debug("Abort.");
					    // ABORT and CONFIGURE have no case in directIOOccurred, so their replies
					    // are only logged by its default branch.
					    m_nDirectIO = ABORT;
					    m_MSR.directIO(ABORT, null, null);
					    break;
					case 4:
					    s_Logger.debug("Clear Screen.");
					    m_nDirectIO = CLR_SCRN;
						  m_MSR.directIO(CLR_SCRN, null, null);
						  break;
					case 5:
					    s_Logger.debug("Ping terminal.");
					    m_nDirectIO = PING;
					    m_MSR.directIO(PING, null, null);
					    break;
					case 6:
					    s_Logger.debug("Delete text.");
					    m_nDirectIO = DEL_TEXT;
						  int[] del_data = {2, 0};
						  m_MSR.directIO(m_nDirectIO, del_data, null);
						  break;
					case 7:
					    s_Logger.debug("RFID Off.");
					    m_nDirectIO = CONFIGURE;
					    int[] disable_data = {11, 0};
						  m_MSR.directIO(m_nDirectIO, disable_data, null);
						  break;
					case 8:
					    s_Logger.debug("RFID On.");
					    m_nDirectIO = CONFIGURE;
					    int[] enable_data = {11, 1};
						  m_MSR.directIO(m_nDirectIO, enable_data, null);
						  break;
					case 9:
					    s_Logger.debug("Get STATS");
					    m_nDirectIO = GET_STATS;
					    m_MSR.directIO(m_nDirectIO, null, null);
					    break;
					case 10:
					    s_Logger.debug("Beep");
					    byte beep_data = -123;
					    byte[] my_data = {18, -1, -1, -1, 2, -1, -1, -1};
					    // This case alone uses the two-argument directIO of MSR, with a byte
					    // command and a byte array, rather than the JavaPOS form with an int code.
					    m_MSR.directIO(beep_data, my_data);
					    break;
					// Unreachable from the combo box, whose indexes stop at 10; it only clears
					// m_nDirectIO.
					default:
					    s_Logger.debug("default. No action");
					    m_nDirectIO = 0;
					    
				}
				
			}
			else if (event.getActionCommand().equals("health"))
			{
			}
		}
		catch (JposException e)
		{
		  // Logs the nested original exception and both error codes translated to text before
		  // telling the user, so the log holds more detail than the dialog.
		  s_Logger.fatal(e.getMessage(),e);
		  s_Logger.fatal((e.getOrigException() == null) ? "Original Exception is null."
		                                                : "\nOriginal Exception Message " + e.getOrigException().getMessage());
      s_Logger.fatal("Error Code: " + ErrorTranslations.sTranslateReturnCode(e.getErrorCode()));
      s_Logger.fatal("Error Code Extended: " + ErrorTranslations.sTranslateExtendedCode(e.getErrorCodeExtended()));								  
			new JutDialog("JposException", e.getMessage());
		}
		catch (Exception e)
		{
		  // Non-JavaPOS failures land here, including those from calling a device that
		  // bGetServiceObject could not create.
		  s_Logger.fatal("Unhandled Exception: " + e.getMessage(), e);
			new JutDialog("Unhandled Exception", e.getMessage());
	  }
	}

	// pop up a dialog with the track data and the parsed card fields
	private void
	showResults(Object msr)
	{
		// The event source is cast to MSR, so this assumes the event was fired by the MSR object
		// created in bGetServiceObject.
		MSR device = (MSR) msr;
  	
  	// This first pass only logs the length of each track; its failure is logged and does not stop
  	// the dialog below from being built.
  	try
  	{
      byte[] data1 = device.getTrack1Data();
      s_Logger.debug("Track1Data length: " + data1.length);
      byte[] data2 = device.getTrack2Data();
      s_Logger.debug("Track2Data length: " + data2.length);
      byte[] data3 = device.getTrack3Data();
      s_Logger.debug("Track3Data length: " + data3.length);
		}
		catch (JposException e)
		{
		  s_Logger.fatal("Could not read TrackData Properties");
		}
  	
  	// Collects fourteen lines, one per track or parsed field, and hands them all to a single
  	// dialog.
  	Vector v = new Vector(13);
  	try {
    		
    		StringBuffer b = new StringBuffer();
  		
  			b.append("Track 1:[");
  			// new String(byte[]) decodes with the platform default charset, so non-ASCII track
  			// bytes may appear differently on different machines.
  			b.append(new String(device.getTrack1Data()));
  			b.append("]");
  			v.addElement(b.toString());
  			//track 2
  			b = new StringBuffer();
  			b.append("Track 2:[");			
  			b.append(new String(device.getTrack2Data()));
  			b.append("]");
  			v.addElement(b.toString());  
  			//track 3
  			b = new StringBuffer();
  			b.append("Track 3:[");			
  			b.append(new String(device.getTrack3Data()));
  			b.append("]");
  			v.addElement(b.toString());  		
  			//account No
  			b = new StringBuffer();
  			b.append("Acct#: [");			
  			b.append(device.getAccountNumber());
  			b.append("]");
  			v.addElement(b.toString());  			
  			//exp
  			b = new StringBuffer();
  			b.append("ExpDate: [");			
  			b.append(device.getExpirationDate());
  			b.append("]");
  			v.addElement(b.toString());
  			//title
  			b = new StringBuffer();
  			b.append("Title: [");			
  			b.append(device.getTitle());
  			b.append("]");
  			v.addElement(b.toString());
  			//1stname
  			b = new StringBuffer();
  			b.append("1stName: [");			
  			b.append(device.getFirstName());
  			b.append("]");
  			v.addElement(b.toString());  			
  			//middleinit
  			b = new StringBuffer();
  			b.append("MI: [");			
  			b.append(device.getMiddleInitial());
  			b.append("]");
  			v.addElement(b.toString());  
  			//surname
  			b = new StringBuffer();
  			b.append("Surname: [");			
  			b.append(device.getSurname());
  			b.append("]");
  			v.addElement(b.toString()); 
  			//suffix
  			b = new StringBuffer();
  			b.append("Suffix: [");			
  			b.append(device.getSuffix());
  			b.append("]");
  			v.addElement(b.toString()); 
  			//svccode
  			b = new StringBuffer();
  			b.append("SrvCode: [");			
  			b.append(device.getServiceCode());
  			b.append("]");
  			v.addElement(b.toString()); 
  			//t1 disc
  			b = new StringBuffer();
  			b.append("T1 Disc: [");			
  			b.append(new String(device.getTrack1DiscretionaryData()));
  			b.append("]");
  			v.addElement(b.toString()); 
  			//t2 disc
  			b = new StringBuffer();
  			b.append("T2 Disc: [");			
  			b.append(new String(device.getTrack2DiscretionaryData()));
  			b.append("]");
  			v.addElement(b.toString()); 
  			//t3 data
  			b = new StringBuffer();
  			b.append("T3 Data: [");			
  			b.append(new String(device.getTrack3Data()));
  			b.append("]");
  			v.addElement(b.toString()); 
  			
			// Any exception before this line leaves the dialog unshown and skips the button reset
			// below; it is only logged.
			new JutDialog("Jpos Success", v);
			
			//added here so that app handle next onDataEvent when get back into enabled state.
			if (m_ckAutoDisable.isSelected()) 
			{
        m_btnEnable.setEnabled( true );
			  m_btnDisable.setEnabled( false );
			}
			
		}
		catch (Exception e)
		{
			s_Logger.fatal("Caught Exception while handling DataEvent", e);
		}
	}

	// on a DataEvent, show the card data
	public void
	dataOccurred(DataEvent event)
	{
		s_Logger.debug( "DataEvent status: " +  event.getStatus() );
		
		// Status 1 logs RFID data and then runs the default branch, so it shows results like any
		// other status; only status 2 skips the results dialog and instead offers ENABLE again.
		switch ( event.getStatus() ) 
		{
		   case 1:
		    s_Logger.info("RFID data available");
		    // falls through to show the results

		   default:
		    s_Logger.info("default");
		    showResults( event.getSource() );
		    break;
			    
		   case 2:
		    s_Logger.info("EMV card in slot.");
			  m_btnEnable.setEnabled(true);
			  m_btnDisable.setEnabled(false);
			  break;
	  }
			
		// Runs for every status, since a data event leaves data events disabled under JavaPOS, so
		// ENBLEVNT is offered again along with ClearInput.
		m_btnEnblEvnt.setEnabled(true);
		m_btnClearInput.setEnabled(true);
		m_btnDsblEvnt.setEnabled(false);
	}
	
	// we'll not handle this
	public void errorOccurred(ErrorEvent error)
	{
	}

  /**
   * Replies are byte arrays whose fourth byte is read as a status; text payloads skip a fixed
   * header and trailer whose sizes depend on the command.
   */
  public void directIOOccurred(DirectIOEvent event)
	{
	  s_Logger.debug("DirectIOEvent occurred");
	  byte[] temp_data = (byte[])event.getObject();
	  int temp_len = temp_data.length;
	  s_Logger.debug("Message length: " + temp_len);
	  boolean success = false;
	  switch(m_nDirectIO)
	  {
		case GET_IDS:
		    s_Logger.debug("DirectIOEvent: Get Ids");
		    if(temp_data[3] == (byte)0) success = true;
		    s_Logger.debug((success) ? "Successful response" : "Response status ?");
		    // Skips the first four bytes and the last two: a 20-byte reply yields 20 - 6 = 14
		    // characters starting at index 4.
		    String temp_str = new String(temp_data, 4, (temp_data.length - 6));
		    s_Logger.info(temp_str);
		    break;
		case GET_TERMNAME:
		    s_Logger.debug("DirectIOEvent: Get Ids");
		    if(temp_data[3] == (byte)0) success = true;
		    s_Logger.debug((success) ? "Successful response" : "Response status ?");
		    String temp_str_t = new String(temp_data, 4, (temp_data.length - 6));
		    s_Logger.info(temp_str_t);
		    break;
		case REBOOT:
		    s_Logger.debug("DirectIOEvent: Reboot");
		    if(temp_data[3] == (byte)0) success = true;
		    s_Logger.debug((success) ? "Successful response" : "Response status ?");
		    break;
		case PING:
		    s_Logger.debug("DirectIOEvent: Ping");
		    // Ping is the one command whose success status byte is 98 rather than 0.
		    if(temp_data[3] == (byte)98) success = true;
		    s_Logger.debug((success) ? "Successful response" : "Response status ?");
		    break;
		case CLR_SCRN:
		    s_Logger.debug("DirectIOEvent: Clear Screen");
		    if(temp_data[3] == (byte)0) success = true;
		    s_Logger.debug((success) ? "Successful response" : "Response status ?");
		    break;
		case GET_STATS:
		    s_Logger.debug("DirectIOEvent: Get Stats");
		    if(temp_data[3] == (byte)0) success = true;
		    s_Logger.debug((success) ? "Successful response" : "Response status ?");
		    // Stats replies have a longer header, so the text starts at index 6 and drops eight
		    // bytes in all: a 20-byte reply yields 12 characters.
		    String temp_str_s = new String(temp_data, 6, (temp_data.length - 8));
		    s_Logger.info(temp_str_s);
		    break;
		default:
		    s_Logger.debug("DirectIOEvent: Default -improbable place to be!");
	   }
	   
	   // Reset after every reply, so a second reply with no new command falls into the default
	   // branch.
	   m_nDirectIO = 0;
	   
	   try
     {
       // Data events are switched back on after every reply, whatever the command or its status;
       // the event buttons are not updated here.
       m_MSR.setDataEventEnabled( true );
     }
     catch (JposException e)
     {
       s_Logger.fatal("Could not set DataEventEnabled to true");
       
     }
			
	}

	// add grid bag layouts for our panels
	private boolean
	setGrids()
	{
		// Builds the shared layout and the constraint templates; the return value is always true.
		gridbag = new GridBagLayout();
		fullRow = new GridBagConstraints();
		fullRow.gridwidth = GridBagConstraints.REMAINDER;
		fullRow.gridheight = 1;
		// weightx 1.0 lets a full-row component take the spare horizontal space when the panel is
		// wider than its contents.
		fullRow.weightx = 1.0;

		halfSpan = new GridBagConstraints();
		halfSpan.gridwidth = 1;
		halfSpan.gridheight = 2;
		halfSpan.weightx = 0.5;

		tall = new GridBagConstraints();
		tall.gridwidth = 1;
		tall.gridheight = 3;
		tall.weightx = 1.0;

		weighted = new GridBagConstraints();
		weighted.gridwidth = 1;
		weighted.gridheight = 1;
		weighted.weighty = 1.0;
		return(true);
	}


  public void statusUpdateOccurred(StatusUpdateEvent event)
	{
			s_Logger.warn("Status update event occurred!");
			s_Logger.warn("Source: " + event.getSource());

			String title = "";

			// Every status value takes the default branch, so any status update asks the user
			// whether to close the device.
			int status = event.getStatus();
			
			switch(status)
			{
			default:
							try
							{
								URL			url;

								// The icon is looked up relative to the package of
								// JposUserTestApp, not of this class.
								url = JposUserTestApp.class.getResource("images/logo.gif");
								int result = JOptionPane.showConfirmDialog(null, "Close MSR device?", title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, new ImageIcon(url));

								// Yes closes the device and resets the buttons exactly as the
								// Close button does.
								if (result == JOptionPane.YES_OPTION) 
								{
									m_MSR.close();
									s_Logger.debug("MSR closed");
									m_btnClose.setEnabled(false);
									m_btnRelease.setEnabled(false);
									m_btnDisable.setEnabled(false);
									m_btnDsblEvnt.setEnabled(false);
						
									m_btnOpen.setEnabled(true);
									m_btnClaim.setEnabled(true);
									m_btnEnable.setEnabled(true);
									m_btnEnblEvnt.setEnabled(true);
								}
								else if ( m_MSR.getDeviceEnabled() )
								{
								  m_MSR.clearInput();
								  m_btnClearInput.setEnabled( false );
						    }
							}
							catch (JposException e)
							{
								s_Logger.fatal("Caught JposException", e);
							}
							catch (Exception e)
							{
								s_Logger.fatal("Unhandled Exception", e);
							}
				break;
		}
		
	}
}
