/*
 * Every accessor that touches the entries locks the map itself, so one instance can be shared
 * across threads. Setters create entries on demand, and any put can push out the least recently
 * touched one. save writes entries in their current access order, so a load of that file rebuilds
 * the same recency.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by uri, at most maxSize of them: the least recently used leaves first, its
 * file is deleted and the removal listener hears whether that worked. Saved as one line an
 * entry: uri, file path, cached flag, value and status, separated by tabs.
 */
public class AudioCacheMap {
    public interface EntryRemovalListener {
        void onEntryRemoved(String fromUri, String filePath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final String DIRECTORY = "Android/data/com.alvaza.beatboxprincesssongsoffline.donate/files/audio";

    EntryRemovalListener entryRemovalListener;
    CacheManager.CacheStatusListener statusChangeListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, EntryRemovalListener listener) {
        entryRemovalListener = listener;
        // The third argument true orders entries by access, so get and put move an entry to the
        // end. For example, with maxSize 2, putting a and b, reading a and then putting c evicts
        // b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                // Counts as deleted when the file is already gone or delete succeeds; the entry
                // leaves the map either way, since the method returns true.
                boolean deleted = !file.exists() || file.delete();
                if (entryRemovalListener != null) {
                    entryRemovalListener.onEntryRemoved(eldest.getKey(), eldest.getValue().filePath, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Every setter goes through here, so setting a field on an unknown uri adds an entry, which
     * can evict another.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh empty item that is not stored, so changes made to it never
        // reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    public String getFileName(String uri) {
        return getItem(uri).getFileName();
    }

    /** The app's own folder on the device's storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /** A path under getDirectory() that no other entry has, ending in the uri's file name. */
    public String newFilePath(String uri) {
        // Keeps the text after the last slash and turns each character other than a letter, digit,
        // dot, underscore or dash into an underscore, so a uri ending in /my song.mp3 gives
        // my_song.mp3 behind a random UUID and an underscore.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), UUID.randomUUID() + "_" + name).getPath();
    }

    public synchronized void setValue(String uri, int value) {
        item(uri).value = value;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener is called after the lock is released, so it runs without holding the map.
        if (statusChangeListener != null) {
            statusChangeListener.onStatusChanged(uri, status);
        }
    }

    public void setValueAndStatus(String uri, int value, CacheItem.CacheStatus status) {
        setValue(uri, value);
        setStatus(uri, status);
    }

    /** Takes the other map's entries that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together; both maps then share the same CacheItem
        // objects.
        synchronized (other) {
            others = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.uri)) {
                    items.put(item.uri, item);
                }
            }
        }
    }

    synchronized void save(File file) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (CacheItem item : items.values()) {
                // A tab or line break inside uri or filePath would change the field count and make
                // load reject the line.
                writer.write(item.uri + "\t" + item.filePath + "\t" + item.cached + "\t" + item.value + "\t" + item.status.name() + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /** A missing file throws FileNotFoundException. */
    synchronized void load(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so a line whose status is empty still
                // splits into five fields and then fails in valueOf.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = item(fields[0]);
                item.filePath = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.value = Integer.parseInt(fields[3]);
                item.status = CacheItem.CacheStatus.valueOf(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
    }
}
