package com.pelvitix.mcbruninhooffline;

import java.util.Locale;

/** Playing times as the controls show them. */
public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from one hour up; 0 gives "0:00". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
