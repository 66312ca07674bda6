/*
 * Callbacks from AdstirIncentivizedVideoAd. First comes the fetch outcome from caching, then
 * playback events relayed from broadcasts, ending with onClose when DESTORY arrives.
 */
package com.jalreza.videoincentive;

public interface AdstirIncentivizedVideoAdListener
{
	abstract void onFetched(AdstirIncentivizedVideoAd video);
	abstract void onClose();
	abstract void onFetchedFailed(AdstirVideoIncentivizedError error);

	abstract void onVideoStarted();
	abstract void onVideoCompleted();

	abstract void onShow();
	abstract void onHide();

	abstract void onIncentivized(boolean success);
}
