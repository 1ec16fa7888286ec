package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.positioning.orientation.OrientationSensor;
import com.dalrovex.positioning.orientation.OrientationSensorFactory;
import com.dalrovex.positioning.step.StepDetector;
import com.dalrovex.positioning.step.StepDetectorFactory;
import com.dalrovex.utils.TimingProvider;

import java.util.ArrayDeque;

/**
 * How the user moves: the heading of the device and a walking speed from the steps taken in the
 * last few seconds, which falls to 0 when no steps come.
 */
class MovementCalculator implements GetDataListener<Void> {
    /** Length of one step in cm. */
    private static final double STRIDE_CM = 70;
    /** Steps older than this no longer count for the speed. */
    private static final long STEP_WINDOW_MS = 3000;

    private final StepDetector stepDetector;
    private final OrientationSensor orientationSensor;
    private final ArrayDeque<Long> steps = new ArrayDeque<>();

    MovementCalculator() throws Exception {
        stepDetector = StepDetectorFactory.getStepDetector();
        orientationSensor = OrientationSensorFactory.getOrientationSensor();
    }

    void start() {
        stepDetector.start(this);
        orientationSensor.start();
    }

    void stop() {
        stepDetector.stop(this);
        orientationSensor.stop();
    }

    @Override
    public synchronized void onGetData(Void data, Exception e) {
        steps.add(TimingProvider.getInstance().getTime());
    }

    /** Radians clockwise from north. */
    double getHeading() {
        return orientationSensor.getHeading();
    }

    /** cm/s. */
    synchronized double getVelocity() {
        long now = TimingProvider.getInstance().getTime();
        while (!steps.isEmpty() && steps.peekFirst() < now - STEP_WINDOW_MS) {
            steps.removeFirst();
        }
        return steps.size() * STRIDE_CM * 1000.0 / STEP_WINDOW_MS;
    }
}
