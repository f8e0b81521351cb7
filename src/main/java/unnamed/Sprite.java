/*
 * A positioned cell that draws itself: draw paints the background fill, then an image or a
 * vertical gradient, then the border, then the text, into a PixelImage's Graphics or a Graphics.
 * The image is chosen by toggled and state. equals lets a name String match the sprite for lookups
 * by name.
 */
package unnamed;

import com.dorrenix.smartbunny._gamebase.Point2D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An element of a scene: a button, a label or an image cell.
 */
public class Sprite {
	/**
	 * Pooled texts taken at construction, like text below.
	 */
	public LocalizedText name = LocalizedText.obtain();
	public Scene scene;
	public int x, y, width, height;
	public boolean visible = true, focusable = true;
	// 0 plain, 1 active (highlighted), 2 toggle button
	public int state, toggled, id;
	public Object tag;
	public AnimatedImage image, focusImage, pressedImage;
	/**
	 * -1 in bgColor, borderColor, colorA or colorB means that part is not drawn.
	 */
	public int bgColor = -1, borderColor = -1, borderWidth, colorA = -1, colorB = -1, textColor, textColorAlt, align, rowHeight, frameStyle, cursor, hasChar, charCode, charOffset;
	public WidgetListener handler;
	/**
	 * Set by Scene.update to the origin the scene draws from.
	 */
	public Point2D hitOffset = new Point2D();
	public static Font[] fonts = { Font.getDefaultFont() };

	private LocalizedText text = LocalizedText.obtain();

	public Sprite(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public final void setImages(AnimatedImage normal, AnimatedImage focus, AnimatedImage pressed) {
		image = normal;
		focusImage = focus;
		pressedImage = pressed;
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setText(String s) {
		text.set(s != null ? s : "");
	}

	public final LocalizedText getText() {
		return text;
	}

	/**
	 * The copy shares scene, tag, images and handler; name and text go into its own pooled texts.
	 */
	public final Sprite copy() {
		Sprite s = new Sprite(x, y, width, height);
		s.name.set(name.toString());
		s.text.set(text.toString());
		s.scene = scene;
		s.visible = visible;
		s.focusable = focusable;
		s.state = state;
		s.toggled = toggled;
		s.id = id;
		s.tag = tag;
		s.setImages(image, focusImage, pressedImage);
		s.bgColor = bgColor;
		s.borderColor = borderColor;
		s.borderWidth = borderWidth;
		s.colorA = colorA;
		s.colorB = colorB;
		s.textColor = textColor;
		s.textColorAlt = textColorAlt;
		s.align = align;
		s.rowHeight = rowHeight;
		s.frameStyle = frameStyle;
		s.cursor = cursor;
		s.hasChar = hasChar;
		s.charCode = charCode;
		s.charOffset = charOffset;
		s.handler = handler;
		return s;
	}

	/**
	 * Draws the sprite at x, y into target, a PixelImage or a Graphics.
	 */
	public void draw(Object target, boolean isOffScreen, int x, int y, float dt, boolean flash) {
		PixelImage pi = target instanceof PixelImage ? (PixelImage) target : null;
		Graphics g = pi != null ? pi.graphics : (Graphics) target;
		int w = width, h = height;

		if (bgColor != -1) {
			g.setColor(bgColor);
			g.fillRect(x, y, w, h);
		}

		AnimatedImage img = image;
		// The pressed image wins, so a toggled sprite shows it even while active.
		if (toggled == 1 && pressedImage != null) img = pressedImage;
		else if (state == 1 && focusImage != null) img = focusImage;
		if (img != null) {
			img.update(dt);
			PixelImage frame = img.getFrame();
			if (pi != null) frame.drawScaledRegion(pi, x, y, w, h, -1, -1, -1, -1);
			else frame.drawScaledRegion(g, x, y, w, h, -1, -1, -1, -1);
		}
		else if (colorA != -1) {
			// Without colorB the gradient is a solid colorA, one row at a time.
			int to = colorB != -1 ? colorB : colorA;
			for (int i = 0; i < h; ++i) {
				g.setColor(blend(colorA, to, i, h));
				g.fillRect(x, y + i, w, 1);
			}
		}

		if (borderColor != -1) {
			g.setColor(borderColor);
			int n = borderWidth > 0 ? borderWidth : 1;
			// Each pass steps one pixel inward: borderWidth 2 on a 10 by 10 sprite draws a 9 by 9
			// rectangle at x, y and a 7 by 7 one at x + 1, y + 1.
			for (int i = 0; i < n; ++i) g.drawRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1));
		}

		int length = text.length();
		if (length > 0) {
			Font font = fonts[0];
			g.setFont(font);
			g.setColor(state == 1 ? textColorAlt : textColor);
			// One line that fits is centred vertically; longer text wraps down from the top.
			int ty = y, fh = font.getHeight();
			// Centred only when the box is taller than a line and the whole text is narrower than
			// w - 1.
			if (h > fh && font.charsWidth((char[]) text.getChars(), text.getOffset(), length) < w - 1) ty += (h - fh) >> 1;
			ObjectPool.drawWrappedText(g, x, ty, w, h, text, align);
		}
	}

	// The colour at step i of n between the colours a and b.
	private static int blend(int a, int b, int i, int n) {
		// Each channel moves linearly from a to b: from 0x000000 to 0x0000FF at step 2 of 4, blue
		// is 255 * 2 / 4 = 127.
		int r = ((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * i / n;
		int gr = ((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * i / n;
		int bl = (a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * i / n;
		return (r << 16) | (gr << 8) | bl;
	}

	// A String equals the sprite whose name it is, so NamedMemoryBlock.getByName finds sprites.
	public boolean equals(Object o) {
		// compare answers 0 only when the name and the string are equal in full.
		if (o instanceof String) return name.compare((String) o) == 0;
		return this == o;
	}
}
