/*
 * Shares references to the widgets of a timer display, including start, reset and clicker buttons,
 * text views and a divider View, through public static fields that start null, so any code can
 * store or read them.
 */
package com.elnonix.behavioraltimer.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TimerViewHolder {
    public static Button btnStart = null;
    public static Button btnReset = null;
    public static TextView textHold = null;
    public static TextView tvTotalTimeLeft = null;
    public static TextView tvIntervalLeft = null;
    public static TextView tvIterationCount = null;
    public static TextView tvClicker = null;
    public static Button btnClicker = null;
    public static Button btnClickerDown = null;
    public static Button btnClickerReset = null;
    public static View dividerTimer = null;
}
