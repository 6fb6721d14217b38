/*
 * Plays the game in MicroEmulator with the game's own loop stopped. The test calls tick(10L)
 * itself, so each step happens only when the test asks for it. Helpers build on one another:
 * newGame goes through the menus, press taps a key for one tick, fight strikes at nearby enemies,
 * finishLevel paints and ticks until the level number rises, resume waits for the next level to
 * load paused and restores it, and playUntilDefeat and toStatistics lead to the statistics page.
 * getStats indices are used as hits, shots, accuracy and power-ups, the order of the statistics
 * labels built in `statistics`. Private state such as enemy health is reached by reflection
 * through `field`.
 */
package cysavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.scores.MenuCanvas;
import app.scores.PagedTextCanvas;

/** The game's play, in MicroEmulator Headless with the loop ticked by the test. */
public class GameTest {
	@BeforeClass
	public static void start() {
		// Starts the game once for the JVM. Each test then leaves whatever game was open through
		// Emulator's own menu helpers.
		Emulator.midlet();
	}

	@Test
	public void newGameTellsTheStoryThenPlaysLevelZero() {
		CysaVioMidlet midlet = Emulator.midlet();
		MenuCanvas menu = Emulator.mainMenu();
		// Play shows the new-game items. newGameCommand2 shows the story lines, and next starts
		// level 0, which loads paused.
		midlet.commandAction(CysaVioMidlet.playCommand, menu);
		assertSame(CysaVioMidlet.newGameMenuItems, menu.menuItems);
		midlet.commandAction(CysaVioMidlet.newGameCommand2, menu);
		assertSame(GameStrings.storyLines, menu.scoreLines);
		midlet.commandAction(CysaVioMidlet.nextCommand, menu);
		Emulator.await("level 0, loaded", () -> Emulator.current() instanceof GameCanvas
				&& ((GameCanvas) Emulator.current()).paused);
		assertEquals(0, ((GameCanvas) Emulator.current()).getLevel());
	}

	@Test
	public void campaignPlaysTheLastLevel() {
		// The test expects startGameCommand to open level 34 with screenState 1.
		GameCanvas game = Emulator.newGame(CysaVioMidlet.playCommand, CysaVioMidlet.startGameCommand);
		assertEquals(34, game.getLevel());
		assertEquals(1, game.screenState);
	}

	@Test
	public void thePlayerWalksIsBittenHealsAndStrikesABatDead() {
		GameCanvas game = newGame();
		int x = game.player.getOffsetX();
		// With KEY_NUM6 held, each tick moves the player 5 pixels to the right.
		game.keyPressed(Canvas.KEY_NUM6);
		game.tick(10L);
		assertEquals(x + 5, game.player.getOffsetX());
		game.tick(10L);
		assertEquals(x + 10, game.player.getOffsetX());
		// The health pickup of level 0 lies near the right edge; at full health it stays there.
		while (game.player.getOffsetX() < 105) {
			game.tick(10L);
		}
		game.keyReleased(Canvas.KEY_NUM6);
		// The bats close in and bite, and the player standing on it takes the pickup.
		for (int t = 0; game.getStats()[3] == 0; t++) {
			// Each of these loops is capped at 1000 ticks, so a game that stalls fails instead of
			// hanging.
			assertTrue(t < 1000);
			game.tick(10L);
		}
		// The first bat struck dies and is hidden.
		fight(game, () -> !game.actors[0].isVisible() || !game.actors[1].isVisible() || !game.actors[2].isVisible());
	}

	@Test
	public void aBowShotFlies25PixelsATickAndAHitCounts() {
		GameCanvas game = Emulator.newGame(CysaVioMidlet.playCommand, CysaVioMidlet.startGameCommand);
		// The bow lies at the start point of the last level.
		game.tick(10L);
		// The first tick picks up the bow, so the power-up count becomes 1.
		assertEquals(1, game.getStats()[3]);
		int shots = game.getStats()[1];
		int flights = 0;
		// The wolf, the first enemy of the level, runs at the player from the right: it is shot
		// while still out of reach of a strike.
		AnimatedSprite wolf = game.actors[0];
		for (int t = 0; game.getStats()[0] == 0; t++) {
			assertTrue("no hit after " + t + " ticks", t < 1000);
			int dx = wolf.getOffsetX() - game.player.getOffsetX();
			// The wolf is in sight when it is within 4 pixels of the player's row and 20 to 45
			// pixels to the right, beyond the 18-pixel reach that `fight` strikes within.
			boolean inSight = Math.abs(wolf.getOffsetY() - game.player.getOffsetY()) <= 4 && dx >= 20 && dx <= 45;
			press(game, inSight ? Canvas.KEY_NUM9 : 0);
			// The head of any shot before this tick. If a new shot was counted and a 25-pixel step
			// keeps it on screen, the next tick must move it by exactly 25, for example from 40 to
			// 65.
			int from = shotX(game, 25);
			if (game.getStats()[1] > shots && from + 25 < game.getWidth()) {
				game.tick(10L);
				assertEquals(from + 25, shotX(game, 25));
				flights++;
			}
			// Tracks the shot count, so only a shot fired in this round counts as new in the next
			// one.
			shots = game.getStats()[1];
		}
		int[] stats = game.getStats();
		assertTrue(flights > 0);
		assertTrue(stats[0] > 0);
		// Accuracy is hits times 100 divided by shots, capped at 100. For example, 1 hit in 3
		// shots gives 33.
		assertEquals(Math.min(100, stats[0] * 100 / stats[1]), stats[2]);
	}

	@Test
	public void theLastEnemyGoneTheWayOutOpensAndStoryPagesComeBetweenLevels() {
		GameCanvas game = newGame();
		// All three bats are killed first. KEY_NUM6 then stays held while finishLevel ticks, so
		// the player keeps walking until the level changes.
		fight(game, () -> !game.actors[0].isVisible() && !game.actors[1].isVisible() && !game.actors[2].isVisible());
		game.keyPressed(Canvas.KEY_NUM6);
		finishLevel(game);
		game.keyReleased(Canvas.KEY_NUM6);
		assertEquals(1, game.getLevel());
		// '*' ends levels 1 to 9; leaving Paris shows its banner, then level 10 tells the story.
		while (game.getLevel() < 10) {
			// Each later level must load paused and be resumed before '*' can end it.
			resume(game);
			game.keyPressed('*');
			finishLevel(game);
		}
		// Level 10 opens on a story page in screenState 3. Continue changes the page but keeps the
		// state, and skip moves to state 1.
		assertEquals(3, game.screenState);
		int[] page = Emulator.screen(game, game::paint);
		game.commandAction(GameCanvas.continueCommand, game);
		assertFalse(java.util.Arrays.equals(page, Emulator.screen(game, game::paint)));
		assertEquals(3, game.screenState);
		game.commandAction(GameCanvas.skipCommand, game);
		assertEquals(1, game.screenState);
	}

	@Test
	public void pauseShowsSpielPauseAndTheHostPausesAndResumes() throws Exception {
		GameCanvas game = newGame();
		// Key -6 pauses, and restoring changes what is painted. The host's pauseApp also pauses
		// the game, and its startApp resumes it.
		game.keyPressed(-6);
		assertTrue(game.paused);
		int[] shown = Emulator.screen(game, game::paint);
		game.commandAction(GameCanvas.restoreCommand, game);
		assertFalse(game.paused);
		assertFalse(java.util.Arrays.equals(shown, Emulator.screen(game, game::paint)));
		MIDletBridge.getMIDletAccess(Emulator.midlet()).pauseApp();
		assertTrue(game.paused);
		MIDletBridge.getMIDletAccess(Emulator.midlet()).startApp();
		assertFalse(game.paused);
	}

	@Test
	public void losingTheLastLifeShowsTheDefeatTextThenTheStatistics() {
		GameCanvas game = newGame();
		playUntilDefeat(game);
		toStatistics(game);
	}

	@Test
	public void endWhilePausedShowsTheGamesStatistics() {
		CysaVioMidlet midlet = Emulator.midlet();
		GameCanvas game = Emulator.newGame(CysaVioMidlet.playCommand, CysaVioMidlet.startGameCommand);
		// One tick picks up the bow before pausing, so the statistics must show power-ups 1. The
		// all-zero page must paint differently, which shows that the comparison can tell the two
		// apart.
		game.tick(10L);
		game.keyPressed(-6);
		game.commandAction(GameCanvas.exitCommand, game);
		Emulator.await("the statistics", () -> Emulator.current() == midlet.textScreen);
		PagedTextCanvas shown = midlet.textScreen;
		assertArrayEquals(Emulator.screen(shown, shown::paint), statistics("0", "0", "0", "1"));
		assertFalse(java.util.Arrays.equals(Emulator.screen(shown, shown::paint), statistics("0", "0", "0", "0")));
	}

	@Test
	public void aHardGameIsOverAfterFewerDeathsThanAnEasyOne() {
		CysaVioMidlet midlet = Emulator.midlet();
		// The MIDlet's difficulty is changed for this test and set back to the saved value at its
		// end.
		byte difficulty = midlet.difficulty;
		midlet.difficulty = CysaVioMidlet.DIFFICULTY_EASY;
		GameCanvas easy = newGame();
		int easyTicks = playUntilDefeat(easy);
		toStatistics(easy);
		midlet.difficulty = CysaVioMidlet.DIFFICULTY_HARD;
		GameCanvas hard = newGame();
		int hardTicks = playUntilDefeat(hard);
		toStatistics(hard);
		midlet.difficulty = difficulty;
		// On hard, fewer ticks of hits must be enough to end the game than on easy.
		assertTrue(hardTicks + " < " + easyTicks, hardTicks < easyTicks);
	}

	@Test
	public void hydeStruckFacingThePlayerLosesOneBlowsDamageAndFleesWhenLow() throws Exception {
		GameCanvas game = newGame();
		game.keyPressed('*');
		finishLevel(game);
		resume(game);
		game.keyPressed('*');
		finishLevel(game);
		resume(game);
		// Reflection gives direct access to the private health and state arrays of the actors.
		byte[] health = (byte[]) field(game, "actorHealth");
		byte[] states = (byte[]) field(game, "actorStates");
		// Hyde stands facing right and the player left: he cannot dodge.
		states[0] = 0;
		game.actors[0].setVariant((byte) 9);
		game.player.setVariant((byte) 1);
		int before = health[0];
		// A blow with weapon 0 lowers health by weaponDamage[0][0] and sets the state to 3.
		game.hitTarget(0, (byte) 0);
		assertEquals(before - GameConfig.weaponDamage[0][0], health[0]);
		assertEquals(3, states[0]);
		// Once as low as a stake's damage, any other blow makes him flee.
		states[0] = 0;
		health[0] = GameConfig.weaponDamage[3][0];
		// At health equal to weaponDamage[3][0], the same blow sets state 19 and takes no health.
		game.hitTarget(0, (byte) 0);
		assertEquals(19, states[0]);
		assertEquals(GameConfig.weaponDamage[3][0], health[0]);
	}

	@Test
	public void anImageWindowCentresItsImageOnItsCornerPlusTheOffset() {
		Image red = Image.createImage(4, 4);
		Graphics g = red.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 4, 4);
		// The window's corner is at 10, 20. With offset 0, the 4x4 red image is centred on that
		// point, so the pixel there must be red.
		ImageWindow window = new ImageWindow(red, 10, 20, 50, 50);
		window.setOffset(0, 0);
		Image screen = Image.createImage(128, 128);
		window.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 10, 20, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
	}

	static Object field(GameCanvas game, String name) throws Exception {
		// getDeclaredField and setAccessible reach private fields of GameCanvas, and only of that
		// class.
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	static GameCanvas newGame() {
		// The new-game path: play, new game, then next past the story to level 0.
		return Emulator.newGame(CysaVioMidlet.playCommand, CysaVioMidlet.newGameCommand2, CysaVioMidlet.nextCommand);
	}

	static void press(GameCanvas game, int key) {
		// A key of 0 means no key: the step is a plain tick. Any other key is held for exactly one
		// tick.
		if (key != 0) {
			game.keyPressed(key);
		}
		game.tick(10L);
		if (key != 0) {
			game.keyReleased(key);
		}
	}

	/** Strikes toward any enemy standing in reach beside the player until done. */
	static void fight(GameCanvas game, BooleanSupplier done) {
		for (int t = 0; !done.getAsBoolean(); t++) {
			assertTrue("still fighting after " + t + " ticks", t < 1000);
			int key = 0;
			// The last actor that matches decides the direction. It must be visible, within 4
			// pixels of the player's row and 1 to 18 pixels to either side. An actor at dx 0 has
			// no side to strike toward.
			for (int i = 0; i < game.actors.length; i++) {
				int dx = game.actors[i].getOffsetX() - game.player.getOffsetX();
				if (game.actors[i].isVisible() && Math.abs(game.actors[i].getOffsetY() - game.player.getOffsetY()) <= 4
						&& dx != 0 && Math.abs(dx) <= 18) {
					key = dx < 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9;
				}
			}
			// While the game reports a key held, the loop only ticks, so the strike is not pressed
			// again.
			if (key != 0 && game.keyHeld) {
				game.tick(10L);
			} else {
				press(game, key);
			}
		}
	}

	static void resume(GameCanvas game) {
		// The tick runs inside the await condition, so the level keeps loading on each poll until
		// it stops paused.
		Emulator.await("the level to load", () -> {
			game.tick(10L);
			return game.paused;
		});
		game.commandAction(GameCanvas.restoreCommand, game);
		Emulator.ticks(game, 2);
	}

	/** Paints and ticks until the level is left, as the game's loop does. */
	static void finishLevel(GameCanvas game) {
		int level = game.getLevel();
		Emulator.await("level " + (level + 1), () -> {
			// Each poll paints through serviceRepaints and then ticks once. await's 10 ms sleeps
			// and 20-second limit bound the loop.
			game.repaint();
			game.serviceRepaints();
			game.tick(10L);
			return game.getLevel() == level + 1;
		});
	}

	/** Lets lethal blows land until the defeat text is up; returns the ticks it took. */
	static int playUntilDefeat(GameCanvas game) {
		int ticks = 0;
		while (game.screenState != 3) {
			assertTrue(ticks < 2000);
			// One hit lands per tick until the defeat text is up in screenState 3. The returned
			// tick count measures how many hits the game took to end.
			game.applyHit(0, (byte) 120, (byte) 2, false, false, false);
			game.tick(10L);
			ticks++;
		}
		return ticks;
	}

	/** Pages through the closing text; 3 s later the statistics come up. */
	static void toStatistics(GameCanvas game) {
		CysaVioMidlet midlet = Emulator.midlet();
		while (game.screenState == 3) {
			// Each -6 pages on through the closing text until it leaves screenState 3. The await
			// then allows time for the statistics to appear.
			game.keyPressed(-6);
		}
		Emulator.await("the statistics", () -> Emulator.current() == midlet.textScreen && midlet.textScreen != null);
	}

	static int[] statistics(String hits, String shots, String accuracy, String powerUps) {
		// The same labels, okCommand and colours the statistics page is expected to use, so that
		// the painted pixels can be compared.
		PagedTextCanvas expected = new PagedTextCanvas(null, null, null, "Statistik:", new String[] {"Ziele getroffen:",
				hits, "Sch\u00fcsse ", " ", "abgefeuert:", shots, "Genauigkeit:", accuracy, "Power-ups:", powerUps}, true,
				CysaVioMidlet.okCommand, null, 0);
		expected.backgroundColor = 0;
		expected.foregroundColor = 0xe8e6e6;
		return Emulator.screen(expected, expected::paint);
	}

	/** The x of the head of a shot moving by step: its farthest pure white pixel below the HUD. */
	static int shotX(GameCanvas game, int step) {
		int[] rgb = Emulator.screen(game, game::paint);
		int head = step > 0 ? -1 : game.getWidth();
		// Scans from row 16 down. For a positive step, it takes the largest x of any pure white
		// pixel, so white at x 40 and 42 gives 42. For a negative step, it takes the smallest x.
		// If no white pixel is found, the result is -1 or the width.
		for (int i = 16 * game.getWidth(); i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
				head = step > 0 ? Math.max(head, i % game.getWidth()) : Math.min(head, i % game.getWidth());
			}
		}
		return head;
	}
}
