/*
 * Drives the battle side effects of a hero's skill animation. updateRageSkill fires a finisher
 * effect on the caster's last frame. updateMagic, on the first frame, moves the hero at
 * ResourceLoader.cursorPos next to the chosen foe. On the last frame it spawns the spell's effect
 * or direct hit and charges MP, and afterwards it returns the caster to its spawn point. Both
 * methods read shared static selections (activeHero, selectedMagic, cursorPos, targetFoe) and act
 * only when the caster's frameIndex equals 0, the last index or the frame count, so they expect to
 * be called on every frame of that animation.
 */
package unnamed;

//技能动画首帧与末帧的处理
public final class ActionHandler {
    private Game screen;
    private Character caster;
    /**
     * Static, so one flag gates updateMagic's first- and last-frame steps for every handler at
     * once; the return-to-spawn step at the end of updateMagic runs whatever its value.
     */
    static boolean active = true;

    public ActionHandler(Character caster) {
        this.screen = SpriteObject.stage;
        this.caster = caster;
    }

    /**
     * Acts only on the caster's last frame (frameIndex equal to getFrameCount() - 1): rage drops
     * to 0 and a finisher effect is spawned for heroes 0 to 2; any other activeHero value only
     * empties rage.
     */
    final void updateRageSkill() {
        if (this.caster.frameIndex == this.caster.getFrameCount() - 1) {
            this.caster.rage = 0;
            switch (Character.activeHero) {
                case 0:
                    // Effect positions are screen constants plus Camera.viewX and Camera.viewY;
                    // hero 0's finisher uses x 240 and the y stored at enemyPositions[1].
                    EffectSprite.spawn(240 + Camera.viewX,
                        ResourceLoader.enemyPositions[1] + Camera.viewY, 0, 0, -1, 0, 0, -1, 0);
                    return;
                case 1:
                    EffectSprite.spawn(80 + Camera.viewX, 320 + Camera.viewY, 3, 0, -1, 0, 0, -1, 3);
                    return;
                case 2:
                    EffectSprite.spawn(135 + Camera.viewX, 284 + Camera.viewY, 6, 0, -1, 0, 0, -1, 6);
                    break;
            }
        }
    }

    final void updateMagic() {
        // On the first frame the target is moved according to activeHero and selectedMagic before
        // the action plays.
        if (this.caster.frameIndex == 0 && active) {//首帧：调整目标位置
            // The foe chosen by Actor.targetFoe is the reference point; the one moved is
            // Game.heroes[cursorPos], held here as target.
            Block block = Game.foes[Actor.targetFoe];
            Character target = Game.heroes[ResourceLoader.cursorPos];
            switch (Character.activeHero) {
                case 0:
                    switch (ResourceLoader.selectedMagic) {
                        case 0:
                            // Hero 0 spells 0 and 1 shift that hero 40 left and align it with the
                            // foe (10 higher for spell 1); spell 0 also sets lastKind to -1, so
                            // the return step waits for the animation's end.
                            target.posX -= 40;
                            target.posY = block.posY;
                            EffectSprite.lastKind = -1;
                            break;
                        case 1:
                            target.posX -= 40;
                            target.posY = block.posY - 10;
                            break;
                    }
                    break;
                case 1:
                    switch (ResourceLoader.selectedMagic) {
                        case 0:
                            // Spells 0 and 3 put the hero 70 right of the foe's x; spells 2 and 4
                            // put it 50 or 30 left of hero 0, on hero 0's row.
                            target.posX = block.posX + 70;
                            target.posY = block.posY;
                            EffectSprite.lastKind = -1;
                            break;
                        case 1:
                            // The kind-4 effect is spawned before the hero is lifted 84, so it
                            // uses the unlifted position.
                            EffectSprite.spawn(target.posX, target.posY, 4, 0, -1, 0, 0, -1, 4);
                            target.posY -= 84;
                            break;
                        case 2:
                            target.posX = Game.heroes[0].posX - 50;
                            target.posY = Game.heroes[0].posY;
                            break;
                        case 3:
                            target.posX = block.posX + 70;
                            target.posY = block.posY;
                            break;
                        case 4:
                            target.posX = Game.heroes[0].posX - 30;
                            target.posY = Game.heroes[0].posY;
                            break;
                    }
                    break;
                case 2:
                    switch (ResourceLoader.selectedMagic) {
                        case 0:
                            // Hero 2's spells land past the foe's right edge: a foe at x 100 with
                            // width 40 gives 160 for spell 0 and 170 for spell 1.
                            target.posX = block.posX + block.width + 20;
                            target.posY = block.posY;
                            break;
                        case 1:
                            target.posX = block.posX + block.width + 30;
                            target.posY = block.posY;
                            break;
                    }
                    break;
            }
        }
        if (this.caster.frameIndex == this.caster.getFrameCount() - 1 && active) {//末帧：释放特效并扣除消耗
            Character target = Game.heroes[ResourceLoader.cursorPos];
            // Set on every last frame, whatever spell ran.
            Character.hitPending = true;
            switch (Character.activeHero) {
                case 0:
                    // Costs sit in one flat array with five entries per hero, read as
                    // spellCosts[selectedMagic + 5 * activeHero]; e.g. hero 2 spell 3 reads index
                    // 13.
                    int firstHeroCost = Game.spellCosts[ResourceLoader.selectedMagic];
                    switch (ResourceLoader.selectedMagic) {
                        case 0:
                            Character.hitTargetFoe();
                            break;
                        case 1:
                            EffectSprite.spawn(target.posX + 100, target.posY + 30, 1, 0, -1, 0, 0, -1, 1);
                            break;
                        case 2:
                            EffectSprite.spawn(Game.foes[0].posX + 140, target.posY - 20, 2, 0, -1, 0, 0, -1, 2);
                            break;
                        case 3:
                            EffectSprite.spawn(Game.heroes[ResourceLoader.cursorPos].posX, Game.heroes[ResourceLoader.cursorPos].posY, 26, 0, 33, 0, 0, -1, 27);
                            break;
                        case 4:
                            EffectSprite.spawn(target.posX - 30, target.posY, 24, 0, 40, 0, 0, -1, 28);
                            break;
                    }
                    // Mode 0 charges characters[0], since activeHero is 0 here, rather than the
                    // caster field.
                    Game.heroes[Character.activeHero].mp -= firstHeroCost;
                    break;
                case 1:
                    int secondHeroCost = Game.spellCosts[ResourceLoader.selectedMagic + 5];
                    switch (ResourceLoader.selectedMagic) {
                        case 0:
                            Character.hitTargetFoe();
                            break;
                        case 2:
                            EffectSprite.spawn(caster.posX - 50, caster.posY, 5, 0, -1, 0, 0, -1, 5);
                            break;
                        case 3:
                            EffectSprite.spawn(caster.posX - 50, caster.posY - 25, 22, 0, -1, 0, 0, -1, 25);
                            break;
                        case 4:
                            EffectSprite.spawn(caster.posX - 10, caster.posY - 22, 23, 0, -1, 0, 0, -1, 26);
                            break;
                    }
                    // mp is reduced directly here, without the zero floor that spendMp applies.
                    caster.mp -= secondHeroCost;
                    break;
                case 2:
                    int thirdHeroCost = Game.spellCosts[ResourceLoader.selectedMagic + 10];
                    switch (ResourceLoader.selectedMagic) {
                        case 0:
                            Character.hitTargetFoe();
                            break;
                        case 1:
                            EffectSprite.spawn(target.posX - 80, target.posY, 7, 0, 24, 0, 0, -1, 7);
                            break;
                        case 2:
                            // The three effects share x enemyPositions[0] and take their y from
                            // entries 1, 3 and 5, each raised by 100.
                            EffectSprite.spawn(ResourceLoader.enemyPositions[0] + Camera.viewX,
                                ResourceLoader.enemyPositions[1] - 100 + Camera.viewY, 8, 0, -1, 0, 0, -1, 8);
                            EffectSprite.spawn(ResourceLoader.enemyPositions[0] + Camera.viewX,
                                ResourceLoader.enemyPositions[3] - 100 + Camera.viewY, 8, 0, -1, 0, 0, -1, 8);
                            EffectSprite.spawn(ResourceLoader.enemyPositions[0] + Camera.viewX,
                                ResourceLoader.enemyPositions[5] - 100 + Camera.viewY, 8, 0, -1, 0, 0, -1, 8);
                            break;
                        case 3:
                            // Every character except status 8 gets an effect, with a kind of
                            // hero+21 per index.
                            for (int hero = 0; hero < Game.heroes.length; hero++) {
                                if (Game.heroes[hero].status != 8) {
                                    EffectSprite.spawn(Game.heroes[hero].posX, Game.heroes[hero].posY + 10, 21, 0, -1, 0, 0, -1, hero + 21);
                                }
                            }

                            break;
                        case 4:
                            EffectSprite.spawn(Game.heroes[ResourceLoader.cursorPos].posX, Game.heroes[ResourceLoader.cursorPos].posY + 10, 21, 0, -1, 0, 0, -1, 24);
                            break;
                    }
                    caster.mp -= thirdHeroCost;
                    break;
            }
        }
        // Kinds 1, 4, 5, 7, 25 and 26 are the final spawn arguments used for hero 0 spell 1, hero
        // 1 spells 1 to 4 and hero 2 spell 1. For these kinds the caster returns once lastActive
        // is false; for any other kind it returns when frameIndex reaches getFrameCount(), one
        // past the last frame.
        if (EffectSprite.lastKind != 4 && EffectSprite.lastKind != 5 && EffectSprite.lastKind != 1
                && EffectSprite.lastKind != 7 && EffectSprite.lastKind != 25 && EffectSprite.lastKind != 26) {
            if (this.caster.frameIndex == this.caster.getFrameCount()) {
                this.caster.moveTo(this.caster.spawnX, this.caster.spawnY);
                EffectSprite.lastKind = -1;
            }
        } else if (!EffectSprite.lastActive) {
            //特效播放完毕后回到原位
            this.caster.moveTo(this.caster.spawnX, this.caster.spawnY);
            // Jumping frameIndex to getFrameCount() matches neither 0 nor the last index, so later
            // calls skip the first- and last-frame steps and MP is not charged again.
            this.caster.frameIndex = this.caster.getFrameCount();
            EffectSprite.lastKind = -1;
            return;
        }
    }

}
