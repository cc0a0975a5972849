package unnamed;

/**
 * The script ended last, the target of the focus page (screen 12) that Game.startScene opens, and
 * the one-time flags of the scenes whose first entry Game marks; the scripts' flags are
 * Inventory.triggered.
 */
final class Session {

    /** Set the first time scenes 5, 12, 24, 36 and 48 are loaded; -1 until then, again on the main menu. */
    static byte[] flags = new byte[30];

    static {
        // -1 means the flag is unset; setFlag() writes 1. Without this loop every flag would start
        // as 0.
        for (int i = 0; i < flags.length; i++) {
            flags[i] = -1;
        }
    }

    /** Id of the script ended last; a task of finish type 5 is met when it equals the task's id. */
    static int lastScript = -1;

    /** Cleared to -1 when the loading screen ends on any page but 10. */
    static int selectedItem = -1;

    /** What Game.startScene was given: the position, group and trap kind of the object to show. */
    static int focusX, focusY, focusGroup, focusTrap;

    /**
     * Called by Game.startScene before the focus page runs; showFocus() reads these four values.
     */
    static void setFocus(int x, int y, int group, int trap) {
        focusX = x;
        focusY = y;
        focusGroup = group;
        focusTrap = trap;
    }

    static void setFlag(int n) {
        // n must be below 30; a larger n throws ArrayIndexOutOfBoundsException.
        flags[n] = 1;
    }

    /**
     * Called once after a scene's first-entry flag is set. The flags are not part of the save
     * record, so nothing more is done here.
     */
    static void save() {
    }
}
