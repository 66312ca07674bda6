// Stand-in for the AppLovin SDK, which is not served here: one instance for each SDK key.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;

public class AppLovinSdk {
	private static final HashMap<String, AppLovinSdk> INSTANCES = new HashMap<String, AppLovinSdk>();

	private AppLovinSdk() {
	}

	public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
		AppLovinSdk sdk = INSTANCES.get(sdkKey);
		if (sdk == null) {
			sdk = new AppLovinSdk();
			INSTANCES.put(sdkKey, sdk);
		}
		return sdk;
	}
}
