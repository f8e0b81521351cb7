/*
 * Writes GUI/LanguageTable.txt into the test classes directory, then starts the MIDlet with two
 * App-Arguments entries. The file exists before the MIDlet starts and is removed after the class.
 * The Note value is quoted and holds ",Action:startGame"; the game canvas staying hidden shows
 * that the quoted text was not taken as a second action. The remaining checks compare LT_TEXT
 * lookups against the table's entries and the given defaults.
 */
package com.dorrenix.smartbunny._gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Harness;
import com.dorrenix.smartbunny.digin.FruitApp;

import unnamed.GameCanvas;
import unnamed.LocalizedText;

/**
 * App-Arguments "Action:gotoPage(Setting.txt)" beside a quoted value that holds a comma
 * and a colon, started with a GUI/LanguageTable.txt on the classpath (made here, deleted after).
 */
public class GotoPageAndLanguageTableTest {

	private static File table;
	private static FruitApp app;

	@BeforeClass
	public static void start() throws Exception {
		// The class's code-source location is the classes directory, so the file is on the
		// classpath as GUI/LanguageTable.txt.
		File classes = new File(GotoPageAndLanguageTableTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		table = new File(classes, "GUI/LanguageTable.txt");
		table.getParentFile().mkdirs();
		// deleteOnExit is a fallback in case the @AfterClass method does not run.
		table.deleteOnExit();
		Files.write(table.toPath(), ("LANGUAGE:\"ENGLISH\"\n"
				+ "MOVES_LEFT:\"Moves, left\"\n"
				+ "QUIT_GAME:\"Quit, really?\",VERSION:Ver.\n"
				+ "TRIAL:\"\"\n").getBytes("UTF-8"));
		app = Harness.start("Action:gotoPage(Setting.txt),Note:\"x,Action:startGame\"");
	}

	@AfterClass
	public static void deleteTable() {
		table.delete();
		// Deleting the directory works only if it is empty, so a GUI directory holding other files
		// is left in place.
		table.getParentFile().delete();
	}

	@Test
	public void gotoPageOpensThePageBetweenTheParentheses() {
		MainMenuPage page = Harness.page();
		assertTrue(page.visible && page.getPageName().endsWith("Setting.txt"));
		assertFalse(Harness.canvas().visible);
	}

	@Test
	public void languageTableTextsReplaceTheDefaults() {
		assertTrue(GameCanvas.fastMode);
		assertEquals("Moves, left", Application.LT_TEXT("MOVES_LEFT", "Moves"));
		assertEquals("Quit, really?", Application.LT_TEXT("QUIT_GAME", "Quit Game Now?"));
		assertEquals("Ver.", Application.LT_TEXT("VERSION", "Version"));
		// TRIAL is written as an empty quoted value, and the lookup returns the default "(Trial)".
		assertEquals("(Trial)", Application.LT_TEXT("TRIAL", "(Trial)"));
		// Keys absent from the table, such as SCORE and POINTS, give back the default passed in.
		assertEquals("Score", Application.LT_TEXT("SCORE", "Score"));
		assertEquals(" points", Application.LT_TEXT("POINTS", " points"));
		// load adds to the running table, and the quoted value keeps its leading space, so POINTS
		// now reads " pts".
		Harness.onBackground(() -> Application.languageTable.load(LocalizedText.of("POINTS:\" pts\"")));
		assertEquals(" pts", Application.LT_TEXT("POINTS", " points"));
		assertFalse(app.useCJK());
		// useCJK follows the LANGUAGE entry: ENGLISH gives false, and SIMPLIFIED CHINESE gives
		// true.
		Harness.onBackground(() -> Application.languageTable.put("LANGUAGE", "SIMPLIFIED CHINESE"));
		assertTrue(app.useCJK());
	}
}
