package com.zalnodor.sprout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zalnodor.sprout.helpers.SoundsHelper;

/**
 * Base activity for any kind of information screen.
 */
public abstract class BaseInformationActivity extends Activity implements View.OnClickListener {
	private Button mBackButton;
	private Button mScrollButton;
	/**
	 * The scroll button pages this view by its inner height, height minus top and bottom padding;
	 * e.g. 800 px tall with 20 px padding on each side scrolls 760 px.
	 */
	private ScrollView mContainer; 
		
	/**
	 * Subclass getters are called during onCreate, so they must return valid drawable IDs without
	 * relying on later state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        
        // Initialize back button
        mBackButton = (Button) findViewById(R.id.back);
        mBackButton.setOnClickListener(this);
        
        // Initialize scroll button
        mScrollButton = (Button) findViewById(R.id.scroll_down);
        mScrollButton.setOnClickListener(this);
    
        mContainer = (ScrollView) findViewById(R.id.info_container);
        
        // Initialize title
        ImageView title = (ImageView) findViewById(R.id.info_title);
        title.setBackgroundResource(getTitleResource());
        
        // Initialize content
        ImageView content = (ImageView) findViewById(R.id.info_content);
        content.setBackgroundResource(getContentResource());
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * Provides a title drawable resource ID for the current activity.
	 * @return title drawable resource identifier
	 */
	protected abstract int getTitleResource();
	
	/**
	 * Provides a content drawable resource ID for the current activity.
	 * @return content drawable resource identifier
	 */
	protected abstract int getContentResource();

	/**
	 * Accepts the event of clicking over the content.
	 */
	@Override
	public void onClick(View v) {
		// Check whether back button is clicked
		if (v == mBackButton) {
			// If back button is clicked, finish current activity and play a sound
			finish();
			// finish() returns at once, so the sound below still plays as the screen closes.
			SoundsHelper.playSound(this, R.raw.back);
		
		// Check whether scroll button is clicked	
		} else if (v == mScrollButton) {
			// Determine the height of scrolled part
			int dY = mContainer.getHeight() - mContainer.getPaddingBottom() - mContainer.getPaddingTop();
			// And scroll that amount of pixels
			mContainer.smoothScrollBy(0, dY);
		}
	}

}
