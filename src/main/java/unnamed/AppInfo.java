package unnamed;

/**
 * The application's name and the score records' own codec: a reversible in-place shift keyed by
 * an 8-char id that maps printable ASCII onto printable ASCII and leaves other chars as they are.
 */
public final class AppInfo {

	/** MIDlet-Name, set when the application starts. */
	public static String name;

	private static final int FIRST = 32, RANGE = 95;

	/** Eight hex digits of the seed, zero-padded. */
	public static String generateId(int seed) {
		String hex = Integer.toHexString(seed);
		// Example: seed 42 gives "0000002a".
		return "00000000".substring(hex.length()) + hex;
	}

	public static void encode(LocalizedText text, String id) {
		shift(text, id, 1);
	}

	public static void decode(LocalizedText text, String id) {
		shift(text, id, -1);
	}

	private static void shift(LocalizedText text, String id, int direction) {
		int keyLength = id.length();
		if (keyLength == 0) {
			return;
		}
		char[] chars = (char[]) text.getChars();
		int offset = text.getOffset();
		int n = text.length();
		for (int i = 0; i < n; i++) {
			int c = chars[offset + i] - FIRST;
			if (c < 0 || c >= RANGE) {
				continue;
			}
			// The key also depends on the position, so repeated chars encode differently. Example:
			// id char '0' (48) at i 2 gives key 50.
			int key = (id.charAt(i % keyLength) + i) % RANGE;
			// Adding RANGE keeps the decode non-negative. Example: 'A' (33) with key 50 becomes
			// 83, 's'.
			chars[offset + i] = (char) (FIRST + (c + direction * key + RANGE) % RANGE);
		}
	}
}
