/*
 * Keeps a stack of activity controllers whose top is the screen in front. start opens the launcher
 * screen, then calls act and settle for each listed action in turn. act changes the top screen,
 * while settle runs the main looper, opens screens that were started and pops screens that
 * finished. print writes the result after every settle. Output goes to standard output and nothing
 * is asserted.
 */
package com.zalnodor.sprout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.zalnodor.sprout.controls.Carousel;
import com.zalnodor.sprout.data.IndexItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start, not a test: runs Sprout from its launcher intent under Robolectric, its host here,
 * against the feed stand-in (started beforehand, see README), and prints each screen that shows
 * with its visible buttons. Run by name: mvn -q test -Dtest=StartRun [-Dsprout.press=watch,tap,...]
 *
 * sprout.press lists what happens, one after another: a view's id name (watch, help, about, back,
 * scroll_down, close, video_back, video_replay, video_next) presses it; tap, left and right tap
 * the carousel's centre or a side; complete plays the player's video to its end; return leaves
 * the screen and comes back to it; offline broadcasts that the network is gone; host starts the
 * feed stand-in inside this run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * open pushes onto this stack, and settle pops a screen once it is finishing; an empty stack
	 * means the app has closed.
	 */
	private final Stack<ActivityController<? extends Activity>> mScreens = new Stack<>();

	@Test
	public void start() throws Exception {
		Device.giveMediaInfo();
		open(Device.launcher());
		settle();
		// With no property set, split gives a single empty string, which the check below skips;
		// actions left over after the app closes are skipped as well.
		for (String action : System.getProperty("sprout.press", "").split(",")) {
			if (!action.trim().isEmpty() && !mScreens.isEmpty()) {
				System.out.println("> " + action.trim());
				act(action.trim(), top());
				settle();
			}
		}
		// sounds and loads still queued finish before the run ends
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		Device.waitFor("the queued tasks", () -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	private Activity top() {
		return mScreens.peek().get();
	}

	private void open(Intent intent) throws ClassNotFoundException {
		if (!mScreens.isEmpty()) {
			// The covered screen is paused and stopped, as Android does when another activity
			// comes in front.
			mScreens.peek().pause().stop();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("  opens " + screen.getSimpleName());
		mScreens.push(Robolectric.buildActivity(screen, intent).setup());
	}

	/** Lets time pass as Android would: opens started screens, closes finished ones, then prints the top one. */
	private void settle() throws Exception {
		// This allows at most 300 rounds of 100 ms looper time (30 s); the real 10 ms sleep gives
		// threads outside the main looper time to run.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			Intent next = Device.nextStarted();
			if (next != null) {
				open(next);
			} else if (top().isFinishing()) {
				// A finishing screen is destroyed and the one below it is restarted and resumed,
				// as with going back.
				mScreens.pop().pause().stop().destroy();
				if (mScreens.isEmpty()) {
					System.out.println("The app has closed");
					return;
				}
				mScreens.peek().restart().resume();
			} else if (i >= 10 && !loading(top().getWindow().getDecorView())) {
				break;
			}
		}
		print(top());
	}

	/**
	 * Searches the view tree depth first and returns true at the first progress bar that is shown.
	 */
	private boolean loading(View view) {
		if (view instanceof ProgressBar && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (loading(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private void act(String action, Activity screen) throws Exception {
		Carousel carousel = (Carousel) screen.findViewById(R.id.index);
		VideoView video = (VideoView) screen.findViewById(R.id.video_view);
		if (action.equals("host")) {
			Device.startFeedServer();
		} else if (action.equals("return")) {
			// This walks the top screen through pause, stop, restart and resume without opening
			// anything over it.
			mScreens.peek().pause().stop().restart().resume();
		} else if (action.equals("offline")) {
			// This broadcasts a connectivity change with the no-connectivity extra set, so
			// receivers see the network as gone.
			Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
			change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
			mContext.sendBroadcast(change);
		} else if (action.equals("complete") && video != null) {
			// The completion listener is called directly with a null MediaPlayer, so any listener
			// that uses its argument would fail here.
			shadowOf(video).getOnCompletionListener().onCompletion(null);
		} else if (action.matches("tap|left|right") && carousel != null) {
			// For a carousel 1000 pixels wide, left taps at x 50, right at 950 and tap at 500,
			// always at half its height.
			float x = carousel.getWidth() * (action.equals("left") ? 0.05f : action.equals("right") ? 0.95f : 0.5f);
			long now = SystemClock.uptimeMillis();
			// A down and an up event at the same point, 50 ms apart, make a single tap.
			carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, carousel.getHeight() / 2f, 0));
			carousel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, carousel.getHeight() / 2f, 0));
		} else {
			// Any other action is taken as an id name; an unknown name, or a view that is hidden,
			// only prints a note.
			View view = screen.findViewById(mContext.getResources().getIdentifier(action, "id", mContext.getPackageName()));
			if (view == null || !view.isShown()) {
				System.out.println("No " + action + " on this screen");
			} else {
				view.performClick();
			}
		}
	}

	private void print(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		List<String> buttons = new ArrayList<>();
		collectButtons(screen.getWindow().getDecorView(), buttons);
		System.out.println("  buttons: " + buttons);
		Carousel carousel = (Carousel) screen.findViewById(R.id.index);
		if (loading(screen.getWindow().getDecorView())) {
			System.out.println("  still loading");
		} else if (carousel != null && carousel.isShown()) {
			List<String> items = new ArrayList<>();
			Object first = carousel.getItemAtPosition(0);
			// The loop relies on positions wrapping round: it stops at the first position past 0
			// that returns the same object as position 0. With three items, position 3 gives the
			// first item back and the list holds three entries.
			for (int i = 0; i == 0 || carousel.getItemAtPosition(i) != first; i++) {
				IndexItem item = (IndexItem) carousel.getItemAtPosition(i);
				// The selected item is marked with a star, and items whose thumbnail has loaded
				// are tagged.
				items.add((i == carousel.getSelection() ? "*" : "") + item.getTitle() + (item.isThumbLoaded() ? " [thumbnail]" : ""));
			}
			System.out.println("  carousel: " + items);
		}
		VideoView video = (VideoView) screen.findViewById(R.id.video_view);
		if (video != null) {
			ShadowVideoView shadow = shadowOf(video);
			System.out.println("  video: " + shadow.getVideoPath() + (video.isPlaying() ? " (playing)" : ""));
		}
	}

	private void collectButtons(View view, List<String> buttons) {
		// isShown also needs every ancestor to be visible, so buttons inside hidden containers are
		// left out.
		if (view instanceof Button && view.isShown()) {
			buttons.add(((Button) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}
}
