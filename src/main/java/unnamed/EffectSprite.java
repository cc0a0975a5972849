/*
 * Pooled magic and battle effects: spawn takes a free instance from Game.effectPool, places it,
 * gives it a starting velocity from its kind and loads the image set for its group. Each tick,
 * loopFrame advances the frame and then runs updateMotion. updateMotion moves the effect or waits
 * for its last frame, and then applies the result to shared battle state in Game, Actor and
 * Character: foe or hero hit states, heals, shields, poison, burn, stun or ending the battle.
 * Timed drawing and floating numbers count timeLeft down to deactivate. The frame, part and image
 * getters resolve drawing data through ResourceLoader tables indexed by group.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectSprite extends SpriteObject {
    /**
     * Ticks until drawTimed or paintNumber deactivates the effect; -1 means no time limit, and the
     * sprite then ends only by its own behaviour.
     */
    int timeLeft;
    /**
     * Selects both the starting velocity in spawn and the per-tick behaviour in updateMotion; -1,
     * set by restartAt, matches no case, so the effect only animates.
     */
    private int kind;
    private int digitRow;
    private int amount;
    private int stepCount;
    /**
     * Copy of the active flag of the slot most recently spawned or updated, so other code can see
     * whether that effect has finished.
     */
    static boolean lastActive;
    static byte[][] cellData = null;
    /**
     * Kind of the most recent spawn, kept across slots.
     */
    static int lastKind;

    public final void setStepCount(int value) {
        this.stepCount = -1;
    }

    public final int getStepCount() {
        return this.stepCount;
    }

    /**
     * Instances start inactive, so Game.findFreeItem can hand them out from the pool; stepCount -1
     * is the same default that spawn sets.
     */
    public EffectSprite() {
        SpriteObject.setStage(stage);
        this.active = false;
        this.stepCount = -1;
    }

    /**
     * Silently does nothing when the pool has no free slot. Otherwise it fully resets the slot's
     * motion and frame state before use, because slots are reused between effects.
     */
    static void spawn(int posX, int posY, int group, int cellIndex, int duration, int velX, int velY, int type, int kind) {
        EffectSprite slot = (EffectSprite) Game.findFreeItem(Game.effectPool);
        if (slot == null) {
            return;
        }

        slot.posX = posX;
        slot.posY = posY;
        slot.group = group;
        slot.kind = kind;
        lastKind = kind;
        slot.status = 0;
        slot.frameIndex = 0;
        slot.timeLeft = duration;
        slot.active = true;
        slot.frameOffset = 0;
        // Velocity starts at zero and only the kinds handled in the switch below get a nonzero
        // value; the others stay still or move in updateMotion.
        slot.velX = 0;
        slot.velY = 0;
        slot.width = 20;
        slot.height = 20;
        slot.stepCount = -1;
        lastActive = slot.active;

        // Drops every cached magic image except groups 16, 19 and 20 (used by placeAt and startAt)
        // and 25. Any other group is therefore always null after this loop and is reloaded just
        // below.
        for (int i = 0; i < ResourceLoader.magicIcons.length; i++) {
            if (i != 19 && i != 20 && i != 16 && i != 25) {
                ResourceLoader.magicIcons[i] = null;
            }
        }

        // The image name is "mg" followed by the group number, for example "mg7" for group 7.
        if (ResourceLoader.magicIcons[group] == null) {
            ResourceLoader.magicIcons[group] = ResourceLoader.loadImage(12, new StringBuffer().append("mg").append(group).toString());
        }

        switch (slot.kind) {
            case 0:
                slot.velX = -16;
                break;
            case 1:
                slot.velX = -4;
                break;
            case 2:
                slot.velX = -6;
                break;
            case 4:
                // Kind 4 aims at the target foe, measured from the effect's centre 10 px above
                // posY (half of the 20 px height). Each table entry is scaled by 8 and shifted
                // right 6, i.e. by 8/64: an entry of 64 gives a speed of 8.
                int angle = ResourceLoader.angleBetween(Game.foes[Actor.targetFoe].posX - slot.posX, Game.foes[Actor.targetFoe].posY - (slot.posY - (slot.height >> 1)));
                slot.velX = ResourceLoader.angleTable[angle] * 8 >> 6;
                // The second component reads the entry 10 steps further on, wrapping at 40, a
                // quarter of a 40-step turn; this gives the perpendicular axis from the same
                // table.
                slot.velY = ResourceLoader.angleTable[(angle + 10) % 40] * 8 >> 6;
                break;
            case 9:
            case 10:
                slot.velX = 8;
                break;
            case 11:
                // Kinds 11 and 15 aim at the target hero from posY itself; kind 15 scales by 24
                // instead of 8, so it travels three times as fast.
                angle = ResourceLoader.angleBetween(Game.heroes[Actor.targetHero].posX - slot.posX, Game.heroes[Actor.targetHero].posY - slot.posY);
                slot.velX = ResourceLoader.angleTable[angle] * 8 >> 6;
                slot.velY = ResourceLoader.angleTable[(angle + 10) % 40] * 8 >> 6;
                break;
            case 13:
                slot.velY = 4;
                break;
            case 15:
                angle = ResourceLoader.angleBetween(Game.heroes[Actor.targetHero].posX - slot.posX, Game.heroes[Actor.targetHero].posY - slot.posY);
                slot.velX = ResourceLoader.angleTable[angle] * 24 >> 6;
                slot.velY = ResourceLoader.angleTable[(angle + 10) % 40] * 24 >> 6;
                break;
            case 28:
                slot.velX = -4;
        }
    }

    /**
     * Places a static effect of group 16 with no time limit; the group and status are fixed and
     * not taken from the arguments.
     */
    final void placeAt(int x, int y, int group) {
        this.posX = x;
        this.posY = y;
        this.group = 16;
        this.status = 0;
        this.active = true;
        this.timeLeft = -1;
    }

    /**
     * Uses group 20 when Actor.critical is set and 19 otherwise, both untimed; those two image
     * groups survive the cache clearing in spawn.
     */
    final void startAt(int x, int y) {
        this.posX = x;
        this.posY = y;
        if (Actor.critical) {
            this.group = 20;
        } else {
            this.group = 19;
        }

        this.status = 0;
        this.active = true;
        this.timeLeft = -1;
    }

    /**
     * Restarts an existing effect from frame 0 with kind -1, so updateMotion does nothing for it.
     * Its lifetime is the frame count of its current status minus 2: a 6-frame animation gets
     * timeLeft 4.
     */
    static void restartAt(EffectSprite effect, int group, int x, int y) {
        effect.group = group;
        effect.posX = x;
        effect.posY = y;
        effect.frameIndex = 0;
        effect.kind = -1;
        effect.timeLeft = ResourceLoader.effectAnimations[effect.group][effect.status].length - 2;
        effect.active = true;
    }

    /**
     * The post-decrement means an effect with timeLeft 2 is painted three times: 2 becomes 1, 1
     * becomes 0, and at 0 it is deactivated, leaving timeLeft at -1.
     */
    public final void drawTimed(Graphics graphics) {
        this.paint(graphics);
        if (this.timeLeft != -1 && this.timeLeft-- <= 0) {
            this.active = false;
        }

    }

    /**
     * Floating number: it lasts 15 ticks and rises as timeLeft falls, because y is posY +
     * timeLeft. digitRow is this number's own digit row.
     */
    final void setup(int x, int y, int amount, int row) {
        this.posX = x;
        this.posY = y;
        this.active = true;
        this.timeLeft = 15;
        this.amount = amount;
        digitRow = row;
    }

    /**
     * The digit image is split into 10 columns and 5 rows, so each cell is a tenth of its width
     * and a fifth of its height, and digitRow chooses the row. Countdown and deactivation follow
     * the same rule as drawTimed.
     */
    final void paintNumber(Graphics graphics) {
        if (this.active) {
            ResourceLoader.drawNumberCentered(graphics, this.amount, Camera.toScreenX(this.posX), Camera.toScreenY(this.posY + this.timeLeft), ResourceLoader.colorNumImage.getWidth() / 10, ResourceLoader.colorNumImage.getHeight() / 5, digitRow, ResourceLoader.colorNumImage);
            if (this.timeLeft != -1 && this.timeLeft-- <= 0) {
                this.active = false;
            }
        }

    }

    /**
     * Effects use the status number directly as the animation index.
     */
    public final int getAnimIndex(int index) {
        return index;
    }

    /**
     * Loops the animation and, on every tick, runs updateMotion with the already advanced frame,
     * so last-frame checks fire on the tick that reaches length - 1.
     */
    final void loopFrame() {
        if (this.frameIndex < ResourceLoader.effectAnimations[this.group][this.status].length - 1) {
            ++this.frameIndex;
        } else {
            this.frameIndex = 0;
        }

        this.updateMotion();
    }

    /**
     * Plays the animation once: after the last frame it wraps to 0 and deactivates. Unlike
     * loopFrame, it never runs updateMotion.
     */
    final void stepFrame() {
        if (this.frameIndex < ResourceLoader.effectAnimations[this.group][this.status].length - 1) {
            ++this.frameIndex;
        } else {
            this.frameIndex = 0;
            this.active = false;
        }

    }

    /**
     * Most kinds end either when the frame reaches the last one or when a position limit is
     * passed. They then clear active, reset the frame and apply their effect once.
     */
    private void updateMotion() {
        switch (this.kind) {
            case 0:
                // Kind 0 sweeps across the rows at enemyPositions 1, 3 and 5, relative to the
                // camera, bouncing off the left edge. Past x 240 it reverses and drops to the next
                // row. The checks run in sequence, so after a drop the next row's block matches
                // and moves it again in the same tick.
                if (this.posY == ResourceLoader.enemyPositions[1] + Camera.viewY) {
                    this.posX += this.velX;
                    if (this.posX - Camera.viewX < 0) {
                        this.velX = -this.velX;
                    }

                    if (this.posX - Camera.viewX > 240) {
                        this.velX = -this.velX;
                        this.posY = ResourceLoader.enemyPositions[3] + Camera.viewY;
                    }
                }

                if (this.posY == ResourceLoader.enemyPositions[3] + Camera.viewY) {
                    this.posX += this.velX;
                    if (this.posX - Camera.viewX < 0) {
                        this.velX = -this.velX;
                    }

                    if (this.posX - Camera.viewX > 240) {
                        this.velX = -this.velX;
                        this.posY = ResourceLoader.enemyPositions[5] + Camera.viewY;
                    }
                }

                if (this.posY == ResourceLoader.enemyPositions[5] + Camera.viewY) {
                    this.posX += this.velX;
                    if (this.posX - Camera.viewX < 0) {
                        this.velX = -this.velX;
                    }

                    if (this.posX - Camera.viewX > 240) {
                        // The final pass starts at absolute x 440 on row 1 minus one pixel; that
                        // offset keeps it apart from the first sweep row.
                        this.posX = 440;
                        this.posY = ResourceLoader.enemyPositions[1] - 1 + Camera.viewY;
                        this.velX = -64;
                    }
                }

                if (this.posY == ResourceLoader.enemyPositions[1] - 1 + Camera.viewY) {
                    this.posX += this.velX;
                    // With viewX 0 the pass starts at 440 and moves 64 a tick; after 10 ticks it
                    // is at -200, not yet below, and on the 11th tick, at -264, it ends and hits
                    // all foes.
                    if (this.posX - Camera.viewX < -200) {
                        this.active = false;
                        this.frameIndex = 0;
                        hitAllFoes();
                    }
                }
                break;
            case 1:
                // Kind 1 slides left at its spawn speed of -4 until it reaches hero 0. It then
                // moves hero 0 to x 480, switches to frame 1 and speeds up to -8.
                if (this.posX > Game.heroes[0].posX) {
                    this.frameIndex = 0;
                    this.posX += this.velX;
                } else {
                    Game.heroes[0].posX = 480;
                    if (this.frameIndex == 0) {
                        this.frameIndex = 1;
                    }

                    this.velX = -8;
                    this.posX += this.velX;
                    // The target foe is hit while Character.hitPending is set, once the effect has
                    // moved left of that foe.
                    if (this.posX < Game.foes[Actor.targetFoe].posX && Character.hitPending) {
                        Character.hitTargetFoe();
                    }

                    if (this.posX < -30) {
                        this.active = false;
                        this.frameIndex = 0;
                    }
                }
                break;
            case 2:
                this.posX += this.velX;
                // Kind 2 ends, and hits every active foe, on the first tick its box is outside the
                // view as reported by Camera.intersectsView.
                if (!Camera.intersectsView(this.posX, this.posY, this.width, this.height)) {
                    this.active = false;
                    this.frameIndex = 0;
                    hitAllFoes();
                }
                break;
            case 3:
            case 5:
                // Kinds 3, 5, 6 and 8 act alike: on reaching the last frame they hit every active
                // foe.
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    hitAllFoes();
                }
                break;
            case 4:
                // Kind 4 carries the hero at ResourceLoader.cursorPos along with it by the same
                // velocity each tick.
                this.posX += this.velX;
                this.posY += this.velY;
                Game.heroes[ResourceLoader.cursorPos].posX += this.velX;
                Game.heroes[ResourceLoader.cursorPos].posY += this.velY;
                if (this.posX < Game.foes[Actor.targetFoe].posX && Character.hitPending) {
                    Character.hitTargetFoe();
                }

                if (!Camera.intersectsView(this.posX, this.posY, this.width, this.height)) {
                    this.active = false;
                    this.frameIndex = 0;
                    this.velX = 0;
                    this.velY = 0;
                    // On leaving the view it stops and rewinds the target foe's animation to frame
                    // 0.
                    Game.foes[Actor.targetFoe].frameIndex = 0;
                }
                break;
            case 6:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    hitAllFoes();
                }
                break;
            case 7:
                // Kind 7 hits only the target foe, not all foes.
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    Character.hitTargetFoe();
                }
                break;
            case 8:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    hitAllFoes();
                }
                break;
            case 9:
                this.posX += this.velX;
                // Kind 9 flies right at 8 a tick and ends on reaching the target hero's x, then
                // hits that hero.
                if (this.posX >= Game.heroes[Actor.targetHero].posX) {
                    this.active = false;
                    this.frameIndex = 0;
                    hitTargetHero();
                }
                break;
            case 10:
                this.posX += this.velX;
                // Kind 10 ends 50 px right of hero 0.
                if (this.posX >= Game.heroes[0].posX + 50) {
                    this.active = false;
                    this.frameIndex = 0;

                    // memberCount - 1 leaves out the last actor. Actors in status 8 are left
                    // unchanged.
                    for (int i = 0; i < Game.memberCount - 1; i++) {
                        if (Game.heroes[i].status != 8) {
                            Game.heroes[i].setState((byte) 3);
                        }
                    }
                }
                break;
            case 11:
            case 15:
                // The arrival check uses the position from the previous tick and runs before
                // move(); on arrival the velocity is zeroed first.
                if (this.posX >= Game.heroes[Actor.targetHero].posX) {
                    this.active = false;
                    this.frameIndex = 0;
                    this.velX = 0;
                    this.velY = 0;
                    hitTargetHero();
                }

                move();
                break;
            case 12:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;

                    for (int i = 0; i < Game.memberCount - 1; i++) {
                        if (Game.heroes[i].status != 8) {
                            Game.heroes[i].setState((byte) 3);
                        }
                    }
                }
                break;
            case 13:
                // Kind 13 pushes the attacking foe down 4 px a tick until it is more than 10 px
                // below hero row 5, relative to the camera.
                Game.foes[Block.attackingFoe].posY += this.velY;
                move();
                if (Game.foes[Block.attackingFoe].posY > Game.heroPositions[5] + 10 + Camera.viewY) {
                    this.active = false;
                    this.frameIndex = 0;

                    for (int i = 0; i < Game.memberCount - 1; i++) {
                        if (Game.heroes[i].status != 8) {
                            Game.heroes[i].setState((byte) 3);
                        }
                    }
                }
                break;
            case 14:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    hitTargetHero();
                }
                break;
            case 18:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    // Kind 18 sets the target hero's state directly, with no dodge check.
                    Game.heroes[Actor.targetHero].setState((byte) 3);
                    this.frameIndex = 0;
                }
                break;
            case 21:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    // Kinds 21 to 23 heal actors 0, 1 and 2 by 5x actor 2's level, capped at
                    // maxHp, and show the amount.
                    Game.heroes[0].hp += Game.heroes[2].level * 5;
                    // With actor 2 at level 7 the gain is 35, so hp 90 of maxHp 100 first becomes
                    // 125 and is then clamped to 100.
                    if (Game.heroes[0].hp > Game.heroes[0].maxHp) {
                        Game.heroes[0].hp = Game.heroes[0].maxHp;
                    }

                    Game.spawnNumber(Game.heroes[0].posX - 5, Game.heroes[0].posY - 45, Game.heroes[2].level * 5, 2);
                }
                break;
            case 22:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    Game.heroes[1].hp += Game.heroes[2].level * 5;
                    if (Game.heroes[1].hp > Game.heroes[1].maxHp) {
                        Game.heroes[1].hp = Game.heroes[1].maxHp;
                    }

                    Game.spawnNumber(Game.heroes[1].posX - 5, Game.heroes[1].posY - 45, Game.heroes[2].level * 5, 2);
                }
                break;
            case 23:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    Game.heroes[2].hp += Game.heroes[2].level * 5;
                    if (Game.heroes[2].hp > Game.heroes[2].maxHp) {
                        Game.heroes[2].hp = Game.heroes[2].maxHp;
                    }

                    Game.spawnNumber(Game.heroes[2].posX - 5, Game.heroes[2].posY - 45, Game.heroes[2].level * 5, 2);
                }
                break;
            case 24:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    // Kind 24 first revives the hero under the cursor if it is in status 8: it
                    // returns it to state 0 and writes its own index back into Game.slots. It then
                    // heals 300, capped at maxHp.
                    if (Game.heroes[ResourceLoader.cursorPos].status == 8) {
                        Game.heroes[ResourceLoader.cursorPos].setState((byte) 0);
                        Game.slots[ResourceLoader.cursorPos] = (byte) ResourceLoader.cursorPos;
                    }

                    Game.heroes[ResourceLoader.cursorPos].hp += 300;
                    if (Game.heroes[ResourceLoader.cursorPos].hp > Game.heroes[ResourceLoader.cursorPos].maxHp) {
                        Game.heroes[ResourceLoader.cursorPos].hp = Game.heroes[ResourceLoader.cursorPos].maxHp;
                    }

                    Game.spawnNumber(Game.heroes[ResourceLoader.cursorPos].posX - 5, Game.heroes[ResourceLoader.cursorPos].posY - 45, 300, 2);
                }
                break;
            case 25:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    // Kind 25 gives only the target foe a shield lasting 6000.
                    Game.foes[Actor.targetFoe].hasShield = true;
                    Game.foes[Actor.targetFoe].shieldLeft = 6000;
                }
                break;
            case 26:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;

                    // Kind 26 poisons every foe that is active at that moment; inactive foes are
                    // skipped.
                    for (int i = 0; i < Game.foes.length; i++) {
                        if (Game.foes[i].active) {
                            Game.foes[i].hasPoison = true;
                            Game.foes[i].poisonLeft = 6000;
                        }
                    }
                }
                break;
            case 27:
                // Kind 27 ends by time, not by frame: it fires when the drawTimed countdown
                // reaches 1, setting burn for 196 on the hero under the cursor.
                if (this.timeLeft == 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    Game.heroes[ResourceLoader.cursorPos].burnLeft = 196;
                    Game.heroes[ResourceLoader.cursorPos].isBurning = true;
                }
                break;
            case 28:
                // Kind 28 moves left at 4 until it is more than 155 px left of hero 0. The break
                // inside the block leaves the switch, so move() no longer runs once it is past
                // that point.
                if (this.posX < Game.heroes[0].posX - 155) {
                    // Returns early, so lastActive is not updated while waiting. Once the effect has
                    // passed 155 left of actor 0, the stun is applied on each tick that timeLeft
                    // is not positive.
                    if (this.timeLeft > 0) {
                        return;
                    }

                    // Every active foe is stunned for 588. The effect stays active, so this
                    // repeats on each later tick.
                    for (int i = 0; i < Game.foes.length; i++) {
                        if (Game.foes[i].active) {
                            Game.foes[i].isStunned = true;
                            Game.foes[i].stunLeft = 588;
                        }
                    }

                    break;
                }

                move();
                break;
            case 29:
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                    // Kind 29 sets the active hero's energy to 0 and guard to 30, and stops the
                    // battle.
                    Game.heroes[Character.activeHero].energy = 0;
                    Game.heroes[Character.activeHero].guard = 30;
                    Game.battleRunning = false;
                }
                break;
            case 30:
                // Kind 30 only ends with its animation and changes no other state.
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;
                }
                break;
            case 66:
            case 88:
                // Kinds 66 and 88 share the ending used by kinds 10 and 12.
                if (this.frameIndex == ResourceLoader.effectAnimations[this.group][this.getAnimIndex(this.status)].length - 1) {
                    this.active = false;
                    this.frameIndex = 0;

                    for (int i = 0; i < Game.memberCount - 1; i++) {
                        if (Game.heroes[i].status != 8) {
                            Game.heroes[i].setState((byte) 3);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Not reached when kind 28 returns early.
        lastActive = this.active;
    }

    /**
     * Each active foe records its own pool index in foeSlot before its state change, so it knows
     * which slot it occupies.
     */
    private static void hitAllFoes() {
        for (int i = 0; i < Game.foes.length; i++) {
            if (Game.foes[i].active) {
                Game.foes[i].foeSlot = i;
                Game.foes[i].setState((byte) 3);
            }
        }

    }

    /**
     * When Actor.dodged is set the target hero goes to state 6 instead of the hit state 3.
     */
    private static void hitTargetHero() {
        if (Actor.dodged) {
            Game.heroes[Actor.targetHero].setState((byte) 6);
        } else {
            Game.heroes[Actor.targetHero].setState((byte) 3);
        }

    }

    /**
     * Only kind 34 uses render mode 1.
     */
    final int getRenderMode() {
        return this.kind == 34 ? 1 : 0;
    }

    /**
     * The shared frame is selected by group and animation index.
     */
    final short getFrameIndex(int index) {
        return ResourceLoader.effectAnimations[this.group][index][this.frameIndex];
    }

    /**
     * Frame indices are 1-based, so index 1 reads entry 0.
     */
    final short[] getFrameData(int index) {
        return ResourceLoader.effectFrames[this.group][index - 1];
    }

    /**
     * The sign of index is dropped; index -3 gives idx 2 and copies entries 8 to 11 of the group's
     * rectangle table into a new four-element array.
     */
    final short[] getPartData(int index, int type) {
        int idx = Math.abs(index) - 1;
        short[] result = new short[4];

        for (int i = 0; i < result.length; i++) {
            result[i] = ResourceLoader.effectRects[this.group][(idx << 2) + i];
        }

        return result;
    }

    /**
     * The image index is taken by absolute value, like the part index, and looked up in the magic
     * image cache that spawn fills.
     */
    final Image getImage(int index) {
        return ResourceLoader.magicIcons[Math.abs(index)];
    }
}
