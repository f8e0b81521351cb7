package com.dorrenix.minifc.miniawt;

/** The logical design size, orientation and layout that Application picks for the screen. */
public final class RealSize {

	/**
	 * These are all zero until Application picks the design size.
	 */
	public static int width;
	public static int height;
	public static int orientation;
	public static int layout;
}
