/*
 * Holds the authority and, for each table, its name and its content uri, which FeedProvider's
 * matcher and change notifications use.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.net.Uri;

/**
 * Uris of the feed tables that FeedProvider serves.
 */
public final class FeedContract
{
	public static final String AUTHORITY = "com.alvaza.beatboxprincesssongsoffline.donate.feed";

	/** Columns _id, title, link (unique), last_update. */
	public static final class FeedChannels
	{
		public static final String TABLE = "channels";
		/**
		 * Appending /id to this uri addresses one row.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}

	/** Columns _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
	public static final class FeedItems
	{
		public static final String TABLE = "items";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}
}
