package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private final Object none = new Object();
	private volatile Object result = none;
	private volatile boolean resultOnMain;
	private volatile String errorUrl;
	private volatile int errorCode;

	private final StreamInfoTask.AudioLoadListener streamListener = new StreamInfoTask.AudioLoadListener()
	{
		@Override
		public void onMetadataLoaded(TrackMetadata metadata)
		{
			done(metadata);
		}

		@Override
		public void onLoadError(String url, int code)
		{
			assertTrue("error after the result", result == none);
			errorUrl = url;
			errorCode = code;
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfoLoaded(TrackInfo info)
		{
			done(info);
		}
	};

	private void done(Object value)
	{
		resultOnMain = Looper.myLooper() == Looper.getMainLooper();
		result = value;
	}

	/** Runs the main looper until the task has delivered its result, which must come on the main thread. */
	private Object await() throws InterruptedException
	{
		for (int i = 0; i < 1500 && result == none; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no result", result != none);
		assertTrue("result off the main thread", resultOnMain);
		return result;
	}

	@Test
	public void streamStatusPageGivesListenersBitrateAndSongTitle() throws Exception
	{
		StubServer.start();
		new StreamInfoTask(streamListener).execute("http://127.0.0.1:8734/live");
		TrackMetadata m = (TrackMetadata) await();
		assertNull(errorUrl);
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.status);
		assertEquals(31, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Night Owls - Morning Song, Live", m.getSongTitle());
	}

	/** The activities record the URL for -1 and -3 and skip it from then on. */
	@Test
	public void pageWithoutStatusLineIsReportedThenEndsWithNull() throws Exception
	{
		StubServer.start();
		new StreamInfoTask(streamListener).execute("http://127.0.0.1:8735/live");
		assertNull(await());
		assertEquals("http://127.0.0.1:8735/live", errorUrl);
		assertTrue("code " + errorCode, errorCode == -1 || errorCode == -3);
	}

	/** A server that does not answer may answer later, so it must not be reported as one without a status page. */
	@Test
	public void unreachableServerIsReportedWithAnotherCode() throws Exception
	{
		new StreamInfoTask(streamListener).execute("http://127.0.0.1:1/live");
		assertNull(await());
		assertEquals("http://127.0.0.1:1/live", errorUrl);
		assertTrue("code " + errorCode, errorCode != 0 && errorCode != -1 && errorCode != -3);
	}

	/** The activities show the item without tags for a null result; an exception would end the app. */
	@Test
	public void unreadableRemoteFileGivesNull() throws Exception
	{
		String url = "http://127.0.0.1:8734/audio/missing.wav";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		new RemoteInfoTask(tagCallback).execute(url);
		assertNull(await());
	}
}
