package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hooks that Game runs for the story pages of the world: update() on the script pages (screens
 * 10 and 11), reset() on the focus page that Game.startScene opens (screen 12), and two layers
 * drawn over the world. The story flags themselves are Session.triggered.
 */
final class Inventory {

    /** The script pages show nothing beyond the world and the dialog that Game draws. */
    static void update() {
    }

    /**
     * Screen 12 takes no key and has no other way out, so the page returns to the page of the
     * current scene: ids 1, 7, 13, ... are capital scenes (screen 0), the others screen 1.
     */
    static void reset() {
        Game.changeMode((Camera.getSelectedId() - 1) % 6 == 0 ? 0 : 1);
    }

    static void draw(Graphics g) {
    }

    static void drawItems(Graphics g) {
    }
}
