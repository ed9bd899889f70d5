/*
 * Registers Logger's Android adapter once at process start, so Logger calls anywhere in the app
 * reach the Android log, and reads the installed version name on request.
 */
package com.velrora.ranzhiweb;

import android.app.Application;
import android.content.pm.PackageManager;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e, "Can not read the version name.");
            // Falls back to an empty string rather than null when the package lookup fails.
            return "";
        }
    }
}
