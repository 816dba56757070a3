/*
 * Keeps the device list and flags in static fields shared app-wide, mirroring the list into
 * private preferences under numbered keys. load_setting rebuilds the list from those keys,
 * save_setting writes back at most device_count entries, and clear_all wipes the keys and list.
 * Devices added with add_device stay in memory until save_setting runs.
 */
package com.beldevik.compupal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class DeviceMgr {
	public static List<Device> devices = new ArrayList<Device>();
	public static int device_count = 4;
	public static boolean b_remember = true;

	final static String KEY_DEVICE_COUNT = "KEY_DEVICE_COUNT";
	final static String KEY_DEVICE = "KEY_DEVICE";
	final static String KEY_REMEMBER = "KEY_REMEMBER";
	final static String SPLITER = "__#__#__";

	public static int g_volume = 0;
	public static int g_brightness = 0;

	public static boolean b_bluetooth_different = false;

	public static void load_setting(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Public.PREFS_NAME, Context.MODE_PRIVATE);

		// Absent keys fall back to a count of 4 and remembering on; the count also bounds how many
		// numbered keys are read below.
		device_count = settings.getInt(KEY_DEVICE_COUNT, 4);
		b_remember = settings.getBoolean(KEY_REMEMBER, true);

		// Cleared first so a repeated load replaces the list instead of appending to it.
		devices.clear();

		for (int i = 0; i < device_count; i++) {
			String key = String.format("%s_%d", KEY_DEVICE, i);
			String value = settings.getString(key, "");

			if (value == "")
				continue;

			// stored as "<name><SPLITER><mac>"
			String[] arr = value.split(SPLITER);
			// A value lacking the separator splits into one element and is skipped.
			if (arr.length >= 2) {
				Device device = new Device();

				device.name = arr[0];
				device.mac = arr[1];

				devices.add(device);
			}
		}

	}

	public static void save_setting(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Public.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(KEY_DEVICE_COUNT, device_count);
		editor.putBoolean(KEY_REMEMBER, b_remember);

		// An earlier save's device keys go first, so a shorter list or remember off leaves none behind.
		for (int i = 0; i < Public.DEVICE_COUNT_MAX; i++)
			editor.remove(String.format("%s_%d", KEY_DEVICE, i));

		if (b_remember) {
			for (int i = 0; i < device_count; i++) {
				// Stops at the list's end, so with device_count 4 and two devices only
				// KEY_DEVICE_0 and KEY_DEVICE_1 are written; with six devices the last two go
				// unsaved.
				if (i > devices.size() - 1) {
					break;
				}

				Device device = devices.get(i);
				if (device != null) {
					String value = String.format("%s%s%s", device.name, SPLITER,
							device.mac);
					String key = String.format("%s_%d", KEY_DEVICE, i);
					editor.putString(key, value);
				}
			}
		}
		editor.commit();
	}

	public static boolean is_device_exists(String mac) {
		for (Device device : devices) {
			// Matching ignores case, so "aa:bb" and "AA:BB" count as one device.
			if (device.mac.equalsIgnoreCase(mac)) {
				return true;
			}
		}
		return false;
	}

	public static boolean add_device(Device device) {
		// A repeated MAC leaves the list unchanged and returns false; nothing here caps the list
		// at device_count.
		if (is_device_exists(device.mac)) {
			return false;
		}

		devices.add(device);
		return true;

	}

	public static void clear_all(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				Public.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		for (int i = 0; i < Public.DEVICE_COUNT_MAX; i++) {
			String key = String.format("%s_%d", KEY_DEVICE, i);
			editor.remove(key);
		}

		// Also blanks the stored last Bluetooth setting, while device_count and b_remember keep
		// their saved values.
		editor.putString(Public.SETTING_LAST_BT, "");
		editor.commit();

		devices.clear();
	}
}
