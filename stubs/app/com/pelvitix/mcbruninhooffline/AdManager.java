package com.pelvitix.mcbruninhooffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it loads and shows nothing, and the ad
 * container stays empty.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
