package com.draviria.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.draviria.manager.KiwiManager;
import com.draviria.utils.LogUtils;

import java.util.HashMap;

/**
 * Follows the device location and reports it to the app as a KiwiDataNotifyTypeLocation
 * notification whose first parameter is a LocationCoordinate2D (KiwiWeatherManager resolves the
 * weather woeid from it). Started by KiwiManager.initSession, stopped by KiwiManager.exit.
 * Needs ACCESS_COARSE_LOCATION / ACCESS_FINE_LOCATION; without them nothing is reported.
 */
public class KiwiLocationManager {

	/** Updates come at most every 10 minutes and only after moving 1 km. */
	private static final long UPDATE_INTERVAL = 10 * 60 * 1000;
	/**
	 * In meters, as requestLocationUpdates takes it. The interval is in milliseconds.
	 */
	private static final float UPDATE_DISTANCE = 1000;

	private static KiwiLocationManager locationManager;

	private LocationManager systemManager;
	private boolean updating;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static synchronized KiwiLocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = new KiwiLocationManager();
		}
		return locationManager;
	}

	/**
	 * Reports the newest last known fix at once, then asks the network provider (GPS when there
	 * is none) for updates on the main looper. A second call while updates run only reports
	 * the last known fix again.
	 */
	public synchronized void init() {
		if (systemManager == null) {
			systemManager = (LocationManager) KiwiManager.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
		if (systemManager == null) {
			return;
		}
		try {
			Location last = null;
			// Only enabled providers are asked, and the fix with the latest time wins.
			for (String provider : systemManager.getProviders(true)) {
				Location l = systemManager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
			if (last != null) {
				// Reported before updates are requested, so listeners get a place at once when one
				// is known.
				report(last);
			}

			if (!updating) {
				// The network provider is preferred, and GPS is used only when network is off.
				String provider = systemManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
				// If neither provider is enabled, updating stays false, so the next init tries
				// again.
				if (systemManager.isProviderEnabled(provider)) {
					systemManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE,
							listener, Looper.getMainLooper());
					updating = true;
				}
			}
		} catch (SecurityException e) {
			// Location permission not granted: the app runs without location.
			LogUtils.w(e, "no location permission");
		}
	}

	/**
	 * Stops the location updates; with stopUpdates false it does nothing.
	 */
	public synchronized void clear(boolean stopUpdates) {
		// removeUpdates is called only when updates were actually requested.
		if (stopUpdates && systemManager != null && updating) {
			systemManager.removeUpdates(listener);
			updating = false;
		}
	}

	private void report(Location location) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("lat", location.getLatitude());
		dict.put("lng", location.getLongitude());
		LocationCoordinate2D coordinate = LocationCoordinate2D.createLocationByDict(dict);
		// A null coordinate from createLocationByDict is not reported.
		if (coordinate != null) {
			KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation, coordinate);
		}
	}
}
