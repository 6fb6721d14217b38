package cysavio;

import static org.junit.Assert.assertEquals;

import app.scores.MenuCanvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenu() {
		Emulator.midlet();
		Emulator.await("the menu canvas", () -> Emulator.current() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) Emulator.current();
		System.out.println("w=" + menu.getWidth() + " h=" + menu.getHeight() + " splashY=" + menu.splashY);
		Emulator.await("the menu", () -> ((MenuCanvas) Emulator.current()).itemCount == 4 && menu.splashY == 0);
		assertEquals(4, menu.itemCount);
	}
}
