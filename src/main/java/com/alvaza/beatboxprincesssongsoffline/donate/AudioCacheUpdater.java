/*
 * Handles one request at a time on CacheTaskService's worker thread and drops every action other
 * than SET_DOWNLOADED without a reply. It prefers the map that AudioCacheService holds for the
 * file name, so the map in memory and the file agree. Without one, it builds a map from the file,
 * or starts empty when the file does not exist yet.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file itself), saves that file and sends SAVED, or ERROR / CANCELLED.
 */
public class AudioCacheUpdater extends CacheTaskService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_SAVED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.example.beatboxprincesssongsoffline.donate.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.IntentExtras.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.IntentExtras.KEY);
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Without the file there is nothing to load, and the save below creates it.
                if (file.exists()) {
                    map.load(file);
                }
            }
            // The key is updated before the stop check, so a cancelled run still changes a
            // registered map in memory and only skips the save.
            map.setFilePath(key, intent.getStringExtra(AudioCacheService.IntentExtras.PATH));
            map.setCached(key, true);
            if (cancelled) {
                reply(intent, ACTION_CANCELLED);
                return;
            }
            map.save(file);
            reply(intent, ACTION_SAVED);
        } catch (IOException e) {
            reply(intent, ACTION_ERROR);
        }
    }
}
