package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import legend.MyMIDlet;

// Game is the main game Canvas — the state machine for all screens.
public final class Game
extends FullCanvas
implements Runnable {
    private int lastKey;
    /**
     * Face 0, style 0, size 8 are the system face, plain style and small size.
     */
    static final Font font = Font.getFont(0, 0, 8);
    static int state = 0;
    static int subState;
    /**
     * State saved by hideNotify before the pause screen.
     */
    private static int defaultState;
    static int currentScreen;
    static int mode;
    private static String statusText;
    private static int cursorX;
    private static int cursorY;
    static String message;
    private SplashScreen config = new SplashScreen();
    static int[] keyBuffer;
    static int frameCounter;
    static ResourceLoader assets;
    static Character[] enemies;
    static Npc[][] units;
    static EffectSprite bonusEffect;
    static EffectSprite[] actors2;
    static int gameMode;
    static int levelNumber;
    static int activeUnitIndex;
    static int frameCounter2;
    private static int animTick;
    private static int keyPressCount;
    private static int dialogHeight;
    private static int dialogPadX;
    static int animFrame = 0;
    private static int alarmTicks;
    /**
     * 0 means no fade. While it is above 0 a fade runs. 2 means held at full and 3 means finish
     * and switch screens.
     */
    static byte phase;
    private static int[] cardIds;
    private static int[] fadeOverlay;
    /**
     * Overlay alpha, 0 to 255 in steps of 15.
     */
    private static int alphaLevel = 0;
    private static boolean fadingOut;
    static boolean debugMode;
    private static int pauseDelay;
    /**
     * Per-track index into mapScript for the opening script.
     */
    private static int[] blinkFrames;
    /**
     * Per-track tick counter for hold entries.
     */
    private static int[] cursorRepeats;
    private static short[][][] mapScript;
    static String[] creditLines;
    static int textScroll;
    private int menuCursor;
    static int battleRound;
    private static int sequenceStep;
    private static boolean autoExit;
    private static int flashTimer;
    static int enemyCount;
    static int[] anchorCoords;
    private static String[] imagePaths;

    /**
     * Draws the screen for the current state, then the fade overlay on top of it.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            switch (state) {
                case 0: {
                    SplashScreen.render(graphics);
                    break;
                }
                case 1: {
                    Graphics gfx = graphics;
                    graphics.setClip(0, 0, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    // Subtraction binds tighter than >>, so this is (320 - height) / 2, which
                    // centres the image vertically. Anchor 17 is HCENTER | TOP, so x 120 centres
                    // it horizontally.
                    gfx.drawImage(ResourceLoader.musicImages[0], 120, 320 - ResourceLoader.musicImages[0].getHeight() >> 1, 17);
                    // The image is split in half: the left half goes in the bottom-left corner and
                    // the right half in the bottom-right, each 2 px from the edges.
                    ResourceLoader.drawImageClipped(gfx, 0, 0, ResourceLoader.musicImages[1].getWidth() / 2, ResourceLoader.musicImages[1].getHeight(), 2, 320 - ResourceLoader.musicImages[1].getHeight() - 2, ResourceLoader.musicImages[1]);
                    ResourceLoader.drawImageClipped(gfx, ResourceLoader.musicImages[1].getWidth() / 2, 0, ResourceLoader.musicImages[1].getWidth() / 2, ResourceLoader.musicImages[1].getHeight(), 240 - ResourceLoader.musicImages[1].getWidth() / 2 - 2, 320 - ResourceLoader.musicImages[1].getHeight() - 2, ResourceLoader.musicImages[1]);
                    break;
                }
                case 2: {
                    Graphics gfx = graphics;
                    graphics.setClip(0, 0, 240, 320);
                    ++GameMenu.frameTick;
                    gfx.setColor(51183);
                    gfx.fillRect(0, 0, 240, 320);
                    ResourceLoader.drawImageClipped(gfx, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);
                    gfx.drawImage(ResourceLoader.gameLevelImages[1], 120, 26, 17);
                    for (int i = 0; i < 3; ++i) {
                        gfx.drawImage(ResourceLoader.gameLevelImages[0], 120, 78 + i * 60, 17);
                        // gameLevelImages[2] is a strip of six equal rows. Rows 0 to 2 are the
                        // three entries and rows 3 to 5 their alternates.
                        ResourceLoader.drawImageClipped(gfx, 0, i * ResourceLoader.gameLevelImages[2].getHeight() / 6, ResourceLoader.gameLevelImages[2].getWidth(), ResourceLoader.gameLevelImages[2].getHeight() / 6, 240 - ResourceLoader.gameLevelImages[2].getWidth() >> 1, 89 + i * 60, ResourceLoader.gameLevelImages[2]);
                        // The alternate row is drawn over the chosen entry only when randomInt(10)
                        // is below 5, so it flickers from frame to frame.
                        if (battleRound != i || GameMenu.randomInt(10) >= 5) continue;
                        ResourceLoader.drawImageClipped(gfx, 0, (3 + battleRound) * ResourceLoader.gameLevelImages[2].getHeight() / 6, ResourceLoader.gameLevelImages[2].getWidth(), ResourceLoader.gameLevelImages[2].getHeight() / 6, 240 - ResourceLoader.gameLevelImages[2].getWidth() >> 1, 89 + battleRound * 60, ResourceLoader.gameLevelImages[2]);
                    }
                    Game.drawFooterImages(gfx, 0);
                    break;
                }
                case 3: {
                    Graphics gfx = graphics;
                    ++GameMenu.frameTick;
                    graphics.setClip(0, 0, 240, 320);
                    gfx.setColor(51183);
                    gfx.fillRect(0, 0, 240, 320);
                    switch (subState) {
                        case 0: {
                            graphics.setClip(0, 0, 240, 320);
                            for (int i = 0; i < 5; ++i) {
                                if (i == ResourceLoader.menuCursor) {
                                    // menuImages[1] holds two halves stacked vertically; the
                                    // selected button uses the lower half. menuImages[0] holds
                                    // five label rows, and buttons are 41 px apart.
                                    ResourceLoader.drawImageClipped(gfx, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[1]);
                                    ResourceLoader.drawImageClipped(gfx, 0, i * ResourceLoader.menuImages[0].getHeight() / 5, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[0]);
                                } else {
                                    ResourceLoader.drawImageClipped(gfx, 0, 0, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[1]);
                                    ResourceLoader.drawImageClipped(gfx, 0, i * ResourceLoader.menuImages[0].getHeight() / 5, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 48 + i * 41, ResourceLoader.menuImages[0]);
                                }
                                // Tiles repeat every 59 px and shift left by frameTick mod 59, so
                                // the strip scrolls 1 px per frame and wraps without a jump.
                                gfx.drawImage(ResourceLoader.menuImages[2], i * 59 - GameMenu.frameTick % 59, -14, 20);
                            }
                            break;
                        }
                        case 1: {
                            this.drawTimeTable(gfx, 10, 37, 50);
                            int n = 320 - ResourceLoader.menuSubImages[3].getHeight();
                            gfx.drawImage(ResourceLoader.menuSubImages[3], 92, n, 20);
                            switch (this.menuCursor) {
                                case 0: {
                                    gfx.drawImage(ResourceLoader.menuSubImages[4], 90, n - 4, 20);
                                    break;
                                }
                                case 1: {
                                    gfx.drawImage(ResourceLoader.menuSubImages[5], 94, n + 46, 20);
                                    break;
                                }
                            }
                            Game.drawFooterImages(gfx, 0);
                            break;
                        }
                        case 4: {
                            Game.drawListScreen(gfx);
                            break;
                        }
                        case 2: {
                            this.drawTimeTable(gfx, 10, 37, 50);
                            Game.drawFooterImages(gfx, 0);
                            break;
                        }
                        case 3: {
                            ResourceLoader.drawImageClipped(gfx, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);
                            ResourceLoader.drawImageClipped(gfx, 0, ResourceLoader.menuImages[0].getHeight() / 12 << 2, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 12, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 27, ResourceLoader.menuImages[0]);
                            gfx.drawImage(ResourceLoader.musicSetImage, 120, 90, 17);
                            gfx.setColor(1250061);
                            // The track is 107 px wide from x 67. Covering the part past the
                            // volume leaves the level showing: volume 40 gives 107*40/100 = 42, so
                            // the cover starts at 109 and is 65 px wide.
                            gfx.fillRect(67 + 107 * Settings.volume / 100, 149, 107 - 107 * Settings.volume / 100, 8);
                            Game.drawFooterImages(gfx, 1);
                            break;
                        }
                        case 5: {
                            ResourceLoader.drawImageClipped(gfx, 0, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth(), ResourceLoader.menuImages[1].getHeight() / 2, (240 - ResourceLoader.menuImages[1].getWidth()) / 2, 28, ResourceLoader.menuImages[1]);
                            // Row 2 of the five-row label strip is used as the title.
                            ResourceLoader.drawImageClipped(gfx, 0, ResourceLoader.menuImages[0].getHeight() / 5 << 1, ResourceLoader.menuImages[0].getWidth(), ResourceLoader.menuImages[0].getHeight() / 5, (240 - ResourceLoader.menuImages[0].getWidth()) / 2, 27, ResourceLoader.menuImages[0]);
                            for (int i = 0; i < this.contactInfo.length; ++i) {
                                gfx.setColor(0);
                                gfx.drawString(this.contactInfo[i], 120, 75 + i * (font.getHeight() + 1), 17);
                            }
                            Game.drawFooterImages(gfx, 1);
                            break;
                        }
                        case 7: {
                            graphics.setClip(0, 0, 240, 320);
                            gfx.drawImage(ResourceLoader.menuImages[3], 120, 0, 17);
                            gfx.setColor(-1);
                            String[] arrstring = new String[]{"\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053", "\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f"};
                            for (int i = 0; i < arrstring.length; ++i) {
                                gfx.drawString(arrstring[i], 120, 80 + i * 22, 17);
                            }
                            int n = 320 - font.getHeight();
                            gfx.drawString("\u786e\u5b9a", 1, n, 20);
                            gfx.drawString("\u8fd4\u56de", 240 - font.stringWidth("\u9000\u51fa"), n, 20);
                            break;
                        }
                    }
                    this.drawTransition(gfx);
                    break;
                }
                case 4: {
                    this.drawCurrentScene(graphics);
                    break;
                }
                case 5: {
                    this.drawByMode(graphics);
                    break;
                }
                case 6: {
                    Graphics gfx = graphics;
                    graphics.setClip(0, 0, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    gfx.setColor(16773120);
                    gfx.drawString("\u6682\u505c\u4e2d\uff0c\u6309\u4e2d\u5fc3\u952e\u7ee7\u7eed", 120, 160, 17);
                    break;
                }
                case 10: {
                    Game.drawEnemies(graphics);
                    break;
                }
                case 11: {
                    Graphics gfx = graphics;
                    graphics.setClip(0, 0, 240, 320);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    gfx.setColor(-1);
                    for (int i = 0; i < Game.creditLines.length; ++i) {
                        gfx.drawString(Game.creditLines[i], 30, 60 + i * font.getHeight(), 20);
                    }
                    break;
                }
                case 9: {
                    Graphics gfx = graphics;
                    graphics.setClip(0, 0, 240, 320);
                    gfx.drawImage(ResourceLoader.logoImages[0], 0, 0, 20);
                    gfx.drawImage(ResourceLoader.logoImages[1], 240 - ResourceLoader.logoImages[1].getWidth() - 1, 320 - ResourceLoader.logoImages[1].getHeight() - 1, 20);
                    graphics.setClip(0, 100, 240, 200);
                    for (int i = 0; i < Game.creditLines.length; ++i) {
                        // Lines start below the screen at y 320 and scroll up through the clip
                        // band 100..300 set above.
                        Game.drawShadowText(gfx, Game.creditLines[i], 30, 320 - textScroll + i * font.getHeight(), 0xFFFFFF, 20);
                    }
                    break;
                }
                case 7: {
                    this.drawTipScreen(graphics);
                    break;
                }
                case 12: {
                    Game.drawExitDialog(graphics);
                    break;
                }
                case 8: {
                    Graphics gfx = graphics;
                    graphics.setClip(0, 0, 240, 320);
                    // frameTick wraps at 16 in this state.
                    if (++GameMenu.frameTick >= 16) {
                        GameMenu.frameTick = 0;
                    }
                    gfx.drawImage(ResourceLoader.mainMenuImages[0], 0, 0, 20);
                    if (GameMenu.randomInt(16) < 8) {
                        gfx.drawImage(ResourceLoader.mainMenuImages[2], 120, 269, 17);
                    }
                }
            }
            Game.drawFade(graphics);
            return;
        }
        catch (Exception exception) {
            System.out.println("paint error , ex = " + exception);
            return;
        }
    }

    private static void drawFade(Graphics graphics) {
        // The tip screen (state 7) never gets the overlay. Otherwise it is drawn only while fading
        // in (debugMode) or out, and only once run has built it.
        if (state != 7 && phase > 0) {
            graphics.setClip(0, 0, 240, 320);
            if ((fadingOut || debugMode) && fadeOverlay != null) {
                graphics.drawRGB(fadeOverlay, 0, 240, 0, 0, 240, 320, true);
            }
        }
    }

    /**
     * Game loop: fade step, then the update for the current state, then a synchronous repaint,
     * then a sleep to pace the frame.
     */
    public final void run() {
        while (state != -1) {
            long l;
            try {
                l = System.currentTimeMillis();
                this.processKey();
                Game game = this;
                try {
                    if (phase > 0) {
                        int[] arrn;
                        if (debugMode) {
                            // The overlay darkens by 15 per tick, so 0 to 255 takes 17 ticks (17 *
                            // 15 = 255). Phase 2 means "held at full"; only phase 3 runs the
                            // screen switches below.
                            alphaLevel += 15;
                            if (alphaLevel >= 255) {
                                alphaLevel = 255;
                                if (phase != 3) {
                                    phase = 2;
                                }
                                if (phase == 3) {
                                    debugMode = false;
                                    fadingOut = true;
                                    if (state == 10) {
                                        // Collection is requested before each screen switch,
                                        // giving the collector a chance to free the outgoing
                                        // screen's data first.
                                        System.gc();
                                        Game.setScreenState(8);
                                    }
                                    if (state == 1) {
                                        System.gc();
                                        Game.setScreenState(10);
                                    }
                                    if (state == 2) {
                                        System.gc();
                                        Game.setScreenState(11);
                                    }
                                    if (levelNumber == 27 && Camera.getSelectedId() == 0) {
                                        System.gc();
                                        Game.setScreenState(11);
                                    }
                                    // autoExit runs a two-step sequence on successive fades. Step
                                    // 0 loads level 27 data, places three enemies at the
                                    // anchorCoords pairs and enters play. Step 1 goes to the
                                    // scrolling credits (state 9).
                                    if (autoExit && sequenceStep == 0) {
                                        autoExit = false;
                                        sequenceStep = 1;
                                        gameMode = 1;
                                        levelNumber = 27;
                                        Camera.mapId = 10;
                                        ResourceLoader.loadTrackArrays(1);
                                        ResourceLoader.loadStringArray(2);
                                        ResourceLoader.equipNames = ResourceLoader.loadEquipNames(1);
                                        assets.loadFrameData();
                                        assets.loadRoleData();
                                        assets.loadEffectData();
                                        enemyCount = 4;
                                        enemies[0].setup(31, 0, anchorCoords[0], anchorCoords[1], 60, 0, 9999, 9999, 1000, 1000, 100, 200, 0, 10, 300, 45, 150);
                                        enemies[1].setup(32, 1, anchorCoords[2], anchorCoords[3], 60, 0, 9999, 9999, 1000, 1000, 100, 250, 0, 7, 3, 40, 100);
                                        enemies[2].setup(33, 2, anchorCoords[4], anchorCoords[5], 100, 0, 9999, 9999, 1000, 1000, 100, 150, 0, 8, 8, 35, 180);
                                        Game.setScreenState(5);
                                        System.gc();
                                    } else if (autoExit && sequenceStep == 1) {
                                        sequenceStep = 0;
                                        autoExit = false;
                                        Game.setScreenState(9);
                                        System.gc();
                                    }
                                }
                            }
                        }
                        // Fade-out mirrors the fade-in at 15 per tick. Reaching 0 ends the fade,
                        // so phase 0 and frameCounter restart the normal update cycle.
                        if (fadingOut && (alphaLevel -= 15) <= 0) {
                            alphaLevel = 0;
                            fadingOut = false;
                            frameCounter = 0;
                            phase = 0;
                            // The stage index is bounds-checked before it is used on stageStates.
                            if (GameData.getCurrentStage() < GameData.stageStates.length) {
                                GameData.checkCondition(GameData.getCurrentStage(), -1);
                            }
                        }
                        // Full-screen ARGB overlay filled with the current fade alpha.
                        int n = alphaLevel;
                        int n2 = 320;
                        int n3 = 240;
                        // One int per pixel of the 240x320 screen (240 * 320 = 76800). Only the
                        // alpha byte is set, so the overlay is black at the current fade level. It
                        // is rebuilt every tick while phase > 0 so it tracks alphaLevel.
                        arrn = new int[76800];
                        for (int i = 0; i < 76800; ++i) {
                            arrn[i] = n << 24;
                        }
                        fadeOverlay = arrn;
                    }
                    updateState:
                    switch (state) {
                        case 5: {
                            Game.updateGame();
                            break;
                        }
                        case 0: {
                            SplashScreen.updateFrame();
                            break;
                        }
                        case 7: {
                            // Progress accelerates. dialogHeight is added and then grows by one
                            // per tick while nothing is loading. Starting from 1 the totals run 1,
                            // 3, 6, 10, so after k ticks the total is k(k+1)/2 and the 240 cap is
                            // passed on tick 22 (253).
                            game.keyPressCount += dialogHeight;
                            if (!ResourceLoader.loading) {
                                ++game.dialogHeight;
                            }
                            if (game.keyPressCount < 240) break;
                            game.keyPressCount = 240;
                            if (!ResourceLoader.loading) {
                                game.repaint();
                                game.serviceRepaints();
                                try {
                                    Thread.sleep(500L);
                                }
                                catch (InterruptedException interruptedException) {
                                    InterruptedException exception = interruptedException;
                                    interruptedException.printStackTrace();
                                }
                                // The tip screen hands over to the state stored in pauseDelay. A
                                // fade already held at full (phase 2) is moved to phase 3 so the
                                // fade-in branch of the loop can finish it.
                                Game.setScreenState(pauseDelay);
                                if (phase == 2) {
                                    phase = 3;
                                }
                                game.keyPressCount = 0;
                                game.dialogHeight = 1;
                                if (game.currentScreen == 10) break;
                                Session.selectedItem = -1;
                                break;
                            }
                            // While loading is still under way, the increment is taken back. Next
                            // tick adds the same dialogHeight again, so the value stays pinned at
                            // 240 until loading finishes.
                            game.keyPressCount -= game.dialogHeight;
                            break;
                        }
                        case 9: {
                            // textScroll rises 1 px per tick. At lines*height + 220, the last
                            // line's top sits at 100 - height, just above the clip window that
                            // starts at y 100, so every line has left view.
                            if (++textScroll < creditLines.length * font.getHeight() + 220) break;
                            game.initGame();
                            break;
                        }
                        case 10: {
                            // The script is frozen while the screen fades out.
                            if (!fadingOut) {
                                for (int i = 0; i < 6; ++i) {
                                    // The opening script ends when track 0 reaches its last entry.
                                    // That starts a phase-3 fade-in, and the fade code then
                                    // switches state 10 to state 8.
                                    if (i == 0 && blinkFrames[0] >= mapScript[0].length - 1) {
                                        phase = 3;
                                        debugMode = true;
                                        break updateState;
                                    }
                                    // Each of the six tracks keeps its own read position in
                                    // blinkFrames[i]. An entry is {opcode, action, arg, arg,
                                    // target}.
                                    int n = blinkFrames[i];
                                    int n4 = i;
                                    int n5 = i;
                                    int n6 = -1;
                                    // Track i drives the unit whose id is the i-th value here. Ids
                                    // 4 and above 5, other than 50, are never driven by the
                                    // script.
                                    int[] arrn = new int[6];
                                    arrn[0] = 0;
                                    arrn[1] = 1;
                                    arrn[2] = 2;
                                    arrn[3] = 3;
                                    arrn[4] = 5;
                                    arrn[5] = 50;
                                    int[] n7 = arrn;
                                    short s = mapScript[n4][n][0];
                                    try {
                                        switch (s) {
                                            case 2: 
                                            case 4: {
                                                n6 = Game.findEnemyIndex(n7[n5]);
                                                // If no unit has the id, the track stays on the same
                                                // entry and retries next tick.
                                                if (n6 == -1) break;
                                                if (s == 4 && units[0][n6].posX <= 70) {
                                                    EffectSprite.spawn(50, 300, 3, 0, -1, 0, 0, -1, 3);
                                                }
                                                units[0][n6].hidden = false;
                                                units[0][n6].actionCode = mapScript[n4][n][1];
                                                units[0][n6].setAction(mapScript[n4][n][1]);
                                                units[0][n6].arg1 = mapScript[n4][n][2];
                                                units[0][n6].arg2 = mapScript[n4][n][3];
                                                units[0][n6].targetIndex = -1;
                                                units[0][n6].stateCode = 3;
                                                // Action 3 keeps the entry until posX reaches the
                                                // target in field 4 from below. Action 2 keeps it
                                                // until posX comes down to it. Any other action
                                                // leaves the entry after this tick's setup without
                                                // advancing.
                                                switch (mapScript[n4][n][1]) {
                                                    case 3: {
                                                        if (units[0][n6].posX < mapScript[n4][n][4]) {
                                                            units[0][n6].turnAround();
                                                            break;
                                                        }
                                                        int n8 = i;
                                                        blinkFrames[n8] = blinkFrames[n8] + 1;
                                                        break;
                                                    }
                                                    case 2: {
                                                        if (units[0][n6].posX > mapScript[n4][n][4]) {
                                                            units[0][n6].turnAround();
                                                            break;
                                                        }
                                                        int n9 = i;
                                                        blinkFrames[n9] = blinkFrames[n9] + 1;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case 3: {
                                                n6 = Game.findEnemyIndex(n7[n5]);
                                                if (n6 == -1) break;
                                                units[0][n6].hidden = false;
                                                units[0][n6].stateCode = 1;
                                                units[0][n6].actionCode = mapScript[n4][n][1];
                                                units[0][n6].setAction(mapScript[n4][n][1]);
                                                units[0][n6].targetIndex = mapScript[n4][n][3];
                                                // Hold entries repeat for field 2 extra ticks,
                                                // counted in cursorRepeats. A value of 2 counts 0 to
                                                // 1 to 2 and advances on the third tick, then resets
                                                // the counter for the next entry.
                                                if (mapScript[n4][n][2] > cursorRepeats[n5]) {
                                                    int n10 = i;
                                                    cursorRepeats[n10] = cursorRepeats[n10] + 1;
                                                    break;
                                                }
                                                int n11 = i;
                                                blinkFrames[n11] = blinkFrames[n11] + 1;
                                                cursorRepeats[i] = 0;
                                                break;
                                            }
                                            case 1: 
                                            case 0: {
                                                n6 = Game.findEnemyIndex(n7[n5]);
                                                if (n6 == -1) break;
                                                if (s == 0) {
                                                    units[0][n6].hidden = true;
                                                } else {
                                                    // The appear effect plays only when a hidden unit
                                                    // becomes visible, not when it is already shown.
                                                    if (units[0][n6].hidden) {
                                                        bonusEffect.timer = 0;
                                                        EffectSprite.playEffect(bonusEffect, 16, units[0][n6].posX, units[0][n6].posY - 10);
                                                    }
                                                    units[0][n6].hidden = false;
                                                }
                                                units[0][n6].stateCode = 1;
                                                units[0][n6].actionCode = mapScript[n4][n][1];
                                                units[0][n6].setAction(mapScript[n4][n][1]);
                                                units[0][n6].targetIndex = -1;
                                                if (mapScript[n4][n][2] > cursorRepeats[n5]) {
                                                    int n12 = i;
                                                    cursorRepeats[n12] = cursorRepeats[n12] + 1;
                                                    break;
                                                }
                                                int n13 = i;
                                                blinkFrames[n13] = blinkFrames[n13] + 1;
                                                cursorRepeats[i] = 0;
                                            }
                                        }
                                    }
                                    catch (Exception exception) {
                                        System.out.println("updateOpenCartoon error = " + exception + " actionStatus = " + s);
                                    }
                                }
                                for (int i = 0; i < 6; ++i) {
                                    Game.units[0][i].update();
                                }
                            }
                            break;
                        }
                        case 11: {
                            ++flashTimer;
                            break;
                        }
                        case 4: {
                            Game game2 = game;
                            switch (game.currentScreen) {
                                case 7: {
                                    Cutscene.update();
                                    break;
                                }
                                case 4: {
                                    // The same scroll-out length as the credits state, but on
                                    // finishing this returns to the main menu list.
                                    if (++textScroll >= creditLines.length * font.getHeight() + 220) {
                                        Game.setScreenState(3);
                                        subState = 0;
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    // Waits for the fade to reach full (phase 2) before leaving.
                                    // The fail image is released at that point.
                                    if (phase != 2) break;
                                    Game.setScreenState(3);
                                    subState = 0;
                                    ResourceLoader.failImage = null;
                                    Camera.setSelectedId(0);
                                    System.gc();
                                    break;
                                }
                                case 6: 
                                case 11: {
                                    Game.updateUnits();
                                    break;
                                }
                                case 17: {
                                    Game.updateStateTimer();
                                    break;
                                }
                                case 0: 
                                case 1: 
                                case 10: 
                                case 12: 
                                case 13: 
                                case 16: {
                                    Game.updateGame2();
                                }
                            }
                            if (phase == 0) {
                                // The animation clock advances only while no fade is running: 10
                                // per tick on screen 2, 2 otherwise.
                                Game.animFrame += currentScreen == 2 ? 10 : 2;
                            }
                            ++animTick;
                            break;
                        }
                    }
                }
                catch (Exception exception) {
                    // An update error is logged and the frame is still repainted, so one failure
                    // does not stop the loop.
                    System.out.println("update error , ex = " + exception);
                }
                this.repaint();
                this.serviceRepaints();
                long l2 = System.currentTimeMillis() - l;
                // Aims for one update and repaint every 50 ms. A slow frame still sleeps 10 ms so
                // other threads get time.
                if (l2 < 50L) {
                    Thread.yield();
                    Thread.sleep(50L - l2);
                    continue;
                }
                Thread.sleep(10L);
            }
            catch (InterruptedException interruptedException) {
                System.out.println("run thread exception: " + interruptedException);
            }
        }
        // Shutdown is reached only after some code sets state to -1.
        MyMIDlet.shutdown();
    }

    public final void hideNotify() {
        // The state in force is saved so the pause screen can return to it. Nothing is saved for
        // the pause screen itself (which would overwrite the real one), for -1 (shutting down) or
        // for the splash screen (0).
        if (state != 6 && state != -1 && state != 0) {
            defaultState = state;
            Game.setScreenState(6);
        }
    }

    public final void showNotify() {
    }

    /**
     * Maps raw key codes to logical codes and stores them in keyBuffer slots 2 and 3.
     */
    public final void keyPressed(int key) {
        this.lastKey = key;
        int[] keys = keyBuffer;
        int[] keysCopy = keyBuffer;
        int keyCopy = key;
        int selection;
        switch (key) {
            // Negative codes are the FullCanvas arrow and soft keys. 50, 56, 52, 54 and 53 are the
            // keypad digits 2, 8, 4, 6 and 5, so the keypad works as a d-pad and gives the same
            // logical codes 1 to 5.
            case -1: 
            case 50: {
                selection = 1;
                break;
            }
            case -2: 
            case 56: {
                selection = 2;
                break;
            }
            case -3: 
            case 52: {
                selection = 3;
                break;
            }
            case -4: 
            case 54: {
                selection = 4;
                break;
            }
            case -5: 
            case 53: 
            case -6: {
                selection = 5;
                break;
            }
            case -7: {
                selection = 6;
                break;
            }
            case 48: {
                selection = 7;
                break;
            }
            case 35: {
                selection = 11;
                break;
            }
            case 42: {
                selection = 12;
                break;
            }
            case 51: {
                selection = 9;
                break;
            }
            default: {
                selection = -1;
            }
        }
        // Both slots get the same code. Slot 3 is cleared on release, so it holds the key
        // currently down; slot 2 keeps the last press. An unmapped key writes -1.
        keysCopy[3] = selection;
        keys[2] = selection;
    }

    public final void keyRepeated(int n) {
    }

    public final void keyReleased(int n) {
        // Only the held-key slot is cleared; slot 2 keeps the last press.
        keyBuffer[3] = 0;
    }
}
