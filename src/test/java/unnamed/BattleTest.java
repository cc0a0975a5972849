package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Battle jobs (state 5). The prologue fight is reached by keys from the start; the encounters
 * after it are fought on the map, against the enemy NPC of scene 2.
 */
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static final int ATTACK = 0, MAGIC = 1, RAGE = 2, ITEM = 3, DEFEND = 4, FLEE = 5;

	static void log(String s) {
		try {
			java.io.FileWriter f = new java.io.FileWriter("/tmp/battle/log.txt", true);
			f.write(s + "\n");
			f.close();
		} catch (Exception e) {
		}
	}

	static {
		try {
			ClassLoader sys = ClassLoader.getSystemClassLoader();
			final Class ap = sys.loadClass("org.microemu.log.LoggerAppender");
			Object proxy = java.lang.reflect.Proxy.newProxyInstance(sys, new Class[] { ap }, new java.lang.reflect.InvocationHandler() {
				public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
					if (m.getName().equals("append")) {
						Object e = a[0];
						log("LOG " + e.getClass().getMethod("getMessage").invoke(e) + " " + e.getClass().getMethod("getThrowable").invoke(e));
					}
					return null;
				}
			});
			sys.loadClass("org.microemu.log.Logger").getMethod("addAppender", ap).invoke(null, proxy);
		} catch (Exception e) {
		}
	}

	static void shot(String name) {
		try {
			javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
			game().paint(img.getGraphics());
			int[] px = new int[240 * 320];
			img.getRGB(px, 0, 240, 0, 0, 240, 320);
			java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
			b.setRGB(0, 0, 240, 320, px, 0, 240);
			javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/battle/" + name + ".png"));
		} catch (Throwable e) {
			log("shot " + e);
		}
	}

	static void dump(String w) {
		StringBuffer b = new StringBuffer(w + " state=" + Game.state + " scr=" + Game.currentScreen + " mode=" + Game.mode + " phase=" + Game.phase + " gm=" + Game.gameMode + " lv=" + Game.levelNumber
				+ " skill=" + Character.skillId + " run=" + Game.battleRunning + " cur=" + ResourceLoader.menuCursor + " sel=" + Block.selectedIndex + " ec=" + Game.enemyCount);
		for (int i = 0; i < 3; i++) {
			Character c = Game.enemies[i];
			b.append(" H" + i + "[a=" + c.active + " st=" + c.status + " en=" + c.energy + " hp=" + c.hp + " mp=" + c.currentHealth + " ap=" + c.attackCooldown + " lv=" + c.moveSpeed + " x=" + c.exp + " g=" + c.level + "]");
		}
		for (int i = 0; i < 3; i++) {
			Block c = Game.effects[i];
			b.append(" E" + i + "[a=" + c.active + " st=" + c.status + " en=" + c.energy + " hp=" + c.hp + "]");
		}
		log(b.toString());
	}

	/** Waits until a hero's time bar is full and the command bar (mode 0) is open; returns that hero. */
	static Character ready() throws InterruptedException {
		waitFor("a hero ready, the command bar open", new Condition() {
			public boolean holds() {
				return Game.state == 5 && Game.mode == 0;
			}
		}, 30000);
		return Game.enemies[Character.skillId];
	}

	/** Moves the command bar cursor (six commands, wrapping) to the command and selects it. */
	static void command(int c) throws InterruptedException {
		while (ResourceLoader.menuCursor != c) {
			press(RIGHT);
		}
		press(FIRE);
	}

	static void waitMode(final int m) throws InterruptedException {
		waitFor("battle mode " + m + " (now " + Game.mode + ")", new Condition() {
			public boolean holds() {
				return Game.mode == m;
			}
		}, 10000);
	}

	/**
	 * Scene 2 as the door of scene 1 enters it (Collision.respawn), with the party of four that a
	 * saved game restores (ResourceLoader.loadGame calls initRoute with the saved member count; no
	 * code path of a new game grows the party). Then the hero walks down into the enemy NPC.
	 */
	static void encounter() throws InterruptedException {
		if (Game.enemyCount != 4) {
			Game.initRoute(4);
		}
		Camera.setSelectedId(2);
		Game.actors[0].posX = 100;
		Game.actors[0].posY = 120;
		Player.syncUnits();
		Game.setScreenState(4);
		Game.changeMode(0);
		waitForState(4, 10000);
		Thread.sleep(300);
		Game g = game();
		g.keyPressed(DOWN);
		try {
			waitFor("the enemy NPC starting a fight", new Condition() {
				public boolean holds() {
					return Game.state == 5;
				}
			}, 15000);
		} finally {
			g.keyReleased(DOWN);
		}
	}

	@Test
	public void a_timeBarFillsAndReadyHeroOpensCommandBar() throws Exception {
		waitForState(8, 60000);
		for (int i = 0; i < 40 && Game.state != 3; i++) {
			press(FIRE);
		}
		waitForState(3, 5000);
		press(FIRE); // Start
		waitFor("the save slots", new Condition() {
			public boolean holds() {
				return Game.subState == 2;
			}
		}, 5000);
		Thread.sleep(1500); // the wipe uncovers the slots; keys wait for its end
		press(FIRE); // empty slot 0
		waitForState(2, 5000);
		press(DOWN);
		press(DOWN); // third difficulty: halves the heroes' damage
		press(FIRE);
		waitForState(11, 5000);
		waitFor("the prologue fight on its time bar", new Condition() {
			public boolean holds() {
				return Game.state == 5 && Game.mode == 1;
			}
		}, 15000);
		dump("fight");
		int before = Game.enemies[0].energy;
		Thread.sleep(200);
		assertTrue("the time bar fills", Game.mode != 1 || Game.enemies[0].energy > before);
		Character hero = ready();
		dump("ready");
		assertEquals("the fastest hero (speed 10) is ready first", 0, Character.skillId);
		assertEquals(196, hero.energy);
		assertTrue(Game.battleRunning);
	}

	@Test
	public void b_magicListSpendsMp() throws Exception {
		Character hero = ready();
		int mp = hero.currentHealth;
		command(MAGIC);
		waitMode(3);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(3, Game.cursorX3);
		press(FIRE); // spell 3 of hero 0 goes onto an ally
		waitMode(9);
		press(FIRE);
		final Character caster = hero;
		final int left = mp - Game.itemIds[3];
		waitFor("the spell's cost taken", new Condition() {
			public boolean holds() {
				return caster.currentHealth == left;
			}
		}, 10000);
		dump("after magic");
	}

	@Test
	public void c_itemFromBagOntoAlly() throws Exception {
		Character user = ready();
		dump("item ready");
		final Character ally = Game.enemies[0];
		int mp = ally.currentHealth;
		int count = Player.shortEffects[1][4];
		command(ITEM);
		waitMode(5);
		press(DOWN); // second bag row: the MP item
		press(FIRE);
		waitMode(12);
		for (int i = 0; i < 3 && ResourceLoader.cursorPos != 0; i++) {
			press(UP);
		}
		assertEquals(0, ResourceLoader.cursorPos);
		press(FIRE);
		dump("after item");
		assertEquals(Math.min(ally.maxMp, mp + ResourceLoader.shopItems[Player.shortEffects[1][0]][5]), ally.currentHealth);
		assertEquals(count - 1, Player.shortEffects[1][4]);
		assertEquals("using an item ends the turn", 0, user.energy);
	}

	@Test
	public void d_defendAndFailedFleeEndTheTurn() throws Exception {
		final Character defender = ready();
		command(DEFEND);
		waitFor("the guard set", new Condition() {
			public boolean holds() {
				return defender.level == 30;
			}
		}, 10000);
		assertTrue("defending ends the turn", defender.energy < 196);
		final Character runner = ready();
		command(FLEE);
		waitMode(8);
		assertEquals("level 27 cannot be fled", 1, Game.battleResult);
		waitMode(1);
		assertEquals(0, runner.energy);
		assertEquals(5, Game.state);
		dump("after flee");
	}

	@Test
	public void e_rageWithFullApEndsThePrologue() throws Exception {
		final Character hero = ready();
		assertEquals(hero.maxHealth, hero.attackCooldown);
		int hp = Game.effects[0].hp;
		command(RAGE);
		waitFor("the rage spent", new Condition() {
			public boolean holds() {
				return hero.attackCooldown == 0;
			}
		}, 10000);
		waitForState(11, 20000);
		dump("prologue over");
		assertTrue(Game.effects[0].hp < hp);
	}

	@Test
	public void f_attackHitsTheChosenTarget() throws Exception {
		waitForState(9, 20000);
		press(RIGHT_SOFT);
		waitForState(4, 20000);
		Thread.sleep(500);
		encounter();
		dump("encounter");
		Character hero = ready();
		shot("e_cmd");
		assertEquals(0, Character.skillId);
		command(ATTACK);
		waitMode(4);
		shot("e_target");
		if (Game.gameMode > 1) {
			press(DOWN);
		}
		final Block target = Game.effects[ResourceLoader.currentKey];
		final int hp = target.hp;
		press(FIRE);
		waitFor("the hit", new Condition() {
			public boolean holds() {
				return target.hp < hp;
			}
		}, 10000);
		dump("hit");
		int damage = hp - target.hp;
		int base = (100 - target.defense) * hero.attack / 100 + 1;
		int crit = hero.attack * 3 / 2 + 5;
		// third difficulty: the spread damage halved
		boolean plain = damage >= (base - base / 10) >> 1 && damage <= (base + base / 10) >> 1;
		boolean critical = damage >= (crit - crit / 10) >> 1 && damage <= (crit + crit / 10) >> 1;
		assertTrue("damage " + damage + " from base " + base + " / " + crit, plain || critical);
	}

	@Test
	public void g_victoryGivesGoldAndExperience() throws Exception {
		int money = Player.cameraOffset;
		int[] level = new int[3], exp = new int[3], maxHp = new int[3];
		for (int i = 0; i < 3; i++) {
			level[i] = Game.enemies[i].moveSpeed;
			exp[i] = Game.enemies[i].exp;
			maxHp[i] = Game.enemies[i].maxHp;
		}
		for (int k = 0; k < 15; k++) {
			Thread.sleep(200);
			dump("g" + k);
			StringBuffer b = new StringBuffer("  bp:");
			for (int i = 0; i < Game.buttonPanels.length; i++) b.append(" " + Game.buttonPanels[i].active + "/" + Game.buttonPanels[i].timeLeft);
			b.append(" e2:");
			for (int i = 0; i < Game.effects2.length; i++) b.append(" " + Game.effects2[i].active);
			b.append(" a2:");
			for (int i = 0; i < Game.actors2.length; i++) b.append(" " + Game.actors2[i].active);
			b.append(" busy=" + Game.isBusy() + " keys=" + ResourceLoader.recentKeys[0] + ResourceLoader.recentKeys[1] + ResourceLoader.recentKeys[2] + ResourceLoader.recentKeys[3] + " E2fi=" + Game.effects[2].frameIndex + " E2st=" + Game.effects[2].status);
			log(b.toString());
		}
		while (Game.mode != 6) {
			waitFor("a hero ready or the fight won", new Condition() {
				public boolean holds() {
					return Game.mode == 0 || Game.mode == 6;
				}
			}, 20000);
			if (Game.mode == 0) {
				command(ATTACK);
				waitMode(4);
				press(FIRE);
			}
		}
		dump("won");
		Thread.sleep(1200);
		shot("won1");
		assertEquals(10 * Game.gameMode, ResourceLoader.fightStage);
		assertEquals(money + ResourceLoader.fightStage, Player.cameraOffset);
		int share = ResourceLoader.fightTotal / 3;
		for (int i = 0; i < 3; i++) {
			Character c = Game.enemies[i];
			int spent = 0;
			for (int m = level[i]; m < c.moveSpeed; m++) {
				spent += (m + 2) * (m + 2);
			}
			assertEquals("hero " + i + " experience", exp[i] + share, c.exp + spent);
		}
		Character first = Game.enemies[0];
		assertTrue("hero 0 levels up", first.moveSpeed > level[0]);
		assertEquals(maxHp[0] + 25 * (first.moveSpeed - level[0]), first.maxHp);
		assertEquals(first.maxHp, first.hp);
		Thread.sleep(500);
		press(FIRE);
		shot("won2");
		press(FIRE);
		waitForState(4, 15000);
		dump("map");
		assertEquals(1, Game.currentScreen);
	}

	@Test
	public void g2_flee() throws Exception {
		encounter();
		for (int tries = 0; tries < 12 && Game.state == 5; tries++) {
			waitFor("ready/out", new Condition() {
				public boolean holds() {
					return Game.state != 5 || Game.mode == 0 || Game.mode == 7;
				}
			}, 20000);
			if (Game.state != 5 || Game.mode == 7) break;
			command(FLEE);
			dump("flee " + tries + " result=" + Game.battleResult);
			if (Game.battleResult == 0) {
				Thread.sleep(1100);
				shot("flee_ok");
			}
			Thread.sleep(1500);
		}
		waitForState(4, 10000);
		dump("after flee");
		Thread.sleep(1000);
		mapDump("map after flee");
	}

	static void mapDump(String w) {
		StringBuffer b = new StringBuffer(w + " state=" + Game.state + " screen=" + Game.currentScreen + " phase=" + Game.phase + " sel=" + Camera.getSelectedId() + " ec=" + Game.enemyCount
				+ " p=" + Game.actors[0].posX + "," + Game.actors[0].posY);
		for (int i = 0; i < Game.units[1].length; i++) {
			Npc n = Game.units[1][i];
			if (n != null && n.active) b.append(" U" + i + "[" + n.pivotX + " " + n.posX + "," + n.posY + " st=" + n.status + "]");
		}
		log(b.toString());
	}

	@Test
	public void h_notEnoughMpAndNoFullApShowTheirMessages() throws Exception {
		encounter();
		Character hero = ready();
		assertEquals(0, Character.skillId);
		command(MAGIC);
		waitMode(3);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitMode(9);
		press(FIRE);
		while (true) {
			Character c = ready();
			dump("ready");
			if (c == hero) {
				break;
			}
			if (c.attackCooldown != c.maxHealth) {
				command(RAGE);
				shot("rage10");
				assertEquals(10, Game.mode);
				press(FIRE);
				assertEquals(0, Game.mode);
			}
			command(DEFEND);
			Thread.sleep(300);
		}
		assertTrue(hero.currentHealth < Game.itemIds[4]);
		command(MAGIC);
		waitMode(3);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		shot("mp11");
		assertEquals(11, Game.mode);
		press(FIRE);
		assertEquals(3, Game.mode);
		press(RIGHT_SOFT);
		assertEquals(0, Game.mode);
	}

	@Test
	public void i_defeatShowsGameOverThenTheMainMenu() throws Exception {
		while (Game.mode != 7) {
			waitFor("a hero ready or the party fallen", new Condition() {
				public boolean holds() {
					return Game.mode == 0 || Game.mode == 7;
				}
			}, 30000);
			if (Game.mode == 0) {
				command(DEFEND);
				Thread.sleep(300);
			}
		}
		dump("lost");
		waitFor("the game-over screen", new Condition() {
			public boolean holds() {
				return Game.state == 4 && Game.currentScreen == 5 && Game.phase == 0;
			}
		}, 15000);
		assertTrue(ResourceLoader.failImage != null);
		shot("over");
		press(FIRE);
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return Game.state == 3 && Game.subState == 0;
			}
		}, 10000);
	}
}
