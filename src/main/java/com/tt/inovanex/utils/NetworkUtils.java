/*
 * Maps the active network to a code: 1 for Wi-Fi, 2 for mobile, and 0 when there is no active
 * network or it is of another type. getConnectivityStatusInt returns the same code.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, both type checks are skipped and 0 is returned.
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return 1;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return 2;
        }
        return 0;
    }

    public static int getConnectivityStatusInt(Context context) {

        int conn = NetworkUtils.getConnectivityStatus(context);
        // Codes 0, 1 and 2 pass through unchanged, and any other value also gives 0.
        int status = 0;
        if (conn == 1) {
            status = 1;
        } else if (conn == 2) {
            status = 2;
        } else if (conn == 0) {
            status = 0;
        }
        return status;
    }
}
