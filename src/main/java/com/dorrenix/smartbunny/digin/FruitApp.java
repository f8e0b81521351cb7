package com.dorrenix.smartbunny.digin;

import com.dorrenix.smartbunny._gamebase.GenericApp;
import com.dorrenix.smartbunny._gamebase.MainMenuPage;

import unnamed.ScoreBoard;

/** The MIDlet: the fruit game on the menu pages of GenericApp. */
public final class FruitApp extends GenericApp {

    public void preCreate() {
        // The score board is set up before the page and the scene are built.
        ScoreBoard.setup(5);
        pPage = new MainMenuPage(this);
        pCanvas = new FruitScene(this);
    }
}
