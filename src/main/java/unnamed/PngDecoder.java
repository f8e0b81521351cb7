package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * PNG images: the platform decodes the pixels; readPixels reads what the pixels need from the
 * chunks before the image data.
 */
public final class PngDecoder {

	/**
	 * PNG chunk names as big-endian ints, as readInt returns them.
	 */
	private static final int IHDR = 0x49484452, IDAT = 0x49444154, IEND = 0x49454E44,
			TRNS = 0x74524E53;

	public static Image loadImage(InputStream in) throws IOException {
		byte[] data = ResourcePathBuilder.readAll(in);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Reads the chunks up to IDAT: colour types 4 and 6 (with alpha) set processAlpha; a tRNS
	 * chunk sets transparent, and for colour type 2 transparentColor to its RGB.
	 */
	public static void readPixels(PixelImage image, DataInputStream in) throws IOException {
		try {
			// The 8-byte PNG signature.
			in.skipBytes(8);
			int bitDepth = 8, colorType = 0;
			while (true) {
				int length = in.readInt(), type = in.readInt();
				// By the PNG rules, tRNS comes before IDAT, so stopping here misses none.
				if (type == IDAT || type == IEND) {
					return;
				}
				int skip = length;
				if (type == IHDR) {
					in.readInt();
					in.readInt();
					bitDepth = in.readUnsignedByte();
					colorType = in.readUnsignedByte();
					// The 4-byte width, the 4-byte height and the two bytes just read: 10 bytes of
					// the IHDR data.
					skip -= 10;
					image.processAlpha = (colorType == 4) || (colorType == 6);
				} else if (type == TRNS) {
					image.transparent = true;
					// For other colour types only the transparent flag is set.
					if (colorType == 2) {
						// 16-bit samples keep their high byte, as the decoded pixels do
						int shift = (bitDepth == 16) ? 8 : 0;
						int r = in.readUnsignedShort() >> shift, g = in.readUnsignedShort() >> shift,
								b = in.readUnsignedShort() >> shift;
						image.transparentColor = r << 16 | g << 8 | b;
						skip -= 6;
					}
				}
				// the rest of the data and the CRC
				in.skipBytes(skip + 4);
			}
		} finally {
			// The stream is closed on every exit.
			in.close();
		}
	}
}
