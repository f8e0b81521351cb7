/*
 * An Animator that repaints a Scene on each update: it draws every visible sprite into the scene's
 * offscreen buffer or the desktop back graphics, shifting each sprite by the scene origin unless
 * positions are fixed. Unless SceneState.next is set, it then draws focus marks. In mode 0 this is
 * a shadowed character beside each sprite that has one. In other modes it is a frame around the
 * focused sprite, drawn only when this scene is the topmost visible child of its viewport. The
 * frame blinks in modal viewports, driven by the accumulated phase.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OverlayPainter extends Animator {
	private Scene s;
	private final Font font = Sprite.fonts[0];
	/**
	 * Accumulates positive dt for the blink and is reset above 1e6 to keep float precision.
	 */
	private float phase;

	public OverlayPainter(Scene s) {
		super (0);
		this.s = s;
	}
	public final void dispose() {
		this.s = null;
		super.dispose();
	}

	public final void update(float dt) {
		// Flips once per update with a positive dt, so the flag alternates frame by frame.
		if (dt > 0) flash = !flash;
		s.update();

		PixelImage offscreen;
		boolean isOffScreen = (offscreen = s.getBuffer()) != null;
		SceneState page = s.viewport;
		Graphics g = isOffScreen ? offscreen.graphics : Application.desktop.getBackGraphics();

		int ox = s.getX(), oy = s.getY();
		WidgetListener listener = s.listener;
		NamedMemoryBlock items = s.sprites;
		int count = items.count;

		// Sprites receive the PixelImage when drawing offscreen, and the Graphics otherwise.
		Object gr = isOffScreen ? (Object) offscreen : g;
		for (int i = 0; i < count; ++i) {
			Sprite e = (Sprite) items.elementAt(i);
			if (!e.visible) continue;
			int x = e.x, y = e.y;
			if (!s.fixedPosition) {
				x += ox;
				y += oy;
			}
			// A scene listener takes precedence over a sprite's own handler, which in turn takes
			// precedence over its draw method.
			if (listener == null) {
				if (e.handler != null) e.handler.handle(e, gr, isOffScreen, x, y, dt, flash);
				else e.draw(gr, isOffScreen, x, y, dt, flash);
			}
			else listener.handle(e, gr, isOffScreen, x, y, dt, flash);
		}

		if (SceneState.next != null) return;

		if (s.focusVisible) {
			if (s.mode == 0) {
				// Each packed field holds x in the high 16 bits and y in the low 16 bits, biased
				// by 10000; for example (10005 << 16) | 9998 gives x 5 and y -2.
				int ofsX = ((s.packedOffset) >> 16) - 10000;
				int ofsY = ((s.packedOffset) & 0xffff) - 10000;
				int x, y, chofsX, chofsY;
				g.setFont(font);
				char c;
				for (int i = 0; i < count; ++i) {
					Sprite e = (Sprite) items.elementAt(i);
					if (!e.visible) continue;
					if (e.hasChar == 0) continue;
					c = (char) (e.charCode);
		
					x = (ox + e.x) + ofsX;
					y = (oy + e.y) + ofsY;
					chofsX = (e.charOffset >> 16) - 10000;
					chofsY = (e.charOffset & 0xffff) - 10000;
					x += chofsX;
					y += chofsY;
					// Skips the listed control codes and anything at or below a space.
					if ((c == 0x5) || (c == 0x2) || (c == 0x1) || (c == 0x6) || (c == 0x8) || (c <= ' ')) continue;

					// A black copy one pixel down and to the right forms a shadow under the
					// coloured character.
					g.setColor(0);
					g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

					g.setColor(s.focusColor);
					g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			else {
				Sprite focused;
				if ((focused = s.focusedChart) != null && focused.visible) {
					// find the topmost visible scene of the window
					int n = page.children.count;
					Object layers[] = page.children.items;
					int first = page.children.offset;
					Scene top = null;
					// Searched from the end, so the last visible child is the one that counts;
					// focus is drawn only in that scene.
					while (--n >= 0) {
						Scene layer = (Scene) layers[first + n];
						if (layer.visible) {
							top = layer;
							break;
						}
					}
					if (s == top) {
						boolean done = false;
						// A scene listener that returns true replaces the default frame.
						if (s.sceneListener != null) done = s.sceneListener.handleScene(s, focused, dt);
						if (!done) {
							if (dt >= 0) {
								phase += dt;
								if (phase > 1E06F) phase = 0;
							}
							int inset = 0;
							int x = ox + focused.x, y = oy + focused.y;

							if (page.modal) {
								// blink the frame
								if (!(MathUtil.sin(phase * 8)>0)) inset = 2;
							}

							// An inset of 2 grows the frame by 2 on every side.
							x -= inset;
							y -= inset;
							int w = focused.width + inset + inset,
								h = focused.height + inset + inset;

							int pixw = Desktop.scaleCeil;
							g.setColor(0x000000);
							// Draws pixw nested rectangles; for pixw 2, black frames start at x
							// and x+1, and the coloured ones at x-2 and x-1, offset up and left.
							for (int i= 0; i < pixw; ++i) g.drawRect(x + i, y + i, w - (i << 1), h - (i << 1)); 
							g.setColor(s.focusColor);
							for (int i= 0; i < pixw; ++i) g.drawRect(x + i - pixw, y + i - pixw, w - (i << 1), h - (i << 1)); 
						}
					}
				}
			}
		}
	}
}
