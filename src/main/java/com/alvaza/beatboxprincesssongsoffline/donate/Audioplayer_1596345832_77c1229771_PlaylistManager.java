/*
 * Runs playlist loading, expansion from string-array resources, and saving on the worker thread of
 * an IntentService, chosen by the intent's LOAD, EXPAND or SAVE action, while CANCEL is
 * intercepted earlier in onStartCommand. Every step records a PlaylistStatus both in the instance
 * field and under the key "STATUS" in a private SharedPreferences file, so the static getStatus
 * and is... helpers can report progress from any context. Outcomes go out as local broadcasts
 * carrying the file name, playlist id or status name. The static currentPlaylist is shared across
 * requests: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so a successful
 * LOAD or a setCurrentPlaylist call must come first.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596345832_77c1229771_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives any one service instance and stays readable through
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it, so once set it stays set for this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last status persisted by setStatus; the broadcasts read this field rather than the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1596345832_77c1229771_PlaylistManager()
  {
    super("Audioplayer_1596345832_77c1229771_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * gets 86400000 ms (one day) in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.action.LOAD", null, context, Audioplayer_1596345832_77c1229771_PlaylistManager.class);
    intent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when it is stale, missing, unreadable or cancelled; a
   * cancelled loader sets no status, so LOADING from onHandleIntent stays. Example: maxAgeMillis
   * 86400000 and a saved timestamp 90000000 ms before now gives age 90000000 > 86400000, so the
   * status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    PlaylistStatus errorStatus;
    try
    {
      // Taken before loading, so time spent reading the file does not count toward the age.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoaderState.ERROR))
      {
        long age = now - this.loader.timestamp;
        // A negative age, meaning a timestamp later than now, is treated as stale as well.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = new Playlist(this.loader, this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
        // broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.loader.state == Playlist.PlaylistLoader.LoaderState.ERROR)
        setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // Must be caught before IOException, which it extends; it maps to NOT_FOUND rather than
      // ERROR_LOADING.
      errorStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(errorStatus);
    return playlist;
  }

  public static String getPrefix()
  {
    return "com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.";
  }

  /**
   * Reads the persisted status, not the instance field, so callers outside this service see it; an
   * absent key yields UNKNOWN, and a stored name that is not an enum constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Every status change goes through here, so the field and the preferences stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  /**
   * A null playlist or a null or empty file name skips straight to ERROR_SAVING. The loader is
   * replaced by one wrapping the playlist; while the status is SAVING, onDestroy leaves it alone.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Sends this.status, so callers must call setStatus with the failure status before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // Like the helpers below, this reads the persisted status and works without a running service.
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a pending or running loader unless a save is in progress, so destroying the service
    // does not interrupt writing a file; a pending or running expander is cancelled regardless.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any cancellation, whether the service flag, the loader or an expander from an earlier
          // EXPAND, turns the result into CANCELLED_LOADING instead of a loaded or not-loaded
          // broadcast.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist get
              // this playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.localBroadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING after a cancelled load.
            notLoadedIntent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the file name is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // Each of the four ids defaults to 0, so the intent has to supply all of them for
          // getStringArray to find the arrays.
          int filesResId = intent.getIntExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME");
          // A null file name passes this test; savePlaylist then reports ERROR_SAVING after
          // expansion.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          Resources resources = getResources();
          if (resources != null)
          {
            // The new playlist keeps the source's id, title, description, author, artwork and
            // category, with tracks built from the four parallel resource arrays.
            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = source.description;
            this.expander.author = source.author;
            this.expander.artwork = source.artwork;
            this.expander.category = source.category;
            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          // Checked after building because CANCEL can flag the expander from the main thread while
          // addTracks runs.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source as the shared current playlist.
            currentPlaylist = playlist;
            expandedIntent.putExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.localBroadcastManager.sendBroadcast(expandedIntent);
            // Saving happens only after the expanded broadcast has gone out, and reports its own
            // saved or error broadcast.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no playlist has been loaded or set, so there is nothing to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.alvaza.beatboxprincesssongsoffline.donate.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach work
    // already running on the worker thread. The CANCEL intent is still queued by the super call
    // and later matches no action in onHandleIntent.
    if ((intent != null) && ("com.alvaza.beatboxprincesssongsoffline.donate.Audioplayer_1596345832_77c1229771.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf leads to onDestroy, which repeats the cancellation checks for pending or running
      // work.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
