/*
 * Shows the twelve screen titles as a plain list and, on a tap, starts the screen activity at the
 * same position by its class name.
 */
package com.pelvitix.mcbruninhooffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the twelve playlist screens by their titles and opens the one tapped.
 * Its class name is in activity_000_classes, so the screens' Up arrow leads back here.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * These are simple class names under the app's package. Entry i must be the screen titled by
	 * TITLES[i], because a tap's position indexes both arrays.
	 */
	static final String[] SCREENS = { "Audio468223", "Audio468224", "Audio468225", "Audio468226",
			"Audio553168", "Audio553169", "Audio553171", "Audio553175", "Audio553178", "Audio553179",
			"Audio553181", "Audio553184" };

	private static final int[] TITLES = { R.string.Audio468223_activity_title,
			R.string.Audio468224_activity_title, R.string.Audio468225_activity_title,
			R.string.Audio468226_activity_title, R.string.Audio553168_activity_title,
			R.string.Audio553169_activity_title, R.string.Audio553171_activity_title,
			R.string.Audio553175_activity_title, R.string.Audio553178_activity_title,
			R.string.Audio553179_activity_title, R.string.Audio553181_activity_title,
			R.string.Audio553184_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Titles are resolved once, when the activity is created, from the current resources.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The class name is the application's package name plus the entry. So position 0 opens
		// Audio468223 only while that package name matches this Java package, and the activity
		// must also be declared in the manifest.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
