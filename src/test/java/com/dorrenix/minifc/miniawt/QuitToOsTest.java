package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertSame;

import com.dorrenix.smartbunny.digin.FruitApp;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Sprite;

/** Quit to OS ends the MIDlet, so it has a JVM of its own. */
public class QuitToOsTest {
	@Test
	public void quitToOsEndsTheMidlet() {
		FruitApp app = Harness.start();
		assertSame(app, MIDletBridge.getCurrentMIDlet());
		Sprite quit = Harness.page().findGameSprite("btnQuitToOS");
		// The button centre on screen, with the scene offset always added.
		int x = quit.scene.getX() + quit.x + quit.width / 2, y = quit.scene.getY() + quit.y + quit.height / 2;
		Harness.press(x, y);
		// the background thread stops with the MIDlet, so the release is not waited for
		Application.desktop.pointerReleased(x, y);
		// Polls on the test thread, since onBackground would time out once the MIDlet has stopped.
		Harness.waitUntil("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
