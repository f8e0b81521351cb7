/*
 * Floating label: show places and reveals it only if it is not already visible, and update moves
 * it each frame until three seconds have passed.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Desktop;

import unnamed.Sprite;
import unnamed.MathUtil;

public final class TextScroller
{
	private Sprite label;

	private float elapsed;
	private float speed;

	public TextScroller()
	{
	}

	public TextScroller(Sprite label)
	{
		this.label=label;
	}

	public final void show(int x,int y,String text,boolean fromLeft)
	{
		if(label.visible) return;
	
		label.visible=true;
		label.setPosition(x,y);
		label.setText(text);
		elapsed=0;
		speed=fromLeft?SPEED:-SPEED;
	}

	public final void update(float dt)
	{
		if(!label.visible) return;
		else if((elapsed+=dt)>3)
		{
			hide();
			return;
		}
	
		// Each step is speed*dt truncated but at least one unit in the direction of speed, so
		// positive speed moves the label up. Speed then grows by a factor of 1+dt per frame: at
		// 100 with dt 0.05, the label moves 5 and the speed becomes 105.
		int diff=(int)(speed*dt);
	
		if(diff==0) diff=MathUtil.signum((int)speed);
	
		label.y-=Desktop.scaleToView(diff);
		speed+=dt*speed;
	}

	public final void hide()
	{
		elapsed=0;
		label.visible=false;
		label.setText("");
	}

	private static final int SPEED=100;
}
