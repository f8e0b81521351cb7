/*
 * A growable char buffer shared through a pool: obtain and both of methods take an instance from a
 * class-wide ObjectPool, and release only marks it so that canRecycle answers true. reset then
 * empties it and restores the default delimiters. Every edit grows the array through ensure, which
 * at least doubles it. trim and the number readers share strippedEnd and strippedStart, which
 * treat any char up to ' ' or in delimiters as blank.
 */
package unnamed;

/**
 * The project's mutable text, pooled: obtain a text, release it when done. Reading a number
 * through asInt or asIntAlt skips the delimiter chars at both ends.
 */
public final class LocalizedText implements Poolable {

	private static final String DEFAULT_DELIMITERS = " \t";
	/**
	 * The array size of each new instance; setDefaultCapacity affects only instances made after
	 * the call.
	 */
	private static int defaultCapacity = 16;
	/**
	 * Created on the first obtain, under the class lock.
	 */
	private static ObjectPool pool;

	private char[] chars;
	private int length;
	private String delimiters = DEFAULT_DELIMITERS;
	private boolean released;

	public LocalizedText() {
		chars = new char[defaultCapacity];
	}

	public static LocalizedText obtain() {
		LocalizedText text;
		synchronized (LocalizedText.class) {
			if (pool == null) {
				pool = new ObjectPool(LocalizedText.class, 64);
			}
			text = (LocalizedText) pool.obtain();
			// Cleared so that canRecycle answers false while the caller holds the text.
			text.released = false;
		}
		return text;
	}

	public static LocalizedText of(String s) {
		LocalizedText text = obtain();
		text.append(s);
		return text;
	}

	/**
	 * The range offset to offset + count must lie within src.
	 */
	public static LocalizedText of(char[] src, int offset, int count) {
		LocalizedText text = obtain();
		text.ensure(count);
		System.arraycopy(src, offset, text.chars, 0, count);
		text.length = count;
		return text;
	}

	public static void setDefaultCapacity(int capacity) {
		defaultCapacity = capacity;
	}

	/** Hands the text back to the pool; it must not be used afterwards. */
	public final void release() {
		// Taken under the same lock as obtain, so marking and handing out do not interleave.
		synchronized (LocalizedText.class) {
			released = true;
		}
	}

	public final boolean canRecycle() {
		return released;
	}

	public final void reset() {
		length = 0;
		delimiters = DEFAULT_DELIMITERS;
	}

	private void ensure(int capacity) {
		if (capacity > chars.length) {
			// Grows to at least double, e.g. 10 chars in 16 plus 10 more needs 20 and gets max(20,
			// 32) = 32; only the first length chars are copied.
			char[] grown = new char[Math.max(capacity, chars.length << 1)];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
	}

	public final void set(String s) {
		length = 0;
		append(s);
	}

	public final void clear() {
		length = 0;
	}

	public final void append(LocalizedText text) {
		ensure(length + text.length);
		System.arraycopy(text.chars, 0, chars, length, text.length);
		length += text.length;
	}

	public final void append(String s) {
		int n = s.length();
		ensure(length + n);
		s.getChars(0, n, chars, length);
		length += n;
	}

	public final void append(char c) {
		ensure(length + 1);
		chars[length++] = c;
	}

	public final void appendInt(int value) {
		append(String.valueOf(value));
	}

	public final void insert(String s, int index) {
		int n = s.length();
		ensure(length + n);
		// Shifts the tail right by n to open the gap; index must be between 0 and length.
		System.arraycopy(chars, index, chars, index + n, length - index);
		s.getChars(0, n, chars, index);
		length += n;
	}

	/** Drops the first n chars. */
	public final void deleteLeading(int n) {
		// Clamped, so a count beyond the length empties the text.
		n = Math.min(n, length);
		System.arraycopy(chars, n, chars, 0, length - n);
		length -= n;
	}

	/** Drops the last n chars. */
	public final void trimEnd(int n) {
		length = Math.max(0, length - n);
	}

	/** Strips blanks, control chars and the delimiters from both ends, in place. */
	public final void trim() {
		// The end is found first so the start scan stops there; an all-blank text gives end 0 and
		// start 0, leaving it empty.
		int end = strippedEnd();
		int start = strippedStart(end);
		length = end;
		deleteLeading(start);
	}

	public final void toUpperCase() {
		for (int i = 0; i < length; i++) {
			chars[i] = Character.toUpperCase(chars[i]);
		}
	}

	public final void toLowerCase() {
		for (int i = 0; i < length; i++) {
			chars[i] = Character.toLowerCase(chars[i]);
		}
	}

	public final void setDelimiters(String delimiters) {
		this.delimiters = delimiters;
	}

	public final int length() {
		return length;
	}

	public final char charAt(int index) {
		return chars[index];
	}

	/**
	 * The backing array, which may be longer than length; only the first length chars are text,
	 * starting at getOffset, which is 0.
	 */
	public final Object getChars() {
		return chars;
	}

	public final int getOffset() {
		return 0;
	}

	public final int indexOf(String s) {
		int n = s.length();
		for (int i = 0; i + n <= length; i++) {
			int j = 0;
			while (j < n && chars[i + j] == s.charAt(j)) {
				j++;
			}
			if (j == n) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(char c) {
		for (int i = 0; i < length; i++) {
			if (chars[i] == c) {
				return i;
			}
		}
		return -1;
	}

	/** Compares the whole text with s like String.compareTo: 0 when they are equal. */
	public final int compare(String s) {
		int n = Math.min(length, s.length());
		for (int i = 0; i < n; i++) {
			if (chars[i] != s.charAt(i)) {
				// The difference of the first unequal chars, e.g. "ab" against "ac" gives -1; with
				// one a prefix the length difference decides.
				return chars[i] - s.charAt(i);
			}
		}
		return length - s.length();
	}

	public final boolean contentEquals(String s) {
		return toString().equals(s);
	}

	public final LocalizedText substring(int start, int end) {
		// A new pooled text that the caller must release.
		return of(chars, start, end - start);
	}

	public final LocalizedText substringFrom(int start) {
		return of(chars, start, length - start);
	}

	/** The decimal value: an optional sign, then digits up to the first other char; 0 if none. */
	public final int asInt() {
		return parse(10);
	}

	/** The hexadecimal value, after an optional "0x" or "#"; a leading '-' negates it. */
	public final int asIntAlt() {
		return parse(16);
	}

	private int parse(int radix) {
		int end = strippedEnd();
		int i = strippedStart(end);
		// Example " -0x1F " in radix 16: blanks stripped, '-' sets negative, "0x" skipped, digits
		// 1 and F give 31, result -31; decimal "12ab" gives 12.
		boolean negative = i < end && chars[i] == '-';
		if (negative) {
			i++;
		}
		if (radix == 16) {
			if (i < end && chars[i] == '#') {
				i++;
			} else if (i + 1 < end && chars[i] == '0' && (chars[i + 1] == 'x' || chars[i + 1] == 'X')) {
				i += 2;
			}
		}
		int value = 0;
		int digit;
		// Character.digit answers -1 for a char that is not a digit in radix, which ends the loop.
		while (i < end && (digit = Character.digit(chars[i], radix)) >= 0) {
			value = value * radix + digit;
			i++;
		}
		return negative ? -value : value;
	}

	public final byte[] toBytes() {
		// Encoded with the platform default charset.
		return new String(chars, 0, length).getBytes();
	}

	public final String toString() {
		return new String(chars, 0, length);
	}

	private boolean isDelimiter(char c) {
		// Spaces and all control chars always count, besides the chars set by setDelimiters.
		return c <= ' ' || delimiters.indexOf(c) != -1;
	}

	private int strippedEnd() {
		int end = length;
		while (end > 0 && isDelimiter(chars[end - 1])) {
			end--;
		}
		return end;
	}

	private int strippedStart(int end) {
		int start = 0;
		while (start < end && isDelimiter(chars[start])) {
			start++;
		}
		return start;
	}

	public final boolean equals(Object o) {
		if (!(o instanceof LocalizedText)) {
			return false;
		}
		LocalizedText other = (LocalizedText) o;
		if (other.length != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (chars[i] != other.chars[i]) {
				return false;
			}
		}
		return true;
	}

	public final int hashCode() {
		int h = 0;
		for (int i = 0; i < length; i++) {
			// Built from the chars alone, so texts that equals accepts hash alike.
			h = 31 * h + chars[i];
		}
		return h;
	}
}
