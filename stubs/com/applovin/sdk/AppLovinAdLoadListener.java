// Stand-in for the AppLovin SDK, which is not served here: told whether a preload gave an ad.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}
