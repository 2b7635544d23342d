package z.playw.template;

/**
 * One scripted event zone as Level.loadZones reads it. zoneId is the zone's text base (dialogue
 * line n is GameCanvas.texts[zoneId + n]); tracks and sprites are parallel, and sprites[j] is the
 * actor's AnimationPlayer, or null on a camera track (actorType 0).
 */
public final class Config {
	public int zoneId;
	public Track[] tracks;
	/**
	 * Same length as tracks; Transition indexes both with the same j.
	 */
	public AnimationPlayer[] sprites;
}
