/*
 * Entry screen. Without a connection it opens ConnectivityErrorActivity and finishes without a
 * layout. Otherwise it restores the sound state, plays a greeting, starts loading the index in the
 * background and wires three buttons that open the index, about or help screens. Sound state is
 * written in onSaveInstanceState and read back on the next creation.
 */
package com.zalnodor.sprout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalnodor.sprout.helpers.ConnectivityHelper;
import com.zalnodor.sprout.helpers.Log;
import com.zalnodor.sprout.helpers.SoundsHelper;
import com.zalnodor.sprout.web.IndexProvider;

public class StartActivity extends Activity implements View.OnClickListener{
	private Button mWatchButton;
	private Button mHelpButton;
	private Button mAboutButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On this branch no layout is set and the button fields stay null.
        if (!ConnectivityHelper.hasConnection()) {
            Intent i=new Intent();
            i.setClass(getApplicationContext(), ConnectivityErrorActivity.class);
            startActivity(i);
            finish();
        }
        else {
            SoundsHelper.restore(savedInstanceState);
            SoundsHelper.playSound(this, R.raw.greeting);

            //activate loading the index
            IndexProvider loader = IndexProvider.getInstance();
            // Loading starts at creation, before the Watch button is pressed.
            loader.backgroundLoadIndex();

            setContentView(R.layout.start);
            Log.i("StartActivity created");

            mWatchButton = (Button) findViewById(R.id.watch);
            mWatchButton.setOnClickListener(this);
            mHelpButton = (Button) findViewById(R.id.help);
            mHelpButton.setOnClickListener(this);
            mAboutButton = (Button) findViewById(R.id.about);
            mAboutButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onStop(){
       super.onStop();
       Log.i("StartActivity stopped");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("Saving instance state");
        SoundsHelper.save(outState);
    }

	public void onClick(View v) {
        Intent i = new Intent();

        // Only About and Help play a sound; Watch opens IndexActivity without one.
        if (v == mWatchButton) {
            i.setClass(this, IndexActivity.class);
        } else if (v == mAboutButton) {
            i.setClass(this, AboutActivity.class);
            SoundsHelper.playSound(this, R.raw.about);
        } else if (v == mHelpButton) {
            i.setClass(this, HelpActivity.class);
            SoundsHelper.playSound(this, R.raw.help);
        }

        // This activity does not finish here, so it stays on the back stack under the opened
        // screen.
        startActivity(i);
        Log.i("New activity is started");
	}
}
