/*
 * Reports whether a context holds every permission in an array, stopping at the first one not
 * granted.
 */
package eu.pridemex.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {

	public static final PermissionHelper instance = new PermissionHelper();

	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			Intrinsics.checkNotNull(context);
			if (ContextCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		// An empty array returns true without checking the context.
		return true;
	}
}
