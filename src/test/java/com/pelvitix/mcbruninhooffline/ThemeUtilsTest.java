/*
 * Checks ThemeUtils against the launcher's theme: toolbar_theme resolves to the dark AppCompat
 * action-bar overlay, whose primary text is light (red above 200) while the activity's own is dark
 * (red below 100), and colorPrimary resolves to the app's primary color.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void theToolbarThemeGivesLightTextOverTheLightAppTheme() {
        Context activity = Robolectric.setupActivity(LauncherActivity.class);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(activity, R.attr.toolbar_theme);
        assertEquals(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);

        Context toolbar = ThemeUtils.resolveTheme(activity, toolbarTheme);
        assertTrue(Color.red(ThemeUtils.getPrimaryTextColor(toolbar)) > 200);
        assertTrue(Color.red(ThemeUtils.getPrimaryTextColor(activity)) < 100);
        // Black has red 0, so a red above 150 shows the toolbar theme's light secondary color came
        // back, not the black passed in.
        assertTrue(Color.red(ThemeUtils.getSecondaryTextColor(toolbar, Color.BLACK)) > 150);
        assertEquals(activity.getResources().getColor(R.color.primary),
                ThemeUtils.getAttributeColor(activity, R.attr.colorPrimary));
    }
}
