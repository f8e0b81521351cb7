package unnamed;

/**
 * A damaged compressed stream (CLDC has no java.util.zip).
 */
public class DataFormatException extends Exception {

	/**
	 * InflateState throws this with a message naming the malformed part.
	 */
	public DataFormatException(String message) {
		super(message);
	}
}
