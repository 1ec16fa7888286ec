/*
 * Holds one process-wide DeviceInfo that supplies device model and OS version strings. setInstance
 * can install any subclass; if none was set, getInstance creates an AndroidDeviceInfo on first
 * call and keeps it.
 */
package com.dalrovex.utils;

import android.content.Context;

import com.dalrovex.android.utils.AndroidDeviceInfo;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public abstract class DeviceInfo {
	protected static Context context;

	private static Logger logger = LoggerFactory.getLogger(DeviceInfo.class);
	private static DeviceInfo instance;

	public static void setInstance(DeviceInfo instance)  {
		DeviceInfo.instance = instance;
	}

	public static DeviceInfo getInstance() {
		if (DeviceInfo.instance == null) {
			DeviceInfo.instance = new AndroidDeviceInfo();
		}

		return instance;
	}

	public DeviceInfo()  {}

	abstract public String getDeviceModel();
	abstract public String getOSVersion();
}
