/*
 * Application subclass whose onCreate only runs the base Application startup.
 */
package it.ixdatec.viber;

import android.app.Application;

public class ViberApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
