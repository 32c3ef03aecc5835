/*
 * Inflates the main timer page and copies its views into the static fields of TimerViewHolder, so
 * the hosting MainBaseActivity can update them directly. The activity's update methods are called
 * only after those fields are filled, because they write into the views just bound.
 */
package com.elnonix.behavioraltimer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elnonix.behavioraltimer.activities.MainBaseActivity;
import com.elnonix.behavioraltimer.viewholders.TimerViewHolder;

public class MainTimerPageFragment extends Fragment {
	View v;
	
	public MainTimerPageFragment() {
		// do nothing
	}
	/**
	 * Needs v from onCreateView. Each new page replaces the references that an earlier page left
	 * in the shared static holder.
	 */
	private void populateTimerViewHolder(){
		TimerViewHolder.tvIntervalLeft = v.findViewById(R.id.tvIntervalLeft);
		TimerViewHolder.textHold = v.findViewById(R.id.textHold);
		TimerViewHolder.tvTotalTimeLeft = v.findViewById(R.id.tvTotalTimeLeft);
		TimerViewHolder.tvClicker = v.findViewById(R.id.tvClicker);
		TimerViewHolder.tvIterationCount = v.findViewById(R.id.tvIterationCount);
		TimerViewHolder.btnClicker = v.findViewById(R.id.btnClicker);
		TimerViewHolder.btnClickerDown = v.findViewById(R.id.btnClickerDown);
		TimerViewHolder.btnClickerReset = v.findViewById(R.id.btnClickerReset);
		TimerViewHolder.btnStart = v.findViewById(R.id.btnStart);
		TimerViewHolder.btnReset = v.findViewById(R.id.btnReset);
		TimerViewHolder.dividerTimer = v.findViewById(R.id.dividerTimer);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		v = getActivity().getLayoutInflater().inflate(R.layout.main_timer, container,false);
        return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before the update calls so they write into these views rather than stale ones. The
		// host must be a MainBaseActivity, or the casts throw ClassCastException.
		populateTimerViewHolder();
		
		((MainBaseActivity)getActivity()).updateIntervalLeft();
		((MainBaseActivity)getActivity()).updateTotalTimeLeft();
		((MainBaseActivity)getActivity()).updateClickerCount();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
