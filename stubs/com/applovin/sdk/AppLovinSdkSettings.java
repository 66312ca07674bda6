// Stand-in for the AppLovin SDK, which is not served here: settings that the adapter passes on unchanged.
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
