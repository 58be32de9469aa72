/*
 * Hides the ad area: showInLayout drops every child of the given layout and collapses it, and does
 * nothing when the layout is null.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no real ad. The ad layout is emptied and collapsed, so
 * the screen keeps its place for the content.
 */
public final class AdHelper
{
	public static void showInLayout(Activity activity, LinearLayout layout)
	{
		if(layout != null)
		{
			layout.removeAllViews();
			layout.setVisibility(LinearLayout.GONE);
		}
	}
}
