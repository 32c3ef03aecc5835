/*
 * Formats a millisecond duration as zero-padded HH:MM:SS text.
 */
package com.elnonix.behavioraltimer.utilities;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TimerUtility {

    public static String longToTimeString( long timeLength ) {
        // Hours do not wrap at 24, so 90,000,000 ms gives "25:00:00"; Locale.US fixes the digits
        // used.
        return String.format(Locale.US,"%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timeLength),
                TimeUnit.MILLISECONDS.toMinutes(timeLength) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLength)),
                TimeUnit.MILLISECONDS.toSeconds(timeLength) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLength))
        );
    }
}
