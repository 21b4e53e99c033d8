/*
 * Relays notification button actions as local broadcasts inside the app. The play/pause action
 * becomes a "PLAY" intent with play set to true, and the close action becomes "CLOSE" with
 * close_activity set to true. Any other action is ignored.
 */
package com.tt.inovanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class MyBroadcast extends BroadcastReceiver {

    private String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action =  intent.getAction();
        if(action.equals(MainActivity.NOTIFICATION_INTENT_PLAY_PAUSE)) {
            Intent i = new Intent("PLAY");
            i.putExtra("play", true);
            // Sends through LocalBroadcastManager, so only receivers registered in this process
            // get the event.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        } else if(action.equals(MainActivity.NOTIFICATION_INTENT_CLOSE)) {
            Intent j = new Intent("CLOSE");
            j.putExtra("close_activity", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(j);
        }
    }
}
