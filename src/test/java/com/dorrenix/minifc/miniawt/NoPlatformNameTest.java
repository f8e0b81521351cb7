package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorrenix.smartbunny.digin.FruitApp;

import org.junit.Test;

/** A device that names no platform; the MIDlet made again replaces the running one, so it has a JVM of its own. */
public class NoPlatformNameTest {
	@Test
	public void theMidletStartsAsAnUnknownDevice() {
		Harness.start();
		// The property is cleared before FruitApp is made again, so that construction sees no
		// platform name.
		Harness.onBackground(() -> {
			System.clearProperty("microedition.platform");
			new FruitApp();
		});
		assertNull(Platform.name);
		assertEquals(8, Platform.platformId);
	}
}
