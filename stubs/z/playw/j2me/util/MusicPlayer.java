/*
 * Small working replacement for the maker's library class z.playw.j2me.util.MusicPlayer
 * (the original can't be had), written from the game's callers.
 * One MIDI track (standard MIDI file resource) is loaded at a time; each loadTrack gives a new id.
 * Every media failure (no sound device, emulator quirks) is swallowed so the game goes on silent.
 */
package z.playw.j2me.util;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    private static final MusicPlayer instance = new MusicPlayer();

    private Player player;
    private int loadedId;
    private int lastId;
    private int volume = 60;
    private String track;

    private MusicPlayer() {
    }

    public static MusicPlayer getInstance() {
        return instance;
    }

    /** Loads the MIDI resource, replacing any loaded track; the id is returned even on failure. */
    public int loadTrack(String name) {
        close();
        loadedId = ++lastId;
        track = name;
        try {
            InputStream in = MusicPlayer.class.getResourceAsStream("/" + name);
            if (in != null) {
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                player.prefetch();
            }
        } catch (Throwable e) {
            close();
        }
        return loadedId;
    }

    /** Starts the loaded track, looping forever; other ids are ignored. */
    public void play(int id) {
        if (id != loadedId || player == null) {
            return;
        }
        try {
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(-1);
            }
            applyVolume();
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /** The resource name the last loadTrack asked for (whether or not the device could play it). */
    public String getTrack() {
        return track;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int v) {
        volume = v < 0 ? 0 : (v > 100 ? 100 : v);
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            try {
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            } catch (Throwable e) {
            }
        }
    }
}
