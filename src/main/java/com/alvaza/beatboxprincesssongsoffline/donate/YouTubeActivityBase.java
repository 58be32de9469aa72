/*
 * Base screen for a video feed: it stores the feed URL as a channel row through a content
 * provider, uses the row's last_update stamp to decide whether to ask YouTubeService for a fetch,
 * and shows the channel's items through a cursor loader. Two broadcast receivers react to feed
 * events for this URL and drive a spinning refresh item in the menu, and the response receiver
 * also stamps last_update when a fetch ends. Receivers are set up in onCreate and onResume and
 * removed in onPause, which also stops the service. Subclasses supply the URL and the refresh
 * started and stopped hooks.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks
{
	/**
	 * Set in onCreate from getFeedUrl(); both receivers match incoming URLs against it.
	 */
	private String feedUrl;
	/**
	 * Set when refreshFeed starts a fetch and cleared by unregisterResponseReceiver; while it is
	 * non-null, refreshFeed does nothing.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	private MenuItem refreshItem;
	/**
	 * Holds a spinner request made before the menu exists, which onCreateOptionsMenu carries out
	 * once refreshItem is set.
	 */
	private boolean refreshPending;
	int themeId = -1;
	/**
	 * Row id of the channel for this feed; it stays -1 until refreshFeed finds the row, and both
	 * the service intent and the loader selection use it.
	 */
	private long channelId = -1;

	protected abstract void onRefreshStarted();
	protected abstract void onRefreshStopped();
	
	public class YouTubeResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			// An action of FEED_STARTING starts the spinner whatever the URL; any other action
			// must carry this feed's URL before it is acted on.
			if(!intent.getAction().equals("com.alvaza.beatboxprincesssongsoffline.donate.intent.action.FEED_STARTING"))
			{
				if(url != null && url.equals(YouTubeActivityBase.this.feedUrl))
				{
					if(starting) YouTubeActivityBase.this.startRefreshAnimation();
					else 
					{
						// A finished fetch stops the spinner, drops this receiver so later
						// broadcasts are ignored, and writes the current time into the channel
						// row, which opens a new five-minute cache window.
						YouTubeActivityBase.this.stopRefreshAnimation();
						YouTubeActivityBase.this.unregisterResponseReceiver();
						String now = DateUtils.currentTimestamp();
						ContentResolver resolver = YouTubeActivityBase.this.getContentResolver();
						ContentValues updateValues = new ContentValues();
						updateValues.put("last_update", now);
						resolver.update(FeedContract.FeedChannels.CONTENT_URI, updateValues, "_id=?", new String[] { ""+YouTubeActivityBase.this.channelId });
					}
				}
			}
			else YouTubeActivityBase.this.startRefreshAnimation();
		}
	}
	
	public class YouTubeStartReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			if(url != null && url.equals(YouTubeActivityBase.this.feedUrl))
				YouTubeActivityBase.this.startRefreshAnimation();
		}
	}
	
	private void registerStartReceiver()
	{
		// The null check keeps the calls from onCreate and onResume from registering a second
		// receiver.
		if(startReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.alvaza.beatboxprincesssongsoffline.donate.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}
	
	protected final void unregisterResponseReceiver()
	{
		if(responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	public final void refreshFeed(boolean forceUpdate, boolean nextPage)
	{
		// Nothing happens while a fetch is pending or when there is no URL.
		if(this.responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
		{
			ContentResolver resolver = this.getContentResolver();
			ContentValues channelValues = new ContentValues();
			channelValues.put("title", feedUrl);
			channelValues.put("link", feedUrl);
			// Inserting the URL as title and link yields a row uri; that row is read back, and the
			// uri's trailing id becomes channelId.
			Uri channelUri = resolver.insert(FeedContract.FeedChannels.CONTENT_URI, channelValues);
			String now = DateUtils.currentTimestamp();
			
			Cursor cursor = resolver.query(channelUri, null, null, null, null);
			boolean updateFeed = false;
			
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					this.channelId = ContentUris.parseId(channelUri);
					if(forceUpdate) updateFeed = true;
					else
					{
						String lastUpdated = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
						
						// A missing or empty stamp means no fetch has completed, because the fetch
						// path below blanks it, so an update is needed.
						if(lastUpdated == null || lastUpdated.equals(""))
							updateFeed = true;
						else
						{
							Date lastUpdatedDate = DateUtils.parse(lastUpdated);
							if(lastUpdatedDate != null)
							{
								//	cached feed stays valid for 5 minutes
								Calendar lastUpdatedCal = Calendar.getInstance();
								lastUpdatedCal.setTime(lastUpdatedDate);
								lastUpdatedCal.add(Calendar.MINUTE, 5);
								Date cacheExpiration = lastUpdatedCal.getTime();
								Date currentTimeDate = DateUtils.parse(now);
								
								// Example: last_update 10:00 gives an expiry of 10:05; at 10:07
								// compareTo is negative and a fetch runs, at 10:03 it is positive
								// and the cached items are kept. If either date fails to parse,
								// result stays -1 and a fetch runs.
								int result = -1;
								if(cacheExpiration != null && currentTimeDate != null)
									result = cacheExpiration.compareTo(currentTimeDate);
									
								updateFeed = result < 0;
							}
							else updateFeed = true;
						}
					}
				}
				cursor.close();
			}

			if(updateFeed)
			{
				// onRefreshStarted runs only for refreshes that are not forced, as from onCreate
				// and onResume; the menu item and forceRefresh skip it.
				if(!forceUpdate) this.onRefreshStarted();
				IntentFilter filter = new IntentFilter("com.alvaza.beatboxprincesssongsoffline.donate.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				// The receiver is registered before the service starts, so a reply can't arrive
				// before anything is listening.
				this.responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, filter);

				ContentValues updateValues = new ContentValues();
				// Blanking last_update marks the fetch as unfinished; if the reply never arrives,
				// the next check sees the empty stamp and fetches again.
				updateValues.put("last_update", "");
				resolver.update(FeedContract.FeedChannels.CONTENT_URI, updateValues, "_id=?", new String[] { ""+channelId });

				Intent intent = new Intent(this, YouTubeService.class);
				intent.putExtra("URL", feedUrl);
				intent.putExtra("CHANNEL_ID", this.channelId);
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				intent.putExtra("NEXT_PAGE", nextPage);
				this.startService(intent);
			}
			else this.unregisterResponseReceiver();
		}
	}
	
	protected final void startRefreshAnimation()
	{
		// Without an inflated menu the request is kept in refreshPending instead of being lost.
		if(this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.refreshPending = false;
		}
		else this.refreshPending = true;
	}
	
	protected final void stopRefreshAnimation()
	{
		if(this.refreshItem != null)
			MenuItemCompat.setActionView(this.refreshItem, null);
		// onRefreshStopped runs even when no refresh was active, for example on every onPause.
		this.onRefreshStopped();
		this.refreshPending = false;
	}
	
	public final void forceRefresh()
	{
		this.refreshFeed(true, false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// feedUrl must be set before refreshFeed and the loader run, since both read it.
		feedUrl = this.getFeedUrl();
		
    	if(this.themeId == -1)
            this.themeId = ThemeHelper.getTheme(this);
    	
		this.registerStartReceiver();
		
	    // refreshFeed runs before initLoader so channelId is known when onCreateLoader builds its
	    // selection; the call from onResume that follows does nothing while this fetch is pending.
	    this.refreshFeed(false, false);
	    
	    if(feedUrl != null && !feedUrl.equals(""))
	    	getSupportLoaderManager().initLoader(1, null, this);
	    
	    LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
	    AdHelper.showInLayout(this, adLayout);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] projection =
        { "_id", "title", "video_id", "description", "pubdate", "thumb" };
        String selection = "channel_id = ?";
        // Items are limited to this channel; if a refresh date is saved under the channel id, only
        // items with last_update on or after that date are kept.
        String[] selectionArgs = { Long.toString(channelId) };
        String refreshDate = null;
        SharedPreferences sharedPref = getSharedPreferences("com.alvaza.beatboxprincesssongsoffline.donate.YouTubeRefreshDates", MODE_PRIVATE);
	    if(sharedPref != null) refreshDate = sharedPref.getString(Long.toString(this.channelId), null);
	    if(refreshDate != null)
	    {
	    	selection += " AND last_update >= ?";
	    	selectionArgs = new String[] { Long.toString(channelId), refreshDate };
	    }

	    return new CursorLoader(this, FeedContract.FeedItems.CONTENT_URI, projection, selection, selectionArgs, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.youtube, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		// Carries out a spinner request that arrived before the menu existed.
		if(this.refreshPending) this.startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdHelper.showInLayout(this, adLayout);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		Cursor newCursor = (Cursor)data;
		// Only loader 1, created in onCreate, feeds the list.
		switch(loader.getId())
		{
		case 1:
			this.swapCursor(newCursor);
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader)
	{
		this.swapCursor(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.refresh:
			this.refreshFeed(true, false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Removing both receivers and stopping the service means a fetch cut short here leaves
		// last_update blank, so the refreshFeed call in onResume fetches again.
		if(startReceiver != null)
		{
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		this.unregisterResponseReceiver();
		this.stopRefreshAnimation();
		stopService(new Intent(this, YouTubeService.class));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		this.registerStartReceiver();
		this.refreshFeed(false, false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	protected abstract String getFeedUrl();
}
