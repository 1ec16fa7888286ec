package com.dalrovex.positioning.step;

import android.content.Context;

/**
 * Hands out the device's step detector, shared by every caller.
 */
public class StepDetectorFactory {
    private static Context context;
    private static StepDetector stepDetector;

    public static void setContext(Context context) {
        StepDetectorFactory.context = context;
    }

    /**
     * Throws when the device has no sensor to detect steps with.
     */
    public static synchronized StepDetector getStepDetector() throws Exception {
        if (stepDetector == null) {
            stepDetector = new AccelerometerStepDetector(context);
        }
        return stepDetector;
    }
}
