/*
 * Detects steps from accelerometer readings, reporting a step whenever the length of the
 * acceleration vector exceeds a fixed threshold. StepDetector.start triggers onStart, which
 * registers this object as a sensor listener at game-rate delay. onSensorChanged then drops
 * readings that come too soon after the last step and, on a detected step, calls
 * callStepListeners. onStop unregisters the listener so no further readings arrive.
 */
package com.dalrovex.positioning.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * Step detector based on the accelerometer.
 */
class AccelerometerStepDetector extends StepDetector implements SensorEventListener {

    private static final Logger logger = LoggerFactory.getLogger(AccelerometerStepDetector.class);

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Acceleration magnitude required for step to be registered.
     */
    private double accelerationThreshold = 11.0d;

    /**
     * The smallest allowed time difference between two consecutive steps.
     */
    private long minStepIntervalMs = 500;

    /**
     * Last millisecond timestamp of last step.
     */
    private long lastStepTime = 0;

    /**
     * Throws a plain Exception when the device has no default accelerometer, so construction fails
     * here instead of at start.
     */
    public AccelerometerStepDetector(Context androidContext) throws Exception {
        this.sensorManager = (SensorManager) androidContext.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(accelerometer == null) {
            throw new Exception("Accelerometer not supported on the device");
        }
    }

    public void onStart() {
        boolean success = this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
        if(!success) {
            logger.error("Could not register a listener to the accelerometer sensor");
        } else {
            logger.debug("Started the accelerometer step detector successfully");
        }
    }

    public void onStop() {
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        long now = TimingProvider.getInstance().getTime();
        // Readings inside the 500 ms window after the last step are dropped before any maths; e.g.
        // last step at 1000 ms, a reading at 1400 returns early, one at 1500 is evaluated.
        if(now < lastStepTime + minStepIntervalMs) {
            return;
        }

        // Euclidean norm over every component the event carries; an Android accelerometer reports
        // gravity too, so a phone at rest reads about 9.8 and the 11.0 threshold needs extra
        // movement, e.g. values (0, 0, 11.5) give 11.5 and count as a step.
        double accelerationMagnitude = 0.0d;
        for(int i = 0; i < sensorEvent.values.length; i++) {
            accelerationMagnitude += sensorEvent.values[i] * sensorEvent.values[i];
        }
        accelerationMagnitude = Math.sqrt(accelerationMagnitude);

        if(accelerationMagnitude > this.accelerationThreshold) {
            // The debounce window restarts only from a detected step, not from every reading.
            lastStepTime = now;
            callStepListeners();
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
