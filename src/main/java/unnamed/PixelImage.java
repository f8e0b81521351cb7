/*
 * Holds a picture either as an ARGB int array (a width*height slice of pixels starting at offset)
 * or as a platform Image with its Graphics, and draws it onto other PixelImages or onto a
 * Graphics. The static load and loadAll choose a decoder from the path's extension and fill in the
 * fields. Drawing into another int-backed PixelImage is done in software with clipping, and
 * transparent sources skip pixels whose alpha byte is zero. Drawing to a Graphics goes through
 * drawRegion, which uses either the Image or drawRGB. Scaled or masked drawing to a Graphics is
 * first rendered into one static screen-sized buffer and then drawn from there.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Platform;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PixelImage implements MemoryBlock
{

	/**
	 * True for platform ids 4, 1 and 10; load then keeps the decoded PNG's platform Image, so
	 * later draws use Graphics.drawRegion on it rather than drawRGB.
	 */
	public static boolean isSpecialPlatform = (Platform.platformId == 4)
			|| (Platform.platformId == 1) || (Platform.platformId == 10);
	/**
	 * ARGB values with alpha in the top byte; the draw paths test it with pixel >> 24. This
	 * image's pixels occupy size entries from offset, row by row, width entries per row.
	 */
	public int[] pixels;
	public int offset;
	public int size;
	public javax.microedition.lcdui.Image image;
	/**
	 * Non-null only for images built without an int array (allocate's useInts false); fill,
	 * clearRect and fillRect draw through it when pixels is null.
	 */
	public javax.microedition.lcdui.Graphics graphics;
	public String source;
	public int width;
	public int height;
	/**
	 * When set, the software draw paths copy only pixels with a nonzero alpha byte, and drawRGB is
	 * told to process alpha.
	 */
	public boolean transparent;
	public boolean processAlpha;
	/**
	 * -1 means no colour key; load applies the key only when this differs from -1.
	 */
	public int transparentColor = -1;
	// How long the frame shows in an animation, in seconds.
	public float frameDelay;
	/**
	 * Created on first use by blendInto at Application's screen size and then reused by every
	 * instance, together with the four clip fields that record the rectangle last written into it.
	 */
	private static PixelImage sharedBuffer;
	private static int clipX, clipY, clipWidth, clipHeight;
	/**
	 * Row scratch for drawRegionWorkaround, allocated once with the screen width.
	 */
	private static int[] rowBuffer = null;

	public PixelImage()
	{
		this.image = null;
		this.graphics = null;
	}

	public PixelImage(int width, int height, boolean useInts)
	{
		this(width, height, useInts, null);
	}

	private PixelImage(int width, int height, boolean useInts, int[] data)
	{
		allocate(width, height, useInts, null);
	}

	/**
	 * Builds a newWidth by newHeight copy of buffer, int-backed exactly when buffer is. Int
	 * sources are resampled with MathUtil.scale; an Image-only source is drawn at the top-left at
	 * its own size, so it is cropped or left partly empty rather than scaled. If the source had a
	 * platform Image, makeImage tries to give the copy one as well.
	 */
	public PixelImage(PixelImage buffer, int newWidth, int newHeight)
	{
		init(newWidth, newHeight, buffer.pixels != null);
		this.transparent = buffer.transparent;
		this.transparentColor = buffer.transparentColor;
		this.processAlpha = buffer.processAlpha;
		this.frameDelay = buffer.frameDelay;
		if (buffer.pixels != null)
		{
			MathUtil.scale(this.pixels, this.offset, this.width, this.height,
					buffer.pixels, buffer.offset, buffer.width, buffer.height, true);
		}
		else
		{
			this.graphics.drawImage(buffer.image, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		}
		if (buffer.image != null)
		{
			makeImage();
		}
	}

	public final void makeImage()
	{
		// createRGBImage reads from index 0 of the array, so an image whose pixels start at a
		// nonzero offset gets no Image here and keeps drawing through drawRGB.
		if ((this.image == null) && (this.pixels != null) && (this.offset == 0))
		{
			this.image = javax.microedition.lcdui.Image.createRGBImage(this.pixels,
					this.width, this.height, true);
		}
	}

	public final int getType()
	{
		return 2;
	}

	public final Object getData()
	{
		return this.pixels;
	}

	public final void setData(Object pixels)
	{
		this.pixels = ((int[]) pixels);
	}

	public final int getOffset()
	{
		return this.offset;
	}

	public final void setOffset(int newOffset)
	{
		this.offset = newOffset;
	}

	public final int getSize()
	{
		return this.size;
	}

	public final void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Hands the block back to Application and drops every reference; afterwards
	 * drawRegion(Graphics) finds both image and pixels null and draws nothing.
	 */
	public final void release()
	{
		Application._freeBlock(this);
		this.pixels = null;
		this.image = null;
		this.graphics = null;
		this.source = null;
	}

	public final void init(int width, int height, boolean useInts)
	{
		allocate(width, height, useInts, null);
	}

	/**
	 * Does nothing if pixels is already set, so calling init again on an int-backed image keeps
	 * its old size. With useInts and no array, the int storage is obtained through
	 * Application._allocBlock, and the callers read pixels and offset right after this returns. A
	 * supplied array is used from index 0. Without useInts a mutable Image is created and its
	 * Graphics kept.
	 */
	private void allocate(int width, int height, boolean useInts, int[] data)
	{
		if (this.pixels == null)
		{
			this.width = width;
			this.height = height;
			this.size = (this.width * this.height);
			if (useInts)
			{
				if (data == null)
				{
					Application._allocBlock(this, this.size, false);
				}
				else
				{
					this.pixels = data;
					this.offset = 0;
				}
				this.graphics = null;
			}
			else
			{
				this.image = javax.microedition.lcdui.Image
						.createImage(this.width, this.height);
				this.graphics = this.image.getGraphics();
			}
		}
	}

	public final void fill(int color)
	{
		if (this.pixels != null)
		{
			MathUtil.fill(this.pixels, this.offset, this.size, color);
		}
		else
		{
			this.graphics.setColor(color);
			this.graphics.fillRect(0, 0, this.width, this.height);
		}
	}

	/**
	 * Sets a rectangle to 0, which is fully transparent black for int pixels. The rectangle is
	 * clipped to the image first: for example xPos -3 with rectWidth 10 becomes xPos 0, rectWidth
	 * 7. Only the first row is written pixel by pixel and then copied down to the other rows. The
	 * Graphics path passes the unclipped values straight to fillRect.
	 */
	public final void clearRect(int dummy, int xPos, int yPos, int rectWidth, int rectHeight)
	{
		if (this.pixels != null)
		{
			if ((xPos >= this.width) || (yPos >= this.height) || (xPos + rectWidth <= 0)
					|| (yPos + rectHeight <= 0) || (rectWidth <= 0) || (rectHeight <= 0))
			{
				return;
			}
			if (xPos < 0)
			{
				rectWidth += xPos;
				xPos = 0;
			}
			if (yPos < 0)
			{
				rectHeight += yPos;
				yPos = 0;
			}
			if (xPos + rectWidth > this.width)
			{
				rectWidth = this.width - xPos;
			}
			if (yPos + rectHeight > this.height)
			{
				rectHeight = this.height - yPos;
			}
			int start = this.offset + yPos * this.width + xPos;
			int index = start;
			for (int i = 0; i < rectWidth; i++)
			{
				this.pixels[(index++)] = 0;
			}
			int nextRow = start + this.width;
			for (int i = 1; i < rectHeight; i++)
			{
				System.arraycopy(this.pixels, start, this.pixels, nextRow, rectWidth);
				nextRow += this.width;
			}
		}
		else
		{
			this.graphics.setColor(0);
			this.graphics.fillRect(xPos, yPos, rectWidth, rectHeight);
		}
	}

	/**
	 * Never returns null. On an unknown extension or any exception, the result carries only
	 * source, and the error is printed. Extensions are matched anywhere in the lowercased path, so
	 * "a.png.gif" counts as a GIF because GIF is tested first.
	 */
	public static PixelImage load(String imagePath)
	{
		PixelImage image = new PixelImage();
		image.source = imagePath;
		String lowercasePath = imagePath.toLowerCase();
		try
		{
			if (lowercasePath.indexOf(".gif") != -1)
			{
				GifDecoder.decode(openStream(imagePath), image);
			}
			else if (lowercasePath.indexOf(".png") != -1)
			{
				// The platform decoder supplies the size and the final RGB values;
				// PngDecoder.readPixels is given a second stream on the same resource, and getRGB
				// then fills the int array, overwriting whatever was there.
				javax.microedition.lcdui.Image platformImage = PngDecoder.loadImage(openStream(imagePath));
				if (platformImage != null)
				{
					image.init(platformImage.getWidth(), platformImage.getHeight(), true);
					PngDecoder.readPixels(image, new DataInputStream(Application.getResourceAsStream(imagePath)));
					platformImage.getRGB(image.pixels, image.offset, image.width, 0,
							0, image.width, image.height);

					// On platform 1 a colour-keyed PNG is rewritten by applyColorKey so that keyed
					// pixels get alpha 0 and all others become opaque.
					if ((Platform.platformId == 1) && (image.transparent))
					{
						if (image.transparentColor != -1)
						{
							applyColorKey(image);
						}
					}
				}
				if ((isSpecialPlatform) && (platformImage != null))
				{
					image.image = platformImage;
				}
			}
			else if (lowercasePath.indexOf(".mng") != -1)
			{
				MngDecoder.decode(openStream(imagePath), image);
			}
			else if ((lowercasePath.indexOf(".jpg") != -1)
					|| (lowercasePath.indexOf(".jpeg") != -1))
			{
				JpegDecoder jpegDecoder = new JpegDecoder();
				jpegDecoder.decode(openStream(imagePath), new DecodeListener(image));
			}
		}
		catch (Exception e)
		{
			System.out.println("ERROR: loading external image \"" + imagePath + "\".");
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Returns null when the path has no GIF or MNG extension. Only all-lowercase or all-uppercase
	 * extensions match, so ".Gif" returns null. The decoders are called with a null target, and
	 * the frames are taken from their static getters afterwards; each frame gets the path as its
	 * source.
	 */
	public static PixelImage[] loadAll(String filePath)
	{
		PixelImage[] result = null;
		if ((filePath.indexOf(".gif") != -1) || (filePath.indexOf(".GIF") != -1))
		{
			GifDecoder.decode(openStream(filePath), null);
			result = GifDecoder.getImages();
			for (int i = 0; i < result.length; i++)
			{
				result[i].source = filePath;
			}
		}
		else if ((filePath.indexOf(".mng") != -1) || (filePath.indexOf(".MNG") != -1))
		{
			MngDecoder.decode(openStream(filePath), null);
			result = MngDecoder.takeFrames();
			for (int i = 0; i < result.length; i++)
			{
				result[i].source = filePath;
			}
		}
		return result;
	}

	/**
	 * Returns null after reporting a missing resource, so the decoder receives a null stream.
	 */
	private static InputStream openStream(String filePath)
	{
		InputStream inputStream = Application.getResourceAsStream(filePath);
		if (inputStream == null)
		{
			Application.resourceNotFoundException(filePath);
			return null;
		}
		return inputStream;
	}

	/**
	 * Walks size pixels from offset. A pixel whose RGB equals transparentColor gets alpha 0; every
	 * other pixel gets alpha 0xFF. With key 0x123456, 0xFF123456 becomes 0x00123456 and 0x80ABCDEF
	 * becomes 0xFFABCDEF.
	 */
	private static void applyColorKey(PixelImage image)
	{
		int bufferOffset = image.offset;
		int pixelCount = image.size;
		int[] pixels = image.pixels;
		int targetColor = image.transparentColor;
		for (int i = 0; i < pixelCount; i++)
		{
			int color = pixels[bufferOffset] & 0xFFFFFF;
			pixels[bufferOffset] = (targetColor == color ? color : color | 0xFF000000);
			bufferOffset++;
		}
	}

	public final void draw(PixelImage targetImage, int x, int y)
	{
		drawRegion(targetImage, x, y, -1, -1, -1, -1);
	}

	/**
	 * Copies this image's region into targetImage without scaling. If the target has a Graphics,
	 * it is drawn through that instead. Any negative source argument selects the whole image. A
	 * negative x shifts the source start and narrows the copy: x -5, srcWidth 20 gives srcX +5,
	 * cloneW 15 and cloneX 0. Overhang past the target's right or bottom edge is trimmed. The
	 * source region itself is not checked against this image's bounds.
	 */
	public final void drawRegion(PixelImage targetImage, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		if (targetImage.graphics != null)
		{
			drawRegion(targetImage.graphics, x, y, srcX, srcY, srcWidth, srcHeight);
			return;
		}
		int maxWidth = targetImage.width;
		int maxHeight = targetImage.height;
		int cpWidth = this.width;
		int cpHeight = this.height;

		if ((srcX < 0) || (srcY < 0) || (srcWidth < 0) || (srcHeight < 0))
		{
			srcX = 0;
			srcY = 0;
			srcWidth = cpWidth;
			srcHeight = cpHeight;
		}
		if ((srcWidth <= 0) || (srcHeight <= 0) || (x >= maxWidth) || (y >= maxHeight) || (x < -srcWidth) || (y < -srcHeight))
		{
			return;
		}
		int cloneW = srcWidth;
		int cloneH = srcHeight;
		int cloneX = x;
		int cloneY = y;
		if (x < 0)
		{
			srcX -= x;
			cloneW += x;
			cloneX = 0;
		}
		if (y < 0)
		{
			srcY -= y;
			cloneH += y;
			cloneY = 0;
		}
		int rightEnd = x + srcWidth;
		int bottomEnd = y + srcHeight;
		if (rightEnd > maxWidth)
		{
			cloneW -= rightEnd - maxWidth;
		}
		if (bottomEnd > maxHeight)
		{
			cloneH -= bottomEnd - maxHeight;
		}
		if ((cloneW <= 0) || (cloneH <= 0))
		{
			return;
		}
		int[] destPixels = targetImage.pixels;
		int destOffset = targetImage.offset;
		int[] srcPixels = this.pixels;
		int srcOffset = this.offset;
		// Opaque sources are copied a row at a time; transparent ones pixel by pixel, skipping
		// alpha-0 pixels. Other alpha values overwrite the target without blending.
		if (!this.transparent)
		{
			int widthCount = cloneW;
			int destRow = destOffset + cloneY * maxWidth + cloneX;
			int srcRow = srcOffset + srcY * cpWidth + srcX;
			for (int i = 0; i < cloneH; i++)
			{
				System.arraycopy(srcPixels, srcRow, destPixels, destRow, widthCount);
				destRow += maxWidth;
				srcRow += cpWidth;
			}
		}
		else
		{
			int destRow = destOffset + cloneY * maxWidth + cloneX;
			int srcRow = srcOffset + srcY * cpWidth + srcX;
			for (int i = 0; i < cloneH; i++)
			{
				int destIndex = destRow;
				int srcIndex = srcRow;
				for (int j = 0; j < cloneW; j++)
				{
					int pixel;
					if ((pixel = srcPixels[srcIndex]) >> 24 != 0)
					{
						destPixels[destIndex] = pixel;
					}
					destIndex++;
					srcIndex++;
				}
				destRow += maxWidth;
				srcRow += cpWidth;
			}
		}
	}

	public final void drawScaled(PixelImage targetImage, int x, int y, int newWidth, int newHeight)
	{
		drawScaledRegion(targetImage, x, y, newWidth, newHeight, -1, -1, -1, -1);
	}

	/**
	 * Nearest-neighbour scaling into an int-backed target; a target with no int array is drawn
	 * through its Graphics. When the size is unchanged, it falls back to drawRegion. A left or top
	 * overhang is converted to source pixels proportionally: x -10, newWidth 100 and srcWidth 50
	 * give srcX +5 and clippedW 90.
	 */
	public final void drawScaledRegion(PixelImage targetImage, int x, int y, int newWidth, int newHeight, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		if (targetImage.pixels == null)
		{
			drawScaledRegion(targetImage.graphics, x, y, newWidth, newHeight, srcX, srcY,
					srcWidth, srcHeight);
			return;
		}
		if ((newWidth <= 0) || (newHeight <= 0))
		{
			return;
		}
		int clippedW = newWidth;
		int clippedH = newHeight;
		int maxWidth = targetImage.width;
		int maxHeight = targetImage.height;
		int cpWidth = this.width;
		int cpHeight = this.height;
		if ((srcX < 0) || (srcY < 0) || (srcWidth < 0) || (srcHeight < 0))
		{
			srcX = 0;
			srcY = 0;
			srcWidth = cpWidth;
			srcHeight = cpHeight;
		}
		if ((x >= maxWidth) || (y >= maxHeight) || (x < -newWidth) || (y < -newHeight))
		{
			return;
		}
		if ((newWidth == srcWidth) && (newHeight == srcHeight))
		{
			drawRegion(targetImage, x, y, srcX, srcY, srcWidth, srcHeight);
			return;
		}
		int cloneX = x;
		int cloneY = y;
		if (x < 0)
		{
			int offsetX = 0 - x;
			clippedW = newWidth - offsetX;

			srcX += offsetX * srcWidth / newWidth;

			cloneX = 0;
		}
		if (y < 0)
		{
			int offsetY = 0 - y;
			clippedH = newHeight - offsetY;

			srcY += offsetY * srcHeight / newHeight;

			cloneY = 0;
		}
		int rightEnd = x + newWidth;
		int bottomEnd = y + newHeight;
		if (rightEnd > targetImage.width)
		{
			clippedW -= rightEnd - targetImage.width;
		}
		if (bottomEnd > targetImage.height)
		{
			clippedH -= bottomEnd - targetImage.height;
		}
		if ((clippedW <= 0) || (clippedH <= 0))
		{
			return;
		}
		boolean opaque = !this.transparent;
		int[] destPixels = targetImage.pixels;
		int destOffset = targetImage.offset;
		int[] srcPixels = this.pixels;
		int srcPixelWidth = this.width;
		int destPixelWidth = targetImage.width;
		int srcOffset = this.offset;
		// 22.10 fixed-point steps through the source
		int xStep = (srcWidth << 10) / newWidth;
		int yStep = (srcHeight << 10) / newHeight;
		int destPos = destOffset + cloneY * destPixelWidth + cloneX;
		int srcRow = srcOffset + srcY * srcPixelWidth + srcX;
		// Starts at -1 so that the first target row is always sampled.
		int lastSrcRow = -1;
		int error0 = 0;
		if (opaque)
		{
			for (int i = 0; i < clippedH; i++)
			{
				if (lastSrcRow != srcRow)
				{
					int srcPos = srcRow << 10;
					int destIndex = destPos;
					for (int j = 0; j < clippedW; j++)
					{
						destPixels[(destIndex++)] = srcPixels[(srcPos >> 10)];
						srcPos += xStep;
					}
					lastSrcRow = srcRow;
				}
				else
				{
					// same source row as before: repeat the previous destination row
					System.arraycopy(destPixels, destPos - destPixelWidth, destPixels, destPos, clippedW);
				}
				error0 += yStep;
				while (error0 >= 1024)
				{
					srcRow += srcPixelWidth;
					error0 -= 1024;
				}
				destPos += destPixelWidth;
			}
		}
		else
		{
			for (int i = 0; i < clippedH; i++)
			{
				int srcPos = srcRow << 10;
				int destIndex = destPos;
				for (int j = 0; j < clippedW; j++)
				{
					int pixel;
					if ((pixel = srcPixels[(srcPos >> 10)]) >> 24 != 0)
					{
						destPixels[destIndex] = pixel;
					}
					destIndex++;
					srcPos += xStep;
				}
				error0 += yStep;
				while (error0 >= 1024)
				{
					srcRow += srcPixelWidth;
					error0 -= 1024;
				}
				destPos += destPixelWidth;
			}
		}
	}

	public final void drawTiled(javax.microedition.lcdui.Graphics targetGraphics, int startX, int startY, int totalWidth, int totalHeight)
	{
		drawTiledRegion(targetGraphics, startX, startY, totalWidth, totalHeight, -1, -1, -1, -1);
	}

	/**
	 * A width or height of -1 means the whole image on that axis. The area is covered by whole
	 * tiles and then a partial tile on the last column and row: totalWidth 70 with regionWidth 32
	 * gives cols 2 and extraWidth 6, so the columns are 32, 32 and 6 wide. Partial tiles of size 0
	 * are skipped. Each tile is taken from the region's top-left, so a partial tile is the left or
	 * top part of the region.
	 */
	public final void drawTiledRegion(javax.microedition.lcdui.Graphics targetGraphics, int startX, int startY, int totalWidth, int totalHeight, int regionX, int regionY, int regionWidth, int regionHeight)
	{
		if (regionWidth == -1)
		{
			regionWidth = this.width;
			regionX = 0;
		}
		if (regionHeight == -1)
		{
			regionHeight = this.height;
			regionY = 0;
		}
		int cols = totalWidth / regionWidth;
		int rows = totalHeight / regionHeight;
		int extraWidth = totalWidth - cols * regionWidth;
		int extraHeight = totalHeight - rows * regionHeight;
		for (int row = 0; row <= rows; row++)
		{
			for (int col = 0; col <= cols; col++)
			{
				int tileW = regionWidth;
				int tileH = regionHeight;
				if (col == cols)
				{
					tileW = extraWidth;
				}
				if (row == rows)
				{
					tileH = extraHeight;
				}
				if ((tileW != 0) && (tileH != 0))
				{
					drawRegion(targetGraphics, startX + col * regionWidth, startY + row *
							regionHeight, regionX, regionY, tileW, tileH);
				}
			}
		}
	}

	public final void draw(javax.microedition.lcdui.Graphics targetGraphics, int x, int y)
	{
		drawRegion(targetGraphics, x, y, -1, -1, -1, -1);
	}

	/**
	 * Any negative source argument selects the whole image. Otherwise, the width and height are
	 * trimmed so the region ends inside the image. A platform Image is preferred over the int
	 * array. The drawRGB offset is offset + srcX + srcY * width, with width as the scan length, so
	 * rows stay aligned with the source.
	 */
	public final void drawRegion(javax.microedition.lcdui.Graphics targetGraphics, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		if ((srcX < 0) || (srcY < 0) || (srcWidth < 0) || (srcHeight < 0))
		{
			srcX = 0;
			srcY = 0;
			srcWidth = this.width;
			srcHeight = this.height;
		}
		if (srcX + srcWidth > this.width)
		{
			srcWidth -= srcX + srcWidth - this.width;
		}
		if (srcY + srcHeight > this.height)
		{
			srcHeight -= srcY + srcHeight - this.height;
		}
		if (this.image != null)
		{
			targetGraphics.drawRegion(this.image, srcX, srcY, srcWidth, srcHeight,
					javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		}
		else if (this.pixels != null)
		{
			// Platform types 4, 1 and 8 (whose drawRGB does not clip, as MicroEmulator's) go through
			// the clipping workaround instead of passing the region straight to drawRGB.
			if ((Platform.platformId == 4) || (Platform.platformId == 1) || (Platform.platformId == 8))
			{
				drawRegionWorkaround(targetGraphics, this, srcX, srcY, srcWidth, srcHeight, x, y);
			}
			else
			{
				targetGraphics.drawRGB(this.pixels, this.offset + srcX + srcY * this.width, this.width, x, y, srcWidth, srcHeight, (this.transparent) || (this.processAlpha));
			}
		}
	}

	// Clips the region to the screen before drawRGB; on platform type 4 the last row of a
	// region that reaches the image's bottom and starts past column 0 is drawn separately.
	private static void drawRegionWorkaround(javax.microedition.lcdui.Graphics targetGraphics, PixelImage sourceImage, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y)
	{
		// Clipping here is against Application's screen size, not the Graphics clip. A region
		// lying wholly left of or above the screen is dropped.
		int cloneW = srcWidth;
		int cloneH = srcHeight;
		int cloneX = srcX;
		int cloneY = srcY;
		int cloneDestX = x;
		int cloneDestY = y;
		if (x + cloneW - 1 < 0)
		{
			return;
		}
		if (y + cloneH - 1 < 0)
		{
			return;
		}
		if (x < 0)
		{
			cloneW += x;
			cloneX -= x;
			cloneDestX = 0;
		}
		if (y < 0)
		{
			cloneH += y;
			cloneY -= y;
			cloneDestY = 0;
		}
		int maxWidth = Application.width;
		int maxHeight = Application.height;
		int rightEnd = x + srcWidth;
		int bottomEnd = y + srcHeight;
		if (x > maxWidth)
		{
			return;
		}
		if (y > maxHeight)
		{
			return;
		}
		if (rightEnd > maxWidth)
		{
			cloneW -= rightEnd - maxWidth;
		}
		if (bottomEnd > maxHeight)
		{
			cloneH -= bottomEnd - maxHeight;
		}
		if ((Platform.platformId == 4) && (cloneX != 0) && (cloneY + cloneH == sourceImage.height))
		{
			// rowBuffer is sized to the screen width, and cloneW has already been trimmed to the
			// screen's right edge by this point.
			if (rowBuffer == null)
			{
				rowBuffer = new int[maxWidth];
			}
			System.arraycopy(sourceImage.pixels, sourceImage.offset + cloneX + (cloneY + cloneH - 1) * sourceImage.width, rowBuffer, 0, cloneW);
			targetGraphics.drawRGB(rowBuffer, 0, cloneW, cloneDestX, cloneDestY + cloneH - 1, cloneW, 1, (sourceImage.transparent) || (sourceImage.processAlpha));
			cloneH--;
		}
		targetGraphics.drawRGB(sourceImage.pixels, sourceImage.offset + cloneX + cloneY * sourceImage.width, sourceImage.width, cloneDestX, cloneDestY, cloneW, cloneH, (sourceImage.transparent) || (sourceImage.processAlpha));
	}

	public final void drawScaled(javax.microedition.lcdui.Graphics targetGraphics, int x, int y, int newWidth, int newHeight)
	{
		drawScaledRegion(targetGraphics, x, y, newWidth, newHeight, -1, -1, -1, -1);
	}

	public final void drawScaledRegion(javax.microedition.lcdui.Graphics targetGraphics, int x, int y, int newWidth, int newHeight, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		// Both the Image and the int cases are handed to blendInto with no mask and threshold 0,
		// which copies the scaled pixels unchanged; an image with neither draws nothing.
		if ((newWidth <= 0) || (newHeight <= 0))
		{
			return;
		}
		if ((srcX < 0) || (srcY < 0) || (srcWidth < 0) || (srcHeight < 0))
		{
			srcX = 0;
			srcY = 0;
			srcWidth = this.width;
			srcHeight = this.height;
		}
		if ((newWidth == srcWidth) && (newHeight == srcHeight))
		{
			drawRegion(targetGraphics, x, y, srcX, srcY, srcWidth, srcHeight);
			return;
		}
		if (this.image != null)
		{
			blendInto(targetGraphics, null, 0, x, y, newWidth, newHeight, srcX, srcY,
					srcWidth, srcHeight);
			return;
		}
		if (this.pixels != null)
		{
			blendInto(targetGraphics, null, 0, x, y, newWidth, newHeight, srcX, srcY, srcWidth, srcHeight);
		}
	}

	/**
	 * Scales like drawScaledRegion but sets each pixel's alpha from alphaMask's brightness, or
	 * from the source alpha, reduced by alphaThreshold (see blendInto). An image with only a
	 * platform Image is drawn only when alphaThreshold is 0.
	 */
	public final void drawComposite(javax.microedition.lcdui.Graphics targetGraphics, PixelImage alphaMask, int alphaThreshold, int x, int y, int newWidth, int newHeight, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		if ((newWidth <= 0) || (newHeight <= 0))
		{
			return;
		}
		if ((srcX < 0) || (srcY < 0) || (srcWidth < 0) || (srcHeight < 0))
		{
			srcX = 0;
			srcY = 0;
			srcWidth = this.width;
			srcHeight = this.height;
		}
		if ((this.image != null) && (alphaThreshold == 0))
		{
			blendInto(targetGraphics, alphaMask, alphaThreshold, x, y, newWidth, newHeight, srcX, srcY, srcWidth, srcHeight);
			return;
		}
		if (this.pixels != null)
		{
			blendInto(targetGraphics, alphaMask, alphaThreshold, x, y, newWidth, newHeight, srcX, srcY, srcWidth, srcHeight);
		}
	}

	// Scales (and optionally fades or masks) this image into a shared screen-sized buffer,
	// then draws the touched part of that buffer.
	private void blendInto(javax.microedition.lcdui.Graphics targetGraphics, PixelImage alphaMask, int alphaThreshold, int x, int y, int newWidth, int newHeight, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		// Uses the same 10-bit stepping and clipping as drawScaledRegion, but the target is
		// sharedBuffer, whose processAlpha makes the final drawRGB honour the alpha written here.
		if ((this.pixels == null) && (this.image != null))
		{
			// An image without int pixels is scaled from a copy of its pixels.
			PixelImage copy = new PixelImage(this.width, this.height, true);
			this.image.getRGB(copy.pixels, copy.offset, this.width, 0, 0, this.width, this.height);
			copy.blendInto(targetGraphics, alphaMask, alphaThreshold, x, y, newWidth, newHeight, srcX, srcY, srcWidth, srcHeight);
			copy.release();
			return;
		}
		if (sharedBuffer == null)
		{
			sharedBuffer = new PixelImage(Application.width, Application.height, true);
			sharedBuffer.processAlpha = true;
		}
		// Only the clipped rectangle of the shared buffer is overwritten and then drawn, so stale
		// content elsewhere in it is never shown.
		PixelImage tempBuffer = sharedBuffer;
		boolean isClipped = true;
		if (this.pixels == null)
		{
			isClipped = false;
		}
		else if ((x >= tempBuffer.width) || (y >= tempBuffer.height) || (x < -newWidth) || (y < -newHeight))
		{
			isClipped = false;
		}
		else
		{
			int cloneW = newWidth;
			int cloneH = newHeight;
			int cloneX = x;
			int cloneY = y;
			if (x < 0)
			{
				cloneW += x;

				int offsetX = 0 - x;
				srcX += offsetX * srcWidth / newWidth;
				cloneX = 0;
			}
			if (y < 0)
			{
				cloneH += y;

				int offsetY = 0 - y;
				srcY += offsetY * srcHeight / newHeight;
				cloneY = 0;
			}
			int rightEnd = x + newWidth;
			int bottomEnd = y + newHeight;
			if (rightEnd > tempBuffer.width)
			{
				cloneW -= rightEnd - tempBuffer.width;
			}
			if (bottomEnd > tempBuffer.height)
			{
				cloneH -= bottomEnd - tempBuffer.height;
			}
			if ((cloneW <= 0) || (cloneH <= 0))
			{
				isClipped = false;
			}
			else
			{
				clipX = cloneX;
				clipY = cloneY;

				clipWidth = cloneW;
				clipHeight = cloneH;

				int[] destPixels = tempBuffer.pixels;
				int destOffset = tempBuffer.offset;
				int[] srcPixels = this.pixels;
				int srcOffset = this.offset;
				int[] maskPixels = null;
				if (alphaMask != null)
				{
					// The mask is read at the same array index as the source pixel, including this
					// image's offset, so it must share this image's layout.
					maskPixels = alphaMask.pixels;
				}
				int fractionBits = 10;
				int destPixelWidth = tempBuffer.width;
				int srcPixelWidth = this.width;
				int invertedAlphaThreshold = 255 - alphaThreshold;
				int xStep = (srcWidth << fractionBits) / newWidth;
				int yStep = (srcHeight << fractionBits) / newHeight;
				int destPos = destOffset + cloneY * destPixelWidth + cloneX;
				int srcRow = srcOffset + srcY * srcPixelWidth + srcX;
				int lastSrcRow = -1;
				int error0 = 0;

				int srcPixel = 0;
				int alpha = 0;
				// With no mask and threshold 0, pixels are copied unchanged, and repeated source
				// rows are copied from the row above, as in drawScaledRegion.
				boolean ignoreAlpha = (maskPixels == null) && (invertedAlphaThreshold == 255);
				if (ignoreAlpha)
				{
					for (int i = 0; i < cloneH; i++)
					{
						if (lastSrcRow != srcRow)
						{
							int srcPos = srcRow << fractionBits;
							int destIndex = destPos;
							for (int j = 0; j < cloneW; j++)
							{
								destPixels[(destIndex++)] = srcPixels[(srcPos >> fractionBits)];
								srcPos += xStep;
							}
							lastSrcRow = srcRow;
						}
						else
						{
							System.arraycopy(destPixels, destPos - destPixelWidth, destPixels, destPos, cloneW);
						}
						error0 += yStep;
						while (error0 >= 1024)
						{
							srcRow += srcPixelWidth;
							error0 -= 1024;
						}
						destPos += destPixelWidth;
					}
				}
				else
				{
					for (int i = 0; i < cloneH; i++)
					{
						int srcPos = srcRow << fractionBits;
						int destIndex = destPos;
						for (int j = 0; j < cloneW; j++)
						{
							srcPixel = srcPixels[(srcPos >> fractionBits)];
							if (maskPixels != null)
							{
								alpha = ColorUtil.brightness(maskPixels[(srcPos >> fractionBits)]);
							}
							else
							{
								// The arithmetic shift yields -128..127 for the top byte; adding
								// 256 restores 0..255, so 0x80 in the top byte gives -128 and then
								// 128.
								alpha = srcPixel >> 24;
								if (alpha < 0)
								{
									alpha += 256;
								}
							}
							// Scales alpha by (255 - alphaThreshold) / 256: threshold 128 turns
							// alpha 255 into 255 * 127 >> 8 = 126.
							alpha = (alpha * invertedAlphaThreshold >> 8 & 0xFF);
							srcPixel &= 0xFFFFFF;
							srcPixel |= alpha << 24;

							destPixels[(destIndex++)] = srcPixel;

							srcPos += xStep;
						}
						error0 += yStep;
						while (error0 >= 1024)
						{
							srcRow += srcPixelWidth;

							error0 -= 1024;
						}
						destPos += destPixelWidth;
					}
				}
			}
		}
		if (isClipped)
		{
			// Reads the rectangle back out at the same screen position it was written to.
			sharedBuffer.drawRegion(targetGraphics, clipX, clipY, clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Fills a rectangle with color made fully opaque. For int pixels the whole-image case uses
	 * fill; otherwise the rectangle is clipped, so startX -4 with width 10 becomes startX 0, width
	 * 6. The first row is written, then copied down to the others. Without int pixels the colour
	 * and rectangle go unclipped to the Graphics.
	 */
	public final void fillRect(int color, int startX, int startY, int rectWidth, int rectHeight)
	{
		if ((rectWidth <= 0) || (rectHeight <= 0))
		{
			return;
		}
		if (this.pixels == null)
		{
			this.graphics.setColor(color);
			this.graphics.fillRect(startX, startY, rectWidth, rectHeight);
			return;
		}
		color |= 0xFF000000;
		if ((startX == 0) && (startY == 0) && (rectWidth == this.width) && (rectHeight == this.height))
		{
			fill(color);
			return;
		}
		int endX = startX + rectWidth;
		int endY = startY + rectHeight;
		if ((startX >= this.width) || (endX <= 0) || (startY >= this.height) || (endY <= 0))
		{
			return;
		}
		if (startX < 0)
		{
			rectWidth += startX;
			startX -= startX;
		}
		if (startY < 0)
		{
			rectHeight += startY;
			startY -= startY;
		}
		if (endX > this.width)
		{
			rectWidth -= endX - this.width;
		}
		if (endY > this.height)
		{
			rectHeight -= endY - this.height;
		}
		if (this.pixels != null)
		{
			int start = this.offset + startY * this.width + startX;
			int index = start;
			for (int i = 0; i < rectWidth; i++)
			{
				this.pixels[(index++)] = color;
			}
			int nextRow = start + this.width;
			for (int i = 1; i < rectHeight; i++)
			{
				System.arraycopy(this.pixels, start, this.pixels, nextRow, rectWidth);
				nextRow += this.width;
			}
		}
		else
		{
			this.graphics.setColor(color);
			this.graphics.fillRect(startX, startY, rectWidth, rectHeight);
		}
	}
}
