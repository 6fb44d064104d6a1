/*
 * Shows a Swing dialog for checking a magnetic stripe reader by eye. The dialog registers itself
 * as data and error listener on the MSR control. Each event rebuilds the centre panel and fills
 * read-only track fields from the control's track data; error events also fill four error-code
 * fields. The north message panel and the button panel are built once and reused. The data panel
 * is replaced on every event but reuses the same text fields. Pass and Fail each close the dialog,
 * unregister the listeners and clear the fields, and when m_level is 3 the dialog also re-enables
 * data events after each event and disables them on close.
 */
package com.alnolix.jpos.services.telium;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.BaseControl;
import jpos.JposException;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.JposEvent;

public class MsrHealthCheck extends JDialog implements DataListener,
		ErrorListener {

	/**
	 * Cast from the BaseControl given to the constructor; every track read, listener change and
	 * data-event toggle goes through it.
	 */
	private MSR m_Msr;
	/**
	 * The error fields keep the last error's values until resetData clears them, and they are only
	 * laid out when an ErrorEvent rebuilds the panel.
	 */
	private JTextField m_tfErrorCode = new JTextField("", 36);
	private JTextField m_tfErrorCodeExtended = new JTextField("", 36);
	private JTextField m_tfErrorLocus = new JTextField("", 36);
	private JTextField m_tfErrorResponse = new JTextField("", 36);
	/**
	 * Track fields are made read-only in the constructor and are added to each new data panel;
	 * Swing takes a component out of its old parent when it is added to another.
	 */
	private JTextField m_tfTrack1 = new JTextField("", 36);
	private JTextField m_tfTrack2 = new JTextField("", 36);
	private JTextField m_tfTrack3 = new JTextField("", 36);
	/**
	 * Shared 5-pixel margin applied to every grid cell built by addComponent.
	 */
	private static final Insets m_insets = new Insets(5, 5, 5, 5);
	private JPanel m_pnlMessage = null;
	private JPanel m_pnlData = null;
	private JPanel m_pnlButton = null;
	/**
	 * Only the value 3 changes behaviour: it turns on re-enabling data events after each event and
	 * disabling them when a button closes the dialog.
	 */
	private int m_level = 0;

	/**
	 * The control must be an MSR; the cast throws ClassCastException for any other control.
	 */
	public MsrHealthCheck(BaseControl control, int level) {
		super();
		setTitle("MSR Health Check");
		m_Msr = (MSR) control;
		m_Msr.addDataListener(this);
		m_Msr.addErrorListener(this);
		m_level = level;
		m_tfTrack1.setEditable(false);
		m_tfTrack2.setEditable(false);
		m_tfTrack3.setEditable(false);

		getContentPane().add(createMessagePanel("Please swipe your card on the Terminal"), BorderLayout.NORTH);
		// With m_pnlData still null, createDataPanel builds the panel without adding it, so this
		// line places it; later rebuilds add their own replacement at CENTER.
		getContentPane().add(createDataEventPanel(null), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		pack();
		setResizable(true);
		this.resetData();
		this.show();
		this.toFront();
		this.repaint();
	}

	public JPanel createButtonPanel() {
		// Built on the first call only; later calls return the same panel with its listeners
		// already attached.
		if (null == m_pnlButton) {
			m_pnlButton = new JPanel();
			JButton btnUserButtonA = new JButton(
					"Pass");
			btnUserButtonA.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent actionevent) {
					// Disposes the dialog and stops listening, then clears the fields so a reused
					// dialog starts blank.
					MsrHealthCheck.this.dispose();
					m_Msr.removeDataListener(MsrHealthCheck.this);
					m_Msr.removeErrorListener(MsrHealthCheck.this);
					resetData();
					// At level 3 the dialog turned data events on after each event, so it turns
					// them off again on close.
					if(m_level == 3)
					{
						setDataEventEnable(false);
					}
				}
			});
			m_pnlButton.add(btnUserButtonA);

			JButton btnUserButtonB = new JButton(
					"Fail");
			btnUserButtonB.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent actionevent) {
					// Same steps as the Pass handler.
					MsrHealthCheck.this.dispose();
					m_Msr.removeDataListener(MsrHealthCheck.this);
					m_Msr.removeErrorListener(MsrHealthCheck.this);
					resetData();
					if(m_level == 3)
					{
						setDataEventEnable(false);
					}
				}
			});
			m_pnlButton.add(btnUserButtonB);
		}

		return m_pnlButton;
	}

	public JPanel createMessagePanel(String msg) {
		// The first call creates the panel; later calls empty and refill the same panel, so it
		// stays in the NORTH slot without being added again.
		if (m_pnlMessage == null) {
			m_pnlMessage = new JPanel();
			m_pnlMessage.setLayout(new FlowLayout());
			m_pnlMessage.add(new JLabel(msg));
		} else {
			m_pnlMessage.removeAll();
			m_pnlMessage.setLayout(new FlowLayout());
			m_pnlMessage.add(new JLabel(msg));
		}

		return m_pnlMessage;
	}

	private JPanel createDataPanel(JposEvent evt) {
		// The first call only creates the panel for the constructor to add; each later call
		// removes the old panel from the content pane and adds a new empty one at CENTER.
		if (m_pnlData == null) {
			m_pnlData = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			m_pnlData.setLayout(gridbag);
		} else {
			getContentPane().remove(m_pnlData);
			m_pnlData = new JPanel();
			GridBagLayout gridbag = new GridBagLayout();
			m_pnlData.setLayout(gridbag);
			getContentPane().add(m_pnlData, BorderLayout.CENTER);
		}
		// Rows start at 0: an ErrorEvent puts the error rows at 0 to 3 and the tracks at 4 to 6,
		// while any other event or null puts the tracks at 0 to 2.
		int cellY = 0;
		// A DataEvent is never an ErrorEvent, so only the errorOccurred path adds these rows.
		if (evt != null && evt instanceof ErrorEvent) {
			addComponent(m_pnlData, new JLabel("ErrorCode"), 0, cellY, 1, 1,
					GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0);
			addComponent(m_pnlData, m_tfErrorCode, 1, cellY, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0);
			cellY++;
			addComponent(m_pnlData, new JLabel("ErrorCodeExtended"), 0, cellY,
					1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0,
					0);
			addComponent(m_pnlData, m_tfErrorCodeExtended, 1, cellY, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0);
			cellY++;
			addComponent(m_pnlData, new JLabel("ErrorLocus"), 0, cellY, 1, 1,
					GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0);
			addComponent(m_pnlData, m_tfErrorLocus, 1, cellY, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0);
			cellY++;
			addComponent(m_pnlData, new JLabel("ErrorResponse"), 0, cellY, 1,
					1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0);
			addComponent(m_pnlData, m_tfErrorResponse, 1, cellY, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0);
			cellY++;
		}
		// Labels go in column 0 anchored east and fields in column 1 anchored west, so each label
		// sits right-aligned against its field.
		addComponent(m_pnlData, new JLabel("Track1"), 0, cellY, 1, 1,
				GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0);
		addComponent(m_pnlData, m_tfTrack1, 1, cellY, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0);
		cellY++;
		addComponent(m_pnlData, new JLabel("Track2"), 0, cellY, 1, 1,
				GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0);
		addComponent(m_pnlData, m_tfTrack2, 1, cellY, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0);
		cellY++;
		addComponent(m_pnlData, new JLabel("Track3"), 0, cellY, 1, 1,
				GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0);
		addComponent(m_pnlData, m_tfTrack3, 1, cellY, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0);
		return m_pnlData;
	}

	private JPanel createDataEventPanel(DataEvent evt) {
		createDataPanel(evt);
		displayTrackData();
		return m_pnlData;
	}

	private JPanel createErrorEventPanel(ErrorEvent evt) {
		// Error rows are laid out before their texts are set, and the track fields are refreshed
		// too, so they show whatever the reader holds when the error arrives.
		createDataPanel(evt);
		displayErrorData(evt);
		displayTrackData();
		return m_pnlData;
	}

	/**
	 * Resets the title, every field and the prompt but leaves the panel layout as it is; reset
	 * also rebuilds the layout.
	 */
	public void resetData() {
		setTitle("MSR Health Check");
		m_tfErrorCode.setText("");
		m_tfErrorCodeExtended.setText("");
		m_tfErrorLocus.setText("");
		m_tfErrorResponse.setText("");
		m_tfTrack1.setText("");
		m_tfTrack2.setText("");
		m_tfTrack3.setText("");
		createMessagePanel("Please swipe your card on the Terminal");
	}
	/**
	 * Unlike resetData, this also registers the dialog's listeners again, rebuilds the data panel
	 * without error rows and resizes the dialog.
	 */
	public void reset() {
		// This also re-registers a dialog whose listeners Pass or Fail removed.
		m_Msr.removeDataListener(this);
		m_Msr.removeErrorListener(this);
		m_Msr.addDataListener(this);
		m_Msr.addErrorListener(this);
		this.resetData();

		// Passing null rebuilds the data panel with track rows only, dropping any error rows left
		// by the last error event.
		createDataEventPanel(null);
		pack();
		setResizable(true);
		getContentPane().invalidate();
	}
	public void displayErrorData(ErrorEvent evt) {
		// Each getter returns an int that is boxed here, so the fields show plain decimal codes.
		Integer errCode = evt.getErrorCode();
		Integer errCodeExtended = evt.getErrorCodeExtended();
		Integer errLocus = evt.getErrorLocus();
		Integer errResponse = evt.getErrorResponse();

		m_tfErrorCode.setText(errCode.toString());
		m_tfErrorCodeExtended.setText(errCodeExtended.toString());
		m_tfErrorLocus.setText(errLocus.toString());
		m_tfErrorResponse.setText(errResponse.toString());
	}

	public void displayTrackData() {

		try {
			// All three tracks are read before any field is set, so a JposException on any read
			// leaves all three fields unchanged; the bytes are decoded with the platform default
			// charset.
			String track1 = new String(m_Msr.getTrack1Data());
			String track2 = new String(m_Msr.getTrack2Data());
			String track3 = new String(m_Msr.getTrack3Data());
			m_tfTrack1.setText(track1);
			m_tfTrack2.setText(track2);
			m_tfTrack3.setText(track3);
		} catch (JposException e) {
			e.printStackTrace();
		}
	}
	public void dataOccurred(DataEvent e) {
	    setTitle("MSR Health Check - Data Event occurred");
		// Rebuilding drops error rows left by an earlier error event, and pack then resizes the
		// dialog to the new rows.
		createDataEventPanel(e);
		pack();
		setResizable(true);
		getContentPane().invalidate();
		// UPOS services clear DataEventEnabled when they deliver a data event, so at level 3 it is
		// set again to receive the next swipe.
		if(m_level == 3) {
			setDataEventEnable(true);
		}

	}

	public void errorOccurred(ErrorEvent e) {
	    setTitle("MSR Health Check - Error Event occurred");
		createErrorEventPanel(e);
		pack();
		setResizable(true);
		getContentPane().invalidate();

		// Error events get the same re-enable at level 3, so the next swipe can still be reported.
		if(m_level == 3) {
			setDataEventEnable(true);
		}
	}

	/**
	 * A failed change is printed and otherwise ignored; callers get no signal of it.
	 */
	public void setDataEventEnable(boolean dataEventEnabled) {
		try {
			m_Msr.setDataEventEnabled(dataEventEnabled);
		} catch (JposException e) {
			e.printStackTrace();
		}
	}

	private static void addComponent(Container container,
			Component component, int gridx, int gridy, int gridwidth,
			int gridheight, int anchor, int fill, int ipadx, int ipady) {

		// Zero weights keep each cell at its preferred size when the dialog is resized, and every
		// cell gets the shared 5-pixel insets.
		GridBagConstraints constraints = new GridBagConstraints(gridx, gridy,
				gridwidth, gridheight, 0.0, 0.0, anchor, fill, m_insets, ipadx,
				ipady);
		container.add(component, constraints);
	}
}
