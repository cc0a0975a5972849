package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import legend.MyMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless device (240x320, RecordStores in memory) once per
 * test JVM and drives it with the raw key codes that Game.keyPressed takes.
 */
final class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Game game;

	interface Condition {
		boolean holds();
	}

	private GameHarness() {
	}

	static synchronized Game start() throws InterruptedException {
		if (game == null) {
			org.microemu.app.Headless.main(new String[] { "--quiet", "--usesystemclassloader", "--resizableDevice", "240", "320", "legend.MyMIDlet" });
			waitFor("the MIDlet shows the canvas", new Condition() {
				public boolean holds() {
					return MyMIDlet.instance != null && Display.getDisplay(MyMIDlet.instance).getCurrent() instanceof Game;
				}
			}, 10000);
			game = (Game) Display.getDisplay(MyMIDlet.instance).getCurrent();
		}
		return game;
	}

	/** Presses and releases a key, leaving the game loop a few frames to take it. */
	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		Thread.sleep(150);
		game.keyReleased(key);
		Thread.sleep(150);
	}

	static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void waitForState(final int state, long millis) throws InterruptedException {
		waitFor("state " + state + " (now " + Game.state + ")", new Condition() {
			public boolean holds() {
				return Game.state == state;
			}
		}, millis);
	}
}
