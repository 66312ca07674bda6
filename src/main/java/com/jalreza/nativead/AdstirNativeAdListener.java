/*
 * Callbacks for a native ad request: either a parsed response or a failure.
 */
package com.jalreza.nativead;

public interface AdstirNativeAdListener {
    void onReceive(AdstirNativeAdResponse response);

    void onFailed();
}
