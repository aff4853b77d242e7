package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode, with an in-memory record
 * store and the 240x320 device, and drives it as the phone's keys would.
 */
final class Phone {
	/**
	 * Key codes the emulated device sends: the four directions, fire, then the left and right soft
	 * keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts unnamed.WRAPPER with the shipped manifest, its licence URL pointed at licenseUrl. */
	static WRAPPER start(String licenseUrl) throws Exception {
		File jad = File.createTempFile("chroma-well", ".jad");
		jad.deleteOnExit();
		// Reads the built manifest, so the classes must be built before the tests run.
		String manifest = new String(Files.readAllBytes(new File("target/classes/META-INF/MANIFEST.MF").toPath()), StandardCharsets.UTF_8);
		// Only the LicenseServerURL line is replaced; every other attribute is kept.
		Files.write(jad.toPath(), manifest.replaceAll("LicenseServerURL: .*", "LicenseServerURL: " + licenseUrl).getBytes(StandardCharsets.UTF_8));
		// With the system class loader the MIDlet's classes are the test's own, so the cast to
		// WRAPPER and the static fields it shares both work.
		Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
				"--propertiesjad", jad.getPath(), "unnamed.WRAPPER"});
		WRAPPER midlet = (WRAPPER) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() instanceof MenuCanvas);
		return midlet;
	}

	static WRAPPER start() throws Exception {
		// Port 1, where no test server listens, so any licence check there fails.
		return start("http://localhost:1/license");
	}

	/** Starts the MIDlet, chooses Start and waits for the game menu after the splash. */
	static MainCanvas startGame() throws Exception {
		WRAPPER midlet = start();
		press(FIRE);
		waitFor(() -> midlet.canvas != null && get(midlet.canvas, "menu") != null);
		return midlet.canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Holds a key long enough for the game's loop, which polls the key flags, to see it. */
	static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		// 60 ms of hold and 60 ms of gap, so the game loop sees both the press and the release.
		Thread.sleep(60);
		display().keyReleased(keyCode);
		Thread.sleep(60);
	}

	/** Runs the command with this label on the current screen, as its soft key would. */
	static void command(String label) throws Exception {
		Displayable screen = current();
		// getCommands is not public, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, screen);
				return;
			}
		}
		fail("no command " + label + " on " + screen);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails after 15 seconds and polls every 10 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	static Object call(Object owner, String name, Object... args) throws Exception {
		for (Method m : owner.getClass().getDeclaredMethods()) {
			// The first method with that name and parameter count wins, so overloads with the same
			// count are not told apart. Boxed ints are unboxed by invoke.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Object owner, String name) throws Exception {
		// getDeclaredField sees only the owner's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
