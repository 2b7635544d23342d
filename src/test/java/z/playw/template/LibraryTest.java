package z.playw.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.j2me.graphics.Animation;
import z.playw.j2me.util.MusicPlayer;
import z.playw.j2me.util.ResourceLoader;

/** The library replacement as the game uses it: keys, volume, animations and the font. */
public class LibraryTest {

   @BeforeClass
   public static void boot() throws Exception {
      Host.boot();
   }

   @Test
   public void keysReachTheSoundScreenAndTheVolumeFollows() throws Exception {
      int start = MusicPlayer.getInstance().getVolume();
      Host.key(Host.RIGHT);
      Host.waitFor("volume up", () -> MusicPlayer.getInstance().getVolume() == Math.min(100, start + 20), 2000);
      Host.key(Host.DOWN);
      Host.key('4');
      Host.waitFor("volume down twice", () -> MusicPlayer.getInstance().getVolume() == Math.min(100, start + 20) - 40, 2000);
      // The left soft key confirms the sound screen, turns music on and opens the title pan.
      Host.key(Host.LSK);
      Host.waitFor("the title pan", () -> GameCanvas.screenState == 3, 2000);
      assertTrue(Mid.musicOn);
   }

   @Test
   public void aOneShotAnimationKeepsItsLastFrameAndReportsItsEnd() {
      Animation a = new Animation(ResourceLoader.getInstance().loadBytes("lvlup.zif"), 0, false);
      Graphics g = Image.createImage(240, 320).getGraphics();
      long end = a.frameTimes[0] * 10L;
      assertTrue(end > 0);
      int last = a.frameAt(0, end - 1, false);
      assertTrue(a.draw(g, 0, 0, 120, 160, 0, false) >= 0);
      assertTrue("over once its time has run", a.draw(g, 0, end, 120, 160, 0, false, 0x80FFFFFF) < 0);
      assertEquals(last, a.frameAt(0, end * 5, false));
      assertTrue("a looping animation starts over", a.draw(g, 0, end, 120, 160, 2, true) >= 0);

      AnimationPlayer player = new AnimationPlayer(a);
      assertTrue(!player.isFrameDone(0, 1000L));
      player.drawFrame(g, 0, 1000L, 120, 160, 0, false);
      assertTrue(!player.isFrameDone(0, 1000L + end - 10));
      assertTrue(player.isFrameDone(0, 1000L + end));
   }

   @Test
   public void theFontWrapsOnNewlinesAndInsideLongWords() {
      char[] text = "Stage clear^Well done".replace('^', '\n').toCharArray();
      assertEquals(2, GameCanvas.font.wrapLines(text, 240).length);
      char[] word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
      int width = GameCanvas.font.stringWidth(word);
      short[][] lines = GameCanvas.font.wrapLines(word, width / 2);
      assertTrue(lines.length >= 2);
      assertEquals(14, z.playw.j2me.graphics.BitmapFont.getLineHeight());
      assertEquals(5, z.playw.j2me.graphics.BitmapFont.getLineSpacing());
   }
}
