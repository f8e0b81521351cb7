/*
 * Pools instances of one class in a free list and a used list, creating them by reflection; obtain
 * hands out the last free object and records it as used, first reclaiming used objects whose
 * canRecycle returns true and then creating more when none is free. The class also holds static
 * helpers that draw LocalizedText with a Graphics, including word-wrapped and aligned text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ObjectPool {

	private NamedMemoryBlock freeObjs;
	private NamedMemoryBlock usedObjs;
	private Class objClass;
	private int initialSize;


	/**
	 * The pooled class needs a no-argument constructor that newInstance can call.
	 */
	public ObjectPool(Class objClass, int initialSize) {
		this.objClass = objClass;
		this.initialSize = initialSize;
		int capacity = this.initialSize;
		int expandStep = 50;
		this.freeObjs = new NamedMemoryBlock(capacity, expandStep, "ObjPool.freeObjs");
		this.usedObjs = new NamedMemoryBlock(capacity, expandStep, "ObjPool.usedObjs");
		// Preallocate objects.
		preallocate(this.initialSize);
	}


	public final Object obtain() {
		// Ensure free objects.
		if(freeObjs.count == 0) {
			// Try to recycle used objects.
			int idx;
			// Scans from the end so removeAt does not shift entries not yet visited; every used
			// object must implement Poolable for this cast.
			for(idx = usedObjs.count - 1; idx >= 0; idx--) {
				Poolable obj;
				if((obj = (Poolable)usedObjs.elementAt(idx)).canRecycle()) {
					// Recycled.
					usedObjs.removeAt(idx);
					freeObjs.add(obj);
					// Reset used object.
					obj.reset();
				}
			}
		}
		// Preallocate some objects.
		if(freeObjs.count == 0) {
			// Grows by half the initial size but at least one, so 10 gives 5 and 1 gives 1.
			preallocate(Math.max(initialSize >> 1, 1));
		}
		int idx = freeObjs.count;
		Object obj = freeObjs.elementAt(idx - 1);
		// Remove from free list.
		freeObjs.removeAt(idx - 1);
		// Add to used list.
		usedObjs.add(obj);
		return obj;
	}


	private void preallocate(int count) {
		// A reflection failure stops the loop and prints the trace, so fewer than count objects
		// may be added.
		try {
			for(int idx = 0; idx < count; idx++) {
				freeObjs.add(objClass.newInstance());
			}
		}
		catch(IllegalAccessException ex) {
			ex.printStackTrace();
		}
		catch(InstantiationException ex) {
			ex.printStackTrace();
		}	
	}


	public ObjectPool() {
	}

	// Utilities
	public static void drawText(Graphics g, int x, int y, LocalizedText text) {
		g.drawChars((char[])text.getChars(), text.getOffset(), text.length(), x, y, Graphics.TOP | Graphics.LEFT);
	}


	public static void drawWrappedString(Graphics g, int x, int y, int width, int height, String text, int align) {
		LocalizedText lo = LocalizedText.of(text);
		drawWrappedText(g, x, y, width, height, lo, align);
		// The temporary text is released once drawn.
		lo.release();
	}


	// Align: 1 centers each line, 2 aligns it right, any other value leaves it left aligned.
	public static void drawWrappedText(Graphics g, int x, int y, int width, int height, LocalizedText text, int align) {

		Font font;
		int lineHeight;
		int lineX, wrapX, wrapHeight, lineEnd, textEnd;

		font = g.getFont();
		lineHeight = font.getHeight();
		// lineX is where the current line starts and lineEnd its candidate last character; the
		// line grows one character per pass until it reaches width - 1 pixels, the last character
		// or a newline.
		lineX = 0;
		wrapX = x;
		wrapHeight = y + height;
		textEnd = text.length();
		char[] chars = (char[])text.getChars();
		int offset = text.getOffset();

		for(lineEnd = 0; lineEnd < textEnd; lineEnd++) {

			// Find line.
			boolean explicitBreak = text.charAt(lineEnd) == '\n';
			boolean wordWrapped;
			int lineWidth = font.charsWidth(chars, offset + lineX, lineEnd - lineX + 1);
			if(!(wordWrapped = lineWidth >= width - 1) && lineEnd != textEnd - 1 && !explicitBreak) {
				continue;
			}

			// Word wrapping?
			if(wordWrapped && !explicitBreak) {
				int j;
				// Walks back to the nearest character at or below space or above code 0xFD and
				// breaks just after it: for "aa bb" overflowing at index 3, the space at 2 gives
				// the line "aa " and the next line starts at 3.
				for(j = lineEnd; lineEnd > lineX; lineEnd--) {
					char c = text.charAt(lineEnd);
					if(c > ' ' && c <= '\u00fd') {
						continue;
					}
					// Can cut at this point.
					lineEnd++;
					break;
				}
				// Cannot wrap, so cut at max length.
				if(lineEnd == lineX) {
					// With no break point, the line is cut before the overflowing character j,
					// which starts the next line.
					lineEnd = j;
				}
			}

			// Include last character.
			int drawEnd = lineEnd == textEnd - 1 ? lineEnd + 1 : lineEnd;
			
			// Empty lines and lines that start at a newline are not drawn but still advance y.
			// Alignment moves x by the unused width, halved for centring: width 100 and text 60
			// give 40 for right or 20 for centred.
			if(drawEnd != lineX && chars[offset + lineX] != '\n') {
				if(align == 1 || align == 2) {
					lineWidth = width - font.charsWidth(chars, offset + lineX, drawEnd - lineX);
					if(align == 1) {
						lineWidth >>= 1;
					}
					x += lineWidth;
				}
				g.drawChars(chars, offset + lineX, drawEnd - lineX, x, y, Graphics.TOP | Graphics.LEFT);
			}
			// After an explicit break, lineX skips the newline itself.
			lineX = lineEnd;
			if(explicitBreak) {
				lineX++;
			}
			x = wrapX;
			y += lineHeight;

			// Stops after the last character or once y reaches the bottom edge, y + height.
			if(lineEnd == textEnd - 1 || y >= wrapHeight) {
				break;
			}
		}
	}
}
