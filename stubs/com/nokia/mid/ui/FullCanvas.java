/*
 * Stand-in for the Nokia UI API's FullCanvas, which no served package holds: a Canvas that asks
 * for the whole screen, as the game's Game canvas needs.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
