package unnamed;

// Told when the focus of a scene moves from one sprite to another (either may be null).
public interface ChartListener {
	/**
	 * GameCanvas calls this only when leave and enter differ.
	 */
	public void onFocusChanged(Sprite leave, Sprite enter);
}
