/*
 * Base for mediation adapters: holds the server's JSON config and its integer id, forwards failure
 * and click callbacks to the listener passed to fetch, and clears that listener in destoryImple so
 * later callbacks are dropped. Subclasses supply fetch, destroy and getAdView.
 */
package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;

import com.jalreza.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdapterBase {

	private JSONObject med;
	private AdapterListener listener;

	private final int id;

	public int getId() {
		return id;
	}

	/**
	 * Throws JSONException when id is missing or not an int, so no instance is built.
	 */
	public AdapterBase(JSONObject med) throws JSONException {
		this.id = med.getInt("id");
		setParameters(med);
	}

	private void setParameters(JSONObject med) {
		this.med = med;
	}

	protected JSONObject getParameters() {
		return this.med;
	}

	protected void onReceived() {

	}

	protected void onFailed() {
		// Copied to a local so a listener cleared by destoryImple between the check and the call
		// cannot cause a null dereference.
		final AdapterListener l = listener;
		if (l != null) {
			l.onFailed();
		}
	}

	protected void onClicked() {
		final AdapterListener l = listener;
		if (l != null) {
			l.onClicked();
		}
	}

	public void fetch(Activity activity, int count, AdapterListener listener) {
		Log.d("Icon Adapter fetch" + this.toString());
		// Checked before storing the listener, so a rejected call leaves the previous listener in
		// place.
		if (activity == null) {
			throw new NullPointerException("activity is null");
		}
		this.listener = listener;
		fetch(activity, count);
	}

	public void destoryImple() {
		Log.d("Icon Adapter destroy" + this.toString());
		this.listener = null;
		destroy();
	}

	protected abstract void fetch(Activity activity, int count);

	protected abstract void destroy();

	public abstract View getAdView();

	public static interface AdapterListener {
		public void onReceived();

		public void onFailed();

		public void onClicked();
	}
}
