/*
 * Loads the game's binary tables and PNG images from the /res resources into static fields that
 * Game, Camera, Npc, Collision, Player and other classes read directly, and frees them again at
 * scene, battle and menu changes. Scene and fight loads can run on a background thread started by
 * startLoading, and the loading flag shows when they finish. Several loaders depend on earlier
 * ones: door and trap data need the offsets read by loadSkipData, and recolored enemy images need
 * the tables from loadTrackArrays(1) and loadColorArrays(1). Save slots and play times live in
 * RecordStore records that saveGame and loadGame write and read in the same field order. The
 * remaining methods are shared helpers for drawing, random numbers, cursors, text wrapping,
 * passability and direction.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * An instance serves as the Runnable for startLoading and as the receiver for the instance loaders
 * that open resources through getClass(); all fields and the other methods are static.
 */
public final class ResourceLoader implements Runnable {
   /**
    * Rows of ints per shop, filled from the shop resource by loadShopData, which skips reading
    * while this is already set.
    */
   static int[][] shopLists;
   /**
    * One row per item from the shop resource. The reward code takes column 0 as an item id,
    * compares column 3 against price limits, and passes columns 1, 2 and the last column to
    * Player.addItem.
    */
   static int[][] shopItems;
   static String[] equipNames;
   /**
    * Filled by loadTrackArrays(0) and cleared by resetActors.
    */
   static short[][] dialogIndex;
   /**
    * Set by loadTrackArrays(1) together with enemyInfo and bytesTable, and cleared by
    * unloadFightImages and resetActors.
    */
   static byte[][] areaEnemies;
   /**
    * Per-enemy rows: loadEnemyImage reads column 0 as the actor image id and column 13 as the
    * switch for recoloring.
    */
   static short[][] enemyInfo;
   static final short[] enemyPositions = new short[]{43, 210, 48, 164, 38, 256, 43, 210, 48, 164, 38, 256};
   static byte[] chapterStartMaps = new byte[]{1, 6, 10, 16, 20, 25, 31, 35, 40, 45, 50, 55, 62};
   /**
    * Two-level table read by loadSkipData; each row carries its own byte length.
    */
   static short[][] mapOffsets;
   /**
    * Byte offsets into the door resource, one per map id; loadDoorData skips doorOffsets[mapId -
    * 1] bytes to reach that map's block. Set by loadSkipData, which returns early once this is
    * non-null.
    */
   private static short[] doorOffsets;
   static int doorRecordLength = 10;
   /**
    * Byte offsets into the trap resource, indexed by scene id minus one in loadTrapData.
    */
   private static short[] trapOffsets;
   static int trapRecordLength = 7;
   /**
    * Magic icons loaded lazily by id; loadFightImages fills ids 16, 19 and 20, and
    * unloadFightImages clears all but 16 and 25.
    */
   static final Image[] magicIcons = new Image[29];
   /**
    * Filled by loadEffectData and cleared by resetResources.
    */
   static short[][] effectRects;
   static short[][][] effectFrames;
   static short[][][] effectAnimations;
   /**
    * Actor sprite sheets indexed by image id and loaded from the actor folder as p<id>; one slot
    * is shared by every hero, NPC or enemy that uses that id.
    */
   static final Image[] actorImages = new Image[52];
   /**
    * Filled by loadRoleData together with actorAnimations; loadActorFrames fills actorFrames
    * separately.
    */
   static short[][] actorRects;
   static short[][][] actorFrames;
   static short[][][] actorAnimations;
   static final Image[] trapImages = new Image[20];
   /**
    * Trap sprite tables, read from the end of the shop resource by loadShopData rather than from a
    * resource of their own.
    */
   static short[][] trapRects;
   static short[][][] trapFrames;
   static byte[][][] trapAnimations;
   /**
    * Set before the loader thread starts and cleared once run has finished its action, so callers
    * can poll it to learn when the static tables are ready.
    */
   static boolean loading;
   /**
    * Chooses the work done in run; only 4 and 5 do anything.
    */
   private static byte loadAction;
   /**
    * Four target entries; the target cursor methods copy targetSlots[menuCursor] into targetSlot,
    * so menuCursor must stay within 0 to 3 there.
    */
   static byte[] targetSlots = new byte[4];
   static Image[] buttonImages = new Image[2];
   /**
    * Thirteen ints saved and restored by saveGame and loadGame.
    */
   static int[] chapterFlags = new int[13];
   /**
    * Slots 0 and 1 hold the logo pictures and slot 3 the fight backdrop chosen by map id in
    * loadFightImages.
    */
   static Image[] logoImages = new Image[4];
   static Image phizImage;
   static Image[] skillImages = new Image[3];
   static Image[] shopImages = new Image[6];
   static Image[] gameImages = new Image[37];
   static Image[] fightMenuImages = new Image[11];
   static Image[] transImages = new Image[2];
   static Image colorNumImage;
   static Image valueNumImage;
   static Image bufImage;
   static Image skillBackImage;
   static Image[] menuImages = new Image[4];
   static Image[] gameLevelImages = new Image[3];
   static Image[] anyKeyImages = new Image[3];
   static Image[] musicImages = new Image[2];
   static Image musicSetImage;
   static Image[] recordImages = new Image[6];
   static Image failImage;
   static Image winImage;
   static Image press5Image;
   static Image goldImage;
   /**
    * Two ints per save slot: at slot * 2 a used flag (1 or 0) and at slot * 2 + 1 the play
    * seconds, so slots 0 to 3 fit. All eight are stored as one record in the "time" store.
    */
   static int[] timeRecord = new int[8];
   static int playSeconds;
   /**
    * Per-map door records loaded by loadDoorData; trapData is the per-scene counterpart from
    * loadTrapData.
    */
   static short[] doorData;
   static short[] trapData;
   /**
    * Shared cursor for the menus and the target list; many transitions reset it to 0.
    */
   static int menuCursor;
   static boolean placeSavedNpcs;
   static int selectedMagic;
   static int fightGold;
   static int fightExperience;
   /**
    * Item id of the battle reward, or -1 for none, set in enterBattleMode.
    */
   static int rewardItem;
   static int rewardCount;
   /**
    * Slot cursor moved by moveCursorRight and moveCursorLeft over Game.slots.
    */
   static int cursorPos;
   static boolean areaAttack;
   static int targetSlot;
   /**
    * Shared source for randomRange and randomInt.
    */
   private static Random random = new Random();
   /**
    * Holds the store opened by the latest loadGame.
    */
   private static RecordStore recordStore;
   /**
    * angleBetween indexes this from 0 to 39, using 0, 10, 20 and 30 for the four axis directions,
    * and compares squares of the entries against a ratio scaled so that 64 * 64 = 4096 is a full
    * match.
    */
   static final byte[] angleTable = new byte[]{64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
   private static byte[][] bytesTable;
   /**
    * Paired recolor tables: row i of a from table lists palette colors to replace and row i of the
    * matching to table gives their replacements, as consumed by recolorImage. Each pair is loaded
    * by loadColorArrays under its own kind and cleared by resetActors.
    */
   private static int[][] mapFromColors;
   private static int[][] mapToColors;
   private static int[][] enemyFromColors;
   private static int[][] enemyToColors;
   private static int[][] pkFromColors;
   private static int[][] pkToColors;
   static int[][] npcFromColors;
   static int[][] npcToColors;

   static {
      short[] pointTable = {384, 531, 1, 408, 394, 1, 286, 372, 0, 192, 293, 1, 447, 505, 0, 271, 130, 0, 111, 77, 1, 167,
            245, 1, 322, 177, 1, 157, 713, 1, 295, 340, 1, 48, 290, 0, 392, 200, 1};
      int[] fireColors = {16300032, 16306176, 16312320, 16316416, 16316496, 16316584};
      int[][] colorRamps = {{16300032, 16306176, 16312320, 16316416, 16316496, 16316584},
            {12073208, 13654264, 15235320, 16292088, 16300280, 16308472},
            {30968, 2664696, 5296376, 7928056, 7928056, 11073784}};
   }

   /**
    * The flag and action are set before start, so the new thread never reads a stale action;
    * callers then poll loading until run clears it.
    */
   public final void startLoading(int action) {
      Thread thread = new Thread(this);
      loading = true;
      loadAction = (byte)action;
      thread.start();
   }

   public final void run() {
      // Action 4 frees actors and menu images before loading the scene, so the old and new sets
      // are not held at once; action 5 puts Game into mode 1 and loads fight data.
      switch(loadAction) {
      case 4:
         resetActors();
         unloadMenuImages();
         Game.loadSceneResources();
         loadGameMenu();
         break;
      case 5:
         Game.animFrame = 0;
         Game.mode = 1;

         // Only indexes below logoImages.length do anything, so this clears the four logo images.
         for(int index = 0; index < actorImages.length; ++index) {
            if (index < logoImages.length) {
               logoImages[index] = null;
            }
         }

         System.gc();
         // These load the enemy color pairs and the area, enemy and byte tables that
         // loadEnemyImage reads, ahead of Game.loadFightResources.
         loadColorArrays(1);
         loadTrackArrays(1);
         Game.loadFightResources();
         break;
      default:
         break;
      }

      // Reached after every action, unknown ones included, so the flag does not stay set once run
      // returns normally.
      loading = false;
   }

   /**
    * Game.phase moves from 2 to 3 only when the switch finishes without an exception.
    */
   public static void enterScreen(int screen) {
      try {
         // Screen 3 loads shop images, screens 4 and 5 drop the scene's resources for a
         // full-screen result image, and the other listed screens reset their own step counters.
         switch(screen) {
         case 2:
            // Every hero below index memberCount - 1 is placed at the same point, 40 right and 105
            // down from the camera origin.
            for(int index = 0; index < Game.memberCount - 1; ++index) {
               Game.heroes[index].posX = Camera.viewX + 40;
               Game.heroes[index].posY = Camera.viewY + 105;
            }

            break;
         case 3:
            menuCursor = 0;

            try {
               int index;
               for(index = 0; index < gameImages.length; ++index) {
                  // Only entries 0, 4 and 11 upward are loaded here; entries 1 to 3 and 5 to 10
                  // come from loadGameMenu.
                  if ((index == 0 || index == 4 || index > 10) && gameImages[index] == null) {
                     gameImages[index] = loadImage(4, "g" + index);
                  }
               }

               for(index = 0; index < shopImages.length; ++index) {
                  if (shopImages[index] == null) {
                     shopImages[index] = loadImage(4, "s" + index);
                  }
               }
            } catch (Exception e) {
               System.out.println(" load shop res err: " + e);
            }

            break;
         case 4:
            // Releases every scene table and image first so the full-screen image has room.
            resetResources();
            winImage = loadImage(3, "win");
            // Wraps the ending text at 180 pixels with '@' as a forced line break; textScroll then
            // starts the scroll from 0.
            Game.creditLines = wrapText("唐僧师徒历经种种磨难，最终拯救了三界。唐僧和晶书也成就了美满的姻缘，从此过着幸福快乐的日子。一切都有了圆满的结局，我们的故事也该到此结束了。感谢您对本游戏的支持，愿您在快乐游戏的同时享受健康生活。", Game.font, 180, '@');
            Game.textScroll = 0;
            break;
         case 5:
            resetResources();
            failImage = loadImage(3, "fail");
            break;
         case 7:
            Cutscene.start();
            break;
         case 17:
            Game.innStep = 0;
            Game.innChoice = 0;
            break;
         case 18:
            Game.tavernStep = 0;
            break;
         default:
            break;
         }

         if (Game.phase == 2) {
            Game.phase = 3;
         }

      } catch (Exception e) {
         System.out.println("load gameres er:" + e);
      }
   }

   /**
    * Run by action 4 after the scene load: fills any empty gameImages slot, reloads shop images 1
    * and 5 on every call, and loads actor sheets 31 to 33 if absent.
    */
   private static void loadGameMenu() {
      try {
         int index;
         for(index = 0; index < gameImages.length; ++index) {
            if (gameImages[index] == null) {
               gameImages[index] = loadImage(4, "g" + index);
            }
         }

         shopImages[1] = loadImage(4, "s1");
         shopImages[5] = loadImage(4, "s5");
         loadActorImage(31);
         loadActorImage(32);
         loadActorImage(33);
      } catch (Exception e) {
         System.out.println(" load game menu er: " + e);
      }
   }

   /**
    * Modes 3 and 5 reset the battle list position and mode 6 settles a won battle; pointer
    * coordinates are cleared for every mode.
    */
   public static void enterBattleMode(int mode) {
      Game.pointerX = 0;
      Game.pointerY = 0;
      switch(mode) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 7:
         menuCursor = 0;
         break;
      case 3:
         Game.battleListRow = 0;
         Game.battleListIndex = 0;
         break;
      case 5:
         Game.resetGoods();
         Game.battleListRow = 0;
         Game.battleListIndex = 0;
         break;
      case 6:
         menuCursor = 0;

         try {
            // The enemy color pairs are dropped at the start of the win handling, so
            // loadEnemyImage needs loadColorArrays(1) again before a later fight can recolor
            // enemies.
            enemyFromColors = null;
            enemyToColors = null;
            System.gc();
            Game.frameCounter = 0;
            Game.victoryTicks = 0;
            Game.resultShowing = true;
            Game.battleResult = 0;

            try {
               System.gc();
            } catch (Exception e) {
               System.out.println(" load win er:" + e);
            }

            int item = -1;
            // No drop unless one is picked below; the result screen shows -1 as "no item".
            rewardItem = item;
            // A drop is considered only when the active enemy unit has a non-zero reward and the
            // level is not 27.
            if (Game.units[1][Game.activeUnitIndex].reward != 0 && Game.levelNumber != 27) {
               if (Game.levelNumber >= 20 && Game.levelNumber < 27) {
                  // Levels 20 to 26 each give a fixed item, and that id is used directly as the
                  // shopItems row for addItem's arguments.
                  switch(Game.levelNumber) {
                  case 20:
                     item = 20;
                     break;
                  case 21:
                     item = 92;
                     break;
                  case 22:
                     item = 123;
                     break;
                  case 23:
                     item = 114;
                     break;
                  case 24:
                     item = 135;
                     break;
                  case 25:
                     item = 132;
                     break;
                  case 26:
                     item = 129;
                  }

                  rewardItem = item;
                  Player.addItem(item, shopItems[rewardItem][1], shopItems[rewardItem][2], shopItems[rewardItem][shopItems[rewardItem].length - 1], -1);
               } else {
                  // The lower bound is minus half the table size, so negative rolls mean no drop.
                  // With 100 rows the range is -50 to 99, 150 values, and about one roll in three
                  // gives nothing.
                  item = randomInt(-shopItems.length >> 1, shopItems.length - 1);
                  // Upper price limit per Camera.mapId from 1 to 9. Level 5 and up also needs a
                  // price at or above a lower bound taken from the same table. Camera.mapId must be
                  // between 1 and 9, or the lookup goes out of bounds.
                  int[] priceLimits = new int[]{400, 800, 1600, 3000, 6000, 10000, 15000, 20000, 25000, 0};
                  if (item < 0) {
                     rewardItem = -1;
                  } else {
                     // re-roll until the item's value fits the current level's range
                     if (Camera.mapId <= 4) {
                        // Re-rolls start from 0, so a roll that was non-negative never turns into
                        // no drop; the loop ends only when some row fits the bounds.
                        while(shopItems[item][3] > priceLimits[Camera.mapId - 1]) {
                           item = randomInt(0, shopItems.length - 1);
                        }
                     } else if (Camera.mapId == 5) {
                        // Map 5 accepts values from 800 to 6000; map 6 below accepts 1600 to
                        // 10000.
                        while(shopItems[item][3] > priceLimits[Camera.mapId - 1] || shopItems[item][3] < priceLimits[1]) {
                           item = randomInt(0, shopItems.length - 1);
                        }
                     } else if (Camera.mapId == 6) {
                        while(shopItems[item][3] > priceLimits[Camera.mapId - 1] || shopItems[item][3] < priceLimits[2]) {
                           item = randomInt(0, shopItems.length - 1);
                        }
                     } else {
                        // Maps 7 to 9 need at least 3000 and at most their own limit, for example
                        // 3000 to 15000 on map 7.
                        while(shopItems[item][3] > priceLimits[Camera.mapId - 1] || shopItems[item][3] < priceLimits[3]) {
                           item = randomInt(0, shopItems.length - 1);
                        }
                     }

                     // Column 0 of the rolled row is the item id, and that id then selects the row
                     // whose columns are passed to addItem.
                     rewardItem = shopItems[item][0];
                     Player.addItem(rewardItem, shopItems[rewardItem][1], shopItems[rewardItem][2], shopItems[rewardItem][shopItems[rewardItem].length - 1], -1);
                  }
               }
            }

            // Level 27 gives neither gold nor experience.
            if (Game.levelNumber != 27) {
               Player.addGold(fightGold);
               // Counts active heroes and subtracts one for each hero with status 8, so the
               // experience is divided among the rest. With 300 experience, three active heroes
               // and one at status 8, the count is 2 and each of the other two gains 150.
               int aliveCount = 0;

               for(int index = 0; index < Game.memberCount - 1; ++index) {
                  if (Game.heroes[index].active) {
                     ++aliveCount;
                  }

                  if (Game.heroes[index].status == 8) {
                     --aliveCount;
                  }
               }

               for(int index = 0; index < Game.memberCount - 1; ++index) {
                  if (Game.heroes[index].status != 8) {
                     // When the count is 0 the division throws, the catch below logs it and
                     // Game.resetDeadUnits is skipped.
                     Game.heroes[index].gainExperience(fightExperience / aliveCount);
                  }
               }
            }

            // Success returns here; the catch path breaks out of the switch instead.
            Game.resetDeadUnits();
            return;
         } catch (Exception e) {
            System.out.println(" load fight win : " + e);
            break;
         }
      default:
         break;
      }

   }

   /**
    * Reads the index resource once; later calls return at once because doorOffsets is set. Layout
    * in order: door offsets, NPC file offsets and trap offsets, each a byte count followed by
    * shorts, then mapOffsets and Camera.sceneGrid as byte-counted rows.
    */
   public final void loadSkipData() {
      try {
         if (doorOffsets != null) {
            return;
         }

         // Only IOException is caught; other runtime errors, such as a missing resource, reach the
         // caller.
         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/skip"));
         doorOffsets = null;
         // Counts are signed bytes, so each table here holds at most 127 entries.
         doorOffsets = new short[input.readByte()];

         for(int index = 0; index < doorOffsets.length; ++index) {
            doorOffsets[index] = input.readShort();
         }

         Npc.fileOffsets = null;
         Npc.fileOffsets = new short[input.readByte()];

         for(int index = 0; index < Npc.fileOffsets.length; ++index) {
            Npc.fileOffsets[index] = input.readShort();
         }

         trapOffsets = null;
         trapOffsets = new short[input.readByte()];

         for(int index = 0; index < trapOffsets.length; ++index) {
            trapOffsets[index] = input.readShort();
         }

         mapOffsets = null;
         mapOffsets = new short[input.readByte()][];

         for(int row = 0; row < mapOffsets.length; ++row) {
            mapOffsets[row] = new short[input.readByte()];

            for(int column = 0; column < mapOffsets[row].length; ++column) {
               mapOffsets[row][column] = input.readShort();
            }
         }

         Camera.sceneGrid = null;
         Camera.sceneGrid = new byte[input.readByte()][];

         for(int row = 0; row < Camera.sceneGrid.length; ++row) {
            Camera.sceneGrid[row] = new byte[input.readByte()];
            // readFully fills the whole row or throws EOFException, which the IOException catch
            // logs.
            input.readFully(Camera.sceneGrid[row]);
         }

         input.close();
         System.gc();
      } catch (IOException e) {
         System.out.println(" read skip file err: " + e);
      }
   }

   /**
    * Unlike the other loaders this has no early return, so each call rereads the whole frame
    * resource; frame lengths are ints and values are shorts.
    */
   public final void loadActorFrames() {
      try {
         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/frame"));
         actorFrames = null;
         actorFrames = new short[input.readByte()][][];

         for(int actor = 0; actor < actorFrames.length; ++actor) {
            actorFrames[actor] = new short[input.readByte()][];

            for(int frame = 0; frame < actorFrames[actor].length; ++frame) {
               actorFrames[actor][frame] = new short[input.readInt()];

               for(int index = 0; index < actorFrames[actor][frame].length; ++index) {
                  actorFrames[actor][frame][index] = input.readShort();
               }
            }
         }

         input.close();
         System.gc();
      } catch (IOException e) {
         System.out.println(" read Actor frame er: " + e);
      }
   }

   /**
    * Guarded by actorRects, so it reads once until resetResources clears it. Rect rows have short
    * lengths; animation entries are read as signed bytes into shorts, so each lies in -128 to 127.
    */
   public final void loadRoleData() {
      try {
         if (actorRects != null) {
            return;
         }

         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/role"));
         actorRects = null;
         actorRects = new short[input.readByte()][];

         int row;
         int column;
         for(row = 0; row < actorRects.length; ++row) {
            actorRects[row] = new short[input.readShort()];

            for(column = 0; column < actorRects[row].length; ++column) {
               actorRects[row][column] = input.readShort();
            }
         }

         actorAnimations = null;
         actorAnimations = new short[input.readByte()][][];

         for(row = 0; row < actorAnimations.length; ++row) {
            actorAnimations[row] = new short[input.readByte()][];

            for(column = 0; column < actorAnimations[row].length; ++column) {
               actorAnimations[row][column] = new short[input.readByte()];

               for(int index = 0; index < actorAnimations[row][column].length; ++index) {
                  actorAnimations[row][column][index] = input.readByte();
               }
            }
         }

         input.close();
         System.gc();
      } catch (Exception e) {
         System.out.println(" read role file er : " + e);
      }
   }

   /**
    * Guarded by effectRects. Reads four tables in order from one resource: rects, frames with int
    * lengths, animations with short values, and EffectSprite.cellData as byte rows.
    */
   public final void loadEffectData() {
      try {
         if (effectRects != null) {
            return;
         }

         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/effect"));
         effectRects = null;
         effectRects = new short[input.readByte()][];

         int row;
         int column;
         for(row = 0; row < effectRects.length; ++row) {
            effectRects[row] = new short[input.readShort()];

            for(column = 0; column < effectRects[row].length; ++column) {
               effectRects[row][column] = input.readShort();
            }
         }

         effectFrames = null;
         effectFrames = new short[input.readByte()][][];

         for(row = 0; row < effectFrames.length; ++row) {
            effectFrames[row] = new short[input.readShort()][];

            for(column = 0; column < effectFrames[row].length; ++column) {
               effectFrames[row][column] = new short[input.readInt()];

               for(int index = 0; index < effectFrames[row][column].length; ++index) {
                  effectFrames[row][column][index] = input.readShort();
               }
            }
         }

         effectAnimations = null;
         effectAnimations = new short[input.readByte()][][];

         for(row = 0; row < effectAnimations.length; ++row) {
            effectAnimations[row] = new short[input.readByte()][];

            for(column = 0; column < effectAnimations[row].length; ++column) {
               effectAnimations[row][column] = new short[input.readByte()];

               for(int index = 0; index < effectAnimations[row][column].length; ++index) {
                  effectAnimations[row][column][index] = input.readShort();
               }
            }
         }

         EffectSprite.cellData = null;
         EffectSprite.cellData = new byte[input.readByte()][];

         for(row = 0; row < EffectSprite.cellData.length; ++row) {
            EffectSprite.cellData[row] = new byte[input.readByte()];
            input.readFully(EffectSprite.cellData[row]);
         }

         input.close();
         System.gc();
      } catch (Exception e) {
         System.out.println(" read effect file er :" + e);
      }
   }

   /**
    * Guarded by shopLists. The resource holds shop lists, item rows and then the trap rects,
    * frames and animations, so trap drawing needs this loaded too. The item count is a short,
    * allowing up to 32767 rows.
    */
   public final void loadShopData() {
      try {
         if (shopLists != null) {
            return;
         }

         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/shop"));
         shopLists = null;
         shopLists = new int[input.readByte()][];

         int row;
         int column;
         for(row = 0; row < shopLists.length; ++row) {
            shopLists[row] = new int[input.readByte()];

            for(column = 0; column < shopLists[row].length; ++column) {
               shopLists[row][column] = input.readInt();
            }
         }

         shopItems = null;
         shopItems = new int[input.readShort()][];

         for(row = 0; row < shopItems.length; ++row) {
            shopItems[row] = new int[input.readByte()];

            for(column = 0; column < shopItems[row].length; ++column) {
               shopItems[row][column] = input.readInt();
            }
         }

         trapRects = null;
         trapRects = new short[input.readByte()][];

         for(row = 0; row < trapRects.length; ++row) {
            trapRects[row] = new short[input.readShort()];

            for(column = 0; column < trapRects[row].length; ++column) {
               trapRects[row][column] = input.readShort();
            }
         }

         trapFrames = null;
         trapFrames = new short[input.readByte()][][];

         for(row = 0; row < trapFrames.length; ++row) {
            trapFrames[row] = new short[input.readByte()][];

            for(column = 0; column < trapFrames[row].length; ++column) {
               trapFrames[row][column] = new short[input.readByte()];

               for(int index = 0; index < trapFrames[row][column].length; ++index) {
                  trapFrames[row][column][index] = input.readByte();
               }
            }
         }

         trapAnimations = null;
         trapAnimations = new byte[input.readByte()][][];

         for(row = 0; row < trapAnimations.length; ++row) {
            trapAnimations[row] = new byte[input.readByte()][];

            for(column = 0; column < trapAnimations[row].length; ++column) {
               trapAnimations[row][column] = new byte[input.readByte()];
               input.readFully(trapAnimations[row][column]);
            }
         }

         input.close();
         System.gc();
      } catch (Exception e) {
         System.out.println(" read Shop file er : " + e);
      }
   }

   /**
    * Needs loadSkipData first and a Camera.mapId of at least 1. It skips doorOffsets[mapId - 1]
    * bytes by reading into a throwaway buffer, then reads an int count and that many shorts; map 3
    * skips doorOffsets[2] bytes.
    */
   public final void loadDoorData() {
      try {
         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/door"));
         input.readFully(new byte[doorOffsets[Camera.mapId - 1]]);
         int count = input.readInt();
         doorData = null;
         doorData = new short[count];

         for(int index = 0; index < count; ++index) {
            doorData[index] = input.readShort();
         }

         input.close();
      } catch (Exception e) {
         System.out.println("read door file error , " + e);
      }
   }

   /**
    * Same scheme as loadDoorData, but offset by the scene id from Camera.getSceneId() rather than
    * the map id.
    */
   public final void loadTrapData() {
      try {
         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/data/trap"));
         input.readFully(new byte[trapOffsets[Camera.getSceneId() - 1]]);
         int count = input.readInt();
         trapData = null;
         trapData = new short[count];

         for(int index = 0; index < count; ++index) {
            trapData[index] = input.readShort();
         }

         input.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("read trap file error , " + e);
      }
   }

   /**
    * Copies the whole numbered resource into memory, sized by available() and filled with one
    * read, then parses a short count of UTF strings. Any exception returns null.
    */
   static String[] loadEquipNames(int unused) {
      try {
         InputStream resource = "".getClass().getResourceAsStream("/res/data/" + 1);
         byte[] data = new byte[resource.available()];
         resource.read(data);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);
         String[] names = new String[input.readShort()];

         for(int index = 0; index < names.length; ++index) {
            names[index] = input.readUTF();
         }

         input.close();
         bytes.close();
         resource.close();
         System.gc();
         return names;
      } catch (Exception e) {
         System.out.println("readEquipName()方法 Error: " + e);
         return null;
      }
   }

   /**
    * Same buffered pattern two levels deep: a short row count, then for each row a short count of
    * UTF strings. Returns null on any error.
    */
   static String[][] loadDialogs() {
      try {
         InputStream resource = "".getClass().getResourceAsStream("/res/data/dialog");
         byte[] data = new byte[resource.available()];
         resource.read(data);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);
         String[][] dialogs = new String[input.readShort()][];

         for(int row = 0; row < dialogs.length; ++row) {
            dialogs[row] = new String[input.readShort()];

            for(int column = 0; column < dialogs[row].length; ++column) {
               dialogs[row][column] = input.readUTF();
            }
         }

         input.close();
         bytes.close();
         resource.close();
         System.gc();
         return dialogs;
      } catch (Exception e) {
         System.out.println("readDialogArray()方法 Error: " + e);
         return null;
      }
   }

   /**
    * Same format as loadDialogs but writes straight into Game.textTable, so a failure partway
    * leaves that table partly built.
    */
   static void loadStringArray(int unused) {
      try {
         InputStream resource = "".getClass().getResourceAsStream("/res/data/" + 2);
         byte[] data = new byte[resource.available()];
         resource.read(data);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);
         Game.textTable = new String[input.readShort()][];

         for(int row = 0; row < Game.textTable.length; ++row) {
            Game.textTable[row] = new String[input.readShort()];

            for(int column = 0; column < Game.textTable[row].length; ++column) {
               Game.textTable[row][column] = input.readUTF();
            }
         }

         input.close();
         bytes.close();
         resource.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("Read loadStringArray Error: " + e);
      }
   }

   /**
    * Kind 0 is map colors, 1 enemy, 2 pk map and 3 npc; each resource holds the from table then
    * the to table, with byte row counts, short row lengths and int colors. Any other kind only
    * runs the collector.
    */
   static void loadColorArrays(int kind) {
      try {
         DataInputStream input;
         int row;
         int column;
         switch(kind) {
         case 0:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/mapColor"));
            mapFromColors = null;
            mapFromColors = new int[input.readByte()][];

            for(row = 0; row < mapFromColors.length; ++row) {
               mapFromColors[row] = new int[input.readShort()];

               for(column = 0; column < mapFromColors[row].length; ++column) {
                  mapFromColors[row][column] = input.readInt();
               }
            }

            mapToColors = null;
            mapToColors = new int[input.readByte()][];

            for(row = 0; row < mapToColors.length; ++row) {
               mapToColors[row] = new int[input.readShort()];

               for(column = 0; column < mapToColors[row].length; ++column) {
                  mapToColors[row][column] = input.readInt();
               }
            }
            input.close();
            break;
         case 1:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/enemyColor"));
            enemyFromColors = null;
            enemyFromColors = new int[input.readByte()][];

            for(row = 0; row < enemyFromColors.length; ++row) {
               enemyFromColors[row] = new int[input.readShort()];

               for(column = 0; column < enemyFromColors[row].length; ++column) {
                  enemyFromColors[row][column] = input.readInt();
               }
            }

            enemyToColors = null;
            enemyToColors = new int[input.readByte()][];

            for(row = 0; row < enemyToColors.length; ++row) {
               enemyToColors[row] = new int[input.readShort()];

               for(column = 0; column < enemyToColors[row].length; ++column) {
                  enemyToColors[row][column] = input.readInt();
               }
            }
            input.close();
            break;
         case 2:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/pkMapColor"));
            pkFromColors = null;
            pkFromColors = new int[input.readByte()][];

            for(row = 0; row < pkFromColors.length; ++row) {
               pkFromColors[row] = new int[input.readShort()];

               for(column = 0; column < pkFromColors[row].length; ++column) {
                  pkFromColors[row][column] = input.readInt();
               }
            }

            pkToColors = null;
            pkToColors = new int[input.readByte()][];

            for(row = 0; row < pkToColors.length; ++row) {
               pkToColors[row] = new int[input.readShort()];

               for(column = 0; column < pkToColors[row].length; ++column) {
                  pkToColors[row][column] = input.readInt();
               }
            }
            input.close();
            break;
         case 3:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/npcColor"));
            npcFromColors = null;
            npcFromColors = new int[input.readByte()][];

            for(row = 0; row < npcFromColors.length; ++row) {
               npcFromColors[row] = new int[input.readShort()];

               for(column = 0; column < npcFromColors[row].length; ++column) {
                  npcFromColors[row][column] = input.readInt();
               }
            }

            npcToColors = null;
            npcToColors = new int[input.readByte()][];

            for(row = 0; row < npcToColors.length; ++row) {
               npcToColors[row] = new int[input.readShort()];

               for(column = 0; column < npcToColors[row].length; ++column) {
                  npcToColors[row][column] = input.readInt();
               }
            }
            input.close();
            break;
         default:
            break;
         }

         System.gc();
      } catch (Exception e) {
         System.out.println(" read readColorArray file er : " + e);
      }
   }

   /**
    * Kind 0 loads dialogIndex, 1 the enemy-area tables, 2 trap paths, 3 NPC patrol points and 4
    * the Inventory scripts; other kinds load nothing.
    */
   static void loadTrackArrays(int kind) {
      try {
         DataInputStream input;
         int row;
         int column;
         switch(kind) {
         case 0:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/dialogIndex"));
            dialogIndex = null;
            dialogIndex = new short[input.readByte()][];

            for(row = 0; row < dialogIndex.length; ++row) {
               dialogIndex[row] = new short[input.readShort()];

               for(column = 0; column < dialogIndex[row].length; ++column) {
                  dialogIndex[row][column] = input.readShort();
               }
            }
            input.close();
            break;
         case 1:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/otherArray"));
            areaEnemies = null;
            // Three tables read back to back from one resource: area enemy bytes, enemy rows with
            // short lengths, then byte rows.
            areaEnemies = new byte[input.readByte()][];

            for(row = 0; row < areaEnemies.length; ++row) {
               areaEnemies[row] = new byte[input.readByte()];
               input.readFully(areaEnemies[row]);
            }

            enemyInfo = null;
            enemyInfo = new short[input.readByte()][];

            for(row = 0; row < enemyInfo.length; ++row) {
               enemyInfo[row] = new short[input.readShort()];

               for(column = 0; column < enemyInfo[row].length; ++column) {
                  enemyInfo[row][column] = input.readShort();
               }
            }

            bytesTable = null;
            bytesTable = new byte[input.readByte()][];

            for(row = 0; row < bytesTable.length; ++row) {
               bytesTable[row] = new byte[input.readByte()];
               input.readFully(bytesTable[row]);
            }
            input.close();
            break;
         case 2:
            // Trap tracks are loaded only for map ids 3 to 62. Otherwise Collision.paths keeps
            // its old value.
            if (Camera.getSceneId() <= 62 && Camera.getSceneId() > 2) {
               input = new DataInputStream("".getClass().getResourceAsStream("/res/data/traptrack"));
               Collision.paths = null;
               Collision.paths = new short[input.readByte()][];

               for(row = 0; row < Collision.paths.length; ++row) {
                  Collision.paths[row] = new short[input.readShort()];

                  for(column = 0; column < Collision.paths[row].length; ++column) {
                     Collision.paths[row][column] = input.readShort();
                  }
               }
               input.close();
            }
            break;
         case 3:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/enemyTrack"));
            Npc.patrolPoints = null;
            Npc.patrolPoints = new short[input.readByte()][];

            for(row = 0; row < Npc.patrolPoints.length; ++row) {
               Npc.patrolPoints[row] = new short[input.readShort()];

               for(column = 0; column < Npc.patrolPoints[row].length; ++column) {
                  Npc.patrolPoints[row][column] = input.readShort();
               }
            }
            input.close();
            break;
         case 4:
            input = new DataInputStream("".getClass().getResourceAsStream("/res/data/script"));
            Inventory.scripts = new short[input.readByte()][];

            for(row = 0; row < Inventory.scripts.length; ++row) {
               Inventory.scripts[row] = new short[input.readShort()];

               for(column = 0; column < Inventory.scripts[row].length; ++column) {
                  Inventory.scripts[row][column] = input.readShort();
               }
            }
            input.close();
            break;
         default:
            break;
         }

         System.gc();
      } catch (Exception e) {
         System.out.println(" read readColorArray file er : " + e);
      }
   }

   /**
    * Loads p<index> from the actor folder only when the slot is empty, so repeated calls cost
    * nothing.
    */
   static void loadActorImage(int index) {
      try {
         if (actorImages[index] == null) {
            actorImages[index] = loadImage(0, "p" + index);
         }
      } catch (Exception e) {
         System.out.println("loadActor img err: " + e);
      }
   }

   /**
    * Folder 3 is the bare /res directory, so these come from files such as /res/logo0.png; logo
    * slots 2 and 3 are not touched here.
    */
   static void loadLogoImages() {
      try {
         logoImages[0] = loadImage(3, "logo0");
         logoImages[1] = loadImage(3, "logo1");

         int index;
         for(index = 0; index < buttonImages.length; ++index) {
            buttonImages[index] = loadImage(3, "button" + index);
         }

         for(index = 0; index < musicImages.length; ++index) {
            musicImages[index] = loadImage(3, "offMusic" + index);
         }
      } catch (Exception e) {
         System.out.println(" load logo img err : " + e);
      }
   }

   /**
    * Drops actor sheet 0 before loading the menu art. Menu images load from mmenu as 0.png to
    * 3.png and record images from record as 0.png to 5.png; musicSetImage reloads on every call.
    */
   static void loadMenuImages() {
      try {
         actorImages[0] = null;

         int index;
         for(index = 0; index < menuImages.length; ++index) {
            if (menuImages[index] == null) {
               menuImages[index] = loadImage(7, "" + index);
            }
         }

         for(index = 0; index < gameLevelImages.length; ++index) {
            if (gameLevelImages[index] == null) {
               gameLevelImages[index] = loadImage(7, "gameLevel" + index);
            }
         }

         musicSetImage = loadImage(7, "musicSet");

         for(index = 0; index < recordImages.length; ++index) {
            if (recordImages[index] == null) {
               recordImages[index] = loadImage(8, "" + index);
            }
         }
      } catch (Exception e) {
         System.out.println("loadMenuRes ex = " + e);
      }
   }

   /**
    * Each image has its own try, so a failure at one index still lets the other load.
    */
   static void loadTransImages() {
      for(int index = 0; index < transImages.length; ++index) {
         if (transImages[index] == null) {
            try {
               transImages[index] = loadImage(3, "" + index);
            } catch (Exception e) {
               System.out.println("load transImg error , ex = " + e + " , i = " + index);
            }
         }
      }
   }

   static void loadStatusImages() {
      try {
         if (press5Image == null) {
            press5Image = loadImage(3, "press5");
         }

         if (goldImage == null) {
            goldImage = loadImage(3, "gold");
         }
      } catch (Exception e) {
         System.out.println(" load game status img er:" + e);
      }
   }

   /**
    * Index 19 comes from the capital folder as ct00; every other index loads t<index> from the
    * trap folder.
    */
   static void loadTrapImage(int index) {
      try {
         if (trapImages[index] != null) {
            return;
         }

         if (index != 19) {
            trapImages[index] = loadImage(10, "t" + index);
            return;
         }

         trapImages[index] = loadImage(9, "ct00");
      } catch (Exception e) {
         System.out.println(" load trap image err : " + e);
      }

   }

   /**
    * Number strips and the buff image reload on each call, the rest only when empty. Hero sheets
    * follow the group of heroes 0 to 2, the backdrop in logoImages[3] is pm<mapId> from the pk
    * folder, and scene 56 or 0 also loads three skill images.
    */
   static void loadFightImages() {
      try {
         colorNumImage = loadImage(1, "colorNum");
         valueNumImage = loadImage(1, "valueNum");
         bufImage = loadImage(1, "buf");

         int index;
         for(index = 0; index < fightMenuImages.length; ++index) {
            if (fightMenuImages[index] == null) {
               fightMenuImages[index] = loadImage(1, "fightMenu" + index);
            }
         }

         // Only these three magic icons are preloaded for fights.
         byte[] magicIds = new byte[]{16, 19, 20};

         for(index = 0; index < magicIds.length; ++index) {
            if (magicIcons[magicIds[index]] == null) {
               magicIcons[magicIds[index]] = loadImage(12, "mg" + magicIds[index]);
            }
         }

         if (logoImages[3] == null) {
            logoImages[3] = loadImage(1, "pm" + Camera.mapId);
         }

         // Each of heroes 0 to 2 uses its group as the actor image id.
         for(index = 0; index < 3; ++index) {
            if (actorImages[Game.heroes[index].group] == null) {
               actorImages[Game.heroes[index].group] = loadImage(0, "p" + Game.heroes[index].group);
            }
         }

         if (Camera.getSceneId() == 56 || Camera.getSceneId() == 0) {
            for(index = 0; index < skillImages.length; ++index) {
               if (skillImages[index] == null) {
                  skillImages[index] = loadImage(3, "rulaiSkill" + index);
               }
            }
         }

         if (gameImages[4] == null) {
            gameImages[4] = loadImage(4, "g4");
         }

         if (gameImages[14] == null) {
            gameImages[14] = loadImage(4, "g14");
         }

         if (gameImages[11] == null) {
            gameImages[11] = loadImage(4, "g11");
         }

         if (gameImages[17] == null) {
            gameImages[17] = loadImage(4, "g17");
         }

         if (gameImages[30] == null) {
            gameImages[30] = loadImage(4, "g30");
         }

      } catch (Exception e) {
         System.out.println(" laodFightRes er:" + e);
      }
   }

   /**
    * Needs enemyInfo from loadTrackArrays(1), and enemyFromColors and enemyToColors from
    * loadColorArrays(1) when column 13 is non-zero. The sheet is stored under its image id, so the
    * first enemy loaded with an id fixes the colors for any later enemy sharing it.
    */
   static void loadEnemyImage(int enemy) {
      try {
         short imageId = enemyInfo[enemy][0];
         if (actorImages[imageId] != null) {
            return;
         }

         if (enemyInfo[enemy][13] != 0) {
            actorImages[imageId] = recolorImage("/res/actor/p" + imageId + ".png", enemyFromColors[enemy], enemyToColors[enemy], false);
         } else {
            actorImages[imageId] = loadImage(0, "p" + imageId);
         }
      } catch (Exception e) {
         System.out.println("load fight enemy error , ex = " + e);
      }

   }

   /**
    * Releases fight-only art and enemy tables after a battle; magic icons 16 and 25 stay loaded.
    */
   static void unloadFightImages() {
      logoImages[3] = null;
      skillBackImage = null;

      int index;
      for(index = 0; index < magicIcons.length; ++index) {
         if (index != 25 && index != 16) {
            magicIcons[index] = null;
         }
      }

      colorNumImage = null;
      // These three tables come from loadTrackArrays(1), so the next fight must load it again.
      areaEnemies = null;
      enemyInfo = null;
      bytesTable = null;

      for(index = 0; index < skillImages.length; ++index) {
         skillImages[index] = null;
      }

      for(index = 0; index < fightMenuImages.length; ++index) {
         fightMenuImages[index] = null;
      }

      colorNumImage = null;
      valueNumImage = null;
      bufImage = null;
      menuCursor = 0;
      System.gc();
   }

   /**
    * Scenes 13 to 16 reload sheet 7 and scenes 48 to 51 reload sheets 8 and 9. Clearing a slot
    * first lets the old image be collected before the new one is decoded.
    */
   static void loadAdventureNpc() {
      try {
         switch(Camera.getSceneId()) {
         case 13:
         case 14:
         case 15:
         case 16:
            actorImages[7] = null;
            actorImages[7] = loadImage(0, "p7");
            return;
         case 48:
         case 49:
         case 50:
         case 51:
            actorImages[8] = null;
            actorImages[9] = null;
            actorImages[8] = loadImage(0, "p8");
            actorImages[9] = loadImage(0, "p9");
            return;
         default:
            return;
         }
      } catch (Exception e) {
         System.out.println(" load adventure npc er :" + e);
      }
   }

   /**
    * Full teardown for a scene change or an ending: images, map data and the NPC, door, trap,
    * effect, shop and dialog tables are dropped, and loaders guarded by a null check will read
    * their resources again. gameImages[11] is kept, and Game.textTable survives while Game.state
    * is 4.
    */
   static void resetResources() {
      resetActors();

      for(int index = 0; index < gameImages.length; ++index) {
         if (index != 11) {
            gameImages[index] = null;
         }

         // shopImages is shorter than gameImages, so only its six slots are cleared in this shared
         // loop.
         if (index < shopImages.length) {
            shopImages[index] = null;
         }
      }

      System.gc();
      Camera.releaseMapData();
      menuCursor = 0;

      for(int index = 0; index < actorImages.length; ++index) {
         actorImages[index] = null;
      }

      actorRects = null;
      actorFrames = null;
      actorAnimations = null;
      Camera.releaseImages();
      doorData = null;
      trapData = null;
      Npc.npcData = null;
      effectRects = null;
      effectFrames = null;
      effectAnimations = null;
      trapRects = null;
      trapFrames = null;
      trapAnimations = null;
      shopLists = null;
      shopItems = null;
      Game.dialogTable = null;
      Npc.patrolPoints = null;
      equipNames = null;
      if (Game.state != 4) {
         Game.textTable = null;
      }

      press5Image = null;
      goldImage = null;
      Game.mapLoaded = false;
      Game.countdownSeconds = 480;
      System.gc();
   }

   static void unloadMenuImages() {
      int index;
      for(index = 0; index < menuImages.length; ++index) {
         menuImages[index] = null;
      }

      for(index = 0; index < gameLevelImages.length; ++index) {
         gameLevelImages[index] = null;
      }

      musicSetImage = null;

      for(index = 0; index < recordImages.length; ++index) {
         recordImages[index] = null;
      }

      System.gc();
   }

   /**
    * One loop bound by the 52 actor slots also clears the shorter logo and trap arrays. Every unit
    * on both sides is replaced by a fresh Npc, so units[1] must be at least as long as units[0].
    * All recolor pairs and the dialog, path and enemy tables are freed too.
    */
   static void resetActors() {
      for(int index = 0; index < actorImages.length; ++index) {
         actorImages[index] = null;
         if (index < logoImages.length) {
            logoImages[index] = null;
         }

         if (index < trapImages.length) {
            trapImages[index] = null;
         }
      }

      for(int index = 0; index < Game.units[0].length; ++index) {
         Game.units[0][index] = null;
         Game.units[1][index] = null;
         Game.units[0][index] = new Npc();
         Game.units[1][index] = new Npc();
      }

      Game.unitsReady = false;
      mapFromColors = null;
      mapToColors = null;
      enemyFromColors = null;
      enemyToColors = null;
      pkFromColors = null;
      pkToColors = null;
      npcFromColors = null;
      npcToColors = null;
      dialogIndex = null;
      Collision.paths = null;
      areaEnemies = null;
      enemyInfo = null;
      bytesTable = null;
      Game.shakeStepX = 0;
      Game.shakeStepY = 0;
      Game.shakeFramesX = 0;
      Game.shakeFramesY = 0;
      Game.frameCounter = 0;
      System.gc();
   }

   /**
    * Masks off the sign bit to get 0 to 2^31 - 1, then takes it modulo high - low, so the result
    * lies in low to high - 1. For (3, 7) it is 3, 4, 5 or 6. Equal bounds divide by zero.
    */
   static int randomRange(int low, int high) {
      return (random.nextInt() & 2147483647) % (high - low) + low;
   }

   /**
    * Includes both bounds: for (-50, 99) the modulus is 150, giving -50 to 99.
    */
   static int randomInt(int low, int high) {
      return Math.abs(random.nextInt()) % (high - low + 1) + low;
   }

   /**
    * Counts how many odd numbers 3, 5, 7 and so on can be taken from value - 1 before it turns
    * negative, which gives the integer square root. For 16 the value goes 15, 12, 7, 0, -9, four
    * steps, result 4; for 15 it goes 14, 11, 6, -1, result 3. Zero or less gives 0.
    */
   static int squareRoot(int value) {
      int count = 0;
      int step = 3;
      --value;

      while(value >= 0) {
         value -= step;
         step += 2;
         ++count;
      }

      return count;
   }

   static int square(int value, int unused) {
      int result = 0;

      for(int pass = 1; pass < 2; ++pass) {
         result = value * value;
      }

      return result;
   }

   /**
    * Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is Graphics.TOP | LEFT; afterwards the clip
    * is reset to the full 240 by 320 area.
    */
   static void drawRegionClipped(Graphics graphics, int sourceX, int sourceY, int width, int height, int x, int y, Image image, int anchor) {
      graphics.setClip(x, y, width, height);
      graphics.clipRect(x, y, width, height);
      graphics.drawRegion(image, 0, 0, width, height, 2, x, y, 20);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * frame holds source x, y, width and height. Flip 0 draws the whole image shifted so the clip
    * shows only the region; 1 mirrors, 2 uses TRANS_MIRROR_ROT180, a vertical flip, and 3 rotates
    * by 180 degrees. The clip stays set to the sprite rectangle, so later drawing must reset it.
    */
   static void drawSprite(Graphics graphics, short[] frame, int x, int y, int flip, Image image) {
      DirectUtils.getDirectGraphics(graphics);
      short sourceX = frame[0];
      short sourceY = frame[1];
      short width = frame[2];
      short height = frame[3];
      graphics.setClip(x, y, width, height);
      switch(flip) {
      case 0:
         graphics.drawImage(image, x - sourceX, y - sourceY, 20);
         return;
      case 1:
         graphics.clipRect(x, y, width, height);
         graphics.drawRegion(image, sourceX, sourceY, width, height, 2, x, y, 20);
         return;
      case 2:
         graphics.clipRect(x, y, width, height);
         graphics.drawRegion(image, sourceX, sourceY, width, height, 1, x, y, 20);
         return;
      case 3:
         graphics.clipRect(x, y, width, height);
         graphics.drawRegion(image, sourceX, sourceY, width, height, 3, x, y, 20);
      default:
      }
   }

   /**
    * Shows one region by shifting the whole image under a clip the size of that region, then
    * restores the full 240 by 320 clip.
    */
   static void drawImageClipped(Graphics graphics, int sourceX, int sourceY, int width, int height, int x, int y, Image image) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - sourceX, y - sourceY, 20);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Each call advances GameMenu.frameTick and draws fightMenuImages[9] one pixel further right
    * when GameMenu.tickPhase(10) is 5 or more, so the icon shifts back and forth.
    */
   static void drawShakeIcon(Graphics graphics, int x, int y) {
      graphics.setClip(0, 0, 240, 320);
      ++GameMenu.frameTick;
      if (GameMenu.tickPhase(10) < 5) {
         graphics.drawImage(fightMenuImages[9], x, y, 20);
      } else {
         graphics.drawImage(fightMenuImages[9], x + 1, y, 20);
      }

   }

   /**
    * Foe 0 shifts entries 1 to 3 down by one. Entry 3 is left as it was, so it ends up in both
    * slots 2 and 3.
    */
   static void removeTarget(int foe) {
      byte second;
      byte third;
      byte fourth;
      switch(foe) {
      case 0:
         second = targetSlots[1];
         third = targetSlots[2];
         fourth = targetSlots[3];
         targetSlots[0] = second;
         targetSlots[1] = third;
         targetSlots[2] = fourth;
         break;
      case 1:
         third = targetSlots[2];
         fourth = targetSlots[3];
         // Slot 0 takes entry 1 only when it is non-zero; a zero in slot 0 stays.
         if (targetSlots[0] != 0) {
            targetSlots[0] = targetSlots[1];
         }

         targetSlots[1] = third;
         targetSlots[2] = fourth;
         break;
      case 2:
         // Only a slot holding 2 changes here: slot 0 then takes entry 3 and slot 1 takes entry 2,
         // and entry 3 is copied into slot 2.
         if (targetSlots[0] == 2) {
            targetSlots[0] = targetSlots[3];
         }

         if (targetSlots[1] == 2) {
            targetSlots[1] = targetSlots[2];
         }

         fourth = targetSlots[3];
         targetSlots[2] = fourth;
      }

   }

   /**
    * Each decimal digit is drawn as that digit's frame through Camera.drawFrame, stepping
    * digitWidth right; 305 draws frames 3, 0 and 5 at x, x + w and x + 2w. Negative values draw
    * nothing.
    */
   static void drawNumber(Graphics graphics, int value, int x, int y, int digitWidth, int digitHeight, Image image) {
      if (value >= 0) {
         String digits = String.valueOf(value);

         for(int index = 0; index < digits.length(); ++index) {
            Camera.drawFrame(graphics, x + index * digitWidth, y, digitWidth, digitHeight, Integer.parseInt(digits.substring(index, index + 1)), image);
         }

      }
   }

   /**
    * Centers the digits on x: the first starts (count - 1) * digitWidth / 2 left of x, and the
    * source cell is digit * digitWidth across and row * digitHeight down. With 42 and width 8 the
    * digits land at x - 4 and x + 4.
    */
   static void drawNumberCentered(Graphics graphics, int value, int x, int y, int digitWidth, int digitHeight, int row, Image image) {
      if (value >= 0) {
         String digits = String.valueOf(value);

         for(int index = 0; index < digits.length(); ++index) {
            drawImageClipped(graphics, Integer.parseInt(digits.substring(index, index + 1)) * digitWidth, row * digitHeight, digitWidth, digitHeight, index * digitWidth - ((digits.length() - 1) * digitWidth >> 1) + x, y, image);
         }

      }
   }

   /**
    * Returns how many characters the next line takes, or 0 when the rest fits. A break char at
    * index i returns i + 1, counting the break; a width overflow at index i returns i, except at
    * index 0 where it returns 1, so each measured line holds at least one character.
    */
   private static int measureLine(String text, Font font, int maxWidth, char breakChar, boolean unused) {
      int end = 0;
      int width = 0;

      for(int index = 0; index < text.length(); ++index) {
         if (text.charAt(index) == breakChar) {
            return index == 0 ? end + 1 : end + 2;
         }

         width += font.charWidth(text.charAt(index));
         if (width > maxWidth) {
            return end + 1;
         }

         end = index;
      }

      return 0;
   }

   /**
    * Cuts lines off the front of text with measureLine until the remainder fits, dropping a
    * trailing break char from each, then appends the remainder. "ab@cd" gives "ab" and "cd"; text
    * ending in the break char yields an empty last line.
    */
   static String[] wrapText(String text, Font font, int maxWidth, char breakChar) {
      Vector lines = new Vector();

      int length;
      while((length = measureLine(text, font, maxWidth, breakChar, false)) != 0) {
         String line;
         if (text.charAt(length - 1) == breakChar) {
            line = text.substring(0, length - 1);
         } else {
            line = text.substring(0, length);
         }

         lines.addElement(line);
         text = text.substring(length, text.length());
      }

      lines.addElement(text);
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      lines.removeAllElements();
      return result;
   }

   /**
    * Wraps from 0 to last; incrementCursor wraps from last back to 0.
    */
   static void decrementCursor(int first, int last) {
      menuCursor = menuCursor != 0 ? menuCursor - 1 : last;
   }

   static void incrementCursor(int last, int first) {
      menuCursor = menuCursor != last ? menuCursor + 1 : 0;
   }

   /**
    * After wrapping, targetSlot takes the entry under the cursor, so last must be at most 3.
    */
   static void incrementTargetCursor(int last, int first) {
      menuCursor = menuCursor != last ? menuCursor + 1 : 0;
      targetSlot = targetSlots[menuCursor];
   }

   static void decrementTargetCursor(int last, int first) {
      menuCursor = menuCursor != 0 ? menuCursor - 1 : last;
      targetSlot = targetSlots[menuCursor];
   }

   /**
    * Clamps at last instead of wrapping; previousIndex clamps at 0.
    */
   static int nextIndex(int last, int index) {
      int result = index != last ? index + 1 : last;
      return result;
   }

   static int previousIndex(int last, int index) {
      int result = index != 0 ? index - 1 : 0;
      return result;
   }

   /**
    * Wraps between first and last; previousWrapIndex is the reverse.
    */
   static int nextWrapIndex(int first, int last, int index) {
      int result = index != last ? index + 1 : first;
      return result;
   }

   static int previousWrapIndex(int first, int last, int index) {
      int result = index != first ? index - 1 : last;
      return result;
   }

   // skips empty slots (-1) unless free cursor movement is enabled
   static void moveCursorRight(int first, int last) {
      // Free mode wraps over every slot. Otherwise, at the end it jumps to slot 0, or slot 1 if
      // slot 0 is empty; in the middle it moves one slot, two if the next is empty, or back one
      // when only the empty last slot lies ahead.
      if (Game.freeCursor) {
         cursorPos = cursorPos < last ? cursorPos + 1 : 0;
      } else if (cursorPos >= last) {
         if (Game.slots[0] != -1) {
            cursorPos = 0;
         } else if (Game.slots[1] != -1) {
            cursorPos = 1;
         }
      } else if (Game.slots[cursorPos + 1] != -1) {
         cursorPos = cursorPos + 1;
      } else if (cursorPos + 1 < last) {
         if (Game.slots[cursorPos + 2] != -1) {
            cursorPos += 2;
         }
      } else if (Game.slots[cursorPos - 1] != -1) {
         cursorPos = cursorPos - 1;
      }

   }

   static void moveCursorLeft(int first, int last) {
      // Mirror of moveCursorRight: from 0 it jumps to last, or last - 1 if last is empty, and
      // otherwise steps one or two slots left, or one right when only the empty slot 0 lies
      // behind.
      if (Game.freeCursor) {
         cursorPos = cursorPos > 0 ? cursorPos - 1 : last;
      } else if (cursorPos <= 0) {
         if (Game.slots[last] != -1) {
            cursorPos = last;
         } else if (Game.slots[last - 1] != -1) {
            cursorPos = last - 1;
         }
      } else if (Game.slots[cursorPos - 1] != -1) {
         cursorPos = cursorPos - 1;
      } else if (cursorPos - 1 > 0) {
         if (Game.slots[cursorPos - 2] != -1) {
            cursorPos -= 2;
         }
      } else if (Game.slots[cursorPos + 1] != -1) {
         cursorPos = cursorPos + 1;
      }

   }

   // true if all four corner tiles of the rectangle are passable
   static boolean isPassable(int[] rect) {
      // rect is x, y, width and height in pixels; shifting by 4 divides by 16, so tiles are 16
      // pixels. Left and top corners sit one pixel in from the edge and right and bottom ones on
      // the last pixel: {32, 48, 16, 16} gives column 2 and row 3 for all four, a single tile.
      int[] tileIndex = new int[4];
      int[] corners = new int[4];
      tileIndex[0] = rect[0] + 1 >> 4;
      tileIndex[1] = rect[0] + (rect[2] - 1) >> 4;
      tileIndex[2] = rect[1] + 1 >> 4;
      tileIndex[3] = rect[1] + (rect[3] - 1) >> 4;
      // Any corner outside the map counts as blocked.
      if (tileIndex[0] >= 0 && tileIndex[1] < Camera.tileMap[0].length && tileIndex[2] >= 0 && tileIndex[3] < Camera.tileMap.length) {
         corners[0] = Camera.tileMap[tileIndex[2]][tileIndex[0]];
         corners[1] = Camera.tileMap[tileIndex[2]][tileIndex[1]];
         corners[2] = Camera.tileMap[tileIndex[3]][tileIndex[0]];
         corners[3] = Camera.tileMap[tileIndex[3]][tileIndex[1]];

         for(int corner = 0; corner < 4; ++corner) {
            // Tiles are compared by magnitude, so a negative entry counts as the same tile as its
            // positive value.
            int tile = Math.abs(corners[corner]);
            boolean found = false;

            for(int index = 0; index < Camera.passableTiles.length; ++index) {
               if (tile == Camera.passableTiles[index]) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Folds elapsed time into playSeconds, marks the slot as used and writes all eight ints as one
    * record; slot 2 sets entries 4 and 5. The "time" store keeps that single record at id 1, added
    * on first save and overwritten afterwards.
    */
   static boolean saveTime(int slot) {
      boolean saved;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         Game.accumulateElapsed();
         timeRecord[slot << 1] = 1;
         timeRecord[(slot << 1) + 1] = playSeconds;

         for(int index = 0; index < timeRecord.length; ++index) {
            output.writeInt(timeRecord[index]);
         }

         byte[] record = bytes.toByteArray();
         bytes.close();
         output.close();
         RecordStore store = RecordStore.openRecordStore("time", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         store.closeRecordStore();
         saved = true;
      } catch (Exception e) {
         System.out.println("save time error , " + e);
         saved = false;
      }

      return saved;
   }

   /**
    * With create set to false a missing store makes openRecordStore throw, so the result is false;
    * the eight ints are read back in the order saveTime writes them.
    */
   static final boolean loadTime() {
      try {
         RecordStore store = RecordStore.openRecordStore("time", false);
         if (store == null) {
            return false;
         }

         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(bytes);

         for(int index = 0; index < timeRecord.length; ++index) {
            timeRecord[index] = input.readInt();
         }

         bytes.close();
         input.close();
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Same write path as saveTime, but zeroes the slot's flag and seconds.
    */
   public static boolean clearTime(int slot) {
      boolean saved;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         Game.accumulateElapsed();
         timeRecord[slot << 1] = 0;
         timeRecord[(slot << 1) + 1] = 0;

         for(int index = 0; index < timeRecord.length; ++index) {
            output.writeInt(timeRecord[index]);
         }

         byte[] record = bytes.toByteArray();
         bytes.close();
         output.close();
         RecordStore store = RecordStore.openRecordStore("time", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         store.closeRecordStore();
         saved = true;
      } catch (Exception e) {
         System.out.println("save time error , " + e);
         saved = false;
      }

      return saved;
   }

   /**
    * Writes the whole game state into a store named after the slot number, as one record at id 1.
    * The record holds no tags or lengths and array sizes come from the live arrays, so the field
    * order and array shapes must match loadGame read by read. Any exception returns false without
    * logging.
    */
   public static boolean saveGame(int slot) {
      String name = String.valueOf(slot);
      boolean saved;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(Game.memberCount);
         output.writeInt(Camera.getSceneId());
         output.writeInt(GameData.getCurrentStage());
         output.writeInt(Game.actors[0].posX);
         output.writeInt(Game.actors[0].posY);
         output.writeInt(Game.actors[0].nextFrameOffset);
         output.writeInt(Game.actors[0].status);
         output.writeInt(Player.gold);
         output.writeBoolean(Game.transformForm.active);
         output.writeInt(Game.transformForm.group);
         output.writeInt(Game.transformForm.posX);
         output.writeInt(Game.transformForm.posY);

         // Fourteen ints per hero, for the first three heroes only.
         for(int member = 0; member < 3; ++member) {
            output.writeInt(Game.heroes[member].level);
            output.writeInt(Game.heroes[member].exp);
            output.writeInt(Game.heroes[member].hp);
            output.writeInt(Game.heroes[member].maxHp);
            output.writeInt(Game.heroes[member].mp);
            output.writeInt(Game.heroes[member].maxMp);
            output.writeInt(Game.heroes[member].attack);
            output.writeInt(Game.heroes[member].defense);
            output.writeInt(Game.heroes[member].speed);
            output.writeInt(Game.heroes[member].dodge);
            output.writeInt(Game.heroes[member].crit);
            output.writeInt(Game.heroes[member].hit);
            output.writeInt(Game.heroes[member].rage);
            output.writeInt(Game.heroes[member].status);
         }

         for(int index = 0; index < Game.defeatedFlags.length; ++index) {
            output.writeByte(Game.defeatedFlags[index]);
         }

         output.writeInt(GameData.getNpcSlot());
         output.writeBoolean(GameData.isStageDone());
         output.writeBoolean(Actor.stageLocked);

         for(int index = 0; index < GameData.stageStates.length; ++index) {
            output.writeInt(GameData.stageStates[index]);
         }

         output.writeInt(GameData.getProgress());
         // Collision.saveState() runs before Collision.savedCount and the states are written, so they are saved
         // packed.
         Collision.saveState();
         output.writeInt(Collision.savedCount);

         for(int row = 0; row < Collision.savedStates.length; ++row) {
            for(int column = 0; column < Collision.savedStates[row].length; ++column) {
               output.writeShort(Collision.savedStates[row][column]);
            }
         }

         for(int index = 0; index < Collision.linkValues.length; ++index) {
            output.writeShort(Collision.linkValues[index]);
         }

         for(int index = 0; index < chapterFlags.length; ++index) {
            output.writeInt(chapterFlags[index]);
         }

         for(int row = 0; row < Collision.platformPlaces.length; ++row) {
            // The inner bound uses Collision.platformPlaces[column], not [row]. Both save and load do this, so
            // the two stay symmetric.
            for(int column = 0; column < Collision.platformPlaces[column].length; ++column) {
               output.writeInt(Collision.platformPlaces[row][column]);
            }
         }

         for(int index = 0; index < Inventory.triggered.length; ++index) {
            output.writeByte(Inventory.triggered[index]);
         }

         for(int row = 0; row < Player.equipment.length; ++row) {
            for(int column = 0; column < Player.equipment[row].length; ++column) {
               output.writeInt(Player.equipment[row][column]);
            }
         }

         for(int row = 0; row < Player.items.length; ++row) {
            for(int column = 0; column < Player.items[row].length; ++column) {
               output.writeInt(Player.items[row][column]);
            }
         }

         for(int row = 0; row < Player.gear.length; ++row) {
            for(int column = 0; column < Player.gear[row].length; ++column) {
               output.writeInt(Player.gear[row][column]);
            }
         }

         // Only side 0 units are saved, four ints each.
         for(int index = 0; index < Game.units[0].length; ++index) {
            output.writeInt(Game.units[0][index].posX);
            output.writeInt(Game.units[0][index].posY);
            output.writeInt(Game.units[0][index].nextFrameOffset);
            output.writeInt(Game.units[0][index].group);
         }

         byte[] record = bytes.toByteArray();
         bytes.close();
         output.close();
         RecordStore store;
         if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         store.closeRecordStore();
         saved = true;
      } catch (Exception e) {
         saved = false;
      }

      return saved;
   }

   /**
    * Reads the slot's record back in saveGame's order. step tells the log how far parsing got: 0
    * in the header, 1 after the scene and stage, 2 after the item tables are reset, and 3 from the
    * hero stats on. Game.resetPlayTimer runs only after a full read.
    */
   public static boolean loadGame(int slot) {
      String name = String.valueOf(slot);
      int step = 0;

      try {
         recordStore = RecordStore.openRecordStore(name, false);
         if (recordStore == null) {
            return false;
         }

         byte[] record = recordStore.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(bytes);
         // The member count goes to Game.initParty before any actor or hero field is assigned.
         Game.initParty(input.readInt());
         Camera.setSceneId(input.readInt());
         GameData.setCurrentStage(input.readInt());
         step = 1;
         Game.actors[0].posX = input.readInt();
         Game.actors[0].posY = input.readInt();
         Game.actors[0].nextFrameOffset = input.readInt();
         // Values saved as ints are narrowed back to bytes here, as are hero status and stage
         // states below.
         Game.actors[0].status = (byte) input.readInt();
         // Player.resetTables() runs partway through parsing. A read that fails later leaves the item
         // state reset and part of the save applied.
         Player.resetTables();
         step = 2;
         Player.gold = input.readInt();
         Game.transformForm.active = input.readBoolean();
         Game.transformForm.group = input.readInt();
         Game.transformForm.posX = input.readInt();
         Game.transformForm.posY = input.readInt();
         step = 3;

         for(int member = 0; member < 3; ++member) {
            Game.heroes[member].level = input.readInt();
            Game.heroes[member].exp = input.readInt();
            Game.heroes[member].hp = input.readInt();
            Game.heroes[member].maxHp = input.readInt();
            Game.heroes[member].mp = input.readInt();
            Game.heroes[member].maxMp = input.readInt();
            Game.heroes[member].attack = input.readInt();
            Game.heroes[member].defense = input.readInt();
            Game.heroes[member].speed = input.readInt();
            Game.heroes[member].dodge = input.readInt();
            Game.heroes[member].crit = input.readInt();
            Game.heroes[member].hit = input.readInt();
            Game.heroes[member].rage = input.readInt();
            Game.heroes[member].status = (byte) input.readInt();
         }

         for(int index = 0; index < Game.defeatedFlags.length; ++index) {
            Game.defeatedFlags[index] = input.readByte();
         }

         GameData.setNpcSlot(input.readInt());
         GameData.setStageDone(input.readBoolean());
         Actor.stageLocked = input.readBoolean();

         for(int index = 0; index < GameData.stageStates.length; ++index) {
            GameData.stageStates[index] = (byte) input.readInt();
         }

         GameData.setProgress(input.readInt());
         Collision.savedCount = input.readInt();

         for(int row = 0; row < Collision.savedStates.length; ++row) {
            for(int column = 0; column < Collision.savedStates[row].length; ++column) {
               Collision.savedStates[row][column] = input.readShort();
            }
         }

         for(int index = 0; index < Collision.linkValues.length; ++index) {
            Collision.linkValues[index] = input.readShort();
         }

         for(int index = 0; index < chapterFlags.length; ++index) {
            chapterFlags[index] = input.readInt();
         }

         for(int row = 0; row < Collision.platformPlaces.length; ++row) {
            for(int column = 0; column < Collision.platformPlaces[column].length; ++column) {
               Collision.platformPlaces[row][column] = input.readInt();
            }
         }

         for(int index = 0; index < Inventory.triggered.length; ++index) {
            Inventory.triggered[index] = input.readByte();
         }

         for(int row = 0; row < Player.equipment.length; ++row) {
            for(int column = 0; column < Player.equipment[row].length; ++column) {
               Player.equipment[row][column] = input.readInt();
            }
         }

         for(int row = 0; row < Player.items.length; ++row) {
            for(int column = 0; column < Player.items[row].length; ++column) {
               Player.items[row][column] = input.readInt();
            }
         }

         for(int row = 0; row < Player.gear.length; ++row) {
            for(int column = 0; column < Player.gear[row].length; ++column) {
               Player.gear[row][column] = input.readInt();
            }
         }

         for(int index = 0; index < Game.units[0].length; ++index) {
            Game.units[0][index].posX = input.readInt();
            Game.units[0][index].posY = input.readInt();
            Game.units[0][index].nextFrameOffset = input.readInt();
            Game.units[0][index].group = input.readInt();
         }

         bytes.close();
         input.close();
         recordStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println(" load record err:" + e + " bug : " + step);
         return false;
      }

      Game.resetPlayTimer();
      return true;
   }

   // finds the angleTable index (0-39) whose direction best matches (dx, dy)
   static int angleBetween(int dx, int dy) {
      // Axes map straight to 0, 10, 20 and 30 (positive x, negative y, negative x, positive y) and
      // exact diagonals to 5, 15, 25 and 35; every other direction searches a five-index segment
      // chosen by the signs and by which of |dx| and |dy| is larger.
      if (dx == 0 && dy == 0) {
         return 0;
      } else if (dx == 0) {
         return dy < 0 ? 10 : 30;
      } else if (dy == 0) {
         return dx < 0 ? 20 : 0;
      } else {
         int absX = Math.abs(dx);
         int absY = Math.abs(dy);
         if (absX == absY) {
            if (dx > 0) {
               return dy > 0 ? 35 : 5;
            }

            return dy > 0 ? 25 : 15;
         }

         int start;
         int end;
         if (dx > 0) {
            if (dy > 0) {
               if (absX > absY) {
                  start = 35;
                  end = 40;
               } else {
                  start = 30;
                  end = 35;
               }
            } else if (absX > absY) {
               start = 0;
               end = 5;
            } else {
               start = 5;
               end = 10;
            }
         } else if (dy > 0) {
            if (absX > absY) {
               start = 20;
               end = 25;
            } else {
               start = 25;
               end = 30;
            }
         } else if (absX > absY) {
            start = 15;
            end = 20;
         } else {
            start = 10;
            end = 15;
         }

         // target is dx² / (dx² + dy²) scaled by 4096 = 64 * 64 and is compared with squared table
         // entries. The shift happens in int, so |dx| must stay at or below 724 to avoid overflow.
         int squareX = dx * dx;
         long target = (squareX << 12) / (squareX + dy * dy);
         long previous = angleTable[start] * angleTable[start];
         int step = start + 1;
         boolean searching = true;

         long current;
         // Walks forward until target lies between the previous and current squares, then keeps
         // the closer one. For dx 3, dy -1 the segment is 0 to 5 and target is 3686; the walk
         // stops at index 3 (square 3249) after index 2 (3721), and 3721 is closer, so the result
         // is 2.
         do {
            // The segment from 35 to 40 wraps index 40 to 0 and ends the search after that check.
            if (step >= 40) {
               step -= 40;
               searching = false;
            }

            current = angleTable[step] * angleTable[step];
            if (target == current || (current - target) * (target - previous) > 0L) {
               break;
            }

            ++step;
            previous = current;
         } while(step <= end && searching);

         if (Math.abs(current - target) > Math.abs(previous - target)) {
            --step;
         }

         // Stepping back from a wrapped 0 gives 39.
         if (step < 0) {
            step += 40;
         }

         return step;
      }
   }

   // replaces palette colors in a PNG and rewrites the PLTE chunk's CRC
   public static final Image recolorImage(String path, int[] fromColors, int[] toColors, boolean unused) {
      // Loads the PNG bytes through available() and one read, edits the palette in place and
      // decodes the result. Each entry matching fromColors[i] in red, green and blue becomes
      // toColors[i], so toColors needs at least as many entries as fromColors. The outer loop runs
      // over color pairs, so an entry changed by one pair can be changed again by a later pair
      // whose from color matches it.
      try {
         InputStream resource = "".getClass().getResourceAsStream(path);
         byte[] data = new byte[resource.available()];
         resource.read(data);
         resource.close();
         int mode = 0;

         try {
            int paletteStart = 0;
            int crc = -1;

            for(int index = 0; index < data.length; ++index) {
               // These four bytes are the ASCII letters of the PLTE chunk type, and the big-endian
               // chunk length sits in the four bytes before them. If none is found, paletteStart
               // stays 0, reading the length throws, and the inner catch leaves the palette
               // unchanged.
               if (data[index] == 80 && data[index + 1] == 76 && data[index + 2] == 84 && data[index + 3] == 69) {
                  paletteStart = index;
                  break;
               }
            }

            int paletteLength = (data[paletteStart - 4] & 255) << 24 | (data[paletteStart - 3] & 255) << 16 | (data[paletteStart - 2] & 255) << 8 | data[paletteStart - 1] & 255;
            if (mode == 0) {
               for(int color = 0; color < fromColors.length; ++color) {
                  // The chunk length counts bytes at three per entry, so a 48-byte palette has 16
                  // entries.
                  for(int entry = 0; entry < paletteLength / 3; ++entry) {
                     int offset = paletteStart + 4 + entry * 3;
                     int red = data[offset] & 255;
                     int green = data[offset + 1] & 255;
                     int blue = data[offset + 2] & 255;
                     if (red == (fromColors[color] >> 16 & 255) && green == (fromColors[color] >> 8 & 255) && blue == (fromColors[color] & 255)) {
                        data[offset] = (byte)(toColors[color] >> 16);
                        data[offset + 1] = (byte)(toColors[color] >> 8);
                        data[offset + 2] = (byte)toColors[color];
                     }
                  }
               }
            } else {
               for(int entry = 0; entry < paletteLength / 3; ++entry) {
                  int offset = paletteStart + 4 + entry * 3;
                  data[offset] = (byte)(toColors[0] >> 16);
                  data[offset + 1] = (byte)(toColors[0] >> 8);
                  data[offset + 2] = (byte)toColors[0];
               }
            }

            // CRC-32 over the chunk type and the palette data
            for(int index = paletteStart; index < paletteStart + paletteLength + 4; ++index) {
               int value = crc ^ data[index] & 255;

               for(int bit = 0; bit < 8; ++bit) {
                  if ((value & 1) != 0) {
                     value = value >>> 1 ^ 0xedb88320;
                  } else {
                     value >>>= 1;
                  }
               }

               crc = value;
            }

            // Bitwise CRC-32 with the reflected polynomial 0xedb88320, started at -1 and
            // complemented at the end as PNG requires; the result is stored big-endian right after
            // the palette data.
            int checksum = ~crc;
            data[paletteStart + 4 + paletteLength] = (byte)(checksum >> 24);
            data[paletteStart + 4 + paletteLength + 1] = (byte)(checksum >> 16);
            data[paletteStart + 4 + paletteLength + 2] = (byte)(checksum >> 8);
            data[paletteStart + 4 + paletteLength + 3] = (byte)checksum;
         } catch (Exception e) {
            System.out.println("imgConvert error " + e);
         }

         // Decoding runs even when the palette edit failed; null comes back only when reading or
         // decoding throws.
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         System.out.println("getColoredImage error " + e);
         return null;
      }
   }

   /**
    * folder indexes the table below and the path becomes /res/<folder><name>.png: folder 4 with g3
    * gives /res/gmenu/g3.png and folder 3 gives /res/<name>.png. A missing file logs and returns
    * null, which callers store, so a later lazy load tries again.
    */
   static Image loadImage(int folder, String name) {
      try {
         String[] folders = new String[]{"actor/", "pk/", "other/", "", "gmenu/", "map/", "head/", "mmenu/", "record/", "capital/", "trap/", "player/", "magic/", "logo/"};
         name = "/res/" + folders[folder] + name + ".png";
         return Image.createImage(name);
      } catch (IOException e) {
         System.out.println("createImage er name = " + name + "ex = " + e);
         return null;
      }
   }
}
