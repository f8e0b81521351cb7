package unnamed;

import java.util.Vector;

/**
 * Loads the images of a page and keeps them, so that they can all be released with the page.
 */
public final class ResourceManager {
	private final Vector images = new Vector();

	public final AnimatedImage loadImage(String dir, String file, boolean keepPixels) {
		AnimatedImage image = new AnimatedImage(ResourcePathBuilder.build(dir, file), keepPixels, false);
		images.addElement(image);
		return image;
	}

	// Hands every frame of every loaded image back to its memory pool.
	final void release() {
		// Only the frames go back to their pools; the images themselves are just dropped from the
		// list below.
		for (int i = images.size() - 1; i >= 0; --i) {
			AnimatedImage image = (AnimatedImage) images.elementAt(i);
			// An image holds either a frames array or a single frame.
			if (image.frames != null) {
				for (int j = 0; j < image.frames.length; ++j) image.frames[j].release();
			}
			else if (image.frame != null) image.frame.release();
		}
		images.removeAllElements();
	}
}
