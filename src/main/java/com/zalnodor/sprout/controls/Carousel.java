/*
 * Shows a wrapping horizontal carousel of adapter views, five at a time in a LinearLayout, with
 * the middle one drawn larger. A transparent GestureOverlayView on top forwards touches to a
 * GestureDetector, and this class handles the gestures itself. A fling slides the row by one item
 * and swaps the sizes of the old and new middle views. A tap left or right of the middle rebuilds
 * the row around the neighbour, then reports the selected item to the listener. Item sizes come
 * from the measured width and the adapter's aspect ratio, and mIsTouchProcessing blocks
 * overlapping gestures until the current one finishes.
 */
package com.zalnodor.sprout.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnodor.sprout.R;
import com.zalnodor.sprout.helpers.InstantLog;
import com.zalnodor.sprout.helpers.SoundsHelper;

import java.util.LinkedList;

public class Carousel extends FrameLayout implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private final static InstantLog mLog = new InstantLog("carousel");
	/**
	 * Child index of the enlarged view in mContainer; with OFFSET views on each side this is the
	 * middle of five.
	 */
	private	final static int SELECTED_VIEW_INDEX = 2;
	private final static int OFFSET = 2;
	private final static int ANIMATION_DURATION = 500;
	/**
	 * Adapter position of the middle view, always kept in the range 0..count-1 by
	 * normalizePosition.
	 */
	private int mSelectedPosition = 0;
	private int mSpacing = 10;
	/**
	 * Default width of 120 is used only until initSizes recomputes it from the measured width.
	 */
	private int mItemSize = 120;
	private int mEndingsSize = 20;
	/**
	 * X bounds of the centred middle item, used by onSingleTapUp to decide whether a tap hits a
	 * neighbour.
	 */
	private int mLeftSelectionSide;
	private int mRightSelectionSide;
	private GestureDetector mGestureDetector;
	private CarouselAdapter mAdapter;
	private LinearLayout mContainer;
	private GestureOverlayView mOverlay;
	private TextView mTitle;
	private LinearLayout.LayoutParams mRegularLayoutParams;
	private LinearLayout.LayoutParams mSelectedLayoutParams;
	private FrameLayout.LayoutParams mSingleLayoutParams;
	/**
	 * Mirrors the child order of mContainer so the first and last views can be dropped in step
	 * with the container.
	 */
	private LinkedList<View> mChildren;
	private CarouselListener mCarouselListener;
	/**
	 * Becomes true only once the posted initSizes has run with an adapter present.
	 */
	private Boolean mSizesInit = false;

	/**
	 * A flag that shows if any touch action is already processing
	 */
	private Boolean mIsTouchProcessing = false;

	public Carousel(Context context) {
		this(context, null);
	}

	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLog.i("Carousel is created");
		mChildren = new LinkedList<View>();

		mContainer = new LinearLayout(context);
		mContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(mContainer);

		mOverlay = new GestureOverlayView(context);
		mOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		// The overlay sits above mContainer, so it receives the touches and passes them to
		// onTouch.
		mOverlay.setOnTouchListener(this);
		mOverlay.setGestureVisible(false);
		mOverlay.setBackgroundColor(0x00000000);
		this.addView(mOverlay);

		Typeface face = Typeface.createFromAsset(context.getAssets(), "chocolat.ttf");
		mTitle = new TextView(context);
		mTitle.setBackgroundResource(R.drawable.title_bgr);
		mTitle.setVisibility(View.GONE);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setTypeface(face);
		mTitle.setTextSize(16);
		mTitle.setTextColor(Color.WHITE);
		FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		mTitle.setLayoutParams(titleParams);
		this.addView(mTitle);

		mGestureDetector = new GestureDetector(getContext(), this);
		this.setOnTouchListener(this);

		mRegularLayoutParams = new LinearLayout.LayoutParams(mItemSize, mItemSize);
		mRegularLayoutParams.leftMargin = mSpacing / 2;
		mRegularLayoutParams.rightMargin = mSpacing / 2;
		mRegularLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		// At this point mItemSize is still 120, so the selected size is 150 until initSizes runs.
		mSelectedLayoutParams = new LinearLayout.LayoutParams(getSelectedSize(), getSelectedSize());
		mSelectedLayoutParams.leftMargin = mSpacing / 2;
		mSelectedLayoutParams.rightMargin = mSpacing / 2;
		mSelectedLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		mSingleLayoutParams = new FrameLayout.LayoutParams(
			getSelectedSize(), getSelectedSize());
		mSingleLayoutParams.gravity = Gravity.CENTER;
	}

	/**
	 * Registering the observer makes every data change reset the row to item 0; setSelection here
	 * needs the adapter already stored.
	 */
	public void setAdapter(CarouselAdapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(new CarouselDataSetObserver(this));
		setSelection(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(!mSizesInit) {
			// Posted so initSizes runs after this measure pass, when getMeasuredWidth is valid; it
			// is posted again on each measure until an adapter exists.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if(mAdapter != null) {
						initSizes(mAdapter.getAspectRatio());
						mSizesInit = true;
					}
				}
			});
		}
	}

	public void setCarouselListener(CarouselListener l) {
		mCarouselListener = l;
	}

	/**
	 * Reached from the data-set observer; recomputes sizes and returns to the first item.
	 */
	public void onAdapterUpdated() {
		mLog.d("Reseting list");
		initSizes(mAdapter.getAspectRatio());
		setSelection(0);
	}

	public Object getItemAtPosition(int position) {
		// Wraps the position, so -1 with 4 items returns item 3.
		return mAdapter.getItem(normalizePosition(position));
	}

	public int getSelection() {
		return mSelectedPosition;
	}

	private void onItemClick(Object item, int position) {
		if(mCarouselListener != null) {
			mCarouselListener.onItemClick(item, position);
		}
	}

	private void initSizes(double aspectRatio) {
		int totalWidth = getMeasuredWidth();

		// Room for three and a quarter items: two regular neighbours plus the 1.25-wide middle.
		// Example: width 480, spacing 10, endings 20 gives (480 - 40 - 40) / 3.25 = 123.08,
		// rounded to 123.
		mItemSize= Math.round((
				totalWidth
						- 4 * mSpacing              //4 spacings (before the item, after it and next)
						- mEndingsSize * 2) / 3.25f  //2 endings - pieces of wide view from left and right
		);
		// With width 480 and item 123: left = 357 / 2 = 178 and right = 603 / 2 = 301, using
		// integer division.
		mLeftSelectionSide = (totalWidth - mItemSize) / 2;
		mRightSelectionSide = (totalWidth + mItemSize) / 2;

		mLog.d("Available width: %d, item size: %d, aspect ratio: %.3f", totalWidth, mItemSize, aspectRatio);
		// The ratio is width over height, so an item 123 wide with ratio 1.5 gets height 82.
		int regularHeight = (int)Math.round(mItemSize / aspectRatio);

		int selectedHeight = (int)Math.round(getSelectedSize() / aspectRatio);

		// Negative margin shifts the container left; with item 123 it is 20 - 123 = -103, and the
		// container width is (123 - 20) * 2 + 480 = 686.
		int margin = mEndingsSize - mItemSize;
		mLog.d("Margin = " + margin);
		FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams((mItemSize - mEndingsSize) * 2 + totalWidth, selectedHeight);
		parentParams.leftMargin = margin;
		parentParams.rightMargin = margin;
		parentParams.gravity = Gravity.TOP;
		mContainer.setLayoutParams(parentParams);

		mContainer.setPadding(0, 0, 0, 0);

		mRegularLayoutParams.width = mItemSize;
		mRegularLayoutParams.height = regularHeight;

		mSelectedLayoutParams.width = getSelectedSize();
		mSelectedLayoutParams.height = selectedHeight;
	}

	private int getSelectedSize() {
		// Integer math truncates, so item 123 gives 153 rather than 153.75.
		return mItemSize * 5 / 4;
	}

	/**
	 * Reset and set views based on adapter
	 */
	public void setSelection(int selection) {
		// Clearing both lists together keeps mChildren matched to the container's children.
		mChildren.clear();
		mContainer.removeAllViews();
		// An empty adapter has no views to show
		if(mAdapter.getCount() == 0) {
			return;
		}

		mLog.d("New selected position: %d", selection);
		// Positions wrap, so with one item all five slots show that same item; the loop hides the
		// copies and only the middle one is shown again after it.
		for(int i = selection - OFFSET; i <= selection + OFFSET; i++) {
			// Builds views for selection-2 through selection+2; with selection 0 and 4 items the
			// positions are 2, 3, 0, 1, 2.
			int position = normalizePosition(i);
			View view = mAdapter.getView(position, null, this);
			if(mAdapter.getCount() == 1) {
				view.setVisibility(View.INVISIBLE);
			}
			if(view != null) {
				view.setLayoutParams(mRegularLayoutParams);
				mContainer.addView(view);
				mChildren.add(view);
			}
		}

		// OFFSET and SELECTED_VIEW_INDEX are both 2, so both refer to the middle view.
		mChildren.get(OFFSET).setVisibility(View.VISIBLE);
		mChildren.get(SELECTED_VIEW_INDEX).setLayoutParams(mSelectedLayoutParams);

		// Stores the position and updates the title without rebuilding the views again.
		setSelectedPosition(selection);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(mAdapter == null) {
			return false;
		}
		// With zero or one item there is nothing to scroll to.
		if(mAdapter.getCount() <= 1) {
			return false;
		}

		// Flings are dropped while an animation or tap is running; the animation's end clears this
		// flag.
		if(mIsTouchProcessing) {
			return false;
		}
		mIsTouchProcessing = true;
		// The finger moved more than 10 pixels leftward, so the next item comes in; smaller or
		// rightward moves go to the previous one.
		if(e1.getX() - e2.getX() > 10) {
			flingLeft();
		}
		else {
			flingRight();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	private void setSelectedPosition(int position) {
		mSelectedPosition = position;
		mLog.d("Item %d is selected", position);
		// The title is left unchanged when the item does not implement CarouselItem.
		Object item = mAdapter.getItem(position);

		// Hide or show item's title
		if(item instanceof CarouselItem) {
			mLog.d("Item is %s", item.getClass().getName());
			CarouselItem carouselItem = (CarouselItem) item;
			if(carouselItem.isTitleShown()) {
				mLog.d("Title: %s", carouselItem.getTitle());
				mTitle.setText(carouselItem.getTitle());
				mTitle.setVisibility(View.VISIBLE);
			}
			else {
				mTitle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(mIsTouchProcessing) {
			return false;
		}
		if(mAdapter == null) {
			return false;
		}
		mIsTouchProcessing = true;
		SoundsHelper.playSound(getContext(), R.raw.click);
		// A tap between the two bounds keeps the current selection and just clicks it.
		int position = mSelectedPosition;
		float x = e.getX();
		mLog.d("Tap up, x = %f, left = %d, right = %d", x, mLeftSelectionSide, mRightSelectionSide );
		// With bounds 178 and 301, a tap at x = 100 selects the previous item and rebuilds the row
		// without animation.
		if(x < mLeftSelectionSide) {
			position = normalizePosition(mSelectedPosition - 1);
			setSelection(position);
		}
		else if(x > mRightSelectionSide) {
			position = normalizePosition(mSelectedPosition + 1);
			setSelection(position);
		}
		// After setSelection, mSelectedPosition equals position, so the listener receives the item
		// together with its own index.
		Object item = mAdapter.getItem(mSelectedPosition);
		if(item != null) {
			onItemClick(item, position);
		}
		else {
			mIsTouchProcessing = false;
			return false;
		}
		mIsTouchProcessing = false;
		return true;
	}

	/**
	 * Slides the container left by one item plus spacing, 133 for item 123. The row briefly holds
	 * six children; at the end the first is removed, so the new middle is back at index 2.
	 */
	private void flingLeft()
	{
		mLog.i("Move left");

		Animation an = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -mItemSize - mSpacing,
			Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		an.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// The new rightmost view is selected+1+OFFSET, two past the incoming middle item.
				View newView = mAdapter.getView(normalizePosition(mSelectedPosition + 1 + OFFSET), null, Carousel.this);
				newView.setLayoutParams(mRegularLayoutParams);
				mContainer.addView(newView);
				mChildren.addLast(newView);

				View oldSelected = mContainer.getChildAt(SELECTED_VIEW_INDEX);
				View newSelected = mContainer.getChildAt(SELECTED_VIEW_INDEX + 1);

				animateResize(oldSelected, newSelected, 0.0f, 1.0f);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mContainer.removeViewAt(0);
				mChildren.removeFirst();

				setSelectedPosition(normalizePosition(mSelectedPosition + 1));
				// Clearing the animation snaps the container back to its layout place, which now
				// holds the row shifted by one item.
				mContainer.clearAnimation();
				mIsTouchProcessing = false;
			}
		});
		an.setDuration(ANIMATION_DURATION);
		mContainer.startAnimation(an);
	}

	private void flingRight()
	{
		mLog.i("Move right");

		// The mirror of flingLeft, except the new leftmost view is added only when the animation
		// ends, not at its start.
		Animation an = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, mItemSize + mSpacing,
			Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		an.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				View oldSelected = mContainer.getChildAt(SELECTED_VIEW_INDEX);
				View newSelected = mContainer.getChildAt(SELECTED_VIEW_INDEX - 1);
				animateResize(oldSelected, newSelected, 1.0f, 0.0f);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				View newView = mAdapter.getView(normalizePosition(mSelectedPosition - 1 - OFFSET), null, Carousel.this);
				newView.setLayoutParams(mRegularLayoutParams);
				mContainer.addView(newView, 0);
				mChildren.addFirst(newView);

				// The view is taken from mChildren before removeLast, so both lists drop the same
				// view.
				mContainer.removeView(mChildren.getLast());
				mChildren.removeLast();
				setSelectedPosition(normalizePosition(mSelectedPosition - 1));
				mContainer.clearAnimation();

				mIsTouchProcessing = false;
			}
		});
		an.setDuration(ANIMATION_DURATION);
		mContainer.startAnimation(an);
	}

	/**
	 * Shrinks the old middle view to 0.8 and grows the new one to 1.25, matching the 5/4 size
	 * ratio. When each animation ends, the layout params are swapped so the real size matches the
	 * scaled look.
	 */
	private void animateResize(final View oldSelected, final View newSelected, float decPivotX, float incPivotX) {
		Animation shrink = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, decPivotX, Animation.RELATIVE_TO_SELF, 0.5f);
		shrink.setDuration(ANIMATION_DURATION);
		shrink.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				oldSelected.setLayoutParams(mRegularLayoutParams);
				oldSelected.clearAnimation();
			}
		});
		oldSelected.startAnimation(shrink);

		// A pivot of 1.0 anchors the growth at the view's right edge, 0.0 at its left edge,
		// vertically centred.
		Animation grow = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f, Animation.RELATIVE_TO_SELF, incPivotX, Animation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(ANIMATION_DURATION);
		grow.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				newSelected.setLayoutParams(mSelectedLayoutParams);
				newSelected.clearAnimation();
			}
		});
		newSelected.startAnimation(grow);
	}

	public int normalizePosition(int position) {
		int count = mAdapter.getCount();
		if(count == 0) {
			mLog.e("No items in adapter");
			return 0;
		}

		// Java's % keeps the sign of the dividend, so -1 % 4 is -1, which the next step turns into
		// 3.
		position = position % count;
		if(position < 0) {
			position += count;
		}
		return position;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both the carousel and the overlay send their touches through this method.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Items implementing this interface control the text and visibility of the bottom title.
	 */
	public interface CarouselItem {
		String getTitle();
		Boolean isTitleShown();
	}

	public interface CarouselListener {
		void onItemClick(Object item, int position);
	}

	/**
	 * Both notifications lead to the same full reset through onAdapterUpdated.
	 */
	private class CarouselDataSetObserver extends DataSetObserver {
		private Carousel mParent;

		public CarouselDataSetObserver(Carousel parent) {
			mParent = parent;
		}

		@Override
		public void onChanged() {
			super.onChanged();
			mLog.w("onChanged");
			mParent.onAdapterUpdated();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			mLog.w("onInvalidated");
			mParent.onAdapterUpdated();
		}
	}
}
