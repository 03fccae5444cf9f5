package com.zalnodor.sprout.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalnodor.sprout.ConnectivityErrorActivity;

public class ConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// EXTRA_NO_CONNECTIVITY is true when the broadcast reports no network at all; absent means
		// false.
		Boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
		if (noConnectivity) {
			// A receiver has no activity of its own, so the error screen opens in a new task
			Intent error = new Intent(context, ConnectivityErrorActivity.class);
			error.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(error);
		}
	}
}
