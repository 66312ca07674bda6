// Stand-in for the Google Mobile Ads MediationAdRequest, which is not served here: the custom
// event reads nothing of it.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
