package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Window;

/**
 * The scene host of a page: its scenes, named objects, images and parameters.
 */
public class SceneState extends Window {
	// The scenes of the page, bottom first.
	public NamedMemoryBlock children = new NamedMemoryBlock(8, "SceneState.children");
	public ResourceManager resources = new ResourceManager();
	public Sprite focusedSprite;
	// The page being loaded; nothing is drawn for it meanwhile.
	public static SceneState next;

	// Scenes, images and sounds by name.
	ObjectMap objects = new ObjectMap(32);
	PropertyTable parameters = new PropertyTable();

	public final Object findScene(String name) {
		// Answers any named object, not only scenes.
		return objects.get(name);
	}

	public final void putObject(String name, Object o) {
		objects.put(name, o);
		if (o instanceof Scene) {
			Scene scene = (Scene) o;
			scene.name.set(name);
			scene.viewport = this;
			// Scenes draw into the desktop back buffer.
			scene.canvas = Application.desktop.backBuffer;
			// Scenes are stacked in the order they were put.
			children.add(scene);
		}
	}

	public final AnimatedImage loadAnimatedImage(String name) {
		Object o = objects.get(name);
		// null when the name is missing or names something other than an image.
		return o instanceof AnimatedImage ? (AnimatedImage) o : null;
	}

	public final PropertyTable getParameters() {
		return parameters;
	}
}
