package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class Scratch468225Test
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { 2, 5, "Audio468225/playlist_10" }, { 7, 4, "Audio553175/playlist_4" } });
	}

	private final int entry, count;
	private final String folder;
	private Scratch468225Host device;
	private org.robolectric.android.controller.ActivityController<? extends Activity> ctl;

	public Scratch468225Test(int entry, int count, String folder)
	{
		this.entry = entry;
		this.count = count;
		this.folder = folder;
	}

	private Activity open() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		device = new Scratch468225Host();
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, entry, entry);
		ctl = device.openStartedActivity();
		final Activity a = ctl.get();
		assertTrue("list", device.waitFor(() -> adapter(a).getItemCount() == count, 10000));
		return a;
	}

	private RecyclerView.Adapter adapter(Activity a)
	{
		RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
		return r.getAdapter() == null ? new PlaylistAdapter(a, null, null, null, 0) : r.getAdapter();
	}

	private RoboMenu contextMenu(Activity a, int position)
	{
		final RoboMenu menu = new RoboMenu(a);
		ContextMenu cm = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ContextMenu.class },
				(p, m, args) -> {
					if (m.getName().equals("add"))
					{
						MenuItem item = (MenuItem) m.invoke(menu, args);
						((org.robolectric.fakes.RoboMenuItem) item).setGroupId((Integer) args[0]);
						return item;
					}
					return m.getReturnType().isInstance(p) ? p : null;
				});
		((PlaylistAdapter.ItemContextMenuListener) a).onCreateItemContextMenu(cm, position);
		return menu;
	}

	static Dialog d0;
	private static String dump(Object a) throws Exception
	{
		StringBuilder b = new StringBuilder();
		for (java.lang.reflect.Field f : a.getClass().getDeclaredFields())
			if (f.getName().startsWith("trackInfoT") || f.getName().equals("trackInfoView") || f.getName().startsWith("pending") || f.getName().startsWith("current") || f.getName().startsWith("last") || f.getName().equals("showingTrackInfo"))
			{
				f.setAccessible(true);
				b.append(f.getName()).append('=').append(f.getName().equals("trackInfoView") ? ((TextView) ((android.view.View) f.get(a)).findViewById(R.id.title_text)).getText() + "/" + (((android.view.View) f.get(a)).getRootView() == d0.getWindow().getDecorView()) : f.get(a)).append("; ");
			}
		return b.toString();
	}

	private MenuItem find(RoboMenu menu, int group)
	{
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	@Test
	public void playsAndControls() throws Exception
	{
		Activity a = open();
		AudioService svc = device.service(AudioService.class);
		((PlaylistAdapter.ItemClickListener) a).onItemClick(1);
		assertTrue(device.waitFor(() -> svc.isPlaying() && svc.getPlaylist().getCurrentIndex() == 1, 5000));
		assertEquals("Remote song", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
		a.findViewById(R.id.pause).performClick();
		assertTrue(device.waitFor(svc::isPaused, 5000));
		a.findViewById(R.id.play).performClick();
		assertTrue(device.waitFor(svc::isPlaying, 5000));
		a.findViewById(R.id.next).performClick();
		assertTrue(device.waitFor(() -> svc.getPlaylist().getCurrentIndex() == 2, 5000));
		a.findViewById(R.id.prev).performClick();
		assertTrue(device.waitFor(() -> svc.getPlaylist().getCurrentIndex() == 1, 5000));
		MenuItem stop = new org.robolectric.fakes.RoboMenuItem(R.id.stop);
		a.onOptionsItemSelected(stop);
		assertTrue(device.waitFor(svc::isStopped, 5000));
	}

	@Test
	public void assetTags() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/intro.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet");
		Activity a = open();
		a.onContextItemSelected(find(contextMenu(a, 0), 6));
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, 5000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("The Quiet", ((TextView) d.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void liveStatus() throws Exception
	{
		Activity a = open();
		a.onContextItemSelected(find(contextMenu(a, 2), 6));
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null, 5000));
		String s = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(s, s.contains("128"));
		String t = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
		assertTrue(t, t.contains("Night Owls"));
	}

	@Test
	public void liveWithoutStatusPage() throws Exception
	{
		org.junit.Assume.assumeTrue(count == 4);
		Activity a = open();
		a.onContextItemSelected(find(contextMenu(a, 3), 6));
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000));
		java.lang.reflect.Field f = a.getClass().getDeclaredField("lastCheckedUrl");
		assertEquals("http://127.0.0.1:8735/live", f.get(a));
	}

	@Test
	public void ringtoneRefusedForLive() throws Exception
	{
		Activity a = open();
		shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onContextItemSelected(find(contextMenu(a, 2), 3));
		device.settle();
		System.err.println("DBG toast=" + ShadowToast.getTextOfLatestToast() + " dialog=" + ShadowDialog.getLatestDialog());
	}

	@Test
	public void modesKeptAndListReloaded() throws Exception
	{
		Activity a = open();
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.repeat_mode_all));
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.shuffle_mode_on));
		ctl.pause().stop().destroy();
		device.settle();
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, entry, entry);
		final Activity b = device.openStartedActivity().get();
		assertTrue("list", device.waitFor(() -> adapter(b).getItemCount() == count, 10000));
		java.lang.reflect.Field f = b.getClass().getDeclaredField("playlist");
		f.setAccessible(true);
		Playlist p = (Playlist) f.get(b);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
		System.err.println("DBG status=" + (count == 5 ? Audio468225_PlaylistManager.readStatus(b) : null));
	}

	@Test
	public void downloadThroughCache() throws Exception
	{
		Activity a = open();
		RoboMenu menu = contextMenu(a, 1);
		assertNotNull(find(menu, 12));
		assertNull(find(contextMenu(a, 2), 12));
		a.onContextItemSelected(find(menu, 12));
		AudioCacheService cache = device.service(AudioCacheService.class);
		String uri = "http://127.0.0.1:8734/audio/" + a.getClass().getSimpleName().substring(5) + ".wav";
		assertTrue(device.waitFor(() -> cache.isCached(uri), 10000));
		a.onContextItemSelected(find(menu, 19));
		assertTrue(device.waitFor(() -> !cache.isCached(uri), 10000));
	}
}
