/*
 * Shared base of tree items: title, thumbnail URL, a flag for whether the thumbnail has loaded and
 * a flag for whether the item is shown. isReady counts an item as ready when it is hidden or its
 * thumbnail has loaded; Category widens this to cover its children. writeToParcel and
 * initFromParcel handle the base fields in the same order, and subclasses call them before their
 * own fields.
 */
package com.zalnodor.sprout.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalnodor.sprout.controls.Carousel;
import com.zalnodor.sprout.helpers.Log;

public abstract class IndexItem implements Carousel.CarouselItem, Parcelable {	
	protected String mTitle;
	protected String mThumbUrl;
	/**
	 * Only setIsThumbLoaded changes this flag, and only to true; parcelling carries its value
	 * across.
	 */
	private Boolean mIsThumbLoaded = false;
	private Boolean mIsShown = true;
	
	public void setTitle(String title) { mTitle = title; }
	public void setThumbUrl(String thumbUrl) { mThumbUrl = thumbUrl; }
	
	@Override
	public String getTitle() { return mTitle; }
	public Boolean isThumbLoaded() { return mIsThumbLoaded; }
	public void setIsThumbLoaded() { mIsThumbLoaded = true; }
	public Boolean isReady() { return !isShown() || isThumbLoaded(); }
	public String getThumbUrl() { return mThumbUrl; }
	
	public void setIsShown(Boolean isShown) { 
		Log.w("Setting isShown = %b for %s", isShown, getTitle());
		mIsShown = isShown; 
	}
	public Boolean isShown() { return mIsShown; }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mThumbUrl);
		// writeValue keeps the boxed Booleans, and initFromParcel reads them back with readValue
		// in the same order.
		dest.writeValue(mIsShown);
		dest.writeValue(mIsThumbLoaded);
	}
	
	protected void initFromParcel(Parcel src) {
		mTitle = src.readString();
		mThumbUrl = src.readString();
		mIsShown = (Boolean)src.readValue(Boolean.class.getClassLoader());
		mIsThumbLoaded = (Boolean)src.readValue(Boolean.class.getClassLoader());
	}
}
