package com.dorrenix.minifc.miniawt;

/** This build has no on-screen console (Application.isConsoleAvailable answers false). */
public final class Console {

	public Console() {
	}

	/**
	 * Leaves everything as it is, since there is no console to set up.
	 */
	public static void init() {
	}
}
