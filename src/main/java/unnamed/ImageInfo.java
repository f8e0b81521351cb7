package unnamed;

/**
 * Helper class that holds information about the image that is currently being decoded.
 *
 */
public class ImageInfo {

	public int width;
	public int height;
	public byte bitDepth;
	public byte colorType;
	public byte compression;
	public byte filter;
	public byte interlace;
	public int offset = 0;
	public byte rows[][];
	public int count = 0;
	public byte[] data;
}
