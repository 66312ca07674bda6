// Stand-in for the Google Mobile Ads CustomEventBannerListener, which is not served here: what a
// banner custom event reports back.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
	void onAdLoaded(View view);

	void onAdFailedToLoad(int errorCode);
}
