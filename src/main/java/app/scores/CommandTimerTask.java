/*
 * Timer task that, when fired, either delivers a stored Command to a CommandListener as though it
 * came from the given Displayable, or runs a Runnable.
 */
package app.scores;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandTimerTask extends TimerTask {
	private CommandListener listener = null;
	private Command command = null;
	private Displayable target = null;
	private Runnable runnable = null;

	public CommandTimerTask(CommandListener listener, Command c,
			Displayable target) {
		this.listener = listener;
		this.command = c;
		this.target = target;
	}

	public CommandTimerTask(Runnable r) {
		this.runnable = r;
	}

	/**
	 * The listener form is checked first; if a task holds neither a listener nor a runnable,
	 * firing it does nothing.
	 */
	public void run() {
		if (listener != null)
			listener.commandAction(command, target);

		else if (runnable != null)
			runnable.run();
	}
}
