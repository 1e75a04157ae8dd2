package net.priveren.app;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context reachable from code that has no context of its own, such as the
 * notification helpers and the settings listeners.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
