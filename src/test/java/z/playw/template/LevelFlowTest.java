package z.playw.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a stage flows: the trailer's zone, shots and souls, the exit, Game Over and Continue, and the
 * debug page behind the cheat code.
 */
public class LevelFlowTest {

   @BeforeClass
   public static void boot() throws Exception {
      Host.boot();
   }

   /** Each test starts from a new hero's save: level 0, no experience. */
   @Before
   public void freshSave() {
      GameCanvas.setSavedHeroLevel(0);
      GameCanvas.setSavedExperience(0);
   }

   /** Parks the game loop on the idle screen again and undoes the switches a test set. */
   @After
   public void park() throws Exception {
      GameCanvas.screenState = 4;
      GameCanvas.subState = 0;
      // A failed exit test could leave the arrow held. The pause lets the loop reach screen 4
      // before the switches are reset.
      Mid.canvas.keyReleased(Host.RIGHT);
      Thread.sleep(200);
      Mid.cheatOn = false;
      for (int i = 0; i < GameCanvas.optionToggles.length; i++) {
         GameCanvas.optionToggles[i] = false;
      }
   }

   /** The first live effect of the given type, or null. */
   private static Bullet effect(int type) {
      for (int i = 0; i < Level.effects.size(); i++) {
         Bullet b = (Bullet) Level.effects.elementAt(i);
         // Removed effects can stay in the vector, so they are skipped.
         if (b.type == type && !b.removed) {
            return b;
         }
      }
      return null;
   }

   /** Starts a helper that closes each zone dialogue line with the left soft key. */
   private static List<Object> closeDialogs(final boolean[] done) {
      final List<Object> seen = new ArrayList<Object>();
      // It polls every 30 ms and records each dialogue once, though one stays open over several
      // polls. The list is shared with the test thread, hence the locks.
      Thread t = new Thread(() -> {
         while (!done[0]) {
            TextInputScreen d = GameCanvas.dialog;
            if (d != null && d.kind == 4) { // the zone's dialogue box, not an NPC's speech panel
               synchronized (seen) {
                  if (!seen.contains(d)) {
                     seen.add(d);
                  }
               }
               Host.key(Host.LSK);
            }
            try {
               Thread.sleep(30);
            } catch (InterruptedException e) {
               return;
            }
         }
      });
      // As a daemon, a helper still running cannot keep the JVM alive.
      t.setDaemon(true);
      t.start();
      return seen;
   }

   @Test
   public void theTrailerZonePlaysItsLinesAndHandsOverToStageZero() {
      Level trailer = Host.stage(8);
      boolean[] done = {false};
      List<Object> lines = closeDialogs(done);
      int widestCamera = 0;
      // Only update runs here, at most 300 ticks, until the trailer hands over to another level.
      for (int i = 0; i < 300 && GameCanvas.level == 8; i++) {
         trailer.update();
         widestCamera = Math.max(widestCamera, Level.cameraX);
      }
      done[0] = true;
      // 448 - 120 = 328: the left edge of a 240-pixel screen centred on x 448.
      assertEquals("the camera track pans to x 448 (centre)", 448 - 120, widestCamera);
      synchronized (lines) {
         assertEquals("both dialogue lines were shown", 2, lines.size());
      }
      assertEquals(0, GameCanvas.level);
      assertNotSame(trailer, GameCanvas.game);
      assertEquals(0, GameCanvas.game.levelNumber);
      assertEquals("stage 0's hero", 40, Game.getPlayer().getX());
   }

   @Test
   public void aMonsterShotFliesAtTheHeroAndHurtsHim() {
      GameCanvas.setSavedHeroLevel(60); // a strong hero outlasts the blows until the monster picks a shot
      Level level = Host.stage(0);
      Host.hold(level, (char) 4, 14); // the hero walks up to x 166, in front of the monster at 290
      boolean hit = false;
      for (int i = 0; i < 4000 && !hit; i++) {
         Bullet shot = effect(1000);
         // Health is read before the tick, so the hit must cost exactly the shot's damage: 20 at
         // defense 0, 10 at defense 50.
         int before = Player.health;
         Host.ticks(level, 1);
         hit = shot != null && shot.removed && Player.health == before - (100 - Player.defense) * 20 / 100;
      }
      assertTrue("a monster shot (1000) reached the hero with its 20 damage less defense", hit);
   }

   @Test
   public void theBossRainsShotsThatHurtTheHero() {
      GameCanvas.setSavedHeroLevel(60); // a strong hero outlasts the boss's slams
      Level level = Host.stage(3);
      Enemy boss = (Enemy) Level.findActorById(1);
      Player hero = Game.getPlayer();
      boolean hit = false;
      for (int i = 0; i < 3000 && !hit; i++) {
         Bullet shot = effect(1003);
         // The hero is moved under a shot only while the boss is in state 14.
         if (shot != null && boss.state == 14) {
            // the hero steps under the falling shot
            hero.setX(shot.getX());
            hero.setY(shot.getY() + 20);
            int before = Player.health;
            Host.ticks(level, 1);
            hit = shot.removed && Player.health == before - (100 - Player.defense) * 20 / 100;
         } else {
            Host.ticks(level, 1);
         }
      }
      assertTrue("a boss shot (1003) reached the hero and hurt him", hit);
      assertFalse(hero.removed);
   }

   @Test
   public void aDefeatedMonsterDropsSoulsThatRaiseExperience() {
      Level level = Host.stage(0);
      Player hero = Game.getPlayer();
      Monster m = (Monster) Level.findActorById(4);
      int exp = Player.experience;
      List<Bullet> souls = new ArrayList<Bullet>();
      int worth = 0;
      // The loop ends once some soul has been seen and none is still live, so all of them have
      // been taken or gone.
      for (int i = 0; i < 600 && (souls.isEmpty() || effect(1001) != null); i++) {
         int gap = m.getX() - hero.getX(); // walk up to it and attack; once it is down, wait
         char key = Math.abs(gap) > 30 ? (gap > 0 ? (char) 4 : (char) 3) : '5';
         Host.hold(level, m.hp <= 0 ? (char) 6 : key, 1);
         for (int j = 0; j < Level.effects.size(); j++) {
            Bullet b = (Bullet) Level.effects.elementAt(j);
            if (b.type == 1001 && !souls.contains(b)) {
               souls.add(b);
               // A soul's damage field is the experience it is worth.
               worth += b.damage;
            }
         }
      }
      assertTrue("monster defeated", m.hp <= 0);
      assertFalse("it dropped souls", souls.isEmpty());
      assertTrue("worth 2-3 experience for an AI kind 0 monster", worth >= 2 && worth <= 3);
      assertEquals("the souls reached the hero as experience", exp + worth, Player.experience);
   }

   @Test
   public void reachingTheExitShowsTheResultScreen() throws Exception {
      Host.stage(0);
      Game.getPlayer().setX(930); // just before the flag (area 956..1004)
      GameCanvas.subState = 0;
      GameCanvas.screenState = 2;
      // keyPressed with no release holds the arrow, so the running loop walks the hero on to the
      // flag.
      Mid.canvas.keyPressed(Host.RIGHT);
      Host.waitFor("the result screen", () -> GameCanvas.screenState == 6, 5000);
      Mid.canvas.keyReleased(Host.RIGHT);
      assertTrue(Level.isFinished);
      assertFalse(Game.getPlayer().removed);
   }

   @Test
   public void continueAfterGameOverRevivesTheHeroInPlace() throws Exception {
      Host.stage(0);
      Player hero = Game.getPlayer();
      // Ten times the maximum is far past any health left.
      hero.hurt(Player.maxHealth * 10, Level.timer); // an instant kill, like Player's own
      GameCanvas.subState = 0;
      GameCanvas.screenState = 2;
      Host.waitFor("game over", () -> GameCanvas.screenState == 5, 5000);
      assertTrue(hero.removed);
      Host.key(Host.LSK);
      Host.waitFor("Continue?", () -> GameCanvas.screenState == 9, 2000);
      Host.key(Host.LSK);
      Host.waitFor("the hero revived with full health", () -> GameCanvas.screenState == 2
            && !hero.removed && Player.health == Player.maxHealth, 2000);
      long t = Level.timer;
      // 800 ms of play with the hero still up shows that the revival holds.
      Host.waitFor("play going on", () -> Level.timer > t + 800, 3000);
      assertEquals(2, GameCanvas.screenState);
      assertFalse(hero.removed);
      assertEquals(40, hero.getX());
   }

   @Test
   public void theCheatCodeOpensTheDebugPageWhoseTogglesAct() throws Exception {
      Host.stage(0);
      GameCanvas.subState = 0;
      GameCanvas.screenState = 2;
      type("97103");
      assertEquals("no page while Mid.cheatOn is off", 0, GameCanvas.subState);
      Mid.cheatOn = true;
      // The mismatching 9 does not begin a new code, so the trailing 7103 alone leaves the page
      // shut.
      type("97109" + "7103");
      assertEquals("a wrong key starts the code over", 0, GameCanvas.subState);
      type("97103");
      assertEquals("the debug page", 3, GameCanvas.subState);
      Host.key('1');
      Host.waitFor("god mode", () -> GameCanvas.optionToggles[1], 2000);
      int hp = Player.health; // the page holds play, so the test thread may hit the hero
      Game.getPlayer().hurt(50, Level.timer);
      assertEquals("no damage in god mode", hp, Player.health);
      int lv = Player.level;
      Host.key('6');
      Host.waitFor("a level up", () -> Player.level == lv + 1, 2000);
      Host.key(Host.LSK);
      Host.waitFor("back to play", () -> GameCanvas.subState == 0, 2000);
   }

   // The rules these jobs rest on.

   @Test
   public void aZoneRunsOnceHoldsPlayAndGivesTheCameraBack() {
      Level level = Host.stage(3);
      Host.ticks(level, 2);
      int camX = Level.cameraX, camY = Level.cameraY;
      Game trigger = Level.findActorById(4); // the boss's TrailerCamera (zone 0, line texts[140])
      boolean[] done = {false};
      List<Object> lines = closeDialogs(done);
      level.activateItem(trigger); // as the boss does when it dies
      int ticks = 0;
      // The loop stops the tick the zone ends, at most 100 ticks.
      for (; ticks < 100 && Level.activeZone != -1; ticks++) {
         assertEquals("while it plays the zone holds the level", 0, level.update());
         // While the zone plays the camera sits at 320 - 120 = 200. The old x returns on the tick
         // it ends.
         assertEquals(Level.activeZone == -1 ? camX : 320 - 120, Level.cameraX);
      }
      done[0] = true;
      // 1500 / 80 gives at least 18 whole ticks.
      assertTrue("the zone lasts its 1500 ms", ticks >= 1500 / 80);
      synchronized (lines) {
         assertEquals(1, lines.size());
      }
      assertEquals(camY, Level.cameraY);
      level.activateItem(trigger);
      // update gives -1 when no zone holds play.
      assertEquals("a zone plays only once", -1, level.update());
      assertEquals(-1, Level.activeZone);
   }

   @Test
   public void experienceNeedsLevelTimes30Plus100AndGivesOneLevelAtATime() {
      Host.stage(0);
      Player hero = Game.getPlayer();
      // Level 0 needs 0 * 30 + 100 = 100, so 99 is one short.
      hero.addExperience(99);
      assertEquals(0, Player.level);
      Player.health = 1;
      hero.addExperience(1);
      assertEquals(1, Player.level);
      assertEquals(0, Player.experience);
      assertEquals("a level up heals fully", 120, Player.health);
      // Level 1 needs 130, which leaves 270. Level 2 would need 160, yet one call gives only one
      // level.
      hero.addExperience(400); // enough for several levels: 130 + 160 + ...
      assertEquals(2, Player.level);
      assertEquals(270, Player.experience);
      assertEquals("saved", 2, GameCanvas.getSavedHeroLevel());
      assertEquals(270, GameCanvas.getSavedExperience());
   }

   /** Types keys on the running game loop and lets it play a few ticks after them. */
   private static void type(String keys) throws Exception {
      for (char c : keys.toCharArray()) {
         Host.key(c);
      }
      final long t = Level.timer;
      // 240 ms of the level timer is three 80 ms ticks after the last key.
      Host.waitFor("the loop to take the keys",
            () -> GameCanvas.subState != 0 || Level.timer > t + 240, 2000);
   }
}
