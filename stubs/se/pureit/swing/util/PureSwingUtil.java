package se.pureit.swing.util;

import java.awt.Window;

/** Stand-in for se.pureit, written from its callers: window helpers. */
public class PureSwingUtil {

	/** Places the window in the middle of the screen. */
	public static void centerWindowOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}
}
