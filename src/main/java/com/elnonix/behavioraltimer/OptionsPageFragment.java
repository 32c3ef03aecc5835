/*
 * Shows the options page. It inflates the layout, copies its views into the static fields of
 * OptionsViewHolder, gives each help icon a HelpListener, and asks the host activity to refresh
 * its switch, ringtone, random and total-time views. It then fills the time buttons and the
 * random-interval count from the values stored by loadArguments, so that method has to run before
 * onActivityCreated, or every value shows as zero. The count field keeps a last accepted value
 * that focus loss and Done fall back to. Only Done saves preferences and resets timing.
 */
package com.elnonix.behavioraltimer;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elnonix.behavioraltimer.activities.MainBaseActivity;
import com.elnonix.behavioraltimer.utilities.TimerUtility;
import com.elnonix.behavioraltimer.viewholders.OptionsViewHolder;

public class OptionsPageFragment extends Fragment {
    /**
     * The root view set in onCreateView. It is null before that, and populateOptionsViewHolder
     * depends on it.
     */
    View v;
    /**
     * The time values are all formatted with TimerUtility.longToTimeString.
     * randIntervalIterationSet also serves as the last accepted count, which the field falls back
     * to on bad input.
     */
    long startTimerValue;
    long startIntervalValue;
    long startHoldValue;
    long startMinValue;
    long startMaxValue;
    int randIntervalIterationSet;

    public OptionsPageFragment() {
        // do nothing
    }

    /**
     * The Bundle getters return 0 for any missing key, so a missing value shows as a zero time or
     * count. b itself must not be null.
     */
    public void loadArguments(Bundle b) {
        this.startHoldValue = b.getLong("startHoldValue");
        this.startIntervalValue = b.getLong("startIntervalValue");
        this.startTimerValue = b.getLong("startTimerValue");
        this.startMinValue = b.getLong("startMinValue");
        this.startMaxValue = b.getLong("startMaxValue");
        this.randIntervalIterationSet = b.getInt("randIntervalIterationSet");
    }

    /**
     * Needs v from onCreateView. Each help icon gets its own HelpListener, which picks the dialog
     * text by the clicked view's id, so the three icons can share one listener class.
     */
    private void populateOptionsViewHolder(){
        OptionsViewHolder.textTimeSettings = v.findViewById(R.id.textTimeSettings);
        OptionsViewHolder.textTotalTime = v.findViewById(R.id.textTotalTime);
        OptionsViewHolder.textIntervalTime = v.findViewById(R.id.textIntervalTime);
        OptionsViewHolder.txtLimitedHoldTitle = v.findViewById(R.id.txtLimitedHoldTitle);
        OptionsViewHolder.textLimitedTime = v.findViewById(R.id.textLimitedTime);
        OptionsViewHolder.txtRandomIntervalsTitle = v.findViewById(R.id.txtRandomIntervalsTitle);
        OptionsViewHolder.txtMin = v.findViewById(R.id.txtMin);
        OptionsViewHolder.txtMax = v.findViewById(R.id.txtMax);
        OptionsViewHolder.textNotifSettings = v.findViewById(R.id.textNotifSettings);
        OptionsViewHolder.etRandomIntervalCount = v.findViewById(R.id.etRandomIntervalCount);
        OptionsViewHolder.btnTotal = v.findViewById(R.id.btnTotal);
        OptionsViewHolder.btnInterval = v.findViewById(R.id.btnInterval);
        OptionsViewHolder.btnLimited = v.findViewById(R.id.btnLimited);
        OptionsViewHolder.btnMin = v.findViewById(R.id.btnMin);
        OptionsViewHolder.btnMax = v.findViewById(R.id.btnMax);
        OptionsViewHolder.btnVibrate = v.findViewById(R.id.btnVibrate);
        OptionsViewHolder.btnRing = v.findViewById(R.id.btnRing);
        OptionsViewHolder.btnFinalRing = v.findViewById(R.id.btnFinalRing);
        OptionsViewHolder.chkTone = v.findViewById(R.id.chkTone);
        OptionsViewHolder.chkFinalTone = v.findViewById(R.id.chkFinalTone);
        OptionsViewHolder.timeSettingsHelp = v.findViewById(R.id.timeSettingsHelp);
        OptionsViewHolder.timeSettingsHelp.setOnClickListener(new HelpListener());
        OptionsViewHolder.limitedHoldHelp = v.findViewById(R.id.limitedHoldHelp);
        OptionsViewHolder.limitedHoldHelp.setOnClickListener(new HelpListener());
        OptionsViewHolder.randomIntervalHelp = v.findViewById(R.id.randomIntervalHelp);
        OptionsViewHolder.randomIntervalHelp.setOnClickListener(new HelpListener());
        OptionsViewHolder.swLimited = v.findViewById(R.id.swLimited);
        OptionsViewHolder.swRandom = v.findViewById(R.id.swRandom);
        OptionsViewHolder.swRandomIntervalCount = v.findViewById(R.id.swRandomIntervalCount);
        OptionsViewHolder.chkStdDev = v.findViewById(R.id.chkStdDev);
        OptionsViewHolder.randIntervalCountCard = v.findViewById(R.id.randIntervalCountCard);
        OptionsViewHolder.minMaxContainerNum = v.findViewById(R.id.minMaxContainerNum);
        OptionsViewHolder.minMaxContainer = v.findViewById(R.id.minMaxContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        v = getActivity().getLayoutInflater().inflate(R.layout.options_page, container,false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before the activity's update calls, which write into the holder's views. The
        // casts below throw if the host is not a MainBaseActivity.
        populateOptionsViewHolder();

        ((MainBaseActivity)getActivity()).updateHoldSwitch();
        ((MainBaseActivity)getActivity()).updateRingtoneStatus();
        ((MainBaseActivity)getActivity()).updateRandomView();
        ((MainBaseActivity)getActivity()).updateTotalTimeLeft();

        // Runs after the activity's updates, so these values from loadArguments are what the
        // buttons finally show.
        OptionsViewHolder.btnLimited.setText(TimerUtility.longToTimeString(this.startHoldValue));
        OptionsViewHolder.btnInterval.setText(TimerUtility.longToTimeString(this.startIntervalValue));
        OptionsViewHolder.btnTotal.setText(TimerUtility.longToTimeString(this.startTimerValue));
        OptionsViewHolder.txtMin.setText(TimerUtility.longToTimeString(startMinValue));
        OptionsViewHolder.txtMax.setText(TimerUtility.longToTimeString(startMaxValue));

        // Concatenating with "" turns the int into text; for example, 5 becomes "5".
        OptionsViewHolder.etRandomIntervalCount.setText(""+randIntervalIterationSet);
        OptionsViewHolder.etRandomIntervalCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // On losing focus, empty text or a count too long for an int is put back to the
                // last accepted count. Otherwise the new count is only kept in the field;
                // preferences are saved and timing is reset only by Done.
                if(!focused){
                    EditText ed = (EditText)view;
                    if(ed.getText().toString().isEmpty()){
                        ed.setText(String.valueOf(randIntervalIterationSet));
                        return;
                    }
                    try {
                        // This keeps any count that parses as an int. It is not saved here, so
                        // leaving the field without pressing Done changes only this fragment's
                        // copy.
                        randIntervalIterationSet = Integer.parseInt(ed.getText().toString());
                    } catch (NumberFormatException e) {
                        ed.setText(String.valueOf(randIntervalIterationSet));
                    }
                }
            }
        });

        OptionsViewHolder.etRandomIntervalCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // On Done with empty text or a count too long for an int, the old count is restored
                // and false is returned, so the keyboard is left as is. Otherwise the count is
                // stored, saved and the timing reset.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if (textView.getText().toString().isEmpty()) {
                        textView.setText(String.valueOf(randIntervalIterationSet));
                        return false;
                    }
                    try {
                        // On success, the field variable now holds the new count, which the
                        // activity is asked to save and apply next.
                        randIntervalIterationSet = Integer.parseInt(textView.getText().toString());
                    } catch (NumberFormatException e) {
                        textView.setText(String.valueOf(randIntervalIterationSet));
                        return false;
                    }
                    ((MainBaseActivity) getActivity()).savePREF();
                    ((MainBaseActivity) getActivity()).resetTiming();
                }
                // Reached after a successful Done and also for any other editor action. Either
                // way, the soft keyboard is hidden.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                // Turning focusable off clears focus from the field, which fires the focus
                // listener with focused false. By then the stored count already matches the text,
                // so the listener changes nothing. Turning focusable back on lets the field be
                // tapped again.
                textView.setFocusable(false);
                textView.setFocusableInTouchMode(false);
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
                // Returning true consumes the action, so the editor does not run its default
                // handling. The two early false returns skip the keyboard and focus steps above.
                return true;
            }
        });

        OptionsViewHolder.etRandomIntervalCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click only shows a reminder; the count takes effect when Done is pressed.
                Toast.makeText(view.getContext(), "Press Done when finished.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
