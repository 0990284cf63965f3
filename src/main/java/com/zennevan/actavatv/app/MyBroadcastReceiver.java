/*
 * Reacts to any broadcast delivered to it by logging the intent and starting this app's launcher
 * activity.
 */
package com.zennevan.actavatv.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {

    private static String LOG_TAG = "MyBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
		String string = "intent:" + intent +  " action:" + intent.getAction();
		Log.d(LOG_TAG, string + ":START APP" + string);
		// Looks up the launcher activity of this app's own package, so the screen started is
		// whatever the manifest declares as the launcher.
		Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		context.startActivity(LaunchIntent);
    }
}
