package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {

   static int state;
   static int subState;
   static int mode;
   static int auxState;
   static int battleResult;
   static int cursorX;
   static int cursorY;
   private static String statusText;
   private static int pointerX;
   private static int pointerY;
   private static String[] labels;
   static String message;
   private MenuScreen config = new MenuScreen();
   static int[] keyBuffer;
   static int frameCounter;
   static Battle[] player;
   static Fighter[] enemies;
   static Block[] effects;
   static EffectSprite[] effects2;
   static EffectSprite bonusEffect;
   static EffectSprite[] buttonPanels;
   static boolean battleRunning;
   static int gameMode;
   static int levelNumber;
   static int frameCounter2;
   static boolean soundEnabled;
   static byte[] indexTable;
   private static int dialogPadX;
   static int animFrame;
   static byte phase;
   static boolean firstPick;
   static int[] itemIds;
   private static int blinkToggle;
   private static int energy;
   private static int[] cardIds;
   static boolean dirty;
   static boolean exitPending;
   static boolean noClip;
   static int actionTimer;
   static int gold;
   static int cameraX;
   static int textScroll;
   static int cursorRow2;
   private static boolean hudHidden;
   private static boolean hideUI;
   private static int flashFrame;
   private static int recoveryAmount;
   private static int difficulty;
   static int enemyCount;
   private static long fadeStartTime;


   // Advances the battle by one frame according to the current mode.
   private static void updateGame() {
      switch(mode) {
      case 0:
         updateUnits2();
         break;
      case 1:
         try {
            updateEffects();

            int unitIdx;
            for(unitIdx = 0; unitIdx < enemies.length; ++unitIdx) {
               if(enemies[unitIdx].active) {
                  if(enemies[unitIdx].status == 0 && Flags.partySize != gameMode) {
                     for(int laneIdx = 0; laneIdx < effects2.length; ++laneIdx) {
                        if(effects2[laneIdx].active) {
                           tickBottomLanes();

                           int k;
                           for(k = 0; k < gameMode; ++k) {
                              if(effects[k].active) {
                                 effects[k].act(k);
                              }
                           }

                           for(k = 0; k < enemies.length; ++k) {
                              if(enemies[k].active) {
                                 enemies[k].act();
                              }
                           }

                           // Returning here while any bottom lane is active freezes the battle. No
                           // new fighter can become ready, the result check below is skipped, and
                           // this frame gets no animFrame step and no top-lane tick. The bottom
                           // lanes are ticked just above, so they keep running.
                           return;
                        }
                     }

                     // The first ready fighter pauses the battle and requests screen 0. Its keys
                     // are handled by mode 0 in handleKey.
                     if(enemies[unitIdx].isReady(196)) {
                        battleRunning = true;
                        Fighter.activeIndex = unitIdx;
                        animFrame = 0;
                        setPendingScreen(0);
                     }
                  }

                  enemies[unitIdx].act();
               }
            }

            // The result screen (6) opens only after every bottom lane is idle, so it never cuts
            // off a running effect. Level 27 with selected id 0 takes phase 3 with noClip set
            // instead.
            if(Flags.partySize == gameMode && enemies[Fighter.activeIndex].status == 0 && noLanesActive()) {
               if(levelNumber == 27 && Stage.getSelectedId() == 0) {
                  phase = 3;
                  noClip = true;
               } else {
                  setPendingScreen(6);
               }
            }

            for(unitIdx = 0; unitIdx < gameMode; ++unitIdx) {
               if(effects[unitIdx].active) {
                  effects[unitIdx].act(unitIdx);
               }
            }
         } catch (Exception ex) {
            // Any exception in the fight update is only printed. The frame still advances
            // animFrame and ticks both lane sets.
            System.out.println(new StringBuffer().append(" updateGameFight er : ").append(ex).toString());
         }
         break;
      case 2:
      case 3:
      case 5:
      case 10:
      case 11:
      default:
         break;
      case 4:
      case 9:
      case 12:
         updateUnits2();
         updateEffects();
         break;
      case 6:
         int idx;
         for(idx = 0; idx < enemies.length; ++idx) {
            if(enemies[idx].active) {
               enemies[idx].act();
            }
         }

         ++frameCounter2;
         // Three panels appear at frames 1, 7 and 13, 37 px apart (y 134, 171, 208). A panel is
         // skipped when findFreeLane reports -1.
         if(frameCounter2 == 1) {
            if((idx = findFreeLane()) != -1) {
               buttonPanels[idx].placeAt(120 + Stage.viewX, 134 + Stage.viewY, 16);
            }
         } else {
            int lane;
            if(frameCounter2 == 7) {
               if((lane = findFreeLane()) != -1) {
                  buttonPanels[lane].placeAt(120 + Stage.viewX, 171 + Stage.viewY, 16);
               }
            } else if(frameCounter2 == 13 && (idx = findFreeLane()) != -1) {
               buttonPanels[idx].placeAt(120 + Stage.viewX, 208 + Stage.viewY, 16);
            }
         }

         if(frameCounter2 == 80) {
            Fighter first;
            Fighter second;
            Fighter third;
            // At frame 80, all three gauges must be within their baseSpeed to open the dialog, and
            // only if it is not open yet. If any gauge is above, the result becomes 1 instead.
            // This assumes enemies holds at least three fighters.
            if(enemies[0].gauge <= (first=enemies[0]).baseSpeed && enemies[1].gauge <= (second=enemies[1]).baseSpeed && enemies[2].gauge <= (third=enemies[2]).baseSpeed) {
               if(dialogPadX == 0) {
                  soundEnabled = false;
                  dialogPadX = 88;
                  animFrame = 0;
                  frameCounter = 0;
               }
            } else if(battleResult == 0) {
               battleResult = 1;
            }
         }

         // At frame 130 the dialog is forced open if confirm has not opened it yet.
         if(soundEnabled && frameCounter2 == 130) {
            soundEnabled = false;
            dialogPadX = 88;
            animFrame = 0;
            frameCounter = 0;
         }
         break;
      case 7:
         if(phase == 2) {
            switchScreen(5);
            state = 4;
         }
         break;
      case 8:
         // frameCounter keeps rising past 20, so this branch fires exactly once per entry into
         // mode 8.
         if(frameCounter == 20) {
            if(battleResult == 0) {
               animFrame = 0;
               dialogPadX = 66;
            } else {
               enemies[Fighter.activeIndex].waitTimer = 0;
               enemies[Fighter.activeIndex].setState((byte)0);
               battleRunning = false;
               setPendingScreen(1);
            }
         }

         ++frameCounter;
      }

      // Mode 0 animates four times faster and mode 6 twice as fast as the other modes.
      if(mode == 0) {
         animFrame += 4;
      } else if(mode == 6) {
         animFrame += 2;
      } else {
         ++animFrame;
      }

      tickBottomLanes();
      tickTopLanes();
   }

   private static void updateUnits2() {
      int idx;
      // The last slot of enemies is left out here, as it is in the HUD loop.
      for(idx = 0; idx < enemyCount - 1; ++idx) {
         if(enemies[idx].active) {
            enemies[idx].act();
         }
      }

      for(idx = 0; idx < gameMode; ++idx) {
         if(effects[idx].active) {
            effects[idx].act(idx);
         }
      }

   }

   static void resetDeadUnits() {
      for(int idx = 0; idx < enemies.length; ++idx) {
         // Units with status 8 come back at 1 hp.
         if(enemies[idx].status == 8) {
            enemies[idx].setState((byte)0);
            enemies[idx].hp = 1;
         }
      }

   }

   static boolean isBusy() {
      int i;
      for(i = 0; i < gameMode; ++i) {
         if(effects[i].active && effects[i].status != 0) {
            return true;
         }
      }

      for(i = 0; i < buttonPanels.length; ++i) {
         if(buttonPanels[i].active) {
            return true;
         }
      }

      for(i = 0; i < enemies.length; ++i) {
         // Status 8 units do not keep the battle busy, and neither do idle ones. Any active button
         // panel does.
         if(enemies[i].active && enemies[i].status != 0 && enemies[i].status != 8) {
            return true;
         }
      }

      return false;
   }

   private static boolean isInTeam(int key) {
      // Only the first gameMode - partySize recent keys count. A count of 0 or less makes every
      // key fail.
      int count = gameMode - Flags.partySize;

      for(int i = 0; i < count; ++i) {
         if(key == GameUtil.recentKeys[i]) {
            return true;
         }
      }

      return false;
   }

   // Handles one key action for the current battle menu mode.
   private static void handleKey(int action) {
      switch(mode) {
      case 0:
         switch(action) {
         case 3:
            GameUtil.decrementCursor(0, 5);
            break;
         case 4:
            GameUtil.incrementCursor(5, 0);
            break;
         case 5:
            int selectedItem = enemies[Fighter.activeIndex].chosenIndex;
            switch(GameUtil.menuCursor) {
            case 0:
               Fighter.pendingAction = 2;
               setPendingScreen(4);
               // A remembered target of -1, or one no longer among the first gameMode - partySize
               // keys, falls back to recentKeys[0].
               if(selectedItem == -1) {
                  GameUtil.currentKey = GameUtil.recentKeys[0];
               } else if(!isInTeam(selectedItem)) {
                  GameUtil.currentKey = GameUtil.recentKeys[0];
               } else {
                  GameUtil.currentKey = selectedItem;
               }
               break;
            case 1:
               Fighter.pendingAction = 11;
               setPendingScreen(3);
               if(selectedItem == -1) {
                  GameUtil.currentKey = GameUtil.recentKeys[0];
               } else if(!isInTeam(selectedItem)) {
                  GameUtil.currentKey = GameUtil.recentKeys[0];
               } else {
                  GameUtil.currentKey = selectedItem;
               }
               break;
            case 2:
               Fighter.pendingAction = 9;
               if(selectedItem == -1) {
                  GameUtil.currentKey = GameUtil.recentKeys[0];
               } else if(!isInTeam(selectedItem)) {
                  GameUtil.currentKey = GameUtil.recentKeys[0];
               } else {
                  GameUtil.currentKey = selectedItem;
               }

               GameUtil.spareFlag = true;
               // With ap already at maxAp the action starts at once. Otherwise mode 10 shows until
               // any key returns to mode 0.
               if(enemies[Fighter.activeIndex].ap == enemies[Fighter.activeIndex].maxAp) {
                  enemies[Fighter.activeIndex].setState((byte)9);
                  setPendingScreen(1);
               } else {
                  mode = 10;
               }
               break;
            case 3:
               setPendingScreen(5);
               break;
            case 4:
               EffectSprite.spawn(enemies[Fighter.activeIndex].posX, enemies[Fighter.activeIndex].posY - 12, 27, 0, -1, 0, 0, -1, 29);
               setPendingScreen(1);
               break;
            case 5:
               int roll;
               // A roll of 3 on a level below 20 or from 28 up gives result 0. Every other case
               // gives 1, which mode 8 turns into a return to screen 1.
               if((roll = GameUtil.randomInt(0, 3)) == 3 && (levelNumber >= 28 || levelNumber < 20)) {
                  battleResult = 0;
               } else {
                  battleResult = 1;
               }

               frameCounter = 0;
               setPendingScreen(8);
            }

            return;
         }
      case 1:
      case 2:
      default:
         break;
      case 3:
         switch(action) {
         case 1:
         case 3:
            cursorX = GameUtil.previousIndex(0, cursorX);
            cursorY = GameUtil.previousIndex(0, cursorY);
            break;
         case 2:
         case 4:
            cursorX = GameUtil.nextIndex(difficulty - 1, cursorX);
            cursorY = GameUtil.nextIndex(2, cursorY);
            break;
         case 5:
            // The chosen column is saved before the cursors reset, because afterPlacement reads it
            // as the skill index.
            GameUtil.unusedCounter = cursorX;
            cursorX = 0;
            cursorY = 0;
            afterPlacement();
            break;
         case 6:
            mode = 0;
            cursorX = 0;
            cursorY = 0;
         }
         break;
      case 4:
         // The upper bound uses the same count as isInTeam, so the cursor stays inside the keys it
         // accepts.
         int lastIndex = gameMode - Flags.partySize - 1;
         switch(action) {
         case 1:
            GameUtil.incrementCursorKey(lastIndex, 0);
            break;
         case 2:
            GameUtil.decrementCursorKey(lastIndex, 0);
            break;
         case 5:
            Flags.selectedItem = GameUtil.currentKey;
            int actor = Fighter.activeIndex;
            GameUtil.spareFlag = false;
            enemies[actor].chosenIndex = GameUtil.currentKey;
            if(Fighter.pendingAction == 11) {
               enemies[actor].setState((byte)11);
            } else if(Fighter.pendingAction == 9) {
               GameUtil.cursorPos = actor;
               GameUtil.spareFlag = true;
               enemies[actor].setState((byte)9);
            } else {
               enemies[actor].setState((byte)13);
            }

            setPendingScreen(1);
            break;
         case 6:
            setPendingScreen(0);
         }
         break;
      case 5:
         switch(action) {
         case 1:
            if(energy > 0) {
               cursorX = GameUtil.previousIndex(0, cursorX);
               cursorY = GameUtil.previousIndex(0, cursorY);
            }
            break;
         case 2:
            if(energy > 0) {
               cursorX = GameUtil.nextIndex(energy - 1, cursorX);
               // cursorX may run up to energy - 1, but cursorY stops at row 2. With energy 5,
               // cursorX covers 0..4 and cursorY 0..2. Energy 0 blocks every move and confirm.
               cursorY = GameUtil.nextIndex(energy > 2 ? 2 : energy - 1, cursorY);
            }
            break;
         case 5:
            // A slot holding -1 is empty and cannot be used.
            if(energy > 0 && cardIds[cursorX] != -1) {
               GameUtil.cursorPos = Fighter.activeIndex;
               if(Battle.cardTable[cardIds[cursorX]][0] == 10) {
                  firstPick = true;
               } else {
                  firstPick = false;
               }

               setPendingScreen(12);
            }
            break;
         case 6:
            setPendingScreen(0);
         }
         break;
      case 6:
         switch(action) {
         case 5:
            // Confirm is ignored for the first 30 frames of this mode and after the dialog has
            // opened.
            if(soundEnabled && frameCounter2 > 30) {
               Fighter first;
               Fighter second;
               Fighter third;
               // While the result is still 0, the first confirm with any gauge above baseSpeed
               // only sets the result to 1. A later confirm opens the dialog, and only once no
               // lane is active.
               if(battleResult == 0 && (enemies[0].gauge > (first=enemies[0]).baseSpeed || enemies[1].gauge > (second=enemies[1]).baseSpeed || enemies[2].gauge > (third=enemies[2]).baseSpeed)) {
                  battleResult = 1;
                  return;
               }

               if(noLanesActive()) {
                  soundEnabled = false;
                  animFrame = 0;
                  frameCounter = 0;
                  dialogPadX = 88;
               }
            }
         }
         break;
      case 7:
      case 8:
         return;
      case 9:
         switch(action) {
         case 1:
            GameUtil.moveCursorRight(0, enemyCount - 2);
            break;
         case 2:
            GameUtil.moveCursorLeft(0, enemyCount - 2);
            break;
         case 5:
            enemies[Fighter.activeIndex].setState((byte)11);
            setPendingScreen(1);
            break;
         case 6:
            setPendingScreen(3);
         }
         break;
      case 10:
         if(action != 0) {
            mode = 0;
         }
         break;
      case 11:
         if(action != 0) {
            mode = 3;
         }
         break;
      case 12:
         switch(action) {
         case 1:
            GameUtil.moveCursorRight(0, enemyCount - 2);
            break;
         case 2:
            GameUtil.moveCursorLeft(0, enemyCount - 2);
            break;
         case 5:
            int[] card = Battle.cardTable[cardIds[cursorX]];
            // card[1] picks the stat. 1 heals hp, 2 restores mp, 3 restores ap (shopItems column
            // 4, 5, 4), and each is clamped to its max. 10 revives a unit with status 8 and then
            // heals it. The floating number shows the full item value, not the clamped gain.
            switch(card[1]) {
            case 1:
               enemies[GameUtil.cursorPos].hp += GameUtil.shopItems[card[0]][4];
               EffectSprite.spawn(enemies[GameUtil.cursorPos].posX, enemies[GameUtil.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(enemies[GameUtil.cursorPos].hp > enemies[GameUtil.cursorPos].maxHp) {
                  enemies[GameUtil.cursorPos].hp = enemies[GameUtil.cursorPos].maxHp;
               }

               spawnItem(enemies[GameUtil.cursorPos].posX - 5, enemies[GameUtil.cursorPos].posY - 45, GameUtil.shopItems[card[0]][4], 2);
               break;
            case 2:
               enemies[GameUtil.cursorPos].mp += GameUtil.shopItems[card[0]][5];
               EffectSprite.spawn(enemies[GameUtil.cursorPos].posX, enemies[GameUtil.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(enemies[GameUtil.cursorPos].mp > enemies[GameUtil.cursorPos].maxMp) {
                  enemies[GameUtil.cursorPos].mp = enemies[GameUtil.cursorPos].maxMp;
               }

               spawnItem(enemies[GameUtil.cursorPos].posX - 5, enemies[GameUtil.cursorPos].posY - 45, GameUtil.shopItems[card[0]][5], 3);
               break;
            case 3:
               enemies[GameUtil.cursorPos].ap += GameUtil.shopItems[card[0]][4];
               EffectSprite.spawn(enemies[GameUtil.cursorPos].posX, enemies[GameUtil.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(enemies[GameUtil.cursorPos].ap > enemies[GameUtil.cursorPos].maxAp) {
                  enemies[GameUtil.cursorPos].ap = enemies[GameUtil.cursorPos].maxAp;
               }

               spawnItem(enemies[GameUtil.cursorPos].posX - 5, enemies[GameUtil.cursorPos].posY - 45, GameUtil.shopItems[card[0]][4], 4);
               break;
            case 10:
               if(enemies[GameUtil.cursorPos].status == 8) {
                  enemies[GameUtil.cursorPos].setState((byte)0);
                  indexTable[GameUtil.cursorPos] = (byte)GameUtil.cursorPos;
               }

               enemies[GameUtil.cursorPos].hp += GameUtil.shopItems[card[0]][4];
               EffectSprite.spawn(enemies[GameUtil.cursorPos].posX, enemies[GameUtil.cursorPos].posY - 5, 28, 0, -1, 0, 0, -1, 30);
               if(enemies[GameUtil.cursorPos].hp > enemies[GameUtil.cursorPos].maxHp) {
                  enemies[GameUtil.cursorPos].hp = enemies[GameUtil.cursorPos].maxHp;
               }

               spawnItem(enemies[GameUtil.cursorPos].posX - 5, enemies[GameUtil.cursorPos].posY - 45, GameUtil.shopItems[card[0]][4], 2);
            }

            Battle.consumeCard(cardIds[cursorX], card[1]);
            // A card whose field 4 is -1 is single-use, so its slot is emptied.
            if(card[4] == -1) {
               cardIds[cursorX] = -1;
            }

            // Using a card ends the actor's turn and resumes the battle.
            enemies[Fighter.activeIndex].waitTimer = 0;
            battleRunning = false;
            setPendingScreen(1);
            break;
         case 6:
            setPendingScreen(5);
         }
      }

   }

   static int getTerrainBonus(int terrain, int side) {
      int bonus = 0;
      // gameMode 2 ignores terrain. For other modes, terrain 15 never gets a bonus, and sides
      // other than 0 and 1 get 0.
      if(gameMode == 1) {
         if(Flags.stageType == 2) {
            switch(terrain) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 25:
            case 26:
            case 28:
               bonus = 20;
               break;
            default:
               break;
            }
         }
      } else if(gameMode == 2) {
         if(side == 0) {
            if(Flags.stageType == 0) {
               bonus = 20;
            } else if(Flags.stageType == 1) {
               bonus = 0;
            } else {
               bonus = 20;
            }
         } else if(Flags.stageType == 0) {
            bonus = 3;
         } else if(Flags.stageType == 1) {
            bonus = 0;
         } else {
            bonus = 5;
         }
      } else if(side == 0) {
         if(Flags.stageType == 2 && terrain != 15) {
            bonus = 15;
         }
      } else if(side == 1) {
         if(Flags.stageType == 0) {
            if(terrain != 15) {
               bonus = 20;
            }
         } else if(Flags.stageType == 2 && terrain != 15) {
            bonus = 20;
         }
      }

      return bonus;
   }

   private static void afterPlacement() {
      GameUtil.cursorPos = Fighter.activeIndex;
      firstPick = false;
      switch(Fighter.activeIndex) {
      case 0:
         // Costs come from itemIds, five entries per fighter, read at unusedCounter + 5 * fighter.
         // Fighter 1 with skill 3 reads itemIds[8]. Only the check happens here; no mp is taken.
         if(enemies[Fighter.activeIndex].mp >= itemIds[GameUtil.unusedCounter]) {
            switch(GameUtil.unusedCounter) {
            case 2:
               GameUtil.spareFlag = true;
               enemies[0].setState((byte)11);
               setPendingScreen(1);
               break;
            case 3:
               setPendingScreen(9);
               break;
            case 4:
               enemies[0].setState((byte)11);
               setPendingScreen(1);
               break;
            default:
               setPendingScreen(4);
            }
         } else {
            // Mode 11 waits for any non-zero action, then goes back to the mode 3 list.
            mode = 11;
         }
         break;
      case 1:
         if(enemies[1].mp >= itemIds[GameUtil.unusedCounter + 5]) {
            switch(GameUtil.unusedCounter) {
            case 2:
               GameUtil.spareFlag = true;
               enemies[1].setState((byte)11);
               setPendingScreen(1);
               break;
            case 3:
            default:
               setPendingScreen(4);
               break;
            case 4:
               enemies[1].setState((byte)11);
               setPendingScreen(1);
            }
         } else {
            mode = 11;
         }
         break;
      case 2:
         if(enemies[2].mp >= itemIds[GameUtil.unusedCounter + 10]) {
            if(GameUtil.unusedCounter == 4) {
               firstPick = true;
            }

            switch(GameUtil.unusedCounter) {
            case 0:
            case 1:
               setPendingScreen(4);
               break;
            case 2:
               GameUtil.spareFlag = true;
               enemies[2].setState((byte)11);
               setPendingScreen(1);
               break;
            case 3:
               enemies[2].setState((byte)11);
               setPendingScreen(1);
               break;
            case 4:
               setPendingScreen(9);
            }
         } else {
            mode = 11;
         }
      }

   }

   private void paintScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(GameUtil.logoImages[3], 0, 31, 20);
      if(enemies[Fighter.activeIndex].status == 9 && mode == 1) {
         g.setClip(0, 0, 240, 320);
         // The overlay scrolls 16 px a frame and wraps at the image width. Two columns keep the
         // wrap seam covered.
         recoveryAmount += 16;
         if(recoveryAmount >= GameUtil.extraImage.getWidth()) {
            recoveryAmount = 0;
         }

         for(int col = 0; col < 2; ++col) {
            for(int row = 0; row < 5; ++row) {
               g.drawImage(GameUtil.extraImage, GameUtil.extraImage.getWidth() * col - recoveryAmount, GameUtil.extraImage.getHeight() * row, 20);
            }
         }
      }

      if(Block.levelComplete) {
         ++flashFrame;
         // Three images cycle one per frame. After 24 frames (8 cycles) the flash ends, and every
         // unit without status 8 is set to state 3.
         if(flashFrame % 3 == 1) {
            g.drawImage(GameUtil.skillImages[0], 0, 30, 20);
         }

         if(flashFrame % 3 == 2) {
            g.drawImage(GameUtil.skillImages[1], 0, 30, 20);
         }

         if(flashFrame % 3 == 0) {
            g.drawImage(GameUtil.skillImages[2], 0, 30, 20);
         }

         if(flashFrame == 24) {
            flashFrame = 0;
            Block.levelComplete = false;
            Block.nextState = 9;

            for(int k = 0; k < enemyCount - 1; ++k) {
               if(enemies[k].status != 8) {
                  enemies[k].setState((byte)3);
               }
            }
         }
      }

      drawSortedSprites(g);
      // blinkToggle flips every frame, which makes a full ap bar blink.
      if(blinkToggle > 0) {
         blinkToggle = 0;
      } else {
         blinkToggle = 1;
      }

      g.setClip(0, 0, 240, 320);
      g.drawImage(GameUtil.fightMenuImages[0], 0, 320 - GameUtil.fightMenuImages[0].getHeight(), 20);

      for(int unit = 0; unit < enemyCount - 1; ++unit) {
         g.setClip(0, 0, 240, 320);
         // Each gap is the width in pixels of the black cover over the empty right part of a 47-px
         // bar. For example, hp 30 of maxHp 60 gives 47 - 1410/60 = 47 - 23 = 24. maxHp, maxMp and
         // maxAp must be nonzero here.
         int hpGap = 47 - 47 * enemies[unit].hp / enemies[unit].maxHp;
         int mpGap = 47 - 47 * enemies[unit].mp / enemies[unit].maxMp;
         int apGap = 47 - 47 * enemies[unit].ap / enemies[unit].maxAp;
         g.setColor(0);
         g.fillRect(32 + unit * 79 + 47 - hpGap, 290, hpGap, 7);
         g.fillRect(32 + unit * 79 + 47 - mpGap, 300, mpGap, 7);
         if(enemies[unit].ap != enemies[unit].maxAp) {
            g.fillRect(32 + unit * 79 + 47 - apGap, 310, apGap, 7);
         } else {
            g.setColor(blinkToggle == 0?100135:16777215);
            // A full ap bar has a gap of 0, so it is drawn across all 47 px in the blink colour.
            g.fillRect(32 + unit * 79 - apGap, 310, 47, 7);
         }

         g.setClip(0, 0, 240, 320);
         // The current value is right-aligned so that it ends near x 53 plus the slot offset,
         // moving 4 px left per digit. The max value starts at x 60.
         GameUtil.drawNumber(g, enemies[unit].hp, 53 - (String.valueOf(enemies[unit].hp).length() << 2) + unit * 79, 291, 4, 5, GameUtil.valueNumImage);
         GameUtil.drawNumber(g, enemies[unit].maxHp, 60 + unit * 79, 291, 4, 5, GameUtil.valueNumImage);
         GameUtil.drawNumber(g, enemies[unit].mp, 53 - (String.valueOf(enemies[unit].mp).length() << 2) + unit * 79, 301, 4, 5, GameUtil.valueNumImage);
         GameUtil.drawNumber(g, enemies[unit].maxMp, 60 + unit * 79, 301, 4, 5, GameUtil.valueNumImage);
         GameUtil.drawNumber(g, enemies[unit].ap, 53 - (String.valueOf(enemies[unit].ap).length() << 2) + unit * 79, 311, 4, 5, GameUtil.valueNumImage);
         GameUtil.drawNumber(g, enemies[unit].maxAp, 60 + unit * 79, 311, 4, 5, GameUtil.valueNumImage);
         g.setClip(0, 0, 240, 320);

         for(int row = 0; row < 3; ++row) {
            g.drawImage(GameUtil.fightMenuImages[10], unit * 79 + 54, 291 + row * 10, 20);
         }
      }

      g.setColor(21885);
      // The filled rectangle covers the 79-px HUD slots after the last shown unit. With enemyCount
      // 3, two units are shown and the fill starts at x 160.
      g.fillRect((enemyCount - 1) * 79 + 2, 289, (4 - enemyCount) * 79, 33);
   }
}
