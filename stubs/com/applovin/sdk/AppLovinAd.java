// Stand-in for the AppLovin SDK, which is not served here: an ad that was received.
package com.applovin.sdk;

public interface AppLovinAd {
}
