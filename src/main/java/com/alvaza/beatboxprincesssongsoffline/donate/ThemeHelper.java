/*
 * Reads the resource id of the application's theme from the context's ApplicationInfo.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Context;

public final class ThemeHelper
{
	/** The theme that the manifest gives the application. */
	public static int getTheme(Context context)
	{
		return context.getApplicationInfo().theme;
	}
}
