/*
 * Callback for an ad request: onReceived gets the parsed video, and onReceiveFailed carries no
 * detail.
 */
package com.jalreza.videoincentive;

interface AdstirVideoRequestListener {
	void onReceived(AdstirVideo video);

	void onReceiveFailed();
}
