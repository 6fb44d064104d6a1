/*
 * Shows a small window with a 30-column text field and OK and Cancel buttons as soon as it is
 * constructed, since the constructor ends by calling show(). The entered text is read back through
 * getData.
 */
package com.alnolix.jpos.app;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog that lets the user enter a line of text.
 */
final class DIODialog extends JDialog
{             
	private JTextField tfData;

	public DIODialog()
	{        
		JPanel p1 = new JPanel();
		
		tfData=new JTextField(30);
		
		p1.add(tfData);      
		
		getContentPane().add(p1, BorderLayout.NORTH);

		JPanel p2 = new JPanel();                    
		
		JButton btnOK = new JButton("OK");                                 
		
		btnOK.addActionListener(
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{                
					} 
				});

		p2.add(btnOK);                      

		JButton btnCancel = new JButton("Cancel");        
		
		btnCancel.addActionListener(
				new ActionListener()
				{ 
					public void actionPerformed(ActionEvent e) 
					{ 
						// Clearing the field before disposing makes getData return an empty string
						// after Cancel.
						tfData.setText("");
						dispose();                                    
					} 
				});

		p2.add(btnCancel);           
		
		getContentPane().add(p2, BorderLayout.SOUTH);   
		
		pack();
		setResizable(true);                  
		show();
	}    

	/**
	 * Returns whatever the field currently holds, so it can be called while the dialog is still
	 * open or after it has been disposed.
	 */
	public String getData()
	{
		return tfData.getText();            
	}           	
}
