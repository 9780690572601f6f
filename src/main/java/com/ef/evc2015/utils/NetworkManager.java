/*
 * Tracks connectivity for registered listeners. The first registration starts a connectivity
 * broadcast receiver, and removing the last listener stops it. Each broadcast recomputes the
 * connected and Wi-Fi flags, then tells every listener on the main thread when either flag
 * changed, passing both old and new values. init must supply a context before the first
 * getInstance, because the constructor reads it. The is* queries read the active network on
 * demand.
 */
package com.ef.evc2015.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkManager {
	private static final String TAG = NetworkManager.class.getSimpleName();
	private static NetworkManager instance;
	private static Context appContext;
	
	/**
	 * Copy-on-write, so listeners can be added or removed while the main thread iterates over
	 * them.
	 */
	private CopyOnWriteArrayList<INetworkStateChangedListener> listeners = new CopyOnWriteArrayList<>();
	private BroadcastReceiver receiver;
	private ConnectivityManager connectivityManager;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Last observed states, both false until the first broadcast; if the device is already
	 * connected, that first broadcast is reported as a change.
	 */
	private boolean wifi;
	private boolean connected;
	
	private NetworkManager() {
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				

				// Snapshot the previous values before recomputing so the posted task can compare
				// old against new.
				final boolean wasConnected = connected;
				final boolean wasWifi = wifi;
				connected = isConnected();
				wifi = isWifi();

				// Posted to the main looper, so listeners are called on the main thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if(connected != wasConnected || wifi != wasWifi)
							for(INetworkStateChangedListener listener : listeners) {
								listener.onNetworkStateChanged(connected, wifi, wasConnected, wasWifi);
							}
					}
				});
				
			}
		};
		
		connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public static void init(Context context) {
		appContext = context;
	}
	
	public static synchronized NetworkManager getInstance() {
		if(instance == null) {
			instance = new NetworkManager();
		}
		return instance;
	}
	
    public void registerListener(INetworkStateChangedListener listener) {
		listeners.add(listener);
	
		// Only the add that takes the list from empty to one element registers the receiver.
		if(listeners.size() == 1) {
			startListening();
		}
	}

	public void unregisterListener(INetworkStateChangedListener listener) {
		listeners.remove(listener);
	
		if(listeners.size() <= 0) {
			stopListening();
		}
	}
	
	private void startListening() {

	    appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
		
	private void stopListening() {

		appContext.unregisterReceiver(receiver);
	}
	public boolean isConnected() {
		NetworkInfo info = connectivityManager
                .getActiveNetworkInfo();

        return info != null && info.isConnected();
	}
	
	public boolean isWifi() {
		NetworkInfo info = connectivityManager
                .getActiveNetworkInfo();
        // WiMAX is counted as Wi-Fi here.
        return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX);
	}
	
	public boolean isMobile() {
		NetworkInfo info = connectivityManager
                .getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
	
	public boolean isActiveNetworkMetered() {
        connectivityManager.getActiveNetworkInfo();
        return connectivityManager.isActiveNetworkMetered();
    }


    public static interface INetworkStateChangedListener {
    	public void onNetworkStateChanged(boolean connected, boolean wifi, boolean prevConnected, boolean prevWifi);
    }
}
