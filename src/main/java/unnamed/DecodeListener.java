/*
 * Copies a decoded LCDUI Image into the PixelImage given at construction.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Takes a decoded JPEG image into a PixelImage.
 */
public final class DecodeListener {

	private final PixelImage image;

	public DecodeListener(PixelImage image) {
		this.image = image;
	}

	public void imageDecoded(Image decoded) {
		int width = decoded.getWidth(), height = decoded.getHeight();
		// The target is sized to the decoded image first, so getRGB, with a scan length of width,
		// fills it from its offset.
		image.init(width, height, true);
		decoded.getRGB(image.pixels, image.offset, width, 0, 0, width, height);
	}
}
