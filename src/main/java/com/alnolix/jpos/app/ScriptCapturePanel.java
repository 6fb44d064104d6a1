package com.alnolix.jpos.app;

import java.awt.Dimension;
import java.awt.Point;

/***********************************************************************
  		SIGNATURE CAPTURE PANEL ----- display java script
************************************************************************/
public final class ScriptCapturePanel extends SignatureCapturePanel {

	private  Point[] points;

	//* Default 150x100 panel size *//
	
    public Dimension setSize() {
 		// Takes no arguments, so this is a separate method from Component.setSize. Layout
 		// picks up this size through getPreferredSize below.
 		return new Dimension(150,100);
    }

    @Override
    public Dimension getPreferredSize() {
        return setSize();
    }

}
