/*
 * Keeps a static reference to the running application object, set in onCreate, so getInstance
 * returns null before that call.
 */
package ru.oblavan.mizzle;

import android.app.Application;

public final class MizzleApplication extends Application {
    private static MizzleApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MizzleApplication getInstance() {
        return instance;
    }
}
