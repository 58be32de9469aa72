package android.support.v4.view;

import android.view.MenuItem;

import com.alvaza.beatboxprincesssongsoffline.donate.R;

/**
 * The refresh animation of a menu item: an indeterminate progress bar as its action view.
 */
public final class g
{
	/** Stops the animation. */
	public static void a(MenuItem item)
	{
		item.setActionView(null);
	}

	/** Starts the animation. */
	public static void b(MenuItem item)
	{
		item.setActionView(R.layout.refresh_progress);
	}
}
