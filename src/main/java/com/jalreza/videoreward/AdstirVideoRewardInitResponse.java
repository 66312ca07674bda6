/*
 * Parses the init answer into a type, a lid, the spot numbers and the configs; getInitResponse is
 * the only way to create one, and the getters return the lists themselves.
 */
package com.jalreza.videoreward;

import com.jalreza.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The init answer: {"type": "vrm", "lid": 1, "spot_nos": [1, 2], "configs": [...]}. "configs" is
 * optional and read for every type.
 */
public class AdstirVideoRewardInitResponse {
	private String type;
	private int lid;
	private final ArrayList<Integer> spotNos = new ArrayList<Integer>();
	private final ArrayList<AdstirVideoRewardConfig> configs = new ArrayList<AdstirVideoRewardConfig>();

	private AdstirVideoRewardInitResponse() {
	}

	/**
	 * Returns null when the answer can't be read.
	 */
	public static AdstirVideoRewardInitResponse getInitResponse(String jsonString) {
		try {
			final JSONObject json = new JSONObject(jsonString);
			final AdstirVideoRewardInitResponse response = new AdstirVideoRewardInitResponse();
			response.type = json.getString("type");
			// optInt gives 0 when "lid" is missing or not a number, while a missing "type" or
			// "spot_nos" fails the whole parse.
			response.lid = json.optInt("lid");
			final JSONArray spots = json.getJSONArray("spot_nos");
			for (int i = 0; i < spots.length(); i++) {
				response.spotNos.add(spots.getInt(i));
			}
			final JSONArray configs = json.optJSONArray("configs");
			// A missing or non-array "configs" gives null, and the null check in the loop
			// condition then leaves the list empty.
			for (int i = 0; configs != null && i < configs.length(); i++) {
				response.configs.add(new AdstirVideoRewardConfig(configs.getJSONObject(i)));
			}
			return response;
		} catch (JSONException e) {
			Log.e(e);
			return null;
		}
	}

	public String getType() {
		return type;
	}

	public int getLid() {
		return lid;
	}

	public ArrayList<Integer> getSpotNos() {
		return spotNos;
	}

	public ArrayList<AdstirVideoRewardConfig> getConfigs() {
		return configs;
	}
}
