/*
 * Base sprite carrying per-actor battle state: stats, energy gauge, status-effect timers and spawn
 * point, plus static per-turn values such as the chosen target indices, the last roll's dodged and
 * critical outcome and the acting hero's action. tickEffects advances the gauge and timers and
 * reports when the actor may act. rollHit settles hit and critical from one roll. The getters map
 * group, animation and frame numbers onto ResourceLoader's tables for drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends SpriteObject {
    int level, jumpVelocity, gravityScale, frameAnimationOffset, mp, speed, rage;
    int maxRage = 100;
    int hitPoints, roleType, maxEnergy, fireTimer;
    int rangeThreshold, materialLevel, spawnSymbol, effectSymbol, equipSymbol, buffSymbol, scaleSymbol;
    int energy;
    int gearSymbol;
    /**
     * Home position; ActionHandler moves a caster back here when its magic action ends.
     */
    int spawnX, spawnY;

    /**
     * Written by rollHit for the most recent roll only; being static, one result is shared by all
     * actors.
     */
    static boolean dodged, critical;
    int actionCounter;
    /**
     * Indexes into Game.foes and Game.heroes, used by getAnchorX and ActionHandler.
     */
    static int targetFoe, targetSprite;
    static byte direction;
    static int targetHero;

    static Vector targetCandidates = new Vector();
    static boolean stageLocked;
    boolean active;
    boolean hasShield;
    int shieldLeft;
    boolean hasPoison;
    int poisonLeft;
    boolean isStunned;
    int stunLeft;
    boolean isBurning;
    int burnLeft;
    static int animationCooldown;
    // Battle stats shared by heroes (Character) and enemies (Block).
    int hp, attack, defense, hit, dodge, crit;
    int lastRoll;
    // Action the acting hero chose (2 attack, 9 rage skill, 11 magic); Block reads it when hit.
    static byte heroAction;

    /**
     * MP never drops below zero.
     */
    final void spendMp(int amount) {
        mp -= amount;

        if (mp < 0) {
            mp = 0;
        }
    }


    /**
     * 函数说明: 设置物体位置
     *
     * @param x 物体的 X 坐标
     * @param y 物体的 Y 坐标
     */
    public final void moveTo(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * While Game.isBusy() or stunned, only the stun timer runs, falling by speed per call; e.g.
     * stunLeft 10 with speed 6 clears after two calls. Otherwise energy grows by speed, burn wears
     * off by 4, and shield and poison wear off by level. Returns true only once energy is 196 and
     * the actor is neither stunned nor blocked by a busy game; energy is not reset here.
     */
    public final boolean tickEffects(int i) {
        if (Game.isBusy() || this.isStunned) {
            this.stunLeft -= this.speed;
            if (this.stunLeft < 0) {
                this.isStunned = false;
            }
        } else if (energy < 196) {
            this.energy += this.speed;
            // Energy is capped at 196; e.g. 190 plus a speed of 10 becomes 196.
            if (this.energy > 196) {
                this.energy = 196;
            }
            this.burnLeft -= 4;
            if (this.burnLeft < 0) {
                this.isBurning = false;
            }
            this.shieldLeft -= this.level;
            if (this.shieldLeft < 0) {
                this.hasShield = false;
            }
            this.poisonLeft -= this.level;
            if (this.poisonLeft < 0) {
                this.hasPoison = false;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * critical when roll is at most crit; dodged when roll exceeds hit-dodge+80, floored at 5,
     * e.g. dodge=100, hit=10 gives 5.
     */
    static void rollHit(int roll, int crit, int dodge, int hit) {
        if (roll <= crit) {
            critical = true;
        } else {
            critical = false;
        }
        int hitChance;
        // E.g. hit 30 and dodge 20 give 90, so rolls up to 90 land.
        if ((hitChance = hit - dodge + 80) < 5) {
            hitChance = 5;
        }
        if (roll <= hitChance) {
            dodged = false;
            return;
        }
        dodged = true;
    }

    public final int getAnchorX() {
        // Groups 1 and 3 stand 25 past the target foe's right edge (x 60 with width 40 gives 125);
        // other groups stand the target hero's width plus 10 left of that hero.
        switch (this.group) {
            case 1:
            case 3:
                return Game.foes[targetFoe].posX + Game.foes[targetFoe].width + 25;
        }
        return Game.heroes[targetHero].posX - Game.heroes[targetHero].width - 10;
    }

    public static void drawIcon(Graphics g, int x, int y, int index, Image img) {
        Camera.drawFrame(g, x, 6, 20, 18, index, img);
    }

    final void aimAt(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        ResourceLoader.angleBetween(dx, dy);
    }

    int getRenderMode() {
        if (this.frameOffset == 2) {
            return 1;
        }
        return 0;
    }

    short getFrameIndex(int anim) {
        return ResourceLoader.actorAnimations[this.group][anim][this.frameIndex];
    }

    short[] getFrameData(int index) {
        // index is 1-based: index 1 reads entry 0.
        return ResourceLoader.actorFrames[this.group][index - 1];
    }

    short[] getPartData(int id, int frame) {
        // The sign of id is ignored and it is 1-based; each part takes four shorts, so id -3
        // copies entries 8 to 11 of actorRects[frame] into a new array.
        int index = Math.abs(id) - 1;
        short[] data = new short[4];
        for (int i = 0; i < data.length; i++) {
            data[i] = ResourceLoader.actorRects[frame][(index << 2) + i];
        }
        return data;
    }

    Image getImage(int id) {
        return ResourceLoader.actorImages[id];
    }

    int getAnimIndex(int id) {
        // Maps action ids to animation rows and returns -1 for unlisted ids; heroAction values 2,
        // 9 and 11 give rows 1, 3 and 3.
        switch (id) {
            case 0:
            case 16:
                return 0;
            case 2:
            case 10:
                return 1;
            case 3:
                return 2;
            case 6:
                return 5;
            case 7:
            case 8:
                return 4;
            case 9:
            case 11:
                return 3;
            case 14:
                return 0;
        }
        return -1;
    }
}
