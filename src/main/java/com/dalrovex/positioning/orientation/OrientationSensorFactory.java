package com.dalrovex.positioning.orientation;

import android.content.Context;

/**
 * Hands out the device's heading source, shared by every caller.
 */
public class OrientationSensorFactory {
    private static Context context;
    private static OrientationSensor orientationSensor;

    public static void setContext(Context context) {
        OrientationSensorFactory.context = context;
    }

    /**
     * Throws when the device has no sensors to tell the heading with.
     */
    public static synchronized OrientationSensor getOrientationSensor() throws Exception {
        if (orientationSensor == null) {
            orientationSensor = new OrientationSensor(context);
        }
        return orientationSensor;
    }
}
