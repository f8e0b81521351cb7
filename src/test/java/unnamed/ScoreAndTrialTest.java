/*
 * Plays games to a won end to drive the name pad, then checks what ScoreBoard stores, lists and
 * accepts as a high score, and that RecordCodec.verify refuses strings without a watermark. One
 * FruitApp is started for the class. Before each test the score record store is deleted and
 * ScoreBoard.dirty is set. Program calls and store access run through Harness.onBackground, with
 * one-element arrays carrying results out of the lambdas, and stored reads records back with
 * ScoreBoard's own loader.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Harness;
import com.dorrenix.smartbunny._gamebase.GenericApp;
import com.dorrenix.smartbunny.digin.FruitApp;

/** The name pad, the score store and board, and the trial check. */
public class ScoreAndTrialTest {

	/**
	 * Name of the name pad's scene on the game canvas.
	 */
	private static final String PAD = "$$$_scene_OG_InputPad_$$$";
	private static FruitApp app;

	@BeforeClass
	public static void start() {
		app = Harness.start();
	}

	@Before
	public void emptyStore() {
		Harness.onBackground(() -> {
			try {
				RecordStore.deleteRecordStore(ScoreBoard.getStoreName2());
			} catch (RecordStoreNotFoundException e) {
				// nothing stored yet
			} catch (RecordStoreException e) {
				throw new RuntimeException(e);
			}
			// Set after the delete; the board test later waits for this flag to be cleared once
			// the board is drawn.
			ScoreBoard.dirty = true;
		});
	}

	/** Starts a game and, once its board has settled, ends it won with this score as the game page does. */
	private static Scene endGameWon(int score) {
		Harness.onBackground(() -> app.startGame());
		// Without this wait the won exit could reach a canvas that is not yet enabled.
		Harness.waitUntil("the board settled", () -> Harness.canvas().enabled);
		Harness.onBackground(() -> {
			app.score = score;
			app.exitGame(GenericApp.QUIT_WON);
		});
		// Null or hidden when the score does not qualify, which the high-score test relies on.
		return (Scene) Harness.canvas().findScene(PAD);
	}

	private static Sprite key(Scene pad, int row, int column) {
		// The key name packs the row into the high byte: row 2, column 5 gives 2<<8|5 = 517, so
		// key_517_INPUTPAD.
		return pad.findChart("key_" + (row << 8 | column) + "_INPUTPAD");
	}

	private static void tap(Scene pad, String button) {
		Harness.tap(pad.findChart("btn" + button + "_INPUTPAD"));
	}

	private static String typed(Scene pad) {
		return pad.findChart("btnEditbox_INPUTPAD").getText().toString();
	}

	private static boolean onMainMenu() {
		return Harness.page().visible && Harness.page().getPageName().indexOf("MainEntry.txt") != -1
				&& !Harness.canvas().visible;
	}

	/** The stored records, decoded by ScoreBoard's own reader, in store order. */
	private static List<LocalizedText> stored() {
		List<LocalizedText> records = new ArrayList<>();
		Harness.onBackground(() -> {
			try {
				RecordStore store = RecordStore.openRecordStore(ScoreBoard.getStoreName2(), false);
				NamedMemoryBlock block = new NamedMemoryBlock(10, 50, "test");
				ScoreBoard.loadRecords2(store, "", block);
				store.closeRecordStore();
				for (int i = 0; i < block.count; i++) {
					records.add((LocalizedText) block.elementAt(i));
				}
			} catch (RecordStoreNotFoundException e) {
				// no store: no records
			} catch (RecordStoreException e) {
				throw new RuntimeException(e);
			}
		});
		return records;
	}

	/** Store reads run on the background thread, as the program's own do, never beside a frame's. */
	private static boolean highScore(int score) {
		boolean[] result = new boolean[1];
		// The one-element array carries the lambda's result back to this thread.
		Harness.onBackground(() -> result[0] = ScoreBoard.isHighScore(score));
		return result[0];
	}

	private static String field(LocalizedText record, String name) {
		return ScoreBoard.getField2(record, name).toString();
	}

	@Test
	public void namePadTypesFromItsKeysAndTheKeyboard() {
		Scene pad = endGameWon(25);
		assertTrue(pad != null && pad.visible && Harness.canvas().visible);
		assertEquals("Please enter your name", pad.findChart("sptMessage_INPUTPAD").getText().toString());

		// Key 2,5 types h and key 1,7 types i; after Caps the same key shows and types H.
		Harness.tap(key(pad, 2, 5));
		Harness.tap(key(pad, 1, 7));
		assertEquals("hi", typed(pad));
		tap(pad, "Caps");
		assertEquals("H", key(pad, 2, 5).getText().toString());
		Harness.tap(key(pad, 2, 5));
		assertEquals("hiH", typed(pad));
		// Del removes the H; keyboard letters then type as capitals while Caps is on.
		tap(pad, "Del");
		Harness.key('O');
		Harness.key(' ');
		Harness.key('K');
		assertEquals("hiO K", typed(pad));
		tap(pad, "Clear");
		assertEquals("", typed(pad));
		tap(pad, "Caps");
		Harness.key('A');
		// Twelve taps on row 0 after one letter still leave only ten characters, so taps beyond
		// the tenth character are dropped; the keys read 1 to 9 first.
		for (int i = 0; i < 12; i++) {
			Harness.tap(key(pad, 0, i % 10));
		}
		assertEquals("a123456789", typed(pad));
		tap(pad, "Cancel");
	}

	@Test
	public void okWithANameStoresTheScoreAndShowsTheBoard() {
		Scene pad = endGameWon(42);
		Harness.key('A');
		Harness.key('L');
		tap(pad, "Ok");
		assertTrue(Harness.page().visible && Harness.page().getPageName().indexOf("ScoreBoard.txt") != -1);
		List<LocalizedText> records = stored();
		assertEquals(1, records.size());
		assertEquals("al", field(records.get(0), "name"));
		assertEquals("42", field(records.get(0), "score"));
	}

	@Test
	public void cancelOrAnEmptyNameStoresNothing() {
		Scene pad = endGameWon(42);
		Harness.key('A');
		tap(pad, "Cancel");
		assertTrue(onMainMenu());
		pad = endGameWon(42);
		tap(pad, "Ok");
		assertTrue(onMainMenu());
		assertEquals(0, stored().size());
	}

	@Test
	public void boardShowsTheBestKeepCountHighestFirst() {
		int keep = 5;
		Harness.onBackground(() -> {
			for (int i = 0; i <= keep; i++) {
				// For i from 0 to 5 the scores are 5, 45, 85, 15, 55 and 95; keeping five drops 5
				// and leaves the order checked below.
				ScoreBoard.submitScore("P" + i, i * 37 % 11 * 10 + 5, null, null);
			}
			app.gotoPage("ScoreBoard.txt");
		});
		Harness.waitUntil("the board drawn", () -> !ScoreBoard.dirty);
		Sprite chart = Harness.page().findGameSprite("chtScoreBoard");
		assertTrue(chart.handler instanceof ScoreSession);
		assertArrayEquals(new String[] {"Name", "Score", "Date"}, ScoreBoard.groupLabels);
		assertEquals(keep, stored().size());
		assertEquals(keep, ScoreBoard.board.count);
		int[] best = {95, 85, 55, 45, 15};
		for (int i = 0; i < keep; i++) {
			assertEquals(String.valueOf(best[i]), field((LocalizedText) ScoreBoard.board.elementAt(i), "score"));
		}
		// Set up again with two field names, the board's groupCount drops to 2.
		Harness.onBackground(() -> ScoreBoard.initChart(chart, keep, new String[] {"name", "score"},
				new String[] {"Name", "Score"}, null, null, null));
		assertEquals(2, ScoreBoard.groupCount);
	}

	@Test
	public void isHighScoreWhileAPlaceIsFreeThenOnlyAboveAKeptScore() {
		assertTrue(highScore(1));
		int keep = 5;
		Harness.onBackground(() -> {
			for (int i = 1; i < keep; i++) {
				// Four scores, 10 to 40, leave one of five places free, so even 1 qualifies.
				ScoreBoard.submitScore("P", i * 10, null, null);
			}
		});
		assertTrue(highScore(1));
		// With 50 all five places are full and 10 is the lowest kept score, so 5 and 10 fail and
		// 11 passes.
		Harness.onBackground(() -> ScoreBoard.submitScore("P", keep * 10, null, null));
		assertFalse(highScore(5));
		assertFalse(highScore(10));
		assertTrue(highScore(11));
		// A won game with 10 shows no pad and goes back to the main menu.
		Scene pad = endGameWon(10);
		assertTrue(onMainMenu());
		assertTrue(pad == null || !pad.visible);
	}

	@Test
	public void recordFieldsReadBackThroughTheCodec() {
		String[] stored = new String[1];
		Harness.onBackground(() -> {
			ScoreBoard.submitScore("Ann Lee: 2", 42, null, null);
			try {
				RecordStore store = RecordStore.openRecordStore(ScoreBoard.getStoreName2(), false);
				RecordEnumeration e = store.enumerateRecords(null, null, false);
				stored[0] = new String(store.getRecord(e.nextRecordId()));
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				throw new RuntimeException(e);
			}
		});
		String raw = stored[0];
		// The raw record is eight lowercase hex digits followed by printable ASCII, and the name
		// does not appear in it as plain text.
		assertTrue(raw, raw.matches("[0-9a-f]{8}[ -~]+") && raw.indexOf("Ann") == -1);

		LocalizedText record = stored().get(0);
		assertEquals("Ann Lee: 2", field(record, "name"));
		assertEquals("42", field(record, "score"));
		// The date field is four, two and two digits separated by slashes.
		assertTrue(field(record, "date").matches("\\d{4}/\\d{2}/\\d{2}"));
	}

	@Test
	public void aNameBeyondAsciiKeepsTheWholeRecord() {
		Harness.onBackground(() -> ScoreBoard.submitScore("Zo\u00eb", 42, null, null));
		// After a name with a letter beyond ASCII, the timestamp field still decodes as hh:mm:ss.
		assertTrue(field(stored().get(0), "timestamp").matches("\\d{2}:\\d{2}:\\d{2}"));
	}

	@Test
	public void withoutATableTheDefaultsStayAndNoWatermarkPassesTheTrialCheck() {
		assertFalse(GameCanvas.fastMode || app.useCJK());
		assertEquals("FruitMatch", AppInfo.name);
		// Each of these, null and the empty string included, must fail verify.
		String[] refused = {null, "", "FruitMatch", "00000000", "00000000FruitMatch", "0000000XFruitMatch"};
		for (int i = 0; i < refused.length; i++) {
			assertFalse(refused[i], RecordCodec.verify(refused[i]));
		}
	}
}
