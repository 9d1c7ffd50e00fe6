/*
 * Stand-in for the maker's utility library, which is not available here: only the member that the
 * gallery calls.
 */
package com.gartalin.libs;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
	/**
	 * The versionName of the context's package, or "" when it can't be read.
	 */
	public static String getPackageVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
