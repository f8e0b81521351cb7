package unnamed;

/**
 * This class is a container for a Huffman table.
 *
 */
public final class HuffmanTable {

	// The first 512 entries are indexed by the next 9 input bits.
	// A non-negative entry holds (symbol << 4 | code length).
	// A negative entry points to a sub-table for longer codes: -(entry >> 4) is the
	// base of the sub-table and (entry & 0xf) the number of bits to peek for it.
	private short[] table;

	public static HuffmanTable fixedLiteral;
	public static HuffmanTable fixedDistance;

	/**
	 * Static pre-built tables
	 */
	static {
		try {
			//pre-build literal table, 0-287 entries and their bit-lengths
			byte[] literals = new byte[288];
			int i = 0;
			while (i < 144) {
				literals[i++] = 8; // bit-length
			}

			while (i < 256) {
				literals[i++] = 9;
			}

			while (i < 280) {
				literals[i++] = 7;
			}

			while (i < 288) {
				literals[i++] = 8;
			}

			fixedLiteral = new HuffmanTable(literals);

			//pre-build distance table, 0-31 entries and their bit-lengths
			byte[] distances = new byte[32];
			i = 0;
			while (i < 32) {
				distances[i++] = 5;
			}

			fixedDistance = new HuffmanTable(distances);
		} catch (DataFormatException ex) {
			ex.printStackTrace();
		}
	}


	 /**
	  * Constructs the Huffman table.
	  *
	  * @param codeLengths the code length of each symbol, 0 for unused symbols
	  */
	public HuffmanTable(byte[] codeLengths)
		throws DataFormatException {
		buildTable(codeLengths);
	}

	/**
	 * Reverses the 16 low bits of i, one nibble at a time through a lookup string.
	 *
	 */
	private static short reverseBits(int i) {
		String bmp = "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017";
		// Use bit-reverse in nibbles [4 bits]
		return (short) (bmp.charAt(i & 0xf) << 12
						| bmp.charAt(i >> 4 & 0xf) << 8
						| bmp.charAt(i >> 8 & 0xf) << 4
						| bmp.charAt(i >> 12));
	}

	/**
	 * Builds the lookup table from the code lengths.
	 *
	 */
	private void buildTable(byte[] codeLengths)
		throws DataFormatException {

		int[] bitLenCount = new int[16];
		int[] nextCode = new int[16];

		int bits;

		for (int i = 0; i < codeLengths.length; i++) {
			bits = codeLengths[i];
			if (bits > 0) {
				//Add 1 to the number of huffman codes with this length
				bitLenCount[bits]++;
			}
		}

		// Determine the first code of each length and the space needed for sub-tables.
		int code = 0,
			depth = 512 /* Table size for the first 9 bits is 1 << 9  == 512 */;
		for (bits = 1; bits <= 15; bits++) {
			nextCode[bits] = code;
			code += bitLenCount[bits] << (16 - bits);

			if (bits >= 10) {
				int len = nextCode[bits] & 0x1FF80;
				int start = (code & 0x1FF80);
				depth += (start - len) >> (16 - bits);
			}
		}

		// The code lengths must describe a complete code
		if (code != 65536) {
			throw new DataFormatException("");
		}

		table = new short[depth];

		int pos = 512; // next free slot after the first 512 entries
		// Reserve a sub-table for each 9-bit prefix of the codes longer than 9 bits
		for (bits = 15; bits >= 10; bits--) {
			int end = code & 0x1ff80;
			code -= bitLenCount[bits] << (16 - bits);
			int start = code & 0x1ff80;
			for (int i = start; i < end; i += (1 << 7)) /* note, skipping 1 << 7(128) per loop */ {
				table[reverseBits(i)] = (short) (-pos << 4 | bits);
				pos += 1 << (bits - 9);
			}
		}

		for (int i = 0; i < codeLengths.length; i++) {
			bits = codeLengths[i];
			if (bits == 0) {
				continue;
			}

			code = nextCode[bits];
			int revcode = reverseBits(code);
			if (bits <= 9) {
				do {
					table[revcode] = (short) (i << 4 | bits);
					revcode += 1 << bits;
				} while (revcode < 512);
			} else {
				// long codes go into the sub-table of their 9-bit prefix
				short subEntry = table[revcode & 0x1ff];
				int subLimit = 1 << (subEntry & 0xf);
				int subBase = -(subEntry >> 4);

				do {
					table[subBase | revcode >> 9] = (short) (i << 4 | bits);
					revcode += 1 << bits;
				} while (revcode < subLimit);
			}

			nextCode[bits] = code + (1 << (16 - bits));
		}
	}

	/**
	 * Reads the next symbol from input.
	 *
	 * @return the decoded symbol, or -1 if not enough input is available
	 *
	 * @param inputReader the input bits
	 */
	public final int decodeSymbol(BitReader inputReader) {

		int lookahead, symbol;
		if ((lookahead = inputReader.peekBits(9)) >= 0) {
			//Short code is found, just return
			if ((symbol = table[lookahead]) >= 0) {
				inputReader.skipBits(symbol & 15);
				return symbol >> 4;
			}

			int subBase = -(symbol >> 4);
			//Long code: look it up in the sub-table
			if ((lookahead = inputReader.peekBits(symbol & 15)) >= 0) {
				symbol = table[subBase | (lookahead >> 9)];
				inputReader.skipBits(symbol & 15);
				return symbol >> 4;
			} else {
				int bits = inputReader.bitsAvailable();
				lookahead = inputReader.peekBits(bits);
				if (((symbol = table[subBase | (lookahead >> 9) ]) & 15) <= bits) {
					inputReader.skipBits(symbol & 15);
					return symbol >> 4;
				} else {
					return -1;
				}
			}
		} else {
			int bits = inputReader.bitsAvailable();
			lookahead = inputReader.peekBits(bits);
			if ((symbol = table[lookahead]) >= 0 && (symbol & 15) <= bits) {
				inputReader.skipBits(symbol & 15);
				return symbol >> 4;
			} else {
				// unfinished huffman code end
				return -1;
			}
		}
	}
}
