/*
 * Runs the behaviour of several enemy types that differ by the inherited type value: types 2, 3
 * and 4 go through think, a per-tick state machine, and type 5, the ambusher, goes through
 * updateState. Each tick, think runs the handler for the current state number, and the handlers
 * move to a new state through setState, which applies that state's speed, gravity and animation
 * once on entry. onHit turns incoming hits into damage, guarding, rage and stagger, and feeds
 * applyDamage and playAnim, whose results drawSelf and drawDamage show as a hit overlay and
 * floating digits. The fields state, chosenSlot, rageCounter, counter and the timing fields are
 * shared across these methods, so the order in which think calls them matters.
 */
package z.playw.template;

import javax.microedition.lcdui.Graphics;

/**
 * One instance per enemy; the type given to the constructor picks the branch taken in init,
 * update, think, setState, onHit and drawing.
 */
public class Monster extends Game {
   /* State */
   private AnimationPlayer overlay = null;
   /**
    * Digit sprites for the damage number: frame n shows digit n, and frames 10 to 19 are used
    * instead when hasBonus is set.
    */
   private AnimationPlayer scoreDigits = null;
   boolean armed = false;
   /**
    * Set by playAnim and cleared in drawSelf once the overlay frame finishes; while it is true,
    * further playAnim calls are ignored.
    */
   boolean busy = false;
   /**
    * Set by applyDamage when a positive amount lands and cleared by drawDamage when the digit
    * animation ends.
    */
   boolean showCount = false;
   int frameIndex = 0;
   /**
    * Set on entering states 7 and 10 and cleared on entering 11; while it is set, onHit will not
    * push the monster into state 2.
    */
   public boolean stunned = false;

   /* Internal */
   private int damageValue = 0;
   /**
    * Value seen on the previous draw; a difference from damageValue restarts the digit animation.
    */
   private int lastDamage = 0;
   /**
    * Patrol bounds around the spawn x, from params[2] (left) and params[3] (right) in init.
    */
   private int minX;
   private int maxX;
   /**
    * Flipped each time patrol reaches a bound, a ledge or a wall.
    */
   private boolean movingRight = true;
   /**
    * Time in ms spent in state 0 before patrol starts; 2000 for types 2 to 4.
    */
   protected long idleTime;
   /**
    * Variant of types 2 and 3 that selects the tuning in init and the drop size in dropReward;
    * type 3 always sets it to 3.
    */
   public int kind = 0;

   /* Tuning */
   public byte[] weights;
   protected int attackDamage;
   /**
    * Reach used by isPlayerNear when the player is ahead; for type 5 it is the detection radius.
    */
   private int range;
   /**
    * Reach used by isPlayerNear when the player is not ahead; type 5 uses it as the horizontal
    * drop trigger and for the shot spread.
    */
   private int minRange;
   /**
    * Time in ms spent in state 28 before approaching; type 5 instead waits this long in state 4
    * before returning home.
    */
   private int timeout;
   /**
    * Percentage passed to rollPercent to choose between waiting (28) and approaching (5).
    */
   private int chance;

   /**
    * Y captured in init; type 5 snaps back to it when its state 4 ends.
    */
   private int homeY;
   /**
    * Damage taken from hits other than part 100 since the last reset; passing 800 starts a 300 ms
    * enraged phase.
    */
   private int rageCounter = 0;
   private long enrageTime;
   private boolean enraged = false;
   /**
    * Attack slot 0 to 3 chosen on entering state 5; stays -1 until pickWeightedSlot first runs.
    */
   private byte chosenSlot = -1;
   /**
    * Makes sure dropReward runs only once after hp falls to zero or below.
    */
   private boolean spawned = false;
   /**
    * Player x captured when the slot 2 dash starts; the dash stops within 48 px of it.
    */
   public int lastTargetX = 0;
   /**
    * Start of the current state 30 phase; think zeroes it when the phase ends so the next entry
    * always sets it again.
    */
   private long phaseStart;
   /**
    * Time of the last setState call, used to time state 31.
    */
   private long stateStart;
   /**
    * Copy of the player's critical flag at the last hit; switches the digits to the larger frames
    * and spacing.
    */
   private boolean hasBonus = false;

   /** Sets sprite sheets. */
   public final void setSprites(final AnimationPlayer sprites, final AnimationPlayer digits) {
      overlay = sprites;
      scoreDigits = digits;
   }

   /**
    * Draws the base sprite, then the hit overlay, then the damage digits, and only then clears
    * busy, so an overlay started this tick is drawn before it can end.
    */
   void drawSelf(final Graphics g, final long now, final int lvlX, final int lvlY) {
      /* Remember the kind for the first two monster types; the ambusher hides while waiting */
      switch (type) {
         case 2:
         case 3:
            switch (kind) {
               case 0:
               case 1:
               case 2:
                  // lastKind is updated only for kinds 0 to 2, so a kind 3 monster leaves the
                  // previous value in place.
                  lastKind = kind;
                  break;
            }
            break;
         case 5:
            if (state == 0 || state == 4) return;
            break;
      }

      super.drawSelf(g, now, lvlX, lvlY);

      /* Get boundaries */
      final short[] box = getBox(0, now);

      /* Hit overlay, mirrored depending on the player's side */
      if (busy == true) {
         // The last argument to drawFrame is 0 or 2 depending on which side the player is on,
         // which mirrors the same frame.
         if (isAheadOf(getPlayer())) {
            overlay.drawFrame(g, frameIndex, now, getX() - lvlX, getY() - lvlY + ((box[1] - box[3]) >> 1), 0, false);
         } else {
            overlay.drawFrame(g, frameIndex, now, getX() - lvlX, getY() - lvlY + ((box[1] - box[3]) >> 1), 2, false);
         }
      }

      drawDamage(g, now, lvlX, lvlY);
      if (overlay.isFrameDone(frameIndex, now) == true) {
         busy = false;
      }
   }

   /**
    * Writes the damage as a decimal string and draws each character as the frame with that digit's
    * number. For example 345 draws frames 3, 4 and 5 at x offsets 0, 15 and 30; with hasBonus set
    * it draws frames 13, 14 and 15 at 0, 20 and 40.
    */
   final void drawDamage(final Graphics g, final long now, final int lvlX, final int lvlY) {
      final int val = damageValue;
      int i, adx, ady;
      short[] box = null;
      int colCnt = -1;
      int yOff = 0;
      int size = 15;

      /* Restart the digits when the value changes */
      if (lastDamage != damageValue) {
         scoreDigits.reset();
      }

      lastDamage = damageValue;
      if (showCount == true && damageValue > 0) {
         if (hasBonus == true) {
            yOff = 10;
            size = 20;
         }

         box = getBox(0, now);
         final String str = val + "";
         // colCnt becomes the value of the leading digit, 3 for 345, and that frame's completion
         // ends the display; damageValue is positive here, so there is no leading zero. When
         // nothing is drawn, colCnt stays -1 and the end check below is skipped.
         colCnt = str.charAt(0) - '0';
         for (i = 0; i < str.length(); i++) {
            adx = getX() - lvlX + (i * size);
            ady = getY() - lvlY + (box[1] - box[3]);
            scoreDigits.drawFrame(g, (str.charAt(i) - '0') + yOff, now, adx, ady, 0, false);
         }
      }

      /* Anim done? */
      if (colCnt > 0 && scoreDigits.isFrameDone(colCnt, now) == true) {
         /* Reset for next hit */
         scoreDigits.reset();
         showCount = false;
      }
   }

   /**
    * The type chosen here cannot change later and drives every per-type switch.
    */
   public Monster(final int type) {
      super(type);
   }

   /**
    * Always starts the base object in state 0, then reads the per-type params array set up by
    * Game. For example with params[2] = -1, params[3] = 40 and x = 200, type 2 patrols from 200 to
    * 240.
    */
   void init(final int startState, final long now, final AnimationPlayer sprites) {
      super.init(0, now, sprites);
      // Taken after the base init has placed the monster, and taken again below if the action
      // starts at once.
      homeY = getY();

      /* Customize using property set */
      switch (type) {
         case 2:
            setFacing(-1);
            handleAction(0, now);

            /* Get patrol bounds from the properties */
            if (params[2] == -1) {
               params[2] = 0;
            }

            if (params[3] == -1) {
               params[3] = 0;
            }

            minX = getX() - params[2];
            maxX = getX() + params[3];
            idleTime = 2000L;
            spriteFrame = params[0];
            // Params 5 to 8 become the weights of slots 0 to 3; the byte cast keeps only the low 8
            // bits of each value.
            weights = new byte[4];
            weights[0] = (byte)params[5];
            weights[2] = (byte)params[7];
            weights[1] = (byte)params[6];
            weights[3] = (byte)params[8];
            hp = params[9];

            // A negative hp parameter falls back to 700.
            if (hp < 0) {
               hp = 700;
            }

            kind = params[10];
            attackDamage = params[11];
            if (kind == -1) {
               kind = 0;
            }

            // Kinds 1 and 2 will not engage a player who is not ahead of them unless the player is
            // within 64; kind 0 then needs a distance of 0.
            switch (kind) {
               case 0:
                  range = 160;
                  minRange = 0;
                  timeout = 500;
                  chance = 50;
                  break;
               case 1:
                  range = 160;
                  minRange = 64;
                  timeout = 400;
                  chance = 30;
                  break;
               case 2:
                  range = 160;
                  minRange = 64;
                  timeout = 400;
                  chance = 30;
                  break;
            }

            /* Start right away for these poses */
            if (currentAnim == 11 || currentAnim == 1 || currentAnim == 0) {
               startAction(now);
               homeY = getY();
            }
            break;
         case 3:

            handleAction(0, now);

            /* Get patrol bounds from the properties */
            if (params[2] == -1) {
               // Type 3 defaults to a 10 px patrol on each side instead of 0.
               params[2] = 10;
            }

            if (params[3] == -1) {
               params[3] = 10;
            }

            minX = getX() - params[2];
            maxX = getX() + params[3];
            idleTime = 2000L;
            weights = new byte[4];
            // With only slot 0 weighted, pickWeightedSlot always picks slot 0 for type 3.
            weights[0] = 100;
            weights[1] = 0;
            weights[2] = 0;
            weights[3] = 0;
            hp = params[9];
            if (hp < 0) {
               hp = 700;
            }

            // Kind 3 sends chaseBehavior and chargeWait into the timed state 30 instead of
            // retreating or idling.
            kind = 3;
            attackDamage = params[11];
            range = 160;
            minRange = 0;
            timeout = 500;
            chance = 50;

            /* Start right away for these poses */
            if (currentAnim == 11 || currentAnim == 1 || currentAnim == 0) {
               startAction(now);
               homeY = getY();
            }
            break;
         // Type 4 reads hp from params[5] and damage from params[6], has no weights and starts its
         // action without checking the pose.
         case 4:
            setFacing(-1);
            handleAction(0, now);

            /* Get patrol bounds from the properties */
            if (params[2] == -1) {
               params[2] = 0;
            }

            if (params[3] == -1) {
               params[3] = 0;
            }

            minX = getX() - params[2];
            maxX = getX() + params[3];
            idleTime = 2000L;
            spriteFrame = params[0];
            attackDamage = params[6];
            hp = params[5];
            if (hp < 0) {
               hp = 700;
            }

            range = 192;
            minRange = 0;
            timeout = 800;
            chance = 100;
            startAction(now);
            break;
         // Type 5 does not use the patrol state machine: params[2] sets how long it waits in state
         // 4, and state is assigned directly rather than through setState.
         case 5:
            chasing = false;
            hp = 300;
            spriteFrame = params[0];
            timeout = params[2];
            attackDamage = params[3];
            range = 256;
            minRange = 16;
            state = 0;
            onStateChanged(0, true);
            break;
      }
   }

   /**
    * Types other than 2 to 5 are not updated here.
    */
   public void update(final long now) {
      switch (type) {
         case 2:
         case 3:
         case 4:
            think(now);
            break;
         case 5:
            updateState(now);
            break;
      }
   }

   /**
    * Updates the state machine of the ambushing monster type.
    * @param now The current time in ms.
    */
   public final void updateState(final long now) {
      // nextAnim starts equal to currentAnim, so the switch at the end fires only if this step
      // changed it.
      nextAnim = currentAnim;

      switch (state) {
         // When the player enters the area, the monster is moved 40 px beyond the camera edge on
         // its own side; for example camera x bounds 100 and 340 give x = 380 or 60. If both x
         // values are equal, neither branch moves it.
         case 0:
            if (isInside(getPlayer(), area, now) == true) {
               setTarget(getPlayer());
               setSpeed(12);
               final short[] camera = Level.getCameraBounds();
               if (getX() > getPlayer().getX()) {
                  setX(camera[2] + 40);
               }

               if (getX() < getPlayer().getX()) {
                  setX(camera[0] - 40);
               }

               state = 1;
               setAnimation(0, true);
               break;
            }

            if (chasing == true) {
               if (Level.isVisible(this, now) == false) {
                  /* Not visible anymore */
                  chasing = false;
               }
            }
            break;
         case 1:
            // With minRange 16, the drop fires once the player is within 15 px horizontally.
            if (Math.abs(getPlayer().getX() - getX()) < minRange) {
               state = 2;
               spawnProjectile(now, 1002);
            }
            break;
         // Passes through in one tick: it restores speed and starts animation 1 before leaving.
         case 2:
            setSpeed(12);
            state = 3;
            setAnimation(1, true);
            break;
         case 3:
            // Once off screen it stops all motion and passes action 4 to handleAction.
            if (Level.isVisible(this, now) == false) {
               setSpeed(0);
               setVelY(0);
               setGravity(0);
               handleAction(4, now);
               if (isInside(getPlayer(), area, now) == false) {
                  chasing = false;
               }
            }
            break;
         case 4:
            // Uses the inherited stateTime, not stateStart, because this machine assigns state
            // without setState.
            if (now - stateTime > timeout) {
               setY(homeY);
               state = 0;
               setAnimation(0, true);
            }
            break;
      }

      /* Switch animation if the pose changed */
      if (nextAnim != currentAnim) {
         onStateChanged(nextAnim, animLoop);
      }

      // Unlike think, this adds velocity straight to the position without moveBy; acceleration is
      // added afterwards, so it takes effect on the next tick.
      if ((velX != 0) || (velY != 0)) {
         posX += velX;
         posY += velY;
      }

      velX += accelX;
      velY += accelY;
   }

   /**
    * Select the slot used to index the next action,
    * weighted by the configured weights.
    */
   private void pickWeightedSlot() {
      int total = 0;
      for (int i = 0; i < 4; i++) {
         if (weights[i] != -1) {
            total += weights[i];
         }
      }

      /* Default slot if no weights are set at all */
      if (total == 0) {
         chosenSlot = 0;
         return;
      }

      final int choice = TrigUtil.randomRange(1, total);

      /* Check which slot the choice hit using a prefix sum */
      int acc = 0;
      for (int i = 0; i < 4; i++) {
         /* Ignore non-populated entries */
         if (weights[i] == -1) {
            continue;
         }

         /* Check if we are within the current band */
         acc += weights[i];
         if (choice <= acc) {
            chosenSlot = (byte)i;
            return;
         }
      }
   }

   /**
    * For types 2 to 4 the player must be within 10 px vertically and within range when ahead or
    * minRange otherwise, and there must be a clear path between the two box[1] heights. For
    * example kind 1 reacts to a player 150 px ahead but not to one 70 px on the other side.
    */
   public final boolean isPlayerNear(final long now) {
      final Game player;

      // No player, or a player in state 17, counts as not near for every type.
      if ((player = getPlayer()) == null || player.state == 17) {
         return false;
      }

      switch (type) {
         case 2:
         case 3:
         case 4:
            if (player.state == 6 ||
                  player.state == 9 ||
                  player.state == 19) {
               return false;
            }

            if (Math.abs(player.getY() - getY()) < 10) {
               if (distanceTo(player, now) <= (isAheadOf(player) ? range : minRange)) {
                  final short[] bounds = getBox(0, now);

                  final short start = bounds[1];
                  final short[] playerBounds = player.getBox(0, now);
                  final short end = playerBounds[1];

                  return Level.hasClearPath(getX(), start, player.getX(), end);
               }
            }
            break;
         case 5:
            /* Check for player presence */
            if (distanceTo(player, now) < range) {
               /* Check for player y position */
               if ((player.getY() - getY()) > 60) {
                  return true;
               }
            }
            break;
      }
      return false;
   }

   /**
    * Runs checkTerrain first so the ground and wall flags are current. A player who is ahead while
    * the monster faces a ledge or wall keeps it idle. Otherwise a near player triggers wait or
    * approach, and after idleTime it starts to patrol.
    */
   final void idleBehavior(final long now) {
      checkTerrain(this, now);

      /* Disregard entire check if action bound */
      if (isAheadOf(getPlayer()) == true && ((groundFront == false && groundBack == true) || hitWallFront == true)) {
         return;
      } else if (isPlayerNear(now) == true) {
         /* Either wait or approach the player */
         setState(TrigUtil.rollPercent(chance) ? 28 : 5, now);
         return;
      } else if (now - stateTime > idleTime) {
         setState(1, now);
      }
   }

   /**
    * A near player interrupts the patrol at once. Otherwise it walks at speed 3 between minX and
    * maxX and goes back to idle at each bound, ledge or wall, so it waits idleTime before every
    * turn.
    */
   final void patrol(final long now) {
      /* Check for player movement, abort if necessary */
      if (isPlayerNear(now) == true) {
         setState(TrigUtil.rollPercent(chance) ? 28 : 5, now);
         return;
      }

      /* Prevent jittering if short patrol area */
      if (Math.abs(maxX - minX) <= 3 && maxX < getX() + 3 && minX > getX() - 3) {
         setX(minX);
      }

      /* Reset velocity and patrol in expected direction */
      if (getX() < (minX) && getVelX() < 0) {
         setFacing(-getVelX());
         setSpeed(3);
      } else if (getX() > (maxX) && getVelX() > 0) {
         setFacing(-getVelX());
         setSpeed(3);
      } else if (movingRight == true && getX() >= minX) {
         setFacing(-1);
         setAnimation(1, true);
         setSpeed(3);
         /* Advance using speed, update bounds to detect collision */
         checkTerrain(this, now);

         /* If boundary is reached, halt and turn */
         if (getX() - 3 < minX || groundFront == false || hitWallFront == true) {
            movingRight = !movingRight;
            setState(0, now);
         }
      } else if (movingRight == false && getX() <= maxX) {
         setFacing(1);
         setAnimation(1, true);
         setSpeed(3);
         /* Advance using speed, update bounds to detect collision */
         checkTerrain(this, now);

         /* If boundary is reached, halt and turn */
         if (getX() + 3 > maxX || groundFront == false || hitWallFront == true) {
            movingRight = !movingRight;
            setSpeed(0);
            setState(0, now);
         }
      }
   }

   /**
    * Plays the attack picked by chosenSlot; slots 0 and 1 are melee, slot 2 is a dash ending in
    * animation 15 and slot 3 fires a shot. Finished attacks clear rage and go to retreat (9), or
    * to 30 for kind 3; the shot goes to idle.
    */
   final void chaseBehavior(final long now) {
      /* Execute the attack chosen by slot */
      switch (type) {
         case 2:
         case 3:
            switch (chosenSlot) {
               case 0:
               case 1:
                  /* Hit the player when the attack frame is reached */
                  if (isHitting(now)) {
                     getPlayer().hurt(attackDamage, now);
                  }

                  if (isAnimationDone(now) == true) {
                     if (kind == 3) {
                        setState(30, now);
                        return;
                     }

                     setState(9, now);
                     rageCounter = 0;
                     enraged = false;
                  }
                  break;
               case 2:
                  if (currentAnim == 15) {
                     if (isHitting(now)) {
                        getPlayer().hurt(attackDamage, now);
                     }

                     if (isAnimationDone(now) == true) {
                        if (kind == 3) {
                           setState(30, now);
                           return;
                        }

                        setState(9, now);
                        rageCounter = 0;
                        enraged = false;
                        return;
                     }
                  }

                  /* Attack once close to the dash target or the player */
                  if (Math.abs(getX() - lastTargetX) < 48 || Math.abs(getX() - getPlayer().getX()) < 48) {
                     setSpeed(0);
                     if (currentAnim != 15) {
                        setAnimation(15, false);
                     }
                  }
                  break;
               case 3:
                  // think resets counter to 0 on the tick the state changes, and it is incremented
                  // after this check, so the shot fires on the second tick in the state and only
                  // once.
                  if (counter == 1) {
                     spawnProjectile(now, 1000);
                  }

                  ++counter;
                  if (isAnimationDone(now) == true) {
                     setState(0, now);
                     rageCounter = 0;
                     enraged = false;
                  }
                  break;
            }
            break;
         case 4:
            /* If monster reaches player, apply attack if frame matches */
            if (isHitting(now)) {
               getPlayer().hurt(attackDamage, now);
            }

            if (isAnimationDone(now) == true) {
               setState(0, now);
            }
            break;
      }
   }

   /**
    * While on solid ground and not blocked, it keeps backing off until the player is no longer
    * ahead, or until 1000 ms pass. Losing ground or being blocked ends the retreat at once with
    * animation 2.
    */
   final void retreat(final long now) {
      /* Advance using speed, update bounds to detect collision */
      checkTerrain(this, now);

      if ((groundCenter == true && blocked == false)) {
         if (isAheadOf(getPlayer()) == false) {
            setTarget(getPlayer());
            setState(0, now);
         } else if (now - stateTime > 1000L) {
            setState(0, now);
         }
      } else {
         setAnimation(2, false);
         setState(0, now);
      }
   }

   /**
    * Keeps the distance that fits the chosen slot, walking forward with animation 1 or backing off
    * with animation 13, and enters state 4 once inside the band. After moving it gives up to idle
    * on a ledge or wall on the side of travel, or when blocked.
    */
   final void approach(final long now) {
      final Player player = getPlayer();
      if (isPlayerNear(now) == false) {
         setState(0, now);
         return;
      }

      switch (type) {
         case 2:
         case 3:
            /* Keep the distance that fits the chosen attack */
            switch (chosenSlot) {
               case 0:
                  if (distanceTo(player, now) > 16) {
                     if (currentAnim != 1) {
                        setAnimation(1, true);
                     }

                     setSpeed(Math.abs(getFacing()));
                  } else if (distanceTo(player, now) < 0) {
                     if (currentAnim != 13) {
                        setAnimation(13, true);
                     }

                     setSpeed(-Math.abs(getFacing()));
                  } else {
                     setState(4, now);
                  }
                  break;
               case 1:
                  if (distanceTo(player, now) > 16) {
                     if (currentAnim != 1) {
                        setAnimation(1, true);
                     }

                     setSpeed(Math.abs(getFacing()));
                  } else if (distanceTo(player, now) < 0) {
                     if (currentAnim != 13) {
                        setAnimation(13, true);
                     }

                     setSpeed(-Math.abs(getFacing()));
                  } else {
                     setState(4, now);
                  }
                  break;

               // Slot 2 attacks only when the distance is strictly between 80 and 112; from 48 to
               // 80 no branch matches, so it keeps whatever speed it had.
               case 2:
                  if (distanceTo(player, now) > 96) {
                     if (currentAnim != 1) {
                        setAnimation(1, true);
                     }

                     setSpeed(Math.abs(getFacing()));
                  } else if (distanceTo(player, now) < 48) {
                     if (currentAnim != 13) {
                        setAnimation(13, true);
                     }

                     setSpeed(-Math.abs(getFacing()));
                  } else if (distanceTo(player, now) > 80 && distanceTo(player, now) < 112) {
                     setState(4, now);
                  }
                  break;

               case 3:
                  // Slot 3 attacks from 64 to 80 inclusive.
                  if (distanceTo(player, now) > 80) {
                     if (currentAnim != 1) {
                        setAnimation(1, true);
                     }

                     setSpeed(Math.abs(getFacing()));
                  } else if (distanceTo(player, now) < 64) {
                     if (currentAnim != 13) {
                        setAnimation(13, true);
                     }

                     setSpeed(-Math.abs(getFacing()));
                  } else {
                     setState(4, now);
                  }
                  break;
            }
            break;
         // Type 4 attacks from 32 to 64 inclusive, running at 6 when farther and backing off at -3
         // when closer.
         case 4:
            if (distanceTo(player, now) > 64) {
               if (currentAnim != 2) {
                  setAnimation(2, true);
               }

               setSpeed(6);
            } else if (distanceTo(player, now) < 32) {
               if (currentAnim != 7) {
                  setAnimation(7, true);
               }

               setSpeed(-3);
            } else {
               setState(4, now);
            }
            break;
      }

      setTarget(player);

      /* Advance using speed, update bounds to detect collision */
      checkTerrain(this, now);

      /* Give up when the player input no longer allows the movement */
      if ((groundFront == false && isReversing() == false) || (groundBack == false && isReversing() == true) || hitWallFront == true || blocked == true) {
         setState(0, now);
      }
   }

   /**
    * Handles state 10; after landing it moves on to 27.
    */
   final void stunWait(final long now) {
      /* Advance using speed, update bounds to detect collision */
      checkTerrain(this, now);

      /* Allow player to send monster into falling state */
      if (landed == true) {
         setState(27, now);
      }
   }

   /**
    * Handles state 7; it switches to 8 once it starts descending or hits a ceiling.
    */
   final void hurtWait(final long now) {
      /* Advance using speed, update bounds to detect collision */
      checkTerrain(this, now);

      if (velY > 0 || hitCeiling == true) {
         setState(8, now);
      }
   }

   final void knockbackWait(final long now) {
      /* Advance using speed, update bounds to detect collision */
      checkTerrain(this, now);

      // A ceiling hit while rising cancels the upward speed so the monster drops at once.
      if (hitCeiling == true && velY < 0) {
         setVelY(0);
      }

      if (landed == true && groundCenter == true) {
         setState(27, now);
      }
   }

   /**
    * Terrain is not checked until the animation ends, so a landing during the animation is not
    * seen.
    */
   final void fallWait(final long now) {
      if (isAnimationDone(now) == true) {
         /* Advance using speed, update bounds to detect collision */
         checkTerrain(this, now);

         if (landed == true) {
            setState(11, now);
         }
      }
   }

   /**
    * Handles state 11; after the animation ends, a dead monster moves to removal (3) and a living
    * one to 12.
    */
   final void landWait(final long now) {
      checkTerrain(this, now);

      if (isAnimationDone(now) == true) {
         if (hp <= 0) {
            setState(3, now);
         } else {
            setState(12, now);
         }
      }

   }

   /**
    * Handles state 12, returning to idle once animation 9 ends.
    */
   final void deadWait(final long now) {
      if (isAnimationDone(now) == true) {
         setState(0, now);
      }
   }

   /**
    * Handles state 3, flagging removal once its animation ends.
    */
   final void removeWhenDone(final long now) {
      if (isAnimationDone(now) == true) {
         removed = true;
      }
   }

   /**
    * Each tick it ends an expired rage phase, claims a side slot on the player, spawns the reward
    * once, runs the current state handler, resets counter on a state change, switches the
    * animation, and moves by velocity before adding acceleration.
    */
   public final void think(final long now) {
      final int oldState = state;
      nextAnim = currentAnim;

      /* End the enraged phase after a short time */
      if (enraged == true && (now - enrageTime) > 300) {
         rageCounter = 0;
         enraged = false;
      }

      /* Claim the nearest slot on the player */
      if (hp > 0 && isPlayerNear(now) == true) {
         claimSlot();
      }

      /* Spawn the reward once when defeated */
      if (hp <= 0 && spawned == false) {
         spawned = true;
         dropReward(now);
      }

      /* Execute current state */
      switch (state) {
         case 0:
            idleBehavior(now);
            break;
         case 1:
            patrol(now);
            break;
         case 2:
            chargeWait(now);
            break;
         case 3:
            removeWhenDone(now);
            break;
         case 4:
            chaseBehavior(now);
            break;
         case 5:
            approach(now);
            break;
         case 7:
            hurtWait(now);
            break;
         case 8:
            knockbackWait(now);
            break;
         case 9:
            retreat(now);
            break;
         case 10:
            stunWait(now);
            break;
         case 11:
            landWait(now);
            break;
         case 12:
            deadWait(now);
            break;
         case 27:
            fallWait(now);
            break;
         case 28:
            waitExpire(now);
            break;
         case 29:
            if (isAnimationDone(now) == true) {
               setState(0, now);
            }
            break;
         case 30:
            // After the phase ends, phaseStart is zeroed so the 4500 ms check in setState always
            // refreshes it on the next entry.
            if (now - phaseStart > 3000) {
               setState(0, now);
               phaseStart = 0;
            }
            break;
         case 31:
            // stateStart is set by setState, so 31 lasts 3000 ms from entry.
            if (now - stateStart > 3000) {
               setState(0, now);
            }
            break;
      }

      if (oldState != state) {
         counter = 0;
      }

      /* Switch animation if the pose changed */
      if (nextAnim != currentAnim) {
         onStateChanged(nextAnim, animLoop);
      }

      if ((velX != 0) || (velY != 0)) {
         moveBy(velX, velY, now);
      }

      velX += accelX;
      velY += accelY;
   }

   /**
    * Handles state 28, approaching after timeout ms.
    */
   final void waitExpire(final long now) {
      /* Wait for pending action to expire */
      if (now - stateTime > timeout) {
         /* Approach player for action */
         setState(5, now);
      }
   }

   /**
    * Handles state 2; a monster killed during the stagger is knocked away (10), otherwise it idles
    * or, for kind 3, enters 30.
    */
   final void chargeWait(final long now) {
      if (hp <= 0) {
         setState(10, now);
         return;
      }

      /* Wait for pending action to expire */
      if (isAnimationDone(now) == true) {
         setTarget(getPlayer());
         setState(kind == 3 ? 30 : 0, now);
      }
   }

   /* Spawns the drop with a random amount depending on the kind */
   private void dropReward(final long now) {
      int min = 0;
      int max = 0;
      int param = 0;
      switch (type) {
         case 2:
         case 3:
            if (kind == 0) {
               min = 2;
               max = 3;
               param = TrigUtil.randomRange(min, max);
            } else if (kind == 1) {
               min = 3;
               max = 5;
               param = TrigUtil.randomRange(min, max);
            } else if (kind == 2) {
               min = 5;
               max = 8;
               param = TrigUtil.randomRange(min, max);
            } else if (kind == 3) {
               min = 6;
               max = 8;
               param = TrigUtil.randomRange(min, max);
            }

            Bullet.spawn(now, this, 1001, param);
            break;
         case 4:
            min = 6;
            max = 8;
            param = TrigUtil.randomRange(min, max);
            Bullet.spawn(now, this, 1001, param);
            break;
      }
   }

   /* Registers this monster as the player's nearest one on its side while on screen */
   final void claimSlot() {
      final int screenX = TrigUtil.fromFixed(posX);
      final int screenY = TrigUtil.fromFixed(posY);
      if (screenX >= Level.cameraBounds[0] && screenX <= Level.cameraBounds[2] && screenY >= Level.cameraBounds[1] && screenY <= Level.cameraBounds[3]) {
         final Player player = getPlayer();
         final Game current;
         // The slot on the side this monster is on keeps its current holder when that one is at
         // the same or a smaller approxLength distance, so ties keep the existing holder; an empty
         // slot is always taken.
         if ((current = posX < player.posX ? player.backEnemy : player.frontEnemy) != null
               && TrigUtil.approxLength(player.posX - current.posX, player.posY - current.posY) <= TrigUtil.approxLength(player.posX - posX, player.posY - posY)) {
            return;
         }

         if (posX < player.posX) {
            player.backEnemy = this;
            return;
         }

         player.frontEnemy = this;
      }
   }

   /**
    * After the base handling it shows a type-specific animation and holds in state 31 for 3000 ms.
    */
   public void enterState(final int value, final long now) {
      super.enterState(value, now);

      switch (type) {
         case 2:
            nextAnim = 17;
            break;
         case 3:
            nextAnim = 19;
            break;
         case 4:
            nextAnim = 8;
            break;
      }

      onStateChanged(nextAnim, true);
      setState(31, now);
   }

   /**
    * Records prevState and stateStart, then applies that state's entry actions once; handlers in
    * think run on later ticks.
    */
   final void setState(final int value, final long now) {
      /* Set new state */
      prevState = state;
      state = value;
      stateStart = now;

      /* Set state action */
      switch (state) {
         case 0:
            /* Reset and stand */
            setSpeed(0);
            setVelY(0);
            setGravity(0);
            switch (type) {
               case 2:
               case 3:
                  setAnimation(0, true);
                  break;
               case 4:
                  setAnimation(0, true);
                  break;
            }

            handleAction(0, now);
            break;
         case 1:
            switch (type) {
               case 2:
               case 3:
                  setSpeed(3);
                  setAnimation(1, true);
                  break;
               case 4:
                  setSpeed(3);
                  setAnimation(1, true);
                  break;
            }

            handleAction(1, now);
            break;
         case 2:
            switch (type) {
               case 2:
               case 3:
                  if (isAheadOf(getPlayer())) {
                     nextAnim = 2;
                  } else {
                     nextAnim = 2;
                  }
                  break;
               case 4:
                  nextAnim = 4;
                  break;
            }

            setSpeed(0);
            onStateChanged(nextAnim, false);
            break;
         case 3:
            setSpeed(0);
            setGravity(0);
            setVelY(0);
            switch (type) {
               case 2:
               case 3:
                  setAnimation(4, false);
                  break;
               case 4:
                  setAnimation(6, false);
                  break;
            }

            onStateChanged(nextAnim, animLoop);
            break;
         case 5:
            setTarget(getPlayer());
            setVelY(0);
            setGravity(0);
            switch (type) {
               case 2:
               case 3:
                  /* Pick random strategy */
                  pickWeightedSlot();
                  // The slot picked here stays fixed through approach and the attack in state 4.
                  nextAnim = 1;
                  onStateChanged(nextAnim, true);
                  setSpeed(3);
                  break;
               case 4:
                  nextAnim = 2;
                  onStateChanged(nextAnim, true);
                  setSpeed(6);
                  break;
            }
            break;
         case 4:
            switch (type) {
               case 2:
               case 3:
                  switch (chosenSlot) {
                     case 0:
                        setSpeed(0);
                        setAnimation(5, false);
                        break;
                     case 1:
                        setSpeed(0);
                        setAnimation(12, false);
                        break;
                     case 2:
                        /* Dash towards the player's current position */
                        lastTargetX = getPlayer().getX();
                        setSpeed(8);
                        setAnimation(14, true);
                        break;
                     case 3:
                        setSpeed(0);
                        setAnimation(16, false);
                        break;
                     // With no slot picked yet (-1), it returns with state 4 set but speed and
                     // animation unchanged.
                     default:
                        return;
                  }
                  break;
               case 4:
                  setSpeed(0);
                  setAnimation(3, false);
                  break;
            }
            break;
         case 7:
            // Pops the monster up at -10 with gravity 2; hurtWait then watches for the descent.
            stunned = true;
            nextAnim = 6;
            setGravity(2);
            setVelY(-10);
            animLoop = false;
            onStateChanged(nextAnim, animLoop);
            break;
         case 8:
            setSpeed(0);
            setAnimation(7, true);
            break;
         case 9:
            handleAction(9, now);
            switch (type) {
               case 2:
               case 3:
                  setAnimation(13, true);
                  setSpeed(-3);
                  break;
               case 4:
                  setAnimation(2, true);
                  setSpeed(-6);
                  break;
            }
            break;
         case 10:
            stunned = true;
            switch (type) {
               case 2:
               case 3:
                  setAnimation(6, false);
                  playEffect(0, 8);
                  break;
               case 4:
                  setAnimation(5, false);
                  break;
            }

            // Knockback uses a fixed-point horizontal speed of 6, its sign chosen by isBehind,
            // plus a -12 vertical pop with gravity 4.
            velX = (isBehind(getPlayer()) ? -TrigUtil.toFixed(6) : TrigUtil.toFixed(6));
            setVelY(-12);
            setGravity(4);
            break;
         case 11:
            stunned = false;
            setSpeed(0);
            setGravity(0);
            setVelY(0);
            switch (type) {
               case 2:
               case 3:
                  setAnimation(8, false);
                  break;
               case 4:
                  setAnimation(6, true);
                  break;
            }
            break;
         case 12:
            setAnimation(9, false);
            break;
         case 27:
            Level.startShake(500L);

            /* Reduce the horizontal speed when coming from the knockback */
            if (prevState == 10) {
               if (velX < 0) {
                  velX = -TrigUtil.toFixed(2);
               } else {
                  velX = TrigUtil.toFixed(2);
               }
            }

            setGravity(2);
            setVelY(-8);

            switch (type) {
               case 2:
               case 3:
                  setAnimation(8, false);
                  break;
               case 4:
                  setAnimation(6, true);
                  break;
            }
            break;
         case 28:
            setSpeed(0);
            setGravity(0);
            setVelY(0);
            handleAction(28, now);
            switch (type) {
               case 2:
               case 3:
                  setAnimation(0, true);
                  break;
               case 4:
                  setAnimation(0, true);
                  break;
            }

            setTarget(getPlayer());
            break;
         case 29:
            // With no break, 29 falls through into 31, so it also sets speed 0.
            nextAnim = 17;
            onStateChanged(nextAnim, false);
         case 31:
            setSpeed(0);
            break;
         case 30:
            // After a stagger it shows the looping idle animation; otherwise animation 18 plays
            // once.
            if (prevState == 2) {
               nextAnim = 0;
               onStateChanged(nextAnim, true);
            } else {
               nextAnim = 18;
               onStateChanged(nextAnim, false);
            }

            setSpeed(0);
            // phaseStart moves only when the previous phase began more than 4500 ms ago, so a
            // quick re-entry keeps the old start and ends sooner.
            if (now - phaseStart > 4500) {
               phaseStart = now;
            }
            break;
      }
   }

   public final void playAnim(final int spriteIdx) {
      // Requests made while the overlay is still running are dropped; the reset starts the new
      // frame from the beginning.
      if (busy == false) {
         frameIndex = spriteIdx;
         busy = true;
         overlay.reset();
      }
   }

   public final void setArmed(final int val) {
      if (armed == false) {
         armed = true;
      }
   }

   /**
    * Lowers hp, records the amount and takes the player's critical flag for the digits. The
    * display starts only if it is not already showing; otherwise drawDamage sees the changed value
    * and restarts the digits.
    */
   public final void applyDamage(final int value) {
      hp -= value;
      damageValue = value;
      hasBonus = false;
      hasBonus = getPlayer().isCritical();
      if (damageValue > 0 && showCount == false) {
         showCount = true;
         scoreDigits.reset();
      }
   }

   /**
    * Damage is doubled while the player's super is ready, then raised by half when the player is
    * not ahead; for example 100 becomes 200, then 300. Type 3 can guard frontal hits, rage can
    * skip the stagger, and every path returns true.
    */
   public boolean onHit(final int part, final int damage, final int origin, final long now) {
      int dmg = damage;

      /* Double damage while the player's super is ready */
      if (getPlayer().superReady == true) {
         dmg <<= 1;
      }

      // Part 100 and a ready super bypass the type 3 guard. In states 29, 4, or 5 with animation
      // 5, the hit is absorbed with no damage; any state other than 30, 2, 31 and 3 switches to
      // guard (29) and absorbs it.
      if ((isAheadOf(getPlayer()) == false)) {
         dmg += (dmg >> 1);
      } else if (type == 3 && part != 100 && getPlayer().superReady == false) {
         /* Blocks frontal hits unless busy */
         if (state == 29 || (state == 5 && currentAnim == 5) || (state == 4)) {
            return true;
         } else if (state == 30 || state == 2 || state == 31 || state == 3) {
            /* Take the hit */
         } else {
            setState(29, now);
            return true;
         }
      }

      if (type == 2 || type == 4 || type == 3) {
         playAnim(0);
         applyDamage(dmg);
         if (part != 100) {
            // Part 100 never builds rage; for example three hits of 300 give 300, 600 and 900, so
            // the third triggers an immediate approach. While enraged, a living monster returns
            // before the stagger check.
            if (enraged == false) {
               rageCounter += dmg;
               if (rageCounter > 800) {
                  rageCounter = 0;
                  enraged = true;
                  enrageTime = now;
                  if (hp > 0) {
                     setState(5, now);
                     return true;
                  }
               }
            } else if (hp > 0) {
               return true;
            }
         }

         // Only parts 0 and 100 stagger it, and not while stunned or already staggered.
         if (part == 0 || part == 100) {
            if (stunned == false && state != 2) {
               setState(2, now);
            }
         }
      }

      return true;
   }

   /**
    * Shot 1000 starts at box[0], halfway between box[1] and box[3], and is aimed at the player at
    * speed 15. Shot 1002 falls from box[3] at a random offset toward the player of 0 to twice
    * minRange, 0 to 32 px for minRange 16. Other ids add nothing.
    */
   private void spawnProjectile(final long now, final int shotId) {
      Bullet item = null;
      short[] bounds = null;
      switch (shotId) {
         case 1000:
            item = new Bullet(shotId);
            item.init(now, new AnimationPlayer(Level.weaponSprites[0]));
            bounds = getBox(0, now);
            item.setX(bounds[0]);
            item.setY((bounds[1] + bounds[3]) >> 1);
            item.setTarget(getPlayer());
            item.setSpeed(15);
            item.setVelY(0);
            break;
         case 1002:
            item = new Bullet(shotId);
            item.init(now, new AnimationPlayer(Level.weaponSprites[0]));
            // Shot 1002 does the same damage as a melee hit.
            item.damage = attackDamage;
            bounds = getBox(0, now);
            final int distX = TrigUtil.randomRange(0, (minRange << 1));
            item.setX(getX() + (getX() < getPlayer().getX() ? distX : -distX));
            item.setY(bounds[3]);
            item.setTarget(getPlayer());
            item.setVelY(8);
            break;
         default:
            return;
      }

      /* Attach and shoot */
      Level.effects.addElement(item);
   }

   /**
    * The sign of facing times velocity tells whether it moves against its facing; zero velocity
    * counts as not reversing.
    */
   private boolean isReversing() {
      final int mod = (getFacing() * getVelX());

      if (mod < 0) {
         return true;
      }

      return false;
   }
}
