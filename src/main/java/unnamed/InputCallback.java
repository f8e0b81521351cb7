package unnamed;

/** Hears the input pad close: the typed text, and whether it was accepted. */
public interface InputCallback {
	/**
	 * ok tells whether the text was accepted; the text is passed either way.
	 */
	public void onClose(Sprite owner, String text, boolean ok, String title);
}
