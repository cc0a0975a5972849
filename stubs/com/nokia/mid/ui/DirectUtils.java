/*
 * Stand-in for the Nokia UI API's DirectUtils, which no served package holds: only the call that
 * ResourceLoader makes, whose result it discards.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	private DirectUtils() {
	}

	/**
	 * Returns the Graphics itself, not a Nokia DirectGraphics.
	 */
	public static Object getDirectGraphics(Graphics graphics) {
		return graphics;
	}
}
