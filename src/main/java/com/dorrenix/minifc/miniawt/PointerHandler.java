/*
 * Receives a window's pointer input: a pointer value and its x, y position.
 */
package com.dorrenix.minifc.miniawt;

public interface PointerHandler {

	public void onPointer(Window from, int pointer, int x, int y);
}
