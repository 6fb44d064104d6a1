/*
 * Shows an undecorated window holding a classpath image inside a two-pixel bevel, sized to the
 * image and centred on screen. The image loads while the window is built, so its size is known in
 * the constructor. Callers then use showSplash and killSplash to show and hide it, and paint
 * redraws image and frame on each repaint.
 */
package com.alnolix.jpos.app;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JWindow;

public class SplashWindow extends JWindow {
    public static final String SPLASH_IMAGE_NAME = "images/ingenico.gif";
    /**
     * The Class is resolved once through loadClass and cached in the static field below;
     * getResource finds the image relative to this class's package, and ImageIcon waits for
     * loading so width and height are real.
     */
    private Image image = new ImageIcon((class$com$ingenico$jpos$app$SplashWindow == null ? (class$com$ingenico$jpos$app$SplashWindow = loadClass("com.alnolix.jpos.app.SplashWindow")):class$com$ingenico$jpos$app$SplashWindow).getResource(SPLASH_IMAGE_NAME)).getImage();

    /**
     * constructor
     */
    public SplashWindow() {
        // Four extra pixels leave two on each side for the frame; a 100x50 image gives a 104x54
        // window.
        setSize(image.getWidth(null) + 4,image.getHeight(null) + 4);
        GuiUtils.centerWindowOnScreen(this);
    }
    /**
     * Shows the Splash screen.
     */
    public void showSplash() {
        setVisible(true);
        repaint();
        toFront();
    }

    /**
     * Hides the Splash screen.
     */
    public void killSplash() {

        setVisible(false);
    }

    /**
     * paint
     *
     * @param g Graphics
     */
    public void paint(Graphics g) {
        // Light lines on the top and left and dark lines on the bottom and right form a raised
        // edge; for a 100-pixel-wide image the right lines sit at x=103 and x=102.
        g.drawImage(image, 2, 2, null);
        g.setColor(Color.white);
        g.drawLine(0, 0, 0, image.getHeight(null) + 3);
        g.drawLine(0, 0, image.getWidth(null) + 3, 0);
        g.setColor(Color.lightGray);
        g.drawLine(1, 1, 1, image.getHeight(null) + 2);
        g.drawLine(1, 1, image.getWidth(null) + 2,1);
        g.setColor(Color.black);
        g.drawLine(0, image.getHeight(null) + 3, image.getWidth(null) + 3,
            image.getHeight(null) + 3);
        g.drawLine(image.getWidth(null) + 3, 0, image.getWidth(null) + 3,
            image.getHeight(null) + 3);
        g.setColor(Color.darkGray);
        g.drawLine(1, image.getHeight(null) + 2, image.getWidth(null) + 2,
            image.getHeight(null) + 2);
        g.drawLine(image.getWidth(null) + 2, 1, image.getWidth(null) + 2,
            image.getHeight(null) + 2);
    }

	/** class$com$ingenico$jpos$app$SplashWindow variable - java.lang.Class com.alnolix.jpos.app.SplashWindow */
	static Class class$com$ingenico$jpos$app$SplashWindow;
	
	/**
	 * Load a class.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// The checked exception becomes an Error with the original as cause, so callers need
			// no try block.
			throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
		}
	}
}
