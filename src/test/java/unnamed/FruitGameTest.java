/*
 * Plays the fruit game through taps on named sprites of the game page. The board is read through
 * cells sptObj0 to sptObj55, a grid of 7 rows by 8 columns indexed r * 8 + c. Every test after the
 * first begins with newBoard, which starts a game and repaints all cells with images that cannot
 * group. A test then places pool images to make exactly the matches it wants. All tests share one
 * MIDlet and the static lists, and settle waits until the board is enabled and one more task has
 * run before any assertion reads it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Harness;
import com.dorrenix.smartbunny._gamebase.GameCanvasPage;
import com.dorrenix.smartbunny.digin.FruitApp;

/** The fruit game page, played through the running MIDlet. */
public class FruitGameTest {

	private static FruitApp app;
	private static GameCanvasPage game;
	// The images a new game's board showed (drawn from the game's 11) and twelve of the others.
	private static final List<AnimatedImage> pool = new ArrayList<>(), others = new ArrayList<>();

	@BeforeClass
	public static void start() {
		app = Harness.start();
		game = Harness.canvas();
	}

	private static Sprite s(String name) {
		return game.findGameSprite(name);
	}

	private static Sprite cell(int r, int c) {
		// For example, cell(2, 3) is sptObj19.
		return s("sptObj" + (r * 8 + c));
	}

	private static String text(String name) {
		return s(name).getText().toString();
	}

	private static void set(AnimatedImage img, int... rc) {
		for (int i = 0; i < rc.length; i += 2) {
			// rc holds row, column pairs, so set(a, 4, 0, 5, 0) gives cells (4,0) and (5,0) the
			// image a.
			cell(rc[i], rc[i + 1]).setImages(img, img, null);
		}
	}

	private static AnimatedImage[] board() {
		// 56 cells, 7 rows of 8; n = 19 reads row 2, column 3.
		AnimatedImage[] b = new AnimatedImage[56];
		for (int n = 0; n < 56; n++) {
			b[n] = cell(n / 8, n % 8).image;
		}
		return b;
	}

	/** Waits until the board has settled and the frame that settled it is over. */
	private static void settle() {
		Harness.waitUntil("the board to settle", () -> game.enabled);
		Harness.onBackground(() -> { });
	}

	private static void move(String... buttons) {
		for (String b : buttons) {
			Harness.tap(s(b));
		}
		settle();
	}

	/**
	 * Starts a game, then lays the board out in twelve images the game does not drop in, each
	 * repeated twelve cells on: no row or column move of the tests makes a group of it.
	 */
	private static void newBoard() {
		Harness.onBackground(() -> app.startGame());
		settle();
		pool.clear();
		others.clear();
		// pool keeps each distinct image of the fresh board in first-seen order, so pool.get(0) is
		// whatever cell (0,0) showed.
		for (AnimatedImage img : board()) {
			if (!pool.contains(img)) {
				pool.add(img);
			}
		}
		// The first test's 23-entry set and its contains checks show that loadAnimatedImage gives
		// the same objects the board holds.
		for (int i = 0; i < 23; i++) {
			AnimatedImage img = game.loadAnimatedImage("fruit_" + i);
			// At most 11 fruits are on the board, which leaves at least 12 of the 23 for others.
			if (!pool.contains(img) && others.size() < 12) {
				others.add(img);
			}
		}
		// Done on the background thread with the game loop. Cell n and cell n + 12 share an image,
		// for example cell 0 and cell 12 at (1,4), so no row repeats an image.
		Harness.onBackground(() -> {
			for (int n = 0; n < 56; n++) {
				set(others.get(n % 12), n / 8, n % 8);
			}
		});
	}

	@Test
	public void newGameFillsTheBoardFromElevenFruits() {
		// Goes back to the main menu first so this test does not depend on where earlier tests
		// left the app.
		Harness.onBackground(() -> app.gotoPage("MainEntry.txt"));
		Harness.tap(Harness.page().findGameSprite("btnStartGame"));
		Harness.waitUntil("the game page", () -> "GameCanvas.txt".equals(game.getPageName()));
		settle();
		Set<AnimatedImage> fruits = new HashSet<>(), used = new HashSet<>();
		for (int i = 0; i < 23; i++) {
			fruits.add(game.loadAnimatedImage("fruit_" + i));
		}
		assertEquals(23, fruits.size());
		for (AnimatedImage img : board()) {
			assertNotNull(img);
			assertTrue(fruits.contains(img));
			used.add(img);
		}
		// The 56 cells use at least 2 and at most 11 distinct fruits.
		assertTrue("fruits on the board: " + used.size(), used.size() > 1 && used.size() <= 11);
		assertTrue(app.score >= 10);
		assertEquals("Score:" + app.score, text("txtScore"));
		assertEquals("Moves Left:25", text("txtAction"));
	}

	@Test
	public void rowAndColumnButtonsSelectAndDeselect() {
		newBoard();
		Sprite row = s("btnRow2"), col = s("btnCol3"), h = s("sptHighlightH0"), v = s("sptHighlightV0");
		Sprite l = s("btnArrowL"), r = s("btnArrowR"), u = s("btnArrowU"), d = s("btnArrowD");
		Harness.tap(row);
		assertTrue(h.visible);
		// The horizontal highlight lines up with the row's first cell.
		assertEquals(cell(2, 0).x, h.x);
		assertEquals(cell(2, 0).y, h.y);
		assertTrue(l.visible && r.visible && !u.visible && !d.visible);
		// The arrows sit 3 px outside the row button: with row.x 40, width 20 and an arrow 16
		// wide, l.x is 21 and r.x is 63.
		assertEquals(row.x - 3 - l.width, l.x);
		assertEquals(row.x + row.width + 3, r.x);
		assertEquals(row.y, r.y);
		// Picking a column replaces the row selection, swapping the highlight and arrows to the
		// vertical set.
		Harness.tap(col);
		assertFalse(h.visible);
		assertTrue(v.visible);
		assertEquals(cell(0, 3).x, v.x);
		assertEquals(cell(0, 3).y, v.y);
		assertTrue(u.visible && d.visible && !l.visible && !r.visible);
		assertEquals(col.y - 3 - u.height, u.y);
		assertEquals(col.y + col.height + 3, d.y);
		assertEquals(col.x, d.x);
		// Tapping the selected column again deselects it, and no move is spent.
		Harness.tap(col);
		assertFalse(v.visible || u.visible || d.visible);
		assertEquals("Moves Left:25", text("txtAction"));
	}

	/** A shift wraps the leading fruit round; a move that makes no group costs a point. */
	@Test
	public void arrowsShiftTheSelectedLineAndAMoveWithoutAGroupCostsAPoint() {
		newBoard();
		AnimatedImage[] b = board(), e = b.clone();
		int score = app.score;
		Harness.tap(s("btnRow1"));
		Harness.tap(s("btnArrowL"));
		// No group can form on the newBoard layout, so the shift earns -1 and the fly-away text
		// shows it.
		Harness.waitUntil("-1 points", () -> s("sptFlyable").visible && "-1 points".equals(text("sptFlyable")));
		assertEquals(score - 1, app.score);
		settle();
		// Row 1 shifted left: cell (1,c) takes the old (1,c+1), and (1,7) takes the old (1,0).
		for (int c = 0; c < 8; c++) {
			e[8 + c] = b[8 + (c + 1) % 8];
		}
		assertArrayEquals(e, board());
		assertEquals("Moves Left:24", text("txtAction"));
		assertEquals("Score:" + (score - 1), text("txtScore"));

		b = board();
		e = b.clone();
		move("btnCol2", "btnArrowD");
		// Column 2 shifted down over 7 rows: row r takes the old row (r + 6) % 7, so row 0 gets
		// the old row 6.
		for (int r = 0; r < 7; r++) {
			e[r * 8 + 2] = b[(r + 6) % 7 * 8 + 2];
		}
		assertArrayEquals(e, board());
		assertEquals("Moves Left:23", text("txtAction"));
	}

	@Test
	public void aSecondLineOfTheSameAxisSwapsTheOtherAxisMovesTheSelection() {
		newBoard();
		AnimatedImage[] b = board(), e = b.clone();
		Harness.tap(s("btnRow1"));
		// A column after a row only moves the selection; the board and the move count stay
		// unchanged.
		Harness.tap(s("btnCol5"));
		assertTrue(s("sptHighlightV0").visible && !s("sptHighlightH0").visible);
		assertEquals(cell(0, 5).x, s("sptHighlightV0").x);
		assertArrayEquals(b, board());
		assertEquals("Moves Left:25", text("txtAction"));
		// A second column of the same axis swaps columns 5 and 2 entirely, spends a move, and
		// clears the selection.
		move("btnCol2");
		for (int r = 0; r < 7; r++) {
			e[r * 8 + 2] = b[r * 8 + 5];
			e[r * 8 + 5] = b[r * 8 + 2];
		}
		assertArrayEquals(e, board());
		assertEquals("Moves Left:24", text("txtAction"));
		assertFalse(s("sptHighlightV0").visible || s("sptHighlightV1").visible || s("btnArrowU").visible);

		b = board();
		e = b.clone();
		// Rows 1 and 4 are cells 8 to 15 and 32 to 39, which trade places.
		move("btnRow1", "btnRow4");
		for (int c = 0; c < 8; c++) {
			e[8 + c] = b[32 + c];
			e[32 + c] = b[8 + c];
		}
		assertArrayEquals(e, board());
		assertEquals("Moves Left:23", text("txtAction"));
	}

	/** A move lines up three; they flash and empty, the fruits above fall and make a group in turn. */
	@Test
	public void aGroupIsEmptiedTheFruitsAboveFallAndNewOnesDropIn() {
		newBoard();
		// Pool images never appear in the newBoard layout, so only the cells set here can match.
		AnimatedImage a = pool.get(0), f = pool.get(1);
		// Shifting row 6 left moves a from (6,1) to (6,0), making column 0 rows 4 to 6 a group of
		// three. Once they empty, f from (3,0) falls to (6,0), and with (6,1) and (5,1) it forms
		// an L.
		Harness.onBackground(() -> {
			set(a, 4, 0, 5, 0, 6, 1);
			set(f, 3, 0, 6, 2, 5, 1);
		});
		AnimatedImage[] b = board();
		int score = app.score;
		Harness.tap(s("btnRow6"));
		Harness.tap(s("btnArrowL"));
		// State 1 is the flashing state; the first group alone is worth "3 points".
		Harness.waitUntil("the line to flash", () -> cell(5, 0).state == 1 && "3 points".equals(text("sptFlyable")));
		assertEquals(score + 3, app.score);
		// (6,1) does not belong to the first group, so it is not flashing yet.
		assertTrue(cell(4, 0).state == 1 && cell(6, 0).state == 1 && cell(6, 1).state == 0);
		Harness.waitUntil("the line to empty", () -> cell(5, 0).image == null);
		// new fruits may make a group of their own in the same check
		Harness.waitUntil("the fallen group to flash", () -> cell(5, 1).state == 1 && text("sptFlyable").endsWith(" points"));
		// The second text reads "N points", and N is checked to be at least 3 and added to the
		// score.
		int points = Integer.parseInt(text("sptFlyable").replace(" points", ""));
		assertTrue(points >= 3);
		assertEquals(score + 3 + points, app.score);
		assertTrue(cell(6, 0).state == 1 && cell(6, 1).state == 1);
		assertSame(f, cell(6, 0).image);
		settle();
		Sprite board = s("sptBoard");
		for (int n = 0; n < 56; n++) {
			Sprite c = cell(n / 8, n % 8);
			assertTrue("cell " + n, c.image != null && c.visible);
			// Each settled cell sits at the board origin plus 24 px per column and per row; cell
			// 19 is at +72, +48.
			assertEquals(board.x + n % 8 * 24, c.x);
			assertEquals(board.y + n / 8 * 24, c.y);
		}
		// Column 0 lost 3 cells and then 1 more, so old rows 0 to 2 end at rows 4 to 6.
		for (int r = 0; r < 3; r++) {
			assertSame(b[r * 8], cell(4 + r, 0).image);
		}
		// Column 1 lost (5,1) and (6,1), so old rows 0 to 4 fall two rows, to 2 to 6.
		for (int r = 0; r < 5; r++) {
			assertSame(b[r * 8 + 1], cell(2 + r, 1).image);
		}
		assertEquals("Score:" + app.score, text("txtScore"));
	}

	/** A line of three and an L of three match, a square counts four once, a pair does not match. */
	@Test
	public void matchRules() {
		newBoard();
		// The pieces are a row of three at (6,5..7), an L at (3,3),(4,3),(4,4), a 2 by 2 square at
		// the top right, and a pair at (6,0),(6,1). Shifting column 2 touches none of them, so
		// they score 3 + 3 + 4 = 10 and the pair scores nothing.
		Harness.onBackground(() -> {
			set(pool.get(0), 6, 5, 6, 6, 6, 7);
			set(pool.get(1), 3, 3, 4, 3, 4, 4);
			set(pool.get(2), 0, 6, 0, 7, 1, 6, 1, 7);
			set(pool.get(3), 6, 0, 6, 1);
		});
		int score = app.score;
		Harness.tap(s("btnCol2"));
		Harness.tap(s("btnArrowD"));
		Harness.waitUntil("10 points", () -> "10 points".equals(text("sptFlyable")));
		assertEquals(score + 10, app.score);
		int[] matched = {6, 5, 6, 6, 6, 7, 3, 3, 4, 3, 4, 4, 0, 6, 0, 7, 1, 6, 1, 7};
		for (int i = 0; i < matched.length; i += 2) {
			assertEquals(1, cell(matched[i], matched[i + 1]).state);
		}
		assertTrue(cell(6, 0).state == 0 && cell(6, 1).state == 0);
		settle();
	}

	/** The trial edition ends on the 10th move (maxTrialAction), not before. */
	@Test
	public void theTenthMoveEndsTheTrial() {
		newBoard();
		Harness.tap(s("btnRow0"));
		// Nine moves leave 25 - 9 = 16; the row stays selected, so each tap on the right arrow is
		// another move.
		for (int i = 1; i < 10; i++) {
			move("btnArrowR");
			assertFalse("move " + i, game.messagePanel.visible);
		}
		assertEquals("Moves Left:16", text("txtAction"));
		move("btnArrowR");
		Harness.waitUntil("the trial message", () -> game.messagePanel.visible);
		assertEquals("Trial Expired. Thank You.", text("sptMessage"));
		assertTrue(s("btnOk").visible && !s("btnYes").visible && !s("btnNo").visible);
		Harness.tap(s("btnOk"));
		Harness.waitUntil("the main menu", () -> Harness.page().visible && Harness.page().getPageName().equals("MainEntry.txt"));
	}

	@Test
	public void exitHelpSoundAndFpsButtons() {
		newBoard();
		Harness.tap(s("btnExit"));
		assertTrue(game.messagePanel.visible);
		assertEquals("Quit Game Now?", text("sptMessage"));
		assertTrue(s("btnYes").visible && s("btnNo").visible && !s("btnOk").visible);
		Harness.tap(s("btnNo"));
		assertFalse(game.messagePanel.visible);
		assertTrue(game.gameRunning && game.visible);

		Harness.tap(s("btnHelp"));
		assertTrue(game.helpPanel.visible);
		Harness.tap(s("btnHelpClose"));
		assertFalse(game.helpPanel.visible);

		// A sound is queued in the mixer first, so a count of 0 shows that switching sound off
		// empties it.
		Harness.onBackground(() -> Application.speaker.mixer.add(game.findSound("match")));
		Harness.tap(s("btnSound"));
		assertTrue(game.isChecked("btnSound"));
		assertFalse(SoundPlayer.enabled);
		assertEquals(0, Application.speaker.mixer.count);
		Harness.tap(s("btnSound"));
		assertTrue(!game.isChecked("btnSound") && SoundPlayer.enabled);

		// key 70 ('F') flips the FPS text on the next running frame
		boolean fps = game.showFps;
		Harness.key(70);
		move("btnRow0", "btnArrowR");
		assertEquals(!fps, game.showFps);
		// after about a second of moves in all, the rate of the frames drawn
		for (int i = 0; i < 6 && game.animator.getFps() == 0; i++) {
			move("btnArrowR");
		}
		assertTrue(game.animator.getFps() > 0);
		Harness.key(70);
		move("btnArrowR");
		assertEquals(fps, game.showFps);

		// Leaves through the exit dialog so the app is back at the main menu.
		Harness.tap(s("btnExit"));
		Harness.tap(s("btnYes"));
		Harness.waitUntil("the main menu", () -> Harness.page().visible && Harness.page().getPageName().equals("MainEntry.txt"));
	}
}
