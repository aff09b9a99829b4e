// Stand-in for the maker's promotion library, which no registry serves.
package net.fenvaro.android.xmlparser.application;

import android.app.Application;

/**
 * Remembers the running app, which getApplication returns.
 */
public abstract class AbstractApplication extends Application {

    private static AbstractApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static AbstractApplication getApplication() {
        return application;
    }
}
