package com.pelvitix.mcbruninhooffline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from its launcher in Robolectric, with the stub
 * servers and DeviceHost running its services, and prints what each screen holds.
 * -Dopen=N taps the launcher's entry N (0 to 11); -Dplay=R then taps row R of that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
	@Test
	public void start() throws Exception
	{
		DeviceHost device = new DeviceHost();
		Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
		print(launcher);
		String open = System.getProperty("open");
		if (open == null)
			return;
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		int entry = Integer.parseInt(open);
		list.performItemClick(list.getChildAt(entry), entry, entry);
		Activity screen = device.openStartedActivity().get();
		final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 10000);
		print(screen);
		String play = System.getProperty("play");
		if (play != null)
		{
			rows.findViewHolderForAdapterPosition(Integer.parseInt(play)).itemView.performClick();
			device.waitFor(() -> false, 1000);
			print(screen);
		}
	}

	private static void print(Activity activity)
	{
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		View root = activity.findViewById(android.R.id.content);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(root, "");
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView)
			System.out.println(indent + id + ": " + ((TextView) view).getText());
		else if (id.length() > 0 && !(view instanceof ViewGroup))
			System.out.println(indent + "[" + id + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
