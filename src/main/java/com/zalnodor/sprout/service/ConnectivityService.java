/*
 * Declares a service with no binding interface: onBind returns null and nothing else is
 * overridden.
 */
package com.zalnodor.sprout.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ConnectivityService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
