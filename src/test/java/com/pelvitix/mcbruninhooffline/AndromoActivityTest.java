package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** Built like the screens: the controls' stub is inflated only after super.onCreate. */
    public static class Screen extends AndromoActivity {
        private static final AndromoActivity.FeatureChecker checker = new AndromoActivity.FeatureChecker();
        View controlsAtSwatch;
        int swatch;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio468223_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int foreColor) {
            controlsAtSwatch = findViewById(R.id.music_controls);
            swatch = swatchColor;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] { "com.pelvitix.mcbruninhooffline.NoSuchScreen",
                    getResources().getStringArray(R.array.activity_000_classes)[0] };
        }

        @Override
        protected boolean isParentReachable() {
            return checker.isEnabled(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
    }

    @Test
    public void theSwatchArrivesOnceTheScreenHasBuiltItsControls() {
        Screen screen = Robolectric.setupActivity(Screen.class);

        assertTrue(screen.controlsAtSwatch instanceof android.widget.LinearLayout);
        assertEquals(ThemeUtils.getAttributeColor(screen, R.attr.colorPrimary), screen.swatch);
        assertEquals(screen.getString(R.string.Audio468223_activity_title),
                screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void upLeadsToTheFirstParentThatResolves() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        ActionBar actionBar = screen.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
