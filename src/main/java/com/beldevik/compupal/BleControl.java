/*
 * Keeps one process-wide GATT link in static fields and turns its callbacks into app-wide
 * broadcasts. connect closes any earlier link before opening a new one. The callback runs service
 * discovery once the link is up, turns on notifications for the characteristic and only then
 * stores it, so is_connected and send stay false until discovery has succeeded. Notifications and
 * RSSI readings go out as ACTION_DATA_AVAILABLE and ACTION_RSSI with EXTRA_DATA. broadcast needs
 * context, which connect sets before any callback can run.
 */
package com.beldevik.compupal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * The Bluetooth LE link to the device: one service and one characteristic (a BLE serial module).
 * Its events go out as the broadcasts that the screens filter.
 */
public class BleControl {
	public final static UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard client configuration descriptor; writing the enable value to it lets the
	 * peripheral push notifications.
	 */
	final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static String ACTION_GATT_CONNECTED = "com.beldevik.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.beldevik.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_DATA_AVAILABLE = "com.beldevik.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String ACTION_RSSI = "com.beldevik.bluetooth.le.ACTION_RSSI";
	public final static String EXTRA_DATA = "com.beldevik.bluetooth.le.EXTRA_DATA";

	public static Context context;
	public static BluetoothGatt gatt;
	/**
	 * Set only after discovery has found both the service and the characteristic; is_connected
	 * reports whether it is non-null.
	 */
	public static BluetoothGattCharacteristic characteristic;

	public static boolean connect(Context ctx, String mac) {
		BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null)
			return false;
		// Drops any earlier link first, so only one gatt is held at a time and no old
		// characteristic is left behind.
		disconnect();
		context = ctx.getApplicationContext();
		gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gatt_callback);
		// True only means the link was requested; ACTION_GATT_CONNECTED comes later, after
		// discovery.
		return gatt != null;
	}

	public static void disconnect() {
		characteristic = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	public static boolean is_connected() {
		return characteristic != null;
	}

	public static boolean send(byte[] buf) {
		if (!is_connected())
			return false;
		characteristic.setValue(buf);
		// True means the write was started on the link, not that the device has received it.
		return gatt.writeCharacteristic(characteristic);
	}

	public static void read_rssi() {
		if (gatt != null)
			gatt.readRemoteRssi();
	}

	static void broadcast(Intent intent) {
		context.sendBroadcast(intent);
	}

	static BluetoothGattCallback gatt_callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int new_state) {
			if (new_state == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (new_state == BluetoothProfile.STATE_DISCONNECTED) {
				// Clearing this makes send return false at once after a drop, even though the gatt
				// field is kept until disconnect runs.
				characteristic = null;
				broadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(UUID_SERVICE);
			BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(UUID_CHARACTERISTIC);
			// Without the expected service or characteristic the link stays unusable, and no
			// connected broadcast is sent.
			if (c == null)
				return;
			g.setCharacteristicNotification(c, true);
			BluetoothGattDescriptor descriptor = c.getDescriptor(UUID_CLIENT_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				g.writeDescriptor(descriptor);
			}
			// Stored after notifications are requested, so screens told of the connection can both
			// send and receive.
			characteristic = c;
			broadcast(new Intent(ACTION_GATT_CONNECTED));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, c.getValue()));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			broadcast(new Intent(ACTION_RSSI).putExtra(EXTRA_DATA, rssi));
		}
	};
}
