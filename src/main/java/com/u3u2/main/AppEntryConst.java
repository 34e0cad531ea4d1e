package com.u3u2.main;

public class AppEntryConst {
	/** Folder of the downloaded update package, ending in "/". */
	public static String FILE_PATH;
	/**
	 * Both stay 0 until assigned, because nothing here sets them.
	 */
	public static int SCENE_WIDTH_PIXELS;
	public static int SCENE_HEIGHT_PIXELS;
}
