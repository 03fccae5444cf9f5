/*
 * Supplies help title and text drawables, which the base class shows as image backgrounds.
 */
package com.zalnodor.sprout;

/**
 * Implementation of application help.
 */
public class HelpActivity extends BaseInformationActivity {
	@Override
	protected int getTitleResource() {
		return R.drawable.help_title;
	}

	@Override
	protected int getContentResource() {
		return R.drawable.help_text;
	}
}
