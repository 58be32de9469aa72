/*
 * Drives AudioCacheService in Robolectric against a FileServer that serves a temporary folder. It
 * covers one-time downloads, failed downloads, deletion, saving and loading cache files, downloads
 * aimed at another cache file, and eviction in a size-bounded AudioCacheMap. Helper services that
 * get started are run through Hosts or built by hand.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.FileServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FileServer server;
	private AudioCacheService cache;
	/**
	 * Compared byte for byte with the downloaded file, so the content does not need to be audio.
	 */
	private final byte[] beat = "not really an mp3".getBytes();

	@Before
	public void serveFiles() throws Exception
	{
		Files.write(new File(folder.getRoot(), "beat.mp3").toPath(), beat);
		// Served to check that an HTML answer also ends in an error.
		Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
		server = new FileServer(folder.getRoot());
		// Each test gets a new service over a new folder.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void stopServer()
	{
		// The LocalBroadcastManager outlives the test: a service left up would answer the next test's broadcasts.
		cache.onDestroy();
		server.close();
	}

	private void download(String uri) throws Exception
	{
		cache.onStartCommand(new Intent(AudioCacheService.IntentAction.DOWNLOAD).putExtra(AudioCacheService.IntentExtras.FROM_URI, uri), 0, 1);
		Hosts.runStarted();
	}

	@Test
	public void downloadCachesTheFileOnce() throws Exception
	{
		String uri = server.url("beat.mp3");
		download(uri);
		Hosts.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADED);
		assertEquals(true, cache.containsEntry(uri));
		assertArrayEquals(beat, Files.readAllBytes(new File(cache.getEntryFilePath(uri)).toPath()));
		// The second request is answered from the cache, which the three checks below confirm
		// through status, started services and foreground state.
		download(uri);
		assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
		assertEquals(null, Hosts.nextStarted());
		assertEquals(true, shadowOf(cache).isForegroundStopped());
		// A later download that completes still saves the selected cache file.
		cache.switchCache("selected.cache", false);
		Hosts.runStarted();
		download(uri);
		Hosts.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADED);
		// Run again for the save that the finished download sets off, and then its file is
		// awaited.
		Hosts.runStarted();
		Hosts.waitFor(() -> cache.getFileStreamPath("selected.cache").length() > 0);
	}

	@Test
	public void missingOrHtmlAnswersEndInError() throws Exception
	{
		for(String uri : new String[] { server.url("gone.mp3"), server.url("page.html") })
		{
			download(uri);
			// FileDownloader deletes its target on any failure, which the exists check confirms
			// for both the missing file and the HTML page.
			Hosts.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.ERROR);
			assertEquals(false, new File(cache.getEntryFilePath(uri)).exists());
		}
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String uri = server.url("beat.mp3");
		download(uri);
		Hosts.waitFor(() -> cache.containsEntry(uri));
		File file = new File(cache.getEntryFilePath(uri));
		cache.onStartCommand(new Intent(AudioCacheService.IntentAction.DELETE).putExtra(AudioCacheService.IntentExtras.FROM_URI, uri), 0, 2);
		// The entry goes away asynchronously, so the test waits for that before checking the file.
		Hosts.waitFor(() -> !cache.containsEntry(uri));
		assertEquals(false, file.exists());
	}

	@Test
	public void savedCacheComesBackThroughTheLoader() throws Exception
	{
		String uri = server.url("beat.mp3");
		download(uri);
		Hosts.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADED);
		cache.onStartCommand(new Intent(AudioCacheService.IntentAction.SAVE_CACHE).putExtra(AudioCacheService.IntentExtras.FILENAME, "saved.cache"), 0, 2);
		// The SAVE_CACHE command starts an AudioCacheSaver, which is run here by hand so the file
		// exists right after.
		Intent save = Hosts.nextStarted();
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		assertEquals(true, cache.getFileStreamPath("saved.cache").length() > 0);
		// A change made before the saver's reply arrives is still unsaved afterwards.
		Thread.sleep(2);
		cache.setEntryStatus(uri, CacheItem.CacheStatus.READY);
		// Idling the main looper runs whatever is queued on the main thread before the next
		// command.
		shadowOf(Looper.getMainLooper()).idle();
		cache.onStartCommand(new Intent(AudioCacheService.IntentAction.SAVE_CACHE).putExtra(AudioCacheService.IntentExtras.FILENAME, "saved.cache")
				.putExtra(AudioCacheService.IntentExtras.ONLY_IF_CHANGED, true), 0, 3);
		// A saver starts even with ONLY_IF_CHANGED, because the entry changed after the save.
		assertNotNull(Hosts.nextStarted());
		// Loading a file that is not the selected one still lets it be loaded again later.
		for(int i = 0; i < 2; i++)
		{
			// Each of the two passes must start a loader, so the second load is not refused.
			cache.onStartCommand(new Intent(AudioCacheService.IntentAction.LOAD_CACHE).putExtra(AudioCacheService.IntentExtras.FILENAME, "saved.cache"), 0, 4);
			Intent load = Hosts.nextStarted();
			assertNotNull(load);
			Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A new process: no map is registered under the name.
		AudioCacheService.putCache("saved.cache", null);
		// A service created after the map was cleared has to read saved.cache from disk.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.switchCache("saved.cache", false);
		Hosts.runStarted();
		Hosts.waitFor(() -> fresh.containsEntry(uri));
		// The reloaded entry points at the same downloaded file.
		assertEquals(cache.getEntryFilePath(uri), fresh.getEntryFilePath(uri));
		fresh.onDestroy();
	}

	@Test
	public void downloadForAnotherCacheFileGoesIntoThatFile() throws Exception
	{
		String uri = server.url("beat.mp3");
		String path = new File(folder.getRoot(), "copy.mp3").getPath();
		// FileDownloader is started directly, with AUDIO_CACHE_FILENAME set and an explicit
		// TO_PATH outside the cache.
		Intent intent = new Intent(cache, FileDownloader.class).putExtra(AudioCacheService.IntentExtras.FROM_URI, uri)
				.putExtra(AudioCacheService.IntentExtras.TO_PATH, path).putExtra(AudioCacheService.IntentExtras.AUDIO_CACHE_FILENAME, "other.cache");
		Hosts.start(FileDownloader.class, intent);
		// Waits for the download to start another service, then runs it; after that, other.cache
		// gains content.
		Hosts.waitFor(() -> shadowOf(cache.getApplication()).peekNextStartedService() != null);
		Hosts.runStarted();
		File other = cache.getFileStreamPath("other.cache");
		Hosts.waitFor(() -> other.length() > 0);
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.load(other);
		assertEquals(path, map.getFilePath(uri));
		// The entry lands only in other.cache's map; the running service's own cache has none.
		assertEquals(true, map.isCached(uri) && !cache.hasEntry(uri));
	}

	@Test
	public void sizeBoundEvictsAndDeletesTheOldestFile() throws Exception
	{
		List<String> removed = new ArrayList<String>();
		// The bound is 2 entries; the listener records each eviction as the address and whether
		// its file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, filePath, deleted) -> removed.add(fromUri + " " + deleted));
		File[] files = new File[3];
		for(int i = 0; i < 3; i++)
		{
			files[i] = folder.newFile("f" + i);
			map.setFilePath("u" + i, files[i].getPath());
			map.setCached("u" + i, true);
		}
		// With u0 and u1 cached, caching u2 goes over the bound of 2, so the oldest, u0, is
		// evicted once and its file is deleted.
		assertEquals("[u0 true]", removed.toString());
		assertEquals(false, files[0].exists() || map.hasItem("u0"));
		assertEquals(true, files[1].exists() && map.isCached("u2"));
	}
}
