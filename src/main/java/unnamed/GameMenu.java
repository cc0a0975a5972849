/*
 * Runs the in-game pause menu and the shop. handleMainKey and handleShopKey turn key codes into
 * changes of the static page and dialog fields, and drawGameMenu and drawShop redraw whatever page
 * those fields select, once per frame. Every list page shares one buffer, itemSlots with listSize,
 * which the refresh methods rebuild from Player.items, Player.gear or the shop tables, so a
 * refresh has to run before a list is drawn or confirmed. Equipping, unequipping, using,
 * discarding, buying and selling edit the Player arrays directly, and applyStatChange keeps each
 * hero's stats in step with what is equipped. Cursor, window and animation fields are shared too,
 * which is why the handlers reset them whenever a page or tab changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so one set of fields serves the whole program and the draw methods read
 * exactly what the key handlers last wrote.
 */
public final class GameMenu {
    /**
     * state picks the open page: 0 is the top bar, then 1 hero, 2 equipment, 3 bag, 4 minimap, 5
     * tip and 6 system menu. equipState, bagState, menuState and shopState each step through the
     * dialogs of one of those pages.
     */
    private static int state, equipState, bagState, menuState, shopState,
        selectedIndex, heroIndex, equipSlot, optionIndex, equipCursor,
        equipCursorRow, confirmIndex, bagCursor, bagCursorRow, bagTab,
        confirmChoice, targetIndex, menuCursor, saveSlot, loadSlot,
        overwriteChoice, shopTab, shopCategory, shopCursor, shopCursorRow,
        quantity, bagFirstRow, equipFirstRow, shopFirstRow, displayMode = 0, shopPrice = 0,
        visibleRows = 3;
    /**
     * Text of the last result box. drawMessage colours it by whether it ends in the failure
     * suffix, and system menuState 6 uses the same test to choose where to return. It is null
     * until an action first sets it.
     */
    private static String statusMessage;
    /**
     * Shared list buffer. Each used entry holds a row index into Player.items, Player.gear or
     * ResourceLoader.shopItems, depending on which refresh filled it, and -1 marks a free entry.
     * The refresh methods fill it from index 0 upward, and its 160 entries cap how many rows can
     * be stored.
     */
    private static int[] itemSlots = new int[160];
    /**
     * listSize is the number of matching rows counted by the last refresh. menuWidth and
     * menuHeight are the size of background image 0; they are reread every frame and serve as the
     * clip and centring box for every page.
     */
    private static int listSize, menuWidth, menuHeight;
    /**
     * Kind code for each of the six equipment slots. Slot 0 is the weapon, whose real kind is 21
     * plus the hero index, and slots 1 to 5 take armour kinds 11 to 15. The array length, 6, also
     * marks the column where the per-item columns start in an equipment row.
     */
    private static int[] slotKinds = {21, 11, 12, 13, 14, 15};
    /**
     * textScroll and textScrollWait drive the marquee for long equipment names. frameCounter
     * counts frames up to animDelay before the tab icon moves to its next frame, so with animDelay
     * 3 the counter passes 0, 1, 2 and 3 and the icon changes on every fifth call.
     */
    private static int textScroll, textScrollWait, animDelay, frameCounter;
    /**
     * Position within the current row of animFrames. All animated icons share this one value, so
     * the handlers set it back to 0 whenever the selection or tab changes.
     */
    private static int animFrame;
    /**
     * One frame sequence per icon row of the tab strip image. Row 0 belongs to the consumables tab
     * and rows 1 to 6 to the weapon and armour tabs; each value is a column of the three-column
     * strip.
     */
    private static int[][] animFrames;
    /**
     * Lines drawn by system menuState 4, one per 21-pixel row.
     */
    private static String[] helpTexts;
    /**
     * Counts frames drawn by drawGameMenu and drawShop; tickPhase sets it back to 0 once it passes
     * 10000.
     */
    static int frameTick;
    
    static {
        animDelay = 3;
        frameCounter = 0;
        // Row 5 has only two frames, so isAnimDone reports the end of that sequence one frame
        // sooner than the others.
        animFrames = new int[][]{{0, 1, 2}, {0, 1, 2}, {0, 1, 2},
            {0, 1, 2}, {0, 1, 2}, {0, 1}, {0, 1, 2}};
        helpTexts = new String[]{"方向键/数字2468键:", "控制人物行走", "数字5键/中心键:", "确定,对话,开宝箱",
            "数字3键:切换领队", "*键:孙悟空七十二变", "0键:猪八戒的回城术", "#键:沙和尚雷神之怒"};
    }
    
    /**
     * Sets which top-bar icon is selected. drawGameMenu uses it to cut one sixth from the icon
     * strip and title images, so callers should stay within 0 to 5.
     */
    public static void setSelectedIndex(int index) {
        GameMenu.selectedIndex = index;
    }
    
    /**
     * Chooses the shop layout. Mode 0 gives one catalogue tab with a text description, and mode 1
     * gives six gear tabs with stat rows. handleShopKey, drawGoodsList, drawShop and
     * refreshShopTab all branch on it.
     */
    public static void setMode(int mode) {
        displayMode = mode;
    }
    
    /**
     * Entry point for a key press while the menu is open. state picks the page, and on the
     * equipment page equipState picks the dialog. Key 0 matches no branch here, so it changes
     * nothing.
     */
    public static void handleMainKey(final int key) {
        switch (GameMenu.state) {
            case 0: {
                switch (key) {
                    case 2:
                    case 5: {
                        // Pages 0 to 2 need more than one member. With only one, the key leaves
                        // the switch and nothing changes.
                        if (GameMenu.selectedIndex == 0) {
                            if (Game.memberCount > 1) {
                                GameMenu.state = 1;
                                return;
                            }
                            break;
                        } else if (GameMenu.selectedIndex == 1) {
                            if (Game.memberCount > 1) {
                                GameMenu.state = 2;
                                // Resets the name marquee, so the selected slot's long name starts
                                // at its normal place and waits before it scrolls.
                                GameMenu.textScroll = (GameMenu.textScrollWait = 0);
                                return;
                            }
                            break;
                        } else if (GameMenu.selectedIndex == 2) {
                            if (Game.memberCount > 1) {
                                GameMenu.state = 3;
                                return;
                            }
                            break;
                        } else if (GameMenu.selectedIndex == 3 || GameMenu.selectedIndex == 4) {
                            return;
                        } else {
                            if (GameMenu.selectedIndex == 5) {
                                // The system page opens on its first dialog, the four-item list.
                                GameMenu.state = 6;
                                GameMenu.menuState = 0;
                                return;
                            }
                            break;
                        }
                    }
                    case 3: {
                        // With only one member, the range starts at 3, so the cursor moves only
                        // among the last three icons, the ones that need no party.
                        final int first = (Game.memberCount > 1) ? 0 : 3;
                        GameMenu.selectedIndex = ResourceLoader.previousWrapIndex(first, 5, GameMenu.selectedIndex);
                        // Landing on the bag icon refreshes the shared list at once. In state 0,
                        // drawGameMenu previews the bag page from whatever itemSlots holds.
                        if (GameMenu.selectedIndex == 2) {
                            refreshListByBag(-1);
                            return;
                        }
                        break;
                    }
                    case 4: {
                        final int first = (Game.memberCount > 1) ? 0 : 3;
                        GameMenu.selectedIndex = ResourceLoader.nextWrapIndex(first, 5, GameMenu.selectedIndex);
                        if (GameMenu.selectedIndex == 2) {
                            refreshListByBag(-1);
                            return;
                        }
                        break;
                    }
                    case 6: {
                        // Key 6 closes the menu. The highlight goes back to the first icon and
                        // Game.currentScreen is set to 1.
                        GameMenu.selectedIndex = 0;
                        Game.currentScreen = 1;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case 1:
                    case 6: {
                        // Leaving the hero page resets heroIndex to 0, so the next page opens on
                        // the first hero.
                        GameMenu.heroIndex = 0;
                        GameMenu.state = 0;
                        return;
                    }
                    case 3: {
                        // heroIndex runs from 0 to memberCount - 2, so memberCount is one more
                        // than the number of selectable heroes. With memberCount 4 the page cycles
                        // through heroes 0, 1 and 2.
                        GameMenu.heroIndex = ResourceLoader.previousWrapIndex(0, Game.memberCount - 2, GameMenu.heroIndex);
                        return;
                    }
                    case 4: {
                        GameMenu.heroIndex = ResourceLoader.nextWrapIndex(0, Game.memberCount - 2, GameMenu.heroIndex);
                        return;
                    }
                }
                break;
            }
            case 2: {
                switch (GameMenu.equipState) {
                    case 0: {
                        switch (key) {
                            case 1: {
                                // Moving up from the first slot also closes the page.
                                // previousIndex then keeps equipSlot at 0.
                                if (GameMenu.equipSlot == 0) {
                                    GameMenu.heroIndex = 0;
                                    GameMenu.state = 0;
                                }
                                GameMenu.equipSlot = ResourceLoader.previousIndex(0, GameMenu.equipSlot);
                                // Changing slot restarts the icon animation and the name marquee
                                // for the newly selected slot.
                                GameMenu.animFrame = 0;
                                GameMenu.textScroll = (GameMenu.textScrollWait = 0);
                                return;
                            }
                            case 2: {
                                // nextIndex is given 5, the last of the six slot indices, as its
                                // upper limit.
                                GameMenu.equipSlot = ResourceLoader.nextIndex(5, GameMenu.equipSlot);
                                GameMenu.animFrame = 0;
                                GameMenu.textScroll = (GameMenu.textScrollWait = 0);
                                return;
                            }
                            case 3: {
                                GameMenu.heroIndex = ResourceLoader.previousWrapIndex(0, Game.memberCount - 2, GameMenu.heroIndex);
                                return;
                            }
                            case 4: {
                                GameMenu.heroIndex = ResourceLoader.nextWrapIndex(0, Game.memberCount - 2, GameMenu.heroIndex);
                                return;
                            }
                            case 5: {
                                // Key 5 opens the option box. optionIndex is always 0 on arrival,
                                // because both ways out of the box reset it.
                                GameMenu.equipState = 1;
                                return;
                            }
                            case 6: {
                                GameMenu.heroIndex = 0;
                                GameMenu.equipSlot = 0;
                                GameMenu.animFrame = 0;
                                GameMenu.state = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (key) {
                            case 1: {
                                GameMenu.optionIndex = 0;
                                return;
                            }
                            case 2: {
                                // Option 0 is equip and option 1 unequip. Unequip can be chosen
                                // only when the slot holds an item, so on an empty slot the cursor
                                // stays on 0.
                                if (Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot] != -1) {
                                    GameMenu.optionIndex = 1;
                                }
                                else {
                                    GameMenu.optionIndex = 0;
                                }
                                return;
                            }
                            case 5: {
                                if (GameMenu.optionIndex == 0) {
                                    // The weapon slot lists only this hero's weapon kind, so hero
                                    // 1 gets kind 22. Armour slots list their one kind whichever
                                    // hero is chosen.
                                    if (GameMenu.equipSlot == 0) {
                                        refreshListByType(GameMenu.heroIndex + GameMenu.slotKinds[GameMenu.equipSlot]);
                                    } else {
                                        refreshListByType(GameMenu.slotKinds[GameMenu.equipSlot]);
                                    }
                                    // equipState 2 shows the list the refresh just filled.
                                    // equipCursor and its row are 0 here, because every way out of
                                    // state 2 resets them.
                                    GameMenu.equipState = 2;
                                    return;
                                }
                                // unequip the item in the selected slot
                                final int equipped;
                                if ((equipped = Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot]) != -1) {
                                    // Saves the per-item columns stored after the six slot columns
                                    // before anything changes, so they can travel with the weapon
                                    // back into its bag row.
                                    final int[] itemColumns = new int[Player.equipment[GameMenu.heroIndex].length - GameMenu.slotKinds.length];
                                    System.arraycopy(Player.equipment[GameMenu.heroIndex], GameMenu.slotKinds.length, itemColumns, 0, itemColumns.length);
                                    // Bonuses come off first. The else branches below call
                                    // applyStatChange again with the arguments swapped to put them
                                    // back when the item cannot be stored, so the stats match what
                                    // stays equipped.
                                    applyStatChange(GameMenu.slotKinds[GameMenu.equipSlot], -1, equipped, GameMenu.heroIndex);
                                    if (GameMenu.equipSlot == 0) {
                                        final int index;
                                        // A weapon needs a free bag slot to go back to. When the
                                        // bag is full, the hero keeps the weapon and gets its
                                        // bonuses back.
                                        if ((index = Player.findFreeGearRow()) != -1) {
                                            // addItem is given the free row found above as its
                                            // target, so the saved columns copied next land in the
                                            // same row as the weapon.
                                            Player.addItem(equipped, ResourceLoader.shopItems[equipped][1], ResourceLoader.shopItems[equipped][2], ResourceLoader.shopItems[equipped][ResourceLoader.shopItems[equipped].length - 1], index);
                                            for (int k = 0; k < itemColumns.length; ++k) {
                                                Player.gear[index][GameMenu.slotKinds.length + k] = itemColumns[k];
                                                // The equipment row's per-item columns become -1 as
                                                // their values move into the bag row.
                                                Player.equipment[GameMenu.heroIndex][GameMenu.slotKinds.length + k] = -1;
                                            }
                                            // The slot is emptied only on this path. On the
                                            // full-bag path below, the weapon id stays in place.
                                            Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot] = -1;
                                        }
                                        else {
                                            applyStatChange(GameMenu.slotKinds[GameMenu.equipSlot], equipped, -1, GameMenu.heroIndex);
                                            System.out.println("背包满");
                                        }
                                    }
                                    else {
                                        // Armour goes back into the bag with no target index; when
                                        // the bag is full, the hero keeps it and gets its bonuses
                                        // back.
                                        if (Player.addItem(equipped, ResourceLoader.shopItems[equipped][1], ResourceLoader.shopItems[equipped][2], ResourceLoader.shopItems[equipped][ResourceLoader.shopItems[equipped].length - 1], -1)) {
                                            // The slot is emptied only when addItem reports
                                            // success. The armour path does not copy per-item
                                            // columns, so those stay in the equipment row
                                            // untouched.
                                            Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot] = -1;
                                        }
                                        else {
                                            applyStatChange(GameMenu.slotKinds[GameMenu.equipSlot], equipped, -1, GameMenu.heroIndex);
                                        }
                                    }
                                }
                                // Whichever path ran, the box closes back to the slot view with
                                // the cursor on the first option.
                                GameMenu.optionIndex = 0;
                                GameMenu.equipState = 0;
                                return;
                            }
                            case 6: {
                                GameMenu.optionIndex = 0;
                                GameMenu.equipState = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (key) {
                            case 1: {
                                // Both cursor and screen row step back with a floor of 0. At the
                                // top of the window the row stays 0 while the cursor moves, so the
                                // window scrolls: cursor 3 on row 0 becomes cursor 2 on row 0,
                                // drawn from entry 2.
                                GameMenu.equipCursor = ResourceLoader.previousIndex(0, GameMenu.equipCursor);
                                GameMenu.equipCursorRow = ResourceLoader.previousIndex(0, GameMenu.equipCursorRow);
                                // equipFirstRow is the index of the first drawn row, that is the
                                // cursor minus its row on screen. For example, cursor 5 on row 2
                                // draws the list from entry 3.
                                GameMenu.equipFirstRow = GameMenu.equipCursor - GameMenu.equipCursorRow;
                                return;
                            }
                            case 2: {
                                // The cursor stops at the last entry. The screen row grows only
                                // while it is below both the last entry and the last visible row,
                                // so after that further presses scroll the window. With listSize 5
                                // and cursor 2 on row 2, the next press gives cursor 3, row 2, and
                                // a first drawn entry of 1.
                                if (GameMenu.equipCursor < GameMenu.listSize - 1) {
                                    ++GameMenu.equipCursor;
                                    if (GameMenu.equipCursorRow < GameMenu.listSize - 1 && GameMenu.equipCursorRow < GameMenu.visibleRows - 1) {
                                        ++GameMenu.equipCursorRow;
                                    }
                                }
                                GameMenu.equipFirstRow = GameMenu.equipCursor - GameMenu.equipCursorRow;
                                return;
                            }
                            case 5: {
                                // On an empty list, confirm does nothing, so later code never
                                // reads itemSlots[equipCursor] there.
                                if (GameMenu.listSize != 0) {
                                    // The confirm box always opens with its cursor on the first
                                    // choice, equip.
                                    GameMenu.confirmIndex = 0;
                                    GameMenu.equipState = 3;
                                    return;
                                }
                                return;
                            }
                            case 6: {
                                // Leaving the list resets its scroll, so the next slot's list
                                // starts at the top.
                                GameMenu.equipCursor = (GameMenu.equipCursorRow = 0);
                                GameMenu.equipFirstRow = 0;
                                GameMenu.equipState = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 3: {
                        switch (key) {
                            case 1: {
                                // In this box 0 is equip and 1 is discard; keys 1 and 2 set them
                                // directly instead of stepping.
                                GameMenu.confirmIndex = 0;
                                return;
                            }
                            case 2: {
                                GameMenu.confirmIndex = 1;
                                return;
                            }
                            case 5: {
                                if (GameMenu.confirmIndex == 0) {
                                    // moveItem is given the list position rather than the gear
                                    // row, and looks the row up through itemSlots itself.
                                    moveItem(GameMenu.heroIndex, GameMenu.equipSlot, GameMenu.equipCursor);
                                    GameMenu.statusMessage = "装备成功";
                                }
                                else {
                                    // Discard removes the gear row under the cursor and passes
                                    // that row's kind from column 1.
                                    Player.removeItem(GameMenu.itemSlots[GameMenu.equipCursor], Player.gear[GameMenu.itemSlots[GameMenu.equipCursor]][1]);
                                    GameMenu.statusMessage = "丢弃成功";
                                }
                                // The list is rebuilt because equipping or discarding changed or
                                // freed the gear rows it pointed to.
                                if (GameMenu.equipSlot == 0) {
                                    refreshListByType(GameMenu.heroIndex + GameMenu.slotKinds[GameMenu.equipSlot]);
                                }
                                else {
                                    refreshListByType(GameMenu.slotKinds[GameMenu.equipSlot]);
                                }
                                GameMenu.equipCursor = (GameMenu.equipCursorRow = 0);
                                GameMenu.equipFirstRow = 0;
                                // equipState 4 shows statusMessage until the next key from 1 to 6.
                                GameMenu.equipState = 4;
                                return;
                            }
                            case 6: {
                                // Backing out of the box keeps the list, cursor and window as they
                                // were.
                                GameMenu.confirmIndex = 0;
                                GameMenu.equipState = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 4: {
                        switch (key) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6: {
                                // After equipping (confirmIndex 0) the message returns to the slot
                                // view. After discarding it returns to the rebuilt candidate list,
                                // so more items can be thrown away.
                                if (GameMenu.confirmIndex == 0) {
                                    GameMenu.equipState = 0;
                                }
                                else {
                                    GameMenu.equipState = 2;
                                }
                            }
                        }
                        return;
                    }
                }
                break;
            }
            case 3: {
                // The bag page keeps its own dialog state in bagState; see handleBagKey.
                handleBagKey(key);
                break;
            }
            case 4: {
                // Pages 4 and 5 only close: key 1 or 6 goes back to the top bar, and keys 2 and 5
                // are taken and ignored.
                switch (key) {
                    case 1: {
                        GameMenu.state = 0;
                        return;
                    }
                    case 2:
                    case 5: {
                        return;
                    }
                    case 6: {
                        GameMenu.state = 0;
                        return;
                    }
                }
                break;
            }
            case 5: {
                switch (key) {
                    case 1:
                    case 6: {
                        GameMenu.state = 0;
                        return;
                    }
                    case 2:
                    case 5: {
                        return;
                    }
                }
                break;
            }
            case 6: {
                // The system page keeps its own dialog state in menuState; see handleSystemKey.
                handleSystemKey(key);
                break;
            }
        }
    }
    
    // Equips the listed item into the hero's slot and puts the replaced item back in the bag.
    private static void moveItem(final int heroIndex, final int slot, final int entry) {
        // entry is a position in itemSlots and must hold a valid gear row, so the caller must have
        // refreshed the list for the slot being filled.
        final int[] item = Player.gear[GameMenu.itemSlots[entry]];
        // -1 in oldItem means the slot was empty, and each later step checks it.
        final int oldItem = Player.equipment[heroIndex][slot];
        Player.equipment[heroIndex][slot] = item[0];
        // oldColumns keeps the per-item columns of the item being replaced, so they can move to its bag
        // entry. The copy happens only when something was equipped.
        final int[] oldColumns = new int[Player.equipment[heroIndex].length - GameMenu.slotKinds.length];
        if (oldItem != -1) {
            System.arraycopy(Player.equipment[heroIndex], GameMenu.slotKinds.length, oldColumns, 0, oldColumns.length);
        }
        // The chosen row's per-item columns move into the equipment row at the same column
        // indices, starting after the six slot columns.
        for (int column = GameMenu.slotKinds.length; column < Player.equipment[heroIndex].length; ++column) {
            Player.equipment[heroIndex][column] = item[column];
        }
        // item[1] is the kind, item[0] the new item and oldItem the old one. Stats must change before
        // the bag entry is reused below, because item is the same array as that entry.
        applyStatChange(item[1], item[0], oldItem, heroIndex);
        // When the bag entry holds more than one, only its count in column 15 drops, so the row
        // and its itemSlots entry stay in place and the replaced item needs a new row.
        if (item[15] > 1) {
            --Player.gear[GameMenu.itemSlots[entry]][15];
            if (oldItem != -1) {
                // free is found before addItem runs, and the saved columns are written into that
                // row. When no free row exists, the copy loop does not run.
                final int free = Player.findFreeGearRow();
                Player.addItem(oldItem, ResourceLoader.shopItems[oldItem][1], ResourceLoader.shopItems[oldItem][2], ResourceLoader.shopItems[oldItem][ResourceLoader.shopItems[oldItem].length - 1], -1);
                for (int column = 0; free != -1 && column < oldColumns.length; ++column) {
                    Player.gear[free][GameMenu.slotKinds.length + column] = oldColumns[column];
                }
            }
        }
        else {
            // A single item leaves the bag. Its row index is then passed to addItem as the target
            // for the replaced item, so the swap keeps the same bag position.
            Player.removeItem(GameMenu.itemSlots[entry], item[1]);
            if (oldItem != -1) {
                Player.addItem(oldItem, ResourceLoader.shopItems[oldItem][1], ResourceLoader.shopItems[oldItem][2], ResourceLoader.shopItems[oldItem][ResourceLoader.shopItems[oldItem].length - 1], GameMenu.itemSlots[entry]);
                for (int n = 0; n < oldColumns.length; ++n) {
                    // The replaced item's saved columns go back into the reused row.
                    Player.gear[GameMenu.itemSlots[entry]][GameMenu.slotKinds.length + n] = oldColumns[n];
                }
            }
            else {
                // With nothing to put back, the row's per-item columns are cleared and the list
                // entry is set to -1, so the old index cannot be chosen again.
                for (int n = 0; n < oldColumns.length; ++n) {
                    Player.gear[GameMenu.itemSlots[entry]][GameMenu.slotKinds.length + n] = -1;
                }
                GameMenu.itemSlots[entry] = -1;
            }
        }
    }
    
    /**
     * Draws the menu once per frame. frameTick drives the blinking through tickPhase.
     */
    public static void drawGameMenu(final Graphics g) {
        ++GameMenu.frameTick;
        // The menu size comes from background image 0 each frame, and the origin is moved so that
        // image is centred on a 240 by 320 screen. A 200 by 240 background gives a shift of 20
        // across and 40 down.
        GameMenu.menuWidth = ResourceLoader.gameImages[0].getWidth();
        GameMenu.menuHeight = ResourceLoader.gameImages[0].getHeight();
        g.translate((240 - GameMenu.menuWidth) / 2, (320 - GameMenu.menuHeight) / 2);
        try {
            g.setClip(0, 0, 240, 320);
            // Anchor 20 is TOP | LEFT in the MIDP Graphics constants, and 17 and 3, used later,
            // are HCENTER | TOP and HCENTER | VCENTER.
            g.drawImage(ResourceLoader.gameImages[0], 0, 0, 20);
            g.drawImage(ResourceLoader.shopImages[1], 5, 5, 20);
            // Icon strip image 1 holds six icons across, each in two halves. The lower half is
            // drawn for every icon here, 23 pixels apart from x 33, and the upper half is drawn
            // over the selected one below.
            for (int i = 0; i < 6; ++i) {
                ResourceLoader.drawImageClipped(g, i * ResourceLoader.gameImages[1].getWidth() / 6, ResourceLoader.gameImages[1].getHeight() / 2, ResourceLoader.gameImages[1].getWidth() / 6, ResourceLoader.gameImages[1].getHeight() / 2, 33 + i * 23, 5, ResourceLoader.gameImages[1]);
            }
            // On the top bar the highlight shows on 6 of every 10 frames (tickPhase(10) <= 5),
            // which makes it blink. On an open page it is always shown.
            if (GameMenu.state != 0 || GameMenu.tickPhase(10) <= 5) {
                ResourceLoader.drawImageClipped(g, GameMenu.selectedIndex * ResourceLoader.gameImages[1].getWidth() / 6, 0, ResourceLoader.gameImages[1].getWidth() / 6, ResourceLoader.gameImages[1].getHeight() / 2, 33 + GameMenu.selectedIndex * 23, 5, ResourceLoader.gameImages[1]);
            }
            // Image 2 is cut into six horizontal bands, and the band for selectedIndex is drawn at
            // 5, 10.
            ResourceLoader.drawImageClipped(g, 0, GameMenu.selectedIndex * ResourceLoader.gameImages[2].getHeight() / 6, ResourceLoader.gameImages[2].getWidth(), ResourceLoader.gameImages[2].getHeight() / 6, 5, 10, ResourceLoader.gameImages[2]);
            g.setClip(0, 0, 240, 320);
            // In state 0 the selected page is previewed under the bar without taking keys; in any
            // other state the open page is drawn.
            switch (GameMenu.state) {
                case 0: {
                    switch (GameMenu.selectedIndex) {
                        case 0: {
                            if (Game.memberCount > 1) {
                                drawPlayerPanel(g);
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (Game.memberCount > 1) {
                                drawItemMenu(g);
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (Game.memberCount > 1) {
                                drawBagPage(g);
                                return;
                            }
                            break;
                        }
                        case 3: {
                            drawTip(g);
                            return;
                        }
                        case 4: {
                            drawMinimap(g);
                            return;
                        }
                        case 5: {
                            // drawSystemMenu highlights a row only when state is 6, so this
                            // preview shows the list with no cursor.
                            drawSystemMenu(g);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    drawPlayerPanel(g);
                    break;
                }
                case 2: {
                    drawItemMenu(g);
                    break;
                }
                case 3: {
                    drawBagPage(g);
                    break;
                }
                case 4: {
                    drawMinimap(g);
                    break;
                }
                case 5: {
                    drawTip(g);
                    break;
                }
                case 6: {
                    drawSystemMenu(g);
                    break;
                }
            }
        }
        catch (final Exception exception) {
            System.err.println(" GameMenu class drawGameMenu error ==> " + exception);
        }
    }
    
    private static void drawPlayerPanel(final Graphics g) {
        // Image 3 holds three portraits stacked vertically, one per hero index.
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[3].getHeight() / 3 * GameMenu.heroIndex, ResourceLoader.gameImages[3].getWidth(), ResourceLoader.gameImages[3].getHeight() / 3, 20, 32, ResourceLoader.gameImages[3]);
        Game.heroes[GameMenu.heroIndex].paint(g);
        // Only while the page is open does the sprite animate on every other frame. The blinking
        // markers from image 4 appear only with more than two members, that is when there are at
        // least two heroes to switch between.
        if (GameMenu.state != 0) {
            if (GameMenu.tickPhase(2) == 1) {
                Game.heroes[GameMenu.heroIndex].advanceFrame();
            }
            if (GameMenu.tickPhase(10) <= 5 && Game.memberCount > 2) {
                g.drawImage(ResourceLoader.gameImages[4], 60, 70, 20);
                ResourceLoader.drawRegionClipped(g, 0, 0, ResourceLoader.gameImages[4].getWidth(), ResourceLoader.gameImages[4].getHeight(), 13, 70, ResourceLoader.gameImages[4], 2);
            }
        }
        final Image image = ResourceLoader.gameImages[17];
        // Three rows, 11 pixels apart: 0 is hp, 1 mp and 2 rage, each with two label images and a
        // current and maximum value.
        for (int i = 0; i < 3; ++i) {
            ResourceLoader.drawImageClipped(g, 0, i * ResourceLoader.gameImages[6].getHeight() / 3, ResourceLoader.gameImages[6].getWidth(), ResourceLoader.gameImages[6].getHeight() / 3, 25, 120 + i * 11, ResourceLoader.gameImages[6]);
            ResourceLoader.drawImageClipped(g, 0, i * ResourceLoader.gameImages[16].getHeight() / 3, ResourceLoader.gameImages[16].getWidth(), ResourceLoader.gameImages[16].getHeight() / 3, 13, 118 + i * 11, ResourceLoader.gameImages[16]);
            int value = 0;
            int maximum = 0;
            switch (i) {
                case 0: {
                    value = Game.heroes[GameMenu.heroIndex].hp;
                    maximum = Game.heroes[GameMenu.heroIndex].maxHp;
                    break;
                }
                case 1: {
                    value = Game.heroes[GameMenu.heroIndex].mp;
                    maximum = Game.heroes[GameMenu.heroIndex].maxMp;
                    break;
                }
                default: {
                    value = Game.heroes[GameMenu.heroIndex].rage;
                    maximum = Game.heroes[GameMenu.heroIndex].maxRage;
                    break;
                }
            }
            // The current value is right-aligned to end at x 50: it starts one digit width further
            // left for each digit. With a 100-pixel digit strip each digit is 10 wide, so 345
            // starts at 20.
            drawNumber(g, value, 50 - (value + "").length() * image.getWidth() / 10, 121 + i * 11, image.getWidth() / 10, image.getHeight(), image);
            // The maximum is left-aligned at 56, just after the separator image drawn at 50.
            drawNumber(g, maximum, 56, 121 + i * 11, image.getWidth() / 10, image.getHeight(), image);
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        // The separator image 18 goes between each current and maximum pair.
        for (int i = 0; i < 3; ++i) {
            g.drawImage(ResourceLoader.gameImages[18], 50, 121 + i * 11, 20);
        }
        g.drawImage(ResourceLoader.gameImages[5], GameMenu.menuWidth - ResourceLoader.gameImages[5].getWidth() - 10, 30, 20);
        g.drawImage(ResourceLoader.gameImages[7], GameMenu.menuWidth >> 1, GameMenu.menuHeight - ResourceLoader.gameImages[7].getHeight() - 10, 17);
        final int level = Game.heroes[GameMenu.heroIndex].level;
        // The experience needed is (level + 2) squared, so level 3 needs 25.
        final int nextLevel = (level + 2) * (level + 2);
        // The bar is clipped to exp * 100 / nextLevel pixels from x 54, so 10 of 25 exp shows 40
        // of its 100 pixels. The clip set here also limits the stat numbers drawn next, until it
        // is reset below.
        g.setClip(54, 0, Game.heroes[GameMenu.heroIndex].exp * 100 / nextLevel, GameMenu.menuHeight);
        g.setColor(1654360);
        g.fillRect(55, GameMenu.menuHeight - ResourceLoader.gameImages[7].getHeight() - 3, 98, 9);
        g.setColor(4241607);
        g.fillRect(54, GameMenu.menuHeight - ResourceLoader.gameImages[7].getHeight() - 2, 100, 7);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].level, 135, 38, image.getWidth() / 10, image.getHeight(), image);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].attack, 130, 58, image.getWidth() / 10, image.getHeight(), image);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].defense, 130, 72, image.getWidth() / 10, image.getHeight(), image);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].dodge, 130, 87, image.getWidth() / 10, image.getHeight(), image);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].speed, 130, 102, image.getWidth() / 10, image.getHeight(), image);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].crit, 130, 117, image.getWidth() / 10, image.getHeight(), image);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].hit, 130, 132, image.getWidth() / 10, image.getHeight(), image);
        // Current exp is right-aligned to end at 106, a separator goes at 107, and the requirement
        // follows at 113 once the clip is reset.
        drawNumber(g, Game.heroes[GameMenu.heroIndex].exp, 106 - (Game.heroes[GameMenu.heroIndex].exp + "").length() * image.getWidth() / 10, 179, image.getWidth() / 10, image.getHeight(), image);
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        g.drawImage(ResourceLoader.gameImages[18], 107, 179, 20);
        drawNumber(g, nextLevel, 113, 179, image.getWidth() / 10, image.getHeight(), image);
    }
    
    /**
     * Draws the equipment page for each equipState: 0 the slots, 1 the option box, 2 the candidate
     * list, 3 the equip or discard box, 4 the result.
     */
    private static void drawItemMenu(final Graphics g) {
        switch (GameMenu.equipState) {
            case 0: {
                drawEquipmentPanel(g);
                break;
            }
            case 1: {
                drawEquipmentPanel(g);
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                // Box image 26 holds two options when the slot is filled, with marker image 27 on
                // the row of optionIndex, 30 pixels apart. Label image 28 has ten bands, and each
                // row swaps between two bands, 6 or 1 for the top row and 2 or 7 for the bottom,
                // depending on which row is selected.
                g.drawImage(ResourceLoader.gameImages[26], 110, 40, 20);
                if (Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot] != -1) {
                    g.drawImage(ResourceLoader.gameImages[27], 117, 55 + 30 * GameMenu.optionIndex, 20);
                    if (GameMenu.optionIndex == 0) {
                        ResourceLoader.drawImageClipped(g, 0, 6 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, 122, 60, ResourceLoader.gameImages[28]);
                        ResourceLoader.drawImageClipped(g, 0, 2 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, 122, 90, ResourceLoader.gameImages[28]);
                    }
                    else {
                        ResourceLoader.drawImageClipped(g, 0, 1 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, 122, 60, ResourceLoader.gameImages[28]);
                        ResourceLoader.drawImageClipped(g, 0, 7 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, 122, 90, ResourceLoader.gameImages[28]);
                    }
                    break;
                }
                // An empty slot offers only equip: one row, with the marker at y 65.
                g.drawImage(ResourceLoader.gameImages[27], 117, 65, 20);
                ResourceLoader.drawImageClipped(g, 0, 5 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, 122, 70, ResourceLoader.gameImages[28]);
                break;
            }
            case 2: {
                drawInventoryList(g);
                break;
            }
            case 3: {
                drawInventoryList(g);
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                // The box is centred on the menu, and the marker sits under its confirmIndex row,
                // 30 pixels per row.
                g.drawImage(ResourceLoader.gameImages[26], GameMenu.menuWidth >> 1, GameMenu.menuHeight >> 1, 3);
                g.drawImage(ResourceLoader.gameImages[27], GameMenu.menuWidth >> 1, 75 + 30 * GameMenu.confirmIndex, 17);
                if (GameMenu.confirmIndex == 0) {
                    ResourceLoader.drawImageClipped(g, 0, 5 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.gameImages[28]);
                    ResourceLoader.drawImageClipped(g, 0, 4 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.gameImages[28]);
                    break;
                }
                ResourceLoader.drawImageClipped(g, 0, 0 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.gameImages[28]);
                ResourceLoader.drawImageClipped(g, 0, 9 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.gameImages[28]);
                break;
            }
            case 4: {
                drawMessage(g);
                break;
            }
        }
    }
    
    private static void drawInventoryList(final Graphics g) {
        // Advances the shared icon animation once every animDelay + 1 frames and sends it back to
        // frame 0 after the last frame of the slot's sequence.
        if (GameMenu.frameCounter > GameMenu.animDelay) {
            GameMenu.frameCounter = 0;
            // Uses the icon sequence of slot equipSlot + 1, because sequence 0 belongs to the
            // consumables tab.
            if (!isAnimDone(GameMenu.equipSlot + 1)) {
                ++GameMenu.animFrame;
            }
            else {
                GameMenu.animFrame = 0;
            }
        }
        else {
            ++GameMenu.frameCounter;
        }
        // The slot's own tab icon is drawn alone at tab position 3, with its heading band from
        // image 23 at 60, 65.
        g.drawImage(ResourceLoader.gameImages[11], GameMenu.menuWidth >> 1, 60, 17);
        g.drawImage(ResourceLoader.gameImages[12], 6 + 3 * (ResourceLoader.gameImages[12].getWidth() - 1), 30, 20);
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.shopImages[5].getHeight() / 2, ResourceLoader.shopImages[5].getWidth(), ResourceLoader.shopImages[5].getHeight() / 2, 136, 66, ResourceLoader.shopImages[5]);
        ResourceLoader.drawImageClipped(g, GameMenu.animFrames[GameMenu.equipSlot + 1][GameMenu.animFrame] * ResourceLoader.gameImages[15].getWidth() / 3, (GameMenu.equipSlot + 1) * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 6 + 3 * (ResourceLoader.gameImages[12].getWidth() - 1), 30, ResourceLoader.gameImages[15]);
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[23].getHeight() / 7 * (GameMenu.equipSlot + 1), ResourceLoader.gameImages[23].getWidth(), ResourceLoader.gameImages[23].getHeight() / 7, 60, 65, ResourceLoader.gameImages[23]);
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        // The scroll bar reads listSize and the cursor, so it follows the same list the rows come
        // from.
        drawScrollBar(g, GameMenu.equipCursor);
        int row = 0;
        // Drawing starts at the first visible entry. Entries beyond visibleRows still advance row
        // but are not drawn.
        for (int entry = GameMenu.equipFirstRow; entry < GameMenu.listSize; ++entry) {
            if (row < GameMenu.visibleRows) {
                // A -1 entry is drawn as a placeholder text row.
                if (GameMenu.itemSlots[entry] != -1) {
                    final int[] item = Player.gear[GameMenu.itemSlots[entry]];
                    // The name comes from equipNames by the row's id in column 0, in the highlight
                    // colour for the cursor entry. The number beside it is the row's last column.
                    drawOutlinedText(g, ResourceLoader.equipNames[item[0]], 25, row * 23 + 85, (entry == GameMenu.equipCursor) ? 16777215 : 7709935, 20);
                    drawNumber(g, item[item.length - 1], 138, 90 + row * 23, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    if (GameMenu.equipCursor == entry) {
                        // Only the cursor entry gets the comparison box, drawn at 15, 155 for the
                        // current hero and slot.
                        drawStatPreview(g, GameMenu.heroIndex, GameMenu.equipSlot, Player.gear[GameMenu.itemSlots[entry]][1], GameMenu.itemSlots[entry], 15, 155);
                    }
                }
                else {
                    drawOutlinedText(g, "没东西", 50, row * 23 + 85, (entry == GameMenu.equipCursor) ? 16777215 : 7709935, 17);
                }
            }
            ++row;
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        // The pointer image sits on the cursor's screen row, 23 pixels per row from y 83.
        g.drawImage(ResourceLoader.gameImages[30], 7, 83 + GameMenu.equipCursorRow * 23, 20);
    }
    
    // Shows the hero's current stats next to the values they would have after using or equipping the item.
    private static void drawStatPreview(final Graphics g, final int heroIndex, final int slot, final int kind, final int itemIndex, final int x, final int y) {
        // Each pair array holds the current value at [0] and the value after the change at [1];
        // drawCompareIcon chooses its arrow from those two.
        final Character hero = Game.heroes[heroIndex];
        int itemId;
        // slot -1 means the item comes from the consumable rows in Player.items; any slot index
        // means a gear row.
        if (slot == -1) {
            itemId = Player.items[itemIndex][0];
        }
        else {
            itemId = Player.gear[itemIndex][0];
        }
        // arrowWidth is one of the three arrow frames, and labelWidth is the width of the stat
        // label strip; together they place the second number.
        final int arrowWidth = ResourceLoader.gameImages[31].getWidth() / 3;
        final int labelWidth = ResourceLoader.gameImages[32].getWidth();
        final int[] hp = new int[2];
        final int[] mp = new int[2];
        final int[] rage = new int[2];
        final int[] defense = new int[2];
        final int[] attack = new int[2];
        final int[] speed = new int[2];
        final int[] hit = new int[2];
        final int[] crit = new int[2];
        final int[] dodge = new int[2];
        switch (kind) {
            // Consumables preview the pool after use, capped at the maximum. A hero whose active
            // flag is false is previewed as 0.
            case 1: {
                drawStatIcon(g, "回血", x, y, ResourceLoader.gameImages[32]);
                hp[0] = hero.hp;
                if (hero.active) {
                    hp[1] = hero.hp + ResourceLoader.shopItems[itemId][4];
                    if (hp[1] >= hero.maxHp) {
                        hp[1] = hero.maxHp;
                    }
                }
                else {
                    hp[1] = 0;
                }
                // offset is the width of the current value's digits, so the arrow and new value
                // follow it. With 10-pixel digits and hp 120, the arrow starts 34 pixels right of
                // the label.
                final int offset = (hp[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                drawCompareIcon(g, hp, x + labelWidth + offset + 4, y);
                drawNumber(g, hp[0], x + labelWidth + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawNumber(g, hp[1], x + arrowWidth + labelWidth + offset + 6, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
            case 2: {
                drawStatIcon(g, "回魔", x, y, ResourceLoader.gameImages[32]);
                mp[0] = hero.mp;
                if (hero.active) {
                    mp[1] = hero.mp + ResourceLoader.shopItems[itemId][5];
                    if (mp[1] >= hero.maxMp) {
                        mp[1] = hero.maxMp;
                    }
                }
                else {
                    mp[1] = 0;
                }
                final int offset = (mp[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                drawCompareIcon(g, mp, x + labelWidth + offset + 4, y);
                drawNumber(g, mp[0], x + labelWidth + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawNumber(g, mp[1], x + arrowWidth + labelWidth + offset + 6, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
            case 3: {
                drawStatIcon(g, "怒气", x, y, ResourceLoader.gameImages[32]);
                rage[0] = hero.rage;
                if (hero.active) {
                    rage[1] = hero.rage + ResourceLoader.shopItems[itemId][6];
                    if (rage[1] >= hero.maxRage) {
                        rage[1] = hero.maxRage;
                    }
                }
                else {
                    rage[1] = 0;
                }
                final int offset = (rage[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                drawCompareIcon(g, rage, x + labelWidth + offset + 4, y);
                drawNumber(g, rage[0], x + labelWidth + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawNumber(g, rage[1], x + arrowWidth + labelWidth + offset + 6, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
            // Kind 10 has no effect, so a fixed line of text is drawn instead of numbers.
            case 10: {
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                g.drawString("无法使用", x, y, 20);
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                // only stats the item changes get a row, at most three are shown
                int row = -1;
                // first, second and third point at whichever pair arrays claim rows 0, 1 and 2.
                // Later rows still draw their labels at row * 13 but get no numbers.
                int[] first = new int[2];
                int[] second = new int[2];
                int[] third = new int[2];
                defense[0] = hero.defense;
                // With an item equipped, the new value is the current value plus the new bonus
                // minus the old one, and the row appears if either item changes this stat. Defense
                // 20 with an old +5 and a new +8 gives 23.
                if (Player.equipment[heroIndex][slot] != -1) {
                    defense[1] = hero.defense + ResourceLoader.shopItems[itemId][5] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][5];
                    if (ResourceLoader.shopItems[itemId][5] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][5] != 0) {
                        ++row;
                        first = defense;
                        drawStatIcon(g, "防御", x, y, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    defense[1] = hero.defense + ResourceLoader.shopItems[itemId][5];
                    if (ResourceLoader.shopItems[itemId][5] != 0) {
                        ++row;
                        first = defense;
                        drawStatIcon(g, "防御", x, y, ResourceLoader.gameImages[32]);
                    }
                }
                attack[0] = hero.attack;
                if (Player.equipment[heroIndex][slot] != -1) {
                    attack[1] = hero.attack + ResourceLoader.shopItems[itemId][6] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][6];
                    if (ResourceLoader.shopItems[itemId][6] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][6] != 0) {
                        if (++row == 0) {
                            first = attack;
                        } else if (row == 1) {
                            second = attack;
                        } else if (row == 2) {
                            third = attack;
                        }
                        drawStatIcon(g, "攻击", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    attack[1] = hero.attack + ResourceLoader.shopItems[itemId][6];
                    if (ResourceLoader.shopItems[itemId][6] != 0) {
                        if (++row == 0) {
                            first = attack;
                        } else if (row == 1) {
                            second = attack;
                        } else if (row == 2) {
                            third = attack;
                        }
                        drawStatIcon(g, "攻击", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                speed[0] = hero.speed;
                if (Player.equipment[heroIndex][slot] != -1) {
                    speed[1] = hero.speed + ResourceLoader.shopItems[itemId][7] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][7];
                    if (ResourceLoader.shopItems[itemId][7] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][7] != 0) {
                        if (++row == 0) {
                            first = speed;
                        } else if (row == 1) {
                            second = speed;
                        } else if (row == 2) {
                            third = speed;
                        }
                        drawStatIcon(g, "速度", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    speed[1] = hero.speed + ResourceLoader.shopItems[itemId][7];
                    if (ResourceLoader.shopItems[itemId][7] != 0) {
                        if (++row == 0) {
                            first = speed;
                        } else if (row == 1) {
                            second = speed;
                        } else if (row == 2) {
                            third = speed;
                        }
                        drawStatIcon(g, "速度", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                hit[0] = hero.hit;
                if (Player.equipment[heroIndex][slot] != -1) {
                    hit[1] = hero.hit + ResourceLoader.shopItems[itemId][8] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][8];
                    if (ResourceLoader.shopItems[itemId][8] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][8] != 0) {
                        if (++row == 0) {
                            first = hit;
                        } else if (row == 1) {
                            second = hit;
                        } else if (row == 2) {
                            third = hit;
                        }
                        drawStatIcon(g, "命中", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    hit[1] = hero.hit + ResourceLoader.shopItems[itemId][8];
                    if (ResourceLoader.shopItems[itemId][8] != 0) {
                        if (++row == 0) {
                            first = hit;
                        } else if (row == 1) {
                            second = hit;
                        } else if (row == 2) {
                            third = hit;
                        }
                        drawStatIcon(g, "命中", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                crit[0] = hero.crit;
                if (Player.equipment[heroIndex][slot] != -1) {
                    crit[1] = hero.crit + ResourceLoader.shopItems[itemId][9] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][9];
                    if (ResourceLoader.shopItems[itemId][9] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][9] != 0) {
                        if (++row == 0) {
                            first = crit;
                        } else if (row == 1) {
                            second = crit;
                        } else if (row == 2) {
                            third = crit;
                        }
                        drawStatIcon(g, "暴击", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    crit[1] = hero.crit + ResourceLoader.shopItems[itemId][9];
                    if (ResourceLoader.shopItems[itemId][9] != 0) {
                        if (++row == 0) {
                            first = crit;
                        } else if (row == 1) {
                            second = crit;
                        } else if (row == 2) {
                            third = crit;
                        }
                        drawStatIcon(g, "暴击", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                dodge[0] = hero.dodge;
                if (Player.equipment[heroIndex][slot] != -1) {
                    dodge[1] = hero.dodge + ResourceLoader.shopItems[itemId][10] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][10];
                    if (ResourceLoader.shopItems[itemId][10] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][10] != 0) {
                        if (++row == 0) {
                            first = dodge;
                        } else if (row == 1) {
                            second = dodge;
                        } else if (row == 2) {
                            third = dodge;
                        }
                        drawStatIcon(g, "闪避", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    dodge[1] = hero.dodge + ResourceLoader.shopItems[itemId][10];
                    if (ResourceLoader.shopItems[itemId][10] != 0) {
                        if (++row == 0) {
                            first = dodge;
                        } else if (row == 1) {
                            second = dodge;
                        } else if (row == 2) {
                            third = dodge;
                        }
                        drawStatIcon(g, "闪避", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                // From here hp and mp reuse their arrays for the maximum values, not the current
                // pools.
                hp[0] = hero.maxHp;
                if (Player.equipment[heroIndex][slot] != -1) {
                    hp[1] = hero.maxHp + ResourceLoader.shopItems[itemId][11] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][11];
                    if (ResourceLoader.shopItems[itemId][11] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][11] != 0) {
                        if (++row == 0) {
                            first = hp;
                        } else if (row == 1) {
                            second = hp;
                        } else if (row == 2) {
                            third = hp;
                        }
                        drawStatIcon(g, "生命", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    hp[1] = hero.maxHp + ResourceLoader.shopItems[itemId][11];
                    if (ResourceLoader.shopItems[itemId][11] != 0) {
                        if (++row == 0) {
                            first = hp;
                        } else if (row == 1) {
                            second = hp;
                        } else if (row == 2) {
                            third = hp;
                        }
                        drawStatIcon(g, "生命", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                mp[0] = hero.maxMp;
                if (Player.equipment[heroIndex][slot] != -1) {
                    mp[1] = hero.maxMp + ResourceLoader.shopItems[itemId][12] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][12];
                    if (ResourceLoader.shopItems[itemId][12] != 0 || ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][12] != 0) {
                        if (++row == 0) {
                            first = mp;
                        } else if (row == 1) {
                            second = mp;
                        } else if (row == 2) {
                            third = mp;
                        }
                        drawStatIcon(g, "魔法", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                else {
                    mp[1] = hero.maxMp + ResourceLoader.shopItems[itemId][12];
                    if (ResourceLoader.shopItems[itemId][12] != 0) {
                        if (++row == 0) {
                            first = mp;
                        } else if (row == 1) {
                            second = mp;
                        } else if (row == 2) {
                            third = mp;
                        }
                        drawStatIcon(g, "魔法", x, y + row * 13, ResourceLoader.gameImages[32]);
                    }
                }
                // row holds the last row index used, so row 1 means two rows. Each claimed row
                // draws its pair 13 pixels below the one before.
                if (row >= 0) {
                    final int offset = (first[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                    drawCompareIcon(g, first, x + labelWidth + offset + 4, y);
                    drawNumber(g, first[0], x + labelWidth + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    drawNumber(g, first[1], x + arrowWidth + labelWidth + offset + 6, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                }
                if (row > 0) {
                    final int offset = (second[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                    drawCompareIcon(g, second, x + labelWidth + offset + 4, y + 13);
                    drawNumber(g, second[0], x + labelWidth + 2, y + 3 + 13, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    drawNumber(g, second[1], x + arrowWidth + labelWidth + offset + 6, y + 3 + 13, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                }
                if (row > 1) {
                    final int offset = (third[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                    drawCompareIcon(g, third, x + labelWidth + offset + 4, y + 26);
                    drawNumber(g, third[0], x + labelWidth + 2, y + 3 + 26, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    drawNumber(g, third[1], x + arrowWidth + labelWidth + offset + 6, y + 3 + 26, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                }
                break;
            }
            // Weapons always show three rows: attack from column 5, hit from 6 and crit from 7,
            // the same columns applyStatChange uses for them.
            case 21:
            case 22:
            case 23: {
                drawStatIcon(g, "攻击", x, y, ResourceLoader.gameImages[32]);
                attack[0] = hero.attack;
                if (Player.equipment[heroIndex][slot] != -1) {
                    attack[1] = hero.attack + ResourceLoader.shopItems[itemId][5] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][5];
                }
                else {
                    attack[1] = hero.attack + ResourceLoader.shopItems[itemId][5];
                }
                final int attackOffset = (attack[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                drawCompareIcon(g, attack, x + labelWidth + attackOffset + 4, y);
                drawNumber(g, attack[0], x + labelWidth + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawNumber(g, attack[1], x + arrowWidth + labelWidth + attackOffset + 6, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawStatIcon(g, "命中", x, y + 13, ResourceLoader.gameImages[32]);
                hit[0] = hero.hit;
                if (Player.equipment[heroIndex][slot] != -1) {
                    hit[1] = hero.hit + ResourceLoader.shopItems[itemId][6] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][6];
                }
                else {
                    hit[1] = hero.hit + ResourceLoader.shopItems[itemId][6];
                }
                final int hitOffset = (hit[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                drawCompareIcon(g, hit, x + labelWidth + hitOffset + 4, y + 13);
                drawNumber(g, hit[0], x + labelWidth + 2, y + 3 + 13, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawNumber(g, hit[1], x + arrowWidth + labelWidth + hitOffset + 6, y + 3 + 13, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawStatIcon(g, "暴击", x, y + 26, ResourceLoader.gameImages[32]);
                crit[0] = hero.crit;
                if (Player.equipment[heroIndex][slot] != -1) {
                    crit[1] = hero.crit + ResourceLoader.shopItems[itemId][7] - ResourceLoader.shopItems[Player.equipment[heroIndex][slot]][7];
                }
                else {
                    crit[1] = hero.crit + ResourceLoader.shopItems[itemId][7];
                }
                final int critOffset = (crit[0] + "").length() * ResourceLoader.gameImages[17].getWidth() / 10;
                drawCompareIcon(g, crit, x + labelWidth + critOffset + 4, y + 26);
                drawNumber(g, crit[0], x + labelWidth + 2, y + 3 + 26, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawNumber(g, crit[1], x + arrowWidth + labelWidth + critOffset + 6, y + 3 + 26, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
        }
        // On the equipment page a weapon also shows one of the three bands of image 29, chosen by
        // kind, at 8, 37.
        if (GameMenu.state == 2) {
            if (kind == 21) {
                ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[29].getWidth(), ResourceLoader.gameImages[29].getHeight() / 3, 8, 37, ResourceLoader.gameImages[29]);
                return;
            }
            if (kind == 22) {
                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[29].getHeight() / 3, ResourceLoader.gameImages[29].getWidth(), ResourceLoader.gameImages[29].getHeight() / 3, 8, 37, ResourceLoader.gameImages[29]);
                return;
            }
            if (kind == 23) {
                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[29].getHeight() / 3 << 1, ResourceLoader.gameImages[29].getWidth(), ResourceLoader.gameImages[29].getHeight() / 3, 8, 37, ResourceLoader.gameImages[29]);
            }
        }
    }
    
    // Hero portrait plus the six equipment slots and their names.
    private static void drawEquipmentPanel(final Graphics g) {
        // The portrait and sprite are drawn as on the hero page, but the sprite and markers
        // animate only while the slot view has the keys.
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[3].getHeight() / 3 * GameMenu.heroIndex, ResourceLoader.gameImages[3].getWidth(), ResourceLoader.gameImages[3].getHeight() / 3, 20, 32, ResourceLoader.gameImages[3]);
        Game.heroes[GameMenu.heroIndex].paint(g);
        if (GameMenu.state != 0 && GameMenu.equipState == 0) {
            if (GameMenu.tickPhase(2) == 1) {
                Game.heroes[GameMenu.heroIndex].advanceFrame();
            }
            if (GameMenu.tickPhase(10) <= 5 && Game.memberCount > 2) {
                g.drawImage(ResourceLoader.gameImages[4], 60, 70, 20);
                ResourceLoader.drawRegionClipped(g, 0, 0, ResourceLoader.gameImages[4].getWidth(), ResourceLoader.gameImages[4].getHeight(), 13, 70, ResourceLoader.gameImages[4], 2);
            }
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        g.drawImage(ResourceLoader.gameImages[19], 5, 110, 20);
        // The slot icon animates only on the equipment page at equipState 0. Otherwise frame 0 is
        // kept, so other pages show a still icon.
        if (GameMenu.frameCounter > GameMenu.animDelay) {
            GameMenu.frameCounter = 0;
            if (!isAnimDone(GameMenu.equipSlot + 1) && GameMenu.state == 2 && GameMenu.equipState == 0) {
                ++GameMenu.animFrame;
            }
            else {
                GameMenu.animFrame = 0;
            }
        }
        else {
            ++GameMenu.frameCounter;
        }
        // Six slot frames run down from y 30, each step one pixel shorter than the frame image so
        // the borders overlap; image 20 is drawn beside each frame.
        for (int i = 0; i < 6; ++i) {
            g.drawImage(ResourceLoader.gameImages[20], 78 + ResourceLoader.gameImages[12].getWidth() - 1, 30 + i * (ResourceLoader.gameImages[12].getHeight() - 1), 20);
            g.drawImage(ResourceLoader.gameImages[12], 78, 30 + i * (ResourceLoader.gameImages[12].getHeight() - 1), 20);
        }
        g.drawImage(ResourceLoader.gameImages[22], GameMenu.menuWidth >> 1, 151, 17);
        if (GameMenu.state == 2) {
            // The selection frame is drawn only when this is the open page, not the top-bar
            // preview.
            g.drawImage(ResourceLoader.gameImages[21], 75, 28 + GameMenu.equipSlot * (ResourceLoader.gameImages[12].getHeight() - 1), 20);
        }
        // The heading band for the selected slot comes from image 23, offset by one because band 0
        // is used for the consumables heading.
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[23].getHeight() / 7 * (GameMenu.equipSlot + 1), ResourceLoader.gameImages[23].getWidth(), ResourceLoader.gameImages[23].getHeight() / 7, 30, 154, ResourceLoader.gameImages[23]);
        drawNumber(g, Game.heroes[GameMenu.heroIndex].level, 55, 120, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
        for (int i = 0; i < 6; ++i) {
            // Only the selected slot on the open page animates; the other slots show frame 0 of
            // their icon row.
            if (i == GameMenu.equipSlot && GameMenu.state == 2) {
                ResourceLoader.drawImageClipped(g, GameMenu.animFrames[i + 1][GameMenu.animFrame] * ResourceLoader.gameImages[15].getWidth() / 3, (i + 1) * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 78, 30 + i * (ResourceLoader.gameImages[12].getHeight() - 1), ResourceLoader.gameImages[15]);
            }
            else {
                ResourceLoader.drawImageClipped(g, 0, (i + 1) * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 78, 30 + i * (ResourceLoader.gameImages[12].getHeight() - 1), ResourceLoader.gameImages[15]);
            }
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        g.setColor(1654360);
        for (int i = 0; i < 6; ++i) {
            // Equipped names are clipped to a 62-pixel column beside the frames; an empty slot
            // shows a placeholder instead.
            if (Player.equipment[GameMenu.heroIndex][i] != -1) {
                final int itemId = Player.equipment[GameMenu.heroIndex][i];
                g.setClip(80 + ResourceLoader.gameImages[12].getWidth(), 0, 62, GameMenu.menuHeight);
                // names too wide for the slot scroll on the selected row
                if (Game.font.stringWidth(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]]) > 60 && i == GameMenu.equipSlot) {
                    // The name moves left one pixel per frame after a 10-frame wait. Once it has
                    // fully left, it restarts 65 pixels to the right and enters from the right
                    // edge. The wait is not reset when it wraps, so later passes start without
                    // pausing.
                    if (GameMenu.textScroll > -Game.font.stringWidth(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]])) {
                        if (GameMenu.textScrollWait < 10) {
                            ++GameMenu.textScrollWait;
                        }
                        else {
                            --GameMenu.textScroll;
                        }
                    }
                    else {
                        GameMenu.textScroll = 65;
                    }
                    g.drawString(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]], 80 + GameMenu.textScroll + ResourceLoader.gameImages[12].getWidth(), 34 + i * (ResourceLoader.gameImages[12].getHeight() - 1), 20);
                }
                else {
                    g.drawString(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]], 80 + ResourceLoader.gameImages[12].getWidth(), 34 + i * (ResourceLoader.gameImages[12].getHeight() - 1), 20);
                }
            }
            else {
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                g.drawString("空", 105 + ResourceLoader.gameImages[12].getWidth(), 34 + i * (ResourceLoader.gameImages[12].getHeight() - 1), 20);
            }
        }
        // The box at 15, 169 lists the equipped item's bonuses, using its kind from shopItems
        // column 1.
        if (Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot] != -1) {
            drawItemStats(g, ResourceLoader.shopItems[Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot]][1], Player.equipment[GameMenu.heroIndex][GameMenu.equipSlot], 15, 169);
        }
    }
    
    /**
     * Key handling for the bag page. bagState 0 is the list, 1 the use or discard box, 2 target
     * selection and 3 the result message.
     */
    private static void handleBagKey(final int key) {
        switch (GameMenu.bagState) {
            case 0: {
                switch (key) {
                    case 1: {
                        // Key 1 on the first entry closes the page and resets the bag to tab 0,
                        // refilling itemSlots with consumables for the top-bar preview.
                        if (GameMenu.bagCursor == 0) {
                            GameMenu.bagFirstRow = 0;
                            GameMenu.bagCursorRow = 0;
                            GameMenu.bagCursor = 0;
                            GameMenu.bagTab = 0;
                            refreshListByTab(0);
                            GameMenu.state = 0;
                        }
                        else {
                            // The window scrolls the same way as the equipment candidate list.
                            GameMenu.bagCursor = ResourceLoader.previousIndex(0, GameMenu.bagCursor);
                            GameMenu.bagCursorRow = ResourceLoader.previousIndex(0, GameMenu.bagCursorRow);
                            GameMenu.bagFirstRow = GameMenu.bagCursor - GameMenu.bagCursorRow;
                        }
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 2: {
                        if (GameMenu.bagCursor < GameMenu.listSize - 1) {
                            ++GameMenu.bagCursor;
                            if (GameMenu.bagCursorRow < GameMenu.listSize - 1 && GameMenu.bagCursorRow < GameMenu.visibleRows - 1) {
                                ++GameMenu.bagCursorRow;
                            }
                        }
                        GameMenu.bagFirstRow = GameMenu.bagCursor - GameMenu.bagCursorRow;
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 3: {
                        GameMenu.animFrame = 0;
                        GameMenu.bagFirstRow = 0;
                        GameMenu.bagCursorRow = 0;
                        GameMenu.bagCursor = 0;
                        // Tabs wrap over 0 to 6. The cursor and window reset because the new tab's
                        // list replaces itemSlots.
                        refreshListByTab(GameMenu.bagTab = ResourceLoader.previousWrapIndex(0, 6, GameMenu.bagTab));
                        return;
                    }
                    case 4: {
                        GameMenu.animFrame = 0;
                        GameMenu.bagFirstRow = 0;
                        GameMenu.bagCursorRow = 0;
                        GameMenu.bagCursor = 0;
                        refreshListByTab(GameMenu.bagTab = ResourceLoader.nextWrapIndex(0, 6, GameMenu.bagTab));
                        return;
                    }
                    case 5: {
                        // Empty rows (-1) cannot be chosen, so bagState 1 and 2 always have a
                        // valid index.
                        if (GameMenu.itemSlots[GameMenu.bagCursor] != -1) {
                            GameMenu.confirmChoice = 0;
                            GameMenu.bagState = 1;
                        }
                        return;
                    }
                    case 6: {
                        GameMenu.animFrame = 0;
                        GameMenu.bagFirstRow = 0;
                        GameMenu.bagCursorRow = 0;
                        GameMenu.bagCursor = 0;
                        GameMenu.bagTab = 0;
                        refreshListByTab(0);
                        GameMenu.state = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                switch (key) {
                    case 1: {
                        // The box has two choices, 0 and 1, so the cursor wraps between them.
                        GameMenu.confirmChoice = ResourceLoader.previousWrapIndex(0, 1, GameMenu.confirmChoice);
                        return;
                    }
                    case 2: {
                        GameMenu.confirmChoice = ResourceLoader.nextWrapIndex(0, 1, GameMenu.confirmChoice);
                        return;
                    }
                    case 5: {
                        if (GameMenu.confirmChoice == 0) {
                            // The first choice goes on to target selection, which starts on the
                            // first hero.
                            GameMenu.targetIndex = 0;
                            GameMenu.bagState = 2;
                        }
                        else {
                            if (GameMenu.bagTab == 0) {
                                // On the consumables tab an entry of kind 12 is kept and the
                                // failure message is shown. Gear rows on the other tabs are always
                                // removed.
                                if (Player.items[GameMenu.itemSlots[GameMenu.bagCursor]][1] != 12) {
                                    Player.removeItem(GameMenu.itemSlots[GameMenu.bagCursor], Player.items[GameMenu.itemSlots[GameMenu.bagCursor]][1]);
                                    GameMenu.statusMessage = "丢弃成功";
                                }
                                else {
                                    GameMenu.statusMessage = "丢弃失败";
                                }
                            }
                            else {
                                Player.removeItem(GameMenu.itemSlots[GameMenu.bagCursor], Player.gear[GameMenu.itemSlots[GameMenu.bagCursor]][1]);
                                GameMenu.statusMessage = "丢弃成功";
                            }
                            // After a discard the list is refilled, the cursor goes back to the
                            // top and the result box opens.
                            refreshListByTab(GameMenu.bagTab);
                            GameMenu.bagFirstRow = 0;
                            GameMenu.bagCursorRow = 0;
                            GameMenu.bagCursor = 0;
                            GameMenu.bagState = 3;
                        }
                        GameMenu.targetIndex = 0;
                        return;
                    }
                    case 6: {
                        GameMenu.bagState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                // item is looked up again on every key, so it always matches the entry chosen in
                // bagState 0.
                int[] item;
                if (GameMenu.bagTab == 0) {
                    item = Player.items[GameMenu.itemSlots[GameMenu.bagCursor]];
                }
                else {
                    item = Player.gear[GameMenu.itemSlots[GameMenu.bagCursor]];
                }
                final int kind = item[1];
                switch (key) {
                    case 1: {
                        // Weapons belong to one hero, so the target stays at 0 and drawBagPage
                        // takes the hero from the kind instead.
                        if (kind != 21 && kind != 22 && kind != 23) {
                            // Other kinds cycle through heroes 0 to memberCount - 2.
                            GameMenu.targetIndex = ResourceLoader.previousWrapIndex(0, Game.memberCount - 2, GameMenu.targetIndex);
                            return;
                        }
                        GameMenu.targetIndex = 0;
                        return;
                    }
                    case 2: {
                        if (kind != 21 && kind != 22 && kind != 23) {
                            GameMenu.targetIndex = ResourceLoader.nextWrapIndex(0, Game.memberCount - 2, GameMenu.targetIndex);
                            return;
                        }
                        GameMenu.targetIndex = 0;
                        return;
                    }
                    case 5: {
                        switch (kind) {
                            case 1:
                            case 2:
                            case 3: {
                                // Kind 3 adds rage from column 6. Kinds 1 and 2 both add hp from
                                // column 4 and mp from column 5, so one item can restore both.
                                // Each value is capped at its maximum: 50 hp given to a hero at 90
                                // of 100 leaves 100.
                                if (kind == 3) {
                                    Game.heroes[GameMenu.targetIndex].rage += ResourceLoader.shopItems[item[0]][6];
                                    if (Game.heroes[GameMenu.targetIndex].rage >= Game.heroes[GameMenu.targetIndex].maxRage) {
                                        Game.heroes[GameMenu.targetIndex].rage = Game.heroes[GameMenu.targetIndex].maxRage;
                                    }
                                    break;
                                }
                                Game.heroes[GameMenu.targetIndex].hp += ResourceLoader.shopItems[item[0]][4];
                                Game.heroes[GameMenu.targetIndex].mp += ResourceLoader.shopItems[item[0]][5];
                                if (Game.heroes[GameMenu.targetIndex].hp >= Game.heroes[GameMenu.targetIndex].maxHp) {
                                    Game.heroes[GameMenu.targetIndex].hp = Game.heroes[GameMenu.targetIndex].maxHp;
                                }
                                if (Game.heroes[GameMenu.targetIndex].mp >= Game.heroes[GameMenu.targetIndex].maxMp) {
                                    Game.heroes[GameMenu.targetIndex].mp = Game.heroes[GameMenu.targetIndex].maxMp;
                                }
                                break;
                            }
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                // On the armour tabs, bagTab - 1 is the slot index. For example,
                                // tab 2 maps to slot 1, the first armour slot.
                                moveItem(GameMenu.targetIndex, GameMenu.bagTab - 1, GameMenu.bagCursor);
                                break;
                            }
                            // Weapons go to the hero fixed by their kind: 21 to hero 0, 22 to hero
                            // 1 and 23 to hero 2. The last two need enough members; otherwise the
                            // failure message is shown and the bag is left as it was.
                            case 21: {
                                moveItem(0, GameMenu.bagTab - 1, GameMenu.bagCursor);
                                break;
                            }
                            case 22: {
                                if (Game.memberCount > 2) {
                                    moveItem(1, GameMenu.bagTab - 1, GameMenu.bagCursor);
                                    break;
                                }
                                GameMenu.statusMessage = "无此人!装备失败";
                                GameMenu.bagState = 3;
                                return;
                            }
                            case 23: {
                                if (Game.memberCount > 3) {
                                    moveItem(2, GameMenu.bagTab - 1, GameMenu.bagCursor);
                                    break;
                                }
                                GameMenu.statusMessage = "无此人!装备失败";
                                GameMenu.bagState = 3;
                                return;
                            }
                        }
                        // Only consumables are removed here; for gear, moveItem has already taken
                        // the item out of the bag.
                        if (kind < 10) {
                            Player.removeItem(GameMenu.itemSlots[GameMenu.bagCursor], kind);
                        }
                        // Kind 10 is not removed and reports failure. Kinds 1 to 9 report use, and
                        // every other kind reports equip.
                        if (kind == 10) {
                            GameMenu.statusMessage = "使用失败";
                        }
                        else if (kind > 0 && kind < 10) {
                            GameMenu.statusMessage = "使用成功";
                        }
                        else {
                            GameMenu.statusMessage = "装备成功";
                        }
                        // Using or equipping changes the rows, so the tab is refilled and the
                        // cursor goes back to the top before the result box opens.
                        refreshListByTab(GameMenu.bagTab);
                        GameMenu.bagFirstRow = 0;
                        GameMenu.bagCursorRow = 0;
                        GameMenu.bagCursor = 0;
                        GameMenu.bagState = 3;
                        return;
                    }
                    case 6: {
                        GameMenu.bagState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                switch (key) {
                    case 5:
                    case 6: {
                        // The result box closes on key 5 or 6, back to the list.
                        GameMenu.bagState = 0;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    // Fills the list for a bag tab: 0 consumables, 1 weapons, 2..6 one armour kind each.
    private static void refreshListByTab(final int tab) {
        switch (tab) {
            case 0: {
                refreshListByBag(-1);
                return;
            }
            case 1: {
                // The weapon tab lists all three heroes' weapons grouped by kind: every kind 21
                // row first, then 22, then 23, each group in gear order.
                final int[] weaponKinds = new int[]{21, 22, 23};
                for (int i = 0; i < GameMenu.itemSlots.length; ++i) {
                    GameMenu.itemSlots[i] = -1;
                }
                GameMenu.listSize = 0;
                for (int i = 0; i < weaponKinds.length; ++i) {
                    for (int k = 0; k < Player.gear.length; ++k) {
                        if (Player.gear[k][1] == weaponKinds[i]) {
                            final int free;
                            // A row past the buffer's 160 entries is counted in listSize but not
                            // stored.
                            if ((free = findFreeListSlot()) != -1) {
                                GameMenu.itemSlots[free] = k;
                            }
                            ++GameMenu.listSize;
                        }
                    }
                }
                return;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                // Tabs 2 to 6 map to slotKinds 1 to 5, that is kinds 11 to 15, so tab 4 lists kind
                // 13.
                refreshListByType(GameMenu.slotKinds[tab - 1]);
                break;
            }
        }
    }
    
    /**
     * True when animFrame is on the last frame of the given sequence; callers then go back to 0
     * instead of advancing. For row 5, which has two frames, that happens at frame 1.
     */
    private static boolean isAnimDone(final int animId) {
        if (GameMenu.animFrame == GameMenu.animFrames[animId].length - 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Draws the bag page for each bagState and keeps the selected tab's icon moving.
     */
    private static void drawBagPage(final Graphics g) {
        switch (GameMenu.bagState) {
            case 0: {
                if (GameMenu.frameCounter > GameMenu.animDelay) {
                    GameMenu.frameCounter = 0;
                    // The bag tab index picks the animation row directly, since bag tab 0 uses row
                    // 0.
                    if (!isAnimDone(GameMenu.bagTab)) {
                        ++GameMenu.animFrame;
                    }
                    else {
                        GameMenu.animFrame = 0;
                    }
                }
                else {
                    ++GameMenu.frameCounter;
                }
                drawGoodsList(g, GameMenu.bagTab, GameMenu.bagCursor, GameMenu.bagCursorRow, GameMenu.bagFirstRow);
                return;
            }
            case 1: {
                drawGoodsList(g, GameMenu.bagTab, GameMenu.bagCursor, GameMenu.bagCursorRow, GameMenu.bagFirstRow);
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                // The box is centred, with the marker under row confirmChoice. The first row's
                // label band depends on the tab, 8 for consumables and 5 for gear, and both rows
                // switch to other bands when the second choice is selected.
                g.drawImage(ResourceLoader.gameImages[26], GameMenu.menuWidth >> 1, GameMenu.menuHeight >> 1, 3);
                g.drawImage(ResourceLoader.gameImages[27], GameMenu.menuWidth >> 1, 75 + 30 * GameMenu.confirmChoice, 17);
                if (GameMenu.confirmChoice == 0) {
                    if (GameMenu.bagTab == 0) {
                        ResourceLoader.drawImageClipped(g, 0, 8 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.gameImages[28]);
                    }
                    else {
                        ResourceLoader.drawImageClipped(g, 0, 5 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.gameImages[28]);
                    }
                    ResourceLoader.drawImageClipped(g, 0, 4 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.gameImages[28]);
                    return;
                }
                if (GameMenu.bagTab == 0) {
                    ResourceLoader.drawImageClipped(g, 0, 3 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.gameImages[28]);
                }
                else {
                    ResourceLoader.drawImageClipped(g, 0, 0 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.gameImages[28]);
                }
                ResourceLoader.drawImageClipped(g, 0, 9 * ResourceLoader.gameImages[28].getHeight() / 10, ResourceLoader.gameImages[28].getWidth(), ResourceLoader.gameImages[28].getHeight() / 10, (GameMenu.menuWidth - ResourceLoader.gameImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.gameImages[28]);
                return;
            }
            case 2: {
                drawGoodsList(g, GameMenu.bagTab, GameMenu.bagCursor, GameMenu.bagCursorRow, GameMenu.bagFirstRow);
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                // Target box from images 33 and 34. Image 35 has six bands: bands 0 to 2 are the
                // plain hero names and 3 to 5 their highlighted forms.
                g.drawImage(ResourceLoader.gameImages[33], GameMenu.menuWidth >> 1, 80, 17);
                g.drawImage(ResourceLoader.gameImages[34], GameMenu.menuWidth >> 1, 134, 17);
                int[] item;
                if (GameMenu.bagTab == 0) {
                    item = Player.items[GameMenu.itemSlots[GameMenu.bagCursor]];
                }
                else {
                    item = Player.gear[GameMenu.itemSlots[GameMenu.bagCursor]];
                }
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                switch (item[1]) {
                    case 21:
                    case 22:
                    case 23: {
                        // weapons belong to a fixed hero
                        g.drawImage(ResourceLoader.gameImages[36], GameMenu.menuWidth >> 1, 99, 17);
                        // For a weapon only its owner is drawn, using the highlighted band kind -
                        // 21 + 3.
                        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[35].getHeight() / 6 * (item[1] - 21 + 3), ResourceLoader.gameImages[35].getWidth(), ResourceLoader.gameImages[35].getHeight() / 6, (GameMenu.menuWidth - ResourceLoader.gameImages[35].getWidth()) / 2, 102, ResourceLoader.gameImages[35]);
                        // bagTab - 1 is 0 on the weapon tab, the weapon slot, so the preview
                        // compares against that hero's current weapon.
                        drawStatPreview(g, item[1] - 21, GameMenu.bagTab - 1, item[1], GameMenu.itemSlots[GameMenu.bagCursor], 30, 140);
                        return;
                    }
                    default: {
                        g.drawImage(ResourceLoader.gameImages[36], GameMenu.menuWidth >> 1, 85 + 14 * GameMenu.targetIndex, 17);
                        // One row per selectable hero, memberCount - 1 rows, 14 pixels apart, with
                        // the target in its highlighted band.
                        for (int i = 0; i < Game.memberCount - 1; ++i) {
                            if (GameMenu.targetIndex == i) {
                                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[35].getHeight() / 6 * (i + 3), ResourceLoader.gameImages[35].getWidth(), ResourceLoader.gameImages[35].getHeight() / 6, (GameMenu.menuWidth - ResourceLoader.gameImages[35].getWidth()) / 2, 88 + i * 14, ResourceLoader.gameImages[35]);
                            }
                            else {
                                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[35].getHeight() / 6 * i, ResourceLoader.gameImages[35].getWidth(), ResourceLoader.gameImages[35].getHeight() / 6, (GameMenu.menuWidth - ResourceLoader.gameImages[35].getWidth()) / 2, 88 + i * 14, ResourceLoader.gameImages[35]);
                            }
                        }
                        // On the consumables tab bagTab - 1 is -1, which tells drawStatPreview to
                        // read Player.items.
                        drawStatPreview(g, GameMenu.targetIndex, GameMenu.bagTab - 1, item[1], GameMenu.itemSlots[GameMenu.bagCursor], 30, 140);
                        return;
                    }
                }
            }
            case 3: {
                drawMessage(g);
                break;
            }
        }
    }
    
    // Draws the item list of the bag or the shop with its category tabs.
    private static void drawGoodsList(final Graphics g, final int tab, final int selected, final int cursorRow, final int firstRow) {
        // tab, selected, cursorRow and firstRow come from the caller, so the bag and the shop
        // share this drawing while keeping their own cursor fields.
        g.drawImage(ResourceLoader.gameImages[11], GameMenu.menuWidth >> 1, 60, 17);
        // The same test used for the rows below, currentScreen not 2 and shopTab not 1, picks
        // which half of shopImages[5] is drawn.
        if (Game.currentScreen != 2 && GameMenu.shopTab != 1) {
            ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.shopImages[5].getWidth(), ResourceLoader.shopImages[5].getHeight() / 2, 136, 66, ResourceLoader.shopImages[5]);
        }
        else {
            ResourceLoader.drawImageClipped(g, 0, ResourceLoader.shopImages[5].getHeight() / 2, ResourceLoader.shopImages[5].getWidth(), ResourceLoader.shopImages[5].getHeight() / 2, 136, 66, ResourceLoader.shopImages[5]);
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        // shopTab 0 with currentScreen not 2 draws the catalogue tabs for the display mode.
        // Otherwise all seven bag tabs are drawn, with icon row i for tab i.
        if (GameMenu.shopTab == 0 && Game.currentScreen != 2) {
            switch (GameMenu.displayMode) {
                case 0: {
                    g.drawImage(ResourceLoader.gameImages[12], 6 + 0 * (ResourceLoader.gameImages[12].getWidth() - 1), 30, 20);
                    ResourceLoader.drawImageClipped(g, GameMenu.animFrames[0][GameMenu.animFrame] * ResourceLoader.gameImages[15].getWidth() / 3, 0 * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 6 + 0 * (ResourceLoader.gameImages[12].getWidth() - 1), 30, ResourceLoader.gameImages[15]);
                    ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[23].getWidth(), ResourceLoader.gameImages[23].getHeight() / 7, 60, 65, ResourceLoader.gameImages[23]);
                    break;
                }
                case 1: {
                    for (int i = 0; i < 6; ++i) {
                        g.drawImage(ResourceLoader.gameImages[12], 6 + i * (ResourceLoader.gameImages[12].getWidth() - 1), 30, 20);
                    }
                    for (int i = 0; i < 6; ++i) {
                        if (i == tab) {
                            ResourceLoader.drawImageClipped(g, GameMenu.animFrames[i + 1][GameMenu.animFrame] * ResourceLoader.gameImages[15].getWidth() / 3, (i + 1) * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 6 + i * (ResourceLoader.gameImages[12].getWidth() - 1), 30, ResourceLoader.gameImages[15]);
                        }
                        else {
                            ResourceLoader.drawImageClipped(g, 0, (i + 1) * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 6 + i * (ResourceLoader.gameImages[12].getWidth() - 1), 30, ResourceLoader.gameImages[15]);
                        }
                    }
                    ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[23].getHeight() / 7 * (tab + 1), ResourceLoader.gameImages[23].getWidth(), ResourceLoader.gameImages[23].getHeight() / 7, 60, 65, ResourceLoader.gameImages[23]);
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < 7; ++i) {
                g.drawImage(ResourceLoader.gameImages[12], 6 + i * (ResourceLoader.gameImages[12].getWidth() - 1), 30, 20);
            }
            for (int i = 0; i < 7; ++i) {
                if (i == tab) {
                    ResourceLoader.drawImageClipped(g, GameMenu.animFrames[i][GameMenu.animFrame] * ResourceLoader.gameImages[15].getWidth() / 3, i * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 6 + i * (ResourceLoader.gameImages[12].getWidth() - 1), 30, ResourceLoader.gameImages[15]);
                }
                else {
                    ResourceLoader.drawImageClipped(g, 0, i * ResourceLoader.gameImages[15].getHeight() / 7, ResourceLoader.gameImages[15].getWidth() / 3, ResourceLoader.gameImages[15].getHeight() / 7, 6 + i * (ResourceLoader.gameImages[12].getWidth() - 1), 30, ResourceLoader.gameImages[15]);
                }
            }
            ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[23].getHeight() / 7 * tab, ResourceLoader.gameImages[23].getWidth(), ResourceLoader.gameImages[23].getHeight() / 7, 60, 65, ResourceLoader.gameImages[23]);
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        drawScrollBar(g, selected);
        // The tab frame is drawn on the bag page and in shop states 1 and 2, over the tab given by
        // tab.
        if (GameMenu.state == 3 || GameMenu.shopState == 2 || GameMenu.shopState == 1) {
            g.drawImage(ResourceLoader.gameImages[13], 4 + tab * (ResourceLoader.gameImages[12].getWidth() - 1), 28, 20);
        }
        System.out.println("weaponNum = " + GameMenu.listSize);
        int row = 0;
        if (Game.currentScreen != 2 && GameMenu.shopTab != 1) {
            // Catalogue rows: itemSlots holds shopItems indices, data[3] is drawn with the shop
            // digit strip, and the selected row shows its last-column text in mode 0 or its stats
            // in mode 1.
            for (int index = firstRow; index < GameMenu.listSize; ++index) {
                final int[] data = ResourceLoader.shopItems[GameMenu.itemSlots[index]];
                // Unlike the equipment list, row counts only drawn rows, and entries whose column
                // 0 is -1 are skipped without taking a row.
                if (data[0] != -1 && row < GameMenu.visibleRows) {
                    g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                    if (selected == index) {
                        g.setColor(16701813);
                    }
                    else {
                        g.setColor(1588824);
                    }
                    g.drawString(ResourceLoader.equipNames[data[0]], 25, 87 + row * 23, 20);
                    ResourceLoader.drawNumber(g, data[3], 138, 92 + row * 23, ResourceLoader.shopImages[4].getWidth() / 10, ResourceLoader.shopImages[4].getHeight(), ResourceLoader.shopImages[4]);
                    ++row;
                    if (index == selected) {
                        switch (GameMenu.displayMode) {
                            case 0: {
                                Game.drawWrappedText(g, ResourceLoader.equipNames[data[data.length - 1]], 10, 160, 10, 20);
                                break;
                            }
                            case 1: {
                                drawItemStats(g, data[1], data[0], 15, 156);
                                break;
                            }
                        }
                    }
                }
            }
        }
        else {
            for (int index = firstRow; index < GameMenu.listSize; ++index) {
                int[] data;
                int count;
                // Tab 0 reads Player.items, whose count is column 4 and text index column 3. Other
                // tabs read Player.gear, whose count is the last column.
                if (tab == 0) {
                    data = Player.items[GameMenu.itemSlots[index]];
                    count = data[4];
                }
                else {
                    data = Player.gear[GameMenu.itemSlots[index]];
                    count = data[data.length - 1];
                }
                if (data[0] != -1 && row < GameMenu.visibleRows) {
                    g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                    if (selected == index) {
                        g.setColor(16701813);
                    }
                    else {
                        g.setColor(1588824);
                    }
                    g.drawString(ResourceLoader.equipNames[data[0]], 25, 87 + row * 23, 20);
                    drawNumber(g, count, 138, 92 + row * 23, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    ++row;
                    if (index == selected) {
                        if (tab == 0) {
                            Game.drawWrappedText(g, ResourceLoader.equipNames[data[3]], 10, 160, 10, 20);
                        }
                        else {
                            drawItemStats(g, data[1], data[0], 15, 156);
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        // The pointer follows cursorRow, 23 pixels per row from y 83, as in the equipment list.
        g.drawImage(ResourceLoader.gameImages[30], 7, 83 + cursorRow * 23, 20);
    }
    
    // Lists the bonuses an item gives, without comparing them to a hero.
    private static void drawItemStats(final Graphics g, final int kind, final int itemId, final int x, final int y) {
        // Labels are drawn at x 15 and values two pixels past the label strip's width; the stats
        // are those of the item alone, with no hero comparison.
        final int labelWidth = ResourceLoader.gameImages[32].getWidth();
        switch (kind) {
            // Consumables show the single restore amount their kind uses: column 4, 5 or 6.
            case 1: {
                drawStatIcon(g, "回血", 15, y, ResourceLoader.gameImages[32]);
                drawNumber(g, ResourceLoader.shopItems[itemId][4], labelWidth + 15 + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
            case 2: {
                drawStatIcon(g, "回魔", 15, y, ResourceLoader.gameImages[32]);
                drawNumber(g, ResourceLoader.shopItems[itemId][5], labelWidth + 15 + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
            case 3: {
                drawStatIcon(g, "怒气", 15, y, ResourceLoader.gameImages[32]);
                drawNumber(g, ResourceLoader.shopItems[itemId][6], labelWidth + 15 + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                // Same row packing as drawStatPreview: only non-zero bonuses get a row, and only the
                // first three values are drawn.
                int row = -1;
                int first = 0;
                int second = 0;
                int third = 0;
                final int defense = ResourceLoader.shopItems[itemId][5];
                if (ResourceLoader.shopItems[itemId][5] != 0) {
                    ++row;
                    first = defense;
                    drawStatIcon(g, "防御", 15, y, ResourceLoader.gameImages[32]);
                }
                final int attack = ResourceLoader.shopItems[itemId][6];
                if (ResourceLoader.shopItems[itemId][6] != 0) {
                    // If attack is not first it takes the second slot, since at most one row,
                    // defense, can come before it.
                    if (++row == 0) {
                        first = attack;
                    }
                    else {
                        second = attack;
                    }
                    drawStatIcon(g, "攻击", 15, y + row * 13, ResourceLoader.gameImages[32]);
                }
                final int speed = ResourceLoader.shopItems[itemId][7];
                if (ResourceLoader.shopItems[itemId][7] != 0) {
                    if (++row == 0) {
                        first = speed;
                    }
                    else if (row == 1) {
                        second = speed;
                    }
                    else {
                        third = speed;
                    }
                    drawStatIcon(g, "速度", 15, y + row * 13, ResourceLoader.gameImages[32]);
                }
                final int hit = ResourceLoader.shopItems[itemId][8];
                if (ResourceLoader.shopItems[itemId][8] != 0) {
                    if (++row == 0) {
                        first = hit;
                    }
                    else if (row == 1) {
                        second = hit;
                    }
                    else if (row == 2) {
                        third = hit;
                    }
                    drawStatIcon(g, "命中", 15, y + row * 13, ResourceLoader.gameImages[32]);
                }
                final int crit = ResourceLoader.shopItems[itemId][9];
                if (ResourceLoader.shopItems[itemId][9] != 0) {
                    if (++row == 0) {
                        first = crit;
                    }
                    else if (row == 1) {
                        second = crit;
                    }
                    else if (row == 2) {
                        third = crit;
                    }
                    drawStatIcon(g, "暴击", 15, y + row * 13, ResourceLoader.gameImages[32]);
                }
                final int dodge = ResourceLoader.shopItems[itemId][10];
                if (ResourceLoader.shopItems[itemId][10] != 0) {
                    if (++row == 0) {
                        first = dodge;
                    }
                    else if (row == 1) {
                        second = dodge;
                    }
                    else if (row == 2) {
                        third = dodge;
                    }
                    drawStatIcon(g, "闪避", 15, y + row * 13, ResourceLoader.gameImages[32]);
                }
                final int life = ResourceLoader.shopItems[itemId][11];
                if (ResourceLoader.shopItems[itemId][11] != 0) {
                    if (++row == 0) {
                        first = life;
                    }
                    else if (row == 1) {
                        second = life;
                    }
                    else if (row == 2) {
                        third = life;
                    }
                    drawStatIcon(g, "生命", 15, y + row * 13, ResourceLoader.gameImages[32]);
                }
                final int magic = ResourceLoader.shopItems[itemId][12];
                if (ResourceLoader.shopItems[itemId][12] != 0) {
                    if (++row == 0) {
                        first = magic;
                    }
                    else if (row == 1) {
                        second = magic;
                    }
                    else if (row == 2) {
                        third = magic;
                    }
                    drawStatIcon(g, "魔法", 15, y + row * 13, ResourceLoader.gameImages[32]);
                }
                if (row >= 0) {
                    drawNumber(g, first, labelWidth + 15 + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                }
                if (row > 0) {
                    drawNumber(g, second, labelWidth + 15 + 2, y + 3 + 13, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                }
                if (row > 1) {
                    drawNumber(g, third, labelWidth + 15 + 2, y + 3 + 26, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                }
                break;
            }
            case 21:
            case 22:
            case 23: {
                drawStatIcon(g, "攻击", 15, y, ResourceLoader.gameImages[32]);
                drawNumber(g, ResourceLoader.shopItems[itemId][5], labelWidth + 15 + 2, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                drawStatIcon(g, "命中", 15, y + 13, ResourceLoader.gameImages[32]);
                drawNumber(g, ResourceLoader.shopItems[itemId][6], labelWidth + 15 + 2, y + 3 + 13, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                // On the bag page the three weapon rows stack. Elsewhere crit moves to a second
                // column at x 75 beside attack.
                if (GameMenu.state == 3) {
                    drawStatIcon(g, "暴击", 15, y + 26, ResourceLoader.gameImages[32]);
                    drawNumber(g, ResourceLoader.shopItems[itemId][7], labelWidth + 15 + 2, y + 3 + 26, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    break;
                }
                drawStatIcon(g, "暴击", 75, y, ResourceLoader.gameImages[32]);
                drawNumber(g, ResourceLoader.shopItems[itemId][7], labelWidth + 15 + 2 + 60, y + 3, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                break;
            }
        }
        // On the bag page a weapon also shows its band from image 29 at x 75 beside the first row.
        if (GameMenu.state == 3) {
            if (kind == 21) {
                ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[29].getWidth(), ResourceLoader.gameImages[29].getHeight() / 3, 75, y, ResourceLoader.gameImages[29]);
                return;
            }
            if (kind == 22) {
                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[29].getHeight() / 3, ResourceLoader.gameImages[29].getWidth(), ResourceLoader.gameImages[29].getHeight() / 3, 75, y, ResourceLoader.gameImages[29]);
                return;
            }
            if (kind == 23) {
                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[29].getHeight() / 3 << 1, ResourceLoader.gameImages[29].getWidth(), ResourceLoader.gameImages[29].getHeight() / 3, 75, y, ResourceLoader.gameImages[29]);
            }
        }
    }
    
    // Each 16 pixel tile becomes 3 pixels on the map.
    private static void drawMinimap(final Graphics g) {
        // Frame image 33 is drawn at the top and bottom, and its middle band, skipping 20 pixels
        // at each end, is drawn once from y 50.
        final int width = ResourceLoader.gameImages[33].getWidth();
        final int height = ResourceLoader.gameImages[33].getHeight();
        g.drawImage(ResourceLoader.gameImages[33], GameMenu.menuWidth - width >> 1, 28, 20);
        g.drawImage(ResourceLoader.gameImages[33], GameMenu.menuWidth - width >> 1, GameMenu.menuHeight - height - 5, 20);
        ResourceLoader.drawImageClipped(g, 0, 20, width, height - 40, GameMenu.menuWidth - width >> 1, 50, ResourceLoader.gameImages[33]);
        // The map is 3 pixels per tile plus a 2-pixel margin, so a 40 by 30 tile map gives a 122
        // by 92 box.
        final int mapWidth = Camera.tileMap[0].length * 3 + 2;
        final int mapHeight = Camera.tileMap.length * 3 + 2;
        final int npcCount = Game.units[0].length;
        final int enemyCount = Game.units[1].length;
        final int objectCount = Game.mapObjects.length;
        final int[] npcX = new int[npcCount];
        final int[] npcY = new int[npcCount];
        final int[] enemyX = new int[enemyCount];
        final int[] enemyY = new int[enemyCount];
        final int[] objectX = new int[objectCount];
        final int[] objectY = new int[objectCount];
        // Pixel positions become map pixels: whole tiles times 3, plus 0 when aligned, 1 for a
        // remainder under 5, or 2 otherwise. posX 37 gives 2 * 3 + 2 = 8.
        int leaderX = Game.actors[0].posX / 16 * 3 + (Game.actors[0].posX % 16 == 0 ? 0 : Game.actors[0].posX % 16 < 5 ? 1 : 2);
        int leaderY = Game.actors[0].posY / 16 * 3 + (Game.actors[0].posY % 16 == 0 ? 0 : Game.actors[0].posY % 16 < 5 ? 1 : 2);
        // When Game.transformForm.active is true, its position is marked instead of the first
        // actor's.
        if (Game.transformForm.active) {
            leaderX = Game.transformForm.posX / 16 * 3 + (Game.transformForm.posX % 16 == 0 ? 0 : Game.transformForm.posX % 16 < 5 ? 1 : 2);
            leaderY = Game.transformForm.posY / 16 * 3 + (Game.transformForm.posY % 16 == 0 ? 0 : Game.transformForm.posY % 16 < 5 ? 1 : 2);
        }
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        g.setColor(16777215);
        g.fillRect((GameMenu.menuWidth - mapWidth) / 2 - 1, 39, mapWidth + 2, mapHeight + 2);
        g.setColor(4684014);
        g.fillRect(GameMenu.menuWidth - mapWidth >> 1, 40, mapWidth, mapHeight);
        g.setColor(16777215);
        // The leader marker shows one frame in five, on phase 1 of tickPhase(5).
        if (GameMenu.tickPhase(5) == 1) {
            g.fillRect(leaderX + (GameMenu.menuWidth - mapWidth >> 1) - 2, leaderY + 40 - 3, 6, 6);
        }
        for (int i = 0; i < npcCount; ++i) {
            npcX[i] = Game.units[0][i].posX / 16 * 3 + (Game.units[0][i].posX % 16 == 0 ? 0 : Game.units[0][i].posX % 16 < 5 ? 1 : 2);
            npcY[i] = Game.units[0][i].posY / 16 * 3 + (Game.units[0][i].posY % 16 == 0 ? 0 : Game.units[0][i].posY % 16 < 5 ? 1 : 2);
            // A unit whose map x or y works out to 0 is not marked, and neither is an inactive
            // unit.
            if (npcX[i] != 0 && npcY[i] != 0 && Game.units[0][i].active) {
                g.setColor(13954304);
                g.fillRect(npcX[i] + (GameMenu.menuWidth - mapWidth >> 1) - 1, npcY[i] + 40 - 2, 4, 4);
            }
            enemyX[i] = Game.units[1][i].posX / 16 * 3 + (Game.units[1][i].posX % 16 == 0 ? 0 : Game.units[1][i].posX % 16 < 5 ? 1 : 2);
            enemyY[i] = Game.units[1][i].posY / 16 * 3 + (Game.units[1][i].posY % 16 == 0 ? 0 : Game.units[1][i].posY % 16 < 5 ? 1 : 2);
            if (enemyX[i] != 0 && enemyY[i] != 0 && Game.units[1][i].active) {
                g.setColor(16711680);
                g.fillRect(enemyX[i] + (GameMenu.menuWidth - mapWidth >> 1) - 1, enemyY[i] + 40 - 2, 4, 4);
            }
        }
        // Only map objects in group 16 are marked, and their markers are clamped to stay inside
        // the map box.
        for (int i = 0; i < objectCount; ++i) {
            if (Game.mapObjects[i].group == 16) {
                objectX[i] = Game.mapObjects[i].posX / 16 * 3 + (Game.mapObjects[i].posX % 16 == 0 ? 0 : Game.mapObjects[i].posX % 16 < 5 ? 1 : 2);
                objectY[i] = Game.mapObjects[i].posY / 16 * 3 + (Game.mapObjects[i].posY % 16 == 0 ? 0 : Game.mapObjects[i].posY % 16 < 5 ? 1 : 2);
                if (objectX[i] < 0) {
                    objectX[i] = 0;
                }
                if (objectX[i] > mapWidth - 4) {
                    objectX[i] = mapWidth - 4;
                }
                if (objectY[i] < 0) {
                    objectY[i] = 0;
                }
                if (objectY[i] > mapHeight - 4) {
                    objectY[i] = mapHeight - 4;
                }
                g.setColor(60711);
                g.fillRect(objectX[i] + (GameMenu.menuWidth - mapWidth >> 1) - 1, objectY[i] + 40 - 2, 4, 4);
            }
        }
        // The legend pairs each marker colour with a label in a two-by-two grid, 60 pixels across
        // and 25 down.
        final int[] colors = {16777215, 13954304, 16711680, 60711};
        final String[] labels = {"主角", "电脑", "敌人", "门"};
        for (int i = 0; i < 4; ++i) {
            g.setColor(colors[i]);
            g.fillRect(30 + i % 2 * 60, 150 + i / 2 * 25, 6, 6);
            g.setColor(4684014);
            g.drawString(":" + labels[i], 38 + i % 2 * 60, 142 + i / 2 * 25, 20);
        }
    }
    
    /**
     * Draws the current stage's title and text only when the stage index is in range, its state is
     * 1 and the text table is loaded; otherwise the page stays blank.
     */
    private static void drawTip(final Graphics g) {
        if (GameData.getCurrentStage() < GameData.stageStates.length && GameData.stageStates[GameData.getCurrentStage()] == 1 && Game.textTable != null) {
            g.setColor(10508520);
            g.drawString(Game.textTable[0][GameData.getCurrentStage()], GameMenu.menuWidth >> 1, 35, 17);
            Game.drawMessageLines(g, Game.textTable[1][GameData.getCurrentStage()], 16, 56, 8, 29103, 20);
        }
    }
    
    /**
     * Key handling for the system page. menuState 0 is the four-item list, 1 the save slots, 2 the
     * load slots, 3 a volume bar, 4 help, 6 a result message, 7 the overwrite question and 8 a
     * final yes-or-no question.
     */
    private static void handleSystemKey(final int key) {
        switch (GameMenu.menuState) {
            case 0: {
                switch (key) {
                    case 1: {
                        // Key 1 on the first item returns to the top bar.
                        if (GameMenu.menuCursor == 0) {
                            GameMenu.state = 0;
                        }
                        GameMenu.menuCursor = ResourceLoader.previousIndex(0, GameMenu.menuCursor);
                        return;
                    }
                    case 2: {
                        GameMenu.menuCursor = ResourceLoader.nextIndex(3, GameMenu.menuCursor);
                        return;
                    }
                    case 5: {
                        switch (GameMenu.menuCursor) {
                            case 0: {
                                GameMenu.menuState = 1;
                                // Save and load both read the slot records first. If that read
                                // fails, a fresh array of 8 is used: four slots, each a used flag
                                // and a time.
                                if (!ResourceLoader.loadTime()) {
                                    ResourceLoader.timeRecord = new int[8];
                                }
                                GameMenu.saveSlot = 0;
                                return;
                            }
                            case 1: {
                                GameMenu.menuState = 2;
                                if (!ResourceLoader.loadTime()) {
                                    ResourceLoader.timeRecord = new int[8];
                                }
                                GameMenu.loadSlot = 0;
                                return;
                            }
                            case 2: {
                                GameMenu.menuState = 4;
                                return;
                            }
                            case 3: {
                                GameMenu.menuState = 8;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 6: {
                        GameMenu.menuCursor = 0;
                        GameMenu.state = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                switch (key) {
                    case 1: {
                        GameMenu.saveSlot = ResourceLoader.previousWrapIndex(0, 3, GameMenu.saveSlot);
                        return;
                    }
                    case 2: {
                        GameMenu.saveSlot = ResourceLoader.nextWrapIndex(0, 3, GameMenu.saveSlot);
                        return;
                    }
                    case 5: {
                        // an occupied slot asks before overwriting
                        if (ResourceLoader.timeRecord[GameMenu.saveSlot << 1] == 1) {
                            GameMenu.overwriteChoice = 0;
                            GameMenu.menuState = 7;
                            return;
                        }
                        // While Game.countdownRunning is true, key 5 on a free slot does nothing
                        // and the slot list stays open.
                        if (!Game.countdownRunning) {
                            // Success needs both the game and the slot time to be saved; if either
                            // fails, the failure message is shown. On success the play timer
                            // restarts.
                            if (ResourceLoader.saveGame(GameMenu.saveSlot) && ResourceLoader.saveTime(GameMenu.saveSlot)) {
                                Game.resetPlayTimer();
                                GameMenu.statusMessage = "保存成功";
                            }
                            else {
                                GameMenu.statusMessage = "存储失败";
                            }
                            GameMenu.menuState = 6;
                        }
                        return;
                    }
                    case 6: {
                        GameMenu.menuState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                switch (key) {
                    case 1: {
                        GameMenu.loadSlot = ResourceLoader.previousWrapIndex(0, 3, GameMenu.loadSlot);
                        return;
                    }
                    case 2: {
                        GameMenu.loadSlot = ResourceLoader.nextWrapIndex(0, 3, GameMenu.loadSlot);
                        return;
                    }
                    case 5: {
                        // Only a used slot loads. Loading closes the system page back to the top
                        // bar with its cursor and dialog reset.
                        if (ResourceLoader.timeRecord[GameMenu.loadSlot << 1] == 1) {
                            Game.loadGame(GameMenu.loadSlot);
                            GameMenu.menuCursor = 0;
                            GameMenu.state = 0;
                            GameMenu.menuState = 0;
                        }
                        return;
                    }
                    case 6: {
                        GameMenu.menuState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                switch (key) {
                    case 2:
                    case 5:
                    case 6: {
                        GameMenu.menuState = 0;
                        return;
                    }
                    case 4: {
                        // Key 4 sets the volume to 0; no key on this page raises it.
                        if (SoundPlayer.volume != 0) {
                            SoundPlayer.volume = 0;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 4: {
                // Only key 6 closes the help page.
                if (key == 6) {
                    GameMenu.menuState = 0;
                }
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                // Any key but 0 closes the message, and the failure-suffix test picks where it
                // goes.
                if (key != 0) {
                    if (!GameMenu.statusMessage.endsWith("失败")) {
                        GameMenu.menuState = 0;
                        return;
                    }
                    // after a failed save go back to the slot list
                    GameMenu.menuState = 1;
                }
                return;
            }
            case 7: {
                switch (key) {
                    // Keys 3 and 4 switch between the two answers, drawn side by side.
                    case 3: {
                        GameMenu.overwriteChoice = ResourceLoader.previousWrapIndex(0, 1, GameMenu.overwriteChoice);
                        return;
                    }
                    case 4: {
                        GameMenu.overwriteChoice = ResourceLoader.nextWrapIndex(0, 1, GameMenu.overwriteChoice);
                        return;
                    }
                    case 5: {
                        // overwriteChoice 0 means yes. If saving is locked, the overwrite shows the
                        // failure message.
                        if (GameMenu.overwriteChoice == 0) {
                            if (!Game.countdownRunning) {
                                if (ResourceLoader.saveGame(GameMenu.saveSlot) && ResourceLoader.saveTime(GameMenu.saveSlot)) {
                                    Game.resetPlayTimer();
                                    GameMenu.statusMessage = "保存成功";
                                }
                                else {
                                    GameMenu.statusMessage = "存储失败";
                                }
                            }
                            else {
                                GameMenu.statusMessage = "存储失败";
                            }
                            GameMenu.menuState = 6;
                            return;
                        }
                        // Declining returns to the slot list without saving.
                        GameMenu.menuState = 1;
                        return;
                    }
                    case 6: {
                        GameMenu.menuState = 1;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 8: {
                switch (key) {
                    // Confirming resets every system and top-bar cursor before calling
                    // Game.setScreenState(3) and zeroing Game.subState, so a later return to the
                    // menu starts fresh.
                    case 5: {
                        GameMenu.menuState = 0;
                        GameMenu.state = 0;
                        GameMenu.selectedIndex = 0;
                        GameMenu.menuCursor = 0;
                        Game.setScreenState(3);
                        Game.subState = 0;
                        return;
                    }
                    case 6: {
                        GameMenu.menuState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Draws the system page for each menuState, matching the dialogs of handleSystemKey.
     */
    private static void drawSystemMenu(final Graphics g) {
        switch (GameMenu.menuState) {
            case 0: {
                // Four buttons 31 pixels apart. Button image 9 marks the cursor only while the
                // system page is open, and each label is a quarter of image 10.
                for (int i = 0; i < 4; ++i) {
                    if (i == GameMenu.menuCursor && GameMenu.state == 6) {
                        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[9].getWidth(), ResourceLoader.gameImages[9].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[9].getWidth()) / 2, 35 + i * 31, ResourceLoader.gameImages[9]);
                    }
                    else {
                        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[8].getWidth()) / 2, 35 + i * 31, ResourceLoader.gameImages[8]);
                    }
                    ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[10].getHeight() / 4 * i, ResourceLoader.gameImages[10].getWidth(), ResourceLoader.gameImages[10].getHeight() / 4, (GameMenu.menuWidth - ResourceLoader.gameImages[10].getWidth()) / 2, 43 + i * 31, ResourceLoader.gameImages[10]);
                }
                break;
            }
            case 1: {
                final int[] time = new int[3];
                ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[8].getWidth()) / 2, 35, ResourceLoader.gameImages[8]);
                // The chosen item's label stays on top as a header, and the slots follow one row
                // below it.
                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[10].getHeight() / 4 * GameMenu.menuCursor, ResourceLoader.gameImages[10].getWidth(), ResourceLoader.gameImages[10].getHeight() / 4, (GameMenu.menuWidth - ResourceLoader.gameImages[10].getWidth()) / 2, 43, ResourceLoader.gameImages[10]);
                // Slot rows sit one 31-pixel row below the header. timeRecord[2*i] is the used flag
                // and timeRecord[2*i + 1] the play time.
                for (int i = 0; i < 4; ++i) {
                    // stored play time in seconds as hours, minutes, seconds
                    time[0] = ResourceLoader.timeRecord[(i << 1) + 1] / 3600;
                    // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 01：02：05 with
                    // each part padded to two digits.
                    time[1] = (ResourceLoader.timeRecord[(i << 1) + 1] - time[0] * 3600) / 60;
                    time[2] = ResourceLoader.timeRecord[(i << 1) + 1] - time[0] * 3600 - time[1] * 60;
                    if (i == GameMenu.saveSlot) {
                        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[9].getWidth(), ResourceLoader.gameImages[9].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[9].getWidth()) / 2, 35 + 31 * (i + 1), ResourceLoader.gameImages[9]);
                    }
                    else {
                        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[8].getWidth()) / 2, 35 + 31 * (i + 1), ResourceLoader.gameImages[8]);
                    }
                    // A slot shows its time only when its used flag is 1; otherwise it shows a
                    // placeholder.
                    if (ResourceLoader.timeRecord[i << 1] == 1) {
                        drawOutlinedText(g, (time[0] < 10 ? "0" : "") + time[0] + "：" + (time[1] < 10 ? "0" : "") + time[1] + "：" + (time[2] < 10 ? "0" : "") + time[2], GameMenu.menuWidth >> 1, 43 + (i + 1) * 31, 16777215, 17);
                    }
                    else {
                        drawOutlinedText(g, "无记录", GameMenu.menuWidth >> 1, 43 + (i + 1) * 31, 16777215, 17);
                    }
                }
                break;
            }
            case 2: {
                final int[] time = new int[3];
                ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[8].getWidth()) / 2, 35, ResourceLoader.gameImages[8]);
                ResourceLoader.drawImageClipped(g, 0, ResourceLoader.gameImages[10].getHeight() / 4 * GameMenu.menuCursor, ResourceLoader.gameImages[10].getWidth(), ResourceLoader.gameImages[10].getHeight() / 4, (GameMenu.menuWidth - ResourceLoader.gameImages[10].getWidth()) / 2, 43, ResourceLoader.gameImages[10]);
                // The load list is built like the save list but highlights loadSlot.
                for (int i = 0; i < 4; ++i) {
                    time[0] = ResourceLoader.timeRecord[(i << 1) + 1] / 3600;
                    time[1] = (ResourceLoader.timeRecord[(i << 1) + 1] - time[0] * 3600) / 60;
                    time[2] = ResourceLoader.timeRecord[(i << 1) + 1] - time[0] * 3600 - time[1] * 60;
                    if (i == GameMenu.loadSlot) {
                        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[9].getWidth(), ResourceLoader.gameImages[9].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[9].getWidth()) / 2, 35 + 31 * (i + 1), ResourceLoader.gameImages[9]);
                    }
                    else {
                        ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.gameImages[8].getWidth(), ResourceLoader.gameImages[8].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[8].getWidth()) / 2, 35 + 31 * (i + 1), ResourceLoader.gameImages[8]);
                    }
                    if (ResourceLoader.timeRecord[i << 1] == 1) {
                        drawOutlinedText(g, (time[0] < 10 ? "0" : "") + time[0] + "：" + (time[1] < 10 ? "0" : "") + time[1] + "：" + (time[2] < 10 ? "0" : "") + time[2], GameMenu.menuWidth >> 1, 43 + (i + 1) * 31, 16777215, 17);
                    }
                    else {
                        drawOutlinedText(g, "无记录", GameMenu.menuWidth >> 1, 43 + (i + 1) * 31, 16777215, 17);
                    }
                }
                break;
            }
            case 3: {
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                g.drawImage(ResourceLoader.gameImages[24], GameMenu.menuWidth >> 1, 60, 17);
                // The bar is clipped to volume * 60 / 100 + 5 pixels, so volume 50 shows 35. The
                // bar's 5-pixel end piece is drawn just past that edge.
                g.setClip((GameMenu.menuWidth - ResourceLoader.gameImages[25].getWidth()) / 2, 105, SoundPlayer.volume * 60 / 100 + 5, 7);
                g.drawImage(ResourceLoader.gameImages[25], GameMenu.menuWidth >> 1, 105, 17);
                ResourceLoader.drawImageClipped(g, ResourceLoader.gameImages[25].getWidth() - 5, 0, 5, ResourceLoader.gameImages[25].getHeight(), (GameMenu.menuWidth - ResourceLoader.gameImages[25].getWidth()) / 2 + SoundPlayer.volume * 60 / 100 + 5, 105, ResourceLoader.gameImages[25]);
                return;
            }
            case 4: {
                g.setColor(29103);
                // Help lines are centred, 21 pixels apart from y 30.
                for (int i = 0; i < GameMenu.helpTexts.length; ++i) {
                    g.drawString(GameMenu.helpTexts[i], GameMenu.menuWidth >> 1, 30 + i * 21, 17);
                }
                break;
            }
            case 5: {
                return;
            }
            case 6: {
                drawMessage(g);
                return;
            }
            case 7: {
                g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                g.drawImage(ResourceLoader.gameImages[14], GameMenu.menuWidth >> 1, GameMenu.menuHeight >> 1, 3);
                g.setColor(41915);
                g.drawString("是否覆盖记录！", GameMenu.menuWidth >> 1, GameMenu.menuHeight - 40 >> 1, 17);
                // The marker moves 55 pixels right for the second answer.
                g.drawImage(ResourceLoader.gameImages[4], (GameMenu.menuWidth >> 1) - 40 + GameMenu.overwriteChoice * 55, (GameMenu.menuHeight >> 1) + 7, 20);
                g.setColor(41915);
                g.drawString("是", (GameMenu.menuWidth >> 1) - 30, GameMenu.menuHeight >> 1, 20);
                g.setColor(41915);
                g.drawString("否", (GameMenu.menuWidth >> 1) + 25, GameMenu.menuHeight >> 1, 20);
                break;
            }
            case 8: {
                g.setColor(16711680);
                g.drawString("确定要返回", GameMenu.menuWidth >> 1, 40, 17);
                g.drawString("主菜单吗？", GameMenu.menuWidth >> 1, 60, 17);
                // The two answers sit in the bottom corners, one font height plus 3 pixels above
                // the bottom edge.
                g.drawString("是", 6, GameMenu.menuHeight - Game.font.getHeight() - 3, 20);
                g.drawString("否", GameMenu.menuWidth - Game.font.stringWidth("否") - 6, GameMenu.menuHeight - Game.font.getHeight() - 3, 20);
                return;
            }
        }
    }
    
    /**
     * Shows statusMessage centred in box image 14; it is shared by the equipment, bag, system and
     * shop pages.
     */
    private static void drawMessage(final Graphics g) {
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        g.drawImage(ResourceLoader.gameImages[14], GameMenu.menuWidth >> 1, GameMenu.menuHeight >> 1, 3);
        // Messages ending in the failure suffix get a different colour from the others.
        if (GameMenu.statusMessage.endsWith("失败")) {
            g.setColor(16711680);
        }
        else {
            g.setColor(41915);
        }
        g.drawString(GameMenu.statusMessage, GameMenu.menuWidth >> 1, GameMenu.menuHeight - 20 >> 1, 17);
    }
    
    /**
     * Key handling for the shop. shopState 0 chooses between buy (shopTab 0) and sell (shopTab 1),
     * 1 is the buy list, 2 the sell list, 3 the quantity box and 4 the result.
     */
    static void handleShopKey(final int key) {
        // tabCount is how many buy categories the current display mode offers: one in mode 0, six
        // in mode 1.
        int tabCount = 1;
        switch (GameMenu.displayMode) {
            case 0: {
                tabCount = 1;
                break;
            }
            case 1: {
                tabCount = 6;
                break;
            }
        }
        switch (GameMenu.shopState) {
            case 0: {
                switch (key) {
                    case 2:
                    case 5: {
                        // Entering either list resets the cursor, window, category and animation.
                        // It does not refill itemSlots, so the list shows what the last refresh
                        // left there.
                        GameMenu.shopFirstRow = 0;
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopCategory = 0;
                        GameMenu.animFrame = 0;
                        switch (GameMenu.shopTab) {
                            case 0: {
                                GameMenu.shopState = 1;
                                return;
                            }
                            case 1: {
                                GameMenu.shopState = 2;
                                break;
                            }
                        }
                        return;
                    }
                    case 3: {
                        // shopTab wraps over 0 and 1, and the list is refilled for the new side
                        // right away.
                        GameMenu.shopTab = ResourceLoader.previousWrapIndex(0, 1, GameMenu.shopTab);
                        GameMenu.shopFirstRow = 0;
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopCategory = 0;
                        refreshShopTab();
                        return;
                    }
                    case 4: {
                        GameMenu.shopTab = ResourceLoader.nextWrapIndex(0, 1, GameMenu.shopTab);
                        GameMenu.shopFirstRow = 0;
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopCategory = 0;
                        refreshShopTab();
                        return;
                    }
                    case 6: {
                        GameMenu.shopTab = 0;
                        GameMenu.shopFirstRow = 0;
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopCategory = 0;
                        GameMenu.animFrame = 0;
                        // Key 6 clears the shop fields and calls Game.changeMode(0).
                        Game.changeMode(0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                switch (key) {
                    case 1: {
                        // Key 1 on the first row leaves the list, refilling the whole catalogue in
                        // mode 0 or category 0's list in mode 1.
                        if (GameMenu.shopCursor == 0) {
                            switch (GameMenu.displayMode) {
                                case 0: {
                                    refreshShopList(ResourceLoader.shopLists[0]);
                                    break;
                                }
                                case 1: {
                                    refreshShopList(ResourceLoader.shopLists[1]);
                                    break;
                                }
                            }
                            GameMenu.shopState = 0;
                        }
                        else {
                            GameMenu.shopCursor = ResourceLoader.previousIndex(0, GameMenu.shopCursor);
                            GameMenu.shopCursorRow = ResourceLoader.previousIndex(0, GameMenu.shopCursorRow);
                            GameMenu.shopFirstRow = GameMenu.shopCursor - GameMenu.shopCursorRow;
                        }
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 2: {
                        if (GameMenu.shopCursor < GameMenu.listSize - 1) {
                            ++GameMenu.shopCursor;
                            if (GameMenu.shopCursorRow < GameMenu.listSize - 1 && GameMenu.shopCursorRow < GameMenu.visibleRows - 1) {
                                ++GameMenu.shopCursorRow;
                            }
                        }
                        GameMenu.shopFirstRow = GameMenu.shopCursor - GameMenu.shopCursorRow;
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 3: {
                        // In mode 1 each category has its own id list, shopLists[category + 1]. In
                        // mode 0 there is only category 0 and the list is not refilled.
                        GameMenu.shopCategory = ResourceLoader.previousWrapIndex(0, tabCount - 1, GameMenu.shopCategory);
                        if (GameMenu.displayMode == 1) {
                            refreshShopList(ResourceLoader.shopLists[GameMenu.shopCategory + 1]);
                        }
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopFirstRow = 0;
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 4: {
                        GameMenu.shopCategory = ResourceLoader.nextWrapIndex(0, tabCount - 1, GameMenu.shopCategory);
                        if (GameMenu.displayMode == 1) {
                            refreshShopList(ResourceLoader.shopLists[GameMenu.shopCategory + 1]);
                        }
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopFirstRow = 0;
                        GameMenu.animFrame = 0;
                        return;
                    }
                    // Key 5 opens the quantity box at quantity 0, which stands for one item.
                    case 5: {
                        GameMenu.animFrame = 0;
                        GameMenu.quantity = 0;
                        GameMenu.shopState = 3;
                        return;
                    }
                    case 6: {
                        refreshShopTab();
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopFirstRow = 0;
                        GameMenu.shopState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                switch (key) {
                    case 1: {
                        if (GameMenu.shopCursor == 0) {
                            refreshListByTab(0);
                            GameMenu.shopState = 0;
                        }
                        else {
                            GameMenu.shopCursor = ResourceLoader.previousIndex(0, GameMenu.shopCursor);
                            GameMenu.shopCursorRow = ResourceLoader.previousIndex(0, GameMenu.shopCursorRow);
                            GameMenu.shopFirstRow = GameMenu.shopCursor - GameMenu.shopCursorRow;
                        }
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 2: {
                        if (GameMenu.shopCursor < GameMenu.listSize - 1) {
                            ++GameMenu.shopCursor;
                            if (GameMenu.shopCursorRow < GameMenu.listSize - 1 && GameMenu.shopCursorRow < GameMenu.visibleRows - 1) {
                                ++GameMenu.shopCursorRow;
                            }
                        }
                        GameMenu.shopFirstRow = GameMenu.shopCursor - GameMenu.shopCursorRow;
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 3: {
                        // The sell side uses the bag's seven tabs, so shopCategory 0 to 6 follows
                        // the bag tab layout.
                        refreshListByTab(GameMenu.shopCategory = ResourceLoader.previousWrapIndex(0, 6, GameMenu.shopCategory));
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopFirstRow = 0;
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 4: {
                        refreshListByTab(GameMenu.shopCategory = ResourceLoader.nextWrapIndex(0, 6, GameMenu.shopCategory));
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopFirstRow = 0;
                        GameMenu.animFrame = 0;
                        return;
                    }
                    case 5: {
                        // Empty entries cannot be sold.
                        if (GameMenu.itemSlots[GameMenu.shopCursor] != -1) {
                            GameMenu.animFrame = 0;
                            GameMenu.quantity = 0;
                            GameMenu.shopState = 3;
                        }
                        return;
                    }
                    case 6: {
                        refreshListByTab(0);
                        GameMenu.shopCursorRow = 0;
                        GameMenu.shopCursor = 0;
                        GameMenu.shopFirstRow = 0;
                        GameMenu.shopState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                // maxQuantity is the highest quantity index. Buying allows 0 to 99, up to 100 at
                // once, and selling allows up to the number owned: a stack of 5 gives 0 to 4.
                int[] item = null;
                int maxQuantity;
                if (GameMenu.shopTab == 0) {
                    maxQuantity = 99;
                }
                else if (GameMenu.shopCategory == 0) {
                    item = Player.items[GameMenu.itemSlots[GameMenu.shopCursor]];
                    maxQuantity = item[4] - 1;
                }
                else {
                    item = Player.gear[GameMenu.itemSlots[GameMenu.shopCursor]];
                    maxQuantity = item[item.length - 1] - 1;
                }
                switch (key) {
                    case 3: {
                        GameMenu.quantity = ResourceLoader.previousWrapIndex(0, maxQuantity, GameMenu.quantity);
                        return;
                    }
                    case 4: {
                        GameMenu.quantity = ResourceLoader.nextWrapIndex(0, maxQuantity, GameMenu.quantity);
                        return;
                    }
                    case 5: {
                        if (GameMenu.shopTab == 0) {
                            // shopPrice is set by drawShop for the current quantity while it draws
                            // state 3, so this check uses the price from the last drawn frame.
                            if (Player.gold >= GameMenu.shopPrice) {
                                // goods is the catalogue row, and addItem runs quantity + 1 times,
                                // once per unit.
                                final int[] goods = ResourceLoader.shopItems[GameMenu.itemSlots[GameMenu.shopCursor]];
                                GameMenu.statusMessage = "购买成功";
                                System.out.println("data[0] = " + goods[0]);
                                System.out.println("data[1] = " + goods[1]);
                                for (int i = 0; i <= GameMenu.quantity; ++i) {
                                    Player.addItem(goods[0], goods[1], goods[2], ResourceLoader.shopItems[goods[0]][ResourceLoader.shopItems[goods[0]].length - 1], -1);
                                }
                                // Gold is taken only after every unit has been added.
                                Player.spendGold(GameMenu.shopPrice);
                            }
                            else {
                                GameMenu.statusMessage = "购买失败!金钱不足";
                            }
                        }
                        else {
                            // Selling removes quantity + 1 units from the same row, pays the
                            // halved price set in drawShop, and refills the list because rows may
                            // have gone.
                            GameMenu.statusMessage = "出售成功";
                            for (int i = 0; i <= GameMenu.quantity; ++i) {
                                Player.removeItem(GameMenu.itemSlots[GameMenu.shopCursor], item[1]);
                            }
                            Player.addGold(GameMenu.shopPrice);
                            GameMenu.shopCursorRow = 0;
                            GameMenu.shopCursor = 0;
                            GameMenu.shopFirstRow = 0;
                            refreshListByTab(GameMenu.shopCategory);
                        }
                        GameMenu.shopState = 4;
                        return;
                    }
                    case 6: {
                        if (GameMenu.shopTab == 0) {
                            GameMenu.shopState = 1;
                            return;
                        }
                        GameMenu.shopState = 2;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 4: {
                // Any key but 0 closes the result and returns to the list of the current side.
                if (key == 0) {
                    return;
                }
                if (GameMenu.shopTab == 0) {
                    GameMenu.shopState = 1;
                    return;
                }
                GameMenu.shopState = 2;
                break;
            }
        }
    }
    
    /**
     * Refills itemSlots for the side in shopTab: the catalogue list for the display mode on the
     * buy side, the bag's consumables tab on the sell side.
     */
    static void refreshShopTab() {
        switch (GameMenu.shopTab) {
            case 0: {
                switch (GameMenu.displayMode) {
                    case 0: {
                        refreshShopList(ResourceLoader.shopLists[0]);
                        return;
                    }
                    case 1: {
                        refreshShopList(ResourceLoader.shopLists[1]);
                        break;
                    }
                }
                return;
            }
            case 1: {
                refreshListByTab(0);
                break;
            }
        }
    }
    
    /**
     * Draws the shop each frame: two side tabs with the selected one drawn from image 1 two pixels
     * higher, the gold total, then the page for shopState.
     */
    static void drawShop(final Graphics g) {
        ++GameMenu.frameTick;
        GameMenu.menuWidth = ResourceLoader.gameImages[0].getWidth();
        GameMenu.menuHeight = ResourceLoader.gameImages[0].getHeight();
        g.translate((240 - GameMenu.menuWidth) / 2, (320 - GameMenu.menuHeight) / 2);
        g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
        g.drawImage(ResourceLoader.gameImages[0], 0, 0, 20);
        for (int i = 0; i < 2; ++i) {
            if (GameMenu.shopTab == i) {
                g.drawImage(ResourceLoader.shopImages[1], 5 + i * 30, 5, 20);
            }
            else {
                g.drawImage(ResourceLoader.shopImages[0], 5 + i * 30, 7, 20);
            }
        }
        g.drawImage(ResourceLoader.shopImages[3], 90, 7, 20);
        for (int i = 0; i < 2; ++i) {
            ResourceLoader.drawImageClipped(g, i * ResourceLoader.shopImages[2].getWidth() / 2, 0, ResourceLoader.shopImages[2].getWidth() / 2, ResourceLoader.shopImages[2].getHeight(), 6 + i * 30, 8, ResourceLoader.shopImages[2]);
        }
        // Gold is centred on x 140 by subtracting half its digit width, so 1234 with 10-pixel
        // digits starts at 120.
        drawNumber(g, Player.gold, 140 - ("" + Player.gold).length() * ResourceLoader.gameImages[17].getWidth() / 10 / 2, 13, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
        g.setClip(0, 0, 240, 320);
        try {
            switch (GameMenu.shopState) {
                case 0: {
                    drawGoodsList(g, GameMenu.shopCategory, GameMenu.shopCursor, GameMenu.shopCursorRow, GameMenu.shopFirstRow);
                    break;
                }
                case 1: {
                    // Mode 0 animates row 0 and mode 1 row category + 1, matching how
                    // drawGoodsList picks its icon rows.
                    if (GameMenu.frameCounter > GameMenu.animDelay) {
                        GameMenu.frameCounter = 0;
                        switch (GameMenu.displayMode) {
                            case 0: {
                                if (!isAnimDone(GameMenu.shopCategory)) {
                                    ++GameMenu.animFrame;
                                    break;
                                }
                                GameMenu.animFrame = 0;
                                break;
                            }
                            case 1: {
                                if (!isAnimDone(GameMenu.shopCategory + 1)) {
                                    ++GameMenu.animFrame;
                                    break;
                                }
                                GameMenu.animFrame = 0;
                                break;
                            }
                        }
                    }
                    else {
                        ++GameMenu.frameCounter;
                    }
                    drawGoodsList(g, GameMenu.shopCategory, GameMenu.shopCursor, GameMenu.shopCursorRow, GameMenu.shopFirstRow);
                    break;
                }
                case 2: {
                    // The sell side uses the bag tab rows directly.
                    if (GameMenu.frameCounter > GameMenu.animDelay) {
                        GameMenu.frameCounter = 0;
                        if (!isAnimDone(GameMenu.shopCategory)) {
                            ++GameMenu.animFrame;
                        }
                        else {
                            GameMenu.animFrame = 0;
                        }
                    }
                    else {
                        ++GameMenu.frameCounter;
                    }
                    drawGoodsList(g, GameMenu.shopCategory, GameMenu.shopCursor, GameMenu.shopCursorRow, GameMenu.shopFirstRow);
                    break;
                }
                case 3: {
                    int[] item;
                    if (GameMenu.shopTab == 0) {
                        item = ResourceLoader.shopItems[GameMenu.itemSlots[GameMenu.shopCursor]];
                    }
                    else if (GameMenu.shopCategory == 0) {
                        item = Player.items[GameMenu.itemSlots[GameMenu.shopCursor]];
                    }
                    else {
                        item = Player.gear[GameMenu.itemSlots[GameMenu.shopCursor]];
                    }
                    // selling pays half the price
                    GameMenu.shopPrice = ResourceLoader.shopItems[item[0]][3] * (GameMenu.quantity + 1);
                    if (GameMenu.shopTab == 1) {
                        GameMenu.shopPrice /= 2;
                    }
                    drawGoodsList(g, GameMenu.shopCategory, GameMenu.shopCursor, GameMenu.shopCursorRow, GameMenu.shopFirstRow);
                    g.setClip(0, 0, GameMenu.menuWidth, GameMenu.menuHeight);
                    g.drawImage(ResourceLoader.gameImages[33], GameMenu.menuWidth >> 1, 80, 17);
                    g.drawImage(ResourceLoader.shopImages[3], GameMenu.menuWidth / 2, 150, 17);
                    g.setColor(34712);
                    g.drawString("数量", GameMenu.menuWidth >> 1, 100, 17);
                    // The quantity markers blink on 6 of every 10 frames.
                    if (GameMenu.tickPhase(10) <= 5) {
                        g.drawImage(ResourceLoader.gameImages[4], GameMenu.menuWidth / 2 + 20, 130, 20);
                        ResourceLoader.drawRegionClipped(g, 0, 0, ResourceLoader.gameImages[4].getWidth(), ResourceLoader.gameImages[4].getHeight(), GameMenu.menuWidth / 2 - 30, 130, ResourceLoader.gameImages[4], 2);
                    }
                    // The quantity shown is quantity + 1, centred on the middle of the menu.
                    drawNumber(g, 1 + GameMenu.quantity, GameMenu.menuWidth / 2 - ("" + (1 + GameMenu.quantity)).length() * ResourceLoader.gameImages[17].getWidth() / 10 / 2, 130, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    drawNumber(g, GameMenu.shopPrice, GameMenu.menuWidth / 2, 156, ResourceLoader.gameImages[17].getWidth() / 10, ResourceLoader.gameImages[17].getHeight(), ResourceLoader.gameImages[17]);
                    break;
                }
                case 4: {
                    drawMessage(g);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (final Exception exception) {
            // The printed error names the shop state with these labels.
            String stateName = "";
            switch (GameMenu.shopState) {
                case 0: {
                    stateName = "SHOP_SELECT";
                    break;
                }
                case 1: {
                    stateName = "SHOP_BUY";
                    break;
                }
                case 2: {
                    stateName = "SHOP_SALE";
                    break;
                }
                case 3: {
                    stateName = "SHOP_MENU";
                    break;
                }
                case 4: {
                    stateName = "SHOP_HINT";
                    break;
                }
            }
            System.out.println("drawShop error State == >> " + stateName + "  ;Exception == " + exception);
        }
    }
    
    // Frame counter modulo period, used for blinking and animation timing.
    static int tickPhase(final int period) {
        // frameTick 23 with period 10 gives 3, which falls in the visible part, 0 to 5, of the
        // blink tests.
        if (GameMenu.frameTick > 10000) {
            GameMenu.frameTick = 0;
        }
        return GameMenu.frameTick % period;
    }
    
    // Arrow showing whether a stat would go down, up or stay the same.
    private static void drawCompareIcon(final Graphics g, final int[] compareValues, final int x, final int y) {
        // The arrow image has three frames across: 0 for a rise, 1 for a fall and 2 for no change.
        final int width = ResourceLoader.gameImages[31].getWidth() / 3;
        final int height = ResourceLoader.gameImages[31].getHeight();
        if (compareValues[0] < compareValues[1]) {
            ResourceLoader.drawImageClipped(g, 0, 0, width, height, x, y, ResourceLoader.gameImages[31]);
            return;
        }
        if (compareValues[0] > compareValues[1]) {
            ResourceLoader.drawImageClipped(g, width, 0, width, height, x, y, ResourceLoader.gameImages[31]);
            return;
        }
        ResourceLoader.drawImageClipped(g, width << 1, 0, width, height, x, y, ResourceLoader.gameImages[31]);
    }
    
    // Adds the new item's bonuses to the hero and takes away those of the replaced one (-1 for none).
    private static void applyStatChange(final int kind, final int newItem, final int oldItem, final int heroIndex) {
        // Calling it again with newItem and oldItem swapped undoes an earlier call, which is how a
        // failed unequip restores the stats. Kinds 1 to 3 and 10 change nothing here.
        final Character hero = Game.heroes[heroIndex];
        switch (kind) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                if (newItem != -1) {
                    if (oldItem != -1) {
                        // Armour adds the difference in eight columns: defense 5, attack 6, speed
                        // 7, hit 8, crit 9, dodge 10, max hp 11 and max mp 12.
                        hero.defense += ResourceLoader.shopItems[newItem][5] - ResourceLoader.shopItems[oldItem][5];
                        hero.attack += ResourceLoader.shopItems[newItem][6] - ResourceLoader.shopItems[oldItem][6];
                        hero.speed += ResourceLoader.shopItems[newItem][7] - ResourceLoader.shopItems[oldItem][7];
                        hero.hit += ResourceLoader.shopItems[newItem][8] - ResourceLoader.shopItems[oldItem][8];
                        hero.crit += ResourceLoader.shopItems[newItem][9] - ResourceLoader.shopItems[oldItem][9];
                        hero.dodge += ResourceLoader.shopItems[newItem][10] - ResourceLoader.shopItems[oldItem][10];
                        hero.maxHp += ResourceLoader.shopItems[newItem][11] - ResourceLoader.shopItems[oldItem][11];
                        hero.maxMp += ResourceLoader.shopItems[newItem][12] - ResourceLoader.shopItems[oldItem][12];
                        return;
                    }
                    hero.defense += ResourceLoader.shopItems[newItem][5];
                    hero.attack += ResourceLoader.shopItems[newItem][6];
                    hero.speed += ResourceLoader.shopItems[newItem][7];
                    hero.hit += ResourceLoader.shopItems[newItem][8];
                    hero.crit += ResourceLoader.shopItems[newItem][9];
                    hero.dodge += ResourceLoader.shopItems[newItem][10];
                    hero.maxHp += ResourceLoader.shopItems[newItem][11];
                    hero.maxMp += ResourceLoader.shopItems[newItem][12];
                    return;
                }
                hero.defense -= ResourceLoader.shopItems[oldItem][5];
                hero.attack -= ResourceLoader.shopItems[oldItem][6];
                hero.speed -= ResourceLoader.shopItems[oldItem][7];
                hero.hit -= ResourceLoader.shopItems[oldItem][8];
                hero.crit -= ResourceLoader.shopItems[oldItem][9];
                hero.dodge -= ResourceLoader.shopItems[oldItem][10];
                hero.maxHp -= ResourceLoader.shopItems[oldItem][11];
                hero.maxMp -= ResourceLoader.shopItems[oldItem][12];
                return;
            }
            case 21:
            case 22:
            case 23: {
                if (newItem != -1) {
                    if (oldItem != -1) {
                        // Weapons use columns 5 to 7 for attack, hit and crit, so swapping a +12
                        // weapon for a +20 one adds 8 attack.
                        hero.attack += ResourceLoader.shopItems[newItem][5] - ResourceLoader.shopItems[oldItem][5];
                        hero.hit += ResourceLoader.shopItems[newItem][6] - ResourceLoader.shopItems[oldItem][6];
                        hero.crit += ResourceLoader.shopItems[newItem][7] - ResourceLoader.shopItems[oldItem][7];
                        return;
                    }
                    hero.attack += ResourceLoader.shopItems[newItem][5];
                    hero.hit += ResourceLoader.shopItems[newItem][6];
                    hero.crit += ResourceLoader.shopItems[newItem][7];
                    return;
                }
                hero.attack -= ResourceLoader.shopItems[oldItem][5];
                hero.hit -= ResourceLoader.shopItems[oldItem][6];
                hero.crit -= ResourceLoader.shopItems[oldItem][7];
                break;
            }
        }
    }
    
    // Draws the label picture for a stat name; the image holds 11 labels stacked vertically.
    private static void drawStatIcon(final Graphics g, final String label, final int x, final int y, final Image img) {
        // The label text is matched against eleven names, and the match gives the band index in
        // the image.
        int index;
        if (label.equals("攻击")) {
            index = 0;
        }
        else if (label.equals("防御")) {
            index = 1;
        }
        else if (label.equals("闪避")) {
            index = 2;
        }
        else if (label.equals("速度")) {
            index = 3;
        }
        else if (label.equals("暴击")) {
            index = 4;
        }
        else if (label.equals("命中")) {
            index = 5;
        }
        else if (label.equals("回血")) {
            index = 6;
        }
        else if (label.equals("回魔")) {
            index = 7;
        }
        else if (label.equals("怒气")) {
            index = 8;
        }
        else if (label.equals("生命")) {
            index = 9;
        }
        else if (label.equals("魔法")) {
            index = 10;
        }
        else {
            index = -1;
        }
        // Each band is the image height over 11, so a 220-pixel image gives 20-pixel bands and
        // index 4 starts at 80. An unknown label draws nothing and prints a message.
        if (index != -1) {
            ResourceLoader.drawImageClipped(g, 0, img.getHeight() / 11 * index, img.getWidth(), img.getHeight() / 11, x, y, img);
            return;
        }
        System.out.println("你画错了,没有这个字!!!!");
    }
    
    /**
     * Lists every gear row whose kind column equals type, in gear order, after clearing the
     * buffer.
     */
    private static void refreshListByType(final int type) {
        for (int i = 0; i < GameMenu.itemSlots.length; ++i) {
            GameMenu.itemSlots[i] = -1;
        }
        GameMenu.listSize = 0;
        for (int i = 0; i < Player.gear.length; ++i) {
            if (Player.gear[i][1] == type) {
                final int free;
                if ((free = findFreeListSlot()) != -1) {
                    GameMenu.itemSlots[free] = i;
                }
                // listSize counts every match, including any that find no free buffer entry.
                ++GameMenu.listSize;
            }
        }
    }
    
    /**
     * Lists every row of Player.items whose column 0 and column 1 are both not -1, in row order.
     */
    private static void refreshListByBag(final int isConsumable) {
        for (int i = 0; i < GameMenu.itemSlots.length; ++i) {
            GameMenu.itemSlots[i] = -1;
        }
        GameMenu.listSize = 0;
        for (int i = 0; i < Player.items.length; ++i) {
            if (Player.items[i][0] != -1) {
                // Entries fill in order, so findFreeListSlot returns the next free entry until the
                // buffer is full.
                final int free = findFreeListSlot();
                if (Player.items[i][1] != -1) {
                    if (free != -1) {
                        GameMenu.itemSlots[free] = i;
                    }
                    ++GameMenu.listSize;
                }
            }
        }
    }
    
    /**
     * For each id in the given list, in that order, every catalogue row whose column 0 equals it
     * is listed, so the order of the list sets the display order.
     */
    private static void refreshShopList(final int[] ids) {
        for (int i = 0; i < GameMenu.itemSlots.length; ++i) {
            GameMenu.itemSlots[i] = -1;
        }
        GameMenu.listSize = 0;
        for (int i = 0; i < ids.length; ++i) {
            for (int k = 0; k < ResourceLoader.shopItems.length; ++k) {
                if (ResourceLoader.shopItems[k][0] == ids[i]) {
                    final int free;
                    if ((free = findFreeListSlot()) != -1) {
                        GameMenu.itemSlots[free] = k;
                    }
                    ++GameMenu.listSize;
                }
            }
        }
    }
    
    /**
     * Linear search for the first -1. Since the refresh methods fill from index 0 upward, it
     * returns the number of stored entries, or -1 once all 160 are used.
     */
    private static int findFreeListSlot() {
        for (int i = 0; i < GameMenu.itemSlots.length; ++i) {
            if (GameMenu.itemSlots[i] == -1) {
                return i;
            }
        }
        return -1;
    }
    
    // Scroll bar beside the list.
    private static void drawScrollBar(final Graphics g, final int cursor) {
        // The 66-pixel track is split into listSize equal steps, and the thumb is one step tall at
        // step * cursor. The remainder is added at every position but the first, so the last
        // position ends at the track's end. With 4 entries the step is 16 and the rest 2, so
        // cursor 3 sits at 84 + 50.
        g.setColor(16770180);
        int step = 0;
        int rest = 0;
        if (GameMenu.listSize != 0) {
            step = 66 / GameMenu.listSize;
            rest = 66 % GameMenu.listSize;
        }
        if (cursor == 0) {
            g.fillRect(164, 84 + step * cursor, 5, step);
            return;
        }
        g.fillRect(164, 84 + step * cursor + rest, 5, step);
    }
    
    // Draws a non-negative number digit by digit from a strip of ten digit frames.
    private static void drawNumber(final Graphics g, final int value, final int x, final int y, final int charWidth, final int charHeight, final Image source) {
        // Negative values draw nothing. Each digit picks its frame from the strip by value, and
        // digits overlap by one pixel, so with 10-pixel digits 205 draws at x, x + 9 and x + 18.
        if (value >= 0) {
            final String digits = String.valueOf(value);
            for (int i = 0; i < digits.length(); ++i) {
                Camera.drawFrame(g, i * (charWidth - 1) + x, y, charWidth, charHeight, Integer.parseInt(digits.substring(i, i + 1)), source);
            }
        }
    }
    
    /**
     * Draws the text once in colour 0, one pixel down and right as a shadow, then in the given
     * colour on top. The clip is reset to the full screen first, so earlier clips do not cut it.
     */
    private static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int color, final int anchor) {
        g.setClip(0, 0, 240, 320);
        g.setFont(Game.font);
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
