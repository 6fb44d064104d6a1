/*
 * Builds and at once shows one of three small Swing dialogs: an OK/CANCEL prompt, a row of text
 * lines with OK, or a single message with OK. Every button writes its choice into the shared
 * static status and disposes the window. action() reads that value back afterwards. Each
 * constructor ends by showing the window, so creating the object is what displays it.
 */
package com.alnolix.jpos.app;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/************************************************************************
**					CLASS JutDialog 
************************************************************************/

public final class JutDialog extends JDialog {
	/**
	 * Static, so one value serves every JutDialog. It starts at 0 and holds whatever the latest OK
	 * or CANCEL press in any instance wrote. Closing a window from its frame leaves it unchanged.
	 */
	private static int status=0;		// 0=cancel 1=ok 

/** Constructor for Test Dialog ***/

	public JutDialog(String sTitle)  {

		setTitle(sTitle);

		// Action panel
		JPanel pAction=new JPanel();
		JLabel label=new JLabel("Press OK to start, CANCEL to terminate");
		pAction.add(label);
		getContentPane().add(pAction,"North");

		// Ok button
		JButton okButton = new JButton("OK" );
 		okButton.addActionListener(new ActionListener() {
  				public void actionPerformed(ActionEvent evt) { 
			   status=1;
					dispose();
  				}
 		});				
		pAction.add(okButton);						
		
		// Cancel button
		JButton cancelButton = new JButton("CANCEL" );				  
 		cancelButton.addActionListener(new ActionListener() {
  				public void actionPerformed(ActionEvent evt) { 
			   		status=0;
					dispose();
  				}
 		});						
		pAction.add(cancelButton);						

		// pAction was already added to North. A component has only one parent, so this second add
		// moves it and it ends up only in the South region.
		getContentPane().add(pAction,"South");			// add action panel to dialog
		pack();
		setResizable(true);    
		// The implicit no-argument JDialog constructor gives a modeless dialog, so show() returns
		// without waiting for a button press.
		show();
	
	}

/**** Constuctor for Description dialog *****/

	public JutDialog (String sTitle, Vector text){
			 						
		Font font= new Font ("Monospaced", Font.ITALIC + Font.BOLD,1);


		setTitle(sTitle);
		JLabel label=null;
		
		// Information panel
		JPanel pInfo=new JPanel(new FlowLayout(FlowLayout.CENTER));
		// Each element becomes its own label in a centred FlowLayout, so the lines sit side by
		// side and wrap only when the row runs out of width. An empty Vector gives an empty info
		// panel.
		for (Enumeration e = text.elements() ; e.hasMoreElements() ;  ) {
			try{
			  	// The cast throws for an element that is not a String; the catch prints the trace
			  	// and the loop goes on, so only that element's label is lost.
			  	label = new JLabel((String)e.nextElement());
			   	pInfo.add(label);
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		getContentPane().add(pInfo,"Center");

		// Action panel
		JPanel pAction=new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton("OK" );
 		okButton.addActionListener(new ActionListener() {
  				public void actionPerformed(ActionEvent evt) { 
			   status=1;
			   	dispose();
  				}
 		});				
		pAction.add(okButton);						
		getContentPane().add(pAction,"South");	

		pack();
		setResizable(true);    
		show();

	}

/**** Constuctor for simple ok message dialog *****/

	public JutDialog (String sTitle, String sMessage){
			 						
		setTitle(sTitle);
		// Information panel
		JPanel pInfo=new JPanel();
		  JLabel label = new JLabel(sMessage);
		  pInfo.add(label);
		  
		getContentPane().add(pInfo,"Center");

		// Action panel
		JPanel pAction=new JPanel();
		JButton okButton = new JButton("OK" );
 		okButton.addActionListener(new ActionListener() {
  				public void actionPerformed(ActionEvent evt) { 
			   status=1;
			   	dispose();
  				}
 		});				
		pAction.add(okButton);						
		getContentPane().add(pAction,"South");	

		pack();
		show();

	}

/**************************************************************************************
**	Method Name: action() of class JutDialog
**  Returns	: 1 => If OK 
**			: 0 => If Cancel
**************************************************************************************/

	public int action(){
   		return status;
 	}
}
