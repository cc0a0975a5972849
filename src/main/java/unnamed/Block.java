/*
 * Runs one enemy in a turn-based fight. init loads its stats from a profile row, and pickTarget
 * chooses a living hero and an attack, then enters the matching status. act runs once per tick: it
 * applies what the current status does at this frame, then calls update, which advances the frame
 * and switches to nextStatus when the animation ends. Every status change goes through setState,
 * and setState(0) calls pickTarget at once, so a finished animation usually leads straight into
 * the next attack. Enemies share static state with each other and with the heroes, including
 * attackingFoe, foeAction, skillFlash, effectsEnabled, defeatedCount and the critical flag.
 */
package unnamed;

public final class Block extends Actor {

    /**
     * Sorts enemy type numbers into four groups, and init stores the row holding the type in
     * groupIndex. Each type from 0 to 34 appears in exactly one row, and type 32 alone forms the
     * last row.
     */
    private static int[][] typeGroups =
            {{0, 1, 2, 6, 7, 16, 17, 18, 19, 20, 21, 34},
                    {3, 4, 9, 10, 12, 15, 22, 23, 24, 25, 26},
                    {8, 5, 11, 13, 14, 27, 28, 29, 30, 31, 33},
                    {32}};
    /**
     * Slot of the enemy that is attacking right now, written by act in statuses 2, 9, 10 and 11
     * from its slot argument.
     */
    static int attackingFoe;
    /**
     * Shared by all enemies. Group 39 sets it one frame before the end of status 9, and this class
     * never clears it.
     */
    static boolean skillFlash;
    /**
     * Attack chosen by the latest pickTarget call, 2, 9 or 11, which pickTarget then maps to a
     * status by group. It is static, so whichever enemy picks next overwrites it.
     */
    static int foeAction;
    /**
     * Cleared by update while any pooled effect is still active at the end of an attack animation,
     * which stops act from spawning more effects. It is set again once the enemy has gone back to
     * its spawn point.
     */
    private static boolean effectsEnabled = true;
    /**
     * gold is added to the fight total on defeat. typeIndex is the enemyInfo row and becomes -1
     * once the enemy is defeated. groupIndex is a row of typeGroups.
     */
    int gold, typeIndex, groupIndex;
    // Slot of this enemy in Game.foes.
    int foeSlot;
    /**
     * When set, status 8 awards this enemy's experience twice. init clears it.
     */
    boolean doubleExperience;
    // Enemies defeated in the current fight.
    static int defeatedCount;

    /**
     * Reads the first twelve entries of the profile row as group, level, hp, attack, defense,
     * speed, dodge, crit, hit, width, height and gold, then resets every status flag so a reused
     * slot starts fresh.
     */
    final void init(int foeSlot, int type, int x, int y, boolean hasBonus) {
        short[] profile = ResourceLoader.enemyInfo[type];
        this.group = profile[0];
        this.level = profile[1];
        this.hp = profile[2];
        this.attack = profile[3];
        this.defense = profile[4];
        this.speed = profile[5];
        this.dodge = profile[6];
        this.crit = profile[7];
        this.hit = profile[8];
        this.width = profile[9];
        this.height = profile[10];
        this.gold = profile[11];
        this.typeIndex = type;
        this.foeSlot = foeSlot;
        // Screen coordinates become world coordinates by adding the camera offset: x 100 with
        // viewX 20 gives 120. The same point is kept as the spawn point that attacks return to
        // through moveTo.
        int originX = x + Camera.viewX;
        this.posX = originX;
        this.spawnX = originX;
        int originY = y + Camera.viewY;
        this.posY = originY;
        this.spawnY = originY;
        // setState copies nextFrameOffset into frameOffset on each change, so both start at 0
        // here.
        this.frameOffset = 0;
        this.nextFrameOffset = 0;
        // When the selection is 0, the profile's defense value is replaced with 40.
        if (Camera.getSceneId() == 0) {
            this.defense = 40;
        }
        this.doubleExperience = false;
        this.active = true;
        this.hasPoison = false;
        this.hasShield = false;
        this.isStunned = false;
        this.energy = 0;
        this.status = 0;
        this.nextStatus = 0;
        this.frameDelay = 2;
        this.frameIndex = 0;
        // Shared by all enemies, so setting up any one of them restarts the defeat count for the
        // fight.
        defeatedCount = 0;
        this.shieldLeft = 0;

        for (int typeGroup = 0; typeGroup < typeGroups.length; typeGroup++) {
            for (int i = 0; i < typeGroups[typeGroup].length; i++) {
                // break leaves only the inner loop, so the scan carries on through the later
                // groups. If the type is in no typeGroup, groupIndex keeps whatever value it already
                // had.
                if (type == typeGroups[typeGroup][i]) {
                    this.groupIndex = typeGroup;
                    break;
                }
            }
        }
    }

    /**
     * Counts a defeat toward the current stage goal only when the stage state is 1, the goal kind
     * is 2 and type equals the goal's target type. Progress is capped at the goal count: with a
     * count of 5 and progress 4, this defeat makes it 5 and marks the stage done. The follow-up
     * runs only while stageLocked is false, and it sets stageLocked. That follow-up is a queued
     * dialog for stages 2, 5 and 10, or stage state 2 for stage 14.
     */
    private static void countDefeat(int type) {
        if (GameData.stageStates[GameData.getCurrentStage()] != 1 || GameData.stageGoals[GameData.getCurrentStage()][0] != 2 || type != GameData.stageGoals[GameData.getCurrentStage()][1]) {
            return;
        }
        GameData.setProgress(GameData.getProgress() + 1);
        if (GameData.getProgress() >= GameData.stageGoals[GameData.getCurrentStage()][2]) {
            GameData.setProgress(GameData.stageGoals[GameData.getCurrentStage()][2]);
            GameData.setStageDone(true);
            if (!stageLocked) {
                stageLocked = true;
                switch (GameData.getCurrentStage()) {
                    case 2:
                        Game.queuedDialog = 244;
                        break;
                    case 5:
                        Game.queuedDialog = 247;
                        break;
                    case 10:
                        Game.queuedDialog = 249;
                        break;
                    case 14:
                        GameData.stageStates[14] = 2;
                        break;
                }
            }
        }
    }

    /**
     * Does nothing unless group exceeds 4, battleRunning is false and tickEffects(196) returns
     * true. In that case status 0 stays as it is, so update calls setState(0) again, and with it
     * pickTarget, each time the idle animation ends.
     */
    private void pickTarget() {
        if (this.group > 4 && !Game.battleRunning && tickEffects(196)) {
            // Candidates are the indices of heroes whose status is not 8, the number this class
            // uses for defeat, so a downed hero is never chosen.
            targetCandidates.removeAllElements();

            for (int k = 0; k < Game.heroes.length; k++) {
                if (Game.heroes[k].status != 8) {
                    targetCandidates.addElement(new Integer(k));
                }
            }

            int rndIndex = ResourceLoader.randomRange(0, targetCandidates.size());
            targetHero = (Integer) targetCandidates.elementAt(rndIndex);
            // The enemy commits to an attack only if the chosen hero is active. Otherwise nothing
            // changes until the next call.
            if (Game.heroes[targetHero].active) {
                this.aimAt(Game.heroes[targetHero].posX, Game.heroes[targetHero].posY + Game.getAttackOffsetY(this.group, this.foeSlot));

                // Kind 0 enemies and shielded ones always use action 2. Any other enemy is kind 1
                // or 2 and draws from randomInt(0, 4): 3 gives 11, 4 gives 11 for kind 1 and 9 for
                // kind 2, and any other value gives 2.
                if (this.getKind() == 0 || this.hasShield) {
                    foeAction = 2;
                } else {
                    int rndAct = ResourceLoader.randomInt(0, 4);
                    switch (rndAct) {
                        default:
                            foeAction = 2;
                            break;
                        case 3:
                            foeAction = 11;
                            break;
                        case 4:
                            if (this.getKind() == 1) {
                                foeAction = 11;
                            } else {
                                foeAction = 9;
                            }
                            break;
                    }
                }

                // Action 2 is a close attack for most groups: posX jumps to the anchor x at the
                // hero's height and status 2 begins. Groups 20, 21, 30 and 39 use status 10
                // instead. Group 21 first moves to 90 less than the hero's x, and group 30 lines
                // up with the hero's y.
                if (foeAction == 2) {
                    if (this.group != 21 && this.group != 20 && this.group != 30 && this.group != 39) {
                        this.posX = this.getAnchorX();
                        this.posY = Game.heroes[targetHero].posY;
                        this.setState((byte) 2);
                    } else {
                        if (this.group == 21) {
                            this.moveTo(Game.heroes[targetHero].posX - 90, Game.heroes[targetHero].posY);
                        }
                        if (this.group == 30) {
                            this.moveTo(this.posX, Game.heroes[targetHero].posY);
                        }
                        this.setState((byte) 10);
                    }
                } else if (foeAction == 11) {
                    // Groups 24 and 30 line up with the hero's y and enter status 7, which
                    // setState chains into 11. Groups 13, 27 and 39 attack from where they stand,
                    // and groups 32 and 33 stand at the anchor x minus 30.
                    switch (this.group) {
                        case 13:
                            this.setState((byte) 11);
                            break;
                        case 24:
                        case 30:
                            this.moveTo(this.posX, Game.heroes[targetHero].posY);
                            this.setState((byte) 7);
                            break;
                        case 27:
                        case 39:
                            this.setState((byte) 11);
                            break;
                        case 32:
                        case 33:
                            this.posX = this.getAnchorX() - 30;
                            this.posY = Game.heroes[targetHero].posY;
                            this.setState((byte) 11);
                            break;
                        default:
                            this.posX = this.getAnchorX();
                            this.posY = Game.heroes[targetHero].posY;
                            this.setState((byte) 11);
                            break;
                    }
                } else if (foeAction == 9) {
                    // Before status 9, group 39 moves 80 to the right and group 13 moves to
                    // heroPositions[3] minus 10, plus the camera y.
                    if (this.group == 39) {
                        this.moveTo(this.posX + 80, this.posY);
                    }
                    if (this.group == 13) {
                        this.moveTo(this.posX, Game.heroPositions[3] - 10 + Camera.viewY);
                    }
                    this.setState((byte) 9);
                }
            }
        }
    }


    /**
     * Sorts enemy types into three sets of attacks. Kind 0 covers any type not listed and always
     * uses action 2. Kind 1 covers types 21 and 23, which can also use 11. Kind 2 covers types 20,
     * 22 and 24 to 27, which can use 11 and 9.
     */
    private int getKind() {
        switch (typeIndex) {
            default:
                return 0;
            case 20:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
                return 2;
            case 21:
            case 23:
                return 1;
        }
    }

    /**
     * Restarts the animation at frame 0 with zero velocity. Status 0 runs pickTarget at once, and
     * that can call setState again, so after setState(0) the enemy may already be in status 2, 7,
     * 9, 10 or 11. Status 6 also steps the enemy 40 pixels left, and act moves it back to spawn
     * when that animation ends.
     */
    final void setState(byte status) {
        this.status = status;
        this.frameOffset = nextFrameOffset;
        if (this.status == 7) {
            // nextStatus is the state that update() enters when this animation finishes. Status 7
            // chains into 11. Every other status falls back to 0, which picks a new target.
            this.nextStatus = 11;
        } else {
            this.nextStatus = 0;
        }

        this.frameIndex = 0;
        velX = 0;
        velY = 0;
        switch (this.status) {
            default:
                break;
            case 0:
                this.pickTarget();
                break;
            case 2:
                break;
            case 6:
                this.frameIndex = 0;
                this.posX -= 40;
        }
    }

    /**
     * Advances the frame for the current status and switches to nextStatus once frameIndex reaches
     * getFrameCount. act calls this after its own checks, so a check there for frameIndex ==
     * getFrameCount() sees the last frame exactly once before the switch.
     */
    public final void update() {
        switch (status) {
            case 0:
                // Status 0 advances one frame each time frameTimer runs out. With frameDelay 2 the
                // timer goes 2, 1, 0, and on the tick it is found at 0 it resets to 2 and the
                // frame moves on, so each frame lasts three ticks.
                if (frameIndex < this.getFrameCount()) {
                    if (frameTimer-- <= 0) {
                        frameTimer = frameDelay;
                        this.frameIndex++;
                    }
                } else {
                    this.setState(this.nextStatus);
                }
                break;
            case 7:
                // Status 7 advances one frame per tick, with no delay.
                if (frameIndex < this.getFrameCount()) {
                    this.frameIndex++;
                } else {
                    this.setState(this.nextStatus);
                }
                break;
            case 9:
            case 10:
            case 11:
                if (frameIndex < this.getFrameCount()) {
                    this.frameIndex++;
                } else {
                    // Once skillFlash is set, kind 39 holds its last frame and never returns to
                    // spawn.
                    if (this.group == 39 && skillFlash) {
                        return;
                    }
                    // While any pooled effect is still active, the enemy waits here and returns
                    // early on every tick. Groups 20, 27 and 39 hold their final frame, and the
                    // rest replay the animation from frame 0.
                    for (int i = 0; i < Game.effectPool.length; i++) {
                        if (Game.effectPool[i].active) {
                            effectsEnabled = false;
                            if (this.group != 20 && this.group != 39 && this.group != 27) {
                                this.frameIndex = 0;
                            }

                            return;
                        }
                    }
                    // Only once no effect remains does the enemy go back to spawn, reset energy
                    // and clear battleRunning, which lets pickTarget choose again. effectsEnabled
                    // comes back on after the switch.
                    this.moveTo(this.spawnX, this.spawnY);
                    this.energy = 0;
                    Game.battleRunning = false;
                    this.setState(this.nextStatus);
                    effectsEnabled = true;
                }
                break;
            default:
                if (frameIndex < this.getFrameCount()) {
                    this.frameIndex++;
                } else {
                    this.setState(this.nextStatus);
                }
        }
    }

    /**
     * Returns 1 for groups 32 and 33 and 0 for every other group, matching the groups getAnimIndex
     * gives a separate row in status 11.
     */
    final int getRenderMode() {
        if (this.group == 32 || this.group == 33) {
            return 1;
        }

        return 0;
    }


    /**
     * Handles the current status for the enemy in the given slot, then advances the frame through
     * update at the end.
     */
    final void act(int slot) {
        switch (status) {
            case 0:
                this.pickTarget();
                break;
            case 2:
                attackingFoe = slot;
                // rollHit is called with a fresh roll on every tick of this state, not once per
                // attack.
                final int hitRoll = ResourceLoader.randomInt(1, 100);
                lastRoll = hitRoll;
                rollHit(hitRoll, this.crit, Game.heroes[targetHero].dodge, this.hit);
                // The hit resolves on the final frame using dodged from the latest rollHit. The
                // hero enters 6 on a dodge and 3 otherwise, the same numbers this class uses for
                // dodging and being hit.
                if (this.frameIndex == this.getFrameCount()) {
                    if (dodged) {
                        Game.heroes[targetHero].setState((byte) 6);
                    } else {
                        Game.heroes[targetHero].setState((byte) 3);
                    }
                }

                // In the same tick the enemy returns to spawn with energy 0. update then falls to
                // its default branch and switches to nextStatus, 0 for status 2, so a new target
                // is picked.
                if (this.frameIndex == this.getFrameCount()) {
                    this.moveTo(this.spawnX, this.spawnY);
                    this.energy = 0;
                }
                break;
            case 3:
                // On the first frame, the first free slot in hitEffects starts 15 pixels above this
                // actor. If every slot is busy, nothing is shown.
                if (frameIndex == 0) {
                    for (int effect = 0; effect < Game.hitEffects.length; effect++) {
                        if (!Game.hitEffects[effect].active) {
                            Game.hitEffects[effect].startAt(this.posX, this.posY - 15);
                            break;
                        }
                    }
                }

                // Damage is computed once, on the final frame of the hit animation, from the
                // action of the active hero.
                if (this.frameIndex == this.getFrameCount()) {
                    int damage = 0;
                    // Magics 0 and 1 use the defense formula, replaced on a critical by attack * 3
                    // / 2, and then multiply by 2 or 3. Magic 2 multiplies by 5 / 2. With defense
                    // 40 and attack 50 the base is 31, so magic 1 deals 93 and magic 2 deals 31 *
                    // 5 / 2 = 77.
                    if (heroAction == 11) {
                        switch (ResourceLoader.selectedMagic) {
                            case 0: /* fallthrough */
                            case 1:
                                damage = (100 - this.defense) * Game.heroes[Character.activeHero].attack / 100 + 1;
                                if (Block.critical) {
                                    damage = Game.heroes[Character.activeHero].attack * 3 / 2;
                                }
                                damage = damage * (ResourceLoader.selectedMagic != 1 ? 2 : 3);
                                break;
                            case 2:
                                damage = (100 - this.defense) * Game.heroes[Character.activeHero].attack / 100 + 1;
                                damage = damage * 5 / 2;
                                break;
                        }
                    } else if (heroAction == 9) {
                        if (Character.activeHero == 0) {
                            damage = Game.heroes[Character.activeHero].attack * 6;
                        } else {
                            damage = Game.heroes[Character.activeHero].attack * 5;
                        }
                    } else if (heroAction == 2 || heroAction == 10) {
                        // Damage falls as defense rises. With defense 40 and attack 50 this gives 60 * 50
                        // / 100 + 1 = 31. The +1 keeps the result at least 1 while defense stays at
                        // or below 100.
                        damage = (100 - this.defense) * Game.heroes[Character.activeHero].attack / 100 + 1;
                        // A critical also ignores defense: attack 50 gives 50 * 3 / 2 + 5 = 80.
                        if (Block.critical) {
                            damage = Game.heroes[Character.activeHero].attack * 3 / 2 + 5;
                        }
                    }
                    // Spreads damage by up to a tenth either way using integer division, so for 31
                    // the bounds are -3 and 3. A heroAction not handled above leaves damage at 0,
                    // with both bounds at 0.
                    final int spreadDamage = damage + ResourceLoader.randomInt(-damage * 10 / 100, damage * 10 / 100);
                    damage = spreadDamage;
                    // A burning hero doubles the spread damage. Then difficulty 0 doubles it again
                    // and difficulty 2 halves it with a right shift. Other difficulties leave it
                    // unchanged.
                    if (Game.heroes[Character.activeHero].isBurning) {
                        damage = spreadDamage << 1;
                    }
                    switch (Game.difficulty) {
                        case 0:
                            damage <<= 1;
                            break;
                        case 2:
                            damage >>= 1;
                            break;
                    }
                    // hp is this actor's remaining health. It reaching zero or
                    // below triggers state 8 further down.
                    this.hp -= damage;
                    // The number appears 45 pixels above and 4 to the left of the enemy, in style
                    // 1 for a critical and style 0 otherwise.
                    if (Block.critical) {
                        Game.spawnNumber(this.posX - 4, this.posY - 45, damage, 1);
                    } else {
                        Game.spawnNumber(this.posX - 4, this.posY - 45, damage, 0);
                    }
                }

                // A defeated enemy is removed from the target list by its own slot during an area
                // attack, or by targetFoe otherwise, and then enters status 8.
                if (this.frameIndex == this.getFrameCount() && this.hp <= 0) {
                    if (ResourceLoader.areaAttack) {
                        ResourceLoader.removeTarget(this.foeSlot);
                    } else {
                        ResourceLoader.removeTarget(targetFoe);
                    }
                    this.setState((byte) 8);
                }

                break;
            case 6:
                if (this.frameIndex == this.getFrameCount()) {
                    this.moveTo(this.spawnX, this.spawnY);
                }
                break;
            case 8:
                // setState(8) is followed in the same act call by update, which moves the frame
                // from 0 to 1. The rewards below are therefore paid on the next tick.
                if (this.frameIndex == 1) {
                    // Type 33 adds to the gold total but gives no fight reward.
                    if (this.typeIndex != 33) {
                        ResourceLoader.fightExperience += this.level * 6;
                        if (this.doubleExperience) {
                            // Doubles this award alone: a total of 100 with level 10 becomes
                            // 160, then 220.
                            ResourceLoader.fightExperience += this.level * 6;
                        }
                    }

                    ResourceLoader.fightGold = ResourceLoader.fightGold + this.gold;
                    // findFreeLane returns -1 when no lane is free, and then no panel is placed.
                    final int lane = Game.findFreeLane();
                    if (lane != -1) {
                        Game.buttonPanels[lane].placeAt(this.posX, this.posY - 10, 16);
                    }
                }

                // On the final frame the defeat is counted for the fight and for the stage goal.
                // Only after that is the slot cleared.
                if (this.frameIndex == this.getFrameCount()) {
                    defeatedCount++;
                    countDefeat(this.typeIndex);
                    this.active = false;
                    // typeIndex -1 marks the slot as free. countDefeat has already read the type
                    // above.
                    this.typeIndex = -1;
                }
                break;
            // Status 9 sets critical on every tick. Its group effects spawn one frame before the
            // end, and only while effectsEnabled holds.
            case 9:
                critical = true;
                attackingFoe = slot;
                switch (this.group) {
                    case 13:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            EffectSprite.spawn(this.posX + 5, this.posY - 10, 13, 0, -1, 0, 0, -1, 13);
                        }
                        break;
                    case 24:
                        if (this.frameIndex == this.getFrameCount()) {
                            // memberCount - 1 is the number of fighters in Game.heroes, so each
                            // of them is sent to state 3.
                            for (int k = 0; k < Game.memberCount - 1; k++) {
                                if (Game.heroes[k].status != 8) {
                                    Game.heroes[k].setState((byte) 3);
                                }
                            }
                        }
                        break;
                    case 30:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            EffectSprite.spawn(this.posX + 40, this.posY - 20, 10, 0, -1, 0, 0, -1, 10);
                        }
                        break;
                    case 32:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            // Group 32's effect goes at a fixed screen point shifted by the
                            // camera, not at the enemy.
                            EffectSprite.spawn(180 + Camera.viewX, 320 + Camera.viewY, 3, 0, -1, 0, 0, -1, 66);
                        }
                        break;
                    case 33:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            // Group 33 spawns one effect 100 pixels above each of three hero
                            // positions, read from heroPositions as x, y pairs.
                            EffectSprite.spawn(Game.heroPositions[0], Game.heroPositions[1] - 100, 8, 0, -1, 0, 0, -1, 88);
                            EffectSprite.spawn(Game.heroPositions[2], Game.heroPositions[3] - 100, 8, 0, -1, 0, 0, -1, 88);
                            EffectSprite.spawn(Game.heroPositions[4], Game.heroPositions[5] - 100, 8, 0, -1, 0, 0, -1, 88);
                        }
                        break;
                    case 39:
                        // Sets skillFlash only once, which later freezes this kind at the end
                        // of its animation in update().
                        if (this.frameIndex == this.getFrameCount() - 1 && !skillFlash) {
                            skillFlash = true;
                        }
                        break;
                }

                break;
            // Status 10 rolls on every tick like status 2, but here it only spawns a group effect
            // one frame before the end.
            case 10:
                attackingFoe = slot;
                final int hitValue = ResourceLoader.randomInt(1, 100);
                lastRoll = hitValue;
                rollHit(hitValue, this.crit, Game.heroes[targetHero].dodge, this.hit);
                switch (this.group) {
                    case 20:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            EffectSprite.spawn(this.posX + 28, this.posY - 60, 15, 0, -1, 0, 0, -1, 15);
                        }
                        break;
                    case 21:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            EffectSprite.spawn(this.posX + 40, this.posY - 23, 14, 0, -1, 0, 0, -1, 14);
                        }
                        break;
                    case 30:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            EffectSprite.spawn(this.posX + 35, this.posY - 20, 9, 0, -1, 0, 0, -1, 9);
                        }
                        break;
                    case 39:
                        if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                            EffectSprite.spawn(this.posX, this.posY - 52, 11, 0, -1, 0, 0, -1, 11);
                        }
                        break;
                }

                break;
            // Status 11 rolls on every tick. Groups 39 and 27 only spawn an effect, and 39 also
            // clears critical. Every other group except 13 resolves the hit on the final frame the
            // same way as status 2.
            case 11:
                attackingFoe = slot;
                final int hitId = ResourceLoader.randomInt(1, 100);
                lastRoll = hitId;
                rollHit(hitId, this.crit, Game.heroes[targetHero].dodge, this.hit);
                if (this.group == 39) {
                    critical = false;
                    if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                        // Group 39's effect is placed on hero 1, whichever hero was targeted.
                        EffectSprite.spawn(Game.heroes[1].posX - 20, Game.heroes[1].posY + 10, 12, 0, -1, 0, 0, -1, 12);
                    }
                } else if (this.group == 27) {
                    if (this.frameIndex == this.getFrameCount() - 1 && effectsEnabled) {
                        EffectSprite.spawn(Game.heroes[targetHero].posX, Game.heroes[targetHero].posY + 30, 18, 0, -1, 0, 0, -1, 18);
                    }
                } else if (this.group != 13) {
                    if (this.frameIndex == this.getFrameCount()) {
                        if (dodged) {
                            Game.heroes[targetHero].setState((byte) 6);
                        } else {
                            Game.heroes[targetHero].setState((byte) 3);
                        }
                    }

                    if (this.frameIndex == this.getFrameCount()) {
                        this.moveTo(this.spawnX, this.spawnY);
                        this.energy = 0;
                    }
                }

                if (group == 13) {
                    // If foes[1] is active it is repositioned onto the target at frame 7.
                    // Otherwise foes[0] is pushed into state 9 on every tick of this state.
                    if (Game.foes[1].active) {
                        if (this.frameIndex == 7 && Game.foes[1].active) {
                            Game.foes[1].posX = this.getAnchorX();
                            Game.foes[1].posY = Game.heroes[targetHero].posY + Game.getAttackOffsetY(this.group, this.foeSlot);
                            Game.foes[1].setState((byte) 2);
                        }
                    } else {
                        Game.foes[0].setState((byte) 9);
                    }
                }
                break;
        }

        // update runs after the status logic, so a status set above by setState starts advancing
        // within the same tick.
        this.update();
    }

    /**
     * Maps a status to an animation row. Statuses 0, 6, 7, 14 and 16 give 0, statuses 2 and 10
     * give 1, and statuses 3 and 8 give 2. Status 11 gives 3, or 5 for groups 32 and 33, and
     * status 9 gives 4. Any other status gives -1.
     */
    final int getAnimIndex(int status) {
        switch (status) {
            case 16:
            case 0:
            case 7:
            case 14:
            case 6:
                return 0;
            case 2:
            case 10:
                return 1;
            case 8:
            case 3:
                return 2;
            case 11:
                if (group == 32 || group == 33) {
                    return 5;
                }
                return 3;
            case 9:
                return 4;
        }
        return -1;

    }
}
