/*
 * The launcher screen lists the devices saved in DeviceMgr, runs a time-limited BLE scan that adds
 * new finds and saves them, and connects to a tapped device through BleControl. Connecting is
 * asynchronous: the tap only starts the link, and the receiver, registered while the screen is
 * resumed, opens the control screen when ACTION_GATT_CONNECTED arrives. The goto button opens the
 * same screen with TEST set to true and no link. stop_scan cancels the pending timeout and stops
 * the scanner, and it can run any number of times.
 */
package com.beldevik.compupal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * The launcher: the saved devices, a BLE scan that adds to them, and the way to the other screens.
 */
public class DeviceListActivity extends Activity {
	/**
	 * Scan length in milliseconds; start_scan posts stop_scan this far ahead, so each scan ends 10
	 * seconds after its latest start.
	 */
	public final static int SCAN_PERIOD = 10000;

	public Button btn_scan, btn_setting, btn_goto;
	public ListView table;
	public ArrayAdapter<String> adapter;
	public Handler handler;
	public BluetoothLeScanner scanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		handler = new Handler();
		DeviceMgr.load_setting(this);

		btn_scan = (Button) findViewById(R.id.btn_scan);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		btn_goto = (Button) findViewById(R.id.btn_goto);
		table = (ListView) findViewById(R.id.table);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		table.setAdapter(adapter);

		btn_scan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start_scan();
			}
		});

		btn_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DeviceListActivity.this, SettingActivity.class));
			}
		});

		btn_goto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open_control(true);
			}
		});

		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes DeviceMgr.devices directly, because show_devices adds
				// one row per device in the same order.
				Device device = DeviceMgr.devices.get(position);
				SharedPreferences settings = getSharedPreferences(Public.PREFS_NAME, Context.MODE_PRIVATE);
				// Records whether the tapped device differs from the one saved last; the empty
				// default makes the very first tap count as different.
				DeviceMgr.b_bluetooth_different = !device.mac.equals(settings.getString(Public.SETTING_LAST_BT, ""));
				settings.edit().putString(Public.SETTING_LAST_BT, device.mac).commit();
				BleControl.connect(DeviceListActivity.this, device.mac);
			}
		});
	}

	public void start_scan() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bt_adapter = manager == null ? null : manager.getAdapter();
		if (bt_adapter == null) {
			Public.ShowAlert(getString(R.string.warning), getString(R.string.ble_not_supported), this);
			return;
		}
		if (!bt_adapter.isEnabled()) {
			Public.ShowAlert(getString(R.string.warning), getString(R.string.bt_disabled), this);
			return;
		}
		// Stops any running scan and its pending timeout first, so a second click restarts the
		// 10-second period instead of stacking scans.
		stop_scan.run();
		scanner = bt_adapter.getBluetoothLeScanner();
		scanner.startScan(scan_callback);
		handler.postDelayed(stop_scan, SCAN_PERIOD);
	}

	public Runnable stop_scan = new Runnable() {
		public void run() {
			// Removing itself matters when run directly from start_scan or onDestroy, where a
			// queued timeout would otherwise still fire later.
			handler.removeCallbacks(stop_scan);
			if (scanner != null)
				scanner.stopScan(scan_callback);
			scanner = null;
		}
	};

	public ScanCallback scan_callback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Once the list holds device_count entries, further results are ignored, so scanning
			// never grows the saved list past the set count.
			if (DeviceMgr.devices.size() >= DeviceMgr.device_count)
				return;
			Device device = new Device();
			device.name = result.getDevice().getName();
			if (device.name == null)
				device.name = getString(R.string.unknown_device);
			device.mac = result.getDevice().getAddress();
			// When add_device returns false, as for a MAC already listed, nothing is saved or
			// redrawn.
			if (DeviceMgr.add_device(device)) {
				DeviceMgr.save_setting(DeviceListActivity.this);
				show_devices();
			}
		}
	};

	public void show_devices() {
		adapter.clear();
		for (Device device : DeviceMgr.devices)
			adapter.add(device.name + "\n" + device.mac);
	}

	public void open_control(boolean test) {
		startActivity(new Intent(this, DeviceControlActivity.class).putExtra("TEST", test));
	}

	private final BroadcastReceiver gatt_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			open_control(false);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		show_devices();
		// Registered only while resumed, so a connection that completes while another screen is on
		// top does not start a control screen from here.
		registerReceiver(gatt_receiver, new IntentFilter(BleControl.ACTION_GATT_CONNECTED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(gatt_receiver);
	}

	@Override
	protected void onDestroy() {
		stop_scan.run();
		super.onDestroy();
	}
}
