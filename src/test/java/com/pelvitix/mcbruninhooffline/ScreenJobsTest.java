/*
 * Runs each playlist screen through what a user does with it: listing and reloading tracks,
 * opening from and returning to the launcher, playing with the controls, track info, ringtone and
 * share items, downloads and restarts. ScreenTestBase opens the screen, holds it in activity along
 * with its controller, launcher and device, and supplies the helpers. Between steps, the test uses
 * close, open and restart to check what survives a new start. Results that come later are awaited
 * through device.waitFor with a timeout in milliseconds.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of every playlist screen, each one opened from the launcher. A screen joins by adding its
 * class name to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTestBase
{
	/**
	 * The same twelve screens as PlaylistManagerTest, here named by class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { "Audio553181" }, { "Audio553168" }, { "Audio553178" }, { "Audio468224" }, { "Audio468226" }, { "Audio468223" }, { "Audio553179" }, { "Audio553184" }, { "Audio468225" }, { "Audio553175" }, { "Audio553169" }, { "Audio553171" } });
	}

	/** Screens whose first commit closes the spinner of a lost track-info request without a toast. */
	private static final java.util.List<String> SILENT_LOOKUP_FAILURE = Arrays.asList("Audio468223");

	public ScreenJobsTest(String screen)
	{
		super(screen);
	}

	@Test
	public void listsItsTracks() throws Exception
	{
		String[] titles = array("titles");
		String[] types = array("types");
		// m3u entries aren't looked up by title, since expansion replaces them. Each adds one row
		// net, so 3 entries with one m3u give 4 rows.
		int expandable = 0;
		for (int i = 0; i < types.length; i++)
			if (types[i].equals("m3u"))
				expandable++;
			else
				assertTrue(titles[i], rowTitles().contains(titles[i]));
		assertEquals(types.length + expandable, rows().getAdapter().getItemCount());
		if (expandable == 0)
			return;
		// The next start shows the saved playlist file, here with a title changed in it.
		String title = item(0).title;
		close();
		File saved = activity.getFileStreamPath(screen + "_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Every occurrence of the first row's title in the saved JSON becomes "Saved"; the
		// reopened screen showing it proves the list came from the file, not from the arrays.
		Files.write(saved.toPath(), json.replace(title, "Saved").getBytes(StandardCharsets.UTF_8));
		open();
		assertEquals("Saved", item(0).title);
	}

	/** The launcher's entry opens the screen of that title, and Up leads back to the launcher. */
	@Test
	public void opensFromItsTitleAndGoesUpToTheLauncher()
	{
		// The launcher's list is the first child of its content view; its entry at this screen's
		// index in LauncherActivity.SCREENS must equal the action bar title.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		assertEquals(list.getAdapter().getItem(Arrays.asList(LauncherActivity.SCREENS).indexOf(screen)), actionBar.getTitle().toString());
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Up must be handled, start the launcher and finish the screen.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playsTappedTrackWithTheControls()
	{
		int first = row(AudioItem.TrackType.ASSET, "");
		// The next row wraps with modulo: with 5 rows, the last row 4 is followed by 0.
		int next = (first + 1) % rows().getAdapter().getItemCount();
		tap(first);
		assertTrue(device.waitFor(() -> playing() && text(R.id.track_title).equals(item(first).title), 5000));
		// One second of looper time passes before the seek bar and time labels are read, so they
		// show a position past the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 2000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(device.waitFor(() -> visible(R.id.play) && !visible(R.id.pause), 5000));
		click(R.id.play);
		assertTrue(device.waitFor(() -> playing() && visible(R.id.pause), 5000));
		click(R.id.next);
		assertTrue(device.waitFor(() -> playing() && text(R.id.track_title).equals(item(next).title), 5000));
		click(R.id.prev);
		assertTrue(device.waitFor(() -> playing() && text(R.id.track_title).equals(item(first).title), 5000));
		// Stop clears the title and resets the elapsed label, rather than only pausing.
		option(R.id.stop);
		assertTrue(device.waitFor(() -> !playing() && visible(R.id.play) && text(R.id.track_title).isEmpty(), 5000));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void showsWhyATrackCannotBePlayed() throws Exception
	{
		int remote = row(AudioItem.TrackType.FILE, "");
		// The player's data source for this URI throws IOException, so the screen must stop the
		// service and put the error, with the track title, in the title view.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item(remote).uri), new IOException("cannot open"));
		tap(remote);
		String message = activity.getString(R.string.error_playing_track, item(remote).title);
		assertTrue(device.waitFor(() -> device.service(AudioService.class).isStopped() && text(R.id.track_title).equals(message), 5000));
	}

	@Test
	public void keepsShuffleAndRepeatAfterARestart() throws Exception
	{
		// Both modes must come back checked after close and open, so they are kept beyond the
		// screen's life.
		option(R.id.shuffle_mode_on);
		option(R.id.repeat_mode_all);
		close();
		open();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void refreshesAndGoesToTheCurrentTrack()
	{
		// Before anything plays there is no current track, which is reported by toast.
		option(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		// Screens without m3u entries have no refresh item in their menu.
		if (!Arrays.asList(array("types")).contains("m3u"))
		{
			assertNull(refresh);
			return;
		}
		activity.onOptionsItemSelected(refresh);
		// While the refresh runs, the item shows an action view. Its removal, waited for up to ten
		// seconds, marks the end, after which the list holds one row more than the entries.
		assertNotNull(refresh.getActionView());
		assertTrue(device.waitFor(() -> refresh.getActionView() == null, 10000));
		assertEquals(array("types").length + 1, rows().getAdapter().getItemCount());
	}

	@Test
	public void showsTheTagsOfAnAssetTrack()
	{
		// Metadata registered for the data source named "asset" must appear in the info view of
		// the first asset row.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silence");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
		View info = trackInfo(row(AudioItem.TrackType.ASSET, ""));
		assertEquals("The Quiet", text(info, R.id.artist_text));
		assertEquals("Silence", text(info, R.id.album_text));
		assertEquals("2011", text(info, R.id.year_text));
	}

	@Test
	public void showsTheStatusOfALiveStream()
	{
		// The first stream row whose URI contains ":8734/" is used; its info must carry the title
		// and the listener and bitrate lines formatted from the screen's string resources.
		View info = trackInfo(row(AudioItem.TrackType.STREAM, ":8734/"));
		assertTrue(text(info, R.id.title_text).endsWith("Night Owls - Morning Song, Live"));
		assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
	}

	/** The progress dialog shown again with its request gone, as after the system recreated the screen. */
	@Test
	public void toastsWhenTheTrackInfoLookupFails()
	{
		// Dialog id 3 is shown with no request behind it. After settling, the dialog must not be
		// showing, and every screen outside SILENT_LOOKUP_FAILURE must also toast.
		activity.showDialog(3);
		device.settle();
		if (!SILENT_LOOKUP_FAILURE.contains(screen))
			assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Passes whether the dialog was never created or was dismissed.
		assertFalse(shadowOf(activity).getDialogById(3) != null && shadowOf(activity).getDialogById(3).isShowing());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundButNoLiveStream()
	{
		// The ringtone goes through both prompts: write settings, then storage.
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// With the write-settings op refused, the first context item on an asset row leads to a
		// dialog whose positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		int asset = row(AudioItem.TrackType.ASSET, "");
		contextItem(asset, 1);
		device.settle();
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result comes back RESULT_CANCELED, yet with the op now allowed the test expects the
		// storage permission request next.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		assertTrue(Arrays.equals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		shadowOf(activity.getApplication()).grantPermissions(storage);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Items 2 and 3 follow; all three default sound types must then have a URI.
		contextItem(asset, 2);
		contextItem(asset, 3);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
			assertTrue(device.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null, 5000));
		// Item 3 on a stream row is refused with a toast naming the alarm sound.
		contextItem(row(AudioItem.TrackType.STREAM, ""), 3);
		device.settle();
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying()
	{
		int remote = row(AudioItem.TrackType.FILE, "");
		// Context item 4 starts a share whose text contains the track's title and URI.
		contextItem(remote, 4);
		device.settle();
		String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(item(remote).title) && text.contains(item(remote).uri));
		tap(remote);
		assertTrue(device.waitFor(this::playing, 5000));
		// Sharing from the menu while playing sends the listening_to text followed by a space and
		// the URI.
		option(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(activity.getString(R.string.listening_to, item(remote).title) + " " + item(remote).uri,
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception
	{
		int remote = row(AudioItem.TrackType.FILE, "");
		String uri = item(remote).uri;
		AudioCacheService cache = device.service(AudioCacheService.class);
		// Holding back the downloader's broadcasts keeps the download going until the cancel, as on a slow network.
		synchronized (ReflectionHelpers.getField(LocalBroadcastManager.getInstance(activity), "mReceivers"))
		{
			// The lock taken just above is the mReceivers object read from LocalBroadcastManager
			// by reflection. It is held through this item and the cancel, and released only after
			// both.
			contextItem(remote, 12);
			device.settle();
			contextItem(remote, 13);
			device.settle();
		}
		assertTrue(device.waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED, 5000));
		assertFalse(cache.isCached(uri));
		contextItem(remote, 11);
		// Item 11 ends with the track cached and playing, and the service reports that it is not
		// streaming it.
		assertTrue(device.waitFor(() -> cache.isCached(uri) && playing(), 5000));
		assertEquals(uri, device.service(AudioService.class).getCurrentItem().uri);
		assertFalse(device.service(AudioService.class).isStreaming());
		String path = cache.getFilePath(uri);
		// A restart keeps the cached entry. Item 19 must then remove both the file and the entry,
		// and item 12 downloads it again.
		restart();
		assertTrue(cache.isCached(uri));
		contextItem(remote, 19);
		assertTrue(device.waitFor(() -> !new File(path).exists() && !cache.isCached(uri), 5000));
		contextItem(remote, 12);
		assertTrue(device.waitFor(() -> cache.isCached(uri), 5000));
		// A download whose file is gone is forgotten at the next start.
		assertTrue(new File(cache.getFilePath(uri)).delete());
		restart();
		assertFalse(cache.isCached(uri));
	}

	/** A screen stopped before the player's service connects binds the cache again when it comes back. */
	@Test
	public void keepsItsBindingsAfterAStopBeforeThePlayerConnected() throws Exception
	{
		close();
		// Binding to AudioService is made to fail, so the player never connects. The number of
		// bound connections after open is the floor that the pause, stop, restart, start, resume
		// cycle must not drop below.
		shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, AudioService.class));
		open();
		int bound = shadowOf(activity.getApplication()).getBoundServiceConnections().size();
		controller.pause().stop().restart().start().resume();
		device.settle();
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().size() >= bound);
	}

	/** Opening the screen again from the launcher leaves the track that plays alone. */
	@Test
	public void keepsPlayingWhenOpenedAgain() throws Exception
	{
		int remote = row(AudioItem.TrackType.FILE, "");
		tap(remote);
		assertTrue(device.waitFor(this::playing, 5000));
		close();
		// After close and open the same URI must still be playing, so reopening must not stop it
		// or switch tracks.
		open();
		device.settle();
		assertTrue(playing());
		assertEquals(item(remote).uri, device.service(AudioService.class).getCurrentItem().uri);
	}

	@Test
	public void reopensFromThePlayersNotification() throws Exception
	{
		int first = row(AudioItem.TrackType.ASSET, "");
		tap(first);
		assertTrue(device.waitFor(this::playing, 5000));
		String title = item(first).title;
		close();
		// The service's last foreground notification carries a PendingIntent; sending it and
		// opening the started activity replaces activity with the reopened screen.
		PendingIntent content = shadowOf(device.service(AudioService.class)).getLastForegroundNotification().contentIntent;
		content.send();
		activity = device.openStartedActivity().get();
		// An expandable screen gets its playlist from its manager a moment after it opens.
		assertTrue(device.waitFor(() -> title.equals(text(R.id.track_title)) && visible(R.id.pause), 5000));
	}
}
