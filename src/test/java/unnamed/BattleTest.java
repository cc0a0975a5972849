/*
 * Runs in name order against one game shared by all methods, so each test starts where the one
 * before it left off. a_ drives keys from the title into the prologue fight, b_ to e_ take turns
 * in that fight until a rage attack ends it, and f_ returns to the map, plays the opening scripts
 * and starts an encounter. g_ wins that encounter, h_ and i_ start another and lose it by
 * defending, and p_ checks one enemy's award on its own. Every wait polls Game's statics through
 * waitFor, and every key goes through press.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Battle jobs (state 5). The prologue fight (level 27, one mild enemy, heroes with full AP) is
 * reached by keys from the start on the third difficulty; the encounters after it are fought on
 * the map against scene 2's enemy NPC, whose area enemy (make_res type 0) falls to one hit but
 * fells a hero with each of its own.
 */
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	/**
	 * The positions of the six commands on the command bar, in the order that
	 * ResourceLoader.menuCursor counts them; command() steps the cursor to one of these.
	 */
	static final int ATTACK = 0, MAGIC = 1, RAGE = 2, ITEM = 3, DEFEND = 4, FLEE = 5;

	/** Waits until a hero's time bar is full and the command bar (mode 0) is open; returns that hero. */
	static Character ready() throws InterruptedException {
		// Mode 0 alone is not enough, so state 5 is also required: it ties the wait to a fight.
		// The long timeout covers time bars that fill over many ticks.
		waitFor("a hero ready, the command bar open", new Condition() {
			public boolean holds() {
				return Game.state == 5 && Game.mode == 0;
			}
		}, 30000);
		return Game.heroes[Character.activeHero];
	}

	/** Moves the command bar cursor (six commands, wrapping) to the command and selects it. */
	static void command(int c) throws InterruptedException {
		// Stops only when the cursor equals c, so c must be one of the six commands that the
		// wrapping cursor reaches.
		while (ResourceLoader.menuCursor != c) {
			press(RIGHT);
		}
		press(FIRE);
	}

	static void waitMode(final int m) throws InterruptedException {
		// The message records the mode at the moment the wait begins, not at the moment it times
		// out.
		waitFor("battle mode " + m + " (now " + Game.mode + ")", new Condition() {
			public boolean holds() {
				return Game.mode == m;
			}
		}, 10000);
	}

	/**
	 * Scene 2 entered as the door of scene 1 does it (Collision.respawn), with the party of four
	 * that scene 1's first script gives. Then the hero walks down into the enemy NPC.
	 */
	static void encounter() throws InterruptedException {
		Camera.setSceneId(2);
		Game.actors[0].posX = 100;
		Game.actors[0].posY = 120;
		// The followers are reset after the leader is moved, so they start from his new spot.
		Player.resetFollowers();
		Game.setScreenState(4);
		Game.changeMode(0);
		waitForState(4, 10000);
		// Gives the game loop time to settle on the map before the key goes in.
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
			// Releases DOWN even when the wait fails, so no later test starts with a held key.
			g.keyReleased(DOWN);
		}
	}

	static int bagCount() {
		int n = 0;
		for (int i = 0; i < Player.items.length; i++) {
			// A row is empty when its column 0 is -1; used item rows count their column 4 and used
			// gear rows their column 15.
			n += Player.items[i][0] != -1 ? Player.items[i][4] : 0;
		}
		for (int i = 0; i < Player.gear.length; i++) {
			n += Player.gear[i][0] != -1 ? Player.gear[i][15] : 0;
		}
		return n;
	}

	@Test
	public void a_timeBarFillsAndReadyHeroOpensCommandBar() throws Exception {
		waitForState(8, 60000);
		// Presses FIRE at most 40 times until the main menu (state 3) appears.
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
		Thread.sleep(1500); // keys wait for the wipe to uncover the slots
		press(FIRE); // empty slot 0
		waitForState(2, 5000);
		press(DOWN);
		press(DOWN); // third difficulty: the heroes' damage halved
		press(FIRE);
		waitForState(11, 5000);
		waitFor("the prologue fight on its time bar", new Condition() {
			public boolean holds() {
				return Game.state == 5 && Game.mode == 1;
			}
		}, 15000);
		// Before any hero is ready, hero 0's bar is below 196, the value that a ready hero holds
		// in the assertion below.
		assertTrue(Game.heroes[0].energy < 196);
		Character hero = ready();
		assertEquals("the fastest hero (speed 10) is ready first", 0, Character.activeHero);
		assertEquals(196, hero.energy);
		assertTrue(Game.battleRunning);
	}

	@Test
	public void b_magicFromItsListSpendsMp() throws Exception {
		final Character caster = ready();
		// Computed before the command so that the wait compares against the MP the caster had when
		// the cast began.
		final int left = caster.mp - Game.spellCosts[3];
		command(MAGIC);
		waitMode(3);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		// Three DOWN presses from the top of the list reach spell 3.
		assertEquals(3, Game.battleListIndex);
		press(FIRE); // hero 0's spell 3 goes onto an ally
		waitMode(9);
		press(FIRE);
		waitFor("the spell's cost taken", new Condition() {
			public boolean holds() {
				return caster.mp == left;
			}
		}, 10000);
	}

	@Test
	public void c_itemFromBagOntoAlly() throws Exception {
		Character user = ready();
		Character ally = Game.heroes[0];
		int mp = ally.mp;
		int count = Player.items[1][4];
		command(ITEM);
		waitMode(5);
		press(DOWN); // second bag row: the MP item
		press(FIRE);
		waitMode(12);
		// At most three UP presses bring the target cursor to ally 0.
		for (int i = 0; i < 3 && ResourceLoader.cursorPos != 0; i++) {
			press(UP);
		}
		assertEquals(0, ResourceLoader.cursorPos);
		press(FIRE);
		// The gain is capped at maxMp: with 10 MP, an item worth 30 and a maxMp of 35, the ally
		// ends at 35.
		assertEquals(Math.min(ally.maxMp, mp + ResourceLoader.shopItems[Player.items[1][0]][5]), ally.mp);
		assertEquals(count - 1, Player.items[1][4]);
		assertTrue("using an item ends the turn", user.energy < 196);
	}

	@Test
	public void cb_rageDrinkFromBagAddsItsRageColumn() throws Exception {
		ready();
		Character ally = Game.heroes[0];
		int rage = ally.rage;
		int[] drink = ResourceLoader.shopItems[9];
		assertEquals("item 9 restores rage", 3, drink[1]);
		Player.addItem(9, 3, drink[2], drink[drink.length - 1], -1);
		int place = 0; // its place in the bag list, which shows the used rows that are not kind 9
		// Ends only if addItem placed item 9 in the bag. Example: row 0 used with kind 2, row 1
		// empty, row 2 used with kind 9, item 9 in row 3; this gives place 1.
		for (int row = 0; Player.items[row][0] != 9; row++) {
			place += Player.items[row][0] != -1 && Player.items[row][1] != 9 ? 1 : 0;
		}
		// With rage at 0, the result equals the drink's column 6, up to maxRage.
		ally.rage = 0;
		command(ITEM);
		waitMode(5);
		for (int i = 0; i < 20 && Game.battleListIndex != place; i++) {
			press(DOWN);
		}
		assertEquals(place, Game.battleListIndex);
		press(FIRE);
		waitMode(12);
		for (int i = 0; i < 3 && ResourceLoader.cursorPos != 0; i++) {
			press(UP);
		}
		press(FIRE);
		assertEquals("rage as the bag's preview shows it", Math.min(ally.maxRage, drink[6]), ally.rage);
		ally.rage = rage; // the prologue's heroes keep their full AP
	}

	@Test
	public void d_defendAndFailedFleeEndTheTurn() throws Exception {
		final Character defender = ready();
		command(DEFEND);
		waitFor("the guard set", new Condition() {
			public boolean holds() {
				return defender.guard == 30;
			}
		}, 10000);
		assertTrue("defending ends the turn", defender.energy < 196);
		Character runner = ready();
		command(FLEE);
		waitMode(8);
		// The flight fails and the turn ends, while the fight stays in state 5.
		assertEquals("level 27 cannot be fled", 1, Game.battleResult);
		waitMode(1);
		assertTrue("a failed flight ends the turn", runner.energy < 196);
		assertEquals(5, Game.state);
	}

	@Test
	public void e_rageWithFullApEndsThePrologue() throws Exception {
		final Character hero = ready();
		// Rage needs a full bar, which c_ and cb_ keep by restoring it.
		assertEquals(hero.maxRage, hero.rage);
		int hp = Game.foes[0].hp;
		command(RAGE);
		waitFor("the rage spent", new Condition() {
			public boolean holds() {
				return hero.rage == 0;
			}
		}, 10000);
		// State 11 follows the end of the fight; foes[0] still holds the enemy's HP from that
		// fight.
		waitForState(11, 20000);
		assertTrue(Game.foes[0].hp < hp);
	}

	@Test
	public void f_attackHitsTheChosenTarget() throws Exception {
		waitForState(9, 20000);
		press(RIGHT_SOFT);
		waitForState(4, 20000);
		playOpening();
		encounter();
		Character hero = ready();
		assertEquals(0, Character.activeHero);
		command(ATTACK);
		waitMode(4);
		// With more than one enemy, DOWN moves the target from the first to the last.
		if (Game.foeCount > 1) {
			press(DOWN); // the last enemy
		}
		// Read after the selection, so the object is the one that the hit must change.
		final Block target = Game.foes[ResourceLoader.targetSlot];
		final int hp = target.hp;
		press(FIRE);
		waitFor("the hit", new Condition() {
			public boolean holds() {
				return target.hp < hp;
			}
		}, 10000);
		for (int i = 0; i < Game.foeCount; i++) {
			if (Game.foes[i] != target) {
				assertEquals(hp, Game.foes[i].hp);
			}
		}
		final int damage = hp - target.hp;
		// The number sprites sit in Game.buttonPanels, and their private field amount is read by
		// reflection.
		final java.lang.reflect.Field number = EffectSprite.class.getDeclaredField("amount");
		number.setAccessible(true);
		waitFor("the hit's number sprite showing the damage " + damage, new Condition() {
			public boolean holds() {
				for (int i = 0; i < Game.buttonPanels.length; i++) {
					try {
						if (number.getInt(Game.buttonPanels[i]) == damage) {
							return true;
						}
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
				return false;
			}
		}, 2000);
		// Example with attack 40 and defense 20: base is 80*40/100+1 = 33, accepted from 15 to 18;
		// crit is 65, accepted from 29 to 35.
		int base = (100 - target.defense) * hero.attack / 100 + 1;
		int crit = hero.attack * 3 / 2 + 5;
		// the spread of either blow, halved by the third difficulty
		boolean plain = damage >= (base - base / 10) >> 1 && damage <= (base + base / 10) >> 1;
		boolean critical = damage >= (crit - crit / 10) >> 1 && damage <= (crit + crit / 10) >> 1;
		assertTrue("damage " + damage + " from " + base + " or " + crit, plain || critical);
	}

	@Test
	public void g_victoryGivesGoldAndExperience() throws Exception {
		int money = Player.gold;
		int bag = bagCount();
		int[] level = new int[3], exp = new int[3], maxHp = new int[3];
		for (int i = 0; i < 3; i++) {
			level[i] = Game.heroes[i].level;
			exp[i] = Game.heroes[i].exp;
			maxHp[i] = Game.heroes[i].maxHp;
		}
		// Each ready hero attacks the first target until mode 6, the victory.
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
		waitFor("the result lines", new Condition() {
			public boolean holds() {
				return Game.victoryTicks > 6;
			}
		}, 5000);
		assertEquals(10 * Game.foeCount, ResourceLoader.fightGold);
		assertEquals(money + ResourceLoader.fightGold, Player.gold);
		assertEquals("the drop shown is the one in the bag", bag + (ResourceLoader.rewardItem == -1 ? 0 : 1), bagCount());
		int share = ResourceLoader.fightExperience / 3;
		for (int i = 0; i < 3; i++) {
			Character c = Game.heroes[i];
			int spent = 0;
			// Levelling up from level m uses (m+2)² experience: going from level 3 to level 4 uses
			// 25. Adding that back gives the old experience plus the share.
			for (int m = level[i]; m < c.level; m++) {
				spent += (m + 2) * (m + 2);
			}
			assertEquals("hero " + i + " experience", exp[i] + share, c.exp + spent);
		}
		Character first = Game.heroes[0];
		assertTrue("hero 0 levels up", first.level > level[0]);
		// Each level gained adds 25 max HP and refills HP.
		assertEquals(maxHp[0] + 25 * (first.level - level[0]), first.maxHp);
		assertEquals(first.maxHp, first.hp);
		// Gives the result screen time to take keys before FIRE is pressed.
		Thread.sleep(1200);
		press(FIRE); // the level-up lines
		press(FIRE); // back to the map
		waitForState(4, 15000);
		assertEquals(1, Game.currentScreen);
	}

	@Test
	public void h_noFullApAndNotEnoughMpShowTheirMessages() throws Exception {
		// A new encounter; hero 0 casts spell 3 first so that its MP falls below the cost of spell
		// 4.
		encounter();
		Character caster = ready();
		assertEquals(0, Character.activeHero);
		command(MAGIC);
		waitMode(3);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitMode(9);
		press(FIRE);
		// Every other hero who becomes ready before the caster tries rage without a full bar; this
		// opens message mode 10, FIRE closes it, and the hero defends to end the turn.
		for (Character c = ready(); c != caster; c = ready()) {
			assertTrue(c.rage < c.maxRage);
			command(RAGE);
			assertEquals(10, Game.mode);
			press(FIRE);
			assertEquals(0, Game.mode);
			command(DEFEND);
			Thread.sleep(300);
		}
		assertTrue(caster.mp < Game.spellCosts[4]);
		command(MAGIC);
		waitMode(3);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		// Mode 11 is the not-enough-MP message; FIRE returns to the spell list (mode 3), and the
		// right soft key returns to the bar.
		assertEquals(11, Game.mode);
		press(FIRE);
		assertEquals(3, Game.mode);
		press(RIGHT_SOFT);
		assertEquals(0, Game.mode);
	}

	@Test
	public void i_defeatShowsGameOverThenTheMainMenu() throws Exception {
		// Continues h_'s fight with every hero defending until the party falls (mode 7).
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
		waitFor("the game-over screen", new Condition() {
			public boolean holds() {
				return Game.state == 4 && Game.currentScreen == 5 && Game.phase == 0;
			}
		}, 15000);
		assertTrue(ResourceLoader.failImage != null);
		press(FIRE);
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return Game.state == 3 && Game.subState == 0;
			}
		}, 10000);
	}

	@Test
	public void p_doubledRewardDoublesOnlyThatEnemysAward() throws Exception {
		// the main menu: no fight updates the enemy set up here
		short[][][] frames = ResourceLoader.actorAnimations;
		int total = ResourceLoader.fightExperience, stage = ResourceLoader.fightGold;
		try {
			Block enemy = new Block();
			enemy.group = 0;
			enemy.typeIndex = 0;
			enemy.level = 10;
			enemy.doubleExperience = true;
			enemy.status = 8;
			enemy.frameIndex = 1;
			// One group of 20 animation rows, each 4 shorts long, for the enemy's group 0 to read.
			short[][][] rows = new short[1][20][];
			for (int i = 0; i < 20; i++) {
				rows[0][i] = new short[4];
			}
			ResourceLoader.actorAnimations = rows;
			ResourceLoader.fightExperience = 100;
			// Per the assertion, this enemy's award of 60 is doubled and added to 100, giving 220.
			enemy.act(0);
			assertEquals("100 plus twice this enemy's 60", 220, ResourceLoader.fightExperience);
		} finally {
			ResourceLoader.actorAnimations = frames;
			ResourceLoader.fightExperience = total;
			ResourceLoader.fightGold = stage;
		}
	}
}
