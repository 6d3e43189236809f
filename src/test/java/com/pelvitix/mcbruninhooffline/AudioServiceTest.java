/*
 * Exercises AudioService, bound as the screens bind it, with ShadowMediaPlayer treating every
 * source as a one-second track that prepares at once. Commands go straight to onStartCommand and
 * the main looper is idled after each, so the broadcasts of a command are logged, in order, before
 * the next one. Each broadcast is kept as a short "ACTION value @index" string that the tests
 * compare as whole lists. The cases cover the transport commands, resume against restart, repeat
 * modes at completion, player errors, cached against streamed files, and a playlist loaded on
 * request through a PendingIntent.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Both the playlist id and the class name the notification reopens.
	 */
	private static final String ID = "com.pelvitix.mcbruninhooffline.Audio468224";
	private static final String REMOTE = "http://127.0.0.1:8734/audio/468224.wav";
	private static final String PLAY = "com.pelvitix.mcbruninhooffline.audio.action.PLAY";
	private static final String EXTRA = "com.pelvitix.mcbruninhooffline.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private ShadowMediaPlayer player;

	@Before
	public void setUp()
	{
		// Every track lasts a second and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the shadow of the newest MediaPlayer, so a test can tell whether a track got a new
		// player.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		controller = Robolectric.buildService(AudioService.class).create();
		// Bound as the screens bind it; the binder hands out the service.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(PLAY))).serviceRef.get();
		playlist = build(ID);
		service.setPlaylist(playlist);
		// Autoplay is off, so nothing plays until a test sends PLAY.
		service.startIndex = 0;
		service.setAutoPlay(false);

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String value = intent.getStringExtra(EXTRA + "STATE");
				value = value != null ? value : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
				value = value != null ? value : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				// The value is the first present among state, now-playing text, error message and
				// seek position, else empty, which gives TRACK_CHANGED two spaces.
				value = value != null ? value : intent.hasExtra(EXTRA + "SEEK_POSITION") ? "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", 0) : "";
				// The 41 characters cut off are the broadcast prefix, leaving only the action
				// name.
				events.add(intent.getAction().substring(41) + " " + value + " @" + service.getPlaylist().getCurrentIndex());
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		// Drops the cache map that aRemoteFileStreamsUnlessCached registers.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private Playlist build(String id)
	{
		// Track 0 is the asset "Intro", 1 "Remote song" at REMOTE, 2 "Live radio"; 3 is the last.
		return new Playlist.PlaylistBuilder(id, "Audio468224/playlist_9").addTracks(app, R.array.Audio468224_track_files,
				R.array.Audio468224_track_titles, R.array.Audio468224_track_descriptions, R.array.Audio468224_track_types).build();
	}

	private void send(Intent intent)
	{
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action)
	{
		send(new Intent(action, null, app, AudioService.class));
	}

	private void play(int index)
	{
		send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private List<String> takeEvents()
	{
		List<String> taken = new ArrayList<String>(events);
		events.clear();
		return taken;
	}

	@Test
	public void playsPausesResumesSkipsAndStopsWithItsBroadcasts()
	{
		play(1);
		assertEquals(Arrays.asList("TRACK_CHANGED  @1", "NOW_PLAYING_TEXT_CHANGED Remote song @1",
				"STATE_CHANGED Preparing @1", "STATE_CHANGED Playing @1"), takeEvents());
		assertTrue(service.isPlaying());
		// 1000 is the duration the media info provider gives every track.
		assertEquals(1000, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification reopens the activity named by ID and marks the intent fromNotification.
		assertEquals(ID, reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction());
		// PLAY on the paused track only resumes: one Playing broadcast, no TRACK_CHANGED.
		play(playlist.getCurrentIndex());
		send(service.getNextAction());
		send(service.getPreviousAction());
		send(service.getStopAction());
		assertEquals(Arrays.asList("STATE_CHANGED Paused @1", "STATE_CHANGED Playing @1",
				"TRACK_CHANGED  @2", "NOW_PLAYING_TEXT_CHANGED Live radio @2", "STATE_CHANGED Preparing @2", "STATE_CHANGED Playing @2",
				"TRACK_CHANGED  @1", "NOW_PLAYING_TEXT_CHANGED Remote song @1", "STATE_CHANGED Preparing @1", "STATE_CHANGED Playing @1",
				"STATE_CHANGED Stopped @1"), takeEvents());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
		// -1 is the position once stopped.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void playResumesOnlyThePausedTrackAndRestartsAnother()
	{
		play(1);
		takeEvents();
		ShadowMediaPlayer first = player;
		// The seek yields POSITION_CHANGED 500.
		service.seekTo(500);
		send(service.getPauseAction());
		// A screen hands over its own copy of the same playlist before PLAY.
		playlist = build(ID);
		service.setPlaylist(playlist);
		play(1);
		assertSame(first, player);
		assertTrue(service.getCurrentPosition() >= 500 && service.getCurrentPosition() < 1000);
		send(service.getPauseAction());
		// Another index gets a new player and starts from TRACK_CHANGED.
		play(0);
		assertNotSame(first, player);
		assertTrue(service.isPlaying());
		assertEquals(Arrays.asList("POSITION_CHANGED 500 @1", "STATE_CHANGED Paused @1", "STATE_CHANGED Playing @1",
				"STATE_CHANGED Paused @1", "TRACK_CHANGED  @0", "NOW_PLAYING_TEXT_CHANGED Intro @0",
				"STATE_CHANGED Preparing @0", "STATE_CHANGED Playing @0"), takeEvents());
	}

	@Test
	public void completionFollowsTheRepeatModeOfThatMoment()
	{
		play(3);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// The mode set after PLAY decides at completion: after 1.5 s ONE_TRACK has restarted track
		// 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// ALL_TRACKS wraps from the last track to 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		play(3);
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, playlist.getCurrentIndex());
		// With OFF the service stops on track 3.
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayerErrorStopsThenIsReported()
	{
		play(1);
		takeEvents();
		// 100 is MediaPlayer.MEDIA_ERROR_SERVER_DIED; Stopped must come before ERROR.
		player.invokeErrorListener(100, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("STATE_CHANGED Stopped @1", "ERROR Could not play Remote song @1"), takeEvents());
	}

	@Test
	public void aRemoteFileStreamsUnlessCached()
	{
		play(1);
		assertEquals(DataSource.toDataSource(REMOTE), player.getDataSource());
		assertTrue(service.isStreaming());

		AudioCacheMap cache = new AudioCacheMap(1024, null);
		cache.setFilePath(REMOTE, "/cache/468224.wav");
		AudioCacheService.registerCache("audio_cache.dat", cache);
		// Stop before each PLAY so the track restarts and picks its source anew instead of
		// resuming.
		send(service.getStopAction());
		play(1);
		// A cached path whose download is not done still streams from REMOTE.
		assertTrue(service.isStreaming());
		cache.setDownloaded(REMOTE, true);
		send(service.getStopAction());
		play(1);
		assertEquals(DataSource.toDataSource("/cache/468224.wav"), player.getDataSource());
		assertFalse(service.isStreaming());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aDownloadForAnotherPlaylistLoadsItThenPlays() throws InterruptedException
	{
		Intent load = new Intent("load", null, app, AudioService.class);
		Intent intent = new Intent(PLAY, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYER_TYPE", 0).putExtra(EXTRA + "PLAYLIST_ID", ID + "x")
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "prefix").putExtra(EXTRA + "TITLE", "Remote song")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
		send(intent);
		// A playlist id the service does not hold makes it start the load intent, show TITLE and
		// stay stopped.
		assertTrue(shadowOf(app).getNextStartedService().filterEquals(load));
		assertEquals("Remote song", service.getNowPlayingText());
		assertTrue(service.isStopped());

		// A loaded playlist with another id is ignored.
		AudioService.onPlaylistLoaded(build(ID + "y"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, service.getPlaylist());
		Playlist loaded = build(ID + "x");
		// The managers call the hook on their worker thread.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
		worker.start();
		worker.join();
		// The hook runs on a worker thread; the playlist takes over and track 1 plays once the
		// main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());

		// The same playlist already held plays at once, without a load; track 0 is an asset.
		send(intent.putExtra(EXTRA + "TRACK_INDEX", 0));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}
}
