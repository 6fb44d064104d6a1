/*
 * Swing panel that drives a JavaPOS MSR (magnetic stripe reader) control for one logical device
 * name, defaulting to et1k_MSR. The constructor builds a grid of lifecycle buttons and a panel of
 * property toggles, then creates the MSR control and registers itself for data and error events.
 * Button clicks go through actionPerformed to open, claim, enable and the reverse calls, switching
 * which button of each pair is clickable. Toggles go through itemStateChanged to MSR property
 * setters. Data and error events show their results in JutDialog windows and re-enable data events
 * so the next card can be read.
 */
package com.alnolix.jpos.app.et1k;

import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.JutDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Logger;

public final class MSRControlPanel extends JPanel implements ActionListener,
	ItemListener, DataListener, ErrorListener {

	/**
	 * Null until bGetServiceObject succeeds; reset to null and rebuilt when open fails with the
	 * bso message. Every handler dereferences it directly.
	 */
	private MSR coMSR = null;

	private GridBagLayout gridbag;

	private GridBagConstraints endOfRowConstraints;

	private GridBagConstraints twoRowConstraints;

	private GridBagConstraints threeRowConstraints;

	private GridBagConstraints verticalWeightConstraints;

	private JButton bnOpen;

	private JButton bnClose;

	private JButton bnEnable;

	private JButton bnDisable;

	private JButton bnEnablEvnt;

	private JButton bnDisablEvnt;

	private JButton bnClaim;

	private JButton bnRelease;

	private JRadioButton rbByCard;

	private JRadioButton rbByTrack;

	private JCheckBox ckTrackOne;

	private JCheckBox ckTrackTwo;

	private JCheckBox ckTrackThree;

	private JCheckBox ckDecodeData;

	private JCheckBox ckParseData;

	private JCheckBox ckAutoDisable;

	/**
	 * Used when the constructor receives null; otherwise replaced by the given name and passed to
	 * open.
	 */
	private String _logicalName = "et1k_MSR";
	/**
	 * Registry entry for _logicalName, looked up once in the constructor.
	 */
	private JposEntry _JposEntry;

	/**
	 * Cache for the Class handed to the logger; classForName fills it during static initialisation
	 * of logger.
	 */
	static Class msrControlPanelClass;
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger
		.getLogger(msrControlPanelClass == null ? (msrControlPanelClass = classForName("com.alnolix.jpos.app.et1k.MSRControlPanel"))
						: msrControlPanelClass);

	/**
	 * Order matters: setGrids must run before makeBoxes, because createMSRPanel uses gridbag and
	 * endOfRowConstraints. Without them setConstraints would hit null fields.
	 */
	public MSRControlPanel(final String logicalName) {
		if (logicalName != null) {
			_logicalName = logicalName;
		}
		// look up the registry entry for this device
		_JposEntry = JposServiceLoader.getManager().getEntryRegistry()
			.getJposEntry(_logicalName);

		setGrids();
		this.add(makeBoxes());

		// create the JPOS service
		bGetServiceObject();
	}

	/**
	 * Stacks the control buttons above the MSR property panel.
	 */
	private Box makeBoxes() {
		final Box b = new Box(BoxLayout.Y_AXIS);
		b.add(createCtrlPanel());
		b.add(createMSRPanel());
		return b;
	}

	/**
	 * Lays out two rows of four: the upper row holds the forward actions and the lower row holds
	 * their reverses. The reverses start disabled, since nothing is open, claimed or enabled yet.
	 * Each action command string must match a branch in actionPerformed.
	 */
	private JPanel createCtrlPanel() {
		final JPanel pnCtrl = new JPanel();
		pnCtrl.setLayout(new GridLayout(2, 4, 5, 5));
		pnCtrl.setBorder(BorderFactory.createTitledBorder("Control Buttons Panel"));

		bnOpen = new JButton("OPEN");
		bnOpen.setActionCommand("Open");
		bnOpen.addActionListener(this);
		pnCtrl.add(bnOpen);

		bnClaim = new JButton("CLAIM");
		bnClaim.setActionCommand("Claim");
		bnClaim.addActionListener(this);
		pnCtrl.add(bnClaim);

		bnEnable = new JButton("ENABLE");
		bnEnable.setActionCommand("Enable");
		bnEnable.addActionListener(this);
		pnCtrl.add(bnEnable);

		bnEnablEvnt = new JButton("ENABLEVNT");
		bnEnablEvnt.setActionCommand("EnablEvnt");
		bnEnablEvnt.addActionListener(this);
		pnCtrl.add(bnEnablEvnt);

		bnClose = new JButton("CLOSE");
		bnClose.setActionCommand("Close");
		bnClose.setEnabled(false);
		bnClose.addActionListener(this);
		pnCtrl.add(bnClose);

		bnRelease = new JButton("RELEASE");
		bnRelease.setActionCommand("Release");
		bnRelease.setEnabled(false);
		bnRelease.addActionListener(this);
		pnCtrl.add(bnRelease);

		bnDisable = new JButton("DISABLE");
		bnDisable.setActionCommand("Disable");
		bnDisable.setEnabled(false);
		bnDisable.addActionListener(this);
		pnCtrl.add(bnDisable);

		bnDisablEvnt = new JButton("DISABLEVNT");
		bnDisablEvnt.setActionCommand("DisablEvnt");
		bnDisablEvnt.setEnabled(false);
		bnDisablEvnt.addActionListener(this);
		pnCtrl.add(bnDisablEvnt);

		return pnCtrl;
	}

	/**
	 * Uses endOfRowConstraints to end each row: every heading label fills a whole row, and the
	 * last control of a group closes its row. Other controls get GridBagLayout defaults.
	 */
	private JPanel createMSRPanel() {
		final JPanel pnMSR = new JPanel();
		pnMSR.setLayout(gridbag);
		pnMSR.setBorder(BorderFactory.createTitledBorder("MSR Panel"));

		JLabel label = null;

		label = new JLabel("Tracks to Read_________________");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		gridbag.setConstraints(label, endOfRowConstraints);
		pnMSR.add(label);

		ckTrackOne = new JCheckBox("One");
		ckTrackOne.addItemListener(this);
		pnMSR.add(ckTrackOne);
		ckTrackTwo = new JCheckBox("Two");
		ckTrackTwo.addItemListener(this);
		pnMSR.add(ckTrackTwo);
		ckTrackThree = new JCheckBox("Three");
		ckTrackThree.addItemListener(this);
		gridbag.setConstraints(ckTrackThree, endOfRowConstraints);
		pnMSR.add(ckTrackThree);

		label = new JLabel("Error Reporting________________");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		gridbag.setConstraints(label, endOfRowConstraints);
		pnMSR.add(label);

		final ButtonGroup bgReport = new ButtonGroup();
		rbByTrack = new JRadioButton("By Track");
		rbByTrack.addItemListener(this);
		bgReport.add(rbByTrack);
		pnMSR.add(rbByTrack);
		rbByCard = new JRadioButton("By Card");
		rbByCard.addItemListener(this);
		bgReport.add(rbByCard);
		pnMSR.add(rbByCard);
		// Constraints set after add still apply, because GridBagLayout reads them when it lays out
		// the container.
		gridbag.setConstraints(rbByCard, endOfRowConstraints);

		label = new JLabel("Data___________________________");
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		gridbag.setConstraints(label, endOfRowConstraints);
		pnMSR.add(label);

		ckDecodeData = new JCheckBox("Decode Data");
		ckDecodeData.addItemListener(this);
		pnMSR.add(ckDecodeData);

		ckParseData = new JCheckBox("Parse Data");
		ckParseData.addItemListener(this);
		pnMSR.add(ckParseData);

		ckAutoDisable = new JCheckBox("Auto Disable");
		ckAutoDisable.addItemListener(this);
		pnMSR.add(ckAutoDisable);
		return pnMSR;
	}

	/**
	 * Returns true at once if a control already exists, so repeated calls do not register the
	 * listeners twice. Any Throwable while creating the control is logged and leaves coMSR null
	 * with a false result.
	 */
	private boolean bGetServiceObject() {
		if (coMSR != null) {
			return true;
		}
		try {
			coMSR = new MSR();

			coMSR.addDataListener(this);
			coMSR.addErrorListener(this);
			logger.debug("MSR initialized");
			return true;
		} catch (final Throwable theEx) {
			logger.fatal("COuld not initialize MSR control", theEx);
			coMSR = null;
			return false;
		}
	}

	/**
	 * Builds the TracksToRead bitmask from all three checkboxes each time, not just from the one
	 * that changed. For example, One and Three checked gives 0x1 | 0x4 = 5. A rejected value is
	 * only reported in a dialog, so the checkboxes can differ from the device setting.
	 */
	private void vSetTracksToRead() {
		int iNewState = 0;

		if (ckTrackOne.isSelected()) {
			iNewState |= 0x1;
		}

		if (ckTrackTwo.isSelected()) {
			iNewState |= 0x2;
		}

		if (ckTrackThree.isSelected()) {
			iNewState |= 0x4;
		}

		try {
			coMSR.setTracksToRead(iNewState);
		} catch (final JposException theEx) {
			new JutDialog(theEx.getMessage());
		}
	}

	/**
	 * Invoked when an item has been selected or deselected by the user. The
	 * code written for this method performs the operations that need to occur
	 * when an item is selected (or deselected).
	 */
	public void itemStateChanged(final ItemEvent e) {
		Object source = e.getSource();

		// Any track checkbox change resends the whole mask.
		if ((source == ckTrackOne) || (source == ckTrackTwo)
			|| (source == ckTrackThree)) {
			vSetTracksToRead();
			return;
		}

		if ((source == rbByTrack) || (source == rbByCard)) {
			// The value depends on which radio button raised the event, not on whether it became
			// selected or deselected.
			try {
				coMSR.setErrorReportingType(source == rbByTrack ? MSRConst.MSR_ERT_TRACK
								: MSRConst.MSR_ERT_CARD);
			} catch (final JposException theEx) {
				new JutDialog(theEx.getMessage());
			}
			return;
		}

		// Only one of the checks from here on can match the source, so after a success the
		// remaining ifs just fall through.
		if (source == ckParseData) {
			try {
				coMSR.setParseDecodeData(ckParseData.isSelected());
			} catch (final JposException theEx) {
				new JutDialog(theEx.getMessage());
				return;
			}
		}

		if (source == ckDecodeData) {
			try {
				coMSR.setDecodeData(ckDecodeData.isSelected());
			} catch (final JposException theEx) {
				new JutDialog(theEx.getMessage());
				return;
			}
		}

		if (source == ckAutoDisable) {
			try {
				if (ckAutoDisable.isSelected()) {
					coMSR.setAutoDisable(true);
				} else {
					coMSR.setAutoDisable(false);
				}
			} catch (final JposException theEx) {
				new JutDialog(theEx.getMessage());
				return;
			}
		}
	}

	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(final ActionEvent e) {
		// Each branch calls the MSR first and changes the buttons only afterwards, so a thrown
		// JposException leaves the buttons as they were.
		try {

			if (e.getActionCommand().equals("Open")) {
				coMSR.open(_logicalName);
				bnOpen.setEnabled(false);
				bnClose.setEnabled(true);
				logger.debug("MSR opened");
			} else if (e.getActionCommand().equals("Close")) {
				// Close also resets Claim, Enable and the data event buttons, since a closed device
				// is neither claimed nor enabled and has data events off.
				coMSR.close();
				bnClose.setEnabled(false);
				bnRelease.setEnabled(false);
				bnDisable.setEnabled(false);
				bnOpen.setEnabled(true);
				bnClaim.setEnabled(true);
				bnEnable.setEnabled(true);
				bnEnablEvnt.setEnabled(true);
				bnDisablEvnt.setEnabled(false);
				logger.debug("MSR closed");
			} else if (e.getActionCommand().equals("Enable")) {
				coMSR.setDeviceEnabled(true);
				bnEnable.setEnabled(false);
				bnDisable.setEnabled(true);
				logger.debug("MSR enabled");
			} else if (e.getActionCommand().equals("Disable")) {
				coMSR.setDeviceEnabled(false);
				bnEnable.setEnabled(true);
				bnDisable.setEnabled(false);
				logger.debug("MSR disabled");
			} else if (e.getActionCommand().equals("EnablEvnt")) {
				coMSR.setDataEventEnabled(true);
				bnEnablEvnt.setEnabled(false);
				bnDisablEvnt.setEnabled(true);
				logger.debug("MSR DataEvent enabled");
			} else if (e.getActionCommand().equals("DisablEvnt")) {
				coMSR.setDataEventEnabled(false);
				bnEnablEvnt.setEnabled(true);
				bnDisablEvnt.setEnabled(false);
				logger.debug("MSR DataEvent disabled");
			} else if (e.getActionCommand().equals("Claim")) {
				// Claim waits up to 100 milliseconds for exclusive access.
				coMSR.claim(100);
				bnClaim.setEnabled(false);
				bnRelease.setEnabled(true);
				logger.debug("MSR claimed");
			} else if (e.getActionCommand().equals("Release")) {
				// Release also resets the Enable and Disable buttons to the not-enabled state.
				coMSR.release();
				bnClaim.setEnabled(true);
				bnRelease.setEnabled(false);
				bnEnable.setEnabled(true);
				bnDisable.setEnabled(false);
				logger.debug("MSR released");
			}
		} catch (final JposException theEx) {
			logger.fatal("Caught JposException", theEx);
			// The dialog shows the message and the wrapped original exception, which prints as
			// "null" when there is none.
			new JutDialog(theEx.getMessage() + "." + "\n" + " Origin: "
				+ theEx.getOrigException());
			// This exact message, compared without case, makes the code discard the control and
			// build a fresh one with listeners registered, so the next Open starts clean. If theEx
			// has no message this call would throw.
			if (theEx.getMessage().equalsIgnoreCase(
				"MSR open failed at bso")) {
				logger.warn("MSR open failed at bso");
				coMSR = null;
				bGetServiceObject();
			}

		}
	}

	/** Implementation of the DataListener interface. */
	public void dataOccurred(final DataEvent e) {
		// Capacity 13 matches the 13 lines added below: three raw tracks, eight parsed fields and
		// two discretionary-data lines.
		final Vector vctData = new Vector(13);

		// Status 1 is only logged; the card data is read the same way for every status.
		if (e.getStatus() == 1) {
			logger.info("RFID data available");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("MSR Data Event: ");
		}

		try {
			StringBuffer sb = new StringBuffer();
			sb.append("Track 1:[");
			// Raw track bytes become text with the platform default charset.
			final byte[] track1 = coMSR.getTrack1Data();
			sb.append(new String(track1));
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("Track 2:[");
			final byte[] Track2Data = coMSR.getTrack2Data();
			sb.append(new String(Track2Data));
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("Track 3:[");
			final byte[] Track3Data = coMSR.getTrack3Data();
			sb.append(new String(Track3Data));
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("Acct#: [");
			sb.append(coMSR.getAccountNumber());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("ExpDate: [");
			sb.append(coMSR.getExpirationDate());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("Title: [");
			sb.append(coMSR.getTitle());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("1stName: [");
			sb.append(coMSR.getFirstName());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("MI: [");
			sb.append(coMSR.getMiddleInitial());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("Surname: [");
			sb.append(coMSR.getSurname());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("Suffix: [");
			sb.append(coMSR.getSuffix());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("SrvCode: [");
			sb.append(coMSR.getServiceCode());
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("T1 Disc: [");
			sb.append(new String(coMSR.getTrack1DiscretionaryData()));
			sb.append("]");
			vctData.addElement(sb.toString());

			sb = new StringBuffer();
			sb.append("T2 Disc: [");
			sb.append(new String(coMSR.getTrack2DiscretionaryData()));
			sb.append("]");
			vctData.addElement(sb.toString());

			new JutDialog("Jpos Success", vctData);

			// JavaPOS turns DataEventEnabled off when it delivers a data event, so both branches
			// turn it back on to get the next swipe. With Auto Disable checked the device has also
			// disabled itself, so the Enable and Disable buttons are reset to match.
			if (ckAutoDisable.isSelected()) {
				bnDisable.setEnabled(false);
				bnEnable.setEnabled(true);
				coMSR.setDataEventEnabled(true);
			} else {
				coMSR.setDataEventEnabled(true);
				logger.debug("DataEvent set to true");
			}
		} catch (final Exception itException) {
			logger.fatal("Caught Exception while handling DataEvent", itException);
		}
	}

	/** Implementation of the ErrorListener interface. */
	public void errorOccurred(final ErrorEvent e) {
		logger.warn("ErroEvent occurred");
		final Vector vctData = new Vector(3);

		try {
			// Clears buffered input only when the error response is JPOS_ER_CLEAR.
			if (e.getErrorResponse() == JposConst.JPOS_ER_CLEAR) {
				coMSR.clearInput();
				logger.debug("ClearInput");
			}
			// The dialog shape follows the reporting type currently set on the device. Card mode
			// translates the extended code whole; track mode splits it into per-track bytes.
			if (coMSR.getErrorReportingType() == MSRConst.MSR_ERT_CARD) {
				vctData.addElement(new String("ERROR REPORTING BY CARD"));
				vctData.addElement(ErrorTranslations.sTranslateReturnCode(e
					.getErrorCode()));
				vctData.addElement(ErrorTranslations.sTranslateExtendedCode(e
					.getErrorCodeExtended()));
				new JutDialog("EnTouch 1000 - Error", vctData);
			} else {
				final int numberOfBits = 8;

				final int iNbTracks = 3;

				final int mask = 0x00FF;

				int errorExtended = e.getErrorCodeExtended();

				vctData.addElement(new String("ERROR REPORTING BY TRACK"));
				vctData.addElement(ErrorTranslations.sTranslateReturnCode(e
					.getErrorCode()));

				// one byte of the extended error code per track
				for (int i = 1; i < iNbTracks + 1; i++) {
					final int tmpErrorExtended = (errorExtended >> (i - 1) * numberOfBits) & mask;

					if ((1 == i) && (tmpErrorExtended > 0)) {
						vctData.addElement(new String("Track 1: "
							+ ErrorTranslations.sTranslateExtendedCode(tmpErrorExtended)));
					} else if ((2 == i) && (tmpErrorExtended > 0)) {
						vctData.addElement(new String("Track 2: "
							+ ErrorTranslations.sTranslateExtendedCode(tmpErrorExtended)));
					} else if ((3 == i) && (tmpErrorExtended > 0)) {
						vctData.addElement(new String("Track 3: "
							+ ErrorTranslations.sTranslateExtendedCode(tmpErrorExtended)));
					}
				}
				new JutDialog("eN-Touch 1000 - Success", vctData);
			}

			// Logs whether track and account data exist after the error, then re-enables data
			// events the same way dataOccurred does.
			logger
				.info(coMSR.getTrack1Data() == null ? "Track1 is NULL" : "Track1 present");
			logger
				.info(coMSR.getTrack2Data() == null ? "Track2 is NULL" : "Track2 present");
			logger
				.info(coMSR.getAccountNumber() == null ? "Account number is NULL"
					: "Account number present");
			logger
				.info(coMSR.getExpirationDate() == null ? "ExpirationDate is NULL"
					: coMSR.getExpirationDate());
			coMSR.setDataEventEnabled(true);
			logger.debug("DataEvent set to true");
		} catch (final Exception e1) {
			logger.fatal("Exception while handling ErrorEvent", e1);
		}

	}

	/**
	 * Direct IO events are only logged at debug level.
	 */
	public void directIOOccurred(final DirectIOEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("MSR Direct IO Event: " + event.getEventNumber());
		}
	}

	/** Creates grid constraints used by other methods in this class. */
	private boolean setGrids() {
		gridbag = new GridBagLayout();

		endOfRowConstraints = new GridBagConstraints();

		endOfRowConstraints.gridwidth = GridBagConstraints.REMAINDER;
		endOfRowConstraints.gridheight = 1;
		endOfRowConstraints.weightx = 1.0;

		twoRowConstraints = new GridBagConstraints();
		twoRowConstraints.gridwidth = 1;
		twoRowConstraints.gridheight = 2;
		twoRowConstraints.weightx = 0.5;

		threeRowConstraints = new GridBagConstraints();
		threeRowConstraints.gridwidth = 1;
		threeRowConstraints.gridheight = 3;
		threeRowConstraints.weightx = 1.0;

		verticalWeightConstraints = new GridBagConstraints();
		verticalWeightConstraints.gridwidth = 1;
		verticalWeightConstraints.gridheight = 1;
		verticalWeightConstraints.weighty = 1.0;
		return true;
	}

	/**
	 * Turns a missing class into a NoClassDefFoundError that keeps the ClassNotFoundException as
	 * its cause. Because logger's initialiser calls this, such a failure stops the class from
	 * initialising.
	 */
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		} catch (final ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
