/*
 * Plays one Animation against a caller-supplied clock and measures each frame query as time since
 * a start instant. The start is held as -1 until the first drawFrame call latches the current
 * time. reset restores -1, so the next draw restarts the animation from zero. frameData and
 * frameBuffer treat a player that has not started as being at time 0.
 */
package z.playw.template;

import javax.microedition.lcdui.Graphics;
import z.playw.j2me.graphics.Animation;

public final class AnimationPlayer {
   public long startTime;
   public Animation animation;
   /** Transform stored by Game.setRotation; drawing takes its transform as an argument. */
   public int transform;

   public AnimationPlayer(Animation anim) {
      this.animation = anim;
      // -1 means the player has not started; drawFrame, frameData, frameBuffer and isFrameDone all
      // test for it.
      this.startTime = -1L;
   }

   public final int drawFrame(Graphics g, int anim, long now, int x, int y, int transform, boolean loop) {
      if (-1L == this.startTime) {
         this.startTime = now;
      }

      return this.animation.draw(g, anim, now - this.startTime, x, y, transform, loop);
   }

   public final void reset() {
      this.startTime = -1L;
   }

   public final int getFrameWidth(int anim, long now, boolean loop) {
      now -= this.startTime;
      int frame = this.animation.frameAt(anim, now, loop);
      return this.animation.frameNumber(frame);
   }

   public final int getFrameHeight(int anim, long now, boolean loop) {
      now -= this.startTime;
      int frame = this.animation.frameAt(anim, now, loop);
      return this.animation.stepOf(frame);
   }

   public final short[] frameData(long now, int anim, boolean loop) {
      if (!this.animation.isReady()) {
         return null;
      } else if (this.startTime == -1L) {
         int frame = this.animation.frameAt(anim, 0L, loop);
         // A negative index from frameAt falls back to the first frame instead of indexing out of
         // range.
         return frame >= 0 ? this.animation.frames[frame] : this.animation.frames[0];
      } else {
         int frame = this.animation.frameAt(anim, now - this.startTime, loop);
         return frame >= 0 ? this.animation.frames[frame] : this.animation.frames[0];
      }
   }

   public final short[] frameBuffer(long now, int anim, boolean loop) {
      if (!this.animation.hasFrames()) {
         return null;
      } else {
         int frame = this.startTime == -1L ? this.animation.frameAt(anim, 0L, loop) : this.animation.frameAt(anim, now - this.startTime, loop);
         // A negative index yields a fresh zeroed four-element array instead of a stored buffer.
         return frame < 0 ? new short[4] : this.animation.frameBuffers[frame];
      }
   }

   public final boolean isFrameDone(int anim, long now) {
      if (this.startTime == -1L) {
         return false;
      } else {
         long elapsed = now - this.startTime;
         // Elapsed time is divided by 10 before the comparison, so 250 elapsed against a frame
         // time of 25 reports done.
         return elapsed / 10L >= this.animation.frameTimes[anim];
      }
   }
}
