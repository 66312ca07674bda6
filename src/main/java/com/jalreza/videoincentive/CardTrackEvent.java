/*
 * Card tracking event names, used to tag each AdstirCardEvent that the parser builds.
 */
package com.jalreza.videoincentive;

public enum CardTrackEvent {
	CREATIVE_VIEW, CLICK
}
