/*
 * Runs a linear task chain. stages, stageOpenTypes, stageGoals and stageRewards each hold one row
 * per task, and stageStates tracks each task as 0, 1 or 2. updateTasks is the driver and is called
 * with an event number, or -1 for a check not tied to an event. It first tries to finish
 * in-progress tasks through checkCondition, granting rewards with applyReward and starting
 * dialogues through Game. It then tries to open the next unopened task through isStageReady.
 * advanceProgress and the setters feed the shared counters that checkCondition reads, and
 * drawTaskBanner shows the result for currentStage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * In stages, column 1 set to -1 opens a task without isStageReady, and column 2 set to -1 finishes
 * it without checkCondition. Columns 3 and 4 are the opening and finishing events. Columns 5, 6
 * and 7 are the dialogues for opening, for a talk before completion and for completion, and column
 * 9 is the reward item (-1 for none). Nonpositive events in columns 3 and 4 allow a system check
 * when their absolute value equals column 12 or 8; e.g. row 1 holds -2 and 2, and -3 and 3.
 */
public final class GameData {

    //任务步骤表，每行对应一个任务
    public static final short[][] stages = new short[][]{
        new short[] { 0 , 1 , 0 , -99 , -2 , -99 , -99 , -99 , 2 , -1 , 0 , -1 , -1 },
        new short[] { 0 , 1 , 0 , -2 , -3 , -99 , -99 , -99 , 3 , -1 , 0 , -1 , 2 },
        new short[] { 0 , 1 , 0 , -3 , -5 , -99 , -99 , -99 , 5 , -1 , 0 , -1 , 3 },
        new short[] { 0 , 1 , 0 , -5 , -6 , -99 , -99 , -99 , 6 , -1 , 1 , -1 , 5 },
        new short[] { 0 , 1 , 0 , -6 , -8 , -99 , -99 , -99 , 8 , -1 , 0 , -1 , 6 },
        new short[] { 0 , 1 , 0 , -8 , -10 , -99 , -99 , -99 , 10 , -1 , 0 , -1 , 8 },
        new short[] { 0 , 1 , 0 , -10 , -11 , -99 , -99 , -99 , 11 , -1 , 0 , -1 , 10 },
        new short[] { 0 , 1 , 0 , -11 , -13 , -99 , -99 , -99 , 13 , -1 , 0 , -1 , 11 },
        new short[] { 0 , 1 , 0 , -13 , -14 , -99 , -99 , -99 , 14 , -1 , 2 , -1 , 13 },
        new short[] { 0 , 1 , 0 , -14 , -15 , -99 , -99 , -99 , 15 , -1 , 0 , -1 , 14 },
        new short[] { 0 , 1 , 0 , -15 , -17 , -99 , -99 , -99 , 17 , -1 , 0 , -1 , 15 },
        new short[] { 0 , 1 , 0 , -17 , -18 , -99 , -99 , -99 , 18 , -1 , 0 , -1 , 17 },
        new short[] { 0 , 1 , 0 , -18 , -20 , -99 , -99 , -99 , 20 , -1 , 0 , -1 , 18 },
        new short[] { 0 , 1 , 0 , -20 , -21 , -99 , -99 , -99 , 21 , -1 , 0 , -1 , 20 },
        new short[] { 0 , 1 , 0 , -21 , -23 , -99 , -99 , -99 , 23 , -1 , 0 , -1 , 21 },
        new short[] { 0 , 1 , 0 , -23 , -24 , -99 , -99 , -99 , 24 , -1 , 0 , -1 , 23 },
        new short[] { 0 , 1 , 0 , -24 , -26 , -99 , -99 , -99 , 26 , -1 , 0 , -1 , 24 },
        new short[] { 0 , 1 , 0 , -26 , -27 , -99 , -99 , -99 , 27 , -1 , 0 , -1 , 26 },
        new short[] { 0 , 1 , 0 , -27 , -99 , -99 , -99 , -99 , -1 , -1 , 0 , -1 , 27 },
    };

    //任务开启条件类型
    private static final byte[][] stageOpenTypes = new byte[][]{
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
        {0, -1 },
    };

    //任务完成条件：类型，ID，数量
    public static final byte[][] stageGoals = new byte[][]{
        {5,2,-1},
        {5,3,-1},
        {5,5,-1},
        {5,6,-1},
        {5,8,-1},
        {5,10,-1},
        {5,11,-1},
        {5,13,-1},
        {5,14,-1},
        {5,15,-1},
        {5,17,-1},
        {5,18,-1},
        {5,20,-1},
        {5,21,-1},
        {5,23,-1},
        {5,24,-1},
        {5,26,-1},
        {5,27,-1},
        {5,-1,-1},
    };

    //任务奖励：类型，数量
    private static final short[][] stageRewards = new short[][]{
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
        new short[] {-1,0,},
    };

    /**
     * Only open type 0 is handled: the task is ready once row s - 1 is finished (state 2), so s
     * must be at least 1, and every other type returns false. For task 8 each successful call
     * repeats the item removal below.
     */
    private static boolean isStageReady(int s) {
        int slot;

        switch (stageOpenTypes[s][0]) {
            case 0:   //前一任务已完成即可开启
                if (stageStates[s - 1] == 2) {
                    switch (s) {
                        // Task 8 additionally consumes items counted against task 7's requirement,
                        // calling removeItem once per unit of progress for each matching slot.
                        case 8:
                            for (slot = 0; slot < Player.items.length; slot++) {
                                if (Player.items[slot][0] == stageGoals[7][1] && Player.items[slot][4] >= stageGoals[7][2]) {
                                    for (int i = 0; i < progress; i++) {
                                        Player.removeItem(slot, 12);
                                    }
                                }
                            }
                            break;
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * complete is raised whenever a task opens or finishes, except task 8 on the event paths, and
     * is read through isComplete; dialogPending marks that a completion dialogue started during
     * the current updateTasks call.
     */
    private static boolean complete, dialogPending;
    /**
     * currentStage is the task drawn by drawTaskBanner and counted by advanceProgress. npcSlot
     * indexes Game.units[0] for the unit whose dialogId and npcType are used. progress is the
     * type-3 counter and also the removal count for item goals.
     */
    private static int currentStage, npcSlot, progress;
    private static boolean stageDone;
    //任务状态：0 未开启，1 进行中，2 已完成
    static byte[] stageStates = new byte[stages.length];

    static boolean isStageDone() {
        return stageDone;
    }

    static boolean isComplete() {
        return complete;
    }

    static int getCurrentStage() {
        return currentStage;
    }

    static int getProgress() {
        return progress;
    }

    static int getNpcSlot() {
        return npcSlot;
    }

    static void setStageDone(boolean flag) {
        stageDone = flag;
    }

    static void setComplete(boolean flag) {
        complete = flag;
    }

    static void setCurrentStage(int stage) {
        currentStage = stage;
    }

    static void setProgress(int count) {
        progress = count;
    }

    static void setNpcSlot(int slot) {
        npcSlot = slot;
    }

    static boolean isAvailable() {
        // Goal type 0 is always available and type 4 never is. Other types ask checkCondition with
        // event -1, which tests without consuming items; e.g. a type-1 goal is available while the
        // inventory holds enough of the item.
        if (stageGoals[currentStage][0] == 0) {
            return true;
        }
        if (stageGoals[currentStage][0] == 4) {
            return false;
        } else {
            return checkCondition(currentStage, -1);
        }
    }

    static void drawTaskBanner(Graphics g) {
        // Clips to the full 240 by 320 screen and draws two parts of transImages[1] as the banner
        // background.
        g.setClip(0, 0, 240, 320);
        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.transImages[1].getWidth(), 22, 0, 143, ResourceLoader.transImages[1]);
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.transImages[1].getHeight() - 6, ResourceLoader.transImages[1].getWidth(), 6, 0, 165, ResourceLoader.transImages[1]);

        // State 1 shows one of two prefixes (task 0 or a later task) before the task's text from
        // Game.textTable[0]; state 2 shows the reward or a plain completion line; state 0 draws
        // only the background.
        if (stageStates[currentStage] == 1) {
            if (currentStage == 0) {
                Game.drawShadowText(g, ("\u5f53\u524d\u4efb\u52a1:") + Game.textTable[0][currentStage], 120, 148, 0xa058e8, Graphics.HCENTER | Graphics.TOP);
            } else {

                Game.drawShadowText(g, ("\u4efb\u52a1\u66f4\u65b0:") + Game.textTable[0][currentStage], 120, 148, 0xa058e8, Graphics.HCENTER | Graphics.TOP);

            }
        } else if (stageStates[currentStage] == 2) {//奖励为-1时只提示任务完成
            if (stages[currentStage][9] != -1) {
                if (currentStage == 0) {
                    Game.drawWrappedText(g, "\u5f97\u5230\u6b66\u5668", 120, 148, 11, Graphics.HCENTER | Graphics.TOP);
                } else {

                    // Type 1 shows stageRewards column 1 as a gold amount; task 0's fixed line
                    // above ignores stageRewards.
                    switch (stageRewards[currentStage][0]) {
                        case 1:
                            Game.drawWrappedText(g, ("\u5f97\u5230") + stageRewards[currentStage][1] + ("\u91d1\u94b1"), 120, 148, 11, Graphics.HCENTER | Graphics.TOP);
                            break;
                        default:
                            // Non-gold rewards show the name and count that applyReward stored in
                            // rewardItem and rewardCount.
                            Game.drawWrappedText(g, ("\u5f97\u5230") + ResourceLoader.equipNames[ResourceLoader.rewardItem] + ("*") + ResourceLoader.rewardCount, 120, 148, 11, Graphics.HCENTER | Graphics.TOP);
                            break;
                    }
                }
            } else {
                Game.drawWrappedText(g, ("\u4efb\u52a1\u5b8c\u6210"), 120, 148, 11, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    //计数类任务进度加一
    static void advanceProgress() {
        // Counts only for the current task while it is in progress with goal type 3. Reaching the
        // goal count does not finish the task; that happens when updateTasks calls checkCondition.
        // Tasks 3 and 13 set Game.stageFlag to 1 or 0 on every call once the count is reached.
        if (stageStates[currentStage] == 1 && stageGoals[currentStage][0] == 3) {
            progress++;
            // npcType minus 29 indexes defeatedFlags, so npcType must be at least 29 for the hero
            // slot in use.
            Game.defeatedFlags[Game.units[0][npcSlot].npcType - 29] = 1;
            if (progress >= stageGoals[currentStage][2]) {
                if (currentStage == 3) {
                    Game.stageFlag = 1;
                    return;
                }
                if (currentStage == 13) {
                    Game.stageFlag = 0;
                }
                return;
            }
        }
    }

    static void updateTasks(int event) {
        int s;

        // First pass: try to finish each in-progress task; the loop does not stop early, so
        // several tasks can be handled in one call.
        for (s = 0; s < stages.length; s++) {  //判断进行中的任务是否达成完成条件
            if (stageStates[s] == 1) {
                if (event != -1) {
                    // The event is this task's finishing event: a column 2 of -1 finishes it at
                    // once, otherwise checkCondition decides and may consume items.
                    if (stages[s][4] == event) {
                        if (stages[s][2] != -1) {
                            if (checkCondition(s, event)) {
                                // A checked finish clears progress, stageDone and stageLocked;
                                // task 8 leaves complete unchanged.
                                stageStates[s] = 2;
                                if (s != 8) {
                                    complete = true;
                                }
                                resetStageState();

                                // A dialogue starts only when facesTalkTarget(true) holds; the
                                // completion dialogue sets dialogPending, so the opening pass is
                                // skipped for this call.
                                if (stages[s][7] != -1 && Game.facesTalkTarget(true)) {
                                    Game.triggerEvent(1, stages[s][7]);
                                    Game.changeMode(6);
                                    dialogPending = true;
                                }

                                if (stages[s][9] != -1) {
                                    applyReward(s);
                                }

                            } else {
                                // Condition not met: with column 6 set, the before-completion
                                // dialogue plays when the event also opens this task, otherwise
                                // the unit's dialogue; changeMode(6) runs even if no dialogue was
                                // triggered.
                                if (stages[s][6] != -1) {
                                    if (stages[s][3] == event && Game.facesTalkTarget(true)) {
                                        Game.triggerEvent(1, stages[s][6]);
                                        Game.changeMode(6);
                                    } else {
                                        if (Game.facesTalkTarget(true)) {
                                            // Task 5 gets a fixed dialogue 16 when not yet done,
                                            // in place of the hero's own dialogId.
                                            if (s == 5) {
                                                Game.triggerEvent(1, 16);
                                            } else {
                                                Game.triggerEvent(1, Game.units[0][npcSlot].dialogId);
                                            }
                                        }
                                        Game.changeMode(6);
                                    }
                                }

                            }
                        } else {

                            // A column 2 of -1 finishes without checkCondition and without
                            // resetStageState, and here task 8 does raise complete.
                            stageStates[s] = 2;
                            complete = true;
                            if (stages[s][7] != -1 && Game.facesTalkTarget(true)) {
                                Game.triggerEvent(1, stages[s][7]);
                                Game.changeMode(6);
                                dialogPending = true;
                            }

                            if (stages[s][9] != -1) {
                                applyReward(s);
                            }
                        }

                    } else {

                        // Any other event replays dialogue column 6 if it is the opening event.
                        // Otherwise units of npcType 48 and 49 get a scene-based dialogue: scene 7
                        // gives (7 - 1) / 6 = 1, so 4 or 13.
                        if (stages[s][3] == event && Game.facesTalkTarget(true)) {
                            Game.triggerEvent(1, stages[s][6]);
                            Game.changeMode(6);
                        } else {
                            if (Game.facesTalkTarget(true)) {
                                if (Game.units[0][npcSlot].npcType == 48) {
                                    Game.triggerEvent(2, 3 + (Camera.getSceneId() - 1) / 6);
                                } else if (Game.units[0][npcSlot].npcType == 49) {
                                    Game.triggerEvent(2, 12 + (Camera.getSceneId() - 1) / 6);
                                } else {
                                    Game.triggerEvent(1, Game.units[0][npcSlot].dialogId);
                                }
                                Game.changeMode(6);
                            }
                        }
                    }


                } else {//event为-1时由系统检查

                    // System check: a nonpositive finishing event whose absolute value equals
                    // column 8 lets checkCondition finish the task with no dialogue or reward;
                    // e.g. row 1 (-3 and 3) finishes when Session.lastScript is 3.
                    if (stageStates[s] == 1 && stages[s][4] <= 0) {
                        if (Math.abs(stages[s][4]) == stages[s][8] && checkCondition(s, event)) {
                            stageStates[s] = 2;
                            complete = true;
                            resetStageState();
                        }
                    }
                }
            }
        }

        // Returning here leaves the next task closed until a later call; dialogPending is cleared
        // first.
        if (dialogPending) {
            dialogPending = false;
            return;
        }

        // Second pass: open unopened tasks in order, stopping at the first one whose predecessor
        // is still in progress.
        for (s = 1; s < stages.length; s++) {  //判断后续任务是否可以开启
            if (stageStates[s] == 0) {
                if (s != 0 && stageStates[s - 1] == 1) {
                    break;
                }
                if (event != -1) {
                    // With column 1 set, the task opens only if isStageReady agrees and becomes
                    // currentStage; with column 1 of -1 it opens at once, but currentStage is not
                    // updated. A failed readiness test or an unrelated event plays the unit's own
                    // dialogId.
                    if (stages[s][3] == event) {
                        if (stages[s][1] != -1) {
                            if (isStageReady(s)) {
                                stageStates[s] = 1;
                                currentStage = s;
                                if (s != 8) {
                                    complete = true;
                                }
                                if (stages[s][5] != -1 && Game.facesTalkTarget(true)) {
                                    Game.triggerEvent(1, stages[s][5]);
                                    Game.changeMode(6);
                                }
                            } else {
                                if (Game.facesTalkTarget(true)) {
                                    Game.triggerEvent(1, Game.units[0][npcSlot].dialogId);
                                    Game.changeMode(6);
                                }
                            }
                        } else {
                            stageStates[s] = 1;
                            complete = true;
                            if (stages[s][5] != -1 && Game.facesTalkTarget(true)) {
                                Game.triggerEvent(1, stages[s][5]);
                                Game.changeMode(6);
                            }
                        }
                    } else {
                        if (Game.facesTalkTarget(true)) {
                            Game.triggerEvent(1, Game.units[0][npcSlot].dialogId);
                            Game.changeMode(6);
                        }
                    }
                } else {//event为-1时由系统检查
                    // Opening by system check needs the previous task finished, a nonpositive
                    // opening event whose absolute value equals column 12 (row 1: -2 and 2),
                    // column 1 not -1, and isStageReady; it then switches to mode 16 without a
                    // dialogue.
                    if (stageStates[s - 1] == 2 && stages[s][3] <= 0
                            && Math.abs(stages[s][3]) == stages[s][12] && stages[s][1] != -1
                            && isStageReady(s)) {
                        stageStates[s] = 1;
                        currentStage = s;
                        complete = true;
                        Game.changeMode(16);
                    }
                }
            }
        }

        // Both exits clear the flag, so it never carries into the next call.
        dialogPending = false;

    }

    /**
     * Runs only on a checked finish, so the next counting or flag goal starts from zero.
     */
    private static void resetStageState() {

        progress = 0;
        stageDone = false;
        Actor.stageLocked = false;
    }

    /**
     * Grants task stage's reward; rewardItem and rewardCount are set before the switch so the
     * banner can show them even when the type is 0.
     */
    static void applyReward(int stage) {
        ResourceLoader.rewardItem = stages[stage][9];
        ResourceLoader.rewardCount = stageRewards[stage][1];

        // Type 0 grants nothing and type 1 adds the count as gold; unlisted types grant nothing.
        switch (stageRewards[stage][0]) {
            case 0:
                return;
            case 1:
                Player.addGold(stageRewards[stage][1]);
                return;
            case 2:
                // Type 2 adds the item rewardCount times, e.g. count 3 gives three addItem calls.
                for (int n = 0; n < ResourceLoader.rewardCount; n++) {
                    Player.addItem((ResourceLoader.rewardItem),
                        ResourceLoader.shopItems[ResourceLoader.rewardItem][1],
                        ResourceLoader.shopItems[ResourceLoader.rewardItem][2], ResourceLoader.shopItems[ResourceLoader.rewardItem][ResourceLoader.shopItems[ResourceLoader.rewardItem].length - 1], -1);
                }
                return;
            case 3:
                // Type 3 with reward item 0 adds three copies of each of shopItems rows 0 to 144;
                // any other item is added once. addItem always takes columns 1 and 2 and the last
                // column of that shopItems row.
                if (stages[stage][9] == 0) {
                    for (int item = 0; item < 145; item++) {
                        for (int copy = 0; copy < 3; copy++) {
                            Player.addItem((ResourceLoader.shopItems[item][0]), ResourceLoader.shopItems[item][1], ResourceLoader.shopItems[item][2], ResourceLoader.shopItems[item][ResourceLoader.shopItems[item].length - 1], -1);
                        }
                    }
                } else {
                    Player.addItem((ResourceLoader.rewardItem), ResourceLoader.shopItems[ResourceLoader.rewardItem][1], ResourceLoader.shopItems[ResourceLoader.rewardItem][2], ResourceLoader.shopItems[ResourceLoader.rewardItem][ResourceLoader.shopItems[ResourceLoader.rewardItem].length - 1], -1);
                }
                return;
        }
    }

    /**
     * Tests task stage's finish condition for event; event equal to -1 never consumes items, only a
     * matching trigger event does.
     */
    static boolean checkCondition(int stage, int event) {

        // Unlisted goal types, and every type whose test fails, return false.
        switch (stageGoals[stage][0]) {
            case 0:
                // Type 0 passes when the event itself equals goal column 1.
                if (event != -1 && event == stageGoals[stage][1]) {
                    return true;
                }
                break;
            case 1:
                int slot;
                // Type 1 passes on the first slot holding item id column 1 with at least column 2
                // in its column 4. Items are removed progress times, so none when progress is 0,
                // and only for the finishing event and outside task 7, whose removal isStageReady
                // does when task 8 opens.
                for (slot = 0; slot < Player.items.length; slot++) {
                    if (Player.items[slot][0] == stageGoals[stage][1] && Player.items[slot][4] >= stageGoals[stage][2]) {
                        if (event != -1 && event == stages[stage][4] && stage != 7) {
                            for (int n = 0; n < progress; n++) {
                                Player.removeItem(slot, 12);
                            }
                        }
                        return true;
                    }
                }
                break;
            case 2:
                // Type 2 passes once setStageDone(true) was called; resetStageState clears the
                // flag.
                if (stageDone == true) {
                    return true;
                }
                break;
            case 3:
                if (progress >= stageGoals[stage][2]) {
                    return true;
                }
                break;
            case 4:
                // Type 4 never passes; on screen 0 it switches to mode 6, calling triggerEvent(1,
                // 26) first for task 8.
                if (Game.currentScreen == 0) {
                    if (stage == 8) {
                        Game.triggerEvent(1, 26);
                    }
                    Game.changeMode(6);
                }
                break;
            case 5:
                // Type 5 compares column 1 with Session.lastScript; the last row's -1 matches only
                // while lastScript is -1.
                if (stageGoals[stage][1] == Session.lastScript) {
                    return true;
                }
                break;
            case 6: {
                //需要同时拥有的效果及其数量
                byte[] effectIds = {57, 68, 44, 51};
                byte[] amounts = {10, 10, 10, 10};
                int[] slots = new int[effectIds.length];
                int found = 0;
                // Marks each required id that some slot holds (one bit per id); slots keeps the
                // last match.
                for (int e = 0; e < Player.items.length; e++) {
                    for (int n = 0; n < effectIds.length; n++) {
                        if (Player.items[e][0] == effectIds[n] && Player.items[e][4] >= amounts[n]) {
                            slots[n] = e;
                            found |= 1 << n;
                        }
                    }
                }

                // found equal to 15 means all four required items are held; only the finishing
                // event removes 10 of each, one removeItem call per unit.
                if (found == (1 << effectIds.length) - 1) {
                    if (event != -1 && event == stages[stage][4]) {
                        for (int n = 0; n < effectIds.length; n++) {
                            for (int c = 0; c < amounts[n]; c++) {
                                Player.removeItem(slots[n], 11);
                            }
                        }
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
