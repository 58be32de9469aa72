/*
 * Runs on CacheTaskService's worker thread. It reads the file name from the request and parses the
 * file of that name in the app's private files into a fresh map, which has the default size and no
 * removal listener. Only after a successful load that no stop has overtaken does it publish the
 * map through AudioCacheService.putCache and reply.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and sends LOADED,
 * or FILE_NOT_FOUND, ERROR, or CANCELLED when stopped first.
 */
public class AudioCacheLoader extends CacheTaskService {
    private static final String ACTION_LOADED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_FILE_NOT_FOUND = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_ERROR = "com.example.beatboxprincesssongsoffline.donate.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.IntentExtras.FILENAME);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            // FileNotFoundException extends IOException, so its catch must come first to tell a
            // missing file from a broken one.
            map.load(getFileStreamPath(fileName));
        } catch (FileNotFoundException e) {
            reply(intent, ACTION_FILE_NOT_FOUND);
            return;
        } catch (IOException e) {
            reply(intent, ACTION_ERROR);
            return;
        }
        // The stop check comes after the load, so a map read while the service was being stopped
        // is thrown away, not registered.
        if (cancelled) {
            reply(intent, ACTION_CANCELLED);
            return;
        }
        AudioCacheService.putCache(fileName, map);
        reply(intent, ACTION_LOADED);
    }
}
