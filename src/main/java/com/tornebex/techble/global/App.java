/*
 * Application subclass that on startup publishes the application context and the preference
 * wrapper through static fields, so other code can reach them without a Context.
 */
package com.tornebex.techble.global;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    public static int gProgress;
    public static Context m_context;
    public static ShPreferences m_shPreference;
    private static App app = null;

    public static App getSharedInstance() {
        return app;
    }

    public void onCreate() {
        super.onCreate();
        gProgress = 110;
        m_context = getApplicationContext();
        // Must come after the m_context assignment, because the ShPreferences constructor reads
        // App.m_context and throws if it is null.
        m_shPreference = ShPreferences.getSharedInstance();
        app = this;
    }

    public ShPreferences getSettings() {
        return m_shPreference;
    }

    public Context getContext() {
        return m_context;
    }

    public void onTerminate() {
        super.onTerminate();
    }
}
