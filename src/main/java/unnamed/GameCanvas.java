package unnamed;

import java.util.Vector;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

/**
 * A page loaded from a text file in GUI/: one entry a line, each line key:value pairs. A line
 * with image: names an image, sound: a sound, scene: a scene, sprite: a sprite of the scene
 * above it; any other line holds page parameters.
 */
public class GameCanvas extends SceneState {
	public static boolean fastMode;
	// The page hit-tests pointer input only when set.
	public boolean captureInput;
	// Numbers in the page file are design units passed through Desktop.scaleToView.
	public boolean scaled = true;
	public boolean gameRunning;
	public int pendingKey, focusIndex = -1;

	private String pageName, base;
	private long lastFrame;

	// A page switch holds the lock that Desktop.paint holds, so no frame draws a page half gone.
	public final void loadPage(String base, String file) {
		synchronized (Application.desktop) {
			// While next is this, onDraw and onDrawPaused draw nothing, so a half-built page never
			// shows.
			next = this;
			release();
			this.base = base;
			pageName = file;
			LocalizedText text = readText(ResourcePathBuilder.build(base, file));
			onLoad(text);
			text.release();
			// onShow runs only after next is cleared, so it sees a page that draws.
			next = null;
			onShow();
		}
	}

	public void onLoad(LocalizedText page) {
		PropertyTable t = new PropertyTable();
		Scene scene = null;
		LocalizedText v;
		Vector lines = ResourcePathBuilder.lines(page);
		for (int i = 0; i < lines.size(); ++i) {
			LocalizedText line = (LocalizedText) lines.elementAt(i);
			t.load(line);
			if ((v = t.getToken("scene")) != null) {
				// mode 1: the scene frames its focused sprite
				scene = new Scene(number(t, "x"), number(t, "y"), number(t, "w"), number(t, "h"), color(t, "color", -1),
						image(t, "image"), color(t, "focusColor", 0), 0, 0, 1);
				scene.visible = t.getBoolean("visible", true);
				putObject(v.toString(), scene);
			}
			else if ((v = t.getToken("sprite")) != null) {
				// A sprite line that comes before any scene line is dropped.
				if (scene != null) {
					Sprite s = new Sprite(number(t, "x"), number(t, "y"), number(t, "w"), number(t, "h"));
					s.setImages(image(t, "image"), image(t, "focusImage"), image(t, "pressedImage"));
					LocalizedText text = t.getToken("text");
					if (text != null) s.setText(text.toString());
					s.textColor = color(t, "textColor", 0);
					s.textColorAlt = color(t, "textColorAlt", 0);
					s.bgColor = color(t, "color", -1);
					s.borderColor = color(t, "border", -1);
					s.align = t.getInt("align", 0);
					s.state = t.getInt("state", 0);
					s.id = t.getInt("id", 0);
					s.focusable = t.getBoolean("focusable", true);
					s.visible = t.getBoolean("visible", true);
					scene.addSprite(v.toString(), s);
					// The scene's focused sprite is the last of its lines marked focus.
					if (t.getBoolean("focus", false)) scene.focusedChart = s;
				}
			}
			else if ((v = t.getToken("image")) != null) {
				putObject(v.toString(), resources.loadImage(base, t.getToken("file").toString(), false));
			}
			else if ((v = t.getToken("sound")) != null) {
				putObject(v.toString(), new SoundEffect(base + t.getToken("file").toString()));
			}
			else parameters.load(line);
			// The table is cleared for each line, so keys never carry over to the next line.
			t.clear();
			line.release();
		}
	}

	// A number of the line, scaled when the page is.
	private int number(PropertyTable t, String key) {
		int value = t.getInt(key, 0);
		return scaled ? Desktop.scaleToView(value) : value;
	}

	// A hexadecimal colour of the line; -1 is none.
	private static int color(PropertyTable t, String key, int defaultValue) {
		LocalizedText v = t.getToken(key);
		if (v == null || v.contentEquals("")) return defaultValue;
		// An explicit -1 means none, even where the default is a colour.
		if (v.contentEquals("-1")) return -1;
		return t.getIntAlt(key, defaultValue);
	}

	// The page's image named by the line; an empty or unknown name is none.
	private AnimatedImage image(PropertyTable t, String key) {
		LocalizedText v = t.getToken(key);
		return v != null ? loadAnimatedImage(v.toString()) : null;
	}

	private static LocalizedText readText(String path) {
		String text = ResourcePathBuilder.readText(path);
		if (text == null) {
			Application.resourceNotFoundException(path);
			// A missing file is reported and loaded as an empty page.
			text = "";
		}
		return LocalizedText.of(text);
	}

	public void release() {
		synchronized (Application.desktop) {
			// onHide runs only while a page is loaded, so a second release skips it.
			if (pageName != null) onHide();
			pageName = null;
			gameRunning = false;
			for (int i = children.count - 1; i >= 0; --i) {
				Scene scene = (Scene) children.elementAt(i);
				for (int j = scene.sprites.count - 1; j >= 0; --j) {
					Sprite s = (Sprite) scene.sprites.elementAt(j);
					// Each sprite's name and text are given back before the sprite list is freed.
					s.name.release();
					s.getText().release();
				}
				scene.sprites.free();
				scene.dispose();
			}
			children.clear();
			objects.clear();
			resources.release();
			parameters.clear();
			focusedSprite = null;
			focusIndex = -1;
		}
	}

	public final String getPageName() {
		return pageName;
	}

	public final Sprite findGameSprite(String name) {
		for (int i = 0; i < children.count; ++i) {
			Sprite s = ((Scene) children.elementAt(i)).findChart(name);
			if (s != null) return s;
		}
		return null;
	}

	public final Sprite getFocusedChart() {
		return focusedSprite;
	}

	public final boolean isChecked(String name) {
		Sprite s = findGameSprite(name);
		return s != null && s.toggled == 1;
	}

	public final SoundEffect findSound(String name) {
		Object o = objects.get(name);
		return o instanceof SoundEffect ? (SoundEffect) o : null;
	}

	public final void playTransition() {
		showModal();
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onStateChanged(Sprite chart, boolean active) {
	}

	public void updateLogic(float dt) {
	}

	public void renderFrame(float dt) {
	}

	public void onDraw() {
		if (next == this) return;
		long now = System.currentTimeMillis();
		// dt is in seconds; the first frame after a start, or after a stop outside a modal, has dt
		// 0.
		float dt = lastFrame != 0 ? (now - lastFrame) / 1000f : 0;
		lastFrame = now;
		animator.update(dt);
		if (gameRunning) updateLogic(dt);
		drawScenes(dt);
		renderFrame(dt);
	}

	public void onDrawPaused() {
		if (next == this) return;
		// A stopped page starts its next running frame with dt 0.
		if (!modal) lastFrame = 0;
		drawScenes(0);
	}

	private void drawScenes(float dt) {
		for (int i = 0; i < children.count; ++i) {
			Scene scene = (Scene) children.elementAt(i);
			if (scene.visible) {
				scene.paint();
				// Hidden scenes neither draw nor advance their animation.
				scene.animate(dt);
			}
		}
	}

	public void onPointerEvent(int type, int x, int y) {
		if (!captureInput) return;
		if (type == 1) {
			// The topmost visible scene under the point decides the focus.
			Scene scene = null;
			// Scenes are searched last to first, because later scenes draw on top.
			for (int i = children.count - 1; i >= 0 && scene == null; --i) {
				Scene c = (Scene) children.elementAt(i);
				if (c.visible && contains(c.getX(), c.getY(), c.width, c.height, x, y)) scene = c;
			}
			Sprite hit = null;
			int index = -1;
			if (scene != null) {
				// A fixedPosition scene places its sprites in screen coordinates; other scenes
				// place them relative to the scene.
				int ox = scene.fixedPosition ? 0 : scene.getX(), oy = scene.fixedPosition ? 0 : scene.getY();
				NamedMemoryBlock sprites = scene.sprites;
				// With no hit the loop leaves index at -1, which becomes focusIndex.
				for (index = sprites.count - 1; index >= 0; --index) {
					Sprite s = (Sprite) sprites.elementAt(index);
					if (s.visible && s.focusable && contains(ox + s.x, oy + s.y, s.width, s.height, x, y)) {
						hit = s;
						break;
					}
				}
			}
			// A press outside every focusable sprite clears the focus.
			focusedSprite = hit;
			focusIndex = index;
			if (scene != null) {
				Sprite old = scene.focusedChart;
				scene.focusedChart = hit;
				if (old != hit && scene.focusListener != null) scene.focusListener.onFocusChanged(old, hit);
			}
		}
		else if (type == 0) {
			Sprite s = focusedSprite;
			// Only a focused sprite with state 2 toggles, and only on a type 0 event.
			if (s != null && s.state == 2) {
				s.toggled = s.toggled == 1 ? 0 : 1;
				onStateChanged(s, s.toggled == 1);
			}
		}
	}

	private static boolean contains(int rx, int ry, int rw, int rh, int x, int y) {
		// The right and bottom edges are outside: a rect 10 wide at 0 holds x 0 to 9.
		return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
	}

	public void onKeyEvent(int type, int key) {
		// Only the latest type 1 key is kept; earlier ones are overwritten.
		if (type == 1) pendingKey = key;
	}
}
