/*
 * Tests MenuCanvas, PagedTextCanvas and PagedTextScreen by calling their key handlers,
 * commandAction and paint directly, without going through the host. Key events that a page passes
 * on are written to `keys` as "p", "r" or "t" for pressed, released or repeated, followed by the
 * key code, so one string checks both which events arrived and in what order. Paint results are
 * compared as pixel arrays drawn by Emulator.screen. Paging is checked through the wrapped line
 * list, the selected index and the count of revealed characters.
 */
package app.scores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import cysavio.Emulator;

/** The library's menu and paged-text canvases. */
public class ScoresTextTest {
	/**
	 * Set by `caller` to the command a menu or page hands on. It is null in each new test
	 * instance.
	 */
	private Command received;
	private final StringBuffer keys = new StringBuffer();
	private final CommandListener caller = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			received = c;
		}
	};
	/**
	 * Passed to pages with setListener or setKeyListener. It records each event it receives, so a
	 * missing, extra or reordered event changes the `keys` string.
	 */
	private final GameKeyListener keyListener = new GameKeyListener() {
		public void keyPressed(int keyCode) {
			keys.append("p").append(keyCode);
		}

		public void keyReleased(int keyCode) {
			keys.append("r").append(keyCode);
		}

		public void keyRepeated(int keyCode) {
			keys.append("t").append(keyCode);
		}
	};

	@BeforeClass
	public static void start() {
		// The game's start has raised the title, so new menus take keys at once.
		Emulator.midlet();
	}

	/**
	 * Each line ends with a newline, so text(20) gives "Zeile 0" to "Zeile 19", which the page
	 * tests count as 20 wrapped lines.
	 */
	static String text(int lines) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines; i++) {
			text.append("Zeile ").append(i).append("\n");
		}
		return text.toString();
	}

	@Test
	public void theMenuMovesWrapsAndHandsOnTheSelectedItem() {
		Command[] items = {new Command("A", Command.SCREEN, 0), new Command("B", Command.SCREEN, 0),
				new Command("C", Command.SCREEN, 0)};
		Command back = new Command("Back", Command.BACK, 0);
		Command select = new Command("Select", Command.OK, 0);
		MenuCanvas menu = new MenuCanvas(items, null, null, null, back, select, caller, 0, 2);
		// From index 0, both UP and DOWN select index 1, and DOWN from 1 goes back to 0.
		menu.keyPressed(menu.getKeyCode(Canvas.UP));
		assertEquals(1, menu.selectedIndex);
		menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		assertEquals(0, menu.selectedIndex);
		menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		// Key -6, FIRE and the select command each hand on the selected item, here B. Key -7 hands
		// on the back command.
		menu.keyPressed(-6);
		assertSame(items[1], received);
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
		assertSame(items[1], received);
		menu.commandAction(select, menu);
		assertSame(items[1], received);
		menu.keyPressed(-7);
		assertSame(back, received);
		// In text view with pageCount 2, three DOWN presses stop pageIndex at 2 and three UP
		// presses stop it at 0.
		menu.viewMode = MenuCanvas.VIEW_TEXT;
		menu.pageCount = 2;
		for (int i = 0; i < 3; i++) {
			menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		}
		assertEquals(2, menu.pageIndex);
		for (int i = 0; i < 3; i++) {
			menu.keyPressed(menu.getKeyCode(Canvas.UP));
		}
		assertEquals(0, menu.pageIndex);
	}

	@Test
	public void pagedTextWrapsPagesRevealsLineByLineAndHandsOnKeys() {
		Command left = new Command("L", Command.OK, 0);
		Command right = new Command("R", Command.BACK, 0);
		PagedTextCanvas canvas = new PagedTextCanvas(0, 0, -1, -1, null, null, null, "Titel",
				text(3) + "a long line that has to be wrapped to the width of the screen", 0, left, right);
		Font font = Font.getDefaultFont();
		// Every wrapped line must be narrower than the canvas in the default font.
		for (int i = 0; i < canvas.wrappedLines.size(); i++) {
			assertTrue(font.stringWidth((String) canvas.wrappedLines.elementAt(i)) < canvas.getWidth());
		}
		// Three short lines plus the long line, wrapped into at least two, must make more than
		// four items.
		assertTrue(canvas.getItemCount() > 4);
		PagedTextCanvas pages = new PagedTextCanvas(0, 0, -1, -1, null, null, null, "Titel", text(20), 0, left, right);
		int perPage = pages.getLinesPerPage();
		// Ceiling division of 20 lines by the lines per page. For example, 6 per page gives (20 +
		// 5) / 6 = 4 pages.
		assertEquals((20 + perPage - 1) / perPage, pages.getPageCount());
		pages.setPage(1);
		// setPage(1) selects the last line of page 1, index 2 * perPage - 1, and reveals all of
		// it.
		assertEquals(2 * perPage - 1, pages.getSelectedIndex());
		assertEquals(((String) pages.wrappedLines.elementAt(2 * perPage - 1)).length(), pages.getRevealedChars());
		// At the end of a page, advance(false) locks the page and does not move on. Calling
		// requestUnlock before each advance(true) lets the loop step through to the end.
		pages.advance(false);
		assertTrue(pages.pageLocked);
		assertEquals(2 * perPage - 1, pages.getSelectedIndex());
		while (pages.getSelectedIndex() < 20) {
			pages.requestUnlock();
			pages.advance(true);
		}
		// The selected index stops at 20, and the revealed count matches the last line, "Zeile
		// 19".
		assertEquals(20, pages.getSelectedIndex());
		assertEquals("Zeile 19".length(), pages.getRevealedChars());
		Emulator.screen(pages, pages::paint);
		pages.setListener(keyListener);
		// With a listener set, the left and right commands reach it as key presses -6 and -7. Raw
		// key events then pass through unchanged as p53, r53 and t53.
		pages.commandAction(left, pages);
		pages.commandAction(right, pages);
		pages.keyPressed(Canvas.KEY_NUM5);
		pages.keyReleased(Canvas.KEY_NUM5);
		pages.keyRepeated(Canvas.KEY_NUM5);
		assertEquals("p-6p-7p53r53t53", keys.toString());
		String[] items = {"Eins", "Zwei"};
		PagedTextCanvas menu = new PagedTextCanvas(null, null, null, "Menu", items, false, "OK", null);
		int[] withItems = Emulator.screen(menu, menu::paint);
		// With setItems(null), the same page must paint different pixels than with its two items.
		menu.setItems(null);
		assertFalse(Arrays.equals(withItems, Emulator.screen(menu, menu::paint)));
	}

	@Test
	public void pagedTextKeepsItsPageAndLineWithinTheText() {
		Command left = new Command("L", Command.OK, 0);
		PagedTextCanvas pages = new PagedTextCanvas(0, 0, -1, -1, null, null, null, "Titel", text(20), 0, left, null);
		int last = pages.getSelectedIndex();
		pages.setPage(pages.getPageCount());
		pages.setPage(-1);
		pages.setSelectedIndex(20);
		assertEquals(last, pages.getSelectedIndex());
		// Selecting the first line of page 1 puts the page there with none of the line revealed
		// yet.
		pages.setSelectedIndex(pages.getLinesPerPage());
		assertEquals(pages.getLinesPerPage(), pages.getSelectedIndex());
		assertEquals(0, pages.getRevealedChars());
		PagedTextCanvas empty = new PagedTextCanvas(0, 0, -1, -1, null, null, null, "Titel", "", 0, left, null);
		// With empty text, advance reveals nothing and must not fail.
		empty.advance(false);
		assertEquals(0, empty.getRevealedChars());
		// Two rows high, a titled box has no text row: it still pages one line at a time.
		int rows = 2 * Font.getDefaultFont().getHeight();
		// With one line per page, three lines make 3 pages.
		PagedTextCanvas low = new PagedTextCanvas(0, 0, -1, rows, null, null, null, "Titel", text(3), 0, left, null);
		assertEquals(3, low.getPageCount());
		low.advance(false);
		assertTrue(low.pageLocked);
		low.requestUnlock();
		low.advance(false);
		assertEquals(1, low.getSelectedIndex());
	}

	@Test
	public void pagedTextScreenSplitsPagesUnderItsTitleAndHandsOnKeys() {
		PagedTextScreen screen = new PagedTextScreen(ScoresScreensTest.screens(), "Titel", text(25), 0);
		// Rows per page are the screen's height in default-font rows, less two. For example, 128
		// pixels and a 14-pixel font give 9 - 2 = 7 rows, and 25 lines make (25 + 6) / 7 = 4
		// pages.
		int rows = screen.getHeight() / Font.getDefaultFont().getHeight() - 2;
		assertEquals((25 + rows - 1) / rows, screen.getPageCount());
		int[] first = Emulator.screen(screen, screen::paint);
		screen.setPage(1);
		assertFalse(Arrays.equals(first, Emulator.screen(screen, screen::paint)));
		screen.setKeyListener(keyListener);
		// Unlike PagedTextCanvas, the screen passes key -6 on as raw press, release and repeat
		// events.
		screen.keyPressed(-6);
		screen.keyReleased(-6);
		screen.keyRepeated(-6);
		assertEquals("p-6r-6t-6", keys.toString());
		PagedTextScreen lines = new PagedTextScreen(Image.createImage(10, 10), new String[] {"Eins", "Zwei"});
		PagedTextScreen none = new PagedTextScreen(Image.createImage(10, 10), new String[0]);
		// An empty line list must paint differently from two lines, and the same way each time it
		// is painted.
		assertFalse(Arrays.equals(Emulator.screen(none, none::paint), Emulator.screen(lines, lines::paint)));
		assertArrayEquals(Emulator.screen(none, none::paint), Emulator.screen(none, none::paint));
	}
}
