/*
 * Logs through android.util.Log at debug or info level and reports whether the build is a debug
 * build.
 */
package cn.norrovia.base;

import android.util.Log;

import com.calronia.gameapp.game260.mi.BuildConfig;

public class ULLog {

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
