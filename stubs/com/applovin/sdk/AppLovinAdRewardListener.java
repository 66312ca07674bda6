// Stand-in for the AppLovin SDK, which is not served here: told how the reward was judged.
package com.applovin.sdk;

import java.util.Map;

public interface AppLovinAdRewardListener {
	void userRewardVerified(AppLovinAd ad, Map response);

	void userOverQuota(AppLovinAd ad, Map response);

	void userRewardRejected(AppLovinAd ad, Map response);

	void validationRequestFailed(AppLovinAd ad, int errorCode);

	void userDeclinedToViewAd(AppLovinAd ad);
}
