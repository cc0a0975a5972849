/*
 * Builds, updates and draws the interactive objects of a scene (traps, switches, moving platforms,
 * chests and doors) from short-array records, branching on trapType and whichTrap. The constructor
 * gives each object a starting status from linkValues or from the scene's row in savedStates, and
 * group 1 objects may take their position from platformPlaces. update steps animation, moves
 * platforms along paths, and reacts to triggered plus key code 5 in Game.keyBuffer[1] by starting
 * scenes or opening barriers across Game.mapObjects. Door objects made by setupDoor go through
 * checkTrigger, which saves state and then either runs a one-time event tracked in eventFlags or
 * warps the player to targetScene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Collision extends SpriteObject {
	/**
	 * Each path is a run of x,y pairs chosen by pathIndex; waypointIndex steps through it by 2.
	 */
	static short[][] paths = null;
	boolean active3;
	static boolean showChestReward;
	boolean triggered;
	private static int chestReward;
	boolean enabled;
	private byte targetScene;
	private short itemIndex;
	private boolean disabled;
	private boolean playerStopped;
	byte speed;
	byte trapType;
	byte whichTrap;
	private boolean heldOpen;
	/**
	 * Counts down the frames a platform waits at a waypoint before moving on.
	 */
	int pauseTimer;
	/**
	 * Opening amount of a sliding barrier, from 0 to 33, or the blink counter of a vanishing
	 * object.
	 */
	private short animStep;
	private int pathIndex;
	private int waypointIndex;
	private int linkedIndex;

	/**
	 * Status per link slot, written by saveState from group 17 objects and read back by the
	 * constructor for linked objects.
	 */
	static short[] linkValues = new short[104];
	int direction;
	/**
	 * Rows 2 and 3 give width and height by group for objects whose trapType is not 4.
	 */
	private static byte[][] sizeTable = new byte[][] {
			{ 8, 13, 18, 23, 28, 33, 38, 43, 48, 53, 58 },
			{ 7, 12, 17, 22, 27, 32, 37, 42, 47, 52, 57 },
			{ 20, 16, 10, 32, 16, 17, 14, 7, 48, 9, 16, 16, 64, 24, 16, 32, -1, 19, 50, 30 },
			{ 12, 16, 10, 26, 16, 16, 13, 9, 16, 51, 60, 60, 16, 14, 24, 32, -1, 17, 16, 10 },
			{ -1, -1, -1, 10, -1, -1, 10, 10, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1 }, };
	/**
	 * Number of filled rows in savedStates.
	 */
	static int savedCount = 0;
	private int triggerCode;
	private int spawnX;
	private int spawnY;
	/**
	 * Per row: scene id, x, y, direction and waypointIndex for a group 1 object built in that
	 * scene.
	 */
	static int[][] platformPlaces = new int[7][5];
	/**
	 * Per row: scene id, then the status of the first group 0, group 3 (or disabled), group 5,
	 * group 7 whichTrap 4 and group 1 object; at most 26 rows.
	 */
	static short[][] savedStates = new short[26][6];
	/**
	 * One flag per negative trigger code -1 to -6, at |code| - 1: -1 until that zone's event has
	 * run, then 1.
	 */
	static byte[] eventFlags = { -1, -1, -1, -1, -1, -1 };

	public Collision() {
		this.active = false;
	}

	/**
	 * Record layout: [0] trapType, [1] group, [2] whichTrap, [3] x, [4] y, [5] a per-type value,
	 * [6] a path index when 0 or more, or a link code below -1; -1 sets neither.
	 */
	public Collision(short[] data) {
		int miss = 0;

		this.trapType = (byte) data[0];
		this.group = data[1];
		this.whichTrap = (byte) data[2];
		this.posX = data[3];
		this.posY = data[4];
		this.direction = 0;
		this.waypointIndex = 0;

		// Only group 1 objects use this; the first row whose scene matches the current one wins.
		int placeIndex = 0;
		while (placeIndex < platformPlaces.length) {
			if (Camera.getSceneId() != platformPlaces[placeIndex][0]
					|| this.group != 1) {
				++placeIndex;
			} else {
				this.posX = platformPlaces[placeIndex][1];
				this.posY = platformPlaces[placeIndex][2];
				this.direction = platformPlaces[placeIndex][3];
				this.waypointIndex = platformPlaces[placeIndex][4];
				break;
			}
		}

		if (this.trapType == 4) {
			this.width = CapitalArt.trapSizes[this.group][0];
			this.height = CapitalArt.trapSizes[this.group][1];
		} else {
			this.width = sizeTable[2][this.group];
			this.height = sizeTable[3][this.group];
		}

		if (data[6] >= 0) {
			this.pathIndex = data[6];
		} else if (data[6] < -1) {
			// Link codes are offset by 10, so data[6] = -12 gives linkedIndex 2 and status from
			// linkValues[1].
			this.linkedIndex = Math.abs(data[6]) - 10;
		}

		// Status comes from the first rule that fits: the fixed group 12 whichTrap 11 case, then a
		// link slot, then a saved row for this scene, else 0.
		if (this.group == 12 && this.whichTrap == 11) {
			this.status = 1;
		} else if (this.linkedIndex != 0) {
			this.status = (byte) linkValues[(byte) this.linkedIndex - 1];
		} else if (savedCount != 0) {
			// miss counts rows for other scenes; when every row misses, the status falls back to
			// 0.
			for (int row = 0; row < savedCount; ++row) {
				if (savedStates[row][0] == Camera.getSceneId()) {
					if (this.group == 0) {
						this.status = (byte) savedStates[row][1];
					} else if (this.group == 3) {
						this.status = (byte) savedStates[row][2];
					} else if (this.group == 5) {
						this.status = (byte) savedStates[row][3];
					} else if (this.group == 7 && this.whichTrap == 4) {
						this.status = (byte) savedStates[row][4];
					} else if (this.group == 1) {
						this.status = (byte) savedStates[row][5];
					} else {
						this.status = 0;
					}
				} else {
					++miss;
					if (miss >= savedCount) {
						this.status = 0;
					}
				}
			}
		} else {
			this.status = 0;
		}

		this.heldOpen = false;
		this.triggered = false;
		this.active3 = false;
		this.active = true;
		this.playerStopped = false;
		this.animStep = 0;
		this.frameDelay = 0;
		this.frameTimer = 0;
		this.pauseTimer = 0;
		// data[5] is a speed for trapType 1 and for trapType 0 whichTrap 3, an enable flag
		// (anything but -1) for trapType 2 whichTrap 4, and the reward id for a chest (trapType 2
		// whichTrap 6).
		switch (this.trapType) {
		case 0:
			switch (this.whichTrap) {
			case 1:
			case 2:
			default:
				break;
			case 3:
				this.speed = (byte) data[5];
			}
			break;
		case 1:
			this.speed = (byte) data[5];
			break;
		case 2:
			switch (this.whichTrap) {
			case 1:
			case 2:
			case 3:
			case 5:
			default:
				break;
			case 4:
				this.enabled = data[5] != -1;
				break;
			case 6:
				this.itemIndex = data[5];
			}
		case 3:
		case 4:
		default:
		}
	}

	/**
	 * Door record layout: [0] target scene, [1..4] box, [5..6] spawn point, [7] direction, [8]
	 * trigger code.
	 */
	public final void setupDoor(short[] data, int index) {
		this.active = true;
		this.group = 16;
		this.trapType = 3;
		this.targetScene = (byte) data[0];
		this.posX = data[1];
		this.posY = data[2];
		this.width = data[3];
		this.height = data[4];
		this.spawnX = data[5];
		this.spawnY = data[6];
		this.direction = data[7];
		this.triggerCode = data[8];
		this.status = 0;
		// Once the last slot is filled, group 3 objects already at status 1 are hidden and marked
		// disabled; buildState still records them through the disabled flag.
		if (index == Game.mapObjects.length - 1) {
			for (int idx = 0; idx < Game.mapObjects.length; ++idx) {
				if (Game.mapObjects[idx].group == 3
						&& Game.mapObjects[idx].status == 1) {
					Game.mapObjects[idx].disabled = true;
					Game.mapObjects[idx].active = false;
				}
			}
		}

	}

	/**
	 * Index of the last frame in the animation for the current status, used by advanceFrame to
	 * wrap.
	 */
	public final int getFrameCount() {
		return ResourceLoader.trapAnimations[this.group][this.status].length - 1;
	}

	final void draw(Graphics graphics) {
		Image image;
		try {
			switch (this.trapType) {
			case 0:
				switch (this.whichTrap) {
				case 2:
					if (this.status == 1) {
						// Paints only when the pre-increment count is a multiple of 3; the paint
						// at count 21 leaves animStep at 22, so the object goes inactive after its
						// eighth blink.
						if (this.animStep++ % 3 == 0) {
							this.paint(graphics);
							if (this.animStep >= 20) {
								this.active = false;
								this.animStep = 0;
							}
						}
					} else {
						this.paint(graphics);
					}
					break;
				case 1:
				case 3:
				case 4:
				case 9:
				case 10:
				case 11:
				case 12:
					this.paint(graphics);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					short[] parts = this.getFrameData(this.getFrameIndex(this.status + this.direction));
					image = null;

					// Part ids sit at every fourth short of the frame data.
					for (int n = 0; n < parts.length / 4; ++n) {
						short id = parts[n << 2];
						image = ResourceLoader.trapImages[id];
					}

					short left = ResourceLoader.trapRects[this.group][0];
					short top = ResourceLoader.trapRects[this.group][1];
					short right = ResourceLoader.trapRects[this.group][2];
					short bottom = ResourceLoader.trapRects[this.group][3];
					// The box is centred on posX and rises height pixels above posY, offset by the
					// camera view.
					int drawX = this.posX - Camera.viewX - this.width / 2;
					int drawY = this.posY - Camera.viewY - this.height;
					short[] rect = {left, top, right, bottom};

					// The visible part shrinks by animStep as the barrier slides open
					if (this.group == 8) {

						// Both edges move in by animStep, so at the maximum of 33 the region is 66
						// pixels narrower.
						rect[0] = (short) (left + this.animStep);
						rect[2] = (short) (right - this.animStep);

						if (this.whichTrap == 7) {
							ResourceLoader.drawSprite(graphics, rect, drawX, drawY, 0, image);
						} else if (this.whichTrap == 8) {
							ResourceLoader.drawSprite(graphics, rect, drawX + this.animStep, drawY, 1, image);
						}
					} else if (this.group == 9) {

						// Vertical counterpart: top and bottom move in by animStep.
						rect[1] = (short) (top + this.animStep);
						rect[3] = (short) (bottom - this.animStep);

						if (this.whichTrap == 5) {
							ResourceLoader.drawSprite(graphics, rect, drawX, drawY, 0, image);
						} else if (this.whichTrap == 6) {
							ResourceLoader.drawSprite(graphics, rect, drawX, drawY + this.animStep, 2, image);
						}
					}
					break;
				default:
					break;
				}
			case 3:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			}

			switch (this.trapType) {
			case 3:
			case 1:
			case 2:
				this.paint(graphics);
				break;
			case 4:
				CapitalArt.drawTrap(graphics, CapitalArt.getTrapFrame(this.group),
						this.posX, this.posY);
				break;
			case 5:
				// Resets the clip to the 240 by 320 area before drawing; anchor 33 is BOTTOM |
				// HCENTER.
				graphics.setClip(0, 0, 240, 320);
				// whichTrap -1 draws the image with transform 2, the mirror transform of the MIDP
				// sprite constants.
				if (this.whichTrap == -1) {
					graphics.drawRegion(ResourceLoader.trapImages[this.group], 0, 0,
							ResourceLoader.trapImages[this.group].getWidth(),
							ResourceLoader.trapImages[this.group].getHeight(), 2,
							this.posX - Camera.viewX, this.posY - Camera.viewY, 33);
				} else {
					graphics.drawImage(ResourceLoader.trapImages[this.group], this.posX
							- Camera.viewX, this.posY - Camera.viewY, 33);
				}

			case 6:
			}
		} catch (Exception e) {
			System.out.println("draw trap error , trapType = " + this.trapType
					+ " , whichTrap = " + this.whichTrap);
		}

	}

	/**
	 * Looks up the frame id at the current frameIndex of the animation row given.
	 */
	final short getFrameIndex(int index) {
		return (short) ResourceLoader.trapAnimations[this.group][index][this.frameIndex];
	}

	/**
	 * Frame ids are 1-based, so id 1 reads entry 0.
	 */
	final short[] getFrameData(int index) {
		return ResourceLoader.trapFrames[this.group][index - 1];
	}

	/**
	 * The sign of index is ignored and it is 1-based: index -3 reads the four shorts starting at
	 * offset 8.
	 */
	final short[] getPartData(int index, int extra) {
		index = Math.abs(index) - 1;
		short[] data = new short[4];
		for (int n = 0; n < data.length; ++n) {
			data[n] = ResourceLoader.trapRects[this.group][(index << 2) + n];
		}
		return data;
	}

	final Image getImage(int index) {
		return ResourceLoader.trapImages[index];
	}

	static void drawChestReward(Graphics graphics) {
		// Draws only while showChestReward is set; the chest branch of update sets it. Anchor 17
		// is TOP | HCENTER, centred at x 120.
		if (showChestReward) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(ResourceLoader.transImages[0], 120, 93, 17);
			graphics.setColor(0xFFFFFF);
			// -1 marks an item that could not be added. Values of 150 and above are shown as a
			// number, and the rest as an equipment name.
			if (chestReward == -1) {
				graphics.drawString("背包已满", 120, 97, 17);
			} else if (chestReward >= 150) {
				graphics.drawString("金币:" + chestReward, 120, 97, 17);
			} else {
				graphics.drawString(ResourceLoader.equipNames[chestReward], 120, 97, 17);
			}
		}
	}

	public final int getAnimIndex(int status) {
		return status;
	}

	final void advanceFrame() {
		try {
			// frameIndex wraps to 0 after the last frame; frameTimer counts down and is reloaded
			// from frameDelay once it passes 0.
			this.frameIndex++;
			if (this.frameIndex > this.getFrameCount()) {
				this.frameIndex = 0;
			}
			if (this.frameTimer-- <= 0) {
				this.frameTimer = this.frameDelay;
			}
		} catch (Exception exc) {
			System.out.println(" frame updatte er : " + exc);
		}
	}

	public final void update() {
		// Group 7 objects and trapTypes 4 and 5 do not step their animation.
		if (this.group != 7 && this.trapType != 5 && this.trapType != 4) {
			this.advanceFrame();
		}

		switch (this.trapType) {
		case 0:
			switch (this.whichTrap) {
			case 5:
			case 6:
			case 7:
			case 8:
				if (this.heldOpen) {
					// A heldOpen barrier opens by 3 per update, up to 33. Otherwise it closes by
					// 1 per update, down to 0.
					if ((this.animStep += 3) >= 33) {
						this.animStep = 33;
					}
				} else if (this.animStep-- <= 0) {
					this.animStep = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (this.whichTrap) {
			case 0:
				// Fires once: with key code 5 pressed while triggered, it starts a scene for each
				// active group 1 object, then status 1 blocks repeats.
				if (this.status != 1 && this.triggered && Game.keyBuffer[1] == 5) {

					for (int idx = 0; idx < Game.mapObjects.length; ++idx) {
						if (Game.mapObjects[idx].group == 1 && Game.mapObjects[idx].active) {
							Game.startScene(Game.mapObjects[idx].posX, Game.mapObjects[idx].posY,
									Game.mapObjects[idx].group, Game.mapObjects[idx].whichTrap);
						}
					}

					this.status = 1;
				}
				break;
			case 1:
				if (this.status == 1) {
					short tx;
					short ty;

					// At the end of a path the target wraps to its first pair: with six shorts
					// (three points), waypointIndex 4 targets point 0.
					if (this.waypointIndex >= paths[this.pathIndex].length - 2) {
						tx = paths[this.pathIndex][0];
						ty = paths[this.pathIndex][1];
					} else {
						tx = paths[this.pathIndex][this.waypointIndex + 2];
						ty = paths[this.pathIndex][this.waypointIndex + 3];
					}

					if (this.waypointIndex < paths[this.pathIndex].length) {
						// Left of target gives direction 2 (negative x step), right gives 3; when
						// x already equals the target, y picks 0 (negative) or 1 (positive).
						if (paths[this.pathIndex][this.waypointIndex] > tx) {
							this.direction = 2;
						} else if (paths[this.pathIndex][this.waypointIndex] < tx) {
							this.direction = 3;
						}

						if (this.posX == tx) {
							if (paths[this.pathIndex][this.waypointIndex + 1] > ty) {
								this.direction = 0;
							} else if (paths[this.pathIndex][this.waypointIndex + 1] < ty) {
								this.direction = 1;
							}
						}
					} else {
						this.waypointIndex = 0;
					}

					// On arrival a platform waits 35 updates with speed 0; when the wait ends,
					// speed becomes 2 and movement resumes on the next call. Group 6 neither waits
					// nor loses speed.
					if (this.pauseTimer > 0) {
						if (--this.pauseTimer > 0) {
							return;
						}
						this.speed = 2;
					} else {
						switch (this.direction) {
						case 0:
							// Moves by speed and snaps onto the target on overshoot: posY 100, ty
							// 90, speed 4 goes 96, 92, 88, then snaps to 90 and advances to the
							// next pair.
							if (this.posY > ty) {
								this.posY += this.verticalStep(this.speed);
								if (this.posY <= ty) {
									this.posY = ty;
									this.waypointIndex += 2;
									this.direction = -1;
									this.pauseTimer = this.group == 6 ? 0 : 35;
									this.speed = this.group == 6 ? this.speed : 0;
								} else {
									return;
								}
							} else {
								return;
							}
							break;
						case 1:
							if (this.posY < ty) {
								this.posY += this.verticalStep(this.speed);
								if (this.posY >= ty) {
									this.posY = ty;
									this.waypointIndex += 2;
									this.direction = -1;
									this.pauseTimer = this.group == 6 ? 0 : 35;
									this.speed = this.group == 6 ? this.speed : 0;
								} else {
									return;
								}
							} else {
								return;
							}
							break;
						case 2:
							if (this.posX > tx) {
								this.posX += this.horizontalStep(this.speed);
								if (this.posX <= tx) {
									this.posX = tx;
									this.waypointIndex += 2;
									this.direction = -1;
									this.pauseTimer = this.group == 6 ? 0 : 35;
									this.speed = this.group == 6 ? this.speed : 0;
								} else {
									return;
								}
							} else {
								return;
							}
							break;
						case 3:
							if (this.posX < tx) {
								this.posX += this.horizontalStep(this.speed);
								if (this.posX >= tx) {
									this.posX = tx;
									this.waypointIndex += 2;
									this.direction = -1;
									this.pauseTimer = this.group == 6 ? 0 : 35;
									this.speed = this.group == 6 ? this.speed : 0;
								} else {
									return;
								}
							} else {
								return;
							}
						}
					}
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (this.whichTrap) {
			case 1:
				if (this.triggered) {
					// Only the first unfired type 0 whichTrap 4 object gets its scene, since
					// status becomes 1 and the loop condition checks it; stepping off resets
					// status to 0.
					if (this.status == 0) {
						for (int idx = 0; idx < Game.mapObjects.length; ++idx) {
							if (Game.mapObjects[idx].trapType == 0
									&& Game.mapObjects[idx].whichTrap == 4
									&& this.status == 0
									&& Game.mapObjects[idx].status != 1) {
								Game.startScene(Game.mapObjects[idx].posX,
										Game.mapObjects[idx].posY,
										Game.mapObjects[idx].group,
										Game.mapObjects[idx].whichTrap);
								Game.actors[0].frameIndex = 0;
								Game.actors[0].setState((byte) 1);
								this.status = 1;
							}
						}
					}
				} else {
					this.status = 0;
				}
				break;
			case 5:
				if (this.triggered) {
					// Scene 62 in phase 0 stops the player and starts a fade to black; elsewhere
					// key code 5 sets the flag of the chapter whose start map is the current
					// scene.
					if (Camera.getSceneId() == 62 && Game.phase == 0) {
						Game.actors[0].setState((byte) 1);
						Game.phase = 1;
						Game.fadingToBlack = true;
					} else if (Game.keyBuffer[1] == 5) {
						ResourceLoader.loadTransImages();

						for (int idx = 0; idx < ResourceLoader.chapterStartMaps.length; ++idx) {
							if (Camera.getSceneId() == ResourceLoader.chapterStartMaps[idx]) {
								if (ResourceLoader.chapterFlags[idx] == 0) {
									ResourceLoader.chapterFlags[idx] = 1;
								}
							}
						}
					}
				}
				break;
			case 6:
				if (this.status != 1 && this.triggered
						&& Game.keyBuffer[1] == 5) {
					this.frameIndex = 0;
					this.status = 1;
					// Ids below 150 go to the inventory and the rest to addGold. A failed
					// add sets -1, which the popup shows as its own message.
					if (this.itemIndex < 150) {
						if (!Player.addItem(this.itemIndex,
								ResourceLoader.shopItems[itemIndex][1],
								ResourceLoader.shopItems[itemIndex][2],
								ResourceLoader.shopItems[itemIndex][ResourceLoader.shopItems[itemIndex].length - 1],
								-1)) {
							this.itemIndex = -1;
						}
					} else {
						Player.addGold(this.itemIndex);
					}

					chestReward = this.itemIndex;
					Game.animFrame = 0;
					showChestReward = true;
					Game.changeMode(13);
				}
				break;
			case 2:
				// With key code 5 while triggered, status 1 is set first and a scene starts for
				// each active group 3 object.
				if (this.status != 1 && this.triggered && Game.keyBuffer[1] == 5) {

					this.status = 1;

					for (int idx = 0; idx < Game.mapObjects.length; ++idx) {
						if (Game.mapObjects[idx].group == 3
								&& Game.mapObjects[idx].active) {
							Game.startScene(Game.mapObjects[idx].posX,
									Game.mapObjects[idx].posY,
									Game.mapObjects[idx].group, Game.mapObjects[idx].whichTrap);
						}
					}
				}
				break;
			case 3:
				// Recomputed on every update: barriers stay held open only while some group 4
				// object is triggered, and are released otherwise.
				boolean found = false;
				for (int idx = 0; idx < Game.mapObjects.length; ++idx) {
					if (Game.mapObjects[idx].group == 4 && Game.mapObjects[idx].triggered) {
						found = true;
						break;
					}
				}

				if (found) {
					this.status = 1;

					for (int n = 0; n < Game.mapObjects.length; ++n) {
						if (Game.mapObjects[n].group == 8 || Game.mapObjects[n].group == 9) {
							Game.mapObjects[n].heldOpen = true;
						}
					}
				} else {
					this.status = 0;

					for (int n = 0; n < Game.mapObjects.length; ++n) {
						if (Game.mapObjects[n].trapType == 0
								&& (Game.mapObjects[n].whichTrap == 7
										|| Game.mapObjects[n].whichTrap == 8 || Game.mapObjects[n].whichTrap == 5
										|| Game.mapObjects[n].whichTrap == 6)) {
							Game.mapObjects[n].heldOpen = false;
						}
					}
				}
			case 0:
			default:
				break;
			case 4:
				if (this.triggered) {
					if (this.enabled || GameData.stageStates[8] == 2) {
						this.status = 1;
					}

					// playerStopped makes the player state change happen once per entry.
					if (!this.playerStopped) {
						Game.actors[0].setState((byte) 1);
						this.playerStopped = true;
					}
				}
			}
			break;
		case 3:
			// Door objects are handled by checkTrigger.
			this.checkTrigger();
			break;
		case 4:
			if (this.triggered) {
				// While triggered, this object's box is passed to placeNear on the player actor.
				Game.actors[0].placeNear(this.posX, this.posY, this.width, this.height);
			}
			break;
		case 5:
			if (this.triggered) {
				Game.actors[0].placeNear(this.posX, this.posY, this.width, this.height);
			}
			break;
		default:
			break;
		}
	}

	private void checkTrigger() {
		if (this.triggered) {
			// Saving before any warp keeps this scene's statuses for when it is loaded again.
			saveState();

			if (this.triggerCode != 0) {
				// Positive codes do nothing; 0 warps directly.
				if (this.triggerCode >= 0) {
					return;
				}

				// Once a zone's event has run, its flag is 1 and the door falls through to a plain
				// warp.
				if (eventFlags[Math.abs(this.triggerCode) - 1] == -1) {
					switch (this.triggerCode) {
					case -6:
						this.warp();
						break;
					case -5:
						eventFlags[Math.abs(this.triggerCode) - 1] = 1;
						Inventory.trigger(8);
						return;
					case -4:
						eventFlags[Math.abs(this.triggerCode) - 1] = 1;
						Inventory.trigger(7);
						return;
					case -3:
						// If the stage condition fails, the door warps without setting the flag,
						// so the event is checked again on the next entry.
						if (GameData.stageStates[8] == 2 && GameData.stageStates[9] == 0) {
							eventFlags[Math.abs(this.triggerCode) - 1] = 1;
							for (int idx = 0; idx < Player.items.length; ++idx) {
								// Each inventory slot whose id is 77 is passed to
								// Player.removeItem with 12.
								if (Player.items[idx][0] == 77) {
									Player.removeItem(idx, 12);
								}
							}

							GameData.updateTasks(-1);
						} else {
							this.warp();
						}
						return;
					case -2:
						if (GameData.stageStates[4] == 2 && GameData.stageStates[5] == 0) {
							eventFlags[Math.abs(this.triggerCode) - 1] = 1;
							GameData.updateTasks(-1);
						} else {
							this.warp();
						}
						return;
					case -1:
						eventFlags[Math.abs(this.triggerCode) - 1] = 1;
						Inventory.trigger(2);
						return;
					default:
						break;
					}
					return;
				}
			}
			this.warp();
		}
	}

	/**
	 * Moves the player to spawnX, spawnY in targetScene; scenes 3 to 62 use mode 1, all others
	 * mode 0.
	 */
	private void warp() {
		Camera.setSceneId(this.targetScene);
		Game.actors[0].posX = this.spawnX;
		Game.actors[0].posY = this.spawnY;
		Player.resetFollowers();
		Game.setScreenState(4);
		if (Camera.getSceneId() >= 3 && Camera.getSceneId() < 63) {
			Game.changeMode(1);
		} else {
			Game.changeMode(0);
		}
	}

	/**
	 * Direction 2 steps negative, 3 positive, any other direction gives 0.
	 */
	final int horizontalStep(int dist) {
		switch (this.direction) {
		case 2:
			return -dist;
		case 3:
			return dist;
		default:
			return 0;
		}
	}

	/**
	 * Direction 0 steps negative, 1 positive, any other direction gives 0.
	 */
	final int verticalStep(int dist) {
		switch (this.direction) {
		case 0:
			return -dist;
		case 1:
			return dist;
		}
		return 0;
	}

	/**
	 * Copies group 17 statuses into linkValues, then overwrites the row for the current scene or
	 * appends one.
	 */
	public static void saveState() {
		int misses = 0;

		for (int idx = 0; idx < Game.mapObjects.length; ++idx) {
			if (Game.mapObjects[idx].group == 17) {
				linkValues[Game.mapObjects[idx].linkedIndex - 1] = (short) Game.mapObjects[idx].status;
			}
		}
		for (int idx = 0; idx < savedCount; ++idx) {
			if (savedStates[idx][0] == (short) Camera.getSceneId()) { // Update saved state
				savedStates[idx] = buildState();
				return;
			}
			++misses;
		}

		short[] entry = null;
		// A scene with none of the five recorded kinds gets no row, as buildState returns null.
		if (misses == savedCount && (entry = buildState()) != null) { // Create saved state
			++savedCount;
			savedStates[savedCount - 1] = entry;
		}
	}

	/**
	 * Takes only the first object of each kind; an object counts for at most one slot, in the
	 * order of the checks.
	 */
	private static short[] buildState() {
		short[] data = new short[6];
		byte[] flags = new byte[5];
		byte missing = 0;

		data[0] = (short) Camera.getSceneId();

		for (int idx = 0; idx < Game.mapObjects.length; ++idx) {
			if (Game.mapObjects[idx].group == 0 && flags[0] == 0) {
				data[1] = (short) Game.mapObjects[idx].status;
				flags[0] = 1;
			} else if ((Game.mapObjects[idx].group == 3 || Game.mapObjects[idx].disabled) && flags[1] == 0) {
				data[2] = (short) Game.mapObjects[idx].status;
				flags[1] = 1;
			} else if (Game.mapObjects[idx].group == 5 && flags[2] == 0) {
				data[3] = (short) Game.mapObjects[idx].status;
				flags[2] = 1;
			} else if (Game.mapObjects[idx].group == 7 && Game.mapObjects[idx].whichTrap == 4
					&& flags[3] == 0) {
				data[4] = (short) Game.mapObjects[idx].status;
				flags[3] = 1;
			} else if (Game.mapObjects[idx].group == 1 && flags[4] == 0) {
				data[5] = (short) Game.mapObjects[idx].status;
				flags[4] = 1;
			}
		}

		// null is returned only when none of the five kinds is present.
		for (int idx = 0; idx < flags.length; ++idx) {
			if (flags[idx] == 0) {
				data[idx + 1] = 0;
				++missing;
			}
		}

		if (missing == flags.length) {
			return null; // Nothing to save
		}
		return data;
	}

	/**
	 * True when the player's box, shifted by dx,dy, lies inside mapObjects[0]. Boxes are centred on
	 * x and extend height upward from y, and the player's feet must stay 2 above the zone bottom.
	 */
	public static boolean isPlayerOnPlatform(int dx, int dy) {
		// Example: player at x 100, width 16, on a zone at x 100, width 40: left 92 is at least 80
		// and right 108 is at most 120, so the horizontal test passes.
		if (Game.actors[0].posX - Game.actors[0].width / 2 + dx >= Game.mapObjects[0].posX
				- (Game.mapObjects[0].width >> 1)
				&& Game.actors[0].posX + Game.actors[0].width / 2 + dx <= Game.mapObjects[0].posX
						+ (Game.mapObjects[0].width >> 1)
				&& Game.actors[0].posY - Game.actors[0].height + dy >= Game.mapObjects[0].posY
						- Game.mapObjects[0].height && Game.actors[0].posY + dy <= Game.mapObjects[0].posY - 2) {
			return true;
		}

		return false;
	}
}
