// Stand-in for the AppLovin SDK, which is not served here: told when the ad is shown and hidden.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}
