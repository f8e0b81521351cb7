package unnamed;

/**
 * Decoder of zlib streams (RFC 1950) holding deflate data (RFC 1951): stored, fixed and dynamic
 * Huffman blocks. Output collects in the 32 KB window, which is also the history that matches
 * copy from; inflate hands it out and keeps the Adler-32 sum of everything handed out.
 */
final class InflateState {

	// Decoding steps; each one either completes or leaves the input untouched.
	private static final int HEADER = 0, BLOCK = 1, STORED_LENGTH = 2, STORED_CHECK = 3,
			STORED = 4, TABLE_SIZES = 5, CODE_LENGTH_CODES = 6, CODE_LENGTHS = 7, SYMBOL = 8,
			LENGTH_BITS = 9, DISTANCE = 10, DISTANCE_BITS = 11, SUM_HIGH = 12, SUM_LOW = 13,
			DONE = 14;

	// The longest match; a symbol is decoded only while the window has room for it.
	private static final int MAX_MATCH = 258;

	private static final int[] LENGTH_BASE = new int[29], LENGTH_EXTRA = new int[29],
			DISTANCE_BASE = new int[30], DISTANCE_EXTRA = new int[30];

	// The order in which the code length code lengths are stored
	private static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	static {
		int base = 3;
		for (int i = 0; i < 28; i++) {
			LENGTH_BASE[i] = base;
			// Example: symbol 265 is index 8, with base 11 and 1 extra bit, so it gives lengths 11
			// and 12.
			LENGTH_EXTRA[i] = i < 8 ? 0 : (i >> 2) - 1;
			base += 1 << LENGTH_EXTRA[i];
		}
		// Symbol 285 means exactly 258 with no extra bits, not what the loop would give.
		LENGTH_BASE[28] = 258;
		base = 1;
		for (int i = 0; i < 30; i++) {
			DISTANCE_BASE[i] = base;
			// Distance codes 4 and 5 take 1 extra bit; code 29 has base 24577 and 13 extra bits.
			DISTANCE_EXTRA[i] = i < 4 ? 0 : (i >> 1) - 1;
			base += 1 << DISTANCE_EXTRA[i];
		}
	}

	private BitReader input = new BitReader();
	private SlidingWindow window = new SlidingWindow();
	private int mode;
	private boolean lastBlock;
	private HuffmanTable literals, distances, codeLengthCodes;
	private byte[] lengths;
	private int literalCount, distanceCount, codeLengthCount, index;
	private int symbol = -1;
	private int storedLength, copyLength, copyDistance, extraBits;
	// bytes written so far, to reject a match reaching before the start
	private int written;
	private int adler = 1, sumHigh;

	public void setInput(byte[] buffer, int offset, int length) {
		input.setInput(buffer, offset, length);
	}

	/**
	 * @return true when no step can be taken until more input is given
	 */
	public boolean needsInput() {
		return mode != DONE && input.isAtEnd();
	}

	/**
	 * Decodes into buffer.
	 *
	 * @return the bytes written, 0 when input is needed or the stream has ended
	 */
	public int inflate(byte[] buffer, int offset, int length) throws DataFormatException {
		int total = 0;
		while (true) {
			boolean progress = false;
			// Steps run until one lacks input or window room; handing out bytes below frees room
			// for more steps.
			while (step()) {
				progress = true;
			}
			int n = window.available();
			if (n > length) {
				n = length;
			}
			if (n > 0) {
				window.readInto(buffer, offset, n);
				updateSum(buffer, offset, n);
				offset += n;
				length -= n;
				total += n;
			} else if (!progress) {
				return total;
			}
		}
	}

	/**
	 * Makes ready for the next stream.
	 */
	public void finish() {
		input.reset();
		window.reset();
		mode = HEADER;
		lastBlock = false;
		symbol = -1;
		// written is counted per stream, so a match cannot reach into the previous stream.
		written = 0;
		adler = 1;
	}

	public void end() {
		input = null;
		window = null;
		literals = distances = codeLengthCodes = null;
		lengths = null;
	}

	private int take(int n) {
		// A step that lacks bits gets -1 and consumes nothing, so it can run again once there is
		// more input.
		int bits = input.peekBits(n);
		if (bits >= 0) {
			input.skipBits(n);
		}
		return bits;
	}

	private boolean step() throws DataFormatException {
		int v;
		switch (mode) {
		case HEADER:
			// take answers bits with the first byte low. Example: bytes 78 9C give v 0x9C78, and
			// 0x789C is 31 * 996.
			if ((v = take(16)) < 0) {
				return false;
			}
			// CMF is the low byte: method 8 with a window of at most 32K; FLG: no preset dictionary
			if ((v & 0x0f) != 8 || (v & 0xf0) > 0x70 || (v & 0x2000) != 0
					|| ((v & 0xff) << 8 | v >> 8) % 31 != 0) {
				throw new DataFormatException("Bad zlib header");
			}
			mode = BLOCK;
			return true;
		case BLOCK:
			if (lastBlock) {
				// The Adler-32 sum starts on a byte boundary after the last block.
				input.alignToByte();
				mode = SUM_HIGH;
				return true;
			}
			if ((v = take(3)) < 0) {
				return false;
			}
			lastBlock = (v & 1) != 0;
			switch (v >> 1) {
			case 0:
				// Stored data starts on a byte boundary; the rest of the current byte is dropped.
				input.alignToByte();
				mode = STORED_LENGTH;
				break;
			case 1:
				literals = HuffmanTable.fixedLiteral;
				distances = HuffmanTable.fixedDistance;
				mode = SYMBOL;
				break;
			case 2:
				mode = TABLE_SIZES;
				break;
			default:
				throw new DataFormatException("Bad block type");
			}
			return true;
		case STORED_LENGTH:
			if ((storedLength = take(16)) < 0) {
				return false;
			}
			mode = STORED_CHECK;
			return true;
		case STORED_CHECK:
			if ((v = take(16)) < 0) {
				return false;
			}
			// NLEN must be the ones' complement of LEN.
			if ((v ^ 0xffff) != storedLength) {
				throw new DataFormatException("Bad stored block length");
			}
			mode = storedLength == 0 ? BLOCK : STORED;
			return true;
		case STORED:
			if ((v = window.fillFrom(input, storedLength)) == 0) {
				return false;
			}
			written += v;
			if ((storedLength -= v) == 0) {
				mode = BLOCK;
			}
			return true;
		case TABLE_SIZES:
			if ((v = take(14)) < 0) {
				return false;
			}
			literalCount = (v & 0x1f) + 257;
			distanceCount = (v >> 5 & 0x1f) + 1;
			// There are 4 to 19 code length codes; the ones not listed stay 0 in the fresh array.
			codeLengthCount = (v >> 10) + 4;
			if (literalCount > 286 || distanceCount > 30) {
				throw new DataFormatException("Bad table sizes");
			}
			lengths = new byte[19];
			index = 0;
			mode = CODE_LENGTH_CODES;
			return true;
		case CODE_LENGTH_CODES:
			if ((v = take(3)) < 0) {
				return false;
			}
			lengths[ORDER[index++]] = (byte) v;
			if (index == codeLengthCount) {
				codeLengthCodes = new HuffmanTable(lengths);
				lengths = new byte[literalCount + distanceCount];
				index = 0;
				mode = CODE_LENGTHS;
			}
			return true;
		case CODE_LENGTHS:
			// symbol is kept across a return, so a repeat code is not decoded twice while its
			// extra bits are missing.
			if (symbol < 0 && (symbol = codeLengthCodes.decodeSymbol(input)) < 0) {
				return false;
			}
			if (symbol < 16) {
				lengths[index++] = (byte) symbol;
			} else {
				// 16 repeats the previous length 3-6 times; 17 and 18 give 3-10 and 11-138 zeros
				if ((v = take(symbol == 18 ? 7 : symbol - 14)) < 0) {
					return false;
				}
				int count = v + (symbol == 18 ? 11 : 3);
				// Repeats may run from the literal lengths into the distance lengths, but not past
				// the end.
				if ((symbol == 16 && index == 0) || index + count > lengths.length) {
					throw new DataFormatException("Bad code lengths");
				}
				byte repeated = symbol == 16 ? lengths[index - 1] : 0;
				while (count-- > 0) {
					lengths[index++] = repeated;
				}
			}
			symbol = -1;
			if (index == lengths.length) {
				if (lengths[256] == 0) {
					throw new DataFormatException("No end of block code");
				}
				byte[] part = new byte[literalCount];
				System.arraycopy(lengths, 0, part, 0, literalCount);
				literals = new HuffmanTable(part);
				part = new byte[distanceCount];
				System.arraycopy(lengths, literalCount, part, 0, distanceCount);
				distances = new HuffmanTable(part);
				lengths = null;
				mode = SYMBOL;
			}
			return true;
		case SYMBOL:
			// Room for a whole match is required here, since DISTANCE_BITS copies without checking
			// the space.
			if (window.freeSpace() < MAX_MATCH || (v = literals.decodeSymbol(input)) < 0) {
				return false;
			}
			if (v < 256) {
				window.writeByte(v);
				written++;
			} else if (v == 256) {
				mode = BLOCK;
			} else {
				if ((v -= 257) >= 29) {
					throw new DataFormatException("Bad length code");
				}
				copyLength = LENGTH_BASE[v];
				extraBits = LENGTH_EXTRA[v];
				mode = LENGTH_BITS;
			}
			return true;
		case LENGTH_BITS:
			if ((v = take(extraBits)) < 0) {
				return false;
			}
			copyLength += v;
			mode = DISTANCE;
			return true;
		case DISTANCE:
			if ((v = distances.decodeSymbol(input)) < 0) {
				return false;
			}
			if (v >= 30) {
				throw new DataFormatException("Bad distance code");
			}
			copyDistance = DISTANCE_BASE[v];
			extraBits = DISTANCE_EXTRA[v];
			mode = DISTANCE_BITS;
			return true;
		case DISTANCE_BITS:
			if ((v = take(extraBits)) < 0) {
				return false;
			}
			// Any distance up to written is allowed, so a match may reach into earlier blocks.
			if ((copyDistance += v) > written) {
				throw new DataFormatException("Bad distance");
			}
			window.copyMatch(copyDistance, copyLength);
			written += copyLength;
			mode = SYMBOL;
			return true;
		case SUM_HIGH:
			// the sum covers every byte, so it is checked once all output is handed out
			if (window.available() > 0 || (v = take(16)) < 0) {
				return false;
			}
			// The sum is stored big-endian, so the two bytes are swapped back.
			sumHigh = (v & 0xff) << 8 | v >> 8;
			mode = SUM_LOW;
			return true;
		case SUM_LOW:
			if ((v = take(16)) < 0) {
				return false;
			}
			if ((sumHigh << 16 | (v & 0xff) << 8 | v >> 8) != adler) {
				throw new DataFormatException("Bad Adler-32 sum");
			}
			mode = DONE;
			return true;
		default:
			return false;
		}
	}

	private void updateSum(byte[] buffer, int offset, int length) {
		int s1 = adler & 0xffff, s2 = adler >>> 16;
		while (length > 0) {
			// 3800 bytes cannot overflow s2 before the modulo
			int n = length < 3800 ? length : 3800;
			length -= n;
			while (n-- > 0) {
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
			}
			// 65521 is the Adler-32 modulus, the largest prime below 65536.
			s1 %= 65521;
			s2 %= 65521;
		}
		adler = s2 << 16 | s1;
	}
}
