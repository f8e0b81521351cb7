package unnamed;

/**
 * Counts the frames of a running window and works out its frame rate from the frames and the
 * running time update is handed, once every sample interval of running time.
 */
public class Animator {
	protected boolean flash;
	public int sampleIntervalMs;
	private float sampleTime;
	private int frames, fps;

	public Animator() {
		this(1000);
	}

	public Animator(int sampleIntervalMs) {
		this.sampleIntervalMs = sampleIntervalMs;
	}

	// A window starts running: the sample goes on, as only the time of drawn frames counts.
	public void start() {
	}

	/**
	 * dt is in seconds. Example: 30 frames of 1/30 s with a 1000 ms interval give fps 30.
	 */
	public void update(float dt) {
		++frames;
		sampleTime += dt;
		// With an interval of zero or less, no sample is taken and getFps keeps its last value.
		if (sampleIntervalMs > 0 && sampleTime * 1000 >= sampleIntervalMs) {
			fps = (int) (frames / sampleTime);
			frames = 0;
			sampleTime = 0;
		}
	}

	public final int getFps() {
		return fps;
	}

	public void dispose() {
	}
}
