package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** The screens that have a second live stream, whose server gives no status page. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamWithoutStatusPageTest extends ScreenTestBase
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { "Audio468224" }, { "Audio553171" }, { "Audio553175" }, { "Audio553181" } });
	}

	public StreamWithoutStatusPageTest(String screen)
	{
		super(screen);
	}

	/** A stream whose server gives no status page is remembered, so the next lookup skips the network. */
	@Test
	public void remembersAStreamWithoutAStatusPage()
	{
		int row = row(AudioItem.TrackType.STREAM, ":8735/");
		View info = trackInfo(row);
		assertEquals(item(row).title, text(info, R.id.title_text));
		android.os.Bundle state = new android.os.Bundle();
		controller.saveInstanceState(state);
		assertEquals(item(row).uri, state.getString("LastBad7Html"));
	}
}
