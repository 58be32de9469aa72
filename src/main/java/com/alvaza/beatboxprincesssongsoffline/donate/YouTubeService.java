/*
 * Handles each refresh request on the IntentService worker thread. It broadcasts FEED_STARTING,
 * downloads and parses the feed and optionally its next page, then writes every entry to the
 * FeedItems provider. Parsing fills a shared list of ContentValues, which store tags with the
 * channel and inserts one by one; store can also delete the channel's rows whose video is not in
 * that list. Failures are logged and swallowed, and the finally block still sends FEED_PROCESSED,
 * so listeners see an end either way.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a YouTube channel's Atom feed and stores its entries as the items of CHANNEL_ID. It
 * announces the refresh with FEED_STARTING and always ends it with FEED_PROCESSED.
 */
public class YouTubeService extends IntentService
{
	static final String ACTION_FEED_STARTING = "com.alvaza.beatboxprincesssongsoffline.donate.intent.action.FEED_STARTING";
	static final String ACTION_FEED_PROCESSED = "com.alvaza.beatboxprincesssongsoffline.donate.intent.action.FEED_PROCESSED";

	public YouTubeService()
	{
		super("YouTubeService");
	}

	private void broadcast(String action, String url)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("URL", url);
		// Only the end broadcast carries STARTING, set to false; the start broadcast has no such
		// extra.
		if(action.equals(ACTION_FEED_PROCESSED)) intent.putExtra("STARTING", false);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) return;
		String url = intent.getStringExtra("URL");
		// Without CHANNEL_ID, the items are stored under -1.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);
		broadcast(ACTION_FEED_STARTING, url);
		try
		{
			List<ContentValues> items = new ArrayList<ContentValues>();
			// At most one further page is fetched; the second page's own next link is ignored.
			String next = fetch(url, items);
			// The next page adds its items to those stored, so nothing is removed then.
			if(nextPage && next != null) fetch(next, items);
			store(channelId, items, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false) && !nextPage);
		}
		catch(IOException | XmlPullParserException e)
		{
			Log.w("YouTubeService", "Feed " + url + " not refreshed", e);
		}
		finally
		{
			broadcast(ACTION_FEED_PROCESSED, url);
		}
	}

	/** Adds the feed's entries to items and returns the address of its next page, or null. */
	private String fetch(String url, List<ContentValues> items) throws IOException, XmlPullParserException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			// Any status outside 200-299 ends the refresh as an IOException, which onHandleIntent
			// logs.
			if(connection.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			try
			{
				return parse(in, items);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static String parse(InputStream in, List<ContentValues> items) throws IOException, XmlPullParserException
	{
		XmlPullParser parser = Xml.newPullParser();
		// With namespace processing off, names keep their prefixes, which is why entries are
		// matched as "yt:videoId" and "media:thumbnail".
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser take the encoding from the XML declaration.
		parser.setInput(in, null);
		String next = null;
		// Every entry from one parse gets the same last_update value.
		String now = DateUtils.currentTimestamp();
		ContentValues entry = null;
		for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			String name = parser.getName();
			// Closing an entry hands the filled ContentValues to items and clears entry, so the
			// tags that follow count as feed-level again.
			if(event == XmlPullParser.END_TAG && "entry".equals(name))
			{
				items.add(entry);
				entry = null;
			}
			else if(event != XmlPullParser.START_TAG) continue;
			else if("entry".equals(name))
			{
				entry = new ContentValues();
				entry.put("last_update", now);
			}
			else if(entry == null)
			{
				// A link with rel next is taken as the next page only outside an entry; the feed's
				// own title is skipped here too.
				if("link".equals(name) && "next".equals(parser.getAttributeValue(null, "rel")))
					next = parser.getAttributeValue(null, "href");
			}
			else if("yt:videoId".equals(name)) entry.put("video_id", parser.nextText());
			else if("title".equals(name)) entry.put("title", parser.nextText());
			else if("published".equals(name)) entry.put("pubdate", parser.nextText());
			else if("media:description".equals(name)) entry.put("description", parser.nextText());
			else if("media:thumbnail".equals(name)) entry.put("thumb", parser.getAttributeValue(null, "url"));
		}
		return next;
	}

	private void store(long channelId, List<ContentValues> items, boolean removeOthers)
	{
		List<String> args = new ArrayList<String>();
		args.add(Long.toString(channelId));
		StringBuilder notInFeed = new StringBuilder("channel_id=? AND video_id NOT IN (");
		for(ContentValues item : items)
		{
			item.put("channel_id", channelId);
			// Each entry is inserted on its own, in feed order.
			getContentResolver().insert(FeedContract.FeedItems.CONTENT_URI, item);
			// args already holds the channel id, so the first video gets "?" and later ones ",?".
			// Two items give "channel_id=? AND video_id NOT IN (?,?)" with three args.
			notInFeed.append(args.size() > 1 ? ",?" : "?");
			args.add(item.getAsString("video_id"));
		}
		if(removeOthers)
			getContentResolver().delete(FeedContract.FeedItems.CONTENT_URI, notInFeed.append(")").toString(), args.toArray(new String[0]));
	}
}
