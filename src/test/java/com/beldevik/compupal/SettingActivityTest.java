/*
 * Tests the settings screen. The count buttons keep device_count between DEVICE_COUNT_MIN and
 * DEVICE_COUNT_MAX and save it, and the remember checkbox toggles and is saved. Reset asks first
 * and clears only on OK. Checking for and downloading an update run against a local HTTP server,
 * reached through the JVM's HTTP proxy properties; stop_server stops it and clears those
 * properties after every test.
 */
package com.beldevik.compupal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.VersionPage;

public class SettingActivityTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;

	SettingActivity settings() {
		start().btn_setting.performClick();
		return next(list, SettingActivity.class);
	}

	/** Starts the version page's stand-in and points the JVM's HTTP proxy at it. */
	void serve(String version) throws Exception {
		server = VersionPage.start(version, folder.getRoot(), 0);
		proxy(server.getAddress().getPort());
	}

	/**
	 * With these properties set, every plain HTTP request the JVM makes goes to this port.
	 */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stop_server() {
		if (server != null)
			server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void count_buttons_clamp_show_and_save_the_count() {
		SettingActivity s = settings();
		for (int i = 0; i < 10; i++)
			s.btn_right.performClick();
		assertEquals(String.valueOf(Public.DEVICE_COUNT_MAX), s.lbl_device_count.getText().toString());
		for (int i = 0; i < 10; i++)
			s.btn_left.performClick();
		assertEquals(String.valueOf(Public.DEVICE_COUNT_MIN), s.lbl_device_count.getText().toString());

		DeviceMgr.device_count = 4;
		start();
		// Ten clicks each way overshoot both ends, so the count stops at the limits; the new start
		// loads the saved minimum over the 4 set just before.
		assertEquals(Public.DEVICE_COUNT_MIN, DeviceMgr.device_count);
	}

	@Test
	public void remember_toggles_its_image_and_is_saved() {
		SettingActivity s = settings();
		s.btn_remember.performClick();
		assertEquals(R.drawable.checkbox_unchecked, shadowOf(s.btn_remember.getBackground()).getCreatedFromResId());

		DeviceMgr.b_remember = true;
		start();
		// Setting b_remember back to true first shows that the false comes from the saved setting
		// on the new start.
		assertFalse(DeviceMgr.b_remember);
	}

	@Test
	public void reset_asks_then_ok_disconnects_and_clears_and_cancel_keeps() {
		connect();
		SettingActivity s = settings();
		s.btn_reset.performClick();
		// Cancel leaves both the link and the saved device in place.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertTrue(BleControl.is_connected());
		assertEquals(1, DeviceMgr.devices.size());

		s.btn_reset.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertFalse(BleControl.is_connected());
		// Pausing and resuming the launcher redraws its list, which must now be empty.
		list_controller.pause().resume();
		assertEquals(0, list.adapter.getCount());

		connect();
		Public.b_custom_dialog = false;
		s.btn_reset.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the system dialog's click posted to the main looper before the result is
		// checked.
		idle(0);
		assertFalse(BleControl.is_connected());
		assertTrue(DeviceMgr.devices.isEmpty());
	}

	/** Clicks the check button and waits until the check is done and shown. */
	static void check(SettingActivity s) throws Exception {
		s.btn_check_update.performClick();
		// The button changes its text and disables itself at once; it is enabled again when the
		// check ends, which the loop waits for, up to about 10 seconds.
		assertEquals(s.getString(R.string.checking), s.btn_check_update.getText().toString());
		assertFalse(s.btn_check_update.isEnabled());
		for (int i = 0; i < 1000 && !s.btn_check_update.isEnabled(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		idle(10);
	}

	@Test
	public void check_update_tells_newer_same_and_failed_and_finds_the_version_in_its_line() throws Exception {
		SettingActivity s = settings();
		serve("2.0");
		check(s);
		assertEquals(s.getString(R.string.new_version_found), s.btn_check_update.getText().toString());
		assertEquals(s.getString(R.string.new_version_found_and_download), dialog_message());
		server.stop(0);

		serve("1.0");
		check(s);
		assertEquals(s.getString(R.string.latest_version), s.btn_check_update.getText().toString());
		assertEquals(s.getString(R.string.current_edition_info), dialog_message());
		server.stop(0);

		// Pages from the folder: another item closed before the version, and a line that ends after the version.
		for (String page : new String[] { "<li>名称：Lamp</li><li>版本：2.0</li>", "<li>版本：2.0" }) {
			Files.write(new File(folder.getRoot(), "index.html").toPath(), (page + "\n").getBytes(StandardCharsets.UTF_8));
			serve("1.0");
			check(s);
			assertEquals(s.getString(R.string.new_version_found_and_download), dialog_message());
			server.stop(0);
		}
		server = null;

		// The socket is closed when the try block ends, leaving a port with nothing listening, so
		// the check cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxy(closed.getLocalPort());
		}
		check(s);
		assertEquals(s.getString(R.string.check_version_failed), dialog_message());
	}

	@Test
	public void start_update_downloads_the_file_with_progress_and_completion() throws Exception {
		// 4 MiB of random bytes from a fixed seed, so the content is the same on every run.
		byte[] apk = new byte[4 << 20];
		new Random(1).nextBytes(apk);
		Files.write(new File(folder.getRoot(), "update.apk").toPath(), apk);
		serve("2.0");
		SettingActivity s = settings();
		check(s);

		final List<Integer> percents = new ArrayList<Integer>();
		final boolean[] complete = { false };
		IntentFilter filter = new IntentFilter(Update.COMPUPAL_BROADCAST_DOWN_PERCENT);
		filter.addAction(Update.COMPUPAL_BROADCAST_DOWN_COMPLETE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Update.COMPUPAL_BROADCAST_DOWN_COMPLETE.equals(intent.getAction()))
					complete[0] = true;
				else
					percents.add(intent.getIntExtra(Update.PERCENT, -1));
			}
		}, filter);
		// Names the file written above, relative to the update's server_path.
		s.update.file_url = s.update.server_path + "update.apk";
		s.update.start_update();
		// Broadcasts reach the receiver only while the main looper is idled, so the loop idles
		// until completion or until 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; !complete[0] && System.currentTimeMillis() < end;)
			idle(0);

		File file = new File("/sdcard/update.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		file.delete();
		assertTrue(complete[0]);
		assertFalse(percents.isEmpty());
		// Progress broadcasts stay below 100; completion arrives as its own action.
		for (int percent : percents)
			assertTrue(percent >= 0 && percent < 100);
	}
}
