/*
 * A leaf item of the content tree that carries a content URL, a video file size and the ids of the
 * categories that list it, and travels as a Parcelable. Unlike a category, its title is shown in
 * the carousel.
 */
package com.zalnodor.sprout.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Episode extends IndexItem {
	private String mContentUrl;
	/**
	 * addCategoryId appends without checking for duplicates.
	 */
	private List<String> mCategoriesIds;
	private long mVideoFileSize;
	
	public Episode() {
		mCategoriesIds = new ArrayList<String>();
	}
	
	/**
	 * Must read in the order writeToParcel writes: base fields, then the content URL, the file
	 * size and the category ids.
	 */
	public Episode(Parcel source) {
		initFromParcel(source);
		mContentUrl = source.readString();
		mVideoFileSize = source.readLong();
		mCategoriesIds = new ArrayList<String>();
		source.readStringList(mCategoriesIds);
	}
	
	public void setContentUrl(String contentUrl) {
		mContentUrl = contentUrl;
	}
	
	public void addCategoryId(String id) {
		mCategoriesIds.add(id);
	}
	
	/**
	 * Returns the live list, so callers' changes reach this episode.
	 */
	public List<String> getCategoriesIds() {
		return mCategoriesIds;
	}
	
	public String getContentUrl() {
		return mContentUrl;
	}
	
	@Override
	public Boolean isTitleShown() {
		return true;
	}
	
	public void setVideoFileSize(long videoFileSize) {
		mVideoFileSize = videoFileSize;
	}
	
	public long getVideoFileSize() { 
		return mVideoFileSize;
	}
	
	public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
		@Override
		public Episode createFromParcel(Parcel in) {
			return new Episode(in);
		}

		@Override
		public Episode[] newArray(int size) {
			return new Episode[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor: base fields, URL, size, then the id list.
		super.writeToParcel(dest, flags);
		dest.writeString(mContentUrl);
		dest.writeLong(mVideoFileSize);
		dest.writeStringList(mCategoriesIds);
	}
}
