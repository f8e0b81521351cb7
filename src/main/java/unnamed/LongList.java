/*
 * Holds longs in data from offset, count used out of capacity; the allocator supplies the array,
 * offset and size through the MemoryBlock setters.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/** A growing list of longs, allocated as a block of type 1. */
public final class LongList implements MemoryBlock {

	public long[] data;
	public int offset;
	public int count;
	private int capacity;
	private int growPercent;

	public LongList(int initialCapacity, int growPercent) {
		this.growPercent = growPercent;
		Application._allocBlock(this, initialCapacity, false);
	}

	public final void add(long value) {
		if (count >= capacity) {
			// Example: capacity 10 at 50 percent grows to 15; capacity 1 at 50 percent gives 1,
			// not larger, so capacity + 1 = 2 is used.
			int grown = capacity + capacity * growPercent / 100;
			Application._allocBlock(this, grown > capacity ? grown : capacity + 1, true);
		}
		data[offset + count++] = value;
	}

	public final void clear() {
		count = 0;
	}

	public final int getType() {
		return 1;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = (long[]) data;
	}

	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getSize() {
		return capacity;
	}

	public final void setSize(int size) {
		this.capacity = size;
	}
}
