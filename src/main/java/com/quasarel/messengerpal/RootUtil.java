/*
 * Returns true on the first sign found. false means the tags lack test-keys and none of the four
 * listed paths exists.
 */
package com.quasarel.messengerpal;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build or an su binary on a usual path.
 */
public class RootUtil {
	public static boolean isDeviceRooted(Context context) {
		// Build.TAGS can be null, so it is checked before contains.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
		for (String path : paths) {
			if (new File(path).exists()) return true;
		}
		return false;
	}
}
