/*
 * In-game window that routes each pointer press on the focused chart either to the message box,
 * when it is visible, or to handlePointer for the exit, help, sound and help-close buttons. A
 * message-box answer ends the game through quitWithResult, which passes a GenericApp QUIT_ code to
 * the owning app. showMessage stores a context key in the message panel that onPointer later reads
 * back, so both must use the same key strings. handleScene draws a layout image around the focused
 * chart of the game and help scenes. The three panel fields are dereferenced without null checks,
 * so they must be set before pointer or scene callbacks arrive.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.ClickListener;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Platform;
import com.dorrenix.minifc.miniawt.PointerHandler;
import com.dorrenix.minifc.miniawt.Window;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedImage;
import unnamed.ChartListener;
import unnamed.GameCanvas;
import unnamed.LocalizedText;
import unnamed.Scene;
import unnamed.SceneListener;
import unnamed.SoundEffect;
import unnamed.SoundPlayer;
import unnamed.Sprite;

public class GameCanvasPage extends GameCanvas implements SceneListener,ChartListener,ClickListener,PointerHandler
{
	private boolean inited;
	public boolean showFps,gameOver;
	public GenericApp app;
	public Graphics graphics;
	public Scene gamePanel,helpPanel,messagePanel;
	public Sprite lastButton;
	public AnimatedImage helpLayout,quitLayout,gameOverLayout;

	public GameCanvasPage(GenericApp app)
	{
		this.app=app;
		captureInput=true;
	}

	public final void onKeyEvent(int type,int key)
	{
		// Focus is saved before the base key handling so a focus change can be detected afterwards.
		int index=focusIndex;
	
		super.onKeyEvent(type,key);
	
		// The desktop repaint is requested only when a non-modal key press moved the focus while
		// an overlay is shown.
		if(!modal&&index!=focusIndex)
		{	
			if(Application.desktop.getOverlay()!=null) requestDesktopRepaint();
		}
	}

	public void onOpen()
	{
		LocalizedText.setDefaultCapacity(64);
		mouseHandler=this;
		actionListener=this;
	
		graphics=Application.desktop.getGraphics();
		// Scaling is off for exactly one platform id and on for every other.
		scaled=(Platform.platformId!=4);
		inited=false;
		showFps=gameOver=false;
		lastButton=null;
	}

	public void onShow()
	{
		// toggleSound syncs sound with the btnSound checkbox rather than flipping it, so each show
		// reapplies the current checkbox state.
		toggleSound();
	}

	public final void onKey(Window from,int keyEvent,int key)
	{
	}

	public final void onPointer(Window wnd,int pid,int x,int y)
	{
		// Only pointer id 0 is handled.
		if(pid!=0) return;
	
		Sprite btn=getFocusedChart();
	
		if(btn==null) return;
	
		String name=btn.name.toString();
	
		// While the message box is up, any press hides it first, and the stored context then
		// decides what the pressed button means.
		if(messagePanel.visible)
		{
			messagePanel.visible=false;
	
			requestDesktopRepaint();
	
			String ctx=messagePanel.findChart("sptMessageContext").getText().toString();

			// For the quit prompt only btnYes ends the game, as QUIT_BYPLAYER; any other button
			// just repaints.
			if(ctx.compareTo("MSG_QUIT_GAME")==0)
			{
				if(name.compareTo("btnYes")==0)
				{
					quitWithResult(GenericApp.QUIT_BYPLAYER);
				}
				else
				{
					setMessageVisible(false);
				}
			}
			else if(ctx.indexOf("GAME_OVER_")!=-1)
			{
				int _reason;

				if(ctx.indexOf("WON")!=-1)
				{
					_reason=GenericApp.QUIT_WON;
				}
				else if(ctx.indexOf("LOST")!=-1)
				{
					_reason=GenericApp.QUIT_LOST;
				}
				else
				{
					_reason=GenericApp.QUIT_TIE;
				}
	
				quitWithResult(_reason);
			}
			else if(ctx.compareTo("TRIAL_OVER")==0)
			{
				quitWithResult(GenericApp.QUIT_TRIAL_OVER);
			}
		}
		else
		{
			handlePointer(wnd,pid,x,y);
		}
	}

	public final void onFocusChanged(Sprite leave,Sprite enter)
	{
		String page=getPageName();
	
		if(page.indexOf("GameCanvas.txt")!=-1)
		{
			// charts with an id of 1000 or more keep their state
			if(leave!=null&&leave.id<1000)
			{
				leave.state=0;
			}
	
			if(enter!=null&&enter.id<1000)
			{
				enter.state=1;
			}
		}
	}

	/**
	 * Reads the focused chart without a null check, relying on onPointer having checked it first.
	 */
	public void handlePointer(Window wnd,int pid,int x,int y)
	{
		Sprite btn=getFocusedChart();
		String name=btn.name.toString();
		
		if(name.compareTo("btnExit")==0)
		{
			// Context MSG_QUIT_GAME with button set 1 (Yes/No) matches the branch in onPointer
			// that handles the answer.
			closeMessage();showMessage(Application.LT_TEXT("QUIT_GAME","Quit Game Now?"),"MSG_QUIT_GAME",1);
		}
		else if(name.compareTo("btnHelp")==0)
		{
			closeMessage();
			helpPanel.visible=true;
		}
		else if(name.compareTo("btnSound")==0)
		{
			toggleSound();
		}
		else if(name.compareTo("btnHelpClose")==0)
		{
			helpPanel.visible=false;
			setMessageVisible(false);
		}
	}

	private void toggleSound()
	{
		// A checked btnSound means muted; playing sounds are stopped before playback is disabled.
		boolean enabled=!isChecked("btnSound");
	
		if(!enabled) Application.speaker.stopAll();
	
		SoundPlayer.setEnabled(enabled);
	}

	/**
	 * Button set 0 shows only OK and set 1 shows Yes and No with Yes focused; any other value
	 * leaves all three hidden. All three are reset first, so buttons from an earlier message never
	 * stay visible.
	 */
	public final void showMessage(String text,String ctx,int buttons)
	{
		messagePanel.findChart("sptMessageContext").setText(ctx);
		messagePanel.findChart("sptMessage").setText(text);
	
		Sprite btn_ok=messagePanel.findChart("btnOk"),
		btn_yes= messagePanel.findChart("btnYes"),
		btn_no=messagePanel.findChart("btnNo");
	
		btn_yes.visible=btn_no.visible=btn_ok.visible=false;
		btn_yes.state=btn_no.state=btn_ok.state=0;
	
		switch(buttons)
		{
		case 0:
		btn_ok.visible=true;
		btn_ok.state=1;
		messagePanel.focusedChart=btn_ok;
		break;
		case 1:
		btn_yes.visible=true;
		btn_no.visible=true;
		btn_yes.state=1;
		messagePanel.focusedChart=btn_yes;
		break;
		}
	
		messagePanel.visible=true;
	
		requestDesktopRepaint();
	}

	/**
	 * Closes the message and clears the per-game flags before app.exitGame chooses between name
	 * entry and the main page.
	 */
	private void quitWithResult(int reason)
	{
		closeMessage();
		Application.desktop.onStart();
	
		showFps=false;
		gameOver=false;
	
		app.exitGame(reason);
	}

	/**
	 * Neither branch changes messagePanel.visible; true plays a transition and false only
	 * repaints.
	 */
	public final void setMessageVisible(boolean visible)
	{
		if(visible)
		{
			playTransition();
		}
		else
		{
			requestDesktopRepaint();
		}
	}

	public final void closeMessage()
	{
		Application.speaker.stopAll();
	
		// Clears modal and repaints, but leaves messagePanel.visible as it is.
		modal=false;
	
		requestDesktopRepaint();
	}

	public final void playSound(String objectName)
	{
		SoundEffect sfx;
	
		// An unknown sound name does nothing; a known one stops every other sound, so only one
		// effect plays at a time.
		if((sfx=findSound(objectName))!=null)
		{
			Application.speaker.stopAll();
			Application.speaker.mixer.add(sfx);
			sfx.play();
		}
	}

	/**
	 * Returns false when the needed layout image is null or the scene is not one of the three
	 * panels. Game-panel charts with id 1000 or more get gameOverLayout, the others get
	 * quitLayout.
	 */
	public final boolean handleScene(Scene scene,Sprite focusedChart,float dt)
	{
		if(scene==gamePanel)
		{
			if(focusedChart.id>=1000)
			{
				if(gameOverLayout!=null)
				{
					positionBox(scene,focusedChart,gameOverLayout,2);
				}
				else
				{
					return false;
				}
			}
			else
			{
				if(quitLayout!=null)
				{
					positionBox(scene,focusedChart,quitLayout,1);
				}
				else
				{
					return false;
				}
			}
		}
		else if(scene==helpPanel)
		{
			if(helpLayout!=null)
			{
				positionBox(scene,focusedChart,helpLayout,0);
			}
			else
			{
					return false;
			}
		}
		else if(scene==messagePanel)
		{
			//do nothing...
		}
		else
		{
			return false;
		}
	
		return true;
	}

	public final void onStateChanged(Sprite chart,boolean active)
	{
		super.onStateChanged(chart,active);
	}

	/**
	 * Modes 1 and 2 centre the scaled layout on the chart. For example, a chart at x=100 that is
	 * 40 wide under a layout scaled to 60 wide gives x = offset + 100 - 10 = offset + 90. Mode 0
	 * is at least as wide as the chart or 32 scaled units and starts 3 scaled units above the
	 * chart's bottom edge. Offsets are zero for fixed-position scenes.
	 */
	private static void positionBox(Scene scene, Sprite focusedChart, AnimatedImage layout, int mode)
	{
		int _ox=scene.fixedPosition?0:scene.offsetX;
		int _oy=scene.fixedPosition?0:scene.offsetY;
		int _width=0,_height=0;
		int _x=0,_y=0;
		
		if(mode==2)
		{
			_width=Desktop.scaleToView(layout.width);
			_height=Desktop.scaleToView(layout.height);
			_x=_ox+focusedChart.x-((_width-focusedChart.width)>>1);
			_y=_oy+focusedChart.y-((_height-focusedChart.height)>>1);
		}
		else if(mode==1)
		{
			_width=Desktop.scaleToView(layout.width);
			_height=Desktop.scaleToView(layout.height);
			_x=_ox+focusedChart.x-((_width-focusedChart.width)>>1);
			_y=_oy+focusedChart.y-((_height-focusedChart.height)>>1);
		}
		else if(mode==0)//help
		{
			_width=Math.max(focusedChart.width,Desktop.scaleToView(32));
			_height=Desktop.scaleToView(layout.height);
			_x=_ox+focusedChart.x-((_width-focusedChart.width)>>1);
			_y=_oy+focusedChart.y+focusedChart.height-Desktop.scaleToView(3);
		}
		
		// Scales only when the computed size differs from the image's own size.
		if(_width!=layout.width||_height!=layout.height)
		{
			layout.frame.drawScaled(scene.getBuffer(),_x,_y,_width,_height);
		}
		else
		{
			layout.frame.draw(scene.getBuffer(),_x,_y);
		}
	}
}
