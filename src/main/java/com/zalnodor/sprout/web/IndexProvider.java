/*
 * Downloads the category and episode feeds, links them into one tree under a root category, and
 * exposes that tree along with a loaded flag. backgroundLoadIndex starts LoadIndexTask, which
 * fetches both feeds in parallel and wires each episode under the categories it names. It then
 * decides which items are shown and queues a CacheThumbsTask for each shown item to fill the image
 * cache. mRootCategory and mIsIndexLoaded are the state shared with other threads. save and
 * restore carry the root tree through a Bundle so a recreated process can skip reloading.
 */
package com.zalnodor.sprout.web;

import android.os.AsyncTask;
import android.os.Bundle;

import com.zalnodor.sprout.data.Category;
import com.zalnodor.sprout.data.Episode;
import com.zalnodor.sprout.data.IndexItem;
import com.zalnodor.sprout.helpers.Consts;
import com.zalnodor.sprout.helpers.InstantLog;

import java.io.InputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class IndexProvider {
	
	// Container singleton instance
	private static IndexProvider mInstance;
	
	// Link to a root category
	private volatile Category mRootCategory;
	
	// Feed host; the system property sprout.feed.host points both feeds at another server
	private static final String FEED_HOST = System.getProperty("sprout.feed.host", "http://feed.theplatform.com");
	
	// URI is used to get a list of categories (with hierarchy) in XML
	private static final String CATEGORIES_URL = FEED_HOST + "/f/n9DZW/JOKVxJjI32Wn/categories";
	
	// URI is used to get a list of episodes and their categories in XML
	private static final String EPISODES_URL =
			FEED_HOST + "/f/n9DZW/JOKVxJjI32Wn?"
			+ "byCategories=iPhone:&"
			+ "byContent=byTransformId=http://mps.theplatform.com/data/TaskTemplate/1786997667";
	
	// Indicates if content is loaded and ready to use
	private volatile Boolean mIsIndexLoaded = false;
	
	// Logger
	private final InstantLog mLog = new InstantLog("IndexProvider", true);
	
	/**
	 * Lazily creates the single provider; save and restore use mInstance directly, so this must
	 * have run before them.
	 */
	public static IndexProvider getInstance() {
		if (mInstance == null) {
			mInstance = new IndexProvider();
		}
		
		return mInstance;
	}
	
	/**
	 * There is no completion callback; progress is visible only through isIndexLoaded and
	 * getRootCategory.
	 */
	public void backgroundLoadIndex() {
		LoadIndexTask loader = new LoadIndexTask();
		loader.execute();
	}
	
	private void saveInstance(Bundle outState) {
		outState.putParcelable(Consts.SavedStateKeys.RootCategory, mRootCategory);
	}
	
	private void restoreInstance(Bundle savedInstanceState) {
		mRootCategory = savedInstanceState.getParcelable(Consts.SavedStateKeys.RootCategory);
		// A tree saved whole counts as loaded: in a new process no load task sets the flag
		if (isRootCategoryReady()) {
			mIsIndexLoaded = true;
		}
	}
	
	public static void save(Bundle outState) {
		mInstance.saveInstance(outState);
	}
	
	/**
	 * A null bundle, as on a first launch, is ignored and leaves the current tree untouched.
	 */
	public static void restore(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			mInstance.restoreInstance(savedInstanceState);
	}
	
	/**
	 * Returns null when the feed could not be opened; parse errors propagate from FeedParser as a
	 * RuntimeException.
	 */
	private Map<String, Category> fetchCategories() {
		Map<String, Category> categories;
		InputStream inputStream = readFeed(CATEGORIES_URL);
		if (inputStream == null) {
			mLog.w("Cannot read CATEGORIES channel");
			categories = null;
		} else {
			categories = FeedParser.parseCategoriesChannel(inputStream);
		}
		
		return categories;
	}
	
	private List<Episode> fetchEpisodes() {
		List<Episode> episodes;
		InputStream inputStream = readFeed(EPISODES_URL);
		if (inputStream == null) {
			mLog.w("Cannot read EPISODES channel");
			episodes = null;
		} else {
			episodes = FeedParser.parseEpisodesChannel(inputStream);
		}
		
		return episodes;
	}
	
	/**
	 * Uses a new DefaultHttpClient rather than the pooled one from ConnectionManager. Any
	 * exception, including a missing entity, is logged and becomes a null stream; the status code
	 * is only logged, so any response body is still handed to the parser.
	 */
	private InputStream readFeed(String url) {
		HttpGet httpGet = new HttpGet(url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		InputStream is = null;
		
		try {
			HttpResponse resp = httpClient.execute(httpGet);
			mLog.d("Sending request to [%s]. Status %d (%s)", url, resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase());
			is = resp.getEntity().getContent();
		} catch (ClientProtocolException e) {
			mLog.e("Protocol exception", e);
		} catch (SocketException e) {
			mLog.e("The network is unreachable", e);
		} catch(Exception e) {
			mLog.e("Something wrong with HTTP request", e);
		}
		
		return is;
	}
	
	public Category getRootCategory() {
		return mRootCategory;
	}
	
	/**
	 * The category decides readiness itself through isReady; a null root counts as not ready.
	 */
	public Boolean isRootCategoryReady() {
		return mRootCategory != null && mRootCategory.isReady();
	}
	
	public Boolean isIndexLoaded() {
		return mIsIndexLoaded;
	}
	
	/**
	 * Returns the full categories feed address, not the host alone.
	 */
	public static String getServerUrl() {
		return CATEGORIES_URL;
	}

	private class LoadIndexTask extends AsyncTask<Void, Void, Void> {
		Map<String, Category> mCategories;
		List<Episode> mEpisodes;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Cleared first so a reload reports not loaded while it runs; it stays false if any
			// step below returns early.
			mIsIndexLoaded = false;
			
			AsyncTask<Void, Void, Map<String, Category>> loadCategoriesTask = new AsyncTask<Void, Void, Map<String, Category>>() {
				@Override
				protected Map<String, Category> doInBackground(Void... params) {
					return fetchCategories();
				}
			};
			// Both fetches are started before either result is awaited, on the pool: this task
			// itself holds the serial executor while it waits.
			loadCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			AsyncTask<Void, Void, List<Episode>> loadEpisodesTask = new AsyncTask<Void, Void, List<Episode>>() {
				@Override
				protected List<Episode> doInBackground(Void... params) {
					return fetchEpisodes();
				}
			};
			loadEpisodesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			try {
				// Categories are awaited first because episodes can be linked only once the
				// category map exists.
				mCategories = loadCategoriesTask.get();
			} catch (InterruptedException e1) {
				mLog.e("Loading categories was interrupted", e1);
				return null;
			} catch (ExecutionException e1) {
				mLog.e("Error while loading categories", e1);
				return null;
			}
			// Feed could not be read
			if (mCategories == null) {
				return null;
			}
			
			// This is the synthetic root added by the parser; its children are the categories
			// whose parentId named it.
			mRootCategory = mCategories.get(Category.ROOT_ID);
			mLog.i("Categories are loaded");
			
			try {
				mEpisodes = loadEpisodesTask.get();
			} catch (InterruptedException e1) {
				mLog.e("Loading episodes was interrupted", e1);
				return null;
			} catch (ExecutionException e1) {
				mLog.e("Error while loading episodes", e1);
				return null;
			}
			// By this point mRootCategory already points at the new tree, even though loading can
			// still stop here with the flag false.
			if (mEpisodes == null) {
				return null;
			}
			mLog.i("Episodes are loaded");
			
			mLog.d("Dumping categories list");
			for (String key : mCategories.keySet()) {
				mLog.d("%s : %s", key, mCategories.get(key).getTitle());
			}
			
			// Example: an episode listing ids A and X, where only A is in the map, joins A and is
			// shown, and X is logged. An episode whose only id is the root id is marked shown but
			// is not added under the root.
			for (Episode episode : mEpisodes) {
				mLog.d("Linking episode '%s'...", episode.getTitle());
				Boolean isShown = false;
				for (String catId : episode.getCategoriesIds()) {
					if (mCategories.containsKey(catId)) {
						isShown = true;
						Category c = mCategories.get(catId);
						mLog.d("Episode '%s' belongs to category '%s'", episode.getTitle(), c.getTitle());
						if (!c.isRoot()) {
							c.addChild(episode);
						}
					} else {
						mLog.w("Category id : %s is not presented in categories map", catId);
					}
				}
				episode.setIsShown(isShown);
			}
			
			// Runs after all episodes are linked so each category's child list is complete; a
			// category with no children from getChildren(true) is hidden.
			for (String key : mCategories.keySet()) {
				Category c = mCategories.get(key);
				c.setIsShown(!c.getChildren(true).isEmpty());
				mLog.d("Category %s contains %d children (Shown: %b)", c.getTitle(), c.getChildren(true).size(), c.isShown());				
			}
			
			// Thumbnail tasks go to AsyncTask's serial executor, which this task occupies, so they
			// run one at a time only after this method returns.
			for (Category c : mCategories.values()) {
				if (!c.isRoot() && c.isShown()) {
					new CacheThumbsTask().execute(c);
				}
			}
			// Set after category thumbnails are queued but before episode thumbnails, so the index
			// can report loaded while images are still pending.
			mIsIndexLoaded = true;

			for (Episode e : mEpisodes) {
				if (e.isShown()) {
					new CacheThumbsTask().execute(e);
				}
			}
			
			return null;
		}
		
	}

	/**
	 * Caches one item's thumbnail; only the first parameter is used.
	 */
	private class CacheThumbsTask extends AsyncTask<IndexItem, Void, Void> {
		@Override
		protected Void doInBackground(IndexItem... params) {
			IndexItem item = params[0];
			if (item.isShown()) {
				mLog.i("Preparing image for '%s' (%s)", item.getTitle(), item.getThumbUrl());
				Boolean result = ImageLoader.prepareImage(item.getThumbUrl()); 
				// An item with no thumbnail URL is also marked loaded, since there is nothing to
				// fetch; a failed download leaves the flag unset.
				if (result || item.getThumbUrl() == null) {
					item.setIsThumbLoaded();
				}
			}
			return null;
		}
	}

}
