/*
 * Builds GIF, PNG and MNG files byte by byte, and a JPEG through ImageIO. It writes them under img
 * in the classpath root and decodes them with PixelImage.load or loadAll on the MIDlet's
 * background thread. The GIF builder's palette is fixed (red, green, blue, then greys), and PNG
 * and MNG pixels are given as raw bytes, so expected ARGB values can be computed. The files aim at
 * particular decoder paths: interlaced rows, LZW width growth and clear codes, each deflate block
 * type, each PNG row filter, and a truncated MNG. pixels copies an image's range out of its pixel
 * array before comparing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Harness;

/** The image decoders behind PixelImage.load and loadAll, on files made here. */
public class ImageFormatsTest {

	/**
	 * Opaque ARGB values, alpha 0xFF.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
	private static File dir;

	@BeforeClass
	public static void startGame() throws Exception {
		Harness.start();
		// getResource("/") is the classpath root, so a file written to img/name loads as "/img/" +
		// name.
		dir = new File(new File(ImageFormatsTest.class.getResource("/").toURI()), "img");
		dir.mkdirs();
	}

	@Test
	public void gifFrameLoadsWithColoursAndTransparentIndex() throws Exception {
		// The frame is 4 by 2 at the origin with delay 0 and transparent index 3. With 3 colours
		// the table holds 4 entries: red, green, blue and grey 0x333333. Index 3 decodes to 0.
		PixelImage image = load("one.gif", gif(4, 2, 3, false, new int[] {0, 0, 4, 2, 0, 3, 0, 1, 2, 3, 3, 2, 1, 0}));
		assertEquals(4, image.width);
		assertEquals(2, image.height);
		assertTrue(image.transparent);
		assertArrayEquals(new int[] {RED, GREEN, BLUE, 0, 0, BLUE, GREEN, RED}, pixels(image));
	}

	@Test
	public void animatedGifGivesEveryFrameComposedWithItsDelay() throws Exception {
		// Frame 1 covers 4 by 3 with red. Frame 2 is a 2 by 2 patch at (1,1) with transparent
		// index 3, so (2,1) keeps frame 1's red. GIF delays are in hundredths of a second: 10 and
		// 25 give 0.10 and 0.25.
		PixelImage[] frames = loadAll("anim.gif", gif(4, 3, 3, false,
				new int[] {0, 0, 4, 3, 10, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				new int[] {1, 1, 2, 2, 25, 3, 1, 3, 2, 1}));
		assertEquals(2, frames.length);
		assertEquals(0.10f, frames[0].frameDelay, 1e-6);
		assertEquals(0.25f, frames[1].frameDelay, 1e-6);
		int[] red = new int[12];
		Arrays.fill(red, RED);
		assertArrayEquals(red, pixels(frames[0]));
		assertArrayEquals(new int[] {RED, RED, RED, RED, RED, GREEN, RED, RED, RED, BLUE, GREEN, RED},
				pixels(frames[1]));
		// The one transparent pixel of frame 2 shows frame 1's red, so the composed frame holds no
		// transparent pixel.
		assertFalse(frames[1].transparent);
	}

	@Test
	public void pngLoadsThroughThePlatformWithAlphaAndTrns() throws Exception {
		// Colour type 6 is RGBA: filter byte 0, then an opaque red pixel and a blue pixel with
		// alpha 0.
		PixelImage rgba = load("rgba.png", png(2, 1, 6, null, 0, 255, 0, 0, 255, 0, 0, 255, 0));
		assertTrue(rgba.processAlpha);
		assertEquals(RED, pixels(rgba)[0]);
		assertEquals(0, pixels(rgba)[1] >>> 24);

		// The tRNS entry is three 16-bit samples, 0, 255, 0, so pure green is the key; the row
		// holds a green pixel, then red.
		PixelImage keyed = load("trns.png", png(2, 1, 2, new byte[] {0, 0, 0, (byte) 255, 0, 0}, 0, 0, 255, 0, 255, 0, 0));
		assertFalse(keyed.processAlpha);
		assertTrue(keyed.transparent);
		assertEquals(0x00FF00, keyed.transparentColor);
		assertEquals(RED, pixels(keyed)[1]);
	}

	@Test
	public void jpegLoadsWithItsSizeAndColour() throws Exception {
		BufferedImage source = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 128; i++) {
			// JPEG is lossy, so each channel is compared within 8 of 0x33, 0x66 and 0xCC.
			source.setRGB(i % 16, i / 16, 0x3366CC);
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(source, "jpg", jpeg);
		PixelImage image = load("plain.jpg", jpeg.toByteArray());
		assertEquals(16, image.width);
		assertEquals(8, image.height);
		for (int p : pixels(image)) {
			assertEquals(0xFF, p >>> 24);
			assertEquals(0x33, p >> 16 & 0xFF, 8);
			assertEquals(0x66, p >> 8 & 0xFF, 8);
			assertEquals(0xCC, p & 0xFF, 8);
		}
	}

	@Test
	public void mngGivesTwoFramesOfRgbAndRgbaWithTheFramDelay() throws Exception {
		// 20 ticks per second with a FRAM delay of 5 give 0.25 s. Frame 1 is RGB red and blue;
		// frame 2 is RGBA opaque green and (9,9,9) with alpha 0.
		byte[] file = mng(2, 1, 20, 5, image(2, 1, 2, 9, 0, 255, 0, 0, 0, 0, 255),
				image(2, 1, 6, 9, 0, 0, 255, 0, 255, 9, 9, 9, 0));
		PixelImage[] frames = loadAll("two.mng", file);
		assertEquals(2, frames.length);
		for (PixelImage frame : frames) {
			assertEquals(2, frame.width);
			assertEquals(1, frame.height);
			assertEquals(0.25f, frame.frameDelay, 1e-4);
		}
		assertFalse(frames[0].processAlpha);
		assertArrayEquals(new int[] {RED, BLUE}, pixels(frames[0]));
		assertTrue(frames[1].processAlpha);
		assertArrayEquals(new int[] {GREEN, 0x00090909}, pixels(frames[1]));

		// a file cut short keeps the frames decoded before the fault, which is reported
		PrintStream err = System.err;
		ByteArrayOutputStream reported = new ByteArrayOutputStream();
		System.setErr(new PrintStream(reported, true));
		try {
			// The last 40 bytes are MEND (12), frame 2's IEND (12) and 16 bytes of its IDAT, so
			// the cut falls inside the second frame.
			assertEquals(RED, pixels(loadAll("cut.mng", Arrays.copyOf(file, file.length - 40))[0])[0]);
		} finally {
			System.setErr(err);
		}
		// The report that went to System.err must name the method the decoding failed in.
		assertTrue(reported.toString(), reported.toString().indexOf("MngDecoder.decode") != -1);
	}

	@Test
	public void deflateStoredFixedAndDynamicBlocksDecode() throws Exception {
		// Deflater levels 0, 1 and 9, whose first block types are asserted below.
		int[] levels = {0, 1, 9};
		byte[][] images = new byte[3][];
		// 16 rows of 49 bytes each: a filter byte, then 16 RGB pixels.
		byte[][] rows = new byte[3][16 * 49];
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < rows[k].length; i++) {
				int y = i / 49, x = i % 49 - 1;
				// Column x = -1 is the filter byte, 0 (None); the pixel data differs between level
				// 9 and the other two.
				rows[k][i] = (byte) (x < 0 ? 0 : levels[k] == 9 ? (x / 3 + y) * 16 : x * y);
			}
			images[k] = image(16, 16, 2, levels[k], rows[k]);
			// the first deflate block header: 0 stored, 1 fixed, 2 dynamic Huffman codes
			assertEquals(k, images[k][25 + 8 + 2] >> 1 & 3);
		}
		// One tick per second and a delay of 1 give a frame delay of 1 s.
		PixelImage[] frames = loadAll("levels.mng", mng(16, 16, 1, 1, images));
		assertEquals(3, frames.length);
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < 256; i++) {
				// Pixel i sits at row i / 16 times 49, plus 1 for the filter byte, plus 3 per
				// pixel; pixel 17 is at byte 53.
				int at = i / 16 * 49 + 1 + i % 16 * 3;
				int rgb = (rows[k][at] & 0xFF) << 16 | (rows[k][at + 1] & 0xFF) << 8 | rows[k][at + 2] & 0xFF;
				assertEquals("level " + levels[k] + " pixel " + i, 0xFF000000 | rgb, pixels(frames[k])[i]);
			}
		}
	}

	@Test
	public void everyPngRowFilterIsUndone() throws Exception {
		// Rows of 3 RGBA pixels, 12 bytes each.
		int width = 3, bpp = 4, stride = width * bpp;
		byte[] plain = new byte[5 * stride];
		new Random(7).nextBytes(plain);
		byte[] rows = new byte[5 * (stride + 1)];
		for (int y = 0; y < 5; y++) {
			// Row y uses filter type y, so rows 0 to 4 cover None, Sub, Up, Average and Paeth.
			rows[y * (stride + 1)] = (byte) y;
			for (int i = 0; i < stride; i++) {
				// a is the byte one pixel to the left, b the byte above, and c the byte
				// above-left; each is 0 off the image. The stored byte is the plain byte minus the
				// row's predictor, modulo 256.
				int a = i < bpp ? 0 : plain[y * stride + i - bpp] & 0xFF;
				int b = y == 0 ? 0 : plain[(y - 1) * stride + i] & 0xFF;
				int c = i < bpp || y == 0 ? 0 : plain[(y - 1) * stride + i - bpp] & 0xFF;
				int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
				int[] predictors = {0, a, b, (a + b) / 2, pa <= pb && pa <= pc ? a : pb <= pc ? b : c};
				rows[y * (stride + 1) + 1 + i] = (byte) (plain[y * stride + i] - predictors[y]);
			}
		}
		PixelImage image = load("filters.mng", mng(width, 5, 1, 1, image(width, 5, 6, 6, rows)));
		for (int i = 0; i < 15; i++) {
			int at = i * 4;
			// Plain RGBA bytes rearranged into ARGB.
			int argb = (plain[at + 3] & 0xFF) << 24 | (plain[at] & 0xFF) << 16 | (plain[at + 1] & 0xFF) << 8 | plain[at + 2] & 0xFF;
			assertEquals("row filter " + i / width, argb, pixels(image)[i]);
		}
	}

	@Test
	public void interlacedGifRowsLandInPlace() throws Exception {
		// Header ints: left 0, top 0, width 3, height 10, delay 0, no transparent index, then 30
		// colour indices.
		int[] frame = new int[6 + 30];
		frame[2] = 3;
		frame[3] = 10;
		frame[5] = -1;
		for (int i = 0; i < 30; i++) {
			// Each row is one colour, cycling red, green, blue: row 0 red, row 1 green, row 3 red
			// again.
			frame[6 + i] = i / 3 % 3;
		}
		int[] expected = new int[30];
		for (int i = 0; i < 30; i++) {
			expected[i] = new int[] {RED, GREEN, BLUE}[i / 3 % 3];
		}
		// The rows are written in interlace pass order and must decode back into top-to-bottom
		// order.
		assertArrayEquals(expected, pixels(load("interlaced.gif", gif(3, 10, 3, true, frame))));
	}

	@Test
	public void gifLzwCodesGrowTo12BitsAndRestartAfterAClearCode() throws Exception {
		// 16,384 random 4-bit indices, far more strings than the 4096-entry table holds, so the
		// codes reach 12 bits and clear codes are emitted.
		int size = 128;
		int[] frame = new int[6 + size * size];
		frame[2] = frame[3] = size;
		frame[5] = -1;
		Random random = new Random(3);
		for (int i = 0; i < size * size; i++) {
			frame[6 + i] = random.nextInt(16);
		}
		PixelImage image = load("noise.gif", gif(size, size, 16, false, frame));
		for (int i = 0; i < size * size; i++) {
			// Indices from 3 up are greys, for example 5 gives 0x555555.
			assertEquals("pixel " + i, 0xFF000000 | palette(frame[6 + i]), pixels(image)[i]);
		}
	}

	private static PixelImage load(String name, byte[] data) throws IOException {
		Files.write(new File(dir, name).toPath(), data);
		PixelImage[] image = new PixelImage[1];
		// Decoding runs on the background thread; the result comes back through a one-element
		// array.
		Harness.onBackground(() -> image[0] = PixelImage.load("/img/" + name));
		return image[0];
	}

	private static PixelImage[] loadAll(String name, byte[] data) throws IOException {
		Files.write(new File(dir, name).toPath(), data);
		PixelImage[][] frames = new PixelImage[1][];
		Harness.onBackground(() -> frames[0] = PixelImage.loadAll("/img/" + name));
		return frames[0];
	}

	private static int[] pixels(PixelImage image) {
		// The pixels sit at an offset inside a possibly larger array, so only width * height
		// entries from offset are copied.
		return Arrays.copyOfRange(image.pixels, image.offset, image.offset + image.width * image.height);
	}

	// red, green, blue, then greys
	private static int palette(int i) {
		// 0 gives 0xFF0000, 1 gives 0x00FF00, 2 gives 0x0000FF, and 4 gives 0x444444.
		return i < 3 ? 0xFF0000 >> 8 * i : i * 0x111111;
	}

	/**
	 * A GIF89a with a global palette of 1 << bits colours; each frame is left, top, width, height,
	 * delay, transparent index (-1 for none), then its colour indices.
	 */
	private static byte[] gif(int width, int height, int colours, boolean interlaced, int[]... frames) {
		// The bits needed for colours - 1: 3 colours give 2 bits, and 16 colours give 4.
		int bits = 32 - Integer.numberOfLeadingZeros(colours - 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('G');
		out.write('I');
		out.write('F');
		out.write(new byte[] {'8', '9', 'a'}, 0, 3);
		shorts(out, width, height);
		// Bit 0x80 marks a global colour table of 2^bits entries; the next two bytes are
		// background index and aspect ratio, both 0.
		out.write(0x80 | bits - 1);
		out.write(0);
		out.write(0);
		for (int i = 0; i < 1 << bits; i++) {
			int c = palette(i);
			out.write(c >> 16);
			out.write(c >> 8);
			out.write(c);
		}
		for (int[] f : frames) {
			// A graphic control extension whose transparency flag is set only when f[5] >= 0; for
			// -1 the index byte is written but the flag stays off.
			out.write(new byte[] {0x21, (byte) 0xF9, 4, (byte) (f[5] < 0 ? 0 : 1)}, 0, 4);
			shorts(out, f[4]);
			out.write(f[5]);
			out.write(0);
			// Image descriptor; 0x40 is the interlace flag.
			out.write(0x2C);
			shorts(out, f[0], f[1], f[2], f[3]);
			out.write(interlaced ? 0x40 : 0);
			// interlaced rows go in four passes: every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1
			int[] order = new int[f[3]];
			// Height 10 interlaced gives rows 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9; not
			// interlaced, the first pass lists every row and ends the loop.
			for (int pass = 0, n = 0; n < f[3]; pass++) {
				for (int y = pass == 0 ? 0 : 8 >> pass; y < f[3]; y += !interlaced ? 1 : pass == 0 ? 8 : 16 >> pass) {
					order[n++] = y;
				}
			}
			// The GIF minimum code size is at least 2, even for small tables.
			int min = Math.max(2, bits);
			byte[] data = lzw(f, order, min);
			out.write(min);
			// Data goes out in length-prefixed sub-blocks of at most 255 bytes, ended by a 0 byte.
			for (int p = 0; p < data.length; p += 255) {
				out.write(Math.min(255, data.length - p));
				out.write(data, p, Math.min(255, data.length - p));
			}
			out.write(0);
		}
		out.write(0x3B);
		return out.toByteArray();
	}

	/**
	 * Little-endian 16-bit values, as GIF stores them.
	 */
	private static void shorts(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
		}
	}

	// LZW codes of the frame's indices, rows in the given order; a clear code when the table is full
	private static byte[] lzw(int[] f, int[] rows, int min) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The clear code is 2^min, the end code is clear + 1, and new entries start at clear + 2
		// with codes min + 1 bits wide. bits is preloaded with a clear code, so the stream starts
		// with one.
		int clear = 1 << min, next = clear + 2, size = min + 1, prefix = -1;
		long bits = clear;
		int count = size;
		Map<Integer, Integer> table = new HashMap<>();
		for (int y : rows) {
			for (int x = 0; x < f[2]; x++) {
				int k = f[6 + y * f[2] + x];
				// The key is the prefix code with the next index in its low byte; GIF indices stay
				// below 256.
				Integer code = table.get(prefix << 8 | k);
				if (prefix < 0 || code != null) {
					prefix = prefix < 0 ? k : code;
					continue;
				}
				// Once next reaches 4096 there is no room, so a clear code follows the prefix and
				// the table starts over below.
				int[] emit = next < 4096 ? new int[] {prefix} : new int[] {prefix, clear};
				for (int e : emit) {
					bits |= (long) e << count;
					count += size;
				}
				if (next < 4096) {
					table.put(prefix << 8 | k, next++);
					// The width grows when next passes 2^size, up to 12; with min 2, size goes
					// from 3 to 4 once next becomes 9.
					size += next > 1 << size && size < 12 ? 1 : 0;
				} else {
					table.clear();
					next = clear + 2;
					size = min + 1;
				}
				prefix = k;
				// Whole bytes are flushed least significant bit first, the order GIF packs codes
				// in.
				for (; count >= 8; count -= 8, bits >>>= 8) {
					out.write((int) bits);
				}
			}
		}
		// The last pending prefix is written out, then the end code.
		bits |= (long) prefix << count;
		count += size;
		// the decoder adds an entry for the last code too, so the end code may need one bit more
		size += next + 1 > 1 << size && size < 12 ? 1 : 0;
		bits |= (long) (clear + 1) << count;
		for (count += size; count > 0; count -= 8, bits >>>= 8) {
			out.write((int) bits);
		}
		return out.toByteArray();
	}

	/** A PNG file: signature, IHDR, an optional tRNS, IDAT (rows given with their filter bytes). */
	private static byte[] png(int width, int height, int colorType, byte[] trns, int... rows) throws IOException {
		// The first 25 bytes of the chunks are IHDR (4 length, 4 type, 13 data, 4 CRC), so tRNS
		// goes between IHDR and IDAT.
		byte[] chunks = image(width, height, colorType, 9, rows);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		out.write(chunks, 0, 25);
		if (trns != null) {
			chunk(new DataOutputStream(out), "tRNS", trns);
		}
		out.write(chunks, 25, chunks.length - 25);
		return out.toByteArray();
	}

	private static byte[] image(int width, int height, int colorType, int level, int... rows) throws IOException {
		byte[] raw = new byte[rows.length];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = (byte) rows[i];
		}
		return image(width, height, colorType, level, raw);
	}

	/** The chunks IHDR, IDAT, IEND of an 8-bit image, deflated at the given level. */
	private static byte[] image(int width, int height, int colorType, int level, byte[] rows) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Width and height fill only the low byte of their 4-byte fields, so both must stay below
		// 256. Bit depth 8 follows, then the colour type and zero compression, filter and
		// interlace.
		new DataOutputStream(header).write(new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, (byte) colorType, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		Deflater deflater = new Deflater(level);
		deflater.setInput(rows);
		deflater.finish();
		// One deflate call into a buffer of twice the input plus 64; its return value is the
		// compressed length kept.
		byte[] z = new byte[rows.length * 2 + 64];
		chunk(out, "IDAT", Arrays.copyOf(z, deflater.deflate(z)));
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	/** An MNG of the images, with an MHDR and a FRAM setting the default delay in ticks. */
	private static byte[] mng(int width, int height, int ticks, int delay, byte[]... images) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {(byte) 0x8A, 'M', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "MHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 0, 0, 0, (byte) ticks,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
		// The tests expect frame delays of delay / ticks seconds from this chunk, for example 5 /
		// 20 = 0.25.
		chunk(out, "FRAM", new byte[] {1, 0, 2, 0, 0, 0, 0, 0, 0, (byte) delay});
		for (byte[] image : images) {
			out.write(image);
		}
		chunk(out, "MEND", new byte[0]);
		return bytes.toByteArray();
	}

	/**
	 * Writes a chunk as big-endian length, type, data, then a CRC32 over the type and data.
	 */
	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
