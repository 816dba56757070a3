/*
 * Plain holder pairing a device's display name with its MAC address.
 */
package com.beldevik.compupal;

public class Device {
	public String name;
	public String mac;
}
