/*
 * Turns sparse position fixes from a wrapped positioner into a stream of smoothed positions
 * emitted about 30 times per second. updatedPosition only records the latest fix and the floor. A
 * timer task moves the smoothed point toward the fix using three Kalman filters: one for speed and
 * one for each component of the unit direction. Each tick first predicts a step from the movement
 * calculator's heading and velocity, then corrects with the remaining gap to the latest fix.
 * Starting resets all state and starts the source and calculator, and stopping cancels the timer
 * before stopping them.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.utils.KalmanFilter;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This <code>MovinPositioner</code> is used to provide smoother movement
 * of the user's location, by using the heading and velocity from the
 * {@link MovementCalculator} to move it along the direction one might
 * expect the user to take.
 *
 * The smoothing is done with <code>KalmanFilter</code> objects for the
 * direction and the speed of the movement.
 */
public class PositionSmoother extends MovinPositioner implements MovinPositioningListener {
    private static Logger logger = LoggerFactory.getLogger(PositionSmoother.class);

    private MovinPositioner source;
    private FloorPosition smoothedPosition;
    private FloorPosition latestPosition;

    private double updatesPerSecond = 30;
    /**
     * (int) truncates: 1000 / 30 gives 33 ms, so the real rate is slightly above 30 updates per
     * second.
     */
    private int updateIntervalMs = (int) (1000 / updatesPerSecond);
    private double measurementNoise = 0.4;
    private double processNoise = 0.1;

    /**
     * These windows are passed to latDelta/lngDelta as metres (2/30 ≈ 0.067 and 8/30 ≈ 0.27),
     * giving degree-sized noise values for the speed filter.
     */
    private double shortWindow = 2.0 / updatesPerSecond;
    private double longWindow = 8.0 / updatesPerSecond;

    private TimerTask task;
    private Timer timer;
    private MovementCalculator movementCalculator;

    private KalmanFilter lngFilter;
    private KalmanFilter latFilter;
    private KalmanFilter speedFilter;

    public PositionSmoother(MovinPositioner source, MovementCalculator movementCalculator) {
        this.source = source;
        this.movementCalculator = movementCalculator;
        this.source.addPositioningListener(this);
    }

    @Override
    public void onStart() {
        reset();
        source.start();
        if (movementCalculator != null) movementCalculator.start();

        task = new TimerTask() {
            @Override
            public void run() {
                // Nothing is emitted until the first fix arrives, or after reset clears it.
                if (latestPosition == null) {
                    return;
                }

                if (lngFilter == null) {
                    lngFilter = new KalmanFilter(processNoise, measurementNoise, 0);
                }
                if (latFilter == null) {
                    latFilter = new KalmanFilter(processNoise, measurementNoise, 0);
                }
                // The speed filter takes the same argument positions as the direction filters,
                // with the long window in processNoise's place and the short window in
                // measurementNoise's. For 0.27 m, latDelta gives about 2.4e-6 degrees.
                if (speedFilter == null) {
                    speedFilter = new KalmanFilter(
                            (latDelta(longWindow) + lngDelta(longWindow)) / 2,
                            (latDelta(shortWindow) + lngDelta(shortWindow)) / 2,
                            0
                    );
                }

                double heading = movementCalculator == null ? 0 : movementCalculator.getHeading();
                double velocity = movementCalculator == null ? 0 : movementCalculator.getVelocity();

                double[] estimatedMovement;
                // Zero velocity, including a missing calculator, predicts no movement.
                if (velocity == 0) {
                    estimatedMovement = new double[] { 0, 0 };
                } else {
                    // Heading is taken in radians, with 0 pointing to increasing latitude and π/2
                    // to increasing longitude. Velocity is divided by 100 and then split across 30
                    // steps.
                    double sinHeading = Math.sin(heading);
                    double cosHeading = Math.cos(heading);
                    double velocityMps = velocity / 100;
                    double lngPerSec = sinHeading * velocityMps;
                    double latPerSec = cosHeading * velocityMps;
                    double lngPerStep = lngPerSec / updatesPerSecond;
                    double latPerStep = latPerSec / updatesPerSecond;

                    double currentLng = smoothedPosition.position.lng;
                    double currentLat = smoothedPosition.position.lat;
                    // Metres are converted to degrees using the earth radius 6378137 m, with
                    // longitude widened by 1/cos(latitude). At heading 0 and velocity 150,
                    // latPerStep is 0.05 m, which is about 4.49e-7 degrees of latitude.
                    double nextLng = currentLng + lngPerStep / 6378137.0 * (180 / Math.PI) / Math.cos(currentLat * (Math.PI / 180));
                    double nextLat = currentLat + latPerStep / 6378137.0 * (180 / Math.PI);
                    estimatedMovement = new double[] { nextLng - currentLng, nextLat - currentLat };
                }

                // The predicted step length in degrees; the speed filter's prediction is driven by
                // its difference from the current speed estimate.
                double estimatedSpeed = Math.sqrt(estimatedMovement[0] * estimatedMovement[0] + estimatedMovement[1] * estimatedMovement[1]);
                double estimatedSpeedError = estimatedSpeed - speedFilter.getEstimate();
                speedFilter.predict(estimatedSpeedError);

                // Without a calculator, both direction filters are predicted with zero error.
                double[] directionError = new double[] { 0, 0 };
                if (movementCalculator != null) {
                    double directionLength = Math.sqrt(estimatedMovement[0] * estimatedMovement[0] + estimatedMovement[1] * estimatedMovement[1]);
                    double[] directionNorm = new double[] { 0, 0 };
                    if (directionLength > 0) {
                        directionNorm[0] = estimatedMovement[0] / directionLength;
                        directionNorm[1] = estimatedMovement[1] / directionLength;
                    }
                    directionError = new double[] { directionNorm[0] - lngFilter.getEstimate(), directionNorm[1] - latFilter.getEstimate() };
                }
                // Index 0 is longitude and 1 is latitude throughout, matching lngFilter and
                // latFilter.
                lngFilter.predict(directionError[0]);
                latFilter.predict(directionError[1]);

                // First move: the predicted unit direction times the predicted speed, in degrees.
                smoothedPosition = new FloorPosition(smoothedPosition.floor, new GeoLatLng(
                        smoothedPosition.position.lat + latFilter.getEstimate() * speedFilter.getEstimate(),
                        smoothedPosition.position.lng + lngFilter.getEstimate() * speedFilter.getEstimate()
                ));

                // The measured step is one thirtieth of the gap from the smoothed point to the
                // latest fix. A fix 1e-5 degrees due north gives a step of about 3.3e-7 with
                // direction (0, 1).
                double[] netMovement = new double[] {
                        latestPosition.position.lng - smoothedPosition.position.lng,
                        latestPosition.position.lat - smoothedPosition.position.lat
                };
                netMovement[0] = netMovement[0] / updatesPerSecond;
                netMovement[1] = netMovement[1] / updatesPerSecond;
                double netMovementLength = Math.sqrt(netMovement[0] * netMovement[0] + netMovement[1] * netMovement[1]);
                speedFilter.correct(netMovementLength);

                double[] directionNorm = new double[] { 0, 0 };
                // When the smoothed point has reached the fix, the direction is corrected toward
                // (0, 0) rather than divided by zero.
                if (netMovementLength != 0) {
                    directionNorm = new double[] { netMovement[0] / netMovementLength, netMovement[1] / netMovementLength };
                }
                lngFilter.correct(directionNorm[0]);
                latFilter.correct(directionNorm[1]);

                // Second move, using the corrected estimates; only this position is emitted, once
                // per tick.
                smoothedPosition = new FloorPosition(smoothedPosition.floor, new GeoLatLng(
                        smoothedPosition.position.lat + latFilter.getEstimate() * speedFilter.getEstimate(),
                        smoothedPosition.position.lng + lngFilter.getEstimate() * speedFilter.getEstimate()
                ));
                callUpdatePositionEventListeners(smoothedPosition);
            }
        };

        timer = new Timer();
        // TimingProvider runs the task every updateIntervalMs on this new timer, after a first
        // delay of the same length.
        TimingProvider.getInstance().setInterval(updateIntervalMs, updateIntervalMs, task, timer);
    }

    @Override
    public void onStop() {
        // The task is unregistered and the timer cancelled before the source stops, so ticks stop
        // first.
        TimingProvider.getInstance().unsetTimerTask(task);
        timer.cancel();
        task = null;
        source.stop();
        if (movementCalculator != null) movementCalculator.stop();
    }

    /**
     * Converts a distance in metres to degrees of longitude at the smoothed point's latitude.
     * Before any fix, it uses latitude 0.
     */
    private double lngDelta(double distance) {
        double[] originLngLat = new double[] { smoothedPosition == null ? 0 : smoothedPosition.position.lng, smoothedPosition == null ? 0 : smoothedPosition.position.lat };
        double nextLng = originLngLat[0] + distance / 6378137.0 * (180 / Math.PI) / Math.cos(originLngLat[1] * (Math.PI / 180));
        return nextLng - originLngLat[0];
    }

    /**
     * Converts metres to degrees of latitude, using the same earth radius and independent of
     * position.
     */
    private double latDelta(double distance) {
        double[] originLngLat = new double[] { smoothedPosition == null ? 0 : smoothedPosition.position.lng, smoothedPosition == null ? 0 : smoothedPosition.position.lat };
        double nextLat = originLngLat[1] + distance / 6378137.0 * (180 / Math.PI);
        return nextLat - originLngLat[1];
    }

    @Override
    public void updatedPosition(FloorPosition fpos) {
        // The first fix seeds the smoothed position. Later fixes set its floor at once, while lat
        // and lng follow only through the timer.
        // New objects, as the fix belongs to its source and the last smoothed one to listeners.
        if (smoothedPosition == null) {
            smoothedPosition = fpos.copy();
        } else {
            smoothedPosition = new FloorPosition(fpos.floor, smoothedPosition.position);
        }
        latestPosition = fpos;
    }

    @Override
    public void unknownLocation() {
        // Dropping the fixes and filters makes the timer task idle until a new fix arrives, which
        // then seeds a fresh smoothed position and new filters.
        reset();
        callUnknownLocationEventListeners();
    }

    @Override
    public void initializedPositioningEngine(boolean success, Exception exception) {
        callInitializedEventListeners(success, exception);
    }

    private void reset() {
        lngFilter = null;
        latFilter = null;
        speedFilter = null;
        smoothedPosition = null;
        latestPosition = null;
    }
}
