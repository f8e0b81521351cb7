package unnamed;

/**
 * A named group of a SceneNode; the node keeps and disposes it.
 */
public class BoardCell {
	public LocalizedText name = LocalizedText.obtain();
	public SceneNode scene;

	/**
	 * A second dispose finds name null and only clears scene again.
	 */
	public void dispose() {
		if (name != null) {
			name.release();
			name = null;
		}
		scene = null;
	}
}
