package unnamed;

// The focus-drawing hook of a scene.
public interface SceneListener {
	// Answers true when it has drawn the focus itself, so the default focus frame is skipped.
	public boolean handleScene(Scene scene, Sprite focused, float dt);
}
