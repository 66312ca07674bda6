// Stand-in for the AppLovin SDK, which is not served here: told when the ad is clicked.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
	void adClicked(AppLovinAd ad);
}
