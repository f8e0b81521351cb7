package unnamed;

/**
 * Counts the frames of a running window and works out its frame rate once every sample interval.
 */
public class Animator {
	protected boolean flash;
	public int sampleIntervalMs;
	private long sampleStart;
	private int frames, fps;

	public Animator() {
		this(1000);
	}

	public Animator(int sampleIntervalMs) {
		this.sampleIntervalMs = sampleIntervalMs;
		sampleStart = System.currentTimeMillis();
	}

	public void start() {
		sampleStart = System.currentTimeMillis();
		frames = 0;
		fps = 0;
	}

	public void update(float dt) {
		++frames;
		if (sampleIntervalMs <= 0) return;
		long now = System.currentTimeMillis();
		long elapsed = now - sampleStart;
		if (elapsed >= sampleIntervalMs) {
			fps = (int) (frames * 1000L / elapsed);
			frames = 0;
			sampleStart = now;
		}
	}

	public final int getFps() {
		return fps;
	}

	public void dispose() {
	}
}
