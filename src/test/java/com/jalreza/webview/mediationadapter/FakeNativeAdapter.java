package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/** A native adapter that the tests hand in: fetch makes a plain View and reports onReceived. */
public class FakeNativeAdapter extends AdapterBase {
	public static FakeNativeAdapter last;
	private View view;

	public FakeNativeAdapter(Map<String, String> params) {
		super(params);
		last = this;
	}

	@Override
	protected void fetch(Activity activity) {
		view = new View(activity);
		onReceived();
	}

	@Override
	protected void destroy() {
	}

	@Override
	public View getAdView() {
		return view;
	}

	public String param(String name) {
		return getParameters().get(name);
	}

	public void fail() {
		onFailed();
	}
}
