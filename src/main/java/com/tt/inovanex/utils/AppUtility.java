package com.tt.inovanex.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class AppUtility {

    /**
     * Sends a player or recorder event to MainActivity's "my_broad_cast_receiver" receiver,
     * named in the STATUS extra.
     */
    public static void sendBroadCastMessages(Context context, String status) {
        Intent intent = new Intent("my_broad_cast_receiver");
        intent.putExtra("STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
