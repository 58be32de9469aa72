/*
 * Runs one download per intent on the CacheTaskService worker. It announces the start, may keep a
 * file that is already there, checks the HTTP status and content type, then streams the body into
 * the target while copy sends progress. Every outcome goes back through reply with the original
 * intent. Any failure deletes the target, so no partial file stays behind. copy polls the
 * inherited cancelled flag between reads, which is how a cancel ends a download as CANCELLED.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, reporting DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR (with
 * ERROR_MESSAGE) or CANCELLED.
 */
public class FileDownloader extends CacheTaskService {
    private static final String ACTION_DOWNLOADED = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.example.beatboxprincesssongsoffline.donate.FileDownloader.broadcast.ERROR";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.IntentExtras.FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.IntentExtras.TO_PATH));
        // DOWNLOADING goes out first, even when the existing file is then kept unchanged.
        reply(intent, ACTION_DOWNLOADING);
        // Without OVERWRITE, a file already there is kept.
        if (!intent.getBooleanExtra(AudioCacheService.IntentExtras.OVERWRITE, false) && target.exists()) {
            reply(intent, ACTION_DOWNLOADED);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.IntentExtras.ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 pass, while 304 or 404
            // throw and end in ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.IntentExtras.UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, lowercased, so "Text/HTML;
            // charset=utf-8" is looked up as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // getContentLength is -1 when the server sends no length, and total is then -1 in the
            // PROGRESS extras.
            if (!copy(intent, connection.getInputStream(), target, connection.getContentLength())) {
                target.delete();
                reply(intent, ACTION_CANCELLED);
                return;
            }
            reply(intent, ACTION_DOWNLOADED);
        } catch (IOException e) {
            target.delete();
            // The exception message travels in ERROR_MESSAGE; the status and content type checks
            // above build theirs with the address included.
            reply(intent, ACTION_ERROR, new Intent().putExtra(AudioCacheService.IntentExtras.ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Writes the stream into the file, sending PROGRESS now and then; false when cancelled. */
    private boolean copy(Intent intent, InputStream in, File target, long total) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastProgress = 0;
            for (int count; (count = in.read(buffer)) > 0; ) {
                // Checked after a read but before its bytes are written, so a cancel leaves a
                // partial file, which the caller then deletes.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                // lastProgress starts at 0, so the first chunk always reports. After that there is
                // at most one PROGRESS per 500 ms, plus one when done reaches total. A 20000 byte
                // body read as 8192, 8192 and 3616 reports at 8192 and at 20000, and at 16384 only
                // if 500 ms have passed.
                if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                    lastProgress = System.currentTimeMillis();
                    reply(intent, ACTION_PROGRESS, new Intent().putExtra(AudioCacheService.IntentExtras.PROGRESS_BYTES, done)
                            .putExtra(AudioCacheService.IntentExtras.TOTAL_BYTES, total));
                }
            }
            return true;
        } finally {
            // Both streams close even when read or write throws, before the caller deletes the
            // target.
            out.close();
            in.close();
        }
    }
}
