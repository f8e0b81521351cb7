package unnamed;

// This class specifies an interface for a sprite listener object.
public interface WidgetListener {
	// Draws the given sprite at x, y into target, in place of Sprite.draw.
	public void handle(Sprite s, Object target, boolean isOffScreen, int x, int y, float dt, boolean flash);

}
