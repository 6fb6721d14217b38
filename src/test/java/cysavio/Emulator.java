package cysavio;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's Headless host, on the 128x128 device, and
 * waits on conditions with a bounded timeout.
 */
public final class Emulator {
	public static final String DEVICE = "org/microemu/device/default/cysavio128.xml";
	private static CysaVioMidlet midlet;

	private Emulator() {
	}

	public static synchronized CysaVioMidlet midlet() {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--device", DEVICE, "cysavio.CysaVioMidlet"});
			await("the MIDlet started", () -> CysaVioMidlet.currentMidlet != null);
			midlet = CysaVioMidlet.currentMidlet;
		}
		return midlet;
	}

	public static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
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
