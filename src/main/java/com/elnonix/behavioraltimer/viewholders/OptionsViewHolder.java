/*
 * Keeps shared references to the Android widgets of an options screen, such as buttons, switches,
 * text views, an edit field and layouts, in public static fields of a final class. Every field
 * starts null and any code can assign or read it, so one set of references is shared process-wide.
 */
package com.elnonix.behavioraltimer.viewholders;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public final class OptionsViewHolder {
    /**
     * A field read before anything is stored in it yields null, so callers must check for null or
     * be sure assignment came first.
     */
    public static Button btnRing = null;
    public static Button btnFinalRing = null;
    public static Button btnInterval = null;
    public static Button btnTotal = null;
    public static EditText etRandomIntervalCount = null;

    /**
     * SwitchCompat is the AndroidX compatibility switch, held here as a plain reference like the
     * other widgets.
     */
    public static SwitchCompat chkTone = null;
    public static SwitchCompat chkFinalTone = null;

    public static TextView textNotifSettings = null;
    public static Button btnVibrate = null;

    public static LinearLayout minMaxContainer = null;
    public static TextView txtMin = null;
    public static Button btnMin = null;
    public static TextView txtMax = null;
    public static Button btnMax = null;

    public static LinearLayout minMaxContainerNum = null;
    public static SwitchCompat swRandomIntervalCount = null;

    public static TextView textLimitedTime = null;
    public static TextView textIntervalTime = null;
    public static TextView textTotalTime = null;
    public static Button btnLimited = null;
    public static LinearLayout randIntervalCountCard = null;

    public static TextView textTimeSettings = null;

    public static SwitchCompat swLimited = null;
    public static SwitchCompat swRandom = null;
    public static TextView txtLimitedHoldTitle = null;
    public static SwitchCompat chkStdDev = null;
    public static TextView txtRandomIntervalsTitle = null;

    // Help buttons
    public static ImageButton timeSettingsHelp = null;
    public static ImageButton randomIntervalHelp = null;
    public static ImageButton limitedHoldHelp = null;
}
