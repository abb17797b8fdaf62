/*
 * Runs the game as an applet: init builds the GamePanel layout, start refreshes it, stop stops its
 * timer.
 */
package dk.soltevik;

import java.applet.Applet;

public class SudokuApplet extends Applet {
	private static final long serialVersionUID = 1L;

	private GamePanel gui;

	public void init() {
		super.init();
		gui = new GamePanel(this);
		gui.buildLayout();
	}
	public void stop() {
		gui.stopTimer();
	}
	public void start() {
		gui.refresh();
	}
}
