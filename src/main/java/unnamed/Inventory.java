package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hooks that Game runs for the story pages of the world: update() on the script pages (screens
 * 10 and 11), reset() on the focus page that Game.startScene opens (screen 12), two layers drawn
 * over the world, and the flags of the story scripts.
 */
final class Inventory {

    /**
     * One entry per story script, ids 0 to 29 in scene order (0 and 1 in scene 1, 2 in scene 5,
     * ... 29 after the fight of scene 56). -1 until the script has been started; Game resets every
     * entry to -1 on the main menu.
     */
    static byte[] triggered = new byte[30];

    static {
        for (int i = 0; i < triggered.length; i++) {
            triggered[i] = -1;
        }
    }

    /**
     * Marks script id as started, so each script runs once, then lets GameData run its system
     * check (event -1), which finishes a running task whose id is now sessionState and opens the
     * next one, as the zone codes -2 and -3 in Collision do after setting their flag.
     */
    static void trigger(int id) {
        triggered[id] = 1;
        Session.sessionState = id;
        GameData.updateTasks(-1);
    }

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
