/*
 * Acts as a MemoryBlock whose data, index and blockSize are exposed through the interface setters
 * when allocateBlock hands it to Application._allocBlock, and adds static helpers that drive a
 * Window.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Window;

public class SceneManager implements MemoryBlock {

	public Object data;
	private int mode;
	public int index;
	private int blockSize;

	public SceneManager(int type) {
		// The type argument is ignored, and getType reports 2. The no-argument constructor leaves
		// mode at 0.
		mode = 2;
	}

	public final void allocateBlock(int blockSize) {
		this.blockSize = blockSize;
		Application._allocBlock(this, this.blockSize, false);
	}

	public final void free() {
		if (data != null) {
			Application._freeBlock(this);
			data = null;
		}
	}

	public final int getType() {
		return this.mode;
	}

	public final Object getData() {
		return data;
	}

	public final void setData(Object data) {
		this.data = data;
	}

	public final int getOffset() {
		return index;
	}

	public final void setOffset(int index) {
		this.index = index;
	}

	public final int getSize() {
		return blockSize;
	}

	public final void setSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public SceneManager() {
	}

	/** Starts the window's frames. */
	public static void start(Window w) {
		w.showModal();
	}

	/** Stops the window's frames. */
	public static void reset(Window w) {
		w.modal = false;
	}

	public static void configureComponent(Window window) {
		window.visible = true;
		// The window is disabled while the desktop repaints and waits, then enabled again.
		window.enabled = false;
		Application.desktop.repaintAndWait(true);
		window.enabled = true;
	}
}
