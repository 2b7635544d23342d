package z.playw.template;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every stage file loads through Level with its map, its hero and its actors. */
public class StagesTest {

   @BeforeClass
   public static void boot() throws Exception {
      Host.boot();
   }

   @Test
   public void everyStageLoadsItsMapAndActors() {
      for (int n = 0; n <= 8; n++) {
         Level level = Host.stage(n);
         assertNotNull("map of stage " + n, Level.map);
         assertTrue("map of stage " + n, Level.map.mapColumns * Level.map.tileWidth >= 240);
         assertNotNull("hero of stage " + n, Game.getPlayer());
         int actors = Level.enemies.size() + Level.props.size() + Level.hazards.size() + Level.items.size();
         assertTrue("actors of stage " + n, actors > 0);
         Host.ticks(level, 3);
      }
   }
}
