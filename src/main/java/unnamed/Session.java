package unnamed;

/**
 * The script started last and the target of the focus page (screen 12) that Game.startScene
 * opens; the scripts' flags are Inventory.triggered.
 */
final class Session {

    /** Id of the script started last; a task of finish type 5 is met when it equals the task's id. */
    static int sessionState = -1;

    /** Cleared to -1 when the loading screen ends on any page but 10. */
    static int selectedItem = -1;

    /** What Game.startScene was given: the position, group and trap kind of the object to show. */
    static int focusX, focusY, focusGroup, focusTrap;

    static void begin(int x, int y, int group, int trap) {
        focusX = x;
        focusY = y;
        focusGroup = group;
        focusTrap = trap;
    }

    /**
     * Called once after the script of a scene's first entry is started. The flags live in
     * Inventory.triggered, which the save record keeps, so nothing more is held here.
     */
    static void save() {
    }
}
