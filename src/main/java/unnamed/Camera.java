/*
 * Scrolls a 240x320 view over a tile map and draws it through an off-screen buffer. findSceneMap
 * picks the map row and column for sceneId. loadMap reads that map into the shared static arrays
 * and loads its tile sheet. initBuffer clamps the view and fills the buffer. Each frame, paintView
 * shifts the buffer by the view's movement, redraws only the exposed strips and blits it;
 * drawTileLayer, drawVariantFrames and drawTopTiles then draw on top at lastViewX/lastViewY, using
 * the ranges paintView computed. Tile codes between -animTileBase and animTileBase are plain
 * frames, codes from -127 up to -animTileBase index tileVariants pairs, and codes from
 * animTileBase up index animFrames.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
	/**
	 * Several methods shift by 4 instead of dividing by tileSize, so they only agree with it while
	 * it is 16.
	 */
	static byte tileSize = 16;
	/**
	 * Replaced by the first byte of each map resource in loadMap.
	 */
	static byte animTileBase = 100;
	static short[] tileFrames;
	static byte[][] tileMap;
	static byte[][] tileVariants;
	static byte[] passableTiles;
	static byte[][] animFrames;
	static byte[][] sceneGrid = null;
	/**
	 * Holds (col, row) pairs, but markDirtyTiles stops queueing at 29 pairs.
	 */
	static short[] dirtyTiles = new short[60];
	private static byte dirtyCount;
	static int viewX;
	static int viewY;
	/**
	 * The position the buffer currently shows; the overlay passes draw relative to this, not
	 * viewX.
	 */
	static int lastViewX;
	static int lastViewY;
	/**
	 * Set by paintView and reused by drawTileLayer and drawVariantFrames, so those passes must run
	 * after it.
	 */
	private static int startCol;
	private static int endCol;
	private static int startRow;
	private static int endRow;
	static int tileAnimTick;
	/**
	 * Cleared when a capital loads; nothing reads them.
	 */
	static int trapIndex;
	static int trapTimer;
	private static int sceneId;
	static int mapId;
	private static int mapCol;
	private static DataInputStream mapReader;
	static Graphics screenGraphics;
	static Image screenBuffer;
	static Image mapImage;

	public static int getSceneId() {
		return sceneId;
	}

	public static void setSceneId(int id) {
		sceneId = id;
	}

	static void releaseImages() {
		screenBuffer = null;
		mapImage = null;
	}

	static void releaseMapData() {
		tileFrames = null;
		tileMap = null;
		tileVariants = null;
		passableTiles = null;
		animFrames = null;
	}

	/**
	 * Edges that only touch count as overlapping: a box at x = viewX + 240 still returns true.
	 */
	static final boolean intersectsView(int x, int y, int width, int height) {
		int right;
		int bottom;
		return (right = x + width) - viewX >= 0 && x - viewX <= 240
				&& (bottom = y + height) - viewY >= 0 && y - viewY <= 320;
	}

	/**
	 * The last match wins; if nothing matches, mapId and mapCol keep their previous values.
	 */
	static void findSceneMap() {
		for (int row = 0; row < sceneGrid.length; ++row)
			for (int col = 0; col < sceneGrid[row].length; ++col)
				if (sceneId == sceneGrid[row][col]) {
					// Rows are numbered from 1, which is why loadMap indexes mapOffsets with mapId -
					// 1.
					mapId = row + 1;
					mapCol = col;
				}

	}

	static void paintView(Graphics graphics) {
		if ((startCol = viewX >> 4) < 0)
			startCol = 0;

		if ((startRow = viewY >> 4) < 0)
			startRow = 0;

		// Rounds up to the partly shown column: viewX 8 gives 248 >> 4 = 15, and 248 % 16 = 8
		// makes it 16, before clamping to the map.
		endCol = viewX + 240 >> 4;
		if ((viewX + 240) % tileSize != 0)
			++endCol;

		if (endCol > tileMap[0].length - 1)
			endCol = tileMap[0].length - 1;

		endRow = viewY + 320 >> 4;
		if ((viewY + 320) % tileSize != 0)
			++endRow;

		if (endRow > tileMap.length - 1)
			endRow = tileMap.length - 1;

		Game.stepShake();
		// With no movement the buffer is reused unchanged and only blitted.
		if (lastViewX != viewX || lastViewY != viewY) {
			int srcX = 0;
			int srcY = 0;
			int dstX = 0;
			int dstY = 0;
			// Moving right by 5 gives srcX 5, so 235 columns are copied from x 5 to x 0 and the
			// 5-pixel strip on the right needs redrawing.
			if (lastViewX < viewX)
				srcX = viewX - lastViewX;
			else if (lastViewX > viewX)
				dstX = lastViewX - viewX;

			if (lastViewY < viewY)
				srcY = viewY - lastViewY;
			else if (lastViewY > viewY)
				dstY = lastViewY - viewY;

			// Scroll the buffered screen and redraw only the newly exposed strips
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.copyArea(srcX, srcY, 240 - srcX, 320 - srcY, dstX, dstY, 20);
			// Each strip redraw covers the full row or column range, so tiles that are already
			// correct at the corners are drawn again.
			if (lastViewX < viewX)
				drawTiles((lastViewX + 240) / tileSize, startRow, endCol, endRow);
			else if (lastViewX > viewX)
				drawTiles(startCol, startRow, lastViewX / tileSize, endRow);

			if (lastViewY < viewY)
				drawTiles(startCol, (lastViewY + 320) / tileSize, endCol, endRow);
			else if (lastViewY > viewY)
				drawTiles(startCol, startRow, endCol, lastViewY / tileSize);
		}

		graphics.drawImage(screenBuffer, 0, 0, 20);
		lastViewX = viewX;
		lastViewY = viewY;
	}

	private static void drawTiles(int firstCol, int firstRow, int lastCol, int lastRow) {
		for (int row = firstRow; row <= lastRow; ++row) {
			int screenY = (row << 4) - viewY;

			for (int col = firstCol; col <= lastCol; ++col) {
				int screenX = (col << 4) - viewX;
				byte tile;
				// Tile 0 falls in this range but draws nothing, because drawTileFrame ignores 0.
				if ((tile = tileMap[row][col]) > -animTileBase && tile < animTileBase) {
					drawTileFrame(screenGraphics, tile, screenX, screenY);
				} else if (tile >= -127 && tile < -(animTileBase - 1)) {
					// Variant entries at or above animTileBase are skipped here and left to the
					// animated overlay passes.
					if (tileVariants[tile + 127][0] < animTileBase)
						drawTileFrame(screenGraphics, tileVariants[tile + 127][0], screenX, screenY);

					if (tileVariants[tile + 127][1] < animTileBase)
						drawTileFrame(screenGraphics, tileVariants[tile + 127][1], screenX, screenY);
				} else if (tile > animTileBase - 1) {
					// The buffer only ever holds frame 0 of an animated tile; drawAnimatedTile
					// draws the other frames on top.
					drawTileFrame(screenGraphics, animFrames[tile - animTileBase][0], screenX, screenY);
				}
			}
		}

	}

	/**
	 * Needs loadMap to have filled tileMap first. On a map narrower than 240, viewX ends up
	 * negative, because the second branch replaces the 0.
	 */
	static void initBuffer() {
		try {
			int mapWidth = tileMap[0].length * tileSize;
			int mapHeight = tileMap.length * tileSize;
			if (viewX < 0)
				viewX = 0;
			else if (viewX > mapWidth - 240)
				viewX = (short) (mapWidth - 240);

			if (viewY < 0)
				viewY = 0;
			else if (viewY > mapHeight - 320)
				viewY = (short) (mapHeight - 320);

			int lastCol;
			if ((viewX + 240) / tileSize > tileMap[0].length - 1)
				lastCol = tileMap[0].length - 1;
			else
				lastCol = (viewX + 240) / tileSize;

			int lastRow;
			if ((viewY + 320) / tileSize > tileMap.length - 1)
				lastRow = tileMap.length - 1;
			else
				lastRow = (viewY + 320) / tileSize;

			// Matching lastViewX/Y to the view keeps the next paintView from scrolling this
			// freshly drawn buffer.
			lastViewX = viewX;
			lastViewY = viewY;
			drawTiles(viewX / tileSize, viewY / tileSize, lastCol, lastRow);
		} catch (Exception e) {
			System.out.println(" Buffer Init err:" + e);
		}
	}

	// Positive tiles are drawn as is, negative ones mirrored
	private static void drawTileFrame(Graphics graphics, int tile, int x, int y) {
		// Negative codes use the absolute value as the frame index, drawn with transform 2, the
		// mirror transform of the MIDP Sprite class.
		if (tile > 0)
			drawFrame(graphics, x, y, tileSize, tileSize, tileFrames[tile], mapImage);
		else if (tile < 0)
			drawClippedFrame(graphics, x, y, tileSize, tileSize, tileFrames[Math.abs(tile)], mapImage);

	}

	/**
	 * Frames are numbered row by row across the sheet: a 64-pixel-wide sheet with width 16 has 4
	 * columns, so frame 6 draws the image at x - 32, y - 16 under a one-cell clip. The clip is
	 * left set.
	 */
	static void drawFrame(Graphics graphics, int x, int y, int width, int height, int frame, Image image) {
		int columns = image.getWidth() / width;
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - frame % columns * width, y - frame / columns * height, 20);
	}

	static void drawClippedFrame(Graphics graphics, int x, int y, int width, int height, int frame, Image image) {
		int columns = image.getWidth() / width;
		int srcX = frame % columns * width;
		int srcY = frame / columns * height;
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
		graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
		// Unlike drawFrame, this restores the full-screen clip.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the upper variant frame of each queued cell, then empties the queue. The first
	 * out-of-range pair stops the loop.
	 */
	static void drawTopTiles(Graphics graphics) {
		try {
			for (int i = 0; i < dirtyCount; ++i) {
				short col = dirtyTiles[i << 1];
				short row;
				if ((row = dirtyTiles[(i << 1) + 1]) >= tileMap.length || col >= tileMap[0].length) {
					System.out.println(" draw map top er...");
					break;
				}

				byte tile;
				if ((tile = tileMap[row][col]) >= -127 && tile < -(animTileBase - 1)) {
					int screenX = (col << 4) - lastViewX;
					int screenY = (row << 4) - lastViewY;
					if (tileVariants[tile + 127][1] < animTileBase)
						drawTileFrame(graphics, tileVariants[tile + 127][1], screenX, screenY);
				}
			}

			dirtyCount = 0;
		} catch (Exception e) {
			System.out.println(" draw map top err : " + e);
		}
	}

	/**
	 * Draws animated lower variants and directly animated tiles over the blitted buffer.
	 */
	static void drawTileLayer(Graphics graphics) {
		for (int row = startRow; row <= endRow; ++row) {
			int screenY = row * tileSize - lastViewY;

			for (int col = startCol; col <= endCol; ++col) {
				int screenX = col * tileSize - lastViewX;
				byte tile;
				byte variant;
				if ((tile = tileMap[row][col]) < -(animTileBase - 1)) {
					if ((variant = tileVariants[tile + 127][0]) > animTileBase - 1)
						drawAnimatedTile(graphics, variant, screenX, screenY);
				} else if (tile > animTileBase - 1) {
					drawAnimatedTile(graphics, tile, screenX, screenY);
				}
			}
		}

	}

	private static void drawAnimatedTile(Graphics graphics, int tile, int x, int y) {
		// A frame equal to frame 0 is skipped, because the buffer already shows it.
		int index = pickAnimFrame(animFrames[tile - animTileBase].length);
		if (animFrames[tile - animTileBase][index] != animFrames[tile - animTileBase][0])
			drawTileFrame(graphics, animFrames[tile - animTileBase][index], x, y);

	}

	/**
	 * Animated upper variants get all their frames drawn, frame 0 included, because the buffer
	 * never holds the upper layer of these cells.
	 */
	static void drawVariantFrames(Graphics graphics) {
		for (int row = startRow; row <= endRow; ++row) {
			int screenY = row * tileSize - lastViewY;

			for (int col = startCol; col <= endCol; ++col) {
				int screenX = col * tileSize - lastViewX;
				byte tile;
				if ((tile = tileMap[row][col]) >= -127 && tile < -(animTileBase - 1)
						&& tileVariants[tile + 127][1] > animTileBase - 1) {
					int frameCount = animFrames[tileVariants[tile + 127][1] - animTileBase].length;
					drawTileFrame(graphics, animFrames[tileVariants[tile + 127][1] - animTileBase]
							[pickAnimFrame(frameCount)], screenX, screenY);
				}
			}
		}

	}

	// Each frame index is held for three slots; tileAnimTick selects the current slot
	private static int pickAnimFrame(int count) {
		// The result depends only on tileAnimTick: with count 4 there are 12 slots, and
		// tileAnimTick 7 gives frame 2. Count 0 makes an empty array, and the read throws.
		byte[] slots = new byte[count * 3];

		for (byte frame = 0; frame < count; ++frame)
			for (int k = 0; k < 3; ++k)
				slots[frame * 3 + k] = frame;

		// tileAnimTick is shared, so a tile with fewer frames resets it for every tile drawn after
		// it.
		if (tileAnimTick >= slots.length)
			tileAnimTick = 0;

		return slots[tileAnimTick];
	}

	/**
	 * The resource holds animTileBase, skipped bytes up to this column's section, frame table, map
	 * grid, variant pairs, equal-length animation rows and the passable list. Any exception is
	 * printed, and some arrays may already have been replaced.
	 */
	static void loadMap() {
		try {
			mapReader = null;
			animTileBase = (mapReader = new DataInputStream(
					"".getClass().getResourceAsStream("/res/map/" + mapId))).readByte();
			// Column 0 skips the full offset and every other column skips one byte less: with
			// offset 200, that is 200 bytes against 199.
			if (mapCol == 0)
				mapReader.readFully(new byte[ResourceLoader.mapOffsets[mapId - 1][mapCol]]);
			else
				mapReader.readFully(new byte[ResourceLoader.mapOffsets[mapId - 1][mapCol] - 1]);

			tileFrames = null;
			tileFrames = new short[mapReader.readShort()];

			for (int i = 0; i < tileFrames.length; ++i)
				tileFrames[i] = mapReader.readShort();

			tileMap = null;
			byte rows = mapReader.readByte();
			byte cols = mapReader.readByte();
			// Sizes are signed bytes, so a stored count above 127 gives a negative size and the
			// load ends in the catch.
			tileMap = new byte[rows][cols];

			for (int row = 0; row < rows; ++row) {
				for (int col = 0; col < cols; ++col)
					tileMap[row][col] = mapReader.readByte();
			}

			rows = mapReader.readByte();
			cols = mapReader.readByte();
			tileVariants = null;
			tileVariants = new byte[rows][cols];

			int row;
			int col;
			for (row = 0; row < rows; ++row) {
				for (col = 0; col < cols; ++col)
					tileVariants[row][col] = mapReader.readByte();
			}

			rows = mapReader.readByte();
			cols = mapReader.readByte();
			animFrames = null;
			animFrames = new byte[rows][];

			for (row = 0; row < rows; ++row) {
				animFrames[row] = new byte[cols];

				for (col = 0; col < cols; ++col)
					animFrames[row][col] = mapReader.readByte();
			}

			passableTiles = null;
			passableTiles = new byte[mapReader.readByte()];

			for (int i = 0; i < passableTiles.length; ++i) {
				passableTiles[i] = mapReader.readByte();
				// Only on Game.currentScreen 1, each passable entry below animTileBase adds one to
				// Game.frameCounter.
				if (Game.currentScreen == 1 && passableTiles[i] < animTileBase)
					++Game.frameCounter;
			}

			mapReader.close();
			mapImage = ResourceLoader.loadImage(5, (new StringBuffer()).append("map").append(mapId).toString());
			// The screen buffer is created once and kept across map loads.
			if (screenBuffer == null) {
				screenBuffer = Image.createImage(240, 320);
				screenGraphics = screenBuffer.getGraphics();
			}

			System.gc();
		} catch (Exception e) {
			System.out.println(" load map res err: " + e);
		}
	}

	/**
	 * Converts a pixel rectangle to tile cells, rounding the right and bottom edges up. For
	 * example, left 20 and right 50 give columns 1 to 4. Only variant cells that are not already
	 * queued are added.
	 */
	static void markDirtyTiles(int left, int top, int right, int bottom) {
		if (right > tileMap[0].length << 4)
			right = tileMap[0].length << 4;

		int firstCol = left >> 4;
		int firstRow = top >> 4;
		int lastCol = right >> 4;
		int lastRow = bottom >> 4;
		if (right % tileSize != 0)
			++lastCol;

		if (bottom % tileSize != 0)
			++lastRow;

		if (firstCol < 0)
			firstCol = 0;

		if (firstRow < 0)
			firstRow = 0;

		if (lastCol >= tileMap[0].length)
			lastCol = tileMap[0].length - 1;

		if (lastRow >= tileMap.length)
			lastRow = tileMap.length - 1;

		for (int row = firstRow; row <= lastRow; ++row) {
			for (int col = firstCol; col <= lastCol; ++col) {
				byte tile;
				if ((tile = tileMap[row][col]) >= -127 && tile < -(animTileBase - 1)) {
					// When the queue is full, further cells are dropped without notice.
					if (dirtyCount < (dirtyTiles.length >> 1) - 1) {
						int isNew = 1;

						for (int i = 0; i < dirtyCount; ++i) {
							if (dirtyTiles[i << 1] == col && dirtyTiles[(i << 1) + 1] == row) {
								isNew = 0;
								break;
							}
						}

						if (isNew != 0) {
							dirtyTiles[dirtyCount << 1] = (short) col;
							dirtyTiles[(dirtyCount << 1) + 1] = (short) row;
							++dirtyCount;
						}
					}
				}
			}
		}

	}

	/**
	 * Uses the current viewX, which can differ from lastViewX, the position the overlay passes
	 * draw at.
	 */
	static int toScreenX(int x) {
		return x - viewX;
	}

	static int toScreenY(int y) {
		return y - viewY;
	}
}
