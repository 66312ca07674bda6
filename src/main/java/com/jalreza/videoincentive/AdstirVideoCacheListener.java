/*
 * Callback for cache results: cacheCompleted receives the local file path and cacheFailed receives
 * the error.
 */
package com.jalreza.videoincentive;

public interface AdstirVideoCacheListener {
	public void cacheCompleted(String filepath);

	public void cacheFailed(AdstirVideoIncentivizedError error);
}
