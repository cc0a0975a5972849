/*
 * Drives the party's walking sprite: direction commands queue a heading and a next state,
 * advanceFrame applies that state through setState, and update acts on the resulting status. Each
 * tick, update moves the lead actor, slides it around blocked tile corners, lets it ride the
 * moving map object, starts encounters with touched units, and keeps the camera clamped to the
 * map. Followers replay the leader's recorded position, facing and status from the shared history
 * ring, each reading at its own historyIndex. Static tables hold the shared inventory (items for
 * types below 11, gear for the rest), the three equipment rows and gold.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends SpriteBase
{
  /**
   * Held direction: 0 moves toward negative y, 1 positive y, 2 negative x and 3 positive x; -1
   * means none is held, as set by the default command and by route events.
   */
  private static int heading = -1;
  /**
   * Rows of {posX, posY, frameOffset, status} of actor 0, written in render at actor 0's
   * historyIndex and read back by each actor at its own index.
   */
  static int[][] history;
  /**
   * This actor's cursor into history; render wraps it to 0 once it passes the last row, and
   * resetFollowers spaces members apart by Game.historySpacing.
   */
  private int historyIndex;
  /**
   * Three routes of routeStride shorts each: scene id, four area values passed to
   * Game.overlapsPlayer and Game.hitTest, then a stage index or -1 in column 5 (0, 3 and 8 here).
   */
  private static short[] routeData = { 2, 176, 58, 46, 60, 0, 12, 404, 232, 50, 90, 3, 24, 136, 340, 80, 50, 8};
  private static int routeStride = 6;
  /**
   * True while state 3 is set; handleCommand accepts a new direction only when this is false or
   * the direction matches the current facing.
   */
  static boolean walking;
  /**
   * Three rows of 15 ids, where -1 marks an empty slot; resetTables puts a starting id in column 0
   * of each row.
   */
  static int[][] equipment = {
    { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
    { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
    { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
  static int gold;
  /**
   * Rows of {id, type, x, descIndex, count}; a row is free only when column 0 is -1, and the rows
   * start as zeros, so resetTables must run before addItem can find free rows.
   */
  static int[][] items = new int[20][5];
  /**
   * Rows use columns 0 to 3 as in items, columns 4 to 9 copied from the shop entry, and column 15
   * as the stack count.
   */
  static int[][] gear = new int[160][16];

  /**
   * Builds a party member whose animation tables are chosen by roleId; its position comes later
   * from resetFollowers or from the history replay in render.
   */
  public Player(int roleId, int historyIndex)
  {
    this.group = roleId;
    this.historyIndex = historyIndex;
    this.visible = true;
    this.active = true;
    this.width = 8;
    this.height = 8;
    this.frameDelay = 0;
    this.velY = 0;
    this.velX = 0;
  }

  public Player()
  {
    this.group = 0;
  }

  /**
   * Places the leader at (x, y), sets gold to startGold and enters state 1 facing 2; status and
   * nextStatus are both 1, so advanceFrame does not switch state on the first tick.
   */
  final void init(int x, int y, int z, int startGold)
  {
    SpriteBase.setStage(stage);
    this.posX = x;
    this.posY = y;
    gold = startGold;
    this.width = 8;
    this.height = 8;
    this.visible = true;
    this.active = true;
    this.frameOffset = 2;
    this.nextFrameOffset = 2;
    this.status = 1;
    this.nextStatus = 1;
    this.frameDelay = 0;
    this.velY = 0;
    this.velX = 0;
  }

  /**
   * Restores size, visibility and motion like init, but keeps position, facing and gold, and sets
   * ResourceLoader.placeSavedNpcs.
   */
  final void reset()
  {
    SpriteBase.setStage(stage);
    ResourceLoader.placeSavedNpcs = true;
    this.width = 8;
    this.height = 8;
    this.visible = true;
    this.active = true;
    this.frameDelay = 0;
    this.velY = 0;
    this.velX = 0;
  }

  /**
   * Zeroes history, then stacks every member on actor 0's spot in state 1 with historyIndex
   * historySpacing*j; spacing 5 gives indexes 0, 5, 10, a fixed gap that advanceHistory preserves
   * because it moves every cursor together.
   */
  static void resetFollowers()
  {
    int j;
    for (int i = 0; i < history.length; i++)
      for (j = 0; j < history[j].length; j++)
        history[i][j] = 0;
    // The loop starts at j = 0, so actor 0 itself gets index 0 and its own position.
    for (j = 0; j < Game.memberCount; j++)
    {
      Game.actors[j].historyIndex = (Game.historySpacing * j);
      Game.actors[j].status = 1;
      Game.actors[j].posX = Game.actors[0].posX;
      Game.actors[j].posY = Game.actors[0].posY;
    }
  }

  /**
   * Types below 11 go to items, and any other type goes to gear; an id already held only raises
   * its stack count, so a second add of id 4 after resetTables takes row 1 from 3 to 4.
   */
  static boolean addItem(int id, int type, int x, int descIndex, int slot)
  {
    int freeRow;
    int row;
    int column;
    int[] item;
    if (type < 11)
    {
      freeRow = -1;
      for (row = 0; row < items.length; row++)
      {
        if (items[row][0] == id)
        {
          column = 4; items[row][column] += 1;
          return true;
        }
        if ((freeRow == -1) && (items[row][0] == -1))
          freeRow = row;
      }
      // Reached only when no row held the id; with no row whose id is -1, the table is full and
      // nothing is written.
      if ((freeRow == -1) || (items[freeRow][0] != -1))
        return false;
      items[freeRow][0] = id;
      items[freeRow][1] = type;
      items[freeRow][2] = x;
      items[freeRow][3] = descIndex;
      items[freeRow][4] = 1;
      return true;
    }
    // The shop entry is looked up by id, so id must index ResourceLoader.shopItems.
    item = ResourceLoader.shopItems[id];
    for (row = 0; row < gear.length; row++)
    {
      if (gear[row][0] == id)
      {
        column = 15; gear[row][column] += 1;
        return true;
      }
    }
    // A slot other than -1 is written as given, so callers passing one must pass a free row.
    if (slot == -1)
      slot = findFreeGearRow();
    if (slot == -1)
      return false;
    gear[slot][0] = id;
    gear[slot][1] = type;
    gear[slot][2] = x;
    gear[slot][3] = descIndex;
    gear[slot][4] = item[4];
    gear[slot][15] = 1;
    // Types 11 to 15 copy shop columns 5 to 9; any other type copies only 5 to 7.
    switch (type)
    {
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
      gear[slot][5] = item[5];
      gear[slot][6] = item[6];
      gear[slot][7] = item[7];
      gear[slot][8] = item[8];
      gear[slot][9] = item[9];
      break;
    default:
      gear[slot][5] = item[5];
      gear[slot][6] = item[6];
      gear[slot][7] = item[7];
    }
    return true;
  }

  /**
   * First row whose id is -1, or -1 once all 160 rows are taken.
   */
  static int findFreeGearRow()
  {
    for (int i = 0; i < gear.length; i++)
      if (gear[i][0] == -1)
        return i;
    return -1;
  }

  /**
   * Decrements the stack count and clears the whole row to -1 only when the last one goes, so a
   * cleared row reads as free to addItem and findFreeGearRow.
   */
  static boolean removeItem(int index, int type)
  {
    if (type < 11)
    {
      if (items[index][0] != -1)
      {
        int i;
        int columns;
        if (items[index][4] > 1)
        {
          i = 4; items[index][i] -= 1;
        }
        else
        {
          columns = items[index].length;
          for (i = 0; i < columns; i++)
            items[index][i] = -1;
        }
        return true;
      }
      return false;
    }
    else
    {
      // An already free gear row gives false; any other path falls through to true.
      if (gear[index][0] != -1)
      {
        int k;
        int columns;
        if (gear[index][15] > 1)
        {
          k = 15; gear[index][k] -= 1;
        }
        else
        {
          columns = gear[index].length;
          for (k = 0; k < columns; k++)
          {
            gear[index][k] = -1;
          }
        }

      }
      else
      {
        return false;
      }
    }
    return true;
  }

  static void addGold(int amount)
  {
    gold += amount;
  }

  /**
   * Nothing bounds the result, so gold goes negative when amount exceeds it.
   */
  static void spendGold(int amount)
  {
    gold -= amount;
  }

  /**
   * Changing state always copies nextFrameOffset into frameOffset, so the held heading becomes the facing,
   * and resets frame and velocity before state-specific setup.
   */
  public final void setState(byte state)
  {
    this.status = state;
    this.frameOffset = this.nextFrameOffset;
    this.nextStatus = 1;
    this.frameIndex = 0;
    this.velX = 0;
    this.velY = 0;
    // State 1 clears walking, state 3 sets it and starts moving along frameOffset, and any other
    // state only keeps the reset done above.
    switch (this.status)
    {
    case 2:
    default:
      break;
    case 1:
      walking = false;
      break;
    case 3:
      walking = true;
      // In mode 10 the walk state only queues nextStatus 3 and leaves velocity at zero.
      if (Game.currentScreen == 10)
      {
        this.nextStatus = 3; return;
      }
      // The step is stepSizes[0] along the facing's axis; facing 2 with a step of 4 gives velX -4
      // and velY 0.
      switch (this.frameOffset)
      {
      case 0:
        this.velY = (-this.stepSizes[0]); break;
      case 1:
        this.velY = this.stepSizes[0]; break;
      case 2:
        this.velX = (-this.stepSizes[0]); break;
      case 3:
        this.velX = this.stepSizes[0];
      }
    }
  }

  /**
   * In state 2 the frame only advances once holdTicks drops below 0, so the pose holds for about 35
   * ticks after a state change.
   */
  final void advanceFrame()
  {
    // frameIndex runs from 0 up to getFrameCount inclusive before wrapping to 0, so a caller
    // setting it to getFrameCount lets the current cycle end.
    if (this.frameIndex < getFrameCount())
    {
      if (this.status == 2)
      {
        if (this.holdTicks < 0)
          this.frameIndex += 1;
        this.holdTicks -= 1;
      }
      else
      {
        this.frameIndex += 1; }
    }
    else
      this.frameIndex = 0;
    // nextStatus holds the requested next state; a mismatch switches to it here and reloads the holdTicks
    // timer.
    if (this.status != this.nextStatus)
    {
      this.holdTicks = 35;
      setState(this.nextStatus); }
  }

  final void update()
  {
    advanceFrame();
    // On screens 10 and 15 the sprite only animates; movement, encounters and map refresh are
    // skipped.
    if ((Game.currentScreen == 10) || (Game.currentScreen == 15)) return;
    switch (this.status)
    {
    case 2:
    default:
      break;
    // Idle: counts tickCount, and when mapObjects[0] is a group 1 object it carries the player
    // along with it, either while standing on it or while the player stands on impassable ground
    // as it moves unpaused.
    case 1:
      Game.tickCount += 1;
      if ((Game.mapObjects == null) || (Game.mapObjects[0].group != 1))
        break;
      if (Collision.isPlayerOnPlatform(Game.mapObjects[0].horizontalStep(Game.mapObjects[0].speed), Game.mapObjects[0].verticalStep(Game.mapObjects[0].speed)))
      {
        // An object direction of -1 lets the camera follow the player's own facing instead.
        Game.actors[0].move(Game.mapObjects[0].horizontalStep(Game.mapObjects[0].speed), Game.mapObjects[0].verticalStep(Game.mapObjects[0].speed), Game.mapObjects[0].direction == -1 ? this.frameOffset : Game.mapObjects[0].direction);

        break;
      }
      int[] cell;
      if ((Game.mapObjects[0].status == 1) && (Game.mapObjects[0].pauseTimer == 0))
      {
        cell = getBounds(false);
        if (!ResourceLoader.isPassable(cell))
          Game.actors[0].move(Game.mapObjects[0].horizontalStep(Game.mapObjects[0].speed), Game.mapObjects[0].verticalStep(Game.mapObjects[0].speed), Game.mapObjects[0].direction == -1 ? this.frameOffset : Game.mapObjects[0].direction);
      }
      break;
    // Walking: after route checks, the first matching case wins: ride the object, touch an enemy,
    // touch a friendly unit, be carried off impassable ground, step ahead, or slide around a
    // corner.
    case 3:
      checkRouteAreas();
      Game.tickCount = 0;
      if ((Game.mapObjects != null) && (Game.mapObjects[0].group == 1) && (Collision.isPlayerOnPlatform(this.velX, this.velY)))
      {
        Game.actors[0].move(Game.mapObjects[0].horizontalStep(Game.mapObjects[0].speed) + this.velX, Game.mapObjects[0].verticalStep(Game.mapObjects[0].speed) + this.velY, Game.mapObjects[0].direction == -1 ? this.frameOffset : Game.mapObjects[0].direction);
      }
      else
      {
        int slot;
        // An enemy slot in status 2, or any slot while an encounter is already playing, does not
        // start a new one.
        if (((slot = Game.findOverlappingSlot(getBounds(true), 1)) != -1) && (Game.units[1][slot].status != 2) && (!Game.encounterPlaying))
        {
          setState((byte)1);
          Game.foeCount = Game.units[1][slot].getFoeCount();
          Game.activeUnitIndex = Game.units[1][slot].getSlot();
          Game.levelNumber = Game.units[1][slot].npcType;
          Game.units[1][Game.activeUnitIndex].active = false;
          EffectSprite.restartAt(Game.encounterEffect, 25, this.posX, this.posY);
          System.out.println("\u78B0\u649E\u5230\u4E86\u654C\u4EBA");
        }
        else if ((slot = Game.findOverlappingSlot(getBounds(true), 0)) != -1)
        {
          // Touching a group 0 unit stops the player and pauses that unit in its state 1.
          setState((byte)1);
          Game.units[0][slot].setPaused(true);
          Game.units[0][slot].setState((byte)1);
        }
        else if ((Game.mapObjects[0].group == 1) && (Game.mapObjects[0].status == 1) && (Game.mapObjects[0].pauseTimer == 0) && (!ResourceLoader.isPassable(getBounds(false))))
        {
          Game.actors[0].move(Game.mapObjects[0].horizontalStep(Game.mapObjects[0].speed), Game.mapObjects[0].verticalStep(Game.mapObjects[0].speed), Game.mapObjects[0].direction == -1 ? this.frameOffset : Game.mapObjects[0].direction);
        }
        else if (ResourceLoader.isPassable(getBounds(true)))
        {
          move();
          // A heading that differs from the facing turns the player at once by queueing it in
          // nextFrameOffset and re-entering state 3.
          if ((this.frameOffset != heading) && (heading != -1))
          {
            this.nextFrameOffset = heading;
            setState((byte)3);
          }
        }
        else if (!ResourceLoader.isPassable(getBounds(true)))
        {
          // slide around corners of blocked tiles next to the player

          int col = this.posX / Camera.tileSize;
          // The row is taken half a sprite height above posY.
          int row = (this.posY - this.height / 2) / Camera.tileSize;

          // For the held heading, entries 0 to 2 are the three tiles in the line ahead (0 and 2
          // the diagonals), and 3 and 4 the two side neighbours.
          byte[] around = new byte[5];

          // Border cells are skipped so the plus and minus one indexes stay inside tileMap.
          if ((row > 0) && (col > 0) && (row < Camera.tileMap.length - 1) && (col < Camera.tileMap[0].length - 1))
          {
            switch (heading)
            {
            case 0:
              around[0] = Camera.tileMap[(row - 1)][(col - 1)];
              around[1] = Camera.tileMap[(row - 1)][col];
              around[2] = Camera.tileMap[(row - 1)][(col + 1)];
              around[3] = Camera.tileMap[row][(col - 1)];
              around[4] = Camera.tileMap[row][(col + 1)];
              break;
            case 1:
              around[0] = Camera.tileMap[(row + 1)][(col - 1)];
              around[1] = Camera.tileMap[(row + 1)][col];
              around[2] = Camera.tileMap[(row + 1)][(col + 1)];
              around[3] = Camera.tileMap[row][(col - 1)];
              around[4] = Camera.tileMap[row][(col + 1)];
              break;
            case 2:
              around[0] = Camera.tileMap[(row - 1)][(col - 1)];
              around[1] = Camera.tileMap[row][(col - 1)];
              around[2] = Camera.tileMap[(row + 1)][(col - 1)];
              around[3] = Camera.tileMap[(row - 1)][col];
              around[4] = Camera.tileMap[(row + 1)][col];
              break;
            case 3:
              around[0] = Camera.tileMap[(row - 1)][(col + 1)];
              around[1] = Camera.tileMap[row][(col + 1)];
              around[2] = Camera.tileMap[(row + 1)][(col + 1)];
              around[3] = Camera.tileMap[(row - 1)][col];
              around[4] = Camera.tileMap[(row + 1)][col];
            }

            // With exactly one diagonal blocked, the player shifts 4 pixels sideways unless both
            // sides are blocked; heading 0 with the left diagonal blocked and the right side open
            // runs move(4, 0, 3).
            if (((isBlocked(around[0])) && (!isBlocked(around[2]))) || ((!isBlocked(around[0])) && (isBlocked(around[2]))))
            {
              switch (heading)
              {
              case 0:
              case 1:
                if ((isBlocked(around[3])) && (isBlocked(around[4]))) break;
                if ((isBlocked(around[0])) && (!isBlocked(around[4])))
                {
                  this.move(4, 0, 3);
                }
                else if ((isBlocked(around[2])) && (!isBlocked(around[3]))) {
                  this.move(-4, 0, 2); } break;
              case 2:
              case 3:
                if ((isBlocked(around[3])) && (isBlocked(around[4]))) break;
                if ((isBlocked(around[0])) && (!isBlocked(around[4])))
                {
                  this.move(0, 4, 1);
                }
                else if ((isBlocked(around[2])) && (!isBlocked(around[3]))) {
                  this.move(0, -4, 0);
                }
              }
            }
            else if ((!isBlocked(around[0])) && (!isBlocked(around[2])))
            {
              switch (heading)
              {
              case 0:
              case 1:
                if (!isBlocked(around[3]))
                  this.move(-4, 0, 2);
                else if (!isBlocked(around[4]))
                  this.move(4, 0, 3);
                else
                  this.move(4, 0, 3);
                break;
              case 2:
              case 3:
                if (!isBlocked(around[3]))
                  this.move(0, -4, 0);
                else if (!isBlocked(around[4]))
                  this.move(0, 4, 1);
                else {
                  this.move(0, 4, 1);
                }
              }

            }
            else if ((isBlocked(around[0])) && (isBlocked(around[2])) && (!isBlocked(around[1])))
            {
              switch (heading)
              {
              case 0:
              case 1:
                this.posX = (col * Camera.tileSize + this.width / 2);
                break;
              case 2:
              case 3:
                this.posY = (row * Camera.tileSize + this.height);
              }
            }
          }
        }
      }

      // Velocity is rebuilt from the facing each walking tick, so turns and corner moves above
      // leave it matching frameOffset.
      int xStep = stepSizes[0];
      int yStep = stepSizes[0];
      switch (this.frameOffset)
      {
      case 0:
        this.velX = 0;
        this.velY = (-yStep);
        break;
      case 1:
        this.velX = 0;
        this.velY = yStep;
        break;
      case 2:
        this.velX = (-xStep);
        this.velY = 0;
        break;
      case 3:
        this.velX = xStep;
        this.velY = 0;
      }
      break;
    }
    // Map objects refresh only when no enemy slot overlaps the player.
    if (Game.findOverlappingSlot(getBounds(true), 1) == -1)
      Game.refreshMapObjects();
  }

  /**
   * For each route, picks an effect id from GameData stage tables, with later checks overriding
   * earlier ones, then stops the player and fires event 2 with it when the scene matches and the
   * player touches the route's area; route 0 with stageStates[0] equal to 1 starts with
   * stages[0][10].
   */
  final void checkRouteAreas()
  {
    for (int i = 0; i < routeData.length / routeStride; i++)
    {
      int current = GameData.getCurrentStage(); int route = i; int mission = current; short effectId = -1;
      if ((GameData.stageStates[0] == 1) && (route == 0))
        effectId = GameData.stages[0][10];
      if ((GameData.stageStates[3] == 1) && (route == 1))
        effectId = GameData.stages[3][10];
      if ((GameData.stageStates[8] == 1) && (route == 2)) {
        effectId = GameData.stages[8][10];
      }
      // A route with a stage index uses that stage's column 11 while the stage is not in state 2,
      // or always when the current stage is 16, provided that entry is not -1.
      if ((Camera.getSceneId() == routeData[(route * routeStride)]) && (routeData[(route * routeStride + 5)] != -1) && ((GameData.stageStates[routeData[(route * routeStride + 5)]] != 2) || (GameData.getCurrentStage() == 16)) && (GameData.stages[routeData[(route * routeStride + 5)]][11] != -1))
      {
        effectId = GameData.stages[routeData[(route * routeStride + 5)]][11];
      }
      // When the current stage is in state 2 and the next is in state 0 with a column 10 entry,
      // routes without a stage take that entry, and route 8 takes stages[8][11] until stage 8
      // reaches state 2.
      if ((GameData.getCurrentStage() < GameData.stageStates.length - 1) && (GameData.stageStates[mission] == 2) && (GameData.stageStates[(mission + 1)] == 0) && (GameData.stages[(mission + 1)][10] != -1))
      {
        if (routeData[(route * routeStride + 5)] == -1)
        {
          effectId = GameData.stages[(mission + 1)][10];
        }
        else if ((routeData[(route * routeStride + 5)] == 8) && (GameData.stageStates[8] != 2))
        {
          effectId = GameData.stages[8][11];
        }

      }

      if ((GameData.stageStates[6] == 1) && (routeData[(route * routeStride + 5)] == -1))
      {
        effectId = GameData.stages[6][11];
      }

      short effect = effectId; if ((effectId != -1) &&
        (Camera.getSceneId() == routeData[(i * routeStride)]))
      {
        if ((Game.overlapsPlayer(routeData[(i * routeStride + 1)], routeData[(i * routeStride + 2)], routeData[(i * routeStride + 3)], routeData[(i * routeStride + 4)], true)) || (Game.hitTest(routeData[(i * routeStride + 1)], routeData[(i * routeStride + 2)], routeData[(i * routeStride + 3)], routeData[(i * routeStride + 4)], true)))
        {
          // Route 2 with mission 6 in state 1 queues dialog 5 of table 1 instead (Game.queuedDialog)
          // and leaves the loop at once.
          if ((i == 2) && (GameData.stageStates[6] == 1))
          {
            Game.queuedDialog = 5;
            return; } this.velX = 0;
          this.velY = 0;
          this.frameIndex = getFrameCount();
          setState((byte)1);
          // Clearing heading keeps update from turning and restarting the walk after the event.
          heading = -1;
          Game.triggerEvent(2, effect);
          Game.changeMode(6);
        }

      }

    }
  }

  /**
   * Applies the current velocity; only actor 0 moves the camera, so followers moved here leave the
   * view alone.
   */
  public final void move()
  {
    this.posX += this.velX;
    this.posY += this.velY;
    System.out.println("x = " + this.posX + " y = " + this.posY + " \u573A\u666F = " + Camera.getSceneId());
    if (equals(Game.actors[0]))
      clampCamera(this.frameOffset);
  }

  /**
   * Shifts by an explicit offset; the camera follows along direction's axis except on screen 10.
   */
  public final void move(int dx, int dy, int direction)
  {
    this.posX += dx;
    this.posY += dy;
    if (Game.currentScreen != 10)
      clampCamera(direction);
  }

  /**
   * Centres the view on the player along the moving axis, 120 pixels from the left or 160 from the
   * top, within a 240 by 320 view on 16-pixel tiles; posX 300 on a 40-column map gives camX 180,
   * inside the 0 to 400 range.
   */
  private void clampCamera(int direction)
  {
    int mapWidth = Camera.tileMap[0].length << 4;
    int mapHeight = Camera.tileMap.length << 4;
    int camX = 0;
    int camY = 0;
    int baseX = 0;
    int baseY = 0;
    switch (direction)
    {
    case 0:
    case 1:
      camY = this.posY - 160;
      baseX = camX = Camera.viewX;
      baseY = camY;
      break;
    case 2:
    case 3:
      camX = this.posX - 120;
      camY = Camera.viewY;
      baseX = camX;
      baseY = camY;
    }

    // while a unit path is active, follow the axis of the held heading
    if ((Game.mapObjects != null) && (Game.mapObjects[0].group == 1) && (Game.mapObjects[0].status == 1))
    {
      if ((heading == 0) || (heading == 1))
      {
        camX = baseX;
        camY = this.posY - 160;
      }
      else if ((heading == 2) || (heading == 3))
      {
        camX = this.posX - 120;
        camY = baseY;
      }
      else
      {
        camX = baseX;
        camY = baseY;
      }
    }
    // Keeps the 240 by 320 view inside the map; a map narrower than 240 pixels ends at 0 on the
    // first branch's upper bound.
    if (camX < 0)
      camX = 0;
    else if (camX > mapWidth - 240)
      camX = mapWidth - 240;
    if (camY < 0)
      camY = 0;
    else if (camY > mapHeight - 320)
      camY = mapHeight - 320;
    // For directions 0 to 3 only the moving axis is written, so the other axis keeps its current
    // view value.
    switch (direction)
    {
    case 0:
    case 1:
      Camera.viewY = camY;
      break;
    case 2:
    case 3:
      Camera.viewX = camX; break;
    default:
      Camera.viewX = (short)camX;
      Camera.viewY = (short)camY;
    }
  }

  /**
   * Records the leader's position, facing and status at its cursor, then places this actor at the
   * row under its own cursor; for the leader the two cursors name the same row, so it reads back
   * its own values.
   */
  final void render(Graphics g)
  {
    if (this.historyIndex > history.length - 1)
      this.historyIndex = 0;
    if (Game.actors[0].historyIndex > history.length - 1)
      Game.actors[0].historyIndex = 0;
    int replayIndex;
    if ((replayIndex = this.historyIndex) < 0)
      replayIndex = 0;
    // An actor found at index 1 or later advances its animation here.
    for (int j = 1; j < Game.actors.length; j++)
      if (equals(Game.actors[j]))
        Game.actors[j].advanceFrame();
    history[Game.actors[0].historyIndex][0] = Game.actors[0].posX;
    history[Game.actors[0].historyIndex][1] = Game.actors[0].posY;
    history[Game.actors[0].historyIndex][2] = Game.actors[0].frameOffset;
    history[Game.actors[0].historyIndex][3] = Game.actors[0].status;
    this.posX = history[replayIndex][0];
    this.posY = history[replayIndex][1];
    this.frameOffset = history[replayIndex][2];
    // Followers stop when the leader is idle; otherwise they take the status recorded in the
    // replayed row.
    if (Game.actors[0].status == 1)
      this.nextStatus = 1;
    else
      this.nextStatus = (byte)history[replayIndex][3];
    // Caps frameIndex so paintSelf never reads past the last frame.
    if (this.frameIndex > getFrameCount())
      this.frameIndex = getFrameCount();
    paintSelf(g);
  }

  /**
   * Moves this actor's cursor and every cursor from actors[1] onward by one, so each press records
   * one new history row.
   */
  private void advanceHistory()
  {
    this.historyIndex += 1;
    for (int j = 1; j < Game.actors.length; j++)
      Game.actors[j].historyIndex += 1;
  }

  /**
   * Commands 1 to 4 request headings 0 to 3 and take effect on the next advanceFrame; while
   * walking in another direction a press only advances history. Command 5 stops and talks to
   * Game.talkTarget, and any other value stops and clears the heading.
   */
  final void handleCommand(int command)
  {
    switch (command)
    {
    case 1:
      advanceHistory();
      if ((!walking) || (this.frameOffset == 0))
      {
        this.nextStatus = 3;
        this.nextFrameOffset = 0;
        heading = 0;
      }
      break;
    case 2:
      advanceHistory();
      if ((!walking) || (this.frameOffset == 1))
      {
        this.nextStatus = 3;
        this.nextFrameOffset = 1;
        heading = 1;
      }
      break;
    case 3:
      advanceHistory();
      if ((!walking) || (this.frameOffset == 2))
      {
        this.nextStatus = 3;
        this.nextFrameOffset = 2;
        heading = 2;
      }
      break;
    case 4:
      advanceHistory();
      if ((!walking) || (this.frameOffset == 3))
      {
        this.nextStatus = 3;
        this.nextFrameOffset = 3;
        heading = 3;
      }
      break;
    case 5:
      this.nextStatus = 1;
      this.velY = 0;
      this.velX = 0;
      Game.talkTo(Game.talkTarget);
      break;
    default:
      // Setting frameIndex to the frame count lets the current cycle end before idling.
      if (this.status != 1)
      {
        this.nextStatus = 1;
        this.frameIndex = getFrameCount();
      }
      this.velX = 0;
      this.velY = 0;
      heading = -1;
    }
  }

  /**
   * Circle test against the point (x, y - h/2): x 10, y 20, h 8 and radius 5 with the player at
   * (13, 20) give dx 3 and dy 4, and 25 <= 25 returns true.
   */
  public final boolean isInRange(int x, int y, int h, int radius)
  {
    int dx = this.posX - x;
    int dy = this.posY - (y - h / 2);
    if (dx * dx + dy * dy <= radius * radius)
      return true;
    return false;
  }

  final short getFrameIndex(int part)
  {
    return ResourceLoader.actorAnimations[this.group][part][this.frameIndex];
  }

  final short[] getFrameData(int part)
  {
    // Parts are numbered from 1, so part 1 reads entry 0.
    return ResourceLoader.actorFrames[this.group][(part - 1)];
  }

  /**
   * Each part has four entries in actorRects, so part p reads indexes 4*(|p|-1) to 4*(|p|-1)+3.
   */
  final short[] getPartData(int part, int variant)
  {
    short[] data = new short[4];
    int base = Math.abs(part) - 1;
    for (int i = 0; i < data.length; i++)
      data[i] = ResourceLoader.actorRects[this.group][((base << 2) + i)];
    return data;
  }

  final Image getImage(int index)
  {
    return ResourceLoader.actorImages[index];
  }

  /**
   * State 3 uses animation 4, states 0 to 2 use 0, and any other state gives -1.
   */
  final int getAnimIndex(int state)
  {
    switch (state)
    {
    case 3:
      return 4;
    case 0:
    case 1:
    case 2:
      return 0;
    }
    return -1;
  }

  /**
   * Puts the player just outside a box on the side opposite its facing; facing 2 with x 100, w 16
   * and width 8 gives posX 100 + 8 + 4 + 1 = 113.
   */
  public final void placeNear(int x, int y, int w, int h)
  {
    if (this.frameOffset == 2)
      this.posX = (x + (w >> 1) + (this.width >> 1) + 1);
    else if (this.frameOffset == 3)
      this.posX = (x - (w >> 1) - (this.width >> 1) - 1);
    else if (this.frameOffset == 0)
      this.posY = (y + this.height + 1);
    else if (this.frameOffset == 1)
      this.posY = (y - h - 1);
    clampCamera(this.frameOffset);
  }

  /**
   * Clears all inventory tables to -1, gives the starting equipment and two stacks of three items,
   * and raises hero stats. The stats are added, not assigned, so each call raises them again.
   */
  static void resetTables() {
    int j;
    int k;
    for (j = 0; j < items.length; j++)
      for (k = 0; k < items[j].length; k++)
        items[j][k] = -1;
    for (j = 0; j < gear.length; j++)
      for (k = 0; k < gear[j].length; k++)
        gear[j][k] = -1;
    try
    {
      for (j = 0; j < equipment.length; j++)
        for (k = 0; k < equipment[j].length; k++)
          equipment[j][k] = -1;
    } catch (Exception e) {
      System.out.println(" array er : " + e);
    }

    // Column 0 of slot row j gets 11 + 10j, so 11, 21 and 31: the starting weapons, whose
    // attack, hit and crit bonuses (columns 5 to 7, as in GameMenu.applyStatChange) follow.
    for (j = 0; j < equipment.length; j++)
      equipment[j][0] = (11 + j * 10);

    Game.heroes[0].attack += 14;
    Game.heroes[0].hit += 5;
    Game.heroes[0].crit += 1;
    Game.heroes[1].attack += 19;
    Game.heroes[1].hit += 8;
    Game.heroes[1].crit += 2;
    Game.heroes[2].attack += 21;
    Game.heroes[2].hit += 10;
    Game.heroes[2].crit += 2;

    // Starting stacks: id 0 as type 1 with count 3 in row 0, and id 4 as type 2 with count 3 in
    // row 1.
    items[0][0] = 0;
    items[0][1] = 1;
    items[0][2] = 0;
    items[0][3] = 145;
    items[0][4] = 3;

    items[1][0] = 4;
    items[1][1] = 2;
    items[1][2] = 0;
    items[1][3] = 149;
    items[1][4] = 3;
  }

  /**
   * Returns false for any tile in Camera.passableTiles and true only after the last entry fails to
   * match; an empty list gives false.
   */
  private static boolean isBlocked(byte tile)
  {
    // Negative tile values match their positive entries in passableTiles.
    int id = Math.abs(tile);
    int checked = 0;
    for (int j = 0; j < Camera.passableTiles.length; j++)
    {
      if (id == Camera.passableTiles[j])
      {
        return false;
      }
      if (checked >= Camera.passableTiles.length - 1)
      {
        return true;
      }
      checked++;
    }

    return false;
  }
}
