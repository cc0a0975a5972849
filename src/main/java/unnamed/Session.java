package unnamed;

/**
 * State of the story scripts of the world: one flag per script and the target of the focus page
 * (screen 12) that Game.startScene opens.
 */
final class Session {

    /**
     * One entry per story script, ids 0 to 29 in scene order (0 and 1 in scene 1, 2 in scene 5,
     * ... 29 after the fight of scene 56). -1 until the script has been started; Game resets every
     * entry to -1 on the main menu.
     */
    static byte[] triggered = new byte[30];

    /** Id of the script started last; a task of finish type 5 is met when it equals the task's id. */
    static int sessionState = -1;

    /** Cleared to -1 when the loading screen ends on any page but 10. */
    static int selectedItem = -1;

    /** What Game.startScene was given: the position, group and trap kind of the object to show. */
    static int focusX, focusY, focusGroup, focusTrap;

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
        sessionState = id;
        GameData.updateTasks(-1);
    }

    static void begin(int x, int y, int group, int trap) {
        focusX = x;
        focusY = y;
        focusGroup = group;
        focusTrap = trap;
    }

    /**
     * Called once after the script of a scene's first entry is started. The flags live in
     * triggered, which the save record keeps, so nothing more is held here.
     */
    static void save() {
    }
}
