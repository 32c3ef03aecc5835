/*
 * Drives MainBaseActivity under Robolectric through its real buttons and the static view holders,
 * checking shown times, notifications, tones, vibration, toasts and saved settings. Each test
 * seeds the same preference file the activity reads, then calls open, which rebuilds the activity
 * so settings load as they would on a restart. Time moves only through seconds, which advances the
 * paused main looper so the one-second ticks run. Media players are recorded as they are created,
 * so played can check which tone started.
 */
package com.elnonix.behavioraltimer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elnonix.behavioraltimer.R;
import com.elnonix.behavioraltimer.RingChimeManager;
import com.elnonix.behavioraltimer.viewholders.OptionsViewHolder;
import com.elnonix.behavioraltimer.viewholders.TimerViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainBaseActivityTest {
    /**
     * TONE is the tone expected when no ring preference is saved; FINAL_TONE is one the tests save
     * or pick.
     */
    private static final Uri TONE = Settings.System.DEFAULT_RINGTONE_URI;
    private static final Uri FINAL_TONE = Uri.parse("content://media/internal/audio/media/7");

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same file the activity reads, so edits committed here before open become its starting
     * settings.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("behaviorPrefs0", Context.MODE_PRIVATE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainBaseActivity> controller;
    private MainBaseActivity activity;

    @Before
    public void setUp() {
        // Frames take no time, so the one-second ticks don't drift, and animations end at once, so
        // frames don't repeat forever at one instant.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        ValueAnimator.setDurationScale(0);
        // Every shadow player made during a test is kept for played to search.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (Uri tone : new Uri[]{TONE, FINAL_TONE}) {
            // Gives both tones a 3000 ms length and no preparation delay, so the shadow players
            // can load and start them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void tearDown() {
        // Destroying runs the activity's onDestroy, which cancels the pending tick and the
        // notification before the next test.
        controller.pause().stop().destroy();
    }

    /**
     * Tears down any earlier activity first, so a second open acts as a restart that reloads saved
     * settings.
     */
    private void open() {
        if (controller != null) {
            tearDown();
        }
        controller = Robolectric.buildActivity(MainBaseActivity.class).setup();
        activity = controller.get();
    }

    private static void seconds(int n) {
        // Runs every message due within n seconds; each tick posts the next, so n ticks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void assertTiming(String total, String interval, String iterations) {
        assertEquals(total, text(TimerViewHolder.tvTotalTimeLeft));
        assertEquals(interval, text(TimerViewHolder.tvIntervalLeft));
        assertEquals(iterations, text(TimerViewHolder.tvIterationCount));
    }

    private boolean played(Uri uri) {
        for (ShadowMediaPlayer player : players) {
            // Counts only a player still in the STARTED state for that URI.
            if (uri.equals(player.getSourceUri()) && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    private Notification notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The first posted notification, or null when none is showing.
        return all.isEmpty() ? null : all.get(0);
    }

    private String notificationText(String key) {
        return notification().extras.getCharSequence(key).toString();
    }

    private ShadowActivity.IntentForResult started(View button) {
        button.performClick();
        // Returns the intent together with its request code.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private Intent dialog(View button, Class<?> dialog) {
        Intent intent = started(button).intent;
        // Both dialogs must receive the preference file name and theme to write the settings the
        // activity reloads.
        assertEquals(dialog.getName(), intent.getComponent().getClassName());
        assertEquals("behaviorPrefs0", intent.getStringExtra("PREFS_NAME"));
        assertEquals(R.style.AppBaseTheme, intent.getIntExtra("mThemeId", 0));
        return intent;
    }

    private void pickTone(View button, Intent data) {
        // Feeds the result back for the picker's own intent, so the activity sees the picker's
        // request code.
        shadowOf(activity).receiveResult(started(button).intent, Activity.RESULT_OK, data);
    }

    @Test
    public void openShowsDefaultsAndKeepsSettingsAcrossRestart() {
        open();
        // Defaults: 10 s total and a 5 s interval.
        assertTiming("00:00:10", "00:00:05", "0");
        assertEquals("0", text(TimerViewHolder.tvClicker));
        assertEquals("00:00:10", text(OptionsViewHolder.btnTotal));
        assertEquals("00:00:05", text(OptionsViewHolder.txtMin));

        OptionsViewHolder.swRandom.performClick();
        OptionsViewHolder.chkTone.performClick();
        // The count is typed before the count switch is turned on, because the switch click saves
        // the text field too.
        OptionsViewHolder.etRandomIntervalCount.setText("7");
        OptionsViewHolder.swRandomIntervalCount.performClick();
        pickTone(OptionsViewHolder.btnFinalRing, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, FINAL_TONE));
        open();

        assertTrue(OptionsViewHolder.swRandom.isChecked());
        assertFalse(OptionsViewHolder.chkTone.isChecked());
        assertFalse(OptionsViewHolder.swLimited.isChecked());
        // "0/7" shows both the random count mode and the typed count survived the restart.
        assertEquals("0/7", text(TimerViewHolder.tvIterationCount));
        Intent picker = started(OptionsViewHolder.btnFinalRing).intent;
        // The picker opens on the saved final tone.
        assertEquals(FINAL_TONE, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    @Test
    public void startCountsDownAndPausesFromButtonAndNotification() throws Exception {
        open();
        TimerViewHolder.btnStart.performClick();
        assertEquals("Pause", text(TimerViewHolder.btnStart));
        // A running timer posts an ongoing notification.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        seconds(1);
        assertTiming("00:00:09", "00:00:04", "0");
        assertTrue(notificationText(Notification.EXTRA_BIG_TEXT).startsWith("Total Left: 00:00:09"));

        Notification running = notification();
        TimerViewHolder.btnStart.performClick();
        assertEquals("Start", text(TimerViewHolder.btnStart));
        // Pausing removes the notification, and the following three seconds change nothing.
        assertNull(notification());
        seconds(3);
        assertEquals("00:00:09", text(TimerViewHolder.tvTotalTimeLeft));

        // The first notification action resumes the countdown from where it paused.
        running.actions[0].actionIntent.send();
        seconds(1);
        assertEquals("Pause", text(TimerViewHolder.btnStart));
        assertEquals("00:00:08", text(TimerViewHolder.tvTotalTimeLeft));
    }

    @Test
    public void intervalEndCountsPlaysToneAndStartsNextInterval() {
        prefs.edit().putLong("startTimerValue", 20000).commit();
        open();
        TimerViewHolder.btnStart.performClick();
        // With a 20 s total, tick 5 ends the first interval: one iteration, the regular tone, and
        // a fresh 5 s interval with 15 s left.
        seconds(5);
        assertTiming("00:00:15", "00:00:05", "1");
        assertTrue(played(TONE));
    }

    @Test
    public void finishStopsPlaysFinalToneAndStartsAfresh() {
        prefs.edit().putString("ringFinalPref", FINAL_TONE.toString()).commit();
        open();
        TimerViewHolder.btnStart.performClick();
        // Ticks 5 and 10 end intervals and tick 10 also ends the total, so the interval shows 0
        // and the count is 2.
        seconds(10);
        assertFalse(MainBaseActivity.mBoolTimerON);
        assertEquals("Start", text(TimerViewHolder.btnStart));
        assertTiming("00:00:00", "00:00:00", "2");
        assertTrue(played(FINAL_TONE));
        assertEquals("Timer Finished.", notificationText(Notification.EXTRA_TEXT));

        // Starting after the finish resets first, so one tick later the display shows 9 s and 4 s.
        TimerViewHolder.btnStart.performClick();
        seconds(1);
        assertTiming("00:00:09", "00:00:04", "0");
    }

    @Test
    public void resetFromButtonAndNotificationStopsAndRestores() throws Exception {
        open();
        TimerViewHolder.btnStart.performClick();
        seconds(6);
        TimerViewHolder.btnReset.performClick();
        assertEquals("Start", text(TimerViewHolder.btnStart));
        assertTiming("00:00:10", "00:00:05", "0");

        TimerViewHolder.btnStart.performClick();
        seconds(2);
        // The second notification action resets, and the two seconds after it confirm no tick is
        // still running.
        notification().actions[1].actionIntent.send();
        seconds(2);
        assertFalse(MainBaseActivity.mBoolTimerON);
        assertTiming("00:00:10", "00:00:05", "0");
    }

    @Test
    public void clickerCountsUpDownNotBelowZeroAndResets() {
        open();
        TimerViewHolder.btnClicker.performClick();
        TimerViewHolder.btnClicker.performClick();
        assertEquals("2", text(TimerViewHolder.tvClicker));
        // Three steps down from 2 stop at 0.
        for (int i = 0; i < 3; i++) {
            TimerViewHolder.btnClickerDown.performClick();
        }
        assertEquals("0", text(TimerViewHolder.tvClicker));
        TimerViewHolder.btnClicker.performClick();
        TimerViewHolder.btnClickerReset.performClick();
        assertEquals("0", text(TimerViewHolder.tvClicker));
    }

    @Test
    public void limitedHoldRunsAfterEachInterval() {
        prefs.edit().putLong("startTimerValue", 20000).putLong("startHoldValue", 2000).commit();
        open();
        OptionsViewHolder.swLimited.performClick();
        TimerViewHolder.btnStart.performClick();
        // With a 2 s hold, the interval ends at 5 s and the hold starts; it ends at 7 s, when the
        // next 5 s interval begins with 13 s of the 20 s left.
        seconds(5);
        assertEquals("Limited Hold 00:00:02", text(TimerViewHolder.textHold));
        seconds(1);
        assertTrue(notificationText(Notification.EXTRA_BIG_TEXT).endsWith("Limited Hold."));
        seconds(1);
        assertEquals("", text(TimerViewHolder.textHold));
        assertTiming("00:00:13", "00:00:05", "1");
    }

    @Test
    public void randomIntervalsByCountRunThatManyIntervals() {
        prefs.edit().putLong("startMinValue", 1000).putLong("startMaxValue", 2000).commit();
        open();
        // Turning random on redraws the interval, which must be a whole second from 1 to 2.
        OptionsViewHolder.swRandom.performClick();
        String interval = text(TimerViewHolder.tvIntervalLeft);
        assertTrue(interval, interval.equals("00:00:01") || interval.equals("00:00:02"));

        OptionsViewHolder.etRandomIntervalCount.setText("3");
        OptionsViewHolder.swRandomIntervalCount.performClick();
        assertEquals("0/3", text(TimerViewHolder.tvIterationCount));
        TimerViewHolder.btnStart.performClick();
        // Three intervals of 1 to 2 s total at most 6 s, so six ticks always finish the run.
        seconds(6);
        assertFalse(MainBaseActivity.mBoolTimerON);
        assertEquals("3/3", text(TimerViewHolder.tvIterationCount));
    }

    @Test
    public void randomIntervalsStayWithinMinAndMaxEvenlyOrAboutTheMiddle() {
        prefs.edit().putLong("startMinValue", 2000).putLong("startMaxValue", 8000).commit();
        open();
        int[] even = new int[9];
        for (int i = 0; i < 700; i++) {
            // 700 even draws over the seven values from 2 s to 8 s average 100 each; the test
            // accepts 61 to 139.
            even[(int) (activity.randomInterval() / 1000)]++;
        }
        for (int s = 2; s <= 8; s++) {
            assertTrue("uneven at " + s + ": " + even[s], even[s] > 60 && even[s] < 140);
        }

        OptionsViewHolder.chkStdDev.performClick();
        int[] normal = new int[9];
        // With mean 5 s and deviation 1 s, about 38% of draws round to 5, about 6% to 3 and under
        // 1% reach 2.
        for (int i = 0; i < 1000; i++) {
            normal[(int) (activity.randomInterval() / 1000)]++;
        }
        assertEquals(0, even[0] + even[1] + normal[0] + normal[1]);
        assertTrue(normal[5] > 300 && normal[5] > normal[3] && normal[3] > normal[2]);
    }

    @Test
    public void totalByCountIsTheIntervalsPlusAHoldEach() {
        prefs.edit().putLong("startMinValue", 2000).putLong("startMaxValue", 2000).putLong("startHoldValue", 1000)
                .putBoolean("limitedHold", true).putBoolean("randomInterval", true)
                .putBoolean("randomIntervalCount", true).putInt("randIntervalIterationSet", 3).commit();
        open();
        // 3 × (2 s interval + 1 s hold) = 9 s, with the first 2 s interval loaded.
        assertTiming("00:00:09", "00:00:02", "0/3");
    }

    @Test
    public void eachSettingsCheckRefusesToStart() {
        // Each case starts from cleared settings plus its own entries. Here an 11 s interval
        // exceeds the 10 s default total.
        refused(prefs.edit().putLong("startIntervalValue", 11000), "The interval can't be longer than the total time.");
        // A 10 s minimum equals the 10 s default maximum.
        refused(prefs.edit().putBoolean("randomInterval", true).putLong("startMinValue", 10000),
                "The minimum must be shorter than the maximum.");
        refused(prefs.edit().putBoolean("randomInterval", true).putLong("startMaxValue", 11000),
                "The maximum can't be longer than the total time.");
        // Random mode compares the hold with the minimum, so the default 5 s hold against the 5 s
        // minimum fails while the 9 s fixed interval is ignored.
        refused(prefs.edit().putBoolean("randomInterval", true).putLong("startIntervalValue", 9000)
                .putBoolean("limitedHold", true), "The limited hold must be shorter than the interval.");
        refused(prefs.edit().putBoolean("randomInterval", true).putBoolean("randomIntervalCount", true)
                .putInt("randIntervalIterationSet", 0), "The interval count must be at least 1.");
    }

    private void refused(SharedPreferences.Editor settings, String message) {
        // On commit an editor applies clear before its puts, so only the given entries remain.
        settings.clear().commit();
        open();
        TimerViewHolder.btnStart.performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(MainBaseActivity.mBoolTimerON);
        assertEquals("Start", text(TimerViewHolder.btnStart));
    }

    @Test
    public void timeSetChangesTheTimeAndRefusesZero() {
        open();
        Intent intent = dialog(OptionsViewHolder.btnTotal, TimeSet.class);
        // TYPE 0x02 opens the total time and, below, 0x04 the minimum.
        assertEquals(0x02, intent.getByteExtra("TYPE", (byte) 0));
        TimeSet timeSet = Robolectric.buildActivity(TimeSet.class, intent).setup().get();
        ((NumberPicker) timeSet.findViewById(R.id.npSec)).setValue(30);
        timeSet.findViewById(R.id.btnSet).performClick();
        // Even a cancelled result makes the activity reload, because it comes back under the
        // settings request code.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("00:00:30", text(OptionsViewHolder.btnTotal));
        assertEquals("00:00:30", text(TimerViewHolder.tvTotalTimeLeft));

        intent = dialog(OptionsViewHolder.btnMin, TimeSet.class);
        assertEquals(0x04, intent.getByteExtra("TYPE", (byte) 0));
        timeSet = Robolectric.buildActivity(TimeSet.class, intent).setup().get();
        ((NumberPicker) timeSet.findViewById(R.id.npSec)).setValue(0);
        timeSet.findViewById(R.id.btnSet).performClick();
        // A zero time is refused, so the minimum stays 5 s.
        assertEquals("You can't have a 0 sec timer silly ^_^.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("00:00:05", text(OptionsViewHolder.txtMin));
    }

    @Test
    public void vibrationPatternIsSavedAndUsedAtIntervalEnd() {
        open();
        Intent intent = dialog(OptionsViewHolder.btnVibrate, VibratePattern.class);
        VibratePattern pattern = Robolectric.buildActivity(VibratePattern.class, intent).setup().get();
        ((EditText) pattern.findViewById(R.id.etTextInput)).setText("0,500,200,500");
        pattern.findViewById(R.id.btnSet).performClick();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);

        TimerViewHolder.btnStart.performClick();
        // The interval ends at 5 s and vibrates with the saved pattern.
        seconds(5);
        assertArrayEquals(new long[]{0, 500, 200, 500}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
    }

    @Test
    public void tonesTurnOffAndPickedToneIsSaved() {
        open();
        OptionsViewHolder.chkTone.performClick();
        assertFalse(OptionsViewHolder.btnRing.isEnabled());
        assertTrue(OptionsViewHolder.btnFinalRing.isEnabled());
        TimerViewHolder.btnStart.performClick();
        seconds(5);
        // With the regular tone off, the interval end at 5 s plays nothing.
        assertFalse(played(TONE));

        ShadowActivity.IntentForResult picker = started(OptionsViewHolder.btnFinalRing);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingChimeManager.RINGTONE_FINAL, picker.requestCode);
        pickTone(OptionsViewHolder.btnFinalRing, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, FINAL_TONE));
        assertEquals(FINAL_TONE.toString(), prefs.getString("ringFinalPref", null));
        // A result without a URI leaves the saved final tone unchanged.
        pickTone(OptionsViewHolder.btnFinalRing, new Intent());
        assertEquals(FINAL_TONE.toString(), prefs.getString("ringFinalPref", null));
    }

    @Test
    public void optionsSwitchesUpdateThePageAndCountCommitsOnDone() {
        open();
        assertFalse(OptionsViewHolder.btnLimited.isEnabled());
        assertEquals(View.GONE, OptionsViewHolder.minMaxContainer.getVisibility());
        OptionsViewHolder.swRandom.performClick();
        assertFalse(OptionsViewHolder.btnInterval.isEnabled());
        assertEquals(View.VISIBLE, OptionsViewHolder.randIntervalCountCard.getVisibility());
        assertEquals(View.GONE, OptionsViewHolder.minMaxContainerNum.getVisibility());
        OptionsViewHolder.swRandomIntervalCount.performClick();
        assertEquals(View.VISIBLE, OptionsViewHolder.minMaxContainerNum.getVisibility());

        OptionsViewHolder.etRandomIntervalCount.setText("4");
        // The count is saved only when Done is pressed; empty or too long text keeps 4.
        OptionsViewHolder.etRandomIntervalCount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(4, prefs.getInt("randIntervalIterationSet", 0));
        assertEquals("0/4", text(TimerViewHolder.tvIterationCount));
        OptionsViewHolder.etRandomIntervalCount.setText("");
        OptionsViewHolder.etRandomIntervalCount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("4", text(OptionsViewHolder.etRandomIntervalCount));
        OptionsViewHolder.etRandomIntervalCount.setText("99999999999");
        OptionsViewHolder.etRandomIntervalCount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("4", text(OptionsViewHolder.etRandomIntervalCount));
        // Typed without Done, so the next save fails to parse it and keeps 4.
        OptionsViewHolder.etRandomIntervalCount.setText("99999999999");

        TimerViewHolder.btnStart.performClick();
        seconds(2);
        // Switching the hold saves the settings and resets, which stops the running timer and
        // shows 0 of the kept 4 intervals.
        OptionsViewHolder.swLimited.performClick();
        assertTrue(OptionsViewHolder.btnLimited.isEnabled());
        assertTrue(prefs.getBoolean("limitedHold", false));
        assertFalse(MainBaseActivity.mBoolTimerON);
        assertEquals("0/4", text(TimerViewHolder.tvIterationCount));
    }

    @Test
    public void helpButtonShowsItsText() {
        open();
        OptionsViewHolder.randomIntervalHelp.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The help button shows the random-interval help string.
        assertEquals("Random Interval Help", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.random_help), shadowOf(dialog).getMessage().toString());
    }
}
