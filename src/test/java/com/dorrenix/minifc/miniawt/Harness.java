/*
 * Boots the MIDlet inside this JVM through MicroEmulator's Headless, using a temporary copy of the
 * JAD that may carry an extra App-Arguments line. It then gives tests static helpers that feed
 * pointer and key events to Application.desktop. Each input helper ends by queuing empty tasks
 * through onBackground, so the events and the tasks scheduled after them have run by the time it
 * returns. waitUntil polls a condition every 20 ms for up to 15 s. A start method must run first,
 * because every other helper reads Application.instance and Application.desktop.
 */
package com.dorrenix.minifc.miniawt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import com.dorrenix.smartbunny._gamebase.GameCanvasPage;
import com.dorrenix.smartbunny._gamebase.MainMenuPage;
import com.dorrenix.smartbunny.digin.FruitApp;

import unnamed.Sprite;

/** Starts the real MIDlet in MicroEmulator's Headless in this JVM and drives it as a player would. */
public final class Harness {

	/**
	 * Unlike start(String), which settles for any modal page, this waits for the main menu page
	 * MainEntry.txt.
	 */
	public static FruitApp start() {
		start(null);
		waitUntil("the main menu", () -> page().modal && page().getPageName().indexOf("MainEntry.txt") != -1);
		return app();
	}

	public static FruitApp start(String appArguments) {
		try {
			// The path is relative, so it resolves against the working directory and the tests
			// must run from the project root.
			String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/FruitApp.jad")), "UTF-8");
			if (appArguments != null) {
				// Only the temporary copy gets the extra attribute; the packaged JAD is never
				// written.
				jad += "App-Arguments: " + appArguments + "\n";
			}
			File file = File.createTempFile("FruitApp", ".jad");
			file.deleteOnExit();
			Files.write(file.toPath(), jad.getBytes("UTF-8"));
			// The system class loader lets the MIDlet and this class share Application's statics,
			// and "--rms memory" keeps record stores in memory. The 240 by 320 screen is the size
			// RuntimeTest asserts.
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
					"--propertiesjad", file.getPath(), "--resizableDevice", "240", "320",
					FruitApp.class.getName()});
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		// Either page may come up first: the game canvas is the modal one when App-Arguments start
		// the game directly.
		waitUntil("a page", () -> Application.instance != null && Application.desktop.ready
				&& (page().modal || canvas().modal));
		// One empty task lets the frame that showed the page finish before the test starts.
		onBackground(() -> { });
		return app();
	}

	public static FruitApp app() {
		return (FruitApp) Application.instance;
	}

	public static MainMenuPage page() {
		return app().pPage;
	}

	public static GameCanvasPage canvas() {
		return app().pCanvas;
	}

	public static void press(int x, int y) {
		Application.desktop.pointerPressed(x, y);
		settle(1);
	}

	public static void release(int x, int y) {
		Application.desktop.pointerReleased(x, y);
		settle(1);
	}

	public static void tap(int x, int y) {
		Application.desktop.pointerPressed(x, y);
		Application.desktop.pointerReleased(x, y);
		settle(2);
	}

	public static void tap(Sprite s) {
		// Taps the sprite's centre, for example x 10 and width 24 give 22. The scene's offset is
		// added unless the scene is fixedPosition.
		int x = s.x + s.width / 2;
		int y = s.y + s.height / 2;
		if (!s.scene.fixedPosition) {
			x += s.scene.getX();
			y += s.scene.getY();
		}
		tap(x, y);
	}

	public static void key(int keyCode) {
		Application.desktop.keyPressed(keyCode);
		Application.desktop.keyReleased(keyCode);
		settle(2);
	}

	/** The background thread takes one event a loop and runs the scheduled task after it. */
	private static void settle(int events) {
		// Runs events + 1 times, so settle(2) queues three empty tasks one after another.
		for (int i = 0; i <= events; i++) {
			onBackground(() -> { });
		}
	}

	public static void onBackground(Runnable r) {
		// One-element arrays let the lambda on the background thread hand results back, and done
		// also serves as the monitor.
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		// A repeating task that cancels itself: a task run once is cleared after it returns,
		// which could drop the next one scheduled meanwhile.
		Application.callSerially(() -> {
			Application.cancelScheduledTask();
			try {
				r.run();
			} catch (Throwable t) {
				// Any throwable is caught here so it can be rethrown on the test thread instead of
				// being lost in the background loop.
				failure[0] = t;
			}
			synchronized (done) {
				done[0] = true;
				done.notifyAll();
			}
		}, "test", false);
		synchronized (done) {
			// The 100 ms waits only recheck the 15 s deadline; done is set under the same lock, so
			// a notify cannot be missed.
			long end = System.currentTimeMillis() + 15000;
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// RuntimeExceptions and Errors come back unchanged; a checked throwable, or a task that
		// never ran, becomes an AssertionError.
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null || !done[0]) {
			throw new AssertionError("background task " + (done[0] ? "failed" : "did not run"), failure[0]);
		}
	}

	/** A condition that cannot be read yet (a page still loading) does not hold. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		// holds counts a condition that throws as false, and the deadline is checked only after a
		// failed read.
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Application.sleep(20);
		}
	}
}
