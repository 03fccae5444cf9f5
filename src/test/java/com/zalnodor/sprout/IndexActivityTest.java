/*
 * Exercises the index screen against the served feed: the root categories loaded after Watch,
 * browsing in and back through the wrap-around Carousel, and FeedParser's output. It also covers
 * how the provider links episodes into categories, and how the screen survives recreation and
 * process death, the latter mimicked by clearing IndexProvider's singleton. openIndex,
 * waitForCarousel, carousel, titles and touch are shared with PlayerActivityTest. Every expected
 * title comes from the feed files, so changing the feed means changing these lists.
 */
package com.zalnodor.sprout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalnodor.sprout.controls.Carousel;
import com.zalnodor.sprout.data.Category;
import com.zalnodor.sprout.data.Episode;
import com.zalnodor.sprout.data.IndexItem;
import com.zalnodor.sprout.web.FeedParser;
import com.zalnodor.sprout.web.IndexProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
	/**
	 * No fallback applies here, unlike in Device; with the property unset, the parent is null and
	 * the path resolves against the working directory.
	 */
	private static final File FEED = new File(System.getProperty("sprout.feed.dir"), "f/n9DZW/JOKVxJjI32Wn");

	@Before
	public void setUp() throws Exception {
		Device.startFeedServer();
		Device.giveMediaInfo();
	}

	/** Starts the app from its launcher, presses Watch and waits for the root categories. */
	static IndexActivity openIndex() {
		IndexProvider provider = IndexProvider.getInstance();
		// The current root is kept so the wait below ends only when a different Category object is
		// in place, not on an index left loaded by an earlier test.
		Category before = provider.getRootCategory();
		StartActivity start = Device.launch(Device.launcher());
		start.findViewById(R.id.watch).performClick();
		// the start screen has loaded the index anew
		Device.waitFor("the index", () -> provider.getRootCategory() != before && provider.isIndexLoaded()
				&& provider.isRootCategoryReady());
		// Only after the wait is the started intent read, so the index screen opens on a loaded
		// index.
		IndexActivity index = Device.launch(Device.nextStarted());
		waitForCarousel(index);
		return index;
	}

	static void waitForCarousel(IndexActivity index) {
		// Ready means the load bar is invisible or gone and the carousel itself visible.
		Device.waitFor("the carousel", () -> index.findViewById(R.id.load_bar).getVisibility() != View.VISIBLE
				&& index.findViewById(R.id.index).getVisibility() == View.VISIBLE);
	}

	static Carousel carousel(IndexActivity index) {
		return (Carousel) index.findViewById(R.id.index);
	}

	/** Titles of the carousel's items, one round of its wrap-around. */
	static List<String> titles(Carousel carousel) {
		List<String> titles = new ArrayList<String>();
		Object first = carousel.getItemAtPosition(0);
		// Positions wrap, so the loop walks forward from 0 until the first item comes round again;
		// the i == 0 test lets position 0 through. With two items, positions 0 and 1 are added and
		// position 2, the first again, stops the loop. The comparison is by identity.
		for (int i = 0; i == 0 || carousel.getItemAtPosition(i) != first; i++) {
			titles.add(((IndexItem) carousel.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	/** A touch going down at fromX and up at toX, across the carousel's middle. */
	static void touch(Carousel carousel, float fromX, float toX) {
		// The vertical centre is used; only x decides where the touch lands.
		float y = carousel.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// One downTime shared by all events makes them one gesture; MOVE and UP follow 10 and 20
		// ms later.
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Equal ends give a bare DOWN and UP tap; otherwise a MOVE at the midpoint comes between,
		// e.g. a drag from 520 to 480 moves at 500.
		if (fromX != toX) {
			carousel.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		}
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void browsesCategoriesFromTheFeedAndComesBack() {
		IndexActivity index = openIndex();
		Carousel carousel = carousel(index);
		assertEquals(List.of("Animals", "Music"), titles(carousel));
		// Both root categories' thumbnails must have loaded before the carousel was shown.
		for (Object item : List.of(carousel.getItemAtPosition(0), carousel.getItemAtPosition(1))) {
			assertTrue(((IndexItem) item).isThumbLoaded());
		}

		// tap right of the centre: Music is selected and opened
		touch(carousel, carousel.getWidth() - 5, carousel.getWidth() - 5);
		// Opening Music replaces the carousel's items with its children, so the wait is for the
		// carousel to show again.
		waitForCarousel(index);
		assertEquals(List.of("Songs", "Drum time", "Rain song"), titles(carousel));

		// Back from a category returns to the root at once, with no wait, and keeps Music selected
		// at position 1.
		index.findViewById(R.id.back).performClick();
		assertEquals(List.of("Animals", "Music"), titles(carousel));
		assertEquals(1, carousel.getSelection());

		// Back at the root finishes the index screen itself.
		index.findViewById(R.id.back).performClick();
		assertTrue(index.isFinishing());
	}

	@Test
	public void linksEpisodesIntoTheirCategoriesAndHidesWhatHasNothingToShow() {
		openIndex();
		Category root = IndexProvider.getInstance().getRootCategory();
		// getChildren(false) lists every child, hidden ones included, while getChildren(true)
		// lists only shown ones: three against two here.
		List<IndexItem> top = root.getChildren(false);
		assertEquals(List.of("Animals", "Music", "Nothing yet"), titlesOf(top));
		// Nothing yet has nothing under it to show, so it is hidden.
		assertFalse(top.get(2).isShown());
		assertEquals(2, root.getChildren(true).size());

		Category music = (Category) top.get(1);
		Category songs = (Category) music.getChildren(false).get(0);
		// Music's shown children mix the Songs subcategory with episodes, and Rain song is linked
		// into both Music and Songs.
		assertEquals(List.of("Songs", "Drum time", "Rain song"), titlesOf(music.getChildren(true)));
		assertEquals(List.of("Lullaby", "Rain song"), titlesOf(songs.getChildren(true)));
		// an episode in two categories is the same item in both
		assertSame(music.getChildren(false).get(2), songs.getChildren(false).get(1));

		// the episode whose only category is unknown is in no category
		List<String> linked = new ArrayList<String>();
		// Seven episodes are parsed from the feed, so six linked titles means exactly one, Lost
		// episode, was left out.
		collectEpisodes(root, linked);
		assertFalse(linked.contains("Lost episode"));
		assertEquals(6, linked.size());
	}

	private static List<String> titlesOf(List<IndexItem> items) {
		List<String> titles = new ArrayList<String>();
		for (IndexItem item : items) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	/**
	 * Walks depth-first and records each title once, so an episode in two categories counts once;
	 * every linked episode must be shown.
	 */
	private static void collectEpisodes(Category category, List<String> titles) {
		for (IndexItem item : category.getChildren(false)) {
			if (item instanceof Category) {
				collectEpisodes((Category) item, titles);
			} else if (!titles.contains(item.getTitle())) {
				assertTrue(item.isShown());
				titles.add(item.getTitle());
			}
		}
	}

	@Test
	public void indentedFeedParsesLikeACompactOne() throws Exception {
		File categoriesFile = new File(FEED, "categories");
		// The same file is parsed as served and with the whitespace between tags removed;
		// whitespace text nodes must not change any category.
		Map<String, Category> indented = FeedParser.parseCategoriesChannel(new FileInputStream(categoriesFile));
		Map<String, Category> compact = FeedParser.parseCategoriesChannel(compact(categoriesFile));
		assertEquals(5, indented.size());
		assertEquals(compact.keySet(), indented.keySet());
		for (String id : compact.keySet()) {
			Category a = compact.get(id);
			Category b = indented.get(id);
			// Map keys are the categories' ids.
			assertEquals(id, b.getId());
			assertEquals(a.getTitle(), b.getTitle());
			assertEquals(a.getThumbUrl(), b.getThumbUrl());
			assertEquals(titlesOf(a.getChildren(false)), titlesOf(b.getChildren(false)));
		}
		// The lookup uses the full id string the feed gives.
		assertEquals("Songs", indented.get("http://mps.theplatform.com/data/Category/1003").getTitle());

		File episodesFile = new File(FEED, "index.xml");
		List<Episode> indentedEpisodes = FeedParser.parseEpisodesChannel(new FileInputStream(episodesFile));
		List<Episode> compactEpisodes = FeedParser.parseEpisodesChannel(compact(episodesFile));
		assertEquals(7, indentedEpisodes.size());
		// Compared by position, so parse order must not depend on whitespace either.
		for (int i = 0; i < compactEpisodes.size(); i++) {
			Episode a = compactEpisodes.get(i);
			Episode b = indentedEpisodes.get(i);
			assertEquals(a.getTitle(), b.getTitle());
			assertEquals(a.getCategoriesIds(), b.getCategoriesIds());
			assertEquals(a.getContentUrl(), b.getContentUrl());
			assertEquals(a.getVideoFileSize(), b.getVideoFileSize());
			assertEquals(a.getThumbUrl(), b.getThumbUrl());
		}
		// Categories are kept in feed order; the first id here is the one that maps to Songs
		// above.
		assertEquals(List.of("http://mps.theplatform.com/data/Category/1003", "http://mps.theplatform.com/data/Category/1002"),
				indentedEpisodes.get(5).getCategoriesIds());
	}

	private static ByteArrayInputStream compact(File feed) throws Exception {
		String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		// The pattern removes whitespace runs that lie between a > and the next <, so ">\n
		// <item>" becomes "><item>"; whitespace inside text stays.
		return new ByteArrayInputStream(xml.replaceAll(">\\s+<", "><").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void carouselWrapsAroundAndMovesByFlingAndSideTaps() {
		IndexActivity index = openIndex();
		Carousel carousel = carousel(index);
		Object animals = carousel.getItemAtPosition(0);
		Object music = carousel.getItemAtPosition(1);
		// Positions wrap in both directions modulo the item count: with two items, -1 and -3 give
		// Music and 2 gives Animals.
		assertSame(music, carousel.getItemAtPosition(-1));
		assertSame(animals, carousel.getItemAtPosition(2));
		assertSame(music, carousel.getItemAtPosition(-3));

		// a swipe to the left moves the selection to the next item, one to the right back
		touch(carousel, carousel.getWidth() / 2f + 20, carousel.getWidth() / 2f - 20);
		// The selection changes as the fling settles under looper time, so it is awaited rather
		// than read at once.
		Device.waitFor("the fling", () -> carousel.getSelection() == 1);
		touch(carousel, carousel.getWidth() / 2f - 20, carousel.getWidth() / 2f + 20);
		Device.waitFor("the fling back", () -> carousel.getSelection() == 0);

		// a tap left of the centre wraps round to the last item and opens it
		touch(carousel, 5, 5);
		// The tap both selects Music and opens it, so its children replace the root items.
		waitForCarousel(index);
		assertEquals("Songs", ((IndexItem) carousel.getItemAtPosition(0)).getTitle());
	}

	@Test
	public void recreatedIndexShowsTheSameCategoryAndSelection() {
		IndexActivity first = openIndex();
		// A second index screen built without an intent reuses the provider's already loaded
		// index.
		ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class);
		controller.setup();
		IndexActivity index = controller.get();
		waitForCarousel(index);
		Carousel carousel = carousel(index);
		// A centre tap opens the selected category, Animals, whose episodes are Lion roars, Duck
		// swims and Frog jumps.
		touch(carousel, carousel.getWidth() / 2f, carousel.getWidth() / 2f);
		waitForCarousel(index);
		// Frog jumps at position 2 is what the saved state must carry.
		carousel.setSelection(2);
		assertNotSame(first, index);

		Bundle saved = new Bundle();
		// Running the lifecycle through to destroy fills the bundle as Android would before the
		// activity goes.
		controller.pause().saveInstanceState(saved).stop().destroy();
		// recreated in a new process: only the saved state holds the index
		ReflectionHelpers.setStaticField(IndexProvider.class, "mInstance", null);
		// mInstance is reached by reflection, so renaming that field in IndexProvider breaks this
		// at run time; setup(saved) hands the bundle to the new activity.
		IndexActivity recreated = Robolectric.buildActivity(IndexActivity.class).setup(saved).get();
		assertNotSame(index, recreated);
		Carousel restored = carousel(recreated);
		// The titles are read with no wait, so the category must come back from the bundle
		// synchronously.
		assertEquals(List.of("Lion roars", "Duck swims", "Frog jumps"), titles(restored));
		assertEquals(2, restored.getSelection());

		// back still leads to the root with Animals selected
		recreated.findViewById(R.id.back).performClick();
		assertEquals(List.of("Animals", "Music"), titles(restored));
		// The root's selection is the category that was open, Animals at 0.
		assertEquals(0, restored.getSelection());
		// and a category still opens
		touch(restored, restored.getWidth() - 5, restored.getWidth() - 5);
		// A right-edge tap selects Music and opens it, showing the restored index still links
		// categories.
		waitForCarousel(recreated);
		assertEquals(List.of("Songs", "Drum time", "Rain song"), titles(restored));
	}

	@Test
	public void recreatedBeforeTheIndexHadLoadedLoadsItAndShowsTheRoot() {
		// the process is killed, and then killed again, before the index has loaded
		ReflectionHelpers.setStaticField(IndexProvider.class, "mInstance", null);
		// There is no wait after setup, so the state below is saved before any index has loaded.
		ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop().destroy();
		ReflectionHelpers.setStaticField(IndexProvider.class, "mInstance", null);
		IndexActivity recreated = Robolectric.buildActivity(IndexActivity.class).setup(saved).get();
		// The recreated screen must start loading by itself; waiting for the carousel proves the
		// root arrives.
		waitForCarousel(recreated);
		assertEquals(List.of("Animals", "Music"), titles(carousel(recreated)));
	}

	@Test
	public void aCategoryWithNothingToShowOrNoThumbnailsOpensTheErrorScreen() {
		IndexActivity index = openIndex();
		Carousel carousel = carousel(index);
		for (IndexItem item : ((Category) carousel.getItemAtPosition(0)).getChildren(false)) {
			// Hiding every child of Animals leaves it nothing to show once it is opened.
			item.setIsShown(false);
		}
		touch(carousel, carousel.getWidth() / 2f, carousel.getWidth() / 2f);
		// Instead of an empty category, the index screen finishes and starts the connectivity
		// error screen.
		Device.waitFor("the error screen", () -> index.isFinishing());
		assertEquals(ConnectivityErrorActivity.class.getName(), Device.nextStarted().getComponent().getClassName());

		// the host goes away before Music's thumbnails are fetched
		IndexActivity again = openIndex();
		Carousel music = carousel(again);
		for (IndexItem item : ((Category) music.getItemAtPosition(1)).getChildren(false)) {
			// Each Music child gets a thumbnail URL not asked for before, so opening Music needs
			// new fetches, which fail once the server is down.
			item.setThumbUrl(item.getThumbUrl() + "?again");
		}
		// This also leaves Device's server field null, so the next setUp starts the feed server
		// again.
		Device.stopFeedServer();
		touch(music, music.getWidth() - 5, music.getWidth() - 5);
		Device.waitFor("the error screen", () -> again.isFinishing());
		assertEquals(ConnectivityErrorActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
	}
}
