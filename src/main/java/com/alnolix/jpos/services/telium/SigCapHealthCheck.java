/*
 * Shows a Swing dialog that draws a signature from a SignatureCapture control. The dialog
 * registers itself as the control's data and error listener. Each data event ends the capture,
 * reads the raw data and point array, appends the points to an accumulated list, and redraws every
 * point collected so far. Error events show the event's error fields in the top label. Pass and
 * Fail both detach the listeners and dispose the dialog. The timeout argument is not used.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.app.SignatureCapturePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.BaseControl;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * This class captures signature capture data if supported.
 * You may or may not wish to use this utility
 * in your health check applications.
 */
public class SigCapHealthCheck extends JDialog 
    implements DataListener, ErrorListener
{
    public SigCapHealthCheck(BaseControl posdevice, int timeout) 
    {     
        setTitle("SignatureCapture Health Check");
        // The cast throws ClassCastException for any other control, before the listeners are
        // attached.
        m_SignatureCapture = (SignatureCapture) posdevice;
        m_SignatureCapture.addDataListener(this);
        m_SignatureCapture.addErrorListener(this);
 
        m_SignatureCapturePanel = new SignatureCapturePanel();
        m_SignatureCapturePanel.setBackground(Color.LIGHT_GRAY);
        // The stored point arrays and this running total must stay in step, because drawSignature
        // sizes its merged array from the total.
        m_VectorOfSigData = new java.util.Vector();
        m_nLengthOfPointArray = 0;

        m_lblMessage = new JLabel("Please sign on device and press Enter!");
        getContentPane().add(m_lblMessage,BorderLayout.NORTH);
        getContentPane().add(createSignaturePanel(),BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
        pack(); 
        setResizable(true);
        show(); 
        toFront(); 
        repaint();  
   }

    public JPanel createSignaturePanel()
    {
       JPanel panel = new JPanel();
       panel.add(m_SignatureCapturePanel);
       return panel;
    }

    public JPanel createButtonPanel() 
    {
       JPanel panel = new JPanel();
       JButton button1 = new JButton("Pass");
       button1.addActionListener( new ActionListener()
       {
           public void actionPerformed(ActionEvent evt)
           {
               m_SignatureCapture.removeDataListener(SigCapHealthCheck.this);
               m_SignatureCapture.removeErrorListener(SigCapHealthCheck.this);
               dispose();
           }
       });
       panel.add(button1);
       JButton button2 = new JButton("Fail");
       button2.addActionListener( new ActionListener()
       {
           public void actionPerformed(ActionEvent evt)
           {
               m_SignatureCapture.removeDataListener(SigCapHealthCheck.this);
               m_SignatureCapture.removeErrorListener(SigCapHealthCheck.this);
               dispose();
           }
       });
       panel.add(button2);
       return panel;
    }

    void createSignature()
    {
        try
        {
            byte[] rd;
            // Capture is ended before the data is read. Any exception in this sequence is
            // swallowed, so the panel simply isn't updated for that event.
            m_SignatureCapture.endCapture( );

            rd = m_SignatureCapture.getRawData();
            m_SignatureCapture.getPointArray();

            // Points are kept only when raw data came back. Each call to getPointArray reads from
            // the control again.
            if(rd != null)
            {
                m_VectorOfSigData.addElement(m_SignatureCapture.getPointArray());
                // The total grows by each array's length; arrays of 40 and 25 points give a total
                // of 65.
                m_nLengthOfPointArray += m_SignatureCapture.getPointArray().length;
                drawSignature();          
            }
        }
        catch(Exception e) { }
    }

    //-------------------------------------------------------------------------
    // Draws the collected signature points
    //-------------------------------------------------------------------------
    void drawSignature()
    {
        int j,k=0;
        // The merged array is rebuilt on every event, so strokes from earlier events are redrawn
        // together with the new ones.
        m_SignaturePoints = new Point[m_nLengthOfPointArray];
        for (int i=0; i < m_VectorOfSigData.size(); i++)
        {
            // k is the write offset into the merged array. With arrays of 40 and 25 points, the
            // first fills slots 0–39, k becomes 40, and the second fills slots 40–64.
            Point[] TestPoints = (Point[]) m_VectorOfSigData.elementAt(i);
            try
            {
                for(j=0; j< TestPoints.length; j++)
                {
                    m_SignaturePoints[k+j] = TestPoints[j];
                }
                k+=TestPoints.length;
            }
            catch(ArrayIndexOutOfBoundsException e){}
            catch(NullPointerException e){}
        }
        if (m_SignaturePoints != null)
        {
            // This check skips drawing when no points have been collected, for example when the
            // total is still 0.
            if(m_SignaturePoints.length > 0)
            {
                m_SignatureCapturePanel.drawPoints(m_SignaturePoints);
            }
        }
    }

    public void dataOccurred(DataEvent e) 
    {
          // Every data event, whatever its status, goes through the end-capture-and-redraw path.
          createSignature();
    }

    public void errorOccurred(ErrorEvent e) 
    {
        // The error fields are formatted the same way as in the PIN pad check and replace the
        // prompt.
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
    
  
    /**
     * This panel is created once and reused, so repeated drawPoints calls update the same
     * component.
     */
    protected SignatureCapturePanel m_SignatureCapturePanel;
    protected SignatureCapture m_SignatureCapture;
    private int m_nLengthOfPointArray;
    private Point[] m_SignaturePoints;
    private Vector m_VectorOfSigData;
    private JLabel m_lblMessage;
}
