package com.dorretec.temollaarnon;

import android.content.Context;

/**
 * SKELETON: the screen helper fills this in.
 */
final class ScreenUtils
{
	static boolean isLargeScreen(Context context) { return false; }

	static int getScreenWidth(Context context) { return 0; }
}
