/*
 * Wraps a Display and remembers which Displayable was last requested, so reshow() can bring it
 * back after something else has replaced it on screen.
 */
package app.scores;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ScreenManager {
	// //vars

	private Display display;
	private Displayable current;

	// //ctor

	public ScreenManager(Display display) {
		this.display = display;
	}

	// //methods

	public Display getDisplay() {
		return display;
	}

	public void show(Displayable item) {
		current = item;
		display.setCurrent(item);
	}

	public void showAlert(Alert alert, Displayable next) {
		// The display moves on to next after the alert, so next is recorded as current instead of
		// the alert.
		current = next;
		display.setCurrent(alert, next);
	}

	public void reshow() {
		display.setCurrent(current);
	}

	public Displayable getCurrent() {
		return current;
	}
}
