package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The world (state 4) of the generated resources (tools/make_res.py): scene 1 the capital with the
 * shop NPC 4, the inn NPC 7, the tavern NPC 6 and doors to scenes 2 and 26; scene 2 with a chest,
 * the enemy 51, NPC 8 (whose dialog starts the countdown) and the cutscene NPC 3; scene 26 the
 * snow scene on map 7. Tests a to h play one new game, tests i to n a second one, q a third, each
 * with the party of four that scene 1's first story script gives.
 */
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	/**
	 * The MIDP Canvas key codes: the digits are their character codes ('0' is 48), with 42 for
	 * star and 35 for pound.
	 */
	static final int KEY_0 = 48, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;

	/**
	 * The story scroll's end: the program calls initGame there; the map follows through loading,
	 * then scene 1's opening scripts.
	 */
	static void newGame() throws Exception {
		// Jumps to the story scroll's end; right soft there starts the new game.
		Game.setScreenState(9);
		press(RIGHT_SOFT);
		waitForState(4, 20000);
		playOpening();
		waitFor("input open", new Condition() {
			public boolean holds() {
				return Game.phase == 0;
			}
		}, 10000);
	}

	static Player hero() {
		return Game.actors[0];
	}

	/** Holds a key down for ms milliseconds, as a player keeps an arrow pressed. */
	static void hold(int key, long ms) throws Exception {
		// The key stays down for the whole sleep. The 150 ms after release lets movement stop
		// before the caller reads the position.
		Game g = game();
		g.keyPressed(key);
		Thread.sleep(ms);
		g.keyReleased(key);
		Thread.sleep(150);
	}

	/** Holds a key until the condition holds (or the hero stops moving when it is null). */
	static void walk(int key, Condition until, long max) throws Exception {
		Game g = game();
		g.keyPressed(key);
		long end = System.currentTimeMillis() + max;
		// The starting values match no real position, so the first poll never counts as standing
		// still.
		int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE, still = 0;
		try {
			while (System.currentTimeMillis() < end) {
				Thread.sleep(50);
				if (until != null && until.holds()) {
					return;
				}
				if (until == null) {
					// Six unchanged polls 50 ms apart, about 300 ms, count as stopped.
					still = hero().posX == lastX && hero().posY == lastY ? still + 1 : 0;
					if (still >= 6) {
						return;
					}
					lastX = hero().posX;
					lastY = hero().posY;
				}
			}
		} finally {
			g.keyReleased(key);
			Thread.sleep(150);
		}
		// Running out of time fails only when a target was given. With a null condition the walk
		// just ends.
		assertTrue("walking with key " + key + " did not get there: " + where(), until == null);
	}

	static void walkTo(int key, final int x, final int y) throws Exception {
		final boolean horizontal = key == LEFT || key == RIGHT;
		// The sign turns "reached or passed" into one check. For left to x 125, (posX - 125) * -1
		// >= 0 holds once posX <= 125. Only the axis of the key is checked, so callers pass 0 for
		// the other.
		final int sign = key == LEFT || key == UP ? -1 : 1;
		walk(key, new Condition() {
			public boolean holds() {
				return horizontal ? (hero().posX - x) * sign >= 0 : (hero().posY - y) * sign >= 0;
			}
		}, 8000);
	}

	/** Walks left, then up, through scene 1's door to scene 2, stopping as soon as the door takes the hero. */
	static void throughTheWestDoor() throws Exception {
		final Condition through = new Condition() {
			public boolean holds() {
				return Game.state == 7 || Camera.getSceneId() != 1;
			}
		};
		walk(LEFT, new Condition() {
			public boolean holds() {
				// Walking left stops at x 40 at the latest; the rest of the way to the door is up.
				return hero().posX <= 40 || through.holds();
			}
		}, 8000);
		if (!through.holds()) {
			walk(UP, through, 5000);
		}
		waitScene(2);
	}

	static void waitScreen(final int screen, long ms) throws Exception {
		waitFor("screen " + screen + " (" + where() + ")", new Condition() {
			public boolean holds() {
				return Game.state == 4 && Game.currentScreen == screen;
			}
		}, ms);
	}

	static void waitScene(final int scene) throws Exception {
		waitFor("scene " + scene + " loaded (" + where() + ")", new Condition() {
			public boolean holds() {
				return Camera.getSceneId() == scene && Game.state == 4 && Game.phase == 0;
			}
		}, 15000);
		Thread.sleep(300);
	}

	static String where() {
		return "state " + Game.state + " screen " + Game.currentScreen + " scene " + Camera.getSceneId() + " hero "
				+ hero().posX + "," + hero().posY;
	}

	/** Presses 5 until the dialog has ended and another page is open. */
	static void readDialogToTheEnd() throws Exception {
		// At most 12 presses, so a dialog that never ends fails here instead of looping.
		for (int i = 0; i < 12 && Game.currentScreen == 6; i++) {
			press(FIRE);
		}
		assertNotEquals("the dialog ended", 6, Game.currentScreen);
	}

	static Object read(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int shop(String name) throws Exception {
		return ((Integer) read(GameMenu.class, name)).intValue();
	}

	/** The row under the shop cursor: a shopItems id on the buy tab, a bag row on the sell tab. */
	static int shopSlot() throws Exception {
		return ((int[]) read(GameMenu.class, "itemSlots"))[shop("shopCursor")];
	}

	/**
	 * The count in column 4 is summed over every row with the id, since one id can fill several
	 * rows.
	 */
	static int bagCount(int id) {
		int n = 0;
		for (int i = 0; i < Player.items.length; i++) {
			if (Player.items[i][0] == id) {
				n += Player.items[i][4];
			}
		}
		return n;
	}

	// ------------------------------------------------------------------ game 1: a new game

	@Test
	public void a_walkingMovesTheHeroWithArrowsAndDigitsAndABlockedTileStopsHim() throws Exception {
		waitForState(8, 60000);
		newGame();
		assertEquals(1, Camera.getSceneId());
		assertEquals("the capital's page", 0, Game.currentScreen);
		assertEquals(100, hero().posX);
		assertEquals(120, hero().posY);
		// Each entry is a key and the expected sign of the x and y change. The digits 6, 4, 2 and
		// 8 move like the arrows.
		int[][] moves = { { RIGHT, 1, 0 }, { LEFT, -1, 0 }, { UP, 0, -1 }, { DOWN, 0, 1 }, { KEY_6, 1, 0 }, { KEY_4, -1, 0 },
				{ KEY_2, 0, -1 }, { KEY_8, 0, 1 } };
		for (int i = 0; i < moves.length; i++) {
			int x = hero().posX, y = hero().posY;
			hold(moves[i][0], 200);
			assertEquals("key " + moves[i][0] + " x", Integer.signum(moves[i][1]), Integer.signum(hero().posX - x));
			assertEquals("key " + moves[i][0] + " y", Integer.signum(moves[i][2]), Integer.signum(hero().posY - y));
		}
		// x 144 lies in tile column 9; row 12 (y 192-207) of columns 7 to 10 is a blocked capital
		// wall, wide enough that the hero does not slide round its corner.
		walkTo(DOWN, 0, 140);
		walkTo(RIGHT, 144, 0);
		walk(DOWN, null, 4000);
		int stop = hero().posY;
		assertEquals("still in column 9", 9, hero().posX / 16);
		assertTrue("stopped before the blocked row: " + stop, stop > 170 && stop <= 192);
		hold(DOWN, 500);
		assertEquals("the blocked tile keeps him there", stop, hero().posY);
		walkTo(UP, 0, 140);
		walkTo(LEFT, 125, 0);
		walkTo(UP, 0, 120);
	}

	@Test
	public void b_talkingToTheShopNpcRunsItsDialogLineByLineAndOpensTheShop() throws Exception {
		walk(RIGHT, null, 3000); // up to NPC 4 at (140,120)
		press(FIRE);
		waitScreen(6, 2000);
		assertEquals("Welcome to the shop.", read(Game.class, "currentLine"));
		// Up to six presses are allowed for the second line to appear.
		for (int i = 0; i < 6 && !"Thank you.".equals(read(Game.class, "currentLine")); i++) {
			press(FIRE);
		}
		assertEquals("the second line", "Thank you.", read(Game.class, "currentLine"));
		assertEquals(6, Game.currentScreen);
		readDialogToTheEnd();
		assertEquals("NPC 4 opens the item shop", 3, Game.currentScreen);
		assertEquals(0, shop("shopState"));
	}

	@Test
	public void c_shopBuysAndSellsAtShopItemPricesAndRefusesWithoutGold() throws Exception {
		int gold = Player.gold;
		press(FIRE); // buy tab -> goods list
		assertEquals(1, shop("shopState"));
		int id = shopSlot();
		int price = ResourceLoader.shopItems[id][3];
		int had = bagCount(id);
		press(FIRE); // quantity box, 1
		// Right raises the quantity from 1 to 2.
		press(RIGHT); // 2
		Thread.sleep(200);
		press(FIRE);
		assertEquals("two bought at shopItems[id][3]", gold - 2 * price, Player.gold);
		assertEquals(had + 2, bagCount(id));
		press(FIRE); // close the message
		press(FIRE);
		press(LEFT); // wraps from 1 to 100
		Thread.sleep(200);
		// The field holds one less than the amount shown: 99 for 100.
		assertEquals(100, shop("quantity") + 1);
		// This makes sure 100 are beyond the party's gold, so the refusal path is what runs.
		assertTrue(100 * price > Player.gold);
		press(FIRE);
		assertEquals("refused: not enough gold", gold - 2 * price, Player.gold);
		assertEquals(had + 2, bagCount(id));
		press(FIRE);
		press(RIGHT_SOFT); // back to the tabs
		press(RIGHT); // sell tab
		press(FIRE);
		assertEquals(2, shop("shopState"));
		int sold = Player.items[shopSlot()][0];
		int count = bagCount(sold);
		gold = Player.gold;
		press(FIRE);
		Thread.sleep(200);
		press(FIRE);
		// Half by integer division: a price of 25 pays 12.
		assertEquals("selling pays half", gold + ResourceLoader.shopItems[sold][3] / 2, Player.gold);
		assertEquals(count - 1, bagCount(sold));
		press(FIRE);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		assertEquals("right soft leaves the shop", 0, Game.currentScreen);
	}

	@Test
	public void d_scriptEndFinishesItsTaskAndTheNextTaskBannerClosesWith5() throws Exception {
		// Script 2 (what scene 5 starts) shows its message; its end finishes task 0, which script 0
		// opened, and opens task 1 with its banner.
		assertEquals(1, GameData.stageStates[0]);
		Inventory.trigger(2);
		waitScreen(15, 1000);
		// Triggering script 3 while script 2 is running leaves its entry at -1.
		Inventory.trigger(3);
		assertEquals("no script starts over a running one", -1, Inventory.triggered[3]);
		press(LEFT);
		waitScreen(16, 1000);
		assertEquals(2, Session.lastScript);
		assertEquals(2, GameData.stageStates[0]);
		assertEquals(1, GameData.stageStates[1]);
		// Left leaves the banner open; only 5 closes it.
		press(LEFT);
		assertEquals("only 5 closes it", 16, Game.currentScreen);
		press(FIRE);
		waitScreen(0, 1000);
		// a task's completion popup (screen 13, no chest) goes on to the script page, which has no
		// script and returns to the map
		assertTrue(GameData.isComplete());
		// Opens the completion popup by hand, with no chest reward set.
		Game.changeMode(13);
		press(LEFT);
		waitScreen(0, 1000);
	}

	@Test
	public void e_doorLoadsTheTargetSceneAndItsMap() throws Exception {
		assertEquals(25, Camera.tileMap.length); // the capital's grid
		throughTheWestDoor();
		assertEquals("spawn x", 100, hero().posX);
		assertEquals("spawn y", 120, hero().posY);
		assertEquals("map id of scene 2", 6, Camera.mapId);
		assertEquals("map 6's grid is loaded", 32, Camera.tileMap.length);
		assertEquals(0, Game.currentScreen);
		// the focus page that a switch opens (Game.startScene) starts its target, here the door at
		// (300,128), centres the view on it and returns to the scene's page
		Collision door = null;
		for (int i = 0; i < Game.mapObjects.length; i++) {
			if (Game.mapObjects[i].posX == 300 && Game.mapObjects[i].posY == 128) {
				door = Game.mapObjects[i];
			}
		}
		assertEquals(0, door.status);
		// 300 - 120 = 180 puts the door at the middle of a 240-pixel-wide view.
		Game.startScene(door.posX, door.posY, door.group, door.whichTrap);
		waitScreen(1, 1000);
		assertEquals(1, door.status);
		assertEquals(300 - 120, Camera.viewX);
	}

	@Test
	public void f_chestsAddTheirItemOrGoldOnceAndThePopupShowsIt() throws Exception {
		int items = bagCount(5);
		walkTo(RIGHT, 150, 0); // onto the chest at (160,120), item 5
		press(FIRE);
		waitScreen(13, 1000);
		assertTrue(Collision.showChestReward);
		assertEquals("the popup shows item 5", 5, read(Collision.class, "chestReward"));
		assertEquals(items + 1, bagCount(5));
		press(LEFT);
		assertFalse(Collision.showChestReward);
		assertEquals(1, Game.currentScreen);
		// 5 on the opened chest again adds nothing.
		press(FIRE);
		assertEquals("an opened chest stays empty", items + 1, bagCount(5));
		assertEquals(1, Game.currentScreen);

		int gold = Player.gold;
		walkTo(RIGHT, 214, 0); // the chest at (220,120) holds 500 gold
		press(FIRE);
		waitScreen(13, 1000);
		assertEquals(500, read(Collision.class, "chestReward"));
		assertEquals(gold + 500, Player.gold);
		press(LEFT);
		assertEquals(1, Game.currentScreen);
	}

	@Test
	public void g_theCutsceneNpcOpensTheCutscenePageAfterItsDialog() throws Exception {
		walkTo(RIGHT, 220, 0);
		walk(UP, null, 3000); // up to NPC 3 at (220,60)
		press(FIRE);
		waitScreen(6, 2000);
		readDialogToTheEnd();
		assertEquals(7, Game.currentScreen);
		press(LEFT);
		assertEquals("any key leaves the cutscene page", 1, Game.currentScreen);
	}

	@Test
	public void h_theCountdownThatDialog252StartsEndsInGameOverAtZero() throws Exception {
		walkTo(DOWN, 0, 80);
		walkTo(LEFT, 160, 0);
		walk(UP, null, 3000); // up to NPC 8 at (160,60)
		assertFalse(Game.countdownRunning);
		press(FIRE);
		waitScreen(6, 2000);
		readDialogToTheEnd();
		assertTrue("dialog line 252 starts the countdown", Game.countdownRunning);
		final int start = Game.countdownSeconds;
		// 480 seconds are eight minutes.
		assertEquals(480, start);
		waitFor("the countdown runs", new Condition() {
			public boolean holds() {
				return Game.countdownSeconds < start;
			}
		}, 3000);
		Game.countdownSeconds = 2; // skips the eight minutes down to the last two seconds
		// Screen 5 is reached when the count hits zero, and 5 there leads to the main menu, state
		// 3.
		waitScreen(5, 4000);
		press(FIRE);
		waitForState(3, 5000);
	}

	// ------------------------------------------------------------------ game 2: a party of four

	@Test
	public void i_specialKeysSwitchLeaderTransformAndThunderAndSayWhenMpIsShort() throws Exception {
		newGame();
		assertFalse("no countdown left over from the last game", Game.countdownRunning);
		assertEquals(4, Game.memberCount);
		assertEquals(1, hero().group);
		// After 3, the new leader has group 2 and the former leader, now actors[3], has group 1.
		press(KEY_3);
		assertEquals("3 hands the lead to the next member", 2, hero().group);
		assertEquals(1, Game.actors[3].group);

		int mp = Game.heroes[0].mp;
		press(STAR);
		assertTrue("* transforms", Game.transformForm.active);
		// * costs hero 0 50 MP. Changing back costs nothing, so MP stays at mp - 50.
		assertEquals(mp - 50, Game.heroes[0].mp);
		assertEquals(-10, hero().posX);
		waitFor("the transform effect ends", new Condition() {
			public boolean holds() {
				return !Game.bonusEffect.active;
			}
		}, 5000);
		press(STAR);
		assertFalse("* again changes back", Game.transformForm.active);
		assertEquals(100, hero().posX);
		assertEquals(mp - 50, Game.heroes[0].mp);

		// Two thunders at 100 MP each leave hero 2 with 0, so the third # is refused with screen
		// 19 and its message.
		for (int i = 0; i < 2; i++) {
			mp = Game.heroes[2].mp;
			press(POUND);
			assertTrue("# starts the thunder", Weather.flashing);
			assertEquals(mp - 100, Game.heroes[2].mp);
			waitFor("the lightning ends", new Condition() {
				public boolean holds() {
					return !Weather.flashing;
				}
			}, 8000);
		}
		press(POUND);
		assertFalse(Weather.flashing);
		assertEquals(0, Game.heroes[2].mp);
		assertEquals("not enough MP", 19, Game.currentScreen);
		assertEquals("\u9b54\u6cd5\u4e0d\u8db3", Game.message);
		press(LEFT);
		assertEquals(1, Game.currentScreen);
	}

	@Test
	public void j_theInnTakes2000AndRestoresThePartyAfterTheNight() throws Exception {
		walk(UP, null, 3000); // up to NPC 7 at (100,80)
		int gold = Player.gold;
		press(FIRE);
		waitScreen(6, 2000);
		readDialogToTheEnd();
		assertEquals("NPC 7 opens the inn", 17, Game.currentScreen);
		press(FIRE); // "yes"
		assertEquals(gold - 2000, Player.gold);
		// The 2000 gold is taken at once, but MP comes back only after the night, at innStep 2.
		assertEquals(0, Game.heroes[2].mp);
		waitFor("the night passes", new Condition() {
			public boolean holds() {
				return Game.innStep == 2;
			}
		}, 10000);
		assertEquals("MP restored", Game.heroes[2].maxMp, Game.heroes[2].mp);
		assertEquals(Game.heroes[2].maxHp, Game.heroes[2].hp);
		press(LEFT);
		assertEquals(0, Game.currentScreen);
	}

	@Test
	public void k_theTavernTakes1000ForTenMoreMaxHp() throws Exception {
		walk(DOWN, null, 3000); // down to NPC 6 at (100,172)
		int gold = Player.gold;
		// Only heroes 0 to 2 are checked.
		int[] maxHp = { Game.heroes[0].maxHp, Game.heroes[1].maxHp, Game.heroes[2].maxHp };
		press(FIRE);
		waitScreen(6, 2000);
		readDialogToTheEnd();
		assertEquals("NPC 6 opens the tavern", 18, Game.currentScreen);
		press(FIRE); // "a jar"
		assertEquals(gold - 1000, Player.gold);
		for (int i = 0; i < 3; i++) {
			assertEquals("member " + i, maxHp[i] + 10, Game.heroes[i].maxHp);
		}
		press(LEFT);
		assertEquals(0, Game.currentScreen);
	}

	@Test
	public void l_snowFallsInScene26OnItsOwnMapAndLightningFollowsPound() throws Exception {
		// Unchanged flake positions over 300 ms mean no snow is falling.
		int[] flakes = ((int[]) read(Weather.class, "particleY")).clone();
		Thread.sleep(300);
		assertTrue("no snow in scene 1", java.util.Arrays.equals(flakes, (int[]) read(Weather.class, "particleY")));
		walk(RIGHT, new Condition() {
			public boolean holds() {
				return Game.state == 7 || Camera.getSceneId() != 1;
			}
		}, 6000); // into the door at (300,160)
		waitScene(26);
		assertEquals("scene 26 lies on map 7", 7, Camera.mapId);
		flakes = ((int[]) read(Weather.class, "particleY")).clone();
		Thread.sleep(300);
		assertFalse("snow falls", java.util.Arrays.equals(flakes, (int[]) read(Weather.class, "particleY")));
		press(POUND);
		assertTrue(Weather.flashing);
		walk(LEFT, new Condition() {
			public boolean holds() {
				return Game.state == 7 || Camera.getSceneId() != 26;
			}
		}, 5000);
		waitScene(1);
		assertEquals(6, Camera.mapId);
	}

	@Test
	public void m_key0ReturnsToTheTownFromAField() throws Exception {
		walkTo(UP, 0, 140);
		throughTheWestDoor();
		int mp = Game.heroes[1].mp;
		press(KEY_0);
		waitScene(1);
		// Key 0 costs hero 1 60 MP and puts the hero at the town spot (284,240).
		assertEquals(284, hero().posX);
		assertEquals(240, hero().posY);
		assertEquals(mp - 60, Game.heroes[1].mp);
	}

	@Test
	public void n_touchingAnEnemyPlaysTheEffectAndStartsABattle() throws Exception {
		throughTheWestDoor();
		walk(DOWN, new Condition() {
			public boolean holds() {
				return Game.encounterEffect.active;
			}
		}, 5000); // into the enemy 51 at (100,200): its effect plays
		// levelNumber takes the touched enemy's number before the battle, state 5, begins.
		assertEquals(51, Game.levelNumber);
		waitForState(5, 15000);
	}

	// ------------------------------------------------------------------ world rules, the game paused

	/** Pauses the game (as hideNotify does) so that its loop leaves the state set below alone. */
	static void pause() throws Exception {
		// The p_ tests run in name order and the pause lasts across them. The second pause finds
		// state 6 already set, and only the tile test's 5 ends it.
		game().hideNotify();
		waitForState(6, 5000);
		Thread.sleep(200);
	}

	static javax.microedition.lcdui.Image red(int w, int h) {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, w, h);
		return image;
	}

	static boolean isRed(javax.microedition.lcdui.Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so only the colour is compared.
		return (pixel[0] & 0xFFFFFF) == 0xFF0000;
	}

	static void setCamera(String name, int value) throws Exception {
		Field f = Camera.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	@Test
	public void p_movingPlatformKeepsItsStatusAndCarriesTheHeroOnlyWhileHeStaysOnIt() throws Exception {
		pause();
		Collision[] traps = Game.mapObjects;
		// Restoring copies these row references back, so the table holds its original row arrays
		// again.
		short[][] rows = Collision.savedStates.clone();
		int count = Collision.savedCount;
		Player hero = hero();
		int x = hero.posX, y = hero.posY, viewX = Camera.viewX, viewY = Camera.viewY;
		byte status = hero.status;
		try {
			short[] record = { 0, 1, 0, 200, 200, 0, -1 }; // a group-1 moving platform, 16x16
			Collision platform = new Collision(record);
			platform.status = 1;
			Game.mapObjects = new Collision[] { platform };
			Collision.saveState();
			// A platform built from the same record after saveState starts with the saved status.
			assertEquals("the platform started before leaving the map is started on return", 1, new Collision(record).status);

			// standing at the platform's lower edge: its next step down would leave him behind
			platform.status = 0;
			platform.direction = 1;
			platform.speed = 4;
			hero.posX = 200;
			hero.posY = 198;
			hero.status = 1;
			hero.update();
			assertEquals("the walk check takes the platform's vertical step", 198, hero.posY);
		} finally {
			Game.mapObjects = traps;
			System.arraycopy(rows, 0, Collision.savedStates, 0, rows.length);
			Collision.savedCount = count;
			hero.posX = x;
			hero.posY = y;
			hero.status = status;
			Camera.viewX = viewX;
			Camera.viewY = viewY;
		}
	}

	@Test
	public void p_routeCheckAtTheLastFinishedMissionDoesNotReadPastTheTable() throws Exception {
		pause();
		int current = GameData.getCurrentStage();
		int last = GameData.stageStates.length - 1;
		byte state = GameData.stageStates[last];
		Player hero = hero();
		int x = hero.posX, y = hero.posY;
		try {
			GameData.setCurrentStage(last);
			GameData.stageStates[last] = 2;
			hero.posX = -100; // touching no route area
			hero.posY = -100;
			// The test asserts nothing. It passes when this call returns without throwing while
			// the current stage is the table's last.
			hero.checkRouteAreas();
		} finally {
			GameData.setCurrentStage(current);
			GameData.stageStates[last] = state;
			hero.posX = x;
			hero.posY = y;
		}
	}

	@Test
	public void p_spriteMirroredOnBothAxesKeepsItsPartsInPlace() throws Exception {
		final javax.microedition.lcdui.Image part = red(4, 6);
		SpriteObject sprite = new SpriteObject() {
			int getRenderMode() {
				return 3;
			}

			short getFrameIndex(int status) {
				return 0;
			}

			short[] getFrameData(int frameIndex) {
				return new short[] { 1, 1, 10, 10 }; // one part, offset 10,10
			}

			short[] getPartData(int frameIndex, int partIndex) {
				return new short[] { 0, 0, 4, 6 };
			}

			javax.microedition.lcdui.Image getImage(int imageCode) {
				return part;
			}

			int getAnimIndex(int status) {
				return 0;
			}
		};
		// The sprite sits at the middle of a 240x320 screen, 120 and 160 in from the view's
		// corner.
		sprite.posX = Camera.viewX + 120;
		sprite.posY = Camera.viewY + 160;
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		sprite.paint(screen.getGraphics());
		// mirrored: the part's far corner sits at the offset's mirror, 120 - 10 and 160 - 10
		assertTrue("the part at x 106-109, y 144-149", isRed(screen, 106, 144) && isRed(screen, 109, 149));
		assertFalse(isRed(screen, 126, 144));
	}

	@Test
	public void p_tileLayerDrawsAnimatedUpperTilesInTheLastVisibleRowAndColumn() throws Exception {
		pause();
		byte[][] map = Camera.tileMap, variants = Camera.tileVariants, anim = Camera.animFrames;
		short[] frames = Camera.tileFrames;
		javax.microedition.lcdui.Image sheet = Camera.mapImage;
		int lastX = Camera.lastViewX, lastY = Camera.lastViewY, shuffle = Camera.tileAnimTick;
		String[] bounds = { "startRow", "endRow", "startCol", "endCol" };
		int[] kept = new int[4];
		for (int i = 0; i < 4; i++) {
			kept[i] = ((Integer) read(Camera.class, bounds[i])).intValue();
		}
		try {
			// a 2x2 view whose last cell holds variant -127: an animated upper tile (100)
			Camera.tileMap = new byte[][] { { 0, 0 }, { 0, -127 } };
			Camera.tileVariants = new byte[][] { { 0, 100 } };
			Camera.animFrames = new byte[][] { { 1 } };
			Camera.tileFrames = new short[] { 0, 0 };
			Camera.mapImage = red(16, 16);
			Camera.lastViewX = 0;
			Camera.lastViewY = 0;
			// Rows 0 to 1 and columns 0 to 1. Cell (1,1) covers pixels 16 to 31, so pixel (20,20)
			// lies inside it.
			int[] view = { 0, 1, 0, 1 };
			for (int i = 0; i < 4; i++) {
				setCamera(bounds[i], view[i]);
			}
			javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(32, 32);
			Camera.drawVariantFrames(screen.getGraphics());
			assertTrue("the tile in row 1, column 1 is drawn", isRed(screen, 20, 20));
		} finally {
			Camera.tileMap = map;
			Camera.tileVariants = variants;
			Camera.animFrames = anim;
			Camera.tileFrames = frames;
			Camera.mapImage = sheet;
			Camera.lastViewX = lastX;
			Camera.lastViewY = lastY;
			Camera.tileAnimTick = shuffle;
			for (int i = 0; i < 4; i++) {
				setCamera(bounds[i], kept[i]);
			}
			press(FIRE); // the centre key ends the pause
		}
	}

	// ------------------------------------------------------------------ game 3: faults mended

	/** The active NPC of the number in units[0]. */
	static Npc npc(int number) {
		for (int i = 0; i < Game.units[0].length; i++) {
			if (Game.units[0][i].active && Game.units[0][i].npcType == number) {
				return Game.units[0][i];
			}
		}
		throw new AssertionError("no NPC " + number);
	}

	/** A dialog's last line, with no newline after it, loses its two-character prefix too. */
	@Test
	public void qa_dialogsLastLineWithoutANewlineLosesItsSpeakerPrefix() throws Exception {
		Game.setScreenState(3); // the main menu clears the last game's script flags
		newGame();
		Field text = Game.class.getDeclaredField("pendingText");
		text.setAccessible(true);
		// Each line loses its first two characters: "0aFirst" gives "First" and "0bLast" gives
		// "Last", the last line having no newline after it.
		text.set(null, "0aFirst\n0bLast");
		java.lang.reflect.Method next = Game.class.getDeclaredMethod("nextLine");
		next.setAccessible(true);
		assertEquals("First", next.invoke(null));
		assertEquals("Last", next.invoke(null));
	}

	/** With every task finished, an NPC's dialog takes its line for the last task. */
	@Test
	public void qb_npcDialogWithEveryTaskFinishedTakesTheLastTasksLine() throws Exception {
		final Npc shop = npc(4);
		walk(RIGHT, null, 3000); // up to NPC 4, which the map then focuses
		waitFor("NPC 4 in focus", new Condition() {
			public boolean holds() {
				return Game.talkTarget == shop;
			}
		}, 2000);
		byte[] states = GameData.stageStates.clone();
		int current = GameData.getCurrentStage();
		try {
			// Every task finished while the current stage is 0. The line taken must still be the
			// last task's column, stages.length - 1.
			java.util.Arrays.fill(GameData.stageStates, (byte) 2);
			GameData.setCurrentStage(0);
			Game.talkTo(shop);
			assertEquals(ResourceLoader.dialogIndex[3][GameData.stages.length - 1], shop.dialogId);
		} finally {
			System.arraycopy(states, 0, GameData.stageStates, 0, states.length);
			GameData.setCurrentStage(current);
			shop.setSavedFrameOffset(-1);
		}
	}

	/** The countdown keeps its pace while a unit that opens a task blinks on the map. */
	@Test
	public void qc_theCountdownDropsEvery17FramesWhileATaskUnitIsDrawn() throws Exception {
		Npc shop = npc(4);
		int current = GameData.getCurrentStage();
		byte state = GameData.stageStates[current];
		try {
			// the task is finished and this unit's number opens the next, so each frame draws its blink
			GameData.stageStates[current] = 2;
			// Stage current + 1 must exist; its column 3 is the number that the shop NPC now
			// takes.
			shop.npcType = GameData.stages[current + 1][3];
			final int start = ((Integer) read(Game.class, "frameTicks")).intValue();
			Game.countdownSeconds = 480;
			Game.countdownRunning = true;
			waitFor("85 frames", new Condition() {
				public boolean holds() {
					try {
						return ((Integer) read(Game.class, "frameTicks")).intValue() >= start + 85;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}, 15000);
			int drops = 480 - Game.countdownSeconds;
			// At a second per 17 frames, 85 frames give 5 drops; 4 to 6 allows for where the count
			// starts within a second.
			assertTrue("a second each 17 frames, not " + drops + " in 85", drops >= 4 && drops <= 6);
		} finally {
			Game.countdownRunning = false;
			Game.countdownSeconds = 480;
			shop.npcType = 4;
			GameData.stageStates[current] = state;
		}
	}

	/** Key 0 in the transformed form ends it and puts the hero at the town's spot. */
	@Test
	public void qd_key0WhileTransformedPutsTheHeroAtTheTownSpot() throws Exception {
		// Full MP covers both the transform's 50 from hero 0 and key 0's 60 from hero 1.
		Game.heroes[0].mp = Game.heroes[0].maxMp;
		Game.heroes[1].mp = Game.heroes[1].maxMp;
		press(STAR);
		assertTrue(Game.transformForm.active);
		waitFor("the transform effect ends", new Condition() {
			public boolean holds() {
				return !Game.bonusEffect.active;
			}
		}, 5000);
		press(KEY_0);
		waitScene(1);
		assertFalse(Game.transformForm.active);
		assertEquals(284, hero().posX);
		assertEquals(240, hero().posY);
	}
}
