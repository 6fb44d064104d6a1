/*
 * Builds and shows a dialog that reports what a JavaPOS Form captured. The constructor reads the
 * survey data, keyed data and button data into text labels in the top row. It then draws point
 * arrays 1 to 8 into eight script panels and point array 0 into a signature panel. Each read is
 * wrapped in a try block that only prints to the console, so a failing getter leaves its part
 * empty while the rest still appears. Creating the object is enough to display it, because the
 * constructor ends with pack and show.
 */
package com.alnolix.jpos.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.Form;
import jpos.events.DataEvent;

/**
 * Displays the data captured by a form.
 */
public final class FormResultDialog extends JDialog
{
	/**
	 * Script panels backed by point arrays 1 to 8 of the form, in matching order.
	 */
	private static final long serialVersionUID = 1L;

	/** ScriptCapturePanel 1. */
    private ScriptCapturePanel sp1;

    /** ScriptCapturePanel 2. */
    private ScriptCapturePanel sp2;

    /** ScriptCapturePanel 3. */
    private ScriptCapturePanel sp3;

    /** ScriptCapturePanel 4. */
    private ScriptCapturePanel sp4;

    /** ScriptCapturePanel 5. */
    private ScriptCapturePanel sp5;

    /** ScriptCapturePanel 6. */
    private ScriptCapturePanel sp6;

    /** ScriptCapturePanel 7. */
    private ScriptCapturePanel sp7;

    /** ScriptCapturePanel 8. */
    private ScriptCapturePanel sp8;
    
    /** SignatureCapturePanel. */
    private SignatureCapturePanel sig1;    	

	/**
	 * Displays the data captured by a form.
	 * Exceptions raised while reading elements of aForm are caught
	 * and printed to the console.
	 * @param aForm The form whose results we are displaying.
     * @param aDE DataEvent object. Can be null. If it is not null, its
     * Status property is displayed.
	 */               
	public FormResultDialog(Form aForm, DataEvent aDE)
	{        	
		setTitle("Form Results");			

        Form f = aForm;
        byte[] dataBytes = null;            
        
        JPanel p1 = new JPanel(new BorderLayout());         
        
        JPanel p10 = new JPanel( new GridLayout(0,1) );   

        if ( aDE != null )
        {
        	// Display DataEvent.Status property.
        	p10.add(new JLabel("DataEvent.status " +  aDE.getStatus() ) );
        }
        
        // Grid height=0 (for all elements), width=1 elements per row.
        p10.add(new JLabel("Survey"));                        

        try { dataBytes=f.getSurveyData(); }
        catch(Exception e) { System.out.println("Exception while getting survey data: "+e); }

		// Missing or empty survey data adds no labels at all.
		if (dataBytes==null || dataBytes.length == 0)
        {    
			dataBytes=null;
        }
        else
        {
            // Survey bytes are read in pairs, with byte i as the question number and byte i+1 as
            // the button pressed. For example, {1,3,2,1} gives two labels: button 3 for question 1
            // and button 1 for question 2.
            for (int i=0; i<dataBytes.length; i+=2)
            {                           
                p10.add(new JLabel("Pressed button # " + dataBytes[i+1] + "for question # " + dataBytes[i]) );
            }
        }

        String sKeyedData = "Keyed data: ";
        
        try { 
        	sKeyedData += f.getKeyedData();        	
        }
        catch(Exception e) { System.out.println("Exception while getting button data: "+e); }

        p10.add(new JLabel(sKeyedData));

        p10.add(new JLabel("Script Boxes"));            

        // The string "West" is the older constraint form of add and places the survey and
        // keyed-data column on the left, opposite the button column on the right.
        p1.add("West",p10);
     
        JPanel p20=new JPanel(new GridLayout(0,1));
    
        // The reset is needed because, if getButtonData throws, dataBytes would otherwise still
        // hold the survey bytes, and those would be listed below as buttons.
        dataBytes=null;
        try{dataBytes=f.getButtonData();}
        catch(Exception e) { System.out.println("Exception while getting button data: "+e); }
        
        if (dataBytes==null || dataBytes.length == 0)
        {
        	dataBytes=null;
        }
        else
        {
            for (int i=0; i<dataBytes.length; i+=2)
            {
                // Button bytes are also pairs of button number and state, and any nonzero state
                // counts as pressed. For example, {4,0,5,1} gives "Didn't press button #4" and
                // then "Pressed button # 5".
                if (dataBytes[i+1]!=0)
                {                        
                    p20.add(new JLabel("Pressed button # " + dataBytes[i]));
                }
                else
                {
                    p20.add(new JLabel("Didn't press button #" + dataBytes[i]));                                
                }
            }
        }
        
        p1.add(p20, BorderLayout.EAST);            
        
        getContentPane().add(p1,BorderLayout.NORTH);            

		JPanel p2 = new JPanel(new BorderLayout());  

		// Because the row count is nonzero, GridLayout derives the number of columns from it: 8
		// panels in 2 rows give (8+1)/2 = 4 columns, so the panels sit in a 2×4 grid with 10-pixel
		// gaps.
		JPanel p3 = new JPanel(new GridLayout(2,8,10,10));
        
		sp1=new ScriptCapturePanel();
		p3.add(sp1);
		sp1.setBackground(Color.white);
		
		sp2=new ScriptCapturePanel();
		p3.add(sp2);
		sp2.setBackground(Color.white);
		
		sp3=new ScriptCapturePanel();
		p3.add(sp3);
		sp3.setBackground(Color.white);
		
		sp4=new ScriptCapturePanel();
		p3.add(sp4);
		sp4.setBackground(Color.white);
		
		sp5=new ScriptCapturePanel();
		p3.add(sp5);
		sp5.setBackground(Color.white);
		
		sp6=new ScriptCapturePanel();
		p3.add(sp6);
		sp6.setBackground(Color.white);
		
		sp7=new ScriptCapturePanel();
		p3.add(sp7);
		sp7.setBackground(Color.white);
		
		sp8=new ScriptCapturePanel();
		p3.add(sp8);
		sp8.setBackground(Color.white);

		try
		{
			// All eight arrays share one try block and are drawn from 8 down to 1. If reading
			// array 6 throws, panels 6 to 1 stay blank while panels 8 and 7 keep their strokes.
			sp8.drawPoints(f.getPointArray( 8 ));
			sp7.drawPoints(f.getPointArray( 7 ));
			sp6.drawPoints(f.getPointArray( 6 ));
			sp5.drawPoints(f.getPointArray( 5 ));
			sp4.drawPoints(f.getPointArray( 4 ));
			sp3.drawPoints(f.getPointArray( 3 ));
			sp2.drawPoints(f.getPointArray( 2 ));
			sp1.drawPoints(f.getPointArray( 1 ));									
		}	
		catch(Exception e) 
		{ 
			System.out.println("Exception while drawing script points: "+e); 
		}
    
		p2.add(p3,BorderLayout.NORTH );                                        
		
        JPanel p5=new JPanel();            
		p5.add(new JLabel("Signature Box") );
		p2.add(p5,BorderLayout.CENTER);
                                
        JPanel p4=null;
        
		sig1=new SignatureCapturePanel();
		sig1.setBackground(Color.white);
        
        try
        {
            Point[]      points;  // get the points
        
            points = f.getPointArray( 0 ); // point array 0 holds the signature
            
            // An empty array leaves the signature panel blank. Any exception here, including one
            // from a null array, is caught below and only logged.
            if ( points.length != 0 ) 
            {
				sig1.drawPoints(points);
            }
        }
		catch ( Exception e ) 
		{ 
			System.out.println("Exception while drawing signature: "+e);
		}
    
		p2.add(sig1, BorderLayout.SOUTH);
		
		getContentPane().add(p2, BorderLayout.CENTER);
		
        JPanel px = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
        JButton btnOK = new JButton("OK");

        btnOK.addActionListener( new ActionListener()
                                 { 
                                    public void actionPerformed( ActionEvent aAE )
                                    { 
                                        dispose(); 
                                    } 
                                 } );

        px.add(btnOK);
		
        getContentPane().add( px, BorderLayout.SOUTH );
		
		pack();
		setResizable(true);    
		
		// show() makes the dialog visible from inside the constructor, so callers only need to
		// create it.
		show();
	}
}
