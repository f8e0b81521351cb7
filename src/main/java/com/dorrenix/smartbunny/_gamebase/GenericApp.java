/*
 * Application base that owns a menu window and a game window and switches between them: gotoPage
 * releases the canvas and loads a menu page, and startGame does the reverse. onCreate loads the
 * language and entry tables, decides trial status from a watermark, and chooses the first page
 * from an "Action" command-line argument. exitGame either opens a name-entry pad for a high score,
 * whose result comes back through onClose, or returns to the main page. A counter limits the
 * number of player actions in the trial edition.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.PropertyTable;
import unnamed.Sprite;
import unnamed.GameCanvas;
import unnamed.InputCallback;
import unnamed.InputPad;
import unnamed.RecordCodec;
import unnamed.ScoreBoard;
import unnamed.LocalizedText;

/**
 * Base application. Subclasses must assign pPage and pCanvas before onCreate runs, because
 * onCreate opens both windows without checking for null.
 */
public abstract class GenericApp extends Application implements InputCallback
{
	/**
	 * Reasons passed by GameCanvasPage to exitGame.
	 */
	public static final int QUIT_BYPLAYER=0,QUIT_WON=1,QUIT_LOST=2,QUIT_TIE=3,QUIT_TRIAL_OVER=4;

	public static final String
	 WINDOW_NAME_PAGE="PAGE", WINDOW_NAME_CANVAS="CANVAS";

	public MainMenuPage pPage;
	public GameCanvasPage pCanvas;
	public boolean disableAllAnimation=false,isTrialEdition;
	/**
	 * MainMenuPage.onLoad resets the scene manager when this is 0 or 9.
	 */
	public int transitionMode=-1;

	public int score,level;
	public float playTime;

	public String guiBase="GUI/";
	/**
	 * When false, quitToPage does nothing and the current window stays.
	 */
	public boolean reenterByGotoPage=true;

	public int maxTrialAction=30;

	private int actionCounter;
	private PropertyTable actionParams=null;

	public GenericApp()
	{
	}

	public void onCreate()
	{
		InputPad.closeListener=this;
	
		setLanguageTable("GUI/","LanguageTable.txt");
		if(languageTable!=null) GameCanvas.fastMode=true;
	
		pPage.open(WINDOW_NAME_PAGE);
		pCanvas.open(WINDOW_NAME_CANVAS);
	
		PropertyTable lt;
	
		// The trial edition is the default; only a non-empty Watermark that RecordCodec.verify
		// accepts clears it.
		isTrialEdition=true;
		lt=new PropertyTable();
		lt.load(guiBase,"MainEntry.txt");
	
		LocalizedText tb;
	
		if((tb=lt.getToken("Watermark"))!=null)
		{
			tb.trim();
	
			if(tb.length()!=0)
			{
				isTrialEdition=!RecordCodec.verify(tb.toString());
			}
		}
	
		String arguments=getCommandLineArguments();
	
		if(arguments!=null)
		{
			tb=LocalizedText.of(arguments);
			// Arguments are split into key/value tokens with ',' and ':' as separators.
			actionParams=new PropertyTable(tb,',',':');
			tb.release();
		}
		else
		{
			actionParams=null;
		}
	
		String pageName=null;
	
		tb=actionParams!=null?actionParams.getToken("Action"):null;
	
		if(tb!=null)
		{
			pageName=tb.toString();
		}
	
		String targetPage="MainEntry.txt";
	
		if(pageName!=null)
		{
			// A startGame action skips the menu entirely and returns before gotoPage.
			if(pageName.indexOf("startGame")!=-1)
			{
				startGame();
				return;
			}
			if(pageName.indexOf("gotoPage(")!=-1&&pageName.indexOf(')')>pageName.indexOf('('))
			{
				// Keeps the text between the first '(' and the first ')'. For example,
				// "gotoPage(Setting.txt)" gives "Setting.txt"; without the ')' the main page opens.
				pageName=pageName.substring(pageName.indexOf('(')+1,pageName.indexOf(')'));
				targetPage=pageName;
			}
		}
	
		gotoPage(targetPage);
	}

	/**
	 * Called back through InputPad.closeListener. A confirmed, non-empty name submits the score
	 * and shows the score board; a cancel or an empty name goes to the main page.
	 */
	public void onClose(Sprite owner,String playerName,boolean confirmed,String cookie)
	{
		if(confirmed&&playerName.length()!=0)
		{
			ScoreBoard.submitScore(playerName,score,null,null);
	
			quitToPage("ScoreBoard.txt");
		}
		else
		{
			quitToPage("MainEntry.txt");
		}
	}

	public void quitToPage(String page)
	{
		if(reenterByGotoPage) gotoPage(page);
	}

	public void gotoPage(String page)
	{
		unloadWindow(pCanvas);
		loadWindow(pPage,page);
	
		if(!disableAllAnimation) pPage.playTransition();
	}

	public void loadWindow(GameCanvas win, String page)
	{
		win.visible=true;
		win.loadPage(guiBase,page);
		desktop.setActiveWindow(win);
	}

	/**
	 * Clears modal as well, so a released window does not keep grabbing input.
	 */
	public void unloadWindow(GameCanvas win)
	{
		win.modal=false;
		win.visible=false;
		win.release();
	}

	public void loadCanvas()
	{
		loadWindow(pCanvas,"GameCanvas.txt");
	}
	
	public void startGame()
	{
		score=0;resetActionCounter();
	
		unloadWindow(pPage);
		loadCanvas();
	}

	public void exitGame(int reason)
	{
		// Name entry is offered only for won, lost or tied games with a positive score that ranks,
		// and only when the score board is ready.
		if(reason!=QUIT_TRIAL_OVER&&reason!=QUIT_BYPLAYER&&ScoreBoard.ready&&score>0&&ScoreBoard.isHighScore(score))
		{
			InputPad.open(pCanvas,"SCORE_BOARD",null,"",LT_TEXT("ENTER_NAME", "Please enter your name"),10,false);
		}
		else
		{
			quitToPage("MainEntry.txt");
		}
	}

	/**
	 * Never reports the limit outside the trial edition. In the trial edition, with the default
	 * limit of 30, the 30th call and every later call return true.
	 */
	public boolean updateActionCounter()
	{
		if(!isTrialEdition) return false;
	
		return(++actionCounter>=maxTrialAction);
	}

	public boolean reachedMaxActionCount()
	{
		return(actionCounter>=maxTrialAction);
	}

	public void resetActionCounter()
	{
		actionCounter=0;
	}

	public boolean useCJK()
	{
		return(languageTable!=null&&languageTable.getToken("LANGUAGE").indexOf("CHINESE")!=-1);
	}
}
