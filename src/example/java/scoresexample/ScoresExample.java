package scoresexample;

import app.scores.HighScoreScreen;
import app.scores.ScreenManager;
import app.scores.StatisticsCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * An example caller of app.scores: a score is offered to the high-score table, which asks for a
 * name (multi-tap keys, then DONE); the table's return shows a statistics page, whose return ends.
 */
public class ScoresExample extends MIDlet implements CommandListener {
    private static final int SCORE = 70000;
    private Command tableReturn = new Command("Weiter", Command.OK, 0);
    private Command statisticsReturn = new Command("Ende", Command.OK, 0);
    private ScreenManager screens;

    protected void startApp() {
        if (screens == null) {
            screens = new ScreenManager(Display.getDisplay(this));
            new HighScoreScreen(screens, 1).promptForEntry(SCORE, false, this, tableReturn);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == tableReturn) {
            // Targets hit, shots fired, accuracy and power-ups, in StatisticsCanvas.labels order.
            new StatisticsCanvas(screens).show(this, statisticsReturn, new int[] {12, 20, 60, 3});
        } else if (c == statisticsReturn) {
            notifyDestroyed();
        }
    }
}
