package com.zalnodor.sprout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalnodor.sprout.helpers.ConnectivityHelper;

/**
 * Shows connectivity error.
 *
 * Once connection to the network is established, switches to the start activity.
 */
public class ConnectivityErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.connectivity_error);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Checked on every resume, so returning here after the network comes back moves straight
        // on.
        if (ConnectivityHelper.hasConnection()) {
        	Intent intent = new Intent();
        	intent.setClass(getApplicationContext(), StartActivity.class);
        	startActivity(intent);
        	// Finished so that back from the start screen does not return here.
        	finish();
        }
    }
}
