// Stand-in for the AMap location SDK v1 (not served by any registry here): a copy of a
// device fix whose address fields come from the fix's extras Bundle, with no error.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapLocException mException = new AMapLocException(0, "success");

	AMapLocation(Location location) {
		super(location);
	}

	private String extra(String key, String fallback) {
		String value = getExtras() == null ? null : getExtras().getString(key);
		return value == null ? fallback : value;
	}

	public AMapLocException getAMapException() {
		return mException;
	}

	public String getCountry() {
		return extra("country", "");
	}

	public String getProvince() {
		return extra("province", "");
	}

	public String getCity() {
		return extra("city", "");
	}

	public String getDistrict() {
		return extra("district", "");
	}

	public String getRoad() {
		return extra("road", "");
	}

	public String getPoiName() {
		return extra("poiName", "");
	}

	public String getCityCode() {
		return extra("cityCode", "");
	}

	public String getAdCode() {
		return extra("adCode", "");
	}

	public String getAddress() {
		return extra("address", "");
	}
}
