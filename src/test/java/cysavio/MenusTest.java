/*
 * Drives the game's menus through an emulator from JUnit and covers the score table, name entry,
 * options, About, Help and saving across a restart. Every test gets its midlet from
 * Emulator.midlet(), so scores and settings that one test leaves behind carry over to the next.
 * The helpers work together: table() reads the current scores, quitAndConfirm() ends a game after
 * a set number of ticks, and ranked() works out the table the test expects.
 */
package cysavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import app.scores.MenuCanvas;

/** The game's menus, high scores and saving. */
public class MenusTest {
	/**
	 * Starts the emulated midlet once before any test runs.
	 */
	@BeforeClass
	public static void start() {
		Emulator.midlet();
	}

	@Test
	public void aScoreThatBeatsAnEntryIsNamedAndRankedBelowTies() {
		CysaVioMidlet midlet = Emulator.midlet();
		// Reads the table first, so the expected table is built from whatever earlier tests left
		// in it.
		String[] before = table();
		// After one tick the score is 25, which this test expects to enter the table.
		quitAndConfirm(Emulator.newGame(CysaVioMidlet.playCommand, CysaVioMidlet.startGameCommand), 1);
		Emulator.await("the name entry", () -> Emulator.current() instanceof NameEntryCanvas);
		NameEntryCanvas entry = (NameEntryCanvas) Emulator.current();
		// Pressing key 2 three times cycles to its third letter, as on a phone keypad.
		entry.keyPressed(Canvas.KEY_NUM2);
		entry.keyPressed(Canvas.KEY_NUM2);
		entry.keyPressed(Canvas.KEY_NUM2);
		assertEquals("C", entry.getName());
		// A different key fixes the pending letter and starts a new one, which appears in lower
		// case after the capital.
		entry.keyPressed(Canvas.KEY_NUM3);
		assertEquals("Cd", entry.getName());
		entry.commandAction(entry.deleteCommand, entry);
		assertEquals("C", entry.getName());
		// Hidden and shown again, the entry still lets a typed letter time out.
		Display display = Display.getDisplay(midlet);
		display.setCurrent(new Form(""));
		Emulator.await("the blink to stop", () -> !Emulator.running("cysavio.NameEntryCanvas"));
		display.setCurrent(entry);
		Emulator.await("the blink again", () -> Emulator.running("cysavio.NameEntryCanvas"));
		// Once more than 2000 ms have passed, the same key adds a new letter instead of cycling
		// the pending one, so "Cd" becomes "Cdd".
		entry.keyPressed(Canvas.KEY_NUM3);
		long typed = System.currentTimeMillis();
		Emulator.await("the typing timeout", () -> System.currentTimeMillis() - typed > 2000);
		entry.keyPressed(Canvas.KEY_NUM3);
		assertEquals("Cdd", entry.getName());
		entry.commandAction(entry.deleteCommand, entry);
		entry.commandAction(entry.deleteCommand, entry);
		entry.commandAction(entry.okCommand, entry);
		// The expected table has "C" with 25 at the first entry it strictly beats.
		String[] named = ranked(before, "C", 25);
		assertArrayEquals(named, midlet.menuScreen.scoreLines);
		Emulator.await("the table on screen", () -> Emulator.shows(midlet.menuScreen, midlet.menuScreen::paint));
		// The same score again does not beat the tie; OK with no name typed keeps an empty name.
		quitAndConfirm(Emulator.newGame(CysaVioMidlet.playCommand, CysaVioMidlet.startGameCommand), 1);
		Emulator.await("the name entry", () -> Emulator.current() instanceof NameEntryCanvas);
		entry = (NameEntryCanvas) Emulator.current();
		entry.commandAction(entry.okCommand, entry);
		// A second 25 does not beat the first "C", so it ranks just below it, with an empty name.
		assertArrayEquals(ranked(named, "", 25), midlet.menuScreen.scoreLines);
	}

	@Test
	public void aScoreThatBeatsNothingReturnsToTheMainMenu() {
		CysaVioMidlet midlet = Emulator.midlet();
		// With zero ticks the score beats no entry, so no name entry appears.
		quitAndConfirm(GameTest.newGame(), 0);
		Emulator.await("the main menu", () -> Emulator.current() == midlet.menuScreen);
		assertSame(CysaVioMidlet.mainMenuItems, midlet.menuScreen.menuItems);
	}

	@Test
	public void theHighScoreTableShowsFiveNamesAndScores() {
		CysaVioMidlet midlet = Emulator.midlet();
		MenuCanvas menu = Emulator.mainMenu();
		Emulator.key(menu.getKeyCode(Canvas.DOWN));
		Emulator.key(menu.getKeyCode(Canvas.FIRE));
		Emulator.await("the table", () -> "HIGH SCORES".equals(menu.title));
		// Ten lines means five names and five scores, one after the other.
		assertEquals(10, menu.scoreLines.length);
		Emulator.await("the table on screen", () -> Emulator.shows(menu, menu::paint));
		midlet.commandAction(CysaVioMidlet.backCommand, menu);
		assertSame(CysaVioMidlet.mainMenuItems, menu.menuItems);
	}

	@Test
	public void optionsToggleTheSoundAndCycleTheDifficulty() {
		CysaVioMidlet midlet = Emulator.midlet();
		MenuCanvas menu = Emulator.mainMenu();
		midlet.commandAction(CysaVioMidlet.optionsCommand, menu);
		assertSame(CysaVioMidlet.optionItems, menu.menuItems);
		boolean sound = midlet.soundOn;
		// The label shows the new state: if sound was on, one press turns it off and reads "Ton
		// AUS".
		midlet.commandAction(menu.menuItems[1], menu);
		assertEquals(!sound, midlet.soundOn);
		assertEquals(sound ? "Ton AUS" : "Ton AN", menu.menuItems[1].getLabel());
		midlet.commandAction(menu.menuItems[1], menu);
		assertEquals(sound, midlet.soundOn);
		byte difficulty = midlet.difficulty;
		// Three presses cycle through all three levels and end where they began; for example,
		// starting at 2 the levels are 0, 1, 2.
		for (int i = 1; i <= 3; i++) {
			midlet.commandAction(menu.menuItems[2], menu);
			assertEquals((difficulty + i) % 3, midlet.difficulty);
			assertEquals(new String[] {"Leicht", "Mittel", "Schwer"}[midlet.difficulty], menu.menuItems[2].getLabel());
		}
	}

	@Test
	public void aboutShowsItsLinesAndGoesBackToTheOptions() {
		CysaVioMidlet midlet = Emulator.midlet();
		MenuCanvas menu = Emulator.mainMenu();
		midlet.commandAction(CysaVioMidlet.optionsCommand, menu);
		midlet.commandAction(CysaVioMidlet.aboutCommand, menu);
		assertSame(GameStrings.aboutLines, menu.scoreLines);
		assertEquals("\u00dcber", menu.title);
		midlet.commandAction(CysaVioMidlet.backCommand, menu);
		assertSame(CysaVioMidlet.optionItems, menu.menuItems);
	}

	@Test
	public void helpPagesUpAndDownWithinItsPages() {
		CysaVioMidlet midlet = Emulator.midlet();
		MenuCanvas menu = Emulator.mainMenu();
		midlet.commandAction(CysaVioMidlet.helpCommand, menu);
		assertSame(GameStrings.helpTextLines, menu.scoreLines);
		for (int i = 1; i <= 4; i++) {
			Emulator.key(menu.getKeyCode(Canvas.DOWN));
			// pageIndex stops at pageCount; with pageCount 2 the pages are 1, 2, 2, 2.
			int page = Math.min(i, menu.pageCount);
			Emulator.await("page " + page, () -> menu.pageIndex == page);
		}
		for (int i = 1; i <= 4; i++) {
			Emulator.key(menu.getKeyCode(Canvas.UP));
			// Coming back up from pageCount 2, the pages are 1, 0, 0, 0.
			int page = Math.max(menu.pageCount - i, 0);
			Emulator.await("page " + page, () -> menu.pageIndex == page);
		}
		midlet.commandAction(CysaVioMidlet.backCommand, menu);
		assertSame(CysaVioMidlet.mainMenuItems, menu.menuItems);
	}

	@Test
	public void endSavesScoresAndSettingsForTheNextStart() {
		CysaVioMidlet midlet = Emulator.midlet();
		byte difficulty = midlet.difficulty;
		MenuCanvas menu = Emulator.mainMenu();
		midlet.commandAction(CysaVioMidlet.optionsCommand, menu);
		// Changes the difficulty and sound, so the values that must survive the restart differ
		// from the ones before.
		midlet.commandAction(menu.menuItems[2], menu);
		midlet.commandAction(menu.menuItems[1], menu);
		byte chosen = midlet.difficulty;
		boolean sound = midlet.soundOn;
		String[] scores = table();
		CysaVioMidlet next = Emulator.restart();
		assertEquals(chosen, next.difficulty);
		assertEquals(sound, next.soundOn);
		assertArrayEquals(scores, table());
		// Sets the difficulty back and turns the sound back to its starting state, for later
		// tests.
		next.difficulty = difficulty;
		next.soundOn = !sound;
	}

	/** The table as Spielstände shows it: names and scores, one after the other. */
	static String[] table() {
		CysaVioMidlet midlet = Emulator.midlet();
		MenuCanvas menu = Emulator.mainMenu();
		midlet.commandAction(CysaVioMidlet.backToMenuCommand, menu);
		// The clone keeps the returned lines apart from later changes to scoreLines.
		String[] lines = (String[]) menu.scoreLines.clone();
		midlet.commandAction(CysaVioMidlet.backCommand, menu);
		return lines;
	}

	/** The table with the score put at the first entry it strictly beats, the last one dropped. */
	static String[] ranked(String[] table, String name, int score) {
		String[] lines = (String[]) table.clone();
		int slot = 0;
		// Precondition: the score must beat at least one entry; otherwise the loop runs past the
		// table. Example: with scores 50, 30, 25, 10, 0 and a score of 25, slot becomes 3.
		while (Integer.parseInt(table[slot * 2 + 1]) >= score) {
			slot++;
		}
		System.arraycopy(table, slot * 2, lines, slot * 2 + 2, lines.length - slot * 2 - 2);
		lines[slot * 2] = name;
		lines[slot * 2 + 1] = "" + score;
		return lines;
	}

	/**
	 * Quits the game while paused, after as many ticks as given (the first tick of the last level
	 * takes the bow), and confirms the statistics with OK.
	 */
	static void quitAndConfirm(GameCanvas game, int ticks) {
		CysaVioMidlet midlet = Emulator.midlet();
		Emulator.ticks(game, ticks);
		game.keyPressed(-6);
		game.commandAction(GameCanvas.exitCommand, game);
		// Waits for the statistics screen, so OK goes to the screen that is showing.
		Emulator.await("the statistics", () -> Emulator.current() == midlet.textScreen);
		midlet.commandAction(CysaVioMidlet.okCommand, midlet.textScreen);
	}
}
