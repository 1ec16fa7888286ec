/*
 * Answers DeviceInfo's model and OS version queries from Android's Build.MODEL and
 * Build.VERSION.RELEASE constants.
 */
package com.dalrovex.android.utils;

import android.os.Build;

import com.dalrovex.utils.DeviceInfo;

public class AndroidDeviceInfo extends DeviceInfo {
	public AndroidDeviceInfo() {}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
}
