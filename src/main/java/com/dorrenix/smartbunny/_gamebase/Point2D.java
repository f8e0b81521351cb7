/*
 * A mutable integer point; set replaces both coordinates together.
 */
package com.dorrenix.smartbunny._gamebase;

public final class Point2D
{
	public int x,y;

	public final void set(int x,int y)
	{
		this.x=x;
		this.y=y;
	}
}
