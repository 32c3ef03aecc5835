/*
 * Keeps one timer notification with play/pause and stop buttons for a MainBaseActivity. The
 * constructor first registers a receiver for a per-instance broadcast action, then builds a
 * channel, a builder and a big-text style under that same action name. The buttons send that
 * broadcast back to mMainReceiver, which drives the activity's timer. The other public methods
 * change the shared builder or style and post the notification again under NOTIF_ID.
 */
package com.elnonix.behavioraltimer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationCompat;

import com.elnonix.behavioraltimer.activities.MainBaseActivity;

public class NotificationBarManager {
	private static String BROADCAST_NAME = "com.elnonix.notifcast_b";
	private static int NOTIF_ID = 8698;
	private final MainBaseActivity mMainActivity;

	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private NotificationCompat.BigTextStyle mBigText;
	private String mNotificationString = "";

	public NotificationBarManager(MainBaseActivity parent) {
		mMainActivity = parent;
		registerReceiver();
		createNotification();
	}

	private void registerReceiver() {
		// These fields are static, so every new manager in the same process changes them again.
		// The first gets "com.elnonix.notifcast_b.free" and id 8699, and the second gets
		// "....free.free" and id 8700.
		BROADCAST_NAME = BROADCAST_NAME + ".free";
		NOTIF_ID++;
		// Not exported, so outside apps cannot send to this receiver. The button intents below are
		// also limited to this package.
		mMainActivity.registerReceiver(mMainReceiver, new IntentFilter(
				BROADCAST_NAME), Context.RECEIVER_NOT_EXPORTED);
	}

	public void unregisterReceiver() {
		mMainActivity.unregisterReceiver(mMainReceiver);
	}

	private void createNotification() {
		mNotificationManager = (NotificationManager) mMainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id reuses the per-instance action name. Sound is set to null and the
		// vibration pattern is all zero-length steps.
		final NotificationChannel mChannel = new NotificationChannel(BROADCAST_NAME, "Behavioral Timer", NotificationManager.IMPORTANCE_DEFAULT);
		mChannel.setDescription("Channel description");
		mChannel.enableLights(false);
		mChannel.enableVibration(true);
		mChannel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
		mChannel.setSound(null, null);
		mNotificationManager.createNotificationChannel(mChannel);

		// Tapping the notification opens the activity again with the intent it was started with.
		Intent launchApp = mMainActivity.getIntent();

		Intent intentPlayPause = new Intent(BROADCAST_NAME);
		Intent intentStop = new Intent(BROADCAST_NAME);
		intentPlayPause.setPackage(mMainActivity.getPackageName());
		intentStop.setPackage(mMainActivity.getPackageName());

		intentStop.putExtra("VALUE", "STOP");
		intentPlayPause.putExtra("VALUE", "PAUSE");


		PendingIntent pCreateNotif = PendingIntent.getActivity(mMainActivity.getApplicationContext(),
				0, launchApp, PendingIntent.FLAG_IMMUTABLE);

		// The request codes 1 and 2 differ because both intents share one action, and extras are
		// not compared. With one code, both buttons would resolve to the same PendingIntent.
		PendingIntent pIntentPausePlay = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(),
				1, intentPlayPause, PendingIntent.FLAG_IMMUTABLE);
		PendingIntent pIntentStop = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(),
				2, intentStop, PendingIntent.FLAG_IMMUTABLE);

		mBuilder = new NotificationCompat.Builder(mMainActivity, BROADCAST_NAME)
				.setSmallIcon(R.drawable.ic_notif)
				.setContentTitle(mMainActivity.getString(R.string.app_name))
				.setContentText("Timer Running...")
				.addAction(android.R.drawable.ic_media_pause, "PLAY/PAUSE",pIntentPausePlay)
				.addAction (android.R.drawable.ic_menu_close_clear_cancel, "STOP", pIntentStop)
				.setContentIntent(pCreateNotif);
		mBigText = new NotificationCompat.BigTextStyle();

		mBigText.setBigContentTitle(mMainActivity.getString(R.string.app_name));
		mBuilder.setStyle(mBigText);
	}

	/**
	 * Sets the running text again, because timerFinished may have replaced it.
	 */
	public void startOnGoingNotification() {
		mBuilder.setOngoing(true);
		mBuilder.setContentText("Timer Running...");
		mNotificationManager.notify(NOTIF_ID, mBuilder.build());
	}

	/**
	 * If the activity is in the foreground, the notification is removed. Otherwise it is posted
	 * again as dismissible, keeping its last text.
	 */
	public void stopOnGoingNotification() {
		mBuilder.setOngoing(false);
		mBuilder.setAutoCancel(true);
		if(MainBaseActivity.onForeground) {
			mNotificationManager.cancel(NOTIF_ID);
		}
		else {
			mNotificationManager.notify(NOTIF_ID, mBuilder.build());
		}
	}


	/**
	 * Example: ("05:00", "00:30", true) gives "Total Left: 05:00\t\t Interval Left: 00:30 Limited
	 * Hold.". The string is kept so that a pause can add to it.
	 */
	public void updateNotification(String sTotalLeft, String sIntervalLeft , boolean bHold){
		mNotificationString = "Total Left: " + sTotalLeft;

		mNotificationString += "\t\t Interval Left: " + sIntervalLeft;

		if(bHold)
			mNotificationString += " Limited Hold.";

		mBigText.bigText(mNotificationString);
		mNotificationManager.notify(NOTIF_ID, mBuilder.build());
	}

	public void timerFinished(){
		String finishedText = "Timer Finished.";
		mBigText.bigText(finishedText);
		mBuilder.setContentText(finishedText);

		mNotificationManager.notify(NOTIF_ID, mBuilder.build());
	}

	/**
	 * On PAUSE, the timer is toggled, and if it is now off the text gets "Paused" and the
	 * notification becomes dismissible. On STOP, the finished text is shown, the timer is turned
	 * off if it was on, and timing is reset.
	 */
	private final BroadcastReceiver mMainReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String sExtra = intent.getStringExtra("VALUE");

			if("PAUSE".equals(sExtra)){
				mMainActivity.toggleTimerOnOff();
				if (!MainBaseActivity.mBoolTimerON){
					mBigText.bigText(mNotificationString + "\nPaused");
					stopOnGoingNotification();
				}
			}
			else if("STOP".equals(sExtra)){
				timerFinished();
				if (MainBaseActivity.mBoolTimerON){
					mMainActivity.toggleTimerOnOff();
				}
				mMainActivity.resetTiming();
			}

		}
	};

	public void cancelNotification(){
		mNotificationManager.cancel(NOTIF_ID);
	}

}
