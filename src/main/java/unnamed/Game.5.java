package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {

   final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   static int state;

   static int subState;

   private static int defaultState;

   static int currentScreen;

   static int mode;

   static int battleResult;

   static int cursorX3;
   static int cursorRow;

   private static int backupX;

   private static int backupY;

   private static String[] labels;

   private SplashScreen config = new SplashScreen();

   static int frameCounter;

   static Player[] actors;

   static Character[] enemies;

   static Npc[][] units;

   static Block[] effects;

   static boolean battleRunning;

   static int gameMode;

   static int levelNumber;

   static int activeUnitIndex;

   static int frameCounter2;

   private static int dialogPadX;

   /**
    * Entries are used directly as the next transition code, so they should be cover codes.
    */
   private static int[] randomOptions;

   static int animFrame;

   static int[] itemIds;

   private static int scrollStep;

   private static int energy;

   private static int[] cardIds;

   static int actionTimer;

   /**
    * This holds the square size (0 to 20) in cases 5 and 6, and the arc angle (0 to 360) in cases
    * 7 and 8.
    */
   private int selectionIndex;

   /**
    * When set, a completed cover runs advanceStage.
    */
   private static boolean hudHidden;

   /**
    * When set, and hudHidden is not, a completed cover runs startBattleTurn.
    */
   private static boolean hideUI;

   /**
    * This holds 0 to 255 and is stepped by 25 in fade transitions 9 and 10.
    */
   private static int alphaValue;

   private static int difficulty;

   static String[][] textTable;

   // Draws the current screen transition; once the screen is covered, the pending stage or battle switch is run.
   private final void drawTransition(Graphics graphics) {
        int offset = animFrame;
        int flip = 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Transition codes run in pairs: an even code (2, 4, 6, 8, 10) covers the screen, runs the
        // pending switch, then becomes the odd code one below it, which uncovers the screen and
        // ends at 0. Codes 66 and 88 set a flag and pick a random code from randomOptions.
        switch (dialogPadX) {
        case 1:
            int pos = 312;
            // Bands shrink as offset rises, 21 pixels in total across the 14 rows. The transition
            // finishes once the last offset reaches 50, i.e. animFrame >= 29.
            for (int r = 0; r < 14; r++) {
                graphics.fillRect(0, pos + offset - 20, 240, 38 - offset);
                offset += flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                pos -= 24;
            }
            if (offset >= 50) {
                dialogPadX = 0;
                return;
            }
            break;
        case 2:
            int tPos = 0;
            // Each band is drawn 1 or 2 pixels shorter than the one above, 21 pixels less over the
            // 14 bands. The top band leads and the lower ones follow, giving a wipe down the
            // screen.
            for (int r = 0; r < 14; r++) {
                graphics.fillRect(0, tPos, 240, offset);
                offset -= flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                tPos += 24;
            }
            // After the loop, offset has passed every band. So offset >= 24 means even the last
            // band is at least the 24-pixel row pitch tall and the screen is covered. With
            // animFrame counting from 0, that is animFrame >= 45.
            if (offset >= 24) {
                if (hudHidden) {
                    advanceStage();
                } else if (hideUI) {
                    startBattleTurn();
                } else {
                    subState = defaultState;
                }
                // animFrame restarts at 0 because case 1 uses it as the opening amount of the
                // bands.
                dialogPadX = 1;
                animFrame = 0;
                ResourceLoader.menuCursor = 0;
                return;
            }
            break;
        case 3:
            int lPos = 220;
            // Columns narrow by 16 pixels in total across the 11 columns. This finishes once
            // animFrame + 16 reaches 50.
            for (int r = 0; r < 11; r++) {
                graphics.fillRect(lPos + offset - 10, 0, 30 - offset, 320);
                offset += flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                lPos -= 22;
            }
            if (offset >= 50) {
                dialogPadX = 0;
                return;
            }
            break;
        case 4:
            int rPos = 0;
            // This is the same wipe in 11 columns on a 22-pixel pitch. Here the steps total 16
            // (six of 1, five of 2), so the screen is covered once animFrame >= 38.
            for (int r = 0; r < 11; r++) {
                graphics.fillRect(rPos, 0, offset, 320);
                offset -= flip != 0 ? 1 : 2;
                flip = flip == 0 ? 1 : 0;
                if (offset < 0) {
                    offset = 0;
                }
                rPos += 22;
            }
            if (offset >= 22) {
                if (hudHidden) {
                    advanceStage();
                } else if (hideUI) {
                    startBattleTurn();
                } else {
                    subState = defaultState;
                }
                dialogPadX = 3;
                animFrame = 0;
                ResourceLoader.menuCursor = 0;
                return;
            }
            break;
        case 5:
            selectionIndex -= 2;
            if (selectionIndex <= 0) {
                selectionIndex = 0;
                dialogPadX = 0;
            }
            // This is a 16 x 21 grid on a 16-pixel pitch, one cell beyond the 240 x 320 screen.
            // Each square is centred in its cell, so at size 20 the squares overlap and nothing
            // shows through.
            for (int col = 0; col <= 15; col++) {
                for (int row = 0; row <= 20; row++) {
                    graphics.fillRect(col * 16 + (8 - (selectionIndex >> 1)), row * 16 + (8 - (selectionIndex >> 1)), selectionIndex, selectionIndex);
                }
            }
            break;
        case 6:
            selectionIndex += 2;
            // The size steps 2, 4 ... 20, 22; the 22 is clamped back to 20 and triggers the
            // switch.
            if (selectionIndex > 20) {
                selectionIndex = 20;
                if (hudHidden) {
                    advanceStage();
                } else if (hideUI) {
                    startBattleTurn();
                } else {
                    subState = defaultState;
                }
                dialogPadX = 5;
                ResourceLoader.menuCursor = 0;
            }
            for (int col = 0; col <= 15; col++) {
                for (int row = 0; row <= 20; row++) {
                    graphics.fillRect(col * 16 + (8 - (selectionIndex >> 1)), row * 16 + (8 - (selectionIndex >> 1)), selectionIndex, selectionIndex);
                }
            }
            break;
        case 7:
            selectionIndex -= 18;
            // The 480-pixel circle is centred on (120, 160), the screen centre. Its radius of 240
            // exceeds the 200-pixel distance to each corner, so a full 360-degree sweep covers
            // everything.
            graphics.fillArc(-120, -80, 480, 480, 0, selectionIndex);
            if (selectionIndex <= 0) {
                selectionIndex = 0;
                dialogPadX = 0;
                return;
            }
            break;
        case 8:
            selectionIndex += 18;
            // A negative arc angle sweeps clockwise. At 18 degrees a frame, a full cover takes 20
            // frames.
            graphics.fillArc(-120, -80, 480, 480, 0, -selectionIndex);
            if (selectionIndex > 360) {
                selectionIndex = 360;
                if (hudHidden) {
                    advanceStage();
                } else if (hideUI) {
                    startBattleTurn();
                } else {
                    subState = defaultState;
                }
                dialogPadX = 7;
                ResourceLoader.menuCursor = 0;
                return;
            }
            break;
        case 9:
            alphaValue -= 25;
            if (alphaValue <= 0) {
                alphaValue = 0;
                dialogPadX = 0;
            }
            graphics.drawRGB(createAlphaBuffer(), 0, 240, 0, 0, 240, 320, true);
            return;
        case 10:
            alphaValue += 25;
            // The steps are 0, 25 ... 250, then 275, which is clamped to 255. That makes 11 frames
            // to full opacity.
            if (alphaValue > 255) {
                alphaValue = 255;
                if (hudHidden) {
                    advanceStage();
                } else if (hideUI) {
                    startBattleTurn();
                } else {
                    subState = defaultState;
                }
                dialogPadX = 9;
                ResourceLoader.menuCursor = 0;
            }
            // At full opacity the screen is also filled solid black under the buffer.
            if (alphaValue == 255) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            graphics.drawRGB(createAlphaBuffer(), 0, 240, 0, 0, 240, 320, true);
            return;
        case 66:
            hideUI = true;
            dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
            break;
        case 88:
            hudHidden = true;
            dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
            return;
        default:
            return;
        }
    }

    /**
     * This is called only from drawTransition after a cover completes. It clears hudHidden, so the
     * switch runs once.
     */
    private static void advanceStage() {
        battleRunning = false;
        ResourceLoader.unloadFightImages();
        ResourceLoader.loadAdventureNpc();
        currentScreen = 1;
        state = 4;
        animFrame = 0;
        frameCounter = 0;
        hudHidden = false;

        // Each check fires at most once: the flag at that index must still be -1. Stage 21 needs
        // at least three actors; stages 24, 22 and 27 need four.
        if (levelNumber == 25 && Camera.getSelectedId() == 12 && Session.obtained[5] == -1) {
            Session.markObtained(5);
        }
        if (levelNumber == 21 && Camera.getSelectedId() == 18 && Session.obtained[10] == -1) {
            Session.markObtained(10);
            actors[0].posX = 224;
            actors[0].posY = 154;
            actors[1].posX = 184;
            actors[1].posY = 144;
            actors[2].posX = 264;
            actors[2].posY = 144;
        }
        if (levelNumber == 26 && Camera.getSelectedId() == 24 && Session.obtained[13] == -1) {
            Session.markObtained(13);
        }
        if (levelNumber == 23 && Camera.getSelectedId() == 30 && Session.obtained[17] == -1) {
            Session.markObtained(17);
        }
        if (levelNumber == 24 && Camera.getSelectedId() == 36 && Session.obtained[20] == -1) {
            Session.markObtained(20);
            actors[0].posX = 235;
            actors[0].posY = 270;
            actors[1].posX = 235;
            actors[1].posY = 230;
            actors[2].posX = 195;
            actors[2].posY = 250;
            actors[3].posX = 275;
            actors[3].posY = 250;
        }
        if (levelNumber == 22 && Camera.getSelectedId() == 41 && Session.obtained[23] == -1) {
            Session.markObtained(23);
            actors[0].posX = 197;
            actors[0].posY = 195;
            actors[1].posX = 197;
            actors[1].posY = 155;
            actors[2].posX = 157;
            actors[2].posY = 175;
            actors[3].posX = 237;
            actors[3].posY = 175;
        }
        if (levelNumber == 20 && Camera.getSelectedId() == 48 && Session.obtained[26] == -1) {
            Session.markObtained(26);
        }

        if (levelNumber == 27 && Camera.getSelectedId() == 56 && Session.obtained[29] == -1) {
            Session.markObtained(29);
            actors[0].posX = 122;
            actors[0].posY = 193;
            actors[1].posX = 122;
            actors[1].posY = 153;
            actors[2].posX = 82;
            actors[2].posY = 173;
            actors[3].posX = 162;
            actors[3].posY = 173;
            // centre the view on the first actor
            Camera.viewX = actors[0].posX - 120;
            Camera.viewY = actors[0].posY - 160;
            Camera.initView();
        }
    }

    /**
     * This clears hideUI, so the switch runs once per cover. The unit at activeUnitIndex in
     * units[1] is revived and set to state 2 before the mode changes.
     */
    private static void startBattleTurn() {
        resetDeadUnits();
        ResourceLoader.unloadFightImages();
        ResourceLoader.loadAdventureNpc();
        battleRunning = false;
        units[1][activeUnitIndex].alive = true;
        units[1][activeUnitIndex].setState((byte) 2);
        changeMode(1);
        state = 4;
        animFrame = 0;
        hideUI = false;
    }

    private static void updateUnits() {
        // Both rows are walked with the length of units[0], so units[1] must be at least as long.
        for (int i = 0; i < units[0].length; i++) {
            if (units[0][i].alive) {
                int savedScreen = currentScreen;
                units[0][i].advanceTimer();
            }
            if (units[1][i].alive) {
                units[1][i].advanceTimer();
            }
        }
    }

    private void drawByMode(Graphics graphics) {
        int step = 0;
        // step records how far drawing got, for the log line below. Any exception also skips
        // paintLanes and drawTransition for that frame.
        try {
            switch (mode) {
            case 0:
            case 10:
                drawStatus(graphics);
                paintEffects(graphics);
                break;
            case 1:
            case 7:
                if (!ResourceLoader.loading) {
                    step = 1;
                    drawBackdrop(graphics);
                    step = 2;
                    paintEffects(graphics);
                }
                step = 3;
                break;
            case 3:
            case 11:
                step = 4;
                drawStatus(graphics);
                graphics.setClip(0, 0, 240, 320);
                // The shift is applied before the >> 1, so this is (240 - width) / 2. It centres
                // image 11 on the screen.
                graphics.translate(240 - ResourceLoader.gameImages[11].getWidth() >> 1, 320 - ResourceLoader.gameImages[11].getHeight() >> 1);
                if (mode == 11) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(ResourceLoader.gameImages[14], ResourceLoader.gameImages[11].getWidth() >> 1, ResourceLoader.gameImages[11].getHeight() >> 1, 3);
                    graphics.setColor(16711680);
                    // Anchor 17 is TOP | HCENTER, 20 is TOP | LEFT and 3 is HCENTER | VCENTER.
                    graphics.drawString("\u6cd5\u529b\u4e0d\u8db3", ResourceLoader.gameImages[11].getWidth() >> 1, 60, 17);
                } else {
                    graphics.drawImage(ResourceLoader.gameImages[11], 0, 0, 20);
                    // This uses the lower half of each two-half strip, while case 5 uses the upper
                    // half.
                    ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.fightMenuImages[6].getHeight() >> 1, ResourceLoader.fightMenuImages[6].getWidth(), ResourceLoader.fightMenuImages[6].getHeight() >> 1, 44, 5, ResourceLoader.fightMenuImages[6]);
                    ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.fightMenuImages[7].getHeight() >> 1, ResourceLoader.fightMenuImages[7].getWidth(), ResourceLoader.fightMenuImages[7].getHeight() >> 1, 131, 6, ResourceLoader.fightMenuImages[7]);
                    // The visible list starts at columnCount * difficulty. cursorX3 - cursorRow is
                    // the top visible entry, and cursorRow (0 to 2) is the highlighted row, 23
                    // pixels apart.
                    switch (Character.columnCount) {
                    case 0:
                        for (int mm = 0; mm < 3; mm++) {
                            if (mm != cursorRow) {
                                // 1588824 is the normal row colour and 16701813 the highlighted
                                // one.
                                graphics.setColor(1588824);
                            } else {
                                graphics.setColor(16701813);
                            }
                            graphics.drawString(textTable[5][mm + (cursorX3 - cursorRow)], 54, 27 + mm * 23, 17);
                            ResourceLoader.drawNumber(graphics, itemIds[mm + (cursorX3 - cursorRow)], 134, 31 + mm * 23, 6, 7, ResourceLoader.gameImages[17]);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + cursorRow * 23, 20);
                        drawGauge(graphics, cursorX3, difficulty);
                        break;
                    case 1:
                        for (int mm = difficulty; mm < difficulty + 3; mm++) {
                            if (mm - difficulty != cursorRow) {
                                graphics.setColor(1588824);
                            } else {
                                graphics.setColor(16701813);
                            }
                            graphics.drawString(textTable[5][mm + (cursorX3 - cursorRow)], 54, 27 + (mm - difficulty) * 23, 17);
                            ResourceLoader.drawNumber(graphics, itemIds[mm + (cursorX3 - cursorRow)], 134, 31 + (mm - difficulty) * 23, 6, 7, ResourceLoader.gameImages[17]);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + cursorRow * 23, 20);
                        drawGauge(graphics, cursorX3, difficulty);
                        break;
                    case 2:
                        for (int mm = difficulty << 1; mm < (difficulty << 1) + 3; mm++) {
                            if (mm - (difficulty << 1) != cursorRow) {
                                graphics.setColor(1588824);
                            } else {
                                graphics.setColor(16701813);
                            }
                            graphics.drawString(textTable[5][mm + (cursorX3 - cursorRow)], 54, 27 + (mm - (difficulty << 1)) * 23, 17);
                            ResourceLoader.drawNumber(graphics, itemIds[mm + (cursorX3 - cursorRow)], 134, 31 + (mm - (difficulty << 1)) * 23, 6, 7, ResourceLoader.gameImages[17]);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + cursorRow * 23, 20);
                        drawGauge(graphics, cursorX3, difficulty);
                        break;
                    }
                    // description of the selected entry, wrapped at '&'
                    String[] magicDesc = ResourceLoader.wrapText(textTable[6][cursorX3 + Character.columnCount * difficulty], font, 154, '&');
                    for (int m = 0; m < magicDesc.length; m++) {
                        drawShadowText(graphics, magicDesc[m], 5, 96 + m * 19, 0xffffff, 20);
                    }
                }
                break;
            case 4:
                step = 5;
                drawSortedSprites(graphics);

                drawHpBars(graphics);

                // Slot positions for gameMode g are stored as x,y pairs starting at (g-1)*g. That
                // offset is the pairs of all smaller modes: g = 3 starts at 6, so currentKey 1
                // reads 8 and 9.
                ResourceLoader.drawShakeIcon(graphics, ResourceLoader.pixelSizes[(gameMode - 1) * gameMode + (ResourceLoader.currentKey << 1)] + (effects[ResourceLoader.currentKey].offsetX >> 1) + 0x6,
                   ResourceLoader.pixelSizes[(gameMode - 1) * gameMode + (1 + (ResourceLoader.currentKey << 1))] - (effects[ResourceLoader.currentKey].offsetY + ResourceLoader.fightMenuImages[9].getHeight() >> 1));
                paintEffects(graphics);
                break;
            case 5:
                // This catch lets paintLanes and drawTransition still run when the bag list fails.
                try {
                   drawStatus(graphics);
                   graphics.setClip(0, 0, 240, 320);
                   graphics.translate(240 - ResourceLoader.gameImages[11].getWidth() >> 1, 320 - ResourceLoader.gameImages[11].getHeight() >> 1);
                   graphics.drawImage(ResourceLoader.gameImages[11], 0, 0, 20);
                   // window for fight bag
                   ResourceLoader.drawImageClipped(graphics, 0, 0, ResourceLoader.fightMenuImages[6].getWidth(), ResourceLoader.fightMenuImages[6].getHeight() >> 1, 44, 5, ResourceLoader.fightMenuImages[6]);
                   ResourceLoader.drawImageClipped(graphics, 0, 0, ResourceLoader.fightMenuImages[7].getWidth(), ResourceLoader.fightMenuImages[7].getHeight() >> 1, 131, 6, ResourceLoader.fightMenuImages[7]);
                   // energy is the number of usable entries in cardIds. The loop stops there, so
                   // the last page may show fewer than three rows.
                   if (energy > 0) {
                       for (int mm = 0; mm < 3; mm++) {
                           if (mm + (cursorX3 - cursorRow) >= energy) {
                               break;
                           }
                           if (mm != cursorRow) {
                               graphics.setColor(1588824);
                           } else {
                               graphics.setColor(16701813);
                           }
                           // Row fields of shortEffects: [0] indexes the name, [4] the number
                           // drawn beside it, and [3] the description text.
                           graphics.drawString(ResourceLoader.equipNames[Player.shortEffects[cardIds[mm + (cursorX3 - cursorRow)]][0]], 52, 27 + mm * 23, 17);
                           ResourceLoader.drawNumber(graphics, Player.shortEffects[cardIds[mm + (cursorX3 - cursorRow)]][4], 134, 31 + mm * 23, 6, 7, ResourceLoader.gameImages[17]);
                           graphics.setClip(0, 0, 240, 320);
                       }
                       graphics.drawImage(ResourceLoader.gameImages[30], 0, 23 + cursorRow * 23, 20);
                       drawGauge(graphics, cursorX3, energy);

                       String[] eq = ResourceLoader.wrapText(ResourceLoader.equipNames[Player.shortEffects[cardIds[cursorX3]][3]], font, 154, '&');
                       for (int m = 0; m < eq.length; m++) {
                           drawShadowText(graphics, eq[m], 5, 95 + m * 20, 0xffffff, 20);
                       }
                   }
                }
                catch (Exception e) {
                   System.out.println(" drawFightGoods er : " + e);
                }

                break;
            case 6:
                drawBackdrop(graphics);

                paintEffects(graphics);
                drawResultText(graphics);
                break;
            case 8:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ResourceLoader.gameImages[14], 120, 160, 3);
                graphics.setColor(16711680);
                if (battleResult == 0) {
                    graphics.drawString("\u8131\u8eab\u6210\u529f", 120, 151, 17);
                } else {
                    graphics.drawString("\u9003\u8dd1\u5931\u8d25", 120, 151, 17);
                }
                break;
            case 9:
                drawSelectedMarker(graphics);
                break;
            case 12:
                drawSelectedMarker(graphics);
                break;
            default:
                break;
            }
            paintLanes(graphics);
            drawTransition(graphics);
            return;
        }
        catch (Exception e) {
            System.out.println(" drawGameFight er : " + e + " bug :" + step);
        }
    }

    private void drawResultText(Graphics graphics) {
        drawResultScene(graphics);

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ResourceLoader.fightMenuImages[8], 120, 110, 17);

        graphics.setColor(16701813);
        graphics.drawString("\u6218\u6597\u80dc\u5229", 120, 6, 17);
        graphics.setColor(29102);
        if (battleResult == 0) {
            // The three lines appear one after another as frameCounter2 passes 6, 12 and 18.
            if (frameCounter2 > 6) {
                graphics.drawString("\u7ecf\u9a8c+" + ResourceLoader.fightTotal, 120, 122, 17);
            }
            if (frameCounter2 > 12) {
                graphics.drawString("\u91d1\u5e01+" + ResourceLoader.fightStage, 120, 159, 17);
            }
            if (frameCounter2 > 18) {
                // A selectedIndex of -1 means no item, and the fixed string is shown instead.
                if (ResourceLoader.selectedIndex != -1) {
                    graphics.drawString(ResourceLoader.equipNames[ResourceLoader.selectedIndex], 120, 196, 17);
                } else {
                    graphics.drawString("\u7269\u54c1\u65e0", 120, 196, 17);
                }
            }
        } else if (battleResult == 1) {
            // A line is shown only for a living member whose expNeeded exceeds baseSpeed. Each of
            // the three has a fixed row, 37 pixels apart.
            if (enemies[0].baseSpeed < enemies[0].expNeeded && enemies[0].alive) {
                graphics.drawString("\u5b59\u609f\u7a7a\u5347\u81f3" + enemies[0].expNeeded + "\u7ea7", 120, 122, 17);
            }
            if (enemies[1].baseSpeed < enemies[1].expNeeded && enemies[1].alive) {
                graphics.drawString("\u732a\u516b\u6212\u5347\u81f3" + enemies[1].expNeeded + "\u7ea7", 120, 159, 17);
            }
            if (enemies[2].baseSpeed < enemies[2].expNeeded && enemies[2].alive) {
                graphics.drawString("\u6c99\u548c\u5c1a\u5347\u81f3" + enemies[2].expNeeded + "\u7ea7", 120, 196, 17);
            }
        }
    }

}
