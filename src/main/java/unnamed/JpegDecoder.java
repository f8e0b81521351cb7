package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * JPEG images: the platform decodes them and the listener takes the result.
 */
public final class JpegDecoder {

	public void decode(InputStream in, DecodeListener listener) throws IOException {
		Image image;
		// The stream is closed even when the platform cannot decode it.
		try {
			image = Image.createImage(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		// Reached only after a successful decode; a failure throws instead of notifying the
		// listener.
		listener.imageDecoded(image);
	}
}
