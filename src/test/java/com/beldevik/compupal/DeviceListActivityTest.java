/*
 * Checks the launcher. Scanning saves new devices up to the set count, and a new start lists them
 * from storage. Tapping a saved device connects and opens the control screen, and scanning with
 * Bluetooth off warns.
 */
package com.beldevik.compupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public class DeviceListActivityTest extends AppTest {

	static ScanResult result(String name, String mac) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac.toUpperCase());
		ReflectionHelpers.setField(device, "mAddress", mac); // Android makes no lower-case address itself
		shadowOf(device).setName(name);
		return new ScanResult(device, null, -50, 0);
	}

	@Test
	public void scan_saves_new_devices_up_to_the_count_and_a_new_start_lists_them() {
		start();
		DeviceMgr.device_count = 2;
		list.btn_scan.performClick();
		// The shadow scanner hands over results only at startScan, in no set order: report them in order.
		ScanCallback scan = shadowOf(list.scanner).getScanCallbacks().iterator().next();
		// Four results against a count of 2. A is saved, and the lower-case copy of A is refused
		// as the same MAC. B fills the second place, and C is dropped because the list is full.
		for (String[] found : new String[][] { { "A", MAC_A }, { "A", MAC_A.toLowerCase() }, { "B", "AA:BB:CC:DD:EE:02" }, { "C", "AA:BB:CC:DD:EE:03" } })
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(found[0], found[1]));

		// Clearing the in-memory list shows that the new start reads the devices back from
		// preferences.
		DeviceMgr.devices.clear();
		start();

		assertEquals(2, list.adapter.getCount());
		assertEquals("A\n" + MAC_A, list.adapter.getItem(0));
		assertEquals("B\nAA:BB:CC:DD:EE:02", list.adapter.getItem(1));
	}

	@Test
	public void tap_connects_and_opens_control_whose_press_writes_until_the_link_is_lost() {
		DeviceControlActivity control = connect();
		// The first tap counts as a different device because no last device was saved; a second
		// connect to the same MAC does not.
		assertTrue(DeviceMgr.b_bluetooth_different);
		assertEquals(12, control.shift_brightness);
		assertFalse(control.b_test);

		control.btn_play.performClick();
		assertEquals(0x05, written());

		shadowOf(BleControl.gatt).notifyDisconnection(MAC_A);
		assertFalse(BleControl.send(new byte[] { 0x05 }));

		connect();
		assertFalse(DeviceMgr.b_bluetooth_different);
	}

	@Test
	public void scan_with_bluetooth_off_warns() {
		shadowOf(adapter()).setEnabled(false);
		start().btn_scan.performClick();
		assertEquals(app.getString(R.string.bt_disabled), dialog_message());
	}
}
