/*
 * Plugs the ad view into Google Mobile Ads mediation as a custom banner event. The server
 * parameter is parsed into a media id and a spot number, and an AdstirMraidView of the requested
 * size with no self-refresh is handed to the mediation listener at once. Invalid input is reported
 * through onAdFailedToLoad instead.
 */
package com.jalreza.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AdstirWebViewMediationAdapter implements CustomEventBanner {

	
	public AdstirWebViewMediationAdapter() {
	}

	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize,
			MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
		
		Activity activity;
		try {
			activity = (Activity)context;
		} catch (ClassCastException e) {
			Log.e("ClassCastException android.content.Context to android.app.Activity");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return;
		}

		// Expects "media,spot": "abc,3" gives media "abc" and spot 3; any other number of commas
		// fails as an invalid request.
		final String[] pre = serverParameter.split(",");
		if (pre.length != 2) {
			Log.e("invalid AdMob Mediation Parameter.");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		
		String media = pre[0];
		String spotStr = pre[1];
		int spot;
		
		try {
			spot = Integer.parseInt(spotStr);
		} catch (Exception e) {
			Log.e("invalid AdMob Mediation Parameter.");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		
		Log.i("AdstirWebViewMediationAdapter start.");
		
		// NO_INTERVAL leaves refreshing to mediation; the view fetches its ad only once its window
		// becomes visible.
		AdstirMraidView ad = new AdstirMraidView(
				activity,
				media,
				spot,
				new AdstirMraidView.AdSize(adSize.getWidth(), adSize.getHeight()),
				AdstirMraidView.NO_INTERVAL);

		// Reported as loaded right away, before any ad content has loaded.
		listener.onAdLoaded(ad);
	}

	/**
	 * These lifecycle hooks do nothing; the view stops itself when hidden or detached.
	 */
	@Override
	public void onDestroy() {
	}
	@Override
	public void onPause() {
	}
	@Override
	public void onResume() {
	}
}
