/*
 * Opens the app's launcher activity as a device launcher would: it resolves the package's launch
 * intent, builds that activity through a full Robolectric setup, and prints four timer labels.
 */
package com.elnonix.behavioraltimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: does what Android's launcher does under Robolectric, this app's host
 * here. Run it with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launch entry, so the launched activity follows
        // the manifest rather than a fixed class.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        System.out.println("Launched " + main.getName());
        System.out.println("Total left:    " + text(activity, R.id.tvTotalTimeLeft));
        System.out.println("Interval left: " + text(activity, R.id.tvIntervalLeft));
        System.out.println("Iterations:    " + text(activity, R.id.tvIterationCount));
        System.out.println("Clicker:       " + text(activity, R.id.tvClicker));
    }

    /**
     * Casts to TextView, so a missing id or a view of another type fails the run.
     */
    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
