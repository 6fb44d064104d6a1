/*
 * Shows a resizable dialog with a white signature capture panel above an End Signature button, and
 * forwards point arrays from callers to that panel; pressing the button disposes the dialog.
 */
package com.alnolix.jpos.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SignatureDialog extends JDialog {

	/**
	 * Created in the constructor and the target of every drawPoints call.
	 */
	SignatureCapturePanel sigcap;
	
    public SignatureDialog(int p) {
        super();
        setTitle("Jpos Signature Capture");
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(new EmptyBorder(10, 10, 5, 10));
        
        sigcap = new SignatureCapturePanel();
        sigcap.setBounds(10, 10, 300, 100);
        sigcap.setBackground(Color.white);
        contentPane.add(sigcap, BorderLayout.CENTER);
        
        JPanel panel = new JPanel(new FlowLayout());
        JButton button = new JButton("End Signature");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                 // Closes the dialog for good rather than hiding it.
                 dispose();
            }
        });
        panel.add(button);
        contentPane.add(panel, BorderLayout.SOUTH);
        getContentPane().add(contentPane, BorderLayout.CENTER);
        // Sizes the dialog to the preferred sizes of the panel, the button row and the 10/10/5/10
        // border.
        pack();
        setResizable(true);
    }
    
    public void drawPoints(Point[] p)
    {
    	try{
    		sigcap.drawPoints(p);
    	}catch(Exception e){
    		System.out.println("SigDlg " + e);
    	}
    }
    
}
