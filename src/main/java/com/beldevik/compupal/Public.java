/*
 * Shared constants and helpers: the preference file, the key for the last connected device, the
 * allowed range of the device count, two clocks, and the alert and info dialogs used by all
 * screens. show_dialog picks the app's CustomDialog or the system AlertDialog by b_custom_dialog;
 * either way there is a single OK button that closes it.
 */
package com.beldevik.compupal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;

public class Public {
	public final static String PREFS_NAME = "compupal";
	public final static String SETTING_LAST_BT = "SETTING_LAST_BT";

	public final static int DEVICE_COUNT_MIN = 1;
	public final static int DEVICE_COUNT_MAX = 8;

	// true: dialogs use the app's own CustomDialog; false: the system AlertDialog.
	public static boolean b_custom_dialog = true;

	/**
	 * Milliseconds since boot, not counting deep sleep; unlike get_1970_ms, it does not jump when
	 * the wall clock is changed.
	 */
	public static long get_time_ms() {
		return SystemClock.uptimeMillis();
	}

	public static long get_1970_ms() {
		return System.currentTimeMillis();
	}

	public static void ShowAlert(String title, String message, Context context) {
		show_dialog(title, message, android.R.drawable.ic_dialog_alert, context);
	}

	public static void ShowInfo(String title, String message, Context context) {
		show_dialog(title, message, android.R.drawable.ic_dialog_info, context);
	}

	static void show_dialog(String title, String message, int icon, Context context) {
		if (b_custom_dialog) {
			new CustomDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else {
			new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
					.setPositiveButton(context.getString(R.string.ok), null).show();
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name is returned when the package cannot be found.
			return "";
		}
	}
}
