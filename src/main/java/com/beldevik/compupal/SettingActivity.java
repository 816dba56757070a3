/*
 * Settings screen where the user changes the shared device count, toggles DeviceMgr's remember
 * flag, resets all stored devices after a confirmation, and checks for a newer app version. The
 * count and the flag live in static DeviceMgr fields, and every change redraws the view and calls
 * DeviceMgr.save_setting. The version check is handed to Update, which works on a background
 * thread and reports back through a COMPUPAL_BROADCAST_CHECK_COMPLETE broadcast. The receiver
 * registered at the end of onCreate handles that broadcast, and onDestroy unregisters it.
 */
package com.beldevik.compupal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SettingActivity extends Activity {
	
	public Button btn_back, btn_left, btn_right, btn_reset, btn_remember, btn_check_update;
	public TextView lbl_device_count;
	/**
	 * Created on the UI thread in onCreate; the broadcast receiver posts the version comparison
	 * through it.
	 */
	public Handler handler;
	/**
	 * Performs the version check; its file_version is read after the check-complete broadcast
	 * arrives.
	 */
	public Update update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
    	btn_back = (Button)findViewById(R.id.btn_back);
    	btn_left = (Button)findViewById(R.id.btn_left);
    	btn_right = (Button)findViewById(R.id.btn_right);
    	btn_remember = (Button)findViewById(R.id.btn_remember);
    	btn_reset = (Button)findViewById(R.id.btn_reset_default);
    	btn_check_update = (Button)findViewById(R.id.btn_check_update);
    	lbl_device_count = (TextView)findViewById(R.id.lbl_device_count2);
    	
    	btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
    	
    	btn_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Decrements the shared count and clamps it at Public.DEVICE_COUNT_MIN, so taps at
				// the minimum leave it unchanged; update_connect_count then shows and saves the
				// value.
				DeviceMgr.device_count--;
				if(DeviceMgr.device_count<Public.DEVICE_COUNT_MIN) {
					DeviceMgr.device_count = Public.DEVICE_COUNT_MIN;
				}
				update_connect_count();
			}
    	});
    	
    	btn_right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same as the left button but upward, clamped at Public.DEVICE_COUNT_MAX.
				DeviceMgr.device_count++;
				if(DeviceMgr.device_count>Public.DEVICE_COUNT_MAX) {
					DeviceMgr.device_count = Public.DEVICE_COUNT_MAX;
				}
				update_connect_count();
			}
    	});
    	
    	btn_remember.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flips the flag; update_remember_button redraws the checkbox and persists the new
				// value.
				DeviceMgr.b_remember = !DeviceMgr.b_remember;
				update_remember_button();
			}
    	});
    	
    	btn_reset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Public.b_custom_dialog chooses between the platform AlertDialog and the app's
				// CustomDialog. Both ask the same question and cannot be cancelled, so only OK or
				// Cancel closes them.
				if(Public.b_custom_dialog==false) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingActivity.this ).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.reset_default))
							.setCancelable(false)
							.setMessage(getString(R.string.sure_reset_default))
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									// The BLE link is dropped before DeviceMgr.clear_all wipes the
									// stored devices.
									BleControl.disconnect();
									DeviceMgr.clear_all(SettingActivity.this);
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
					        	}
							});
						alertBuilder.show();
				} else {
					CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(SettingActivity.this);
					dialogBuilder.setTitle(getString(R.string.reset_default)).setMessage(getString(R.string.sure_reset_default)).setPositiveButton(getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									BleControl.disconnect();
									DeviceMgr.clear_all(SettingActivity.this);
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							});
					Dialog dialog = dialogBuilder.create();
					dialog.setCancelable(false);
					dialog.show();
				}
			}
    	});
    	
    	
    	btn_check_update.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Shows the checking state and disables the button, so no second check starts
				// until the completion broadcast re-enables it.
				btn_check_update.setText(getString(R.string.checking));
				btn_check_update.setEnabled(false);
				update.check_version(SettingActivity.this);
			}
    	});
    	
    	
    	
    	
    	btn_check_update.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Darkens the text while pressed and restores the teal colour on release or
				// cancel. Returning false lets the click listener still receive the tap.
				if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
					btn_check_update.setTextColor(getResources().getColor(R.color.black));
				} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					btn_check_update.setTextColor(Color.argb(255,28,154,139));
				}
				return false;
			}
    	});
    	
    	// Shows the current values on first display; both calls also write the settings back
    	// through save_setting.
    	update_connect_count();
    	update_remember_button();
    	
    	handler = new Handler();
    	// Created after the listeners are attached; this works because clicks are only delivered
    	// after onCreate returns.
    	update = new Update();
    	
    	// Listens for the end of Update's version check; it must be unregistered in onDestroy.
    	IntentFilter intentFilter_update = new IntentFilter();
    	intentFilter_update.addAction(Update.COMPUPAL_BROADCAST_CHECK_COMPLETE);
    	registerReceiver(mBroadcastReceiver, intentFilter_update);
	}

    
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			
			if(Update.COMPUPAL_BROADCAST_CHECK_COMPLETE.equals(action)){
				// Any finished check, successful or not, re-enables the button.
				btn_check_update.setEnabled(true);
				
				// The comparison runs in a Runnable posted to the main-thread handler with a 1 ms
				// delay, not inline in onReceive.
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						
						// check_version sets file_version to the empty string. If parsing found no
						// version tag it is still empty, and the check is reported as failed.
						if(update.file_version!="") {
							
							// Both version names are compared as floats. For example, installed
							// "1.5" against server "1.6" gives 1.5 < 1.6 and reports a new
							// version. An equal or higher installed value reports the latest
							// version.
							float f_softver1 = Float.parseFloat(Public.getAppVersionName(SettingActivity.this));
							float f_softver2 = Float.parseFloat(update.file_version);

							if(f_softver1>=f_softver2) {
								btn_check_update.setText(getString(R.string.latest_version));	
								Public.ShowInfo(getString(R.string.latest_version), getString(R.string.current_edition_info), SettingActivity.this);
							} else {
								btn_check_update.setText(getString(R.string.new_version_found));
								Public.ShowInfo(getString(R.string.new_version), getString(R.string.new_version_found_and_download), SettingActivity.this);
							}
						} else {
							btn_check_update.setText(getString(R.string.latest_version));
							Public.ShowInfo(getString(R.string.failed), getString(R.string.check_version_failed), SettingActivity.this);
						}
					}
				}, 1);
				
	    	}
		}
	};
	
    @Override
    protected void onDestroy() {
    	unregisterReceiver(mBroadcastReceiver);
    	super.onDestroy();
    }
    
    /**
     * Shows the count as a decimal and persists all settings; it runs after every count change and
     * once from onCreate.
     */
    public void update_connect_count() {
    	lbl_device_count.setText(String.format("%d", DeviceMgr.device_count));
    	DeviceMgr.save_setting(SettingActivity.this);
	}
    
    /**
     * Picks the checked or unchecked checkbox image from the flag, then persists the settings.
     */
    public void update_remember_button() {
    	if(DeviceMgr.b_remember) {
    		btn_remember.setBackgroundResource(R.drawable.checkbox_checked);
    	} else {
    		btn_remember.setBackgroundResource(R.drawable.checkbox_unchecked);
    	}
    	DeviceMgr.save_setting(SettingActivity.this);
    }
}
