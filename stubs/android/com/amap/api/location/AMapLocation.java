// Stand-in for the AMap location SDK v1 (not served by any registry here): a copy of a
// device fix whose address fields come from the fix's extras Bundle, with no error.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {
	private final AMapLocException mException = new AMapLocException(0, "success");
	private final String mCountry;
	private final String mProvince;
	private final String mCity;
	private final String mDistrict;
	private final String mRoad;
	private final String mPoiName;
	private final String mCityCode;
	private final String mAdCode;
	private final String mAddress;

	AMapLocation(Location location) {
		super(location);
		Bundle extras = location.getExtras();
		mCountry = extra(extras, "country", "");
		mProvince = extra(extras, "province", "");
		mCity = extra(extras, "city", "");
		mDistrict = extra(extras, "district", "");
		mRoad = extra(extras, "road", "");
		mPoiName = extra(extras, "poiName", "");
		// Callers parse the codes as ints, so they default to "0".
		mCityCode = extra(extras, "cityCode", "0");
		mAdCode = extra(extras, "adCode", "0");
		mAddress = extra(extras, "address", "");
	}

	private static String extra(Bundle extras, String key, String fallback) {
		String value = extras == null ? null : extras.getString(key);
		return value == null ? fallback : value;
	}

	public AMapLocException getAMapException() {
		return mException;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public String getDistrict() {
		return mDistrict;
	}

	public String getRoad() {
		return mRoad;
	}

	public String getPoiName() {
		return mPoiName;
	}

	public String getCityCode() {
		return mCityCode;
	}

	public String getAdCode() {
		return mAdCode;
	}

	public String getAddress() {
		return mAddress;
	}
}
