/*
 * Reads the screen's size class and its width in dp from the context's current configuration, so
 * results follow rotation and other configuration changes.
 */
package com.dorretec.temollaarnon;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen facts that ColumnGridLayoutManager sizes its columns by.
 */
final class ScreenUtils
{
	/** True for a large or extra large screen. */
	static boolean isLargeScreen(Context context)
	{
		// Size classes are ordered integers under the mask, so >= LARGE also accepts XLARGE.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/** The screen's width in dp. */
	static int getScreenWidth(Context context)
	{
		return (context.getResources().getConfiguration().screenWidthDp);
	}
}
