package z.playw.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every stage file loads through Level with its map, its hero and its actors; the jobs of the
 * special stages: swimming, the deer, the vertical scroll, and the two bosses.
 */
public class StagesTest {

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

   /** Parks the game loop on the idle screen again if a test let it play. */
   @After
   public void park() throws Exception {
      // Only a test that let the loop play needs to wait for it to park.
      if (GameCanvas.screenState != 4) {
         GameCanvas.screenState = 4;
         GameCanvas.subState = 0;
         Thread.sleep(200);
      }
   }

   @Test
   public void everyStageLoadsItsMapAndActors() {
      for (int n = 0; n <= 8; n++) {
         Level level = Host.stage(n);
         assertNotNull("map of stage " + n, Level.map);
         // The map must be at least as wide as the 240-pixel screen.
         assertTrue("map of stage " + n, Level.map.mapColumns * Level.map.tileWidth >= 240);
         assertNotNull("hero of stage " + n, Game.getPlayer());
         int actors = Level.enemies.size() + Level.props.size() + Level.hazards.size() + Level.items.size();
         assertTrue("actors of stage " + n, actors > 0);
         // A few ticks show the stage runs, not only loads.
         Host.ticks(level, 3);
      }
   }

   @Test
   public void underWaterTheAirFallsAndAnAirPocketRefillsIt() {
      Level level = Host.stage(2);
      Player girl = Game.getPlayer();
      assertEquals("the girl swims", 2, Player.mode);
      // The drain is 80 in fixed point divided by 400; twenty ticks cost twenty times that.
      int full = girl.getMaxGauge(), drain = TrigUtil.toFixed(80) / 400;
      assertEquals(full, girl.getGauge());
      Host.ticks(level, 20);
      assertEquals("the air falls " + drain + " a tick", full - 20 * drain, girl.getGauge());
      // She swims up, then right into the first air pocket (class 34 at 250,120).
      Game pocket = Level.findActorById(5);
      // She goes up to the pocket's height first, then right until she touches it.
      Host.holdUntil(level, (char) 5, 40, () -> girl.getY() <= 130);
      Host.holdUntil(level, (char) 4, 60, () -> Game.isTouching(Level.timer, girl, pocket));
      int air = girl.getGauge();
      // Being more than 30 ticks' drain below full shows the air kept falling on the way.
      assertTrue("the air went on falling while she swam: " + air, air < full - 30 * drain);
      Host.ticks(level, 5);
      assertEquals("the pocket refills 160 a tick", air + 5 * 160, girl.getGauge());
      // Out of air, she loses maxHealth/40 a tick.
      girl.setX(48);
      Host.tickUntil(level, 700, () -> girl.getGauge() < 0);
      int health = Player.health;
      Host.ticks(level, 1);
      // With maxHealth 120, that is 3 a tick.
      assertEquals(health - Player.maxHealth / 40, Player.health);
   }

   @Test
   public void theDeerTurnsIntoTheHeroAndBackAndItsChargeBreaksTheObstacle() {
      Level level = Host.stage(4);
      assertEquals("the deer is the stage's own form", 1, Player.mode);
      assertSame(Level.deer, Game.getPlayer());
      Host.hold(level, '0', 1);
      assertEquals("'0' turns the deer into the hero", 0, Player.mode);
      assertSame(Level.player, Game.getPlayer());
      int energy = Player.energy;
      Host.ticks(level, 5);
      // 5 ticks at 80 each cost 400.
      assertEquals("the other form drains energy", energy - 5 * 80, Player.energy);
      Host.hold(level, '0', 1);
      assertEquals("'0' turns him back into the deer", 1, Player.mode);
      Player deer = Game.getPlayer();
      // The turn is waited out so the charge starts from state 0.
      Host.tickUntil(level, 10, () -> deer.state == 0); // the turn
      SpriteActor obstacle = (SpriteActor) Level.findActorById(7); // class 8 at 712, area 560..740
      // The obstacle's cell is solid until the charge breaks it.
      assertTrue(Game.isSolid(Game.cellAt(44, 17)));
      deer.setX(660);
      // Holding '5' winds up; the charge comes only once the key is let go.
      Host.holdUntil(level, '5', 20, () -> deer.currentAnim == 16); // held: the wind-up
      Host.tickUntil(level, 20, () -> obstacle.removed); // let go: the charge breaks it
      assertFalse(Game.isSolid(Game.cellAt(44, 17)));
      Host.hold(level, (char) 4, 10);
      assertTrue("the deer walks on past it: x " + deer.getX(), deer.getX() > 740);
   }

   @Test
   public void theRisingBottomCostsHealthAndContinueLoadsTheStageAgain() throws Exception {
      Level level = Host.stage(5);
      Player hero = Game.getPlayer();
      hero.setX(180); // on the second step, inside the class-35 trigger's box
      hero.setY(704);
      Host.ticks(level, 1);
      // 2 is the vertical scroll; stage 7's self-moving camera is mode 1.
      assertEquals("the trigger starts the vertical scroll", 2, Level.cameraMode);
      int camY = Level.cameraY, full = Player.health;
      Host.tickUntil(level, 400, () -> Player.health < full);
      assertTrue("the camera rose: " + camY + " -> " + Level.cameraY, Level.cameraY < camY);
      // The first hurting tick costs exactly 10.
      assertEquals("the bottom edge costs 10 a tick", full - 10, Player.health);
      Host.tickUntil(level, 100, () -> hero.removed); // he dies below the edge
      assertEquals("game over", 5, GameCanvas.screenState);
      Host.key(Host.LSK);
      Host.waitFor("Continue?", () -> GameCanvas.screenState == 9, 2000);
      Host.key(Host.LSK);
      // A new Level object means the stage was loaded again, not resumed.
      Host.waitFor("the stage loaded again", () -> GameCanvas.game != level && GameCanvas.loading, 5000);
      Host.key('5');
      Host.waitFor("play", () -> GameCanvas.screenState == 2 && !GameCanvas.loading, 2000);
      assertEquals(5, GameCanvas.game.levelNumber);
      // There is a new hero too, back at the stage's start with the camera mode reset.
      assertNotSame(hero, Game.getPlayer());
      assertEquals("the hero back at the start", 48, Game.getPlayer().getX());
      assertEquals(768, Game.getPlayer().getY());
      assertEquals(0, Level.cameraMode);
      long t = Level.timer;
      Host.waitFor("play going on", () -> Level.timer > t + 400, 3000);
      assertFalse(Game.getPlayer().removed);
      assertEquals(Player.maxHealth, Player.health);
   }

   @Test
   public void boss3CanBeBeatenAndItsDeathReleasesTheZoneItGuards() {
      GameCanvas.setSavedHeroLevel(60); // a strong hero outlasts the boss's slams (40000 hp)
      Level level = Host.stage(3);
      Enemy boss = (Enemy) Level.findActorById(1);
      Player hero = Game.getPlayer();
      // With the hero against the left wall, the boss comes over him and still rises out of its
      // turn (state 12) into state 1, showing that state's animation 2.
      boolean roseOut = false;
      for (int i = 0; i < 1500 && !roseOut; i++) {
         int before = boss.state;
         // Holding left keeps the hero pinned at the wall while the boss turns.
         Host.hold(level, (char) 3, 1);
         // The boss must be in state 12 before the tick and in state 1 with animation 2 after it.
         roseOut = before == 12 && boss.state == 1 && boss.currentAnim == 2;
      }
      assertTrue("it rose out of its turn at the wall", roseOut);
      hero.setX(320); // mid-arena, away from the walls
      // The loop ends when either falls, at most 5000 ticks.
      for (int i = 0; i < 5000 && !boss.removed && !hero.removed; i++) {
         int gap = boss.getX() - hero.getX(); // walk under it, face it and attack
         // Near means within 60 and facing the boss: gap and facing share a sign, or the gap is 0.
         boolean near = Math.abs(gap) <= 60 && gap * hero.getFacing() >= 0;
         Host.hold(level, near ? '5' : gap > 0 ? (char) 4 : (char) 3, 1);
      }
      assertFalse("the hero survived", hero.removed);
      assertTrue("boss3 beaten: hp " + boss.hp, boss.hp <= 0 && boss.removed);
      assertEquals("its death started the zone of item 4 (text 140)", 0, Level.activeZone);
   }

   @Test
   public void boss1sCameraCarriesTheHeroAndItsLeftEdgeIsFatal() {
      Level level = Host.stage(7);
      Player hero = Game.getPlayer();
      assertEquals(1, Level.cameraMode);
      int camX = Level.cameraX, x = hero.getX();
      Host.ticks(level, 5);
      // 5 ticks at 8 move the camera 40.
      assertEquals("the camera moves 8 a tick by itself", camX + 40, Level.cameraX);
      assertEquals("and carries the standing hero", x + 40, hero.getX());
      assertEquals(0, hero.state);
      // The hero walks left until he is past the camera's left edge.
      Host.holdUntil(level, (char) 3, 30, () -> hero.getX() < Level.cameraX);
      assertTrue("fatal: health " + Player.health, Player.health <= 0);
      Host.tickUntil(level, 60, () -> hero.removed);
      assertEquals("game over", 5, GameCanvas.screenState);
   }
}
