/*
 * Checks reachability by opening an HTTP connection to the index server and reading its response
 * code. It can also replace the current screen with the connectivity error screen.
 */
package com.zalnodor.sprout.helpers;

import android.app.Activity;
import android.content.Intent;

import com.zalnodor.sprout.ConnectivityErrorActivity;
import com.zalnodor.sprout.web.IndexProvider;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityHelper {
	/**
	 * Any response code, even an error status, counts as connected. Only an exception gives false.
	 * The call blocks its thread, and the 5000 ms limit applies to connecting only.
	 */
	public static Boolean hasConnection() {
		try {
	        URL url = new URL(IndexProvider.getServerUrl());
	        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
	        urlc.setConnectTimeout(5000);
	        urlc.connect();
	        urlc.getResponseCode();
	        urlc.disconnect();
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	public static void showConnectivityError(Activity parentActivity) {
		Intent pingActivity = new Intent();
		pingActivity.setClass(parentActivity.getApplicationContext(), ConnectivityErrorActivity.class);
		parentActivity.startActivity(pingActivity);
		
		// closing parent activity
		parentActivity.finish();
	}
	
}
