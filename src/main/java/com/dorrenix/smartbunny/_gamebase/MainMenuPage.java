/*
 * Menu window whose behaviour depends on the loaded page file. On MainEntry.txt it highlights the
 * focused chart, hooks itself to the MainMenu scene as scene and focus listener, and writes a
 * version label; on ScoreBoard.txt it sets up the score table. Button presses start the game
 * through GenericApp, load other pages into this same window, or exit. The desktop background
 * image is loaded while the window is shown and cleared when it is hidden.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.PointerHandler;
import com.dorrenix.minifc.miniawt.Window;

import unnamed.Sprite;
import unnamed.ChartListener;
import unnamed.GameCanvas;
import unnamed.PixelImage;
import unnamed.Scene;
import unnamed.SceneListener;
import unnamed.SceneManager;
import unnamed.ScoreBoard;
import unnamed.LocalizedText;

public class MainMenuPage extends GameCanvas implements SceneListener,ChartListener,PointerHandler
{
	public GenericApp app;

	private boolean initialized;

	public MainMenuPage(GenericApp app)
	{
		this.app=app;
		captureInput=true;
		initialized=false;
	}

	public final void onOpen()
	{
		mouseHandler=this;
	}

	public void onShow()
	{
		setDesktopBackground(true);
	
		String page=getPageName();
	
		if(page.indexOf("MainEntry.txt")!=-1)
		{
			Scene mm=(Scene)findScene("MainMenu");
	
			// Assumes the entry page has a MainMenu scene with a focused chart.
			Sprite fc=mm.focusedChart;
			fc.state=1;
	
			mm.sceneListener=this;
			mm.focusListener=this;
	
			Sprite txt=findGameSprite("txtVersion");
				
			if(txt!=null)
			{
				LocalizedText ver=getParameters().getToken("Version");
				String prefix=Application.LT_TEXT("VERSION", "Version");
				// The label reads like "Version 2.1 (Trial)", with 1.0 used when the page has no
				// Version parameter.
				txt.setText(prefix+" "+(ver!=null?ver.toString():"1.0")+" "+(app.isTrialEdition?Application.LT_TEXT("TRIAL", "(Trial)"):""));
			}
		}
		else if(page.indexOf("ScoreBoard.txt")!=-1)
		{
			// Columns name, score and date get localized headers.
			ScoreBoard.initChart(findGameSprite("chtScoreBoard"),5,new String[]{"name","score","date"},new String[]{Application.LT_TEXT("NAME","Name"),Application.LT_TEXT("SCORE","Score"),Application.LT_TEXT("DATE","Date")},null,null,null);
		}
	}

	public final void onHide()
	{
		setDesktopBackground(false);
	}

	public final void onLoad(LocalizedText page)
	{
		int mode=app.transitionMode;
	
		// Transition modes 0 and 9 reset the scene manager before the base class loads the page.
		if(mode==0||mode==9)
		{
			SceneManager.reset(this);
		}
	
		super.onLoad(page);
	}

	public final void onPointer(Window wnd,int pid,int x,int y)
	{
		if(pid!=0) return;
	
		Sprite btn=getFocusedChart();
	
		if(btn==null) return;
	
		String name=btn.name.toString();
	
		if(name.compareTo("btnStartGame")==0)
		{
			app.startGame();
		}
		else if(name.compareTo("btnGameSetting")==0)
		{
			// Loads the page into this window instead of calling gotoPage, so the game canvas is
			// left untouched.
			loadPage(app.guiBase,"Setting.txt");
		}
		else if(name.compareTo("btnUserManual")==0)
		{
			// the user manual button has no action here
		}
		else if(name.compareTo("btnExit")==0)
		{
			loadPage(app.guiBase,"Bye.txt");
			requestDesktopRepaint();
		}
		else if(name.compareTo("btnQuitToOS")==0)
		{
			Application.exit();
		}
	}

	public final void onFocusChanged(Sprite leave,Sprite enter)
	{
		String page=getPageName();
	
		if(page.indexOf("MainEntry.txt")!=-1)
		{
			// Only the entry page moves the highlight, between state 0 and state 1.
			if(leave!=null) leave.state=0;
			if(enter!=null) enter.state=1;
		}
	}

	public final boolean handleScene(Scene scene,Sprite focusedChart,float dt)
	{
		return true;
	}

	private void setDesktopBackground(boolean enabled)
	{
		String filename=app.guiBase+"dsktopbkg.png";
		Application.desktop.backgroundImage=enabled?PixelImage.load(filename):null;
		// Mode 1 is set both when showing and when clearing the image.
		Application.desktop.backgroundMode=1;
	}
}
