// Stand-in for the Google Mobile Ads AdRequest, which is not served here: only the error codes
// that the custom event reports.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private AdRequest() {
	}
}
