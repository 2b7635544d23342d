/*
 * Runs a 240x320 MIDP game: gameLoop drains queued keys and runs updateTick once per 80 ms of
 * accumulated time, then repaints, and both paint and dispatchKey branch on screenState, then on
 * sceneId for menu pages and subState during play. Most state is static and shared, so a screen
 * change is a write to screenState plus having that screen's resources loaded. Resources load in
 * stages (logos, font and HUD, menu, cut-scene sprites, level) under a loading flag that turns
 * paint into a progress screen. Menu pages keep a ten-deep back-stack, and progress is saved as a
 * five-byte record plus per-set card bitmasks.
 */
package z.playw.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.util.KeyQueue;
import z.playw.j2me.util.MusicPlayer;
import z.playw.j2me.util.ResourceLoader;

public final class GameCanvas extends Canvas {
  /**
   * Fixed simulation step. gameLoop calls updateTick once per 80 ms of accumulated time, and
   * updateTick advances gameTime by exactly this amount, so gameTime counts simulated time rather
   * than wall time.
   */
  private static final int DT_MS = 80;
  /**
   * Cap on the gap tickDelta reports per loop pass. After a 1000 ms stall only 160 ms are added,
   * so at most two ticks run to catch up instead of twelve.
   */
  private static final int MAX_DT_MS = 160;
  /**
   * Minimum time in ms of gameTime that each intro logo (stages 1 to 3) stays on screen.
   */
  private static final int LOGO_FRAME_TIME = 2000;
  /**
   * Named values of screenState. The same field also takes the bare values 4 to 10 and 20, which
   * paint, dispatchKey and updateTick handle by number.
   */
  private static final int screenID_Splash = 0;
  private static final int screenID_Menu = 1;
  private static final int screenID_MainGame = 2;
  private static final int screenID_TitleScroll = 3;
  /**
   * While this is non-null and its mode is not 7, paint hands the whole frame to it.
   * checkPauseTransition stops it when pausing play, and parks menu screens on screen 20 only
   * while it is null.
   */
  public static TextInputScreen dialog = null;
  public static boolean initialized = false;
  public static byte screenState = 0;
  /**
   * Screen to return to from the press-to-continue screen 20. checkPauseTransition stores it and
   * onPressStartKey restores it.
   */
  public static byte savedScreen;
  /**
   * Current menu page. computeLayout uses it to pick the entries and layout, texts[sceneId] is the
   * usual page title, and drawMenuRow and drawScrollBg choose their drawing variants by it.
   */
  public static byte sceneId = 0;
  /**
   * In-game sub-mode under screenID_MainGame: 0 play, 1 menu page over the paused level, 3 option
   * page, 10 dialogue. previousSubState holds the value restoreFlow goes back to.
   */
  public static byte subState = 0;
  public static byte previousSubState;
  static Image[] menuImages;
  /**
   * gameTime at which the current introStage began, set by advanceStage.
   */
  public static long stageStartTime;
  /**
   * Splash sequence step: 0 loads the logos, 1 to 3 show one logo each, and 4 loads menu resources
   * and leaves the splash.
   */
  public static int introStage = 0;
  /**
   * Lines of lang.dat, read by fixed index throughout the drawing code. The array is null until
   * intro stage 4 loads it, and drawLoading checks this before drawing any text.
   */
  public static String[] texts;
  /**
   * Buffers presses and releases from the system key callbacks until pollInput drains them inside
   * updateTick.
   */
  public static KeyQueue keyInput =
      new KeyQueue("0^1^ABC2^DEF3^GHI4^JKL5^MNO\ufffd?^PQRS7^TUV8^WXYZ9^*^#");
  public static BitmapFont font;
  public static Image background;
  public static Animation splashSprite;
  public static Animation leafSprite;
  public static AnimationPlayer menuScene;
  public static AnimationPlayer uiScene;
  public static AnimationPlayer hudScene = null;
  public static int menuMusicId; // menu music track
  /**
   * Music track id that restartMusic replays when play resumes from a menu or after a level has
   * loaded.
   */
  public static int bgmTrack;

  /**
   * Numerator of the loading bar. drawLoading fills progress*230/progressMax pixels, and each
   * loader resets this to 0 and sets progressMax to its step count.
   */
  public static int progress = 0;
  public static int progressMax = 0;
  public static boolean loading = false;
  /**
   * Soft-key bit flags of the current page. They are passed to drawSoftKeys and saved in history
   * together with the scene.
   */
  public static byte menuFlags = 0;
  /**
   * Entries of each menu page, indexed by sceneId. Each value is a command id for handleCommand,
   * and on most pages it is also the texts index of the entry's label. Empty rows give pages with
   * no entries.
   */
  public static short[][] cardIdsByScene = {
      {1, 5, 4, 7, 8},
      {10, 9},
      {4},
      Mid.menuCodes,
      {12, 13},
      {16, 14, 15},
      new short[0],
      new short[0],
      new short[0],
      new short[0],
      {21, 5, 4, 22},
      new short[0],
      new short[0],
      new short[0],
      new short[0],
      {40},
      {35, 36, 37, 38},
      {45, 46, 47},
      new short[0],
      new short[0],
  };
  /**
   * Entries of the page on screen, chosen by computeLayout. menu.selected indexes into this array.
   */
  public static short[] currentCards;
  /**
   * Stage-select entries 65 to 72. handleCommand subtracts 65 to get a stage index from 0 to 7.
   */
  public static short[] hotkeyCards = {65, 66, 67, 68, 69, 70, 71, 72};
  /**
   * Menu back-stack of ten 10-byte records: scene, flags, a 4-byte selected index and a 4-byte
   * scroll offset. historyIndex points at the top record and is -1 when the stack is empty.
   */
  public byte[] history = new byte[100];
  public int historyIndex = -1;
  /**
   * Menu area as x, y, width and height. computeLayout fills it and the scroller receives it.
   */
  public int[] layoutRect = new int[4];
  /**
   * Index of the level being played or about to load. It is -1 before any level, and 8 means past
   * the last entry of levelOrder.
   */
  public static int level = -1;
  public static Level game;
  public boolean menuLoaded = false;
  public PagedScroller menu;
  /**
   * Shared guard for both the cut-scene sprites and the level data. It also switches drawLoading
   * from the bar to the blinking prompt and lets onSelectKey leave the loading screen.
   */
  public boolean resourcesLoaded = false;

  Animation[] cgSprites;
  /**
   * Save record: [0] highest unlocked stage (read signed, -1 for none), [1] hero level, [2]
   * difficulty, and [3..4] experience in little-endian order.
   */
  private static byte[] saveData = new byte[5];

  public int[] scores;

  public static int frameCounter = 0;

  /**
   * Ripple state for drawWave, kept between calls so the pattern continues from frame to frame.
   * The offset stays between -5 and 5 and the direction is +1 or -1.
   */
  static int waveOffset = 0;
  static int waveDir = 1;
  static int waveTick = 0;

  boolean introReady = false;

  /**
   * Four falling-leaf particles in fixed point (TrigUtil.toFixed and fromFixed). drawLeaves
   * respawns any leaf that leaves the screen.
   */
  static int[] leafSpeedX = new int[4];
  static int[] leafSpeedY = new int[4];
  static int[] leafX = new int[4];
  static int[] leafY = new int[4];
  static int[] leafPhase = new int[4];
  /**
   * texts index of the hint shown while loading, picked by setLoading; -1 means no hint.
   */
  private static int helpTextIndex;

  /**
   * Fixed-point step added to each reel's offset every time drawReel draws that reel, so the three
   * reels scroll at different speeds.
   */
  public static final int[] reelSpeeds = new int[]{8, 128, 512};
  private static int[] reelOffsets = new int[3];
  /**
   * Maps a stage-select position 0..7 to a block of three uiScene frames, and drawReels uses frame
   * map*3 + reel. For example, position 1 maps to 1, which gives frames 3, 4 and 5.
   */
  private static final int[] reelSlotMap = {2, 1, 3, 3, 0, 2, 1, 0};
  /**
   * Length of the current timed step. fadeAlpha ramps over this many ms of gameTime from
   * messageStart, and screen 8 and the cut-scene wait for it to pass.
   */
  public static long messageDuration;
  /**
   * Cut-scene step. Each of the five sprites has three steps (fade in, hold, fade out), giving
   * steps 0 to 14. At step 15 updateTick starts the level and moves the step to 16.
   */
  public static int cgIndex;

  public static long messageStart;

  public Animation gameOverSprite = null;

  public Animation endingSprite = null;

  /**
   * Simulated time in ms, advanced by DT_MS per tick. Animations, fades and timers on most screens
   * use it instead of the wall clock.
   */
  public static long gameTime = 0L;

  /**
   * gameTime when the title scroll started. drawScrollBg and updateTick measure the scroll
   * distance from it.
   */
  public static long fadeStart;

  /**
   * Cleared at the start of each tick. A command run during pollInput can set it to drop the rest
   * of that tick's screen update.
   */
  private static boolean skipTick = false;

  /**
   * Maps a stage-select index to a level number. As written the mapping is the identity.
   */
  public static final int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7};

  /**
   * Set by startNewGame so that the next back press on a menu page rebuilds the main page through
   * changeScene instead of popping a history record.
   */
  public boolean resumePending = false;

  public static boolean showCellMarkers;
  // cheats
  public int cheatIndex = 0;

  /**
   * Key sequence that checkCheat matches, with cheatIndex counting the keys matched so far.
   */
  public char[] cheatCode = {'9', '7', '1', '0', '3'};

  /**
   * Loop flag. Clearing it ends gameLoop, and while it is false paint draws only black.
   */
  public static boolean running = false;
  /**
   * True when at least one tick ran in the current loop pass, which means a repaint is needed.
   */
  public static boolean frameDirty = false;
  /**
   * Wall time of the last music restart or resume. restartMusic skips a restart within minInterval
   * ms of it.
   */
  public static long lastInputTime = 0L;
  /**
   * Sum of all raw deltas measured by tickDelta, taken before the cap is applied.
   */
  public static long totalElapsed = 0L;
  /**
   * Time in ms not yet used for a tick, carried between loop passes. After the inner loop it stays
   * below DT_MS unless running was cleared.
   */
  public static int accumulated;
  public static long lastFrameTime;

  /**
   * Number of slots in each card set. The array's length fixes the number of sets and the size of
   * cardOwned.
   */
  public static final byte[] cardCapacity = {
      6, 6, 6,
  };
  /**
   * Bitmask of owned slots for each set: bit i set means slot i is owned. canUseCard treats set 0
   * as fully owned whatever its mask holds.
   */
  public static byte[] cardOwned = new byte[cardCapacity.length];
  public static int pickedCardSet = 0;
  /**
   * Rows of the option page drawn in drawByState sub-state 3. The first three rows have On/Off
   * values from optionToggles, and the last row shows Player.level.
   */
  public static final String[] optionLabels = {
      "Free move",
      "God mode",
      "All weapon",
      "Next level",
      "Enable all",
      "Disable all",
      "Level up"
  };

  /**
   * Option flags: [0] free move, [1] god mode, [2] every slot of every set counts as owned in
   * canUseCard and countCards.
   */
  static boolean[] optionToggles = {false, false, false};

  /**
   * Starts on the white splash screen at intro step 0 with no level chosen. Resources load later,
   * from the game loop.
   */
  public GameCanvas() {
    setFullScreen(true);
    // reset to intro sequence start
    introStage = 0;
    subState = 0;
    screenState = screenID_Splash;
    sceneId = 0;
    level = -1;
  }

  private void setFullScreen(boolean b) {
    super.setFullScreenMode(b);
  }

  /**
   * Loading progress helper. Increments the progress counter and repaints during
   * loading.
   */
  public final void requestRedraw() {
    if (loading) {
      // serviceRepaints makes the pending repaint happen before the loader continues, so the bar
      // advances while this thread is busy loading.
      repaint();
      serviceRepaints();
      // progress is incremented after the paint, so the drawn bar is one step behind the count.
      progress++;
    }
  }

  /**
   * Load the three intro splash images (mobile.png, hand.png, zed.png).
   */
  private void loadMenuImages() {
    setLoading(true);
    // Two redraws happen, one before the image loads and one after, which matches progressMax 2.
    progressMax = 2;
    progress = 0;
    requestRedraw();
    menuImages = new Image[3];
    menuImages[0] = ResourceLoader.getInstance().loadImage("mobile.png");
    menuImages[1] = ResourceLoader.getInstance().loadImage("hand.png");
    menuImages[2] = ResourceLoader.getInstance().loadImage("zed.png");
    requestRedraw();
    setLoading(false);
  }

  /**
   * Release intro splash images.
   */
  private static void releaseMenuImages() {
    // Clearing the only reference before System.gc lets the logo images be reclaimed before stage
    // 4 loads the menu resources.
    menuImages = null;
    System.gc();
  }

  /**
   * Load shared game resources: font and HUD scene.
   */
  private void loadGameImages() {
    setLoading(true);
    progressMax = 1 + 1 + 1;
    progress = 0;
    requestRedraw();

    // The font must exist before loadTexts runs, because once texts is non-null drawLoading draws
    // text with it.
    font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("BitMap.bin"));

    // computeLayout reads a frame height from hudScene, so this must be loaded before the first
    // changeScene.
    hudScene =
        new AnimationPlayer(
            new Animation(ResourceLoader.getInstance().loadBytes("miluUI01.zif"), 0, true));
    // The bar is marked full with no intermediate redraws.
    progress = progressMax;
    setLoading(false);
  }

  /**
   * Release shared game resources.
   */
  public static void releaseGameImages() {
    font = null;
    hudScene = null;
    System.gc();
  }

  /**
   * Load main menu resources if not already loaded.
   */
  private void loadMainMenu() {
    if (menuLoaded) {
      return;
    }

    setLoading(true);
    progressMax = 1 + 1 + 1 + 1 + 1;
    progress = 0;

    // menu background and music
    String menuBgPath = "m_bg.png";
    String menuMusicPath = "menu.mid";

    requestRedraw();
    // A requestRedraw between each group of loads moves the bar one step at a time.
    leafSprite =
        new Animation(ResourceLoader.getInstance().loadBytes("leaf.ajo"), 0, true);
    background = ResourceLoader.getInstance().loadImage(menuBgPath);
    splashSprite =
        new Animation(ResourceLoader.getInstance().loadBytes("splash_1.zif"), 0, true);

    requestRedraw();
    menuScene =
        new AnimationPlayer(
            new Animation(ResourceLoader.getInstance().loadBytes("menu.ajo"), 0, true));

    requestRedraw();
    uiScene =
        new AnimationPlayer(
            new Animation(ResourceLoader.getInstance().loadBytes("UImap01.ajo"), 0, true));

    requestRedraw();
    // The returned id is kept so restartMusic can play this track again when returning to menus.
    menuMusicId =
        MusicPlayer.getInstance().loadTrack(menuMusicPath);
    requestRedraw();
    // A new scroller is created on every load. changeScene and restoreHistory use it, so neither
    // may run before this point.
    menu = new PagedScroller();
    // progress is forced to progressMax before the last redraw, so the bar ends full however many
    // steps were counted.
    progress = progressMax;
    requestRedraw();

    // The flag is set only after every load, so a later call returns at once.
    menuLoaded = true;
    setLoading(false);
  }

  /**
   * Release main menu resources.
   */
  public final void unloadMainMenu() {
    // Music is stopped and closed before the references are dropped, and loadMainMenu loads the
    // track again next time.
    MusicPlayer.getInstance().stop();
    MusicPlayer.getInstance().close();

    leafSprite = null;
    background = null;
    splashSprite = null;
    menuScene = null;
    uiScene = null;
    System.gc();
    menuLoaded = false;
  }

  /**
   * Load CG brief sprites for cutscene sequences.
   */
  private void loadCgSprites() {
    // This guard shares resourcesLoaded with loadLevelInfo, and startLevel clears the flag before
    // loading a level.
    if (resourcesLoaded) {
      return;
    }

    setLoading(true);
    // No hint is shown while the cut-scene sprites load, replacing the one setLoading has just
    // picked.
    helpTextIndex = -1;
    progressMax = 1 + 1 + 1 + 1 + 1;
    progress = 0;
    requestRedraw();
    cgSprites = new Animation[5];
    for (int i = 0; i < 5; i++) {
      // Loads cg1.zif to cg5.zif, one sprite for each group of three cgIndex steps.
      cgSprites[i] =
          new Animation(ResourceLoader.getInstance().loadBytes("cg" + (i + 1) + ".zif"), 0, -1, true);
      requestRedraw();
    }
    progress = progressMax;
    requestRedraw();
    resourcesLoaded = true;
    // loading ends here right away, so unlike after loadLevelInfo the loading screen does not wait
    // for a key.
    setLoading(false);
  }

  /**
   * Release CG brief sprites after cutscene completes.
   */
  private void unloadCgSprites() {
    cgSprites = null;
    resourcesLoaded = false;
  }

  /**
   * Load level data, game, and end-of-level sprites.
   */
  private void loadLevelInfo() {
    if (resourcesLoaded) return;
    setLoading(true);
    try {
      // The file name is built from the level number, for example LEVEL_3.scene for level 3.
      String mapPath = "LEVEL_" + level + ".scene";
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(mapPath)));
      // Only the header is read. An int and a byte are skipped, then a short tile count sets the
      // size of the progress bar.
      in.readInt();
      in.readByte();
      short totalTiles = in.readShort();
      in.close();
      // Approximate loading progress weighting
      progressMax = 13 + totalTiles / 10;
    } catch (Exception e) {
      // On failure progressMax keeps its previous value and loading continues.
      e.printStackTrace();
    }
    progress = 0;
    // The new Level must already be in game, as startLevel arranges, because initLevel is called
    // on it here.
    game.initLevel();
    gameOverSprite =
        new Animation(ResourceLoader.getInstance().loadBytes("gameover.zif"), 0, -1, true);
    endingSprite =
        new Animation(ResourceLoader.getInstance().loadBytes("theend.zif"), 0, -1, true);
    progress = progressMax;
    requestRedraw();
    // loading is left on. The loading screen now blinks its prompt, and onSelectKey waits for
    // select before entering play.
    resourcesLoaded = true;
  }

  /**
   * Acts only once a level has finished loading. Before that, keys pressed during loading are
   * ignored.
   */
  private void onSelectKey(char key) {
    if (resourcesLoaded) {
      // Select is accepted as the '5' key or as code 2 from keyInput. The other confirm screens
      // use the same pair.
      if (key == '5' || key == 2) {
        setScreen((byte) screenID_MainGame);
        setFlow((byte) 0, gameTime);
        restartMusic(bgmTrack, 0);
        lastInputTime = System.currentTimeMillis();
        setLoading(false);
        // Clearing the flag lets the next startLevel or gotoStage load its resources again.
        resourcesLoaded = false;
      }
    }
  }

  /**
   * Release game engine and in-game resources.
   */
  public final void releaseGame() {
    if (game != null) {
      game.dispose();
      game = null;
    }
    gameOverSprite = null;
    System.gc();
    // Cleared so that the next loadLevelInfo or loadCgSprites actually loads.
    resourcesLoaded = false;
  }

  /**
   * Load UI text strings from lang.dat resource file.
   */
  private static void loadTexts() {
    texts = readTextLines("lang.dat");
  }

  /**
   * Read lines from a text resource, turning '^' into line breaks.
   */
  private static String[] readTextLines(String resourceName) {
    // Splits the bytes at byte 10 and keeps the newline in each piece, so a trailing CR-LF pair
    // can be found and removed. A line ending in a bare LF keeps its LF. Each piece is decoded as
    // UTF-8 separately, which works because byte 10 never occurs inside a multi-byte UTF-8
    // sequence.
    String[] lines;
    try {
      byte[] fileData = ResourceLoader.getInstance().loadBytes(resourceName);
      Vector<String> linesVector = new Vector();
      ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int ch;
      while ((ch = bais.read()) != -1) {
        buffer.write(ch);
        if (ch == 10) {
          linesVector.addElement(new String(buffer.toByteArray(), "UTF-8"));
          buffer.reset();
        }
      }
      // A last line without a line break is kept as well.
      if (buffer.size() > 0) {
        linesVector.addElement(new String(buffer.toByteArray(), "UTF-8"));
      }

      lines = new String[linesVector.size()];

      for (int i = 0; i < linesVector.size(); ++i) {
        lines[i] = linesVector.elementAt(i);
        if (lines[i].endsWith("\r\n")) {
          lines[i] = lines[i].substring(0, lines[i].length() - 2);
        }

        // '^' marks a line break inside one entry. For example, "A^B" becomes "A\nB".
        lines[i] = replaceAll(lines[i], "^", "\n");
      }

      return lines;
    } catch (Exception e) {
      // Any failure, including a missing resource, gives null rather than a partial list.
      return null;
    }
  }

  /**
   * Resets to no stage unlocked (-1), sets every other field to zero, and clears every card
   * bitmask.
   */
  private static void resetSaveData() {
    saveData[0] = -1;
    saveData[1] = 0;
    saveData[2] = 0;
    saveData[3] = 0;
    saveData[4] = 0;
    clearCardOwned();
  }

  private static void setSavedStage(int value) {
    saveData[0] = (byte) value;
  }

  /**
   * Returns the byte signed, so the -1 set by resetSaveData reads back as -1 and means no progress
   * saved. getSavedHeroLevel reads its byte unsigned (0..255).
   */
  private static int getSavedStage() {
    return saveData[0];
  }

  public static void setSavedHeroLevel(int value) {
    saveData[1] = (byte) value;
  }

  public static int getSavedHeroLevel() {
    return saveData[1] & 255;
  }

  public static void setSavedDifficulty(int value) {
    saveData[2] = (byte) value;
  }

  public static int getSavedDifficulty() {
    // Read back signed, unlike the hero level.
    return saveData[2];
  }

  /**
   * Stores the low 16 bits little-endian in bytes 3 and 4. For example, 300 gives [3]=44 and
   * [4]=1, and getSavedExperience reads it back as 300. Values above 65535 wrap.
   */
  public static void setSavedExperience(int value) {
    short shortValue = (short) value;
    saveData[3] = (byte) (shortValue & 255);
    saveData[4] = (byte) ((shortValue & 0xff00) >> 8);
  }

  public static int getSavedExperience() {
    return saveData[3] & 255 | (saveData[4] & 255) << 8;
  }

  /**
   * Passes both arrays to Mid.writeRecord under their own record names: the five progress bytes
   * and the card masks.
   */
  public static void saveData() {
    Mid.writeRecord("milu", saveData);
    saveCards();
  }

  /**
   * Starts from the defaults and then copies the stored bytes over them. If no progress record can
   * be read, the defaults are written back.
   */
  public static void loadData() {
    resetSaveData();
    loadCards();
    DataInputStream in;
    if ((in = Mid.readRecord("milu")) != null) {
      try {
        // Reads up to five bytes into saveData. A shorter record leaves the remaining bytes at
        // their defaults.
        in.read(saveData);
        return;
      } catch (IOException e) {
      }
    }

    // Reached when the record is missing or reading it throws.
    saveData();
  }

  public final void showNotify() {
  }

  /**
   * MIDP calls this when the canvas loses the display. It stops music, pauses play and clears
   * queued keys so none of them are handled on return.
   */
  public final void hideNotify() {
    if (Mid.musicOn) {
      MusicPlayer.getInstance().stop();
    }
    checkPauseTransition();
    keyInput.clear();
  }

  /**
   * Moves active play into pause page 10, and parks menu screens on the press-to-continue screen
   * 20.
   */
  private void checkPauseTransition() {
    if (screenState == screenID_MainGame && subState == 0) {
      if (Level.hidePlayer && dialog != null) {
        dialog.stop();
      }
      Level.clearKeys();
    }
    // The same condition is tested again after the dialog and keys have been handled. Play then
    // moves to sub-state 1 with page 10, and previousSubState keeps 0 for restoreFlow.
    if (screenState == screenID_MainGame && subState == 0) {
      if (Level.hidePlayer) {
        Level.transition = null;
      }
      previousSubState = subState;
      subState = 1;
      changeScene((byte) 10, (byte) 1, 0);
    }
    // Only the main menu page 0, the title scroll and screen 8 are parked. onPressStartKey later
    // restores savedScreen and restarts the menu music.
    if (Mid.musicOn
        && !loading
        && dialog == null
        && (screenState == screenID_Menu && sceneId == 0
        || screenState == screenID_TitleScroll
        || screenState == 8)) {
      savedScreen = screenState;
      setScreen((byte) 20);
    }
  }

  /**
   * Draws one frame in priority order: black while not running, then the loading screen, then an
   * open dialog, then the current screen.
   */
  public final void paint(Graphics g) {
    // frameCounter wraps at 500. Blinking text uses frameCounter % 10 < 7, so it is visible on 7
    // of every 10 frames.
    frameCounter++;
    frameCounter = frameCounter % 500;
    if (!running) {
      g.setColor(0xFF000000);
      g.fillRect(0, 0, 240, 320);
      return;
    }

    if (loading) {
      drawLoading(g);
      return;
    }

    if (dialog != null && dialog.mode != 7) {
      dialog.paint(g);
      return;
    }

    switch (screenState) {
      case screenID_Splash:
        drawLogos(g);
        break;
      case screenID_Menu:
        drawMenuScreen(g);
        break;
      case screenID_MainGame:
        drawByState(g);
        break;
      case screenID_TitleScroll:
        drawScrollBg(g, false);
        drawSoftKeys(g, 16);
        break;
      case 4:
        break;
      case 5:
        drawGameOver(g);
        break;
      case 6:
        drawResultScreen(g);
        break;
      case 7:
        drawCgScene(g);
        break;
      case 8:
        drawBackground(g);
        // The prompt appears only after messageDuration has passed since messageStart, which is
        // the same test dispatchKey applies before accepting select.
        boolean promptReady = gameTime - messageStart > messageDuration;
        splashSprite.draw(g, 0, 0L, 0, 0, 0, false, fadeAlpha(0));
        if (promptReady && frameCounter % 10 < 7) {
          font.drawBlock(g, texts[28], 0, 295, 240, 30, Graphics.TOP | Graphics.HCENTER);
        }
        break;
      case 9:
        drawContinuePrompt(g);
        break;
      case 10:
        drawEnding(g);
        break;
      case 20:
        drawPressStart(g);
        break;
    }
  }

  /**
   * Draws the image in horizontal bands shifted sideways to make a ripple. Rows where row+phase is
   * a multiple of 11, 7 or 23 move the offset one step, bouncing between -5 and 5, and each run of
   * rows with equal offset is drawn as one clipped band.
   */
  public static void drawWave(Graphics g, Image image, int x, int y) {
    waveTick++;
    // Adding Level.cameraY makes the pattern depend on the camera position as well as on the call
    // count.
    int phase = waveTick + Level.cameraY;
    int dir = waveDir;
    int offset;
    int prevOffset = offset = waveOffset;
    int runLength = 1;
    int width = image.getWidth();
    int height = image.getHeight();

    for (int row = 0; row < height; ++row) {
      if ((row + phase) % 11 == 0 || (row + phase) % 7 == 0 || (row + phase) % 23 == 0) {
        if (offset + dir >= 6 || offset + dir <= -6) {
          dir = -dir;
        }

        offset += dir;
      }

      // The state after the first row is saved, and the next call starts from it.
      if (row == 0) {
        waveDir = dir;
        waveOffset = offset;
      } else {
        if (prevOffset == offset) {
          ++runLength;
        } else {
          g.setClip(x + offset, row - runLength, width, runLength);
          g.drawImage(image, prevOffset, x, y);
          runLength = 1;
        }
      }

      prevOffset = offset;
    }

    // The last band runs to the bottom of the 240x320 screen.
    g.setClip(offset, 320 - runLength, 240 - offset, runLength);
    g.drawImage(image, prevOffset, 0, 0);
  }

  /**
   * introReady is false while drawing and true afterwards, so updateIntro advances a stage only
   * after a paint has completed.
   */
  private void drawLogos(Graphics g) {
    int imageIndex;
    this.introReady = false;
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    switch (introStage) {
      case 0:
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        break;
      case 1:
      case 2:
      case 3:
        imageIndex = introStage - 1;
        // Logos 1 and 2 are drawn on white, and logo 3 on black.
        g.setColor(imageIndex <= 1 ? 16777215 : 0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(menuImages[imageIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 4:
        // Stage 4 shows a plain dark fill while the menu resources load.
        g.setColor(1118481);
        g.fillRect(0, 0, 240, 320);
    }
    this.introReady = true;
  }

  private void drawMenuScreen(Graphics g) {
    g.setClip(0, 0, 240, 320);
    drawBackground(g);
    splashSprite.draw(g, 0, 0L, 0, 0, 0, false);
    // Page 3 takes its title from Mid.titleTexts, page 20 has no title, and all other pages use
    // texts[sceneId].
    switch (sceneId) {
      case 3:
        font.drawBlock(
            g, Mid.titleTexts[Mid.titleIndex], 0, 0, 240, 30, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 20:
        break;
      default:
        font.drawBlock(g, texts[sceneId], 0, 0, 240, 30, Graphics.HCENTER | Graphics.VCENTER);
        break;
    }

    // Page 4 is the volume page, which is drawn instead of a list.
    if (sceneId == 4) {
      drawVolumeScreen(g);
    } else {
      drawMenu(g, menu);
    }
    drawSoftKeys(g, menuFlags);
  }

  /**
   * During play it is drawn as a small panel over the level; from the menu it fills the screen.
   */
  private static void drawVolumeScreen(Graphics g) {
    if (screenState == screenID_MainGame) {
      g.setClip(60, 100, 120, 120);
      g.setColor(-16753993);
      g.fillRect(60, 100, 120, 120);
      hudScene.drawFrame(g, 6, System.currentTimeMillis(), 120, 168, 0, true);
    } else {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      font.drawBlock(g, texts[sceneId], 0, 0, 240, 30, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Volume 0..100 maps to 0..5 lit bars. For example, 60 lights 3.
    int litBars = MusicPlayer.getInstance().getVolume() / 20;
    int barX = 95;

    for (int bar = 0; bar < 5; ++bar) {
      g.setColor(bar < litBars ? -55552 : 0);
      // Bar n is 5n+2 pixels high with all bottoms level at y 146, and the bars are 11 pixels
      // apart starting at x 95.
      g.fillRect(barX + 1, 144 - bar * 5, 6, bar * 5 + 2);
      g.setColor(-14080);
      g.drawRect(barX, 144 - bar * 5 - 1, 7, bar * 5 + 2 + 1);
      barX += 11;
    }

    font.drawText(g, texts[32], 120, 178, Graphics.BOTTOM | Graphics.HCENTER);
  }

  private static void drawBackground(Graphics g) {
    drawScrollBg(g, true);
  }

  /**
   * With fixed true the image is drawn at 0,0. Otherwise it scrolls by one pixel per 20 ms of
   * gameTime since fadeStart.
   */
  private static void drawScrollBg(Graphics g, boolean fixed) {
    int offset = 0;
    if (fixed) {
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
      // offset is how far the image top still sits above the screen. For example, a 640-pixel
      // image after 2000 ms gives 320 - 100 = 220, drawn at y -220. Once offset reaches 0 or
      // below, the image stays at y 0.
      offset = (int) ((background.getHeight() - 320) - (gameTime - fadeStart) / 20L);
      g.drawImage(background, 0, offset < 0 ? 0 : -offset, Graphics.TOP | Graphics.LEFT);
    }

    // Falling leaves are drawn only on pages 0, 1, 5, 19 and 20. They are shifted by the same
    // amount as the image.
    if (sceneId == 0
        || sceneId == 20
        || sceneId == 19
        || sceneId == 5
        || sceneId == 1) {
      drawLeaves(g, -offset);
    }
  }

  /**
   * On each call every leaf moves by a random step between a quarter and all of its X speed, and
   * between half and all of its Y speed, in fixed point.
   */
  private static void drawLeaves(Graphics g, int offsetY) {
    for (int i = 0; i < 4; ++i) {
      leafX[i] = leafX[i] + TrigUtil.randomRange(leafSpeedX[i] / 4, leafSpeedX[i]);
      leafY[i] = leafY[i] + TrigUtil.randomRange(leafSpeedY[i] / 2, leafSpeedY[i]);
      int x = TrigUtil.fromFixed(leafX[i]);
      int y = TrigUtil.fromFixed(leafY[i]) + offsetY;
      // Leaves outside the screen are respawned instead of drawn. So are all leaves while
      // leafSpeedX[0] is still zero, as it is before the first respawn.
      if (x > 0 && x < 240 && y > 0 && y < 320 && leafSpeedX[0] != 0) {
        leafSprite.draw(g, 0, gameTime / 3L + leafPhase[i], x, y, 0, true);
      } else {
        // A respawned leaf starts with x from randomRange(-50, 0), y between toFixed(240) and
        // toFixed(274), an X speed of 500 to 1800, and a Y speed between 100 and the smaller of
        // 300 and half the X speed.
        leafX[i] = TrigUtil.randomRange(-50, 0);
        leafY[i] = TrigUtil.randomRange(TrigUtil.toFixed(240), TrigUtil.toFixed(274));
        leafSpeedX[i] = TrigUtil.randomRange(500, 1800);
        leafSpeedY[i] = TrigUtil.randomRange(100, Math.min(leafSpeedX[i] / 2, 300));
        leafPhase[i] = TrigUtil.randomRange(0, 2000);
      }
    }
  }

  /**
   * Draws soft-key labels on the bottom line from bit flags. Bits 1, 32, 128 and 256 select left
   * labels; bits 64 and 512, and the first set bit among 2, 4, 8 and 16, select right labels. For
   * example, 640 draws texts[129] on the left and texts[130] on the right, and 96 draws texts[12]
   * and texts[13].
   */
  public static void drawSoftKeys(Graphics g, int flags) {
    g.setClip(0, 0, 240, 320);
    font.setPalette(0);
    if ((flags & 1) == 1) {
      font.drawText(g, texts[23], 2, 313, Graphics.VCENTER | Graphics.LEFT);
    }

    if ((flags & 2) == 2) {
      font.drawText(g, texts[24], 238, 313, Graphics.VCENTER | Graphics.RIGHT);
    } else if ((flags & 4) == 4) {
      font.drawText(g, texts[25], 238, 313, Graphics.VCENTER | Graphics.RIGHT);
    } else if ((flags & 8) == 8) {
      font.drawText(g, texts[26], 238, 313, Graphics.VCENTER | Graphics.RIGHT);
    } else if ((flags & 16) == 16) {
      font.drawText(g, texts[122], 238, 313, Graphics.VCENTER | Graphics.RIGHT);
    }

    if ((flags & 32) == 32) {
      font.drawText(g, texts[12], 2, 313, Graphics.VCENTER | Graphics.LEFT);
    }

    if ((flags & 64) == 64) {
      font.drawText(g, texts[13], 238, 313, Graphics.VCENTER | Graphics.RIGHT);
    }

    if ((flags & 128) == 128) {
      font.drawText(g, texts[129], 2, 313, Graphics.VCENTER | Graphics.LEFT);
    }

    if ((flags & 512) == 512) {
      font.drawText(g, texts[130], 238, 313, Graphics.VCENTER | Graphics.RIGHT);
    }

    if ((flags & 256) == 256) {
      font.drawText(g, texts[132], 2, 313, Graphics.VCENTER | Graphics.LEFT);
    }
  }

  private static void setLoading(boolean enabled) {
    loading = enabled;
    // Turning loading on picks a hint index with randomRange(54, 59), and turning it off clears
    // the hint.
    helpTextIndex = enabled ? TrigUtil.randomRange(54, 59) : -1; // loading text
  }

  private static boolean isLoading() {
    return loading;
  }

  /**
   * End-of-level summary showing enemies defeated, best combo and total time. If the stage had a
   * card set, it also shows that set's slots or the completed set.
   */
  private static void drawResultScreen(Graphics g) {
    g.setColor(0);
    g.setClip(0, 0, 240, 320);
    g.fillRect(0, 0, 240, 320);
    hudScene.drawFrame(g, 8, System.currentTimeMillis(), 120, 110, 0, true);
    font.setPalette(0);
    font.drawText(g, texts[114], 120, 13, Graphics.TOP | Graphics.HCENTER);
    font.setPalette(1);
    font.drawText(g, texts[115], 50, 50, Graphics.LEFT);
    font.setPalette(2);
    font.drawText(g, "" + Level.countDefeated(), 130, 50, Graphics.LEFT);
    font.setPalette(1);
    font.drawText(g, texts[118], 50, 70, Graphics.LEFT);
    font.setPalette(2);
    font.drawText(g, "" + Player.maxCombo, 130, 70, Graphics.LEFT);
    // The time is split into minutes and seconds. For example, 125000 ms gives 2 minutes and 5
    // seconds.
    long minutes = Player.getTotalTime() / 1000L / 60L;
    long seconds = Player.getTotalTime() / 1000L - minutes * 60L;
    font.setPalette(1);
    font.drawText(g, texts[119], 50, 90, Graphics.LEFT);
    font.setPalette(2);
    font.drawText(
        g, "" + minutes + texts[120] + seconds + texts[121], 130, 90, Graphics.LEFT);
    font.setPalette(1);
    int cardSet;
    if ((cardSet = Player.stageCardSet) != -1) {
      // The slot count falls back to 6 when the stage gave no card.
      byte slotCount = Player.stageCardCount > 0 ? cardCapacity[cardSet] : (byte) 6;
      // A completed set shows its item and name instead of the slot grid, then returns early after
      // drawing the blinking prompt.
      if (Player.stageCardCount > 0 && countCards(cardSet) == cardCapacity[cardSet]) {
        font.drawText(g, texts[117], 50, 110, Graphics.LEFT);
      } else {
        font.drawText(g, texts[116], 50, 110, Graphics.LEFT);
      }

      font.setPalette(2);
      g.setColor(-16753993);
      int panelWidth = hudScene.getFrameWidth(16, System.currentTimeMillis(), true);
      g.fillRect(
          240 - panelWidth >> 1,
          115,
          panelWidth,
          hudScene.getFrameHeight(16, System.currentTimeMillis(), true));
      hudScene.drawFrame(g, 16, System.currentTimeMillis(), 120, 197, 0, true);
      if (Player.stageCardCount > 0 && countCards(cardSet) == cardCapacity[cardSet]) {
        Level.itemSprite.drawFrame(g, 3 + cardSet, System.currentTimeMillis(), 120, 168, 0, true);
        font.setPalette(2);
        font.drawText(g, texts[45 + cardSet], 120, 184, Graphics.HCENTER);
        font.setPalette(0);
        if (frameCounter % 10 < 7) {
          g.setClip(0, 0, 240, 320);
          font.drawBlock(g, texts[28], 0, 300, 240, 30, Graphics.TOP | Graphics.HCENTER);
        }
        return;
      }
      // card slots
      int startX =
          -5 + (240 - Level.boxSprite.getFrameWidth(cardSet + 3, System.currentTimeMillis(), true) * 3) >> 1;
      for (int slot = 0; slot < slotCount; ++slot) {
        int frame;
        boolean owned;
        // Owned slots use frame cardSet+3 and blink, visible on 3 of every 8 frames. Unowned slots
        // use frame (cardSet-1)*2+1.
        if (cardSet > 0 && canUseCard(cardSet, slot)) {
          frame = cardSet + 3;
          owned = true;
        } else {
          frame = (cardSet - 1) * 2 + 1;
          owned = false;
        }

        if (slot < 3) {
          if (!owned || frameCounter % 8 <= 2) {
            Level.boxSprite.drawFrame(
                g, frame, System.currentTimeMillis(), startX + slot * 30, 138, 0, true);
          }
        } else if (!owned || frameCounter % 8 <= 2) {
          Level.boxSprite.drawFrame(
              g, frame, System.currentTimeMillis(), startX + slot % 3 * 30, 173, 0, true);
        }
      }
    }

    font.setPalette(0);
    if (frameCounter % 10 < 7) {
      g.setClip(0, 0, 240, 320);
      font.drawBlock(g, texts[28], 0, 300, 240, 30, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Shows the hint, then either the loading label with its progress bar or, once resourcesLoaded
   * is set, a blinking prompt. Text is skipped until lang.dat has been read.
   */
  private void drawLoading(Graphics g) {
    g.setColor(-16777216);
    g.fillRect(0, 0, 240, 320);
    if (texts != null) {
      font.setPalette(0);
      if (helpTextIndex != -1) {
        font.drawBlock(g, texts[helpTextIndex], 0, 0, 240, 295, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (!resourcesLoaded) {
        font.drawText(g, texts[27], 120, 314, Graphics.HCENTER);
      } else if (frameCounter % 10 < 7) {
        font.drawText(g, texts[28], 120, 314, Graphics.HCENTER);
      }
    }

    if (!resourcesLoaded) {
      g.setColor(-26368);
      g.fillRect(4, 314, 232, 4);
      g.setColor(-16777216);
      g.fillRect(5, 315, 230, 2);
      g.setColor(-26368);
      // The fill width is progress*230/progressMax. For example, 3 of 5 gives 138 pixels.
      g.fillRect(5, 315, progress * 230 / progressMax, 2);
    }
  }

  /**
   * Rewinds uiScene and all three reel offsets, so the reels start aligned again after the
   * selection or page changes.
   */
  private static void resetReel() {
    uiScene.reset();

    for (int i = 0; i < 3; ++i) {
      reelOffsets[i] = 0;
    }
  }

  /**
   * The reel scrolls by reelOffsets (fixed point) and is drawn twice, one frame width apart, so
   * the strip wraps with no gap. The offset resets to 0 once it reaches a full frame width.
   */
  private static void drawReel(Graphics g, int frame, int reel, int y) {
    int frameWidth = uiScene.getFrameWidth(frame, gameTime, false);
    int baseX = 193 - frameWidth;
    if (146 - frameWidth + TrigUtil.fromFixed(reelOffsets[reel]) >= 0) {
      uiScene.drawFrame(
          g,
          frame,
          gameTime,
          193 + TrigUtil.fromFixed(reelOffsets[reel]) - (frameWidth << 1) + 1,
          y,
          0,
          true);
    }

    uiScene.drawFrame(
        g,
        frame,
        gameTime,
        baseX + TrigUtil.fromFixed(reelOffsets[reel]) + 1,
        y,
        0,
        true);
    reelOffsets[reel] += reelSpeeds[reel];
    if (TrigUtil.fromFixed(reelOffsets[reel]) >= frameWidth) {
      reelOffsets[reel] = 0;
    }
  }

  /**
   * Draws the panel frame, clips to its 148x55 window, then draws the three reels for the selected
   * stage. Stages 3 and 7 get an extra overlay frame.
   */
  private void drawReels(Graphics g, int selected) {
    // + binds tighter than >>, so the sum is shifted. For example, a frame height of 200 gives (6
    // + 120) >> 1 = 63.
    int top = 6 + (320 - hudScene.getFrameHeight(8, gameTime, true)) >> 1;
    g.setClip(0, 0, 240, 320);
    int frameHeight = hudScene.getFrameHeight(5, gameTime, true);
    hudScene.drawFrame(g, 5, gameTime, 120, top + frameHeight, 0, true);
    g.setClip(46, frameHeight + top - 54 - 7, 148, 55);

    for (int reel = 0; reel < 3; ++reel) {
      drawReel(g, reelSlotMap[selected] * 3 + reel, reel, top + frameHeight - 6);
    }

    if (selected == 3) {
      uiScene.drawFrame(g, 12, gameTime, 47, top + frameHeight - 6, 0, true);
    }

    if (selected == 7) {
      uiScene.drawFrame(g, 13, gameTime, 120, top + frameHeight - 6, 0, true);
    }
  }

  /**
   * Pages 0 and 1 clip the list to the bounds of the first menu.ajo frame. Pages 5 and 20 draw the
   * HUD panel first, and all other pages use the full screen.
   */
  private void drawMenu(Graphics g, PagedScroller scroller) {
    int itemY = scroller.getItemTop();

    int clipX;
    int clipY;
    int clipW;
    int clipH;
    if (sceneId == 0 || sceneId == 1) {
      g.setClip(0, 0, 240, 320);
      menuScene.drawFrame(g, 0, gameTime, 120, 160, 0, false);
      // The four values are used as left, top, right and bottom offsets from the draw point
      // 120,160.
      short[] frameBounds = menuScene.frameData(gameTime, 0, false);
      clipX = 120 + frameBounds[0];
      clipY = 160 + frameBounds[1];
      clipW = frameBounds[2] - frameBounds[0];
      clipH = frameBounds[3] - frameBounds[1];
    } else {
      if (sceneId == 20) {
        g.setClip(0, 0, 240, 320);
        hudScene.drawFrame(g, 8, gameTime, 120, 160, 0, false);
        drawReels(g, scroller.selected);
      } else if (sceneId == 5) {
        g.setClip(0, 0, 240, 320);
        hudScene.drawFrame(g, 8, gameTime, 120, 160, 0, false);
      }

      clipX = 0;
      clipY = 0;
      clipW = 240;
      clipH = 320;
    }

    g.setClip(clipX, clipY, clipW, clipH);

    // Only rows from firstVisible to lastVisible are drawn, each advanced by its own span. The
    // highlight shows only while the scroller is active.
    for (int item = scroller.firstVisible; item <= scroller.lastVisible; ++item) {
      drawMenuItem(g, item, itemY, scroller.active ? item == scroller.selected : false);
      itemY += PagedScroller.itemSpan(item);
    }

    scroller.paint(g);
  }

  /**
   * Anchor 0 draws labelled rows and anchor 3 draws score lines. Anchors 1 and 2 draw nothing
   * here.
   */
  private void drawMenuItem(Graphics g, int item, int y, boolean selected) {
    switch (menu.anchor) {
      case 0:
        drawMenuRow(g, item, y, selected);
        return;
      case 1:
        return;
      case 2:
        return;
      case 3:
        drawScoreLine(g, item, y);
      default:
    }
  }

  private void drawScoreLine(Graphics g, int item, int y) {
    // The rank is item+1, so item 0 shows "1." followed by its score.
    font.drawText(g, item + 1 + ".   " + this.scores[item], 24, y, Graphics.TOP | Graphics.LEFT);
    g.setColor(286331153);
    g.drawLine(
        24, y + PagedScroller.itemSizes[item] + 2, 216, y + PagedScroller.itemSizes[item] + 2);
  }

  private static void drawMenuRow(Graphics g, int item, int y, boolean selected) {
    // Palette 0 marks the selected row and palette 3 the others, before any page-specific
    // override.
    font.setPalette(selected ? 0 : 3);
    switch (sceneId) {
      case 0:
      case 1:
        if (selected) {
          menuScene.drawFrame(g, 1, gameTime, 120, y, 0, true);
        }
        font.drawText(g, texts[currentCards[item]], 120, y, Graphics.HCENTER | Graphics.TOP);
        break;
      case 3:
        if (selected) {
          g.setColor(16750848);
          g.fillRoundRect(-5, y - 1, 240, BitmapFont.getLineHeight() + 2, 5, 5);
        }
        font.drawText(
            g, Mid.labelTexts[currentCards[item]], 120, y, Graphics.HCENTER | Graphics.TOP);
        break;
      case 5:
      case 20:
        if (selected) {
          hudScene.drawFrame(g, 14, gameTime, 120, y, 0, true);
        }

        // On the stage-select page, stages past the highest unlocked one use palette 1. For
        // example, with saved stage 2, items 3 to 7 use it.
        if (sceneId == 20 && item > getSavedStage()) {
          font.setPalette(1);
        }

        font.drawText(g, texts[currentCards[item]], 120, y, Graphics.HCENTER | Graphics.TOP);
        break;
      case 10:
      case 15:
        if (selected) {
          hudScene.drawFrame(g, 15, gameTime, 120, y, 0, true);
        }
        font.drawText(g, texts[currentCards[item]], 120, y, Graphics.HCENTER | Graphics.TOP);
        break;
      case 17:
        int rowX = 10 + (240 - hudScene.getFrameWidth(8, System.currentTimeMillis(), true) >> 1);
        if (selected) {
          g.setColor(16750848);
          g.fillRect(rowX, y - 1, 68, 15);
          hudScene.drawFrame(g, 1, System.currentTimeMillis(), 45, y + 12, 0, true);
          hudScene.drawFrame(g, 2, System.currentTimeMillis(), 110, y + 12, 0, true);
        }

        // On difficulty rows, a completed card set uses palette 0, or palette 2 if it is the
        // current difficulty. An incomplete set uses palette 1.
        if (countCards(item) == cardCapacity[item]) {
          if (item == Player.difficulty) {
            font.setPalette(2);
          } else {
            font.setPalette(0);
          }
        } else {
          font.setPalette(1);
        }

        font.drawText(g, texts[currentCards[item]], rowX + 38, y, Graphics.HCENTER | Graphics.TOP);
        break;
      default:
        if (selected) {
          g.setColor(16750848);
          g.fillRoundRect(-5, y - 1, 240, BitmapFont.getLineHeight() + 2, 5, 5);
        }

        font.drawText(g, texts[currentCards[item]], 120, y, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Works only on page 4. Volume changes in steps of 20 clamped to 0..100: codes 3 and 6 and keys
   * '4' and '8' lower it, and codes 4 and 5 and keys '2' and '6' raise it.
   */
  private static void adjustVolume(char key) {
    if (sceneId == 4) {
      int volume;
      switch (key) {
        case 3:
        case 6:
        case '4':
        case '8':
          if ((volume = MusicPlayer.getInstance().getVolume() - 20) < 0) {
            volume = 0;
          }
          break;
        case 4:
        case 5:
        case '2':
        case '6':
          if ((volume = MusicPlayer.getInstance().getVolume() + 20) > 100) {
            volume = 100;
          }
          break;
        default:
          return;
      }
      MusicPlayer.getInstance().setVolume(volume);
    }
  }

  private static void forwardKey(char key) {
    Level.releaseKey(key);
  }

  /**
   * Code 1 skips the scroll and enters screen 8 with the same setup updateTick uses when the
   * scroll ends.
   */
  private static void onTitleScrollKey(char key) {
    switch (key) {
      case 1:
        setScreen((byte) 8);
        sceneId = 19;
        fadeStart = gameTime;
        messageStart = gameTime;
        messageDuration = 1000L;
    }
  }

  /**
   * Routes one pressed key. While loading, only the select check runs; otherwise the key goes by
   * screen, and during play by subState.
   */
  private void dispatchKey(char key) {
    if (isLoading()) {
      onSelectKey(key);
    } else {
      switch (screenState) {
        case screenID_Splash:
          return;
        case screenID_Menu:
          handleAction(key);
          return;
        case screenID_MainGame:
          if (subState == 0) {
            handleMenuKey(key);
          } else if (subState == 3) {
            handleOptionKey(key);
          } else if (subState == 10) {
            resetFlowOnKey(key);
          } else {
            handleAction(key);
          }

          return;
        case screenID_TitleScroll:
          onTitleScrollKey(key);
          return;
        case 5:
          onGameOverKey(key);
          return;
        case 6:
          onResultKey(key);
          return;
        case 7:
          onCgSceneKey(key);
          return;
        case 8:
          // Screen 8 ignores keys until messageDuration has passed, then select returns to the
          // main menu page.
          if (gameTime - messageStart > messageDuration) {
            if (key == '5' || key == 2) {
              screenState = screenID_Menu;
              changeScene((byte) 0, (byte) 1, 0);
              return;
            }
          }
          return;
        case 9:
          onContinueKey(key);
          return;
        case 10:
          // On the ending screen, code 0 starts over through startNewGame.
          if (key == 0) {
            startNewGame();
          }
          return;
        case 20:
          onPressStartKey(key);
          return;
        default:
      }
    }
  }

  private void onPressStartKey(char key) {
    if (key == '5' || key == 2) {
      setScreen(savedScreen);
      restartMusic(menuMusicId, 0);
    }
  }

  /**
   * Code 0 resumes the current level through Level.onLevelStart, and code 1 returns to the menu.
   */
  private void onContinueKey(char key) {
    switch (key) {
      case 0:
        setScreen((byte) screenID_MainGame);
        Level.onLevelStart(Level.timer);
        break;
      case 1:
        startNewGame();
    }
  }

  /**
   * Code 0 goes to the continue prompt (screen 9), and code 1 returns to the menu.
   */
  private void onGameOverKey(char key) {
    switch (key) {
      case 0:
        setScreen((byte) 9);
        break;
      case 1:
        startNewGame();
    }
  }

  private void onCgSceneKey(char key) {
    if (key == 1) {
      startLevel();
    }
  }

  private void onResultKey(char key) {
    if (key == '5' || key == 2) {
      nextLevel();
    }
  }

  /**
   * Resets the reels only when code 5 or '2' is pressed with selected above 0, or code 6 or '8'
   * with selected below the last item.
   */
  private void onReelKey(char key) {
    switch (key) {
      case 5:
      case '2':
        if (menu.selected > 0) {
          break;
        }
        return;
      case 6:
      case '8':
        if (menu.selected < PagedScroller.itemSizes.length - 1) {
          break;
        }
        return;
      default:
        return;
    }
    resetReel();
  }

  /**
   * Shared key handler for menu pages. The scroller sees the key first; then codes 0, 2 and '5'
   * run the selected entry and code 1 goes back.
   */
  private void handleAction(char key) {
    if (sceneId == 20) {
      this.onReelKey(key);
    }

    this.menu.onKey(key, gameTime);
    switch (key) {
      case 0:
      case 2:
      case '5':
        if (menu.anchor != 1
            && menu.anchor != 3
            && (sceneId != 20 || menu.selected <= getSavedStage())) {
          handleCommand(currentCards[menu.selected]);
        }
        break;
      case 1:
        switch (screenState) {
          case screenID_Menu:
            if (sceneId == 4) {
              return;
            }
            // Back pops one history record if there is one. With resumePending set, it rebuilds
            // the main page instead.
            if (historyIndex >= 0) {
              restoreHistory(0, resumePending);
              resumePending = false;
              return;
            }
            break;
          case screenID_MainGame:
            // During play, back from pages 5, 16, 17 and 18 pops history, and back from page 15
            // returns to play. Other pages ignore it.
            switch (sceneId) {
              case 5:
              case 16:
              case 17:
              case 18:
                restoreHistory(0, false);
                return;
              case 15:
                restoreFlow();
                restartMusic(bgmTrack, 0);
                lastInputTime = System.currentTimeMillis();
                return;
              default:
                return;
            }
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Runs a menu entry by its id from currentCards. On page 0 nothing runs until the first menu
   * animation frame has finished.
   */
  private void handleCommand(int cardId) {
    if (sceneId == 0) {
      if (!menuScene.isFrameDone(0, gameTime)) {
        return;
      }
      if (Mid.musicOn) {
        MusicPlayer.getInstance().stop();
      }
    }
    if (sceneId == 0 && Mid.musicOn) {
      MusicPlayer.getInstance().stop();
    }
    // Page 3 entries are not handled here.
    if (sceneId == 3) {
      return;
    }
    switch (cardId) {
      case 1:
        continueGame();
        return;
      case 2:
        this.changeScene((byte) 2, (byte) 5, 0);
        return;
      case 4:
        this.changeScene((byte) 4, (byte) 1, 0);
        return;
      case 5:
        this.changeScene((byte) 5, (byte) 5, 0);
        return;
      case 7:
        openHelp();
        return;
      case 8:
        confirmExit();
        return;
      case 9:
        confirmReset(true);
        return;
      case 10:
        openStageSelect();
        return;
      case 12:
      case 13:
        resumeGame();
        return;
      case 14:
        showRules();
        return;
      case 15:
        showAbout();
        return;
      case 16:
        showHelpPage();
        return;
      case 21:
        restoreFlow();
        skipTick = true;
        restartMusic(bgmTrack, 0);
        lastInputTime = System.currentTimeMillis();
        return;
      case 22:
        // Only a dialog result of 1 starts over.
        if (TextInputScreen.run(
            1,
            1,
            texts[33].toCharArray(),
            texts[177].toCharArray(),
            font,
            this,
            3) == 1) {
          startNewGame();
          return;
        }
        break;
      case 40:
        this.changeScene((byte) 17, (byte) 5, 0);
        Level.titleScroll = 10;
        return;
      case 41:
        return;
      case 45:
      case 46:
      case 47:
        // Difficulty ids 45 to 47 map to card sets 0 to 2 and apply only when that set is
        // complete. For example, id 46 needs countCards(1) == 6.
        if (countCards(cardId - 45) == cardCapacity[cardId - 45]) {
          Level.player.setDifficulty(cardId - 45);
        }
        break;
      case 65:
        // Entry 65 is stage 0. With a saved stage of 0 it starts level 0 directly; otherwise
        // gotoStage(8) opens the cut-scene screen.
        if (getSavedStage() == 0) {
          level = getSavedStage();
          startLevel();
          return;
        }
        this.gotoStage(8);
        return;
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
        // Ids 66 to 72 are stages 1 to 7. The highest unlocked stage starts directly, and the
        // others go through selectLevel and levelOrder.
        if (getSavedStage() == cardId - 65) {
          level = getSavedStage();
          this.startLevel();
          return;
        }
        this.selectLevel(cardId - 65);
        return;
      default:
        break;
    }
  }

  /**
   * A result of 1 clears running, which ends gameLoop. Any other result returns to the main page.
   */
  private void confirmExit() {
    int dialogResult =
        TextInputScreen.run(
            1,
            1,
            texts[29].toCharArray(),
            texts[8].toCharArray(),
            font,
            this,
            3);
    if (dialogResult == 1) {
      running = false;
      return;
    }
    this.changeScene((byte) 0, (byte) 1, 0);
  }

  /**
   * When ask is false the dialog is skipped and the data is kept as loaded. Either way a confirmed
   * reset enters the cut-scene through gotoStage(8).
   */
  private void confirmReset(boolean ask) {
    int dialogResult = 1;
    if (ask) {
      dialogResult =
          TextInputScreen.run(
              1,
              1,
              texts[11].toCharArray(),
              texts[8].toCharArray(),
              font,
              this,
              3);
    }
    if (dialogResult == 1) {
      if (ask) {
        resetSaveData();
      }
      this.gotoStage(8);
    }
  }

  private void openStageSelect() {
    this.changeScene((byte) 20, (byte) 5, 0);
  }

  /**
   * Reloads the save data. With no stage saved it goes into confirmReset without asking; otherwise
   * it opens page 1 with the reels reset.
   */
  private void continueGame() {
    loadData();
    if (getSavedStage() == -1) {
      confirmReset(false);
      return;
    }
    this.changeScene((byte) 1, (byte) 5, 0);
    resetReel();
  }

  private void openHelp() {
    TextInputScreen.run(
        0,
        1,
        String.valueOf(texts[20]).toCharArray(),
        texts[7].toCharArray(),
        font,
        this,
        4);

    if (Mid.musicOn) {
      restartMusic(menuMusicId, 0);
    }
  }

  private void showAbout() {
    TextInputScreen.run(
        0,
        1,
        texts[18].toCharArray(),
        texts[15].toCharArray(),
        font,
        this,
        4);
  }

  private void showRules() {
    TextInputScreen.run(
        0,
        1,
        texts[17].toCharArray(),
        texts[14].toCharArray(),
        font,
        this,
        4);
  }

  private void showHelpPage() {
    TextInputScreen.run(
        0,
        1,
        texts[19].toCharArray(),
        texts[16].toCharArray(),
        font,
        this,
        4);
  }

  /**
   * Turns music on, then returns to the previous menu page if history exists, or otherwise
   * restarts the title scroll from its beginning.
   */
  private void resumeGame() {
    Mid.musicOn = true;
    if (screenState != screenID_MainGame) {
      restartMusic(menuMusicId, 0);
    }
    lastInputTime = System.currentTimeMillis();
    if (historyIndex >= 0) {
      restoreHistory(0, false);
      return;
    }
    setScreen((byte) screenID_TitleScroll);
    sceneId = 19;
    fadeStart = gameTime;
  }

  private static void restoreFlow() {
    subState = previousSubState;
  }

  /**
   * Saves progress, releases the level, makes sure the menu resources are loaded, and rebuilds the
   * main page, which also clears history.
   */
  private void startNewGame() {
    saveData();
    setLoading(true);
    releaseGame();
    loadMainMenu();
    restartMusic(menuMusicId, 0);
    screenState = screenID_Menu;
    resumePending = true;
    if (Mid.sfxOn) {}
    changeScene((byte) 0, (byte) 1, 0);
  }

  /**
   * The dialogue sub-state ends on code 0.
   */
  private static void resetFlowOnKey(char key) {
    if (key == 0) {
      subState = 0;
    }
  }

  /**
   * During play, code 0 opens pause page 10 and is not passed on. Code 1 opens stats page 15 when
   * no transition is running. Both stop music, and every key except code 0 is then passed to
   * Level.pressKey.
   */
  private void handleMenuKey(char key) {
    switch (key) {
      case 0:
        // Code 0 is ignored while the player is hidden.
        if (Level.hidePlayer) {
          return;
        }
        previousSubState = subState;
        subState = 1;
        changeScene((byte) 10, (byte) 1, 0);
        MusicPlayer.getInstance().stop();
        return;
      case 1:
        if (Level.transition == null) {
          previousSubState = subState;
          subState = 1;
          MusicPlayer.getInstance().stop();
          changeScene((byte) 15, (byte) 5, 0);
        }
        break;
      default:
        break;
    }
    Level.pressKey(key);
  }

  /**
   * Matches the key sequence in cheatCode one key at a time. Any wrong key resets progress to the
   * start, and that wrong key is not tried again as a first key. A full match during play opens the
   * option page (subState 3).
   */
  private void checkCheat(char key) {
    if (Mid.cheatOn) {
      if (key == cheatCode[cheatIndex]) {
        ++cheatIndex;
        if (cheatIndex != cheatCode.length) {
          return;
        }
        if (screenState == screenID_MainGame && subState == 0) {
          subState = 3;
        }
      }
      cheatIndex = 0;
    }
  }

  /**
   * Runs on the calling thread until running is cleared. Each pass measures elapsed time, runs as
   * many 80 ms ticks as it covers, repaints only if a tick ran, and sleeps 5 ms. For example, 170
   * ms accumulated runs two ticks and carries 10 ms.
   */
  public final void gameLoop() {
    keyInput.clear();
    lastFrameTime = System.currentTimeMillis();
    accumulated = 0;
    running = true;
    while (running) {
      frameDirty = false;
      accumulated += tickDelta();
      // Checking running here lets a tick that quits skip the remaining ticks.
      while (accumulated >= DT_MS && running) {
        frameDirty = true;
        updateTick();
        accumulated -= DT_MS;
      }
      if (frameDirty && running) {
        this.repaint();
        this.serviceRepaints();
      }
      try {
        Thread.sleep(5L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    keyInput.clear();
  }

  /**
   * Also moves lastFrameTime forward, so any other caller would take elapsed time away from the
   * loop.
   */
  static long tickDelta() {
    long now = System.currentTimeMillis();
    long delta = now - lastFrameTime;
    lastFrameTime = now;
    totalElapsed += delta;
    return delta < MAX_DT_MS ? delta : MAX_DT_MS;
  }

  /**
   * Replaces occurrences from left to right by cutting the text after each match. For example,
   * "a^b^" gives "a\nb\n". An empty text or empty target is returned unchanged, which also keeps
   * an empty target from looping forever.
   */
  private static String replaceAll(String text, String target, String replacement) {
    if (text.length() == 0) {
      return text;
    } else {
      int targetLength;
      if ((targetLength = target.length()) == 0) {
        return text;
      } else {
        StringBuffer result = new StringBuffer();
        int index;

        while ((index = text.indexOf(target)) != -1) {
          if (index != 0) {
            // index - targetLength + target.length() equals index, so this appends everything
            // before the match.
            result.append(text.substring(0, index - targetLength + target.length()) + replacement);
          } else {
            result.append(replacement);
          }

          text = text.substring(index + targetLength);
        }

        result.append(text);
        return result.toString();
      }
    }
  }

  /**
   * Splits at every separator and turns each empty piece into null. For example, "a,,b," gives a,
   * null, b, null, and a text with no separator gives one element.
   */
  public static String[] split(String text, char separator) {
    Vector parts = new Vector();

    int start = 0;
    int index = text.indexOf(separator);
    while (index >= 0) {
      String part;
      if ((part = text.substring(start, index)).equals("")) {
        part = null;
      }

      parts.addElement(part);
      start = index + 1;
      index = text.indexOf(separator, start);
    }

    String last;
    if ((last = text.substring(start, text.length())).equals("")) {
      last = null;
    }

    parts.addElement(last);
    String[] result = new String[parts.size()];

    for (int i = 0; i < result.length; ++i) {
      result[i] = (String) parts.elementAt(i);
    }

    return result;
  }

  /**
   * Set 0 and the all-weapon option count every slot as owned, and sets past the table own
   * nothing. Otherwise bit slot of cardOwned[cardSet] decides.
   */
  public static boolean canUseCard(int cardSet, int slot) {
    if (cardSet == 0) {
      return true;
    }

    if (optionToggles[2]) { // option all weapon
      return true;
    }

    if (cardSet >= cardCapacity.length) {
      return false;
    }

    if ((cardOwned[cardSet] & 1 << slot) != 0) {
      return true;
    }

    return false;
  }

  /**
   * Counts the owned slots of a set up to its capacity. For example, mask 0b000101 in set 1 gives
   * 2.
   */
  public static int countCards(int cardSet) {
    if (cardSet == 0) {
      return cardCapacity[0];
    }

    if (optionToggles[2]) { // option all weapon
      return cardCapacity[cardSet];
    }

    int count = 0;
    for (int i = 0; i < cardCapacity[cardSet]; i++) {
      if (canUseCard(cardSet, i)) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * The slot index must be 0 to 7 for the bit to fit in the byte.
   */
  public static void markCard(int setID, int index) {
    cardOwned[setID] |= (1 << index);
  }

  private static void clearCardOwned() {
    for (int i = 0; i < cardCapacity.length; i++) {
      cardOwned[i] = 0;
    }
  }

  private static void saveCards() {
    Mid.writeRecord("milu_cards", cardOwned);
  }

  /**
   * Copies the stored masks over cardOwned. If there is no record or reading fails, the masks
   * cleared by resetSaveData stay.
   */
  private static void loadCards() {
    DataInputStream in;
    if ((in = Mid.readRecord("milu_cards")) != null) {
      try {
        in.read(cardOwned);
        return;
      } catch (IOException e) {
        return;
      }
    }
  }

  /**
   * Option page keys. Codes 0 and 2 and the '#' key close the page and return to play, and each
   * digit key acts on the row drawn with that number.
   */
  private void handleOptionKey(char key) {
    switch (key) {
      case 0:
      case 2:
      case '#':
        previousSubState = subState;
        subState = 0;
        break;
      case '0':
        // Free move
        optionToggles[0] = !optionToggles[0];
        return;
      case '1':
      case '7':
        // God mode
        optionToggles[1] = !optionToggles[1];
        return;
      case '2':
      case '8':
        // All weapon
        optionToggles[2] = !optionToggles[2];
        return;
      case '3':
      case '9':
        // Next level
        nextLevel();
        return;
      case '4':
        // Enable all
        for (int i = 0; i < optionToggles.length; i++) {
          optionToggles[i] = true;
        }
        return;
      case '5':
        // Disable all
        for (int i = 0; i < optionToggles.length; i++) {
          optionToggles[i] = false;
        }
        return;
      case '6':
        // Level up
        Game.getPlayer().levelUp();
        return;
      default:
        break;
    }
  }

  /**
   * Called from drawCgScene each frame. It moves to the next cut-scene step every messageDuration
   * ms until step 15.
   */
  private void updateMessage() {
    if (cgIndex != 15 && gameTime - messageStart > messageDuration) {
      setMessage(cgIndex + 1);
    }
  }

  /**
   * One 80 ms step: advance gameTime, handle the queued keys, then update the current screen
   * unless a command set skipTick.
   */
  private void updateTick() {
    gameTime += DT_MS;
    skipTick = false;
    pollInput();
    if (skipTick) {
      return;
    }
    switch (screenState) {
      case screenID_Splash:
        updateIntro();
        return;
      case screenID_Menu:
        updateMenu();
        break;
      case screenID_MainGame:
        if (subState == 0) {
          // Level updates pause while a level is loading or waiting for select.
          if (loading) {
            return;
          }
          if (game != null) {
            game.update();
          }
        }
        return;
      case screenID_TitleScroll: {
        // Uses the same offset formula as drawScrollBg. When the offset reaches 0 the scroll is
        // done, and screen 8 begins with a 1000 ms wait.
        int offset = (int) ((background.getHeight() - 320) - (gameTime - fadeStart) / 20L);
        if (offset <= 0) {
          setScreen((byte) 8);
          sceneId = 19;
          fadeStart = gameTime;
          messageStart = gameTime;
          messageDuration = 1000L;
          return;
        }
        break;
      }
      case 7: // Cutscene
        // The level starts once, and cgIndex then moves to 16 so it is not started again.
        if (15 == cgIndex) {
          startLevel();
          cgIndex++;
        }
        break;
      case 8:
        return;
      default:
        break;
    }
  }

  private static void advanceStage(int step) {
    stageStartTime = gameTime;
    introStage += step;
  }

  private void updateIntro() {
    switch (introStage) {
      case 0:
        this.loadMenuImages();
        advanceStage(1);
        return;
      case 1:
      case 2:
      case 3:
        // Each logo stays at least LOGO_FRAME_TIME. It advances only after drawLogos has painted at
        // least once since it was last reset, so a stage is never skipped before it is shown.
        if (introReady && gameTime - stageStartTime > LOGO_FRAME_TIME) {
          advanceStage(1);
          return;
        }
        break;
      // Stage 4 switches screenState to the menu in the same tick, so it runs only once. Texts
      // load after the font so drawLoading can draw them, and the volume page 4 becomes the first
      // menu page.
      case 4:
        releaseMenuImages();
        this.loadGameImages();
        this.loadMainMenu();
        loadTexts();
        changeScene((byte) 4, (byte) 1, 0);
        screenState = screenID_Menu;
        break;
      default:
        break;
    }
  }

  private void updateMenu() {
    menu.update(gameTime);
  }

  private void pollInput() {
    if (keyInput == null) {
      return;
    }

    // pendingEvent 0 is a press, which goes to dispatchKey and then the cheat check. 1 is a
    // release, which goes to onKeyRelease. Both are marked -100 once handled.
    while (keyInput.hasEvents) {
      char ch = keyInput.readChar();
      switch (keyInput.pendingEvent) {
        case 0:
          dispatchKey(ch);
          // The cheat check sees every pressed key after the normal handler has acted on it.
          checkCheat(ch);
          keyInput.pendingEvent = -100;
          break;
        case 1:
          onKeyRelease(ch);
          keyInput.pendingEvent = -100;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Volume changes happen on key release: on menu screens, on the result screen, and during play
   * while a page is open over the level. During play every release is also passed to Level.
   */
  private void onKeyRelease(char key) {
    switch (screenState) {
      case screenID_Menu:
      case 6:
        menu.cancelScroll();
        adjustVolume(key);
        return;
      case screenID_MainGame:
        if (subState == 1) {
          adjustVolume(key);
        }
        forwardKey(key);
        break;
      default:
        return;
    }
  }

  /**
   * Only queues the key. pollInput handles it on the next tick.
   */
  public final void keyPressed(int keyCode) {
    keyInput.press(keyCode);
  }

  public final void keyReleased(int keyCode) {
    keyInput.release(keyCode);
  }

  public final void pointerDragged(int x, int y) {
  }

  public static void setScreen(byte screen) {
    screenState = screen;
  }

  private static void setFlow(byte state, long time) {
    subState = state;
  }

  private void changeScene(byte scene, byte flags, int anchor) {
    // switch top-level scene and build menu entries
    if (scene == 0) {
      // Entering the main page clears the back-stack and restarts the menu music.
      this.historyIndex = -1;
      if (Mid.musicOn) {
        restartMusic(menuMusicId, 0);
      }
    }

    // A record for the page being left is pushed unless the target is 12, 13, 14 or the same page.
    // It also requires flags bit 4, or volume page 4 opened outside the splash. For example,
    // changeScene(5, 5, 0) from page 0 pushes page 0.
    if (scene != 12
        && scene != 13
        && scene != 14
        && scene != sceneId
        && ((flags & 4) == 4 || scene == 4 && screenState != screenID_Splash)) {
      this.pushHistory();
    }
    sceneId = scene;
    menuFlags = flags;
    int itemCount;
    // Anchor 3 (the score list) always has five rows. Other anchors take their rows from
    // computeLayout.
    if (anchor == 3) {
      itemCount = 5;
    } else {
      this.computeLayout();
      itemCount = currentCards.length;
    }
    int lineHeight = BitmapFont.getLineHeight();
    int[] itemSizes = new int[itemCount];

    for (int i = 0; i < itemCount; ++i) {
      // In a seven-row list with anchor 1, row 5 is a spacer a quarter of a line high. Every other
      // row is one text line high.
      itemSizes[i] = i == 5 && itemCount == 7 && anchor == 1 ? lineHeight / 4 : lineHeight;
    }

    this.menu.setLayout(anchor, this.layoutRect, itemSizes, 8, true, 0, 0, -1);
  }

  /**
   * Pops the top history record and rebuilds that page with its saved selection and scroll offset;
   * with reset true it rebuilds the main page instead. It expects at least one record when reset
   * is false.
   */
  private void restoreHistory(int anchor, boolean reset) {
    if (!reset) {
      int offset = this.historyIndex * 10;
      sceneId = this.history[offset++];
      menuFlags = this.history[offset++];
      // The selection and scroll offset are restored before computeLayout so that setUniformItems
      // receives them.
      this.menu.selected = readInt(this.history, offset);
      this.menu.scrollOffset = readInt(this.history, offset + 4);
      --this.historyIndex;
      this.computeLayout();
      this.menu.setUniformItems(
          anchor,
          this.layoutRect,
          currentCards.length,
          BitmapFont.getLineHeight(),
          8,
          true,
          0,
          this.menu.selected,
          this.menu.scrollOffset);
    } else {
      this.changeScene((byte) 0, (byte) 1, 0);
    }

    if (sceneId == 0 && Mid.musicOn) {
      restartMusic(menuMusicId, 0);
    }
  }

  private void computeLayout() {
    // load card IDs and layout rect for current scene
    short[] cards;
    // Page 3 takes its entries from Mid.menuCodes, page 19 reuses the main page entries, and page
    // 20 the stage list. Page 11 and all other pages index cardIdsByScene.
    switch (sceneId) {
      case 3:
        cards = Mid.menuCodes;
        break;
      case 11:
        cards = cardIdsByScene[sceneId];
        break;
      case 19:
        cards = cardIdsByScene[0];
        break;
      case 20:
        cards = hotkeyCards;
        break;
      default:
        cards = cardIdsByScene[sceneId];
    }

    currentCards = cards;

    // Only page 17 uses the panel height: its list starts 30 pixels below the top of the centered
    // panel. For example, a height of 200 gives 60 + 30 = 90.
    int frameHeight = hudScene.getFrameHeight(8, 0L, true);
    switch (sceneId) {
      case 5:
        layoutRect[0] = 0;
        layoutRect[1] = 75;
        layoutRect[2] = 240;
        layoutRect[3] = 120;
        break;
      case 15:
        layoutRect[0] = 0;
        layoutRect[1] = 176;
        layoutRect[2] = 240;
        layoutRect[3] = 90;
        break;
      case 16:
        layoutRect[0] = 0;
        layoutRect[1] = 49;
        layoutRect[2] = 240;
        layoutRect[3] = 160;
        break;
      case 17:
        layoutRect[0] = 0;
        layoutRect[1] = (320 - frameHeight >> 1) + 30;
        layoutRect[2] = 240;
        layoutRect[3] = 120;
        break;
      case 20:
        layoutRect[0] = 0;
        layoutRect[1] = 125;
        layoutRect[2] = 240;
        layoutRect[3] = 140;
        break;
      default:
        layoutRect[0] = 0;
        layoutRect[1] = 30;
        layoutRect[2] = 240;
        layoutRect[3] = 276;
    }
  }

  private void pushHistory() {
    // The push is dropped when all ten records are in use (historyIndex 9).
    if (this.historyIndex >= 9) {
      return;
    }
    ++this.historyIndex;
    // Record layout: scene and flags first, then selected and scrollOffset as big-endian ints at
    // offsets 2 and 6 of the record.
    int offset = this.historyIndex * 10;
    this.history[offset++] = sceneId;
    this.history[offset++] = menuFlags;
    writeInt(this.history, offset, this.menu.selected);
    writeInt(this.history, offset + 4, this.menu.scrollOffset);
  }

  /**
   * Writes value big-endian at offset..offset+3. For example, 300 becomes bytes 0, 0, 1, 44.
   * readInt below reverses this, and the two must stay matched.
   */
  private static void writeInt(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte) ((value & -16777216) >> 24);
    buffer[offset + 1] = (byte) ((value & 16711680) >> 16);
    buffer[offset + 2] = (byte) ((value & '\uff00') >> 8);
    buffer[offset + 3] = (byte) (value & 255);
  }

  private static int readInt(byte[] buffer, int offset) {
    return (buffer[offset] & 255) << 24
        | (buffer[offset + 1] & 255) << 16
        | (buffer[offset + 2] & 255) << 8
        | buffer[offset + 3] & 255;
  }

  /**
   * Restarts a track from the beginning when music is on and more than minInterval ms have passed
   * since lastInputTime. Every caller here passes 0. The volume is set to its current value before
   * play.
   */
  public static void restartMusic(int track, int minInterval) {
    if (Mid.musicOn && System.currentTimeMillis() - lastInputTime > minInterval) {
      MusicPlayer.getInstance().stop();
      MusicPlayer.getInstance().setVolume(MusicPlayer.getInstance().getVolume());
      MusicPlayer.getInstance().play(track);
      lastInputTime = System.currentTimeMillis();
    }
  }

  /**
   * Start or restart the current level: unloads menu and cutscene resources, creates a new
   * Level instance and loads its data.
   */
  public final void startLevel() {
    setLoading(true);
    unloadMainMenu();
    unloadCgSprites();
    game = new Level(level, this);
    // Cleared so that loadLevelInfo's guard does not skip, since the cut-scene sprites use the
    // same flag.
    resourcesLoaded = false;
    loadLevelInfo();
  }

  private void selectLevel(int index) {
    level = levelFromIndex(index);
    startLevel();
  }

  private static int levelFromIndex(int index) {
    return levelOrder[index];
  }

  /**
   * Advance to next level. Updates save progression, then either shows the ending screen
   * after the last level or releases the current level and starts the next one.
   */
  public final void nextLevel() {
    // increment level, unlock next level
    level++;
    // The unlocked stage only grows, so replaying an earlier level does not lower it.
    if (level > getSavedStage()) {
      setSavedStage(level);
    }
    // Level 8 is past the last entry of levelOrder, so the ending screen shows with a 3000 ms
    // fade.
    if (level == 8) {
      messageStart = gameTime;
      messageDuration = 3000L;
      setScreen((byte) 10);
      return;
    }
    releaseGame();
    startLevel();
  }

  /**
   * Enters cut-scene screen 7 at step 0 with level set to stage. startLevel runs when the scene
   * ends or when code 1 skips it.
   */
  private void gotoStage(int stage) {
    level = stage;
    unloadMainMenu();
    loadCgSprites();
    setMessage(0);
    setScreen((byte) 7);
  }

  /**
   * Each cut-scene step lasts 3000 ms.
   */
  private static void setMessage(int index) {
    messageStart = gameTime;
    cgIndex = index;
    messageDuration = 3000L;
  }

  // in-game scene
  private void drawByState(Graphics g) {
    switch (subState) {
      case 0:
        // Camera mode 1 skips the clear; other modes clear to a dark fill before the level draws.
        if (Level.cameraMode != 1) {
          g.setColor(1118481);
          g.fillRect(0, 0, 240, 320);
        }
        game.render(g);
        if (!Level.hidePlayer) {
          drawSoftKeys(g, 640);
        }
        break;
      // Sub-state 1 draws the paused level under the page: 4 is volume, 10 the pause panel, 15
      // stats and 17 level titles.
      case 1:
        game.render(g);
        switch (sceneId) {
          case 4:
            drawVolumeScreen(g);
            g.setClip(0, 0, 240, 320);
            drawSoftKeys(g, 1);
            return;
          case 10:
            g.setClip(60, 100, 120, 120);
            g.setColor(-16753993);
            g.fillRect(60, 100, 120, 120);
            hudScene.drawFrame(g, 6, System.currentTimeMillis(), 120, 168, 0, true);
            break;
          case 15:
            Level.drawStatsScreen(g);
            break;
          case 17:
            Level.drawLevelTitle(g, menu.selected);
            break;
        }
        this.drawMenu(g, menu);
        drawSoftKeys(g, menuFlags);
        break;
      case 3:
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        int lineY = 20;

        // Seven rows: three toggles, three actions, and a last row showing Player.level.
        // optionLabels must keep optionToggles.length + 4 entries.
        for (int i = 0; i < optionToggles.length + 4; ++i) {
          font.drawText(g, i + " " + optionLabels[i], 5, lineY, 0);
          if (i < optionToggles.length) {
            font.drawText(g, optionToggles[i] ? "On" : "Off", 120, lineY, 0);
          } else if (i == optionToggles.length + 3) {
            font.drawText(g, "" + Player.level, 120, lineY, 0);
          }
          lineY += 14;
        }

        font.drawText(g, texts[23], 0, 320, 0);
        break;
      case 10:
        game.render(g);
        Level.drawDialogue(g);
        drawSoftKeys(g, 1);
    }
    // Level.drawFlash runs after every sub-state except the early return of the volume page.
    Level.drawFlash(g);
  }

  /**
   * The sprite and the text fade in together using fadeAlpha(0). The tint is reset afterwards so
   * later text is drawn unfaded.
   */
  private void drawGameOver(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (this.gameOverSprite != null) {
      this.gameOverSprite.draw(
          g,
          0,
          System.currentTimeMillis(),
          120,
          160,
          0,
          true,
          fadeAlpha(0));
      font.palette.tint = fadeAlpha(0);
      font.drawBlock(g, texts[131], 10, 160, 220, 160, Graphics.VCENTER | Graphics.HCENTER);
      font.palette.tint = 0;
    }
    drawSoftKeys(g, 260);
  }

  private void drawEnding(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (this.endingSprite != null) {
      this.endingSprite.draw(
          g,
          0,
          System.currentTimeMillis(),
          120,
          106,
          0,
          true,
          fadeAlpha(0));
      font.palette.tint = fadeAlpha(0);
      font.drawBlock(
          g,
          texts[175],
          10,
          320 - 160,
          240 - 20,
          106,
          Graphics.VCENTER | Graphics.HCENTER);
      font.palette.tint = 0;
    }
    drawSoftKeys(g, 128);
  }

  /**
   * Each sprite covers three steps: step % 3 of 0 fades in, 1 holds and 2 fades out, and the
   * caption texts[124 + step/3] shares the sprite's tint. For example, step 7 draws sprite 2 fully
   * shown with caption 126.
   */
  private void drawCgScene(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (cgIndex < 15) {
      if (cgIndex % 3 == 0) {
        this.cgSprites[cgIndex / 3]
            .draw(
                g,
                0,
                System.currentTimeMillis(),
                120,
                160,
                0,
                true,
                fadeAlpha(0));
        font.palette.tint = fadeAlpha(0);
      } else if (cgIndex % 3 == 1) {
        this.cgSprites[cgIndex / 3]
            .draw(
                g,
                0,
                System.currentTimeMillis(),
                120,
                160,
                0,
                true);
        font.palette.tint = 0;
      } else if (cgIndex % 3 == 2) {
        this.cgSprites[cgIndex / 3]
            .draw(
                g,
                0,
                System.currentTimeMillis(),
                120,
                160,
                0,
                true,
                fadeAlpha(1));
        font.palette.tint = fadeAlpha(1);
      }
      font.drawBlock(g,
          texts[124 + cgIndex / 3],
          10,
          160,
          220,
          160,
          Graphics.VCENTER | Graphics.LEFT);
      font.palette.tint = 0;
    }
    drawSoftKeys(g, 16);
    // Advancing the step from paint ties cut-scene timing to frames being drawn.
    updateMessage();
  }

  /**
   * Centers the wrapped prompt vertically using 14 pixels per line and 5 between lines. For
   * example, 3 lines give 52 pixels and y 134.
   */
  private static void drawContinuePrompt(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    font.setPalette(0);
    short[][] lines;
    int textHeight =
        (lines = font.wrapLines(texts[123].toCharArray(), 220)).length * 14 + (lines.length - 1) * 5;
    font.drawBlock(g, texts[123], 10, 320 - textHeight >> 1, 220, 160, 1);
    drawSoftKeys(g, 96);
  }

  private static void drawPressStart(Graphics g) {
    g.setColor(0);
    g.setClip(0, 0, 240, 320);
    g.fillRect(0, 0, 240, 320);
    if (frameCounter % 10 < 7) {
      font.drawBlock(g, texts[28], 0, 0, 240, 320, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Returns white with an alpha that rises from 0 to 255 over messageDuration ms in mode 0, or
   * falls from 255 to 0 in other modes. For example, 1500 ms into 3000 gives alpha 127, which is
   * 0x7FFFFFFF.
   */
  private static int fadeAlpha(int mode) {
    int alpha;
    if ((alpha = (int) (255L * (gameTime - messageStart) / messageDuration)) > 255) {
      alpha = 255;
    }
    if (mode == 0) {
      return 0xffffff | alpha << 24;
    } else {
      return 0xffffff | (255 - alpha) << 24;
    }
  }
}
