/*
 * Paints a rectangular node's background, either straight onto the shared canvas at the viewport
 * origin plus its offset, or, when attached, into two offscreen buffers of its own that are drawn
 * from (0, 0). It also owns a list of named BoardCell groups and an optional Animator. getBuffer
 * creates or releases the offscreen buffers lazily depending on attached, and flush copies the
 * mask buffer to the canvas only in double-buffered mode. dispose releases the name, every group,
 * the animator and the buffers, in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Desktop;

public abstract class SceneNode 
{
	/**
	 * Used both as the transparent colour of the two offscreen buffers and as the colour
	 * fillBackground paints.
	 */
	public int 					backColor 	= 0x000000;	
	
	public int 					index;
	
	public boolean 				visible		= true;

	public SceneState 			viewport;
	public AnimatedImage 		background;
	
	public Animator 			animator;
	/**
	 * Taken from the LocalizedText pool and returned to it in dispose; equals compares String
	 * arguments against it.
	 */
	public LocalizedText 		name 		= LocalizedText.obtain();

	public int 					offsetX, offsetY;
	public int 					width, height;	
	
	/**
	 * A value of -1 means paint fills nothing; an attached node then shows its buffer filled with
	 * backColor instead.
	 */
	public int 					fillColor;
	
	public NamedMemoryBlock 	groups 		= new NamedMemoryBlock( 8, "Scene.groups" );
	
	public PixelImage 			canvas;
	/**
	 * When true, the node draws at (0, 0) into its own buffers; when false, it draws at viewport
	 * origin plus offset onto canvas.
	 */
	public boolean 				attached;
	
	public void dispose()
	{
		if ( name != null )
		{
			name.release();
			name = null;
		}
		
		// nodes
		{
			final int total = groups.count;				 
			for ( int i = 0; i < total; i ++ )
			{
				// The cast means groups must hold only BoardCell instances, which addGroup
				// ensures.
				final BoardCell instance = (BoardCell) groups.elementAt( i );
				instance.dispose();
			}
			
			groups.free();
			groups = null;
		}
		
		// animation
		if ( animator != null )
		{
			animator.dispose();
			animator = null;
		}
		
		// frame buffer
		releaseBuffers();
	}
	
	/*=========================================================================================
	* Method:Animation Control
	*=========================================================================================*/
	public final void animate( float delta ) 	{ if ( animator != null ) animator.update( delta ); }	
	
	// PAINTING
	public final void paint()
	{    
		// 根据背景设置相关环节
		final PixelImage 	buffer 	= getBuffer();
		// getBuffer is called first because, for a detached node, it also drops any leftover
		// offscreen buffers.
		final Graphics 	g 		= buffer.graphics;
		final int x = getX();
		final int y = getY();
		final int w = width;
		final int h = height;
		
		if ( background == null ) 
		{
			if ( fillColor != -1 )
			{
				g.setColor( fillColor );
				g.fillRect( x, y, w, h );
			}					
		} 
		else 
		{
			final PixelImage frame = background.getFrame();
			// A frame of the node's exact size is copied unscaled; otherwise the whole frame is
			// scaled into w by h, so a 32x32 frame fills a 64x48 node.
			if ( frame.width == w && frame.height == h )
			{
				frame.drawRegion( buffer, x, y, -1, -1, -1, -1 );
			}
			else
			{
				frame.drawScaledRegion( buffer, x, y,
						w,
						h,
						0, 0,
						frame.width,
						frame.height );
			}
		}				
	}
	
	public final int getX()
	{
		// An attached node draws into its own buffer, whose origin is the node's top-left corner.
		return attached ? 0 : viewport.originX + offsetX; 
	}
	
	public final int getY()
	{
		return attached ? 0 : viewport.originY + offsetY; 
	}
	
	private PixelImage frontBuffer;
	private PixelImage maskBuffer;
	
	public final PixelImage getBuffer()
	{
		if ( !attached )
		{
			// Buffers are released on every call while detached, so detaching a node frees them on
			// its next paint.
			releaseBuffers();
			return canvas;
		}
		else
		{
			// 建立离屏缓冲
			if ( frontBuffer == null )
			{
				// When the Desktop is not double-buffered, both sizes go through
				// MathUtil.nextPowerOfTwo before the buffers are allocated.
				int pow2Width 	= width;
				int pow2Height	= height;
				if ( !Desktop.doubleBuffered )
				{
					pow2Width 	= MathUtil.nextPowerOfTwo( pow2Width );
					pow2Height 	= MathUtil.nextPowerOfTwo( pow2Height );
				}
				
				// 创建帧缓冲
				frontBuffer = new PixelImage( pow2Width , pow2Height, false ); 				
				frontBuffer.transparentColor = backColor;
				frontBuffer.transparent = true;
				
				// mask buffer
				maskBuffer = new PixelImage( pow2Width , pow2Height, true );
				maskBuffer.transparentColor = backColor;
				maskBuffer.transparent = true;
				
				// With no background and fillColor -1, paint draws nothing, so the new buffer is
				// filled once here.
				if ( background == null && fillColor == -1 )
					fillBackground();
			}
		}
		return frontBuffer;
	}

	private void releaseBuffers()
	{
		if ( frontBuffer != null )
		{
			frontBuffer.release();
			frontBuffer = null;
		}
		
		if ( maskBuffer != null )
		{
			maskBuffer.release();
			maskBuffer = null;
		}		
	}
	
	private void fillBackground()
	{
		final Graphics g = frontBuffer.graphics;
		g.setColor( backColor );
		// Only width by height is filled, not the rounded buffer size.
		g.fillRect( 0, 0, width, height );				
	}
	
	public final void show( boolean flush )
	{
		// 总是清除背景
		showFaded( true, 0 );
	}
	
	public final void showFaded( boolean flush, float fadeTime )
	{
		// A detached node has no buffer to refresh, so nothing happens.
		if ( !attached )
			return;
		
		if ( flush )
		{
			if ( background == null && fillColor == -1 )
				fillBackground();
		}		

		if ( visible )
		{
			// Steps the animator with a zero delta, so it refreshes without advancing time.
			animate( 0 );
		}
	}			

	public final void flush()
	{			
		if ( !attached )
			return;

		// Uses the viewport origin directly, because getX and getY return 0 while attached.
		final int x = viewport.originX + offsetX;
		final int y = viewport.originY + offsetY;
		
		if ( Desktop.doubleBuffered )
		{
			maskBuffer.drawRegion( canvas, x, y, 0, 0, width, height );
		}
	}
	
	/*=========================================================================================
	* Method:Frame & Group Shifting
	*=========================================================================================*/
	public final void addGroup( String name, BoardCell instance )
	{
		// Setting the cell's name lets getGroup find it later through equals.
		instance.name.set( name );
		instance.scene = this;
		
		groups.add( instance );
	}
	
	public final BoardCell getGroup( String name )
		{ return (BoardCell) groups.getByName( name ); }
	
	public int hashCode()
	{
		return super.hashCode();
	}
	
	public boolean equals( Object o )
	{
		// Lets groups.getByName match a node against a plain String name.
		if ( o instanceof String )
		{
			// A String compares equal when it matches the name; this is what lets
			// groups.getByName(name) locate a node by name. hashCode is not based on the name, so this
			// equality is not consistent with hashing.
			if ( name.compare( (String) o ) == 0 )
				return true;
			else
				return false;
		}
		else if ( this == o )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
