/*
 * An Android service that keeps an in-memory map of downloaded audio entries for the selected
 * cache file and drives separate helper services for downloading, saving, loading and updating
 * through intents. The helpers answer with local broadcasts, which four inner receivers handle.
 * The receivers update the shared map, the pending-URI set and the download counter, then relay
 * results to clients as broadcasts of their own. onCreate must run before any broadcast helper,
 * because it sets localBroadcastManager and registers the receivers. A queued download raises a
 * foreground notification, and it is dropped again, after a save if anything changed, once the
 * counter falls back to zero.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public methods through the binder returned by onBind. Started clients
 * send the IntentAction commands that onStartCommand dispatches. Both paths act on currentCache,
 * the map for currentFileName.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Every AudioCacheMap this service creates gets this value as its size argument, and
     * getDefaultCacheSize exposes it inside the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024; // default cache size
    /**
     * Name of the private preferences file, which only markNotFound writes.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * The preference key is this prefix followed by the cache file name, so "songs" is stored
     * under "notfound_songs".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Static, so the registry is shared by every instance and outlives onDestroy. It stays null
     * until the first putCache, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> sCacheMaps = null;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs with a download in flight. The set is created lazily, and every removal site sets it
     * back to null once it is empty, so isPending must check for null first.
     */
    private Set<String> pendingUris;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download queued by download() and lowered when a pending URI finishes, is
     * cancelled or fails. It is clamped at zero, and reaching zero saves the cache if needed and
     * leaves foreground.
     */
    private int activeDownloads;
    /**
     * lastChangeTime is stamped by the status callback and by loads, while lastSaveTime comes from
     * the TIMESTAMP in a save reply. A save is due only while the first is strictly greater.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the save in flight, or "" when there is none. startSaver will not start a second
     * save under the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when there is none. Cancel, not-found and error replies
     * for other names are ignored.
     */
    private String loadingFileName;
    /**
     * The cache file that currentCache belongs to. It is set by switchCache and stays "" until
     * then, and download() stamps it on every request so replies can be matched.
     */
    String currentFileName = "";
    /**
     * When non-empty, the next save reply of any outcome starts a load for this name and then
     * clears it.
     */
    private String queuedFileName = "";

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }


    /**
     * Each call counts one more active download. Every download shares the single notification id,
     * and progress updates reuse that id, so they replace this notification rather than adding new
     * ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the cache map under the file name, or removes it when the map is null.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so nothing is ever stored under "".
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // The map is created on first use. ConcurrentHashMap rejects null keys and values, and the
        // guard above plus the removal branch below keep both out.
        if (sCacheMaps == null) {
            sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        // A null map acts as a delete, which lets callers unregister a name through the same
        // method.
        if (cacheMap != null) {
            sCacheMaps.put(fileName, cacheMap);
        } else {
            sCacheMaps.remove(fileName);
        }
    }

    /**
     * Remembers in the preferences that this cache file was not found.
     */
    private static void markNotFound(Context context, String fileName) {
        // Null or empty names would produce a bare "notfound_" key, so they are skipped.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defensive checks: a null preferences object or editor makes this a silent no-op.
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        // For fileName "songs" this writes "notfound_songs" = true. apply() commits
        // asynchronously, so the call returns before the write reaches disk.
        editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
        editor.apply();
    }

    /**
     * Nothing happens for an empty name or a null map.
     */
    private void startSaver(String fileName, AudioCacheMap currentCache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (currentCache == null) {
            return;
        }
        // A save already running under this name is not restarted. The saver receiver clears
        // savingFileName once any reply for it arrives.
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so getCache(fileName)
        // returns it from then on.
        putCache(fileName, currentCache);
        saveIntent.putExtra(IntentExtras.FILENAME, fileName);
        // The saved reply's TIMESTAMP becomes lastSaveTime. For example, with a change at t=100, a
        // save started at t=200 and another change at t=250, the reply sets lastSaveTime to 200,
        // and 250 > 200 still counts as unsaved.
        saveIntent.putExtra(IntentExtras.TIMESTAMP, System.currentTimeMillis());
        savingFileName = fileName;
        // ContextCompat starts the saver as a foreground service on API 26 and later, and as a
        // plain service below that.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (sCacheMaps == null) {
            return null;
        }
        return sCacheMaps.get(fileName);
    }

    /**
     * Saves under currentFileName only when something changed after the last save. While
     * currentFileName is "", startSaver returns without doing anything.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Called by the map when an entry is removed. A deleted file becomes a DELETED broadcast, and
     * a failed delete becomes an error broadcast carrying the path. This field must stay above
     * currentCache, because field initializers run in textual order and the map below is built
     * with this listener.
     */
    private AudioCacheMap.EntryRemovalListener mapListener =  new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onEntryRemoved(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The initial map has no status listener yet. statusCallback is declared further down and is
     * still null at this point, so onCreate attaches it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.mapListener);
    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    final void saveCache(String id) {
        startSaver(id, currentCache);
    }

    /**
     * Sent when download() finds the file already on disk, so clients learn its path without a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.FROM_URI, fromUri);
        broadcastIntent.putExtra(IntentExtras.TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so equal stamps count as saved. Both start at 0, which means a fresh
     * service reports no changes.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Setters called later mutate this shared builder, so content text set
     * for one download stays until the next caller overwrites it, which is why download() resets
     * it to "". setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example "/a/b/song.mp3" gives "song.mp3", "x\\y.mp3" gives "y.mp3", "dir/" gives "", and
     * null gives "".
     */
    private static String getFileNameOnly(String path) {
        if (path == null) return "";
        int lastSeparator = path.lastIndexOf('/');
        if (lastSeparator < 0) {
            lastSeparator = path.lastIndexOf('\\');
        }
        if (lastSeparator >= 0) {
            int start = lastSeparator + 1;
            path = path.substring(start);
        }
        return path;
    }

    /**
     * ArraySet collapses duplicates, so marking the same URI twice leaves one entry.
     */
    private void markDownloading(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * Handles FileDownloader broadcasts. A reply belongs to the current cache when its
     * AUDIO_CACHE_FILENAME equals currentFileName. Otherwise it is applied here only when
     * currentCache already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        private static final String ACTION_DOWNLOADED = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.DOWNLOADED";
        private static final String ACTION_DOWNLOADING = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.DOWNLOADING";
        private static final String ACTION_PROGRESS = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.PROGRESS";
        private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.CANCELLED";
        private static final String ACTION_DOWNLOADING_ERROR = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentCacheUri = false;
            String cacheFileName = intent.getStringExtra(IntentExtras.AUDIO_CACHE_FILENAME);
            // A null or mismatched file name leaves isCurrentCacheUri false, so the hasItem
            // lookups below decide instead.
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                isCurrentCacheUri = true;
            }
            // This test is not chained with else to the DOWNLOADED test below. Both tests run, but
            // a single action can match only one of them.
            if (FileDownloaderReceiver.ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheUri || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(IntentExtras.TO_PATH);
                    // setStatus goes through the map, which calls statusCallback when the status
                    // changes; that stamps lastChangeTime and broadcasts the change.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if (FileDownloaderReceiver.ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheUri || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(IntentExtras.TO_PATH);
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // If the request asked for autoplay, the caller's PendingIntent is fired.
                        // A cancelled PendingIntent is ignored, and the download still counts as
                        // finished.
                        if (intent.getBooleanExtra(IntentExtras.AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(IntentExtras.AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Pending is read before the URI is removed below, since the removal would
                        // make isPending return false.
                        boolean isPending = (isCurrentCacheUri || isPending(fromUri));
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only pending downloads lower the counter. At zero the cache is saved if
                        // it changed, and stopForeground(true) also removes the notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is forwarded to AudioCacheUpdater so that
                    // file's record is updated as well. This runs even when the URI is also in
                    // currentCache, in which case both maps are marked.
                    if (!isCurrentCacheUri) {
                        String toPath = intent.getStringExtra(IntentExtras.TO_PATH);
                        // The forward needs all three: the cache file name, the URI and the target
                        // path.
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    IntentAction.AUDIOCACHEUPDATER_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT when present. The key and path are then added under
                            // the names the updater uses.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(IntentExtras.AUDIO_CACHE_FILENAME, cacheFileName);
                            updaterIntent.putExtra(IntentExtras.KEY, fromUri);
                            updaterIntent.putExtra(IntentExtras.PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (FileDownloaderReceiver.ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheUri || currentCache.hasItem(fromUri))) {
                    long progress = intent.getLongExtra(IntentExtras.PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(IntentExtras.TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(IntentExtras.TO_PATH);
                    String filePart = "";
                    if (toPath != null) {
                        filePart = getFileNameOnly(toPath);
                    }
                    // The long byte counts are narrowed to int for setProgress. For example total
                    // 5,000,000 with progress 1,250,000 draws the bar at 25%.
                    Notification notification = getNotificationBuilder().setContentText(filePart).
                            setProgress((int)total, (int)progress, false).
                            build();
                    // Posting under the foreground id replaces the current download notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (FileDownloaderReceiver.ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheUri || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean isPending = (isCurrentCacheUri || isPending(fromUri));
                    if (isPending) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (FileDownloaderReceiver.ACTION_DOWNLOADING_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheUri || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(IntentExtras.ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(IntentAction.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(IntentExtras.FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean isPending = (isCurrentCacheUri || isPending(fromUri));
                    if (isPending) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.FROM_URI, fromUri);
        broadcastIntent.putExtra(IntentExtras.TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.FROM_URI, fromUri);
        broadcastIntent.putExtra(IntentExtras.TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callers pass a cache file name, which travels in the FILENAME extra.
     */
    final void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.FILENAME, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE extra and no message, for failures that have no detail.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the same action as broadcastError but adds ERROR_MESSAGE, with the URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.ERROR_MESSAGE, message);
        broadcastIntent.putExtra(IntentExtras.FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null-safe: a null set or a null URI counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingUris != null && fromUri != null && pendingUris.contains(fromUri));
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.FROM_URI, fromUri);
        broadcastIntent.putExtra(IntentExtras.TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a load reply has been applied to the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(IntentExtras.FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * With no map registered for fileName, a fresh empty map becomes current at once, and
     * loadCache asks the loader to fill it later. The previous map's entries are not carried into
     * it. An already registered map gets this service's listeners and, when merge is set, the
     * current entries; the identity check keeps a map from merging into itself.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap newMap = getCache(fileName);
        if (newMap == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            currentCache.statusChangeListener = statusCallback;
            putCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            newMap.entryRemovalListener = this.mapListener;
            newMap.statusChangeListener = statusCallback;
            if (merge && currentCache != null && newMap != currentCache) {
                newMap.mergeFrom(currentCache);
            }
            currentCache = newMap;
        }
        // currentFileName is set last, so it names the map that was just made current.
        currentFileName = fileName;
    }

    /**
     * Returns true without touching the counter if the URI is already pending. Only a call that
     * queues a download shows the notification and raises activeDownloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean startService, PendingIntent pendingIntent) {
        // A URI already pending counts as queued, so a repeated request starts no second download.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry flagged cached whose file still exists ends here with
            // READY and an ALREADY_IN_CACHE broadcast. If the flag is set but the file is gone,
            // the request falls through and downloads again.
            if (! overwrite) {
                if (currentCache.isCached(fromUri)) {
                    String filePath = currentCache.getFilePath(fromUri);
                    if (new File(filePath).exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        return (true);
                    }
                }
            }
            // Without a network, nothing is changed and the method returns false.
            if (NetworkUtil.isAvailable()) {
                Notification notification = getNotificationBuilder().setContentText("").
                        build();
                // The service goes foreground before the downloader starts, so the counter is
                // already raised when the first reply arrives.
                startForegroundNotification(notification);
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The result of mkdirs is not checked; it returns false when the directory already
                // exists.
                new File(currentCache.getDirectory()).mkdirs();
                String filePath = currentCache.newFilePath(fromUri);
                currentCache.setFilePath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(IntentExtras.FROM_URI, fromUri);
                // The path is read back from the map, so the downloader writes to the path stored
                // for this URI.
                intent.putExtra(IntentExtras.TO_PATH, currentCache.getFilePath(fromUri));
                intent.putExtra(IntentExtras.ACCEPT_HEADER, "audio/*");
                intent.putExtra(IntentExtras.AUTOPLAY, startService);
                // Tags the request with the current cache file, which FileDownloaderReceiver
                // compares to recognize replies for the current map.
                intent.putExtra(IntentExtras.AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(IntentExtras.TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(IntentExtras.AUTOPLAY_INTENT, pendingIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra(IntentExtras.OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(IntentExtras.UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(intent);
                // Marking after startService makes isPending true for later requests. A true
                // result means queued, not finished.
                markDownloading(fromUri);
                return (true);
            }
        }
        // False is returned for a null or empty URI, a null map, or no network.
        return (false);
    }

    /**
     * Same as download() with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadOrQueue(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a null map, an empty URI, no network, or an entry not flagged cached. A
     * true result means the delete was started or settled, not that a file was removed.
     */
    public final boolean deleteCached(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (! NetworkUtil.isAvailable()) {
            return false;
        }
        if (currentCache.isCached(fromUri)) {
            final String filePath = currentCache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                // An existing file is deleted on a FileDeleteTask, and the flags change only in
                // its callback. A file already missing has its flag cleared at once. An empty
                // stored path changes nothing but still returns true.
                if (new File(filePath).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                currentCache.setCached(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The accessors below read or write currentCache. After onDestroy sets it to null, they return
     * "", false or CacheItem.empty(), or do nothing.
     */
    public final String getEntryFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Checks the cached flag, so an item that is known but not downloaded gives false.
     */
    public final boolean containsEntry(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            if (currentCache.isCached(fromUri)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for any item the map holds, whether or not it is downloaded.
     */
    public final boolean hasEntry(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            if (currentCache.hasItem(fromUri)) {
                result = true;
            }
        }
        return result;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getEntryFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    public final void setEntryFlag(String fromUri, boolean flagValue) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, flagValue);
        }
    }

    /**
     * The map's value setters below may trigger statusCallback when they change a status.
     */
    public final void setEntryValue(String fromUri, int entryValue) {
        if (currentCache != null) {
            currentCache.setValue(fromUri, entryValue);
        }
    }

    public final void setEntryStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setEntryStatusWithValue(String fromUri, int entryValue, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setValueAndStatus(fromUri, entryValue, status);
        }
    }

    /**
     * Every status change from the map stamps lastChangeTime, so the next saveIfChanged writes it.
     * It also broadcasts the change and forwards it to statusListener when one is set.
     */
    private CacheManager.CacheStatusListener statusCallback = new CacheManager.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private CacheStatusListener statusListener;

    final void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentAction.BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name.
        broadcastIntent.putExtra(IntentExtras.STATUS, status.name());
        broadcastIntent.putExtra(IntentExtras.FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        String cacheDir = "";
        if (currentCache != null) {
            cacheDir = currentCache.getDirectory();
        }
        return cacheDir;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads whose cache file was not current. SAVED
     * always broadcasts DOWNLOADED, and only a pending key affects the counter. CANCELLED and
     * ERROR send no client broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheUpdaterReceiver.ACTION_SAVED.equals(action)) {
                String key = intent.getStringExtra(IntentExtras.KEY);
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra(IntentExtras.PATH);
                    // The autoplay PendingIntent arrives through the updater here. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(IntentExtras.AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(IntentExtras.AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Pending is read before the key leaves the set, since the removal would make
                    // it false.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(IntentExtras.KEY);
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String key = intent.getStringExtra(IntentExtras.KEY);
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        private static final String ACTION_SAVED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.broadcast.SAVED";
        private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.broadcast.CANCELLED";
        private static final String ACTION_ERROR = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.broadcast.ERROR";
    }

    /**
     * Extra keys shared by this service, its helper services and its clients.
     */
    public final static class IntentExtras {
        public static final String FILENAME = "com.example.beatboxprincesssongsoffline.donate.extra.FILENAME";
        public static final String FILE = "com.example.beatboxprincesssongsoffline.donate.extra.FILE";
        public static final String FROM_URI = "com.example.beatboxprincesssongsoffline.donate.extra.FROM_URI";
        public static final String TO_PATH = "com.example.beatboxprincesssongsoffline.donate.extra.TO_PATH";
        public static final String ACCEPT_HEADER = "com.example.beatboxprincesssongsoffline.donate.extra.ACCEPT_HEADER";
        public static final String AUTOPLAY = "com.example.beatboxprincesssongsoffline.donate.extra.AUTOPLAY";
        public static final String AUTOPLAY_INTENT = "com.example.beatboxprincesssongsoffline.donate.extra.AUTOPLAY_INTENT";
        public static final String PROGRESS_BYTES = "com.example.beatboxprincesssongsoffline.donate.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.example.beatboxprincesssongsoffline.donate.extra.TOTAL_BYTES";
        public static final String AUDIO_CACHE_FILENAME = "com.example.beatboxprincesssongsoffline.donate.extra.AUDIO_CACHE_FILENAME";
        public static final String TIMESTAMP = "com.example.beatboxprincesssongsoffline.donate.extra.TIMESTAMP";
        public static final String ERROR_MESSAGE = "com.example.beatboxprincesssongsoffline.donate.extra.ERROR_MESSAGE";
        public static final String OVERWRITE = "com.example.beatboxprincesssongsoffline.donate.extra.OVERWRITE";
        public static final String KEY = "com.example.beatboxprincesssongsoffline.donate.extra.KEY";
        public static final String PATH = "com.example.beatboxprincesssongsoffline.donate.extra.PATH";
        public static final String UNACCEPTABLE_MIME_TYPES = "com.example.beatboxprincesssongsoffline.donate.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String STATUS = "com.example.beatboxprincesssongsoffline.donate.extra.STATUS";
        public static final String ONLY_IF_CHANGED = "com.example.beatboxprincesssongsoffline.donate.extra.ONLY_IF_CHANGED";
        /**
         * Package-private: only code in this package may set or read the merge-and-delete flag on
         * loader intents.
         */
        static final String MERGE_AND_DELETE = "com.example.beatboxprincesssongsoffline.donate.extra.MERGE_AND_DELETE";
    }
    /**
     * START has no branch in onStartCommand, so it only starts the service. SET_ITEM is accepted
     * and does nothing.
     */
    public final static class IntentAction {
        public static final String START = "com.example.beatboxprincesssongsoffline.donate.AudioCache.action.START";
        public static final String DOWNLOAD = "com.example.beatboxprincesssongsoffline.donate.AudioCache.action.DOWNLOAD";
        public static final String SAVE_CACHE = "com.example.beatboxprincesssongsoffline.donate.AudioCache.action.SAVE_CACHE";
        public static final String LOAD_CACHE = "com.example.beatboxprincesssongsoffline.donate.AudioCache.action.LOAD_CACHE";
        public static final String DELETE = "com.example.beatboxprincesssongsoffline.donate.AudioCache.action.DELETE";
        public static final String SET_ITEM = "com.example.beatboxprincesssongsoffline.donate.AudioCache.action.SET_ITEM";

        /**
         * Private broadcast names can be used by name only inside this outer class; the public
         * ones are visible to clients.
         */
        private static final String BROADCAST_STATUS_CHANGE = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.STATUS_CHANGE";
        public static final String BROADCAST_DOWNLOADED = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.DOWNLOADED";
        private static final String BROADCAST_DOWNLOADING = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.DOWNLOADING";
        private static final String BROADCAST_DELETED = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.DELETED";
        public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE";
        private static final String BROADCAST_LOADED = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.LOADED";
        private static final String BROADCAST_SAVED = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.SAVED";
        private static final String BROADCAST_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.CANCELLED";
        private static final String BROADCAST_ERROR = "com.example.beatboxprincesssongsoffline.donate.AudioCache.broadcast.ERROR";

        private static final String AUDIOCACHEUPDATER_SET_DOWNLOADED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED";
    }

    /**
     * Replies for any name other than savingFileName are ignored. A saved reply sets lastSaveTime
     * to the time the save was started, so changes made while it ran stay unsaved. All three
     * outcomes free the save slot and start a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheSaverReceiver.ACTION_SAVED.equals(action)) {
                String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    lastSaveTime = intent.getLongExtra(IntentExtras.TIMESTAMP, 0);
                    broadcastSaved(cacheFileName);
                    savingFileName = "";
                    // Whatever the outcome, the queued load starts only after the save slot is
                    // freed, so a load never overlaps a save reply.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (AudioCacheSaverReceiver.ACTION_CANCELLED.equals(action)) {
                String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (AudioCacheSaverReceiver.ACTION_ERROR.equals(action)) {
                String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        private static final String ACTION_SAVED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheSaver.broadcast.SAVED";
        private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheSaver.broadcast.CANCELLED";
        private static final String ACTION_ERROR = "com.example.beatboxprincesssongsoffline.donate.AudioCacheSaver.broadcast.ERROR";

    }

    /**
     * Sent after a save reply matching savingFileName arrives.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(IntentAction.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtras.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader replies. A plain load applies only to the file that is currently
     * selected; for another file the reply only ends the load. A MERGE_AND_DELETE load folds
     * another file's entries into the current map and then forgets that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheLoaderReceiver.ACTION_LOADED.equals(action)) {
                String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
                boolean merge = false;
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(IntentExtras.MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merge-and-delete applies only to a file other than the current one. A
                        // reply for the current file does nothing here.
                        if (! cacheFileName.equals(currentFileName)) {
                            // If no map is registered under that name, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap newCache = getCache(cacheFileName);
                            if (newCache != null) {
                                newCache.entryRemovalListener = mapListener;
                                newCache.statusChangeListener = statusCallback;
                                // The current entries are merged into the loaded map, which then
                                // replaces the current map and is registered under
                                // currentFileName.
                                if (newCache != currentCache && currentCache != null) {
                                    newCache.mergeFrom(currentCache);
                                }
                                currentCache = newCache;
                                putCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted whatever the task reports.
                                File cacheFile = getFileStreamPath(cacheFileName);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // the merged cache file is dropped either way
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // The merged file is recorded as not found and dropped from the
                                // registry, so getCache no longer returns it.
                                markNotFound(AudioCacheService.this, cacheFileName);
                                if (sCacheMaps != null) {
                                    sCacheMaps.remove(cacheFileName);
                                }
                                merge = true;
                            }
                        }
                    } else {
                        // A plain load for the current file is applied. A plain load for another
                        // file only ends the in-flight load, with no broadcast.
                        if (cacheFileName.equals(currentFileName)) {
                            merge = true;
                        } else if (cacheFileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                    if (merge) {
                        if (!mergeAndDelete) {
                            // switchCache with merge makes the map registered under this name
                            // current and folds the previous current entries into it.
                            switchCache(cacheFileName, true);
                            if (cacheFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                        }
                        // The load counts as a change, so the merged result is saved by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // loadingFileName is cleared only for a plain load, so a merge-and-delete
                        // reply does not end an unrelated load in flight.
                        if (!mergeAndDelete) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if (AudioCacheLoaderReceiver.ACTION_CANCELLED.equals(action)) {
                // Only the load in flight is reported as cancelled.
                String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if (AudioCacheLoaderReceiver.ACTION_FILE_NOT_FOUND.equals(action)) {
                String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(IntentExtras.MERGE_AND_DELETE, false);
                // For merge-and-delete, a missing file is only recorded in the preferences;
                // markNotFound skips a null name. A plain load for the file in flight gets an
                // error broadcast instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (AudioCacheLoaderReceiver.ACTION_ERROR.equals(action)) {
                String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(IntentExtras.MERGE_AND_DELETE, false);
                // Merge-and-delete errors are dropped silently.
                if (! mergeAndDelete) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

        private static final String ACTION_LOADED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.LOADED";
        private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.CANCELLED";
        private static final String ACTION_FILE_NOT_FOUND = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        private static final String ACTION_ERROR = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.ERROR";

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // unbound.
        return (true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers registered below and every broadcast helper use this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the builder's CHANNEL_ID refers to
        // this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(mChannel);
        }
        // A missing map or the shared EMPTY map is replaced by a fresh map, so statusCallback is
        // never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        // The callback is attached here because it was still null when currentCache was
        // initialized.
        currentCache.statusChangeListener = statusCallback;
        // Each receiver is registered at most once. The save and load slots are reset to "" when
        // their receivers register.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.ACTION_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.ACTION_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.ACTION_PROGRESS);
            filter.addAction(FileDownloaderReceiver.ACTION_CANCELLED);
            filter.addAction(FileDownloaderReceiver.ACTION_DOWNLOADING_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.ACTION_SAVED);
            filter.addAction(AudioCacheSaverReceiver.ACTION_CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.ACTION_LOADED);
            filter.addAction(AudioCacheLoaderReceiver.ACTION_FILE_NOT_FOUND);
            filter.addAction(AudioCacheLoaderReceiver.ACTION_CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.ACTION_SAVED);
            filter.addAction(AudioCacheUpdaterReceiver.ACTION_CANCELLED);
            filter.addAction(AudioCacheUpdaterReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no replies arrive during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is reset before the final save, so the duplicate check in startSaver
            // cannot block it.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current map if it changed, but this instance no longer receives the reply.
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry, where it would
        // otherwise call into this destroyed service.
        if (currentCache != null) {
            currentCache.statusChangeListener = null;
            currentCache.entryRemovalListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * A load already in flight for the same name is not restarted. Starting another name replaces
     * loadingFileName, so replies for the earlier load no longer match.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (!cacheFileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(IntentExtras.FILENAME, cacheFileName);
                loadingFileName = cacheFileName;
                startService(loadIntent);
                // Starting the queued file's load clears the queue, so a later save reply cannot
                // load it twice.
                if (cacheFileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no file name is given. If
        // both are empty, startSaver or loadCache returns without doing anything.
        if (action.equals(IntentAction.SAVE_CACHE)) {
            String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, a save runs only while lastChangeTime is greater than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(IntentExtras.ONLY_IF_CHANGED, false);
            if (! onlyIfChanged || hasChangedSinceSave()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals(IntentAction.LOAD_CACHE)) {
            String cacheFileName = intent.getStringExtra(IntentExtras.FILENAME);
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            loadCache(cacheFileName);
        } else if (action.equals(IntentAction.SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(IntentAction.DOWNLOAD)) {
            String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);
            boolean overwrite = intent.getBooleanExtra(IntentExtras.OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(IntentExtras.AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(IntentExtras.AUTOPLAY_INTENT);
            // The boolean result is dropped, so a failed request from an intent shows only through
            // the absence of broadcasts.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(IntentAction.DELETE)) {
            String fromUri = intent.getStringExtra(IntentExtras.FROM_URI);
            deleteCached(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return (Service.START_NOT_STICKY);
    }

}
