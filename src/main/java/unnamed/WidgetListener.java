package unnamed;

// This class specifies an interface for a sprite listener object.
public interface WidgetListener {
	// Handles an event of the given sprite.
	public void handle(Sprite s, Object v, boolean isPointer, int key, int y, float value, boolean isReverse);

}
