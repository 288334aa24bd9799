/*
 * Keeps one connectivity broadcast receiver per observer in a static map, so observers are
 * registered and unregistered by identity. Each receiver remembers the last connection state it
 * saw, starting with the state at registration, and calls the observer only when a
 * CONNECTIVITY_ACTION broadcast shows a different state. Both methods are synchronized on the
 * class, which guards the shared map.
 */
package com.telvinix.resourcesmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells observers when the network goes down or comes back. Only changes are reported: the state
 * at registration, sticky broadcast included, is not.
 */
final class NetworkWatcher {

	interface NetworkStateObserver {
		void onNetworkWakeup();

		void onNetworkShutdown();
	}

	private static final Map<NetworkStateObserver, BroadcastReceiver> sReceivers = new HashMap<NetworkStateObserver, BroadcastReceiver>();

	private NetworkWatcher() {
	}

	/**
	 * Registering an observer that is already registered adds nothing.
	 */
	static synchronized void registerObserver(final NetworkStateObserver observer, Context context) {
		if (sReceivers.containsKey(observer))
			return;
		BroadcastReceiver receiver = new BroadcastReceiver() {
			// Taken at registration, so the sticky broadcast that registerReceiver may deliver at
			// once, reporting the same state, fails the equality test below and reaches no
			// observer.
			private boolean mConnected = isConnected(context);

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean connected = isConnected(context);
				if (connected == mConnected)
					return;
				mConnected = connected;
				if (connected)
					observer.onNetworkWakeup();
				else
					observer.onNetworkShutdown();
			}
		};
		sReceivers.put(observer, receiver);
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	static synchronized void unregisterObserver(NetworkStateObserver observer, Context context) {
		// remove gives null for an observer never registered or already removed, so a second
		// unregister does nothing.
		BroadcastReceiver receiver = sReceivers.remove(observer);
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

	private static boolean isConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network at all counts as disconnected.
		return info != null && info.isConnected();
	}
}
