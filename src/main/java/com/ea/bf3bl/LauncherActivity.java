package com.ea.bf3bl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ea.bf3bl.phone.MainActivity;

import net.hockeyapp.android.CrashManager;

public class LauncherActivity extends Activity {
	static final String TAG = "Battlelog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* get the intent that started this activity */
        Intent sourceIntent = getIntent();

        Uri intentData = sourceIntent.getData();

        /* device type picks the tablet or the phone activity */
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        /* create new intent for the new activity */
        Intent i = new Intent(this, isTablet ? com.ea.bf3bl.tablet.MainActivity.class : MainActivity.class);

        /* keep any data that was passed along */
        if (intentData != null) {
            i.setData(intentData);
        }

        /* start new intent (activity or fragment) with added data */
        startActivity(i);

        /* finish this activity */
        finish();
    }

    // HOCKEY APP
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // HockeyApp crash reports
            // Retrieve AppId from strings.xml file.
            String hockeyAppId = getResources().getString(R.string.HockeyAppId);
            CrashManager.register(this, hockeyAppId);
            Log.v(TAG, "Using HockeyAppId \"" + hockeyAppId + "\".");
        }
        catch (Resources.NotFoundException e) {
            Log.v(TAG, "Could not find HockeyAppId.");
        }
    }
}
