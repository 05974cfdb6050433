// Stand-in for the AMap location SDK v1 (not served by any registry here): takes fixes from
// the device's LocationManager ("lbs" = network provider, "gps" = GPS provider) and hands
// each one to the listener as an AMapLocation, until removeUpdates.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private static final String TAG = "LocationManagerProxy";

	private final LocationManager mLocationManager;
	private final Map<AMapLocationListener, LocationListener> mRelays = new HashMap<>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	// Nothing to do: the provider named in requestLocationData decides which source is used.
	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		if (listener == null) {
			return;
		}
		String systemProvider = provider;
		if ("lbs".equals(provider)) {
			systemProvider = LocationManager.NETWORK_PROVIDER;
		} else if ("gps".equals(provider)) {
			systemProvider = LocationManager.GPS_PROVIDER;
		}
		LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				listener.onStatusChanged(name, status, extras);
			}

			@Override
			public void onProviderEnabled(String name) {
				listener.onProviderEnabled(name);
			}

			@Override
			public void onProviderDisabled(String name) {
				listener.onProviderDisabled(name);
			}
		};
		try {
			mLocationManager.requestLocationUpdates(systemProvider, Math.max(minTime, 0),
					Math.max(minDistance, 0), relay, Looper.getMainLooper());
			mRelays.put(listener, relay);
		} catch (RuntimeException e) {
			// No location permission, no such provider, or no location service at all.
			Log.w(TAG, "cannot request updates from " + systemProvider, e);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener relay = mRelays.remove(listener);
		if (relay != null) {
			mLocationManager.removeUpdates(relay);
		}
	}
}
