/*
 * Keeps the URIs of a regular ringtone and a final ringtone for one numbered preference file, and
 * plays either one through a single MediaPlayer. The constructor reads both URIs, falling back to
 * the system default, then passes each through setRingtonePath, which stores a URI only if a
 * player can be built from it. chooseRingtone opens the system picker with 99 or 100 as the
 * request code, and changeRingtone takes a chosen URI with the same code. playAudio builds a new
 * player for the tone on every call, releasing the previous one.
 */
package com.elnonix.behavioraltimer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.elnonix.behavioraltimer.activities.MainBaseActivity;

public class RingChimeManager {
	public static final int RINGTONE_REGULAR = 99;
	public static final int RINGTONE_FINAL = 100;
    /**
     * The system default for any ringtone type, used as the starting value for both tones.
     */
    public static Uri DEFAULT_URI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);

	public Uri mUriRingtonePath = DEFAULT_URI;
	public Uri mUriFinalRingtonePath = mUriRingtonePath;

	private MediaPlayer mMediaPlayer;
	
	private final MainBaseActivity mMainActivity;

	
	
	public RingChimeManager(MainBaseActivity parent, int mainActivityNumber) {
		mMainActivity = parent;
		SharedPreferences settings = mMainActivity.getSharedPreferences("behaviorPrefs" + mainActivityNumber, Context.MODE_PRIVATE);
		mUriRingtonePath = Uri.parse(settings.getString("ringPref",
				mUriRingtonePath.toString()));
		
		// The final tone falls back to the regular tone just read rather than the system default,
		// so if only a regular tone was saved, it is used for both.
		mUriFinalRingtonePath = Uri.parse(settings.getString("ringFinalPref",
				mUriRingtonePath.toString()));

		// Each call replaces mMediaPlayer, so after the constructor it holds the final tone's
		// player if one could be created.
		setRingtonePath(mUriRingtonePath, mainActivityNumber, RingChimeManager.RINGTONE_REGULAR);
		setRingtonePath(mUriFinalRingtonePath, mainActivityNumber, RingChimeManager.RINGTONE_FINAL);

	}

	/**
	 * A null URI shows a toast and returns before the current player is touched. Otherwise the old
	 * player is released, and the new one is null if MediaPlayer.create fails.
	 */
	private void createMediaPlayer(Uri mUri) {
		if (mUri == null) {
			Toast.makeText(mMainActivity, "Ringtone invalid.", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (mMediaPlayer != null) {
			this.onDestroy();
		}
		mMediaPlayer = MediaPlayer.create(mMainActivity.getApplicationContext(),
				mUri);

		if (mMediaPlayer == null) {
			Toast.makeText(mMainActivity, "Ringtone invalid.", Toast.LENGTH_SHORT)
					.show();
			Log.v(mMainActivity.getPackageName(),
					"Media player could not be created !!");
		} else {
			// Plays on the music stream, the same stream playAudio requests focus for.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnCompletionListener(new MyMediaCompletionListener());
		}
	}
	
	/**
	 * Also repoints the activity's settings field at this preference file. The old player is
	 * released first. A URI is stored only if a player could be created from it.
	 */
	private void setRingtonePath(Uri mUri, int mainActivityNumber, int ringtoneVal){
		mMainActivity.settings = mMainActivity.getSharedPreferences("behaviorPrefs"
				+ mainActivityNumber, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mMainActivity.settings.edit();

		try {
			if (mMediaPlayer != null) {
				this.onDestroy();
			}
			mMediaPlayer = MediaPlayer.create(
					mMainActivity.getApplicationContext(),
					mUri);

			if (mMediaPlayer == null) {
				Toast.makeText(mMainActivity, "Ringtone invalid.",
						Toast.LENGTH_SHORT).show();
				Log.v(mMainActivity.getPackageName(),
						"Media player could not be created !!");
			} else {
				if(ringtoneVal == RingChimeManager.RINGTONE_REGULAR)
					prefEditor.putString("ringPref", mUri.toString());
				else
					prefEditor.putString("ringFinalPref", mUri.toString());
				prefEditor.apply();
			}

		} catch (RuntimeException e) {
			Toast.makeText(mMainActivity, "Ringtone invalid.",
					Toast.LENGTH_SHORT).show();
			Log.v(mMainActivity.getPackageName(),
					"Media player could not be created !!");
		}


	}

	/**
	 * ringChoice is also the request code, so the activity result can tell which tone was picked.
	 * Any value other than 99 preloads the picker with the final tone.
	 */
	public void chooseRingtone(int ringChoice) { // 99 for ring, 100 for final ring
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_ALL);
		if(ringChoice == RingChimeManager.RINGTONE_REGULAR){
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					mUriRingtonePath);
		}
		else{
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					mUriFinalRingtonePath);
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

		mMainActivity.startActivityForResult(intent, ringChoice);
	}

	/**
	 * The field is set before the URI is checked, so later playback uses it even when
	 * setRingtonePath does not save it.
	 */
	public void changeRingtone(Uri mUri, int mainActivityNumber, int ringtoneMode) {
		if(ringtoneMode == RingChimeManager.RINGTONE_REGULAR)
			mUriRingtonePath = mUri;
		else
			mUriFinalRingtonePath = mUri;

		createMediaPlayer(mUri);

		// Builds a second player for the same URI, replacing the one just created, and stores the
		// URI in preferences only if that succeeds.
		setRingtonePath(mUri, mainActivityNumber, ringtoneMode);
	}

	public void playAudio(int ringMode) {
		if(ringMode == RingChimeManager.RINGTONE_REGULAR)
			createMediaPlayer(mUriRingtonePath);
		else
			createMediaPlayer(mUriFinalRingtonePath);
		
		// The new player is not yet playing, so this mainly gives up any audio focus still held
		// before it is requested again.
		stopAudio();

		if (mMediaPlayer != null) {
			try{
				AudioManager am = (AudioManager)mMainActivity.getSystemService(Context.AUDIO_SERVICE);
				// Transient focus with ducking lets other audio lower its volume while the chime
				// plays, instead of stopping.
				am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				mMediaPlayer.start();
			}catch(Exception e){
                Log.i("Behavioral Timer", "Illegal state caught.");
			}
		}

	}

	public void stopAudio() {
		try {
			AudioManager am = (AudioManager)mMainActivity.getSystemService(Context.AUDIO_SERVICE);
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				// Rewinding makes the next start play the tone from the beginning.
				mMediaPlayer.seekTo(0);
			}
			am.abandonAudioFocus(null);
		} catch (Exception e) {
            Log.i("Behavioral Timer", "No ringtone in context.");
		}
	}
	
	/**
	 * Releases the player but leaves the field set. The create methods overwrite it right after
	 * calling this.
	 */
	public void onDestroy(){
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					stopAudio();
				}
				mMediaPlayer.release();
			} catch (Exception e) {
			}
		}
	}

	private class MyMediaCompletionListener implements MediaPlayer.OnCompletionListener {

		/**
		 * Pausing at the end keeps the player in a state where it can be rewound and started
		 * again. Audio focus is given back once the tone finishes.
		 */
		public void onCompletion(MediaPlayer mp) {

			AudioManager am = (AudioManager)mMainActivity.getSystemService(Context.AUDIO_SERVICE);

			mp.pause();

			am.abandonAudioFocus(null);
		}

	}

}
