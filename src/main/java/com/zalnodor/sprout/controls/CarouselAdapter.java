/*
 * Adapter base for Carousel that also supplies the item width-to-height ratio.
 */
package com.zalnodor.sprout.controls;

import android.widget.BaseAdapter;

public abstract class CarouselAdapter extends BaseAdapter {
	public abstract double getAspectRatio();
}
