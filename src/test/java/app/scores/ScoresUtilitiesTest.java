/*
 * Checks the library's utilities against the running emulated MIDlet. SettingsStore keeps values
 * in a record store. Logger filters by the nearest set level and writes to stdout and a log store.
 * AppProperties reads added pairs and the application's own properties. ImageCache loads images
 * from the jar or from a pack that `serve` sends over local HTTP. FpsCounter times frames, and
 * CommandTimerTask fires a command or a Runnable. `serve` answers one queued body per connection,
 * so the order of the cache's requests decides which body each request gets.
 */
package app.scores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import cysavio.Emulator;

/** The library's utilities. */
public class ScoresUtilitiesTest {
	@BeforeClass
	public static void start() {
		// Record stores and the application properties read through setMidlet need the running
		// MIDlet.
		Emulator.midlet();
	}

	@Test
	public void settingsStartAtTheDefaultsAndAreReadBackAfterAFlush() throws Exception {
		SettingsStore settings = new SettingsStore();
		// The test expects open to succeed with every value at its default and the store holding
		// five records.
		assertTrue(settings.open());
		for (int i = 0; i < SettingsStore.valueCount; i++) {
			assertEquals(SettingsStore.defaultValues[i], settings.getValue(i));
		}
		assertEquals(5, RecordStore.openRecordStore(SettingsStore.STORE_NAME, false).getNumRecords());
		// The changed value is flushed and the store closed. A new SettingsStore must then read
		// back 7 in slot 3 while slot 1 keeps 1.
		settings.setValue(3, 7);
		settings.flush();
		settings.close();
		SettingsStore reopened = new SettingsStore();
		assertTrue(reopened.open());
		assertEquals(7, reopened.getValue(3));
		assertEquals(1, reopened.getValue(1));
		reopened.close();
	}

	@Test
	public void loggersFilterByTheNearestLevelAndWriteToStdoutAndTheLogStore() throws Exception {
		Logger parent = Logger.getLogger("game");
		// getLogger returns the same instance for a name each time it is asked.
		assertSame(parent, Logger.getLogger("game"));
		parent.setLevel(LogLevel.WARNING);
		assertFalse(parent.isLoggable(LogLevel.INFO));
		assertTrue(parent.isLoggable(LogLevel.SEVERE));
		Logger child = Logger.getLogger("game.level.enemy");
		// With its own level null, the child is filtered by the nearest ancestor that has a level.
		// At first that is "game" at WARNING, which rejects INFO. Once "game.level" is set to
		// FINE, it is nearer and INFO passes.
		child.setLevel(null);
		assertFalse(child.isLoggable(LogLevel.INFO));
		Logger.getLogger("game.level").setLevel(LogLevel.FINE);
		assertTrue(child.isLoggable(LogLevel.INFO));
		// OFF rejects even SEVERE.
		parent.setLevel(LogLevel.OFF);
		assertFalse(parent.isLoggable(LogLevel.SEVERE));
		parent.setLevel(LogLevel.WARNING);
		parent.setLogToStdout(true);
		parent.setLogToRecordStore(true);
		// The count before logging shows that the one warning, and not the filtered info, adds
		// exactly one record.
		int records = Logger.getRecordStore().getNumRecords();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stdout with autoflush on. The finally block restores it even if logging throws.
		System.setOut(new PrintStream(printed, true));
		try {
			parent.info("not shown");
			parent.warn("Vorsicht");
		} finally {
			System.setOut(out);
		}
		assertFalse(printed.toString().contains("not shown"));
		// The printed line starts with the logger name in brackets and has the level in brackets
		// before the message.
		assertTrue(printed.toString(), printed.toString().startsWith("[game] "));
		assertTrue(printed.toString().contains("[WARNING] Vorsicht"));
		RecordStore store = Logger.getRecordStore();
		assertEquals(records + 1, store.getNumRecords());
		// As read here, the newest record holds an int level, a long time in milliseconds, a UTF
		// string that is skipped, the message and an empty UTF string.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNumRecords())));
		assertEquals(LogLevel.WARNING.getLevel(), record.readInt());
		// The stored time must fall within the last minute.
		assertTrue(System.currentTimeMillis() - record.readLong() < 60000L);
		record.readUTF();
		assertEquals("Vorsicht", record.readUTF());
		assertEquals("", record.readUTF());
	}

	@Test
	public void propertiesTakeDefaultsAddedPairsAndTheApplicationsOwn() {
		AppProperties properties = AppProperties.getInstance();
		// Entries are key, value pairs. A one-element array is rejected with
		// IllegalArgumentException.
		properties.addProperties(new String[] {"AppPropertiesTest-Key", "added", "hex", "0x1F", "number", "42", "bad",
				"4x2", "flag", "TRUE", "other", "yes"});
		assertEquals("fallback", AppProperties.getProperty("missing", "fallback", true));
		assertEquals("added", AppProperties.getProperty("AppPropertiesTest-Key", "fallback", true));
		// Once the MIDlet is set, its own value for the key wins when the last argument is true.
		// With false, the added pair is used.
		properties.setMidlet(Emulator.midlet());
		assertEquals("from the jad", AppProperties.getProperty("AppPropertiesTest-Key", "fallback", true));
		assertEquals("added", AppProperties.getProperty("AppPropertiesTest-Key", "fallback", false));
		// "0x1F" is read as hex, 31. "4x2" is not a number, so the given default, 9 or 7, comes
		// back.
		assertEquals(31, AppProperties.getIntProperty("hex", 0, false));
		assertEquals(42, AppProperties.getIntProperty("number", 0, false));
		assertEquals(9, AppProperties.getIntProperty("bad", 9, false));
		assertEquals(31L, AppProperties.getLongProperty("hex", 0L, false));
		assertEquals(7L, AppProperties.getLongProperty("bad", 7L, false));
		// "TRUE" counts as true, while "yes" does not.
		assertTrue(AppProperties.getBooleanProperty("flag", false, false));
		assertFalse(AppProperties.getBooleanProperty("other", false, false));
		try {
			properties.addProperties(new String[] {"odd"});
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void imagesComeFromTheJarOrFromAPackDownloadedIntoTheCache() throws Exception {
		// The pack file is the body the server sends, and the cache is expected to hand back the
		// same bytes.
		byte[] pack = Files.readAllBytes(Paths.get("stubs/respak/res.pak"));
		// After reset, images come only from the jar. packed_a.png is only in the pack, so loading
		// it fails with IOException.
		ImageCache.reset();
		assertEquals(20, ImageCache.loadImage("/moon.png").getWidth());
		try {
			ImageCache.loadImage("/packed_a.png");
			fail();
		} catch (IOException expected) {
		}
		// Port 0 lets the system choose a free port. The server listens on loopback with a backlog
		// of 4.
		ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
		// Connections are answered in order: the pack for download, the pack again for fetchBytes,
		// then a body that is not a pack.
		Thread serving = serve(server, new byte[][] {pack, pack, "broken\n".getBytes()});
		ImageCache.baseUrl = "http://127.0.0.1:" + server.getLocalPort();
		ImageCache.getInstance().download();
		Image packed = ImageCache.loadImage("/packed_a.png");
		assertEquals(10, packed.getWidth());
		assertEquals(4, ImageCache.loadImage("/packed_b.png").getHeight());
		assertEquals(2, ImageCache.getInstance().getEntryCount());
		// fetchBytes of the resource path takes the second response and must equal the pack byte
		// for byte.
		assertArrayEquals(pack, ImageCache.fetchBytes(ImageCache.resourcePath));
		ImageCache.reset();
		try {
			// After reset, download takes the third body, "broken\n", and rejects it with this
			// message.
			ImageCache.getInstance().download();
			fail();
		} catch (IOException expected) {
			assertEquals("Malformed entry descriptor.", expected.getMessage());
		}
		// Waits up to 10 seconds for the server thread to finish its three answers before closing
		// the socket.
		serving.join(10000L);
		server.close();
		// A reset with no new download drops the downloaded entries again.
		ImageCache.reset();
		try {
			ImageCache.loadImage("/packed_a.png");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void framesPerSecondFollowTheTimeBetweenSamples() throws Exception {
		FpsCounter counter = new FpsCounter();
		// Twenty calls first, so that the next call is the one that takes the sample time.
		for (int i = 0; i < 20; i++) {
			counter.getFps();
		}
		// start and sampled bracket the sampling call, and before and after bracket the measuring
		// one. The real interval therefore lies between before - sampled and after - start, and
		// 20000 over it, 20 frames in milliseconds turned into frames per second, lies between the
		// two bounds. For example, 125 ms gives 160 fps.
		long start = System.currentTimeMillis();
		counter.getFps();
		long sampled = System.currentTimeMillis();
		for (int i = 0; i < 20; i++) {
			// Each 5 ms sleep makes before - sampled at least 100 ms, so the upper bound never
			// divides by zero.
			Thread.sleep(5L);
			counter.getFps();
		}
		long before = System.currentTimeMillis();
		long fps = counter.getFps();
		long after = System.currentTimeMillis();
		// The 21st call took the sample time; the 42nd measures 20 frames against it.
		assertTrue(fps + " fps", fps >= 20000L / (after - start));
		assertTrue(fps + " fps", fps <= 20000L / (before - sampled));
	}

	@Test
	public void aTimedTaskDeliversItsCommandOrRunsItsRunnable() {
		Command command = new Command("Weiter", Command.OK, 0);
		// Any displayable will do as the target; the test only checks that the task passes it on
		// unchanged.
		Displayable target = ScoresScreensTest.screens().getCurrent();
		Object[] delivered = new Object[3];
		Timer timer = new Timer();
		timer.schedule(new CommandTimerTask(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				delivered[0] = c;
				delivered[1] = d;
			}
		}, command, target), 50L);
		// The Runnable form runs its code instead of delivering a command. Both tasks fire after
		// 50 ms on the same Timer.
		timer.schedule(new CommandTimerTask(() -> delivered[2] = "ran"), 50L);
		Emulator.await("the command", () -> delivered[0] == command && delivered[2] != null);
		assertSame(target, delivered[1]);
		// Cancelling ends the Timer's thread.
		timer.cancel();
	}

	/** Answers each connection with one HTTP/1.0 response holding the next body, then closes. */
	static Thread serve(ServerSocket server, byte[][] bodies) {
		Thread thread = new Thread(() -> {
			for (int i = 0; i < bodies.length; i++) {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					int last = -1;
					int c;
					// Reads the request up to its blank line. '\r' never updates `last`, so both
					// CRLF CRLF and LF LF end the header. In "\r\n\r\n", the first '\n' sets last
					// and the second one stops the loop.
					while ((c = in.read()) != -1 && !(c == '\n' && last == '\n')) {
						last = c == '\r' ? last : c;
					}
					OutputStream out = socket.getOutputStream();
					// An HTTP/1.0 response with no Content-Length, so the body ends when
					// try-with-resources closes the socket.
					out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
					out.write(bodies[i]);
					out.flush();
				} catch (IOException e) {
					// A failing accept or write, for example after server.close, ends the thread
					// and leaves the remaining bodies unsent.
					return;
				}
			}
		});
		thread.start();
		return thread;
	}
}
