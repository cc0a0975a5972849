package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import legend.MyMIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The front end as MyMIDlet joins it: start-up, the main menu and its entries, a new game up to the
 * map, continue and delete of a save, pause, and the exit dialog (last: it ends the MIDlet).
 */
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

	@Test
	public void a_startsThroughSplashAndOpeningToTitleAndMainMenu() throws Exception {
		StringBuffer seen = new StringBuffer();
		int last = -99;
		long end = System.currentTimeMillis() + 60000;
		// Each new state is recorded until the title (state 8) appears. The assertion below allows
		// only 0 and then 10.
		while (Game.state != 8) {
			if (Game.state != last) {
				last = Game.state;
				seen.append(last).append(' ');
			}
			assertTrue("title not reached, states " + seen, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		assertEquals("0 10 ", seen.toString());
		idle();
		press(FIRE);
		waitForState(3, 5000);
		assertEquals(0, Game.subState);
		assertNotNull(ResourceLoader.menuImages[0]);
	}

	@Test
	public void b_aboutAndHelpOpenAndCloseTheirPages() throws Exception {
		menu(2);
		page(5);
		back();
		menu(3);
		page(4);
		String[] lines = (String[]) get("helpLines");
		// Five lines to a page, rounded up: 12 lines give 3 pages.
		int pages = (lines.length + 4) / 5;
		assertTrue(pages > 1);
		assertEquals(pages - 1, get("helpLastPage"));
		// One more DOWN than there are pages, to check that the page stops at the last one.
		for (int i = 0; i < pages + 1; i++) {
			press(DOWN);
		}
		assertEquals(pages - 1, get("helpPage"));
		press(UP);
		assertEquals(pages - 2, get("helpPage"));
		back();
	}

	/** Drives a new game by keys from the main menu to the map and through its opening scripts. */
	@Test
	public void c_newGameRunsThePrologueAndReachesTheMap() throws Exception {
		menu(0);
		page(2);
		// A new game finds slot 0 empty.
		assertEquals(0, ResourceLoader.timeRecord[0]);
		press(FIRE);
		waitForState(2, 2000);
		press(DOWN);
		assertEquals(1, Game.difficulty);
		press(FIRE);
		waitForState(11, 5000);
		waitForState(5, 15000);
		assertEquals(27, Game.levelNumber);
		// each hero's turn: attack (command 0), the first target
		long end = System.currentTimeMillis() + 30000;
		// Only the command bar (mode 0) and the target list (mode 4) take FIRE, so every turn is
		// attack on the first target.
		while (Game.state == 5 && System.currentTimeMillis() < end) {
			if (Game.mode == 0 || Game.mode == 4) {
				press(FIRE);
			}
			Thread.sleep(50);
		}
		waitForState(11, 5000);
		waitForState(9, 15000);
		press(RIGHT_SOFT);
		waitForState(4, 15000);
		assertEquals(6, Camera.mapId);
		assertEquals(1, Camera.getSceneId());
		assertEquals(1, Game.difficulty);
		// scene 1's script 0: its dialog on the script page, then a party of four and task 0's banner
		waitFor("script 0's dialog", new Condition() {
			public boolean holds() {
				return Game.currentScreen == 11;
			}
		}, 10000);
		assertEquals(0, Inventory.running);
		assertEquals(1, Game.memberCount);
		// At most ten FIRE presses to get through script 0's dialog.
		for (int i = 0; i < 10 && Game.currentScreen == 11; i++) {
			press(FIRE);
		}
		waitFor("task 0's banner", new Condition() {
			public boolean holds() {
				return Game.currentScreen == 16;
			}
		}, 5000);
		assertEquals(-1, Inventory.running);
		assertEquals(4, Game.memberCount);
		assertEquals(1, GameData.stageStates[0]);
		assertEquals(0, GameData.getCurrentStage());
		playOpening();
	}

	/** The canvas hidden in play: pause; only the centre key resumes. */
	@Test
	public void d_hidingTheCanvasPausesUntilTheCentreKey() throws Exception {
		Display display = Display.getDisplay(MyMIDlet.instance);
		Game game = game();
		display.setCurrent(new Form("other"));
		waitForState(6, 5000);
		display.setCurrent(game);
		game();
		press(LEFT_SOFT);
		// Neither the left soft key nor key 53 may resume; the state has to stay 6.
		press(53);
		assertEquals(6, Game.state);
		press(FIRE);
		assertEquals(4, Game.state);
	}

	@Test
	public void e_startOnUsedSlotsDeletesOneAndContinuesAnother() throws Exception {
		// a save of the game in play in slots 1 and 2, through the game's own save methods
		assertTrue(ResourceLoader.saveGame(1) && ResourceLoader.saveTime(1));
		assertTrue(ResourceLoader.saveGame(2) && ResourceLoader.saveTime(2));
		toTitle();
		assertEquals(-1, Inventory.triggered[0]); // the menu clears the script flags; the save holds 1
		menu(0);
		page(2);
		assertEquals(1, ResourceLoader.timeRecord[2]);
		press(DOWN);
		assertEquals(1, get("slotIndex"));
		press(FIRE);
		assertEquals(1, Game.subState);
		press(DOWN);
		press(FIRE); // delete
		assertEquals(2, Game.subState);
		// After the delete, int 2 of the time record reads 0 and int 4 still reads 1.
		assertEquals(0, storedTime(2));
		assertEquals(1, storedTime(4));
		press(DOWN);
		press(FIRE);
		press(FIRE); // continue
		waitForState(4, 15000);
		assertEquals(1, Inventory.triggered[0]);
		assertEquals(1, Camera.getSceneId());
	}

	/** The sound page (main-menu page 3): key 4 with the sound on turns it off. */
	@Test
	public void q_soundPageKey4TurnsTheSoundOff() throws Exception {
		toTitle();
		idle();
		Game.subState = 3;
		SoundPlayer.volume = 60;
		press(RIGHT);
		assertEquals(0, SoundPlayer.volume);
		press(RIGHT_SOFT);
		page(0);
	}

	/** Last: confirming ends the MIDlet. */
	@Test
	public void z_exitDialogCancelsToTheMenuAndConfirmEndsTheMidlet() throws Exception {
		toTitle();
		menu(4);
		waitForState(12, 2000);
		press(RIGHT_SOFT);
		assertEquals(3, Game.state);
		idle();
		press(FIRE);
		assertEquals(12, Game.state);
		press(FIRE);
		assertEquals(Boolean.TRUE, get("exitRequested"));
		press(RIGHT_SOFT);
		waitFor("the MIDlet ends", new Condition() {
			public boolean holds() {
				return MyMIDlet.instance == null;
			}
		}, 5000);
		assertEquals(-1, Game.state);
	}

	/** Back to the main menu as the in-game menu's "back to title" does it. */
	private static void toTitle() {
		// Sets the state directly, without keys or a wipe.
		Game.setScreenState(3);
		Game.subState = 0;
	}

	/** Moves the main-menu cursor from entry 0 to the entry and selects it. */
	private static void menu(int entry) throws Exception {
		idle();
		assertEquals(0, ResourceLoader.menuCursor);
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		assertEquals(entry, ResourceLoader.menuCursor);
		press(FIRE);
	}

	/** Right soft key on a menu page: back to the entry list. */
	private static void back() throws Exception {
		press(RIGHT_SOFT);
		page(0);
	}

	/** Waits for the menu page and the end of the wipe that opens it. */
	private static void page(final int sub) throws Exception {
		waitFor("menu page " + sub, new Condition() {
			public boolean holds() {
				return Game.subState == sub;
			}
		}, 5000);
		idle();
	}

	/** Waits until the menu takes keys: no fade and no wipe running. */
	static void idle() throws Exception {
		waitFor("the menu to take keys", new Condition() {
			public boolean holds() {
				try {
					// holds() cannot throw checked exceptions, so reflection errors are rethrown
					// unchecked.
					return Game.phase == 0 && ((Integer) get("transitionCode")).intValue() == 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000);
	}

	/** An int of the "time" store's record, as written. */
	private static int storedTime(int index) throws Exception {
		RecordStore store = RecordStore.openRecordStore("time", false);
		byte[] r = store.getRecord(1);
		store.closeRecordStore();
		// Reads the 4-byte big-endian int that starts at byte index * 4 of record 1.
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(r, index * 4, 4)).readInt();
	}

	private static Object get(String name) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		// A static field is read with a null target, an instance field from the canvas.
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game());
	}
}
