/*
 * Uses start(String), which accepts any modal page, because with this argument the main menu never
 * opens: the canvas shows GameCanvas.txt while the menu page stays hidden with no name.
 */
package com.dorrenix.smartbunny._gamebase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Harness;

/** App-Arguments "Action:startGame" opens the game page at start, and no menu page. */
public class StartGameArgumentTest {

	@Test
	public void startGameOpensTheGamePageAndNoMenuPage() {
		Harness.start("Action:startGame");
		GameCanvasPage canvas = Harness.canvas();
		assertTrue(canvas.visible && canvas.getPageName().indexOf("GameCanvas.txt") != -1);
		MainMenuPage page = Harness.page();
		assertFalse(page.visible);
		assertTrue(page.getPageName() == null || page.getPageName().length() == 0);
	}
}
