package z.playw.template;

/**
 * One actor's part in a zone: its record index, its class id (0 = camera) and its key frames.
 */
public final class Track {
	public int actorId, actorType;
	public InputState[] inputStates;
}
