package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The cutscene page (screen 7) that an NPC of role 3 opens at the end of its dialog. Game draws
 * the world under it, runs update() each tick and passes the keys to handleInput().
 */
final class Cutscene {

    /** Ticks since start(). */
    static int ticks;

    static void start() {
        ticks = 0;
    }

    static void update() {
        ticks++;
    }

    /** The page adds nothing over the world that Game has drawn. */
    static void draw(Graphics g) {
    }

    /** Any key closes the page, back to the page of the current scene. */
    static void handleInput(int key) {
        // Only a nonzero key code closes the page; a key of 0 leaves it open, and negative codes
        // such as soft keys also close it.
        if (key != 0) {
            Game.changeMode(Inventory.page());
        }
    }
}
