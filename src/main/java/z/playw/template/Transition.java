package z.playw.template;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one scripted zone (Config). Each track is a list of key frames (InputState, 10 bytes in
 * the scene file), read as:
 *   limit      key time in ms from the zone's first tick; keys in ascending order
 *   count      world x in px; on a camera track (actorType 0) the world point at the screen centre
 *   offset     world y in px, likewise
 *   mode       animation index of the actor from this key on (ignored on a camera track)
 *   selection  portrait (Level.characterSprite index) beside this key's dialogue line
 *   flags bit0 (enabled) mirror the actor; bit1 (visible) draw it; bit2 (active) loop its animation;
 *         bit3 (ready) move linearly to the next key's position, otherwise stay put until it
 *   lastKey    on reaching the key, show GameCanvas.texts[zoneId + lastKey] and wait for the left
 *              soft key; -1 = no line
 * Before its first key a track holds its first key. The zone ends on the tick after the last key
 * of every track has been reached.
 */
public final class Transition {

	private final Config zone;
	private final GameCanvas game;
	/** Per track: keys reached so far and the current world position. */
	private final int[] reached, posX, posY;
	/** Per actor track: a player of the actor's animation, restarted at every key. */
	private final AnimationPlayer[] players;
	private long startTime = -1;

	public Transition(Config zone, int levelNumber, GameCanvas game) {
		this.zone = zone;
		this.game = game;
		int n = zone.tracks == null ? 0 : zone.tracks.length;
		reached = new int[n];
		posX = new int[n];
		posY = new int[n];
		players = new AnimationPlayer[n];
		for (int j = 0; j < n; j++) {
			if (zone.sprites[j] != null) {
				players[j] = new AnimationPlayer(zone.sprites[j].animation);
			}
		}
	}

	/** @return true while the zone is playing, false once it is over */
	public boolean update(long timer) {
		// The player stays hidden on every tick while the zone plays.
		Level.hidePlayer = true;
		// The zone clock starts on the first update, not at construction.
		if (startTime < 0) {
			startTime = timer;
		}
		long t = timer - startTime;
		boolean playing = false;
		for (int j = 0; j < reached.length; j++) {
			InputState[] keys = zone.tracks[j].inputStates;
			if (keys == null) {
				continue;
			}
			// Several keys can be passed in one tick; each one restarts the animation and may open
			// its dialogue line.
			while (reached[j] < keys.length && keys[reached[j]].getLimit() <= t) {
				InputState key = keys[reached[j]++];
				if (players[j] != null) {
					players[j].reset();
				}
				if (key.getLastKey() >= 0) {
					TextInputScreen.runPreselected(0, 4, GameCanvas.texts[zone.zoneId + key.getLastKey()].toCharArray(),
							new char[0], GameCanvas.font, game, 1, key.getSelection(), 0);
				}
			}
			// The zone keeps playing until t passes the last key; this needs every track with keys
			// to have at least one.
			playing |= t <= keys[keys.length - 1].getLimit();

			// Before the first key is reached, index 0 holds the first key's position.
			InputState key = keys[Math.max(reached[j] - 1, 0)];
			posX[j] = key.getCount();
			posY[j] = key.getOffset();
			// Between two keys, next's limit is above t, which is at least key's limit, so span is
			// never 0. For example, x 100 at 0 ms and x 200 at 1000 ms give x 125 at t 250.
			if (key.isReady() && reached[j] > 0 && reached[j] < keys.length) {
				InputState next = keys[reached[j]];
				long span = next.getLimit() - key.getLimit();
				posX[j] += (int) ((next.getCount() - key.getCount()) * (t - key.getLimit()) / span);
				posY[j] += (int) ((next.getOffset() - key.getOffset()) * (t - key.getLimit()) / span);
			}
			if (zone.tracks[j].actorType == 0) {
				// The point sits at screen (120, 160), the middle of the 240x320 view, with the
				// camera clamped to the map.
				Level.cameraX = Math.max(Level.minX, Math.min(posX[j] - 120, Level.minX + Level.mapWidth - Level.viewWidth));
				Level.cameraY = Math.max(Level.minY, Math.min(posY[j] - 160, Level.minY + Level.mapHeight - Level.viewHeight));
				Level.map.updateVisibleRegion(Level.cameraX, Level.cameraY, false);
			}
		}
		return playing;
	}

	/** Paints the zone's actors over the map Level has drawn. */
	public void draw(Graphics g, int cameraX, int cameraY, long timer) {
		g.setClip(0, 0, 240, 320);
		for (int j = 0; j < players.length; j++) {
			InputState[] keys = zone.tracks[j].inputStates;
			if (players[j] == null || keys == null) {
				continue;
			}
			InputState key = keys[Math.max(reached[j] - 1, 0)];
			if (key.isVisible()) {
				players[j].drawFrame(g, key.getMode(), timer, posX[j] - cameraX, posY[j] - cameraY,
						key.isEnabled() ? 2 : 0, key.isActive());
			}
		}
	}
}
