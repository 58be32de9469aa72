/*
 * Runs on CacheTaskService's worker thread. It looks up the map that AudioCacheService holds under
 * the request's file name and writes it to the file of that name in the app's private files.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, then sends SAVED, ERROR, or
 * CANCELLED when stopped first.
 */
public class AudioCacheSaver extends CacheTaskService {
    private static final String ACTION_SAVED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.example.beatboxprincesssongsoffline.donate.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.IntentExtras.FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // A stop that came before this point skips the write.
        if (cancelled) {
            reply(intent, ACTION_CANCELLED);
            return;
        }
        try {
            if (map == null) {
                // A name with no registered map is turned into an exception so it gets the same
                // ERROR reply as a failed write.
                throw new IOException("No cache map under " + fileName);
            }
            map.save(getFileStreamPath(fileName));
            reply(intent, ACTION_SAVED);
        } catch (IOException e) {
            reply(intent, ACTION_ERROR);
        }
    }
}
