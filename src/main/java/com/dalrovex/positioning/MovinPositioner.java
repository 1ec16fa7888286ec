package com.dalrovex.positioning;

import com.dalrovex.maps.FloorPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for chained positioning stages. Subclasses supply onStart and onStop, and the started flag
 * makes each hook run only on a real state change.
 */
public abstract class MovinPositioner {

    private List<MovinPositioningListener> listeners = new ArrayList<>();
    /**
     * Volatile so started() can be read without taking the lock that start and stop hold.
     */
    private volatile boolean started = false;

    public abstract void onStart();

    public abstract void onStop();

    /**
     * Starts this positioning engine.
     */
    public synchronized void start() {
        if (started) return;
        // The flag is set only after onStart returns. If onStart throws, the positioner still
        // counts as stopped and a later start retries.
        onStart();
        started = true;
    }

    /**
     * Stops this positioning engine.
     */
    public synchronized void stop() {
        if (!started) return;
        onStop();
        started = false;
    }

    /**
     * Check if this positioning engine has been started.
     * @return <code>true</code> if the positioning engine has been started and not yet stopped.
     */
    public boolean started() {
        return started;
    }

    /**
     * Adds a listener to positioning events, provided by this positioning engine.
     */
    public void addPositioningListener(MovinPositioningListener listener) {
        // A listener added twice is notified twice, and remove drops one registration at a time.
        listeners.add(listener);
    }

    /**
     * Removes a listener to positioning events, provided by this positioning engine.
     */
    public void removePositioningListener(MovinPositioningListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls listener::updatedPosition for all registered listeners.
     */
    public void callUpdatePositionEventListeners(FloorPosition fpos) {
        for (MovinPositioningListener listener : listeners)
            listener.updatedPosition(fpos);
    }

    /**
     * Calls listener::unknownLocation for all registered listeners.
     */
    public void callUnknownLocationEventListeners() {
        for (MovinPositioningListener listener : listeners)
            listener.unknownLocation();
    }

    /**
     * Calls listener::initializedPositioningEngine for all registered listeners.
     */
    public void callInitializedEventListeners(boolean success, Exception exception) {
        for (MovinPositioningListener listener : listeners)
            listener.initializedPositioningEngine(success, exception);
    }
}
