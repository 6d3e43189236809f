package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * A playlist screen opened from the launcher with DeviceHost running the services, as on a device,
 * and its rows and menus as the user reaches them.
 */
public abstract class ScreenTestBase
{
	protected final String screen;
	protected DeviceHost device;
	protected Activity launcher;
	protected ActivityController<? extends Activity> controller;
	protected Activity activity;

	protected ScreenTestBase(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void start() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Every asset descriptor is the same source, so its tags can be registered here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		device = new DeviceHost();
		launcher = Robolectric.setupActivity(LauncherActivity.class);
		open();
	}

	/** The screen stays open; its receivers go with the broadcast manager, so no later test meets them. */
	@After
	public void forgetReceivers()
	{
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	protected void open() throws Exception
	{
		openFromLauncher();
		controller = device.openStartedActivity();
		activity = controller.get();
		assertTrue(device.waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0, 10000));
	}

	/** Taps the screen's entry in the launcher; the system has yet to open what it starts. */
	protected void openFromLauncher()
	{
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		int entry = Arrays.asList(LauncherActivity.SCREENS).indexOf(screen);
		list.performItemClick(list.getChildAt(entry), entry, entry);
	}

	/** Closes the screen and lets its playlist manager finish what it was asked. */
	protected void close() throws Exception
	{
		controller.pause().stop().destroy();
		Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
		assertTrue(device.waitFor(() -> device.service(manager.asSubclass(android.app.Service.class)) == null, 5000));
	}

	/** Closes and opens the screen again, and lets its background work finish. */
	protected void restart() throws Exception
	{
		close();
		open();
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
		device.settle();
	}

	protected String[] array(String name)
	{
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(
				screen + "_track_" + name, "array", activity.getPackageName()));
	}

	protected RecyclerView rows()
	{
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	protected AudioItem item(int row)
	{
		return ((PlaylistAdapter) rows().getAdapter()).getItem(row);
	}

	protected java.util.List<String> rowTitles()
	{
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < rows().getAdapter().getItemCount(); i++)
			titles.add(item(i).title);
		return titles;
	}

	/** The first row of that type whose URI holds the text. */
	protected int row(AudioItem.TrackType type, String inUri)
	{
		for (int i = 0; i < rows().getAdapter().getItemCount(); i++)
			if (item(i).type == type && item(i).uri.contains(inUri))
				return i;
		throw new AssertionError("no " + type + " row");
	}

	protected View rowView(int row)
	{
		View root = activity.findViewById(android.R.id.content);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return rows().findViewHolderForAdapterPosition(row).itemView;
	}

	protected void tap(int row)
	{
		rowView(row).performClick();
		device.settle();
	}

	/** Long-presses the row and picks the context-menu entry of that group (what it starts is not run yet). */
	protected void contextItem(int row, int group)
	{
		ContextMenu menu = (ContextMenu) newMenu("com.android.internal.view.menu.ContextMenuBuilder");
		rowView(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
			{
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("no context-menu entry " + group + " for row " + row);
	}

	protected Menu optionsMenu()
	{
		Menu menu = newMenu("com.android.internal.view.menu.MenuBuilder");
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	protected void option(int id)
	{
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		device.settle();
	}

	protected Menu newMenu(String type)
	{
		try
		{
			return (Menu) Class.forName(type).getConstructor(Context.class).newInstance(activity);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Asks for a row's track info and returns the info dialog's view once it shows. */
	protected View trackInfo(int row)
	{
		contextItem(row, 6);
		assertTrue(device.waitFor(() -> shadowOf(activity).getDialogById(2) != null
				&& shadowOf(activity).getDialogById(2).isShowing(), 10000));
		return shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
	}

	protected void button(int which)
	{
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		device.settle();
	}

	protected void click(int id)
	{
		activity.findViewById(id).performClick();
		device.settle();
	}

	protected boolean playing()
	{
		return device.service(AudioService.class).isPlaying();
	}

	protected boolean visible(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected String text(int id)
	{
		return text(activity.findViewById(android.R.id.content), id);
	}

	protected static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
