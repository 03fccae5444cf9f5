/*
 * Plays one video either from a downloaded copy or from a stream, choosing by the byte size passed
 * in the intent. Sizes under MAX_DOWNLOAD_SIZE go to the shared VideoLoader, whose listener sets
 * the finished file on the VideoView and starts it. Larger videos are streamed through mLoadVideo;
 * once prepared, mStartupBuffering waits for a small buffer, and mPlaybackBuffering then keeps
 * pausing and resuming against the buffer. On recreation the saved path, size and position choose
 * between these same routes. Completion, errors, the close button and finishing in onStop each
 * notify a static listener.
 */
package com.zalnodor.sprout;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.zalnodor.sprout.helpers.Consts;
import com.zalnodor.sprout.helpers.Log;
import com.zalnodor.sprout.web.VideoLoader;

public class PlayerActivity_complex extends Activity implements MediaPlayer.OnCompletionListener,
        View.OnClickListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * 20 * 1024 * 1024 is 20971520 bytes; isDownloadable uses a strict comparison, so a video of
     * exactly that size is streamed.
     */
    public final static int MAX_DOWNLOAD_SIZE = 20 * 1024 * 1024;

    /**
     * Intent extra keys read on first creation: PATH holds the source location and SIZE its size
     * in bytes as a long.
     */
    public final static String PATH="PATH";
    public final static String SIZE="SIZE";

    /**
     * Buffer percentage that mStartupBuffering waits for before starting a stream.
     */
    private final static int STARTUP_BUFFER = 5;
    private Handler mHandler;

    private MediaController mMediaController;

    /*the path of the selected video (download source or stream location)*/
    private String mPath;
    /**
     * Size in bytes; a missing SIZE extra reads as 0, which makes the video downloadable.
     */
    private long mSize;
    VideoLoader mLoader;

    private VideoView mPlayer;
    private Button mCloseButton;
    private View mLoadBar;
    private ProgressBar mBufferingProgress;

    /**
     * Posted only for streamed videos, after preparePlayback has registered onPrepared, which
     * starts the startup wait.
     */
    private Runnable mLoadVideo = new Runnable() {
        public void run() {
            mPlayer.setVideoPath(mPath);
            mPlayer.requestFocus();
        }
    };

    /**
     * Polls once a second; for example, a buffer of 3 reschedules and a buffer of 5 starts
     * playback and hands over to the continuous monitor.
     */
    private Runnable mStartupBuffering = new Runnable() {
        public void run() {
            Log.d("Buffering: %d ", mPlayer.getBufferPercentage());
            if (mPlayer.getBufferPercentage() < STARTUP_BUFFER)
                mHandler.postDelayed(this, 1000);
            else {
                startPlayback();
                mHandler.post(mPlaybackBuffering);
            }
        }
    };

    /**
     * True while mPlaybackBuffering holds playback paused for buffering; startPlayback resets it
     * to false.
     */
    private Boolean mBufferingPause = false;
    /**
     * Compares position and buffer as percentages every two seconds. At 40 s of 100 s with 40%
     * buffered, it pauses, disables the controls and shows the spinner. It resumes only once the
     * buffer is 43% or more, three points ahead. It reposts itself until onStop removes it.
     */
    private Runnable mPlaybackBuffering = new Runnable() {
        private final static int DELAY = 2000;
        private final static int BUFFER_EXTRA_PERCENTAGE = 3;
        public void run() {
            int videoProgress = Math.round(100.0f * mPlayer.getCurrentPosition() / mPlayer.getDuration());
            int bufferProgress = mPlayer.getBufferPercentage();
            Log.i("Progress: %d %%, buffered %d %%", videoProgress, bufferProgress);
            if (mBufferingPause) {
                Log.w("Waiting for buffer");
                int delta = bufferProgress - videoProgress;
                if (delta >= BUFFER_EXTRA_PERCENTAGE) {
                    Log.i("Buffer is enough, starting playback");
                    mPlayer.start();
                    mBufferingPause = false;
                    mMediaController.setEnabled(true);
                    mBufferingProgress.setVisibility(View.GONE);
                }
            } else {
                if (videoProgress >= bufferProgress) {
                    Log.w("Pause for extra buffering");
                    mPlayer.pause();
                    mBufferingPause = true;
                    mMediaController.setEnabled(false);
                    mBufferingProgress.setVisibility(View.VISIBLE);
                }
            }
            mHandler.postDelayed(this, DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.w("Creating PlayerActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.player);

        // Created on the main thread, so every posted runnable runs on the UI thread and may touch
        // the views.
        mHandler = new Handler();

        mPlayer = (VideoView) findViewById(R.id.video_view);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);

        mCloseButton = (Button) findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);

        mLoadBar = findViewById(R.id.load_bar);

        mBufferingProgress = (ProgressBar) findViewById(R.id.buffering_progress);

        // The loader is a shared instance and its listener refers to this activity, which is why
        // onDestroy detaches it.
        mLoader = VideoLoader.getInstance();
        mLoader.setVideoLoadedListener(new VideoLoader.VideoLoadedListener() {
            public void onVideoLoaded(String filePath) {
                mPlayer.setVideoPath(filePath);
                mPlayer.requestFocus();
                startPlayback();
            }

            public void onError(String error) {
                Log.d(error);
                PlayerActivity_complex.this.finish();
            }
        });

        // restore also reloads mPath and mSize. A bundle without a saved position falls to the
        // else branch, which reads both values again from the intent.
        if (restore(savedInstanceState) && savedInstanceState.containsKey(Consts.SavedStateKeys.PlayerPosition)) {
            int position = savedInstanceState.getInt(Consts.SavedStateKeys.PlayerPosition);
            // A small video resumes from the loader's output file once it is downloaded, and is
            // downloaded again if onDestroy cancelled it; a large one resumes from the stream with
            // the buffer monitor running.
            if (isDownloadable() && Boolean.TRUE.equals(mLoader.isDownloadComplete()))
                continuePlayback(mLoader.getOutputPath(), position);
            else if (isDownloadable())
                preparePlayback();
            else {
                // No onPrepared listener is set on this route, so the startup wait is skipped. The
                // post runs only after onCreate returns, by which time continuePlayback has
                // created the MediaController that the monitor toggles.
                mHandler.post(mPlaybackBuffering);
                continuePlayback(mPath, position);
            }
        }
        else {
            Bundle extras = getIntent().getExtras();
            mPath = extras.getString(PATH);
            mSize = extras.getLong(SIZE);
            preparePlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Without these removals, mPlaybackBuffering would keep reposting itself and touching the
        // player after the activity stops.
        if (mHandler != null) {
            mHandler.removeCallbacks(mLoadVideo);
            mHandler.removeCallbacks(mStartupBuffering);
            mHandler.removeCallbacks(mPlaybackBuffering);
        }
        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.pause();
        Log.w("PlayerActivity is stopped");

        // Only leaving for good counts. Closing through the button, completion or an error also
        // reaches onStop, so the listener can be called twice for one close.
        if (isFinishing())
            onPlaybackComplete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending downloads and detaches the listener, so the loader stops calling into
        // this destroyed instance.
        if (mLoader != null) {
            mLoader.cancelAll();
            mLoader.setVideoLoadedListener(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys that restore and onCreate read back.
        outState.putString(Consts.SavedStateKeys.EpisodePath, mPath);
        outState.putLong(Consts.SavedStateKeys.EpisodeSize, mSize);
        if (mPlayer != null)
            outState.putInt(Consts.SavedStateKeys.PlayerPosition, mPlayer.getCurrentPosition());
    }

    private Boolean restore(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return false;
        else {
            mPath = savedInstanceState.getString(Consts.SavedStateKeys.EpisodePath);
            mSize = savedInstanceState.getLong(Consts.SavedStateKeys.EpisodeSize);
            return true;
        }
    }

    /**
     * The position is in milliseconds, taken from getCurrentPosition in onSaveInstanceState;
     * seeking before start resumes at that point.
     */
    private void continuePlayback(String path, int position) {
        mPlayer.setVideoPath(path);
        mPlayer.requestFocus();
        mPlayer.seekTo(position);
        startPlayback();
    }

    private void preparePlayback(){
        Log.d("Selected video [%s] (%d bytes)", mPath, mSize);
        if (isDownloadable()) {
            Log.i("Start downloading video");
            mLoader.downloadAsync(mPath, mSize);
        }
        else {
            mPlayer.setOnPreparedListener(this);
            Log.i("Start streaming video");
            mHandler = new Handler();
            mHandler.post(mLoadVideo);
        }
    }

    private Boolean isDownloadable() {
        return mSize < MAX_DOWNLOAD_SIZE;
    }

    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
        finish();
    }

    public void onClick(View v) {
        if (v == mCloseButton) {
            onPlaybackComplete();
            finish();
        }
    }

    /**
     * Each start builds a new MediaController, which the buffering monitor later enables and
     * disables.
     */
    private void startPlayback() {
        mLoadBar.setVisibility(View.GONE);
        mCloseButton.setVisibility(View.VISIBLE);
        mBufferingPause = false;
        mMediaController = new MediaController(this);
        mPlayer.setMediaController(mMediaController);
        mPlayer.start();
    }

    /**
     * Only streamed videos register this callback.
     */
    public void onPrepared(MediaPlayer mp) {
        Log.i("Video is prepared");
        mHandler.post(mStartupBuffering);
    }

    /**
     * Static, so a single listener is shared by all instances and outlives each activity.
     */
    private static OnPlaybackCompleteListener mOnPlaybackCompleteListener;

    public static void setOnPlaybackCompleteListener(OnPlaybackCompleteListener l) {
        mOnPlaybackCompleteListener = l;
    }

    public interface OnPlaybackCompleteListener {
        public void onPlaybackComplete();
    }

    private static void onPlaybackComplete() {
        if (mOnPlaybackCompleteListener != null) {
            mOnPlaybackCompleteListener.onPlaybackComplete();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("MediaPlayer error");
        onPlaybackComplete();
        finish();
        return true;
    }
}
