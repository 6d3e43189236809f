/*
 * Drives AudioCacheService under Robolectric against StubServer, partly by calling onStartCommand
 * with action intents and partly by calling its methods, and records every AudioCache broadcast it
 * sends. Helper await stands in for the system: it starts the services the code asked for, one
 * instance per class, and idles the main looper until the wanted broadcast arrives. The static
 * cache registry is shared by all tests, so setUp and tearDown drop the map held under CACHE. The
 * cases cover download, repeat request, delete, no network, failed downloads, cancel order, saving
 * and loading the cache file, switching caches mid-download, and a delete that outlives the
 * service.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action and extra name the service uses.
	 */
	private static final String P = "com.pelvitix.mcbruninhooffline.";
	private static final String TRACK = "http://127.0.0.1:8734/audio/468223.wav";
	private static final String CACHE = "audio_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Keyed by class name so a service started again gets the same instance, as on a device; all
	 * are destroyed in tearDown.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		StubServer.start();
		// Drops any map registered under CACHE, so the test starts as a fresh process would.
		AudioCacheService.registerCache(CACHE, null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		// Listed so that broadcasts carrying the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown()
	{
		if (controller != null)
			controller.destroy();
		for (ServiceController<? extends Service> started : running.values())
			started.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		AudioCacheService.registerCache(CACHE, null);
	}

	private void start(String action, String url)
	{
		// startId 1 is passed straight in; the URL travels in the FROM_URI extra.
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
	}

	/**
	 * Starts the services that the code started, one instance per class as the system does, and runs
	 * the main looper until the AudioCache broadcast named action arrives.
	 */
	@SuppressWarnings("unchecked")
	private Intent await(String action) throws Exception
	{
		// At most 1000 rounds with a 10 ms sleep each, about ten seconds, before the test fails.
		for (int i = 0; i < 1000; i++)
		{
			Intent started;
			// Services started while a round runs are picked up in the next round.
			while ((started = shadowOf(app).getNextStartedService()) != null)
			{
				String name = started.getComponent().getClassName();
				if (!running.containsKey(name))
					running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
				running.get(name).withIntent(started).startCommand(0, i);
			}
			// Runs the work posted to the main thread, where results from worker threads are
			// handled and broadcasts go out.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
				{
					// Everything received so far is discarded, so a later await cannot match an
					// older broadcast.
					received.clear();
					return intent;
				}
			Thread.sleep(10);
		}
		fail("no " + action);
		return null;
	}

	@Test
	public void downloadsIntoTheCacheDirectoryThenAnswersAlreadyInCacheThenDeletes() throws Exception
	{
		start("DOWNLOAD", TRACK);
		Intent downloaded = await("DOWNLOADED");
		CacheItem item = service.getItem(TRACK);
		File file = new File(item.fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(item.fileName, downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		// The cached file must be as long as stubs/www/audio/468223.wav, the file behind TRACK.
		assertEquals(new File("stubs/www/audio/468223.wav").length(), file.length());
		assertTrue(shadowOf(service).isForegroundStopped());

		start("DOWNLOAD", TRACK);
		// A second DOWNLOAD of a cached URL answers with the same path instead of fetching again.
		assertEquals(item.fileName, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertTrue("no download, yet in the foreground", shadowOf(service).isForegroundStopped());

		start("DELETE", TRACK);
		await("DELETED");
		assertFalse(file.exists());
		assertFalse(service.isCached(TRACK));
	}

	@Test
	public void aDownloadWithoutANetworkIsRefusedUntilItIsBack() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager connectivity = shadowOf(manager);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, downloadItem returns false and starts no service; restoring the
		// saved NetworkInfo lets the same call succeed.
		connectivity.setActiveNetworkInfo(null);
		assertFalse(service.downloadItem(TRACK, false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.isCached(TRACK));

		connectivity.setActiveNetworkInfo(network);
		assertTrue(service.downloadItem(TRACK, false, false, null));
		await("DOWNLOADED");
		assertTrue(service.isCached(TRACK));
	}

	@Test
	public void anHtmlPageOrAMissingFileEndsInError() throws Exception
	{
		// An HTML page and a missing file must both end in ERROR, with the URL and a message, and
		// leave neither the target file nor its .tmp sibling behind.
		for (String url : new String[] {"http://127.0.0.1:8734/page.html", "http://127.0.0.1:8734/missing.wav"})
		{
			start("DOWNLOAD", url);
			Intent error = await("ERROR");
			assertEquals(url, error.getStringExtra(P + "extra.FILE"));
			assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
			CacheItem item = service.getItem(url);
			assertEquals(CacheItem.CacheState.ERROR, item.state);
			assertFalse(new File(item.fileName).exists());
			assertFalse(new File(item.fileName + ".tmp").exists());
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCancelStopsTheRequestsMadeBeforeIt() throws Exception
	{
		// download and cancelDownload each queue a start intent for FileDownloader; they are
		// delivered by hand below.
		service.download(TRACK);
		Intent request = shadowOf(app).getNextStartedService();
		service.cancelDownload(TRACK);
		Intent cancel = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The cancel comes in while the request still waits in the queue.
		downloader.onStartCommand(cancel, 0, 2);
		// The request is handled after the cancel arrived, so it must end CANCELLED without a
		// file.
		downloader.onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(TRACK).state);
		assertFalse(new File(service.getFilePath(TRACK)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Cancels apply to requests made before them, and times are told apart by the millisecond,
		// so the new request must come at least 1 ms later.
		Thread.sleep(5);
		service.download(TRACK);
		// The same downloader still holds the cancel, yet the newer request must download.
		downloader.onHandleIntent(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(TRACK).state);
	}

	@Test
	public void aSavedCacheLoadsBackInANewService() throws Exception
	{
		service.selectCache(CACHE);
		// The first select finds no cache file and reports ERROR.
		await("ERROR"); // there is no cache file yet
		start("DOWNLOAD", TRACK);
		await("SAVED"); // the last download saves the cache
		Thread.sleep(5); // changes are told from the last save by the millisecond
		// The progress change, a millisecond after the last save, makes a SAVE_CACHE with
		// ONLY_IF_CHANGED write again.
		service.setItemProgress(TRACK, 40);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
		await("SAVED");
		assertTrue(app.getFileStreamPath(CACHE).exists());
		CacheItem saved = service.getItem(TRACK);

		controller.destroy();
		// Dropping the registered map forces the new service to read the cache from the file.
		AudioCacheService.registerCache(CACHE, null); // as in a new process
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.selectCache(CACHE);
		await("LOADED");
		CacheItem loaded = service.getItem(TRACK);
		assertEquals(saved.fileName, loaded.fileName);
		assertTrue(loaded.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
		// The loaded entry must keep the path, downloaded flag, state and progress 40 saved
		// before.
		assertEquals(40, loaded.progress);
	}

	@Test
	public void aDownloadThatEndsAfterTheCacheIsSwitchedIsRecordedInItsOwnFile() throws Exception
	{
		service.selectCache("first.dat");
		await("ERROR"); // no such file yet
		service.download(TRACK);
		// The cache is switched while the download runs, so its result must go to first.dat, not
		// to second.dat.
		service.selectCache("second.dat");
		await("DOWNLOADED");
		AudioCacheService.registerCache("first.dat", null);
		// first.dat is read straight from disk with a limit of 8, after its registry entry is
		// dropped.
		AudioCacheMap first = AudioCacheMap.readFrom(app.openFileInput("first.dat"), 8);
		assertTrue(first.isCached(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(TRACK));
		assertFalse(service.isTracked(TRACK));
		assertTrue(shadowOf(service).isForegroundStopped());
		AudioCacheService.registerCache("second.dat", null);
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedIsDropped() throws Exception
	{
		File file = new File(service.getCacheDirectory(), "old.wav");
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setFilePath(TRACK, file.getPath());
		map.setDownloaded(TRACK, true);
		// The map is registered so selectCache takes it without a file; the entry is dropped again
		// right after.
		AudioCacheService.registerCache("old_cache.dat", map);
		service.selectCache("old_cache.dat");
		AudioCacheService.registerCache("old_cache.dat", null);

		start("DELETE", TRACK);
		// The service is destroyed before the delete can finish; the file must still go within
		// about five seconds.
		controller.destroy();
		for (int i = 0; i < 500 && file.exists(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(file.exists());
	}
}
