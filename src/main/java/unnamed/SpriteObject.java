/*
 * Base for animated actors whose position is the bottom centre of their box. Subclasses supply the
 * frame, part and image lookups. paint draws each part of the current frame relative to the
 * camera, mirrored by render mode, and advanceFrame steps the frame counter on a timer. setStage
 * must run before anything reads assets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteObject {
	int posX;
	int posY;
	
	int width;
	int height;
	
	int group;
    int npcType;

	int frameOffset;
	
	int frameIndex;
	byte status;

	byte nextStatus;
	
	int nextFrameOffset;
	
	
	int velX;
	int velY;

	boolean active;
	
	private int[] bounds = new int[4];
	
	public static byte frameDelay = 2;
    public byte frameTimer = 0;
    
    static Game stage;
    
    static ResourceLoader assets;
    
	static final void setStage(Game s) {
		stage = s;
		assets = Game.assets;
	}
	
	
	/**
	 * Returns one shared array, overwritten on every call, holding left x, top y, width and
	 * height. With isMoving the box is where the next move() would put it. For example posX 100,
	 * posY 200, width 20 and height 30 give 90, 170, 20, 30.
	 */
	final int[] getBounds(boolean isMoving){
				
				int tempX = isMoving ? posX + velX : posX;
				int tempY = isMoving ? posY + velY : posY;
				
				bounds[0] = tempX - (width >> 1);
				bounds[1] = tempY - height;
				bounds[2] = width ;
				bounds[3] = height;
				return bounds;		
	}
	
	public void move() {
		posX += velX;
		posY += velY;	
	}
	
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final void setFrameOffset(int offset){
		this.frameOffset = offset;
	}
	
	int getRenderMode() {
		return 0;
	}
	
	abstract short getFrameIndex(int status);
	
	abstract short[] getFrameData(int frameIndex);
	
	abstract short[] getPartData(int frameIndex, int partIndex);
	
	abstract Image getImage(int imageCode);
	
	abstract int getAnimIndex(int status);
	
	
	public int getFrameCount() {
		return ResourceLoader.actorAnimations[group][getAnimIndex(this.status) + this.frameOffset].length - 1;
	}
	private final static int getQuadrant(int dx, int dy) {
		if (dx >= 0) {
			if (dy >= 0) return 0;
			
			return 1;
		}
		else {
			if (dy >= 0) return 2;
			
			return 3;
		}
	}
	
	final void paint(Graphics graphics) {
		short imageCode = 0;
try {		
		int x = 0;
		int y = 0;
		int quadrant = 0;
		
		short[] partData;
		
		// A frame holds four shorts per part: image code, part index, x offset and y offset. The
		// image is fetched by the absolute code, so the signs of the first two entries only pick
		// the quadrant. For example code -3 with part 5 in mode 0 gives quadrant 2 and image 3.
		short[] frameData = getFrameData(getFrameIndex(getAnimIndex(status) + frameOffset));
		
		for (int part = 0; part < (frameData.length >> 2); part++) {

			partData = getPartData(frameData[(part << 2) + 1], frameData[part << 2]);
			imageCode = frameData[part << 2];
			Image image = getImage(Math.abs(frameData[part << 2]));
			
			switch (getRenderMode()) {
			case 0:
				quadrant = getQuadrant(frameData[part << 2], frameData[(part << 2) + 1]);
				
				x = Camera.toScreenX(posX) + frameData[(part << 2) + 2];
				y = Camera.toScreenY(posY) + frameData[(part << 2) + 3];
				break;
			// Modes 1 to 3 mirror horizontally, vertically or both: they negate the offset,
			// subtract the part's width or height, and flip the matching sign before choosing the
			// quadrant.
			case 1:
				quadrant = getQuadrant(frameData[part << 2], -frameData[(part << 2) + 1]);
				
				x = Camera.toScreenX(posX) - frameData[(part << 2) + 2] - partData[2];
				y = Camera.toScreenY(posY) + frameData[(part << 2) + 3];
				break;
			case 2:
				quadrant = getQuadrant(-frameData[part << 2], frameData[(part << 2) + 1]);
				
				x = Camera.toScreenX(posX) + frameData[(part << 2) + 2];
				y = Camera.toScreenY(posY) - frameData[(part << 2) + 3] - partData[3];
				break;
			case 3:
				quadrant = getQuadrant(-frameData[part << 2], -frameData[(part << 2) + 1]);
				
				x = Camera.toScreenX(posX) - frameData[(part << 2) + 2] - partData[2];
				y = Camera.toScreenY(posY) - frameData[(part << 2) + 3] - partData[3];
				break;
			}
	
			ResourceLoader.drawSprite(graphics, partData, x, y, quadrant, image);

		}
			
		graphics.setClip(0, 0, 240, 320);
} catch ( Exception e) {
 System.out.println("MyObject paint err: "+e+" \u56fe\u7247 :"+imageCode+"  object = "+this+"  status = "+status+"  frame = "+frameIndex);
}
	}
	

	
	/**
	 * With frameDelay 2 the post-decrement check advances the index on every third call (timer 0,
	 * 2, 1, 0), and the index wraps to 0 once it passes getFrameCount().
	 */
	void advanceFrame() {
		if (frameTimer-- <= 0) {
			frameTimer = frameDelay;
			frameIndex++;
		}
		if (frameIndex > getFrameCount()){
			frameIndex = 0;
		}
	}
	

     
}
