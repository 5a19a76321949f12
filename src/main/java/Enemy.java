/*
 * Enemy units on the battlefield, each run as a per-tick state machine in advanceAnim: 0 patrols,
 * 1 briefly faces a spotted target, 2 walks to a search goal, 3 hunts and attacks through retarget
 * and tryAttack, 64 plays a death animation and 65 lingers as a corpse. findTarget and
 * scanPriority find targets using a cheap distance estimate. applyDamage changes state and leaves
 * an animation id in pendingAnim, which advanceAnim plays on later ticks. The static ranges,
 * attack queues, aim marks and fireIndex are shared by every enemy. Message 9 through onMessage
 * wakes an enemy and relays the message onward.
 */
import javax.microedition.lcdui.Graphics;

// An enemy unit on the battlefield
public class Enemy extends Sprite {

  // Aim marks recorded by ranged attackers
  public static short[] aimX=new short[6];
  /**
   * Parallel to aimX: aimY holds the mark's y raised by 16 and aimDelay the shot countdown at the
   * time it was recorded. tryAttack writes a mark only while aimCount is below 6.
   */
  public static short[] aimY=new short[6];
  public static short[] aimDelay=new short[6];
  public static int aimCount=0;

  /**
   * Index into GameWorld.sprites of the current target, or -1 when there is none.
   */
  short targetIndex;
  short hitPoints;
  /**
   * AI state: 0 patrol, 1 spotted, 2 searching, 3 engaging, 64 dying, 65 dead.
   */
  byte state;
  byte routeStep;
  byte recoilTimer;
  /**
   * Reused per state: patrol wait ticks (-1 while walking a route leg), the spotted countdown, and
   * the every-second-call counter in retarget.
   */
  byte waitTimer;
  /**
   * Shot countdown in tryAttack; it is set to 40 on wake-up and while chasing.
   */
  byte moveCounter;
  /**
   * Counts down from 60 while searching; reaching zero switches the alert code to guard.
   */
  byte alertTimer;
  /**
   * Patrol waypoint, search goal, or the drifting aim point used by ranged attacks.
   */
  short goalX;
  short goalY;
  byte searchRegionA;
  byte searchRegionB;
  /**
   * Cleared every tick. retarget sets it when the line to a kind 0 target is clear.
   */
  boolean  usedRanged;

  // Reset sprite to default
  public void update() {
    super.update();
    // Splits the start animState: the bits above the low three give the action and the low three
    // give the direction. If bit 0x80 is set the direction is doubled. For example, -126 gives
    // timer -128 and direction 2, doubled to 4.
    timer = (byte)(animState&(~7));
    direction = (byte)(animState-timer);
    if((timer&0x80) != 0) {
      direction = (byte) (direction << 1);
    }
    // The first patrol goal is the spawn point, so patrol routes are offsets from it.
    goalX = posX;
    goalY = posY;
    state = 0;
    targetIndex = -1;
    hitPoints = 100;
  }

  public void advanceAnim() {

    // Dying and dead states skip the AI entirely and return below.
    if(state >= 64) {
      // Corpse: once its animation has finished, stats[0] grows by one each tick and, after
      // passing 126, the enemy leaves both lists.
      if(state == 65) {
        if(animFinished) {
          stats[0]++;
          if(stats[0] > 126) {
            removeFromList();
            Sprite.finishedList.removeElement(this);
          }
        } else
          advanceFrame();
      } else if(state == 64) {
        // The first tick after death takes the death animation id that applyDamage left in
        // pendingAnim and switches to the death animation set.
        if(super.pendingAnim != -1) {
          timer = (byte) super.pendingAnim;
          super.pendingAnim = -1;
          animFinished = true;
          animSet = GameWorld.deathAnimSet;
          animState = (byte) -1;
          changeAnimState(timer, direction);
        } else
          advanceFrame();
        // When the death animation ends, the enemy becomes a corpse with action -128, sets flag
        // 0x40 and sends messages 3 and 1 to its group.
        if(animFinished) {
          GameWorld.turnPending = true;
          state =  65;
          timer = (byte)-128;
          changeAnimState(timer, direction);
          flags |= 0x40;
          notifyTarget(3, groupId);
          notifyTarget(1, groupId);
        } else
          repelFromWalls();
      }
      return;
    }

    // The hint packs the direction in the high byte and a low byte of 2 while patrolling or 3
    // otherwise. For example, direction 5 while engaged gives 0x503.
    if(state == 0) {
      GameWorld.addHint(this, (direction << 8) + 2);
    } else {
      GameWorld.addHint(this, (direction << 8) + 3);
    }

    // A pending animation from applyDamage overrides the AI. The hurt animation 40 holds the enemy
    // until it finishes, while other ids are cleared after one frame. Both paths return before
    // movement is updated.
    if(super.pendingAnim != -1) {
      // animating
      if(timer != super.pendingAnim) {
        timer = (byte) super.pendingAnim;
        changeAnimState(timer, direction);
      }
      advanceFrame();
      if(super.pendingAnim == 40) {
        if(!animFinished)
          return;
      }
      super.pendingAnim = -1;
      return;
    } else if(recoilTimer > 0) {
      // Interrupted enemies stand and turn one step every 4 ticks. Odd groupId adds 1, and even
      // adds 7, which is one step the other way modulo 8.
      timer = 8;
      if((recoilTimer&3) == 0) {
        direction += ((groupId & 1) != 0) ? 1 : 7;
        direction &= 7;
      }
      recoilTimer--;
    } else {

      // Pick the target mode from the alert state
      if(stats[15] == -126) {
        startTarget = 60-alertTimer;
      } else if(stats[15] == -127) {
        startTarget = GUARD_TARGET;
      } else if(stats[15] == 0x32 && startTarget < 0)
        startTarget = DEFAULT_TARGET;

      if(alertTimer > 0) {
        alertTimer--;
        // stats[15] is 0x34 only while message 5 is relayed, so receivers see that code. It then
        // settles on guard (-127) and the patrol wait is reset to -1.
        if(alertTimer <= 0) {
          stats[15] = 0x34;
          notifyTarget(5, groupId);
          stats[15] = -127;
          waitTimer = -1;
        }
      }

      // Ranges from the behaviour flags
      short flags = stats[14];
      // The static ranges are rewritten by whichever enemy is updating, just before its own
      // scanPriority and retarget use them. Flag 0x20 adds a quarter: 125 becomes 156 and 180
      // becomes 225.
      if((flags&2) != 0) {
        sightRange = 300;
        attackRange = 300;
      } else {
        sightRange = 180;
        if((flags&0x10) != 0) {
          attackRange = 70;
        } else if((flags&0x100) != 0) {
          attackRange = 20;
        } else {
          attackRange = 125;
        }
        if((flags&0x20) != 0) {
          attackRange += (attackRange >> 2);
          sightRange += (sightRange >> 2);
        }
      }
      usedRanged = false;

      // Run AI
      switch(state) {
        case 0: {
          // The low nibble of stats[7] is the patrol mode. Mode 4 looks only at recent attackers,
          // not at characters or the active list.
          int patrolMode = stats[7] & 0xf;
          Sprite spotted = findTarget(patrolMode == 4);
          if(spotted != null) {
            GameCanvas.showMessage((short) 11, (byte) 0, 0);
            // A spotted sprite that is not kind 0 is replaced by Unit.head as the target. Message
            // 9 then moves the enemy to state 1 or 2.
            if(spotted.kind != 0)
              spotted = Unit.head;
            targetIndex = spotted.groupId;
            onMessage(9, groupId, groupId);
            break;
          }
          // Bits 4-6 of stats[7] select the row of routeTable or patrolSteps.
          int routeIndex = (stats[7]&0x70)>>4;
          // Mode 2 walks a route. A positive waitTimer idles, 0 plans the next leg, and -1 walks
          // toward goalX/goalY.
          if(patrolMode==2) {
            if(waitTimer > 0) {
              waitTimer--;
              break;
            }
            if(waitTimer == 0) {
              // Each route entry is a direction. Only the sign of its delta is used, and the goal
              // moves by stats[10] horizontally and stats[11] vertically.
              byte routeDir=routeTable[routeIndex][routeStep];
              routeStep++;
              if(routeStep >= routeTable[routeIndex].length)
                routeStep = 0;
              if(dirDeltaX[routeDir] <  0)
                goalX -= stats[10];
              else if(dirDeltaX[routeDir] >  0)
                goalX += stats[10];
              if(dirDeltaY[routeDir] <  0)
                goalY -= stats[11];
              else if(dirDeltaY[routeDir] >  0)
                goalY += stats[11];
              timer = 8;
              waitTimer = -1;
              break;
            }

            // Within 4 of the goal, the enemy stops and waits 40 ticks before planning the next
            // leg.
            if(isNear(goalX, goalY, 4)) {
              timer = 8;
              waitTimer = 40;
              break;
            } else {
              direction = GameWorld.directionOf(goalX - posX, goalY - posY);
            }
            timer = 0;
            break;
          } else if(patrolMode==3) {
            if(waitTimer > 50) {
              direction += patrolSteps[routeIndex][routeStep];
              direction&=7;
              routeStep++;
              if(routeStep >= patrolSteps[routeIndex].length)
                routeStep = 0;
              waitTimer = 0;
              break;
            }
            waitTimer++;
            timer = 8;
            break;
          }
          timer = 8;
          break;
        }
        // The enemy faces the target while waitTimer counts down. From the 3 set by message 9, it
        // engages on the fourth tick after showing a message chosen by the kind of the stats[8]
        // sprite.
        case 1:
          timer = 8;
          direction = GameWorld.directionOf(GameWorld.sprites[targetIndex].posX - posX,
              GameWorld.sprites[targetIndex].posY - posY);
          waitTimer--;
          if(waitTimer < 0) {
            scratchInt = stats[8];
            if(scratchInt >= 0) {
              scratchInt = GameWorld.sprites[scratchInt].kind;
              if(scratchInt == 3) {
                GameCanvas.showMessage((short) (9), (byte) 0, 0);
              } else if(scratchInt == 5)
                GameCanvas.showMessage((short) (10), (byte) 0, 0);
            }
            state = 3;
          }
          break;
        case 2:
          // chooseStep returns a negative value when no step is possible, and the enemy then
          // stands. Coming within 4 of the goal ends the search and starts engaging.
          scratchByte = GameWorld.chooseStep(this, goalX, goalY, searchRegionA, searchRegionB, true);
          if(scratchByte < 0)
            timer = 8;
          else {
            timer = 28;
            direction = scratchByte;
          }
          if(isNear(goalX, goalY, 4))
            state = 3;
          break;
        case 3:
          retarget();
          break;
        default:
          break;
      }
    }

    // The chosen action selects the velocity. Action 28 uses the full step tables, action 0 the
    // small ones, and any other action stands still. Patrolling enemies pass false as the second
    // move argument.
    changeAnimState(timer, direction);

    advanceFrame();

    if(timer == 28) {
      super.velX = dirStepX[direction];
      velY = dirStepY[direction];
    } else if(timer == 0) {
      super.velX = dirOffsetXSmall[direction];
      velY = dirOffsetYSmall[direction];
    } else
      super.velX = velY = 0;

    if(super.velX != 0 || velY != 0)
      if(state != 0)
        move(true, true);
      else
        move(true, false);
  }

  // Is this object still in action?
  public boolean isActive() {

    return hitPoints > 0;
  }

  public void paint(Graphics g) {
    boolean hasIcon;

    // The body is drawn even for dead enemies; overlays and icons are drawn only for live ones.
    GameCanvas.drawSprite(g, this);

    if(!isActive())
      return;

    // Overlay for enemies with flag 0x10
    if((stats[14]&0x10) != 0) {
      setAnimFrame(GameWorld.armourOverlay, animState, animFrame, posX, posY);
      GameWorld.armourOverlay.paint(g);
    }

    // Choose status icon
    hasIcon = true;
    if(recoilTimer > 0) {
      setAnimFrame(GameWorld.iconSprite, 5, GameWorld.tickCount, posX, posY - 42);
    } else if(state == 1 || state == 2) {
      setAnimFrame(GameWorld.iconSprite, 3, GameWorld.tickCount, posX, posY - 42);
    } else if((stats[7] & 0xf) == 4) {
      setAnimFrame(GameWorld.iconSprite, 8, GameWorld.tickCount, posX, posY - 42);
    } else if((stats[14]&0x100) != 0) {
      if(state == 3)
        setAnimFrame(GameWorld.iconSprite, 9, GameWorld.tickCount, posX, posY - 42);
      else
        setAnimFrame(GameWorld.iconSprite, 10, GameWorld.tickCount, posX, posY - 42);
    } else if(stats[8] >= 0) {
      setAnimFrame(GameWorld.iconSprite, 6, GameWorld.tickCount, posX, posY - 42);
    } else if((stats[14]&2) != 0) {
      setAnimFrame(GameWorld.iconSprite, 12, GameWorld.tickCount, posX, posY - 42);
    } else
      hasIcon = false;

    if(hasIcon)
      GameWorld.iconSprite.paint(g);

    // The alert code adds a second icon on top of the status icon.
    short hint = stats[15];
    if(hint == 0x34
        || hint == -126
        || hint == -127) {
      setAnimFrame(GameWorld.iconSprite, 0, GameWorld.tickCount, posX, posY - 42);
      GameWorld.iconSprite.paint(g);
    } else if(hint == 0x32) {
      setAnimFrame(GameWorld.iconSprite, 1, GameWorld.tickCount, posX, posY - 42);
      GameWorld.iconSprite.paint(g);
    }

    // The health bar is 20 pixels wide and scales as 20*(hitPoints+3)/103: 100 gives 20, 50 gives
    // 10 and 1 gives 0. It is hidden while patrolling.
    if(state != 0)
      GameCanvas.drawBar(g, posX - 10 - GameWorld.viewX, posY - 40 - GameWorld.viewY,
          20, 20 * (hitPoints + 3) / 103);
  }

  // Look for a target to react to; with attackersOnly set only the queued attackers are checked
  Sprite findTarget(boolean attackersOnly) {
    // Passing the best distance so far lets scanPriority reject farther characters early, so the
    // loop keeps the nearest visible one.
    int bestDistance = 10000;
    Sprite target = null;
    Sprite candidate;

    if(!attackersOnly) {

      // Search for characters
      for(candidate = Unit.head; candidate != null;
          candidate = ((Unit) candidate).next) {
        if(candidate.isActive()) {
          int distance = scanPriority(candidate, bestDistance, 0);

          if(distance >= 0 && distance < bestDistance) {
            bestDistance = distance;
            target = candidate;
          }
        }
      }

      // Search the active list
      if(target == null) {
        // Any valid sprite in the active list is taken, not just the nearest.
        for(int i = 0; i < Sprite.finishedList.size(); i++) {
          candidate = (Sprite) Sprite.finishedList.elementAt(i);
          int distance = scanPriority(candidate, bestDistance, 0);
          if(distance >= 0) {
            target = candidate;
            break;
          }
        }
      }
    }

    // Search the recent attackers
    if(target == null) {
      // The queue read here is the one queueAttacker does not fill on this tick's parity.
      // Attackers are checked without a heading or line test up to a distance of 150, and the
      // first match wins.
      Sprite[] queue;
      if((GameWorld.tickCount & 1) != 0) {
        queue = queueA;
        scratchInt = queueACount;
      } else {
        queue = queueB;
        scratchInt = queueBCount;
      }
      int i = 0;
      while(i < scratchInt) {
        Sprite queued = queue[i];
        int distance = scanPriority(queued, 150, 2);
        if(distance >= 0)
          return queued;
        i++;
      }
    }

    return target;
  }

  // Check if the target is valid, AND give a priority score to see if it is the
  // closest one. motion: 0=wide view check, 1=straight view check, 2=no view or line check
  int scanPriority(Sprite target, int priority, int motion) {

    // The distance estimate is the larger axis plus 0.3125 of the smaller one. For dx 40 and dy
    // 30: 70 - 15 - 7 + 1 = 49, against a true 50. It returns -1 when the target is farther than
    // the priority limit or the sight range.
    deltaX = target.posX - posX;
    alignedX = (deltaX > 0) ? deltaX : -deltaX;
    deltaY = target.posY - posY;
    alignedY = (deltaY > 0) ? deltaY : -deltaY;

    int minAxis = (alignedX > alignedY) ? alignedY : alignedX;
    int distance = (alignedX + alignedY) - (minAxis >> 1)
        - (minAxis >> 2) + (minAxis >>4);

    if(priority < distance)
      return -1;

    // Out of sight range?
    if(distance > sightRange)
      return -1;
    // Targets closer than 30 use the single-heading test instead of the two-neighbour test.
    if(distance < 30 && motion == 0)
      motion = 1;

    // Check heading compared to target
    if(motion == 0) {
      // The wide test requires the target to lie toward both neighbouring headings, direction+1
      // and direction-1 modulo 8.
      if(!GameWorld.isHeadingToward(direction + 1 & 7, deltaX, deltaY))
        return -1;
      if(!GameWorld.isHeadingToward(direction + 7 & 7, deltaX, deltaY))
        return -1;
    } else if(motion == 1) {
      if(!GameWorld.isHeadingToward(direction, deltaX, deltaY))
        return -1;
    }

    // Line-of-sight check
    if(motion != 2) {
      // For directions 3 to 5, the line is traced from 16 pixels higher at both ends.
      if(direction > 2 && direction < 6) {
        if(GameWorld.isLineBlocked(posX, posY - 16, target.posX, target.posY - 16, 6, 55,
            lineTrace))
          return -1;
      } else if(GameWorld.isLineBlocked(posX, posY, target.posX, target.posY, 6, 55,
          lineTrace))
        return -1;
    }

    return distance;
  }

  // Target locking AI
  void retarget() {
    // Only re-evaluate every 2 ticks
    waitTimer++;
    if(waitTimer < 2)
      return;
    waitTimer = 0;

    Sprite target = null;
    // stats[7] equal to 1 makes the enemy hold position: it never walks toward the target and
    // drops it beyond sight range.
    int holdPosition = stats[7] == 1 ? 1 : 0;

    // Do we have a potential target?
    if(targetIndex >= 0)
      target = GameWorld.sprites[targetIndex];
    // A live stats[8] sprite overrides targetIndex. Unit.head is the fallback when no target is
    // found or the target's status is nonzero.
    scratchInt = stats[8];
    if(scratchInt >= 0)
      if(GameWorld.sprites[scratchInt] != null)
        target = GameWorld.sprites[scratchInt];

    // Choose default if lost
    if(target == null)
      target = Unit.head;
    else if(target.getStatus() != 0) {
      target = Unit.head;
    }

    // Check if the target is lost
    boolean lost = false;
    if(target == null)
      lost = true;
    else if(target.getStatus() != 0)
      lost = true;
    else {
      deltaX = target.posX - posX;
      deltaY = target.posY - posY;
      alignedX = (deltaX >= 0) ? deltaX : -deltaX;
      alignedY = (deltaY >= 0) ? deltaY : -deltaY;
      if(holdPosition != 0) {
        // A hold-position enemy loses the target when either axis exceeds the sight range; other
        // enemies never lose it by distance here.
        if(alignedX > sightRange || alignedY > sightRange)
          lost = true;
      }
    }

    // Losing the target returns the enemy to patrol with no target.
    if(lost) {
      targetIndex = -1;
      timer = 8;
      state = 0;
      return;
    }

    // Chase target if too far or out of sight
    boolean chase = false;
    // The same distance estimate as scanPriority. Chasing happens when the line is blocked or the
    // target is beyond attack range.
    int minAxis = (alignedX > alignedY) ? alignedY : alignedX;
    int distance = (alignedX + alignedY) - (minAxis >> 1)
        - (minAxis >> 2) + (minAxis >>4);
    if(GameWorld.isLineBlocked(posX, posY, target.posX, target.posY, 6, 0x3f, lineTrace))
      chase = true;
    else if(target.kind == 0)
      usedRanged = true;
    if(distance > attackRange)
      chase = true;

    if(chase) {
      // The shot countdown is set back to 40 so the enemy does not fire immediately on arrival.
      // The goal is reset to the current position so later aim drift starts from here.
      moveCounter = 40;
      if(holdPosition != 0)
        timer = 8;
      else {
        goalX = posX;
        goalY = posY;
        timer = 28;
        byte step = GameWorld.chooseStep(this, target.posX, target.posY, target.regionA,
            target.regionB, false);
        if(step < 0)
          timer = 8;
        else
          direction = step;
      }
    } else
      // Close enough: attack
      tryAttack(target);
  }

  // Get hurt by a unit
  public void applyDamage(Sprite source, int flags) {

    // If alive, target it
    if(!isActive())
      return;
    byte oldState = state;
    // The enemy retaliates unless the hit carries 0x200 while an alert code is set. It targets the
    // source if the source is kind 0, otherwise Unit.head.
    if((flags&0x200) == 0
        || stats[15] == 0) {
      if(source.kind == 0) {
        targetIndex = source.groupId;
      } else {
        targetIndex = Unit.head.groupId;
      }
      onMessage(9, groupId, groupId);
    }

    // Interrupt?
    if((flags&0x400) != 0) {
      recoilTimer = (byte)100;
      return;
    }
    // An enemy with flag 0x100 fires its shot on the first hit and then loses the flag.
    if((stats[14]&0x100) != 0) {
      spawnBullet(direction, posX, posY, (short) -1, (byte) 2, true);
      stats[14] &= ~0x100;
    }
    // No damage?
    int damage = flags & 0xff;
    if(damage == 0)
      return;
    boolean armoured = (stats[14]&0x10) != 0;

    // Modifiers only apply when none of the bits 0x7f00 are set
    if((flags & 0x7f00) == 0) {
      if(oldState == 0)
        damage <<= 1;
      if(armoured)
        damage >>= 2;
      if(damage < 1)
        damage = 1;
    }

    // Hits with 0x200 push the enemy away from the source by 16; other hits queue the source as an
    // attacker.
    if((flags&0x200) != 0) {
      scratchByte = GameWorld.directionOf(posX - source.posX, posY - source.posY);
      dash(scratchByte, 16);
    } else
      queueAttacker(source);
    hitPoints -= damage;

    // New state
    if(!isActive()) {
      // Die
      enemyCount--;
      GameWorld.stats[2]++;
      GameWorld.setTileFlags(posX, posY, posX, posY, 8, true);
      if(state == 2)
        stats[15] = 0;
      state = 64;
      if((flags&0x100) != 0) {
        GameWorld.stats[4]++;
        if(armoured)
          GameWorld.stats[7]++;
      }

      if((flags&0x200) != 0) {
        GameWorld.stats[3]++;
        if(armoured) {
          GameWorld.stats[6]++;
          super.pendingAnim = -120;
        } else
          super.pendingAnim = -124;
      } else if(armoured) {
        GameWorld.stats[5]++;
        super.pendingAnim = -112;
      } else
        super.pendingAnim = -116;
    } else
      if(!armoured || stats[6] <= 25) {
      // Hurt animation
      animFinished = false;
      super.pendingAnim = (byte)40;
    }
  }

  // Offensive attack code. Returns true if still attacking
  boolean tryAttack(Sprite target) {
    scratchInt=stats[14];
    int attackAnim;
    int damage;
    int reload;
    int mode;
    // The weapon comes from stats[14]. Bits 0x104 give a single heavy shot and are then cleared,
    // flag 2 is the ranged mode 1, flag 0x10 mode 5, and anything else the weak mode 0.
    if((scratchInt&0x104) != 0) {
      attackAnim=8;
      damage = 200;
      reload = 20;
      mode = 2;
      moveCounter = 0;
      stats[14] &= ~0x104;
    } else if((scratchInt&2) != 0) {
      attackAnim=16;
      damage = 100;
      reload = 40;
      mode = 1;
    } else if((scratchInt&0x10) != 0) {
      attackAnim=16;
      damage = 100;
      reload = 12;
      mode = 5;
    } else {
      attackAnim=16;
      damage = 25;
      reload = 5;
      mode = 0;
    }
    // The countdown drops every call. While the attack animation is still playing, the call
    // returns true without re-aiming.
    moveCounter--;
    if(timer == attackAnim && !animFinished)
      return true;
    direction = GameWorld.directionOf(target.posX - posX, target.posY - posY);
    if(moveCounter > reload)
      moveCounter = (byte)reload;
    // The enemy fires once the countdown goes below zero. The countdown then restarts at the
    // reload time and the aim point returns to the enemy.
    if(moveCounter < 0) {
      timer = (byte)attackAnim;
      if(mode == 2) {
        if((scratchInt&0x100) != 0)
          spawnBullet(direction, posX, posY, (short) -1, (byte) 2, true);
      } else if(mode == 0) {
        // fireSequence makes mode 0 hit only on every third shot (index 0 hits, 1 and 2 miss). A
        // miss still passes zero damage to targets that are not kind 0. The index is shared by all
        // enemies.
        if(fireSequence[fireIndex++] != 0) {
          target.applyDamage(this, damage);
        } else if(target.kind != 0)
          target.applyDamage(this, 0);
        GameCanvas.playSound(7, 1);
        queueAttacker(this);
        if(fireIndex >= fireSequence.length)
          fireIndex = 0;
      } else {
        target.applyDamage(this, damage);
        GameCanvas.playSound(7, 1);
        queueAttacker(this);
      }
      moveCounter = (byte)reload;
      goalX = posX;
      goalY = posY;
      return true;
    }
    timer = 8;
    // Between shots, a ranged enemy moves its aim point toward the target by half the gap per
    // axis. A half larger than 8 jumps to 15: a gap of 30 steps 15, a gap of 10 steps 5.
    if(mode == 1 && moveCounter < 30
        && aimCount < 6) {
      deltaX = target.posX-goalX;
      deltaY = target.posY-goalY;
      if(deltaX != 0 || deltaY != 0) {
        alignedX = (deltaX < 0) ? -deltaX : deltaX;
        alignedY = (deltaY < 0) ? -deltaY : deltaY;
        int distance=(alignedX < alignedY) ? alignedY : alignedX;
        // When the aim point is more than 20 away on the larger axis, the countdown rises by one,
        // delaying the shot.
        if(distance > 20) {
          moveCounter++;
        }
        if(alignedX > 1)
          alignedX >>= 1;
        if(alignedY > 1)
          alignedY >>= 1;
        if(alignedX > 8)
          alignedX = 15;
        if(alignedY > 8)
          alignedY = 15;
        if(deltaX < 0)
          deltaX = -alignedX;
        else
          deltaX = alignedX;
        if(deltaY < 0) {
          deltaY = -alignedY;
        } else {
          deltaY = alignedY;
        }
        goalX+=deltaX;
        goalY+=deltaY;
      }
      aimX[aimCount]=(short)goalX;
      aimY[aimCount]=(short)(goalY-16);
      // While more than 12 ticks remain, a moving target farther than 20 delays the shot. It adds
      // one unless the two directions are equal or opposite, one more for an odd relative
      // direction, and one more beyond 80. The delay is capped at 30 and stored with the mark.
      if(moveCounter > 12) {
        deltaX = target.posX-posX;
        deltaY = target.posY-posY;
        alignedX = (deltaX<0) ? -deltaX : deltaX;
        alignedY = (deltaY<0) ? -deltaY : deltaY;
        int distance= (alignedX<alignedY) ? alignedY : alignedX;
        if(distance > 20) {
          if(target.velX != 0 || target.velY != 0) {
            byte relativeDir=(byte)(((target.direction-direction)+8)&7);
            if((relativeDir&3)!=0) {
              moveCounter++;
              if((relativeDir&1) != 0)
                moveCounter++;
            }
            if(distance > 80)
              moveCounter++;
          }
        }
      }
      if(moveCounter > 30)
        moveCounter = 30;
      aimDelay[aimCount]=moveCounter;
      aimCount++;
    }
    return false;
  }

  static byte fireIndex=0;
  final static byte[] fireSequence = {1, 0, 0};
  
  // Target modes and ranges
  public static int unsetTarget = -2;
  /**
   * startTarget starts at unsetTarget (-2), which counts as unset for the 0x32 alert code in
   * advanceAnim.
   */
  public static int startTarget = unsetTarget;
  static int sightRange;
  static int attackRange;
  public static int DEFAULT_TARGET = 0;
  public static int GUARD_TARGET = -3;

  // Sprites involved in recent attacks, two queues alternating by tick, up to 10 each
  public static Sprite[] queueA = new Sprite[10];
  public static int queueACount = 0;
  public static Sprite[] queueB = new Sprite[10];
  public static int queueBCount = 0;

  // Pick the animation frame for the given action and place the sprite
  public static void setAnimFrame(Sprite sprite, int anim, int frame, int x, int y) {

    // A large positive constant is added to negative frame counts so that the modulo below gives a
    // valid index.
    if(frame < 0) {
      frame += 575769600;
    }
    int index = frame % animFrames[sprite.animSet][anim].length;
    sprite.frameValue = animFrames[sprite.animSet][anim][index];

    sprite.posX = (short) x;
    sprite.posY = (short) y;
  }
  
  // Miscellaneous consts and tables
  public static final byte[][] patrolSteps = {
    {2, -2},
    {2, -2, -2, 2},
    {2, 2, 2, 2},
  };

  /**
   * Each entry is a direction used in patrol mode 2 to move the goal by the sign of its deltas.
   */
  public static final byte[][] routeTable = {
    {3, 7},
    {2, 6, 4, 0},
    {4, 0, 6, 2, 0, 4, 2, 6},
    {2, 4, 6, 0},
    {4, 2, 0, 6},
    {2, 4, 0, 6},
    {4, 2, 6, 0},
  };

  // Queue a sprite involved in an attack
  public void queueAttacker(Sprite sprite) {
    // Even ticks write to queueA and odd ticks to queueB. A full queue ignores the sprite.
    if((GameWorld.tickCount & 1) == 0) {

      if(queueACount < 10)
        queueA[queueACount++] = sprite;
    } else
      if(queueBCount < 10)
        queueB[queueBCount++] = sprite;
  }
  
  // Messages from other objects
  public void onMessage(int msg, int arg1, int arg2) {
    switch(msg) {
      case 1:
        // Dead enemies only pass the message on
        if(!isActive()) {
          notifyTarget(1,arg1);
          return;
        }
        break;
      case 5:
        // Activate; off-screen enemies also get a waypoint
        addToList();
        insertIntoGrid();
        if(stats[8] < 0) {
          if(!GameWorld.boxesOverlap(GameWorld.viewBounds, getBounds())) {
            GameWorld.addWaypoint(posX, posY, 6);
          }
        }
      case 3:
        onMessage(9, groupId, groupId);
        break;

      case 9:
        // Wake up and start chasing
        if(isActive() && state == 0) {
          Sprite.finishedList.addElement(this);
          addToList();
          insertIntoGrid();
          if(targetIndex < 0)
            targetIndex = Unit.head.groupId;
          if(stats[15] == 0x32) {
            state = 2;
            alertTimer = 60;
            stats[15] = -126;
            goalX = stats[12];
            goalY = stats[13];
            byte[] regions = GameWorld.findRegions(goalX,
                goalY, -1, -1);
            searchRegionA = regions[0];
            searchRegionB = regions[1];
          } else {
            state = 1;
            waitTimer = 3;
          }
          // 35 is 0x23: patrol mode 3 on route 2 if the enemy later returns to patrol.
          stats[7] = 35;
          moveCounter = 40;
        }
        // Message 9 is always relayed to the group, even when the enemy was already awake, and it
        // never reaches the superclass.
        notifyTarget(msg, arg1);
        return;
    }
    // Message 3 is consumed here, and other messages continue to the superclass handler.
    if(msg != 3)
      super.onMessage(msg, arg1, arg2);
  }
}
