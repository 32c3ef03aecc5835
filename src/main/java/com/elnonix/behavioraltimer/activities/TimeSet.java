/*
 * Dialog-themed screen that lets the user pick a duration in hours, minutes and seconds and saves
 * it in milliseconds to shared preferences. The launching intent supplies a TYPE byte that chooses
 * which of five stored values to edit, plus the preferences file name and the theme id. onCreate
 * reads the stored value for that type and splits it across three number pickers. catchButton then
 * either commits the pickers through getTimeValues or just closes. The load and save switches map
 * each type to the same preference key, so the two must be changed together.
 */
package com.elnonix.behavioraltimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.elnonix.behavioraltimer.R;

import java.util.concurrent.TimeUnit;

public class TimeSet extends Activity {
    
    private static String PREFS_NAME = "behaviorPrefs";
    private SharedPreferences settings;

    /**
     * Static, so if the intent carries no mThemeId, the value left by an earlier launch is used.
     */
    private static int mThemeId = R.style.AppBaseTheme;
    
    /**
     * One of the TYPE_ constants; it picks the preference key both when loading and when saving.
     */
    private byte whoCalledThisDialog;

    static final byte TYPE_INTERVAL = 0x01;
    static final byte TYPE_TOTAL = 0x02;
    static final byte TYPE_HOLD = 0x03;
    static final byte TYPE_MIN = 0x04;
    static final byte TYPE_MAX = 0x05;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mainIntent =  getIntent();
        // Without a TYPE extra, the dialog edits the minimum value.
        whoCalledThisDialog = mainIntent.getByteExtra("TYPE", TYPE_MIN);
        PREFS_NAME = mainIntent.getStringExtra("PREFS_NAME");

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long initialValue = 0;
        mThemeId = mainIntent.getIntExtra("mThemeId", mThemeId);
        if (mThemeId == R.style.AppBaseTheme_Dark) {
            setTheme(R.style.AppBaseTheme_Dark_Dialog);
        } else {
            setTheme(R.style.AppBaseTheme_Dialog);
        }

        // An unrecognised type matches no case and leaves initialValue at 0, so all three pickers
        // start at zero.
        switch(whoCalledThisDialog) {
            case TYPE_INTERVAL:
                initialValue = settings.getLong("startIntervalValue", 5000);
                break;
            case TYPE_TOTAL:
                initialValue = settings.getLong("startTimerValue", 10000);
                break;
            case TYPE_HOLD:
                initialValue = settings.getLong("startHoldValue", 5000);
                break;
            case TYPE_MIN:
                initialValue = settings.getLong("startMinValue", 5000);
                break;
            case TYPE_MAX:
                initialValue = settings.getLong("startMaxValue", 10000);
                break;
        }

        int mHour;
        int mMin;
        int mSec;

        setContentView(R.layout.numberpick_popup);

        NumberPicker hPicker = findViewById(R.id.npHour);
        NumberPicker mPicker = findViewById(R.id.npMin);
        NumberPicker sPicker = findViewById(R.id.npSec);

        // Hours stop at 24, so even the largest pick fits the int sum in getTimeValues: 86,400,000
        // + 3,540,000 + 59,000 ms.
        hPicker.setMaxValue(24);
        mPicker.setMaxValue(59);
        sPicker.setMaxValue(59);
        
        hPicker.setMinValue(0);
        mPicker.setMinValue(0);
        sPicker.setMinValue(0);

        // Each unit is the total in that unit minus the whole larger units: 3,725,000 ms gives 1
        // h, 62 − 60 = 2 min and 3725 − 3720 = 5 s.
        mHour = (int) TimeUnit.MILLISECONDS.toHours(initialValue);
        mMin = (int) (TimeUnit.MILLISECONDS.toMinutes(initialValue) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(initialValue)));
        mSec = (int) (TimeUnit.MILLISECONDS.toSeconds(initialValue) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(initialValue)));

        hPicker.setValue(mHour);
        mPicker.setValue(mMin);
        sPicker.setValue(mSec);

        Toast.makeText(getApplicationContext(),
                "Tap or Long press on a number to input manually.",
                Toast.LENGTH_SHORT).show();


    }

    public void catchButton(View view) {
        switch(view.getId()) {
            // The dialog closes even when getTimeValues rejected a zero duration and saved
            // nothing.
            case R.id.btnSet:
                getTimeValues();
                finish();
                break;

            case R.id.btnCloseProfile:
                finish();
                break;
        }
    }

    private void getTimeValues() {

        NumberPicker hPicker = findViewById(R.id.npHour);
        NumberPicker mPicker = findViewById(R.id.npMin);
        NumberPicker sPicker = findViewById(R.id.npSec);

        // Clearing focus makes a picker commit a number typed into its text field, so getValue
        // reads the typed number rather than the previous value.
        hPicker.clearFocus();
        mPicker.clearFocus();
        sPicker.clearFocus();

        if(hPicker.getValue() == 0 && mPicker.getValue() == 0 && sPicker.getValue() == 0) {
            callToastForProblem();
        } else {

            // The sum is computed in int and then widened; for example 1 h 2 min 5 s is 3,600,000
            // + 120,000 + 5,000 = 3,725,000 ms.
            long tempTime = (hPicker.getValue() * 60 * 60 * 1000) + (mPicker.getValue() * 60 * 1000) + (sPicker.getValue() * 1000);
            SharedPreferences.Editor editor = settings.edit();
            switch(whoCalledThisDialog) {
                case TYPE_INTERVAL:
                    editor.putLong("startIntervalValue", tempTime);
                    break;
                case TYPE_TOTAL:
                    editor.putLong("startTimerValue", tempTime);
                    break;
                case TYPE_HOLD:
                    editor.putLong("startHoldValue", tempTime);
                    break;
                case TYPE_MIN:
                    editor.putLong("startMinValue", tempTime);
                    break;
                case TYPE_MAX:
                    editor.putLong("startMaxValue", tempTime);
                    break;
            }
            // The write is asynchronous; an unrecognised type adds no key, so nothing changes.
            editor.apply();
        }
    }

    private void callToastForProblem() {
        Log.d("Behave", String.valueOf(whoCalledThisDialog));
        Toast.makeText(getApplicationContext(),
                "You can't have a 0 sec timer silly ^_^.",
                Toast.LENGTH_SHORT).show();
    }
}
