/*
 * Supplies the feed address and the refresh hooks to YouTubeActivityBase. When a refresh starts,
 * the refresh animation runs; when it stops, nothing happens here.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

/**
 * The launcher screen: the feed named by the launching intent's URL extra, else youtube_feed_url.
 */
public class YouTubeActivity extends YouTubeActivityBase
{
	@Override
	protected String getFeedUrl()
	{
		String url = getIntent().getStringExtra("URL");
		// The tests put a local server's address into the URL extra.
		return url != null ? url : getString(R.string.youtube_feed_url);
	}

	@Override
	protected void onRefreshStarted()
	{
		startRefreshAnimation();
	}

	@Override
	protected void onRefreshStopped()
	{
	}
}
