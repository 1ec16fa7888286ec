/*
 * A dialog that shows whether Bluetooth and GPS location are on, colouring each button green or
 * red, and lets the user turn Bluetooth on or open the system location settings. The buttons are
 * refreshed when a Bluetooth state broadcast arrives, when a GPS listener callback fires and when
 * the dialog resumes. The broadcast receiver and, once both location permissions are held, GPS
 * updates are set up in onViewCreated or onRequestPermissionsResult, and both are released in
 * onDestroy. updateButtonStatus needs the buttons, so it is first called after they are bound.
 */
package org.dormedex.tateapp.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.dormedex.tateapp.R;

public class SettingsDialogFragment extends DialogFragment implements View.OnClickListener, LocationListener {
    private Button mBluetoothButton;
    private Button mLocationButton;
    private LocationManager mLocationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The receiver is registered on the context rather than the view, so it stays registered
        // until onDestroy unregisters it.
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(mReceiver, f);

        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for an update every 5000 ms with no minimum distance. The locations are not
            // used; each callback only refreshes the buttons.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
        } else {
            // Request code 1 is the one matched in onRequestPermissionsResult; asked through the
            // fragment, so that the answer comes back to it.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.button_close);
        mBluetoothButton = (Button) view.findViewById(R.id.button_bluetooth);
        mLocationButton = (Button) view.findViewById(R.id.button_location);

        updateButtonStatus();

        closeButton.setOnClickListener(this);
        mBluetoothButton.setOnClickListener(this);
        mLocationButton.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission state is checked again rather than read from grantResults, so updates
        // start only when both location permissions are held.
        if (requestCode == 1 &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
        }
    }

    /**
     * Reads the live state each time rather than caching it, so any listener can call it to resync
     * both buttons.
     */
    public void updateButtonStatus() {
        if (bluetoothEnabled()) {
            mBluetoothButton.setText(R.string.settings_bluetooth_on);
            mBluetoothButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
        } else {
            mBluetoothButton.setText(R.string.settings_bluetooth_off);
            mBluetoothButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
        }

        if (locationEnabled()) {
            mLocationButton.setText(R.string.settings_location_on);
            mLocationButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
        } else {
            mLocationButton.setText(R.string.settings_location_off);
            mLocationButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                dismiss();
                break;
            case R.id.button_location:
                toggleLocation();
                break;
            case R.id.button_bluetooth:
                toggleBluetooth();
                break;
        }
    }

    /**
     * Only turns Bluetooth on, and does nothing on a device without an adapter. The button text
     * changes when the ACTION_STATE_CHANGED broadcast arrives, not here.
     */
    public void toggleBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * A missing adapter counts as off.
     */
    public boolean bluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Only the GPS provider is checked, so location from the network alone counts as off.
     */
    public boolean locationEnabled() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return (manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * When GPS is already on, the click does nothing. Otherwise the system location settings open,
     * and onResume refreshes the button when the user comes back.
     */
    public void toggleLocation() {
        if (!locationEnabled()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateButtonStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getContext().unregisterReceiver(mReceiver);

        // removeUpdates runs under the same permission check that was used to request the updates.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Only the Bluetooth state action is registered in onViewCreated, and the action check still
     * filters out anything else.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                updateButtonStatus();
            }
        }
    };

    /**
     * Each LocationListener callback only refreshes the buttons, which catches GPS being switched
     * on or off while the dialog is open.
     */
    @Override
    public void onLocationChanged(Location location) {
        updateButtonStatus();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        updateButtonStatus();
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateButtonStatus();
    }

    @Override
    public void onProviderDisabled(String provider) {
        updateButtonStatus();
    }
}
