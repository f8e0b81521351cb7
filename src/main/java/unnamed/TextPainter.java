/*
 * Draws text from a bitmap font sheet using one of two layouts. With `proportional` true, the
 * sheet is a uniform grid of rows by columns cells. With it false, the glyphs sit side by side and
 * the top pixel row marks where each glyph starts. Characters are case-folded by mapCase and
 * offset by firstChar, and any index outside the cells draws glyph 0. drawText draws one line,
 * drawWrapped breaks lines at the box width, and scale resizes the sheet and all metrics by a
 * 16.16 factor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextPainter
 {
	private int firstChar, caseMode, cellCount;
	private int cellWidth, cellHeight, spacing;

	private boolean proportional;
	private PixelImage sheet;
	/**
	 * In the strip layout, charIndex holds each glyph's starting x and charAdvance its width.
	 */
	private int rows, columns, charIndex[], charAdvance[];

	public TextPainter(PixelImage image, int columns, int rows, int caseMode, int firstChar, int cellHeight, boolean proportional) {
		init(image, columns, rows, caseMode, firstChar, proportional);
	}

	private void init(PixelImage image, int columns, int rows, int caseMode, int firstChar, boolean proportional) {
		if (PixelImage.isSpecialPlatform) image.makeImage();
		this.rows = rows;
		this.columns = columns;
		this.caseMode = caseMode;
		this.firstChar = firstChar;
		this.proportional = proportional;
		this.sheet = image;

		// update cell count
		int count = this.cellCount = rows * columns;

		if (!this.proportional) {
			this.cellWidth = 0;
			// The top row holds the markers, so glyphs are one pixel shorter than the sheet and
			// are read from y = spacing = 1.
			this.cellHeight = this.sheet.height - 1;
			this.charIndex = new int[count];
			this.charAdvance = new int[count];
			this.spacing = 1;
		}
		else {
			// For example, a 128x64 sheet with 16 columns and 8 rows gives 8x8 cells.
			this.cellWidth = this.sheet.width / columns;
			this.cellHeight = this.sheet.height / rows;
			this.charIndex = null;
			this.charAdvance = null;
			this.spacing = 0;
		}

		// prepare char offsets
		if (!this.proportional) {
			int index = 0;
			int x = 0;

			int[] pixels = this.sheet.pixels;
			int offset = this.sheet.offset;
			do {
				// A top-row pixel equal to the one at x = 0 starts a glyph, so markers at 0, 5 and
				// 9 give charIndex 0, 5 and 9.
				if (pixels[offset + x] == pixels[offset]) {
					charIndex[index++] = x;
				}
				++x;
			} while ((index < count) && (x < this.sheet.width));

			for (int i = 0; i < cellCount; ++i) {
				int start = charIndex[i];
				// The last glyph runs to the sheet edge; advances are the gaps between starts,
				// such as 5 and 4.
				int end = (i < cellCount - 1) ? charIndex[i + 1] : sheet.width;
				charAdvance[i] = end - start;
			}
		}
	}

	public final void release() {
		sheet = null;
		charIndex = null;
		charAdvance = null;
	}

	public final void scale(int scaleRate) {
		if (scaleRate == 65536) return;
		// 65536 means 1.0, and adding 32768 rounds to nearest; at 98304 (1.5), a width of 5 gives
		// (491520 + 32768) >> 16 = 8.
		cellWidth = ((cellWidth * scaleRate) + (32768)) >> 16;
		cellHeight = ((cellHeight * scaleRate) + (32768)) >> 16;
		spacing = proportional ? 0 : ((spacing * scaleRate) + (32768)) >> 16;

		if (!proportional) {
			for (int i = 0; i < cellCount; ++i) {
				charIndex[i] = ((charIndex[i] * scaleRate) + (32768)) >> 16;
				charAdvance[i] = ((charAdvance[i] * scaleRate) + (32768)) >> 16;
			}
		}
		PixelImage scaled = new PixelImage(sheet, ((sheet.width * scaleRate) + (32768)) >> 16, ((sheet.height * scaleRate) + (32768)) >> 16);
		this.sheet.release();
		this.sheet = scaled;
	}

	/**
	 * Draws given String at position x, y.
	 */
	public final void drawText(Object target, int x, int y, LocalizedText text, int charHeight) {
		if (charHeight == 0) charHeight = cellHeight;

		// scale is charHeight / cellHeight in 16.16; for example, cellHeight 8 and charHeight 16
		// give 131072, which doubles every width.
		int xOfs, yOfs, sx, sy, sw, sh, i, offset, 
			imageWidth = sheet.width, imageHeight = sheet.height,
			scale = (charHeight << 16) / cellHeight,
			charWidth = (cellWidth * scale) >> 16,
			colW = (imageWidth << 16) / columns,
			rowH = (imageHeight << 16) / rows;

		for (i = 0, offset = 0, xOfs = x, yOfs = y; i < text.length(); ++i) {
			offset = mapCase(text.charAt(i)) - firstChar;
			if ((offset < 0) || (offset >= cellCount)) {
				offset = 0;
			}
			if (!proportional) {
				sx = charIndex[offset];
				sy = spacing;
				sw = charAdvance[offset];
				// Each strip glyph is scaled by its own width.
				charWidth = (sw * scale) >> 16;
				sh = cellHeight;
			}
			else {
				int row = -1;
				// Counts row = offset / columns by stepping; with 16 columns, offset 35 gives row
				// 2 and column 3.
				for (int c = 0; c <= offset; c += columns) {
					++row;
				}
				sx = ((offset - (row * columns)) * colW) >> 16;
				sy = (row * rowH) >> 16;
				sw = cellWidth;
				sh = cellHeight;
			}
			drawCell(target, xOfs, yOfs, charWidth, charHeight, sx, sy, sw, sh);
			xOfs += charWidth;
		}
	}

	/**
	 * Draws given text wrapped into the box at boxX, boxY of the given width and height.
	 * An align of 1 centres each line, 2 aligns it to the right.
	 */
	public final void drawWrapped(Object target, int boxX, int boxY, int width, int height, LocalizedText text, int charHeight, int align) {
		if (charHeight == 0) charHeight = cellHeight;

		int xOfs, yOfs, charWidth, consumed, offset, start, end, i, j, sx, sy, sw, sh, x, y, colW, rowH;

		int imageWidth = sheet.width, 
			imageHeight = sheet.height,
			scale = (charHeight << 16) / cellHeight;
		boolean lastSpace;

		xOfs = boxX;
		yOfs = boxY;
		boolean isEnter;
		charWidth = (cellWidth * scale) >> 16;
		x = xOfs;
		y = yOfs;

		consumed = 0;
		// consumed grows by each glyph's scaled width, and a line ends on overflow, at a newline
		// or at the last character.
		for (start = 0, j = 0; j < text.length(); ++j) {
			isEnter = text.charAt(j) == '\n';
			if (!isEnter) {
				if (proportional) {
					consumed += charWidth;
				} else {
					offset = mapCase(text.charAt(j)) - firstChar;
					if ((offset < 0) || (offset >= cellCount)) {
						offset = 0;
					}
					consumed += (charAdvance[offset] * scale) >> 16;
				}
			}
			lastSpace = false;
			if (consumed >= width - 1) {
				lastSpace = true;
			}
			if ((lastSpace) || (j == text.length() - 1) || (isEnter)) {
				if (lastSpace && (j != text.length() - 1) && !isEnter) {
					// step back to the last break character of the line
					if (--j < start) j = start;
					
					i = j;
					while (j > start) {
						if (text.charAt(j) <= ' ' || text.charAt(j) > '\u00fd') break;
						--j;
					}
					if (j == start) {
						j = i + 1;
					}
					else ++j;
				}

				// At the last index the end is inclusive, so the final character is drawn.
				end = (j == text.length() - 1) ? j + 1 : j;
				if (end != start) {
					// the line is aligned by the width of the characters it draws
					for (consumed = 0, i = start; i < end; ++i) {
						offset = mapCase(text.charAt(i)) - firstChar;
						if ((offset < 0) || (offset >= cellCount)) {
							offset = 0;
						}
						consumed += proportional ? charWidth : (charAdvance[offset] * scale) >> 16;
					}
					// For example, a width of 100 with 60 consumed shifts a centred line right by
					// 20.
					if (align == 1) x += (width - consumed) >> 1;
					else if (align == 2) x += (width - consumed);

					colW = (imageWidth << 16) / columns;
					rowH = (imageHeight << 16) / rows;
					for (; start < end; ++start) {
						offset = mapCase(text.charAt(start)) - firstChar;
						if ((offset < 0) || (offset >= cellCount)) {
							offset = 0;
						}

						if (!proportional) {
							sx = charIndex[offset];
							sy = spacing;
							sw = charAdvance[offset];
							charWidth = (sw * scale) >> 16;
							sh = cellHeight;
						}
						else {
							int row = -1;
							for (int c = 0; c <= offset; c += columns) {
								++row;
							}
							sx = ((offset - (row * columns)) * colW) >> 16;
							sy = (row * rowH) >> 16;
							sw = cellWidth;
							sh = cellHeight;
						}
						drawCell(target, x, y, charWidth, charHeight, sx, sy, sw, sh);
						x += charWidth;
					}
				}
				consumed = 0;
				start = j;
				if (isEnter) ++start; // skip the line break character
				x = xOfs;
				y += charHeight;

				// Stops after the last character or once the next line would start below the box.
				if ((j == (text.length() - 1)) ||  (y >= yOfs + height)) {
					break;
				}
				if (!isEnter) --j; // the next line's first character is counted too
			}
		}
	}
	/**
	 * Draws one character cell of the sheet, scaled when the height differs.
	 */
	private void drawCell(Object target, int x, int y, int cw, int ch, int sx, int sy, int sw, int sh) {
		// At native height the region is copied unscaled; otherwise it is stretched to cw by ch.
		if (ch == cellHeight) {
			if (target instanceof PixelImage) sheet.drawRegion((PixelImage) target, x, y, sx, sy, sw, sh);
			else sheet.drawRegion((Graphics) target, x, y, sx, sy, sw, sh);
		} else {
			if (target instanceof PixelImage) sheet.drawScaledRegion((PixelImage) target, x, y, cw, ch, sx, sy, sw, sh);
			else sheet.drawScaledRegion((Graphics) target, x, y, cw, ch, sx, sy, sw, sh);
		}
	}

	// case mode 1 maps to upper case, 2 to lower case
	private int mapCase(char ch) {
		// Only ASCII letters change, by the 32-code gap between cases; any other mode returns the
		// character unchanged.
		return (((caseMode == 1) && (ch >= 'a') && (ch <= 'z')) ? (ch - 32) :
			(((caseMode == 2) && (ch <= 'Z') && (ch >= 'A')) ? (ch + 32) : ch));
	}

	public TextPainter() {}
}
