package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, saving and loading, the help page, back to the title and the ending credits,
 * played in one game of the generated world (tools/make_res.py). The game starts where the story
 * scroll ends (the program calls initGame there; the keys up to it are the front end's tests), and
 * scene 1's opening scripts give it a party of four and the first task. The tests build on each
 * other (name order).
 */
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {

	/** The game as the test saved it, to compare what a load brings back. */
	static String saved;

	/** Presses a key and waits until the game loop has taken it (a busy machine may be slow). */
	static void key(int code) throws InterruptedException {
		press(code);
		waitFor("the game taking key " + code, new Condition() {
			public boolean holds() {
				// The key counts as taken once the game loop has cleared keyBuffer[2]. The short
				// sleep after that leaves the loop time to act on the key before the caller
				// asserts on its result.
				return Game.keyBuffer[2] == 0;
			}
		}, 5000);
		Thread.sleep(100);
	}

	static int menu(String field) throws Exception {
		return read(GameMenu.class, field);
	}

	/**
	 * Reads a private static int field. getInt(null) works only for static fields, so a field name
	 * that is not static fails here.
	 */
	static int read(Class<?> c, String field) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/**
	 * All four must hold before a key is sent. Waiting on the state alone would press keys while a
	 * scene is still loading.
	 */
	static void waitPlaying() throws InterruptedException {
		waitFor("the map taking keys (state " + Game.state + ", phase " + Game.phase + ")", new Condition() {
			public boolean holds() { // scene 1 takes no key until its first script has started
				return Game.state == 4 && Game.phase == 0 && !ResourceLoader.loading && Inventory.triggered[0] != -1;
			}
		}, 20000);
	}

	/** State 3's list (the game sets the state, then subState 0). */
	static void waitForMainMenu(long millis) throws InterruptedException {
		waitFor("the main menu (state " + Game.state + ", subState " + Game.subState + ")", new Condition() {
			public boolean holds() {
				return Game.state == 3 && Game.subState == 0;
			}
		}, millis);
	}

	/** Holds an arrow key until the hero is in the given scene (-1: until the game leaves the map). */
	static void walkTo(int key, final int scene) throws Exception {
		// keyPressed is called directly rather than through press, so the arrow stays held. The
		// finally releases it even when the wait times out, so a later test does not start with a
		// stuck key.
		Game g = game();
		g.keyPressed(key);
		try {
			waitFor("walking into scene " + scene + " (scene " + Camera.getSceneId() + ")", new Condition() {
				public boolean holds() {
					// Entering state 7 also ends the wait. The key is released then, and
					// waitPlaying waits until the new scene takes keys.
					return scene == -1 ? Game.phase != 0 : Camera.getSceneId() == scene || Game.state == 7;
				}
			}, 10000);
		} finally {
			g.keyReleased(key);
		}
		if (scene != -1) {
			waitPlaying();
		}
	}

	/** What a save should keep: map, position, party, gold, items, progress. */
	static String snapshot() {
		// Only heroes 0 to 2 go into the string, although the party has four members. The string
		// is compared whole, so any field that a load brings back differently fails the
		// comparison.
		StringBuffer s = new StringBuffer();
		s.append("scene ").append(Camera.getSceneId()).append(" map ").append(Camera.mapId);
		s.append(" at ").append(Game.actors[0].posX).append(',').append(Game.actors[0].posY);
		s.append(" party ").append(Game.memberCount).append(" gold ").append(Player.gold);
		for (int i = 0; i < 3; i++) {
			Character c = Game.heroes[i];
			s.append(" hero").append(i).append(Arrays.toString(new int[] { c.level, c.exp, c.hp, c.maxHp, c.mp, c.maxMp,
					c.attack, c.defense, c.speed, c.dodge, c.crit, c.hit, c.rage }));
		}
		s.append(" bag ").append(Arrays.deepToString(Player.items)).append(" equipment ").append(Arrays.deepToString(Player.equipment))
				.append(Arrays.deepToString(Player.gear));
		s.append(" task ").append(GameData.getCurrentStage()).append('/').append(GameData.getProgress())
				.append(Arrays.toString(GameData.stageStates)).append(" scripts ").append(Arrays.toString(Inventory.triggered))
				.append(" chapters ").append(Arrays.toString(ResourceLoader.chapterFlags));
		return s.toString();
	}

	/**
	 * With false, openRecordStore does not create the store; a save that never wrote it makes this
	 * throw. Record IDs in a store start at 1, so record 1 is the first one written.
	 */
	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Left soft on the map opens the menu; left wraps from Status to System, 5 opens it. */
	static void openSystemMenu() throws Exception {
		key(LEFT_SOFT);
		assertEquals("the menu is open", 2, Game.currentScreen);
		key(LEFT);
		assertEquals("System", 5, menu("selectedIndex"));
		key(FIRE);
		assertEquals(6, menu("state"));
		assertEquals(0, menu("menuState"));
	}

	@Test
	public void a_menuShowsStatusEquipmentBagTasksMiniMapAndRightSoftClosesIt() throws Exception {
		// Instead of keying through the front end, the test jumps to the story scroll's end; right
		// soft there starts the game. The long first wait covers the program starting up.
		waitForState(8, 60000);
		Game.setScreenState(9);
		key(RIGHT_SOFT);
		waitPlaying();
		playOpening();

		key(LEFT_SOFT);
		assertEquals("left soft opens the menu", 2, Game.currentScreen);
		assertEquals("on Status", 0, menu("selectedIndex"));
		key(FIRE);
		assertEquals("the status page", 1, menu("state"));
		key(RIGHT);
		assertEquals("the next hero's status", 1, menu("heroIndex"));
		key(RIGHT_SOFT);
		assertEquals(0, menu("state"));

		// Equipment: unequip hero 0's weapon (id 11), then equip it again from the list
		Character hero = Game.heroes[0];
		// Columns 5, 6 and 7 of shopItems[11] are the weapon's attack, hit and crit bonuses.
		// Unequipping takes them off and equipping puts them back.
		int attack = hero.attack, hit = hero.hit, crit = hero.crit;
		int[] weapon = ResourceLoader.shopItems[11];
		key(RIGHT);
		key(FIRE);
		assertEquals("the equipment page", 2, menu("state"));
		// 5 on the weapon slot, down to the unequip option, then 5.
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEquals("the weapon slot is empty", -1, Player.equipment[0][0]);
		assertEquals(attack - weapon[5], hero.attack);
		assertEquals(hit - weapon[6], hero.hit);
		assertEquals(crit - weapon[7], hero.crit);
		// 5 twice opens the list of weapons that fit the empty slot.
		key(FIRE);
		key(FIRE);
		assertEquals("the weapon is listed", 1, menu("listSize"));
		key(FIRE);
		key(FIRE);
		assertEquals("equipped again", 11, Player.equipment[0][0]);
		assertEquals(attack, hero.attack);
		assertEquals(hit, hero.hit);
		assertEquals(crit, hero.crit);
		key(FIRE);
		key(RIGHT_SOFT);

		// Bag: a hurt hero drinks the first consumable (item 0: +50 HP)
		hero.hp -= 60;
		int hp = hero.hp, count = Player.items[0][4];
		key(RIGHT);
		key(FIRE);
		assertEquals("the bag", 3, menu("state"));
		key(FIRE);
		key(FIRE);
		key(FIRE);
		// Column 4 of the item's shopItems row is the HP it restores.
		assertEquals(hp + ResourceLoader.shopItems[Player.items[0][0]][4], hero.hp);
		assertEquals("one used", count - 1, Player.items[0][4]);
		key(FIRE);
		key(RIGHT);
		assertEquals("the weapons tab", 1, menu("bagTab"));
		assertEquals("all weapons are worn", 0, menu("listSize"));
		key(RIGHT_SOFT);

		key(RIGHT);
		assertEquals("Tasks", 3, menu("selectedIndex"));
		key(RIGHT);
		assertEquals("Mini-map", 4, menu("selectedIndex"));
		key(RIGHT_SOFT);
		assertEquals("right soft closes the menu", 1, Game.currentScreen);
	}

	@Test
	public void b_saveWritesTheSlotAndItsTimeAndAsksBeforeOverwriting() throws Exception {
		openSystemMenu();
		key(FIRE);
		assertEquals("the slot list", 1, menu("menuState"));
		key(FIRE);
		assertEquals("saved into the empty slot 0", 6, menu("menuState"));
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("0"));
		// The "time" store holds ints: slot 0's used flag and play time, then slot 1's flag.
		DataInputStream time = new DataInputStream(new ByteArrayInputStream(record("time")));
		assertEquals("slot 0 used", 1, time.readInt());
		assertEquals("slot 0's play time", ResourceLoader.timeRecord[1], time.readInt());
		assertEquals("slot 1 empty", 0, time.readInt());
		byte[] first = record("0");

		// This is what makes the later overwrite produce different bytes. Without it, the
		// overwritten record could equal the first one.
		Player.addGold(500); // gold earned after that save
		// Close the message, open the slot list again and pick slot 0, which is now in use.
		key(FIRE);
		key(FIRE);
		key(FIRE);
		assertEquals("a used slot asks first", 7, menu("menuState"));
		// Right moves the question's choice to "no".
		key(RIGHT);
		key(FIRE);
		assertEquals("no: back to the slots", 1, menu("menuState"));
		assertArrayEquals("not written", first, record("0"));
		key(FIRE);
		key(FIRE);
		assertEquals(6, menu("menuState"));
		assertFalse("overwritten", Arrays.equals(first, record("0")));
		// The snapshot is taken after the second save, so it includes the 500 gold.
		saved = snapshot();
	}

	@Test
	public void c_helpAndBackToTheTitle() throws Exception {
		// b_ leaves the "saved" message open, and 5 returns to the system list. Two downs from its
		// first entry reach Help.
		key(FIRE);
		assertEquals(0, menu("menuState"));
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals("the help page", 4, menu("menuState"));
		key(RIGHT_SOFT);
		assertEquals(0, menu("menuState"));
		key(DOWN);
		key(FIRE);
		assertEquals("asks before going", 8, menu("menuState"));
		key(RIGHT_SOFT);
		assertEquals("no: stays", 0, menu("menuState"));
		// 5 opens the question again and 5 answers yes.
		key(FIRE);
		key(FIRE);
		waitForMainMenu(5000);
	}

	@Test
	public void d_loadFromTheMainMenuAndFromTheSystemMenuBringsTheSavedGameBack() throws Exception {
		assertNotNull(saved);
		// Both conditions are needed before the next 5, so that the key lands on the slot list.
		key(FIRE); // Start
		waitFor("the slot list", new Condition() {
			public boolean holds() {
				try {
					return Game.subState == 2 && read(Game.class, "transitionCode") == 0; // the wipe has ended
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000);
		// 5 picks slot 0, and 5 again takes the continue that a used slot offers.
		key(FIRE);
		assertEquals("a used slot offers continue", 1, Game.subState);
		key(FIRE);
		waitPlaying();
		assertEquals(saved, snapshot());

		// Each change below alters what snapshot records. Only a load that puts the saved values
		// back makes the second comparison pass.
		walkTo(LEFT, 2); // through the door to scene 2
		Player.spendGold(1000); // and the game goes on: gold spent, an item used, a hero hurt,
		Player.removeItem(0, Player.items[0][1]);
		Game.heroes[1].hp -= 100;
		Inventory.trigger(2); // and script 2's message, whose end finishes the first task and opens the next
		waitFor("the script's message", new Condition() {
			public boolean holds() {
				return Game.currentScreen == 15;
			}
		}, 2000);
		key(FIRE);
		waitFor("the task banner", new Condition() {
			public boolean holds() {
				return Game.currentScreen == 16;
			}
		}, 2000);
		key(FIRE);
		openSystemMenu();
		// Down from Save reaches Load.
		key(DOWN);
		key(FIRE);
		assertEquals("the load slots", 2, menu("menuState"));
		key(FIRE);
		waitPlaying();
		assertEquals(saved, snapshot());
	}

	@Test
	public void e_theEndingTriggerPlaysTheCreditsAndReturnsToTheMainMenu() throws Exception {
		walkTo(LEFT, 2);
		walkTo(RIGHT, 62);
		// With -1, the walk ends when the game leaves the map's phase 0, which is what the ending
		// trigger causes.
		walkTo(RIGHT, -1); // into the trigger
		waitFor("the credits", new Condition() {
			public boolean holds() {
				return Game.currentScreen == 4 && Game.textScroll > 0; // loaded and scrolling
			}
		}, 5000);
		assertNotNull("the ending picture", ResourceLoader.winImage);
		assertTrue("the ending text", Game.creditLines[0].startsWith("\u5510\u50e7")); // enterScreen(4)'s text, not the story scroll's
		// The credits run and return on their own; the long wait covers their whole scroll.
		waitForMainMenu(40000);
	}

	/** From the main menu, continues slot 0 (b_'s save) when the game is not on the map. */
	static void onTheMap() throws Exception {
		// The r_ tests run after e_, which ends at the main menu. The first of them therefore
		// continues b_'s save, and the others find the game already on the map.
		if (Game.state == 4) {
			return;
		}
		waitForMainMenu(5000);
		key(FIRE);
		waitFor("the slot list", new Condition() {
			public boolean holds() {
				try {
					return Game.subState == 2 && read(Game.class, "transitionCode") == 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000);
		// 5 picks slot 0, and 5 takes its continue.
		key(FIRE);
		key(FIRE);
		waitPlaying();
	}

	/**
	 * Copies every row, so the test can write into Player's arrays and undo it afterwards.
	 */
	static int[][] copy(int[][] a) {
		int[][] c = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			c[i] = (int[]) a[i].clone();
		}
		return c;
	}

	/**
	 * Copies into the existing rows rather than swapping arrays, so Player keeps the arrays it
	 * holds. to must have at least from's rows, each at least as long.
	 */
	static void put(int[][] from, int[][] to) {
		for (int i = 0; i < from.length; i++) {
			System.arraycopy(from[i], 0, to[i], 0, from[i].length);
		}
	}

	/** Hero 0's equipment page on the given slot; presses 5 then down then 5: unequip. */
	static void unequip(int slot) throws Exception {
		assertEquals(2, menu("state"));
		assertEquals(slot, menu("equipSlot"));
		key(FIRE);
		key(DOWN);
		assertEquals("unequip chosen", 1, menu("optionIndex"));
		key(FIRE);
		assertEquals(0, menu("equipState"));
	}

	static String stats(Character c) {
		return Arrays.toString(new int[] { c.attack, c.hit, c.crit, c.defense, c.speed, c.dodge, c.maxHp, c.maxMp });
	}

	static void openEquipment() throws Exception {
		key(LEFT_SOFT);
		assertEquals("the menu is open", 2, Game.currentScreen);
		key(RIGHT);
		assertEquals("Equipment", 1, menu("selectedIndex"));
		key(FIRE);
		assertEquals("the equipment page", 2, menu("state"));
	}

	@Test
	public void r_unequippingKeepsTheItemAndItsBonusesWhenTheBagIsFullAndMovesItsColumnsToItsOwnBagRow() throws Exception {
		onTheMap();
		Character hero = Game.heroes[0];
		int[][] bag = copy(Player.gear), slots = copy(Player.equipment);
		String stats = stats(hero);
		Player.equipment[0][1] = 19; // an armour of kind 11 (its bonuses are left out of the stats here, and out of the check)
		for (int j = 0; j < Player.gear.length; j++) { // a full bag
			Arrays.fill(Player.gear[j], 1);
			// Every row holds item 20, so no row is free for an unequipped item.
			Player.gear[j][0] = 20;
			Player.gear[j][1] = ResourceLoader.shopItems[20][1];
		}
		openEquipment();
		unequip(0);
		assertEquals("the weapon stays", 11, Player.equipment[0][0]);
		assertEquals("and so do its bonuses", stats, stats(hero));
		key(DOWN);
		unequip(1);
		assertEquals("the armour stays", 19, Player.equipment[0][1]);
		assertEquals("and so do its bonuses", stats, stats(hero));
		Player.equipment[0][1] = -1;

		// with room in the bag, the weapon's own columns go to the row it takes (row 1), not to row 0 (hero 0's index)
		for (int j = 1; j < Player.gear.length; j++) {
			Arrays.fill(Player.gear[j], -1);
		}
		// Distinct marks 106 to 114 show which bag row the weapon's columns 6 to 14 end up in.
		for (int k = 6; k < 15; k++) {
			Player.equipment[0][k] = 100 + k;
		}
		// Back up to the weapon slot, equipSlot 0.
		key(UP);
		unequip(0);
		assertEquals(-1, Player.equipment[0][0]);
		assertEquals("the weapon's bag row", 11, Player.gear[1][0]);
		for (int k = 6; k < 15; k++) {
			assertEquals("the weapon's column " + k, 100 + k, Player.gear[1][k]);
			// Row 0 keeps the 1s it was filled with.
			assertEquals("row 0's column " + k, 1, Player.gear[0][k]);
		}
		// Equip the weapon again from the list, the same keys as in a_.
		key(FIRE);
		key(FIRE);
		key(FIRE);
		key(FIRE);
		assertEquals("equipped again", 11, Player.equipment[0][0]);
		key(FIRE);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals("the menu is closed", 1, Game.currentScreen);
		// The bag and slots are restored, but the stats are not set by hand. They come back only
		// because the weapon went off and on again.
		put(bag, Player.gear);
		put(slots, Player.equipment);
		assertEquals(stats, stats(hero));
	}

	@Test
	public void r_wearingOneOfAStackGivesTheReplacedItemsColumnsToItsNewRow() throws Exception {
		onTheMap();
		Character hero = Game.heroes[0];
		int[][] bag = copy(Player.gear), slots = copy(Player.equipment);
		int attack = hero.attack, hit = hero.hit, crit = hero.crit;
		for (int j = 0; j < Player.gear.length; j++) {
			Arrays.fill(Player.gear[j], -1);
		}
		int[] weapon = ResourceLoader.shopItems[16];
		assertEquals("item 16 is hero 0's kind of weapon", 21, weapon[1]);
		// Two adds of the same id stack in one row, with the count in column 15.
		Player.addItem(16, 21, weapon[2], weapon[weapon.length - 1], -1);
		Player.addItem(16, 21, weapon[2], weapon[weapon.length - 1], -1);
		assertEquals("two of weapon 16 in row 0", 2, Player.gear[0][15]);
		// Different marks on the stack (200+k) and on the worn weapon (100+k) show where each set
		// of columns goes.
		for (int k = 6; k < 15; k++) {
			Player.gear[0][k] = 200 + k;
			Player.equipment[0][k] = 100 + k;
		}
		openEquipment();
		key(FIRE);
		key(FIRE);
		assertEquals("the stack is listed", 1, menu("listSize"));
		key(FIRE);
		key(FIRE);
		assertEquals("wearing one", 16, Player.equipment[0][0]);
		assertEquals("one left", 1, Player.gear[0][15]);
		assertEquals("the old weapon's new row", 11, Player.gear[1][0]);
		for (int k = 6; k < 15; k++) {
			assertEquals("the stack keeps column " + k, 200 + k, Player.gear[0][k]);
			assertEquals("the old weapon's column " + k, 100 + k, Player.gear[1][k]);
		}
		key(FIRE);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals("the menu is closed", 1, Game.currentScreen);
		put(bag, Player.gear);
		put(slots, Player.equipment);
		// Wearing item 16 changed these stats, and restoring the arrays does not change them back.
		hero.attack = attack;
		hero.hit = hit;
		hero.crit = crit;
	}

	@Test
	public void r_aRageDrinkAddsItsRageColumn() throws Exception {
		onTheMap();
		Character hero = Game.heroes[0];
		int[][] bag = copy(Player.items);
		int rage = hero.rage, maxRage = hero.maxRage;
		int[] drink = ResourceLoader.shopItems[9];
		assertEquals("item 9 restores rage", 3, drink[1]);
		for (int j = 0; j < Player.items.length; j++) {
			Arrays.fill(Player.items[j], -1);
		}
		Player.addItem(9, 3, drink[2], drink[drink.length - 1], -1);
		// Starting at 0 under a maximum of 100, the rage gained equals drink[6] as long as that is
		// at most 100.
		hero.rage = 0;
		hero.maxRage = 100;
		// Status, Equipment, then Bag.
		key(LEFT_SOFT);
		key(RIGHT);
		key(RIGHT);
		assertEquals("Bag", 2, menu("selectedIndex"));
		key(FIRE);
		key(FIRE);
		key(FIRE);
		key(FIRE);
		assertEquals("rage as the preview shows it", drink[6], hero.rage);
		// The drink was the only one, so its row empties to -1.
		assertEquals("used", -1, Player.items[0][0]);
		key(FIRE);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals("the menu is closed", 1, Game.currentScreen);
		put(bag, Player.items);
		hero.rage = rage;
		hero.maxRage = maxRage;
	}
}
