/*
 * A subclass implements onHandleIntent. IntentService queues each start request, runs the requests
 * in order on one worker thread and stops the service once the queue is empty. onDestroy sets the
 * cancelled flag, and the worker checks it between steps.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of AudioCacheService's helpers (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater): one job at a time on a worker thread, in the foreground since they may be
 * started as foreground services, and replies as local broadcasts that carry the request's
 * extras. A stop while a job runs marks it cancelled.
 */
public abstract class CacheTaskService extends IntentService {
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Volatile, so the worker thread sees the value that onDestroy writes without any other
     * locking.
     */
    volatile boolean cancelled;

    public CacheTaskService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Posted in onCreate, before any request is handled, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        startForeground(R.id.audio_cache_task_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name)).setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Sends the action with every extra of the request. */
    final void reply(Intent request, String action) {
        reply(request, action, new Intent());
    }

    /** As above, with the extras of extras added over the request's. */
    final void reply(Intent request, String action, Intent extras) {
        // Extras added later win, so a key in extras overrides the request's value for that key.
        Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
