package z.playw.template;

import javax.microedition.lcdui.Graphics;
import z.playw.j2me.graphics.Animation;

/**
 * Plays an Animation from the time of its first draw; startTime -1 means not started.
 */
public final class AnimationPlayer {
   public long startTime;
   public Animation animation;
   /** Transform stored by Game.setRotation; drawing takes its transform as an argument. */
   public int transform;

   public AnimationPlayer(Animation anim) {
      this.animation = anim;
      this.startTime = -1L;
   }

   public final int drawFrame(Graphics g, int animState, long elapsedTime, int x, int y, int anchor, boolean loop) {
      // The first draw after construction or reset sets time zero, so the animation starts on
      // screen.
      if (-1L == this.startTime) {
         this.startTime = elapsedTime;
      }

      return this.animation.draw(g, animState, elapsedTime - this.startTime, x, y, anchor, loop);
   }

   public final void reset() {
      this.startTime = -1L;
   }

   /**
    * Assumes drawFrame has already set startTime; before that, -1 is subtracted and time runs one
    * tick ahead.
    */
   public final int frameIndex(int animState, long elapsedTime, boolean loop) {
      elapsedTime -= this.startTime;
      int packedFrame = this.animation.frameAt(animState, elapsedTime, loop);
      return this.animation.frameNumber(packedFrame);
   }

   public final int frameStep(int animState, long elapsedTime, boolean loop) {
      elapsedTime -= this.startTime;
      int fd = this.animation.frameAt(animState, elapsedTime, loop);
      return this.animation.stepOf(fd);
   }

   public final short[] frameData(long elapsedTime, int animState, boolean loop) {
      if (!this.animation.isReady()) {
         return null;
      } else if (this.startTime == -1L) {
         int packedFrame = this.animation.frameAt(animState, 0L, loop);
         // A negative frame index falls back to frame 0.
         return packedFrame >= 0 ? this.animation.frames[packedFrame] : this.animation.frames[0];
      } else {
         int packedFrame = this.animation.frameAt(animState, elapsedTime - this.startTime, loop);
         return packedFrame >= 0 ? this.animation.frames[packedFrame] : this.animation.frames[0];
      }
   }

   public final short[] frameBuffer(long elapsedTime, int animState, boolean loop) {
      if (!this.animation.hasFrames()) {
         return null;
      } else {
         int packedFrame = this.startTime == -1L ? this.animation.frameAt(animState, 0L, loop) : this.animation.frameAt(animState, elapsedTime - this.startTime, loop);
         // A negative index gives a new zeroed 4-element array, never null.
         return packedFrame < 0 ? new short[4] : this.animation.frameBuffers[packedFrame];
      }
   }

   public final boolean isFrameDone(int animState, long elapsedTime) {
      if (this.startTime == -1L) {
         return false;
      } else {
         long elapsed = elapsedTime - this.startTime;
         // frameTimes are counted in 10 ms units; for example 25 means done after 250 ms.
         return elapsed / 10L >= (long)this.animation.frameTimes[animState] ? true : false;
      }
   }
}
