/*
 * Rasterizes the behaviour of one boss-type actor (type 18) as a timed state machine: tick drives
 * updateStateMachine, whose per-state update methods decide when to call changeState, and
 * changeState then sets the animation, frame and velocity for the new state. Time in a state is
 * measured from stateTime, and some timeouts are measured from idleTime, which is stamped when a
 * state's animation ends. onHit forces the hurt state from outside the tick. Two hand actors are
 * ticked and drawn with the body, and state 14 spawns projectiles from four slots that are rebuilt
 * each time it is entered.
 */
package z.playw.template;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Monster {
  /**
   * Actor id read from params[0] in init; when the death animation ends, the actor with this id is
   * activated if its type is 0, and a negative value skips this.
   */
  private int targetIndex;

  /**
   * Two 4-bit counters used by scheduleAttack: the low nibble counts consecutive picks of state
   * 12, and the high nibble counts consecutive picks of state 7.
   */
  byte phase = 0;
  /**
   * Marks which of the four shot slots has received a projectile since the slots were last
   * cleared.
   */
  private boolean[] candidateUsed = new boolean[4];
  private short[] slotX = new short[4];
  private short[] slotY = new short[4];

  public int maxHealth;
  /**
   * Both hands are dereferenced without a null check in tick and drawSelf, so they must be
   * assigned before the first tick or draw.
   */
  public SpriteActor leftHand = null, rightHand = null;
  public int leftX, leftY, rightX, rightY;

  public Enemy(int type) {
    super(type);
  }

  /**
   * startState is ignored: the superclass is always initialised with 0, and only type 18 gets
   * health, damage and the target id before entering state 0.
   */
  final void init(int startState, long time, AnimationPlayer anim) {
    super.init(0, time, anim);
    switch (type) {
      case 18:
        maxHealth = 40000;
        hp = maxHealth;
        attackDamage =100;
        visible = !hidden;
        targetIndex = params[0];
        changeState(0, time);
        break;
    }
  }

  public final void tick(long time) {
    switch (type) {
      case 18:
        updateStateMachine(time);
        break;
    }
    // update internal coordinates and states.
    if (leftHand.visible) leftHand.tick(time);
    if (rightHand.visible) rightHand.tick(time);
  }

  final void drawSelf(Graphics g, long time, int camX, int camY) {
    // The hands are drawn before the body, so the body is painted over them where they overlap.
    if (leftHand.visible) leftHand.drawSelf(g, time, camX, camY);
    if (rightHand.visible) rightHand.drawSelf(g, time, camX, camY);
    super.drawSelf(g, time, camX, camY);
  }



  private void changeState(int newState, long time) {
    // prevState is kept so that updateHurt can return to the state that was interrupted by a hit.
    prevState = state;
    state = newState;
    handleAction(newState, time);
    switch (state) {
      case 0:

        // Places the body 96 above the player; updateReturn relies on this and sets Y again
        // afterwards.
        setY(Game.getPlayer().getY() - 96);
        setAnimation(1, true);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 1:

        setAnimation(2, true);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 2:
        setAnimation(3, true);
        setFrame(0);
        // States 2, 6 and 12 are the only states with vertical motion: +32 here increases Y toward
        // the player, while 6 (-32) and 12 (-16) decrease it.
        setVelY(32);
        setVelX(0);
        break;
      case 3:

        setAnimation(4, false);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 4:

        setAnimation(5, false);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 5:

        setAnimation(6, true);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 6:
        setAnimation(0, true);
        setFrame(0);
        setVelY(-32);
        setVelX(0);
        break;
      case 7:
        moveBy(TrigUtil.toFixed(Game.getPlayer().getX() - getX()), 0, time);


        setAnimation(8, false);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 8:
        setAnimation(9, false);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 9:
        setAnimation(10, false);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 10:
        setAnimation(12, false);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 11:
        setAnimation(13, false);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 12:
        // lastTargetX stores the current Y here; updateTurn leaves state 12 once Y has risen more
        // than 40 above it. As in state 7 the body moves over the player but stops at a wall, since
        // inside one it could not rise.
        setAnimation(0, true);
        lastTargetX = getY();
        moveBy(TrigUtil.toFixed(Game.getPlayer().getX() - getX()), 0, time);
        setFrame(0);
        setVelY(-16);
        setVelX(0);
        break;
      case 13:
        setAnimation(7, true);
        setFrame(0);
        setVelY(0);
        setVelX(0);
        break;
      case 14:
        // Slots are rebuilt and counter reset before handleAction runs again, so the first
        // cooldown tick spawns a projectile.
        resetShotSlots();
        handleAction(newState, time);
        break;
    }
  }


  /**
   * After 2000 ms, a coin flip picks a branch. The first branch goes to state 7 unless three 7s
   * came in a row, and the second goes to 12 unless three 12s came in a row. Example: phase 0x30
   * in the first branch gives a high count of 3, so the state becomes 12 with phase 1. Phase 0x02
   * in the second branch goes to 12 with phase 3.
   */
  private void scheduleAttack(long time) {
    if(time -stateTime  > 2000){
      if (TrigUtil.randomRange(0, 100) <= 50) {
        phase = (byte) ((phase & 240) >> 4);
        if (phase == 3) {
          phase = 0;
          phase++;
          changeState(12, time);
          return;
        }
      } else {
        phase = (byte) (phase & 15);
        if (phase != 3) {
          changeState(12, time);
          phase++;
          return;
        }
        phase = 0;
        // Each pick resets the other nibble: from here phase becomes 16, one pick of state 7.
        phase = (byte) ((phase & 240) >> 4);
      }
      phase++;
      phase = (byte) ((phase & 15) << 4);
      changeState(7, time);
    }
  }

  private void updateTurn(long time) {
    if ((lastTargetX - getY()) > 40) {
      changeState(1, time);
    }
  }

  private void updateWait(long time) {
    if (time - stateTime > 1000) {
      changeState(2, time);
    }
  }

  private void updateAttack(long time) {
    if (isHitting(time)) {
      Game.getPlayer().hurt(attackDamage, time);
    }
    // checkTerrain fills Game's wall and landing flags that are read on the next line; the body
    // keeps moving at velY 32 until one of them is set.
    Game.checkTerrain(this, time);
    if (Game.hitWallBack || Game.hitWallFront || Game.landed) {
      changeState(3, time);
      setTarget(Game.getPlayer());
    }
  }

  private void updateGuard(long time) {
    if (isHitting(time)) {
      Game.getPlayer().hurt(attackDamage, time);
    }
    if (isAnimationDone(time)) {
      // Stamping idleTime makes updateRecover's 2000 ms limit count from the end of this
      // animation.
      idleTime = time;
      changeState(4, time);
      setTarget(Game.getPlayer());
    }
  }

  private void updateRecover(long time) {
    if (isAnimationDone(time) || time - idleTime > 2000) {
      changeState(5, time);
    }
  }

  private void updateStun(long time) {
    if (isHitting(time)) {
      Game.getPlayer().hurt(attackDamage, time);
    }
    if (isAnimationDone(time)) {
      idleTime = time;
      changeState(13, time);
    }
  }

  private void updateFlee(long time) {
    if (isAnimationDone(time) || time - idleTime > 2000) {
      changeState(6, time);
    }
  }

  /**
   * Y is set again after changeState because state 0 moves the body to 96 above the player, which
   * would replace the 136 offset.
   */
  private void updateReturn(long time) {
    if (Game.getPlayer().getY() - (getY() + getHeight()) > 136) {
      setY(Game.getPlayer().getY() - 136);
      changeState(0, time);
      setY(Game.getPlayer().getY() - 136);
    }
  }

  private void updateSpecial(long time) {
    if (isAnimationDone(time)) {
      changeState(8, time);
      // launchHand runs only when randomRange returns more than 40; otherwise state 8 starts with
      // both hands as they were.
      if (TrigUtil.randomRange(0, 100) > 40) {
        launchHand();
      }
    }
  }

  private void updateCharge(long time) {
    if (isAnimationDone(time)) {
       changeState(14, time);
    }
  }

  private void updateCooldown(long time) {
    // spawn a projectile every 10th tick.
    if(counter % 10 == 0){
      spawnProjectile(time, 1003);
    }
    counter++;

    // The shooting phase lasts 6000 ms from entering state 14, which gives several projectiles at
    // one per 10 ticks.
    if (time - stateTime > 6000) {
      changeState(9, time);
    }
  }

  private void updateHit(long time) {
    if (isAnimationDone(time)) {
      changeState(0, time);
    }
  }

  private void updateHurt(long time) {
    if (isAnimationDone(time) || time - idleTime > 2000) {
      // Re-entering prevState runs that state's setup again, so state 0, for example, moves the
      // body back to 96 above the player.
      changeState(hp <= 0 ? 11 : prevState, time);
    }
  }

  private void updateDeath(long time) {
    if (isAnimationDone(time)) {
      // removed is set only once the death animation has finished playing.
      removed = true;
      Game target;
      if (targetIndex >= 0 && (target = Level.findActorById(targetIndex)).type == 0) {
        GameCanvas.game.activateItem(target);
      }
    }
  }

  /**
   * nextAnim starts each tick as the playing animation; onStateChanged runs only when the tick
   * requested another one.
   */
  private void updateStateMachine(long time) {
    nextAnim = currentAnim;
    if (hp > 0) {
      // updateAlive runs only while hp is positive, so it is skipped during the dying states.
      updateAlive();
    }
    switch (state) {
      case 0:
        scheduleAttack(time);
        break;
      case 1:
        updateWait(time);
        break;
      case 2:
        updateAttack(time);
        break;
      case 3:
        updateGuard(time);
        break;
      case 4:
        updateRecover(time);
        break;
      case 5:
        updateStun(time);
        break;
      case 6:
        updateReturn(time);
        break;
      case 7:
        updateSpecial(time);
        break;
      case 8:
        updateCharge(time);
        break;
      case 9:
        updateHit(time);
        break;
      case 10:
        updateHurt(time);
        break;
      case 11:
        updateDeath(time);
        break;
      case 12:
        updateTurn(time);
        break;
      case 13:
        updateFlee(time);
        break;
      case 14:
        updateCooldown(time);
        break;
    }
    if (nextAnim != currentAnim) {
      onStateChanged(nextAnim, animLoop);
    }

    // adjust physical position of the sprite.
    if (velX != 0 || velY != 0) {
      // The move uses this tick's velocity before the acceleration is added, so acceleration first
      // takes effect on the next tick.
      moveBy(velX, velY, time);
    }
    velX += accelX;
    velY += accelY;

  }

  /**
   * Splits the camera width, less a 60-pixel margin on each side, into four columns and puts one
   * slot at each column centre, 60 below camera[1]. Example: x bounds 0 and 240 give a spacing of
   * 30, firstX 75, and slots at 75, 105, 135 and 165.
   */
  private void resetShotSlots() {
    counter = 0;
    short[] camera = Level.getCameraBounds();
    int spacing = (camera[2] - camera[0] - 120) / 4;
    int firstX = camera[0] + 60 + spacing / 2;
    for (int i = 0; i < 4; i++) {
      candidateUsed[i] = false;
      slotX[i] = (short) (firstX + i * spacing);
      slotY[i] = (short) (camera[1] + 60);
    }
  }

  /**
   * Always returns true. A hit while already in state 10 applies damage but does not restart the
   * hurt state, so repeated hits cannot hold the actor there indefinitely.
   */
  public final boolean onHit(int part, int damage, int origin, long time) {
    switch (type) {
      case 18:
        playAnim(0);
        setArmed(origin);
        applyDamage(damage);
        if(state != 10) {
          changeState(10, time);
          nextAnim = 12;
          onStateChanged(nextAnim, false);
        }
        break;
    }
    return true;
  }

  public final void enterState(int s, long time) {

  }

  private void launchHand() {
    leftHand.setX(leftX);
    leftHand.setY(leftY);
    rightHand.setX(rightX);
    rightHand.setY(rightY);
    // The hand chosen is the one on the far side of the midpoint from the player. pendingTouch is 1
    // for the left hand and 2 for the right.
    int middle = (rightHand.getX() + leftHand.getX()) >> 1;
    SpriteActor usingHand = Game.getPlayer().getX() > middle ? leftHand : rightHand;
    usingHand.state = 4;
    usingHand.visible = true;
    usingHand.setAnimation(1, false);
    Level.pendingTouch = (byte) ((Game.getPlayer().getX() > middle) ? Level.TOUCH_LEFT : Level.TOUCH_RIGHT);
  }

  private void spawnProjectile(long time, int pType) {
    // TrigUtil.randomRange(0, 3) is used as an index into the 4-entry slot arrays.
    int s = TrigUtil.randomRange(0, 3);
    //check whether the slot was used already
    if(candidateUsed[s]){
      //look for a free one
      boolean flag = false;
      // The loop has no break, so it keeps the highest free index. Example: used {true, false,
      // false, true} with s = 3 becomes s = 2.
      for (int i = 0; i<4; i++) {
        if(!candidateUsed[i]){
          s = i;
          flag = true;
        }
      }
      //all slots used, free them all
      if(!flag){
        // When all four slots are used, they are all cleared and the random slot is reused, so a
        // fifth shot starts a new round.
        for(int i = 0; i<4; i++){
          candidateUsed[i] = false;
        }
      }
    }
    candidateUsed[s]=true;
    Bullet shot = new Bullet(pType);
    shot.init(time, new AnimationPlayer(Level.weaponSprites[0]));
    shot.setX(slotX[s]);
    shot.setY(slotY[s]);
    shot.setVelY(2);
    shot.setVelX(2);
    Level.effects.addElement(shot);
  }
}
