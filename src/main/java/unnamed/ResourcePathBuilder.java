package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Resource paths, whole-resource reads, and splitting of loaded text into lines and tokens.
 */
public final class ResourcePathBuilder {

	/** Joins a directory and a file name with one '/' between them. */
	public static String build(String dir, String file) {
		if (dir == null || dir.length() == 0) {
			return file;
		}
		// e.g. "img" and "a.png" give "img/a.png", and so does "img/".
		return dir.charAt(dir.length() - 1) == '/' ? dir + file : dir + '/' + file;
	}

	/** The resource at path as UTF-8 text, or null when there is none. */
	public static String readText(String path) {
		InputStream in = Application.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			return new String(readAll(in), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Reads a whole stream and closes it; a read error or a null stream ends the data early.
	 */
	static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[2048];
			try {
				int n;
				while ((n = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// what was read is kept; the decoder finds it short
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return out.toByteArray();
	}

	/** The lines of text, without their line ends, as texts obtained from the pool. */
	public static Vector lines(LocalizedText text) {
		Vector lines = new Vector();
		int n = text.length();
		// i runs up to n so that the last line is added without a final '\n'; a text ending in
		// '\n' gives a last empty line.
		for (int start = 0, i = 0; i <= n; ++i) {
			if (i < n && text.charAt(i) != '\n') {
				continue;
			}
			// A "\r\n" line end drops the '\r' too.
			int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
			// Each line is a pooled text that the caller must release.
			lines.addElement(text.substring(start, end));
			start = i + 1;
		}
		return lines;
	}

	/**
	 * Splits text at pairSeparator, except inside quotes, into trimmed texts obtained from the
	 * pool; answers how many were put into out (at most out.length, empty parts skipped).
	 */
	public static int tokenize(LocalizedText text, char pairSeparator, char keyValueSeparator, char quote, LocalizedText[] out) {
		int count = 0;
		int start = 0;
		boolean quoted = false;
		int length = text.length();
		// Stops once out is full; the rest of the text is dropped.
		for (int i = 0; i <= length && count < out.length; i++) {
			// A separator is assumed after the end, so the last token is flushed.
			char c = i < length ? text.charAt(i) : pairSeparator;
			if (c == quote) {
				quoted = !quoted;
			} else if (c == pairSeparator && (!quoted || i == length)) {
				LocalizedText token = text.substring(start, i);
				token.trim();
				if (token.length() != 0) {
					out[count++] = token;
				} else {
					token.release();
				}
				start = i + 1;
			}
		}
		return count;
	}

	/**
	 * Splits token at the first keyValueSeparator into key and value, both trimmed; a value held in
	 * double quotes loses them. A token without the separator is all key.
	 */
	public static void splitPair(LocalizedText token, char keyValueSeparator, LocalizedText key, LocalizedText value) {
		int at = token.indexOf(keyValueSeparator);
		int length = token.length();
		char[] chars = (char[]) token.getChars();
		key.clear();
		value.clear();
		if (at == -1) {
			key.append(token);
		} else {
			// The parts are copied into the caller's key and value, so only these temporary texts
			// are released here.
			LocalizedText part = LocalizedText.of(chars, 0, at);
			key.append(part);
			part.release();
			part = LocalizedText.of(chars, at + 1, length - at - 1);
			value.append(part);
			part.release();
		}
		key.trim();
		value.trim();
		int n = value.length();
		// Only one pair is removed, and only when both ends hold a quote; e.g. "\"a b\"" gives a
		// b.
		if (n >= 2 && value.charAt(0) == '"' && value.charAt(n - 1) == '"') {
			value.trimEnd(1);
			value.deleteLeading(1);
		}
	}
}
