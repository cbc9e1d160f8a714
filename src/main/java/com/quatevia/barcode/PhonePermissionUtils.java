/*
 * Decides whether the app holds a permission, such as READ_PHONE_STATE. Below Android 6.0 (M) the
 * answer stays true. On M and later, apps targeting M or higher use Context.checkSelfPermission,
 * while older-targeting apps use the support library PermissionChecker.
 */
package com.quatevia.barcode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

public class PhonePermissionUtils {

	private static final String TAG = PhonePermissionUtils.class.getSimpleName();
	private Context context;

	public PhonePermissionUtils(Context context) {
		this.context = context;
	}

	public boolean hasReadPhoneStatePermission() {
		return hasPermission(Manifest.permission.READ_PHONE_STATE);
	}

	public boolean hasPermission(String permission) {
		// Starts as true so that pre-M devices, and a failed package lookup, both report the
		// permission as held.
		boolean flag = true;
		try {
			int targetSdkVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).applicationInfo.targetSdkVersion;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				//6.0才用动态权限
				if (targetSdkVersion >= Build.VERSION_CODES.M) {
					Log.e(TAG, "SDK_INT >= M" + targetSdkVersion);
					flag = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
				} else {
					Log.e(TAG, "SDK_INT < M" + targetSdkVersion);
					flag = PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return flag;
	}

}
