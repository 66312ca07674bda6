/*
 * Copies every key of a JSON object into a string map; getParameters hands package code the map
 * itself, and getParameter returns null for an absent key.
 */
package com.jalreza.videoreward;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One spot's adapter parameters, read from its "param" object.
 */
public class AdstirVideoRewardParam {
	private final HashMap<String, String> parameters = new HashMap<String, String>();

	AdstirVideoRewardParam(JSONObject json) throws JSONException {
		final Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			// getString turns numbers and booleans into text, e.g. 7 becomes "7".
			parameters.put(key, json.getString(key));
		}
	}

	HashMap<String, String> getParameters() {
		return parameters;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}
}
