/*
 * Exercises the stage actors on small stages loaded through Host, checking movement, combat,
 * pickups, traps and the record and terrain rules in Game. Each test loads a stage with
 * Host.stage, places the hero by setting its position or holding a key for a number of ticks, then
 * asserts states, positions and health. Player.health, GameCanvas.cardOwned and
 * GameCanvas.subState are static and outlive a test, so tests that read them set them first and,
 * for subState, reset it afterwards.
 */
package z.playw.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stage actors as the stage sections of tools/make_resources.py place them: the hero's moves, the monsters' patrol,
 * sight and attack, the props and traps that act on contact, and the rules under them (the actor
 * record, boxes mirrored by facing, solid cells).
 */
public class ActorsTest {
   /**
    * Runs once before any test, so every test shares whatever static state it leaves behind.
    */
   @BeforeClass
   public static void boot() throws Exception {
      Host.boot();
   }

   @Test
   public void heroWalksBothWays() {
      Level level = Host.stage(6);
      Player hero = Game.getPlayer();
      // Holding key code 4 for 10 ticks walks right from x 40 at 9 px per tick, ending at 40 + 90
      // = 130 in state 1; one idle tick then returns the hero to state 0.
      Host.hold(level, (char) 4, 10);
      assertEquals(1, hero.state);
      assertEquals(40 + 10 * 9, hero.getX());
      Host.ticks(level, 1);
      assertEquals(0, hero.state);
      // Four ticks of key 3 move only 3 * 9 = 27 px, to 103, because the first tick is spent
      // turning to face left.
      Host.hold(level, (char) 3, 4); // the first tick turns round
      assertTrue(hero.getFacing() < 0);
      assertEquals(130 - 3 * 9, hero.getX());
   }

   @Test
   public void heroJumpsOntoABlockThenFallsOffItsEdgeAndLands() {
      Level level = Host.stage(6);
      Player hero = Game.getPlayer();
      hero.setX(180);
      Host.hold(level, (char) 5, 1);
      int top = 288;
      // Stops once the hero is back in state 0 or after 30 ticks, keeping the smallest y as the
      // top of the jump.
      for (int i = 0; i < 30 && hero.state != 0; i++) {
         Host.ticks(level, 1);
         top = Math.min(top, hero.getY());
      }
      assertTrue("rises about 72 px, got " + (288 - top), 288 - top >= 70);
      assertEquals("stands on the block (rows 16-17)", 256, hero.getY());
      // Walking right off the block top should give state 19 past its edge at x 288; the hero then
      // falls until it leaves 19, landing in state 10 on the floor at y 288.
      Host.hold(level, (char) 4, 10);
      assertEquals("walked off the edge at x 288", 19, hero.state);
      Host.tickUntil(level, 20, () -> hero.state != 19);
      assertEquals(10, hero.state);
      assertEquals("lands on the floor", 288, hero.getY());
   }

   @Test
   public void heroHangsOnALedgeAndClimbsUp() {
      Level level = Host.stage(6);
      Player hero = Game.getPlayer();
      hero.setX(96);
      Host.hold(level, (char) 5, 1);
      // State 17 is the hang; the hero snaps to the block corner at (192, 256), the hang point
      // Game.checkTerrain reports as ledgeX and ledgeY.
      Host.tickUntil(level, 30, () -> hero.state == 17);
      assertEquals("hangs on the block's corner", 17, hero.state);
      assertEquals(192, hero.getX());
      assertEquals(256, hero.getY());
      Host.ticks(level, 1);
      assertEquals("climbs", 18, hero.state);
      Host.tickUntil(level, 20, () -> hero.state != 18);
      assertEquals(0, hero.state);
      assertEquals("stands on top", 256, hero.getY());
      // These extra ticks check the hero stays on the block top instead of sinking back into it.
      Host.ticks(level, 5);
      assertEquals(256, hero.getY());
   }

   @Test
   public void heroFirstAttackHurtsAnOrdinaryMonster() {
      Level level = Host.stage(0);
      Monster m = (Monster) Level.findActorById(4);
      assertFalse("class 2 is a plain Monster, not the boss class", m instanceof Enemy);
      Player hero = Game.getPlayer();
      hero.setX(262); // the attack box {6,-36,40,-8} reaches x 268-302, the monster is 276-304
      // The char '5', not key code 5, starts attack state 16; the blow lands on the next tick,
      // dropping hp below 120 and staggering the monster into state 2.
      Host.hold(level, '5', 1);
      assertEquals(16, hero.state);
      Host.ticks(level, 1);
      assertTrue("hp " + m.hp, m.hp < 120);
      assertEquals("staggers", 2, m.state);
   }

   @Test
   public void monsterPatrolsBetweenItsBounds() {
      Level level = Host.stage(0);
      Monster m = (Monster) Level.findActorById(8); // x 760, patrol 40 px each way
      int min = 760, max = 760;
      boolean left = false, right = false;
      // The ranges allow 5 px of slack around 720 and 800, since a tick may stop short of or
      // overshoot the 40 px bound.
      for (int i = 0; i < 140; i++) {
         Host.ticks(level, 1);
         min = Math.min(min, m.getX());
         max = Math.max(max, m.getX());
         left |= m.state == 1 && m.getVelX() < 0;
         right |= m.state == 1 && m.getVelX() > 0;
      }
      assertTrue("walked both ways", left && right);
      assertTrue("min " + min, min >= 715 && min <= 725);
      assertTrue("max " + max, max >= 795 && max <= 805);
   }

   @Test
   public void monsterNoticesApproachesAndHurtsTheHero() {
      Level level = Host.stage(0);
      Monster m = (Monster) Level.findActorById(4);
      int full = Player.health;
      Game.getPlayer().setX(150); // 114 px in front of the monster, inside its range of 160
      Host.ticks(level, 1);
      // Either state 28 or state 5 counts as noticing the hero.
      assertTrue("noticed: state " + m.state, m.state == 28 || m.state == 5);
      boolean attacked = false;
      // The loop ends as soon as health drops; state 4 seen on any tick counts as an attack, and
      // the hurt hero should be in state 14.
      for (int i = 0; i < 200 && Player.health == full; i++) {
         Host.ticks(level, 1);
         attacked |= m.state == 4;
      }
      assertTrue("attacked", attacked);
      assertTrue("came closer than its spawn x 290 (to strike or to shoot): x " + m.getX(), m.getX() < 290);
      assertTrue("hurt: health " + Player.health, Player.health < full);
      assertEquals(14, Game.getPlayer().state);
   }

   @Test
   public void healthBoxHealsAndGoesAway() {
      Level level = Host.stage(0);
      SpriteActor box = (SpriteActor) Level.findActorById(2); // class 7, anim 3, at x 200
      // Health starts at 50 so the 30-point heal shows; three ticks of walking right from 176
      // reach the box at 200.
      Player.health = 50;
      Game.getPlayer().setX(176);
      Host.hold(level, (char) 4, 3);
      assertTrue(box.removed);
      assertEquals(80, Player.health);
      Host.ticks(level, 3);
      assertEquals("heals once", 80, Player.health);
   }

   @Test
   public void spikesHurtThroughDefenseAndStunTheHeroForTwoSeconds() {
      Level level = Host.stage(0);
      Player hero = Game.getPlayer();
      int full = Player.health;
      hero.setX(600); // the class-23 spikes (10 damage) lie over x 584-616
      Host.ticks(level, 1);
      int health = Player.health;
      // Damage 10 passes through defense with integer division: with defense 30, (100 - 30) * 10 /
      // 100 = 7.
      assertEquals("10 less defense", full - (100 - Player.defense) * 10 / 100, health);
      assertEquals(14, hero.state);
      // 2000 / 80 - 2 = 23 ticks keeps the hero inside the 2 s stun, counting ticks of 80 ms; the
      // next 4 ticks pass it.
      Host.ticks(level, 2000 / 80 - 2); // still on the spikes, within the 2 s stun
      assertEquals("stunned heroes take no new hits", health, Player.health);
      Host.ticks(level, 4);
      assertTrue("hurt again once the stun is over", Player.health < health);
   }

   @Test
   public void aPatrollingTrapStrikesWhenItsOwnAttackAnimationEnds() {
      Level level = Host.stage(6);
      SpriteActor trap = (SpriteActor) Level.findActorById(6); // class 6 at 560, patrols 530-590
      Player hero = Game.getPlayer();
      hero.setX(560);
      Host.tickUntil(level, 20, () -> trap.state == 2);
      int full = Player.health;
      // The expected strike time is 10 * frameTimes[2]; the strike must come within one 80 ms tick
      // after it.
      long start = Level.timer, length = 10L * trap.animator.animation.frameTimes[2];
      Host.tickUntil(level, 100, () -> trap.state != 2);
      long took = Level.timer - start;
      assertTrue("it strikes in the tick its attack animation 2 (" + length + " ms) ends: " + took,
            took >= length && took < length + 80);
      // Half of maxHealth, taken by a shift, then reduced by defense the same way as the spikes.
      assertEquals("half the max health, less defense", full - (100 - Player.defense) * (Player.maxHealth >> 1) / 100,
            Player.health);
      assertEquals(0, trap.state);
   }

   @Test
   public void cardBoxMarksTheCardAndOpensTheDialog() {
      // Cleared first because the flag can survive from an earlier test; the pickup should make
      // canUseCard(1, 0) true and open the dialog as subState 10.
      GameCanvas.cardOwned[1] = 0;
      Level level = Host.stage(0);
      SpriteActor card = (SpriteActor) Level.findActorById(5); // card 21 on the block at 352,256
      assertNotNull(card);
      assertFalse(GameCanvas.canUseCard(1, 0));
      Game.getPlayer().setX(360);
      Game.getPlayer().setY(256);
      Host.ticks(level, 2);
      assertTrue(GameCanvas.canUseCard(1, 0));
      assertEquals(10, GameCanvas.subState);
      assertTrue(card.removed);
      // Reset so later tests do not start inside the card dialog.
      GameCanvas.subState = 0;
   }

   /** One actor record as the comment on Game.load gives it, with the area (1,2)-(3,4). */
   private static void record(DataOutputStream out, int x, int y, int anim, int flags, int... params)
         throws IOException {
      out.writeShort(x);
      out.writeShort(y);
      out.writeByte(anim);
      out.writeByte(flags);
      // Every record gets the same area, shorts 1, 2, 3, 4.
      for (int i = 1; i <= 4; i++) {
         out.writeShort(i);
      }
      out.writeByte(params.length);
      for (int p : params) {
         out.writeShort(p);
      }
   }

   @Test
   public void loadReadsTheRecordAndPadsParamsToTwelve() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Flags 7 sets all three bits; the two params 11 and -300 are padded with -1 to twelve.
      record(out, -20, 300, 200, 7, 11, -300);
      // Thirteen params, above the minimum of twelve, so none are padded or dropped.
      record(out, 5, 6, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
      // A marker after both records: reading it back proves neither load read past its own record.
      out.writeShort(0x1234);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      Game a = new Game(), b = new Game();
      a.load(in);
      b.load(in);
      assertEquals("each record reads exactly its own bytes", 0x1234, in.readShort());
      // posX is fixed point, so x -20 is stored as -20 << 8 = -5120.
      assertEquals(-20 << 8, a.posX);
      assertEquals(300, a.getY());
      assertTrue(a.currentAnim == 200 && a.nextAnim == 200);
      assertTrue("flags 7: faces left, hidden, locked", a.getFacing() < 0 && a.hidden && a.locked);
      assertArrayEquals(new short[] {1, 2, 3, 4}, a.area);
      assertArrayEquals(new short[] {11, -300, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, a.params);
      assertTrue(b.getFacing() > 0 && !b.hidden && !b.locked);
      assertEquals("more than 12 params are all kept", 13, b.params.length);
      assertEquals(12, b.params[12]);
   }

   @Test
   public void boxesFollowTheFacingAndThePickBoxIsTheArea() {
      GameCanvas.cardOwned[1] = 0;
      Level level = Host.stage(0);
      SpriteActor card = (SpriteActor) Level.findActorById(5); // body {0,-30,24,0} at 352,256
      // Body {0,-30,24,0} at (352, 256) gives {352, 226, 376, 256}; facing left mirrors x to {352
      // - 24, 352 - 0} = {328, 352}.
      assertArrayEquals(new short[] {352, 226, 376, 256}, card.getBox(0, Level.timer));
      card.setFacing(-1);
      assertArrayEquals(new short[] {328, 226, 352, 256}, card.getBox(0, Level.timer));
      assertArrayEquals("box 2 is the record's area", new short[] {352, 226, 376, 256}, card.getBox(2, Level.timer));
      Player hero = Game.getPlayer();
      hero.setX(100);
      Host.hold(level, '5', 1); // attack animation 16, attack box {6,-36,40,-8}
      // Attack box {6,-36,40,-8} at the hero's (100, 288) gives {106, 252, 140, 280}; mirrored, x
      // becomes {100 - 40, 100 - 6} = {60, 94}.
      assertArrayEquals(new short[] {106, 252, 140, 280}, hero.getBox(1, Level.timer));
      hero.setFacing(-1);
      assertArrayEquals(new short[] {60, 252, 94, 280}, hero.getBox(1, Level.timer));
   }

   @Test
   public void solidCellsIncludeTheGateBitSetByMarkTiles() {
      Level level = Host.stage(1);
      // The closed gate (class 27, body {-8,-96,8,0} at 648,288) marks column 40, rows 12-17.
      assertEquals(0x40, Game.cellAt(40, 17) & 0x4f);
      assertTrue(Game.isSolid(Game.cellAt(40, 17)));
      assertTrue(Game.isSolid(Game.cellAt(40, 11))); // type 1 wall above the gate
      assertFalse(Game.isSolid(Game.cellAt(41, 17)));
      assertTrue("outside the map is solid", Game.isSolid(Game.cellAt(-1, 5)));
      Player hero = Game.getPlayer();
      hero.setX(590);
      Host.hold(level, (char) 4, 8);
      // With 16 px cells, column 40 starts at 640; the hero's right box edge is 12 px past its x,
      // so moveBy stops it at 628.
      assertEquals("stopped by the gate", 640 - 12, hero.getX());
      // Clearing 0x40 under the gate's body box opens column 40, so further walking passes x 640.
      Game.markTiles(Level.findActorById(7).getBox(0, Level.timer), 0x40, false);
      assertFalse(Game.isSolid(Game.cellAt(40, 17)));
      Host.hold(level, (char) 4, 4);
      assertTrue("walks through the open gate: x " + hero.getX(), hero.getX() > 640);
   }
}
