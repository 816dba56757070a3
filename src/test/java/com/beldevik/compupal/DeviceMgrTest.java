/*
 * Checks DeviceMgr's storage in shared preferences. Each device is stored under KEY_DEVICE_i as
 * its name, SPLITER and MAC, and load skips values without the separator. add_device compares MACs
 * ignoring case. save writes at most device_count keys, and removes them when remember is off.
 * clear_all removes every possible key and the last device.
 */
package com.beldevik.compupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class DeviceMgrTest extends AppTest {

	SharedPreferences prefs() {
		return app.getSharedPreferences(Public.PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void save_then_load_keeps_name_and_mac() {
		DeviceMgr.add_device(device("Lamp", MAC_A));
		DeviceMgr.save_setting(app);
		DeviceMgr.devices.clear();

		DeviceMgr.load_setting(app);

		assertEquals(1, DeviceMgr.devices.size());
		assertEquals("Lamp", DeviceMgr.devices.get(0).name);
		assertEquals(MAC_A, DeviceMgr.devices.get(0).mac);
	}

	@Test
	public void load_skips_a_value_without_separator_and_keeps_two_part_ones() {
		// Key 0 has a space instead of SPLITER, so only the speaker loads, and it becomes entry 0
		// of the list.
		prefs().edit().putString("KEY_DEVICE_0", "Lamp " + MAC_A).putString("KEY_DEVICE_1", "Speaker" + DeviceMgr.SPLITER + MAC_A).commit();

		DeviceMgr.load_setting(app);

		assertEquals(1, DeviceMgr.devices.size());
		assertEquals("Speaker", DeviceMgr.devices.get(0).name);
	}

	@Test
	public void add_device_refuses_a_mac_already_there_in_other_case() {
		assertTrue(DeviceMgr.add_device(device("Lamp", MAC_A)));
		assertFalse(DeviceMgr.add_device(device("Lamp", MAC_A.toLowerCase())));
		assertEquals(1, DeviceMgr.devices.size());
	}

	@Test
	public void save_writes_at_most_device_count_and_removes_them_when_remember_is_off() {
		DeviceMgr.device_count = 2;
		for (int i = 0; i < 3; i++)
			DeviceMgr.add_device(device("Lamp" + i, MAC_A + i));
		DeviceMgr.save_setting(app);
		assertTrue(prefs().contains("KEY_DEVICE_1"));
		assertFalse(prefs().contains("KEY_DEVICE_2"));

		DeviceMgr.b_remember = false;
		DeviceMgr.save_setting(app);
		assertFalse(prefs().contains("KEY_DEVICE_0"));
	}

	@Test
	public void clear_all_removes_every_device_key_and_the_last_device() {
		SharedPreferences.Editor editor = prefs().edit().putString(Public.SETTING_LAST_BT, MAC_A);
		// All DEVICE_COUNT_MAX keys are filled while device_count is 1, to show that clear_all
		// reaches beyond the current count.
		for (int i = 0; i < Public.DEVICE_COUNT_MAX; i++)
			editor.putString("KEY_DEVICE_" + i, "Lamp" + DeviceMgr.SPLITER + MAC_A);
		editor.commit();
		DeviceMgr.device_count = 1;
		DeviceMgr.add_device(device("Lamp", MAC_A));

		DeviceMgr.clear_all(app);

		for (int i = 0; i < Public.DEVICE_COUNT_MAX; i++)
			assertFalse(prefs().contains("KEY_DEVICE_" + i));
		assertEquals("", prefs().getString(Public.SETTING_LAST_BT, null));
		assertTrue(DeviceMgr.devices.isEmpty());
	}
}
