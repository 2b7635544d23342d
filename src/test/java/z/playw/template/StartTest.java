package z.playw.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host starts Mid: the intro logos give way to the sound screen, and saves survive a reload. */
public class StartTest {

   @Test
   public void introAdvancesToTheSoundScreenAndSavesAreReadBack() throws Exception {
      Host.boot();
      assertTrue(GameCanvas.running);
      assertEquals(4, GameCanvas.introStage);
      assertTrue(GameCanvas.texts.length >= 178);

      // Saving writes both record stores; loading them again (as Start does after a restart)
      // brings the progress and the cards back.
      GameCanvas.setSaveByte1(7);
      GameCanvas.markCard(2, 3);
      GameCanvas.saveData();
      GameCanvas.setSaveByte1(1);
      GameCanvas.loadData();
      assertEquals(7, GameCanvas.getSaveByte1());
      assertTrue(GameCanvas.canUseCard(2, 3));
      assertTrue(!GameCanvas.canUseCard(2, 4));
   }
}
