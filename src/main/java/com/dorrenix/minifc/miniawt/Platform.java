package com.dorrenix.minifc.miniawt;

/** Facts about the device the application runs on; Application and Desktop fill them in. */
public final class Platform {

	/**
	 * These are zero and null until Application and Desktop fill them in.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int platformId;
	public static String name;
}
