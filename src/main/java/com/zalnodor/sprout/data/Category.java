/*
 * A category node in the content tree that holds child items and is passed between components as a
 * Parcelable. getChildren returns either the full child list or only the children whose isShown
 * flag is set, rebuilt on each call into one reused list. isReady walks the tree recursively and
 * treats a hidden category as ready. Parceling writes the base fields, the id, then the children
 * array, and the Parcel constructor reads them back in that same order.
 */
package com.zalnodor.sprout.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalnodor.sprout.helpers.Log;

import java.util.ArrayList;
import java.util.List;

public class Category extends IndexItem {
	public final static String ROOT_ID = "http://mps.theplatform.com/data/Category/928242249";
	
	private String mId;
	private List<IndexItem> mChildren;
	/**
	 * Reused buffer for the shown-only view. Each getChildren(true) call clears and refills it, so
	 * a list returned by an earlier call changes under its holder.
	 */
	private List<IndexItem> mShownChildren;
	
	public Category() {
		mChildren = new ArrayList<IndexItem>();
	}
	
	public Category(Parcel src) {
		initFromParcel(src);
		mId = src.readString();
		mChildren = new ArrayList<IndexItem>();
		// Uses IndexItem's class loader so each element is rebuilt through its own concrete
		// CREATOR.
		Parcelable[] children = src.readParcelableArray(IndexItem.class.getClassLoader());
		for(Parcelable item : children) {
			mChildren.add((IndexItem)item);
		}
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	/**
	 * With shownOnly false this returns the live backing list, so edits to it change this
	 * category.
	 */
	public List<IndexItem> getChildren(boolean shownOnly) {
		if(shownOnly) {
			if(mShownChildren == null) {
				mShownChildren = new ArrayList<IndexItem>();
			} else {
				mShownChildren.clear();
			}
			
			for(IndexItem item : mChildren) {
				Log.d("Getting shown items list: Item %s is shown: %b", item.getTitle(), item.isShown());
				if(item.isShown()) {
					mShownChildren.add(item);
				}
			}
			
			return mShownChildren;	
		} else {
			return mChildren;
		}		
	}
	
	public void addChild(IndexItem child) {
		mChildren.add(child);
	}
	
	public String getId() {
		return mId;
	}
	
	@Override
	public Boolean isTitleShown() {
		return false;
	}
	
	public boolean isRoot() {
		// Needs an id set or read first, else it throws NullPointerException; the match ignores
		// case.
		return mId.equalsIgnoreCase(ROOT_ID);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel src) {
			return new Category(src);
		}
		
		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
	    super.writeToParcel(dest, flags);
	    dest.writeString(mId);
	    dest.writeParcelableArray(mChildren.toArray(new IndexItem[0]), flags);
    }
	
    /**
     * A shown category must have its own thumbnail loaded unless it is the root. Then every child
     * must also be ready, checked recursively through subcategories. Example: a shown root with a
     * ready child A and a shown child B whose thumbnail has not loaded returns false at B.
     */
    @Override
    public Boolean isReady() {
    	Log.d("Check if %s is ready", getTitle());
    	if(!isShown()) {
    		Log.d("%s is not shown -- ready", getTitle());
    		return Boolean.TRUE;
    	} else if(isRoot() || super.isReady()) {
    		for(IndexItem childItem : mChildren) {
        		if(!childItem.isReady()) {
        			Log.d("%s is not ready", childItem.getTitle());
        			return false;
        		}
        	}
        	return true;
    	}
    	return Boolean.FALSE;
    }
}
