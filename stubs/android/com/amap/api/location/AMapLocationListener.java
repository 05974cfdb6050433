// Stand-in for the AMap location SDK v1 (not served by any registry here): the listener
// that LocationManagerProxy hands fixes to.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
