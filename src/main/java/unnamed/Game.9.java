package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. Among other things it updates and draws effects, lanes and button panels, checks item
// overlap with the player, runs the dialog text flow and plays the intro fade and screen-shake effects.
public final class Game extends FullCanvas implements Runnable {

    static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    static int state;
    static int subState;
    static int currentScreen;
    static int cursorRow;
    private static int cursorX;
    private static int cursorY;
    private static int backupX;
    private static int backupY;
    private static String[] labels;
    static String message;
    private SplashScreen config = new SplashScreen();
    static Player[] actors;
    static ResourceLoader assets;
    static Npc[][] units;
    static Npc boss;
    static Block[] effects;
    static EffectSprite[] effects2;
    static EffectSprite bonusEffect;
    static EffectSprite[] buttonPanels;
    static EffectSprite[] actors2;
    static Collision[] effects3;
    private static int attackCount;
    private static int animTick;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogPadX;
    private static int alarmTicks;
    static byte phase;
    static boolean dirty;
    static boolean exitPending;
    private static int charClass;
    static boolean debugMode;
    static int actionTimer;
    static int attackPower;
    static int coins;
    static int gold;
    private static int pendingState;
    static int cameraX;
    private static String[] dialogTexts;
    static int textScroll;
    static String[][] textTable;
    public static String[][] dialogTable;
    private static int currentTextIndex;
    private static String pendingText;
    private static String currentLine;
    private static int linesPerPage;
    private static int pageIndex;
    private static int lineIndex;
    private static int charCount;
    private static boolean cutsceneDone;
    private static int cooldown;
    private static String[] imagePaths;
    private static boolean introPlayed;
    private static int fadeAlpha;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static boolean fadeDone;
    private static boolean fadingIn;
    private static long fadeStartTime;
    private static int timerBase;

    /**
     * Each entry of effects2 may be linked to an entry of effects by its step count, and -1 means
     * no link. Whenever a link is dropped, the linked effect's hold time is reset to 0, whether
     * this entry is still active or not.
     */
    private static void updateEffects() {
        if (effects2 != null) {
            int i = 0;
            while (i < effects2.length) {
                if (effects2[i] != null) {
                    if (effects2[i].active) {
                        effects2[i].advanceFrame2();
                        // An active entry stops as soon as its linked effect is no longer active.
                        if ((effects2[i].getStepCount() != -1)
                                && !effects[effects2[i].getStepCount()].active) {
                            effects2[i].active = false;
                            effects[effects2[i].getStepCount()].holdTime = 0;
                            effects2[i].setStepCount(-1);
                        }
                    } else if (effects2[i].getStepCount() != -1) {
                        effects[effects2[i].getStepCount()].holdTime = 0;
                        effects2[i].setStepCount(-1);
                    }
                }
                i++;
            }
        }
    }

    /**
     * Only the first length - 3 entries are lanes. The entries from index 3 onward are treated as
     * item slots.
     */
    private static void tickTopLanes() {
        int i = 0;
        while (i < (buttonPanels.length - 3)) {
            if (buttonPanels[i].active) {
                buttonPanels[i].stepFrame();
            }
            i++;
        }
    }

    private static void tickBottomLanes() {
        int i = 0;
        while (i < actors2.length) {
            if (actors2[i].active) {
                actors2[i].stepFrame();
            }
            i++;
        }
    }

    private static void paintEffects(Graphics graphics) {
        int i = 0;
        while (i < effects2.length) {
            if (effects2[i].active) {
                effects2[i].drawTimed(graphics);
            }
            i++;
        }
    }

    /**
     * Returns the index of the first inactive lane, or -1 when every lane is busy.
     */
    static int findFreeLane() {
        int i = 0;
        while (i < (buttonPanels.length - 3)) {
            if (!buttonPanels[i].active) {
                break;
            }
            i++;
        }
        if (i == (buttonPanels.length - 3)) {
            i = -1;
        }
        return i;
    }

    /**
     * actors2 is indexed in step with the lanes, so it needs at least buttonPanels.length - 3
     * entries. The item slot three places after each lane is painted on every pass, whether that
     * lane is active or not.
     */
    private static void paintLanes(Graphics graphics) {
        int i = 0;
        while (i < (buttonPanels.length - 3)) {
            if (buttonPanels[i].active) {
                // Sets the clip back to the whole 240x320 screen before each active lane is drawn.
                graphics.setClip(0, 0, 240, 320);
                buttonPanels[i].drawTimed(graphics);
            }
            if (actors2[i].active) {
                actors2[i].drawTimed(graphics);
            }
            buttonPanels[i + 3].paintImage(graphics);
            i++;
        }
    }

    // Item slots start after the three lane slots.
    static void spawnItem(int posX, int posY, int width, int height) {
        int i;
        i = 3;
        int found = 0;
        while (i < buttonPanels.length) {
            if (!buttonPanels[i].active) {
                found = i;
                break;
            }
            i++;
        }
        // When every item slot is busy, the item is not spawned and nothing reports it.
        if (i == buttonPanels.length) {
            found = -1;
        }
        int freeSlot = found;

        if (freeSlot != -1) {
            buttonPanels[freeSlot].setup(posX, posY, width, height);
        }
    }

    /**
     * Returns true only when no entry at all is active, item slots included.
     */
    private static boolean noLanesActive() {
        int i = 0;
        boolean noneActive = true;
        while (i < buttonPanels.length) {
            if (buttonPanels[i].active) {
                noneActive = false;
                break;
            }
            i++;
        }
        if (i == buttonPanels.length) {
            noneActive = true;
        } else {
            noneActive = false;
        }
        return noneActive;
    }

    /**
     * Returns the first column in the row whose unit is active, does not have status 2, and
     * overlaps the given ids. Any checked unit that did not match is unpaused along the way. Units
     * after the match are left untouched.
     */
    static int findAcceptingSlot(int[] ids, int row) {
        int col = 0;
        while (col < units[row].length) {
            if (units[row][col].active && (units[row][col].status != 2)) {
                if (units[row][col].overlaps(ids)) {
                    return col;
                }
                units[row][col].setPaused(false);
            }
            col++;
        }
        return -1;
    }

    /**
     * Items that are enabled, or in group 14, 15 or 17, are tested against the player's next
     * position (velocity added). The others are tested against the current position.
     */
    static void refreshItems() {
        int alreadyActive = 0;

        if (effects3 == null) {
            return;
        }
        int i = 0;
        while (i < effects3.length) {
            if (effects3[i] != null) {
                if ((!effects3[i].enabled) && (effects3[i].group != 14)
                        && (effects3[i].group != 15) && (effects3[i].group != 17)) {
                    effects3[i].active3 = overlapsPlayer(
                            effects3[i].posX, effects3[i].posY,
                            effects3[i].width, effects3[i].height, false);
                } else {
                    effects3[i].active3 = overlapsPlayer(
                            effects3[i].posX, effects3[i].posY,
                            effects3[i].width, effects3[i].height, true);
                }

                // An overlapping group-16 item turns the player to face its direction and marks
                // the state dirty.
                if (effects3[i].active3
                        && (effects3[i].group == 16)) {
                    actors[0].setFrameOffset(effects3[i].direction);
                    actors[0].depth = effects3[i].direction;
                    dirty = true;
                } else {
                    // Null slots are not counted here. So dirty is cleared only when every slot
                    // holds an item and none of them is an overlapping group-16 item.
                    alreadyActive++;
                    if (alreadyActive == effects3.length) {
                        dirty = false;
                    }
                }
            }
            i++;
        }
    }

    /**
     * Both boxes are anchored at bottom-centre: posX is the middle and posY is the bottom edge.
     * Edges that only touch still count as overlap. Example: a player at x 100 with width 20 spans
     * 90..110, and an item at x 120 with width 10 spans 115..125, so they do not overlap. With
     * velX 5 the player spans 95..115, and they do.
     */
    static boolean overlapsPlayer(int posX, int posY, int width, int height,
            boolean useVelocity) {
        int playerLeft = actors[0].posX - (actors[0].width >> 1);
        int playerTop = actors[0].posY - actors[0].height;
        // These hold the player's width and height, which are added to the left and top edges.
        int playerRight = actors[0].width;
        int playerBottom = actors[0].height;
        int checkLeft = posX - (width >> 1);

        if (((playerLeft
                + (useVelocity ? actors[0].velX : 0)) <= (checkLeft
                        + width))
                && ((playerLeft + playerRight
                        + (useVelocity ? actors[0].velX : 0)) >= checkLeft)
                && ((playerTop
                        + (useVelocity ? actors[0].velY : 0)) <= posY)
                && ((playerTop + playerBottom
                        + (useVelocity ? actors[0].velY : 0)) >= (posY - height))) {
            return true;
        }
        return false;
    }

    /**
     * boss must not be null. The player's facing (0 to 3) chooses the side of the boss that is
     * checked: 0 below, 1 above, 2 to the right, 3 to the left. With moveBoss set, the boss is
     * turned toward the player.
     */
    public static boolean checkPlayerOnFocus(boolean moveBoss) {
        int playerLeft = actors[0].posX - (actors[0].width >> 1);
        int bossLeft = boss.posX - (boss.width >> 1);
        switch (actors[0].frameOffset) {
            case 0: {
                if (((actors[0].posY > boss.posY)
                        && (playerLeft <= (bossLeft + boss.width)))
                        && ((playerLeft + actors[0].width) >= bossLeft)) {
                    if (moveBoss) {
                        Npc npc = boss;
                        boss.depth = 1;
                        npc.frameOffset = 1;
                    }
                    return true;
                }
                break;
            }
            case 1: {
                if (((actors[0].posY < (boss.posY - boss.height))
                        && (playerLeft <= (bossLeft + boss.width)))
                        && ((playerLeft + actors[0].width) >= bossLeft)) {
                    if (moveBoss) {
                        Npc npc = boss;
                        boss.depth = 0;
                        npc.frameOffset = 0;
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (((playerLeft >= (bossLeft + boss.width))
                        && (actors[0].posY >= (boss.posY - boss.height)))
                        && (((actors[0].posY - actors[0].height) <= boss.posY))) {
                    if (moveBoss) {
                        Npc npc = boss;
                        boss.depth = 3;
                        npc.frameOffset = 3;
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (((playerLeft <= bossLeft)
                        && (actors[0].posY >= (boss.posY - boss.height)))
                        && (((actors[0].posY - actors[0].height) <= boss.posY))) {
                    if (moveBoss) {
                        Npc npc = boss;
                        boss.depth = 2;
                        npc.frameOffset = 2;
                    }
                    return true;
                }
                break;
            }
        }
        // -1 clears the facing saved by moveFocusSprite, so advanceText will not restore it.
        boss.setSpeed(-1);
        return false;
    }

    public static void startScript(int tableIndex, int name) {
        introPlayed = true;
        currentTextIndex = name;
        pendingText = dialogTable[tableIndex][currentTextIndex];
        currentLine = nextLine();
        ResourceLoader.loadTransImages();
    }

    /**
     * Only key code 5 acts, and only while a script is running.
     */
    private static void advanceText(int keyCode) {
        if ((keyCode != 5) || !introPlayed) {
            return;
        }

        // While the current page is still revealing, the key only finishes it. It jumps to the
        // page's last line, or to the last line overall, whichever comes first. Example: 7 lines
        // at 3 per page: on page 1 this gives lineIndex 5, and on page 2 it gives lineIndex 6.
        if (!cutsceneDone) {
            if (cooldown <= (linesPerPage * (pageIndex + 1))) {
                lineIndex = cooldown - 1;
            } else {
                lineIndex = ((pageIndex + 1) * linesPerPage) - 1;
            }
            charCount = imagePaths[lineIndex].length();
            return;
        } else if ((cooldown != -1)
                && (pageIndex < (cooldown / linesPerPage))) {
            pageIndex++;
            cutsceneDone = false;
        }

        // An empty pendingText means nextLine has handed out the last line, so the script ends
        // here.
        if (lineIndex == (cooldown - 1)) {
            if (pendingText.equals("")) {
                if (currentScreen != 11) {
                    introPlayed = false;
                    // For a tier-1 unit in the current slot, that unit is removed and progress
                    // advances, except when the pending state is 9.
                    if (units[0][GameData.getSlot()].getTier() == 1) {
                        if (pendingState != 9) {
                            units[0][GameData.getSlot()].active = false;
                            GameData.advanceProgress();
                            changeMode(1);
                        }
                    } else {
                        changeMode(0);
                    }

                    if (boss != null) {
                        if (boss.pivotX == 4) {
                            GameMenu.setMode(0);
                            GameMenu.enterShop();
                            changeMode(3);
                        } else if (boss.pivotX == 5) {
                            GameMenu.setMode(1);
                            GameMenu.enterShop();
                            changeMode(3);
                        } else if (boss.pivotX == 3) {
                            changeMode(7);
                        } else if (boss.pivotX == 7) {
                            changeMode(17);
                        } else if (boss.pivotX == 6) {
                            changeMode(18);
                        }
                    }
                    if ((currentTextIndex == 25)
                            || (currentTextIndex == 37)) {
                        phase = 3;
                        debugMode = true;
                    } else if (currentTextIndex == 26) {
                        GameData.applyReward(8);
                        GameData.stageStates[8] = 2;
                        GameData.setStageDone(true);
                    } else if (currentTextIndex == 229) {
                        changeMode(9);
                    } else if (currentTextIndex == 252) {
                        exitPending = true;
                    }

                } else {
                    changeMode(10);
                }
            } else {
                currentLine = nextLine();
            }
            linesPerPage = 0;
            lineIndex = 0;
            pageIndex = 0;
            charCount = 0;
            cutsceneDone = false;
            cooldown = 0;
            imagePaths = null;
            // The facing saved when focus began is restored before boss is cleared.
            if (boss != null) {
                if (boss.getSpeed() != -1) {
                    boss.frameOffset = (boss.depth = boss.getSpeed());
                }
            }

            // Room for 20 wrapped lines per script line.
            imagePaths = new String[20];
            boss = null;
            System.gc();
        }
    }

    // Takes the next line off the pending text; the first two characters of a line are a prefix.
    private static String nextLine() {
        String line;
        int i = 0;

        while (i < pendingText.length()) {
            if (pendingText.charAt(0) <= '9') {
                @SuppressWarnings("unused")
                int _tmp = pendingText.charAt(0);
            }

            if ((pendingText.charAt(1) >= 'a')
                    && (pendingText.charAt(1) <= 'z')) {
                charClass = pendingText.charAt(1) - 'a';
            } else if ((pendingText.charAt(1) >= 'A')
                    && (pendingText.charAt(1) <= 'H')) {
                charClass = pendingText.charAt(1) - 'A' + 26;
            }

            if (pendingText.charAt(i) == '\n') {
                // A line that ends at a newline loses its two-character prefix. The final line,
                // which has no newline, is returned whole and leaves pendingText empty.
                line = pendingText.substring(2, i);
                pendingText = pendingText.substring(i + 1);
                return line;
            } else if (i == (pendingText.length() - 1)) {
                line = pendingText.substring(0);
                pendingText = "";
                return line;
            }
            i++;
        }

        // Reached only when pendingText is empty, so "" is returned.
        line = pendingText;
        return line;
    }

    // Bracket characters switch the drawing color and are not drawn themselves.
    private static void drawColoredText(Graphics graphics, String src,
            int drawX, int drawY, int marginPx) {
        graphics.setColor(marginPx);

        int i = 0;
        while (i < src.length()) {
            if (src.charAt(i) == '<') {
                if (marginPx == 0) {
                    graphics.setColor(marginPx);
                } else {
                    graphics.setColor(0xff0000);
                }
            } else if (src.charAt(i) == '{') {
                if (marginPx == 0) {
                    graphics.setColor(marginPx);
                } else {
                    graphics.setColor(0xff00ff);
                }
            } else if (src.charAt(i) == '[') {
                if (marginPx == 0) {
                    graphics.setColor(marginPx);
                } else {
                    graphics.setColor(0x18E8F8);
                }
            } else {
                char ch;
                if ((ch = src.charAt(i)) == '(') {
                    if (marginPx == 0) {
                        graphics.setColor(marginPx);
                    } else {
                        graphics.setColor(0x0CFF00);
                    }
                } else if (src.charAt(i) == ']') {
                    graphics.setColor(marginPx);
                } else if (src.charAt(i) == ')') {
                    graphics.setColor(marginPx);
                } else if (src.charAt(i) == '>') {
                    graphics.setColor(marginPx);
                } else if (src.charAt(i) == '}') {
                    graphics.setColor(marginPx);
                } else {
                    graphics.drawChar(ch, drawX, drawY,
                            Graphics.TOP | Graphics.LEFT);
                    drawX += font.charWidth(ch);
                }
            }
            i++;
        }
    }

    /**
     * Skips the same eight bracket characters that drawColoredText leaves out, so measured widths
     * match what is drawn.
     */
    private static int measureText(String text) {
        int i = 0;
        int width = 0;
        char[] buf = text.toCharArray();
        while (i < buf.length) {
            if ((buf[i] != '{')
                    && (buf[i] != '}')
                    && (buf[i] != '<')
                    && (buf[i] != '>')
                    && (buf[i] != '[')
                    && (buf[i] != ']')
                    && (buf[i] != '(')
                    && (buf[i] != ')')) {
                width += font.charWidth(buf[i]);
            }
            i++;
        }
        return width;
    }

    public static void moveFocusSprite(Npc npc) {
        if (npc != null) {
            // Saves the npc's facing so advanceText can restore it after the dialog.
            npc.setSpeed(npc.frameOffset);
            if ((npc.getTier() != 2) && (npc.pivotX < 40)) {
                int currentLeft = -1;
                // pivotX must be at least 1. Some stage must match below, or currentLeft stays -1
                // and the array index fails.
                short[] indices = ResourceLoader.dialogIndex[npc.pivotX - 1];
                for (int s = 0; s < GameData.stages.length; s++) {
                    // The choice is stage 0 while the first stage is unstarted, otherwise the
                    // first stage in state 1. Failing that, it is the stage right after a finished
                    // one, unless the current stage is the last.
                    if (GameData.stageStates[0] == 0) {
                        currentLeft = 0;
                        break;
                    } else if (GameData.stageStates[s] == 1) {
                        currentLeft = s;
                        break;
                    } else if ((GameData.getCurrentStage() != (GameData.stages.length - 1))
                            && (GameData.stageStates[s] == 2)
                            && (GameData.stageStates[s + 1] == 0)) {
                        currentLeft = s + 1;
                        break;
                    }
                }
                npc.moveValue = indices[currentLeft];
            }

            // The test is made against boss, not against npc.
            if (checkPlayerOnFocus(true)) {
                GameData.updateTasks(npc.pivotX);
            }
        }
    }

    // Pixels of the key color become fully transparent; all others get the current fade alpha.
    private static int[] applyColorKey() {
        int[] pixels = new int[bufferImage.getWidth() * bufferImage.getHeight()];
        bufferImage.getRGB(pixels, 0, bufferImage.getWidth(), 0, 0,
                bufferImage.getWidth(), bufferImage.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Example: with fadeAlpha 128, pixel 0x00FF8800 becomes 0x80FF8800. A pixel of the key
            // color ends with alpha 0.
            if ((pixels[i] & 0xffffff) == timerBase) {
                pixels[i] = pixels[i] & 0xffffff;
            } else {
                pixels[i] = (fadeAlpha << 24) | (pixels[i] & 0xffffff);
            }
        }
        return pixels;
    }

    private static void paintIntro(Graphics graphics) {
        String text = "";

        if ((currentScreen == 0) || (currentScreen == 1)) {
            // Ids below 55 that are capitals use their own name. Any other id below 55 is shown as
            // a region name plus an index. Example: id 14 gives textTable[4][2] + "—1".
            if (Camera.getSelectedId() < 55) {
                for (int i = 0; i < CapitalArt.capitalIds.length; i++) {
                    if (Camera.getSelectedId() == CapitalArt.capitalIds[i]) {
                        text = textTable[4][i];
                        break;
                    } else {
                        text = textTable[4][((Camera.getSelectedId() - 1) / 6)]
                                + "\u2014"
                                + ((Camera.getSelectedId() - 1) % 6);
                    }
                }
            } else if (Camera.getSelectedId() == 55) {
                text = textTable[4][9];
            } else {
                text = textTable[4][10];
            }

            graphics.setClip(0, 0, 240, 320);
            if (!fadeDone) {
                // Fade in, hold for three seconds, then fade out.
                if (!fadingIn) {
                    // At 5 per frame, a fade takes 51 frames to go from 0 to 255.
                    fadeAlpha += 5;
                    if (fadeAlpha >= 255) {
                        fadeAlpha = 255;
                        if ((System.currentTimeMillis()
                                - fadeStartTime) > 3000L) {
                            fadingIn = !fadingIn;
                        }
                    }
                } else {
                    fadeAlpha -= 5;
                    if (fadeAlpha <= 0) {
                        fadeAlpha = 0;
                        fadingIn = !fadingIn;
                        fadeDone = true;
                    }
                }
                // The back buffer is first filled with the key color, so the parts the banner does
                // not cover come out transparent after applyColorKey.
                backBuffer.setColor(timerBase);
                backBuffer.fillRect(0, 0,
                        ResourceLoader.transImages[0].getWidth(),
                        ResourceLoader.transImages[0].getHeight());
                backBuffer.drawImage(ResourceLoader.transImages[0], 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                drawShadowText(backBuffer, text,
                        ResourceLoader.transImages[0].getWidth() >> 1, 4,
                        0xffffff, Graphics.TOP | Graphics.HCENTER);

                // The image is rebuilt on every frame so that it carries the new alpha.
                bufferImage = Image.createRGBImage(applyColorKey(),
                        bufferImage.getWidth(), bufferImage.getHeight(), true);

                graphics.drawImage(bufferImage, 120, 10,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawImage(ResourceLoader.goldImage, 169, 10,
                        Graphics.TOP | Graphics.LEFT);
                // A black copy one pixel lower and to the right gives the yellow number a shadow.
                graphics.setColor(0x000000);
                graphics.drawString("" + Player.cameraOffset, 185, 7,
                        Graphics.TOP | Graphics.LEFT);

                graphics.setColor(0xfff000);
                graphics.drawString("" + Player.cameraOffset, 184, 6,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * intensity and totalFrames drive the vertical shake. duration and horizontalDuration drive
     * the horizontal shake.
     */
    static void setShake(int duration, int intensity,
            int horizontalDuration, int totalFrames) {
        actionTimer = duration;
        attackPower = intensity;
        coins = horizontalDuration;
        gold = totalFrames;
    }

    // Shifts the camera back and forth while shake frames remain.
    static void stepShake() {
        // The offset changes sign every frame, so an even frame count brings the camera back to
        // where it started. Example: intensity 3 over 4 frames moves viewY by +3, -3, +3, -3, for
        // a net change of 0.
        if (gold > 0) {
            Camera.viewY += attackPower;
            attackPower = -attackPower;
            gold--;
        }
        if (coins > 0) {
            Camera.viewX += actionTimer;
            actionTimer = -actionTimer;
            coins--;
        }
    }
}
