/*
 * Runs a behavioral interval timer: a total countdown split into fixed or random intervals, each
 * optionally followed by a limited hold. Each interval end brings a tone and vibration, and the
 * end of the total brings a final tone. loadPREF reads shared preferences into the start fields,
 * resetTiming turns those into the countdown fields, and tick lowers them once a second on the
 * main thread. Buttons on both pages arrive at catchButton. Settings dialogs write preferences
 * themselves, and onActivityResult reads them back. The static view holders must be filled by the
 * page fragments before any update method that uses them without a null check runs.
 */
package com.elnonix.behavioraltimer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnonix.behavioraltimer.MainTimerPageFragment;
import com.elnonix.behavioraltimer.NotificationBarManager;
import com.elnonix.behavioraltimer.OptionsPageFragment;
import com.elnonix.behavioraltimer.R;
import com.elnonix.behavioraltimer.RingChimeManager;
import com.elnonix.behavioraltimer.utilities.TimerUtility;
import com.elnonix.behavioraltimer.viewholders.OptionsViewHolder;
import com.elnonix.behavioraltimer.viewholders.TimerViewHolder;
import com.elnonix.behavioraltimerbase.exceptions.IntervalTimerException;
import com.elnonix.behavioraltimerbase.exceptions.IterationException;
import com.elnonix.behavioraltimerbase.exceptions.LimitedHoldException;
import com.elnonix.behavioraltimerbase.exceptions.MinMaxException;
import com.elnonix.behavioraltimerbase.exceptions.TotalTimerException;

import java.util.Arrays;
import java.util.Random;

/**
 * The launcher: the timer page and the options page in a ViewPager. Settings live in
 * "behaviorPrefs" plus MAIN_ACTIVITY_NUMBER, and the timer counts down on a one-second tick of
 * the main looper.
 */
public class MainBaseActivity extends AppCompatActivity {

    /**
     * Public and static so code outside this instance can read them. onForeground follows onResume
     * and onPause, and mBoolTimerON is true while the countdown runs.
     */
    public static boolean onForeground = false;
    public static boolean mBoolTimerON = false;
    // Set by RingChimeManager's constructor, which onCreate runs first.
    public SharedPreferences settings;

    /**
     * Suffix of the preference file name, also passed to the ring manager, so this screen's
     * settings file is "behaviorPrefs0".
     */
    private static final int MAIN_ACTIVITY_NUMBER = 0;
    private static final String PREFS_NAME = "behaviorPrefs" + MAIN_ACTIVITY_NUMBER;
    /**
     * Request code shared by both settings dialogs; onActivityResult treats any other request code
     * as a ringtone pick.
     */
    private static final int REQUEST_SETTINGS = 1;
    private static final int mThemeId = R.style.AppBaseTheme;

    private RingChimeManager mRingChimeManager;
    private NotificationBarManager mNotificationBarManager;
    /**
     * Ticks run on the main looper, so tick can change views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();

    /**
     * Settings in milliseconds as loaded by loadPREF; the countdown never changes them.
     */
    private long startTimerValue;
    private long startIntervalValue;
    private long startHoldValue;
    private long startMinValue;
    private long startMaxValue;
    private int randIntervalIterationSet;
    private boolean bLimitedHold;
    private boolean bRandom;
    private boolean bRandomCount;
    private boolean bStdDev;
    private boolean bTone;
    private boolean bFinalTone;

    /**
     * Countdown state in milliseconds, rebuilt by resetTiming and lowered by tick. mTotalLeft
     * falls on every tick, while only one of mIntervalLeft and mHoldLeft falls, chosen by
     * mBoolInHold.
     */
    private long mTotalLeft;
    private long mIntervalLeft;
    private long mHoldLeft;
    private boolean mBoolInHold;
    /**
     * Intervals ended since the last reset; by count it also indexes mRandomIntervals.
     */
    private int mIterations;
    /**
     * Manual tally for the clicker buttons; resetTiming leaves it alone.
     */
    private int mClickerCount;
    // The intervals drawn by resetTiming when the random intervals go by count
    private long[] mRandomIntervals;

    /**
     * A single Runnable instance, so removeCallbacks in toggleTimerOnOff and onDestroy can cancel
     * the pending tick; tick posts it again each second.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBoolTimerON = false;
        // Must come before loadPREF, since this constructor is what sets settings.
        mRingChimeManager = new RingChimeManager(this, MAIN_ACTIVITY_NUMBER);
        mNotificationBarManager = new NotificationBarManager(this);
        loadPREF();
        // Runs before setContentView, so the view updates inside resetTiming find no timer widgets
        // yet and skip them.
        resetTiming();

        setContentView(R.layout.main_base);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Page 0 is the timer page. Any other position builds the options page from the
                // current start values, so it opens showing what loadPREF read.
                if (position == 0) {
                    return new MainTimerPageFragment();
                }
                Bundle b = new Bundle();
                b.putLong("startTimerValue", startTimerValue);
                b.putLong("startIntervalValue", startIntervalValue);
                b.putLong("startHoldValue", startHoldValue);
                b.putLong("startMinValue", startMinValue);
                b.putLong("startMaxValue", startMaxValue);
                b.putInt("randIntervalIterationSet", randIntervalIterationSet);
                OptionsPageFragment optionsPage = new OptionsPageFragment();
                optionsPage.loadArguments(b);
                return optionsPage;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        onForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        onForeground = false;
    }

    @Override
    protected void onDestroy() {
        // The pending tick is cancelled first so no tick reaches the ring and notification
        // managers after they are torn down.
        mHandler.removeCallbacks(mTick);
        mRingChimeManager.onDestroy();
        mNotificationBarManager.cancelNotification();
        mNotificationBarManager.unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Missing keys fall back to defaults: 10 s total, 5 s interval, hold and minimum, 10 s maximum
     * and a count of 10. Both tones are on, and the hold, random, count and deviation switches are
     * off.
     */
    private void loadPREF() {
        startTimerValue = settings.getLong("startTimerValue", 10000);
        startIntervalValue = settings.getLong("startIntervalValue", 5000);
        startHoldValue = settings.getLong("startHoldValue", 5000);
        startMinValue = settings.getLong("startMinValue", 5000);
        startMaxValue = settings.getLong("startMaxValue", 10000);
        randIntervalIterationSet = settings.getInt("randIntervalIterationSet", 10);
        bLimitedHold = settings.getBoolean("limitedHold", false);
        bRandom = settings.getBoolean("randomInterval", false);
        bRandomCount = settings.getBoolean("randomIntervalCount", false);
        bStdDev = settings.getBoolean("stdDev", false);
        bTone = settings.getBoolean("tone", true);
        bFinalTone = settings.getBoolean("finalTone", true);
    }

    /**
     * Needs the options page: its switches and count field are the new settings.
     */
    public void savePREF() {
        // The switch states are copied before the count is parsed, so they are saved even when the
        // count text doesn't parse.
        bLimitedHold = OptionsViewHolder.swLimited.isChecked();
        bRandom = OptionsViewHolder.swRandom.isChecked();
        bRandomCount = OptionsViewHolder.swRandomIntervalCount.isChecked();
        bStdDev = OptionsViewHolder.chkStdDev.isChecked();
        bTone = OptionsViewHolder.chkTone.isChecked();
        bFinalTone = OptionsViewHolder.chkFinalTone.isChecked();
        try {
            randIntervalIterationSet = Integer.parseInt(OptionsViewHolder.etRandomIntervalCount.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or too long for an int: the last count stays.
        }
        // The times are not written here; loadPREF reads them after the settings dialogs return.
        settings.edit()
                .putBoolean("limitedHold", bLimitedHold)
                .putBoolean("randomInterval", bRandom)
                .putBoolean("randomIntervalCount", bRandomCount)
                .putBoolean("stdDev", bStdDev)
                .putBoolean("tone", bTone)
                .putBoolean("finalTone", bFinalTone)
                .putInt("randIntervalIterationSet", randIntervalIterationSet)
                .apply();
    }

    public void catchButton(View view) {
        switch (view.getId()) {
            case R.id.btnStart:
                toggleTimerOnOff();
                break;
            case R.id.btnReset:
                resetTiming();
                break;
            case R.id.btnClicker:
                mClickerCount++;
                updateClickerCount();
                break;
            case R.id.btnClickerDown:
                // The clicker never goes below zero.
                if (mClickerCount > 0) {
                    mClickerCount--;
                }
                updateClickerCount();
                break;
            case R.id.btnClickerReset:
                mClickerCount = 0;
                updateClickerCount();
                break;
            case R.id.btnTotal:
                startTimeSet(TimeSet.TYPE_TOTAL);
                break;
            case R.id.btnInterval:
                startTimeSet(TimeSet.TYPE_INTERVAL);
                break;
            case R.id.btnLimited:
                startTimeSet(TimeSet.TYPE_HOLD);
                break;
            case R.id.btnMin:
                startTimeSet(TimeSet.TYPE_MIN);
                break;
            case R.id.btnMax:
                startTimeSet(TimeSet.TYPE_MAX);
                break;
            case R.id.btnVibrate:
                startActivityForResult(settingsIntent(VibratePattern.class), REQUEST_SETTINGS);
                break;
            case R.id.btnRing:
                mRingChimeManager.chooseRingtone(RingChimeManager.RINGTONE_REGULAR);
                break;
            case R.id.btnFinalRing:
                mRingChimeManager.chooseRingtone(RingChimeManager.RINGTONE_FINAL);
                break;
            case R.id.chkTone:
            case R.id.chkFinalTone:
                // Tone switches don't touch timing, so they need no reset.
                savePREF();
                updateRingtoneStatus();
                break;
            case R.id.swLimited:
                // A hold change resets the countdown because by count the total holds one hold per
                // interval, and a hold already running would no longer match the setting.
                savePREF();
                updateHoldSwitch();
                resetTiming();
                break;
            case R.id.swRandom:
            case R.id.swRandomIntervalCount:
            case R.id.chkStdDev:
                // Random settings change how intervals and the total are built, so the countdown
                // is rebuilt with freshly drawn intervals.
                savePREF();
                updateRandomView();
                resetTiming();
                break;
        }
    }

    /**
     * Each dialog gets the preference file name and the theme, so it writes to the same file that
     * loadPREF reads.
     */
    private Intent settingsIntent(Class<?> dialog) {
        return new Intent(this, dialog)
                .putExtra("PREFS_NAME", PREFS_NAME)
                .putExtra("mThemeId", mThemeId);
    }

    private void startTimeSet(byte type) {
        // TYPE tells TimeSet which time to edit.
        startActivityForResult(settingsIntent(TimeSet.class).putExtra("TYPE", type), REQUEST_SETTINGS);
    }

    /**
     * TimeSet and VibratePattern return no result, so their settings are read again either way. A
     * picked tone comes back under its mode's request code; "silent" brings no URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After either settings dialog, whatever its result code: reload everything, refresh the
        // time labels on the options page and rebuild the countdown.
        if (requestCode == REQUEST_SETTINGS) {
            loadPREF();
            OptionsViewHolder.btnTotal.setText(TimerUtility.longToTimeString(startTimerValue));
            OptionsViewHolder.btnInterval.setText(TimerUtility.longToTimeString(startIntervalValue));
            OptionsViewHolder.btnLimited.setText(TimerUtility.longToTimeString(startHoldValue));
            OptionsViewHolder.txtMin.setText(TimerUtility.longToTimeString(startMinValue));
            OptionsViewHolder.txtMax.setText(TimerUtility.longToTimeString(startMaxValue));
            resetTiming();
        } else if (resultCode == RESULT_OK && data != null) {
            // Any other request code is taken as a ringtone pick and passed on unchanged, so the
            // ring manager can tell the regular tone from the final one by it.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                mRingChimeManager.changeRingtone(uri, MAIN_ACTIVITY_NUMBER, requestCode);
            }
        }
    }

    /**
     * Starting checks the settings first and shows why it can't start. A finished session starts
     * afresh.
     */
    public void toggleTimerOnOff() {
        if (mBoolTimerON) {
            // Pausing cancels the pending tick, so a partly elapsed second is lost and the next
            // start waits a full second.
            mHandler.removeCallbacks(mTick);
            mBoolTimerON = false;
            mNotificationBarManager.stopOnGoingNotification();
        } else {
            // After a finished run the total is at or below zero, and resetting here starts a new
            // session. resetTiming only toggles when the timer runs, so this doesn't recurse.
            if (mTotalLeft <= 0) {
                resetTiming();
            }
            try {
                checkSettings();
            } catch (IntervalTimerException | MinMaxException | TotalTimerException
                    | LimitedHoldException | IterationException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                // Returning early also skips the button text update, so the button still reads
                // "Start".
                return;
            }
            mBoolTimerON = true;
            // The first tick comes one second after start.
            mHandler.postDelayed(mTick, 1000);
            mNotificationBarManager.startOnGoingNotification();
        }
        TimerViewHolder.btnStart.setText(mBoolTimerON ? "Pause" : "Start");
    }

    private void checkSettings() throws IntervalTimerException, MinMaxException, TotalTimerException,
            LimitedHoldException, IterationException {
        // Checks run in this order, and only the first failure is reported. Example with the 10 s
        // default total: a fixed 11 s interval fails here.
        if (!bRandom && startIntervalValue > startTimerValue) {
            throw new IntervalTimerException("The interval can't be longer than the total time.");
        }
        if (bRandom && startMinValue >= startMaxValue) {
            throw new MinMaxException("The minimum must be shorter than the maximum.");
        }
        // By count the total is built from the intervals, so a maximum longer than the total
        // setting is allowed.
        if (bRandom && !bRandomCount && startMaxValue > startTimerValue) {
            throw new TotalTimerException("The maximum can't be longer than the total time.");
        }
        // The hold must be shorter than the shortest interval: the minimum when random, else the
        // fixed interval. Example: a 5 s hold with a 5 s minimum fails because the test is >=.
        if (bLimitedHold && startHoldValue >= (bRandom ? startMinValue : startIntervalValue)) {
            throw new LimitedHoldException("The limited hold must be shorter than the interval.");
        }
        // A count of zero would give an empty interval list and a zero total.
        if (byCount() && randIntervalIterationSet < 1) {
            throw new IterationException("The interval count must be at least 1.");
        }
    }

    private boolean byCount() {
        return bRandom && bRandomCount;
    }

    /**
     * Stops the timer if it runs and puts everything back to its start value. By count, the random
     * intervals are drawn here and the total is their sum, with a hold after each.
     */
    public void resetTiming() {
        // Stop first so a pending tick can't act on the rebuilt values.
        if (mBoolTimerON) {
            toggleTimerOnOff();
        }
        mIterations = 0;
        mBoolInHold = false;
        mHoldLeft = startHoldValue;
        // Cleared before nextInterval, because by count with an empty list nextInterval leaves it
        // unchanged.
        mIntervalLeft = 0;
        if (byCount()) {
            // By count, every interval is drawn up front and the total is their sum plus one hold
            // each when holds are on. Example: 3 intervals of 2 s with a 1 s hold give 3 × (2 + 1)
            // = 9 s.
            mRandomIntervals = new long[randIntervalIterationSet];
            mTotalLeft = 0;
            for (int i = 0; i < mRandomIntervals.length; i++) {
                mRandomIntervals[i] = randomInterval();
                mTotalLeft += mRandomIntervals[i] + (bLimitedHold ? startHoldValue : 0);
            }
        } else {
            mTotalLeft = startTimerValue;
        }
        nextInterval();
        updateIntervalLeft();
        updateTotalTimeLeft();
    }

    /**
     * Sets the next interval: the fixed value, a fresh draw, or by count the pre-drawn entry at
     * mIterations. Once all counted intervals are used it leaves mIntervalLeft alone; the total
     * reaches zero when the last interval or its hold ends, so tick finishes before asking for
     * more.
     */
    private void nextInterval() {
        if (!bRandom) {
            mIntervalLeft = startIntervalValue;
        } else if (!byCount()) {
            mIntervalLeft = randomInterval();
        } else if (mIterations < mRandomIntervals.length) {
            mIntervalLeft = mRandomIntervals[mIterations];
        }
    }

    /**
     * A whole number of seconds from min to max: evenly spread, or with the standard deviation on
     * normally spread about the middle with a sixth of the range as deviation, kept within the
     * range.
     */
    long randomInterval() {
        // Integer division drops any part of a second, so 5500 ms counts as 5 s.
        long minSec = startMinValue / 1000;
        long maxSec = startMaxValue / 1000;
        long seconds;
        if (bStdDev) {
            // The mean is the midpoint and the deviation a sixth of the range, so three deviations
            // reach each end; the clamp moves the rarer draws beyond into min or max. Example with
            // min 2 s and max 8 s: mean 5 s, deviation 1 s.
            seconds = Math.round((minSec + maxSec) / 2.0 + mRandom.nextGaussian() * (maxSec - minSec) / 6.0);
            seconds = Math.max(minSec, Math.min(maxSec, seconds));
        } else {
            // The +1 lets max be drawn: nextDouble stays below 1, so the cast gives 0 to max −
            // min. Example with 2 s to 8 s: seven whole-second values, each equally likely.
            seconds = minSec + (long) (mRandom.nextDouble() * (maxSec - minSec + 1));
        }
        return seconds * 1000;
    }

    private void tick() {
        mTotalLeft -= 1000;
        if (mBoolInHold) {
            mHoldLeft -= 1000;
        } else {
            mIntervalLeft -= 1000;
        }
        // Decided before the hold state changes below, so a hold that runs out on this tick
        // doesn't count as an interval end.
        boolean intervalEnded = !mBoolInHold && mIntervalLeft <= 0;
        if (intervalEnded) {
            mIterations++;
        }
        // Finishing takes priority: when the last interval ends on the same tick as the total,
        // only the final tone plays and no new interval is set. Example with defaults: ticks 5 and
        // 10 end intervals and tick 10 also ends the total, leaving 2 iterations and 0 s shown for
        // the interval.
        if (mTotalLeft <= 0) {
            // The timer is running here, so this stops it, and no further tick is posted.
            toggleTimerOnOff();
            if (bFinalTone) {
                mRingChimeManager.playAudio(RingChimeManager.RINGTONE_FINAL);
            }
            mNotificationBarManager.timerFinished();
        } else {
            if (intervalEnded) {
                if (bTone) {
                    mRingChimeManager.playAudio(RingChimeManager.RINGTONE_REGULAR);
                }
                vibrate();
                // With holds off the next interval starts on this same tick; otherwise it waits
                // for the hold to run out.
                mBoolInHold = bLimitedHold;
                mHoldLeft = startHoldValue;
                if (!mBoolInHold) {
                    nextInterval();
                }
            } else if (mBoolInHold && mHoldLeft <= 0) {
                mBoolInHold = false;
                nextInterval();
            }
            // Reposting only on this branch is what keeps a finished timer stopped.
            mHandler.postDelayed(mTick, 1000);
            mNotificationBarManager.updateNotification(TimerUtility.longToTimeString(mTotalLeft),
                    TimerUtility.longToTimeString(mBoolInHold ? mHoldLeft : mIntervalLeft), mBoolInHold);
        }
        updateIntervalLeft();
        updateTotalTimeLeft();
    }

    /**
     * Vibrates with the pattern that VibratePattern saved, up to its first -1.
     */
    private void vibrate() {
        // Up to 20 steps are read, from intervalPattern0 onward. The first missing key yields -1
        // and ends the list, and copyOf leaves that -1 out. Example: 0, 500, 200, 500 and then no
        // key give a four-step pattern.
        long[] pattern = new long[20];
        int count = 0;
        while (count < 20 && (pattern[count] = settings.getLong("intervalPattern" + count, -1)) != -1) {
            count++;
        }
        if (count > 0) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Repeat index -1 plays the waveform once.
            vibrator.vibrate(VibrationEffect.createWaveform(Arrays.copyOf(pattern, count), -1));
        }
    }

    // resetTiming runs before the timer page exists too, so these two skip absent widgets.
    public void updateIntervalLeft() {
        // tvIntervalLeft alone is null-checked; the other timer-page widgets are assumed to be set
        // along with it.
        if (TimerViewHolder.tvIntervalLeft == null) {
            return;
        }
        TimerViewHolder.tvIntervalLeft.setText(TimerUtility.longToTimeString(mIntervalLeft));
        TimerViewHolder.textHold.setText(mBoolInHold
                ? "Limited Hold " + TimerUtility.longToTimeString(mHoldLeft) : "");
        // By count the label shows progress against the set count, such as "2/3"; otherwise it
        // shows only the number of intervals ended.
        TimerViewHolder.tvIterationCount.setText(byCount()
                ? mIterations + "/" + randIntervalIterationSet : String.valueOf(mIterations));
    }

    public void updateTotalTimeLeft() {
        if (TimerViewHolder.tvTotalTimeLeft != null) {
            TimerViewHolder.tvTotalTimeLeft.setText(TimerUtility.longToTimeString(mTotalLeft));
        }
    }

    public void updateClickerCount() {
        TimerViewHolder.tvClicker.setText(String.valueOf(mClickerCount));
    }

    /**
     * This and the next two update methods use options-page widgets without null checks, so that
     * page must already be built.
     */
    public void updateHoldSwitch() {
        OptionsViewHolder.swLimited.setChecked(bLimitedHold);
        OptionsViewHolder.btnLimited.setEnabled(bLimitedHold);
    }

    public void updateRingtoneStatus() {
        OptionsViewHolder.chkTone.setChecked(bTone);
        OptionsViewHolder.btnRing.setEnabled(bTone);
        OptionsViewHolder.chkFinalTone.setChecked(bFinalTone);
        OptionsViewHolder.btnFinalRing.setEnabled(bFinalTone);
    }

    public void updateRandomView() {
        OptionsViewHolder.swRandom.setChecked(bRandom);
        OptionsViewHolder.swRandomIntervalCount.setChecked(bRandomCount);
        OptionsViewHolder.chkStdDev.setChecked(bStdDev);
        // The min/max container and the count card show only when random, the number container
        // only by count, and the fixed interval button is disabled when random.
        OptionsViewHolder.minMaxContainer.setVisibility(bRandom ? View.VISIBLE : View.GONE);
        OptionsViewHolder.randIntervalCountCard.setVisibility(bRandom ? View.VISIBLE : View.GONE);
        OptionsViewHolder.minMaxContainerNum.setVisibility(byCount() ? View.VISIBLE : View.GONE);
        OptionsViewHolder.btnInterval.setEnabled(!bRandom);
    }
}
