package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;

import legend.MyMIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class's methods inside the MIDlet started in MicroEmulator's headless device
 * (240x320, RecordStores in memory), once per test JVM. The methods run on the copy of the test
 * class that MicroEmulator's MIDlet class loader defines, so they see the game's own statics; they
 * drive it with the raw key codes that Game.keyPressed takes.
 */
public final class GameHarness extends BlockJUnit4ClassRunner {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static ClassLoader midletLoader;

	interface Condition {
		boolean holds();
	}

	public GameHarness(Class<?> test) throws InitializationError {
		super(test);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				// The test class is loaded again through the MIDlet's loader, so its references
				// resolve to the running game's classes. The instance JUnit made is not used.
				Class<?> inGame = loader().loadClass(method.getDeclaringClass().getName());
				try {
					inGame.getMethod(method.getName()).invoke(inGame.newInstance());
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so JUnit reports the test's own failure or
					// assertion.
					throw e.getCause();
				}
			}
		};
	}

	/**
	 * Synchronized and cached, so the emulator starts only once per JVM and every test class
	 * shares that MIDlet.
	 */
	private static synchronized ClassLoader loader() throws Exception {
		if (midletLoader == null) {
			org.microemu.app.Headless.main(new String[] { "--quiet", "--resizableDevice", "240", "320", "legend.MyMIDlet" });
			midletLoader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		return midletLoader;
	}

	/** The game's canvas, as the MIDlet shows it. */
	static Game game() throws InterruptedException {
		waitFor("the MIDlet shows the canvas", new Condition() {
			public boolean holds() {
				return MyMIDlet.instance != null && Display.getDisplay(MyMIDlet.instance).getCurrent() instanceof Game;
			}
		}, 10000);
		return (Game) Display.getDisplay(MyMIDlet.instance).getCurrent();
	}

	/** Presses and releases a key, leaving the game loop a few frames to take it. */
	static void press(int key) throws InterruptedException {
		Game game = game();
		game.keyPressed(key);
		// The key is held for 150 ms, with another 150 ms after the release, so the game loop sees
		// both the press and the release.
		Thread.sleep(150);
		game.keyReleased(key);
		Thread.sleep(150);
	}

	static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before the deadline, so a condition that already holds passes at
		// once. It is polled every 50 ms.
		while (!condition.holds()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Plays the story scripts that open scene 1 in a new game by key 5 (a dialog, task 0's banner,
	 * a message), until they have ended on the map.
	 */
	static void playOpening() throws InterruptedException {
		Condition ended = new Condition() {
			public boolean holds() {
				return Inventory.triggered[1] == 1 && Inventory.running == -1 && Game.currentScreen == 0 && Game.state == 4;
			}
		};
		// At most 100 rounds. FIRE is pressed only on the dialog, message and banner screens; any
		// other screen waits 200 ms.
		for (int i = 0; i < 100 && !ended.holds(); i++) {
			if (Game.currentScreen == 11 || Game.currentScreen == 15 || Game.currentScreen == 16) {
				press(FIRE);
			} else {
				Thread.sleep(200);
			}
		}
		assertTrue("the opening scripts ended on the map (screen " + Game.currentScreen + ")", ended.holds());
	}

	static void waitForState(final int state, long millis) throws InterruptedException {
		waitFor("state " + state + " (now " + Game.state + ")", new Condition() {
			public boolean holds() {
				return Game.state == state;
			}
		}, millis);
	}
}
