// Stand-in for the AMap location SDK v1 (not served by any registry here): the error that
// comes with each AMapLocation; code 0 means the fix is good.
package com.amap.api.location;

public class AMapLocException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	AMapLocException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
