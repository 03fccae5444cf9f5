package com.zalnodor.sprout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalnodor.sprout.controls.Carousel;
import com.zalnodor.sprout.controls.CarouselAdapter;
import com.zalnodor.sprout.data.Category;
import com.zalnodor.sprout.data.Episode;
import com.zalnodor.sprout.data.IndexItem;
import com.zalnodor.sprout.helpers.ConnectivityHelper;
import com.zalnodor.sprout.helpers.Consts;
import com.zalnodor.sprout.helpers.Log;
import com.zalnodor.sprout.helpers.SoundsHelper;
import com.zalnodor.sprout.web.ImageLoader;
import com.zalnodor.sprout.web.IndexProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Shows the index of elements.
 *
 * In this activity user can browse through available categories and to pick up an episode
 * to be watched.
 */
public class IndexActivity extends Activity 
	implements View.OnClickListener, PlayerActivity.OnPlaybackCompleteListener, Carousel.CarouselListener {
	
	/**
	 * In each state exactly one of the gallery and the player controls is visible; see
	 * changeState.
	 */
	private final int STATE_INDEX = 1;
	private final int STATE_PLAYER_CONTROLS = 2;
	
	// The breadcrumb is a stack of opened categories; null marks
	// a selected episode
	private Stack<Category> mBreadcrumb;
	
	// Positions of the selected items along the breadcrumb
	private Stack<Integer> mIndexBreadcrumb;
	
	// Reference to the index loading provider
	private IndexProvider mIndexLoader = IndexProvider.getInstance();

	// The state of the activity; can be index or player video preview
	private int mState;
	
	/**
	 * Poll interval in milliseconds for the index and category loading runnables.
	 */
	private final static int HANDLER_DELAY = 500;
	
	// Handler to execute pending operations and loading processes
	private Handler mHandler;
	
	// Buttons
	private Button mBackButton;
	private Button mHelpButton;
	private Button mVideoBack;
	private Button mVideoNext;
	private Button mVideoReplay;
	
	private Carousel mGallery;
	private ProgressBar mLoadBar;
	
	private View mPlayerControls;
	
	// Custom adapter
	private ThumbAdapter mAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        Log.i("IndexActivity created");
        
        mBackButton = (Button) findViewById(R.id.back);
        mBackButton.setOnClickListener(this);
        
        mHelpButton = (Button) findViewById(R.id.help);
        mHelpButton.setOnClickListener(this);
                
        mGallery = (Carousel) findViewById(R.id.index);
        mGallery.setCarouselListener(this);
        
        mPlayerControls = findViewById(R.id.player_controls);
        
        mVideoBack = (Button) findViewById(R.id.video_back);
        mVideoBack.setOnClickListener(this);
        
        mVideoNext = (Button) findViewById(R.id.video_next);
        mVideoNext.setOnClickListener(this);
        
        mVideoReplay = (Button) findViewById(R.id.video_replay);
        mVideoReplay.setOnClickListener(this);
        
        mLoadBar = (ProgressBar) findViewById(R.id.load_bar);
        
        mHandler = new Handler();
        
        // Both breadcrumbs are rebuilt from saved positions. The top category and index are popped
        // because prepareGallery pushes them again.
        if (restore(savedInstanceState)) {
        	Log.i("IndexActivity state is restored");
        	changeState(mState);
        	Category category = mBreadcrumb.pop();
        	int index = mIndexBreadcrumb.pop();
        	prepareGallery(category, index);
            int selection = savedInstanceState.getInt(Consts.SavedStateKeys.GallerySelection);
            mGallery.setSelection(selection);
            // The episode marker is not saved, so it is pushed again wherever the top index is an
            // episode's (also while its video still plays), and back and the video buttons see an
            // episode on top.
            if (mIndexBreadcrumb.size() > mBreadcrumb.size()) {
            	mBreadcrumb.push(null);
            }
        } else {
        	Log.i("No saved instance state, reinitializing");
	        mBreadcrumb = new Stack<Category>();
	        mIndexBreadcrumb = new Stack<Integer>();
	        mHandler.post(mLoadWait);
	        mState = STATE_INDEX;
        }
        
        // Set the playback complete listener to this activity
        PlayerActivity.setOnPlaybackCompleteListener(this);
        
        SoundsHelper.playSound(this, R.raw.slide);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("IndexActivity stopped");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pending polls would otherwise run after destroy and touch this activity's views.
        mHandler.removeCallbacks(mLoadWait);
        mHandler.removeCallbacks(mLoadSelectedCategory);
        PlayerActivity.setOnPlaybackCompleteListener(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SoundsHelper.save(outState);
		IndexProvider.save(outState);
		outState.putInt(Consts.SavedStateKeys.GallerySelection, mGallery.getSelection());
		// Only positions are saved; categories are recovered by walking the tree along them.
		// Element 0 belongs to the root.
		outState.putIntegerArrayList(Consts.SavedStateKeys.IndexBreadcrumb, new ArrayList<Integer>(mIndexBreadcrumb));
		outState.putInt(Consts.SavedStateKeys.IndexState, mState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first key-down of a press goes back one level; repeats are passed to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

    /**
     * Restores the last state.
     * 
     * @param savedInstanceState saved state, may be null
     * @return true if the state was restored
     */
    private Boolean restore(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		SoundsHelper.restore(savedInstanceState);
    		IndexProvider.restore(savedInstanceState);
    		mState = savedInstanceState.getInt(Consts.SavedStateKeys.IndexState);
    		ArrayList<Integer> indexBreadcrumb = savedInstanceState.getIntegerArrayList(Consts.SavedStateKeys.IndexBreadcrumb);
    		mIndexBreadcrumb = new Stack<Integer>();
    		mBreadcrumb = new Stack<Category>();
    		// Requires the root category to have the same child order as when the state was saved,
    		// since positions are replayed against it.
    		Category c = mIndexLoader.getRootCategory();
    		// With no root to replay, as after the process was killed before the index had loaded,
    		// the index is loaded again and onCreate waits for it as on a first start.
    		if (c == null || c.getChildren(true).isEmpty()) {
    			mIndexLoader.backgroundLoadIndex();
    			return false;
    		}
    	    mBreadcrumb.push(c);
    	    mIndexBreadcrumb.push(0);
    	    Log.i("restoring breadcrumb (%d items)", indexBreadcrumb.size());
	    	// Starts at 1 because the root and its index 0 are already pushed.
	    	for (int i = 1; i < indexBreadcrumb.size(); i++) {
	    		int index = indexBreadcrumb.get(i);
	    		mIndexBreadcrumb.push(index);
	    		IndexItem item = c.getChildren(true).get(index);
	    		Log.d("%d: Index %d (%s)", i, index, item.getTitle());
	    		// An episode position gets no category entry, so the top index then refers to the
	    		// episode.
	    		if (item instanceof Category) {
		    		mBreadcrumb.push((Category) item);
		    		c = (Category) item;
	    		}
	    	}
    		return true;
    	}
    	return false;
    }
	
	/**
	 * This method is called when playback is complete and both
	 * PlayerActivity and the context are closed.
	 * 
	 * @see {@link PlayerActivity.OnPlaybackCompleteListener}
	 */
	@Override
	public void onPlaybackComplete() {
		changeState(STATE_PLAYER_CONTROLS);
	}
	
	/**
	 * Accept an item click on index gallery.
	 * 
	 * @see {@link Carousel.CarouselListener}
	 */
	@Override
	public void onItemClick(Object item, int index) {
		IndexItem selectedItem = (IndexItem) item;
		// Pushed before the type check so the two stacks grow in step: a category, or null for an
		// episode.
		mIndexBreadcrumb.push(index);
		
		// First, decide whether it is a category or an episode
		if (selectedItem instanceof Category) {
			Log.d("Category %s was chosen", selectedItem.getTitle());
			Category nextRoot = (Category) selectedItem;
			Log.d("Items count: %d", nextRoot.getChildren(true).size());
			mBreadcrumb.push(nextRoot);
			// Posted rather than run, since the category may still be loading; the runnable polls
			// until it is ready.
			mHandler.post(mLoadSelectedCategory);
		} else {
			// Otherwise, just keep the episode there to be able 
			// to replay it with onscreen controls
			mBreadcrumb.push(null);
			Episode episode = (Episode) selectedItem;
			startPlayback(episode);
		}
	}

	/**
	 * This runnable waits until index loading process is complete,
	 * once it is complete it feeds the gallery with data.
	 */
	private Runnable mLoadWait = new Runnable() {
		@Override
		public void run() {
			if (mIndexLoader.isRootCategoryReady()) {
				mLoadBar.setVisibility(View.INVISIBLE);
				// The root has no parent selection, so its breadcrumb index is 0.
				prepareGallery(mIndexLoader.getRootCategory(), 0);
			} else {
				Log.w("Wait for index to load");
				mHandler.postDelayed(this, HANDLER_DELAY);
			}
		}
	};

	/**
	 * Puts the root category items into the index gallery.
	 */
	private void prepareGallery(Category rootCategory, int index) {
		Log.d("Preparing gallery");
		
		// Nothing is pushed for a null or empty root, so neither breadcrumb changes and the
		// adapter is not replaced.
		if (rootCategory == null) { 
			Log.w("Cannot read items tree");

		} else if (!rootCategory.getChildren(true).isEmpty()) {
			Log.w("New root contains %d children", rootCategory.getChildren(true).size());
			
			mAdapter = new ThumbAdapter(this, rootCategory);
			mGallery.setAdapter(mAdapter);
			mBreadcrumb.push(rootCategory);
			mIndexBreadcrumb.push(index);
		}
	}
	
	/**
	 * This runnable waits for the new root category to be loaded,
	 * and then updates the gallery.
	 */
	private Runnable mLoadSelectedCategory = new Runnable() {
		@Override
		public void run() {
			Category newRoot = mBreadcrumb.lastElement();

			// Until both are ready the gallery is hidden, the load bar shown, and the check
			// repeats every HANDLER_DELAY ms.
			if (mIndexLoader.isIndexLoaded() && newRoot.isReady()) {
				// An empty category is taken as a connectivity failure, but the adapter still
				// switches to it below.
				if (newRoot.getChildren(true).isEmpty()) {
					ConnectivityHelper.showConnectivityError(IndexActivity.this);
				}
				mAdapter.setRoot(newRoot);
				mAdapter.notifyDataSetChanged();
		
				mLoadBar.setVisibility(View.INVISIBLE);
				mGallery.setVisibility(View.VISIBLE);
				mGallery.onAdapterUpdated();
			} else {
				Log.w("New root is not ready yet");
				mHandler.postDelayed(this, HANDLER_DELAY);
				mLoadBar.setVisibility(View.VISIBLE);
				mGallery.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Starts a new player activity with the selected content
	 * 
	 * @param episode data item, which provides content URL
	 */
	private void startPlayback(Episode episode) {
		Intent intent = new Intent();
    	intent.setClass(this, PlayerActivity.class);
    	intent.putExtra(PlayerActivity.PATH, episode.getContentUrl());
    	startActivity(intent);
	}
	
	/**
	 * Skips to episode at selected position in adapter
	 * 
	 * @param position selected position on adapter
	 */
	private void skipToEpisode(int position) {
		// Replaces the top of both stacks instead of pushing, so skipping between episodes never
		// deepens the breadcrumb. Expects the episode marker on top.
		mBreadcrumb.pop();
		// Subcategories are passed over in the direction of the skip.
		int step = position - mIndexBreadcrumb.lastElement();
		while (mGallery.getItemAtPosition(position) instanceof Category) {
			position += step;
		}
    	Episode episode = (Episode) mGallery.getItemAtPosition(position);
    	mBreadcrumb.push(null);
    	mIndexBreadcrumb.pop();
    	mIndexBreadcrumb.push(mGallery.normalizePosition(position));
    	
    	startPlayback(episode);
	}
	
	/**
	 * Goes to the previous gallery and restores its selection.
	 */
	private void goBack() {
		// Example: breadcrumb [root, A, null] with indices [0, 2, 5] goes back to A selecting 5,
		// then to root selecting 2, then finishes, as the bottom entry is the root.
		changeState(STATE_INDEX);
		if (mBreadcrumb.size() > 1) {
			mBreadcrumb.pop();
			Category root = mBreadcrumb.lastElement();
			mAdapter.setRoot(root);
			mAdapter.notifyDataSetChanged();
			
			int sel = mIndexBreadcrumb.pop();
			Log.d("Back to index [%d]", sel);
			mGallery.onAdapterUpdated();
			mGallery.setSelection(sel);
		} else {
			finish();
		}
	}
	
	/**
	 * Accepts a click on one of the buttons. The click action depends 
	 * on the clicked button.
	 */
	@Override
	public void onClick(View v) {
		// Check an event source to provide a related action
		if (v == mBackButton) {
			SoundsHelper.playSound(this, R.raw.back);
			goBack();
			
		} else if (v == mHelpButton) {
			// Start an activity with help information
        	Intent intent = new Intent();
        	intent.setClass(this, HelpActivity.class);
        	startActivity(intent);
        	SoundsHelper.playSound(this, R.raw.help);
        	
		} else if (v == mVideoBack){
			// Previous, next and replay all act on the episode position on top of the index
			// breadcrumb.
			int index = mIndexBreadcrumb.lastElement();
			skipToEpisode(index - 1);
			
		} else if (v == mVideoNext){
			int index = mIndexBreadcrumb.lastElement();
			skipToEpisode(index + 1);
		
		} else if (v == mVideoReplay) {
			int index = mIndexBreadcrumb.lastElement();
			skipToEpisode(index);
		}
	}

    /**
     * Change the gallery state
     * 
     * @param state index or preview
     */
	private void changeState(int state) {
		mState = state;
		int galleryVisibility = (state == STATE_INDEX) ? View.VISIBLE : View.INVISIBLE;
		int controlsVisibility = (state == STATE_PLAYER_CONTROLS) ? View.VISIBLE : View.INVISIBLE;
		mGallery.setVisibility(galleryVisibility);
		mPlayerControls.setVisibility(controlsVisibility);
	}
	
	/**
	 * Custom adapter for the Index Carousel.
	 *
	 * This adapter provides data using category reference.
	 */
	class ThumbAdapter extends CarouselAdapter {
		
		private Context mContext;
		/**
		 * Thumbnail cache keyed by URL; cleared whenever the root changes.
		 */
		private Map<String, Bitmap> mImages;
		private Category mRoot;
		/**
		 * Child count taken in setRoot; later changes to the category are not seen until setRoot
		 * is called again.
		 */
		private int mLength;
		
		/**
		 * Creates new adapter instance for the Index Carousel.
		 * 
		 * @param context context used to create the item views
		 * @param root category to get the items from
		 */
		public ThumbAdapter(Context context, Category root) {
			mContext = context;
			mImages = new HashMap<String, Bitmap>();
			setRoot(root);
		}
		
		/**
		 * Provides the count of items in gallery.
		 */
		public int getCount() {
			return mLength;
		}

		/**
		 * Provides an item at specified position in gallery.
		 */
		public Object getItem(int position) {
			// Positions outside the children yield null, which getView turns into a null view.
			Object o = null;
			try {
				o = mRoot.getChildren(true).get(position);
			} catch (IndexOutOfBoundsException e) {
				// Out of range positions have no item
			}
			return o;
		}

		/**
		 * Provides an item ID to the Carousel.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Creates a view of selected item.
		 * It loads an image from content provider and 
		 * adds it to the set of images.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Log.d("Getting view for position [%d]", position);
			
			ImageView i = new ImageView(mContext);
			IndexItem item = (IndexItem) getItem(position);
			if (item == null) {
				i = null;
			} else {
				String thumbUrl = item.getThumbUrl();
				Bitmap b = mImages.get(thumbUrl);
				
				Log.d("Image collection contains [%d] items", mImages.size());
				
				if (b != null) {
					Log.d("Bitmap %s is not null", thumbUrl);
				} else {
					Log.w("Bitmap [%s] is null", thumbUrl);
					b = ImageLoader.getImage(item.getThumbUrl());
					
					if (b == null) {
						Log.w("Bitmap %d reloaded: still null", position);
						// Show connectivity error
						ConnectivityHelper.showConnectivityError(IndexActivity.this);
					}
					// A null bitmap is stored too, but get() cannot tell it from a miss, so it is
					// loaded again on the next call.
					mImages.put(thumbUrl, b);
				}
				i.setImageBitmap(b);
			}
			return i;
		}

		/**
		 * Sets new root category.
		 * 
		 * @param root category to get the items from
		 */
		public void setRoot(Category root) {
			mRoot = root;
			mLength = root.getChildren(true).size();
			mImages.clear();
		}

		/**
		 * Provides the aspect ratio of a thumb.
		 */
		public double getAspectRatio() {
			// Uses whichever loaded bitmap the map yields first, assuming all thumbs share one
			// ratio; e.g. 160x120 gives 1.333. With no images loaded the ratio is 1.
			if (!mImages.isEmpty()) {
				for (Bitmap b : mImages.values()) {
					if (b != null) {
						Log.d("Bitmap width: %d, height: %d", b.getWidth(), b.getHeight());
						return (double) b.getWidth() / (double) b.getHeight();
					}
				}
			}
			return 1.;
		}
	}
}
