package com.pelvitix.mcbruninhooffline;

import android.content.Context;

/** The application's name, as the share text uses it when nothing is playing. */
public class AppUtils {

    /** The string resource of the application label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
