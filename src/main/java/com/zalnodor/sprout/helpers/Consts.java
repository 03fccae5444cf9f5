/*
 * Holds the Bundle keys that activities and helpers use to store and look up saved instance state.
 * These cover index navigation, player position, the episode and the sound-played flags, so save
 * and restore code share one spelling.
 */
package com.zalnodor.sprout.helpers;

public final class Consts {
	/**
	 * Each value must stay distinct; two keys with the same string would overwrite each other in
	 * one Bundle.
	 */
	public static final class SavedStateKeys {
		public static final String IndexState = "IndexState";
		public static final String IndexBreadcrumb = "IndexBreadcrumb";
		public static final String RootCategory = "RootCategory";
		public static final String PlayerPosition = "PlayerPosition";
		public static final String PlayerIsPlaying = "PlayerIsPlaying";
		public static final String EpisodePath = "EpisodePath";
		public static final String EpisodeSize = "EpisodeSize";
		public static final String GallerySelection = "GallerySelection";
		public static final String SoundsHelper = "SoundsHelper";
	}
}
