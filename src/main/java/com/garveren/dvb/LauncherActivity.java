/*
 * Routes every start of the app: while the default preference "isFirstLauncher" is missing or true
 * it opens WelcomeActivity, otherwise MainActivity, then finishes so Back does not return here.
 */
package com.garveren.dvb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The launcher: the set-up pager until set-up has completed, the main screen after.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean first = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstLauncher", true);
        startActivity(new Intent(this, first ? WelcomeActivity.class : MainActivity.class));
        finish();
    }
}
