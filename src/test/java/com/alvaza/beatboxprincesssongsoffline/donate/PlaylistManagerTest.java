/*
 * Robolectric tests for the playlist IntentService. Each test creates the service and passes an
 * action intent straight to onHandleIntent. It then idles the main looper so the local broadcasts
 * are delivered, and checks the last broadcast, the static current playlist and the status the
 * service reports. Playlists are JSON files written beforehand to the app's private files folder.
 * One test also starts SoundboardService to check that it plays from the playlist the manager
 * expanded.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * A suffix is appended to these prefixes to form action, broadcast and extra names; the extra
	 * prefix has no class segment, unlike the other two.
	 */
	private static final String ACTION = "com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.action.";
	private static final String BROADCAST = "com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.";
	/**
	 * Every broadcast the receiver got, in delivery order; handle returns the newest.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Context context;
	private Audioplayer_1596345832_77c1229771_PlaylistManager manager;

	@Before
	public void listen()
	{
		context = RuntimeEnvironment.getApplication();
		// The current playlist is static and outlives the service, so it is cleared to keep a
		// playlist loaded by an earlier test from leaking into this one.
		Audioplayer_1596345832_77c1229771_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// The service is created but never started, so intents handed to onHandleIntent run
		// synchronously on the test thread.
		manager = Robolectric.buildIntentService(Audioplayer_1596345832_77c1229771_PlaylistManager.class).create().get();
	}

	/**
	 * The main looper is idled so LocalBroadcastManager delivers the queued broadcasts; if nothing
	 * was ever broadcast, the get throws IndexOutOfBoundsException.
	 */
	private Intent handle(Intent intent)
	{
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void writePlaylist(String fileName, long timestamp) throws Exception
	{
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		// A one-track playlist whose timestamp is compared with the MAX_AGE_MILLISECS extra of the
		// load intent.
		out.write(("{\"id\":\"p1\",\"title\":\"Beats\",\"timestamp\":" + timestamp + ",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\"}]}").getBytes("UTF-8"));
		out.close();
	}

	private Intent load(String fileName, long maxAge)
	{
		return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void loadBroadcastsTheSavedPlaylist() throws Exception
	{
		writePlaylist("list.json", System.currentTimeMillis());
		Intent loaded = handle(load("list.json", 60000));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1596345832_77c1229771_PlaylistManager.getStatus(manager));
		assertEquals("A", Audioplayer_1596345832_77c1229771_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
	}

	@Test
	public void oldOrMissingFilesAreNotLoaded() throws Exception
	{
		// Written 120000 ms ago against a 60000 ms limit, so the load is expected to report STALE;
		// a file that does not exist reports NOT_FOUND, and the service status reflects that last
		// load.
		writePlaylist("old.json", System.currentTimeMillis() - 120000);
		assertEquals(PlaylistStatus.STALE.name(), handle(load("old.json", 60000)).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND.name(), handle(load("none.json", 60000)).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1596345832_77c1229771_PlaylistManager.getStatus(manager));
	}

	@Test
	public void expandThenSaveRoundTripsAndFeedsThePlayer() throws Exception
	{
		writePlaylist("list.json", System.currentTimeMillis());
		// With max age 0, the expand below still relies on this load having set the current
		// playlist.
		handle(load("list.json", 0));
		Intent expand = new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(expand).getAction());
		// Saving follows expanding, so PLAYLIST_EXPANDED is the second-to-last broadcast and
		// PLAYLIST_SAVED the last.
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
		handle(load("expanded.json", 60000));
		Playlist reloaded = Audioplayer_1596345832_77c1229771_PlaylistManager.getCurrentPlaylist();
		// The reload proves that the expanded playlist, keeping the original id, was written to
		// expanded.json.
		assertEquals("p1", reloaded.id);
		assertEquals(2, reloaded.tracks.size());
		assertEquals("Princess", reloaded.tracks.get(1).title);
		// The playback service plays from the expanded playlist.
		handle(expand);
		// Registers the intro file with the media shadow: 1000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("beatbox_intro.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// PLAY carries no source extra here, so the expected title must come from the current
		// playlist.
		SoundboardService player = Hosts.start(SoundboardService.class, new Intent("com.alvaza.beatboxprincesssongsoffline.donate.soundboard.action.PLAY"));
		assertEquals("Intro", player.getTitle());
	}

	@Test
	public void expandWithoutPlaylistFails()
	{
		// EXPAND with no current playlist (cleared in listen) and no resource ids yields an error
		// broadcast.
		Intent error = handle(new Intent(ACTION + "EXPAND"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
		// The expanding flag must be cleared on failure too.
		assertEquals(false, Audioplayer_1596345832_77c1229771_PlaylistManager.isExpanding(manager));
	}

	@Test
	public void cancelEndsALoadCancelled() throws Exception
	{
		writePlaylist("list.json", System.currentTimeMillis());
		// CANCEL goes through onStartCommand rather than onHandleIntent; the test expects the next
		// load to see it and end with CANCELLED_LOADING.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		Intent error = handle(load("list.json", 0));
		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1596345832_77c1229771_PlaylistManager.getStatus(manager));
	}
}
