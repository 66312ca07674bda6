/*
 * Video tracking event names; the parser sets every one of them except CREATIVE_VIEW.
 */
package com.jalreza.videoincentive;

public enum MediaTrackEvent {
	START, MUTED, UNMUTED, COMPLETED, PAUSE, RESUME, FIRST_QUARTILE, MID_POINT, THIRD_QUARTILE, CREATIVE_VIEW, PROGRESS
}
