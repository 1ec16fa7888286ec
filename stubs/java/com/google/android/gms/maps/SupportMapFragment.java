/*
 * Stand-in for the Google Maps Android API (a map renderer, which is not rebuilt here; the served
 * versions need AndroidX): the members the SDK and the app call, keeping the values set on them.
 * It draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment with a plain view standing for the map. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back on the main thread with the map; its map-loaded callback fires after. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    map = new GoogleMap(SupportMapFragment.this);
                }
                callback.onMapReady(map);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        map.loaded();
                    }
                });
            }
        });
    }

    int viewWidth() {
        View view = getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        View view = getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : getResources().getDisplayMetrics().heightPixels;
    }
}
