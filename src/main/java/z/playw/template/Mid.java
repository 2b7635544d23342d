package z.playw.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It creates the GameCanvas, shows it and runs its game loop on a thread of its own;
 * when the loop ends because Exit was confirmed, the MIDlet is destroyed. It also keeps the
 * user's switches and the record stores the game saves to.
 */
public class Mid extends MIDlet implements Runnable {
  static Mid instance;
  static GameCanvas canvas;

  /** The sound switch: set by the sound screen, read before any music plays. */
  public static boolean musicOn = false;
  public static boolean sfxOn = false;
  /** Lets the key code typed during play open the options page. */
  public static boolean cheatOn = false;

  /** Row codes and captions of menu scene 3, which the MIDlet supplies instead of lang.dat. */
  public static short[] menuCodes = {0};
  public static String[] labelTexts = {"English"};
  public static String[] titleTexts = {"Language"};
  public static int titleIndex = 0;

  protected void startApp() {
    // startApp runs again after a pause, but only the first call builds the canvas and starts the
    // loop thread.
    if (canvas == null) {
      instance = this;
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(this).start();
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Clearing the flag ends gameLoop, after which run calls notifyDestroyed.
    GameCanvas.running = false;
  }

  public void run() {
    canvas.gameLoop();
    notifyDestroyed();
  }

  /** The trailer stage hands over to stage 0 (GameCanvas.level is already -1 here). */
  public void endTrailer() {
    canvas.nextLevel();
  }

  /** Stores data as record 1 of the named store, creating the store if needed. */
  public static void writeRecord(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      // The store only ever holds record 1: the first write adds it (record ids start at 1), and
      // later writes overwrite it.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Record 1 of the named store, or null when the store is missing or empty. */
  public static DataInputStream readRecord(String name) {
    try {
      // A missing store makes openRecordStore throw instead of creating it; the catch returns
      // null.
      RecordStore rs = RecordStore.openRecordStore(name, false);
      byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
      rs.closeRecordStore();
      return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    } catch (Exception e) {
      return null;
    }
  }
}
