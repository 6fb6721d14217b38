package cysavio;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.HostScreen;

import app.scores.MenuCanvas;

/**
 * Starts the game once per test JVM in MicroEmulator's Headless host, on the 128x128 device, and
 * drives it as the host does: commands, keys, bounded waits.
 */
public final class Emulator {
	public static final String DEVICE = "org/microemu/device/default/cysavio128.xml";
	private static CysaVioMidlet midlet;

	private Emulator() {
	}

	public static synchronized CysaVioMidlet midlet() {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--device", DEVICE, "--propertiesjad",
					"target/test-classes/test.jad", "cysavio.CysaVioMidlet"});
			await("the MIDlet started", () -> CysaVioMidlet.currentMidlet != null);
			midlet = CysaVioMidlet.currentMidlet;
			await("the title to rise", () -> !running("app.scores.MenuCanvas"));
		}
		return midlet;
	}

	public static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** A key pressed and released on the current screen through the host. */
	public static void key(int keyCode) {
		midlet();
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
	}

	/** Ends the MIDlet with its Ende command and starts a new one in the same emulator. */
	public static CysaVioMidlet restart() {
		midlet().commandAction(CysaVioMidlet.quitCommand, null);
		midlet = new CysaVioMidlet();
		return midlet;
	}

	/** Back at the main menu by the MIDlet's own commands, with any game closed. */
	public static MenuCanvas mainMenu() {
		CysaVioMidlet m = midlet();
		m.commandAction(CysaVioMidlet.closeCommand, null);
		await("the game loop to stop", () -> !running("cysavio.GameCanvas"));
		m.commandAction(CysaVioMidlet.menuBackCommand, null);
		await("the main menu", () -> current() == m.menuScreen);
		return m.menuScreen;
	}

	/**
	 * Starts a game from the main menu with the given menu commands. Each level starts paused; the
	 * game's own loop is stopped there, Weiter resumes, and the test ticks the game itself.
	 */
	public static GameCanvas newGame(Command... commands) {
		mainMenu();
		for (int i = 0; i < commands.length; i++) {
			midlet.commandAction(commands[i], null);
		}
		await("a game", () -> current() instanceof GameCanvas && ((GameCanvas) current()).paused);
		GameCanvas game = (GameCanvas) current();
		game.running = false;
		await("the game loop to stop", () -> !running("cysavio.GameCanvas"));
		game.commandAction(GameCanvas.restoreCommand, game);
		ticks(game, 2);
		return game;
	}

	public static void ticks(GameCanvas game, int count) {
		for (int i = 0; i < count; i++) {
			game.tick(10L);
		}
	}

	/** What the canvas shows, drawn into an image of the screen's size. */
	public static int[] screen(Displayable canvas, PaintFn paint) {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		paint.paint(image.getGraphics());
		int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return rgb;
	}

	/** Whether the host's screen, the 128x128 canvas of the device, shows what the canvas paints now. */
	public static boolean shows(Displayable canvas, PaintFn paint) {
		int[] expected = screen(canvas, paint);
		java.awt.image.BufferedImage shown = HostScreen.shown();
		for (int i = 0; i < expected.length; i++) {
			int x = i % canvas.getWidth();
			int y = i / canvas.getWidth();
			if (((shown.getRGB(24 + x, 22 + y) ^ expected[i]) & 0xFFFFFF) != 0) {
				return false;
			}
		}
		return true;
	}

	public interface PaintFn {
		void paint(Graphics g);
	}

	/** Whether a thread is running the run method of the named class. */
	public static boolean running(String className) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
