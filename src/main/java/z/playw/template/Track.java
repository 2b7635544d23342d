package z.playw.template;

/**
 * Plain holder of two ints and an array of input states.
 */
public final class Track {
	public int start, end;
	public InputState[] items;
}
