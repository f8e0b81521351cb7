/*
 * Enumerates ObjectMap entries bucket by bucket, from the last bucket down, following each chain,
 * and answers keys or values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Walks the buckets of an ObjectMap, answering its keys or its values. */
public final class HashEnumerator implements Enumeration {

	private HashEntry[] buckets;
	private boolean keys;
	private int index;
	private HashEntry entry;

	public HashEnumerator(HashEntry[] buckets, boolean keys) {
		this.buckets = buckets;
		this.keys = keys;
		this.index = buckets.length;
	}

	public final boolean hasMoreElements() {
		// Moves to another bucket only once the current chain is used up; index counts down to 0.
		while (entry == null && index > 0) {
			entry = buckets[--index];
		}
		return entry != null;
	}

	public final Object nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		HashEntry e = entry;
		// Steps along the chain before answering, so the next call starts from the following
		// entry.
		entry = e.next;
		return keys ? e.key : e.value;
	}
}
