/*
 * Loads and draws the art for a capital scene. loadCapital swaps in the capital's base sheet,
 * loads the frame and flash images, resets Camera scroll and trap state, and rebuilds a 25x36 tile
 * map. loadTrapImages fills trapFrames, and drawCapitalFrame and drawTrap paint these images
 * shifted by Camera.viewX and viewY. The load methods have to run before the draw methods, which
 * read the image arrays directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CapitalArt {
  /**
   * The index of a matching id picks the resource suffix: id 13 sits at index 2, so it loads
   * "cb02" and "ct02".
   */
  static final int[] capitalIds = {1, 7, 13, 19, 25, 31, 37, 43, 49};
  
  // Capital frame pieces
  private static Image[] capitalFrames = new Image[8];
  // Flash overlay frames drawn over the last trap frame
  private static Image[] flashFrames = new Image[5];
  
  /**
   * Each pair is {column, row} and is written as tileMap[row][column]. Rows reach 23 and columns
   * reach 35, which fit the 25x36 map. The repeated {19, 11} just sets the same tile to 2 twice.
   */
  private static byte[][] blockedTiles = new byte[][] { 
    { 14, 11 }, { 14, 12 }, { 20, 11 }, { 20, 12 }, { 15, 11 }, { 15, 12 }, { 16, 13 }, { 16, 11 }, { 17, 11 }, { 18, 11 }, 
    { 19, 11 }, { 17, 13 }, { 18, 13 }, { 4, 23 }, { 3, 23 }, { 19, 11 }, { 19, 12 }, { 7, 20 }, { 6, 20 }, { 0, 20 }, 
    { 5, 21 }, { 5, 22 }, { 27, 5 }, { 28, 5 }, { 29, 5 }, { 32, 5 }, { 33, 5 }, { 30, 5 }, { 35, 5 }, { 34, 6 }, 
    { 34, 5 }, { 33, 6 }, { 28, 13 }, { 29, 13 }, { 30, 13 }, { 24, 12 }, { 27, 12 }, { 25, 11 }, { 26, 11 }, { 31, 7 }, 
    { 31, 6 }, { 30, 12 }, { 29, 12 }, { 28, 12 }, { 31, 22 }, { 26, 22 }, { 27, 22 }, { 28, 22 }, { 29, 22 }, { 30, 22 }, 
    { 27, 23 }, { 28, 23 }, { 29, 23 }, { 17, 7 }, { 18, 7 }, { 19, 7 }, { 20, 7 }, { 21, 7 }, { 15, 6 }, { 16, 6 }, 
    { 17, 6 }, { 18, 6 }, { 19, 6 }, { 20, 6 }, { 21, 6 }, { 22, 5 }, { 19, 8 }, { 7, 12 }, { 8, 12 }, { 9, 12 }, 
    { 10, 12 }, { 8, 13 }, { 9, 13 } 
  };
  
  static final int[][] trapSizes = new int[][] { { 30, 10 }, { 70, 38 }, { 16, 45 }, { 1, 30 }, { 28, 24 }, { 0, 35 }, { 16, 24 }, { 32, 44 } };
  
  private static Image[] trapFrames = new Image[8];
  private static int animTick;
  
  /**
   * Returns true on the first match and false when no entry matches.
   */
  static boolean isCapitalId(int id) {
  	for(int j = 0; j < capitalIds.length; j++) {
  		if (id == capitalIds[j]) {
      	 return true;
      }
  	}
   return false;
  }
  
  static void loadCapital() {
    // Nulling the buffer before the loads lets its memory be reclaimed. It is rebuilt only at the
    // end of the try block, so it is rebuilt only if every load before it succeeds.
    Camera.screenBuffer = null;
    Camera.screenGraphics = null;
    int i = 0;
    try {
      for (i = 0; i < capitalIds.length; i++) {
        if (Camera.getSceneId() == capitalIds[i]) {
          // The capital's base sheet takes the place of the map tile sheet. If the current id is not
          // in capitalIds, mapImage keeps its previous value.
          Camera.mapImage = ResourceLoader.loadImage(9, "cb0" + i); 
          break;
        } 
      } 
      // Loads "c20" to "c27" for the frame pieces and "c10" to "c14" for the flashes.
      for (i = 0; i < capitalFrames.length; i++)
        capitalFrames[i] = ResourceLoader.loadImage(9, "c2" + i); 
      for (i = 0; i < flashFrames.length; i++)
        flashFrames[i] = ResourceLoader.loadImage(9, "c" + (i + 10)); 
      Camera.trapIndex = 0;
      Camera.trapTimer = 0;
      Camera.viewY = Camera.viewX = 0;
      Camera.tileFrames = null;
      // All entries are 0 except index 2, which is set to 1.
      Camera.tileFrames = new short[3];
      for (i = 0; i < Camera.tileFrames.length; i++) {
        Camera.tileFrames[i] = 0;
      }
      Camera.tileFrames[2] = 1;
      Camera.tileMap = null;
      // Every tile starts at 1, and the loop below raises the capital's tiles to 2.
      Camera.tileMap = new byte[25][36];
      int j;
      for (j = 0; j < 25; j++) {
        for (int column = 0; column < 36; column++) {
          Camera.tileMap[j][column] = 1;
        }
      }
      // Mark the tiles covered by the capital
      for (j = 0; j < blockedTiles.length; j++) {
        Camera.tileMap[blockedTiles[j][1]][blockedTiles[j][0]] = 2;
      }
      Camera.passableTiles = null;
      Camera.passableTiles = new byte[1];
      for (j = 0; j < Camera.passableTiles.length; j++) {
          Camera.passableTiles[j] = 1;
          if (Game.currentScreen == 1) {
            // With a single entry set to 1, frameCounter goes up once per load on screen 1 only
            // when animTileBase is above 1.
            if (Camera.passableTiles[j] < Camera.animTileBase) {
              Game.frameCounter++;
            }
          }
      }
      // The 240x320 screen buffer was dropped above, so it is created again here.
      if (Camera.screenBuffer == null) {
        Camera.screenBuffer = Image.createImage(240, 320);
        Camera.screenGraphics = Camera.screenBuffer.getGraphics();
      } 
      // Asks the VM to collect the images and arrays that were replaced above.
      System.gc();
      return;
    } catch (Exception exception) {
      System.out.println(" load capital res err: " + exception);
    } 
  }
  
  static void loadTrapImages() {
    try {
      // Slot 0 is taken from the scene's index in capitalIds. If the scene is not a capital, slot
      // 0 keeps whatever it held before.
      for (int i = 0; i < trapFrames.length; i++) {
        if (i == 0) {
        	for(int j = 0; j < capitalIds.length; j++) {
        		if(Camera.getSceneId() == capitalIds[j]) {
        			trapFrames[i] = null;
        			trapFrames[i] = ResourceLoader.loadImage(9, "ct0" + j);
        			break;
        		}
        	}
        } else {
          // Slots 1 to 7 load "c3" to "c9".
          trapFrames[i] = ResourceLoader.loadImage(9, "c" + (i + 2));
        } 
      } 
      return;
    } catch (Exception exception) {
      System.out.println(" load Capitaltrap image err : " + exception);
      return;
    } 
  }
  
  static void drawCapitalFrame(Graphics g) {
    g.setClip(0, 0, 240, 320);
    // Anchor 20 is TOP|LEFT. Piece 1 sits at (294,152), piece 5 to its left, piece 6 below it and
    // piece 7 below-left, all placed using piece 1's size.
    g.drawImage(capitalFrames[1], 294 - Camera.viewX, 152 - Camera.viewY, 20);
    g.drawImage(capitalFrames[5], 294 - capitalFrames[1].getWidth() - Camera.viewX, 152 - Camera.viewY, 20);
    g.drawImage(capitalFrames[6], 294 - Camera.viewX, 152 + capitalFrames[1].getHeight() - Camera.viewY, 20);
    g.drawImage(capitalFrames[7], 294 - capitalFrames[1].getWidth() - Camera.viewX, 152 + capitalFrames[1].getHeight() - Camera.viewY, 20);
    // Each step moves 48 px across and 24 px vertically. For example, at i=2 piece 0 is drawn at
    // x=790-w0-96 and y=56, and piece 3 at y=328.
    for (int i = 0; i < 6; i++) {
      g.drawImage(capitalFrames[0], 790 - capitalFrames[0].getWidth() - 48 * i - Camera.viewX, 8 + 24 * i - Camera.viewY, 20);
      g.drawImage(capitalFrames[2], 48 * i - capitalFrames[1].getWidth() + 6 - Camera.viewX, 8 + 24 * i - Camera.viewY, 20);
      g.drawImage(capitalFrames[3], 790 - capitalFrames[0].getWidth() - 48 * i - Camera.viewX, 376 - 24 * i - Camera.viewY, 20);
      g.drawImage(capitalFrames[4], 48 * i - capitalFrames[1].getWidth() + 6 - Camera.viewX, 376 - 24 * i - Camera.viewY, 20);
    } 
  }
  
  static void drawTrap(Graphics g, Image img, int x, int y) {
    // animTick is shared by every call, so it advances once per drawTrap call and wraps from 60
    // back to 1.
    if (++animTick > 60) {
      animTick = 1;
    } 
    // Only the last trap frame gets the flash overlay. Anchor 33 is BOTTOM|HCENTER, and the flash
    // is shifted 11 px left and 15 px up.
    if (img.equals(trapFrames[7])) {
      g.drawImage(trapFrames[7], x - Camera.viewX, y - Camera.viewY, 33);
      // Ticks 1 to 10 draw no flash. After that, each band of ten ticks picks the next flash, so
      // tick 25 draws flashFrames[1].
      if (animTick > 10 && animTick <= 20) {
        g.drawImage(flashFrames[0], x - Camera.viewX - 11, y - Camera.viewY - 15, 33);
      } 
      if (animTick > 20 && animTick <= 30) {
        g.drawImage(flashFrames[1], x - Camera.viewX - 11, y - Camera.viewY - 15, 33);
      } 
      if (animTick > 30 && animTick <= 40) {
        g.drawImage(flashFrames[2], x - Camera.viewX - 11, y - Camera.viewY - 15, 33);
      } 
      if (animTick > 40 && animTick <= 50) {
        g.drawImage(flashFrames[3], x - Camera.viewX - 11, y - Camera.viewY - 15, 33);
      } 
      if (animTick > 50 && animTick <= 60) {
        g.drawImage(flashFrames[4], x - Camera.viewX - 11, y - Camera.viewY - 15, 33);
      } 
    } else {
      g.drawImage(img, x - Camera.viewX, y - Camera.viewY, 33);
    } 
  }
  
  /**
   * i must be in 0 to 7. Slot 0 is null until loadTrapImages runs for a capital scene.
   */
  static Image getTrapFrame(int i) {
    return trapFrames[i];
  }
}
