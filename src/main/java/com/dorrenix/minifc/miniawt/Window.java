package com.dorrenix.minifc.miniawt;

import unnamed.Animator;
import unnamed.LocalizedText;

public class Window {

	public int originX;
	public int originY;
	public int width;
	public int height;
	public boolean visible;
	public boolean enabled;
	public LocalizedText title;
	public PointerHandler mouseHandler;
	public ClickListener actionListener;
	public Animator animator;
	public boolean modal;

	public Window() {
		visible=true;
		enabled=true;
		this.title = LocalizedText.obtain();
		animator=new Animator();
	}

	public void onOpen() {}

	public void onDraw() {}

	public void onDrawPaused() {}

	public void onKeyEvent(int type, int key) {}

	public void onPointerEvent(int eventType, int px, int py) {}

	public void onTap(int type) {}

	public final void closeWindow() {
		int wIdx;
		// Closing is deferred through the event queue, using the window's current index.
		// Unregistered windows post nothing.
		if ((wIdx=Application.desktop.indexOf(this)) != -1) {
			Application.eventQueue.post(EventQueue.create(3
							,0,wIdx));
		}
	}

/** Opens this window over the whole desktop view under the given title. */
	public final void open(String title) {

			// Opens only once the desktop is ready, and before that the call does nothing. The
			// window fills the whole view.
			Desktop d=Application.desktop;
			if (d.ready) {
				this.originX=0;
				this.originY=0;
				this.width=d.viewWidth;
				this.height=d.viewHeight;
				d.openWindow(this,title);
			}

	}

	/**
	 * Repaints the desktop, if there is one, and waits for the paint
	 * to finish.
	 */
	public static void requestDesktopRepaint() {
		Desktop dp=Application.desktop;
			if (dp != null) {
				// The pausedCheck argument is always true here, and this blocks unless it is
				// called on the UI thread.
				dp.repaintAndWait(true);
			}
	}

	/** Called by the desktop when the display size changes. */
	public void onPauseChanged(boolean isPaused) {}
	public void showModal() {
		// Marks the window modal and starts its animator.
		this.modal=true;
		this.animator.start();
	}

}
