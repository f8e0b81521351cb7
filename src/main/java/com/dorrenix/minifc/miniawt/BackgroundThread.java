package com.dorrenix.minifc.miniawt;

/**
 * Takes the queued input events one by one and dispatches them to the desktop, then runs the
 * scheduled task and paces the frames. It is a Runnable because Thread.resume is final.
 */
final class BackgroundThread implements Runnable {

	private boolean paused;

	void start() {
		new Thread(this).start();
	}

	synchronized void pause() {
		paused = true;
	}

	synchronized void resume() {
		paused = false;
		notify();
	}

	public void run() {
		Desktop desktop = Application.desktop;
		while (true) {
			try {
				// The pause check runs only between events, so an event already taken is always
				// dispatched in full.
				synchronized (this) {
					while (paused) {
						wait();
					}
				}
				long event = Application.eventQueue.next();
				if (event != 0) {
					// Bits 40 and up hold the type, bits 32 to 39 the subtype, the low 32 bits the
					// data.
					int subtype = (int) (event >> 32) & 0xFF;
					int data = (int) event;
					switch ((int) (event >> 40)) {
						case 1:
							desktop.dispatchKey(subtype, data);
							break;
						case 2:
							desktop.dispatchPointerAt(subtype, data >> 16, data & 0xFFFF);
							break;
						case 3:
							desktop.removeWindow(data);
							break;
					}
					Window.requestDesktopRepaint();
				}
				Application.runScheduledTask();
				Application.throttle();
			} catch (Throwable t) {
				Application.reportError(t);
			}
		}
	}
}
