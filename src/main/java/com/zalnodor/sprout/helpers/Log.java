/*
 * A static facade that forwards each call to one shared InstantLog, so code can log without
 * holding an instance. Output through it is always enabled.
 */
package com.zalnodor.sprout.helpers;

public class Log {
	
	private static final String DEFAULT_TAG = "sprout";
	/**
	 * The one-argument constructor enables output.
	 */
	private static InstantLog mDefaultInstance = new InstantLog(DEFAULT_TAG);
	
	public static void d(String msg) {
		mDefaultInstance.d(msg);
	}

	public static void d(String format, Object... args) {
		mDefaultInstance.d(format, args);
	}

	public static void w(String msg) {
		mDefaultInstance.w(msg);
	}

	public static void w(String format, Object... args) {
		mDefaultInstance.w(format, args);
	}

	public static void e(Exception e) {
		mDefaultInstance.e(e);
	}

	public static void e(String msg) {
		mDefaultInstance.e(msg);
	}

	public static void e(String msg, Exception e) {
		mDefaultInstance.e(msg, e);
	}

	public static void i(String msg) {
		mDefaultInstance.i(msg);
	}

	public static void i(String format, Object... args) {
		mDefaultInstance.i(format, args);
	}
	
}
