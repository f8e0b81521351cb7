/*
 * Keeps an ordered list of objects in a slice of an array, items[offset] through items[offset +
 * count - 1]. The constructor, clear and grow ask Application._allocBlock for storage, passing
 * this block. Apart from free, the class sets items, offset and capacity only in its MemoryBlock
 * setters. add and insert grow the block when count reaches capacity, and the remove methods shift
 * later elements down so the slice stays contiguous.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class NamedMemoryBlock implements MemoryBlock {

	public String name;
	public Object[] items;
	public int count;
	public int offset;
	private int capacity;
	private int growPercent;
	private int initialCapacity;

	public NamedMemoryBlock() {
		this(8, 50, "");
	}

	public NamedMemoryBlock(int initialCapacity) {
		this(initialCapacity, 50, "");
	}

	public NamedMemoryBlock(int initialCapacity, String name) {
		this(initialCapacity, 50, name);
	}

	public NamedMemoryBlock(int initialCapacity, int growPercent, String name) {
		// The constructor never assigns items or capacity itself, so they hold whatever the
		// setters receive during the _allocBlock call.
		this.name = name;
		this.initialCapacity = initialCapacity;
		Application._allocBlock(this, this.initialCapacity, false);
		this.growPercent = growPercent;
	}

	public final void free() {
		if (items != null) {
			// count is zeroed before the block is released, so elementAt returns null and add
			// grows before writing.
			count = 0;
			Application._freeBlock(this);
			items = null;
		}
	}

	public final void clear() {
		MathUtil.fill(items, offset, count, null);
		count = 0;
		// Only a block that has grown is reallocated, with the false flag used by the constructor.
		if (capacity != initialCapacity) {
			//resetting the block to initial size
			Application._allocBlock(this, initialCapacity, false);
		}
	}

	public final boolean contains(Object obj) {
		for (int i = 0, j = offset; i < count; i++) {
			if (items[j++].equals(obj)) {
				return true;
			}
		}

		return false;
	}

	public final int indexOf(Object obj) {
		for (int i = 0, j = offset; i < count; i++) {
			if (items[j++].equals(obj)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Return the element equal to the given name
	 *
	 * @param name The requested element name
	 * @return Object
	 */
	public final Object getByName(String name) {
		// Searches with the given string as the argument to each element's equals, so a match
		// depends on how the stored type compares itself to a String.
		int i = indexOf(name);
		if (i == -1) {
			return null;
		}

		return items[offset + i];
	}

	/**
	 * Return the element at the asked position in the block
	 *
	 * @param i index
	 * @return Object
	 */
	public final Object elementAt(int i) {
		// Out-of-range indexes yield null rather than an exception.
		if (i < 0 || i > count - 1) {
			return null;
		}

		return items[offset + i];
	}

	public final void removeAt(int index) {
		// Shifts the elements after index down one slot, then nulls the old last slot so the array
		// holds no stale reference.
		System.arraycopy(items, offset + index + 1, items, offset + index, count - (index + 1));
		count--;
		items[offset + count] = null;
	}

	public final boolean remove(Object obj) {
		for (int i = 0, j = offset; i < count; i++) {
			if (items[j++].equals(obj)) {
				System.arraycopy(items, offset + i + 1, items, offset + i, count - (i + 1));
				count--;
				items[offset + count] = null;
				return true;
			}
		}

		return false;
	}

	public final void add(Object obj) {
		if (count >= capacity) {
			grow();
		}

		items[offset + count] = obj;
		count++;
	}

	public final void insert(int index, Object obj) {
		if (count >= capacity) {
			grow();
		}
		// Moves count - index elements up one slot to open the gap; index may equal count, which
		// appends.
		System.arraycopy(items, offset + index, items, offset + index + 1, count - index);
		items[offset + index] = obj;
		count++;
	}

	public final Object[] copyInto(Object[] destinations) {
		System.arraycopy(items, offset, destinations, 0, count);
		return destinations;
	}

	private void grow() {
		// Grows by growPercent of the current capacity, e.g. 20 at 50% becomes 30; a capacity of 1
		// at 50% gives 1 * 50 / 100 = 0 extra, so the bump below makes it 2.
		int newCapacity = capacity + capacity * growPercent / 100;
		if (newCapacity == capacity) {
			newCapacity++;
		}

		// Unlike the constructor and clear, this passes true.
		Application._allocBlock(this, newCapacity, true);
	}

	public final int getType() {
		return 0;
	}

	public final Object getData() {
		return items;
	}

	public final void setData(Object data) {
		this.items = (Object[]) data;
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

	public final void setSize(int capacity) {
		this.capacity = capacity;
	}
}
