/*
 * A plain mutable record whose public fields AudioCacheMap fills and reads; a new item has an
 * empty uri and path, is not cached, holds value 0 and is READY.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import java.io.File;

/**
 * One entry of an AudioCacheMap: the file that an audio uri is cached in.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String uri = "";
    public String filePath = "";
    public boolean cached;
    public int value;
    public CacheStatus status = CacheStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFileName() {
        return new File(filePath).getName();
    }
}
