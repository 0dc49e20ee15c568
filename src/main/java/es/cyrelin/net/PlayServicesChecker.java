/*
 * Reports whether the Google Play services package is present on the device.
 */
package es.cyrelin.net;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlayServicesChecker {

    public static boolean isInstalled(Context context) {
        return isPackageInstalled("com.google.android.gms", context);
    }

    /**
     * Any package info lookup that does not throw NameNotFoundException counts as installed.
     */
    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
