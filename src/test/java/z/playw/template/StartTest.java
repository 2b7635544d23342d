package z.playw.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.j2me.util.MusicPlayer;

/**
 * The host starts Mid: the intro logos give way to the sound screen, whose keys set the volume,
 * and saves survive a reload.
 */
public class StartTest {

   /**
    * Host.boot runs once for the class, so both tests share one running game.
    */
   @BeforeClass
   public static void boot() throws Exception {
      Host.boot();
   }

   @Test
   public void introAdvancesToTheSoundScreenAndSavesAreReadBack() throws Exception {
      assertTrue(GameCanvas.running);
      assertEquals(4, GameCanvas.introStage);
      assertTrue(GameCanvas.texts.length >= 178);

      // Saving writes both record stores; loading them again (as Start does after a restart)
      // brings the progress and the cards back.
      GameCanvas.setSavedHeroLevel(7);
      GameCanvas.markCard(2, 3);
      GameCanvas.saveData();
      // Reset to 1 first so that reading 7 back proves it came from the record stores, not from
      // memory.
      GameCanvas.setSavedHeroLevel(1);
      GameCanvas.loadData();
      assertEquals(7, GameCanvas.getSavedHeroLevel());
      assertTrue(GameCanvas.canUseCard(2, 3));
      // A card that was never marked must stay unusable after the load.
      assertTrue(!GameCanvas.canUseCard(2, 4));
   }

   @Test
   public void theSoundScreenKeysSetTheVolumeAndItsOkTurnsMusicOn() throws Exception {
      int start = MusicPlayer.getInstance().getVolume();
      Host.key(Host.RIGHT);
      // Keys are handled by the game loop, not at once, so the volume is polled for up to 2000 ms.
      // Each step is 20, capped at 100: from 60 it becomes 80.
      Host.waitFor("volume up", () -> MusicPlayer.getInstance().getVolume() == Math.min(100, start + 20), 2000);
      Host.key(Host.DOWN);
      Host.key('4');
      // DOWN and '4' each lower the volume by 20, so from 80 it becomes 40.
      Host.waitFor("volume down twice", () -> MusicPlayer.getInstance().getVolume() == Math.min(100, start + 20) - 40, 2000);
      // The left soft key confirms the sound screen, turns music on and opens the title pan.
      Host.key(Host.LSK);
      Host.waitFor("the title pan", () -> GameCanvas.screenState == 3, 2000);
      assertTrue(Mid.musicOn);
   }
}
