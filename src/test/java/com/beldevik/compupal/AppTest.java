/*
 * Base class for the Robolectric tests. reset restores the app's static state before each test,
 * and the helpers drive the real screens. connect saves a device, taps it in a fresh launcher and
 * gives the shadow GATT a service holding the expected characteristic. It then fires the
 * connection callback and builds the control screen that the connected broadcast started. written
 * and mark read and seed the latest bytes written to that GATT, so a test can tell a new send from
 * none. idle advances the main looper's clock, which runs posted delays.
 */
package com.beldevik.compupal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric, with its Bluetooth shadows as the lamp-and-speaker device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	final static String MAC_A = "AA:BB:CC:DD:EE:01";

	Application app;
	ActivityController<DeviceListActivity> list_controller;
	DeviceListActivity list;
	/**
	 * Static so that a test can drive the lifecycle of the screen that next built last, for
	 * example to destroy the control screen.
	 */
	static ActivityController<?> next_controller;
	BluetoothGattCharacteristic characteristic;

	@Before
	public void reset() {
		// The app's statics outlive a test in Robolectric's class loader; a new process has them fresh.
		DeviceMgr.devices.clear();
		DeviceMgr.device_count = 4;
		DeviceMgr.b_remember = true;
		DeviceMgr.b_bluetooth_different = false;
		DeviceMgr.g_brightness = DeviceMgr.g_volume = 0;
		Public.b_custom_dialog = true;
		BleControl.gatt = null;
		BleControl.characteristic = null;
		app = RuntimeEnvironment.getApplication();
		// The adapter must report enabled, or start_scan would warn instead of scanning.
		shadowOf(adapter()).setEnabled(true);
		idle(1000);
	}

	BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the launcher as Android does on a new start; it loads the saved devices. */
	DeviceListActivity start() {
		list_controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		return list = list_controller.get();
	}

	/** Builds the activity that `from` started last, with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		next_controller = controller;
		return controller.get();
	}

	static Device device(String name, String mac) {
		Device device = new Device();
		device.name = name;
		device.mac = mac;
		return device;
	}

	/** Saves device A, taps it in a new launcher, and lets the stand-in device accept the link. */
	DeviceControlActivity connect() {
		DeviceMgr.add_device(device("Lamp", MAC_A));
		DeviceMgr.save_setting(app);
		// Clicking row 0 runs the launcher's item listener, which saves the MAC as last used and
		// calls BleControl.connect, creating the gatt that the shadow calls below use.
		start().table.performItemClick(null, 0, 0);
		BluetoothGattService service = new BluetoothGattService(BleControl.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(BleControl.UUID_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		shadowOf(BleControl.gatt).addDiscoverableService(service);
		// Fires the connection callback. With the service added above, the app's discovery step
		// stores the characteristic and broadcasts ACTION_GATT_CONNECTED, and idle(0) lets the
		// launcher's receiver start the control screen.
		shadowOf(BleControl.gatt).notifyConnection(MAC_A);
		idle(0);
		return next(list, DeviceControlActivity.class);
	}

	/** The last byte that the device's characteristic received. */
	static int written() {
		// Masking with 0xff gives a value from 0 to 255, so codes such as 0x82 compare as positive
		// ints.
		return shadowOf(BleControl.gatt).getLatestWrittenBytes()[0] & 0xff;
	}

	/** Writes a byte that no control sends, so that a later written() shows whether anything was sent. */
	static void mark() {
		BleControl.send(new byte[] { 0x7f });
	}

	/** The message of the custom dialog shown last. */
	static String dialog_message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}
}
