/*
 * Drives the scores library's screens inside the emulated MIDlet, the way a calling MIDlet would
 * use them: the multi-tap name box, the high-score table kept in a record store, the statistics
 * page and the screen manager. A shared CommandListener stores the last command a screen hands
 * back in `received`, so each test can check which command came back and when. Each table test
 * uses its own store id (51, 52, 53), so their records never mix. `stored` reads a table straight
 * from its record store. Where a screen reaches the Display only later, the tests poll with
 * Emulator.await, which fails after 20 seconds.
 */
package app.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cysavio.Emulator;

/** The library's screens as a calling MIDlet uses them. */
public class ScoresScreensTest {
	@BeforeClass
	public static void start() {
		// Emulator.midlet starts the game only on its first call, so this class shares one running
		// MIDlet, and its Display and record stores, with the other test classes in the JVM.
		Emulator.midlet();
	}

	private final Command returnCommand = new Command("Weiter", Command.OK, 0);
	/**
	 * Stays null until a screen hands a command to `caller`. JUnit builds a new instance for each
	 * test, so every test starts with null.
	 */
	private Command received;
	private final CommandListener caller = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			received = c;
		}
	};

	/**
	 * Each call gives a new manager, but all of them drive the one Display of the shared MIDlet.
	 */
	static ScreenManager screens() {
		return new ScreenManager(Display.getDisplay(Emulator.midlet()));
	}

	/**
	 * The tests expect takeText to empty the box, pending letter included. A second take returns
	 * "", and the next press of the same key starts again at its first letter.
	 */
	static String typed(MultiTapTextBox box, String keys) {
		press(box, keys);
		return box.takeText();
	}

	static void press(MultiTapTextBox box, String keys) {
		for (int i = 0; i < keys.length(); i++) {
			char k = keys.charAt(i);
			// The characters '<', '>', 'v' and '^' stand for the game actions LEFT, RIGHT, DOWN
			// and UP. Any other character leaves action at 0, which no game action constant
			// equals.
			int action = k == '<' ? Canvas.LEFT : k == '>' ? Canvas.RIGHT : k == 'v' ? Canvas.DOWN : k == '^' ? Canvas.UP : 0;
			// Game actions are sent as this device's key code for that action. A digit is sent as
			// its own char value, which is the MIDP key code of that key: '2' is 50,
			// Canvas.KEY_NUM2.
			box.keyPressed(action == 0 ? k : box.getKeyCode(action));
		}
	}

	@Test
	public void multiTapEntryCyclesCommitsDeletesAndStopsAtItsLimit() {
		MultiTapTextBox box = new MultiTapTextBox("Name", "Your name", "", 3);
		// Pressing the same key n times in a row lands on the nth character of this string: A, B,
		// C, the digit 2, then back round to A.
		String cycle = "ABC2A";
		for (int n = 1; n <= cycle.length(); n++) {
			assertEquals(cycle.substring(n - 1, n), typed(box, "22222".substring(0, n)));
		}
		assertEquals("", box.takeText());
		// A different key pressed while a letter is still pending replaces that letter. Key 2 then
		// key 3 leaves "D", not "AD".
		assertEquals("D", typed(box, "23"));
		// '>' commits the pending letter. Pressed with nothing pending, it adds a space, so A,
		// right, right, B gives "A B".
		assertEquals("A B", typed(box, "2>>22"));
		// '<' first removes the pending letter and, pressed again, the committed one before it.
		assertEquals("A", typed(box, "2>3<"));
		assertEquals("", typed(box, "2>3<<"));
		// 'v' switches to lower case and '^' back to upper case, so the same key 2 gives "a" and
		// then "B".
		assertEquals("aB", typed(box, "v2>^22"));
		// A, D and G fill the limit of 3, so key 5 is refused and '<' removes G.
		assertEquals("AD", typed(box, "2>3>4>5<"));
		// Leaves A pending in box, so the check after the wait can show that the timeout committed
		// it.
		box.keyPressed('2');
		// One below the limit, a character that times out still counts toward it.
		MultiTapTextBox full = new MultiTapTextBox("Name", "Your name", "", 3);
		// Two committed letters and one pending: one below the limit of 3.
		press(full, "2>2>2");
		long pressed = System.currentTimeMillis();
		// Polls until more than 2600 ms have passed since the last press, the wait the test allows
		// for the pending letters in both boxes to time out.
		Emulator.await("the multi-tap timeout", () -> System.currentTimeMillis() - pressed > 2600);
		// The A left pending has timed out and been committed, so the new press starts a fresh A
		// beside it.
		assertEquals("AA", typed(box, "2"));
		// The timed-out A made three letters, so this fourth press is refused.
		assertEquals("AAA", typed(full, "2"));
		Command done = new Command("DONE", Command.OK, 0);
		box.addCommand(done);
		box.setCommandListener2(caller);
		// The command goes through the emulator's DisplayAccess, as the host would deliver it. The
		// test expects it to reach `caller`, the listener set by setCommandListener2.
		MIDletBridge.getMIDletAccess(Emulator.midlet()).getDisplayAccess().commandAction(done, box);
		assertSame(done, received);
	}

	@Test
	public void aNewTableHoldsTheDefaultsRanksStrictlyAndKeepsAddedScores() throws Exception {
		// The test expects a table id with no saved records to start from the five default entries
		// and to write them to the store.
		HighScoreScreen table = new HighScoreScreen(screens(), 51);
		assertTrue(table.isLoaded());
		assertEquals("Ada 90649 Bob 85165 Cal 82390 Dee 65935 Eli 64390", stored(51));
		// The ranking is strict. A score equal to the lowest entry, Eli 64390, is not a high
		// score, and 64391 is.
		assertFalse(table.isHighScore(64390));
		assertTrue(table.isHighScore(64391));
		// Zed 83000 goes in between Bob 85165 and Cal 82390. Eli, the lowest, drops out, so the
		// table keeps five entries.
		table.addScore("Zed", 83000);
		assertEquals("Ada 90649 Bob 85165 Zed 83000 Cal 82390 Dee 65935", stored(51));
		// A second table on the same id reads back the saved entries. Its threshold is now Dee's
		// 65935.
		HighScoreScreen reopened = new HighScoreScreen(screens(), 51);
		assertFalse(reopened.isHighScore(65935));
		assertTrue(reopened.isHighScore(65936));
	}

	@Test
	public void aHighScoreIsNamedThenTheTableReturnsToTheCaller() throws Exception {
		ScreenManager screens = screens();
		HighScoreScreen table = new HighScoreScreen(screens, 52);
		// 70000 beats Dee's 65935, so promptForEntry returns true and the current screen becomes
		// the name box.
		assertTrue("a high score", table.promptForEntry(70000, false, caller, returnCommand));
		MultiTapTextBox entry = (MultiTapTextBox) screens.getCurrent();
		// A single press of key 9 gives W, the name that shows up in the stored table.
		entry.keyPressed('9');
		MIDletBridge.getMIDletAccess(Emulator.midlet()).getDisplayAccess().commandAction(HighScoreScreen.DONE_COMMAND, entry);
		// Waits until the manager holds the table and the Display actually shows it.
		Emulator.await("the table", () -> screens.getCurrent() instanceof PagedTextCanvas
				&& Display.getDisplay(Emulator.midlet()).getCurrent() == screens.getCurrent());
		// W 70000 ranks between Cal 82390 and Dee 65935, and Eli drops out.
		assertEquals("Ada 90649 Bob 85165 Cal 82390 W 70000 Dee 65935", stored(52));
		assertTrue("the table's title bar", showsTitleBar((PagedTextCanvas) screens.getCurrent()));
		// Through the host, key -7 brings nothing back. Key -6 does, and its command arrives
		// later, hence the await.
		Emulator.key(-7);
		assertNull(received);
		Emulator.key(-6);
		Emulator.await("the return command", () -> received == returnCommand);
	}

	@Test
	public void aScoreThatBeatsNothingReturnsAtOnceOrShowsTheTable() {
		ScreenManager screens = screens();
		HighScoreScreen table = new HighScoreScreen(screens, 53);
		// A score of 10 beats no entry. With true, promptForEntry returns false and hands the
		// return command back at once. With false, it returns false, hands nothing back and shows
		// the table.
		assertFalse(table.promptForEntry(10, true, caller, returnCommand));
		assertSame(returnCommand, received);
		received = null;
		assertFalse(table.promptForEntry(10, false, caller, returnCommand));
		assertNull(received);
		assertTrue(screens.getCurrent() instanceof PagedTextCanvas);
	}

	@Test
	public void statisticsArePagedUpAndTheLeftSoftKeyReturns() {
		ScreenManager screens = screens();
		// The values are hits, shots, accuracy and power-ups, the order in which the example
		// caller passes them.
		new StatisticsCanvas(screens).show(caller, returnCommand, new int[] {3, 4, 75, 2});
		PagedTextCanvas page = (PagedTextCanvas) screens.getCurrent();
		assertTrue(showsTitleBar(page));
		// Neither -7 nor KEY_NUM5 may return. Only -6 hands back the return command, and it does
		// so at once.
		page.keyPressed(-7);
		page.keyPressed(Canvas.KEY_NUM5);
		assertNull(received);
		page.keyPressed(-6);
		assertSame(returnCommand, received);
	}

	@Test
	public void theScreenManagerShowsAlertsAndReshowsTheScreenTheyLeadTo() {
		ScreenManager screens = screens();
		Display display = screens.getDisplay();
		// Two plain PagedTextScreens serve only as screens that can be told apart.
		Canvas first = new PagedTextScreen();
		Canvas next = new PagedTextScreen();
		screens.show(first);
		assertSame(first, screens.getCurrent());
		Emulator.await("the first screen", () -> display.getCurrent() == first);
		Alert alert = new Alert("Hinweis");
		// The manager records `next` as current at once, while the Display shows the alert.
		screens.showAlert(alert, next);
		assertSame(next, screens.getCurrent());
		Emulator.await("the alert", () -> display.getCurrent() == alert);
		screens.show(first);
		screens.showAlert(alert, next);
		// After showing the alert again, reshow must make the Display show `next`, the screen the
		// alert leads to.
		screens.reshow();
		Emulator.await("the screen the alert leads to", () -> display.getCurrent() == next);
	}

	/** A result page shows its image: the white title bar of the table or the statistics. */
	static boolean showsTitleBar(PagedTextCanvas page) {
		// Index 2 * width + 2 is the pixel at x 2, y 2 of the painted page. The mask drops alpha,
		// so only an opaque-or-not white RGB value passes.
		return (Emulator.screen(page, page::paint)[2 * page.getWidth() + 2] & 0xFFFFFF) == 0xFFFFFF;
	}

	/**
	 * The table in the record store "hiscore"+id: a UTF name and an int score per record. The store
	 * is left open: MicroEmulator closes it for every opener at the first close.
	 */
	static String stored(int id) throws Exception {
		// With false, openRecordStore throws RecordStoreNotFoundException instead of creating a
		// store, so a table that was never written fails the test.
		RecordStore store = RecordStore.openRecordStore(HighScoreScreen.RECORD_STORE_NAME + id, false);
		StringBuffer table = new StringBuffer();
		// Reads record ids 1 to getNumRecords in order, the order the expected strings list the
		// table in.
		for (int i = 1; i <= store.getNumRecords(); i++) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i)));
			// Entries are joined as name, space, score, with one space between entries: "Ada 90649
			// Bob 85165".
			table.append(i > 1 ? " " : "").append(in.readUTF()).append(' ').append(in.readInt());
		}
		return table.toString();
	}
}
