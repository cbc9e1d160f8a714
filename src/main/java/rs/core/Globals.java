package rs.core;

import android.app.Application;

/**
 * The app object. getInstance() is the running app, so that code without a context of its own
 * (such as settings.AppSettings) can resolve resource ids.
 */
public class Globals extends Application {
    private static Globals instance;

    public static Globals getInstance() {
	return instance;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	instance = this;
    }
}
