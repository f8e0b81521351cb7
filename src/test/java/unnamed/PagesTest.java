/*
 * Drives the running program's main menu through Harness, then builds small GameCanvas pages from
 * page text to check parsing, pointer focus, toggles, drawing and text wrapping. The menu page is
 * fetched once for the class, and before each test it is sent back to MainEntry.txt, so a test may
 * leave another page open. Page work runs through Harness.onBackground. Drawing goes through draw,
 * which lends the desktop back buffer's graphics to an offscreen image under the desktop lock; rgb
 * then reads single pixels without alpha.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Harness;
import com.dorrenix.smartbunny._gamebase.MainMenuPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and its pages, then the page rules they rest on. */
public class PagesTest {
	/**
	 * Set once after Harness.start and shared by every test, so all tests act on the same running
	 * menu.
	 */
	private static MainMenuPage page;

	@BeforeClass
	public static void startMidlet() {
		Harness.start();
		page = Harness.page();
	}

	@Before
	public void backToMainMenu() {
		// Runs before each test and is also called partway through a test to reset after a tap
		// that leaves the menu.
		Harness.onBackground(() -> page.app.gotoPage("MainEntry.txt"));
	}

	@Test
	public void mainMenuShowsOverTiledBackground() {
		assertNotNull(Application.desktop.backgroundImage);
		assertEquals(1, Application.desktop.backgroundMode);
		assertEquals(1, sprite("btnStartGame").state);
		assertEquals("Version 1.0 (Trial)", sprite("txtVersion").getText().toString());
	}

	@Test
	public void pressMovesTheHighlight() {
		Sprite start = sprite("btnStartGame"), manual = sprite("btnUserManual");
		// The press alone moves the highlight to the manual button's centre; the release comes
		// only after the checks, so they see the pressed state.
		Harness.press(cx(manual), cy(manual));
		assertSame(manual, page.getFocusedChart());
		assertEquals(1, manual.state);
		assertEquals(0, start.state);
		Harness.release(cx(manual), cy(manual));
	}

	@Test
	public void menuButtonsOpenTheirPages() {
		// Kept so the check after tapping the manual can show the same MainMenu scene object is
		// still in place.
		Object menu = page.findScene("MainMenu");
		Harness.tap(sprite("btnUserManual"));
		assertSame(menu, page.findScene("MainMenu"));
		Harness.tap(sprite("btnGameSetting"));
		assertEquals("Setting.txt", page.getPageName());
		backToMainMenu();
		Harness.tap(sprite("btnExit"));
		assertEquals("Bye.txt", page.getPageName());
		assertNotNull(sprite("btnQuitToOS"));
		backToMainMenu();
		Harness.tap(sprite("btnStartGame"));
		// Starting a game leaves the menu page with no page name while the game canvas holds
		// GameCanvas.txt.
		assertEquals("GameCanvas.txt", Harness.canvas().getPageName());
		assertNull(page.getPageName());
	}

	@Test
	public void aPageSwitchWaitsForThePaint() throws InterruptedException {
		Thread change = new Thread(() -> Harness.onBackground(() -> page.app.gotoPage("Setting.txt")));
		// While this thread holds the desktop monitor, the other thread's gotoPage cannot finish,
		// so after 300 ms the name is still MainEntry.txt; once the block ends, the unbounded join
		// sees Setting.txt.
		synchronized (Application.desktop) {
			change.start();
			change.join(300);
			assertEquals("MainEntry.txt", page.getPageName());
		}
		change.join();
		assertEquals("Setting.txt", page.getPageName());
	}

	@Test
	public void mainMenuIsDrawn() {
		Sprite b = sprite("btnStartGame");
		// The button's top-left corner in screen pixels: the scene's position plus the sprite's
		// offset.
		int x = b.scene.getX() + b.x, y = b.scene.getY() + b.y;
		Image shot = draw(page);
		assertEquals(0xFFFFFF, rgb(shot, x, y));
		assertEquals(0x204080, rgb(shot, x + 3, y + 3));
		boolean label = false;
		// Visits every pixel of the button, column i % width and row i / width, looking for the
		// yellow label colour.
		for (int i = 0; i < b.width * b.height; ++i) label |= rgb(shot, x + i % b.width, y + i / b.width) == 0xFFFF00;
		assertTrue("highlighted label", label);
		// the menu draws its highlight itself: no focus frame
		assertNotEquals(0xFFFF00, rgb(shot, x - 1, y - 1));
	}

	@Test
	public void pageParser() {
		String text = "Version:2.5\n"
				+ "scene:s1,x:10,y:20,w:100,h:50,color:00FF00\r\n"
				+ "sprite:a,x:1,y:2,w:3,h:4,text:\"Hello, world\",border:FF0000,textColor:-1,state:2,focus:TRUE\n"
				+ "scene:s2,visible:FALSE\n"
				+ "sprite:b\n";
		Harness.onBackground(() -> {
			int scale = Desktop.scale;
			// With scale at 0x20000 the expected values are twice those in the text, e.g. x:10
			// gives offsetX 20 and w:100 gives width 200; the page loaded with scaled false keeps
			// 10, 1 and 3.
			Desktop.scale = 0x20000;
			try {
				GameCanvas pg = load(new GameCanvas(), text);
				assertEquals("2.5", pg.getParameters().getToken("Version").toString());
				Scene s1 = (Scene) pg.findScene("s1"), s2 = (Scene) pg.findScene("s2");
				assertArrayEquals(new int[] { 20, 40, 200, 100, 0x00FF00 }, new int[] { s1.offsetX, s1.offsetY, s1.width, s1.height, s1.fillColor });
				Sprite a = s1.findChart("a");
				assertEquals("Hello, world", a.getText().toString());
				assertArrayEquals(new int[] { 2, 4, 6, 8, 0xFF0000, -1, 2 }, new int[] { a.x, a.y, a.width, a.height, a.borderColor, a.textColor, a.state });
				assertSame(a, s1.focusedChart);
				// A sprite line joins the scene line above it, so b is found in s2 and not in s1.
				assertNull(s1.findChart("b"));
				Sprite b = s2.findChart("b");
				assertSame(s2, b.scene);
				assertFalse(s2.visible);
				assertNull(s2.focusedChart);
				// Keys left out give these defaults: zero position, width, text colour and state,
				// empty text, and -1 for background, border and scene fill.
				assertArrayEquals(new int[] { 0, 0, -1, -1, 0, 0, 0, -1 }, new int[] { b.x, b.width, b.bgColor, b.borderColor, b.textColor, b.state, b.getText().length(), s2.fillColor });
				assertTrue(b.visible && b.focusable && b.image == null);
				GameCanvas plain = new GameCanvas();
				plain.scaled = false;
				load(plain, text);
				Sprite a2 = plain.findGameSprite("a");
				assertArrayEquals(new int[] { 10, 1, 3 }, new int[] { ((Scene) plain.findScene("s1")).offsetX, a2.x, a2.width });
			} finally {
				Desktop.scale = scale;
			}
		});
	}

	@Test
	public void pressFocusesTopmostVisibleFocusableSprite() {
		Harness.onBackground(() -> {
			GameCanvas pg = load(new GameCanvas(), "scene:low,w:100,h:100\nsprite:under,x:10,y:10,w:30,h:30\n"
					+ "scene:top,w:50,h:50\nsprite:hidden,x:10,y:10,w:30,h:30,visible:FALSE\n"
					+ "sprite:label,x:10,y:10,w:30,h:30,focusable:FALSE\n");
			pg.captureInput = true;
			Scene low = (Scene) pg.findScene("low"), top = (Scene) pg.findScene("top");
			List<String> heard = new ArrayList<>();
			low.focusListener = (leave, enter) -> heard.add(leave + ">" + enter);
			// The top scene spans 0 to 50 and takes the press at 20,20; its sprites there are
			// hidden or not focusable, so nothing gains focus although under lies beneath.
			pg.onPointerEvent(1, 20, 20);
			assertNull("the top scene decides", pg.getFocusedChart());
			top.visible = false;
			pg.onPointerEvent(1, 20, 20);
			Sprite under = low.findChart("under");
			assertSame(under, pg.getFocusedChart());
			assertSame(under, low.focusedChart);
			assertEquals(0, pg.focusIndex);
			// 70,70 lies outside under's box of 10 to 40, so focus clears and the listener hears
			// the leave after the earlier enter.
			pg.onPointerEvent(1, 70, 70);
			assertNull(pg.getFocusedChart());
			assertNull(low.focusedChart);
			assertEquals(Arrays.asList("null>" + under, under + ">null"), heard);
		});
	}

	@Test
	public void releaseFlipsToggle() {
		Harness.onBackground(() -> {
			List<String> changes = new ArrayList<>();
			GameCanvas pg = load(new GameCanvas() {
				public void onStateChanged(Sprite s, boolean active) {
					changes.add(s.name + "=" + active);
				}
			}, "scene:s,w:100,h:100\nsprite:tgl,w:10,h:10,state:2\nsprite:btn,x:20,w:10,h:10\n");
			pg.captureInput = true;
			Sprite tgl = pg.findGameSprite("tgl");
			// With state:2 the press leaves toggled at 0 and the release sets it to 1; the second
			// press and release set it back, and btn never toggles.
			pg.onPointerEvent(1, 5, 5);
			assertEquals(0, tgl.toggled);
			pg.onPointerEvent(0, 5, 5);
			assertEquals(1, tgl.toggled);
			pg.onPointerEvent(1, 5, 5);
			pg.onPointerEvent(0, 5, 5);
			pg.onPointerEvent(1, 25, 5);
			pg.onPointerEvent(0, 25, 5);
			assertEquals(Arrays.asList("tgl=true", "tgl=false"), changes);
			assertEquals(0, pg.findGameSprite("btn").toggled);
		});
	}

	@Test
	public void scenesDrawInOrderWithScaledImagesAndTopFocusFrame() {
		GameCanvas pg = new GameCanvas();
		Harness.onBackground(() -> {
			AnimatedImage two = new AnimatedImage();
			PixelImage px = new PixelImage(2, 1, true);
			px.pixels[px.offset] = 0xFFFF0000;
			px.pixels[px.offset + 1] = 0xFF0000FF;
			two.frame = px;
			two.width = 2;
			two.height = 1;
			pg.putObject("two", two);
			load(pg, "scene:back,w:240,h:320,color:00FF00\nsprite:pic,x:10,y:10,w:40,h:20,image:two,focus:TRUE\n"
					+ "scene:hidden,w:240,h:320,color:FF0000,visible:FALSE\n"
					+ "scene:front,x:100,y:100,w:100,h:100,color:0000FF,focusColor:FFFF00\nsprite:btn,x:20,y:20,w:40,h:20,focus:TRUE\n");
		});
		Image shot = draw(pg);
		// Traced: the 2x1 image is stretched over 40x20 at 10,10, so x 15 is red and x 45 blue;
		// the hidden red scene never shows; pic gets no frame at 9,9, while btn, at 120,120 inside
		// front, gets a yellow frame one pixel out at 119,119.
		assertArrayEquals(new int[] { 0x00FF00, 0xFF0000, 0x0000FF, 0x00FF00, 0x0000FF, 0xFFFF00 },
				new int[] { rgb(shot, 5, 5), rgb(shot, 15, 15), rgb(shot, 45, 25), rgb(shot, 9, 9), rgb(shot, 150, 150), rgb(shot, 119, 119) });
		((Scene) pg.findScene("front")).sceneListener = (scene, focused, dt) -> true;
		assertEquals(0x0000FF, rgb(draw(pg), 119, 119));
	}

	@Test
	public void wrappedLinesAlignByWhatTheyHoldAndStayInTheirBox() {
		Image shot = Image.createImage(240, 60);
		int[] left = new int[1];
		Harness.onBackground(() -> {
			Graphics g = shot.getGraphics();
			g.setColor(0);
			// Room for "MMM " plus two pixels, so "MMM MM" breaks after its first word.
			int width = g.getFont().stringWidth("MMM ") + 2;
			ObjectPool.drawWrappedText(g, 20, 0, width, 60, LocalizedText.of("MMM MM"), 2);
			// Finds the first inked column on a row just above the baseline; the text box starts
			// at x 20, so 21 or more means the first line was moved right.
			for (left[0] = 0; left[0] < 240 && rgb(shot, left[0], g.getFont().getBaselinePosition() - 2) == 0xFFFFFF; left[0]++);
			// a sheet of two 4x4 glyphs, ' ' blank and '!' black
			PixelImage sheet = new PixelImage(8, 4, true);
			// In each 8-pixel row, columns 0 to 3 are transparent and columns 4 to 7 are opaque
			// black.
			for (int i = 0; i < 32; i++) sheet.pixels[sheet.offset + i] = i % 8 < 4 ? 0 : 0xFF000000;
			sheet.processAlpha = true;
			new TextPainter(sheet, 2, 1, 0, ' ', 4, true).drawWrapped(g, 100, 30, 14, 20, LocalizedText.of("!! !!!!!"), 0, 2);
		});
		assertTrue("right-aligned first line at " + left[0], left[0] >= 21);
		// "!! " then "!!!" then "!!" in a box from 100 to 114
		assertArrayEquals(new int[] { 0xFFFFFF, 0, 0xFFFFFF, 0, 0xFFFFFF, 0 }, new int[] { rgb(shot, 99, 31),
				rgb(shot, 107, 31), rgb(shot, 99, 35), rgb(shot, 113, 35), rgb(shot, 103, 39), rgb(shot, 107, 39) });
	}

	@Test
	public void pixelImagesClearTileAndScaleWithinTheirArea() {
		Image shot = Image.createImage(60, 20);
		PixelImage cleared = new PixelImage(4, 1, true);
		Harness.onBackground(() -> {
			cleared.fill(-1);
			// A three-wide rectangle that starts two columns left of the image is cut to column 0,
			// the only pixel cleared.
			cleared.clearRect(0, -2, 0, 3, 1);
			PixelImage tile = new PixelImage(3, 3, true);
			tile.fill(0xFF000000);
			// A 3x3 tile repeated over 5x5 at 10,10 inks 14,14 but nothing at x 15.
			tile.drawTiled(shot.getGraphics(), 10, 10, 5, 5);
			PixelImage plain = new PixelImage(2, 2, false);
			plain.fill(0xFF0000);
			// The image has no alpha channel, so 0xFF0000 paints red over the whole 4x4 area.
			plain.drawScaled(shot.getGraphics(), 30, 10, 4, 4);
		});
		assertArrayEquals(new int[] { 0, -1, -1, -1 }, cleared.pixels);
		assertArrayEquals(new int[] { 0, 0xFFFFFF, 0xFF0000 }, new int[] { rgb(shot, 14, 14), rgb(shot, 15, 11), rgb(shot, 33, 13) });
	}

	private static GameCanvas load(GameCanvas pg, String text) {
		LocalizedText t = LocalizedText.of(text);
		pg.onLoad(t);
		t.release();
		return pg;
	}

	// Draws the page into an offscreen image, the way the Desktop hands it the screen.
	private static Image draw(GameCanvas pg) {
		Image shot = Image.createImage(240, 320);
		Harness.onBackground(() -> {
			PixelImage target = Application.desktop.backBuffer;
			// The lock stops a desktop frame from painting while the back buffer's graphics point
			// at the shot; finally puts the screen graphics back even if drawing throws.
			synchronized (Application.desktop) {
				Graphics screen = target.graphics;
				target.graphics = shot.getGraphics();
				try {
					pg.onDrawPaused();
				} finally {
					target.graphics = screen;
				}
			}
		});
		return shot;
	}

	private static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so checks compare plain 0xRRGGBB values.
		return p[0] & 0xFFFFFF;
	}

	private static Sprite sprite(String name) {
		return page.findGameSprite(name);
	}

	private static int cx(Sprite s) {
		// Screen x of the sprite's centre: scene x plus sprite x plus half the width.
		return s.scene.getX() + s.x + s.width / 2;
	}

	private static int cy(Sprite s) {
		return s.scene.getY() + s.y + s.height / 2;
	}
}
