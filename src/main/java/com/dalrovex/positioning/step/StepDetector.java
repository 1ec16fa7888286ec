/*
 * Reference-counts step listeners: the first start call triggers the subclass's onStart and a stop
 * call that empties the list triggers onStop. Subclasses report each step through
 * callStepListeners.
 */
package com.dalrovex.positioning.step;

import com.dalrovex.maps.GetDataListener;

import java.util.ArrayList;
import java.util.List;

public abstract class StepDetector {

    private List<GetDataListener<Void>> listeners;

    public StepDetector() {
        this.listeners = new ArrayList<GetDataListener<Void>>();
    }

    public void start(GetDataListener<Void> stepListener) {
        this.listeners.add(stepListener);
        if(listeners.size() == 1) {
            onStart();
        }
    }

    public void stop(GetDataListener<Void> stepListener) {
        this.listeners.remove(stepListener);
        if(listeners.size() == 0) {
            onStop();
        }
    }

    protected abstract void onStart();
    protected abstract void onStop();

    protected void callStepListeners() {
        for (GetDataListener<Void> listener : this.listeners) {
            // Each listener gets null data and a null error.
            listener.onGetData(null, null);
        }
    }
}
