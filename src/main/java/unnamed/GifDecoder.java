package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * GIF decoder: LZW image data, global and local colour tables, the graphic control extension
 * (transparent index, delay, disposal) and interlaced images. Each frame is composed over the
 * previous one on a canvas of the logical screen size.
 */
public final class GifDecoder {
	private static NamedMemoryBlock frames;
	private static int frameCount;

	// rows of the four interlace passes
	private static final int[] PASS_START = {0, 4, 2, 1};
	private static final int[] PASS_STEP = {8, 8, 4, 2};

	private final byte[] data;
	private int pos;
	// pixels the last image's data gave
	private int decoded;

	private GifDecoder(byte[] data) {
		this.data = data;
	}

	/**
	 * @param input input stream
	 * @param target with a target only the first frame is decoded, into it; with null every frame
	 *               is kept for getImages
	 */
	public static void decode(InputStream input, PixelImage target) {
		// decoding into a target leaves the frame list alone
		if (target == null) {
			frameCount = 0;
			frames = new NamedMemoryBlock(20, "GifDecoder.frames");
		}
		try {
			new GifDecoder(ResourcePathBuilder.readAll(input)).readFrames(target);
		} catch (Exception ex) {
			// a damaged file keeps the frames read before the fault, which is reported
			ex.printStackTrace();
		}
	}

	public static PixelImage[] getImages() {
		final PixelImage[] images = new PixelImage[frameCount];
		for (int i = 0; i < frameCount; i++) {
			images[i] = (PixelImage) frames.elementAt(i);
		}
		if (frames != null) {
			frames.free();
			frames = null;
		}
		frameCount = 0;
		return images;
	}

	private void readFrames(PixelImage target) throws IOException {
		// 13 bytes: the 6-byte signature and version plus the 7-byte logical screen descriptor.
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			throw new IOException("Not a GIF");
		}
		pos = 6;
		final int width = readShort(), height = readShort();
		int flags = readByte();
		// background colour index and aspect ratio are not used
		pos += 2;
		int[] globalColors = ((flags & 0x80) != 0) ? readColors(flags) : null;
		// The canvas starts all 0, which counts as transparent; drawn pixels get alpha 0xFF, so
		// they are never 0.
		int[] canvas = new int[width * height];
		int[] saved = null;
		int delay = 0, transparentIndex = -1, disposal = 0;
		while (true) {
			int block = readByte();
			if (block == 0x3B) {
				return;
			} else if (block == 0x21) {
				int label = readByte(), start = pos;
				skipBlocks();
				// start points at the sub-block size byte; at least 4 bytes are needed for packed,
				// delay and index.
				if (label == 0xF9 && data[start] >= 4) {
					// graphic control extension, for the next image
					int packed = data[start + 1] & 0xff;
					disposal = packed >> 2 & 7;
					// The delay is little-endian hundredths of a second.
					delay = (data[start + 2] & 0xff) | (data[start + 3] & 0xff) << 8;
					transparentIndex = ((packed & 1) != 0) ? data[start + 4] & 0xff : -1;
				}
			} else if (block == 0x2C) {
				int left = readShort(), top = readShort(), w = readShort(), h = readShort();
				int packed = readByte();
				int[] colors = ((packed & 0x80) != 0) ? readColors(packed) : globalColors;
				if (colors == null) {
					throw new IOException("No colour table");
				}
				byte[] indices = readImageData(w * h);
				// Restore-to-previous needs the canvas as it was before this image draws.
				if (disposal == 3) {
					saved = new int[canvas.length];
					System.arraycopy(canvas, 0, saved, 0, canvas.length);
				}
				boolean interlaced = (packed & 0x40) != 0;
				int pass = 0, row = 0, step = interlaced ? 8 : 1;
				// decoded may fall short of w * h when the data ends early; the missing pixels
				// leave the canvas as it was.
				for (int i = 0; i < decoded; i += w) {
					int y = top + row;
					for (int x = 0; x < w && i + x < decoded; x++) {
						int index = indices[i + x] & 0xff;
						if (index != transparentIndex && y < height && left + x < width) {
							canvas[y * width + left + x] = 0xFF000000 | colors[index];
						}
					}
					row += step;
					// When a pass runs past the image height the next pass begins; empty passes
					// are skipped.
					while (interlaced && row >= h && ++pass < 4) {
						row = PASS_START[pass];
						step = PASS_STEP[pass];
					}
				}

				PixelImage frame = target;
				if (frame == null) {
					frame = new PixelImage(width, height, true);
					frames.add(frame);
					frameCount++;
				} else {
					target.init(width, height, true);
				}
				// Each frame holds the whole composed canvas, not just this image's rectangle.
				System.arraycopy(canvas, 0, frame.pixels, frame.offset, canvas.length);
				frame.transparent = false;
				for (int i = 0; i < canvas.length; i++) {
					// A frame is transparent if any canvas pixel was never drawn.
					if (canvas[i] == 0) {
						frame.transparent = true;
						break;
					}
				}
				// Example: delay 10 becomes 0.1 seconds.
				frame.frameDelay = delay / 100f;
				if (target != null) {
					return;
				}

				// Disposal is applied after the frame is stored, so it affects only the next
				// frame.
				if (disposal == 2) {
					for (int y = top; y < top + h && y < height; y++) {
						for (int x = left; x < left + w && x < width; x++) {
							canvas[y * width + x] = 0;
						}
					}
				} else if (disposal == 3) {
					canvas = saved;
				}
				delay = disposal = 0;
				transparentIndex = -1;
			} else {
				throw new IOException("Bad GIF block");
			}
		}
	}

	// A table of 2 << (flags & 7) colours, padded to 256 entries
	private int[] readColors(int flags) throws IOException {
		int[] colors = new int[256];
		// Example: flags & 7 of 7 gives 256 colours, 768 bytes.
		int count = 2 << (flags & 7);
		if (pos + 3 * count > data.length) {
			throw new IOException("Short colour table");
		}
		for (int i = 0; i < count; i++) {
			colors[i] = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff);
			pos += 3;
		}
		return colors;
	}

	/**
	 * Decodes the LZW data of an image into colour indices; sets decoded to the pixel count it
	 * gave.
	 */
	private byte[] readImageData(int count) throws IOException {
		int minSize = readByte();
		if (minSize < 2 || minSize > 8) {
			throw new IOException("Bad LZW code size");
		}
		// Example: minSize 8 gives clear 256, end 257, first new code 258 and 9-bit codes.
		final int clear = 1 << minSize, end = clear + 1;
		int codeSize = minSize + 1, mask = (1 << codeSize) - 1, next = clear + 2;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		// A chain has at most 4096 entries, plus the first byte added for a code still being
		// defined.
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		byte[] out = new byte[count];
		int n = 0, old = -1, first = 0;
		int bits = 0, bitCount = 0, blockLeft = 0;
		while (true) {
			while (bitCount < codeSize) {
				if (blockLeft == 0 && (blockLeft = readByte()) == 0) {
					// the data sub-blocks ended without an end code
					decoded = n;
					return out;
				}
				// Codes are packed least significant bit first, so new bytes go above the bits
				// already held.
				bits |= readByte() << bitCount;
				bitCount += 8;
				blockLeft--;
			}
			int code = bits & mask;
			bits >>>= codeSize;
			bitCount -= codeSize;
			if (code == clear) {
				codeSize = minSize + 1;
				mask = (1 << codeSize) - 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			if (old < 0) {
				if (code >= clear) {
					throw new IOException("Bad LZW code");
				}
				if (n < count) {
					out[n++] = (byte) code;
				}
				old = first = code;
				continue;
			}
			int in = code, top = 0;
			if (code >= next) {
				// the code being defined now: the previous string plus its own first byte
				if (code > next) {
					throw new IOException("Bad LZW code");
				}
				stack[top++] = (byte) first;
				code = old;
			}
			// Codes below clear are single bytes; longer strings are unwound last byte first onto
			// the stack.
			while (code > end) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = code;
			stack[top++] = (byte) first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				// The code size grows when next reaches a power of two, e.g. 512 gives 10 bits,
				// and stops at 12 bits.
				if ((++next & mask) == 0 && next < 4096) {
					codeSize++;
					mask = (1 << codeSize) - 1;
				}
			}
			old = in;
			while (top > 0 && n < count) {
				out[n++] = stack[--top];
			}
		}
		decoded = n;
		// The rest of the current sub-block and any later ones are skipped, up to the terminator.
		pos += blockLeft;
		skipBlocks();
		return out;
	}

	private void skipBlocks() throws IOException {
		int size;
		while ((size = readByte()) != 0) {
			pos += size;
		}
	}

	private int readByte() throws IOException {
		if (pos >= data.length) {
			throw new IOException("GIF data ends early");
		}
		return data[pos++] & 0xff;
	}

	private int readShort() throws IOException {
		return readByte() | readByte() << 8;
	}
}
