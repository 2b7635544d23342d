/*
 * Drives a monster that waits, then sweeps in from the left edge of the camera along one of two
 * paths chosen by a flag that flips after each pass. tick dispatches on the current state and
 * calls handleAction with an action number to move between phases. handleAction sets the
 * animation, the position and any extra wait added to stateTime. Positions follow the camera by
 * adding its movement each tick, and moveTowards clamps motion at camera-relative targets.
 */
package z.playw.template;

import javax.microedition.lcdui.Graphics;

public final class RunnerState extends Monster {

   /**
    * Chooses the next approach: true spawns at cameraY+160 with animation 0, false spawns level
    * with the player, 20 further left, with animation 2.
    */
   private boolean alternate;
   /**
    * Half the width reported for animation 0, less 10, so a reported 60 gives 20; it sets the
    * spawn distance and the dash target.
    */
   private int baseOffset;
   private int crouchOffset;

   public RunnerState(int type) {
      super(type);
   }

   final void init(int startState, long elapsedTime, AnimationPlayer animation) {
      super.init(startState, elapsedTime, animation);
      this.visible = true;
      this.handleAction(0, elapsedTime);
      this.attackDamage = 40;
      this.alternate = false;
      this.onStateChanged(0, true);
      this.baseOffset = (this.animator.getFrameWidth(0, 0L, false) >> 1) - 10;
      this.crouchOffset = this.animator.getFrameWidth(2, 0L, false);
   }

   public final void handleAction(int action, long elapsedTime) {
      super.handleAction(action, elapsedTime);
      switch(action) {
      case 1:
         // Adds a random 2000 to 4000 to stateTime, which pushes the next timed exit that far
         // ahead.
         this.stateTime += TrigUtil.randomRange(2000, 4000);
         return;
      case 2:
         this.setTarget(Game.getPlayer());
         if (this.alternate) {
            this.onStateChanged(0, true);
            this.posX = TrigUtil.toFixed(Level.cameraX - this.baseOffset);
            this.posY = TrigUtil.toFixed(Level.cameraY + 160);
         } else {
            this.onStateChanged(2, true);
            this.posX = TrigUtil.toFixed(Level.cameraX - this.baseOffset - 20);
            this.posY = Game.getPlayer().posY;
         }

         return;
      case 3:
      case 6:
         this.onStateChanged(0, true);
         this.alternate = !this.alternate;
         return;
      case 4:
         this.onStateChanged(2, true);
         return;
      case 5:
         // Shakes the level for 500 and plays animation 1 once; state 5 waits for it to finish.
         Level.startShake(500L);
         this.onStateChanged(1, false);
         return;
      default:
         this.onStateChanged(0, true);
      }
   }

   public final void tick(long elapsedTime) {
      // Negative until stateTime passes, so the timed exits in each state wait for it.
      long stateElapsed = elapsedTime - this.stateTime;
      switch(this.state) {
      case 0:
         this.handleAction(1, elapsedTime);
         break;
      case 1:
         if (stateElapsed > 0L) {
            this.handleAction(2, elapsedTime);
         }
         break;
      case 2:
         if (this.alternate) {
            // Moves right at 1280 per tick toward 10 left of the camera; a touch damages the
            // player and ends the pass.
            this.moveTowards(1280, -10);
            if (this.touchesPlayer(elapsedTime)) {
               Game.getPlayer().hurt(this.attackDamage, elapsedTime);
               // A hit ends the pass too, so the next approach takes the other path.
               this.alternate = !this.alternate;
               this.handleAction(5, elapsedTime);
            }
         } else {
            this.moveTowards(1280, -this.baseOffset - 10);
         }

         if (stateElapsed > 2000L) {
            if (this.alternate) {
               this.handleAction(6, elapsedTime);
            } else {
               this.handleAction(3, elapsedTime);
            }
         }
         break;
      case 3:
         // Dashes right at 10240 per tick until baseOffset right of the camera or 1500 past
         // stateTime, then takes action 5.
         if (this.moveTowards(10240, this.baseOffset) || stateElapsed > 1500L) {
            this.handleAction(5, elapsedTime);
         }

         if (this.touchesPlayer(elapsedTime)) {
            Game.getPlayer().hurt(this.attackDamage, elapsedTime);
            this.handleAction(5, elapsedTime);
         }
         break;
      case 4:
         // Backs off left at 2560 per tick; action 1 is taken only when the target is reached and
         // 3000 has also elapsed.
         if (this.moveTowards(-2560, -this.crouchOffset)) {
            if (stateElapsed > 3000L) {
               this.handleAction(1, elapsedTime);
            }
         }
         break;
      case 5:
         if (this.isAnimationDone(elapsedTime)) {
            this.handleAction(4, elapsedTime);
         }
         break;
      case 6:
         // Animation 0 means the timed animation has not been set yet, so it is set once
         // here.
         if (this.currentAnim == 0) {
            this.onStateChanged(3, false);
         } else {
            if (this.isAnimationDone(elapsedTime)) {
               this.handleAction(4, elapsedTime);
            }

            if (this.touchesPlayer(elapsedTime)) {
               Game.getPlayer().hurt(this.attackDamage, elapsedTime);
            }
         }
      }

      // Adds the camera's movement since the last frame, so the monster keeps its place on screen
      // while the level scrolls.
      this.posX += TrigUtil.toFixed(Level.cameraX - Level.prevCameraX);
   }

   // Steps posX by speed and clamps it at the camera-relative target; true once reached.
   private boolean moveTowards(int speed, int offsetFromCamera) {
      this.posX += speed;
      int targetX = TrigUtil.toFixed(Level.cameraX + offsetFromCamera);
      if (speed > 0) {
         if (this.posX >= targetX) {
            this.posX = targetX;
            return true;
         }
      } else if (this.posX <= targetX) {
         this.posX = targetX;
         return true;
      }

      return false;
   }

   final void drawSelf(Graphics g, long elapsedTime, int screenX, int screenY) {
      // Nothing is drawn in state 1, so the monster stays hidden while it waits.
      if (this.state != 1) {
         super.drawSelf(g, elapsedTime, screenX, screenY);
      }

   }
}
