package com.zalnodor.sprout;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.zalnodor.sprout.helpers.Log;

/**
 * Used to preview selected episode.
 * 
 * Plays selected episode and signals that playback is complete.
 */
public class PlayerActivity extends Activity
	implements MediaPlayer.OnCompletionListener, View.OnClickListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	/**
	 * Extra key for the video path, which IndexActivity passes.
	 */
	public static final String PATH = "PATH";
	
	private VideoView mPlayer;
	private Button mCloseButton;
	private MediaController mMediaController;
	private Handler mHandler;
	private View mLoadBar;
	private ProgressBar mBufferingProgress;
	
	private String mPath;
	
	private Integer mSavedPosition;

	public interface OnPlaybackCompleteListener {
		public void onPlaybackComplete();
	}
	
	// Playback complete listener
	private static OnPlaybackCompleteListener mOnPlaybackCompleteListener;

	/**
	 * Loads the video from the given path. 
	 */
	private Runnable mLoadVideo = new Runnable () {
		@Override
		public void run() {
    		mPlayer.setVideoPath(mPath);			
			mPlayer.requestFocus();
		}
	};
	
	/**
	 * Shared by both buffering runnables: 60 checks at 1 s allow up to 60 s before startup, and at
	 * 2 s up to about 120 s of a buffering pause.
	 */
	private int mBufferAttempts = 0;
	private final int BUFFER_ATTEMPTS = 60;
	
	/**
	 * Checks whether video is buffered enough for playback.
	 */
	private Runnable mStartupBuffering = new Runnable() {
		@Override
		public void run() {
			Log.d("Buffering: %d %% (attempt %d)", 
					mPlayer.getBufferPercentage(), 
					mBufferAttempts);
			// Playback starts once 5% is buffered. On timeout it starts anyway, but without the
			// buffering monitor.
			if (mPlayer.getBufferPercentage() < 5) {
				mBufferAttempts++;
				if (mBufferAttempts < BUFFER_ATTEMPTS) {
					mHandler.postDelayed(this, 1000);
				} else {
					startPlayback();
				}
			} else {
				startPlayback();
				mHandler.post(mPlaybackBuffering);
			}
		}
	};
	
	// Buffering process pause
	private Boolean mBufferingPause = false;
	
	/**
	 * Once playback is started, checks buffering process
	 * and performs playback pauses in order to guarantee no
	 * interruptions by the slow network lags, etc.
	 */
	private Runnable mPlaybackBuffering = new Runnable() {
		private static final int BUFFER_EXTRA_PERCENTAGE = 3; 
		private static final int DELAY = 2000; 

		@Override
		public void run() {
			// Position as a percent of duration; e.g. 30000 of 120000 ms gives 25.
			int playerProgress = Math.round(
					(float) mPlayer.getCurrentPosition() * 100 / 
					(float) mPlayer.getDuration());
			int bufferProgress = mPlayer.getBufferPercentage();
			if (mBufferingPause) {
				Log.i("Progress: %d %%, buffered %d %%", playerProgress, bufferProgress);
				mBufferAttempts++;
				// Resume when checks run out, near the end where the buffer can no longer lead by
				// 3 points, or when it leads by 3; e.g. 40% played, 43% buffered.
				if (mBufferAttempts >= BUFFER_ATTEMPTS 
						|| playerProgress > 98
						|| (bufferProgress - playerProgress) >= BUFFER_EXTRA_PERCENTAGE) {
					Log.i("Buffer is enough, starting playback");
					mPlayer.start();
					mBufferingPause = false;
					mMediaController.setEnabled(true);
					mBufferingProgress.setVisibility(View.GONE);
				}
			} else {
				// Pauses as soon as playback catches up with the buffered part.
				if (playerProgress >= bufferProgress) {
					Log.w("Pause for extra buffering");
					mPlayer.pause();
					mBufferingPause = true;
					mBufferAttempts = 0;
					mMediaController.setEnabled(false);
					mBufferingProgress.setVisibility(View.VISIBLE);
				}
			}
			// Re-posted every 2 s until onStop removes it.
			mHandler.postDelayed(this, DELAY);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("Creating PlayerActivity");
		initControls();
		
		// Requires the starting intent to carry a PATH extra.
		mPath = getIntent().getExtras().getString(PATH);		

		mHandler = new Handler();
		mHandler.post(mLoadVideo);
	}
	
	/**
	 * Initializes the controls: load bar, player, etc.
	 */
	private void initControls() {
        setContentView(R.layout.player);
        
        mPlayer = (VideoView) findViewById(R.id.video_view);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setSaveEnabled(true);
        
        mCloseButton = (Button) findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);
        
        mLoadBar = findViewById(R.id.load_bar);
        mLoadBar.setVisibility(View.VISIBLE);
        
        mBufferingProgress = (ProgressBar) findViewById(R.id.buffering_progress);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Position 0 means nothing has played, so the video is loaded again; onPrepared then seeks
		// to any saved position.
		int currentPosition = mPlayer.getCurrentPosition();
		Log.d("Resume: mPlayer position %d ms", currentPosition);
		if (currentPosition == 0) {
			mLoadBar.setVisibility(View.VISIBLE);
			mBufferingProgress.setVisibility(View.GONE);
			// The reloaded video gets one buffering wait of its own
			mHandler.removeCallbacks(mStartupBuffering);
			mHandler.removeCallbacks(mPlaybackBuffering);
			mBufferAttempts = 0;
			mHandler.post(mLoadVideo);			
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.w("PlayerActivity is stopped");
		// Taken before pausing; only a value above 0 counts as a saved position.
		mSavedPosition = mPlayer.getCurrentPosition();
		mPlayer.pause();
		mHandler.removeCallbacks(mLoadVideo);
		mHandler.removeCallbacks(mStartupBuffering);
		mHandler.removeCallbacks(mPlaybackBuffering);
		// Leaving the screen for good also counts as completion. After onCompletion, onClick or
		// onError this runs again, so the listener may be called twice.
		if (isFinishing()) {
			onPlaybackComplete();
		}
	}
	
	/**
	 * Pauses video playback in portrait orientation and resumes it
	 * once landscape orientation is restored, unless it waits for the buffer.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mPlayer.pause();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !mBufferingPause) {
			mPlayer.start();
		}
		Log.d("Configuration changed: " + newConfig.orientation);
	}
	
	private Boolean hasSavedPosition() {
		return mSavedPosition != null && mSavedPosition > 0;
	}

	/**
	 * Called when playback is completed.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackComplete();
		finish();
	}
    
	/**
	 * Accepts pressing the close button.
	 */
	@Override
	public void onClick(View v) {
		if (v == mCloseButton) {
			onPlaybackComplete();
			finish();
		}
	}
	
	/**
	 * Starts playback, seeking to the saved position if there is one.
	 */
	private void startPlayback() {
		mLoadBar.setVisibility(View.GONE);
		mMediaController = new MediaController(this);
        mPlayer.setMediaController(mMediaController);
        mBufferingPause = false;
        (new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Seek and start run on the UI thread, like every other call on the view.
				if (hasSavedPosition()) {
					mPlayer.seekTo(mSavedPosition);
				}
		        mPlayer.start();
			}
		}).execute();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i("Video is prepared");
		// A resumed video skips the startup buffering wait, not the buffering monitor.
		if (hasSavedPosition()) {
			startPlayback();
			mHandler.post(mPlaybackBuffering);
		} else {
			mHandler.post(mStartupBuffering);			
		}
	}
	
	/**
	 * Accepts an error and proceeds as if the playback is complete.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(String.format("Error while playback: %d, %d", what, extra));
		onPlaybackComplete();
		finish();
		// Returning true marks the error handled, so the completion listener is not also called.
		return true;
	}
	
	public static void setOnPlaybackCompleteListener(OnPlaybackCompleteListener l) {
		mOnPlaybackCompleteListener = l;
	}
	
	/**
	 * Calls the playback complete listener.
	 */
	private static void onPlaybackComplete() {
		if (mOnPlaybackCompleteListener != null) {
			mOnPlaybackCompleteListener.onPlaybackComplete();
		}
	}
}
