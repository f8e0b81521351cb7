package unnamed;

/**
 * The animation state of an MNG stream: the MHDR frame size and clock, and the delay of the next
 * frame.
 */
public final class PngState {

	/**
	 * The MHDR frame size, copied into each frame's state by copyState.
	 */
	public int width;
	public int height;
	// MHDR ticks per second
	public float ticksPerSecond;
	// FRAM delay of the next frame, in ticks
	public float frameDelay = 1;
}
