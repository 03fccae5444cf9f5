/*
 * A thin wrapper over android.util.Log that drops every call when disabled and offers printf-style
 * overloads built with String.format. Every instance logs under the fixed tag "sprout".
 */
package com.zalnodor.sprout.helpers;

public class InstantLog {
	
	private String mTag;
	private boolean mEnabled;
	private static final boolean DEBUG = true;
	
	public InstantLog(String tag) {
		this(tag, true);
	}
	
	/**
	 * Unboxing a null enabled throws NullPointerException.
	 */
	public InstantLog(String tag, Boolean enabled) {
		mEnabled = enabled;
		mTag = "sprout";
	}
	
	public void d(String msg) {
		if (mEnabled)
			android.util.Log.d(mTag, msg);
	}

	/**
	 * Formatting happens only when enabled; mismatched specifiers then throw from String.format.
	 */
	public void d(String format, Object... args) {
		if (mEnabled)
			android.util.Log.d(mTag, String.format(format, args));
	}

	public void w(String msg) {
		if (mEnabled)
			android.util.Log.w(mTag, msg);
	}

	public void w(String format, Object... args) {
		if (mEnabled)
			android.util.Log.w(mTag, String.format(format, args));
	}

	/**
	 * Logs the exception's message together with its stack trace.
	 */
	public void e(Exception e) {
		if (mEnabled)
			android.util.Log.e(mTag, e.getMessage(), e);
	}

	public void e(String msg) {
		if (mEnabled)
			android.util.Log.e(mTag, msg);
	}

	public void e(String msg, Exception e) {
		if (mEnabled)
			android.util.Log.e(mTag, msg, e);
	}

	public void i(String msg) {
		if (mEnabled)
			android.util.Log.i(mTag, msg);
	}

	public void i(String format, Object... args) {
		if (mEnabled)
			android.util.Log.i(mTag, String.format(format, args));
	}
}
