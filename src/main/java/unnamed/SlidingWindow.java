/*
 * Keeps a 32768-byte circular buffer of output. Literal bytes and back-references are written at
 * pos, and readInto hands bytes out oldest first. filled counts bytes written but not yet read,
 * and a write that would push it past the window size throws.
 */
package unnamed;

final class SlidingWindow {

	private static final int WINDOW_SIZE = 1 << 15;
	private static final int WINDOW_MASK = WINDOW_SIZE - 1;

	private byte[] buffer;
	private int pos;
	private int filled;

	public SlidingWindow() {
		buffer = new byte[WINDOW_SIZE];
		this.pos = 0;
		this.filled = 0;
	}

	public final void writeByte(int value) {
		// The check uses the count before the increment, so the byte that would make the window
		// overfull throws instead of being written.
		if (filled++ == WINDOW_SIZE) {
			throw new IllegalStateException("Window full");
		}

		buffer[pos++] = (byte) value;
		pos &= WINDOW_MASK;
	}

	private final void copyBytesSlow(int offset, int len) {
		while (len-- > 0) {
			buffer[pos++] = buffer[offset++];
			pos &= WINDOW_MASK;
			offset &= WINDOW_MASK;
		}
	}

	public final void copyMatch(int offset, int len) {
		if ((filled += len) > WINDOW_SIZE) {
			throw new IllegalStateException("Window full");
		}
		// copyStart lies offset bytes behind pos, wrapping around the buffer.
		int copyStart = (pos - offset) & WINDOW_MASK;
		int border = WINDOW_SIZE - len;

		//neither source nor destination wraps around
		if (copyStart <= border && pos < border) {
			// When len exceeds offset, source and destination overlap, so the copy is done byte by
			// byte to repeat the pattern. For example, offset 1 and len 4 repeat the last byte
			// four times.
			if (len <= offset) {
				System.arraycopy(buffer, copyStart, buffer, pos, len);
				pos += len;
			} else {
				while (len-- > 0) {
					buffer[pos++] = buffer[copyStart++];
				}
			}
		} else {
			//wraps around the end of the window
			copyBytesSlow(copyStart, len);
		}
	}

	public final int fillFrom(BitReader inputReader, int amount) {
		int numBytes = Math.min(Math.min(amount, WINDOW_SIZE - filled),
								inputReader.remainingBytes());
		int copyBytes = WINDOW_SIZE - pos;
		int read;
		if (numBytes > copyBytes) {
			// The read splits at the end of the buffer, and the wrapped part is read only if the
			// first read returned every byte asked for.
			if ((read = inputReader.readBytes(buffer, pos, copyBytes)) == copyBytes) {
				read += inputReader.readBytes(buffer, 0, numBytes - copyBytes);
			}
		} else {
			read = inputReader.readBytes(buffer, pos, numBytes);
		}
		pos = (pos + read) & WINDOW_MASK;
		filled += read;
		return read;
	}

	public final int freeSpace() {
		return WINDOW_SIZE - filled;
	}

	public final int available() {
		return filled;
	}

	public final int readInto(byte[] destinationBuffer, int off, int len) {
		int start = pos;

		if (len > filled) {
			len = filled;
		} else {
			// start marks where the requested bytes end, counted from the oldest unread byte. For
			// example, pos 10, filled 30 and len 30 give start 10: the 20 bytes at the buffer's
			// end are copied first, then the 10 bytes from index 0.
			start = (pos - filled + len) & WINDOW_MASK;
		}

		int copied = len;

		//part stored at the end of the buffer
		int tail = len - start;
		if (tail > 0) {
			System.arraycopy(buffer, WINDOW_SIZE - tail, destinationBuffer, off, tail);
			off += tail;
			len = start;
		}

		//part stored before start
		System.arraycopy(buffer, start - len, destinationBuffer, off, len);
		filled -= copied;
		if (filled < 0) {
			throw new IllegalStateException();
		}

		return copied;
	}

	public final void reset() {
		this.pos = 0;
		this.filled = 0;
	}
}
