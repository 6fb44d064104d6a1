/*
 * Shows a Swing dialog for checking a PIN pad by hand. The dialog registers itself as data and
 * error listener on the control it is given, then displays itself from the constructor. A data
 * event with status 1 fills in the encrypted PIN and the additional security information read from
 * the control, and status 2 reports a cancellation. Error events replace the prompt with the
 * event's error fields. The Pass and Fail buttons do the same thing: each detaches both listeners
 * and disposes the dialog. The timeout argument is not used.
 */
package com.alnolix.jpos.services.telium;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.BaseControl;
import jpos.JposException;
import jpos.PINPad;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * This class captures pinpad data if supported.
 * You may or may not wish to use this utility
 * in your health check applications.
 */
 
public class PINPadHealthCheck extends JDialog
    implements DataListener, ErrorListener
{
   public PINPadHealthCheck(BaseControl posdevice, int timeout) 
   {     
        setTitle("PINPad Health Check");
        // The cast throws ClassCastException for a control that is not a PINPad, before any
        // listener is attached.
        m_PINPad = (PINPad) posdevice;
        m_PINPad.addDataListener(this);
        m_PINPad.addErrorListener(this);

        // This single label carries the prompt, the result note and any error text, so each event
        // overwrites the last message.
        m_lblMessage = new JLabel("Please use PINPad to enter your PIN");
        getContentPane().add(m_lblMessage,BorderLayout.NORTH);
        getContentPane().add(createLabelPanel(),BorderLayout.WEST);
        getContentPane().add(createPinDataPanel(),BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
        pack(); 
        setResizable(true);
        // The constructor makes the dialog visible itself, so callers only construct it.
        show(); 
        toFront(); 
        repaint();  
   }

   private JPanel createLabelPanel() 
   {
       JPanel panel = new JPanel();
       // The grid has three rows but gets only two labels, matching the three-row data panel so
       // the label and field rows line up.
       panel.setLayout(new GridLayout(3, 1));
       panel.add(new JLabel("PIN"));
       panel.add(new JLabel("KSN"));
       return panel;
   }

   private JPanel createPinDataPanel() 
   {
       JPanel panel = new JPanel();
       panel.setLayout(new GridLayout(3, 1));
       m_tfEncryptedPIN = new JTextField("", 32);
       panel.add(m_tfEncryptedPIN);
       m_tfKSN = new JTextField("", 32);
       panel.add(m_tfKSN);
       return panel;
   }

   public JPanel createButtonPanel() 
   {
       JPanel panel = new JPanel();
       JButton button1 = new JButton("Pass");
       // Listeners are detached before dispose so the control stops calling into a closed dialog.
       // Pass and Fail behave identically.
       button1.addActionListener( new ActionListener()
       {
           public void actionPerformed(ActionEvent evt)
           {
               m_PINPad.removeDataListener(PINPadHealthCheck.this);
               m_PINPad.removeErrorListener(PINPadHealthCheck.this);
               dispose();
           }
       });
       panel.add(button1);
       JButton button2 = new JButton("Fail");
       button2.addActionListener( new ActionListener()
       {
           public void actionPerformed(ActionEvent evt)
           {
               m_PINPad.removeDataListener(PINPadHealthCheck.this);
               m_PINPad.removeErrorListener(PINPadHealthCheck.this);
               dispose();
           }
       });
       panel.add(button2);
       return panel;
   }

   public void dataOccurred(DataEvent e) 
   {
       try
       {
           // Only statuses 1 and 2 are handled; any other status leaves the display as it was.
           switch(e.getStatus())
           {
               case 1:
                   m_lblMessage.setText("Review results of PIN entry below.");
                   // Both values are read from the control when the event arrives, not taken from
                   // the event.
                   m_tfEncryptedPIN.setText(new String(m_PINPad.getEncryptedPIN()));
                   m_tfKSN.setText(new String(m_PINPad.getAdditionalSecurityInformation()));
                   break;
               case 2:
                   m_lblMessage.setText("PIN entry cancelled by user!");
                   break;
           } 
       }
       catch(JposException jpe)
       {
           // A failed read is only printed, so the fields keep whatever they showed before.
           jpe.printStackTrace();
       }
   }
   
   public void errorOccurred(ErrorEvent e) 
   {
        // The four error fields are joined into one line, and trim removes the leading spaces
        // before the label shows it.
        StringBuffer sb = new StringBuffer();
        sb.append("   ErrorEvent:   ErrorCode: ");
        sb.append(e.getErrorCode());
        sb.append("   ErrorCodeExtended: ");
        sb.append(e.getErrorCodeExtended());
        sb.append("   ErrorLocus: ");
        sb.append(e.getErrorLocus());
        sb.append("   ErrorResponse: ");
        sb.append(e.getErrorResponse());
        
        m_lblMessage.setText(sb.toString().trim());
   }

   private PINPad m_PINPad;
   private JTextField m_tfEncryptedPIN;
   private JTextField m_tfKSN;
   private JLabel m_lblMessage;   
}
