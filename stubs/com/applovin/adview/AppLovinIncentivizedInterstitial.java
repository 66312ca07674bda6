// Stand-in for the AppLovin SDK, which is not served here: preload answers at once with an ad that is then ready to
// display, and show plays it through: displayed, playback began, reward verified (or rejected
// while rejectReward is set), playback ended fully watched, hidden.
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
	/** Set by a test to have the reward of each show rejected. */
	public static boolean rejectReward = false;

	private AppLovinAd ad;

	private AppLovinIncentivizedInterstitial() {
	}

	public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void setUserIdentifier(String userIdentifier) {
	}

	public void preload(AppLovinAdLoadListener listener) {
		ad = new AppLovinAd() {
		};
		listener.adReceived(ad);
	}

	public boolean isAdReadyToDisplay() {
		return ad != null;
	}

	public void show(Activity activity, AppLovinAdRewardListener rewardListener,
			AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener,
			AppLovinAdClickListener clickListener) {
		final AppLovinAd shown = ad;
		ad = null;
		displayListener.adDisplayed(shown);
		playbackListener.videoPlaybackBegan(shown);
		if (rejectReward) {
			rewardListener.userRewardRejected(shown, new HashMap<String, String>());
		} else {
			rewardListener.userRewardVerified(shown, new HashMap<String, String>());
		}
		playbackListener.videoPlaybackEnded(shown, 100, true);
		displayListener.adHidden(shown);
	}
}
