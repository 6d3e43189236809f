package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
	@Test
	public void listsTheTwelveScreensByTitle()
	{
		LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Audio468223_activity_title), list.getAdapter().getItem(0));
		assertEquals(activity.getString(R.string.Audio553184_activity_title), list.getAdapter().getItem(11));
	}
}
