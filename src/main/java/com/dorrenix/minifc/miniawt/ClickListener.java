package com.dorrenix.minifc.miniawt;

/** Listens to the key events of a window. */
public interface ClickListener {

	/**
	 * Called with the window that got the key event, the event's kind and the key.
	 */
	public void onKey(Window from, int keyEvent, int key);
}
