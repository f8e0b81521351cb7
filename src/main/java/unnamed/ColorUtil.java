package unnamed;

public final class ColorUtil {

	public static int rgb(int r, int g, int b) {
		// Channels are masked, so an out-of-range value such as 256 wraps to 0.
		return (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	/** The luma of a colour, 0 to 255. */
	public static int brightness(int color) {
		// Example: white gives 255 and pure green 149.
		return (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
	}

	/** The colour with its RGB inverted; the alpha byte is kept. */
	public static int invert(int color) {
		return color ^ 0xFFFFFF;
	}
}
