/*
 * Builds a Swing test panel that drives a JavaPOS LineDisplay control. Control buttons open, claim
 * and enable the device, a functions panel creates, selects, refreshes and destroys windows, and a
 * text panel sends text to the display. Every button reports to the single actionPerformed
 * handler, which dispatches on the action command string, calls the matching LineDisplay method
 * and then toggles button states to follow the open, claim and enable sequence. All grid-bag
 * panels share one GridBagLayout and three constraint objects, so setGrids must run before any
 * panel is built. The defaultWin flag chooses which text area feeds displayText, and any
 * JposException is logged with its translated error codes and shown in a dialog.
 */
package com.alnolix.jpos.app.i6k;

import com.alnolix.jpos.app.ErrorTranslations;
import com.alnolix.jpos.app.JutDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.events.DirectIOEvent;

import org.apache.log4j.Logger;

/**
 * Implementing LineDisplayConst puts the display constants in scope, and the panel registers
 * itself as the ActionListener of every button it creates.
 */
public final class LineDisplayControlPanel extends JPanel
   implements ActionListener, LineDisplayConst
{
   /**
    * Created once by bGetServiceObject and left null if creation threw; every handler branch
    * dereferences it.
    */
   private LineDisplay m_LineDisplay = null;
   private JutDialog dialog;
   private GridBagLayout gridbag;
   /**
    * Shared by the functions and text panels and prepared in setGrids; tripleHeightConstraints is
    * changed part way through building, so the order in which panels are built matters.
    */
   private GridBagConstraints remainderConstraints, tallConstraints,
      tripleHeightConstraints;
   /**
    * Scratch values overwritten on each makeComboBox call; only the returned combo box keeps using
    * its array.
    */
   private String[] saList, saNumbers;
   private JComboBox cbCB, cbVpRow, cbVpCol, cbVpHt, cbVpWidth, cbWinHt,
      cbWinWidth, cbWin;
   private JButton m_btnOpen, m_btnClose, m_btnClaim, m_btnEnable,
      m_btnRelease, m_btnDisable;
   private JTextArea m_taOne, taText1;
   private JTextField m_tfTextAt, m_tfRow, m_tfCol;
   private JComboBox m_cbFont;

   /**
    * Choices for m_cbFont; an entry's position is the index passed to setSelectedIndex, so index 5
    * is Underline.
    */
   public static final String[] saFont_ =
   {
      "Default",
      "Tall",
      "Bold",
      "Reverse",
      "Italic",
      "Underline"
   };

   /**
    * True while displayText should read from m_taOne. Creating a window or selecting a non-zero
    * window clears it, and destroying a window or selecting index 0 sets it again.
    */
   private boolean defaultWin = true;

   /**
    * Logical device name passed to open; the constructor replaces it only when given a non-null
    * name.
    */
   private String m_sLogicalName = "i6780_LineDisp";

   public LineDisplayControlPanel(String sLogicalName)
   {
      if (sLogicalName != null)
      {
         m_sLogicalName = sLogicalName;
      }
      // Must come before makeBoxes, which uses gridbag and the constraint objects; the control is
      // created after the widgets, and its boolean result is ignored here.
      setGrids();
      add(makeBoxes());
      bGetServiceObject();
   }

   private Box makeBoxes()
   {
      // The left column stacks the control buttons above the window functions, and the right
      // column holds the text panel.
      Box boxes = new Box(BoxLayout.X_AXIS);
      Box left = new Box(BoxLayout.Y_AXIS);
      left.add(createCtrlPanel());
      left.add(createLdFxPanel());
      boxes.add(left);
      Box right = new Box(BoxLayout.Y_AXIS);
      right.add(createTextPanel());
      boxes.add(right);
      return boxes;
   }

   private JPanel createLdFxPanel()
   {
      // This sets the font of the outer panel itself, not of Buttonpanel.
      this.setFont(new Font("Helvetica", Font.PLAIN, 14));
      JPanel Buttonpanel = new JPanel();
      Buttonpanel.setLayout(gridbag);
      Buttonpanel.setBorder(BorderFactory
         .createTitledBorder("LineDisplay Functions Panel"));
      JButton btn = new JButton("CreateWindow");
      btn.setActionCommand("CreateWin");
      btn.addActionListener(this);
      // Each window button spans three grid rows so that three label and combo rows sit beside it.
      gridbag.setConstraints(btn, tripleHeightConstraints);
      Buttonpanel.add(btn);
      Buttonpanel.add(new JLabel("Viewport Row"));
      // Entries "0" to "29", so the selected index equals the shown value and is passed to
      // createWindow unchanged.
      cbVpRow = makeComboBox(30, 0, "");
      gridbag.setConstraints(cbVpRow, remainderConstraints);
      Buttonpanel.add(cbVpRow);
      Buttonpanel.add(new JLabel("Viewport Col"));
      cbVpCol = makeComboBox(40, 0, "");
      gridbag.setConstraints(cbVpCol, remainderConstraints);
      Buttonpanel.add(cbVpCol);
      Buttonpanel.add(new JLabel("Viewport Height"));
      // Entries "1" to "20", so the shown value is the index plus one, which is why createWindow
      // adds 1 to size indexes.
      cbVpHt = makeComboBox(20, 1, "");
      gridbag.setConstraints(cbVpHt, remainderConstraints);
      Buttonpanel.add(cbVpHt);
      btn = new JButton("DestroyWindow");
      btn.setActionCommand("DestroyWin");
      btn.addActionListener(this);
      gridbag.setConstraints(btn, tripleHeightConstraints);
      Buttonpanel.add(btn);
      Buttonpanel.add(new JLabel("Viewport Width"));
      cbVpWidth = makeComboBox(30, 1, "");
      gridbag.setConstraints(cbVpWidth, remainderConstraints);
      Buttonpanel.add(cbVpWidth);
      Buttonpanel.add(new JLabel("Window Height"));
      cbWinHt = makeComboBox(20, 1, "");
      gridbag.setConstraints(cbWinHt, remainderConstraints);
      Buttonpanel.add(cbWinHt);
      Buttonpanel.add(new JLabel("Window Width"));
      cbWinWidth = makeComboBox(30, 1, "");
      gridbag.setConstraints(cbWinWidth, remainderConstraints);
      Buttonpanel.add(cbWinWidth);
      // A blank label that ends the row, so Set Current starts a fresh row.
      JLabel hmm = new JLabel(" ");
      gridbag.setConstraints(hmm, remainderConstraints);
      Buttonpanel.add(hmm);
      btn = new JButton("Set Current");
      btn.setActionCommand("SetCurrent");
      btn.addActionListener(this);
      Buttonpanel.add(btn);
      // Index 0 is the default window and index 1 the first created window; setCurrentWindow and
      // refreshWindow receive the index as is.
      cbWin = new JComboBox();
      cbWin.addItem("Default");
      cbWin.addItem("Window 1");
      Buttonpanel.add(cbWin);
      // Blank-labelled button that refreshes the window chosen in cbWin.
      btn = new JButton("    ");
      btn.setActionCommand("RefreshWin");
      btn.addActionListener(this);
      gridbag.setConstraints(btn, remainderConstraints);
      Buttonpanel.add(btn);
      return Buttonpanel;
   }

   private JPanel createCtrlPanel()
   {
      // Six buttons fill the grid in pairs, with each action beside its opposite.
      JPanel Buttonpanel = new JPanel(new GridLayout(3, 2, 5, 5)); // 3 rows, 2
                                                                   // cols,
                                                                   // 5 pixes
                                                                   // hgap, 5
                                                                   // pixels
                                                                   // vgap
      Buttonpanel.setBorder(BorderFactory
         .createTitledBorder("Control Buttons Panel"));
      m_btnOpen = new JButton("OPEN");
      m_btnOpen.setActionCommand("Open");
      m_btnOpen.addActionListener(this);
      Buttonpanel.add(m_btnOpen);
      m_btnClose = new JButton("CLOSE");
      m_btnClose.setActionCommand("Close");
      // Close, Release and Disable start disabled, and actionPerformed flips each pair after a
      // successful call.
      m_btnClose.setEnabled(false);
      m_btnClose.addActionListener(this);
      Buttonpanel.add(m_btnClose);
      m_btnClaim = new JButton("CLAIM");
      m_btnClaim.setActionCommand("Claim");
      m_btnClaim.addActionListener(this);
      Buttonpanel.add(m_btnClaim);
      m_btnRelease = new JButton("RELEASE");
      m_btnRelease.setActionCommand("Release");
      m_btnRelease.setEnabled(false);
      m_btnRelease.addActionListener(this);
      Buttonpanel.add(m_btnRelease);
      m_btnEnable = new JButton("ENABLE");
      m_btnEnable.setActionCommand("Enable");
      m_btnEnable.addActionListener(this);
      Buttonpanel.add(m_btnEnable);
      m_btnDisable = new JButton("DISABLE");
      m_btnDisable.setActionCommand("Disable");
      m_btnDisable.setEnabled(false);
      m_btnDisable.addActionListener(this);
      Buttonpanel.add(m_btnDisable);
      return Buttonpanel;
   }

   private JPanel createTextPanel()
   {
      JPanel Textpanel = new JPanel();
      Textpanel.setLayout(gridbag);
      Textpanel.setBorder(BorderFactory
         .createTitledBorder("Text display Panel"));
      JLabel dwLbl = new JLabel("Default Window");
      dwLbl.setFont(new Font("Helvetica", Font.PLAIN, 12));
      gridbag.setConstraints(dwLbl, remainderConstraints);
      Textpanel.add(dwLbl);
      m_taOne = new JTextArea(
         "If hopes were dupes, \nfears would be liars.\n"
            + "           -John Keats.\n\n"
            + "And, if you lose control...\n"
            + "You'll reap the harvest you have sown.\n"
            + "      _ Animals by Pink Floyd.",
         6, 19);
      gridbag.setConstraints(m_taOne, remainderConstraints);
      Textpanel.add(m_taOne);
      dwLbl = new JLabel("Window Number One");
      dwLbl.setFont(new Font("Helvetica", Font.PLAIN, 12));
      gridbag.setConstraints(dwLbl, remainderConstraints);
      Textpanel.add(dwLbl);
      taText1 = new JTextArea("If hopes were dupes,\n"
         + "fears would be liars.\n" + "           -John Keats.", 6, 19);
      // Stays disabled until CreateWin succeeds, because there is no window one before then.
      taText1.setEnabled(false);
      gridbag.setConstraints(taText1, remainderConstraints);
      Textpanel.add(taText1);
      JButton btnTextDef = new JButton("displayText");
      btnTextDef.setActionCommand("Text");
      btnTextDef.addActionListener(this);
      Textpanel.add(btnTextDef);
      JButton btnTextDef2 = new JButton("clearText");
      btnTextDef2.setActionCommand("ClearText");
      btnTextDef2.addActionListener(this);
      gridbag.setConstraints(btnTextDef2, remainderConstraints);
      Textpanel.add(btnTextDef2);
      dwLbl = new JLabel("Display Text At");
      dwLbl.setFont(new Font("Helvetica", Font.PLAIN, 12));
      gridbag.setConstraints(dwLbl, remainderConstraints);
      Textpanel.add(dwLbl);
      // Changing the shared constraints here comes after the functions panel has already used them
      // with width 1, so only layouts applied from this point get the full row width with height
      // three.
      tripleHeightConstraints.gridwidth = GridBagConstraints.REMAINDER;
      m_tfTextAt = new JTextField("That's all she wrote!", 22);
      gridbag.setConstraints(m_tfTextAt, tripleHeightConstraints);
      Textpanel.add(m_tfTextAt);
      JButton btnTextAt = new JButton("displayTextAt");
      btnTextAt.setActionCommand("TextAt");
      btnTextAt.addActionListener(this);
      gridbag.setConstraints(btnTextAt, tallConstraints);
      Textpanel.add(btnTextAt);
      dwLbl = new JLabel(" Row");
      dwLbl.setFont(new Font("Helvetica", Font.PLAIN, 12));
      Textpanel.add(dwLbl);
      // TextAt parses these fields with Integer, so non-numeric input throws
      // NumberFormatException, which the generic catch handles.
      m_tfRow = new JTextField("9", 2);
      Textpanel.add(m_tfRow);
      dwLbl = new JLabel("Col ");
      dwLbl.setFont(new Font("Helvetica", Font.PLAIN, 12));
      Textpanel.add(dwLbl);
      m_tfCol = new JTextField("0", 2);
      gridbag.setConstraints(m_tfCol, remainderConstraints);
      Textpanel.add(m_tfCol);
      dwLbl = new JLabel("");
      dwLbl.setFont(new Font("Helvetica", Font.PLAIN, 12));
      Textpanel.add(dwLbl);
      m_cbFont = new JComboBox(saFont_);
      // Preselected to Underline and left disabled, so the user cannot change it.
      m_cbFont.setSelectedIndex(5); // Set to underline
      m_cbFont.setBackground(Color.white);
      m_cbFont.setEnabled(false);
      Textpanel.add(m_cbFont);
      return Textpanel;
   }

   /**
    * Builds labels "0" to "39", then copies max of them starting at min, giving entries min to
    * min+max-1; for example (20, 1) yields "1" to "20". max plus min must not exceed 40, or the
    * copy reads past saNumbers.
    */
   private JComboBox makeComboBox(int max, int min, String desc)
   {
      saNumbers = new String[40];
      for (int x = 0; x < saNumbers.length; x++)
      {
         saNumbers[x] = (new Integer(x)).toString();
      }

      saList = new String[max];
      for (int t = 0; t < saList.length; t++)
      {
         saList[t] = saNumbers[t + min];
      }

      cbCB = new JComboBox(saList);
      cbCB.setToolTipText(desc);
      return cbCB;
   }

   /**
    * Creates the control lazily. Returns true if it already exists or was created now, and false
    * after logging any Throwable from the constructor.
    */
   private boolean bGetServiceObject()
   {
      if (m_LineDisplay != null)
      {
         return true;
      }
      else
      {
         try
         {
            m_LineDisplay = new LineDisplay();
            s_Logger.debug("Initialized jpos.LineDisplay control");
            return true;
         }
         catch (Throwable t)
         {
            s_Logger.fatal("Could not initialize jpos.LineDisplay", t);
            m_LineDisplay = null;
         }
         return false;
      }
   }

   /**
    * Each branch calls the device before touching buttons, so a thrown exception leaves the button
    * states unchanged.
    */
   public void actionPerformed(ActionEvent theEvent)
   {
      try
      {
         if (theEvent.getActionCommand().equals("Open"))
         {
            m_LineDisplay.open(m_sLogicalName);
            s_Logger.debug("LD open");
            m_btnOpen.setEnabled(false);
            m_btnClose.setEnabled(true);
         }
         else
         // Close
         if (theEvent.getActionCommand().equals("Close"))
         {
            // After close, all six buttons return to their initial states.
            m_LineDisplay.close();
            s_Logger.debug("LD closed");
            m_btnClose.setEnabled(false);
            m_btnRelease.setEnabled(false);
            m_btnDisable.setEnabled(false);
            m_btnOpen.setEnabled(true);
            m_btnClaim.setEnabled(true);
            m_btnEnable.setEnabled(true);
         }
         else
         // Enable
         if (theEvent.getActionCommand().equals("Enable"))
         {
            m_LineDisplay.setDeviceEnabled(true);
            s_Logger.debug("LD enabled");
            m_btnEnable.setEnabled(false);
            m_btnDisable.setEnabled(true);
         }
         else
         // Disable
         if (theEvent.getActionCommand().equals("Disable"))
         {
            m_LineDisplay.setDeviceEnabled(false);
            s_Logger.debug("LD disabled");
            m_btnEnable.setEnabled(true);
            m_btnDisable.setEnabled(false);
         }
         else
         // Claim
         if (theEvent.getActionCommand().equals("Claim"))
         {
            // Waits up to 100 milliseconds for exclusive access to the device.
            m_LineDisplay.claim(100);
            s_Logger.debug("LD claimed");
            m_btnClaim.setEnabled(false);
            m_btnRelease.setEnabled(true);
         }
         else
         // Release
         if (theEvent.getActionCommand().equals("Release"))
         {
            // After release, Enable is offered again and Disable withdrawn.
            m_LineDisplay.release();
            s_Logger.debug("LD released");
            m_btnClaim.setEnabled(true);
            m_btnRelease.setEnabled(false);
            m_btnEnable.setEnabled(true);
            m_btnDisable.setEnabled(false);
         }
         else
         // Display text
         if (theEvent.getActionCommand().equals("Text"))
         {
            // The loop copies each line from its start offset to its end offset, and that span
            // includes the line's trailing newline, so sbBuf ends up holding the whole text of the
            // chosen area.
            StringBuffer sbBuf = new StringBuffer();
            int lineCount = 0;
            String sText = null;
            if (defaultWin)
            {
               lineCount = m_taOne.getLineCount();
               sText = m_taOne.getText();
            }
            else
            {
               lineCount = taText1.getLineCount();
               sText = taText1.getText();
            }
            for (int ltn = 0; ltn < lineCount; ltn++)
            {
               if (defaultWin)
               {
                  sbBuf.append(sText.substring(m_taOne.getLineStartOffset(ltn),
                     m_taOne.getLineEndOffset(ltn)));
               }
               else
               {
                  sbBuf.append(sText.substring(taText1.getLineStartOffset(ltn),
                     taText1.getLineEndOffset(ltn)));
               }
            }
            // Uses the platform default charset both here and when rebuilding the string below.
            byte[] byBuf = sbBuf.toString().getBytes();
            for (int x = 0; x < byBuf.length; x++)
            {
               // Replaces every line feed with a carriage return, so "ab\ncd" is sent as "ab\rcd".
               if (byBuf[x] == (byte)'\n')
               {
                  byBuf[x] = (byte)'\r';
               }
            }
            String sNew = new String(byBuf);
            s_Logger.debug("String: " + sNew);
            m_LineDisplay.displayText(sNew, LineDisplayConst.DISP_DT_NORMAL);
         }
         else
         // DisplayTextAt
         if (theEvent.getActionCommand().equals("TextAt"))
         {
            // Row and column are taken as typed; the defaults 9 and 0 write the field's text at
            // row 9, column 0.
            m_LineDisplay.displayTextAt((new Integer(m_tfRow.getText()))
               .intValue(), (new Integer(m_tfCol.getText())).intValue(),
               m_tfTextAt.getText(), LineDisplayConst.DISP_DT_NORMAL);
         }
         else
         // CreateWindow
         if (theEvent.getActionCommand().equals("CreateWin"))
         {
            // The viewport row and column pass the index directly, while each size adds 1 because
            // those combos start at 1; selecting index 3 in cbVpHt requests height 4.
            m_LineDisplay.createWindow(cbVpRow.getSelectedIndex(), cbVpCol
               .getSelectedIndex(), cbVpHt.getSelectedIndex() + 1, cbVpWidth
               .getSelectedIndex() + 1, cbWinHt.getSelectedIndex() + 1,
               cbWinWidth.getSelectedIndex() + 1);
            // From now on displayText reads from taText1 for the new window.
            defaultWin = false;
            taText1.setEnabled(true);
         }
         else
         // ClearText
         if (theEvent.getActionCommand().equals("ClearText"))
         {
            m_LineDisplay.clearText();
         }
         else
         // RefreshWindow
         if (theEvent.getActionCommand().equals("RefreshWin"))
         {
            // Refreshes the chosen window, then points displayText at the matching text area.
            m_LineDisplay.refreshWindow(cbWin.getSelectedIndex());
            if (cbWin.getSelectedIndex() == 0)
               defaultWin = true;
            else
               defaultWin = false;
         }
         else
         // DestroyWindow
         if (theEvent.getActionCommand().equals("DestroyWin"))
         {
            // Destroying the window sends text back to the default text area.
            m_LineDisplay.destroyWindow();
            defaultWin = true;
            taText1.setEnabled(false);
         }
         else
         // SetCurrentWindow
         if (theEvent.getActionCommand().equals("SetCurrent"))
         {
            // Selects the window on the device and the text area displayText reads from, both by
            // the same index.
            m_LineDisplay.setCurrentWindow(cbWin.getSelectedIndex());
            if (cbWin.getSelectedIndex() == 0)
               defaultWin = true;
            else
               defaultWin = false;
         }
      }
      // Handle jpos exception
      catch (JposException jpose)
      {
         // The message, the wrapped original exception and both error codes go to the log.
         s_Logger.fatal(jpose.getMessage(), jpose);
         s_Logger.fatal((jpose.getOrigException() != null) ? ("\nOriginal Exception Message " + jpose
            .getOrigException().getMessage())
            : "Original Exception is null.");
         s_Logger.fatal("Error Code: "
            + ErrorTranslations.sTranslateReturnCode(jpose.getErrorCode()));
         s_Logger.fatal("Error Code Extended: "
            + ErrorTranslations.sTranslateExtendedCode(jpose
               .getErrorCodeExtended()));

         // The dialog shows only the message; the error codes appear only in the log.
         new JutDialog("JposException", jpose.getMessage());
      }
      catch (Exception exc)
      {
         // Catches everything else, including NumberFormatException from TextAt and a null
         // control.
         s_Logger.fatal("Unhandled Exception: " + exc.getMessage(), exc);
         new JutDialog("Unhandled Exception", exc.getMessage());
      }
   }

   /**
    * Logs the number of a DirectIO event.
    */
   public void directIOOccurred(DirectIOEvent diE)
   {
      // The check skips building the message when debug logging is off.
      if (s_Logger.isDebugEnabled())
         s_Logger.debug("DirectIO Event: " + diE.getEventNumber());
   }

   private boolean setGrids()
   {
      // Remainder constraints end a row and stretch it horizontally, tall constraints span two
      // rows, and triple constraints span three rows. The method always returns true.
      gridbag = new GridBagLayout();
      remainderConstraints = new GridBagConstraints();
      remainderConstraints.gridwidth = GridBagConstraints.REMAINDER;
      remainderConstraints.gridheight = 1;
      // make second column stretch when resized
      remainderConstraints.weightx = 1.0;

      tallConstraints = new GridBagConstraints();
      tallConstraints.gridwidth = 1;
      tallConstraints.gridheight = 2;
      tallConstraints.weighty = 1.0;

      tripleHeightConstraints = new GridBagConstraints();
      tripleHeightConstraints.gridwidth = 1;
      tripleHeightConstraints.gridheight = 3;
      tripleHeightConstraints.weightx = 1.0;
      return true;
   }

   /**
    * Logger for this class, resolved through the cached Class field and class$ the first time the
    * class is initialized.
    */
   private static Logger s_Logger = Logger.getLogger(LineDisplayControlPanel.class$com$ingenico$jpos$app$i6k$LineDisplayControlPanel == null ? (LineDisplayControlPanel.class$com$ingenico$jpos$app$i6k$LineDisplayControlPanel = class$("com.alnolix.jpos.app.i6k.LineDisplayControlPanel")) : LineDisplayControlPanel.class$com$ingenico$jpos$app$i6k$LineDisplayControlPanel);

    /**
     * Loads a class by name and rethrows a missing class as NoClassDefFoundError, with the
     * original exception as its cause.
     */
    static Class  class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Holds the Class looked up for the logger; it is null until the logger initializer fills it.
     */
    static Class class$com$ingenico$jpos$app$i6k$LineDisplayControlPanel;
}
