/*
 * Runs the player-controlled hero. Each frame, updateFrame picks one of three state machines by
 * the static mode: setState/updateState for mode 0, setAltState/updateAltState for mode 1, and
 * updateSwimming for mode 2. It then resolves body contact, moves the actor, focuses the camera
 * and applies screen-edge hazards. The update methods read Level.pressedKey, Level.keyMask and the
 * flags left by Game.checkTerrain to pick the next state. The setState and setAltState methods
 * then give that state its animation, speed, vertical velocity and gravity. Health, energy, stats,
 * level and difficulty are static, so every Player instance shares them, including the two forms
 * that tryTransform swaps between. Combat runs through updateAttack, hurt and applyDamage, and
 * progress runs through addExperience, levelUp and a level-up cutscene that drawSelf advances
 * while it draws.
 */
package z.playw.template;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends Game {
    /**
     * Draws the combo digits in drawCombo; it is reset whenever the shown combo value changes, so
     * the digit animation restarts.
     */
    private AnimationPlayer scoreSprite = null;
    /**
     * Draws the weapon over attack animations in drawWeapon; onStateChanged resets it on every
     * animation change.
     */
    public AnimationPlayer weaponSprite = null;
    /**
     * Source of the aura frames in drawAura and of the animation that startLevelUp copies for the
     * cutscene, so setSprites must run before either of them.
     */
    private AnimationPlayer effectSprite = null;
    /**
     * Hits gathered across a chain of attacks. drawCombo shows it from 2 up. It returns to 0 on a
     * broken chain, on entering state 1 or 14, and when updateIdle finds 800 ms passed since the
     * last swing.
     */
    int combo = 0;
    /**
     * Best combo of the stage: raised at the end of every updateAttack call and cleared by init.
     */
    public static int maxCombo;
    /**
     * Largest number of enemies hit in a single frame of the current swing; added to combo when
     * the swing chains into the next one.
     */
    int hitCount = 0;
    /**
     * Combo value drawn last time, compared in drawCombo to detect a change.
     */
    private int lastCombo = 0;
    public int attackPower;
    /**
     * True in the jump, fall and knocked-down states; the hurt handlers use it to choose between
     * recovering on the ground and state 21.
     */
    private boolean airborne = false;
    /**
     * Chooses the state machine in updateFrame: 0 for setState/updateState, 1 for
     * setAltState/updateAltState, 2 for updateSwimming. Being static, every instance sees the same
     * value.
     */
    public static int mode = 0;
    public static int stageCardCount = 0;
    public static int stageCardSet = 0;
    /**
     * Shared hit points, lowered by applyDamage, the energy drain, the air drain and the
     * cameraMode 2 hazard, and refilled to maxHealth by recalcStats with full set.
     */
    static int health;
    /**
     * Kept within 0..maxEnergy by updateEnergy: it falls by 80 per frame while mode differs from
     * targetMode and rises by 20 per frame otherwise.
     */
    public static int energy = -1;
    /**
     * The mode in which energy regenerates; in any other mode energy drains, and once it is empty
     * health drains too.
     */
    public static int targetMode = -1;
    public static int maxEnergy = 0;
    public static int strength = 0;
    /**
     * Time of a failed transform attempt. drawSelf shows the effect sprite for 400 ms from it, and
     * -1 turns the effect off.
     */
    static long effectStart = -1L;
    /**
     * Stage clock, reset to 0 by init and increased through advanceTime.
     */
    private static long totalTime = 0L;
    /**
     * When exactly one of frontEnemy and backEnemy is set, updateCamera centres between the player
     * and that enemy. updateFrame clears both after each camera update.
     */
    public Game frontEnemy = null;
    public Game backEnemy = null;
    /**
     * Cleared at the end of each updateFrame. While it is set, the attack key in updateAltIdle
     * goes to state 11 instead of the charge state 23.
     */
    public SpriteActor hitObject = null;
    /**
     * Set when the energy drain pushes health down to 1. Idle then calls tryTransform every frame
     * and clears the flag once a transform succeeds.
     */
    public static boolean exhausted = false;
    /**
     * Vertical camera offset in the offscreen camera, added to the focus y and kept within
     * -35..35.
     */
    private int cameraLag = 0;
    /**
     * While set, the camera follows this object instead of the player, except in state 23.
     */
    public static Game cameraTarget = null;
    /**
     * Index of the next attack animation. setState(16) plays animation 16 + comboStep and then
     * increments it, so after the first swing it is 1.
     */
    public int comboStep = 0;
    /**
     * Set when key 512 is seen during a swing. Together with hitLanded it decides at the end of
     * the animation whether the chain continues.
     */
    public boolean attackFinished = false;
    /**
     * Horizontal shift in pixels that grows by 8 per frame of a swing, toward the facing side. It
     * is reset to 0 each time the chain continues.
     */
    public int swingOffset;
    /**
     * Raised by setState(16) for comboStep 3 to 6. It is cleared when the chain resets or is
     * cancelled, and by hurt.
     */
    public boolean superReady = false;
    /**
     * Set when a swing connects, or merely runs for comboStep 1, 4 or 5. setState restores it on
     * entering state 0, so the 800 ms combo timeout in updateIdle can still see it.
     */
    private boolean hitLanded = false;
    private long lastHitTime;
    /**
     * Air gauge used in mode 2, kept in fixed-point form like posX; both fields start at the fixed
     * form of 100.
     */
    private int maxGauge = TrigUtil.toFixed(100);
    private int gauge = TrigUtil.toFixed(100);
    /**
     * While stunned is true, hurt ignores damage. Once stunDuration ms have passed since
     * stunStart, updateFrame clears stunned and flickering and restores the 1500 ms default.
     */
    private long stunStart = 0L;
    private boolean stunned = false;
    private long stunDuration = 1500L;
    /**
     * Set by respawn. While it is true, drawSelf skips drawing on 2 of every 6 frame counts.
     */
    private boolean flickering = false;
    /**
     * Frames the attack key has been held at the start of the charge state 23.
     */
    private int holdFrames;
    /**
     * Stage of the charge attack in updateAltCharge, from 0 (holding) through 1 (charged), 2
     * (dash) to 3 (recovery).
     */
    public int chargePhase;
    /**
     * Start time of the current charge stage; the dash in stage 2 ends no later than 250 ms after
     * it.
     */
    private long phaseStart;
    /**
     * True when the last rollAttackPower rolled a critical; setState clears it on every
     * transition.
     */
    boolean critical = false;
    /**
     * Stat block derived from level and difficulty in recalcStats; all of it is static and shared.
     */
    public static int maxHealth;
    public static int baseAttack;
    public static int defense;
    public static int critChance;
    public static int level = 0;
    public static int experience = 0;
    public static int difficulty = 0;
    /**
     * Flat addition to baseAttack in rollAttackPower, set per difficulty in recalcStats.
     */
    public static int attackBonus = 20;
    public static int critBonus = 0;
    /**
     * A level-up that arrived during an attack in mode 0. The next setState call to any state
     * other than 16 starts it instead of changing state.
     */
    boolean pendingLevelUp = false;
    /**
     * True while the level-up cutscene runs. isLevelingUp reports it, and setState and setAltState
     * then refuse all states but 23 and 24.
     */
    boolean inCutscene = false;
    AnimationPlayer cutsceneSprite = null;
    /**
     * Cutscene clock, advanced by 80 on every drawLevelUp call rather than by elapsed time.
     */
    private int cutsceneTime;

    /**
     * Prepares the player for a new stage. The base class starts in state 0, the saved level,
     * difficulty and experience are restored, and resetStats refills health, energy and the air
     * gauge. A first checkTerrain call fills the Game ground flags before the first update reads
     * them.
     */
    final void init(int startState, long levelTime, AnimationPlayer sprite) {
        super.init(0, levelTime, sprite);
        effectStart = -1L;
        // Energy settings come from params only when the first value is positive; otherwise
        // the earlier static values stay.
        if (params[0] > 0) {
            // Energy capacity and the drain strength are taken from params together, and only when
            // the first value is positive.
            energy = params[0];
            maxEnergy = energy;
            strength = params[1];
        }
        level = GameCanvas.getSavedHeroLevel();
        difficulty = GameCanvas.getSavedDifficulty();
        experience = GameCanvas.getSavedExperience();
        // This must follow the restore of level and difficulty, because recalcStats derives every
        // stat from them.
        resetStats();
        stageCardCount = 0;
        maxCombo = 0;
        setTotalTime(0L);
        active = true;
        expireTime = Long.MAX_VALUE;
        nextAnim = currentAnim;
        // nextAnim is set equal to currentAnim first, so this call restarts the current animation
        // and the weapon and effect sprites together.
        onStateChanged(currentAnim, true);
        Game.checkTerrain(this, levelTime);
        // -1 means that no card has been picked up in this stage yet.
        stageCardSet = -1;
    }

    public Player(int actorId) {
        super(actorId);
    }

    private static void setTotalTime(long time) {
        totalTime = time;
    }

    /**
     * Stage time accumulated through advanceTime since the last init.
     */
    public static final long getTotalTime() {
        return totalTime;
    }

    public static final void advanceTime(long time) {
        totalTime += time;
    }

    /**
     * Must run before the player is drawn. drawWeapon, drawAura, drawCombo and startLevelUp use
     * these sprites directly.
     */
    public final void setSprites(AnimationPlayer score, AnimationPlayer weapon, AnimationPlayer effect) {
        scoreSprite = score;
        weaponSprite = weapon;
        effectSprite = effect;
    }

    /**
     * Converts a whole-unit speed into fixed-point horizontal velocity pointing the way the player
     * faces. For example, speed 9 while facing negative gives velX = -toFixed(9); speed 0 stops
     * horizontal motion.
     */
    final void applySpeed(int speed) {
        int fixed = TrigUtil.toFixed(speed);
        if (getFacing() < 0) {
            velX = -fixed;
        } else {
            velX = fixed;
        }
    }

    /**
     * Tests only the single Level.pressedKey value, so a key counts only when it is the one key
     * reported. The swim code reads Level.keyMask bits where a group of keys matters.
     */
    private static boolean isKeyPressed(int key) {
        if (Level.pressedKey == key) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per frame in modes 0 and 1. It moves energy toward 0 or maxEnergy depending on
     * whether mode equals targetMode, and drains health when energy has run out.
     */
    private void updateEnergy() {
        // Energy and the health drain are frozen while the level-up cutscene runs.
        if (isLevelingUp()) {
            return;
        }
        boolean draining;
        if (mode != targetMode) {
            if (energy > 0) {
                energy -= 80;
            }
            if (energy < 0) {
                energy = 0;
            }
            draining = true;
        } else {
            // regenerating energy
            if (energy < maxEnergy) {
                energy += 20;
            }
            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
            draining = false;
        }
        // Level.mirrorPanel follows the direction of energy: true while it drains, false while it
        // refills.
        Level.mirrorPanel = draining;
        // Health drains by strength / 10 per frame only outside targetMode with energy empty; for
        // example, strength 25 costs 2 per frame. This path leaves health at no less than 1, and
        // reaching 1 sets exhausted so idle keeps trying to transform.
        if (health >= 1 && energy <= 0 && mode != targetMode) {
            health -= strength / 10;
            Level.altPalette = true;
            if (health <= 1) {
                health = 1;
                Level.altPalette = false;
                if (!exhausted) {
                    exhausted = true;
                }
            }
        }
    }

    /**
     * Per-frame entry point. Stun expiry, the mode's state machine and any pending animation run
     * first. Then contact pushback, movement with its limits and deaths, acceleration, the camera
     * and the cameraMode 2 hazard follow in that order.
     */
    public final void updateFrame(long timer, Vector hitObjects) {
        // With the first option toggle on, the four direction keys move the position directly by
        // 5120 fixed units. State, physics, contact and damage are all skipped; only the camera is
        // updated.
        if (GameCanvas.optionToggles[0]) {
            switch (Level.pressedKey) {
                case 64:
                    posY -= 5120;
                    break;
                case 256:
                    posX -= 5120;
                    break;
                case 1024:
                    posX += 5120;
                    break;
                case 4096:
                    posY += 5120;
                    break;
                default:
                    break;
            }
            updateCamera(timer);
            return;
        }
        // Ends the temporary invulnerability once its duration has passed, and puts the duration
        // back to 1500 ms for the next hit.
        if (stunned && timer - stunStart > stunDuration) {
            stunned = false;
            flickering = false;
            setStunDuration(1500L);
        }
        // Energy is updated only in modes 0 and 1. Mode 2 tracks the air gauge inside
        // updateSwimming instead.
        switch (mode) {
            case 0:
                updateEnergy();
                updateState(timer, hitObjects);
                break;
            case 1:
                updateEnergy();
                updateAltState(timer, hitObjects);
                break;
            case 2:
                updateSwimming(timer);
                break;
            default:
                break;
        }
        // An animation requested through nextAnim during the state update is started here, before
        // contact and movement.
        if (nextAnim != currentAnim) {
            onStateChanged(nextAnim, animLoop);
        }
        boolean blocked = false;
        // Takes the first overlapping enemy-type object. Unless that object is type 4 in its state
        // 4, the player is pushed 2048 fixed units away from it and horizontal movement is
        // cancelled for this frame.
        Game target = findHitTarget(timer, hitObjects);
        if (target != null) {
            if (target.type != 4 || target.state != 4) {
                Game.checkTerrain(this, timer);
                // push away from the touched object unless a wall is in the way
                if (target.posX - this.posX >= 0) {
                    // The push goes away from the object's side. It is skipped when checkTerrain
                    // reports a wall on the side the player would move toward (hitWallBack or
                    // hitWallFront, chosen by facing).
                    if (getFacing() > 0 && !Game.hitWallBack || getFacing() < 0 && !Game.hitWallFront) {
                        this.posX -= 2048;
                    }
                } else if (getFacing() < 0 && !Game.hitWallBack || getFacing() > 0 && !Game.hitWallFront) {
                    this.posX += 2048;
                }
                blocked = true;
            }
        }
        if (velX != 0 || velY != 0) {
            // When blocked, only the vertical component moves, so the player cannot walk through
            // the object this frame.
            moveBy(blocked ? 0 : velX, velY, timer);
            // The offscreen camera keeps the player from passing 240 pixels right of
            // Level.cameraX.
            if (Level.useOffscreen && getX() > Level.cameraX + 240) {
                this.posX = TrigUtil.toFixed(Level.cameraX + 240);
            }
            // Falling behind the left camera edge in cameraMode 1 is fatal. stunned is cleared
            // first so hurt cannot ignore the call, and maxHealth * 10 exceeds health even at the
            // 85 defense cap, because at least 15 percent of it gets through.
            if (Level.cameraMode == 1 && getX() < Level.cameraX && health > 0) {
                stunned = false;
                hurt(maxHealth * 10, timer);
            }
        }
        // Acceleration is added after the move, so a change made by the state logic takes effect
        // on the next frame.
        if (accelY != 0 || accelX != 0) {
            velY += accelY;
            velX += accelX;
        }
        updateCamera(timer);
        // These contact references last for one frame only and must be set again before the next
        // camera update.
        frontEnemy = null;
        backEnemy = null;
        hitObject = null;
        if (Level.cameraMode == 2) {
            // ground limit
            short[] box = getBox(0, timer);
            if (box[3] > Level.cameraY + 320 && box[1] < Level.cameraY + 320) {
                health -= 10;
                // The flash restarts only when Level.flashUntil lies more than 500 behind
                // Level.timer, so standing in the hazard does not flash every frame.
                if (Level.flashUntil < Level.timer - 500L) {
                    Level.startFlash(170L);
                }
                // Once health goes negative, hurt(1) runs the normal hurt and death path.
                if (health < 0) {
                    hurt(1, timer);
                }
            }
            if (box[1] > Level.cameraY + 320) {
                // maxHealth * 7 exceeds health because at least 15 percent passes defense (7 * 15%
                // = 105%), so this is fatal unless hurt ignores it.
                hurt(maxHealth * 7, timer);
            }
        }
    }

    /**
     * Points the camera at another object at camera speed 40; updateCamera keeps following it
     * until it is cleared, except during state 23.
     */
    public static void setCameraTarget(Game target) {
        cameraTarget = target;
        Level.setCameraSpeed(40);
    }

    /**
     * Moves the camera focus right away, for example when the level-up cutscene starts; time 0 is
     * only used for the hang box.
     */
    private void refreshCamera() {
        updateCamera(0L);
    }

    /**
     * Computes the camera focus. A forced target comes first. Otherwise the focus leads the player
     * by 30 or 32 pixels ahead of the facing direction, or is centred toward a nearby enemy. A
     * locked camera instead keeps the player inside the visible band of 240 pixels.
     */
    private void updateCamera(long time) {
        if (cameraTarget != null && state != 23) {
            Level.setFocus(cameraTarget.getX() + 30, cameraTarget.getY() - 80);
            return;
        }
        // While hanging in mode 0 (state 17), the bottom of the collision box is used as the
        // vertical base, so the camera does not jump when the hang animation moves the anchor.
        short baseY = mode == 0 && state == 17 ? getBox(0, time)[3] : (short) getY();
        if (!Level.cameraLocked) {
            if (frontEnemy == null && backEnemy == null || state == 23) {
                if (Level.useOffscreen) {
                    int lead = -32;
                    if (getFacing() < 0) {
                        lead = 32;
                    }
                    // vertical lag follows the fall/jump speed and settles back to zero
                    if (Math.abs(velY) > 256) {
                        cameraLag += TrigUtil.fromFixed(velY);
                    } else if (Math.abs(cameraLag) <= 5) {
                        cameraLag = 0;
                    } else {
                        cameraLag -= cameraLag > 0 ? 5 : -5;
                    }
                    // Example: a fall that adds 12 per frame reaches the cap of 35 on the third
                    // frame. Once the speed drops to 256 or below, the lag decays 30, 25, ... 5
                    // and then snaps to 0.
                    if (cameraLag > 35) {
                        cameraLag = 35;
                    } else if (cameraLag < -35) {
                        cameraLag = -35;
                    }
                    Level.setFocus(getX() - lead, getY() + cameraLag);
                    return;
                }
                int lead = -30;
                if (getFacing() < 0) {
                    lead = 30;
                }
                Level.setFocus(getX() - lead, baseY - 80);
                return;
            }
            // The first branch covers both enemies being null, so here at least one is set. With
            // exactly one set, the summed fixed positions are shifted right by 9. With both set,
            // the player's own position is used.
            int centerX = frontEnemy == null ? (backEnemy.posX + posX) >> 9
                    : backEnemy == null ? (frontEnemy.posX + posX) >> 9 : TrigUtil.fromFixed(posX);
            if (Level.useOffscreen) {
                Level.setFocus(centerX, getY());
            } else {
                Level.setFocus(centerX, baseY - 80);
            }
            return;
        }
        // A locked camera does not follow; instead the player is clamped between cameraX and
        // cameraX + 240.
        if (getX() < Level.cameraX) {
            setX(Level.cameraX);
        }
        if (getX() > Level.cameraX + 240) {
            setX(Level.cameraX + 240);
        }
    }

    /**
     * Central transition for mode 0. It records prevState, clears the critical flag and hitLanded,
     * and gives the new state its animation, horizontal speed, vertical velocity and gravity.
     * States 6, 9, 14 and 22 leave some of these unchanged.
     */
    private void setState(int newState, long time) {
        // A deferred level-up takes over the first transition that does not continue the attack
        // chain, and the requested state is dropped.
        if (pendingLevelUp && newState != 16) {
            pendingLevelUp = false;
            startLevelUp();
            return;
        }
        // During the cutscene only state 23 is accepted, which is the one startLevelUp requests.
        if (isLevelingUp() && newState != 23) {
            return;
        }
        prevState = this.state;
        this.state = newState;
        // hitLanded is cleared for every state except 0, which gets the old value back so idle can
        // time out the combo.
        boolean wasHit = this.hitLanded;
        this.hitLanded = false;
        critical = false;
        switch (newState) {
            case 0:
                // In mode 2, the idle animation and rotation depend on cameraMode, and the
                // rotation is reset to 0.
                airborne = false;
                enterState(newState, time);
                this.hitLanded = wasHit;
                if (mode == 2) {
                    if (Level.cameraMode == 1) {
                        setAnimation(0, true);
                    } else {
                        setAnimation(1, true);
                    }
                    setRotation(0);
                } else {
                    setAnimation(0, true);
                }
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 1:
                airborne = false;
                combo = 0;
                this.hitLanded = false;
                enterState(newState, time);
                if (mode == 2) {
                    setAnimation(0, true);
                    applySpeed(0);
                } else {
                    setAnimation(1, true);
                    applySpeed(9);
                }
                setVelY(0);
                setGravity(0);
                break;
            case 3:
                airborne = false;
                setAnimation(2, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 4:
                Level.clearKeys();
                airborne = false;
                setAnimation(3, true);
                applySpeed(12);
                setVelY(0);
                setGravity(0);
                break;
            case 5:
                airborne = false;
                Level.pressedKey = -1;
                setAnimation(4, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 6:
                // Jump start: gravity 2 pulls against an upward velocity of -16 while the player
                // moves forward at speed 6. updateJumpRise turns this into state 9 once the
                // velocity becomes positive.
                airborne = true;
                setAnimation(5, false);
                setGravity(2);
                applySpeed(6);
                setVelY(-16);
                return;
            case 9:
                airborne = true;
                setAnimation(6, true);
                return;
            case 10:
                airborne = false;
                setAnimation(8, false);
                accelY = 0;
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            // A fresh attack roll is made. updateState has no handler for state 11, so only
            // updateSwimming's state 11 case leaves it.
            case 11:
                airborne = false;
                rollAttackPower();
                this.hitLanded = false;
                Level.clearKeys();
                comboStep = 0;
                hitCount = 0;
                if (mode == 2) {
                    setAnimation(5, false);
                } else {
                    setAnimation(16, false);
                }
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            // Hurt: combo is lost and horizontal speed stops. Vertical velocity and gravity are
            // left as they are, so a hit in the air keeps falling.
            case 14:
                Level.startFlash(170L);
                this.hitLanded = false;
                combo = 0;
                if (mode == 2) {
                    setAnimation(3, false);
                } else {
                    setAnimation(14, false);
                }
                applySpeed(0);
                return;
            case 15:
                if (mode == 2) {
                    setAnimation(4, false);
                } else {
                    setAnimation(15, false);
                }
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            // Each entry plays the next attack animation, 16 + comboStep, with a new damage roll.
            // For example, from idle comboStep 0 plays animation 16 and leaves comboStep at 1.
            case 16:
                airborne = false;
                rollAttackPower();
                this.hitLanded = false;
                hitCount = 0;
                setAnimation(16 + comboStep, false);
                if (comboStep >= 3 && comboStep <= 6) {
                    superReady = true;
                }
                comboStep++;
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 17:
                setAnimation(10, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 18:
                setAnimation(9, false);
                applySpeed(0);
                setGravity(0);
                break;
            case 19:
                airborne = true;
                setAnimation(6, true);
                applySpeed(0);
                setGravity(2);
                break;
            case 20:
                setAnimation(11, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 21:
                airborne = true;
                setAnimation(6, true);
                applySpeed(0);
                setVelY(0);
                setGravity(2);
                break;
            case 22:
                setAnimation(2, false);
                return;
            // Level-up pose. The animation depends on mode and cameraMode, and the player is
            // stopped with rotation cleared.
            case 23:
                enterState(newState, time);
                if (mode == 0) {
                    setAnimation(19, true);
                } else if (mode == 2 && Level.cameraMode != 1) {
                    setAnimation(1, true);
                } else {
                    setAnimation(0, true);
                }
                applySpeed(0);
                setRotation(0);
                setVelY(0);
                setGravity(0);
                break;
            default:
                return;
        }
    }

    /**
     * Dispatches the mode 0 state to its handler. State 11 has no handler here, and states without
     * a case do nothing.
     */
    private void updateState(long time, Vector objects) {
        switch (state) {
            case 0:
                updateIdle(time);
                return;
            case 1:
                updateWalk(time);
                return;
            case 3:
                updateCrouch(time);
                return;
            case 4:
                updateSlide(time);
                return;
            case 5:
                updateJumpStart(time);
                return;
            case 6:
                updateJumpRise(time);
                return;
            case 9:
                updateJumpFall(time);
                return;
            case 10:
                updateLanding(time);
                return;
            case 11:
                return;
            case 14:
                updateHurt(time);
                return;
            case 15:
                updateDying(time);
                return;
            case 16:
                updateAttack(time, objects);
                return;
            case 17:
                updateHang(time, objects);
                return;
            case 18:
                updateClimbUp(time);
                return;
            case 19:
                updateFall(time);
                return;
            case 20:
                updateClimbDown(time);
                return;
            case 21:
                updateKnockedDown(time);
                break;
            default:
                break;
        }
    }

    /**
     * Falling continues until any ground point is found. After a hang (prevState 17), ground at
     * the front alone does not end the fall. With the centre off ground, the player shifts forward
     * half a width before landing.
     */
    private void updateFall(long time) {
        Game.checkTerrain(this, time);
        if (!Game.groundCenter && (prevState == 17 || !Game.groundFront) && !Game.groundBack) {
            return;
        }
        if (!Game.groundCenter) {
            shiftByHalfWidth(time, true);
        }
        accelY = 0;
        setVelY(0);
        setState(10, time);
    }

    /**
     * Knocked down: waits until checkTerrain reports landing, then stops vertical motion and goes
     * to state 10.
     */
    private void updateKnockedDown(long time) {
        Game.checkTerrain(this, time);
        if (Game.landed) {
            accelY = 0;
            setVelY(0);
            setState(10, time);
        }
    }

    /**
     * State 18 ends in idle and state 20 ends in the hang state 17, once their animations finish.
     */
    private void updateClimbUp(long time) {
        if (isAnimationDone(time)) {
            setState(0, time);
        }
    }

    private void updateClimbDown(long time) {
        if (isAnimationDone(time)) {
            setState(17, time);
        }
    }

    /**
     * True when an active, not removed enemy with hp of 0 or more is in front of the player, less
     * than 240 pixels away horizontally and within one tile height vertically, with
     * Level.hasClearPath between them. It is also true for a prop of type 21, 22 or 23 within 60
     * pixels and four tile heights. Every element of enemies must be a Monster, or the cast fails.
     */
    private boolean hasTargetInRange(Vector enemies) {
        for (int idx = 0; idx < enemies.size(); idx++) {
            Game enemy = (Monster) enemies.elementAt(idx);
            if (enemy.active && !enemy.removed && enemy.hp >= 0 && Math.abs(enemy.getX() - getX()) < 240
                    && Math.abs(enemy.posY - posY) < TrigUtil.toFixed(Level.getMap().tileHeight)
                    && Level.hasClearPath(TrigUtil.fromFixed(enemy.posX), TrigUtil.fromFixed(enemy.posY),
                            TrigUtil.fromFixed(posX), TrigUtil.fromFixed(posY))
                    && (enemy.posX > posX && getFacing() > 0 || enemy.posX < posX && getFacing() < 0)) {
                return true;
            }
        }
        for (int idx = 0; idx < Level.props.size(); idx++) {
            Game obj = (SpriteActor) Level.props.elementAt(idx);
            if ((obj.type == 21 || obj.type == 22 || obj.type == 23) && obj.active && !obj.removed
                    && Math.abs(obj.getX() - getX()) < 60
                    && Math.abs(obj.posY - posY) < TrigUtil.toFixed(Level.getMap().tileHeight << 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While the hang animation plays with nothing in range, the player climbs straight up (state
     * 18). This does not apply right after climbing down (prevState 20). A target in range keeps
     * the player hanging, where key 64 climbs and key 4096 drops.
     */
    private void updateHang(long time, Vector enemies) {
        if (!isAnimationDone(time) && !hasTargetInRange(enemies) && prevState != 20) {
            setState(18, time);
            return;
        }
        switch (Level.pressedKey) {
            case 64:
                setState(18, time);
                return;
            case 4096: {
                // Dropping off moves the player down by the box height and back from the edge by
                // half the box width before falling. For example, a 24 by 48 box moves 48 down and
                // 12 back.
                short[] box = getBox(0, time);
                posY += TrigUtil.toFixed(box[3] - box[1]);
                if (getFacing() > 0) {
                    posX -= TrigUtil.toFixed(box[2] - box[0] >> 1);
                } else {
                    posX += TrigUtil.toFixed(box[2] - box[0] >> 1);
                }
                setState(19, time);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Once the hurt animation ends, picks the next state from remaining health, airborne and
     * ground, then clears keys every frame, so input given during the hurt is dropped.
     */
    private void updateHurt(long time) {
        Game.checkTerrain(this, time);
        if (isAnimationDone(time)) {
            if (mode == 0) {
                // The ground test runs with the position offset by (-8, 8), which restoreOffset
                // then undoes.
                offset(-8, 8);
                Game.checkTerrain(this, time);
                restoreOffset(-8, 8);
                if (health > 0) {
                    if (!airborne) {
                        if (!Game.groundCenter) {
                            shiftByHalfWidth(time, Game.groundBack);
                            setState(19, time);
                            return;
                        }
                        // prevState still holds the state before the hurt, because setState(14)
                        // stored it. A player hit while crouching or sliding returns to crouch.
                        if (prevState != 3 && prevState != 4) {
                            setState(0, time);
                        } else {
                            setState(3, time);
                        }
                    } else {
                        setState(21, time);
                    }
                } else if (airborne || !Game.groundCenter) {
                    setState(21, time);
                } else {
                    setState(15, time);
                }
            } else if (mode == 2) {
                if (health > 0) {
                    setState(0, time);
                } else {
                    setState(15, time);
                }
            }
        }
        Level.clearKeys();
    }

    /**
     * Marks the actor removed once the death animation ends; respawn clears the flag again.
     */
    private void updateDying(long time) {
        if (isAnimationDone(time)) {
            removed = true;
        }
    }

    /**
     * Hit test between the attack box (box 1) and the enemy's body box. For animation 21,
     * Game.attackRect is first shifted by swingOffset.
     */
    private boolean isHitting(long time, Monster enemy) {
        short[] attackBox = getBox(1, time);
        if (currentAnim == 21) {
            TrigUtil.translateRect(Game.attackRect, swingOffset, 0);
        }
        short[] enemyBox = enemy.getBox(0, time);
        // Enemy types 2 to 4 can be hit except in their states 3, 10, 11 and 27, type 18 only in
        // its states 4, 10 and 13, and every other type never.
        switch (enemy.type) {
            case 2:
            case 3:
            case 4:
                if (TrigUtil.intersects(attackBox, enemyBox) && enemy.state != 11 && enemy.state != 27
                        && enemy.state != 10 && enemy.state != 3) {
                    return true;
                }
                break;
            case 18:
                if (TrigUtil.intersects(attackBox, enemyBox)
                        && (enemy.state == 4 || enemy.state == 13 || enemy.state == 10)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs each frame of a swing. It applies hits to every overlapping enemy, tracks the best hit
     * count, and at the end of the animation either chains into the next swing or resets the chain
     * and returns to idle. A direction key cancels the swing.
     */
    private void updateAttack(long time, Vector enemies) {
        if (!enemies.isEmpty()) {
            int hits = 0;
            for (int idx = 0; idx < enemies.size(); idx++) {
                Monster enemy = (Monster) enemies.elementAt(idx);
                if (enemy.active && !enemy.removed) {
                    if (isHitting(time, enemy)) {
                        hitLanded = true;
                        enemy.onHit(0, attackPower, comboStep, time);
                        // An enemy left in state 29 after onHit does not add to the hit count.
                        if (enemy.state != 29) {
                            hits++;
                        }
                    } else if (comboStep == 4 || comboStep == 5 || comboStep == 1) {
                        hitLanded = true;
                    }
                    // Steps 4 and 5 force the attack key, so they continue by themselves as long
                    // as the chain is kept.
                    if (comboStep == 4 || comboStep == 5) {
                        Level.pressedKey = 512;
                    }
                }
            }
            if (hits > hitCount) {
                hitCount = hits;
            }
        }
        if (Level.pressedKey == 512) {
            attackFinished = true;
        }
        if (getFacing() < 0) {
            // swingOffset moves the attack box 8 pixels per frame in the facing direction.
            // isHitting applies it only for animation 21, and drawWeapon uses it to shift the
            // weapon.
            swingOffset -= 8;
        } else {
            swingOffset += 8;
        }
        // At the end of the animation, lastHitTime starts the 800 ms window that updateIdle uses
        // to drop the combo.
        if (isAnimationDone(time)) {
            this.lastHitTime = time;
            if (hitLanded && attackFinished) {
                combo += hitCount;
                // The chain length is 3 swings, or 6 on difficulty 1 or 2. For example, on
                // difficulty 0 the swings play animations 16, 17 and 18; comboStep is then 3, is
                // reset to 0, and animation 16 starts again.
                int maxSteps = 3;
                if (difficulty == 2 || difficulty == 1) {
                    maxSteps += 3;
                }
                if (comboStep >= maxSteps) {
                    superReady = false;
                    comboStep = 0;
                }
                swingOffset = 0;
                setState(16, time);
                attackFinished = false;
                Level.clearKeys();
            } else {
                combo = 0;
                hitCount = 0;
                comboStep = 0;
                superReady = false;
                setState(0, time);
                Level.clearKeys();
                attackFinished = false;
            }
        } else if (Level.pressedKey == 64 || Level.pressedKey == 256 || Level.pressedKey == 1024
                || Level.pressedKey == 4096) {
            setState(0, time);
            superReady = false;
        }
        if (maxCombo < combo) {
            maxCombo = combo;
        }
    }

    /**
     * After the landing animation, returns to idle if health remains and to the death state 15
     * otherwise.
     */
    private void updateLanding(long time) {
        Game.checkTerrain(this, time);
        if (isAnimationDone(time)) {
            if (health > 0) {
                setState(0, time);
            } else {
                setState(15, time);
            }
        }
    }

    /**
     * Ascending: hitting a ceiling without a front wall reverses the vertical velocity and starts
     * the fall. Once velocity turns downward, the player falls and is shifted down by half the box
     * height.
     */
    private void updateJumpRise(long time) {
        Game.checkTerrain(this, time);
        short[] box = getBox(0, time);
        if (Game.hitCeiling && !Game.hitWallFront) {
            setVelY(-getVelY());
            setState(9, time);
            return;
        }
        if (getVelY() > 0) {
            setState(9, time);
            posY += TrigUtil.toFixed(box[3] - box[1]) >> 1;
        }
    }

    /**
     * Moves half the box width toward the facing side when forward is true, and away from it
     * otherwise. For example, a box 20 wide moves 10 pixels.
     */
    private void shiftByHalfWidth(long time, boolean forward) {
        short[] box = getBox(0, time);
        int half = TrigUtil.toFixed(box[2] - box[0] >> 1);
        if (forward) {
            if (getFacing() > 0) {
                posX += half;
            } else {
                posX -= half;
            }
        } else if (getFacing() < 0) {
            posX += half;
        } else {
            posX -= half;
        }
    }

    /**
     * Descending: a ceiling hit drops to state 19. A ledge found by checkTerrain snaps the player
     * to Game.ledgeX/ledgeY into the hang state 17. Landing stops gravity and goes to state 10.
     */
    private void updateJumpFall(long time) {
        Game.checkTerrain(this, time);
        if (Game.hitCeiling) {
            setState(19, time);
            return;
        }
        if (Game.ledgeFound) {
            posX = Game.ledgeX;
            posY = Game.ledgeY;
            accelY = 0;
            setState(17, time);
            return;
        }
        if (Game.landed) {
            if (!Game.groundCenter) {
                shiftByHalfWidth(time, true);
            }
            setGravity(0);
            setVelY(0);
            setState(10, time);
        }
    }

    private void updateJumpStart(long time) {
        if (isAnimationDone(time)) {
            setState(6, time);
        }
    }

    /**
     * While sliding, losing ground both at the front and the centre moves the player one tile
     * height forward and drops to state 19; otherwise the slide ends in crouch.
     */
    private void updateSlide(long time) {
        offset(0, 8);
        Game.checkTerrain(this, time);
        restoreOffset(0, 8);
        if (!Game.groundFront && !Game.groundCenter) {
            int step = getFacing() < 0 ? -Level.getMap().tileHeight : Level.getMap().tileHeight;
            setX(getX() + step);
            setState(19, time);
            return;
        }
        if (isAnimationDone(time)) {
            setState(3, time);
        }
    }

    /**
     * Crouch controls: key 64 stands up only when checkHeadroom finds no ceiling. A direction key
     * first turns the player and, if the player already faces that way, slides (state 4).
     */
    private void updateCrouch(long time) {
        Game.checkTerrain(this, time);
        switch (Level.pressedKey) {
            case 64:
                Level.clearKeys();
                Game.checkHeadroom(getFrameRect(0, time), getFacing());
                if (!Game.hitCeiling) {
                    setState(0, time);
                }
                return;
            case 256:
                if (getFacing() > 0) {
                    setFacing(-1);
                    return;
                }
                setState(4, time);
                return;
            case 1024:
                if (getFacing() < 0) {
                    setFacing(1);
                    return;
                }
                setState(4, time);
                return;
            default:
                return;
        }
    }

    /**
     * Walking: key 64 jumps, and releasing the key for the facing direction returns to idle. The
     * ground check still runs in the same call, so walking off an edge moves the player one tile
     * height forward and falls even on that frame.
     */
    private void updateWalk(long time) {
        if (getFacing() > 0 && Level.pressedKey == 64) {
            setState(5, time);
            return;
        }
        if (getFacing() < 0 && Level.pressedKey == 64) {
            setState(5, time);
            return;
        }
        if (!isKeyPressed(1024) && getFacing() > 0 || !isKeyPressed(256) && getFacing() < 0) {
            setState(0, time);
        }
        offset(0, 8);
        Game.checkTerrain(this, time);
        restoreOffset(0, 8);
        if (!Game.groundBack && !Game.groundFront && !Game.groundCenter) {
            int step = getFacing() < 0 ? -Level.getMap().tileHeight : Level.getMap().tileHeight;
            setX(getX() + step);
            setState(19, time);
        }
    }

    /**
     * Idle input handling. A direction key turns the player first and walks only when the player
     * already faces that way. Key 16 tries a transform, 512 starts the attack chain from step 0,
     * 64 jumps, and 4096 either drops onto a ledge below or crouches.
     */
    private void updateIdle(long time) {
        if (exhausted) {
            exhausted = !tryTransform(time);
        }
        // the combo counter expires when no new attack follows
        if (time - this.lastHitTime > 800L && hitLanded) {
            this.lastHitTime = time;
            combo = 0;
            hitLanded = false;
        }
        offset(0, 8);
        Game.checkTerrain(this, time);
        restoreOffset(0, 8);
        // With no ground under the centre the player falls. If checkTerrain still reports landing,
        // the player first shifts forward half a width.
        if (!Game.groundCenter) {
            if (Game.landed) {
                shiftByHalfWidth(time, true);
            }
            setState(19, time);
            return;
        }
        switch (Level.pressedKey) {
            case 16:
                // A failed transform records the time for the 400 ms effect; a success clears it.
                effectStart = !tryTransform(time) ? time : -1L;
                Level.clearKeys();
                break;
            case 64:
                if (getFacing() > 0 && Level.pressedKey == 32) {
                    return;
                }
                if (getFacing() < 0 && Level.pressedKey == 128) {
                    return;
                }
                setState(5, time);
                return;
            case 256:
                if (getFacing() > 0) {
                    setFacing(-1);
                    return;
                }
                setState(1, time);
                return;
            case 512:
                comboStep = 0;
                setState(16, time);
                return;
            case 1024:
                if (getFacing() < 0) {
                    setFacing(1);
                    return;
                }
                setState(1, time);
                return;
            case 4096:
                // A ledge found below takes the player there and starts the climb-down (state 20),
                // facing the way checkTerrain reported.
                if (Game.dropLedgeFound) {
                    setFacing(Game.dropLedgeFacing);
                    posX = Game.dropLedgeX;
                    posY = Game.dropLedgeY;
                    accelY = 0;
                    setState(20, time);
                    return;
                }
                setState(3, time);
                return;
            default:
                break;
        }
    }

    /**
     * Mode 2 state handling. updateAir runs after the handler on every frame, whatever the state.
     */
    private void updateSwimming(long time) {
        switch (state) {
            case 0:
                updateSwimIdle(time);
                break;
            case 1:
                updateSwimMove(time);
                break;
            // State 11 ends in idle when its animation finishes, and the screen clamp applies
            // while it plays.
            case 11:
                if (isAnimationDone(time)) {
                    setState(0, time);
                }
                Game.checkTerrain(this, time);
                clampToScreen();
                break;
            case 14:
                updateHurt(time);
                break;
            case 15:
                updateDying(time);
                break;
            case 22:
                updateSwimTurn(time);
                break;
            default:
                break;
        }
        updateAir(time);
    }

    /**
     * Sets both the capacity and the current value of the air gauge to the same whole amount,
     * converted to fixed form.
     */
    private void setGauge(int value) {
        maxGauge = TrigUtil.toFixed(value);
        gauge = TrigUtil.toFixed(value);
    }

    public final int getGauge() {
        return gauge;
    }

    public final int getMaxGauge() {
        return maxGauge;
    }

    /**
     * Tracks air in mode 2. Overlapping a type-34 prop refills the gauge by 160 per frame up to
     * the maximum; elsewhere the gauge drains, and below 0 it costs health. Nothing happens while
     * Level.activeZone is set.
     */
    private void updateAir(long time) {
        if (Level.activeZone != -1) {
            return;
        }
        boolean inAirPocket = false;
        for (int idx = 0; idx < Level.props.size(); idx++) {
            Game obj = (SpriteActor) Level.props.elementAt(idx);
            if (obj.type == 34) {
                // A copy is taken so the later call to getBox on the pocket object cannot
                // change the box being tested, in case the box array is shared.
                short[] box = new short[4];
                System.arraycopy(getBox(0, time), 0, box, 0, 4);
                if (TrigUtil.intersects(box, obj.getBox(0, time))) {
                    inAirPocket = true;
                }
            }
        }
        if (inAirPocket) {
            gauge += 160;
            if (gauge > maxGauge) {
                gauge = maxGauge;
            }
            Level.mirrorPanel = false;
            Level.altPalette = false;
            return;
        }
        if (gauge < 0) {
            // The loss per frame is one fortieth of maxHealth, at least 1; for example, maxHealth
            // 189 loses 4 per frame.
            int loss = maxHealth / 40;
            if (loss == 0) {
                loss = 1;
            }
            health -= loss;
            // Running out of health starts death directly and sets stunned, so hurt ignores any
            // further hit during the animation.
            if (health < 0) {
                setState(15, time);
                Level.altPalette = false;
                stunned = true;
                this.stunStart = time;
            } else {
                Level.altPalette = true;
            }
        } else {
            Level.altPalette = false;
            // The drain per frame is toFixed(80) / 400, so the gauge lasts a fixed number of
            // frames outside air pockets.
            gauge -= TrigUtil.toFixed(80) / 400;
        }
        // mirrorPanel stays true while away from an air pocket, including while health is
        // draining.
        Level.mirrorPanel = true;
    }

    /**
     * Swimming movement. The attack key goes to state 11. Only one direction key is used per
     * frame, in the order 1024, 256, 64, 4096. Speed builds up to a cap, slows with drag once the
     * key is released, and drops to idle when both speeds fall below 768.
     */
    private void updateSwimMove(long time) {
        if ((Level.keyMask & 0x200) != 0) {
            setState(11, time);
            return;
        }
        // cameraMode 1 doubles the vertical acceleration and the vertical speed cap, and uses the
        // same value of 512 for vertical drag.
        int verticalAccel = 256;
        int maxVerticalSpeed = 1280;
        int verticalDrag = 64;
        if (Level.cameraMode == 1) {
            verticalAccel = 512;
            maxVerticalSpeed = 2560;
            verticalDrag = 512;
        }
        boolean horizontal = false;
        boolean vertical = false;
        if (isKeyPressed(1024)) {
            accelX = 512;
            horizontal = true;
        } else if (isKeyPressed(256)) {
            accelX = -512;
            horizontal = true;
        } else if (isKeyPressed(64)) {
            this.accelY = -verticalAccel;
            vertical = true;
        } else if (isKeyPressed(4096)) {
            this.accelY = verticalAccel;
            vertical = true;
        } else if (Math.abs(velX) < 768 && Math.abs(velY) < 768) {
            setState(0, time);
            this.accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            return;
        }
        // With a key held, speed grows until it passes 2560 and is then pinned there. Without one,
        // drag of 128 applies above 768, and below that the velocity snaps to 0.
        if (horizontal) {
            if (Math.abs(velX) > 2560) {
                velX = velX > 0 ? 2560 : -2560;
                accelX = 0;
            }
        } else if (velX > 768) {
            accelX = -128;
        } else if (velX < -768) {
            accelX = 128;
        } else {
            accelX = 0;
            velX = 0;
        }
        if (vertical) {
            if (Math.abs(velY) > maxVerticalSpeed) {
                velY = velY > 0 ? maxVerticalSpeed : -maxVerticalSpeed;
                this.accelY = 0;
            }
        } else if (velY > 768) {
            this.accelY = -verticalDrag;
        } else if (velY < -768) {
            this.accelY = verticalDrag;
        } else {
            this.accelY = 0;
            velY = 0;
        }
        clampToScreen();
        // Moving against the facing direction starts the turn state 22, except in cameraMode 1,
        // where facing does not change.
        if (Level.cameraMode != 1 && (velX < 0 && getFacing() > 0 || velX > 0 && getFacing() < 0)) {
            setState(22, time);
        }
        Game.checkTerrain(this, time);
        if (Game.hitWallFront) {
            // slide along the wall toward the free tile above or below
            short[] box = getFrameRect(currentAnim, time);
            TileMap map = Level.getMap();
            int midY = (box[1] + box[3]) / 2;
            int edgeX = getFacing() > 0 ? box[2] + 1 : box[0] - 1;
            int column = edgeX / map.tileWidth;
            int row = midY / map.tileHeight;
            // Tiles are checked one row above and one row below the middle of the front edge.
            // Outside the map counts as solid.
            byte above = Game.cellAt(column, row - 1);
            byte below = Game.cellAt(column, row + 1);
            boolean aboveSolid = Game.isSolid(above);
            boolean belowSolid = Game.isSolid(below);
            // Only when exactly one of the two tiles is solid does velY push toward the open one:
            // down when the tile above is solid, up when the tile below is. Otherwise velY is left
            // unchanged.
            if (aboveSolid && !belowSolid) {
                velY = TrigUtil.toFixed(3);
            } else if (!aboveSolid && belowSolid) {
                velY = TrigUtil.toFixed(-3);
            }
        }
    }

    /**
     * Only in cameraMode 1: keeps the next x position between cameraX + (width - anchor) and
     * cameraX + 240 - anchor, using values from animation 0. The left limit applies only while
     * moving left. Hitting a limit zeroes horizontal velocity and acceleration.
     */
    private void clampToScreen() {
        if (Level.cameraMode == 1) {
            int width = this.animator.animation.frameNumber(0);
            int anchor = this.animator.animation.getAnchorX(0);
            int nextX = TrigUtil.fromFixed(posX + velX);
            if (nextX > Level.cameraX + 240 - anchor) {
                velX = 0;
                accelX = 0;
                posX = TrigUtil.toFixed(Level.cameraX + 240 - anchor);
            } else if (nextX < Level.cameraX + (width - anchor) && velX < 0) {
                velX = 0;
                accelX = 0;
                posX = TrigUtil.toFixed(Level.cameraX + (width - anchor));
            }
        }
    }

    private void updateSwimIdle(long time) {
        // 0x1540 combines the bits 0x40, 0x100, 0x400 and 0x1000, the same four values
        // updateSwimMove tests. Any of them starts swimming, and 0x100 or 0x400 also sets facing
        // unless cameraMode is 1.
        if ((Level.keyMask & 0x1540) != 0) {
            setState(1, time);
            if (Level.cameraMode != 1) {
                if ((Level.keyMask & 0x100) != 0) {
                    setFacing(-1);
                } else if ((Level.keyMask & 0x400) != 0) {
                    setFacing(1);
                }
            }
            velY = 0;
            return;
        }
        if ((Level.keyMask & 0x200) != 0) {
            setState(11, time);
            Game.checkTerrain(this, time);
            return;
        }
        // With no input the player sinks slowly at a constant velocity of 256.
        velY = 256;
        Game.checkTerrain(this, time);
    }

    /**
     * Facing flips at frame 2 of the turn animation. Swim idle then runs in the same call, so a
     * held key continues at once.
     */
    private void updateSwimTurn(long time) {
        if (animator.isFrameDone(2, time)) {
            setFacing(-getFacing());
            setState(0, time);
            updateSwimIdle(time);
        }
    }

    /**
     * Swaps between mode 0 and mode 1. Inside target mode, leaving needs at least 2000 energy. The
     * other form is placed at this position and must touch no wall or ceiling, and this actor
     * needs ground at all three points. setAltState and setState are private, so Level.deer and
     * Level.player are Player objects, and the static mode switches both at once.
     */
    private boolean tryTransform(long time) {
        if (mode == targetMode && energy < 2000) {
            return false;
        }
        if (mode == 0) {
            if (Level.deer == null) {
                return false;
            }
            Level.deer.setX(getX());
            Level.deer.setY(getY());
            Level.deer.setFacing(Level.player.getFacing());
            Game.checkTerrain(Level.deer, time);
            if (!Game.hitWallFront && !Game.hitWallBack && !Game.hitCeiling) {
                offset(0, 8);
                Game.checkTerrain(this, time);
                restoreOffset(0, 8);
                if (Game.groundCenter && Game.groundFront && Game.groundBack) {
                    mode = 1;
                    Level.setHudFrame(2);
                    Level.deer.setAltState(22, time);
                    Level.deer.onStateChanged(10, false);
                    // When the new mode is targetMode, the drain palette is switched off right
                    // away.
                    if (targetMode == mode) {
                        Level.altPalette = false;
                    }
                    return true;
                }
            }
        } else if (mode == 1) {
            if (Level.player == null) {
                return false;
            }
            Level.player.setX(getX());
            Level.player.setY(getY());
            Level.player.setFacing(Level.deer.getFacing());
            Game.checkTerrain(Level.player, time);
            if (!Game.hitWallFront && !Game.hitWallBack && !Game.hitCeiling) {
                offset(0, 8);
                Game.checkTerrain(this, time);
                restoreOffset(0, 8);
                if (Game.groundCenter && Game.groundFront && Game.groundBack) {
                    Level.setHudFrame(3);
                    mode = 0;
                    Level.player.setState(0, time);
                    if (targetMode == mode) {
                        Level.altPalette = false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void setStunDuration(long duration) {
        this.stunDuration = duration;
    }

    /**
     * Applies damage unless the player is in state 21 in mode 0 or 1, or is still stunned from an
     * earlier hit. Each accepted hit stuns the player for stunDuration and cancels superReady. The
     * return value tells whether the hit was taken.
     */
    final boolean hurt(int damage, long time) {
        if (mode == 0 && state == 21 || mode == 1 && state == 21) {
            return false;
        }
        if (stunned) {
            return false;
        }
        stunned = true;
        this.stunStart = time;
        superReady = false;
        // Damage is applied before the animation checks, so a hit that arrives while the hurt or
        // death animation already plays still costs health.
        applyDamage(damage);
        if (mode == 0) {
            if (currentAnim == 14 || currentAnim == 15) {
                return true;
            }
            // While hanging or climbing (states 17, 18, 20) the player is dropped below and back
            // from the edge, as in updateHang, into state 21 with animation 6.
            if (state != 17 && state != 20 && state != 18) {
                setState(14, time);
                onStateChanged(14, false);
            } else {
                short[] box = getBox(0, time);
                posY += TrigUtil.toFixed(box[3] - box[1]);
                if (getFacing() > 0) {
                    posX -= TrigUtil.toFixed(box[2] - box[0] >> 1);
                } else {
                    posX += TrigUtil.toFixed(box[2] - box[0] >> 1);
                }
                setState(21, time);
                onStateChanged(6, false);
            }
        } else if (mode == 1) {
            if (currentAnim == 8 || currentAnim == 9) {
                return true;
            }
            onStateChanged(8, false);
            setAltState(14, time);
        } else if (mode == 2) {
            onStateChanged(3, false);
            setState(14, time);
        }
        return true;
    }

    /**
     * Transition table for mode 1, with the same role as setState but other animations and jump
     * values. It has no deferred level-up check and allows only state 24 during the cutscene.
     */
    private void setAltState(int newState, long time) {
        if (isLevelingUp() && newState != 24) {
            return;
        }
        prevState = this.state;
        this.state = newState;
        // hurtFlash is cleared on every transition and set only by state 14.
        hurtFlash = 0;
        switch (newState) {
            case 0:
                airborne = false;
                enterState(newState, time);
                setAnimation(0, true);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 1:
                airborne = false;
                setAnimation(1, true);
                enterState(newState, time);
                applySpeed(9);
                setVelY(0);
                setGravity(0);
                break;
            case 5:
                airborne = false;
                Level.pressedKey = -1;
                setAnimation(2, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 6:
                // Mode 1 jumps higher and faster than mode 0: velocity -22 with forward speed 8,
                // against -16 and 6.
                setGravity(2);
                applySpeed(8);
                setVelY(-22);
                airborne = true;
                setAnimation(3, true);
                return;
            case 9:
                airborne = true;
                setAnimation(4, true);
                return;
            case 10:
                airborne = false;
                setAnimation(6, false);
                accelY = 0;
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 11:
                airborne = false;
                setAnimation(11, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 14:
                Level.startFlash(170L);
                hurtFlash = 1;
                setAnimation(8, false);
                applySpeed(0);
                return;
            case 15:
                setAnimation(9, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 17:
                setAnimation(7, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 18:
                setAnimation(7, false);
                applySpeed(0);
                setGravity(0);
                break;
            case 19:
                airborne = true;
                setAnimation(4, true);
                applySpeed(0);
                setGravity(2);
                break;
            case 20:
                setAnimation(7, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            case 21:
                airborne = true;
                setAnimation(4, true);
                applySpeed(0);
                setVelY(0);
                setGravity(2);
                break;
            case 22:
                airborne = false;
                setAnimation(10, false);
                applySpeed(0);
                setVelY(0);
                setGravity(0);
                break;
            // Charge start: only the counters are reset. Animation and movement stay until
            // updateAltCharge changes them.
            case 23:
                holdFrames = 0;
                chargePhase = 0;
                return;
            case 24:
                enterState(newState, time);
                setAnimation(0, true);
                applySpeed(0);
                setRotation(0);
                setVelY(0);
                setGravity(0);
                break;
            default:
                return;
        }
    }

    /**
     * Dispatches the mode 1 state. States 19 and 21 share updateAltFall, and states without a case
     * do nothing.
     */
    private void updateAltState(long time, Vector objects) {
        switch (state) {
            case 0:
                updateAltIdle(time);
                return;
            case 1:
                updateAltWalk(time);
                return;
            case 5:
                updateAltJumpStart(time);
                return;
            case 6:
                updateAltJumpRise(time);
                return;
            case 9:
                updateAltJumpFall(time);
                return;
            case 10:
                updateAltLanding(time);
                return;
            case 11:
                updateAltAttack(time);
                return;
            case 14:
                updateAltHurt(time);
                return;
            case 15:
                updateDying(time);
                return;
            case 17:
                updateAltHang(time);
                return;
            case 18:
                updateAltClimbUp(time);
                return;
            case 19:
                updateAltFall(time);
                return;
            case 20:
                updateAltClimbDown(time);
                return;
            case 21:
                updateAltFall(time);
                return;
            case 22:
                updateAltTurn(time);
                return;
            case 23:
                updateAltCharge(time, objects);
                break;
            default:
                break;
        }
    }

    /**
     * Ground charge attack, cancelled whenever ground is lost. Holding the key for more than 2
     * frames starts animation 13. When it finishes, looping animation 16 holds the charge, and
     * releasing the key then dashes. The dash stops at a target, a front wall or after 250 ms, and
     * recovery animation 15 returns to idle.
     */
    private void updateAltCharge(long time, Vector objects) {
        offset(0, 8);
        Game.checkTerrain(this, time);
        restoreOffset(0, 8);
        if (!Game.landed) {
            setAltState(0, time);
            return;
        }
        // Letting go before the charge starts returns to idle.
        if (chargePhase == 0 && !isKeyPressed(512)) {
            setAltState(0, time);
            return;
        }
        switch (chargePhase) {
            case 0:
                // holdFrames counts from 0, so the charge begins on the third frame with the key
                // held.
                if (++holdFrames > 2) {
                    chargePhase = 1;
                    nextAnim = 13;
                    onStateChanged(nextAnim, false);
                    this.phaseStart = time;
                    return;
                }
                break;
            case 1:
                // Releasing during the charge-up animation 13 cancels to idle; releasing during
                // the loop 16 starts the dash.
                if (currentAnim == 13) {
                    if (isAnimationDone(time)) {
                        nextAnim = 16;
                        onStateChanged(nextAnim, true);
                        return;
                    }
                    if (!isKeyPressed(512)) {
                        setAltState(0, time);
                        return;
                    }
                    break;
                }
                if (!isKeyPressed(512)) {
                    chargePhase = 2;
                    nextAnim = 14;
                    onStateChanged(nextAnim, true);
                    this.phaseStart = time;
                    return;
                }
                break;
            case 2: {
                // dash forward until something is hit or the dash times out
                moveBy(getFacing() > 0 ? 7680 : -7680, 0, time);
                Game target = findHitTarget(time, objects);
                Game.checkTerrain(this, time);
                // Each dash frame moves 7680 fixed units.
                if (target == null && !Game.hitWallFront && time - this.phaseStart <= 250L) {
                    break;
                }
                chargePhase = 3;
                nextAnim = 15;
                onStateChanged(nextAnim, true);
                if (target != null) {
                    // The dash target takes damage equal to its own hp.
                    target.takeDamage(target.hp, time);
                    return;
                }
                break;
            }
            case 3:
                if (isAnimationDone(time)) {
                    setAltState(0, time);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 walking, with the same rules as updateWalk: key 64 jumps, releasing the facing key
     * returns to idle, and walking off an edge moves one tile height forward and falls.
     */
    private void updateAltWalk(long time) {
        if (getFacing() > 0 && Level.pressedKey == 64) {
            setAltState(5, time);
            return;
        }
        if (getFacing() < 0 && Level.pressedKey == 64) {
            setAltState(5, time);
            return;
        }
        if (!isKeyPressed(1024) && getFacing() > 0 || !isKeyPressed(256) && getFacing() < 0) {
            setAltState(0, time);
        }
        offset(0, 8);
        Game.checkTerrain(this, time);
        restoreOffset(0, 8);
        if (!Game.groundBack && !Game.groundFront && !Game.groundCenter) {
            int step = getFacing() < 0 ? -Level.getMap().tileHeight : Level.getMap().tileHeight;
            setX(getX() + step);
            setAltState(19, time);
        }
    }

    private void updateAltTurn(long time) {
        if (isAnimationDone(time)) {
            setAltState(0, time);
        }
    }

    /**
     * Mode 1 idle, with the same turn, jump, fall and transform rules as updateIdle. Key 512
     * attacks (state 11) when hitObject is set and charges (state 23) otherwise; key 4096 does
     * nothing.
     */
    private void updateAltIdle(long time) {
        if (exhausted) {
            exhausted = !tryTransform(time);
        }
        offset(0, 8);
        Game.checkTerrain(this, time);
        restoreOffset(0, 8);
        if (!Game.groundCenter) {
            if (Game.landed) {
                shiftByHalfWidth(time, true);
            }
            setAltState(19, time);
            return;
        }
        switch (Level.pressedKey) {
            case 16:
                effectStart = !tryTransform(time) ? time : -1L;
                Level.clearKeys();
                break;
            case 64:
                if (getFacing() > 0 && Level.pressedKey == 32) {
                    return;
                }
                if (getFacing() < 0 && Level.pressedKey == 128) {
                    return;
                }
                setAltState(5, time);
                return;
            case 256:
                if (getFacing() > 0) {
                    setFacing(-1);
                    return;
                }
                setAltState(1, time);
                return;
            case 512:
                if (hitObject != null) {
                    setAltState(11, time);
                    return;
                }
                setAltState(23, time);
                return;
            case 1024:
                if (getFacing() < 0) {
                    setFacing(1);
                    return;
                }
                setAltState(1, time);
                return;
            case 4096:
                return;
            default:
                break;
        }
    }

    private void updateAltJumpStart(long time) {
        if (isAnimationDone(time)) {
            setAltState(6, time);
        }
    }

    /**
     * Unlike mode 0, this switches to falling already at zero vertical velocity and does not shift
     * the position.
     */
    private void updateAltJumpRise(long time) {
        Game.checkTerrain(this, time);
        if (Game.hitCeiling && !Game.hitWallFront) {
            setVelY(-getVelY());
            setAltState(9, time);
            return;
        }
        if (getVelY() >= 0) {
            setAltState(9, time);
        }
    }

    private void updateAltJumpFall(long time) {
        Game.checkTerrain(this, time);
        if (Game.hitCeiling) {
            // On a ceiling hit, vertical velocity is set to 2 before falling.
            setVelY(2);
            setAltState(19, time);
            return;
        }
        if (Game.landed) {
            if (!Game.groundCenter) {
                shiftByHalfWidth(time, true);
            }
            setGravity(0);
            setVelY(0);
            setAltState(10, time);
        }
    }

    /**
     * Mode 1 landing: back to idle, or to the death state 15 when health is gone.
     */
    private void updateAltLanding(long time) {
        Game.checkTerrain(this, time);
        if (isAnimationDone(time)) {
            if (health > 0) {
                setAltState(0, time);
            } else {
                setAltState(15, time);
            }
        }
    }

    /**
     * Mode 1 hurt recovery. With health left, the player stands, or falls after a half-width shift
     * when the centre is off ground, or goes to state 21 when airborne. Without health, the player
     * dies on the spot only when grounded at the centre and otherwise falls through state 21.
     */
    private void updateAltHurt(long time) {
        Game.checkTerrain(this, time);
        if (isAnimationDone(time)) {
            if (health > 0) {
                if (!airborne) {
                    if (!Game.groundCenter) {
                        shiftByHalfWidth(time, Game.groundBack);
                        setAltState(19, time);
                        return;
                    }
                    setAltState(0, time);
                } else {
                    setAltState(21, time);
                }
            } else if (!airborne && Game.groundCenter) {
                setAltState(15, time);
            } else {
                setAltState(21, time);
            }
        }
    }

    /**
     * The mode 1 attack (state 11) returns to idle when its animation ends.
     */
    private void updateAltAttack(long time) {
        if (isAnimationDone(time)) {
            setAltState(0, time);
        }
    }

    /**
     * Unlike updateHang, this leaves for the climb (state 18) whenever the animation has not
     * finished, with no range check.
     */
    private void updateAltHang(long time) {
        if (!isAnimationDone(time)) {
            setAltState(18, time);
            return;
        }
        switch (Level.pressedKey) {
            case 64:
                setAltState(18, time);
                return;
            case 4096: {
                short[] box = getBox(0, time);
                posY += TrigUtil.toFixed(box[3] - box[1]);
                if (getFacing() > 0) {
                    posX -= TrigUtil.toFixed(box[2] - box[0] >> 1);
                } else {
                    posX += TrigUtil.toFixed(box[2] - box[0] >> 1);
                }
                setAltState(19, time);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Used for both falling states 19 and 21: once landed, the player shifts forward when the
     * centre is off ground, stops, and enters state 10.
     */
    private void updateAltFall(long time) {
        Game.checkTerrain(this, time);
        if (Game.landed) {
            if (!Game.groundCenter) {
                shiftByHalfWidth(time, true);
            }
            setGravity(0);
            setVelY(0);
            setAltState(10, time);
        }
    }

    private void updateAltClimbUp(long time) {
        if (isAnimationDone(time)) {
            setAltState(0, time);
        }
    }

    private void updateAltClimbDown(long time) {
        if (isAnimationDone(time)) {
            setAltState(17, time);
        }
    }

    /**
     * Returns the first object in list order that is of type 2, 3, 4, 8 or 18, active, not
     * removed, with hp of 0 or more, and overlapping the body box. While hanging in mode 0 there
     * is no contact.
     */
    private Game findHitTarget(long time, Vector objects) {
        if (mode == 0 && state == 17) {
            return null;
        }
        // The body box is copied first, because getBox is called again on each object inside the
        // loop.
        short[] box = new short[4];
        System.arraycopy(getBox(0, time), 0, box, 0, 4);
        for (int idx = 0; idx < objects.size(); idx++) {
            Game obj = (Game) objects.elementAt(idx);
            if ((obj.type == 8 || obj.type == 2 || obj.type == 3 || obj.type == 4 || obj.type == 18) && obj.active
                    && !obj.removed && obj.hp >= 0 && TrigUtil.intersects(obj.getBox(0, time), box)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Every animation change restarts the weapon sprite and, on difficulty 0, 1 or 2, the aura
     * sprite, so their frames stay in step with the body.
     */
    public final void onStateChanged(int anim, boolean loop) {
        super.onStateChanged(anim, loop);
        if (weaponSprite != null) {
            weaponSprite.reset();
        }
        if ((difficulty == 1 || difficulty == 2 || difficulty == 0) && effectSprite != null) {
            effectSprite.reset();
        }
    }

    /**
     * Draw order: a black screen during the cutscene, then the weapon behind the body for
     * animation 19, the body, the 400 ms transform effect, the level-up effect, the aura, and the
     * weapon in front for every other animation.
     */
    final void drawSelf(Graphics graphics, long time, int camX, int camY) {
        if (inCutscene) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        // Flicker hides the player on frame counts whose remainder mod 6 is 4 or 5, two of every
        // six.
        if (flickering && GameCanvas.frameCounter % 6 > 3) {
            return;
        }
        int flags = getDrawFlags();
        boolean weaponBehind = currentAnim == 19;
        if (weaponBehind && !inCutscene) {
            drawWeapon(graphics, time, camX, camY, flags);
        }
        super.drawSelf(graphics, time, camX, camY);
        if (time - effectStart < 400L && effectStart != -1L) {
            Level.effectSprite.draw(graphics, 10, time, getX() - camX, getY() - camY, flags, animLoop);
        }
        drawLevelUp(graphics, time, getX() - camX, getY() - camY);
        drawAura(graphics, time, getX() - camX, getY() - camY, flags);
        if (!weaponBehind) {
            drawWeapon(graphics, time, camX, camY, flags);
        }
    }

    /**
     * Draws the weapon in mode 0 for attack animations (16 and above). The palette and weapon set
     * come from difficulty or GameCanvas.level 8, and each set has 6 frames after a leading one.
     */
    private void drawWeapon(Graphics graphics, long time, int camX, int camY, int flags) {
        if (mode == 0) {
            int palette = 2;
            int weaponSet = 0;
            if (difficulty == 1) {
                palette = 0;
                weaponSet = 1;
            } else if (difficulty == 2 || GameCanvas.level == 8) {
                palette = 1;
                weaponSet = 2;
            }
            if (currentAnim == 21) {
                // Subtracting swingOffset from camX moves the weapon by swingOffset on screen, in
                // step with the shifted attack box.
                camX -= swingOffset;
            }
            weaponSprite.animation.setPalette(palette);
            weaponSprite.transform = animator.transform;
            // Example: animation 18 with weapon set 1 draws frame 2 + 1 + 6 = 9.
            int frame = currentAnim - 16;
            if (frame >= 0) {
                weaponSprite.drawFrame(graphics, frame + (1 + 6 * weaponSet), time, getX() - camX, getY() - camY, flags,
                        animLoop);
            }
        }
    }

    /**
     * Draws the combo from 2 hits upward as digit frames along the top right, with frame 20 at x
     * 225.
     */
    final void drawCombo(Graphics graphics, long time) {
        if (combo < 2) {
            return;
        }
        if (lastCombo != combo) {
            scoreSprite.reset();
        }
        lastCombo = combo;
        String digits = "" + combo;
        // digits are drawn right to left
        for (int idx = 0; idx < digits.length(); idx++) {
            // Digit characters map to frames 10..19 by subtracting '0'. Example: combo 12 draws
            // '2' (frame 12) at x 203 and '1' (frame 11) at x 186.
            scoreSprite.drawFrame(graphics, digits.charAt(digits.length() - 1 - idx) - 48 + 10, time,
                    240 - (idx + 1) * 17 - 20, 80, 0, false);
        }
        scoreSprite.drawFrame(graphics, 20, time, 225, 80, 0, false);
    }

    public final boolean isCritical() {
        return critical;
    }

    /**
     * Power is baseAttack + attackBonus. A roll below critChance + critBonus doubles it; otherwise
     * it is drawn between half and one and a half times the value. Example: level 4 on difficulty
     * 0 gives 14 + 24 = 38, so 76 on a critical, else a value from 19 to 57.
     */
    private void rollAttackPower() {
        critical = false;
        this.attackPower = baseAttack + attackBonus;
        int roll = TrigUtil.randomRange(0, 100);
        if (roll < critChance + critBonus) {
            critical = true;
            this.attackPower += this.attackPower;
        } else {
            int low = this.attackPower >> 1;
            int high = this.attackPower + low;
            this.attackPower = TrigUtil.randomRange(low, high);
        }
    }

    /**
     * Defense, capped at 85, removes that percentage of the damage. Example: 50 damage with
     * defense 8 costs 92 * 50 / 100 = 46 health. With the second option toggle on, no damage is
     * taken.
     */
    private static void applyDamage(int damage) {
        if (GameCanvas.optionToggles[1]) {
            return;
        }
        int loss = (100 - (defense > 85 ? 85 : defense)) * damage / 100;
        health -= loss;
        System.out.println("Player.applyDamage():" + loss);
    }

    /**
     * Brings the player back after death with full stats, idle in the current mode, and flickering
     * invulnerability for 3000 ms, or 1000 ms in cameraMode 1. In cameraMode 2 the stage is
     * started again instead.
     */
    public final void respawn(long time) {
        Level.clearKeys();
        // cameraMode 2 does not respawn in place; the stage is loaded again from its start (the
        // loading screen then waits for '5').
        if (Level.cameraMode == 2) {
            Mid.canvas.releaseGame();
            Mid.canvas.startLevel();
            return;
        }
        flickering = true;
        stunned = true;
        effectStart = -1L;
        removed = false;
        // The full recalculation refills health, energy and the air gauge.
        recalcStats(true);
        if (mode != 0) {
            if (mode == 1) {
                setAltState(0, time);
            } else if (mode == 2) {
                setState(0, time);
            }
        } else {
            setState(0, time);
        }
        this.stunStart = time;
        setStunDuration(3000L);
        if (Level.cameraMode == 1) {
            this.animator.animation.frameNumber(0);
            this.animator.animation.getAnchorX(0);
            // In cameraMode 1 the camera is placed 160 pixels left of the player, so the player
            // restarts away from the fatal left edge.
            Level.cameraX = getX() - 160;
            setStunDuration(1000L);
        }
    }

    private void resetStats() {
        recalcStats(true);
    }

    /**
     * Derives the stats from level and difficulty. Example: level 4 gives baseAttack 14, defense 5
     * + 12 / 4 = 8, critChance 9 and maxHealth 100 + 80 + 3 * 3 = 189. With full set, health,
     * energy and the air gauge are also refilled.
     */
    private void recalcStats(boolean full) {
        baseAttack = 10 + level;
        defense = 5 + level * 3 / 4;
        critChance = 5 + level;
        maxHealth = 100 + level * 20 + (defense - 5) * 3;
        if (critChance > 100) {
            critChance = 100;
        }
        if (defense > 85) {
            defense = 85;
        }
        if (full) {
            energy = maxEnergy;
            Level.altPalette = false;
            setGauge(TrigUtil.fromFixed(maxGauge));
            health = maxHealth;
        }
        // Difficulty raises the attack bonus and the critical bonus. At level 4 the bonus is 24,
        // 46 or 88 for difficulty 0, 1 or 2.
        switch (difficulty) {
            case 0:
                attackBonus = 20 + level;
                critBonus = 0;
                break;
            case 1:
                attackBonus = 40 + level + (level >> 1);
                critBonus = 7;
                break;
            case 2:
                attackBonus = 80 + (level << 1);
                critBonus = 15;
                break;
            default:
                break;
        }
        if (defense > 85) {
            defense = 85;
        }
        if (critChance > 100) {
            critChance = 100;
        }
    }

    /**
     * Experience needed for the next level, for example 220 at level 4.
     */
    public static int getExpToNextLevel() {
        return level * 30 + 100;
    }

    /**
     * Adds experience and levels up once when the total reaches the requirement, keeping the rest.
     * Example: 200 + 50 at level 4 leaves 30. A surplus covering more than one level still counts
     * as one level per call.
     */
    public final void addExperience(int amount) {
        experience += amount;
        int needed = getExpToNextLevel();
        if (experience >= needed) {
            experience -= needed;
            levelUp();
        }
        GameCanvas.setSavedExperience(experience);
    }

    /**
     * Raises the level, capped at 255, saves it and refills the stats. It defers the cutscene
     * while a mode 0 attack is running, until setState next leaves the chain.
     */
    public final void levelUp() {
        level++;
        if (level > 255) {
            level = 255;
        }
        GameCanvas.setSavedHeroLevel(level);
        resetStats();
        // wait for the running attack to finish before showing the level-up
        if (state == 16 && mode == 0) {
            pendingLevelUp = true;
            return;
        }
        startLevelUp();
    }

    public final boolean isLevelingUp() {
        return inCutscene;
    }

    /**
     * Starts the level-up cutscene unless one is already running. pendingLevelUp is cleared first
     * and inCutscene is set before the state change. Without the first step, setState would start
     * this level-up again; without the second, it would refuse state 23.
     */
    private void startLevelUp() {
        pendingLevelUp = false;
        if (inCutscene) {
            return;
        }
        beginLevelUpEffect();
        if (cutsceneSprite == null) {
            // The cutscene copies the effect sprite's animation once and reuses that player later.
            cutsceneSprite = new AnimationPlayer(effectSprite.animation);
        }
        cutsceneSprite.reset();
        // Mode 1 enters state 24 and the other modes enter state 23, the only states the
        // transition methods allow during the cutscene.
        if (mode == 1) {
            setAltState(24, Level.getTime());
        } else {
            setState(23, Level.getTime());
        }
        refreshCamera();
    }

    private void beginLevelUpEffect() {
        inCutscene = true;
        cutsceneTime = 0;
    }

    /**
     * Advances and draws the level-up cutscene from drawSelf: a column of effect frames down the
     * 320-pixel screen, then the level-up banner above the player that fades out. When the effect
     * animation reports an end, the cutscene finishes and the player returns to idle.
     */
    private void drawLevelUp(Graphics graphics, long time, int x, int y) {
        if (!inCutscene) {
            return;
        }
        cutsceneTime += 80;
        int step = cutsceneSprite.getFrameHeight(0, cutsceneTime, false);
        int result = 0;
        // The tint alternates by draw count: the first value on 3 of every 5 draws, the second on
        // the other 2.
        int color = cutsceneTime / 80 % 5 < 3 ? -855638017 : 872415231;
        for (int lineY = 0; lineY < 320; lineY += step) {
            // Only the result of the last draw in the column is kept; a negative value ends the
            // cutscene.
            result = cutsceneSprite.animation.draw(graphics, 0, cutsceneTime, x, lineY + step, 0, false, color);
        }
        // Example with duration 1000: the banner is fully opaque until cutsceneTime 300, fades to
        // alpha 255 * 300 / 1000 = 76 at 1000, and is not drawn after that.
        int duration = Level.lvlupSprite.frameTimes[0] * 10;
        if (cutsceneTime <= duration) {
            int top = y - animator.getFrameHeight(currentAnim, 0L, false) - 2;
            int remaining = duration - cutsceneTime + 300;
            if (remaining > duration) {
                remaining = duration;
            }
            int alpha = 255 * remaining / duration;
            int tint = (alpha & 0xff) << 24 | 0xffffff;
            Level.lvlupSprite.draw(graphics, 0, cutsceneTime, x, top, 0, false, tint);
        }
        if (result < 0) {
            inCutscene = false;
            if (mode == 1) {
                setAltState(0, time);
                return;
            }
            setState(0, time);
        }
    }

    /**
     * Saves a new difficulty and recalculates attack and critical bonuses without refilling
     * health; setting the current difficulty again does nothing.
     */
    public final void setDifficulty(int newDifficulty) {
        if (newDifficulty == difficulty) {
            return;
        }
        GameCanvas.setSavedDifficulty(newDifficulty);
        difficulty = newDifficulty;
        recalcStats(false);
    }

    /**
     * Draws an aura over the body in mode 0 on difficulty 1 (frame currentAnim + 41) and 2 (frame
     * currentAnim + 19), mirrored like the body through the shared transform.
     */
    private void drawAura(Graphics graphics, long time, int x, int y, int flags) {
        effectSprite.animation.setPalette(0);
        effectSprite.transform = animator.transform;
        switch (difficulty) {
            case 1:
                if (mode == 0) {
                    effectSprite.drawFrame(graphics, currentAnim + 19 + 22, time, x, y, flags, animLoop);
                    return;
                }
                break;
            case 2:
                if (mode == 0) {
                    effectSprite.drawFrame(graphics, currentAnim + 19, time, x, y, flags, animLoop);
                }
                break;
            default:
                break;
        }
    }
}
