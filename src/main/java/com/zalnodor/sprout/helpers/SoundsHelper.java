/*
 * Plays raw sound resources in the background through one process-wide instance. The four listed
 * sounds play only once, while any other resource plays every time. The map of already-played
 * sounds is saved into and restored from the activity's state Bundle, so the once-only rule
 * survives recreation. playSound creates the instance lazily when restore left none.
 */
package com.zalnodor.sprout.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalnodor.sprout.R;

import java.util.HashMap;
import java.util.Map;

public class SoundsHelper implements Parcelable {
	// fields
	private static SoundsHelper mInstance;
	/**
	 * Keys are raw resource ids, and true means already played; ids outside the map are never
	 * recorded.
	 */
	private Map<Integer, Boolean> mOncePlayed = new HashMap<Integer, Boolean>();
	
	// methods
	private SoundsHelper() {
		mOncePlayed.put(R.raw.about, false);
		mOncePlayed.put(R.raw.help, false);
		mOncePlayed.put(R.raw.slide, false);
		mOncePlayed.put(R.raw.greeting, false);
	}
	
	/**
	 * The map holds only what was written, so the four default entries come from the parcel here.
	 */
	private SoundsHelper(Parcel src) {
		src.readMap(mOncePlayed, HashMap.class.getClassLoader());
	}
	
	/**
	 * Example: greeting after one play maps to true, giving false; an id absent from the map gives
	 * true.
	 */
	private Boolean needToPlay(int resId) {
		if (mOncePlayed.containsKey(resId) && mOncePlayed.get(resId) == true) {
			return false;
		} else {
			return true;
		}
    }
	
	/**
	 * The sound is marked played as soon as the task starts, not when playback ends. The task
	 * starts a player, waits until it stops playing, then releases it.
	 */
	private void play(final Context context, final int resId) {
		if (needToPlay(resId)) {
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					MediaPlayer mp = MediaPlayer.create(context, resId);
					mp.start();
					while (mp.isPlaying());
					mp.release();
					return null;
				}
			}.execute(); 
			
			if (mOncePlayed.containsKey(resId)) {
				mOncePlayed.put(resId, true);
			}
		}
	}
	
	///////////////
	// static methods
	public static void restore(Bundle savedInstanceState) {
		// A null bundle means a fresh start, so dropping the instance lets the once-only sounds
		// play again.
		if (savedInstanceState == null) {
			mInstance = null;
		} else {
			mInstance = savedInstanceState.getParcelable(Consts.SavedStateKeys.SoundsHelper);
		}
	}
	
	public static void save(Bundle outState) {
		// Stores null when no sound has played yet, and restore then gets null back.
		outState.putParcelable(Consts.SavedStateKeys.SoundsHelper, mInstance);
	}

	public static void playSound(Context context, int resId) {
		if (mInstance == null) {
			mInstance = new SoundsHelper();
		}
		
		mInstance.play(context, resId);
	}
	
	///////////////
	// Parcelable interface
	public static final Parcelable.Creator<SoundsHelper> CREATOR = new Parcelable.Creator<SoundsHelper>() {
        public SoundsHelper createFromParcel(Parcel src) {
            return new SoundsHelper(src);
        }
        public SoundsHelper[] newArray(int size) {
            return new SoundsHelper[size];
        }
    };
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Writes the Integer keys and Boolean values that readMap refills in the Parcel
        // constructor.
        dest.writeMap(mOncePlayed);
	}
}
