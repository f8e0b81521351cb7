package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the chunks of an MNG stream: the MHDR, the FRAM delays and the embedded PNG images.
 */
public final class MngReader extends ChunkStream {

	/**
	 * The 8-byte MNG signature, handed to ChunkStream.
	 */
	private static final byte[] SIGNATURE = {(byte) 0x8A, 'M', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
	private final PngState state = new PngState();
	private float defaultDelay = 1;
	private boolean imageFound;

	public MngReader(InputStream in) {
		// read whole: the chunk reader counts on available() and on whole reads
		super(new ByteArrayInputStream(ResourcePathBuilder.readAll(in)), SIGNATURE);
	}

	/**
	 * Answers 2 at MHDR, 3 at IHDR, 1 at MEND and 0 for any other chunk; a FRAM is read on the
	 * way.
	 */
	public int readChunkType() throws IOException {
		byte[] type = getChunkType();
		if (matchesTag("MHDR", type)) {
			return 2;
		}
		if (matchesTag("IHDR", type)) {
			// stop before the image, for the ImageChunk to read
			imageFound = true;
			return 3;
		}
		if (matchesTag("MEND", type)) {
			return 1;
		}
		if (matchesTag("FRAM", type)) {
			readFrame();
		}
		return 0;
	}

	/**
	 * Reads the MHDR.
	 */
	public void begin() throws IOException {
		// The MHDR data starts with width, height and ticks per second, 4 bytes each.
		byte[] header = new byte[12];
		if (!hasNextChunk() || !matchesTag("MHDR", getChunkType())
				|| readData(header, 12) != 12) {
			throw new IOException("Bad MNG stream");
		}
		state.width = readInt32(header, 0);
		state.height = readInt32(header, 4);
		int ticks = readInt32(header, 8);
		// A zero or negative tick rate becomes 1.
		state.ticksPerSecond = ticks > 0 ? ticks : 1;
	}

	/**
	 * A snapshot for the frame about to be read; later FRAM chunks do not change it.
	 */
	public PngState copyState() {
		PngState copy = new PngState();
		copy.width = state.width;
		copy.height = state.height;
		copy.ticksPerSecond = state.ticksPerSecond;
		copy.frameDelay = state.frameDelay;
		return copy;
	}

	/**
	 * Goes on to the next embedded image.
	 *
	 * @return the image, attached to this reader; null at MEND or the end of the data
	 */
	public ChunkStream nextImage() throws IOException {
		detach();
		// Each image starts with the default delay, which a FRAM before its IHDR may override.
		state.frameDelay = defaultDelay;
		imageFound = false;
		// imageFound is set only by readChunkType, on reaching an IHDR.
		hasNextChunk();
		return imageFound ? new ImageChunk(this) : null;
	}

	// FRAM: framing mode, subframe name, a zero separator, four change flags, then the delay
	// in ticks when the first flag is set (1: for the next frame, 2: also the new default).
	private void readFrame() throws IOException {
		int length = getChunkLength();
		// Longer FRAM chunks are ignored and leave the delay unchanged.
		if (length > 256) {
			return;
		}
		byte[] frame = new byte[length];
		if (readData(frame, length) != length) {
			return;
		}
		// Skips the framing mode byte, then the name up to its zero separator.
		int i = 1;
		while (i < length && frame[i] != 0) {
			i++;
		}
		// frame[i + 1] is the first change flag and the 4-byte delay follows the four flags; e.g.
		// with no name, i is 1 and the delay fills bytes 6 to 9.
		if (i + 9 <= length && frame[i + 1] != 0) {
			state.frameDelay = readInt32(frame, i + 5);
			if (frame[i + 1] == 2) {
				defaultDelay = state.frameDelay;
			}
		}
	}
}
