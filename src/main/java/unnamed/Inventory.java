package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The story scripts of the world. trigger(n) starts script n on the script page (screen 10),
 * where Game runs update() each tick; a script's dialog (screen 11) and message (screen 15)
 * return to that page. showFocus() runs the focus page (screen 12) that Game.startScene opens.
 *
 * The scripts are the rows of res/data/script (ResourceLoader.loadTrackArrays(4)), each a list
 * of steps:
 * 0 end;
 * 1 actor, facing, dx, dy, ticks: party member 0-3, or scene NPC n as 4 + n, turns to the facing
 * (-1 keeps it), then walks by (dx, dy) a tick, or stands when both are 0, for that many ticks;
 * 2 table, id: a dialog on screen 11;
 * 3 id: a message on screen 15;
 * 4 n: the party becomes n members;
 * 5 n: task n opens, and its banner (screen 16) ends the script.
 */
final class Inventory {

    /**
     * One entry per story script, ids 0 to 29 in scene order (0 and 1 in scene 1, 2 in scene 5,
     * ... 29 after the fight of scene 56). -1 until the script has been started; Game resets every
     * entry to -1 on the main menu.
     */
    static byte[] triggered = new byte[30];

    static {
        // -1 marks a script as never started, and trigger() writes 1; without this loop every
        // entry would start as 0.
        for (int i = 0; i < triggered.length; i++) {
            triggered[i] = -1;
        }
    }

    /** The steps of each script, by id. */
    static short[][] scripts;

    /** The script running (-1: none), the index of its current step, the ticks left of an actor step. */
    static int running = -1;
    /**
     * A ticks value of 0 tells an actor step that it is new, so the step loads its count from the
     * script.
     */
    private static int step, ticks;

    /**
     * Starts script id once. Scripts start only from the map pages (0 and 1): while a script runs
     * (screens 10, 11, 15) or another page is open, the call is refused and the callers, which
     * test triggered[id] each tick, start it later.
     */
    static void trigger(int id) {
        // A refused call leaves triggered[id] at -1. The caller's next test of that entry tries
        // again.
        if (Game.currentScreen > 1) {
            return;
        }
        // The scripts are loaded on the first trigger; loadTrackArrays(4) has to fill scripts
        // before the step below is read.
        if (scripts == null) {
            ResourceLoader.loadTrackArrays(4);
        }
        triggered[id] = 1;
        running = id;
        step = 0;
        ticks = 0;
        Game.changeMode(10);
    }

    /**
     * Runs the current script's steps on screen 10 until one has to wait: an actor step for its
     * ticks, a dialog or a message for its page. With no script running (screen 10 reached from a
     * popup) the page returns to the scene's page.
     */
    static void update() {
        // Game may call this on any screen, but steps run only on the script page.
        if (Game.currentScreen != 10) {
            return;
        }
        if (running == -1) {
            Game.changeMode(page());
            return;
        }
        short[] script = scripts[running];
        // Steps run back to back within one tick until one returns; steps 1 and 4 end with break
        // and go on to the next step at once.
        while (true) {
            switch (script[step]) {
                case 1: {
                    int actor = script[step + 1];
                    SpriteBase sprite = actor < 4 ? (SpriteBase) Game.actors[actor] : Game.units[0][actor - 4];
                    // Facing, pose and count are set once, when the step is first met. A count of
                    // 0 turns the actor and ends the step in the same tick, without a move.
                    if (ticks == 0) {
                        if (script[step + 2] >= 0) {
                            sprite.nextFrameOffset = script[step + 2];
                        }
                        pose(actor, script[step + 3] != 0 || script[step + 4] != 0 ? 3 : 1);
                        ticks = script[step + 5];
                    }
                    if (ticks > 0) {
                        sprite.posX += script[step + 3];
                        sprite.posY += script[step + 4];
                        // A count of n moves the actor n times, once a tick, and the step ends in
                        // the tick of the last move. For example, a count of 3 with dx 2 moves the
                        // actor 6 over 3 ticks.
                        if (--ticks > 0) {
                            return;
                        }
                    }
                    pose(actor, 1);
                    step += 6;
                    break;
                }
                case 2:
                    // The step index moves past the dialog before the page opens, so the return to
                    // screen 10 resumes at the next step.
                    step += 3;
                    Game.triggerEvent(script[step - 2], script[step - 1]);
                    Game.changeMode(11);
                    return;
                case 3:
                    step += 2;
                    // the message page draws dialogTable[0] at the text index that this sets
                    Game.triggerEvent(0, script[step - 1]);
                    Game.changeMode(15);
                    return;
                case 4: {
                    // built as ResourceLoader.loadGame builds a party, the leader where he stands
                    Player leader = Game.actors[0];
                    Game.initParty(script[step + 1]);
                    Game.actors[0].posX = leader.posX;
                    Game.actors[0].posY = leader.posY;
                    Game.actors[0].nextFrameOffset = leader.nextFrameOffset;
                    Player.resetFollowers();
                    // Images are loaded for every member of the new party, not only for the
                    // members that were added.
                    for (int i = 0; i < Game.memberCount; i++) {
                        ResourceLoader.loadActorImage(i);
                    }
                    step += 2;
                    break;
                }
                case 5:
                    // opened as GameData's system check opens a task
                    GameData.stageStates[script[step + 1]] = 1;
                    GameData.setCurrentStage(script[step + 1]);
                    GameData.setComplete(true);
                    // finish() opens the scene's page first, and the changeMode(16) after it
                    // replaces that, so the banner is the page left open.
                    finish();
                    Game.changeMode(16);
                    return;
                // Step code 0 and any code not handled above end the script.
                default:
                    finish();
                    return;
            }
        }
    }

    /** Ends the running script: back to the scene's page, then the tasks that its end meets. */
    private static void finish() {
        Game.changeMode(page());
        // lastScript is set before updateTasks(-1), so a task of finish type 5 can match this
        // script's id.
        Session.lastScript = running;
        running = -1;
        GameData.updateTasks(-1);
    }

    private static void pose(int actor, int state) {
        if (actor < 4) {
            Game.actors[actor].setState((byte) state);
        } else {
            Game.units[0][actor - 4].setState((byte) state);
        }
    }

    /** The page of the current scene: ids 1, 7, 13, ... are capital scenes (screen 0), the others screen 1. */
    static int page() {
        // Scene 7 gives (7 - 1) % 6 = 0, so screen 0. Scene 8 gives 1, so screen 1. Scene 0 gives
        // -1, so screen 1.
        return (Camera.getSceneId() - 1) % 6 == 0 ? 0 : 1;
    }

    /**
     * The focus page: the object that Game.startScene named (the Collision of focusGroup at
     * focusX, focusY) starts, status 1, and the view is centred on it as Game centres it on the
     * hero; then the page returns to the scene's page.
     */
    static void showFocus() {
        // Every object that matches the group and position is started, not only the first one.
        for (int i = 0; i < Game.mapObjects.length; i++) {
            Collision c = Game.mapObjects[i];
            if (c.group == Session.focusGroup && c.posX == Session.focusX && c.posY == Session.focusY) {
                c.status = 1;
            }
        }
        // With these offsets the focus point lands at (120, 160) in the view, the same as the
        // hero.
        Camera.viewX = Session.focusX - 120;
        Camera.viewY = Session.focusY - 160;
        Camera.initBuffer();
        Game.changeMode(page());
    }

    /** The steps show nothing beyond the world, the dialog, the message and the banner that Game draws. */
    static void draw(Graphics g) {
    }

    static void drawItems(Graphics g) {
    }
}
