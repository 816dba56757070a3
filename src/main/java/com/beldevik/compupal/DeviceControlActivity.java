/*
 * Runs a remote-control screen for a device reached over Bluetooth LE through BleControl. Its
 * buttons and two 16-step arc controls, one for brightness and one for volume, turn touches into
 * one-byte commands. Arc touches are hit-tested against hand-built rectangle lists in
 * get_angle_top and get_angle_center, which set shift_brightness or shift_volume. turn then
 * redraws the arc and hands a byte to send_data, which throttles repeats by elapsed time and last
 * command. Main-thread handlers repeat sends while a finger is held, poll RSSI, and hold back
 * status handling until start-up finishes. A broadcast receiver, registered between onResume and
 * onPause, stores RSSI and applies device status bits to the power, mute and Bluetooth buttons,
 * while levels are shared through DeviceMgr.g_brightness and g_volume.
 */
package com.beldevik.compupal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class DeviceControlActivity extends Activity {
	private final static String TAG = DeviceControlActivity.class.getSimpleName();
	
	private final boolean D = true;
        
    /**
     * Milliseconds between RSSI reads by runnable_rssi.
     */
    public int RSSI_PERIOD = 500;
    /**
     * Minimum milliseconds between unforced sends; send_data resets it to 250 or 350 on every call
     * according to rssi, so it also sets the delay the repeat runnables use when they re-post.
     */
    public int SEND_SPACE = 250;
	
	public float last_angle_volume;
	public float last_angle_brightness;	
	public float scale;
		
	public Button btn_back;
	public Button btn_prev;
	public Button btn_play;
	public Button btn_next;
	public Button btn_vol_min;
	public Button btn_vol_max;
	
	public Button btn_power;
	public Button btn_bluetooth;	
	public Button btn_mute;

	public ImageView img_led;
		
	/**
	 * Sixteen slots each; turn reads bar indices 0 to 14 and point indices 0 to 15.
	 */
	public ImageView[] img_brightness_bar = new ImageView[16];	
	public ImageView[] img_brightness_point = new ImageView[16];
	
	public ImageView[] img_volume_bar = new ImageView[16];	
	public ImageView[] img_volume_point = new ImageView[16];
	
	/**
	 * First byte of the most recently sent command, compared by send_data to drop quick
	 * duplicates; onCreate sets it to -1.
	 */
	public byte last_cmd;
	public long last_time;
	/**
	 * Selected steps 0 to 15, written by the hit tests and the volume buttons and mirrored into
	 * DeviceMgr.
	 */
	public int shift_volume;
	public int shift_brightness;
	
	/**
	 * From the intent extra "TEST"; when true, a failed send shows no alert.
	 */
	public boolean b_test;
	/**
	 * Stays false until runnable_delay runs; until then the receiver ignores status data.
	 */
	public boolean b_loaded;
	/**
	 * Set once a down or move in the current drag lands on a step, so the release sends a forced
	 * final value.
	 */
	public boolean b_touch_in;
	/**
	 * Keeps the repeat-send runnables re-posting; cleared on release.
	 */
	public boolean b_loop;
	/**
	 * Set when the user turns power off, and cleared only by turning it back on; while set, status
	 * reports leave the buttons alone.
	 */
	public boolean b_power_flag;
	public boolean b_power_on;
	public boolean b_mute_on;
	public boolean b_bluetooth_on;
	/**
	 * Set by the 300 ms hold runnables so that the release sends the long-press byte in place of
	 * the short one.
	 */
	public boolean b_long_press;
	
	/**
	 * Last value from an RSSI broadcast, 0 until one arrives; at -80 or below, send_data widens
	 * the spacing to 350 ms.
	 */
	public int rssi;
	
	public Handler handler_rssi;	
	public Handler mHandler;
	public Handler handler_send;
	
	/**
	 * Posted SEND_SPACE + 50 ms after onCreate, normally 300 ms, so it follows the brightness send
	 * by more than the 250 ms spacing and is not throttled away.
	 */
	public Runnable runnable_delay = new Runnable() { // shows the volume after start-up and enables status updates
	    public void run() {
	    	turn(1, shift_volume, false);
	    	b_loaded = true;
	    }
    };
    
	/**
	 * Re-posts itself every RSSI_PERIOD ms until onDestroy removes it; the receiver stores the
	 * RSSI values that come back by broadcast.
	 */
	public Runnable runnable_rssi = new Runnable() {  
	    public void run() {
	    	BleControl.read_rssi();	        
	        handler_rssi.postDelayed(runnable_rssi, RSSI_PERIOD);
	    }    	
    };
    	
	/**
	 * The first hit on ACTION_DOWN starts the repeat loop. Each down or move that hits redraws and
	 * sends without forcing, so send_data throttles it. Up or cancel stops the loop and forces one
	 * final send if any step was hit.
	 */
	public View.OnTouchListener touch_brightness = new View.OnTouchListener() {
	    public boolean onTouch(View view, MotionEvent event) {
	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
	    	{
	    		Point p = new Point();
	    		p.x = (int)event.getX();
	    		p.y = (int)event.getY();
	    		
	    		// get_angle_top also writes shift_brightness as a side effect, so the second call
	    		// below lands on the same step.
	    		if (get_angle_top(p))
	    		{
	    			b_loop = true;
	    			// With normal signal SEND_SPACE is 250, so the first repeat comes 350 ms after
	    			// the press.
	    			handler_send.postDelayed(runnable_send_brightness, SEND_SPACE + 100);
	    		}
	    	}
	    	
	    	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
	    	{
	    		Point p = new Point();
	    		p.x = (int)event.getX();
	    		p.y = (int)event.getY();
	    		
	    		if (get_angle_top(p))
	    		{
	    			b_touch_in = true;
	    			turn(0, shift_brightness, false);
	    		}
	    	}
	    	
	    	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	    	{	    					    	
    			b_loop = false;
    			handler_send.removeCallbacks(runnable_send_brightness);
    			// A null token clears every callback and message on handler_send, so a pending
    			// volume loop is cancelled as well.
    			handler_send.removeCallbacksAndMessages(null);
    			if (b_touch_in)
    			{
	    			b_touch_in = false;
	    	    	// Forced so the final step goes out even inside the throttle window.
	    	    	turn(0, shift_brightness, true);
    			}
	    	}
	    	
            // Consuming the event keeps MOVE and UP events coming to this view.
            return true;	            
	    }
    };
    
	/**
	 * Mirrors touch_brightness, using the centre hit test, type 1 in turn, and 50 ms added before
	 * the first repeat.
	 */
	public View.OnTouchListener touch_volume = new View.OnTouchListener() {
	    public boolean onTouch(View view, MotionEvent event) {
	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
	    	{
	    		Point p = new Point();
	    		p.x = (int)event.getX();
	    		p.y = (int)event.getY();
	    		
	    		if (get_angle_center(p))
	    		{
	    			b_loop = true;
	    			handler_send.postDelayed(runnable_send_volume, SEND_SPACE + 50);
	    		}
	    	}
	    	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
	    	{
	    		Point p = new Point();
	    		p.x = (int)event.getX();
	    		p.y = (int)event.getY();
	    		
	    		if (get_angle_center(p))
	    		{
	    			b_touch_in = true;
	    			turn(1, shift_volume, false);
	    		}
	    	}
	    	
	    	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	    	{
    			b_loop = false;
    			handler_send.removeCallbacks(runnable_send_volume);
    			handler_send.removeCallbacksAndMessages(null);	    			    			
    			if (b_touch_in)
    			{
	    			b_touch_in = false;
	    	    	turn(1, shift_volume, true);
    			}
	    	}
	    	
            return true;	            
	    }
    };
        	
    /**
     * Re-sends the current brightness and re-posts every SEND_SPACE + 50 ms while b_loop is set
     * and BleControl reports a connection; if either is false it simply stops. Because the re-post
     * delay exceeds the spacing send_data just set, each repeat usually passes the throttle. For
     * example, at rssi -85 the spacing is 350 and the repeat 400.
     */
    public Runnable runnable_send_brightness = new Runnable() {
        public void run() {
        	if (b_loop && BleControl.is_connected())
            {            	            
            	turn(0, shift_brightness, false);
            	handler_send.postDelayed(runnable_send_brightness, SEND_SPACE + 50);
            }
        }
    };
    
    /**
     * Same loop for volume, with 100 ms added to the spacing.
     */
    public Runnable runnable_send_volume = new Runnable() {
        public void run() {
        	if (b_loop && BleControl.is_connected())
            {            	
            	turn(1, shift_volume, false);
            	handler_send.postDelayed(runnable_send_volume, SEND_SPACE + 100);
            }
        }
    };    
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_device_control);

		// The launching intent is expected to carry extras; a missing TEST key reads as false.
		Bundle bundle = getIntent().getExtras();
		
		b_test = bundle.getBoolean("TEST");
		b_loaded = false;
		b_touch_in = false;
		mHandler = new Handler();
	    handler_send = new Handler();		
	    handler_rssi = new Handler();
	    
		last_cmd = -1;
		last_time = 0;
		
		// Power is assumed on until the first status report arrives.
		b_power_on = true;
		b_power_flag = false;
		b_mute_on = false;
		b_bluetooth_on = false;
		
		rssi = 0;
				
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_vol_min = (Button) findViewById(R.id.btn_vol_min);
		btn_vol_max = (Button) findViewById(R.id.btn_vol_max);
		
		btn_power = (Button) findViewById(R.id.btn_power);
		btn_bluetooth = (Button) findViewById(R.id.btn_bluetooth);
		btn_mute = (Button) findViewById(R.id.btn_mute);
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Posted on press; if the button is still held after 300 ms it marks a long press and
		// sends 0x82 forced. Only buf[0] is ever transmitted.
		final Runnable runnable_prev = new Runnable() {  
		    public void run() {
	    		b_long_press = true;
		    	byte[] buf = new byte[2];
		    	buf[0] = (byte)0x82;
	    		send_data(buf, 1, true);
		    }    	
	    };
	    
	    final Runnable runnable_next = new Runnable() {  
		    public void run() {
	    		b_long_press = true;
		    	byte[] buf = new byte[2];
		    	buf[0] = (byte)0x88;
	    		send_data(buf, 1, true);
		    }    	
	    };
		
	    // Down clears the long-press flag and schedules runnable_prev. Up cancels it and sends
	    // 0x42 if the hold fired, otherwise 0x02. Returning false lets the button keep its normal
	    // pressed handling.
	    btn_prev.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_DOWN){ 
					b_long_press = false;
					mHandler.postDelayed(runnable_prev, 300);				  
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					mHandler.removeCallbacks(runnable_prev);
					byte[] buf = new byte[2];
					if (b_long_press)
						buf[0] = 0x42;
					else
						buf[0] = 0x02;
					send_data(buf, 1, true);
				}

				return false;
			}
		});
		
		// Same press-and-hold scheme as btn_prev, with 0x88 on hold and 0x48 or 0x08 on release.
		btn_next.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					b_long_press = false;
					mHandler.postDelayed(runnable_next, 300);				  
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					mHandler.removeCallbacks(runnable_next);
					byte[] buf = new byte[2];
					if (b_long_press)
						buf[0] = 0x48;
					else
						buf[0] = 0x08;
					send_data(buf, 1, true);
				}
				return false;
			}
		});
		
		btn_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte[] buf = new byte[2];
				buf[0] = 0x05;
				send_data(buf, 1, true);
			}
		});
		
		// Toggles local state before the device confirms it. Turning off resets all three button
		// images, sets b_power_flag so status reports stop overwriting them, and sends 0x01.
		// Turning on sends 0x00 and clears the flag.
		btn_power.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte[] buf = new byte[2];
				if (b_power_on)
				{
					b_power_on = false;
					btn_power.setBackgroundResource(R.drawable.btn_power);	
					btn_mute.setBackgroundResource(R.drawable.btn_mute);	
					btn_bluetooth.setBackgroundResource(R.drawable.btn_bluetooth);					
					b_power_flag = true;
					buf[0] = 0x01;
				}	
				else
				{
					b_power_on = true;
					btn_power.setBackgroundResource(R.drawable.btn_power_on);
					b_power_flag = false;
					buf[0] = 0x00;
				}								
				send_data(buf, 1, true);
			}
		});
		
		btn_bluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte[] buf = new byte[2];
				buf[0] = 0x1f;
				send_data(buf, 1, true);
			}
		});
		
		btn_mute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				byte[] buf = new byte[2];
				
				// Muting sends 0x0b and unmuting sends 0x0c. Device status reports set the state too.
				if (b_mute_on)
				{
					b_mute_on = false;
					buf[0] = 0x0c;
				}
				else
				{
					b_mute_on = true;
					buf[0] = 0x0b;
				}				
				
				send_data(buf, 1, true);
			}
		});
		
		// Decrements with a floor of 0 and forces the send. At 0 the step stays 0 and byte 48 is
		// sent again.
		btn_vol_min.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				shift_volume--;
    			if (shift_volume < 0)
    				shift_volume = 0;    			    			    			
				DeviceMgr.g_volume = shift_volume;
				turn(1, shift_volume, true);
			}
		});
		
		// Increments with a ceiling of 15, so the largest volume byte is 15 + 48 = 63.
		btn_vol_max.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shift_volume++;
    			if (shift_volume > 15)
    				shift_volume = 15;    			    			    			
				DeviceMgr.g_volume = shift_volume;
				turn(1, shift_volume, true);
			}
		});
					
		img_led = (ImageView) findViewById(R.id.img_lamp);
		
		// Bars 01 to 15 fill slots 0 to 14, matching the 0 to 14 range that turn reads.
		img_brightness_bar[0] = (ImageView) findViewById(R.id.img_brightness_bar_01);
		img_brightness_bar[1] = (ImageView) findViewById(R.id.img_brightness_bar_02);
		img_brightness_bar[2] = (ImageView) findViewById(R.id.img_brightness_bar_03);
		img_brightness_bar[3] = (ImageView) findViewById(R.id.img_brightness_bar_04);
		img_brightness_bar[4] = (ImageView) findViewById(R.id.img_brightness_bar_05);
		img_brightness_bar[5] = (ImageView) findViewById(R.id.img_brightness_bar_06);
		img_brightness_bar[6] = (ImageView) findViewById(R.id.img_brightness_bar_07);
		img_brightness_bar[7] = (ImageView) findViewById(R.id.img_brightness_bar_08);
		img_brightness_bar[8] = (ImageView) findViewById(R.id.img_brightness_bar_09);
		img_brightness_bar[9] = (ImageView) findViewById(R.id.img_brightness_bar_10);
		img_brightness_bar[10] = (ImageView) findViewById(R.id.img_brightness_bar_11);
		img_brightness_bar[11] = (ImageView) findViewById(R.id.img_brightness_bar_12);
		img_brightness_bar[12] = (ImageView) findViewById(R.id.img_brightness_bar_13);
		img_brightness_bar[13] = (ImageView) findViewById(R.id.img_brightness_bar_14);
		img_brightness_bar[14] = (ImageView) findViewById(R.id.img_brightness_bar_15);
				
		img_brightness_point[0] = (ImageView) findViewById(R.id.img_brightness_point_01);
		img_brightness_point[1] = (ImageView) findViewById(R.id.img_brightness_point_02);
		img_brightness_point[2] = (ImageView) findViewById(R.id.img_brightness_point_03);
		img_brightness_point[3] = (ImageView) findViewById(R.id.img_brightness_point_04);
		img_brightness_point[4] = (ImageView) findViewById(R.id.img_brightness_point_05);
		img_brightness_point[5] = (ImageView) findViewById(R.id.img_brightness_point_06);
		img_brightness_point[6] = (ImageView) findViewById(R.id.img_brightness_point_07);
		img_brightness_point[7] = (ImageView) findViewById(R.id.img_brightness_point_08);
		img_brightness_point[8] = (ImageView) findViewById(R.id.img_brightness_point_09);
		img_brightness_point[9] = (ImageView) findViewById(R.id.img_brightness_point_10);
		img_brightness_point[10] = (ImageView) findViewById(R.id.img_brightness_point_11);
		img_brightness_point[11] = (ImageView) findViewById(R.id.img_brightness_point_12);
		img_brightness_point[12] = (ImageView) findViewById(R.id.img_brightness_point_13);
		img_brightness_point[13] = (ImageView) findViewById(R.id.img_brightness_point_14);
		img_brightness_point[14] = (ImageView) findViewById(R.id.img_brightness_point_15);
		img_brightness_point[15] = (ImageView) findViewById(R.id.img_brightness_point_16);
		
		img_volume_bar[0] = (ImageView) findViewById(R.id.img_volume_bar_01);
		img_volume_bar[1] = (ImageView) findViewById(R.id.img_volume_bar_02);
		img_volume_bar[2] = (ImageView) findViewById(R.id.img_volume_bar_03);
		img_volume_bar[3] = (ImageView) findViewById(R.id.img_volume_bar_04);
		img_volume_bar[4] = (ImageView) findViewById(R.id.img_volume_bar_05);
		img_volume_bar[5] = (ImageView) findViewById(R.id.img_volume_bar_06);
		img_volume_bar[6] = (ImageView) findViewById(R.id.img_volume_bar_07);
		img_volume_bar[7] = (ImageView) findViewById(R.id.img_volume_bar_08);
		img_volume_bar[8] = (ImageView) findViewById(R.id.img_volume_bar_09);
		img_volume_bar[9] = (ImageView) findViewById(R.id.img_volume_bar_10);
		img_volume_bar[10] = (ImageView) findViewById(R.id.img_volume_bar_11);
		img_volume_bar[11] = (ImageView) findViewById(R.id.img_volume_bar_12);
		img_volume_bar[12] = (ImageView) findViewById(R.id.img_volume_bar_13);
		img_volume_bar[13] = (ImageView) findViewById(R.id.img_volume_bar_14);
		img_volume_bar[14] = (ImageView) findViewById(R.id.img_volume_bar_15);
		
		img_volume_point[0] = (ImageView) findViewById(R.id.img_volume_point_01);		
		img_volume_point[1] = (ImageView) findViewById(R.id.img_volume_point_02);
		img_volume_point[2] = (ImageView) findViewById(R.id.img_volume_point_03);
		img_volume_point[3] = (ImageView) findViewById(R.id.img_volume_point_04);
		img_volume_point[4] = (ImageView) findViewById(R.id.img_volume_point_05);
		img_volume_point[5] = (ImageView) findViewById(R.id.img_volume_point_06);
		img_volume_point[6] = (ImageView) findViewById(R.id.img_volume_point_07);
		img_volume_point[7] = (ImageView) findViewById(R.id.img_volume_point_08);
		img_volume_point[8] = (ImageView) findViewById(R.id.img_volume_point_09);
		img_volume_point[9] = (ImageView) findViewById(R.id.img_volume_point_10);
		img_volume_point[10] = (ImageView) findViewById(R.id.img_volume_point_11);
		img_volume_point[11] = (ImageView) findViewById(R.id.img_volume_point_12);
		img_volume_point[12] = (ImageView) findViewById(R.id.img_volume_point_13);
		img_volume_point[13] = (ImageView) findViewById(R.id.img_volume_point_14);
		img_volume_point[14] = (ImageView) findViewById(R.id.img_volume_point_15);
		img_volume_point[15] = (ImageView) findViewById(R.id.img_volume_point_16);
		
		// All sixteen point views share one listener. Event x and y are local to the view that was
		// touched, while the hit tests scale their rectangles by point view 0's width.
		for (int i = 0; i < 16; i++)
		{	
			img_brightness_point[i].setOnTouchListener(touch_brightness);		
			img_volume_point[i].setOnTouchListener(touch_volume);
		}	
		
		scale = 1.0f;
		
        // When DeviceMgr flags a different Bluetooth device, levels reset to brightness 12 and
        // volume 7 before being copied.
        if (DeviceMgr.b_bluetooth_different)
		{
			DeviceMgr.g_brightness = 12; 
	        DeviceMgr.g_volume = 7;
		}
		
		shift_brightness = DeviceMgr.g_brightness;
		shift_volume = DeviceMgr.g_volume;
						
		// Unforced, but it passes because last_time is still 0; volume follows via runnable_delay.
		turn(0, shift_brightness, false);
		mHandler.postDelayed(runnable_delay, SEND_SPACE + 50);	
		// Starts the RSSI polling loop.
		handler_rssi.postDelayed(runnable_rssi, RSSI_PERIOD);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}
    
    /**
     * Sends only cmd[0] as a one-byte packet. A send goes ahead when forced or when the spacing
     * has elapsed, but even a forced send is dropped if it repeats the last byte inside the
     * window. For example, forced 0x25 at 1000 ms followed by forced 0x25 at 1100 ms sends nothing
     * the second time, while 0x26 at 1100 ms is sent. last_time and last_cmd update before the
     * send, even when it fails.
     */
    public void send_data(byte[] cmd, int len, boolean force_send )
	{  
    	long current_time = Public.get_time_ms();
    	
    	// Recomputed on every call; an rssi of 0, the value before any reading, counts as strong
    	// signal.
    	SEND_SPACE = 250;
    	if(rssi <= -80)
    		SEND_SPACE = 350;
    		
        if (force_send || (current_time -  last_time >= SEND_SPACE))
        {        	        	        
        	if (last_cmd != cmd[0] || current_time - last_time >= SEND_SPACE)
        	{
        		last_time = current_time;
        		last_cmd = cmd[0];        	
            
        		byte[] buf = new byte[1];
        		buf[0] = cmd[0];
            
        		// Alerts only outside test mode when BleControl.send returns false.
        		if (!BleControl.send(buf) && !b_test)
        			Public.ShowAlert(getString(R.string.warning), getString(R.string.not_connect), this);    
        	}
        }
	}    
    
    /**
     * Builds 16 rectangles in a 700-unit design space, each offset from the one before it. They
     * run downward for steps 0 to 6, rightward for 7 to 11, and upward for 12 to 15. It scales
     * them by point view 0's width over 700 and picks the first one containing p. On a hit it
     * returns true and sets shift_brightness; either way it writes shift_brightness to
     * DeviceMgr.g_brightness.
     */
    public boolean get_angle_top(Point p)
	{		
		boolean res = false;
    	Rect[] rect = new Rect[16];
    	
		rect[0] = new Rect(10, 0, 150, 70);
    	rect[1] = new Rect(rect[0].left + 5, rect[0].bottom, rect[0].left + 155, rect[0].bottom + 55);
    	rect[2] = new Rect(rect[1].left + 10, rect[1].bottom, rect[1].left + 155, rect[1].bottom + 55);
    	rect[3] = new Rect(rect[2].left + 35, rect[2].bottom, rect[2].left + 170, rect[2].bottom + 45);
    	rect[4] = new Rect(rect[3].left + 35, rect[3].bottom, rect[3].left + 160, rect[3].bottom + 45);
    	rect[5] = new Rect(rect[4].left + 55, rect[4].bottom, rect[4].left + 170, rect[4].bottom + 45);
    	rect[6] = new Rect(rect[5].left + 80, rect[5].bottom - 40, rect[5].left + 142, rect[5].bottom + 30);

    	rect[7] = new Rect(rect[6].right, rect[6].top - 8, rect[6].right + 60, rect[6].top + 80);
    	rect[8] = new Rect(rect[7].right, rect[7].top, rect[7].right + 60, rect[7].top + 88);    	
    	rect[9] = new Rect(rect[8].right, rect[8].top - 10, rect[8].right + 50, rect[8].top + 90);	
    	rect[10] = new Rect(rect[9].right, rect[9].top - 40, rect[9].right + 50, rect[9].bottom - 10);
    	rect[11] = new Rect(rect[10].right - 10, rect[10].top - 10, rect[10].right + 60, rect[10].bottom - 40);
    	
    	rect[12] = new Rect(rect[11].left + 10, rect[11].top - 30, rect[11].right + 60, rect[11].top + 10);
    	rect[13] = new Rect(rect[12].left + 10, rect[12].top - 50, rect[12].right + 40, rect[12].top);
    	rect[14] = new Rect(rect[13].left + 20, rect[13].top - 50, rect[13].right + 20, rect[13].top);
    	rect[15] = new Rect(rect[14].left + 20, rect[14].top - 70, rect[14].right + 20, rect[14].top);
    	
    	// Before layout the width is 0, so every rectangle collapses and no touch hits.
    	int width = img_brightness_point[0].getWidth();    	
    	float scale = (float)width / 700.0f; 
    	
    	for (int i = 0; i < 16; i++)
    	{
    		// Rectangle 0 keeps its unscaled left and top. At a width of 350 (scale 0.5),
    		// (10,0,150,70) becomes (10,0,75,35).
    		if (i != 0)
    		{
    			rect[i].left = (int)(rect[i].left * scale);    	    	
    			rect[i].top = (int)(rect[i].top * scale);
    		}
    		
    		rect[i].right = (int)(rect[i].right * scale);
    		rect[i].bottom = (int)(rect[i].bottom * scale);
    	}
    	
    	// Where rectangles overlap, the lowest index wins.
    	for (int i = 0; i < 16; i++)
    		if (rect[i].contains(p.x, p.y)) 
    		{
    			res = true;
    			shift_brightness = i; 
    			break;
    		}
    	
    	DeviceMgr.g_brightness = shift_brightness;
		return res;
	}
    
	/**
	 * Volume counterpart of get_angle_top: it starts at the lower left (y 290 to 350) and climbs
	 * for steps 0 to 6, runs right for 7 to 11, and descends for 12 to 15. All four edges are
	 * scaled, so at scale 0.5 rectangle 0 becomes (5,145,60,175). It returns true on a hit and
	 * always writes shift_volume to DeviceMgr.g_volume.
	 */
	public boolean get_angle_center(Point p)
	{		
		boolean res = false;
    	Rect[] rect = new Rect[16];
    	
    	rect[0] = new Rect(10, 290, 120, 350);
    	rect[1] = new Rect(rect[0].left + 5, rect[0].top - 55, rect[0].left + 140, rect[0].top);
    	rect[2] = new Rect(rect[1].left + 20, rect[1].top - 55, rect[1].left + 150, rect[1].top);    	
    	rect[3] = new Rect(rect[2].left + 35, rect[2].top - 48, rect[2].left + 160, rect[2].top);
    	rect[4] = new Rect(rect[3].left + 40, rect[3].top - 45, rect[3].left + 170, rect[3].top);    	
    	rect[5] = new Rect(rect[4].left + 55, rect[4].top - 32, rect[4].left + 140, rect[4].top + 10);
    	rect[6] = new Rect(rect[5].left + 60, rect[5].top - 40, rect[5].left + 130, rect[5].top + 40);

    	rect[7] = new Rect(rect[6].right, rect[6].top - 28, rect[6].right + 60, rect[6].top + 60);
    	rect[8] = new Rect(rect[7].right, rect[7].top, rect[7].right + 60, rect[7].bottom);    	
    	rect[9] = new Rect(rect[8].right, rect[8].top - 10, rect[8].right + 50, rect[8].bottom + 20);	
    	rect[10] = new Rect(rect[9].right, rect[9].bottom - 60, rect[9].right + 50, rect[9].bottom + 20);
    	rect[11] = new Rect(rect[10].right - 6, rect[10].bottom - 60, rect[10].right + 60, rect[10].bottom + 20);
    	
    	rect[12] = new Rect(rect[11].left + 10, rect[11].bottom, rect[11].right + 60, rect[11].bottom + 45);
    	rect[13] = new Rect(rect[12].left + 10, rect[12].bottom, rect[12].right + 40, rect[12].bottom + 45);
    	rect[14] = new Rect(rect[13].left + 20, rect[13].bottom, rect[13].right + 20, rect[13].bottom + 50);
    	rect[15] = new Rect(rect[14].left + 30, rect[14].bottom, rect[14].right + 16, rect[14].bottom + 78);
    	
    	int width = img_volume_point[0].getWidth();
    	
    	float scale = (float)width / 700.0f;
    	
    	for (int i = 0; i < 16; i++)
    	{
    		rect[i].left = (int)(rect[i].left * scale);    	    	
    		rect[i].top = (int)(rect[i].top * scale);    		
    		rect[i].right = (int)(rect[i].right * scale);
    		rect[i].bottom = (int)(rect[i].bottom * scale);
    	}
    	
    	for (int i = 0; i < 16; i++)
    		if (rect[i].contains(p.x, p.y)) 
    		{    		
    			res = true;
    			shift_volume = i; 
    			break;
    		}
    	
    	DeviceMgr.g_volume = shift_volume;
    	return res;
	}
	
	/**
	 * type 0 redraws brightness and any other value redraws volume, then the level byte goes to
	 * send_data. Bars below shift show and only the point at shift shows, so shift 5 shows bars 0
	 * to 4 and point 5. Brightness also swaps the lamp image, _1 for step 0 through _16 for step
	 * 15, and a shift outside 0 to 15 leaves the image unchanged.
	 */
	public void turn(int type, int shift, boolean force_send)
	{
		byte[] buf = new byte[1];
		if (type == 0)
		{
			for (int i = 0; i < 15; i++)
			{
				if (shift <= i)
					img_brightness_bar[i].setVisibility(View.INVISIBLE);
				else
					img_brightness_bar[i].setVisibility(View.VISIBLE);

				if (shift == i)
					img_brightness_point[i].setVisibility(View.VISIBLE);
				else
					img_brightness_point[i].setVisibility(View.INVISIBLE);
			}					
								
			if (shift == 15)
				img_brightness_point[15].setVisibility(View.VISIBLE);
			else
				img_brightness_point[15].setVisibility(View.INVISIBLE);
			
			if (shift == 0)
				img_led.setImageResource(R.drawable._1);
			else if (shift == 1)
				img_led.setImageResource(R.drawable._2);
			else if (shift == 2)
				img_led.setImageResource(R.drawable._3);
			else if (shift == 3)
				img_led.setImageResource(R.drawable._4);
			else if (shift == 4)
				img_led.setImageResource(R.drawable._5);
			else if (shift == 5)
				img_led.setImageResource(R.drawable._6);
			else if (shift == 6)
				img_led.setImageResource(R.drawable._7);
			else if (shift == 7)
				img_led.setImageResource(R.drawable._8);
			else if (shift == 8)
				img_led.setImageResource(R.drawable._9);
			else if (shift == 9)
				img_led.setImageResource(R.drawable._10);
			else if (shift == 10)
				img_led.setImageResource(R.drawable._11);
			else if (shift == 11)
				img_led.setImageResource(R.drawable._12);
			else if (shift == 12)
				img_led.setImageResource(R.drawable._13);
			else if (shift == 13)
				img_led.setImageResource(R.drawable._14);
			else if (shift == 14)
				img_led.setImageResource(R.drawable._15);
			else if (shift == 15)
				img_led.setImageResource(R.drawable._16);
			
			// Brightness steps 0 to 15 map to bytes 32 to 47; step 5 gives 37.
			buf[0] = (byte)(shift + 32);
		}
		else
		{
			for (int i = 0; i < 15; i++)
			{
				if (shift <= i)
					img_volume_bar[i].setVisibility(View.INVISIBLE);
				else
					img_volume_bar[i].setVisibility(View.VISIBLE);

				if (shift == i)
					img_volume_point[i].setVisibility(View.VISIBLE);
				else
					img_volume_point[i].setVisibility(View.INVISIBLE);
			}
									
			if (shift == 15)
				img_volume_point[15].setVisibility(View.VISIBLE);
			else
				img_volume_point[15].setVisibility(View.INVISIBLE);			
						
			// Volume steps 0 to 15 map to bytes 48 to 63, so step 7 gives 55.
			buf[0] = (byte)(shift + 48);
		}
		
		send_data(buf, 1, force_send);
	}
	
	/**
	 * The disconnect action is matched but changes nothing. The RSSI action stores its integer
	 * extra, defaulting to 0. Status data counts only after b_loaded and while b_power_flag is
	 * clear.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()  
    {  
        @Override  
        public void onReceive(Context context, Intent intent)   
        {  
            final String action = intent.getAction();
            
            if ("com.beldevik.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) 
            {
            } 
            else if ("com.beldevik.bluetooth.le.ACTION_RSSI".equals(action)) 
            {                    		            	
            	rssi = intent.getIntExtra("com.beldevik.bluetooth.le.EXTRA_DATA", 0);            	
            } 
            else if ("com.beldevik.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
            	if (b_loaded)
            	{
            		byte[] buf = intent.getByteArrayExtra("com.beldevik.bluetooth.le.EXTRA_DATA");
            	
            		// Masking gives the unsigned status byte, 0 to 255.
            		int value = buf[0] & 0xff;            	
            	
            		if (!b_power_flag)
            		{
            			b_power_on = ((value & 0x01) == 0x01);
            			b_mute_on = ((value & 0x02) == 0x02);
            			// Bit 2 is inverted: when it is set, Bluetooth is shown off. For example,
            			// 0x03 means power on, muted and Bluetooth on, so the unmute image is
            			// shown.
            			b_bluetooth_on = !((value & 0x04) == 0x04);
            		              	
		            	if (b_power_on)
		            		btn_power.setBackgroundResource(R.drawable.btn_power_on);
		            	else
		            		btn_power.setBackgroundResource(R.drawable.btn_power);
		            	
		            	// The mute button shows the unmute image only when Bluetooth is on and the
		            	// device reports mute.
		            	if (b_bluetooth_on)
		            	{
		            		btn_bluetooth.setBackgroundResource(R.drawable.btn_bluetooth_on);
		            		if (b_mute_on)
		            			btn_mute.setBackgroundResource(R.drawable.btn_unmute);
		            		else
		            			btn_mute.setBackgroundResource(R.drawable.btn_mute);
		            	}
		            	else
		            	{
		            		btn_bluetooth.setBackgroundResource(R.drawable.btn_bluetooth);
		            		btn_mute.setBackgroundResource(R.drawable.btn_mute);
		            	}
            		}	            	
            	}
            }
        }
    };
        
	@Override
	protected void onResume() {
	    super.onResume();	    	    
	    // The receiver is live only while the activity is in the foreground, so reports sent
	    // during a pause are missed and rssi may be stale on return.
	    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    unregisterReceiver(mGattUpdateReceiver);	    
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();		    
	    // Ends the RSSI loop so it does not keep posting after the activity is gone.
	    handler_rssi.removeCallbacks(runnable_rssi);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reports the menu as shown without adding any items.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists exactly the three actions that mGattUpdateReceiver checks.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() 
	{
		final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.beldevik.bluetooth.le.ACTION_GATT_DISCONNECTED");
	    intentFilter.addAction("com.beldevik.bluetooth.le.ACTION_DATA_AVAILABLE");
	    intentFilter.addAction("com.beldevik.bluetooth.le.ACTION_RSSI");
	    return intentFilter;
	}	
}
