package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An icon adapter that the tests hand in: its view is a plain View, and fail() reports onFailed,
 * as does the next fetch when failInFetch is set.
 */
public class FakeIconAdapter extends AdapterBase {
	public static FakeIconAdapter last;
	public static boolean failInFetch;
	private View view;

	public FakeIconAdapter(JSONObject med) throws JSONException {
		super(med);
		last = this;
	}

	@Override
	protected void fetch(Activity activity, int count) {
		view = new View(activity);
		if (failInFetch) {
			failInFetch = false;
			onFailed();
		}
	}

	@Override
	protected void destroy() {
	}

	@Override
	public View getAdView() {
		return view;
	}

	public void fail() {
		onFailed();
	}
}
