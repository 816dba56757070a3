/*
 * Drives the control screen over a connected link and checks the bytes it writes. Brightness codes
 * are 32 plus the level and volume codes are 48 plus the level. Prev and next send separate tap,
 * hold and release codes. Power, mute and Bluetooth send fixed codes. status feeds a one-byte
 * notification through the real GATT callback to check how the screen shows the device's state.
 */
package com.beldevik.compupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DeviceControlActivityTest extends AppTest {

	/** Touches a dial at a point of the 700-pixel-wide design that its hit rectangles are laid out for. */
	static void touch(View dial, int action, int x, int y) {
		// Worked example: on a dial laid out 350 pixels wide the scale is 0.5, so the design point
		// x = 507 is touched at 253.5.
		float scale = dial.getWidth() / 700.0f;
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * scale, y * scale, 0));
	}

	static void press(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	static int res(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static View dial(View point) {
		return (View) point.getParent();
	}

	@Test
	public void brightness_dial_selects_shows_sends_repeats_and_sends_the_last_level_on_release() {
		DeviceControlActivity c = connect();
		idle(1000);
		View dial = dial(c.img_brightness_point[0]);

		// (507, 250) lies in the rectangles of levels 10 and 11: the first wins.
		touch(dial, MotionEvent.ACTION_DOWN, 507, 250);
		assertEquals(10, c.shift_brightness);
		for (int i = 0; i < 15; i++)
			assertEquals(i < 10 ? View.VISIBLE : View.INVISIBLE, c.img_brightness_bar[i].getVisibility());
		for (int i = 0; i < 16; i++)
			assertEquals(i == 10 ? View.VISIBLE : View.INVISIBLE, c.img_brightness_point[i].getVisibility());
		assertEquals(R.drawable._11, res(c.img_led.getDrawable()));
		// Level 10 goes out as 32 + 10 = 42 as soon as the finger goes down.
		assertEquals(32 + 10, written());

		// mark, then 350 ms of holding: written() is back at 42, which shows the level was sent
		// again while held.
		mark();
		idle(350);
		assertEquals(32 + 10, written());

		touch(dial, MotionEvent.ACTION_MOVE, 200, 290);
		assertEquals(5, c.shift_brightness);
		// Moving changes the level on screen without sending it; level 5 is written only on
		// release, as 37.
		assertEquals(32 + 10, written());
		touch(dial, MotionEvent.ACTION_UP, 200, 290);
		assertEquals(32 + 5, written());
		mark();
		idle(1000);
		// After release nothing repeats: a second later, the mark byte is still the latest write.
		assertEquals(0x7f, written());
	}

	@Test
	public void volume_dial_sends_its_level_and_the_buttons_step_it_within_0_and_15_kept_on_reopen() {
		DeviceControlActivity c = connect();
		idle(1000);
		View dial = dial(c.img_volume_point[0]);

		touch(dial, MotionEvent.ACTION_DOWN, 640, 310);
		touch(dial, MotionEvent.ACTION_UP, 640, 310);
		assertEquals(15, c.shift_volume);
		assertEquals(View.VISIBLE, c.img_volume_bar[14].getVisibility());
		// Level 15 goes out as 48 + 15 = 63; the max button then leaves 15 in place, since 15 is
		// the top.
		assertEquals(48 + 15, written());
		c.btn_vol_max.performClick();
		assertEquals(15, c.shift_volume);
		c.btn_vol_min.performClick();
		assertEquals(48 + 14, written());

		idle(1000);
		touch(dial, MotionEvent.ACTION_DOWN, 60, 320);
		touch(dial, MotionEvent.ACTION_UP, 60, 320);
		assertEquals(48, written());
		c.btn_vol_min.performClick();
		assertEquals(0, c.shift_volume);
		c.btn_vol_max.performClick();
		// A fresh connect builds a new control screen, which starts at volume 1, the level the
		// previous screen left.
		assertEquals(1, connect().shift_volume);
	}

	@Test
	public void prev_and_next_send_short_and_long_presses_and_play_sends_5() {
		DeviceControlActivity c = connect();
		idle(1000);
		// Per button: the code for a quick tap, written on release; the code written after 300 ms
		// of holding; and the code for releasing after a hold. Each hold and release code is the
		// tap code with 0x80 or 0x40 added.
		int[][] codes = { { 0x02, 0x82, 0x42 }, { 0x08, 0x88, 0x48 } };
		View[] buttons = { c.btn_prev, c.btn_next };
		for (int i = 0; i < 2; i++) {
			press(buttons[i], MotionEvent.ACTION_DOWN);
			press(buttons[i], MotionEvent.ACTION_UP);
			assertEquals(codes[i][0], written());
			press(buttons[i], MotionEvent.ACTION_DOWN);
			idle(300);
			assertEquals(codes[i][1], written());
			press(buttons[i], MotionEvent.ACTION_UP);
			assertEquals(codes[i][2], written());
		}
		c.btn_play.performClick();
		assertEquals(0x05, written());
	}

	@Test
	public void power_mute_and_bluetooth_send_their_codes_and_off_ignores_status() {
		DeviceControlActivity c = connect();
		idle(1000);

		c.btn_power.performClick();
		assertEquals(0x01, written());
		// After the power click, status 0x03 leaves all three icons plain; the next power click
		// sends 0x00 and shows the power-on icon.
		status(0x03);
		assertEquals(R.drawable.btn_power, res(c.btn_power.getBackground()));
		assertEquals(R.drawable.btn_mute, res(c.btn_mute.getBackground()));
		assertEquals(R.drawable.btn_bluetooth, res(c.btn_bluetooth.getBackground()));
		c.btn_power.performClick();
		assertEquals(0x00, written());
		assertEquals(R.drawable.btn_power_on, res(c.btn_power.getBackground()));

		c.btn_mute.performClick();
		assertEquals(0x0b, written());
		c.btn_mute.performClick();
		assertEquals(0x0c, written());
		c.btn_bluetooth.performClick();
		assertEquals(0x1f, written());
	}

	void status(int value) {
		characteristic.setValue(new byte[] { (byte) value });
		shadowOf(BleControl.gatt).getGattCallback().onCharacteristicChanged(BleControl.gatt, characteristic);
		idle(0);
	}

	@Test
	public void status_after_start_up_sets_the_power_bluetooth_and_mute_icons_and_states() {
		DeviceControlActivity c = connect();
		// Right after opening, status 0x01 leaves the Bluetooth icon plain; 300 ms later, 0x03
		// shows the power-on, Bluetooth-on and unmute icons.
		status(0x01);
		assertEquals(R.drawable.btn_bluetooth, res(c.btn_bluetooth.getBackground()));

		idle(300);
		status(0x03);
		assertEquals(R.drawable.btn_power_on, res(c.btn_power.getBackground()));
		assertEquals(R.drawable.btn_bluetooth_on, res(c.btn_bluetooth.getBackground()));
		assertEquals(R.drawable.btn_unmute, res(c.btn_mute.getBackground()));
		c.btn_mute.performClick();
		assertEquals(0x0c, written());
		status(0x06);
		assertEquals(R.drawable.btn_power, res(c.btn_power.getBackground()));
		assertEquals(R.drawable.btn_bluetooth, res(c.btn_bluetooth.getBackground()));
		assertEquals(R.drawable.btn_mute, res(c.btn_mute.getBackground()));
		c.btn_power.performClick();
		assertEquals(0x00, written());
	}

	@Test
	public void rssi_read_every_500_ms_sets_the_interval_for_the_same_byte_until_destroyed() {
		DeviceControlActivity c = connect();
		idle(1000);
		shadowOf(BleControl.gatt).setRssi(-85);
		idle(500);
		// The screen reads RSSI every 500 ms, so after 500 ms its rssi field holds the shadow's
		// -85.
		assertEquals(-85, c.rssi);

		c.btn_play.performClick();
		mark();
		// At -85, a repeat of the same byte 300 ms later is not sent and the mark stays; at 350 ms
		// it goes out.
		idle(300);
		c.btn_play.performClick();
		assertEquals(0x7f, written());
		idle(50);
		c.btn_play.performClick();
		assertEquals(0x05, written());

		shadowOf(BleControl.gatt).setRssi(-60);
		idle(500);
		c.btn_play.performClick();
		mark();
		// At -60 the interval is shorter: the same byte goes out again after only 250 ms.
		idle(250);
		c.btn_play.performClick();
		assertEquals(0x05, written());

		next_controller.pause().stop().destroy();
		// Clearing first means that any ACTION_RSSI found afterwards came from a read made after
		// destroy.
		shadowOf(app).clearBroadcastIntents();
		idle(1000);
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			assertNotEquals(BleControl.ACTION_RSSI, intent.getAction());
	}

	@Test
	public void failed_send_warns_unless_in_test_mode_and_back_closes() {
		start().btn_goto.performClick();
		DeviceControlActivity test_mode = next(list, DeviceControlActivity.class);
		idle(1000);
		test_mode.btn_play.performClick();
		assertNull(ShadowDialog.getLatestDialog());
		test_mode.btn_back.performClick();
		assertTrue(test_mode.isFinishing());

		DeviceControlActivity c = connect();
		// After the link drops, a send fails and the screen shows the not_connect warning.
		shadowOf(BleControl.gatt).notifyDisconnection(MAC_A);
		idle(1000);
		c.btn_play.performClick();
		assertEquals(app.getString(R.string.not_connect), dialog_message());
	}
}
