/*
 * Drives the main menu's Exit row in its own JVM: answering no must leave the game loop running on
 * the main menu, and answering yes must end the loop.
 */
package z.playw.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit ends the game loop, so it has a JVM of its own. */
public class ExitTest {

   @Test
   public void exitAsksFirstNoKeepsTheMenuYesEndsTheGameLoop() throws Exception {
      Host.boot();
      MenusTest.mainMenu();
      MenusTest.choose(4); // Exit (card 8)
      TextInputScreen d = MenusTest.dialog();
      assertEquals(GameCanvas.texts[8], new String(d.label));
      assertEquals(GameCanvas.texts[29], new String(d.text));
      MenusTest.answer(Host.RSK); // no
      // The wait lets the loop run 400 ms of game time after the dialog closes, so the asserts
      // below see the menu as the loop left it.
      long t = GameCanvas.gameTime;
      Host.waitFor("the menu going on", () -> GameCanvas.gameTime > t + 400, 3000);
      assertTrue(GameCanvas.running);
      assertEquals(1, GameCanvas.screenState);
      assertEquals(0, GameCanvas.sceneId);
      MenusTest.choose(4);
      MenusTest.answer(Host.LSK); // yes
      Host.waitFor("the game loop to end", () -> !GameCanvas.running, 5000);
   }
}
