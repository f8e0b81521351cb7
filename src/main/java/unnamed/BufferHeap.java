/*
 * Hands out ranges of one shared array, `data`, to MemoryBlock objects, and gives a block its own
 * array when no range fits. Free ranges are kept in `freeBlocks` as packed longs, and blocks
 * living inside `data` are kept in `usedBlocks`; `freeSize` tracks the sum of the free ranges.
 * `allocate` looks for a free range, compacts first if the free total is large enough, and can
 * move blocks out to their own arrays when `maxFree` is positive. `release` returns a block's
 * range to the free list, and `compact` slides all used blocks to the front so the free space
 * becomes one range at the end.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * A heap which hands out ranges of one shared data array on demand
 * by making its own "malloc" and "free" functions.
 */

public final class BufferHeap {
	/**
	 * Indexed by the same type codes that newArray switches on: 0 Object, 1 long, 2 int, 3 short,
	 * 4 char, 5 byte.
	 */
	public static final String TYPE_NAMES[] = {"Obj", "Long", "Int", "Short", "Char", "Byte"};
	public static final int TYPE_SIZES[] = {2, 3, 2, 1, 1, 0}; // log2 of the element size in bytes

	/**
	 * elementType is one of those codes; length is the element count of `data`.
	 */
	public int elementType, length;
	public Object data;

	private long reserved = 0;
	
	/**
	 * freeSize must always equal the summed sizes in freeBlocks, so addFreeBlock, clearFreeBlocks
	 * and the list removal in allocate all update it.
	 */
	private int maxFree, freeSize;
	private NamedMemoryBlock usedBlocks;
	/**
	 * Each entry packs a range start in the high 32 bits and its size in the low 32 bits.
	 */
	private LongList freeBlocks;

	public BufferHeap(Application application, int type, int count) {
		this(type, count, 0);
	}

	/**
	 * The whole array starts out as a single free range at offset 0.
	 */
	private BufferHeap(int type, int count, int maxFree) {
		this.elementType = type;
		this.length = count;
		this.maxFree = 0;
		data = newArray(this.elementType, this.length);
		freeBlocks = new LongList(64, 50);
		usedBlocks = new NamedMemoryBlock(64, 50, "XBufHeap.usedBlocks");
		addFreeBlock(0, length);
	}
	
	/** Assigns a new block array in memory for necessary kind of data. */
	public static Object newArray(int type, int count) {
		// A type code outside 0..5 returns null.
		Object newData = null;
		switch (type) {
			case 2: newData = new int[count]; break;
			case 5: newData = new byte[count]; break;
			case 4: newData = new char[count]; break;
			case 0: newData = new Object[count]; break;
			case 3: newData = new short[count]; break;
			case 1: newData = new long[count]; break;
		}
		return newData;
	}

	public final void allocate(MemoryBlock block, int count, boolean keepData) {
		// For example, 20 gives (35 >> 4) << 4 = 32 and 16 stays 16; the rounded size is only used
		// to choose a range, while `count` elements are actually taken.
		int size = (count + 15) >> 4 << 4; // round to 16

		long fb = 0;
		if (freeBlocks.count != 0) {
			// A result of 0 means no range was large enough.
			if ((fb = findFreeBlock(size)) == 0) {
				// Compaction can only help when the scattered free space adds up to the request;
				// afterwards it is one range at the end.
				if (freeSize >= size) {
					compact();
					fb = findFreeBlock(size);
				}
				if (fb == 0 && maxFree > 0 && size >= maxFree) {
					{
						int leftSpace = size;
						leftSpace -= (freeBlocks.count == 0)?0:(int) freeBlocks.data[0];
						int uCount = usedBlocks.count;
						Object items[] = usedBlocks.items;
						int endIndex = 0;
						int totalLength = 0;
						boolean found = false; // enough small blocks to move out
						for (int i = 0; i < uCount; i++) {
							endIndex = i;
							int blockSize = ((MemoryBlock) items[i]).getSize();
							// Only blocks smaller than half the request count toward the space to
							// be freed.
							if (blockSize < (size >> 1)) {
								totalLength += blockSize;
								if (totalLength >= leftSpace) {
									found = true;
									break; // for is enough;
								}
							}
						}
						if (found) {
							// Walking backwards keeps lower indices valid while unregister removes
							// entries.
							for (int i = endIndex; i >= 0; i--) {
								MemoryBlock p = (MemoryBlock) items[i];
								int pSize = p.getSize();
								int f = p.getOffset();

								// clone
								//  - create a new array
								//  - copy data to new array
								p.setOffset(0);
								p.setData(newArray(elementType, pSize));
								System.arraycopy(data, f, p.getData(), 0, pSize);
								addFreeBlock(p.getOffset(), p.getSize());
								unregister(p, true);
							}
							compact();
						}
						fb = findFreeBlock(size);
					}
				}
			}
		}
		
		Object oldData = block.getData();
		int oldOffset = block.getOffset();
		int oldSize = block.getSize();
		// True only when the block currently lives inside this heap's array.
		boolean used = oldData != null && oldData == data; 

		// delete old
		if (used) {
			// The chosen range was found before this range is freed, so the two never overlap and
			// the keepData copy below still reads intact data.
			addFreeBlock(oldOffset, oldSize);
		}

		if (fb != 0) {
			int freeOffset = (int) (fb >> 32);
			// A block already in the heap is in usedBlocks and must not be added twice.
			if (!used) usedBlocks.add(block);

			// remove block from the free list
			{
				// Removes the exact packed value that was chosen and subtracts its size (the low
				// 32 bits) from freeSize.
				int f, fcount = freeBlocks.count;
				long item = fb;
				long ff[] = freeBlocks.data;
				for (f = 0; f < fcount; ++f) {
					if (ff[f + freeBlocks.offset] == item) {
						System.arraycopy(freeBlocks.data, freeBlocks.offset + f + 1, freeBlocks.data, freeBlocks.offset + f, freeBlocks.count - f - 1);
						freeBlocks.count--;
						freeSize -= (int) item;
						break;
					}
				}
			}
			
			// For example, a 48-element range with count 20 leaves 28 free elements starting at
			// freeOffset + 20.
			int rem = ((int) fb) - count;
			if (rem > 0) {
				addFreeBlock(freeOffset + count, rem);
			}
			block.setData(data);
			block.setOffset(freeOffset);
		}
		else {
			// With no fitting range, the block leaves the heap and gets a private array of exactly
			// count elements.
			if (used) {
				unregister(block, false);
			}
			block.setData(newArray(elementType, count));
			block.setOffset(0);
		}
		block.setSize(count);
		if (oldData != null) {
			// Copies at most the smaller of the old and new sizes.
			if (keepData) System.arraycopy(oldData, oldOffset, block.getData(), block.getOffset(), Math.min(oldSize, count));

			// Reset the data if necessary
			if (elementType == 0) MathUtil.fill((Object[]) oldData, oldOffset, oldSize, null);
		}
	}

	public final void release(MemoryBlock block) {
		{
			int f, count;
			Object items[] = usedBlocks.items;
			for (f = 0, count = usedBlocks.count; f < count; f++) {
				MemoryBlock p = (MemoryBlock) items[f];
				if (p == block) {
					addFreeBlock(p.getOffset(), p.getSize());
					unregister(p, true);
					// A released block no longer points into the heap, so allocate takes it as new.
					p.setData(null);
					break;
				}
			}
		}
	}

	/**
	 * With fewer than two free ranges, there is nothing to merge.
	 */
	public final void compact() {
		int count, i, offset;

		if (freeBlocks.count < 2) return;

		if ((count = usedBlocks.count) == 0) {
			clearFreeBlocks();
			addFreeBlock(0, length);
			return;
		}

		Object items[] = usedBlocks.items;
		// sort the used blocks by their offset, then move them together
		quickSort(items, usedBlocks.offset, usedBlocks.offset + count - 1);
		// For example, blocks at 32 and 80, each of size 16, move to 0 and 16, and the free range
		// becomes 32 to length; moving down means System.arraycopy's overlap handling keeps the
		// data correct.
		for (i = 0, offset = 0; i < count; i++) {
			MemoryBlock p = (MemoryBlock) items[i];
			int mbOffset = p.getOffset();
			int mbSize = p.getSize();
			if (mbOffset == offset) {
				offset += mbSize;
				continue;
			}
			
			System.arraycopy(data, mbOffset, data, offset, mbSize);
			p.setOffset(offset);
			offset += mbSize;
		}
		clearFreeBlocks();
		addFreeBlock(offset, length - offset);
	}
	
	/**
	 * Scans from the newest entry backwards and returns the first range that fits, not the
	 * smallest one.
	 */
	private long findFreeBlock(int size) {
		int count = freeBlocks.count;
		long items[] = freeBlocks.data;
		for (int i = count; --i >= 0;) {
			long fb = items[i];
			if ((int) (fb) >= size) {
				return fb;
			}
		}
		return 0;
	}
	
	private void unregister(Object p, boolean fill) {
		for (int i = 0, count = usedBlocks.count, offset = usedBlocks.offset; i < count; offset++, i++) {
			if (usedBlocks.items[offset] == p) {
				usedBlocks.removeAt(i);
				// Object heaps null out the range so it holds no stale references.
				if (fill && elementType == 0) {
					MemoryBlock mb = (MemoryBlock) p;
					MathUtil.fill((Object[]) mb.getData(), mb.getOffset(), mb.getSize(), null);
				}
				break;
			}
		}
	}
	
	private void addFreeBlock(int offset, int size) {
		// offset in the high, size in the low 32 bits
		long fb = (long) offset << 32 | (long) size;
		// Adjacent ranges are not merged here; only compact joins them.
		freeBlocks.add(fb);
		freeSize += size;
	}
	
	private void clearFreeBlocks() {
		freeBlocks.clear();
		freeSize = 0;
	}
	
	private void quickSort(Object[] array, int left, int right) {
		int l = left;
		int r = right;
		// The pivot is the midpoint of the first and last offsets; the Hoare-style partition sorts
		// in place by offset.
		int pivot = (((MemoryBlock) array[left]).getOffset() + ((MemoryBlock) array[right]).getOffset()) >> 1;
		while ((l <= r)) {
			while (((MemoryBlock) array[l]).getOffset() < pivot) {
				l++;
			}
			while (((MemoryBlock) array[r]).getOffset() > pivot) {
				r--;
			}
			if (l <= r) {
				Object temp = array[l];
				array[l] = array[r];
				array[r] = temp;
				l++;
				r--;
			}
		}
		if (left < r) {
			quickSort(array, left, r);
		}
		if (l < right) {
			quickSort(array, l, right);
		}
	}
}
