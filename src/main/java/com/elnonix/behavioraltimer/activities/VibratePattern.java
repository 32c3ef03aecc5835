/*
 * Dialog for editing a vibration pattern of up to 20 long values kept in shared preferences under
 * the keys intervalPattern0 to intervalPattern19, where -1 means the pattern has ended. onCreate
 * joins the stored values into a comma-separated text field. When the set button is pressed,
 * setVibPattern parses that field back into the same 20 keys.
 */
package com.elnonix.behavioraltimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elnonix.behavioraltimer.R;

import java.util.Arrays;
import java.util.Scanner;

public class VibratePattern extends Activity {

    private static String PREFS_NAME = "behaviorPrefs";
    public static int PREFS_current;
    private SharedPreferences settings;

    private static int mThemeId = R.style.AppBaseTheme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = this.getIntent();
        PREFS_NAME = mainIntent.getStringExtra("PREFS_NAME");
        mThemeId = mainIntent.getIntExtra("mThemeId", mThemeId);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long [] intervalPattern = new long[20];

        if (mThemeId == R.style.AppBaseTheme_Dark) {
            setTheme(R.style.AppBaseTheme_Dark_Dialog);
        } else {
            setTheme(R.style.AppBaseTheme_Dialog);
        }

        setContentView(R.layout.input_prompt);

        String currentPattern = "";
        int patternCount = 0;
        EditText inputText = findViewById(R.id.etTextInput);
        for(int i = 0; i < 20; i++) {
            // A missing key reads as -1, so an empty store shows an empty field.
            intervalPattern[i] = settings.getLong("intervalPattern" + i, -1);
        }
        // -1 marks the end of the stored pattern
        for(int i = 0; i < 20 && intervalPattern[i] != -1; i++) {
            patternCount++;
        }
        for(int i = 0; i < patternCount; i++) {
            // Each value gets a trailing comma: stored 100 and 200 followed by -1 show as
            // "100,200,".
            currentPattern += String.valueOf(intervalPattern[i]) + ",";
        }
        inputText.setText(currentPattern);

    }

    public void catchButton(View view) {
        switch(view.getId()) {
            case R.id.btnSet:
                setVibPattern();
                finish();
                break;

            case R.id.btnCloseProfile:
                finish();
                break;
        }
    }

    private void setVibPattern() {
        long[] intervalPattern = new long[20];
        // Pre-filling with -1 means every one of the 20 keys is rewritten, so the unused slots end
        // any older, longer pattern.
        Arrays.fill(intervalPattern, 0, 20, -1l);
        SharedPreferences.Editor editor = settings.edit();
        EditText etInput = findViewById(R.id.etTextInput);
        Scanner scanner = null;
        String input = etInput.getText().toString();
        try {
             scanner = new Scanner(input).useDelimiter("\\s*,\\s*");
            for (int i = 0; i < 20; i++) {
                // The scanner never moves past a token that is not a long, so parsing stops there:
                // "100, 200,x,300" stores 100, 200 and -1 for the rest. Numbers past the twentieth
                // are ignored.
                if (scanner.hasNextLong()) {
                    intervalPattern[i] = scanner.nextLong();
                }
                editor.putLong("intervalPattern" + i, intervalPattern[i]);
            }
        } finally {
            if(scanner != null) {
                scanner.close();
            }
        }
        editor.apply();
    }
}
