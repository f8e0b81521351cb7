package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MngDecoder {
	private static boolean directMode;
	private static NamedMemoryBlock frames;
	private static PixelImage target;
	private static int frameCount;

    public MngDecoder() {
    }

    /**
     * @param input input stream
     * @param optionalTarget optional output image; if non-null, we're in direct-decode mode and only
     *                       the first frame is decoded into it
     */
    public static void decode(InputStream input, PixelImage optionalTarget) {
		target = optionalTarget;
		directMode = (target != null);
		frameCount = 0;
		if (!directMode) {
			frames = new NamedMemoryBlock(20, "MngDecoder.frames");
		}

		MngReader mngReader = new MngReader(input);
		try {
			InflateState inflateState = new InflateState();

			byte[] bytes;
			ChunkStream chunk;
			//start of a MNG file
			mngReader.verifySignature();
			mngReader.begin();

			final PngState pngState = mngReader.copyState();
			final int width = pngState.width,
					  height = pngState.height;
			if (width <= 0 || height <= 0
					|| width > (Integer.MAX_VALUE - 1) / 4
					|| height > Integer.MAX_VALUE / width) {
				throw new IOException("Invalid image dimensions");
			}
			final int len = 4 * width;
			byte[] currentRow = new byte[len],
				   lastRow = new byte[len];

			bytes = new byte[len + 1];
			byte[] prevLine = new byte[2048];
			frameCount = 0;

			//each frame inside a MNG file
			while (!mngReader.atEndOfData() && (chunk = mngReader.nextImage()) != null) {
				final PngState state = mngReader.copyState();
				final int delay = (int) ((1.0f / state.ticksPerSecond) * 1000 * state.frameDelay);
				PixelImage targetImage = null;
				frameCount++;
				if (!directMode) {
					targetImage = new PixelImage(width, height, true);
					frames.add(targetImage);
				} else {
					target.init(width, height, true);
					targetImage = target;
				}

				targetImage.frameDelay = delay * 0.001f;
				targetImage.transparent = false;
				ImageChunk imageChunk = (ImageChunk) chunk;
				imageChunk.start();
				targetImage.processAlpha = (imageChunk.getInfo().colorType == 6);

				//each row in a frame
				int[] rgb = targetImage.pixels;
				int offset = targetImage.offset;
				for (int j = 0; j < height; j++) {
					int count = 0;
					imageChunk.decodeRow(inflateState, currentRow, bytes, lastRow, prevLine);
					for (int k = 0, idx = offset; k < width; k++) {
						int pixel = (currentRow[count++] & 0xff) << 16;
						pixel |= (currentRow[count++] & 0xff) << 8;
						pixel |= (currentRow[count++] & 0xff);
						pixel |= (currentRow[count++] & 0xff) << 24;
						rgb[idx++] = pixel;
					}

					//next row
					offset += width;
				}


				//finished decoding frame
				inflateState.finish();

				if (directMode) {
					break;
				}
			}

			//file complete, dispose
			mngReader.close();
			inflateState.end();
		} catch (Exception ex) {
			// the frames decoded so far are kept, and the fault is reported
			ex.printStackTrace();
		}
    }
	
	public static PixelImage[] takeFrames() {
		// extract frames to conventional array; NamedMemoryBlock instance is then reclaimable
		final PixelImage[] frameArray = new PixelImage[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frameArray[i] = (PixelImage) frames.elementAt(i);
		}
		frames.free();
		frames = null;
		return frameArray;
	}
}
