package com.tt.inovanex;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.orm.SugarContext;

/**
 * Starts Sugar's database and Firebase, and keeps the application context for static callers.
 */
public class MyApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        SugarContext.init(this);
        // FirebaseInitProvider starts it on a device; started here when nothing did.
        if (FirebaseApp.getApps(this).isEmpty())
            FirebaseApp.initializeApp(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
