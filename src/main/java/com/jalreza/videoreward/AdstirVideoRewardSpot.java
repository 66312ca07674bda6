/*
 * Reads a spot's number and its parameters from one JSON object; both keys are required, and a
 * missing or mistyped one throws JSONException to the parsing config.
 */
package com.jalreza.videoreward;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One spot of a config: {"spot": 1, "param": {...}}.
 */
public class AdstirVideoRewardSpot {
	private final int spot;
	private final AdstirVideoRewardParam param;

	AdstirVideoRewardSpot(JSONObject json) throws JSONException {
		spot = json.getInt("spot");
		param = new AdstirVideoRewardParam(json.getJSONObject("param"));
	}

	public int getSpot() {
		return spot;
	}

	public AdstirVideoRewardParam getParam() {
		return param;
	}
}
