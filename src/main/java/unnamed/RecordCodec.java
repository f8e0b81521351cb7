package unnamed;

/** The trial check: a watermark is an 8-char id followed by the application name encoded with it. */
public final class RecordCodec {

	public static boolean verify(String watermark) {
		if (watermark == null || watermark.length() <= 8 || AppInfo.name == null) {
			return false;
		}
		// The pooled text is decoded in place with the 8-char id and released after the
		// comparison.
		LocalizedText text = LocalizedText.of(watermark.substring(8));
		AppInfo.decode(text, watermark.substring(0, 8));
		boolean valid = text.length() == AppInfo.name.length() && text.contentEquals(AppInfo.name);
		text.release();
		return valid;
	}
}
