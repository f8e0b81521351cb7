/*
 * Hosts a stack of windows on an MIDP Canvas, fits the application's logical size onto the real
 * screen, and turns input callbacks into queued events. sizeChanged records the screen size
 * through setRealSize, and updateLayout then derives a 16.16 fixed-point scale, the view size and
 * centring offsets, and sets ready. Until ready is set, paint shows a splash or a fatal error, and
 * input is ignored. Key and pointer callbacks post events to Application.eventQueue; dispatchKey
 * and dispatchPointerAt later hand them to the active window. repaintAndWait and paint coordinate
 * through the repainting and repaintPending flags under this object's monitor.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.NamedMemoryBlock;
import unnamed.ObjectPool;
import unnamed.PixelImage;

public final class Desktop extends Canvas {

	public PixelImage backBuffer;
	private static int offsetX;
	private static int offsetY;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Ratio of logical size to real size in 16.16 fixed point, where 0x10000 means 1:1.
	 */
	public static int scale;
	/**
	 * Integer part of scale, rounded up only when the fraction exceeds a quarter.
	 */
	public static int scaleCeil;
	public static Font font;
	boolean ready;
	static Throwable fatalError;
	private static PixelImage splashImage;
	private static int counter=0;

	/**
	 * Registered windows in the order they were opened, which is also the paint order;
	 * Window.closeWindow posts an event carrying an index into this list.
	 */
	private NamedMemoryBlock windows = new NamedMemoryBlock(4,50,"Desktop.windows");
	private Window activeWindow = null;
	private int background = -1;
	public PixelImage backgroundImage;
	public int backgroundMode = 0;

	public static boolean doubleBuffered;
	/**
	 * Thread that constructed the desktop; repaintAndWait never blocks when called from it.
	 */
	private Thread uiThread;
	/**
	 * Both flags are read and written under this object's monitor by repaintAndWait and paint.
	 */
	private boolean repainting;
	private boolean repaintPending;
	private boolean paused;
	private NamedMemoryBlock filters = new NamedMemoryBlock(4,50,"Desktop.filters");
	private Platform overlay = null;
	public Desktop() {
		uiThread = Thread.currentThread();
	}

	/**
	 * Computes the scaling factor and the view placement and sets up
	 * the back buffer.
	 */
	final void updateLayout() {
		int rw=RealSize.width;
		int rh=RealSize.height;
		int ww;
		int wh;
		// Equal logical and real sizes need no scaling and no offsets.
		if (rw == Application.width && rh == Application.height) {
			scale=0x10000;
			viewWidth=rw;
			viewHeight=rh;
			offsetX=0;
			offsetY=0;
		} else {
			ww=Application.width;
			wh=Application.height;
			// A 1024x768 logical size in either orientation is reduced to 960x720 before the
			// aspect ratios are compared.
			if ((ww == 1024 && wh == 768) || (ww == 768 && wh == 1024)) {
				if (ww > wh) {
					ww=960;
					wh=720;
				} else {
					ww=720;
					wh=960;
				}
			}
			// Aspect ratios are in 16.16 fixed point; a 240x320 screen and a 480x640 logical size
			// both give 0xC000, so scale becomes (480<<16)/240 = 0x20000.
			int screenAspect=(rw<<16)/rh;
			int viewAspect=(ww<<16)/wh;
			if (viewAspect == screenAspect) {
				scale=(ww<<16)/rw;
				viewWidth=ww;
				viewHeight=wh;
			} else {
				boolean logicIsWider=viewAspect > screenAspect;
				// For a wider logical size, the heights are fitted and the width is derived. For a
				// 240x320 screen and 480x480 logic, scale is 0x18000, viewWidth is
				// scaleToView(240) = 360 and viewHeight is 480.
				if (logicIsWider) {
					scale=(wh<<16)/rh;
					viewWidth=scaleToView(rw);
					viewHeight=wh;
				} else {
					scale=(ww<<16)/rw;
					viewWidth=ww;
					viewHeight=scaleToView(rh);
				}
			}
			// Subtraction binds tighter than the shift, so this is half the leftover space. The
			// result is negative when the view is larger than the screen, e.g. (240-360)>>1 = -60.
			offsetX=Platform.screenWidth-viewWidth>>1;
			offsetY=Platform.screenHeight-viewHeight>>1;
		}
		int ceil=(scale>>16);
		// Checks whether the fraction, shifted left by 2, exceeds 1.0. For 0x18000 (1.5),
		// 0x8000<<2 = 0x20000, so scaleCeil is 2; for 0x14000 (1.25) it stays 1.
		ceil+=scale-(ceil<<16)<<2>0x10000?1:0;
		scaleCeil=ceil;
		doubleBuffered=isDoubleBuffered();
		// The back buffer only records the view dimensions with no pixels; paintScreen points its
		// graphics at the screen on each paint.
		backBuffer=new PixelImage();
		backBuffer.pixels=null;
		backBuffer.width=viewWidth;
		backBuffer.height=viewHeight;
		backBuffer.size=viewWidth*viewHeight;
		// The splash is drawn only while not ready, so it is released here.
		if (splashImage != null) {
			splashImage.release();
			splashImage=null;
		}
		font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		// Enables input callbacks and switches paintScreen from the splash to normal drawing.
		ready=true;
	}

	public final Graphics getGraphics() {
		return this.backBuffer.graphics;
	}

	public final Graphics getBackGraphics() {
		return this.backBuffer.graphics;
	}
	public static int scaleToView(int uniV) {
		 // Adds half a unit (32768) before shifting to round to nearest: 101 at scale 0x18000
		 // gives (9928704+32768)>>16 = 152.
		 return scale == 0x10000 ? uniV:uniV*scale+32768>>16;
	}
	public static int unscale(int devV) {
		 // Inverse of scaleToView, truncating toward zero.
		 return scale == 0x10000 ? devV:(devV<<16)/scale;
	}

	static void setRealSize(int realW,int realH) {
		Application.realWidth=realW;
		Application.realHeight=realH;
		int height=realH;
		// A height at most 27 pixels short of 320 (at width 240) or 240 (at width 320) is raised
		// to the full value; the unadjusted size stays in realWidth and realHeight.
		if (realW==240 && height < 320 && height > 320-28) {
			height=320;
		} else if (realW==320 && height < 240 && height > 240-28) {
			height=240;
		}

		Application.width=realW;
		Application.height=height;
		Platform.screenWidth=realW;
		Platform.screenHeight=height;
	}

	/**
	 * Calculates the new display size when it is changed.
	 *
	 * @param width the new display width
	 * @param height the new display height
	 */
	protected final void sizeChanged(int width, int height) {
		setRealSize(width,height);
		if (ready) {
			// Locks input when the size is non-square and is exactly the previous size with width
			// and height swapped; sound is paused, windows are told, and any other size unlocks
			// and resumes.
			if (Application.inputLocked=(Application.initialized && width != height
			 && Application.lastWidth == height && Application.lastHeight == width)) {
				Application.speaker.pause();
				notifyPauseState(true);
				return;
			}
			notifyPauseState(false);
			Application.speaker.resume();
		}
	}

	/**
	 * A window already registered is ignored; onOpen runs after add, so the window is in the list
	 * by then.
	 */
	public final void openWindow(Window win,String name) {
		if (windows.contains(win)) {
			return;
		}
		win.title.set(name);
		windows.add(win);
		win.onOpen();
	}

	final Window getWindow(int idx) {
		return (Window)windows.elementAt(idx);
	}

	final int indexOf(Window win) {
		return windows.indexOf(win);
	}

	/**
	 * Windows that are not registered are ignored, so activeWindow is always null or a listed
	 * window.
	 */
	public final void setActiveWindow(Window win) {
		if (windows.contains(win)) {
			activeWindow=win;
		}
	}

		protected final void keyPressed(int keycode) {

			if (!ready || Application.inputLocked) {
				return;
			}
			// Keys post kind 1, with 1 for press and 0 for release.
			Application.eventQueue.post(EventQueue.create(1
									,1,keycode));
			return;
	}

	protected final void keyReleased(int keycode) {

			if (!ready || Application.inputLocked) {
				return;
			}
			Application.eventQueue.post(EventQueue.create(1
									,0,keycode));
			return;

	}

	protected final void pointerPressed(int x,int y) {
		if (!ready || Application.inputLocked) {
			return;
		}

			// Pointer events post kind 2 (1 press, 0 release, 3 drag) with x in the upper 16 bits
			// and y in the lower.
			Application.eventQueue.post(EventQueue.create(2
			,1, (x << 16) | y));
	}

	protected final void pointerReleased(int x,int y) {
		if (!ready || Application.inputLocked) {
			return;
		}

			Application.eventQueue.post(EventQueue.create(2
			,0, (x << 16) | y));
	}

	protected final void pointerDragged(int x,int y) {
		if (!ready || Application.inputLocked) {
			return;
		}
			Application.eventQueue.post(EventQueue.create(2, 3, (x << 16) | y));
	}

	public final void dispose() {}

	/** Drops queued input, so taps made on a closing message do not reach the next page. */
	public final void onStart() {
		Application.clearAllEvents();
	}

	final void removeWindow(int index) {
		// Clears activeWindow first so it never refers to a removed window.
		if (getWindow(index) == activeWindow) {
			activeWindow = null;
		}
		windows.removeAt(index);
	}

	public final void dispatchKey(int type, int key) {

		// The null checks are repeated after each callback so that a callback clearing
		// activeWindow does not lead to a NullPointerException.
		if (activeWindow != null && activeWindow.visible && activeWindow.enabled) {
			activeWindow.onKeyEvent(type,key);
			// Notify the window's key listener
			if (activeWindow != null && activeWindow.actionListener != null) {
				activeWindow.actionListener.onKey(activeWindow, type, key);
			}
		}
	}

	public final void dispatchPointerAt(int type,int x, int y) {

		// Converts screen coordinates to view coordinates. The view bounds check includes
		// viewWidth and viewHeight, while the window check excludes its width and height.
		int bx = x - offsetX;
		int by = y - offsetY;
		if (bx < 0 || bx > viewWidth || by < 0 || by > viewHeight) {
			return;
		}

		if (activeWindow != null && activeWindow.visible && activeWindow.enabled) {
			int lx = bx - activeWindow.originX;
			int ly = by - activeWindow.originY;
			if (lx >= 0 && lx < activeWindow.width && ly >= 0 && ly < activeWindow.height) {
				// The window receives window-local coordinates, but mouseHandler receives view
				// coordinates.
				activeWindow.onPointerEvent(type,lx,ly);
				// Notify the window's pointer handler with view coordinates
				if (activeWindow != null && activeWindow.mouseHandler != null) {
					activeWindow.mouseHandler.onPointer(activeWindow, type, bx, by);
				}
				// Pass the event type on to the active window
				if (activeWindow != null) {
					activeWindow.onTap(type);
				}
			}
		}
	}

	final void notifyPauseState(boolean isPaused) {
		int n = windows.count;
		for (int i = 0; i < n; i++) {
			((Window)windows.elementAt(i)).onPauseChanged(isPaused);
		}
	}

	public final Platform getOverlay() {
		// Always returns null; the overlay field is never read.
		return null;
	}
	public final void hideNotify() {
		if (Platform.platformId == 1 && ready) {
			Application.speaker.pause();
		}
	}

	public final void showNotify() {
		if (Platform.platformId == 1 && ready) {
			Application.speaker.resume();
		}
	}

	/** Returns true if any registered window is currently visible and modal. */
	final boolean hasModalWindow() {
		int i = 0;
		int n = windows.count;
		while (i<n) {
			Window win;
			if ((win=(Window)windows.elementAt(i)) != null && win.visible && win.modal) {
				return true;
			}
			i++;
		}
		return false;
	}

	public final void repaintAndWait(boolean pausedCheck) {
		// Stored before the lock, so paintScreen draws every visible window in paused form while
		// this is true.
		paused=pausedCheck;
		synchronized (this) {
			// While a repaint is in flight, a request is only recorded as pending, and this caller
			// returns without waiting.
			if (repainting) {
				repaintPending=true;
				return;
			}
			repainting=true;
		}
		Thread curThread=Thread.currentThread();
		repaint();
		synchronized (this) {
			// Callers other than uiThread block until paint clears repainting and calls notify.
			if (curThread != uiThread && repainting) {
				try {
					wait();
				}
				catch (InterruptedException ex) {}
			}
		}
	}

	protected final void paint(Graphics g) {
		synchronized (this) {
			paintScreen(g);
			repainting=false;
			// A request that arrived during the paint triggers one extra paintScreen before
			// waiters are woken.
			if (repaintPending) {
				repaintPending=false;
				paintScreen(g);
			}
			notify();
		}
	}

	private void paintScreen(Graphics screen) {
		int n;

		// Before layout, draws straight onto the screen with no offset or scaling.
		if (!ready) {
			
		int screenW = getWidth();
		int screenH = getHeight();

			// Ensure the font is available
			if (font == null) {
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
			screen.setFont(font);

				 
				 if ( fatalError == null ) {
					 // Lazy-load the splash logo
					 if (splashImage == null) {
						 String logoPath = "/dorrenix.gif";
						 // The logo is loaded once, and only if the resource exists.
						 if (Application.checkResourceExistence(logoPath)) {
							 splashImage = PixelImage.load(logoPath);
						 } else {
							 splashImage = null;
						 }
					 }

					 screen.setColor(0xFFFFFF);
					 screen.fillRect(0,0,screenW,screenH);

					 // Draw the splash logo centred above the text
					 int textH = font.getHeight();
					 if (splashImage != null) {
						 int splashX = (screenW - splashImage.width) >> 1;
						 int splashY = (screenH >> 1) - splashImage.height - textH - 16;
						 splashImage.draw(screen, splashX, splashY);
					 }

					 // Draw the brand name centred
					 String logoStr="Acme Studio(R)";
					 int logoW=font.stringWidth(logoStr);
					 // Centres horizontally as (screenW - logoW)>>1, because subtraction binds
					 // tighter than the shift.
					 int logoX=screenW - (logoW) >>1;
					 int logoY=(screenH - (textH)>> 1) - 20;
					 screen.setColor(0x000000);
					 screen.drawString(logoStr,logoX,logoY,Graphics.TOP | Graphics.LEFT);

					 // Platform name near bottom
					 String platformStr="Java: " + ((Platform.name != null) ? Platform.name : "generic");
					 screen.setColor(0x808080);
					 screen.drawString(platformStr, 2, screenH - (textH + 8), Graphics.TOP | Graphics.LEFT);

					 return;
				 } else {
			     // Fatal error display
			     String errMsg = fatalError.toString();
			     // Out-of-memory errors get the used and total memory figures appended.
			     if ( fatalError instanceof OutOfMemoryError ) {
				    int usedK = Application.getUsedMemory();
				    int totalK = Application.getTotalMemory();
				    errMsg = errMsg + "\nMemory Used:" + usedK + "k, Total:" + totalK + "k";
			     }
			     if (Application._executionContext != null) {
			     	errMsg = errMsg + "\n" + Application._executionContext;
 				}
			     screen.setColor(0xFFFFFF);
			     screen.fillRect(0, 0, screenW, screenH);
			     screen.setColor(0xFF0000);
			     ObjectPool.drawWrappedString(screen, 5, 5, screenW - 10, screenH - 10, errMsg, 0);
			     return;
				 }
		}


		if (Application.inputLocked) {
			// Fills a square the size of the larger view side, so the black covers both
			// orientations; the text wraps within the smaller side.
			int viewSize=Math.min(viewWidth,viewHeight);
			int bgSize=Math.max(viewWidth,viewHeight);
			screen.setColor(0x000000);
			screen.fillRect(0,0,bgSize,bgSize);
			screen.setColor(0xFFFFFF);
			screen.setFont(font);
			ObjectPool.drawWrappedString(screen, 8, 8, viewSize - 16, 150,
			 	"APPLICATION PAUSED\n\n" +
			 	"This application does not support dynamic screen orientation switching. " +
			 	"Please switch the screen orientation back to continue the application."
			 	, 0);
			return;
		}

		boolean paused = this.paused;
		// getGraphics returns the screen during paint, so windows draw directly onto it.
		backBuffer.graphics=screen;
		// Windows draw in view coordinates; the translation is undone after the window loop.
		screen.translate(offsetX,offsetY);
		if (backgroundImage != null) {
			// Mode 0 stretches the image to the view; any other value tiles it.
			if (backgroundMode == 0x00) {
				backgroundImage.drawScaled(screen,0,0,viewWidth,viewHeight);
			} else {
				if (Platform.platformId == 10) {
					screen.drawRect(0,0,viewWidth,viewHeight);
				}
				backgroundImage.drawTiled(screen,0,0,viewWidth,viewHeight);
			}
		} else if (background != -1) {
			screen.setColor(background);
			screen.fillRect(0,0,viewWidth,viewHeight);
		}
		{
			int i = 0;
			for (n = this.windows.count; i < n; i++) {
				Window wnd;
				if ((wnd = (Window)this.windows.elementAt(i)).visible) {
					// Only visible modal windows get onDraw, and only when neither flag is set;
					// every other visible window gets onDrawPaused.
					if (paused || Application._pausedInBackground || !wnd.modal) {
						wnd.onDrawPaused();
					}
					else {
						wnd.onDraw();
					}
				}
			}
		}
		screen.translate(-offsetX, -offsetY);
		screen.setColor(0x000000);
		 int bX=offsetX;
		 int bY=offsetY;
		 int bW=viewWidth;
		 int bH=viewHeight;
		 int scrW=Application.width;
		 int scrH=Application.height;
		 // Black bars cover the screen outside the view, each overlapping the view's edge by one
		 // pixel.
		 if (bH < scrH) {
		 	screen.fillRect(0,0,scrW,bY);
		 	screen.fillRect(0,bY+bH-1,scrW,scrH-(bY+bH)+1);
		}
		 if (bW < scrW) {
		 	screen.fillRect(0,0,bX,scrH);
		 	screen.fillRect(bX+bW-1,0,scrW-(bX+bW)+1,scrH);
		}
	}


}
