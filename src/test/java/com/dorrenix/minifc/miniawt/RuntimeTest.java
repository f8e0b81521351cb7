/*
 * Exercises framework pieces of the running MIDlet: the first screen and its size, pause and
 * rotation notices to windows, property-text parsing and LocalizedText editing, ObjectMap, and
 * BufferHeap. One MIDlet, started in @BeforeClass, serves every test, so tests put shared state
 * back, such as the desktop's ready flag and the observer window.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BufferHeap;
import unnamed.LocalizedText;
import unnamed.ObjectMap;
import unnamed.PixelImage;
import unnamed.PropertyTable;

public class RuntimeTest {

	@BeforeClass
	public static void startMidlet() {
		Harness.start();
	}

	@Test
	public void startsWithSplashLayoutAndMainMenu() {
		// These sizes come from the Harness's "--resizableDevice 240 320".
		assertEquals(240, RealSize.width);
		assertEquals(320, RealSize.height);
		assertEquals(0, RealSize.orientation);
		assertEquals(240, Desktop.viewWidth);
		assertEquals(320, Desktop.viewHeight);
		assertTrue(Harness.page().visible);
		assertTrue(Harness.page().modal);
		assertFalse(Harness.canvas().visible);

		// 76,800 ints are filled on the background thread and read only after onBackground has
		// returned.
		int[] pixels = new int[240 * 320];
		Harness.onBackground(() -> {
			Image screen = Image.createImage(240, 320);
			// The finally block restores ready, which Harness.start's wait and later tests depend
			// on.
			Application.desktop.ready = false;
			try {
				Application.desktop.paint(screen.getGraphics());
			} finally {
				Application.desktop.ready = true;
			}
			screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		});
		// getRGB returns ARGB, so the alpha byte is masked off before comparing with white.
		assertEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
		int marked = 0;
		for (int p : pixels) {
			// Counts the pixels that are not white; more than 100 of the 76,800 must be marked.
			marked += (p & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
		}
		assertTrue("logo and text drawn on the splash", marked > 100);
	}

	@Test
	public void pauseAndResumeStopAndRestartTheGame() {
		// Indexed by isPaused: told[1] records a pause notice and told[0] a resume notice.
		final boolean[] told = new boolean[2];
		final Window observer = new Window() {
			public void onPauseChanged(boolean isPaused) {
				told[isPaused ? 1 : 0] = true;
			}
		};
		Harness.onBackground(() -> Application.desktop.openWindow(observer, "observer"));
		final boolean[] ran = new boolean[1];
		// pauseApp is called on the test thread, and the observer is expected to be told before it
		// returns.
		Application.instance.pauseApp();
		assertTrue(Application._pausedInBackground);
		assertTrue(told[1] && !told[0]);
		Application.sleep(300);
		// The 300 ms sleeps on both sides give a running background thread time to run the task,
		// so ran[0] staying false shows it is paused.
		Application.callSerially(() -> ran[0] = true, "paused", false);
		Application.sleep(300);
		assertFalse("the background thread is paused", ran[0]);

		Application.instance.resumeApp();
		Harness.waitUntil("the scheduled task", () -> ran[0]);
		// The flag false makes the task repeat, as onBackground's own comment notes, so it is
		// cancelled here once it has run.
		Application.cancelScheduledTask();
		assertTrue(told[0]);
		assertFalse(Application._pausedInBackground);
		// turning the screen pauses the windows, turning it back resumes them
		told[0] = told[1] = false;
		// Swapping width and height acts as a rotation: it locks input and pauses the windows, and
		// swapping back undoes both.
		Application.desktop.sizeChanged(Application.lastHeight, Application.lastWidth);
		assertTrue(Application.inputLocked && told[1] && !told[0]);
		Application.desktop.sizeChanged(Application.lastWidth, Application.lastHeight);
		assertTrue(!Application.inputLocked && told[0]);
		// Removes the observer so later tests do not see it.
		Harness.onBackground(() -> Application.desktop.removeWindow(Application.desktop.indexOf(observer)));
		assertEquals(-1, Application.desktop.indexOf(observer));
	}

	@Test
	public void propertyTextsParseQuotedValuesNumbersAndFlags() {
		// Pairs are split on ',' and keys on ':'; the quoted value keeps its comma and colon, and
		// " x : 12 " is trimmed to 12.
		PropertyTable table = new PropertyTable(LocalizedText.of(
				"text:\"a, b: c\", x : 12 ,flag:TRUE,off:FALSE,empty:,color:FF00FF,hash:#1a,none:-1,n:(5)"), ',', ':');
		assertEquals("a, b: c", table.getToken("text").toString());
		assertEquals(12, table.getInt("x", 0));
		assertEquals(7, table.getInt("missing", 7));
		assertNull(table.getToken("missing"));
		assertTrue(table.getBoolean("flag", false));
		assertFalse(table.getBoolean("off", true));
		assertTrue(table.getBoolean("empty", true));
		// getIntAlt reads "FF00FF" and "#1a" as hex, giving 0xFF00FF and 0x1A, but "-1" as decimal
		// -1.
		assertEquals(0xFF00FF, table.getIntAlt("color", 0));
		assertEquals(0x1A, table.getIntAlt("hash", 0));
		assertEquals(-1, table.getIntAlt("none", 0));
		assertEquals(5, table.getInt("n", 0));
		// The separators are parameters, so "a=1;b=2" parsed with ';' and '=' gives b as 2.
		assertEquals(2, new PropertyTable(LocalizedText.of("a=1;b=2"), ';', '=').getInt("b", 0));

		// Trace: trim gives "keep me", insert gives "<keep me", deleteLeading(2) gives "eep me",
		// and trimEnd(3) gives "eep".
		LocalizedText text = LocalizedText.of("  keep me\t");
		text.trim();
		assertEquals("keep me", text.toString());
		text.insert("<", 0);
		text.deleteLeading(2);
		text.trimEnd(3);
		assertEquals(0, text.compare("eep"));
		text.release();
	}

	@Test
	public void objectMapKeepsEveryKeyAcrossRehashAndRecycledEntries() {
		// The 300 keys go far beyond the 4 the map is built with.
		ObjectMap map = new ObjectMap(4);
		for (int i = 0; i < 300; i++) {
			map.put(LocalizedText.of("key" + i), new Integer(i));
		}
		for (int i = 0; i < 300; i += 2) {
			assertEquals(new Integer(i), map.remove(LocalizedText.of("key" + i)));
		}
		for (int i = 0; i < 300; i += 2) {
			map.put(LocalizedText.of("new" + i), new Integer(-i));
		}
		// 150 odd "key" entries remain, plus 150 "new" entries.
		assertEquals(300, map.size());
		for (int i = 0; i < 300; i++) {
			assertEquals(i % 2 == 0 ? null : new Integer(i), map.get(LocalizedText.of("key" + i)));
			if (i % 2 == 0) {
				assertEquals(new Integer(-i), map.get(LocalizedText.of("new" + i)));
			}
		}
		int counted = 0;
		// Enumerating exactly 300 keys shows that removed keys are not listed and that no key is
		// listed twice.
		for (java.util.Enumeration e = map.keys(); e.hasMoreElements(); e.nextElement()) {
			counted++;
		}
		assertEquals(300, counted);
	}

	@Test
	public void bufferHeapAllocatesReleasesAndCompacts() {
		// Offsets traced below show a backing array of 256 slots: three 64-slot blocks fill 0 to
		// 191.
		BufferHeap heap = new BufferHeap(Application.instance, 2, 256);
		PixelImage a = new PixelImage(), b = new PixelImage(), c = new PixelImage();
		heap.allocate(a, 64, false);
		heap.allocate(b, 64, false);
		heap.allocate(c, 64, false);
		// Every block points into the heap's single data array at its own offset.
		assertSame(heap.data, c.pixels);
		c.pixels[c.offset] = 42;
		// Freeing b and a leaves slots 0 to 127 free; compact then slides c down to offset 0 and
		// keeps its contents (42).
		heap.release(b);
		heap.release(a);
		heap.compact();
		assertEquals(0, c.offset);
		assertEquals(42, c.pixels[0]);
		PixelImage big = new PixelImage();
		// After compacting, slots 64 to 255 are 192 contiguous slots, exactly enough for big.
		heap.allocate(big, 192, false);
		assertSame("the freed space is one block again", heap.data, big.pixels);
		assertEquals(64, big.offset);
		// a released block allocated again takes its range once, apart from every other block
		heap.release(big);
		heap.release(c);
		heap.allocate(c, 64, false);
		PixelImage d = new PixelImage();
		heap.allocate(d, 64, false);
		assertTrue(c.offset + 64 <= d.offset || d.offset + 64 <= c.offset);
	}
}
