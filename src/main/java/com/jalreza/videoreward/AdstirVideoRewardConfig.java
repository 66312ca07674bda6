/*
 * Reads "class" and turns each element of "spots", in array order, into an AdstirVideoRewardSpot;
 * a missing key or wrong type throws JSONException to the caller.
 */
package com.jalreza.videoreward;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mediation network of the init answer: {"class": "AppLovin", "spots": [...]}.
 */
public class AdstirVideoRewardConfig {
	private final String className;
	/**
	 * The getter returns this list itself.
	 */
	private final ArrayList<AdstirVideoRewardSpot> spots = new ArrayList<AdstirVideoRewardSpot>();

	AdstirVideoRewardConfig(JSONObject json) throws JSONException {
		className = json.getString("class");
		final JSONArray array = json.getJSONArray("spots");
		for (int i = 0; i < array.length(); i++) {
			spots.add(new AdstirVideoRewardSpot(array.getJSONObject(i)));
		}
	}

	public String getClassName() {
		return className;
	}

	public ArrayList<AdstirVideoRewardSpot> getSpots() {
		return spots;
	}
}
