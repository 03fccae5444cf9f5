/*
 * Supplies the about title and text drawables, which the base class sets as image backgrounds.
 */
package com.zalnodor.sprout;

/**
 * Implementation of general application information.
 */
public class AboutActivity extends BaseInformationActivity {
	@Override
	protected int getTitleResource() {
		return R.drawable.about_title;
	}

	@Override
	protected int getContentResource() {
		return R.drawable.about_text;
	}
}
