/*
 * Computes a compass heading by fusing accelerometer and magnetometer readings through
 * SensorManager's rotation matrix. A use count kept by start and stop leaves both sensors
 * registered only while some caller holds it.
 */
package com.dalrovex.positioning.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device's heading from its accelerometer and magnetometer, in radians clockwise from north.
 * The sensors run while at least one user has started it.
 */
public class OrientationSensor implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] gravity;
    private float[] geomagnetic;
    private double heading;
    /**
     * Counts start calls not yet matched by a stop; listeners register when it goes from 0 to 1
     * and unregister when it goes from 1 to 0.
     */
    private int users;

    OrientationSensor(Context context) throws Exception {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetometer == null) {
            throw new Exception("Orientation sensors not supported on the device");
        }
    }

    public synchronized void start() {
        if (users++ == 0) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public synchronized void stop() {
        // The users > 0 guard turns an extra stop into a no-op; a negative count would make a
        // later start skip registration.
        if (users > 0 && --users == 0) {
            sensorManager.unregisterListener(this);
        }
    }

    public synchronized double getHeading() {
        return heading;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the platform may reuse the event's array.
            gravity = event.values.clone();
        } else {
            geomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        // The heading keeps its last value until both readings exist and getRotationMatrix
        // succeeds.
        if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // The azimuth lies in [-π, π]; adding 2π and taking the result mod 2π maps it into [0,
            // 2π), so -π/2 becomes 3π/2.
            heading = (orientation[0] + 2 * Math.PI) % (2 * Math.PI);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
