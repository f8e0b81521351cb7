package unnamed;

/** One entry of an ObjectMap chain; pooled, and recyclable once the map has cleared its key. */
public final class HashEntry implements Poolable {

	public int hash;
	public Object key;
	public Object value;
	public HashEntry next;

	public HashEntry() {
	}

	/**
	 * reset leaves key alone: the map clears it, and canRecycle reads it.
	 */
	public final boolean canRecycle() {
		return key == null;
	}

	public final void reset() {
		hash = 0;
		value = null;
		next = null;
	}
}
