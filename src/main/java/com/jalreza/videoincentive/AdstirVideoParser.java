/*
 * Turns an ad response JSON string into an AdstirVideo. It collects impression URLs from crtv.imp,
 * tracking events from crtv.video.track, one playable media URL from crtv.video.media, and an
 * optional companion card with its own tracking from crtv.card. Among the media entries it keeps
 * only progressive video/mp4 ones with sizes between 1 and 4999. From those it picks the entry
 * whose height-to-width ratio is closest to the screen's, comparing natural logs scaled to ints by
 * MAGNIFY. Content that breaks a rule raises AdstirVideoParserException, while wrongly shaped JSON
 * raises the org.json exception from the getter that failed.
 */
package com.jalreza.videoincentive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Display;

import com.jalreza.common.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdstirVideoParser {
	// AspectRatioをlogスケールにして、intに変換するときの倍率
	private static final int MAGNIFY = 10000000;

	// 指定されたAspect比に最も近い値を探し、対応するメディアのindexを返す
	private static int nearestAspect(HashMap<Integer, Integer> aspectIndexes,
			int number) {
		// The keys are copied into a TreeSet so that floor and ceiling can find the nearest key at
		// or below number and the nearest at or above it.
		TreeSet<Integer> treeSet = new TreeSet<Integer>();
		Set<Integer> keySet = aspectIndexes.keySet();
		for (int key : keySet) {
			Log.d("Aspect: " + String.valueOf(key));
			treeSet.add(key);
		}

		int ceil = 0;
		int floor = 0;
		int result = 0;

		// Example: take keys -5753641 (a 1920x1080 media, ln(1080/1920)) and -2876820 (a 640x480
		// media, ln(0.75)). An 800x480 screen gives -5108256. floor is off by 645385 and ceiling
		// by 2231436, so the 1920x1080 entry wins.
		Integer i = Integer.valueOf(number);
		// floor returns null when every key is above number, and unboxing that null into an int
		// throws, so the smallest key is used instead.
		try {
			floor = treeSet.floor(i);
			Log.d("floor:" + floor);
		} catch (NullPointerException e) {
			floor = treeSet.first();
		}

		// In the same way, ceiling returns null when every key is below number, and the largest
		// key is used.
		try {
			ceil = treeSet.ceiling(i);
		} catch (NullPointerException e) {
			ceil = treeSet.last();
		}

		// 近い方を採用
		if (Math.abs(floor - number) > Math.abs(ceil - number)) {
			// ceiling wins only when it is strictly closer. Equal distances keep floor.
			result = ceil;
		} else {
			result = floor;
		}

		Log.d("nearestAspect: " + result);
		// Returns the media index stored for the chosen key. parse calls this only with a
		// non-empty map, so the set always has a first and a last key.
		return aspectIndexes.get(result);
	}

	/**
	 * The activity is used only for the screen size. Sections are read in a fixed order
	 * (impressions, video tracking, media, card), and the first failure aborts the whole parse, so
	 * no partial AdstirVideo is ever returned.
	 */
	@SuppressLint("UseSparseArrays")
	public static AdstirVideo parse(Activity activity, String jsonString)
			throws Exception {
		// 画面のaspect比の取得、DEBUG log
		double aspect = getAspect(activity);
		// Truncating to an int keeps seven decimal places of the log, and each media aspect below
		// is scaled the same way.
		int aspectInt = (int) (aspect * AdstirVideoParser.MAGNIFY);

		AdstirVideo adVideo = new AdstirVideo();

		JSONObject mainJSON = new JSONObject(jsonString);
		// getJSONObject throws when the key is absent, so crtv and crtv.video are required. imp
		// and card are optional because they are checked with has first.
		JSONObject crtvJSON = mainJSON.getJSONObject("crtv");
		JSONObject videoJSON;
		JSONObject cardJSON;

		// Impression設定
		if (crtvJSON.has("imp")) {
			JSONArray impArray = crtvJSON.getJSONArray("imp");
			// Each imp entry is added in array order, and an empty array adds none.
			if ((impArray != null) && (impArray.length() > 0)) {
				for (int i = 0; i < impArray.length(); i++) {
					adVideo.addImplessionUrl(impArray.getString(i));

					// DebugCode
					Log.d("Impression Url = " + impArray.getString(i));
				}
			}
		}

		// video tag
		if (!((videoJSON = crtvJSON.getJSONObject("video")) != null)) {
			Log.d("Invalid JSON. No Video.");
			throw new AdstirVideoParserException();
		}

		// Event Tracking設定
		JSONObject videoTrackJSON;

		// getJSONObject throws on a missing track, so every video object needs one. An empty
		// object yields an empty event list.
		if ((videoTrackJSON = videoJSON.getJSONObject("track")) != null) {
			// Each named array below becomes one event holding all of its URLs, added in this
			// code's order. An absent key adds no event, but an empty array still adds an event
			// with no URLs.
			AdstirMediaEventList mediaEventList = new AdstirMediaEventList();

			if (videoTrackJSON.has("start")) {
				JSONArray targetArray = videoTrackJSON.getJSONArray("start");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.START);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking START = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("firstQuartile")) {
				JSONArray targetArray = videoTrackJSON
						.getJSONArray("firstQuartile");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.FIRST_QUARTILE);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking FIRST_QUARTILE = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("midpoint")) {
				JSONArray targetArray = videoTrackJSON
						.getJSONArray("midpoint");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.MID_POINT);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking MID_POINT = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("thirdQuartile")) {
				JSONArray targetArray = videoTrackJSON
						.getJSONArray("thirdQuartile");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.THIRD_QUARTILE);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking THIRD_QUARTILE = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("complete")) {
				JSONArray targetArray = videoTrackJSON
						.getJSONArray("complete");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.COMPLETED);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking COMPLETED = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("mute")) {
				JSONArray targetArray = videoTrackJSON.getJSONArray("mute");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.MUTED);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking MUTED = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("unmute")) {
				JSONArray targetArray = videoTrackJSON
						.getJSONArray("unmute");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.UNMUTED);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking UNMUTED = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("pause")) {
				JSONArray targetArray = videoTrackJSON.getJSONArray("pause");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.PAUSE);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking PAUSE = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("resume")) {
				JSONArray targetArray = videoTrackJSON
						.getJSONArray("resume");
				if (targetArray != null) {
					AdstirMediaEvent mediaEvent = new AdstirMediaEvent();
					mediaEvent.setName(MediaTrackEvent.RESUME);
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent.addUrl(targetArray.getString(i));

						// DebugCode
						Log.d("Tracking RESUME = "
								+ targetArray.getString(i));
					}
					mediaEventList.add(mediaEvent);
				}
			}

			if (videoTrackJSON.has("progress")) {
				JSONArray targetArray = videoTrackJSON
						.getJSONArray("progress");
				if ((targetArray != null) && (targetArray.length() > 0)) {
					AdstirMediaEvent mediaEvent;

					// Unlike the named arrays, each progress entry becomes its own event with one
					// URL and an offset param. For example, entries with offsets 5 and 15 add two
					// PROGRESS events. A negative offset rejects the whole ad, and an entry
					// missing offset or url throws from the getter.
					for (int i = 0; i < targetArray.length(); i++) {
						mediaEvent = new AdstirMediaEvent();

						JSONObject progressJSON = targetArray.getJSONObject(i);
						HashMap<Object, Object> params = new HashMap<Object, Object>();
						int position = progressJSON.getInt("offset");

						if (position >= 0) {
							params.put("offset", position);
						} else {
							Log.d("Invalid Offset.");
							throw new AdstirVideoParserException();
						}
						mediaEvent.setName(MediaTrackEvent.PROGRESS);
						mediaEvent.addUrl(progressJSON.getString("url"));
						mediaEvent.setParams(params);

						// DebugCode
						Log.d("Tracking PROGRESS = "
								+ progressJSON.getString("url"));
						Log.d("offset = "
								+ progressJSON.getInt("offset"));

						mediaEventList.add(mediaEvent);
					}
				}
			}

			adVideo.setMediaEvents(mediaEventList);
		}

		// media tag
		JSONArray videoArray = videoJSON.getJSONArray("media");
		JSONObject mediaJSON;

		if ((videoArray != null)) {
			// 一番アスペクト比が近いメディアを探すための、アスペクト比とindexの対応表
			HashMap<Integer, Integer> nearestDevHashMap = new HashMap<Integer, Integer>();

			// Keys are scaled log aspects and values are indexes into videoArray. When two entries
			// have the same scaled aspect, the later index replaces the earlier one.
			for (int i = 0; i < videoArray.length(); i++) {
				mediaJSON = videoArray.getJSONObject(i);
				// getString and getInt throw when a key is missing, so every media entry must
				// carry deliv, src, type, w and h, even one the filter would reject.
				String deliv = mediaJSON.getString("deliv");
				String srcStr = mediaJSON.getString("src");
				String type = mediaJSON.getString("type");
				int devWidthInt = mediaJSON.getInt("w");
				int devHeightInt = mediaJSON.getInt("h");

				// デリバリーが"progressive"のものを採用
				// src, type, w, hは必須(type = "video/mp4",
				// width/height >0)
				if (deliv != null && deliv.equals("progressive")
						&& (srcStr != null) && (type != null)
						&& type.equals("video/mp4") && (devWidthInt > 0)
						&& (devWidthInt < 5000) && (devHeightInt > 0)
						&& (devHeightInt < 5000)) {
					// Example: w 1920 and h 1080 give ln(0.5625) ≈ -0.575364, stored as -5753641.
					// A 1080x1920 entry gives +5753641, so portrait and landscape fall on opposite
					// sides of zero, each the same distance from a square.
					double devAspectDouble = (float) devHeightInt
							/ devWidthInt;
					devAspectDouble = Math.log(devAspectDouble);
					int devAspectInt = (int) (devAspectDouble * MAGNIFY);

					// 辞書に保存
					nearestDevHashMap.put(devAspectInt, i);

					// DEBUG
					Log.d("aspect w:" + devWidthInt + ", h:"
							+ devHeightInt);
				}
			}

			// When no entry passes the filter, the ad has nothing playable and is rejected.
			if (nearestDevHashMap.size() != 0) {
				// 一番近いアスペクト比を探す
				int nearestDev = nearestAspect(nearestDevHashMap, aspectInt);
				// Re-reads the chosen entry by index to get its src.
				mediaJSON = videoArray.getJSONObject(nearestDev);

				adVideo.setMediaUrl(mediaJSON.getString("src"));

				// DebugCode
				Log.d("Media Url = " + mediaJSON.getString("src"));
			} else {
				// playableなメディアがない場合
				Log.d("Playable media doesn't exists.");
				throw new AdstirVideoParserException();
			}
		} else {
			Log.d("Invalid JSON. No Media.");
			throw new AdstirVideoParserException();
		}

		// コンパニオン広告設定
		if (crtvJSON.has("card")) {
			if (!((cardJSON = crtvJSON.getJSONObject("card")) != null)) {
				Log.d("Invalid JSON. No Card.");
				throw new AdstirVideoParserException();
			}

			String type = cardJSON.getString("type");

			// Only the iframe and html types set companion content. Any other type sets neither,
			// but the card tracking below is still read.
			if (type != null) {
				if (type.equals("iframe")) {
					String iframe = cardJSON.getString("src");
					adVideo.setCompanionUrl(iframe);

					// DebugCode
					Log.d("Iframe = " + iframe);

				} else if (type.equals("html")) {
					String html = cardJSON.getString("html");
					adVideo.setCompanionHTML(html);

					// DebugCode
					Log.d("CompanionHTML = " + html);
				}
			}

			// Card Event Tracking設定
			JSONObject trackJSON;

			// Unlike video tracking, card tracking is optional, because has is checked first.
			if (cardJSON.has("track")
					&& (trackJSON = cardJSON.getJSONObject("track")) != null) {
				AdstirCardEventList cardEventList = new AdstirCardEventList();

				// Uses the same one-event-per-array scheme as video tracking, with click added
				// before creativeView.
				if (trackJSON.has("click")) {
					JSONArray trackArray = trackJSON.getJSONArray("click");

					if (trackArray != null) {
						AdstirCardEvent tmpCardEvent = new AdstirCardEvent();
						tmpCardEvent.setName(CardTrackEvent.CLICK);
						for (int j = 0; j < trackArray.length(); j++) {
							tmpCardEvent.addUrl(trackArray.getString(j));

							// DebugCode
							Log.d("Tracking CLICK = "
									+ trackArray.getString(j));
						}
						cardEventList.add(tmpCardEvent);
					}
				}

				if (trackJSON.has("creativeView")) {
					JSONArray trackArray = trackJSON
							.getJSONArray("creativeView");

					if (trackArray != null) {
						AdstirCardEvent tmpCardEvent = new AdstirCardEvent();
						tmpCardEvent.setName(CardTrackEvent.CREATIVE_VIEW);
						for (int j = 0; j < trackArray.length(); j++) {
							tmpCardEvent.addUrl(trackArray.getString(j));

							// DebugCode
							Log.d("Tracking CREATIVE_VIEW = "
									+ trackArray.getString(j));
						}
						cardEventList.add(tmpCardEvent);
					}
				}
				adVideo.setCardEvents(cardEventList);
			}
		}

		return adVideo;
	}

	// Activityから画面サイズを取得して、aspect比を返す
	private static double getAspect(Activity activity) {
		// 画面サイズの取得
		Display disp = activity.getWindowManager().getDefaultDisplay();
		int screenWidth;
		int screenHeight;
		double dev;

		// 画面の縦横比をlogスケールで求める
		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();
		// Uses height over width, so portrait screens give a positive log and landscape screens a
		// negative one. The float cast avoids integer division, where 480/800 would become 0.
		dev = Math.log((float) screenHeight / screenWidth);

		// DebugCode
		Log.d("screenWidth: " + screenWidth);
		Log.d("screenHeight: " + screenHeight);
		Log.d("Screen Aspect: " + dev);

		return dev;
	}
}
