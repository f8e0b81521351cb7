package unnamed;

import java.io.IOException;

/**
 * A PNG image inside an MNG stream: its IHDR, and its IDAT data decoded one row at a time.
 * Attached to the MngReader, it reads the chunks the reader has reached.
 */
public final class ImageChunk extends ChunkStream {

	private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

	private ImageInfo info;

	public ImageChunk(ChunkStream reader) {
		super(reader, SIGNATURE);
	}

	public int readChunkType() {
		byte[] type = getChunkType();
		if (matchesTag("IHDR", type) || matchesTag("IDAT", type)) {
			return 2;
		}
		return matchesTag("IEND", type) ? 1 : 0;
	}

	/**
	 * Reads the IHDR; 8-bit RGB and RGBA images without interlace are decoded.
	 */
	public void start() throws IOException {
		byte[] header = new byte[13];
		// The IHDR must come first and hold its full 13 bytes.
		if (!hasNextChunk() || !matchesTag("IHDR", getChunkType()) || readData(header, 13) != 13) {
			throw new IOException("Missing IHDR");
		}
		info = new ImageInfo();
		// Width and height are big-endian 32-bit values at bytes 0 and 4, as PNG stores them.
		info.width = readInt32(header, 0);
		info.height = readInt32(header, 4);
		info.bitDepth = header[8];
		info.colorType = header[9];
		info.compression = header[10];
		info.filter = header[11];
		info.interlace = header[12];
		if (info.width <= 0 || info.height <= 0 || info.bitDepth != 8
				|| (info.colorType != 2 && info.colorType != 6)
				|| info.compression != 0 || info.filter != 0 || info.interlace != 0) {
			throw new IOException("Unsupported PNG image");
		}
	}

	public ImageInfo getInfo() {
		return info;
	}

	/**
	 * Decodes the next row into rgba as R, G, B, A bytes.
	 *
	 * @param raw the filtered row (filter byte first); holds the unfiltered row afterwards
	 * @param lastRow the previous unfiltered row
	 * @param input buffer for the compressed data read from the IDAT chunks
	 */
	public void decodeRow(InflateState inflater, byte[] rgba, byte[] raw, byte[] lastRow, byte[] input)
		throws IOException, DataFormatException {
		int bpp = info.colorType == 6 ? 4 : 3;
		// Example: width 10 RGB gives 30 bytes a row, read as 31 with the filter byte, and 40 rgba
		// bytes.
		int length = info.width * bpp;
		if (info.width * 4 != rgba.length) {
			throw new IOException("Image width differs from the frame");
		}
		// info.count counts the rows; the first one has no previous row
		if (info.count++ == 0) {
			for (int i = 0; i < length; i++) {
				lastRow[i] = 0;
			}
		}
		// Reads until raw holds the filter byte and the whole row, length + 1 bytes.
		for (int n = 0; n <= length; ) {
			int read = inflater.inflate(raw, n, length + 1 - n);
			if (read == 0) {
				// A stream that ended, or stalls without wanting input, cannot finish the row.
				if (!inflater.needsInput()) {
					throw new IOException("Image data ends early");
				}
				inflater.setInput(input, 0, nextInput(input));
			}
			n += read;
		}
		int filter = raw[0];
		if (filter < 0 || filter > 4) {
			throw new IOException("Bad row filter");
		}
		for (int i = 0; i < length; i++) {
			// a is the byte bpp to the left, b the one above, c the one above-left; each is 0 off
			// the left edge or on the first row.
			int a = i < bpp ? 0 : raw[i + 1 - bpp] & 0xff;
			int b = lastRow[i] & 0xff;
			int x = raw[i + 1];
			if (filter == 1) {
				x += a;
			} else if (filter == 2) {
				x += b;
			} else if (filter == 3) {
				x += (a + b) >> 1;
			} else if (filter == 4) {
				int c = i < bpp ? 0 : lastRow[i - bpp] & 0xff;
				int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
				x += (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
			}
			// The cast wraps the sum modulo 256, as the filters require.
			raw[i + 1] = (byte) x;
		}
		// The unfiltered row becomes the previous row for the next call.
		System.arraycopy(raw, 1, lastRow, 0, length);
		for (int i = 1, j = 0; i <= length; i += bpp) {
			rgba[j++] = raw[i];
			rgba[j++] = raw[i + 1];
			rgba[j++] = raw[i + 2];
			rgba[j++] = bpp == 4 ? raw[i + 3] : (byte) 0xff;
		}
	}

	// Reads more image data, going on to the next IDAT chunk when this one is used up.
	private int nextInput(byte[] input) throws IOException {
		int n;
		while ((n = readData(input, input.length)) <= 0) {
			if (n < 0 || !hasNextChunk() || !matchesTag("IDAT", getChunkType())) {
				throw new IOException("Image data ends early");
			}
		}
		return n;
	}
}
