package unnamed;

final class BitReader {

	private byte[] input;
	private int pos, end;

	private int bitBuffer;
	private int bitCount;

	public BitReader() {
		pos = 0;
		end = 0;

		bitBuffer = 0;
		bitCount = 0;
	}

	public final void reset() {
		bitBuffer = bitCount = 0;
		end = pos = 0;
	}

	public final void setInput(byte[] src, int off, int len) {
		if (pos < end) {
			throw new IllegalStateException("Old input was not completely processed");
		}

		int end = off + len;

		if (off < 0 || off > end || end > src.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		// An odd byte goes straight into the bit buffer, so the rest can be read 16 bits at a time.
		if ((len & 1) != 0) {
			bitBuffer |= (src[off++] & 0xff) << bitCount;
			bitCount += 8;
		}

		input = src;
		pos = off;
		this.end = end;
	}


	public final int peekBits(int n) {

		if (bitCount < n) {
			if (pos == end) {
				return -1;
			} else {
				bitBuffer |= ((input[pos++]  &0xff) | ((input[pos++] & 0xff) << 8)) << bitCount;
				bitCount += 16;
			}
		}
		return bitBuffer & ((1 << n) - 1);
	}

	public final void skipBits(int n) {
		bitBuffer >>>= n;
		bitCount -= n;
	}

	public final int bitsAvailable() {
		return bitCount;
	}

	public final int remainingBytes() {
		return end - pos + (bitCount >> 3);
	}

	public final void alignToByte() {
		bitBuffer >>= (bitCount & 7);
		bitCount &= ~7;
	}

	public final boolean isAtEnd() {
		return (pos == end);
	}

	public final int readBytes(byte[] b, int off, int len) {
		if (len < 0) {
			throw new IllegalArgumentException("length negative");
		}

		if ((bitCount & 7) != 0) {
			throw new IllegalStateException("Bit buffer is not aligned!");
		}


		// Get remaining bits in bit buffer, until buffer is empty or we
		// get to len
		int count = 0;
		while (bitCount > 0 && len > 0) {
			b[off++] = (byte) bitBuffer;
			bitBuffer >>>= 8;
			bitCount -= 8;
			--len; ++count;
		}

		if (len == 0) {
			return count;
		}

		int bytes = end - pos;
		if (len > bytes) {
			len = bytes;
		}

		// Do a simple byte copy for the common case
		System.arraycopy(input, pos, b, off, len);
		pos += len;

		// Keep the remaining input an even number of bytes by moving one into the bit buffer
		if (((pos - end) & 1) != 0) {
			bitBuffer = (input[pos++] &0xff );
			bitCount = 8;
		}

		return count + len;
	}

}
