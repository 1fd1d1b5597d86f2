/*
 * Stand-in for Util in the maker's library com.gartalin.libs, which no registry serves: only the
 * member that FileBrowser calls.
 */
package com.gartalin.libs;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
    /** The package's versionName, as the PackageManager reads it from the manifest. */
    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
