/*
 * Measures wall-clock milliseconds between start and stop. Call start and then stop before
 * getTimespan. Example: start at 1000 and stop at 1250 give 250.
 */
package com.zalnodor.sprout.helpers;

public class Profiler {

	private long mStart;
	private long mFinish;
	
	public void start() {
		mStart = System.currentTimeMillis();
	}
	
	public void stop() {
		mFinish = System.currentTimeMillis();
	}
	
	public long getTimespan()  {
		return mFinish - mStart;
	}
}
