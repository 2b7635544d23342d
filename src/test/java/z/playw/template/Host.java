package z.playw.template;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host (as the phone does: the host creates Mid and
 * calls startApp) and drives it. Each test class runs in a JVM of its own.
 */
final class Host {
   static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   private Host() {
   }

   /** Starts Mid at 240x320 and waits for the intro to reach the sound screen. */
   static void boot() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "z.playw.template.Mid"});
      waitFor("the sound screen after the intro",
            () -> GameCanvas.screenState == 1 && GameCanvas.sceneId == 4, 20000);
   }

   /**
    * The condition is checked before the deadline, so even a zero timeout passes when it already
    * holds. Polling is every 20 ms.
    */
   static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!condition.call()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   /** Presses and releases a key on the game's canvas. */
   static void key(int code) {
      Mid.canvas.keyPressed(code);
      Mid.canvas.keyReleased(code);
   }

   /**
    * Loads stage n through GameCanvas.startLevel, as the level select does (with no stage loaded:
    * the one before is freed as the game frees it). The game loop idles on screen 4 (which shows
    * and updates nothing), so the test thread alone runs the stage's ticks.
    */
   static Level stage(int n) {
      // Screen 4 comes first, so the loop has stopped updating before the old stage is freed.
      GameCanvas.screenState = 4;
      Mid.canvas.releaseGame();
      GameCanvas.level = n;
      Mid.canvas.startLevel();
      // Clearing it makes the stage playable without the key the loading screen waits for.
      GameCanvas.loading = false;
      return GameCanvas.game;
   }

   private static Graphics screen;

   /**
    * Runs n game ticks of 80 ms, each painted as the game loop paints it: an actor's animation
    * starts at its first draw, so one-shot animations only end once drawn.
    */
   static void ticks(Level level, int n) {
      if (screen == null) {
         // It is made once and reused; 240x320 matches the size the device boots at.
         screen = Image.createImage(240, 320).getGraphics();
      }
      for (int i = 0; i < n; i++) {
         level.update();
         level.render(screen);
      }
   }

   /** Holds a play key (a KeyQueue char) for n ticks, then lets it go. */
   static void hold(Level level, char key, int n) {
      // The key stays held for all n ticks and is released only after the last one.
      Level.pressKey(key);
      ticks(level, n);
      Level.releaseKey(key);
   }

   /** Runs ticks until the condition holds, at most n. */
   static void tickUntil(Level level, int n, BooleanSupplier done) {
      // The condition is checked before each tick, so no tick runs if it already holds.
      for (int i = 0; i < n && !done.getAsBoolean(); i++) {
         ticks(level, 1);
      }
      assertTrue("reached within " + n + " ticks", done.getAsBoolean());
   }

   /** Holds a play key (a KeyQueue char) until the condition holds, at most n ticks. */
   static void holdUntil(Level level, char key, int n, BooleanSupplier done) {
      Level.pressKey(key);
      tickUntil(level, n, done);
      Level.releaseKey(key);
   }
}
