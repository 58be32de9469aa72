/*
 * Declares only the nested listener that AudioCacheMap.setStatus calls with an entry's uri and new
 * status.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

/**
 * A keeper of cached audio files whose entries' status changes can be listened to.
 */
public interface CacheManager {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
