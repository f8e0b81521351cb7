package com.dorrenix.minifc.miniawt;

/** Finishes the start of the application off the thread that called startApp. */
final class StartupThread extends Thread {

	private Application app;

	StartupThread(Application app) {
		this.app = app;
	}

	public void run() {
		try {
			// onCreate runs before startApp; a failure in either is reported, not thrown.
			app.onCreate();
			app.startApp();
		} catch (Throwable t) {
			Application.reportError(t);
		}
	}
}
