/*
 * Checks the first start: before Emulator.mainMenu() no menu thread runs, and afterwards the menu
 * is the current screen, fills 128 by 128 pixels and offers four items with their German labels.
 */
package cysavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import app.scores.MenuCanvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void startRisesTheTitleAndOffersTheMainMenu() {
		CysaVioMidlet midlet = Emulator.midlet();
		assertFalse(Emulator.running("app.scores.MenuCanvas"));
		MenuCanvas menu = Emulator.mainMenu();
		assertSame(midlet.menuScreen, Emulator.current());
		assertEquals(128, menu.getWidth());
		assertEquals(128, menu.getHeight());
		assertEquals(4, menu.itemCount);
		String[] labels = {"Spielen", "Spielst\u00e4nde", "Optionen", "Hilfe"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], menu.menuItems[i].getLabel());
		}
	}
}
