/*
 * Base for on-screen actors: it draws a shadow under the actor's feet before the sprite itself,
 * then redraws the top tile layer over it. It also tests a box overlap in which the actor's box is
 * centred on posX and rests on posY. The frame, part and image getters read actor tables in
 * ResourceLoader by group, and getAnimIndex maps a type number to an animation row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteBase extends SpriteObject {
    int counter;
    public boolean visible;
    /**
     * When set, paintSelf skips both shadow and sprite but still redraws the top tiles.
     */
    boolean hidden;
    int holdTicks;
    int emotionIcon = -1;
    static final byte[] stepSizes = {5, 4};

    /**
     * frameOffset 2 selects render mode 1.
     */
    final int getRenderMode() {
        if (this.frameOffset == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Starts a fresh 60-entry dirty tile list on each call before Game.markDirtyAreas refills it.
     */
    final void paintSelf(Graphics graphics) {
        Camera.dirtyTiles = new short[60];

        Game.markDirtyAreas();

        // Colour 0 is black, used for the shadow; the clip covers the whole 240 x 320 screen.
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);

        if (!this.hidden) {
            // Group 8 gets a filled 24 x 12 ellipse centred on posX, posY.
            if (this.group == 8) {
                graphics.fillArc(Camera.toScreenX(this.posX - 12), Camera.toScreenY(this.posY - 6), 24, 12, 0, 360);
            } else if (this.group != 40 && this.group != 28 && this.group != 29 && this.group != 10 && this.group != 47 && this.group != 42 && this.group != 34) {
                graphics.drawLine(Camera.toScreenX(this.posX - 4), Camera.toScreenY(this.posY - 2), Camera.toScreenX(this.posX + 4), Camera.toScreenY(this.posY - 2));
                graphics.drawLine(Camera.toScreenX(this.posX - 6), Camera.toScreenY(this.posY - 1), Camera.toScreenX(this.posX + 6), Camera.toScreenY(this.posY - 1));
                graphics.drawLine(Camera.toScreenX(this.posX - 7), Camera.toScreenY(this.posY), Camera.toScreenX(this.posX + 7), Camera.toScreenY(this.posY));
                graphics.drawLine(Camera.toScreenX(this.posX - 6), Camera.toScreenY(this.posY + 1), Camera.toScreenX(this.posX + 6), Camera.toScreenY(this.posY + 1));
                graphics.drawLine(Camera.toScreenX(this.posX - 4), Camera.toScreenY(this.posY + 2), Camera.toScreenX(this.posX + 4), Camera.toScreenY(this.posY + 2));
            }

            this.paint(graphics);
        }

        // Top tiles are drawn last so they cover the sprite.
        Camera.drawTopTiles(graphics);
    }

    /**
     * rect holds x, y, width, height. The two spans are measured from the leftmost and topmost
     * start, and the boxes overlap when each span is shorter than the two sizes added. Example:
     * posX 50 with width 20 covers 40 to 60, and rect x 55 with width 10 gives a span of 25, which
     * is less than 30. At x 60 the span is 30, so edges that only touch do not overlap.
     */
    final boolean overlaps(int[] rect) {
        int spanLeft;
        int spanRight;
        int spanTop;
        int spanBottom;

        if (rect[0] < this.posX - (this.width >> 1)) {
            spanLeft = rect[0];
            spanRight = this.posX + (this.width >> 1);
        } else {
            spanLeft = this.posX - (this.width >> 1);
            spanRight = rect[0] + rect[2];
        }

        if (rect[1] < this.posY - this.height) {
            spanTop = rect[1];
            spanBottom = this.posY;
        } else {
            spanTop = this.posY - this.height;
            spanBottom = rect[1] + rect[3];
        }

        return spanRight - spanLeft < rect[2] + this.width && spanBottom - spanTop < rect[3] + this.height;
    }

    short getFrameIndex(int index) {
        return ResourceLoader.actorAnimations[this.group][index][this.frameIndex];
    }

    short[] getFrameData(int index) {
        return ResourceLoader.actorFrames[this.group][index - 1];
    }

    /**
     * Same four-entry layout as in effects, taken from the actor rectangle table.
     */
    short[] getPartData(int index, int type) {
        int idx = Math.abs(index) - 1;
        short[] result = new short[4];

        for (int i = 0; i < result.length; i++) {
            result[i] = ResourceLoader.actorRects[this.group][(idx << 2) + i];
        }

        return result;
    }

    /**
     * The image index is used as given, with no absolute value.
     */
    Image getImage(int index) {
        return ResourceLoader.actorImages[index];
    }

    /**
     * Types 0 to 2 share animation 0 and type 3 uses 4; any other type gives -1.
     */
    int getAnimIndex(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                return 0;
            case 3:
                return 4;
            default:
                return -1;
        }
    }
}
