package unnamed;

import javax.microedition.lcdui.Image;

public final class Character extends Actor {
	static int activeHero;
	private int hitDamage;
	int startLevel;
	private ActionHandler effectHandler = new ActionHandler(this);
	static boolean hitPending;
	int exp, maxHp, maxMp;
	// Party slot of this hero (0 to 2).
	int partySlot;
	// Guard bonus to the damage reduction: set by the defend effect, cleared by the next hit or state.
	int guard;
	// Target chosen by the last command, -1 for none.
	int chosenIndex;

	/**
	 * x and y are screen coordinates; the view offset is added to store them in world coordinates.
	 */
	final void setup(int group, int partySlot, int x, int y, int level, int exp, int hp, int maxHp, int mp, int maxMp, int rage, int attack, int defense, int speed, int dodge, int crit, int hit) {
		this.group = group;
		this.partySlot = partySlot;
		this.level = level;
		// Stat parameters in order: level, exp, hp, maxHp, mp, maxMp,
		// rage, attack, defense, speed, dodge, crit, hit.
		this.exp = exp;
		this.hp = hp;
		this.maxHp = maxHp;
		this.mp = mp;
		this.maxMp = maxMp;
		this.rage = rage;
		this.attack = attack;
		this.defense = defense;
		this.speed = speed;
		this.dodge = dodge;
		this.crit = crit;
		this.hit = hit;
		this.active = true;
		this.isBurning = false;
		this.spawnX = this.posX = x + Camera.viewX;
		this.spawnY = this.posY = y + Camera.viewY;
		this.startLevel = this.level;
		this.frameOffset = 0;
		this.nextFrameOffset = 0;
		this.status = 0;
		this.nextStatus = 0;
		this.width = 32;
		this.height = 54;
		this.frameDelay = 0;
		this.frameIndex = 0;
		this.energy = 0;
		this.chosenIndex = -1;
		this.shieldLeft = 0;
	}

	/**
	 * nextStatus holds the state entered when this animation ends. State 8 sets it to 8, so the actor
	 * stays in 8.
	 */
	final void setState(byte state) {
		this.status = state;
		this.frameOffset = this.nextFrameOffset;
		// guard is kept only in states 0 and 3.
		if (this.status != 0 && this.status != 3) {
			this.guard = 0;
		}

		if (this.status == 2 || this.status == 10 || this.status == 11) {
			rollHit(this.lastRoll =
					ResourceLoader.randomInt(1, 100),
					Game.heroes[activeHero].crit, Game.foes[this.targetFoe].dodge, Game.
					heroes[activeHero].hit);
		}

		if (this.status == 9) {
			ResourceLoader.skillBackImage = ResourceLoader.loadImage(1,
					(new StringBuffer()).append("skillback").
					append(activeHero).toString());
		}

		if (this.status == 13) {
			this.nextStatus = this.heroAction;
		} else {
			this.nextStatus = 0;
		}

		this.frameIndex = 0;
		this.velX = this.velY = 0;
		switch (this.status) {
		case 6:
			this.frameIndex = 0;
			this.posX += 30;
			break;
		case 8:
			this.isBurning = false;
			this.nextStatus = 8;
			return;
		default:
			break;
		}

	}

	/**
	 * State 0 advances one frame every frameDelay + 1 calls. Most other states advance every call,
	 * then switch to nextStatus.
	 */
	public final void updateState() {
		switch (this.status) {
		case 0:
			if (this.frameIndex < this.getFrameCount()) {
				if (this.frameTimer-- <= 0) {
					this.frameTimer = this.frameDelay;
					++this.frameIndex;
					return;
				}

				return;
			}

			this.setState(this.nextStatus);
			return;
		case 9:
		case 10:
		case 11:
			if (this.frameIndex < this.getFrameCount()) {
				++this.frameIndex;
				return;
			} else {
				if (EffectSprite.lastKind == 4) {
					this.frameIndex = 0;
				}

				// While any effectPool entry is active the state is held, and for 10 and 11
				// ActionHandler is paused. The turn ends only when all are inactive.
				for (int i = 0; i < Game.effectPool.length; ++i) {
					if (Game.effectPool[i].active) {
						if (this.status != 9) {
							ActionHandler.active = false;
						}

						return;
					}
				}

				ActionHandler.active = true;
				this.energy = 0;
				Game.battleRunning = false;
				break;
			}
		case 13:
			if (this.frameIndex < this.getFrameCount()) {
				++this.frameIndex;
				return;
			}

			// The actor moves to just beside the unit: its posX plus width plus 15, or plus 115
			// for heroAction 9.
			int offset = Game.foes[this.targetFoe].width;
			if (this.heroAction == 9) {
				offset = 100;
			}

			this.moveTo(Game.foes[this.targetFoe].posX + offset + 15,
					Game.foes[this.targetFoe].posY);
			break;
		// State 15 never leaves by itself here.
		case 15:
			return;
		default:
			if (this.frameIndex < this.getFrameCount()) {
				++this.frameIndex;
				return;
			}
			break;
		}

		this.setState(this.nextStatus);
	}

	public final void act() {
		if (!this.active) {
			return;
		}

		switch (this.status) {
		case 2:
		case 9:
		case 10:
		case 11:
			switch (this.status) {
			case 2:
			case 10:
				// The hit lands two frames before the end, and the attack returns to spawn on the
				// last frame.
				if (this.frameIndex == this.getFrameCount() - 2) {
					if (this.dodged) {
						Game.foes[this.targetFoe].setState((byte) 6);
					} else {
						Game.foes[this.targetFoe].setState((byte) 3);
						this.gainRage();
					}
				}

				if (this.frameIndex == this.getFrameCount()) {
					this.moveTo(this.spawnX, this.spawnY);
					this.energy = 0;
					this.setState((byte) 0);
					Game.battleRunning = false;
				}
				break;
			case 9:
				this.critical = true;
				this.effectHandler.updateRageSkill();
				break;
			case 11:
				switch (activeHero) {
				case 0:
				case 1:
				case 2:
					if (ResourceLoader.selectedMagic == 2) {
						this.critical = false;
					}
				default:
					this.effectHandler.updateMagic();
				}
			}
		default:
			break;
		case 3:
			int n;
			// The first free hitEffects slot is started at the victim; if none is free, nothing is
			// spawned.
			if (this.frameIndex == 0) {
				for (n = 0; n < Game.hitEffects.length; ++n) {
					if (!Game.hitEffects[n].active) {
						Game.hitEffects[n].startAt(this.posX, this.posY - 15);
						break;
					}
				}
			}

			if (this.frameIndex == this.getFrameCount()) {
				int power = Game.foes[Block.attackingFoe].attack;
				if (Game.foes[Block.attackingFoe].hasPoison) {
					power >>= 1;
				}

				// n is a percentage reduction, capped at 100 so damage never goes below the +1
				// floor.
				if ((n = this.defense + this.guard) > 100) {
					n = 100;
				}

				switch (Block.foeAction) {
				case 2:
					// For example, power 40 and n 25 give 75 * 40 / 100 + 1 = 31. critical
					// ignores the reduction. For any other foeAction, hitDamage keeps its
					// previous value.
					this.hitDamage = (100 - n) * power / 100 + 1;
					if (this.critical) {
						this.hitDamage = power * 3 / 2 + 5;
					}
					break;
				case 9:
					this.hitDamage = power * 3 + 5;
					break;
				case 11:
					this.hitDamage = (100 - n) * power / 100 + 1;
					if (this.critical) {
						this.hitDamage = power * 3 / 2 + 5;
					}

					this.hitDamage *= 3;
				}

				// The result varies by up to ±10%, with integer truncation.
				this.hitDamage += ResourceLoader.randomInt(-this.hitDamage * 10 / 100, this.hitDamage * 10 / 100);
				if (this.guard != 0 && this.hitDamage >= 6) {
					this.hitDamage -= 5;
				}

				// hp is the victim's remaining hit points; it is clamped at 0,
				// and at 0 the state changes to 8.
				this.hp -= this.hitDamage;
				this.guard = 0;
				if (this.critical) {
					Game.spawnNumber(this.posX - 4, this.posY - 45, this.hitDamage, 1);
				} else {
					Game.spawnNumber(this.posX - 4, this.posY - 45, this.hitDamage, 0);
				}

				if (this.hp < 0) {
					this.hp = 0;
				}

				this.gainRage();
			}

			if (this.hp <= 0) {
				this.setState((byte) 8);
			}
			break;
		case 6:
			if (this.frameIndex == this.getFrameCount()) {
				this.moveTo(this.spawnX, this.spawnY);
			}
			break;
		case 8:
			// Setting the entry to -1 makes this run once, even though state 8 persists.
			if (this.frameIndex == this.getFrameCount() && Game.slots[this.partySlot] != -1) {
				Game.slots[this.partySlot] = -1;
				if (Game.countDeadFighters() == Game.memberCount - 1) {
					Game.setBattleMode(7);
					Game.fadingToBlack = true;
					Game.phase = 1;
				}
			}
			break;
		case 15:
			if (this.frameIndex == 1) {
				EffectSprite.spawn(Game.heroes[ResourceLoader.cursorPos].posX, Game.heroes[ResourceLoader.cursorPos].posY, 2, 0, 16, 0, 0, -1, 9);
			}
		}

		this.updateState();
	}

	static void hitTargetFoe() {
		if (dodged) {
			Game.foes[targetFoe].setState((byte) 6);
		} else {
			Game.foes[targetFoe].setState((byte) 3);
		}

		hitPending = false;
	}

	/**
	 * Adds 10 to rage, never past maxRage.
	 */
	private void gainRage() {
		if (this.rage < this.maxRage) {
			this.rage += 10;
			if (this.rage > this.maxRage) {
				this.rage = this.maxRage;
			}
		}

	}

	public final void gainExperience(int amount) {
		this.exp += amount;

		// exp accumulates and level counts levels. The amount subtracted after the
		// increment equals the old threshold: at level 3, 30 becomes 5 at level 4, and the
		// next threshold is 36.
		while (this.exp >= (this.level + 2) * (this.level + 2)) {
			++this.level;
			this.exp -= (this.level + 1) * (this.level + 1);
			Character self;
			switch (this.group) {
			case 31:
				self = this;
				self.maxMp = self.mp = self.maxMp + 5;
				self.maxHp = self.hp = self.maxHp + 25;
				break;
			case 32:
				self = this;
				self.maxMp = self.mp = self.maxMp + 4;
				self.maxHp = self.hp = self.maxHp + 30;
				break;
			case 33:
				self = this;
				self.maxMp = self.mp = self.maxMp + 6;
				self.maxHp = self.hp = self.maxHp + 20;
			default:
				break;
			}

			++this.attack;
			++this.dodge;
			++this.hit;
			// crit rises every 5th level and speed every 10th.
			if (this.level % 5 == 0) {
				++this.crit;
			}

			if (this.level % 10 == 0) {
				++this.speed;
			}
		}

	}

	final short getFrameIndex(int anim) {
		return ResourceLoader.actorAnimations[this.group][anim][this.frameIndex];
	}

	final short[] getFrameData(int anim) {
		return ResourceLoader.actorFrames[this.group][anim - 1];
	}

	/**
	 * The sign of part is ignored and parts start at 1, with 4 shorts each: part -2 reads entries
	 * 4 to 7.
	 */
	final short[] getPartData(int part,
			int variant) {
		part = Math.abs(part) - 1;
		short[] data = new short[4];

		for (int i = 0; i < data.length; ++i) {
			data[i] = ResourceLoader.actorRects[this.group][(part << 2) +
					i];
		}

		return data;
	}

	final Image getImage(int index) {
		return ResourceLoader.actorImages[index];
	}

	/**
	 * Maps a state to an animation row; state 11 takes row 5 plus selectedMagic, and unknown
	 * states give -1.
	 */
	final int getAnimIndex(int state) {
		switch (state) {
		case 0:
		case 5:
		case 6:
		case 7:
		case 13:
		case 15:
		case 16:
			return 0;
		case 2:
		case 10:
			return 1;
		case 3:
			return 2;
		case 8:
			return 3;
		case 9:
			return 4;
		case 11:
			return 5 + ResourceLoader.selectedMagic;
		default:
			return -1;
		}
	}
}
