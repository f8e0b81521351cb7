/*
 * Holds LocalizedText keys and values in an ObjectMap, filled by parsing text of the form
 * key:value,key:value or through put. Parsing records the separators used, and toToken later
 * writes the pairs back with those same separators. Lookups reuse one static scratch text as the
 * key, so they do not allocate. The class releases the keys and values it drops or clears.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PropertyTable extends ObjectMap {

	private char pairSeparator;
	private char keyValueSeparator;
	/**
	 * One instance is shared by every table and is overwritten by each lookup.
	 */
	private static LocalizedText scratch;
	/**
	 * Static scratch array that tokenize fills; each entry is released after its pair is stored.
	 */
	private static LocalizedText[] tokenCache;

	static {
		scratch = LocalizedText.obtain();
		tokenCache = new LocalizedText[128];
	}

	public PropertyTable() {
		super(128);
	}

	public PropertyTable(LocalizedText localizedText, char tokenSeparator, char equalitySign) {
		super(128);
		// Text with no ':' adds no pairs.
		parseWith(localizedText, tokenSeparator, equalitySign);
	}

	public final void load(LocalizedText localizedText) {
		parseWith(localizedText, ',', ':');
	}

	/**
	 * Reads the resource dir/file as UTF-8 text and parses it line by line, so this table holds
	 * the pairs of every line; a missing resource leaves it as it is.
	 */
	public final void load(String dir, String file) {
		String text = ResourcePathBuilder.readText(ResourcePathBuilder.build(dir, file));
		if (text == null) {
			return;
		}
		LocalizedText all = LocalizedText.of(text);
		Vector lines = ResourcePathBuilder.lines(all);
		all.release();
		for (int i = 0; i < lines.size(); i++) {
			LocalizedText line = (LocalizedText) lines.elementAt(i);
			parseWith(line, ',', ':');
			line.release();
		}
	}

	private void parseWith(LocalizedText localizedText, char tokenSeparator, char equalitySign) {
		pairSeparator = tokenSeparator;        //','
		keyValueSeparator = equalitySign;    //':'
		// Text without a key-value separator is skipped, although the separators are still
		// recorded for toToken.
		if (localizedText.indexOf(keyValueSeparator) == -1) {
			return;
		}

		int count = ResourcePathBuilder.tokenize(
			localizedText, pairSeparator, keyValueSeparator, '\"', tokenCache);
		for (int i = 0; i < count; i++) {
			final LocalizedText key = LocalizedText.obtain();
			final LocalizedText value = LocalizedText.obtain();
			// Fresh key and value objects are made for each pair, so the table owns them rather
			// than the cached token.
			ResourcePathBuilder.splitPair(tokenCache[i], keyValueSeparator, key, value);
			putToken(key, value);
			tokenCache[i].release();
		}
	}

	public final void clear() {
		for (Enumeration e = keys(); e.hasMoreElements();) {
			LocalizedText key = (LocalizedText) e.nextElement();
			LocalizedText value = (LocalizedText) get(key);
			// Each key and value is released before the map is emptied, because the map holds the
			// only references.
			key.release();
			value.release();
		}
		scratch.clear();
		super.clear();
	}

	/**
	 * Joins the pairs in keys() order, e.g. a with 1 and b with 2 become a:1,b:2 after default
	 * parsing. A table never parsed has both separators at char 0.
	 */
	public final LocalizedText toToken() {
		LocalizedText localized = LocalizedText.obtain();

		boolean first = true;
		for (Enumeration e = keys(); e.hasMoreElements();) {
			final LocalizedText key = (LocalizedText) e.nextElement();
			final LocalizedText value = (LocalizedText) get(key);
			if (!first) {
				localized.append(pairSeparator);
			}

			localized.append(key);
			localized.append(keyValueSeparator);
			localized.append(value);
			first = false;
		}

		return localized;
	}

	public final void put(String key, String value) {
		putToken(LocalizedText.of(key), LocalizedText.of(value));
	}

	private void putToken(LocalizedText key, LocalizedText value) {
		// On a duplicate key the new value replaces the old one, and the displaced value and the
		// incoming key object are released.
		if (containsKey(key)) {
			LocalizedText localized = (LocalizedText) get(key);
			put(key, value);
			localized.release();
			key.release();
		} else {
			put(key, value);
		}
	}

	public final LocalizedText getToken(String key) {
		scratch.set(key);
		final LocalizedText found = (LocalizedText) get(scratch);
		if (found != null) {
			setQuoting(found, true);
		}

		return found;
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		scratch.set(key);
		LocalizedText obj = (LocalizedText) get(scratch);
		// An empty value counts as missing, and the exact words TRUE and FALSE are checked before
		// falling back to a number, which is true when nonzero.
		if (obj == null || obj.contentEquals("")) {
			return defaultValue;
		} else if (obj.contentEquals("TRUE")) {
			return true;
		} else if (obj.contentEquals("FALSE")) {
			return false;
		} else {
			setQuoting(obj, false);
			return obj.asInt() != 0;
		}
	}

	public final int getInt(String key, int defaultValue) {
		scratch.set(key);
		LocalizedText found = (LocalizedText) get(scratch);
		if (found == null) {
			return defaultValue;
		}

		setQuoting(found, false);
		return found.asInt();
	}

	public final int getIntAlt(String key, int defaultValue) {
		scratch.set(key);
		LocalizedText found = (LocalizedText) get(scratch);
		if (found == null) {
			return defaultValue;
		}

		setQuoting(found, false);
		return found.asIntAlt();
	}

	/**
	 * Values read as strings use space, tab and double quote as delimiters. Numeric reads use
	 * space, tab and parentheses.
	 */
	private static void setQuoting(LocalizedText value, boolean hasDoubleQuotes) {
		value.setDelimiters(hasDoubleQuotes ? " \t\"" : " \t()");
	}
}
