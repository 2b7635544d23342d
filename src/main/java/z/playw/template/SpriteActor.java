/*
 * Runs the scripted level props: switches, gates, crumbling floors, rolling rocks, patrolling and
 * orbiting hazards, dialog zones, pickups, camera triggers, cards and exits, with the behaviour
 * chosen by the numeric type. init reads the per-type values in params into fields, and update,
 * called repeatedly, then sends each type to its own private routine, most of them small state
 * machines over state, stateTime and animation end. Props cooperate through the linked actor: a
 * switch moves a gate or a rock out of state 0, and a gate resets its switch when it closes.
 * Shared statics in Level, Player and GameCanvas carry the effects outward: camera mode and shake,
 * blocking tiles set through markTiles, player health, dialog text and card records. init must run
 * before update, because routines such as updateOrbit use arrays and bounds that only init fills.
 */
package z.playw.template;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A prop actor, marked isProp in the constructor, whose init, update and paint each branch on
 * type.
 */
public final class SpriteActor extends Game {

    /**
     * Two-digit code for type 19; updateCardBox splits it into cellCode / 10 - 1 and cellCode % 10
     * - 1, so the default 11 gives 0 and 0.
     */
    public byte cellCode;
    /**
     * Lower bound of motion: an x or y coordinate for the patrolling types, or the smallest angle
     * for type 21.
     */
    int rangeMin;
    int rangeMax;
    /**
     * Number of chain points for type 21; it sizes baseRadii, pointX and pointY.
     */
    int segmentCount;
    int centerX;
    int centerY;
    /**
     * Distance of each chain point from the centre, 7 * (i + 1), so three segments sit at 7, 14
     * and 21.
     */
    int[] baseRadii;
    GameCanvas screen;
    int[] pointX;
    int[] pointY;
    /**
     * For type 21 the angle change per update; for type 28 the horizontal speed given when the
     * rock starts rolling.
     */
    int angleStep;
    /**
     * For type 21 it means the angle is currently decreasing; for the patrol types init sets it to
     * match the axis.
     */
    boolean reverseDir;
    private int subState;
    private int scrollSpeed;
    private int textIndex;
    /**
     * Saved patrol velocity; updateAttack restores it after the rest in state 0, because attacking
     * sets the velocity to zero.
     */
    private int patrolVelX;
    private int patrolVelY;
    /**
     * Damage on contact; types 21, 22, 23 and 28 replace the default 10 from params.
     */
    public int contactDamage = 10;
    int angle;

    public SpriteActor(int type, GameCanvas gc) {
        super(type);
        this.screen = gc;
        this.isProp = true;
    }

    /**
     * Sets up the fields for the current type from params after the base init. Types that are not
     * listed only get the base init.
     */
    final void init(int event, long now, AnimationPlayer sound) {
        super.init(0, now, sound);
        switch (type) {

            case 17:
            case 32:
                state = 0;
                // Stored one higher so that a params[1] of -1 gives 0, which updateDialog treats
                // as no text.
                textIndex = params[1] + 1;
                break;

            case 24:
                active = false;
                delay = params[0];
                state = 0;
                setAnimation(0, true);
                // Records the animation in use so that later markTiles calls clear and restore the
                // frame rect of this same animation.
                baseAnim = nextAnim;
                // Marks the tiles under the box with flag 64 while the floor stands;
                // updateCrumbling clears them on collapse and restores them on reset.
                Game.markTiles(getBox(0, 0), 64, true);
                break;
            case 26:
                setAnimation(0, true);
                targetId = params[0];
                break;
            case 25:
                setAnimation(0, true);
                targetId = params[0];
                break;
            case 27:
                active = false;
                delay = params[0];
                state = 0;
                baseAnim = nextAnim;
                // Unlike case 24 there is no setAnimation first, so baseAnim keeps whatever
                // nextAnim the actor already had.
                Game.markTiles(getBox(0, now), 64, true);
                break;
            case 28:
                setAnimation(0, true);
                baseAnim = nextAnim;
                angleStep = params[0];
                contactDamage = params[1];
                // A locked rock skips the terrain check and tile marking until it is released.
                if (!locked) {
                    Game.checkTerrain(this, now);
                    Game.markTiles(getBox(0, now), 64, true);

                }
                break;
            case 29:
                setVelX(params[1]);
                setVelY(0);
                reverseDir = true;
                // The patrol range is measured from the spawn x: x 100 with params 30 and 50 gives
                // 70 to 150.
                rangeMin = getX() - params[2];
                rangeMax = getX() + params[3];
                // A missing or non-positive hit-point value falls back to 200.
                hp = params[0] > 0 ? params[0] : 200;
                handleAction(1, now);
                setAnimation(0, true);
                break;
            case 21:
                nextAnim = 2;
                centerX = getX();
                centerY = getY();
                reverseDir = true;
                rangeMin = params[2];
                rangeMax = params[3];
                // The swing starts at the upper angle; reverseDir is true, so updateOrbit first
                // counts down toward rangeMin.
                angle = rangeMax;
                segmentCount = params[0];
                angleStep = params[1];
                baseRadii = new int[segmentCount];
                pointX = new int[segmentCount];
                pointY = new int[segmentCount];
                for (int i = 0; i < segmentCount; i++) {
                    baseRadii[i] = 7 * (i + 1);
                }

                contactDamage = params[4];
                break;
            case 22:
                // params[0] of 1 selects vertical patrol on y; any other value selects horizontal
                // patrol on x.
                if (params[0] == 1) {
                    reverseDir = false;
                    setVelY(params[1]);
                    setVelX(0);
                    rangeMin = getY() - params[2];
                    rangeMax = getY() + params[3];
                } else {
                    setVelX(params[1]);
                    setVelY(0);
                    reverseDir = true;
                    rangeMin = getX() - params[2];
                    rangeMax = getX() + params[3];
                }

                contactDamage = params[4];
                break;
            case 23:
                active = false;
                targetId = params[0];
                delay = params[1];
                contactDamage = params[2];
                break;
            case 6:
                if (params[0] == 1) {
                    reverseDir = false;
                    patrolVelX = 0;
                    patrolVelY = params[1];
                    setVelY(params[1]);
                    setVelX(0);
                    rangeMin = getY() - params[2];
                    rangeMax = getY() + params[3];
                } else {
                    patrolVelX = params[1];
                    patrolVelY = 0;
                    setVelX(params[1]);
                    setVelY(0);
                    reverseDir = true;
                    rangeMin = getX() - params[2];
                    rangeMax = getX() + params[3];
                }
                handleAction(1, now);
                setAnimation(1, true);
                break;
            case 12:
            case 7:
                hp = 100;
                state = 0;
                subState = 0;
                // A type 7 that starts on animation 3 becomes a health pickup (subState 1) rather
                // than a breakable object.
                if (type == 7 && nextAnim == 3) {
                    subState = 1;
                }

                if (type == 7) {
                    targetId = params[0];
                }
                break;
            case 8:
                baseAnim = nextAnim;
                Game.markTiles(getBox(0, now), 64, true);
                break;
            case 35:
                scrollSpeed = params[0];
                break;
            case 19:
                if (params[0] == -1) {
                    // A params[0] of -1 selects the default code 11.
                    cellCode = (byte) 11;
                } else {
                    // Only the low eight bits of the parameter are kept.
                    cellCode = (byte) (params[0] & 0xff);
                }
                state = 0;
                break;
            case 36:
                targetId = params[0];
                break;
            default:
                break;


        }
    }

    /**
     * Runs one step of the behaviour for this type; types with no case do nothing here.
     */
    public final void update(long now) {

        Player player = Game.getPlayer();


        switch (type) {
            case 35:
                if (Game.isTouching(now, player, this)) {

                    // Animation 2 switches the camera to mode 2: it focuses on the player's y,
                    // copies cameraY into the fixed-point scrollPosition, sets the speed, and
                    // removes the trigger so it fires once. Any other animation resets the camera
                    // mode to 0 on every touching update.
                    if (nextAnim == 2) {
                        Level.cameraMode = 2;
                        Level.setFocus(Level.focusX, player.getY());
                        Level.updateCamera(true);
                        Level.scrollPosition = TrigUtil.toFixed(Level.cameraY);
                        Level.scrollSpeed = scrollSpeed;
                        removed = true;
                    } else {
                        Level.cameraMode = 0;

                    }
                }

                break;
            case 23:
                updateFollow(now);
                break;

            case 21:
                updateOrbit(now);
                break;
            case 7:
            case 12:
                handleInteraction(now, player);
                break;
            case 8:
                updateAmbush(now);
                break;
            case 15:
                updateExit(now);
                break;

            case 17:
            case 32:
                updateDialog(now);
                break;
            case 22:
                bounce(now);
                break;

            case 6:
                updateAttack(now);
                break;

            case 19:
                updateCardBox(now, player);
                break;
            case 25:
                updateSwitch(now, 0);
                break;
            case 26:
                updateSwitch(now, 1);
                break;
            case 27:
                updateGate(now);
                break;
            case 28:
                updateRollingRock(now);
                break;
            case 29:
                updateScorpion(now);
                break;
            case 14:
                updateReaction(now, player);
                break;
            case 24:
                updateCrumbling(now);
                break;
            case 36:
                updateRelease(now);
                break;
            default:
                break;

        }
    }

    /**
     * Waits for the current animation to end, then unlocks the linked actor, aims it at the player
     * and removes itself.
     */
    private void updateRelease(long now) {
        if (isAnimationDone(now)) {
            if (linked != null) {
                linked.locked = false;
                linked.setTarget(Game.getPlayer());
            }
            active = false;
            removed = true;
        }

    }

    /**
     * State 0 waits for a hit from the player in mode 0 with a clear line between the two; state 1
     * waits for the switch animation and then, once, drives the linked actor. script 0 advances a
     * linked gate by one animation, and script 1 releases a linked rolling rock.
     */
    private void updateSwitch(long now, int script) {
        switch (state) {
            case 0:
                if (Player.mode != 0 || !Game.isHit(now, Game.getPlayer(), this)) {
                    break;
                }
                short[] rect = getBox(0, now);
                // The vertical midpoint is the average of rect[1] and rect[3], since + binds
                // tighter than >>: 40 and 60 give 50.
                int myy = rect[1] + rect[3] >> 1;
                rect = Game.getPlayer().getBox(0, now);

                if (Level.hasClearPath(getX(), myy, Game.getPlayer().getX(), rect[1] + rect[3] >> 1)) {
                    state = 1;
                    setAnimation(1, false);
                }

                break;
            case 1:
                if (isAnimationDone(now)) {
                    state = 2;
                    setAnimation(2, true);
                    // The switch stays in state 2 even with no linked actor, so it never triggers
                    // again.
                    if (this.linked == null) {
                        break;
                    }
                    Game s = (SpriteActor) this.linked;
                    if (script == 0) {
                        // Only a target still in state 0 is moved, so a target that is already
                        // running is not restarted.
                        if (s.state == 0) {
                            s.state = 1;
                            s.nextAnim++;
                            s.setAnimation(s.nextAnim, false);
                        }
                    } else if (script == 1) {
                        if (s.state == 0) {
                            // Clears the rock's blocking tiles before it moves, then puts it into
                            // state 4 so updateRollingRock plays the start animation.
                            Game.markTiles(s.getFrameRect(s.baseAnim, now), 64, false);
                            Game.checkTerrain(s, now);
                            s.state = 4;
                            s.active = true;
                            s.setAnimation(1, false);

                            // The camera follows the rock only when it is not already following
                            // another actor.
                            if (Player.cameraTarget == null) {
                                Player.setCameraTarget(s);

                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * State 0 waits for the player to enter the area, unless a switch is linked and starts the
     * rock instead. State 4 plays the start animation, state 1 rolls and damages, and state 3
     * plays the crash and removes the rock. The actor moves by its velocity after the switch, and
     * acceleration is added afterwards.
     */
    private void updateRollingRock(long now) {
        switch (state) {
            case 0:
                if (linked != null || !Game.isInside(Game.getPlayer(), area, now)) {
                    break;
                }
                short[] rect = getFrameRect(baseAnim, now);
                Game.markTiles(rect, 64, false);
                Game.checkTerrain(this, now);
                state = 4;
                setAnimation(1, false);
                // Records the side of the player: 1 when the player is to the right of the rock, 2
                // when to the left.
                Level.pendingTouch = (byte) (Game.getPlayer().getX() > getX() ? 1 : 2);
                break;
            case 1:

                // Clears the side marker once the rock has passed the player in the recorded
                // direction.
                if ((Level.pendingTouch == 1 && getX() > Game.getPlayer().getX())
                        || (Level.pendingTouch == 2 && getX() < Game.getPlayer().getX())) {
                    Level.pendingTouch = -1;
                }
                if (touchesPlayer(now)) {
                    Game.getPlayer().hurt(contactDamage, now);
                }
                notifyAllies(now);
                Game.checkTerrain(this, now);
                if (Game.landed) {
                    if (nextAnim != 2) {
                        setAnimation(2, true);
                        Level.startShake(500);

                    }
                    // bounce back with a quarter of the fall speed
                    if (getVelY() >= 4) {
                        // For example a landing speed of 12 becomes -3; speeds below 4 stop the
                        // bounce and turn gravity off.
                        setVelY(-(getVelY() >> 2));
                    } else {
                        setVelY(0);
                        setGravity(0);
                    }
                } else if (accelY <= 0) {
                    setAnimation(3, true);
                    setGravity(3);
                }
                // Hitting a wall ends the roll whatever happened above in the same update.
                if (Game.blocked) {
                    setVelX(0);
                    setVelY(0);
                    setGravity(0);
                    state = 3;
                    setAnimation(4, false);
                    Level.startShake(500);
                }
                break;
            case 3:
                if (isAnimationDone(now)) {
                    // Hands the camera back only when it still follows this rock.
                    if (Player.cameraTarget == this) {
                        Player.setCameraTarget(null);
                    }
                    Level.pendingTouch = -1;
                    active = false;
                    removed = true;
                }
                break;
            case 4:
                if (isAnimationDone(now)) {
                    setAnimation(2, true);
                    state = 1;
                    setVelX(angleStep);
                }
                break;
            default:
                break;
        }
        if (velX != 0 || velY != 0) {
            moveBy(velX, velY, now);
        }
        if (accelY != 0 || accelX != 0) {
            velY += accelY;
            velX += accelX;
        }

    }

    /**
     * State 0 waits delay ms after the player first enters the area, then drops the floor and
     * clears its tiles. State 1 waits for the collapse animation, and state 2 rebuilds the floor.
     */
    private void updateCrumbling(long now) {
        switch (state) {

            case 0:
                if (!triggered && Game.isInside(Game.getPlayer(), area, now)) {
                    triggered = true;
                    stateTime = now;
                }

                if (triggered && now - stateTime >= delay) {
                    short[] rect = getFrameRect(baseAnim, 0);
                    Game.markTiles(rect, 64, false);
                    state = 1;
                    nextAnim++;
                    setAnimation(nextAnim, false);

                }
                break;
            case 1:
                if (isAnimationDone(now)) {
                    state = 2;
                    stateTime = now;
                    setAnimation(0, true);
                }
                break;
            case 2:
                // While the player stands in the gap, stateTime is held at now - 2000, so the
                // floor returns only after more than 1000 ms without overlap: 2000 + 1000 exceeds
                // the 3000 ms limit.
                if (overlaps(Game.getPlayer(), now)) {
                    stateTime = now - 2000;
                    break;
                }

                if (now - stateTime > 3000 && !overlaps(Game.getPlayer(), now)) {
                    triggered = false;
                    state = 0;
                    setAnimation(0, true);
                    // Restores the blocking tiles cleared when the floor fell.
                    Game.markTiles(getBox(0, 0), 64, true);

                }

                break;
        }
    }

    /**
     * State 0 is idle until a switch puts the gate into state 1. State 1 opens the gate and clears
     * its tiles, state 2 holds it open for delay ms, and state 3 closes it, restores the tiles and
     * resets the linked switch so that it can be used again.
     */
    private void updateGate(long now) {
        switch (state) {
            case 0:
                break;

            case 1:
                if (isAnimationDone(now)) {
                    short[] rect = getFrameRect(baseAnim, now);
                    Game.markTiles(rect, 64, false);
                    state = 2;
                    stateTime = now;
                }
                break;
            case 2:
                if (now - stateTime > delay) {
                    state = 3;
                    nextAnim++;
                    setAnimation(nextAnim, false);
                }
                break;
            case 3:
                if (isAnimationDone(now)) {
                    state = 0;
                    // push the player out of the closing area
                    while (overlaps(Game.getPlayer(), now)) {
                        // Each pass moves the player 0 to 3 pixels in the direction they face,
                        // until the closed gate no longer overlaps them.
                        Game.getPlayer().posX += Game.getPlayer().getFacing() > 0 ? TrigUtil.randomRange(0, 3) : -TrigUtil.randomRange(0, 3);
                    }
                    short[] rect = getFrameRect(baseAnim, now);
                    Game.markTiles(rect, 64, true);
                    setAnimation(baseAnim, false);
                    // Resetting the switch to state 0 with animation 0 lets updateSwitch accept a
                    // new hit.
                    Game other = (SpriteActor) linked;
                    other.state = 0;
                    other.setAnimation(0, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * In state 4, after animation 2 ends, animation 3 is shown; otherwise the actor patrols
     * between rangeMin and rangeMax on x, hurts the player on contact, and takes hits from the
     * player in mode 0.
     */
    private void updateScorpion(long now) {
        if (state == 4) {
            if (isAnimationDone(now) && nextAnim == 2) {
                setAnimation(3, false);
            }
        } else {

            // Turns before the next step would reach the bound, so x stays between rangeMin and
            // rangeMax.
            if (getVelX() > 0 && getX() + getVelX() >= rangeMax) {
                setFacing(-1);
                velX = -velX;
            }
            if (getVelX() < 0 && getX() + getVelX() <= rangeMin) {
                setFacing(1);
                velX = -velX;
            }

            if (overlaps(Game.getPlayer(), now)) {
                Game.getPlayer().hurt(10, now);
            }

            if (Player.mode == 0 && Game.isHit(now, Game.getPlayer(), this)) {
                // For type 29 the damage is the player's attackPower; a result of zero or below
                // leads to state 4 and animation 2.
                applyDamage();
                if (hp > 0) {
                    handleAction(3, now);
                    setAnimation(1, false);
                } else {
                    handleAction(4, now);
                    setAnimation(2, false);
                }

            }
            // Once in state 3 and the hit animation has ended, the looping walk animation 0
            // returns.
            if (state == 3 && isAnimationDone(now)) {
                setAnimation(0, true);
            }

            posX += velX;
            velX += accelX;
        }

    }

    /**
     * Falls away when the player is in mode 1, state 23 and chargePhase 2 inside the area, or when
     * an active rolling rock in state 1 is inside it. It then plays the next animation, clears its
     * tiles and removes itself.
     */
    private void updateAmbush(long now) {
        switch (state) {
            case 0:

                boolean flag = false;
                if (Player.mode == 1 && Game.getPlayer().state == 23 && Game.getPlayer().chargePhase == 2) {
                    if (Game.isInside(Game.getPlayer(), area, now)) {
                        flag = true;

                    }
                }
                if (!flag) {

                    // Scans every prop for a live type 28 rock in its rolling state 1.
                    for (int i = 0; i < Level.props.size(); i++) {
                        Game actor = (SpriteActor) Level.props.elementAt(i);
                        if (actor.type == 28 && actor.active && actor.state == 1 && !actor.removed) {
                            if (Game.isInside(actor, area, now)) {
                                flag = true;
                            }
                        }
                    }
                }
                if (flag) {
                    state = 2;
                    nextAnim++;
                    setAnimation(nextAnim, false);

                }

                break;
            case 2:
                if (isAnimationDone(now)) {
                    short[] rect = getFrameRect(baseAnim, now);
                    Game.markTiles(rect, 64, false);

                    active = false;
                    removed = true;
                }
                break;
        }
    }

    /**
     * State 1 patrols along the axis set in init and attacks when touching the player with a clear
     * line; state 2 deals damage when frame 2 of the attack ends; state 0 rests. Position and
     * velocity are then integrated once per update.
     */
    private void updateAttack(long now) {
        if (state == 1) {

            if (getVelX() == 0) {
                if (getVelY() > 0 && getY() + getVelY() >= rangeMax) {
                    setVelY(-getVelY());
                }
                if (getVelY() < 0 && getY() + getVelY() <= rangeMin) {
                    setVelY(-getVelY());
                }
            } else {
                if (getVelX() > 0 && getX() + getVelX() >= rangeMax) {
                    setFacing(-1);
                    velX = -velX;
                }
                if (getVelX() < 0 && getX() + getVelX() <= rangeMin) {
                    setFacing(1);
                    velX = -velX;
                }
            }
            short[] rect = getBox(0, now);
            // The vertical midpoint is the average of rect[1] and rect[3], as in updateSwitch.
            int myy = rect[1] + rect[3] >> 1;
            rect = Game.getPlayer().getBox(0, now);
            int playerY = rect[1] + rect[3] >> 1;

            if (overlaps(Game.getPlayer(), now) && Level.hasClearPath(getX(), myy, Game.getPlayer().getX(), playerY)) {
                handleAction(2, now);
                setAnimation(2, false);
                setTarget(Game.getPlayer());
                setVelX(0);
                setVelY(0);
            }
        } else if (state == 2) {

            if (animator.isFrameDone(2, now)) {
                // The hit takes half of maxHealth, for example 50 when maxHealth is 100.
                Game.getPlayer().hurt(Player.maxHealth >> 1, now);
                handleAction(0, now);
                setAnimation(0, false);
            }
        } else if (state == 0) {
            // The actor rests 1000 ms in state 0, then resumes patrol at the velocity saved in
            // patrolVelX and patrolVelY. Which of these is nonzero depends on the axis chosen in
            // init.
            if (now - stateTime > 1000) {
                handleAction(1, now);
                setAnimation(1, true);
                setVelX(patrolVelX);
                setVelY(patrolVelY);
            }
        }

        posX += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    /**
     * Activates a prop whose area meets the camera bounds or that Level.isVisible reports as
     * visible; a removed prop is never reactivated.
     */
    public final void markVisible(long now) {
        if (active || removed) {
            return;
        }

        if (TrigUtil.intersects(Level.getCameraBounds(), this.area)
                || Level.isVisible(this, now)) {
            active = true;
        }
    }

    /**
     * The reverse of markVisible: deactivates an active prop once it is outside the camera bounds
     * and not reported visible.
     */
    public final void clearVisible(long now) {
        if (removed || !active) {
            return;
        }

        if (!TrigUtil.intersects(Level.getCameraBounds(), this.area)
                && !Level.isVisible(this, now)) {
            active = false;
        }
    }

    /**
     * Lets this hazard hit monsters of types 2, 3 and 4 that are active, not removed and still
     * above zero hp.
     */
    private void notifyAllies(long now) {
        Vector acts = Game.getActors();
        for (int i = 0; i < acts.size(); i++) {
            Monster m = (Monster) acts.elementAt(i);
            if (m.type != 2 && m.type != 4 && m.type != 3) {
                continue;
            }
            if (!m.active || m.removed) {
                continue;
            }

            if (m.hp <= 0) {
                continue;
            }

            // The return values are unused, and the test below reads the shared Game.attackRect
            // and Game.bodyRect, so these two calls must come right before it.
            getBox(1, now);
            m.getBox(0, now);
            if (TrigUtil.intersects(Game.attackRect, Game.bodyRect)) {
                // Passes the monster's current hp as the second argument.
                m.onHit(100, m.hp, 0, now);
            }
        }
    }

    /**
     * Moves on y when velX is zero, otherwise on x, and reverses before the next step would pass a
     * bound: y 95 with speed 10 and rangeMax 100 gives 105, so the speed becomes -10. A player in
     * state 17 takes no contact damage.
     */
    private void bounce(long now) {
        if (getVelX() == 0) {
            if (getVelY() > 0 && getY() + getVelY() >= rangeMax) {
                setVelY(-getVelY());
            }
            if (getVelY() < 0 && getY() + getVelY() <= rangeMin) {
                setVelY(-getVelY());
            }
        } else {
            if (getVelX() > 0 && getX() + getVelX() >= rangeMax) {
                setVelX(-getVelX());
            }
            if (getVelX() < 0 && getX() + getVelX() <= rangeMin) {
                setVelX(-getVelX());
            }
        }
        if (Game.getPlayer().state != 17 && touchesPlayer(now)) {
            Game.getPlayer().hurt(contactDamage, now);
        }
        notifyAllies(now);
        this.posX += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    /**
     * Deals contact damage with a 2000 ms stun to a player not in state 17, and also hits nearby
     * monsters.
     */
    private void updateFollow(long now) {
        if (Game.getPlayer().state != 17 && touchesPlayer(now)) {
            // The stun duration is set before hurt so that this contact uses 2000 ms.
            Game.getPlayer().setStunDuration(2000);
            Game.getPlayer().hurt(contactDamage, now);
        }
        notifyAllies(now);
    }

    /**
     * Steps the angle, places each chain point and the head on a circle around the centre, then
     * damages the player and monsters on contact.
     */
    private void updateOrbit(long now) {
        // a full circle keeps turning, otherwise swing between the two angles
        if (this.rangeMin == rangeMax % 360) {
            this.angle += this.angleStep;
            if (this.angle > this.rangeMax)
            {
                this.angle = this.rangeMin;
            } else if (angle < rangeMin) {
                this.angle += 360;
            }
        } else if (reverseDir) {
            this.angle -= this.angleStep;
            if (this.angle < this.rangeMin) {
                this.reverseDir = false;
            }
        } else {
            this.angle += this.angleStep;
            if (this.angle > this.rangeMax) {
                this.reverseDir = true;
            }
        }

        for (int i = 0; i < segmentCount; i++) {
            // The addition happens before the shift, so the centre is put into the same 16-bit
            // fraction as radius times cosFixed and the sum is then shifted back to pixels.
            pointX[i] = (centerX << 16) + baseRadii[i] * TrigUtil.cosFixed(angle) >> 16;
            pointY[i] = (centerY << 16) + baseRadii[i] * TrigUtil.sinFixed(angle) >> 16;
        }
        // The head, which is the actor's own position, sits 7 pixels beyond the last chain point.
        setX((centerX << 16) + (baseRadii[segmentCount - 1] + 7) * TrigUtil.cosFixed(angle) >> 16);
        setY((centerY << 16) + (baseRadii[segmentCount - 1] + 7) * TrigUtil.sinFixed(angle) >> 16);

        if (touchesPlayer(now)) {
            Game.getPlayer().hurt(contactDamage, now);
        }
        notifyAllies(now);
    }

    /**
     * State 0 waits for contact; the next update records the card from cellCode. For example 23
     * gives set 1 and index 2, and it sets GameCanvas.subState to 10 and removes the card.
     */
    private void updateCardBox(long now, Game player) {

        // The player box is copied so that the following getBox call cannot overwrite it if the
        // same array is reused.
        short[] rect = new short[4];
        System.arraycopy(player.getBox(0, now), 0, rect, 0, 4);
        short[] my = getBox(0, now);
        switch (state) {
            case 0:
                if (TrigUtil.intersects(rect, my)) {
                    state = 1;
                }
                break;
            case 1:
                GameCanvas.markCard(cellCode / 10 - 1, cellCode % 10 - 1);
                GameCanvas.pickedCardSet=cellCode / 10 - 1;

                Level.clearKeys();
                GameCanvas.subState = 10;
                removed = true;
                Player.stageCardCount++;
                Player.stageCardSet = cellCode / 10 - 1;
                break;
        }
    }

    /**
     * Ends the level and clears held keys when the player's box meets the exit area.
     */
    private void updateExit(long now) {
        if (TrigUtil.intersects(Game.getPlayer().getBox(0, now), area)) {
            Level.isFinished = true;
            Level.clearKeys();
        }
    }

    /**
     * Shows GameCanvas.texts[textIndex] while the player is inside box 2. A type 32 zone records
     * the visit and removes itself once the player leaves.
     */
    private void updateDialog(long now) {
        if (type == 32 && removed) {
            return;
        }
        short[] dialog = new short[4];
        short[] rect = getBox(2, now);
        System.arraycopy(rect, 0, dialog, 0, 4);
        short[] playerRect = Game.getPlayer().getBox(0, now);

        if (TrigUtil.intersects(dialog, playerRect)) {
            if (type == 32) {

                triggered = true;
            }
        } else if (triggered) {

            removed = true;
        }
        if (textIndex > 0) {
        } else {
            return;
        }

        if (TrigUtil.intersects(dialog, playerRect)) {
            GameCanvas.initialized = true;
            if (GameCanvas.dialog == null) {

                GameCanvas.dialog = new TextInputScreen(7, 7, (GameCanvas.texts[textIndex]).toCharArray(), new char[0], GameCanvas.font, screen, 1);
            } else {
                // When the same text is already shown, the dialog is kept rather than rebuilt on
                // every update.
                if (GameCanvas.texts[textIndex].equals(new String(GameCanvas.dialog.text))) {

                    return;
                }
                GameCanvas.dialog = new TextInputScreen(7, 7, (GameCanvas.texts[textIndex]).toCharArray(), new char[0], GameCanvas.font, screen, 1);

            }
        }

    }

    /**
     * Type 7 offers itself as the player's hitObject when it is nearest; pickups heal on contact;
     * breakables take hits in state 0, play a hurt animation in state 1, and vanish in state 2.
     */
    private void handleInteraction(long now, Player player) {

        // Manhattan distance: dx 20 and dy 10 give 30, inside the limit of 50.
        int distance = Math.abs(getX() - player.getX()) + Math.abs(getY() - player.getY());
        if (type == 7) {
            if (distance < 50) {
                if (player.hitObject == null || distance < Math.abs(player.hitObject.getX() - player.getX()) + Math.abs(player.hitObject.getY() - player.getY())) {
                    player.hitObject = this;
                }
            }
        }

        switch (subState) {
            case 0:
                break;
            case 1:
                short[] rect = new short[4];
                System.arraycopy(getBox(0, now), 0, rect, 0, 4);
                short[] heroRect = Game.getPlayer().getBox(0, now);

                if (TrigUtil.intersects(heroRect, rect)) {
                    // Heals 30 up to maxHealth, for example 90 of 100 becomes 100.
                    Player.health += 30;
                    if (Player.health > Player.maxHealth) {
                        Player.health = Player.maxHealth;
                    }
                    active = false;
                    removed = true;
                }

                // A pickup never reaches the damage states below.
                return;
        }

        switch (state) {

            case 0:
                // type 8 reacts in mode 0, the others in any other mode
                boolean hitPlayer;
                hitPlayer = Player.mode == 0 && type == 8;
                hitPlayer = hitPlayer | (Player.mode != 0 && type != 8);
                if (hitPlayer && Game.isHit(now, player, this)) {
                    applyDamage();
                    enterNextState(now);
                    return;
                }
                break;
            case 1:
                if (isAnimationDone(now)) {
                    setAnimation(0, false);
                    state = 0;
                }
                break;
            case 2:
                if (isAnimationDone(now)) {
                    if (type == 7 && linked != null) {
                        // Breaking a type 7 unlocks its linked actor.
                        linked.locked = false;
                    }
                    active = false;
                    removed = true;
                }
                break;

        }

    }

    /**
     * With hp at zero or below, moves to state 2 with the breaking animation: type 8 also clears
     * its tiles, and type 7 or 12 without a link spawns a Bullet. Otherwise it moves to state 1
     * and plays the hurt animation.
     */
    private void enterNextState(long now) {
        if (isDepleted()) {
            if (type != 8) {
                if (type == 7 || type == 12) {
                    if (linked != null) {
                        setAnimation(4, false);
                    } else {
                        Bullet.spawn(now, this, 1001, 5);
                        setAnimation(2, false);
                    }
                }
            } else {
                Game.markTiles(getBox(0, now), 64, false);
                setAnimation(2, false);
            }
            state = 2;
        } else {
            setAnimation(1, false);
            state = 1;
        }
    }

    private boolean isDepleted() {
        return hp <= 0;
    }

    private void applyDamage() {
        switch (type) {
            case 7:
            case 12:
            case 8:

                // From 100 hp, losses of 30 to 50 per hit need between two and four hits.
                hp -= TrigUtil.randomRange(30, 50);
                break;

            case 29:
                hp -= Game.getPlayer().attackPower;
                break;

        }
    }

    /**
     * Type 8 loses the damage itself and starts the fall-away animation in state 2, which
     * updateAmbush finishes.
     */
    public final void takeDamage(int damage, long now) {
        super.takeDamage(damage, now);
        if (type == 8) {
            hp -= damage;
            state = 2;
            nextAnim++;
            setAnimation(nextAnim, false);
        }
    }

    /**
     * On first contact, animation 6 plays 7 once and, once it ends, loops 8; other animations go
     * straight to the next looping one. After contact ends and the animation finishes, 8 returns
     * to 6 and the others go back by one.
     */
    private void updateReaction(long now, Game player) {

        switch (state) {
            case 0:
                if (Game.isTouching(now, player, this)) {
                    if (nextAnim == 6) {
                        handleAction(1, now);
                        setAnimation(nextAnim + 1, false);
                        return;
                    }

                    handleAction(2, now);
                    setAnimation(nextAnim + 1, true);
                }

                break;
            case 1:
                if (isAnimationDone(now)) {
                    handleAction(2, now);
                    setAnimation(nextAnim + 1, true);
                }
                break;
            case 2:
                if (!Game.isTouching(now, player, this)) {
                    if (isAnimationDone(now)) {
                        handleAction(0, now);
                        if (nextAnim == 8) {
                            setAnimation(nextAnim - 2, true);
                        } else {
                            setAnimation(nextAnim - 1, true);
                        }
                    }
                }
                break;
        }


    }

    /**
     * Hides camera triggers, a collapsed floor, a taken card, and an unlocked type 32 zone unless
     * the player is inside it. It then draws health bars for breakables and the centre and chain
     * points for type 21.
     */
    final void paint(Graphics g, long now, int cameraX, int cameraY) {

        if (type == 35) {
            return;
        }
        if (type == 24 && state == 2) {
            return;
        }

        if (type == 19 && state == 1) {
            return;
        }

        if (type == 32 && !locked) {

            if (removed) {
                return;
            }
            short[] rect = new short[4];
            System.arraycopy(getBox(2, now), 0, rect, 0, 4);
            if (!TrigUtil.intersects(rect, Game.getPlayer().getBox(0, now))) {
                return;
            }
        }


        super.paint(g, now, cameraX, cameraY);

        switch (type) {
            case 7:
            case 8:
            case 12:

                // Animation 3 marks a pickup, which has no health bar; the bar scales hp against
                // 100.
                if (nextAnim != 3) {
                    if (hp > 0) {
                        drawHealthBar(g, cameraX, cameraY,
                                -15, -37, 30, 5, 100);
                    }
                }
                break;
            case 21:

                // Screen positions subtract the camera; frame 0 is drawn at the centre and frame 1
                // at each chain point.
                animator.drawFrame(g, 0, now, centerX - cameraX, centerY - cameraY, 0, true);
                for (int i = 0; i < segmentCount; i++) {
                    animator.drawFrame(g, 1, now, pointX[i] - cameraX, pointY[i] - cameraY, 0, true);
                }
                break;

        }

    }

}
