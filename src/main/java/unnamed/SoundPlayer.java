package unnamed;

/**
 * The game's sound output: the effects playing now, and the sound switch.
 */
public final class SoundPlayer {
	/**
	 * Read by SoundEffect.play; switching it off stops no sound already playing.
	 */
	static boolean enabled = true;

	// The effects started since the last stopAll.
	public NamedMemoryBlock mixer = new NamedMemoryBlock(4, "SoundPlayer.mixer");

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public final synchronized void stopAll() {
		for (int i = 0; i < mixer.count; ++i) {
			((SoundEffect) mixer.elementAt(i)).stop();
		}
		// Effects must be added again to be stopped by the next stopAll.
		mixer.clear();
	}

	public final void pause() {
		stopAll();
	}

	// The effects are short: nothing stopped by pause is played again.
	public final void resume() {
	}

	public final void close() {
		stopAll();
	}
}
