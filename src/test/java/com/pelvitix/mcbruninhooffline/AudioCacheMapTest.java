/*
 * Checks AudioCacheMap: a merge where the other map wins on shared keys and gives copies, eviction
 * of the entry used longest ago with its downloaded file deleted and reported, and distinct cache
 * paths for URLs that share a file name.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void mergeTakesTheOtherMapsEntriesOverItsOwn()
	{
		// A limit of 8 never comes into play here; in the eviction test a limit of 2 lets a third
		// key push one out.
		AudioCacheMap map = new AudioCacheMap(8, null);
		AudioCacheMap other = new AudioCacheMap(8, null);
		map.setState("a", CacheItem.CacheState.DOWNLOADED);
		map.setState("b", CacheItem.CacheState.QUEUED);
		other.setState("b", CacheItem.CacheState.ERROR);
		other.setState("c", CacheItem.CacheState.READY);
		map.merge(other);
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("a"));
		assertEquals(CacheItem.CacheState.ERROR, map.getState("b"));
		assertEquals(CacheItem.CacheState.READY, map.getState("c"));
		other.setState("c", CacheItem.CacheState.NONE);
		assertEquals("merged entries are copies", CacheItem.CacheState.READY, map.getState("c"));
	}

	@Test
	public void theEntryUsedLongestAgoLeavesFirstAndTakesItsFile() throws Exception
	{
		final List<String> deleted = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.FileDeleteListener()
		{
			@Override
			public void onFileDeleted(String key, String filePath, boolean ok)
			{
				deleted.add(key + " " + filePath + " " + ok);
			}
		});
		File file = File.createTempFile("cached", ".wav");
		map.setFilePath("a", file.getPath());
		map.setDownloaded("a", true);
		map.setState("b", CacheItem.CacheState.QUEUED);
		// Reading a makes b the entry used longest ago, so c evicts b, which has no file and
		// brings no callback.
		map.getItem("a");
		map.setState("c", CacheItem.CacheState.QUEUED);
		assertFalse(map.contains("b"));
		assertTrue(deleted.isEmpty());
		// Now a is the oldest, so d evicts it; its file is deleted and the listener gets key, path
		// and true.
		map.setState("d", CacheItem.CacheState.QUEUED);
		assertFalse(map.contains("a"));
		assertFalse(file.exists());
		assertEquals(Collections.singletonList("a " + file.getPath() + " true"), deleted);
	}

	@Test
	public void twoUrlsWithTheSameFileNameGetTwoPaths()
	{
		AudioCacheMap map = new AudioCacheMap(8, null);
		String first = map.createFilePath("http://127.0.0.1:8734/a/bonus.wav");
		// Recording the first path marks bonus.wav as taken, so the second URL gets bonus-1.wav.
		map.setFilePath("http://127.0.0.1:8734/a/bonus.wav", first);
		String second = map.createFilePath("http://127.0.0.1:8734/b/bonus.wav");
		assertEquals(new File(map.getDirectory(), "bonus.wav").getPath(), first);
		assertEquals(new File(map.getDirectory(), "bonus-1.wav").getPath(), second);
	}
}
