/*
 * Unlike androidx, no fallback below API 23.
 */
package androidx.core.app;

import android.app.Activity;

/** Stand-in for androidx.core.app.ActivityCompat: hands on to android.app.Activity. */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
