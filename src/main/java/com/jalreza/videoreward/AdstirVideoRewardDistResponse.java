package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoincentive.AdstirVideo;
import com.jalreza.videoincentive.AdstirVideoParser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dist answer: {"enable": true, "type": "vrm" or "vr", "gid": 1, "nid": 2, "rid": "...",
 * "trk": "...", "currency": "...", "amount": "...", "mediation": {"class": "AppLovin",
 * "params": {...}}}. Type "vr" carries the video's "crtv" in place of "mediation".
 */
public class AdstirVideoRewardDistResponse {
	private boolean enable;
	private String type;
	private int gid;
	private int nid;
	private String rid;
	private String trk;
	private String currency;
	private String amount;
	private String mediationClassName;
	private Map<String, String> mediationParameters;
	private AdstirVideo video;

	private AdstirVideoRewardDistResponse() {
	}

	/**
	 * Returns null when the answer can't be read. For type "vr" the video is parsed here, and is
	 * null when parsing fails.
	 */
	public static AdstirVideoRewardDistResponse getDistResponse(Activity activity, String jsonString) {
		try {
			final JSONObject json = new JSONObject(jsonString);
			final AdstirVideoRewardDistResponse response = new AdstirVideoRewardDistResponse();
			response.enable = json.getBoolean("enable");
			response.type = json.getString("type");
			response.gid = json.getInt("gid");
			response.nid = json.getInt("nid");
			response.rid = json.optString("rid");
			response.trk = json.optString("trk");
			response.currency = json.optString("currency", null);
			response.amount = json.optString("amount", null);
			final JSONObject mediation = json.optJSONObject("mediation");
			if (mediation != null) {
				response.mediationClassName = mediation.getString("class");
				response.mediationParameters = new AdstirVideoRewardParam(
						mediation.getJSONObject("params")).getParameters();
			}
			if ("vr".equals(response.type)) {
				try {
					response.video = AdstirVideoParser.parse(activity, jsonString);
				} catch (Exception e) {
					Log.e(e);
				}
			}
			return response;
		} catch (JSONException e) {
			Log.e(e);
			return null;
		}
	}

	public boolean isEnable() {
		return enable;
	}

	public String getType() {
		return type;
	}

	public int getGid() {
		return gid;
	}

	public int getNid() {
		return nid;
	}

	public String getRid() {
		return rid;
	}

	public String getTrk() {
		return trk;
	}

	public String getCurrency() {
		return currency;
	}

	public String getAmount() {
		return amount;
	}

	public String getMediationClassName() {
		return mediationClassName;
	}

	public Map<String, String> getMediationParameters() {
		return mediationParameters;
	}

	public AdstirVideo getVideo() {
		return video;
	}
}
