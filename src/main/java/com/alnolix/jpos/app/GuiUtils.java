package com.alnolix.jpos.app;

import java.awt.Window;

/**
 * Window helpers of the test application.
 */
public class GuiUtils {

	/**
	 * Places the window in the middle of the screen; it must already have its size.
	 */
	public static void centerWindowOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}
}
