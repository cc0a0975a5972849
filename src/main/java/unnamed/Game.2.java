package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas that also serves as the game thread's Runnable. Almost all game state is
 * static, so it is shared by every instance.
 */
public final class Game extends FullCanvas implements Runnable
{
    private int lastKey;
    private Thread gameThread = new Thread(this);
    static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    static int state;
    static int subState;
    private static int defaultState;
    private static int loadFailed;
    static int currentScreen;
    static int mode;
    static int cursorX2;
    private static String statusText;
    private static int cursorX;
    private static int cursorY;
    private static int backupX;
    private static int backupY;
    private static String[] labels;
    static String message;
    private SplashScreen config = new SplashScreen();
    /**
     * Four slots: 0 holds the previous key, 1 the key being handled, 2 the pending press and 3 the
     * key carried into slot 0.
     */
    static int[] keyBuffer;
    static Player[] actors;
    static Npc[][] units;
    static EffectSprite[] effects2;
    static EffectSprite bonusEffect;
    static EffectSprite[] actors2;
    private static int dialogPadX;
    private static int[] randomOptions;
    static int animFrame;
    static byte phase;
    static int[] itemIds;
    private static boolean fadingOut;
    static boolean debugMode;
    static int actionTimer;
    static int gold;
    private int selIndex;
    private int menuCursor;
    private static int coinCost;
    static int cursorRow2;
    private static boolean exitRequested;
    static int battleRound;
    private static boolean autoExit;
    private static int flashTimer;

    // Dispatches the latest key press according to the current state.
    private void processKey()
    {
        // Each pass moves the pending press in slot 2 into slot 1, the key handled now, and slot 3
        // into slot 0, read as the previous key. Clearing slot 2 means a press is handled only
        // once. Slot 3 is not cleared here, so handlers that must not see it again clear it
        // themselves.
        keyBuffer[1] = keyBuffer[2];
        keyBuffer[0] = keyBuffer[3];
        keyBuffer[2] = 0;
        // Any exception is printed and discarded. The key is lost because slot 2 was already
        // cleared.
        try
        {
            switch(state)
            {
                // State 10 and any state without a case take no input.
                case 10:
                default:
                    return;

                case 0:
                    SplashScreen.start();
                    break;

                case 1:
                    // Only the first press of 5 or 6 counts, because it sets debugMode. Key 6
                    // enters with volume 0 and key 5 with volume 60. Both move phase to 3.
                    if(!debugMode)
                    {
                        switch(keyBuffer[1])
                        {
                            case 6:
                                SoundPlayer.volume = 0;
                                phase = 3;
                                debugMode = true;
                                break;

                            case 5:
                                SoundPlayer.volume = 60;
                                phase = 3;
                                debugMode = true;
                                break;
                        }
                    }
                    break;

                case 2:
                    switch(keyBuffer[1])
                    {
                        case 1:
                            battleRound = ResourceLoader.previousWrapIndex(0, 2, battleRound);
                            break;

                        case 2:
                            battleRound = ResourceLoader.nextWrapIndex(0, 2, battleRound);
                            break;

                        case 5:
                            phase = 3;
                            debugMode = true;
                            break;

                        case 6:
                            battleRound = 0;
                            setScreenState(3);
                            break;
                    }
                    break;

                case 3:
                    if(phase == 0)
                    {
                        int key = keyBuffer[1];
                        // A nonzero dialogPadX means a transition is already pending, so menu
                        // input is ignored until it is cleared. Starting a transition picks
                        // dialogPadX from randomOptions, restarts animFrame and stores the target
                        // in defaultState. randomOptions must not be empty.
                        if(dialogPadX == 0)
                        {
                            switch(subState)
                            {
                                case 0:
                                    switch(key)
                                    {
                                        case 1:
                                            ResourceLoader.decrementCursor(0, 4);
                                            break;

                                        case 2:
                                            ResourceLoader.incrementCursor(4, 0);
                                            break;

                                        case 5:
                                            switch(ResourceLoader.menuCursor)
                                            {
                                                case 0:
                                                    if(dialogPadX == 0)
                                                    {
                                                        ResourceLoader.loadTime();
                                                        dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
                                                        animFrame = 0;
                                                        defaultState = 2;
                                                        selIndex = 0;
                                                        loadFailed = 0;
                                                    }
                                                    break;

                                                case 1:
                                                    subState = 7;
                                                    break;

                                                case 2:
                                                    if(dialogPadX == 0)
                                                    {
                                                        dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
                                                        animFrame = 0;
                                                        defaultState = 5;
                                                    }
                                                    break;

                                                case 3:
                                                    if(dialogPadX == 0)
                                                    {
                                                        dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
                                                        animFrame = 0;
                                                        defaultState = 4;
                                                        labels = ResourceLoader.wrapText(statusText, font, backupY, '@');
                                                        // cursorY ends as the last page index, the line
                                                        // count divided by cursorX and rounded up, minus
                                                        // one. For example, 10 lines with cursorX 4 give 2,
                                                        // and 8 lines give 1. cursorX must not be zero. With
                                                        // no lines at all the result is -1.
                                                        if(labels.length % cursorX == 0)
                                                        {
                                                            cursorY = labels.length / cursorX - 1;
                                                        } else
                                                        {
                                                            cursorY = labels.length / cursorX;
                                                        }
                                                    }
                                                    break;

                                                case 4:
                                                    setScreenState(12);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;

                                case 2:
                                    if(loadFailed != 0)
                                    {
                                        if(key != 0)
                                        {
                                            loadFailed = 0;
                                        }
                                    } else
                                    {
                                        switch(key)
                                        {
                                            case 1:
                                                selIndex = ResourceLoader.previousWrapIndex(0, 3, selIndex);
                                                break;

                                            case 2:
                                                selIndex = ResourceLoader.nextWrapIndex(0, 3, selIndex);
                                                break;

                                            case 5:
                                                // timeRecord keeps two entries per slot, and the
                                                // first one is tested here. For example, selIndex 2
                                                // reads index 4. A value of 1 opens the two-item
                                                // sub-menu; anything else goes straight to screen
                                                // state 2.
                                                if(ResourceLoader.timeRecord[selIndex << 1] == 1)
                                                {
                                                    subState = 1;
                                                    menuCursor = 0;
                                                } else
                                                {
                                                    setScreenState(2);
                                                }
                                                break;

                                            case 6:
                                                if(dialogPadX == 0)
                                                {
                                                    dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
                                                    animFrame = 0;
                                                    defaultState = 0;
                                                }
                                                break;
                                        }
                                    }
                                    break;

                                case 1:
                                    switch(key)
                                    {
                                        case 1:
                                            menuCursor = ResourceLoader.previousWrapIndex(0, 1, menuCursor);
                                            break;

                                        case 2:
                                            menuCursor = ResourceLoader.nextWrapIndex(0, 1, menuCursor);
                                            break;

                                        case 5:
                                            switch(menuCursor)
                                            {
                                                case 0:
                                                    // Item 0 loads the chosen slot. Item 1 clears its
                                                    // record and returns to the slot list.
                                                    loadScene(selIndex);
                                                    break;

                                                case 1:
                                                    ResourceLoader.clearTime(selIndex);
                                                    subState = 2;
                                                    break;
                                            }
                                            break;

                                        case 6:
                                            subState = 2;
                                            break;
                                    }
                                    break;

                                case 3:
                                    switch(key)
                                    {
                                        case 3:
                                            if(SoundPlayer.volume == 0)
                                            {
                                            }
                                            break;

                                        case 4:
                                            if(SoundPlayer.volume == 0)
                                            {
                                                ((VolumeControl)null).setLevel(0);
                                                SoundPlayer.volume = 0;
                                            }
                                            break;

                                        case 6:
                                            if(dialogPadX == 0)
                                            {
                                                dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
                                                animFrame = 0;
                                                defaultState = 0;
                                            }
                                            ResourceLoader.menuCursor = 0;
                                            break;
                                    }
                                    break;

                                case 4:
                                    switch(key)
                                    {
                                        case 1:
                                        case 3:
                                            // backupX is clamped to the range 0 to cursorY and
                                            // does not wrap. Keys 1 and 3 step back; keys 2 and 4
                                            // step forward.
                                            if(--backupX < 0)
                                            {
                                                backupX = 0;
                                            }
                                            break;

                                        case 2:
                                        case 4:
                                            if(++backupX > cursorY)
                                            {
                                                backupX = cursorY;
                                            }
                                            break;

                                        case 6:
                                            if(dialogPadX == 0)
                                            {
                                                dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
                                                animFrame = 0;
                                                defaultState = 0;
                                            }
                                            ResourceLoader.menuCursor = 0;
                                            break;
                                    }
                                    break;

                                case 5:
                                    switch(key)
                                    {
                                        case 6:
                                            // This back handler does not check dialogPadX first,
                                            // so a pending transition is started over with a new
                                            // pick.
                                            dialogPadX = randomOptions[ResourceLoader.randomInt(0, randomOptions.length - 1)];
                                            animFrame = 0;
                                            defaultState = 0;
                                            ResourceLoader.menuCursor = 0;
                                            break;
                                    }
                                    break;

                                case 6:
                                    handleMenuKey(keyBuffer[1]);
                                    break;

                                case 7:
                                    // state -1 is set before openWebsite, so later passes fall
                                    // into the default case and ignore input.
                                    if(key == 5)
                                    {
                                        state = -1;
                                        openWebsite();
                                    }
                                    if(key == 6)
                                    {
                                        subState = 0;
                                    }
                                    break;
                            }
                        }
                        // animFrame advances by 2 on every phase 0 pass, including passes where
                        // input was ignored because a transition was pending.
                        animFrame += 2;
                    }
                    break;

                case 4:
                    int key = keyBuffer[1];
                    int prevKey = keyBuffer[0];
                    switch(currentScreen)
                    {
                        default:
                            return;

                        case 5:
                            // On screen 5 the first real key in phase 0 moves to phase 1. The
                            // return skips any later handling on that pass.
                            if(key != 0 && phase == 0)
                            {
                                phase = 1;
                                debugMode = true;
                                return;
                            }
                            break;

                        case 18:
                            onKeyAction(key);
                            keyReleased(key);
                            break;

                        case 19:
                            switch(key)
                            {
                                // Any value other than -1, including 0 for no press, returns to
                                // screen 1.
                                case -1:
                                    break;

                                default:
                                    currentScreen = 1;
                                    break;
                            }
                            keyReleased(key);
                            return;

                        case 17:
                            switch(cursorX2)
                            {
                                case 0:
                                    switch(key)
                                    {
                                        case 1:
                                            cursorRow2 = ResourceLoader.previousWrapIndex(0, 1, cursorRow2);
                                            break;

                                        case 2:
                                            cursorRow2 = ResourceLoader.nextWrapIndex(0, 1, cursorRow2);
                                            break;

                                        case 5:
                                        case 10:
                                            switch(cursorRow2)
                                            {
                                                case 0:
                                                    // A purchase goes through only when
                                                    // Player.cameraOffset covers coinCost; the cost is
                                                    // then taken through retreatCamera. cursorX2 records
                                                    // the outcome: 1 for success, 2 for the refusal
                                                    // message. Key 10 confirms just as key 5 does.
                                                    if(Player.cameraOffset >= coinCost)
                                                    {
                                                        cursorX2 = 1;
                                                        Player.retreatCamera(coinCost);
                                                        message = "\u7B2C\u4E8C\u5929";
                                                    } else
                                                    {
                                                        message = "\u91D1\u5E01\u4E0D\u8DB3";
                                                        cursorX2 = 2;
                                                    }
                                                    break;

                                                case 1:
                                                    currentScreen = 0;
                                                    break;
                                            }
                                            break;

                                        case 6:
                                            currentScreen = 0;
                                            break;
                                    }
                                    break;

                                case 2:
                                    // Any key closes the result view. When the selected id is 13
                                    // and slot 8 still holds -1, that slot is reserved on the way
                                    // out. No case handles cursorX2 equal to 1, so keys are
                                    // ignored in that state.
                                    if(key != 0)
                                    {
                                        currentScreen = 0;
                                        if(Camera.getSelectedId() == 13 && Session.slotIds[8] == -1)
                                        {
                                            Session.reserveSlot(8);
                                        }
                                    }
                                    break;
                            }
                            keyReleased(key);
                            break;

                        case 15:
                            if(key != 0)
                            {
                                changeMode(10);
                            }
                            // Clearing slot 3 here stops the next pass from seeing this key as the
                            // previous one.
                            keyBuffer[3] = 0;
                            break;

                        case 16:
                            if(key == 5)
                            {
                                changeMode(0);
                            }
                            keyReleased(key);
                            break;

                        case 3:
                            GameMenu.handleShopKey(key);
                            keyBuffer[3] = 0;
                            break;

                        case 13:
                            if(key != 0)
                            {
                                // showCoins is checked first. If it is set, it sends play back to
                                // screen 1 and is cleared; the completion flag is only looked at
                                // when it is false. The return stops further handling on this
                                // pass.
                                if(Collision.showCoins)
                                {
                                    currentScreen = 1;
                                    state = 4;
                                    Collision.showCoins = false;
                                } else
                                if(GameData.isComplete())
                                {
                                    GameData.setComplete(false);
                                    changeMode(10);
                                }
                                return;
                            }
                            break;

                        case 9:
                            if(key == 7)
                            {
                                changeMode(1);
                            }
                            break;

                        case 0:
                        case 1:
                            // While the selected id is 1 and slot 0 holds -1, screens 0 and 1
                            // ignore all input.
                            if(Camera.getSelectedId() == 1 && Session.slotIds[0] == -1)
                            {
                                return;
                            }
                            handleKey(key, prevKey);
                            break;

                        case 2:
                            GameMenu.handleMainKey(key);
                            break;

                        case 6:
                        case 11:
                            advanceText(key);
                            keyBuffer[3] = 0;
                            break;

                        case 7:
                            Cutscene.handleInput(key);
                            keyBuffer[3] = 0;
                            break;
                    }
                    break;

                case 5:
                    handleKey(keyBuffer[1]);
                    break;

                case 6:
                    // Leaving state 6 needs both the handled key to be 5 and the raw lastKey to be
                    // -5.
                    if(keyBuffer[1] == 5 && lastKey == -5)
                    {
                        state = defaultState;
                    }
                    break;

                case 8:
                    // Keys are ignored while fading out. Otherwise any key moves to screen state
                    // 3.
                    if(fadingOut)
                    {
                        return;
                    }
                    if(keyBuffer[1] != 0)
                    {
                        setScreenState(3);
                    }
                    break;

                case 9:
                    if(keyBuffer[1] == 6)
                    {
                        initGame();
                    }
                    break;

                case 11:
                    // Input is accepted only after flashTimer reaches 60, and only while debugMode
                    // is still false. debugMode is then set and flashTimer reset, so this fires
                    // once.
                    if(!debugMode && flashTimer >= 60)
                    {
                        phase = 3;
                        autoExit = true;
                        debugMode = true;
                        flashTimer = 0;
                    }
                    break;

                case 12:
                    handleMenuKey(keyBuffer[1]);
                    break;
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("input error , ex = ").append(exception).toString());
        }
    }

    /**
     * Exit is confirmed in two steps. The first key 5 only sets exitRequested. After that, key 5
     * sets state -1 and calls openWebsite, and key 6 sets state -1 without it. Before
     * confirmation, key 6 goes back to state 3 and clears the request. The exit paths leave
     * exitRequested set.
     */
    private static void handleMenuKey(int i)
    {
        if(exitRequested)
        {
            switch(i)
            {
                default:
                    break;

                case 5:
                    state = -1;
                    openWebsite();
                    break;

                case 6:
                    state = -1;
                    break;
            }
            return;
        }
        switch(i)
        {
            default:
                break;

            case 5:
                exitRequested = true;
                break;

            case 6:
                state = 3;
                exitRequested = false;
                break;
        }
        return;
    }

    private static void drawEnemies(Graphics g)
    {
        // The full 240x320 screen is first filled with 0xFFFF00. While fading out, nothing else is
        // drawn.
        g.setClip(0, 0, 240, 320);
        g.setColor(16776960);
        g.fillRect(0, 0, 240, 320);
        if(fadingOut)
        {
            return;
        }
        // Only the first six entries of units[0] are drawn, so that row must hold at least six.
        for(int i = 0; i < 6; i++)
        {
            if(units[0][i].hidden)
            {
                continue;
            }
            units[0][i].paint(g);
            // A frame of -1 means the unit has no icon above it.
            if(units[0][i].frame == -1)
            {
                continue;
            }

            int iconId = units[0][i].frame;

            int x = units[0][i].posX - units[0][i].width / 2;
            // The icon sits 34 pixels plus its own height above the unit's posY. Its left edge is
            // aligned with the unit's left edge, posX minus half the unit width.
            int y = (units[0][i].posY - 34) - ResourceLoader.titleImage.getHeight();
            GameMenu.frameTick++;
            // icon bobs up and down
            if(GameMenu.randomInt(10) >= 5)
            {
                y += 2;
            }

            // titleImage is cut into three equal columns and the frame selects one. For example, a
            // width of 90 gives 30-pixel cells, and frame 2 starts at x 60.
            ResourceLoader.drawImageClipped(g, ResourceLoader.titleImage.getWidth() / 3 * iconId, 0, ResourceLoader.titleImage.getWidth() / 3, ResourceLoader.titleImage.getHeight(), x, y, ResourceLoader.titleImage);
        }

        drawPanel(g);
        paintEffects(g);
        // Effects are painted before they are advanced, so each frame shows the state from the
        // previous update.
        updateEffects();
    }

    /**
     * Returns the first index in units[0] whose group equals i, or -1 when none does. Unlike the
     * drawing loop, it scans the whole row.
     */
    private static int findEnemyIndex(int i)
    {
        for(int j = 0; j < units[0].length; j++)
        {
            if(units[0][j].group == i)
            {
                return j;
            }
        }

        return -1;
    }

}
