/*
 * Shows a help dialog for whichever of three help views was clicked, choosing a fixed title and a
 * string resource by the view's id. A click from any other view does nothing. A new dialog is
 * built on every click and has a single OK button.
 */
package com.elnonix.behavioraltimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class HelpListener implements View.OnClickListener{

    @Override
    public void onClick(View v) {
    	int id = v.getId();
    	if (id == R.id.limitedHoldHelp) {
			showHelpDialog(v.getContext(), "Limited Hold Help", v.getContext().getResources().getString(R.string.limited_help));
    	} else if (id == R.id.randomIntervalHelp) {
    		showHelpDialog(v.getContext(), "Random Interval Help", v.getContext().getResources().getString(R.string.random_help));
    	} else if (id == R.id.timeSettingsHelp) {
    		showHelpDialog(v.getContext(), "Timer Help", v.getContext().getResources().getString(R.string.timer_help));
    	}
    }
    
    /**
     * Builds the dialog from the clicked view's context, so it appears over that view's window. OK
     * only cancels the dialog.
     */
    private void showHelpDialog(Context context, String heading, String message){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
		.setTitle(heading)
		.setMessage(message)
		
		.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.cancel();
			}
		});
	
		AlertDialog alertDialog = builder.create();
	 
		// show it
		alertDialog.show();
	 
    }
}
