/*
 * Drives one map NPC. loadData fills its kind, position, facing, patrol route and foe count from a
 * six-short record, and updateWalker advances its animation and moves it according to status and
 * moveState. In walking status (3), routes 0 and -1 keep the velocity setState gave them, while a
 * positive route walks the x, y pairs in patrolPoints and waits waitTicks at each point. When a
 * tier-2 NPC's sight box overlaps the player, moveState becomes 2 and chaseTarget steps toward
 * actor 0. Contact copies the overlapped units[1] entry's foe data into Game. setState turns each
 * status change into a wander, walk or wait.
 */
package unnamed;

import java.io.DataInputStream;

public final class Npc extends SpriteBase
{

  /**
   * Reused sight box as x, y, width, height, rewritten by getEyesArea on every call so no array is
   * allocated per update.
   */
  private int[] eyesArea = new int[4];







  /**
   * Route number: 0 leaves the NPC not visible, -1 wanders freely, and a positive value indexes
   * patrolPoints. A patrolling NPC that loses the player during a chase is switched to -1.
   */
  private int patrolRoute;







  /**
   * Copied into Game.foeCount when a chase ends in contact. It is 1 for types 44 and 50, otherwise
   * one entry drawn from 1, 2, 2, 3, 3, 3.
   */
  private int foeCount;








  /**
   * While true, setState's idle branch neither wanders nor resumes walking, so the NPC stays
   * still.
   */
  private boolean paused;







  /**
   * Walk phase: 1 heading to a patrol point, 0 waiting at one, 2 chasing actor 0, -1 chase lost.
   * Route-0 NPCs only start wandering once this is -1.
   */
  private int moveState;






  /**
   * Paired with xReached. A target counts as reached only when both axes are done, and the chase
   * logic uses the pair to pick which axis to walk next.
   */
  private boolean yReached;




  /**
   * Chase strategy from chooseAxisMode: 1 steps on whichever axes are unfinished, 2 moves along x,
   * 3 moves along y, and -1 does neither.
   */
  private int axisMode;
  /**
   * Cleared on the first update of a chase so the axis flags are primed only once. It is set again
   * when the player escapes the sight box.
   */
  private boolean firstStep = true;

  private int targetX = 0;
  private int targetY = 0;
  /**
   * Shorts per NPC record; loadData reads indices 0 to 5.
   */
  static int recordLength;

  static int[] savedPlaces;
  /**
   * Index of the current target x in patrolPoints[patrolRoute], with its y at pathIndex + 1. It
   * advances by 2 per point and wraps to 0 after the last pair.
   */
  int pathIndex = 2;
  // Dialog row picked for this NPC by Game.talkTo.
  int dialogId;
  // Read after a won fight: non-zero lets the fight drop an item.
  int reward;


  /**
   * Slots start inactive, so updateWalker returns at once until loadData or resetPosition runs.
   */
  Npc()
  {
    active = false;
  }

  /**
   * Record layout: 0 type, 1 group, 2 and 3 position, 4 facing, 5 route. A negative facing keeps
   * the current position and facing. Status, animation, foe count and box size are all reset, so
   * this can reuse a slot.
   */
  final void loadData(short[] npcData, int slot)
  {
    this.slot = slot;
    npcType = npcData[0];
    group = npcData[1];

    //按种类设定动作帧间隔
    if (group == 34)
    {
      talkRadius = 54;
    }
    else if (group == 42)
    {
      talkRadius = 40;
    }
    else
    {
      talkRadius = 30;
    }
    if (npcData[4] >= 0)
    {
      posX = npcData[2];
      posY = npcData[3];
      nextFrameOffset = frameOffset = npcData[4];
    }

    patrolRoute = npcData[5];
    if (patrolRoute == 0)
    {
      visible = false;
    }
    else
    {
      visible = true;
    }

    // Types above 50 get an 8 by 8 box and the rest 20 by 20. Group 34 then overrides both with a
    // 50 by 16 box.
    if (npcType > 50)
    {
      width = 8;
      height = 8;
    }
    else
    {
      width = 20;
      height = 20;
    }

    //修改碰撞大小
    if (group == 34)
    {
      width = 50;
      height = 16;
    }

    active = true;


    if ((npcType == 44) || (npcType == 50))
    {
      foeCount = 1;
    }
    else
    {
      byte[] foeCounts =
      {
        1, 2, 2, 3, 3, 3
      };
      int value = ResourceLoader.randomRange(0, foeCounts.length - 1);
      foeCount = foeCounts[value];
    }

    // Starts idle with its last reached point set to the start. A positive route therefore begins
    // a leg on its first walking update whenever the first target differs from here.
    status = 1;
    nextStatus = 1;
    lastX = posX;
    lastY = posY;

    moveState = 0;
    frameIndex = 0;

    hidden = false;
    // Hold length used by advanceAnimation while status is 2.
    holdTicks = 35;
  }

  /**
   * Places the NPC from a route entry laid out as facing, x, y, and gives it a 12 by 12 box. Type,
   * route and foe count keep their earlier values.
   */
  final void resetPosition(short[] npcData, short[] route)
  {
    group = npcData[1];

    frameOffset = route[0];
    posX = route[1];
    posY = route[2];

    status = 1;
    nextStatus = 1;
    frameIndex = 0;
    width = 12;
    height = 12;

    active = true;
    hidden = false;
  }

  private int savedFrameOffset;
  /**
   * Index of this NPC in its record list, copied to Game.activeUnitIndex when a chase ends in
   * contact.
   */
  private int slot;
  /**
   * Reach used for talking: 54 for group 34, 40 for group 42, 30 otherwise.
   */
  private int talkRadius;


  /**
   * Shorts of the current scene's NPC block, replaced by each loadNpcData call.
   */
  static short[] npcData;



  /**
   * Byte offset of each scene's block in /res/data/npc, indexed by scene id minus 1. It must be
   * filled before loadNpcData runs.
   */
  static short[] fileOffsets = null;

  /**
   * Per route, flat x, y pairs walked in order and then wrapped back to the first pair.
   */
  static short[][] patrolPoints = null;

  static
  {
    short[] frameIds = {
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242};
    recordLength = 6;
  }
  /**
   * Idle updates left at a patrol point. It is set to randomRange(10, 30) on arrival and counted
   * down in setState's idle branch.
   */
  private int waitTicks;
  /**
   * Last patrol point reached. A route point different from it starts a new leg.
   */
  private int lastX;
  private int lastY;
  private boolean xReached;
  /**
   * Set whenever an axis finishes, so chaseTarget reconsiders which axis to reopen.
   */
  private boolean needsRecheck;

  /**
   * Nothing moves while screen 10 is shown or an encounter plays, though the animation still
   * advances. Exceptions are printed with the route number instead of propagating to the caller.
   */
  final void updateWalker()
  {
    try
    {
      if (!active)
      {
        return;
      }
      advanceAnimation();
      if (Game.currentScreen != 10 &&
          !Game.encounterPlaying)
      {
        switch (status)
        {
          case 2:
          default:
            break;

          // Walking: routes 0 and -1 keep moving or chase, and every other route follows
          // patrolPoints.
          case 3:
            switch (patrolRoute)
            {
              case -1: case 0:
                switch (moveState)
                {
                  // Not chasing: keeps moving on the velocity set by setState until the map blocks
                  // it or it touches actor 0, then it goes idle.
                  default:
                    if (canMove())
                    {
                      move();
                    }
                    else
                    {
                      setState((byte) 1);
                    }
                    break;
                  case 2:
                    // While transformForm is active the chase pauses without ending.
                    if (!Game.transformForm.active)
                    {
                      chaseTarget(Game.actors[0].posX, Game.actors[0].posY);

                      // Leaving the sight box ends the chase with moveState -1 and resets the axis
                      // flags, so the next sighting primes them again.
                      if (!enterEyesArea(getEyesArea()))
                      {
                        xReached = false;
                        yReached = false;
                        firstStep = true;

                        moveState = -1;
                      }
                    }
                    break;
                }
                break;
              // Patrol walk. Example: with points {a, b, c, d} and pathIndex 2 the target is (c,
              // d). After arriving and waiting, 2 is not below length - 2 = 2, so pathIndex wraps
              // to 0.
              default:
                targetX = patrolPoints[patrolRoute][pathIndex];
                targetY = patrolPoints[patrolRoute][(pathIndex + 1)];


                // A new leg starts only when the target differs from the last point reached and no
                // chase is running.
                if (((lastX != targetX) || (lastY != targetY)) && (moveState != 2))
                {
                  moveState = 1;
                }

                if (moveState == 1)
                {
                  moveXTo(targetX);
                  moveYTo(targetY);
                  // Both axes must finish before the NPC starts waiting.
                  if ((xReached) && (yReached))
                  {
                    moveState = 0;
                    xReached = false;
                    yReached = false;

                    //到达后停留随机时长
                    int value = ResourceLoader.randomRange(10, 30);
                    waitTicks = (byte) value;
                  }
                }

                if (moveState == 0)
                {
                  lastX = targetX;
                  lastY = targetY;

                  // pathIndex moves on only once waitTicks has run out. setState's idle branch
                  // does the counting down.
                  if (waitTicks <= 0)
                  {
                    if (pathIndex < patrolPoints[patrolRoute].length - 2)
                    {
                      pathIndex += 2;
                    }
                    else
                    {
                      pathIndex = 0;
                    }
                  }
                }

                // A chase that loses the player sets the route to -1, so this NPC wanders from
                // then on instead of patrolling.
                if (moveState == 2)
                {
                  chaseTarget(Game.actors[0].posX, Game.actors[0].posY);
                  if (!enterEyesArea(getEyesArea()))
                  {
                    patrolRoute = -1;
                    moveState = -1;


                    xReached = false;
                    yReached = false;
                    firstStep = true;
                  }
                }
                break;
            }
        }

        // Only tier-2 NPCs (type above 50) notice the player. The first sighting marks both axes
        // reached and requests a recheck in axisMode 1, so chaseTarget starts by reopening an axis
        // based on the distances.
        if ((10 != Game.currentScreen) &&
          (2 == getTier()) &&
          (enterEyesArea(getEyesArea())))
        {
          moveState = 2;

          if (firstStep)
          {
            firstStep = false;

            xReached = true;
            yReached = true;
            needsRecheck = true;
            axisMode = 1;
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("Npc updateWalker error = " + e + " trackIndex = " + patrolRoute);
    }
  }

  /**
   * Advances one frame per call, except in status 2. There, starting from holdTicks 35, the
   * post-decrement test fails 36 times and the 37th call advances, and each later call advances
   * too. At the last frame holdTicks resets and getAnimIndex switches to nextStatus.
   */
  final void advanceAnimation()
  {
    if (frameIndex < getFrameCount())
    {
      if (status != 2)
      {
        frameIndex += 1;
        return;
      }
      if (holdTicks-- < 0)
      {
        frameIndex += 1;
        return;
      }
    }
    else
    {
      holdTicks = 35;

      getAnimIndex(nextStatus);
    }
  }

  /**
   * Steps toward (x, y) while not touching actor 0. On contact, the units[1] entry that the
   * NPC's box overlaps is copied into Game, an effect is spawned and this NPC dies.
   * findOverlappingSlot returns -1 when there is nothing there.
   */
  private void chaseTarget(int x, int y)
  {
    // Moves when actor 0 is not touched, and also whenever Game.dirty is set or status is 2.
    // Otherwise it looks for contact below.
    if ((Game.dirty) ||
      (!Game.actors[0].overlaps(getBounds(true))) ||
      (status == 2))
    {
      // On passable ground axisMode 1 walks the unfinished axes. When the box is blocked, a new
      // mode is chosen from the facing.
      if (ResourceLoader.isPassable(getBounds(true)))
      {
        if (axisMode == 1)
        {
          if (needsRecheck)
          {
            needsRecheck = false;
            // The recheck reopens y when x is done and x is the shorter gap, and otherwise reopens
            // x. Example: 10 px off in x and 40 in y with x done reopens y.
            if ((Math.abs(this.posX - x) < Math.abs(this.posY - y)) ||
              (!yReached))
            {
              if ((xReached))
              {
                yReached = false;
              }
            }
            else
            {
              xReached = false;
            }
          }
          if (!xReached)
          {
            moveXTo(x);
          }
          if (!yReached)
          {
            moveYTo(y);
          }
        }
      }
      else
      {
        axisMode = chooseAxisMode();
      }

      // Modes 2 and 3 move along one axis, snapping to the target coordinate and choosing a new
      // mode when the step condition fails.
      if (axisMode == 2)
      {
        if (this.posX >= x)
        {
          if ((this.posX + velX >= x + 2) &&
            (this.posX + velX >= x - 2))
          {
            turnAndMove(2);
          }
          else
          {
            this.posX = x;
            axisMode = chooseAxisMode();
          }
        }
        else
        {
          if ((this.posX + velX > x + 2) ||
            (this.posX + velX > x - 2))
          {
            this.posX = x;
            axisMode = chooseAxisMode();
          }
          else
          {
            turnAndMove(3);
          }
        }
      }
      else if (axisMode == 3)
      {
        if (this.posY >= y)
        {
          if ((this.posY + velY >= y + 2) &&
            (this.posY + velY >= y - 2))
          {
            turnAndMove(0);
          }
          else
          {
            this.posY = y;
            axisMode = chooseAxisMode();
          }
        }
        else
        {
          if ((this.posY + velY > y + 2) ||
            (this.posY + velY > y - 2))
          {
            this.posY = y;
            axisMode = chooseAxisMode();
          }
          else
          {
            turnAndMove(1);
          }
        }
      }
    }
    else
    {
      int foeSlot;
      // Contact: the overlapped units[1] entry's foe count, slot and type go to Game, the
      // encounter effect restarts at the target, and both this NPC and actor 0 go idle.
      if ((foeSlot = Game.findOverlappingSlot(getBounds(true), 1)) != -1)
      {
        Game.foeCount = (Game.units[1][foeSlot].foeCount);
        Game.activeUnitIndex = (Game.units[1][foeSlot].slot);
        Game.levelNumber = Game.units[1][foeSlot].npcType;
        setState((byte) 1);

        EffectSprite.restartAt(Game.encounterEffect, 25, x, y);
        active = false;
        Game.actors[0].setState((byte) 1);
        System.out.println("敌人追主角闯上的");
      }
    }
  }

  /**
   * Takes one step toward x. If the step fails to keep posX short of x, it snaps to x and marks
   * the axis done. needsRecheck then lets the chase logic reconsider its axis.
   */
  private void moveXTo(int x)
  {
    if (posX < x)
    {
      turnAndMove(3);
      if (posX < x)
      {
        return;
      }
    }
    else
    {
      if (posX > x)
      {
        turnAndMove(2);
        if (posX > x)
        {
          return;
        }
      }
    }
    posX = x;
    xReached = true;

    needsRecheck = true;
  }

  /**
   * Mirror of moveXTo on the y axis, using direction 1 to go down and 0 to go up.
   */
  private void moveYTo(int y)
  {
    if (posY < y)
    {
      turnAndMove(1);
      if (posY < y)
      {
        return;
      }
    }
    else
    {
      if (posY > y)
      {
        turnAndMove(0);
        if (posY > y)
        {
          return;
        }
      }
    }
    posY = y;
    yReached = true;

    needsRecheck = true;
  }

  /**
   * False when the box from getBounds(true) is not passable or overlaps actor 0. Callers then put
   * the NPC idle instead of moving it.
   */
  private boolean canMove()
  {
    if ((!ResourceLoader.isPassable(getBounds(true))) || (Game.actors[0].overlaps(getBounds(true))))
    {
      return false;
    }
    return true;
  }

  /**
   * Directions: 0 is up, 1 down, 2 left, 3 right, using stepSizes[1] as the step. If the check
   * fails the NPC goes idle instead of moving.
   */
  private void turnAndMove(int direction)
  {
    // Both velocities are cleared first so only one axis moves, and the facing follows the
    // direction.
    velY = (this.velX = 0);
    frameOffset = (nextFrameOffset = direction);
    switch (direction)
    {
      case 0:
        velY = (-stepSizes[1]);
        break;
      case 1:
        velY = stepSizes[1];
        break;
      case 2:
        velX = (-stepSizes[1]);
        break;
      case 3:
        velX = stepSizes[1];
    }
    if (canMove())
    {
      move();
    }
    else
    {
      setState((byte) 1);
    }
  }

  /**
   * While not chasing, the box is 130 by 130 at posY + 65. During a chase it is 195 by 195 at posY
   * + 97, so the chase ends only when the player leaves the larger box.
   */
  private int[] getEyesArea()
  {
    if (moveState != 2)
    {
      eyesArea[0] = posX;
      eyesArea[1] = (posY + 65);
      eyesArea[2] = 130;
      eyesArea[3] = 130;
    }
    else
    {
      eyesArea[0] = posX;
      eyesArea[1] = (posY + 97);
      eyesArea[2] = 195;
      eyesArea[3] = 195;
    }
    return eyesArea;
  }

  /**
   * Passable ground gives mode 1. When blocked, a vertical facing (0 or 1) gives mode 2, along x,
   * and a horizontal facing (2 or 3) gives mode 3, along y. Any other facing gives -1.
   */
  private int chooseAxisMode()
  {
    if (ResourceLoader.isPassable(getBounds(true)))
    {
      return 1;
    }
    if ((frameOffset == 0) || (frameOffset == 1))
    {
      return 2;
    }
    if ((frameOffset == 2) || (frameOffset == 3))
    {
      return 3;
    }
    return -1;
  }

  /**
   * -1 when inactive, 2 for types above 50, and 0 otherwise.
   */
  final int getTier()
  {
    if (active)
    {
      if (npcType <= 50)
      {
        if (npcType <= 50)
        {
          return 0;
        }
        return 1;
      }
      return 2;
    }
    return -1;
  }

  /**
   * Errors from the overlap test are printed and counted as not seen.
   */
  private static boolean enterEyesArea(int[] eyes)
  {
    try
    {
      if (Game.overlapsPlayer(eyes[0], eyes[1], eyes[2], eyes[3], false))
      {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
      System.out.println("enterEyesArea er : " + e);
    }
    return false;
  }

  /**
   * Clears frame and velocity, then acts on the new status. frameOffset takes nextFrameOffset
   * unless screen 10 is not shown, the route is 0 and the group is non-zero. Idle (1) may call
   * setState(3) and wander, so one call can end in walking status.
   */
  public final void setState(byte state)
  {
    this.status = state;

    if ((10 == Game.currentScreen) || (patrolRoute != 0) || (group == 0))
    {
      frameOffset = nextFrameOffset;
    }

    nextStatus = 1;
    frameIndex = 0;
    velX = 0;
    velY = 0;
    switch (this.status)
    {
      // Only groups 48, 49 and the groups listed below act when idle, and every other group stays
      // put. A positive route counts waitTicks down one call at a time and then starts walking.
      case 1:
        if ((!this.paused) &&
          (10 != Game.currentScreen)) switch (group)
          {
            // Groups 48 and 49 do nothing while not visible. On route -1 they wander, and they
            // never chase from here.
            case 48:
            case 49:
              if (!visible)
              {
                return;
              }
              if (patrolRoute == -1)
              {
                wander();
              }
              else if (patrolRoute > 0)
              {
                if (waitTicks <= 0)
                {
                  setState((byte) 3);
                }
                else
                {
                  waitTicks -= 1;
                }
              }
              break;
            case 9:
            case 10:
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 36:
            case 40:
              switch (patrolRoute)
              {
                // Route -1 resumes a running chase or else wanders. Route 0 walks only during a
                // chase, wanders only after a lost chase (moveState -1), and otherwise stays
                // still.
                case -1:
                  if (moveState == 2)
                  {
                    setState((byte) 3);
                  }
                  else
                  {
                    wander();
                  }
                  break;
                case 0:
                  if (moveState == 2)
                  {
                    setState((byte) 3);
                  }
                  else if (moveState == -1)
                  {
                    wander();
                  }
                  break;
                default:
                  if (waitTicks <= 0)
                  {
                    setState((byte) 3);
                  }
                  else
                  {
                    waitTicks -= 1;
                  }
              }
              break;
          }
        return;
      case 3:
        // On screen 10 no velocity is set, and walking is only queued in nextStatus.
        if (10 == Game.currentScreen)
        {
          nextStatus = 3;
          return;
        }
        // The speed is stepSizes[1] plus a random extra. Kind 0 uses stepSizes[0] with no
        // extra.
        int step = ResourceLoader.randomRange(0, 3);
        int xStep = 0;
        int yStep = 0;
        switch (group)
        {
          default:
            xStep = stepSizes[1] + step;
            yStep = stepSizes[1] + step;
            break;
          case 0:
            xStep = stepSizes[0];
            yStep = stepSizes[0];
        }
        // Facing 0 moves up, 1 down, 2 left, 3 right.
        switch (frameOffset)
        {
          case 0:
            velY = (-yStep);
            break;
          case 1:
            velY = yStep;
            break;
          case 2:
            velX = (-xStep);
            break;
          case 3:
            velX = xStep;
        }
        break;
      case 2:
    }
  }

  /**
   * Skips fileOffsets[sceneId - 1] bytes, then reads an int count and that many shorts into
   * npcData. Errors are printed, not thrown.
   */
  public static void loadNpcData()
  {
    DataInputStream reader = null;
    try
    {
      reader = new DataInputStream(new String().getClass().getResourceAsStream("/res/data/npc"));
      reader.readFully(new byte[fileOffsets[(Camera.getSceneId() - 1)]]);
      int dataLength = reader.readInt();
      npcData = null;
      npcData = new short[dataLength];
      for (int i = 0; i < dataLength; i++)
      {
        npcData[i] = reader.readShort();
      }
      reader.close();
      System.gc();
    }
    catch (Exception e)
    {
      System.out.println("read npc file error , " + e);
    }
    finally
    {
      try
      {
        if (reader != null)
        {
          reader.close();
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Only draws of 15 or more from randomRange(0, 20) start a walk, and other draws leave the NPC
   * idle. The chosen facing becomes both frameOffset and nextFrameOffset before setState(3) sets
   * the velocity.
   */
  private void wander()
  {
    int randomFactor = ResourceLoader.randomRange(0, 20);
    byte newFacing = -1;
    if (randomFactor >= 15)
    {
      switch (frameOffset)
      {
        case 0:
          velY = (-stepSizes[1]);
          break;
        case 1:
          velY = stepSizes[1];
          break;
        case 2:
          velX = (-stepSizes[1]);
          break;
        case 3:
          velX = stepSizes[1];
      }
      // If one step on the current facing would take a 24 by 32 box outside 240 by 320, the loop
      // draws facings until one differs from the current facing. Otherwise any drawn facing is
      // used.
      if (posX + velX < 0 || posY + velY < 0 || posX + velX + 24 > 240 || posY + velY + 32 > 320)
      {
        do
        {
          if ((newFacing != frameOffset) && (newFacing != -1))
          {
            nextFrameOffset = newFacing;

            break;
          }
          newFacing = (byte) ResourceLoader.randomRange(0, 4);
        }
        while (true);
      }
      else
      {
        nextFrameOffset = (byte) ResourceLoader.randomRange(0, 4);
      }
      frameOffset = nextFrameOffset;
      setState((byte) 3);
    }
  }

  public final int getSavedFrameOffset()
  {
    return this.savedFrameOffset;
  }

  public final void setSavedFrameOffset(int savedFrameOffset)
  {
    this.savedFrameOffset = savedFrameOffset;
  }

  public final int getFoeCount()
  {
    return this.foeCount;
  }

  public final int getSlot()
  {
    return this.slot;
  }

  public final int getTalkRadius()
  {
    return this.talkRadius;
  }

  public final void setPaused(boolean paused)
  {
    this.paused = paused;
  }

}
