/*
 * Screen helpers for the column layout: a reference width in pixels and a resource switch.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Context;

public final class ScreenUtils
{
	/** Width of the reference screen that the default column count is meant for: 360dp. */
	public static int getReferenceWidth(Context context)
	{
		// Density scales dp to pixels: 360 at mdpi and 720 at density 2.0.
		return Math.round(360 * context.getResources().getDisplayMetrics().density);
	}

	public static boolean shouldAdjustColumns(Context context)
	{
		return context.getResources().getBoolean(R.bool.adjust_columns);
	}
}
