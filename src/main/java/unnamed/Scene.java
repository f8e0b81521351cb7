package unnamed;

/**
 * A layer of a page: a rectangle with a background and the sprites drawn on it.
 */
public class Scene extends SceneNode {
	public NamedMemoryBlock sprites = new NamedMemoryBlock(16, "Scene.sprites");
	public Sprite focusedChart;
	public boolean fixedPosition, focusVisible = true;
	public int focusColor, packedOffset, mode;
	// Draws each sprite instead of Sprite.draw when set.
	public WidgetListener listener;
	// Draws the focus instead of the default focus frame when it answers true.
	public SceneListener sceneListener;
	// Told of focus changes in this scene.
	public ChartListener focusListener;

	public Scene(int x, int y, int w, int h, int fillColor, AnimatedImage background, int focusColor, int labelOffsetX, int labelOffsetY, int mode) {
		offsetX = x;
		offsetY = y;
		width = w;
		height = h;
		this.fillColor = fillColor;
		this.background = background;
		this.focusColor = focusColor;
		// Each half holds its offset plus 10000 (see OverlayPainter).
		packedOffset = ((labelOffsetX + 10000) << 16) | (labelOffsetY + 10000);
		this.mode = mode;
		animator = new OverlayPainter(this);
	}

	public final void addSprite(String name, Sprite s) {
		// The name set here is what findChart matches.
		s.name.set(name);
		s.scene = this;
		sprites.add(s);
	}

	public final Sprite findChart(String name) {
		// The match goes through Sprite.equals with a String.
		return (Sprite) sprites.getByName(name);
	}

	// Sets each sprite's hitOffset to the origin the scene draws it from.
	public final void update() {
		// A fixed scene draws its sprites from the origin.
		int ox = fixedPosition ? 0 : getX(), oy = fixedPosition ? 0 : getY();
		for (int i = sprites.count - 1; i >= 0; --i) ((Sprite) sprites.elementAt(i)).hitOffset.set(ox, oy);
	}
}
