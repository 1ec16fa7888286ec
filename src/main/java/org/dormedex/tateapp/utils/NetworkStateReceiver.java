/*
 * Listens for connectivity-change broadcasts and reports them to a single callback as true for
 * online or false for offline. Set the callback with onConnectivityChange before calling register,
 * because onReceive calls it without a null check.
 */
package org.dormedex.tateapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

	private Callback callback;

	public interface Callback {
		public void call(boolean state);
	}

	public void register(Context context) {
		context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	public void onConnectivityChange(NetworkStateReceiver.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() == null) return;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);

		// An active network that is connected or connecting reports true. False is reported only
		// when the broadcast flags no connectivity, and any other case reports nothing.
		if(ni != null && ni.isConnectedOrConnecting()) {
			this.callback.call(true);
		} else if (noConnectivity) {
			this.callback.call(false);
		}
	}
}
