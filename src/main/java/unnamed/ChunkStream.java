package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for streams that read length-prefixed chunks.
 *
 */
public abstract class ChunkStream {

	private byte[] signature; //4 raw bytes
	private InputStream stream;
	private boolean endFlag;
	private int chunkLength;
	private byte[] header; //4 raw bytes
	private byte[] crcBuf; //4 raw bytes
	private int remaining;
	private boolean pendingSkip; //Does ChunkStream next wish to be skipped?
	private ChunkStream head; //ChunkStream
	private ChunkStream next; //ChunkStream

	/*
	 * Constructor
	 */
	protected ChunkStream(InputStream inputStream, byte[] bytes) {
		initFields();
		this.stream = inputStream;
		this.signature = bytes;
	}

	protected ChunkStream(ChunkStream chunkStream, byte[] data) {
		initFields();
		chunkStream.attachNext(this);
		this.signature = data;
	}

	private void initFields() {
		signature = null;
		endFlag = false;
		chunkLength = 0;
		header = new byte[4];
		crcBuf = new byte[4];
		remaining = 0;
		pendingSkip = false;
		head = this;
		next = this;
	}

	/// Attachings
	protected final void attachNext(ChunkStream chunk) {
		// Only current head node in a chunk stream can form next link
		if (head != this)
			return;

		if (this.next != this)
			detach();

		chunk.head = this;
		this.next = chunk;
	}

	protected final void detach() {
		if (head != this)
			return;
		next.head = next;
		next = this;
	}

	public abstract int readChunkType() throws IOException;

	/**
	 * Advances to the next chunk accepted by the attached stream.
	 *
	 * @return true if a chunk was accepted
	 */
	public final boolean hasNextChunk()
		throws IOException {
		ChunkStream nextStream, prev = this;
		while (prev.head != prev) {
			prev = prev.head;
		}

		nextStream = prev;

		while (nextStream.stream.available() > 0) {

			if (nextStream.pendingSkip) {
				if (nextStream.remaining != nextStream.chunkLength || nextStream.chunkLength == 0) {
					if (nextStream.remaining > 0) {
						nextStream.stream.skip(nextStream.remaining);
						nextStream.remaining = 0;
					}
					nextStream.stream.skip(nextStream.crcBuf.length);
				}
				nextStream.pendingSkip = false;
			}
			if ((nextStream.remaining != nextStream.chunkLength) || nextStream.chunkLength == 0) {
				int offset = 4;
				//читаем размер чанка. Размер фиксированный 4 байта.
				byte[] buffer = new byte[8];
				if (nextStream.stream.read(buffer, 0, offset * 2) < offset * 2)
					return false;

				nextStream.chunkLength = readInt32(buffer, 0);
				System.arraycopy(buffer, offset, nextStream.header, 0, nextStream.header.length);

				nextStream.remaining = nextStream.chunkLength;
			}

			// 0: skip chunk, 1: skip chunk and end, 2: skip rest later, 3: stop
			int chunkType;
			if ((chunkType = nextStream.next.readChunkType()) == 0 || chunkType == 1) {
				nextStream.stream.skip(nextStream.remaining);
				nextStream.remaining = 0;
				nextStream.stream.skip(nextStream.crcBuf.length);
			}
			if (chunkType == 1) {
				nextStream.next.endFlag = true;
			}
			if (chunkType == 2) {
				nextStream.pendingSkip = true;
			}
			if (chunkType == 3) {
				break;
			}
			if (chunkType != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the signature and closes the stream if it does not match.
	 *
	 */
	public final void verifySignature()
		throws IOException {
		if (!checkSignature(stream)) {
			close();
		}
	}

	/**
	 * Closes stream and sets to null
	 *
	 */
	public final void close()
		throws IOException {
		stream.close();
		stream = null;
		endFlag = false;
		chunkLength = 0;
		header = new byte[4];
		crcBuf = new byte[4];
		remaining = 0;
		pendingSkip = false;
	}

	/**
	 * @return true if the end was flagged or no more data is available
	 */
	public final boolean atEndOfData()
		throws IOException {
		if (endFlag || head.stream.available() <= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Get the length of chunk data.
	 *
	 * @return int
	 */
	protected final int getChunkLength() {
		return head.chunkLength;
	}

	/**
	 * Returns the type bytes of the current chunk.
	 *
	 * @return byte[] buffer
	 */
	protected final byte[] getChunkType() {
		return head.header;
	}

	/**
	 * Reads data from InputStream
	 *
	 * @param data chunk data to read
	 * @param numBytes
	 * @return total bytes read
	 */
	protected final int readData(byte[] data, int numBytes)
		throws IOException {
		if (head.stream.available() <= 0) {
			return -1;
		}

		if (head.remaining <= 0) {
			// End of data
			return 0;
		}

		int bytes = 0;
		if (numBytes < head.remaining) {
			bytes = head.stream.read(data, 0, numBytes);
		} else {
			bytes = head.stream.read(data, 0, head.remaining);
		}

		if (bytes > 0) {
			head.remaining -= bytes;
		}

		return bytes;
	}

	/**
	 * Checks if the signature is correct
	 *
	 * @param inputStream
	 * @return true if signature matches
	 */
	private boolean checkSignature(InputStream inputStream) {
		byte[] buffer = new byte[signature.length];
		try {
			if (inputStream.read(buffer, 0, signature.length) < signature.length) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return equalRange(buffer, 0, signature, 0, signature.length);
	}

	/**
	 * Checks if two arrays match
	 *
	 * @param tag - name tag
	 * @param bytes - array of bytes
	 * @return true if tag matches name
	 */
	protected static boolean matchesTag(String tag, byte[] bytes) {
		return equalRange(bytes, 0, tag.getBytes(), 0, 4);
	}

	/**
	 * Compare portion of 2 byte arrays
	 *
	 * @param a
	 * @param a_off
	 * @param b
	 * @param b_off
	 * @param len
	 * @return true if the first len bytes are the same
	 */
	private static boolean equalRange(byte[] a, int a_off, byte[] b, int b_off, int len) {
		for (int i = 0; i < len; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * read an int value within 4 bytes
	 *
	 * @param bytes
	 * @param i
	 * @return int
	 */
	public static int readInt32(byte[] bytes, int i) {
		int ret = 0;
		for (int k = 0; k < 4; ++k) {
			ret = ret << 8 | ((int) bytes[k + i]) & 0xFF;
		}
		return ret;
	}


}
