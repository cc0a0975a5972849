package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {

    private Thread gameThread = new Thread(this);


    static final Font font = Font.getFont(0, 0, 8);

    static int state;
    static int subState;


    /**
     * 当前的UI显示界面
     */
    static int currentScreen;

    static int mode;


    static int cursorRow;

    private static int cursorX;
    private static int cursorY;

    private static int backupX;
    private static int backupY;

    private SplashScreen config = new SplashScreen();


    static Player[] actors;


    static ResourceLoader assets;


    static Character[] enemies;


    static Player player;

    /**
     * 世界地图的 NPC数据 怪物
     */
    static Unit[][] units;

    static Unit boss;

    static Block[] effects;

    static EffectSprite boss2;

    static EffectSprite bonusEffect;

    static Collision[] effects3;

    // 待绘制的对象
    private static int[][] attackRects;
    private static int attackCount;

    static int gameMode;

    private static int animTick;

    private static int dialogPadX;

    private static int[] randomOptions;

    private static int alarmTicks;

    static byte phase;

    private static int energy;

    private static int[] cardIds;

    static int blinkCounter;

    private static int blinkState;

    static int screenHeight;

    static boolean exitPending;


    private static int[] fadeOverlay;

    private static int frameTicks;

    static int coins;

    static int[] counters;

    static int cameraX;

    static boolean bossActive;

    private static int[] indexTable;

    private static String[] textLines;

    private static int difficulty;

    static int enemyCount;

    static int[] anchorCoords;

    private static String message;

    static int lastMenu;


    private static void drawHpBars(Graphics g) {
        // 血条 框 背景 图片
        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.fightMenuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (mode != 6) {
            for (int i = 0; i < gameMode; ++i) {
                if (effects[i].active) {
                    // Icon x is 208 - energy, e.g. energy 50 puts it at 158. In mode 6 only the
                    // bar frame is drawn.
                    Block.drawIcon(g, 196 - effects[i].energy + 12, 6, 3, ResourceLoader.fightMenuImages[2]);
                }
            }

            // The loop stops at enemyCount - 1, like the draw queue in drawSortedSprites. Entries
            // in status 8 get no icon.
            for (int j = 0; j < enemyCount - 1; ++j) {
                if (enemies[j].active && enemies[j].status != 8) {
                    Character.drawIcon(g, 196 - enemies[j].energy + 12, 6, enemies[j].coinCount, ResourceLoader.fightMenuImages[2]);
                }
            }

        }
    }


    private void drawStatus(Graphics g) {
        // 选择菜单界面
        paintScreen(g);
        drawHpBars(g);

        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.fightMenuImages[3], 0,
                320 - ResourceLoader.fightMenuImages[3].getHeight() - ResourceLoader.fightMenuImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        int t_x = 0, tianblast = 0;
        Utils.tick++;
        // About half the frames shift the cursor up and the marker right by 1 px, giving a jitter.
        if (Utils.randomInt(10) < 5) {

            t_x = 1;
            tianblast = 1;
        }

        // 绘制游标 持续跳动
        g.drawImage(ResourceLoader.fightMenuImages[5],
                ResourceLoader.menuCursor * (ResourceLoader.fightMenuImages[3].getWidth() / 6 - 1),
                320 - ResourceLoader.fightMenuImages[3].getHeight()
                        - ResourceLoader.fightMenuImages[0].getHeight() - t_x,
                Graphics.TOP | Graphics.LEFT);
        Camera.drawFrame(g, ResourceLoader.menuCursor * (ResourceLoader.fightMenuImages[3].getWidth() / 6 - 1) + 4,
                320 - ResourceLoader.fightMenuImages[3].getHeight()
                        - ResourceLoader.fightMenuImages[0].getHeight() + 5 - t_x,
                ResourceLoader.fightMenuImages[4].getWidth() / 6, ResourceLoader.fightMenuImages[4].getHeight(), ResourceLoader.menuCursor,
                ResourceLoader.fightMenuImages[4]);


        // Places the marker left of the current character, offset by half its width, 6 px and the
        // marker's own width, in camera space.
        Camera.drawClippedFrame(g, enemies[Character.playerIndex].posX
                        - (enemies[Character.playerIndex].width >> 1) - 6 - ResourceLoader.fightMenuImages[9].getWidth() - Camera.viewX + tianblast,
                enemies[Character.playerIndex].posY
                        - (enemies[ResourceLoader.cursorPos].height >> 1) - 5 - Camera.viewY, ResourceLoader.fightMenuImages[9].getWidth(),
                ResourceLoader.fightMenuImages[9].getHeight(), 0, ResourceLoader.fightMenuImages[9]);

        // Mode 10 overlays the image and the red notice on top of the menu.
        if (mode == 10) {

            g.drawImage(ResourceLoader.gameImages[14], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xFF0000);
            g.drawString("怒气不足", 120, 60 + ((320 - ResourceLoader.gameImages[11].getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }


    private void drawBackdrop(Graphics g) {
        paintScreen(g);
        drawHpBars(g);
    }

    /**
     * Splits a 64 px column into total equal segments. The remainder goes below segment 0, so the
     * last segment ends at y 89. For example, total 3 gives h 21, remainder 1, and tops at 25, 47
     * and 68. With difficulty 0 the height is 0 and nothing shows. Otherwise total must not be 0.
     */
    private static void drawGauge(Graphics g, int index, int total) {
        g.setColor(0xffe484);

        int h = 0, reduce = 0;

        if (difficulty != 0) {
            h = 64 / total;
            reduce = 64 % total;
        }

        if (index == 0) {
            g.fillRect(159, 25 + h * index, 3, h);
        } else {
            g.fillRect(159, 25 + h * index + reduce, 3, h);
        }

    }


    private void drawSelectedMarker(Graphics g) {
        paintScreen(g);
        drawHpBars(g);
        int i = 0;
        Utils.tick++;
        if (Utils.randomInt(10) < 5) {
            i = 1;
        }
        // anchorCoords holds packed pairs: x at 2i and y at 2i + 1. These are screen positions, so
        // no camera offset is taken off.
        Camera.drawClippedFrame(g,
                anchorCoords[ResourceLoader.cursorPos << 1]
                        - (enemies[ResourceLoader.cursorPos].width >> 1) - 6 - ResourceLoader.fightMenuImages[9].getWidth() + i,
                anchorCoords[ResourceLoader.cursorPos << 1 | 1]
                        - (enemies[ResourceLoader.cursorPos].height >> 1) - 5, ResourceLoader.fightMenuImages[9].getWidth(),
                ResourceLoader.fightMenuImages[9].getHeight(), 0, ResourceLoader.fightMenuImages[9]);
    }


    /**
     * Fills cardIds with the indices of Player.shortEffects rows whose id is not -1 and whose
     * column 1 is not 9. energy counts every such row, even those that find no free cardIds slot,
     * so it can exceed cardIds.length.
     */
    static void resetGoods() {
        int price = 9;
        for (int j = 0; j < cardIds.length; j++) {
            cardIds[j] = -1;

        }
        energy = 0;


        if (Player.shortEffects != null && Player.shortEffects != null) {
            for (int m = 0; m < cardIds.length; m++) {
                cardIds[m] = -1;

            }
            energy = 0;
            for (int i = 0; i < Player.shortEffects.length; i++) {
                if (Player.shortEffects[i][0] != -1) {

                    int goodId = -1;

                    for (int j = 0; j < cardIds.length; j++) {
                        if (cardIds[j] == -1) {
                            goodId = j;
                            break;
                        }
                    }

                    if (Player.shortEffects[i][1] != price) {
                        if (goodId != -1) {
                            cardIds[goodId] = i;
                        }
                        energy++;
                    }
                }
            }

        } else {
            System.out.println(" shop null or goods null");
        }


    }


    private void drawSortedSprites(Graphics graphics) {


        int drawIndex = 0;

        int entityY = 0;
        for (int i = 0; i < enemyCount - 1; i++) {
            if (enemies[i].active) {
                // Enemies in these statuses sort 1000 lower and the rest 1000 higher. For example,
                // an enemy at posY 150 sorts at -850 in status 0 and at 1150 otherwise. Blocks
                // with posY between those values therefore draw over the first and under the
                // second.
                if (enemies[i].status == 0 || enemies[i].status == 6 || enemies[i].status == 8 || enemies[i].status == 3 || enemies[i].status == 5) {

                    entityY = enemies[i].posY - 1000;

                } else {
                    entityY = enemies[i].posY + 1000;

                }
                // attackRects must have at least (enemyCount - 1) + gameMode rows, or this write
                // goes out of bounds.
                addDrawEntry(drawIndex, 1, i, entityY);
                drawIndex++;
            }


        }
        for (int i = 0; i < gameMode; ++i) {
            if (effects[i].active) {
                addDrawEntry(drawIndex, 2, i, effects[i].posY);
                drawIndex++;
            }

        }

        sortDrawQueue(drawIndex);
        for (int i = 0; i < attackCount; ++i) {
            switch (attackRects[i][0]) {


                case 1:
                    enemies[attackRects[i][1]].draw(graphics);
                    if (enemies[attackRects[i][1]].isBurning) {
                        ResourceLoader.drawImageClipped(graphics, 36, 0, 12, 12,
                                Camera.toScreenX(enemies[attackRects[i][1]].posX) - 6,
                                Camera.toScreenY(enemies[attackRects[i][1]].posY)
                                        - enemies[attackRects[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    break;
                case 2:

                    effects[attackRects[i][1]].draw(graphics);
                    if (effects[attackRects[i][1]].hasShield) {
                        ResourceLoader.drawImageClipped(graphics, 0, 0, 12, 12,
                                Camera.toScreenX(effects[attackRects[i][1]].posX) - 18,
                                Camera.toScreenY(effects[attackRects[i][1]].posY)
                                        - effects[attackRects[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    if (effects[attackRects[i][1]].hasPoison) {
                        ResourceLoader.drawImageClipped(graphics, 12, 0, 12, 12,
                                Camera.toScreenX(effects[attackRects[i][1]].posX) - 6,
                                Camera.toScreenY(effects[attackRects[i][1]].posY)
                                        - effects[attackRects[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    if (effects[attackRects[i][1]].isStunned) {
                        ResourceLoader.drawImageClipped(graphics, 24, 0, 12, 12,
                                Camera.toScreenX(effects[attackRects[i][1]].posX) + 6,
                                Camera.toScreenY(effects[attackRects[i][1]].posY)
                                        - effects[attackRects[i][1]].height - 6,
                                ResourceLoader.bufImage);
                    }
                    break;


            }

        }

    }

    private static void addDrawEntry(int index, int type, int dataIndex, int y) {
        attackRects[index][0] = type;
        attackRects[index][1] = dataIndex;
        attackRects[index][2] = y;
    }

    // 按 y 坐标冒泡排序，y 小的先绘制
    private static void sortDrawQueue(int count) {
        // Records how many entries are live so the draw loops that follow walk only the entries
        // filled this frame. Rows past count keep stale data from earlier frames and are never
        // read.
        attackCount = count;

        // Bubble sort in ascending sortY, so smaller y is painted first and ends up underneath.
        // Each pass settles the largest remaining key at position i.
        for (int i = count; --i >= 0; ) {
            for (int j = 0; j < i; j++) {
                // Rows are {type, index, sortY}. Swapping uses the strict ">" test, so entries
                // with equal sortY keep their insertion order. A row whose type is 0 is never
                // moved forward from position j by this comparison.
                if (attackRects[j][0] != 0) {
                    if (attackRects[j][2] > attackRects[j + 1][2]) {
                        int[] tmp = new int[3];
                        tmp[0] = attackRects[j][0];
                        tmp[1] = attackRects[j][1];
                        tmp[2] = attackRects[j][2];
                        attackRects[j][0] = attackRects[j + 1][0];
                        attackRects[j + 1][0] = tmp[0];
                        attackRects[j][1] = attackRects[j + 1][1];
                        attackRects[j + 1][1] = tmp[1];
                        attackRects[j][2] = attackRects[j + 1][2];
                        attackRects[j + 1][2] = tmp[2];
                    }
                }
            }
        }
    }


    /**
     * Builds the party in the order {1, 2, ..., n-1, 0}, with the lead id last. Sizes outside 1..4
     * keep the previous counters array, which must then be at least partySize long.
     */
    static void initRoute(int partySize) {
        switch (partySize) {

            case 1:

                counters = new int[]{0};

                break;
            case 2:
                counters = new int[]{1, 0};
                break;
            case 3:
                counters = new int[]{1, 2, 0};
                break;
            case 4:
                counters = new int[]{1, 2, 3, 0};
                break;

        }
        enemyCount = partySize;
        actors = new Player[partySize];

        Player.history = new int[20][4];

        for (int i = 0; i < actors.length; i++) {
            // Each actor starts cameraX * i along, and Player.history is cleared before the actors
            // are built.
            actors[i] = new Player(counters[i], cameraX * i);
        }

    }


    private void drawGameWorld(Graphics graphics) {

        try {
            Camera.paintView(graphics);

            if (TrapLayer.isTrapId(Camera.getSelectedId())) {
                TrapLayer.drawCapitalFrame(graphics);
            }

            Camera.drawTileLayer(graphics);
            // The queue here needs room for enemyCount actors, up to two entries per unit column
            // and one per effects3 slot.
            int drawIndex = 0;
            int entityY = 0;

            for (int i = 0; i < enemyCount; ++i) {
                entityY = actors[i].posY;
                addDrawEntry(drawIndex, 1, i, entityY);
                drawIndex++;
            }


            // units[1] is indexed with units[0].length, so both rows must be at least that long.
            for (int i = 0; i < units[0].length; ++i) {
                if (units[0][i].active) {
                    entityY = units[0][i].posY;
                    addDrawEntry(drawIndex, 2, i, entityY);
                    drawIndex++;
                }
                if (units[1][i].active) {
                    entityY = units[1][i].posY;
                    addDrawEntry(drawIndex, 3, i, entityY);
                    drawIndex++;
                }

            }

            if (effects3 != null) {
                for (int i = 0; i < effects3.length; i++) {
                    if (effects3[i] != null && effects3[i].active) {
                        // Effects sort by their top edge (posY - height), unlike actors and units,
                        // which sort by posY.
                        entityY = effects3[i].posY - effects3[i].height;
                        addDrawEntry(drawIndex, 4, i, entityY);
                        drawIndex++;
                    }

                }
            }


            sortDrawQueue(drawIndex);
            for (int i = 0; i < attackCount; ++i) {
                switch (attackRects[i][0]) {
                    case 1:


                        if (!player.active) {

                            if (currentScreen != 10 && currentScreen != 11 && currentScreen != 15) {
                                actors[attackRects[i][1]].render(graphics);


                            } else {

                                if (attackRects[i][1] == 1 || attackRects[i][1] == 2 || attackRects[i][1] == 3) {
                                    actors[attackRects[i][1]].paintSelf(graphics);
                                    actors[attackRects[i][1]].update();
                                }
                                actors[0].paintSelf(graphics);
                            }
                        }
                        break;
                    case 2:


                        units[0][attackRects[i][1]].paintSelf(graphics);


                        // The stageStates bounds check comes first, so a stage index past the
                        // table never reaches stages[]. In state 2 the unit is compared with the
                        // next stage's column 3, so stages needs an entry at getCurrentStage() +
                        // 1.
                        if ((GameData.getCurrentStage() < GameData.stageStates.length) && ((GameData.stageStates[GameData.getCurrentStage()] == 0 && units[0][attackRects[i][1]].pivotX == GameData.stages[GameData.getCurrentStage()][3])
                                || (GameData.stageStates[GameData.getCurrentStage()] == 1 && units[0][attackRects[i][1]].pivotX == GameData.stages[GameData.getCurrentStage()][4] && GameData.isAvailable())
                                || (GameData.stageStates[GameData.getCurrentStage()] == 2 && units[0][attackRects[i][1]].pivotX == GameData.stages[GameData.getCurrentStage() + 1][3]))) {

                            // Advanced once per matching unit per frame. It turns blinkState on at
                            // 5, and off at 10 with a reset. updateGame2 also advances this
                            // counter while exitPending is set.
                            blinkCounter++;

                            if (blinkCounter == 5) {
                                blinkState = 1;

                            } else if (blinkCounter == 10) {
                                blinkState = 0;
                                blinkCounter = 0;
                            }


                        }

                        break;
                    case 3:


                        units[1][attackRects[i][1]].paintSelf(graphics);


                        break;
                    case 4:


                        effects3[attackRects[i][1]].draw(graphics);

                        break;


                }

            }
            Camera.drawVariantFrames(graphics);
            Camera.shuffleIndex++;

            frameTicks++;

            Inventory.draw(graphics);


            Collision.drawCoinCount(graphics);


            // Only the first active units[0] entry in range of actors[0] is taken. Its slot index
            // goes to GameData, and boss becomes null when none is in range.
            Unit focused = null;
            for (int i = 0; i < units[0].length; i++) {
                if (units[0][i].active) {
                    if (actors[0].isInRange(units[0][i].posX, units[0][i].posY, units[0][i].height, units[0][i].getAnimDelay())) {
                        GameData.setSlot(i);
                        focused = units[0][i];

                        break;
                    }
                }

            }
            boss = focused;

            boolean isNear = false;
            if (focused != null) {
                if (checkPlayerOnFocus(false) && state != 10) {

                    isNear = true;
                }
            }


            // If the focused unit does not qualify, the first active effect in groups 0, 5, 13 or
            // 17 (status 0), other than kinds 4 and 5, can raise the prompt instead.
            if (!isNear) {

                if (effects3 != null) {
                    for (int i = 0; i < effects3.length; i++) {
                        if (effects3[i].group == 0 || effects3[i].group == 5 || effects3[i].group == 13 || (effects3[i].group == 17 && effects3[i].status == 0)) {
                            if (effects3[i].kind != 4 && effects3[i].kind != 5) {
                                if (effects3[i].active3) {
                                    isNear = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }


            if (isNear) {

                alarmTicks++;

                // The prompt blinks with a 10-frame period: on at tick 5, off and reset at tick
                // 10.
                if (alarmTicks == 5) {
                    blinkState = 1;

                } else if (alarmTicks == 10) {
                    blinkState = 0;
                    alarmTicks = 0;

                }
                Camera.drawFrame(graphics, actors[0].posX
                                - Camera.viewX - 6,
                        actors[0].posY - Camera.viewY - 40, 15, 14, blinkState, ResourceLoader.press5Image);


            }

            if (exitPending) {
                StringBuffer buffer = new StringBuffer();
                // Formats screenHeight as minutes:seconds with two-digit seconds, e.g. 125 gives
                // "2:05" and 7 gives "0:07".
                buffer.append(screenHeight / 60);
                buffer.append(":");

                int tailZeroCheck = screenHeight % 60;
                if (tailZeroCheck < 10) {
                    buffer.append("0");
                }

                buffer.append(tailZeroCheck);

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(190, 20, 30, 20);
                graphics.setColor(0xFFF000);
                graphics.drawRect(190, 20, 30, 20);
                // Below 60 the text alternates between red and white with the parity of
                // blinkCounter.
                if ((screenHeight < 60) && (blinkCounter & 1) == 0) {
                    graphics.setColor(0xFF0000);

                } else {
                    graphics.setColor(0xFFFFFF);
                }

                graphics.drawString(buffer.toString(), 195, 25, Graphics.TOP | Graphics.LEFT);


            }

            if (player.active) {
                graphics.setColor(0);
                if (player.group == 8) {
                    // Group 8 gets a filled 24x12 ellipse centred on the feet. The default shadow
                    // below is five rows 8, 12, 14, 12 and 8 px wide, from posY-2 to posY+2.
                    graphics.fillArc(Camera.toScreenX(player.posX - 12), Camera.toScreenY(player.posY - 6), 24, 12, 0, 360);


                } else if (player.group == 40 || player.group == 28 || player.group == 29) {
                    // 这些形态不画影子

                } else if (player.group == 10 || player.group == 47) {
                    // 这些形态不画影子

                } else {

                    graphics.drawLine(Camera.toScreenX(player.posX - 4), Camera.toScreenY(player.posY - 2), Camera.toScreenX(player.posX + 4), Camera.toScreenY(player.posY - 2));
                    graphics.drawLine(Camera.toScreenX(player.posX - 6), Camera.toScreenY(player.posY - 1), Camera.toScreenX(player.posX + 6), Camera.toScreenY(player.posY - 1));
                    graphics.drawLine(Camera.toScreenX(player.posX - 7), Camera.toScreenY(player.posY), Camera.toScreenX(player.posX + 7), Camera.toScreenY(player.posY));
                    graphics.drawLine(Camera.toScreenX(player.posX - 6), Camera.toScreenY(player.posY + 1), Camera.toScreenX(player.posX + 6), Camera.toScreenY(player.posY + 1));
                    graphics.drawLine(Camera.toScreenX(player.posX - 4), Camera.toScreenY(player.posY + 2), Camera.toScreenX(player.posX + 4), Camera.toScreenY(player.posY + 2));
                }
                player.paint(graphics);
            }

            if (boss2.active) {
                Game.bossActive = true;
                // The frame is advanced and drawn before active is checked again. The end handling
                // (sync units, screen state 5, hide coins) therefore runs in the same frame the
                // effect finishes.
                boss2.advanceFrame2();
                boss2.drawTimed(graphics);
                if (!boss2.active) {
                    bossActive = false;
                    Player.syncUnits();
                    Game.setScreenState(5);
                    Collision.showCoins = false;
                }
            }

            drawPanel(graphics);

            Inventory.drawItems(graphics);

            // 天气渲染层
            Weather.drawLightning(graphics);

            // Snow covers the selected ids 26-30 and 43-48.
            if ((Camera.getSelectedId() >= 26 && Camera.getSelectedId() <= 30) || (Camera.getSelectedId() >= 43 && Camera.getSelectedId() <= 48)) {
                Weather.drawSnow(graphics, 0xffffff);

            }

            paintIntro(graphics);

        } catch (Exception ex) {
            System.out.println(" game world draw err: " + ex);
        }


    }


    private static void updateGame2() {

        try {
            // World objects update only while dialogPadX is 0. The inventory checks and the timer
            // below run either way.
            if (dialogPadX == 0) {

                if (!player.active) {

                    if (actors[0] != null) {
                        actors[0].update();
                    }

                } else {
                    player.advanceFrame();

                    if (effects3 != null) {
                        for (int i = 0; i < effects3.length; i++) {
                            if (effects3[i] != null && hitTest(effects3[i].posX, effects3[i].posY, effects3[i].width, effects3[i].height, true)) {
                                if (effects3[i].group == 16) {
                                    syncPlayerPosition();
                                }

                            }
                        }
                    }

                    // Clamps the player to the map. The lower bounds are the sprite's width and
                    // height, and the upper bounds are the tile counts times 16, e.g. 40 columns
                    // give a maximum posX of 640.
                    if (player.posX < player.width) {
                        player.posX = player.width;
                    }
                    if (player.posX > Camera.tileMap[0].length << 4) {
                        player.posX = Camera.tileMap[0].length << 4;
                    }
                    if (player.posY < player.height) {
                        player.posY = player.height;
                    }
                    if (player.posY > Camera.tileMap.length << 4) {
                        player.posY = Camera.tileMap.length << 4;
                    }

                }

                if (currentScreen != 10 && currentScreen != 11 && currentScreen != 15) {
                    if (effects3 != null) {
                        for (int i = 0; i < effects3.length; i++) {
                            if (effects3[i] != null && effects3[i].active) {
                                effects3[i].update();
                            }
                        }
                    }
                }
                if (currentScreen != 13 && currentScreen != 12) {
                    for (int i = 0; i < units[0].length; ++i) {
                        if (units[0][i].active) {
                            units[0][i].updateWalker();
                        }
                        if (units[1][i].active) {
                            units[1][i].updateWalker();
                        }
                    }
                }

            }

            if (currentScreen == 10 || currentScreen == 11) {
                Inventory.update();
            }

            if (currentScreen == 12) {
                Inventory.reset();


            }

            if (dialogPadX == 0) {

                // -1 means no pending menu. Resetting it after startScript makes the script start
                // only once.
                if (lastMenu != -1) {
                    startScript(1, lastMenu);
                    changeMode(6);
                    lastMenu = -1;
                }
            }

            // Moving phase on to 3 keeps mode 4 from being set again on later frames.
            if (phase == 2 && Camera.getSelectedId() == 62) {
                changeMode(4);

                phase = 3;
            }

            if (exitPending) {

                // The post-increment compares the old value. blinkCounter runs 0..16, so
                // screenHeight drops once every 17 updates.
                if (blinkCounter++ >= 16) {
                    blinkCounter = 0;
                    screenHeight--;
                }

            }

            // Checked every update, not only while exitPending is set. Any value of 0 or below
            // switches to mode 5 and state 4.
            if (screenHeight <= 0) {
                changeMode(5);

                state = 4;
            }


            // Each trigger fires only while its triggered slot is -1. Map ids are checked one
            // after another, so ids 7 and 19 can fire two different slots in the same update.
            if (!ResourceLoader.loading) {
                if (Camera.getSelectedId() == 1) {

                    if (Inventory.triggered[0] == -1) {

                        Inventory.trigger(0);
                    }
                    // && binds tighter than ||. This is true whenever posX is not 478, whatever
                    // player.active is, and the posY test applies only when player is inactive.
                    if (actors[0].posX != 478 || actors[0].posY != 278 && !player.active) {


                        if (Inventory.triggered[1] == -1) {

                            Inventory.trigger(1);
                        }

                    }


                }
                if (Camera.getSelectedId() == 5) {

                    if (actors[0].posX != 365 || actors[0].posY != 243 && !player.active) {
                        if (Inventory.triggered[2] == -1) {

                            Inventory.trigger(2);
                        }


                    }

                }

                if (Camera.getSelectedId() == 7) {
                    if (actors[0].posX != 533 || actors[0].posY != 330 && !player.active) {
                        if (Inventory.triggered[3] == -1) {

                            Inventory.trigger(3);
                        }
                    }
                    // In the player branch both coordinates must differ from the point, joined
                    // with &&.
                    if (player.posX != 533 && player.posY != 330 && player.active) {
                        if (Inventory.triggered[3] == -1) {

                            Inventory.trigger(3);
                        }
                    }

                }
                if (Camera.getSelectedId() == 12) {
                    if (actors[0].posX >= 212 && actors[0].posY >= 76 && actors[0].posY <= 264 && !player.active) {
                        if (Inventory.triggered[4] == -1) {

                            Inventory.trigger(4);
                        }

                    }
                    if (player.posX > 212 && player.posY > 76 && player.posY <= 264 && player.active) {
                        if (Inventory.triggered[4] == -1) {

                            Inventory.trigger(4);
                        }

                    }

                }


                if (Camera.getSelectedId() == 7) {

                    if (enemyCount == 3) {

                        if (Inventory.triggered[6] == -1) {
                            Inventory.trigger(6);
                        }

                    }

                }


                if (Camera.getSelectedId() == 13) {

                    if (actors[0].posX != 533 || actors[0].posY != 330 && !player.active) {
                        if (Inventory.triggered[7] == -1) {

                            // Units are synced before trigger 7 fires.
                            Player.syncUnits();
                            Inventory.trigger(7);
                        }

                    }

                }

                if (Camera.getSelectedId() == 18) {

                    if (Inventory.triggered[9] == -1) {

                        Inventory.trigger(9);
                    }
                }
                if (Camera.getSelectedId() == 19) {

                    if (Inventory.triggered[11] == -1) {

                        Inventory.trigger(11);
                    }
                }
                if (Camera.getSelectedId() == 24) {
                    if (actors[0].posX <= 236 && actors[0].posY >= 170 && !player.active) {
                        if (Inventory.triggered[12] == -1) {

                            // Only the actors[0] path syncs units before trigger 12.
                            Player.syncUnits();
                            Inventory.trigger(12);
                        }
                    }
                    if (player.posX < 236 && player.posY > 170 && player.active) {
                        if (Inventory.triggered[12] == -1) {

                            Inventory.trigger(12);
                        }
                    }
                }


                if (Camera.getSelectedId() == 19) {

                    if (enemyCount == 4) {

                        if (Inventory.triggered[14] == -1) {

                            Inventory.trigger(14);
                        }

                    }

                }
                if (Camera.getSelectedId() == 25) {
                    if (Inventory.triggered[15] == -1) {
                        Inventory.trigger(15);
                    }

                }
                if (Camera.getSelectedId() == 30) {

                    if (Inventory.triggered[16] == -1) {
                        Inventory.trigger(16);
                    }

                }

                if (Camera.getSelectedId() == 31) {

                    if (Inventory.triggered[18] == -1) {

                        Inventory.trigger(18);
                    }
                }

                if (Camera.getSelectedId() == 36) {

                    if (actors[0].posX >= 228 && actors[0].posY > 87 && actors[0].posY < 252 && !player.active) {

                        if (Inventory.triggered[19] == -1) {

                            Inventory.trigger(19);
                        }

                    }

                    if (player.posX >= 228 && player.posY >= 87 && player.posY < 252 && player.active) {

                        if (Inventory.triggered[19] == -1) {

                            Inventory.trigger(19);
                        }

                    }
                }

                if (Camera.getSelectedId() == 37) {

                    if (Inventory.triggered[21] == -1) {

                        Inventory.trigger(21);
                    }
                }

                if (Camera.getSelectedId() == 41) {

                    if (Inventory.triggered[22] == -1) {

                        Inventory.trigger(22);
                    }
                }

                if (Camera.getSelectedId() == 43) {

                    if (Inventory.triggered[24] == -1) {

                        Inventory.trigger(24);
                    }
                }
                if (Camera.getSelectedId() == 48) {

                    if (player.posX < 240 && player.active
                            || actors[0].posX < 240 && !player.active) {

                        if (Inventory.triggered[25] == -1) {

                            Inventory.trigger(25);
                        }
                    }
                }
                if (Camera.getSelectedId() == 49) {

                    if (Inventory.triggered[27] == -1) {

                        Inventory.trigger(27);
                    }
                }
                if (Camera.getSelectedId() == 56) {

                    if (Inventory.triggered[28] == -1) {

                        Inventory.trigger(28);
                    }
                }

            }

        } catch (Exception ex) {
            System.out.println(" game word update er : " + ex);
        }


    }


}
