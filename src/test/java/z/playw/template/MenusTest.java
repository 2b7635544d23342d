package z.playw.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.j2me.util.MusicPlayer;

/**
 * The menus as the user drives them with keys on the running game loop: level select and new game,
 * pause, status and equipment, the text pages, the ending, and the music each screen asks for.
 */
public class MenusTest {

   @BeforeClass
   public static void boot() throws Exception {
      Host.boot();
   }

   /** A test that failed inside a question leaves no dialog holding the game loop for the next. */
   @After
   public void closeDialog() {
      // stop() releases the game loop the dialog holds.
      if (GameCanvas.dialog != null) {
         GameCanvas.dialog.stop();
      }
   }

   /**
    * Brings the game to the main menu, ready for a selection. The first time this is the user's
    * path from the sound screen; afterwards LSK on the ending screen, which runs startNewGame as
    * every way back to the menu does.
    */
   static void mainMenu() throws Exception {
      // Only the first call finds the sound screen. Later calls start from wherever the last test
      // left the game.
      if (GameCanvas.screenState == 1 && GameCanvas.sceneId == 4) {
         Host.key(Host.LSK);
         Host.waitFor("the title pan", () -> GameCanvas.screenState == 3, 5000);
         Host.key(Host.RSK);
         Host.waitFor("the title", () -> GameCanvas.screenState == 8, 5000);
         Host.waitFor("its prompt", () -> GameCanvas.gameTime - GameCanvas.messageStart
               > GameCanvas.messageDuration, 5000);
         Host.key('5');
      } else if (GameCanvas.screenState != 1 || GameCanvas.sceneId != 0) {
         // This forces the ending screen, whose LSK returns to the menu through startNewGame.
         GameCanvas.screenState = 10;
         Host.key(Host.LSK);
      }
      // A selection is taken only once the menu's intro animation is done.
      Host.waitFor("the main menu, its intro animation done", () -> GameCanvas.screenState == 1
            && GameCanvas.sceneId == 0 && GameCanvas.menuScene != null
            && GameCanvas.menuScene.isFrameDone(0, GameCanvas.gameTime), 10000);
   }

   /** Moves the menu's selection to the row with the arrows, then selects it with FIRE. */
   static void choose(int row) throws Exception {
      // Each step waits for the move, so one row never gets two key presses. A row already
      // selected is fired at once.
      while (Mid.canvas.menu.selected != row) {
         int at = Mid.canvas.menu.selected;
         Host.key(at < row ? Host.DOWN : Host.UP);
         Host.waitFor("the selection to move", () -> Mid.canvas.menu.selected != at, 2000);
      }
      Host.key(Host.FIRE);
   }

   /** The yes/no question or text page the game shows next (an NPC's speech panel is kind 7). */
   static TextInputScreen dialog() throws Exception {
      // Only kind 1 counts: the zone dialogue (4) and the speech panel (7) are not questions or
      // pages.
      Host.waitFor("a dialog", () -> GameCanvas.dialog != null && GameCanvas.dialog.kind == 1, 5000);
      return GameCanvas.dialog;
   }

   /** Answers the dialog with a key, typed again if it came before the dialog's loop cleared keys. */
   static void answer(int key) throws Exception {
      TextInputScreen d = dialog();
      // It makes up to 10 tries of 500 ms each and stops as soon as the dialog is replaced or
      // gone.
      for (int i = 0; i < 10 && GameCanvas.dialog == d; i++) {
         Host.key(key);
         long end = System.currentTimeMillis() + 500;
         while (GameCanvas.dialog == d && System.currentTimeMillis() < end) {
            Thread.sleep(20);
         }
      }
      assertNotSame("the dialog closed", d, GameCanvas.dialog);
   }

   /** Loads stage n as the level select does, once the loop has parked, and lets the loop play it. */
   private static void play(int n) throws Exception {
      GameCanvas.screenState = 4;
      long t = GameCanvas.gameTime;
      // Waiting for the loop's clock to move on shows it has parked before the stage is swapped.
      Host.waitFor("the loop to park", () -> GameCanvas.gameTime >= t + 160, 2000);
      Host.stage(n);
      GameCanvas.subState = 0;
      GameCanvas.screenState = 2;
   }

   /** Save byte 0, the highest stage reached (-1: none), as the game holds it. */
   private static int progress() throws Exception {
      // The getter is private, hence the reflection.
      Method m = GameCanvas.class.getDeclaredMethod("getSavedStage");
      m.setAccessible(true);
      return (Integer) m.invoke(null);
   }

   /** Byte i of the save record the game wrote. */
   private static int saved(int i) throws Exception {
      DataInputStream in = Mid.readRecord("milu");
      in.skipBytes(i);
      // readByte is signed, so a stored -1 reads back as -1.
      return in.readByte();
   }

   private static String track() {
      return MusicPlayer.getInstance().getTrack();
   }

   @Test
   public void levelSelectOpensOnlyReachedStagesAndNewGameAsksThenStartsOver() throws Exception {
      // Byte 0 is the highest stage reached, here 3.
      Mid.writeRecord("milu", new byte[] {3, 0, 0, 0, 0}); // a save that has reached stage 3
      // Byte 1 holds cards of set 1, which New game must clear.
      Mid.writeRecord("milu_cards", new byte[] {0, 5, 0});
      mainMenu();
      choose(0); // Start game: with a save, Continue / New game
      Host.waitFor("the start menu", () -> GameCanvas.sceneId == 1, 5000);
      choose(0); // Continue
      Host.waitFor("the level select", () -> GameCanvas.sceneId == 20, 5000);
      choose(4);
      // Had FIRE on row 4 loaded a stage, loading would be set; otherwise UP lands on row 3.
      Host.key(Host.UP);
      Host.waitFor("the key after it", () -> Mid.canvas.menu.selected == 3 || GameCanvas.loading, 2000);
      assertFalse("row 4 is past the progress", GameCanvas.loading);
      choose(2);
      Host.waitFor("stage 2 loaded", () -> GameCanvas.loading && Mid.canvas.resourcesLoaded, 10000);
      Host.key('5');
      Host.waitFor("play", () -> GameCanvas.screenState == 2 && !GameCanvas.loading, 5000);
      assertEquals(2, GameCanvas.level);
      assertEquals(2, GameCanvas.game.levelNumber);

      mainMenu();
      choose(0);
      Host.waitFor("the start menu", () -> GameCanvas.sceneId == 1, 5000);
      choose(1); // New game
      assertEquals(GameCanvas.texts[11], new String(dialog().text));
      // progress() is still 3 while the question is open.
      assertEquals("nothing is cleared before the answer", 3, progress());
      answer(Host.LSK);
      Host.waitFor("the intro", () -> GameCanvas.screenState == 7, 10000);
      // A new game starts on stage 8, the trailer.
      assertEquals(8, GameCanvas.level);
      assertEquals("no progress", -1, progress());
      assertEquals("no cards", 0, GameCanvas.cardOwned[1]);
   }

   @Test
   public void pauseOpensOnLskAndOnHideResumesAndAsksBeforeSavingForTheMainMenu() throws Exception {
      // With a zeroed save, byte 1 can only read 6 if the way to the menu wrote it.
      Mid.writeRecord("milu", new byte[5]);
      GameCanvas.setSavedHeroLevel(6); // the hero's level, reached in this session
      play(0);
      Host.key(Host.LSK);
      Host.waitFor("the pause menu", () -> GameCanvas.subState == 1 && GameCanvas.sceneId == 10, 2000);
      choose(0); // Resume
      Host.waitFor("play again", () -> GameCanvas.subState == 0, 2000);
      long t = Level.timer;
      Host.waitFor("play going on", () -> Level.timer > t + 400, 3000);
      // Losing the screen opens the same pause menu LSK does.
      Mid.canvas.hideNotify(); // the phone takes the screen away
      assertEquals(1, GameCanvas.subState);
      assertEquals(10, GameCanvas.sceneId);
      choose(3); // Main menu
      assertEquals(GameCanvas.texts[177], new String(dialog().label));
      assertEquals(GameCanvas.texts[33], new String(dialog().text));
      answer(Host.RSK); // no
      assertEquals(10, GameCanvas.sceneId);
      choose(3);
      answer(Host.LSK); // yes
      Host.waitFor("the main menu", () -> GameCanvas.screenState == 1 && GameCanvas.sceneId == 0, 10000);
      assertNull(GameCanvas.game);
      assertEquals("saved on the way", 6, saved(1));
   }

   @Test
   public void statusOpensOnRskAndOnlyACompleteCardSetIsEquipped() throws Exception {
      GameCanvas.setSavedDifficulty(0);
      // These are bitmasks: 63 is 0b111111, six bits, and 31 is 0b11111, five.
      GameCanvas.cardOwned[1] = 63; // all six cards of set 1
      GameCanvas.cardOwned[2] = 31; // five of set 2
      play(0);
      Host.key(Host.RSK);
      Host.waitFor("the status screen", () -> GameCanvas.subState == 1 && GameCanvas.sceneId == 15, 2000);
      choose(0); // Weapons
      Host.waitFor("the weapon sets", () -> GameCanvas.sceneId == 17, 2000);
      // FIRE on set 2 equips nothing; UP then moves the selection to set 1.
      choose(2);
      Host.key(Host.UP);
      Host.waitFor("the key after it", () -> Mid.canvas.menu.selected == 1, 2000);
      assertEquals("set 2 is incomplete", 0, Player.difficulty);
      Host.key(Host.FIRE);
      Host.waitFor("set 1 equipped", () -> Player.difficulty == 1, 2000);
      assertEquals(1, GameCanvas.getSavedDifficulty());
      // At level 6, for example: 40 + 6 + 3 = 49.
      assertEquals(40 + Player.level + (Player.level >> 1), Player.attackBonus);
      Host.key(Host.RSK);
      Host.waitFor("the status screen", () -> GameCanvas.sceneId == 15, 2000);
      Host.key(Host.RSK);
      Host.waitFor("play", () -> GameCanvas.subState == 0, 2000);
   }

   @Test
   public void eachTextPageShowsItsOwnTitleAndClosesWithRsk() throws Exception {
      mainMenu();
      choose(3); // Instructions (card 7)
      assertEquals(GameCanvas.texts[7], new String(dialog().label));
      assertEquals(GameCanvas.texts[20], new String(dialog().text));
      answer(Host.RSK);
      assertEquals(0, GameCanvas.sceneId);
      choose(1); // Help: the info menu of Controls (16), Rules (14), About (15)
      Host.waitFor("the info menu", () -> GameCanvas.sceneId == 5, 2000);
      for (int row = 0; row < 3; row++) {
         // Each info row shows texts[card] as its label and texts[card + 3] as its text, e.g. 16
         // and 19.
         int card = GameCanvas.currentCards[row];
         choose(row);
         assertEquals(GameCanvas.texts[card], new String(dialog().label));
         assertEquals(GameCanvas.texts[card + 3], new String(dialog().text));
         answer(Host.RSK);
         assertEquals(5, GameCanvas.sceneId);
      }
   }

   @Test
   public void clearingTheLastStageShowsTheEndingAndLskReturnsToTheMenu() throws Exception {
      Mid.writeRecord("milu", new byte[5]);
      // Stage 7 is the last before the ending; clearing it sets progress to 8.
      play(7);
      Game.getPlayer().setX(1530); // at the flag (area 1536..1584)
      Host.waitFor("the result screen", () -> GameCanvas.screenState == 6, 5000);
      Host.key(Host.FIRE);
      Host.waitFor("the ending", () -> GameCanvas.screenState == 10, 5000);
      assertEquals(8, progress());
      Host.key(Host.LSK);
      Host.waitFor("the main menu", () -> GameCanvas.screenState == 1 && GameCanvas.sceneId == 0, 10000);
      // Byte 0 is read back from the stored record, not from the game's copy.
      assertEquals("the progress was saved", 8, saved(0));
   }

   @Test
   public void eachScreenAndStageAsksForItsOwnTrack() throws Exception {
      mainMenu();
      assertEquals("menu.mid", track());
      // 0..8 includes the trailer stage.
      for (int n = 0; n <= 8; n++) {
         play(n);
         assertEquals("stage " + n, Level.musicTracks[n], track());
      }
      mainMenu();
      assertEquals("menu.mid", track());
   }
}
