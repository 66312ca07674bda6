/*
 * Base for mediation adapters built from a string parameter map. The public fetch stores the
 * caller's listener and then runs the subclass's fetch, which reports back through the protected
 * onRecived, onFailed and onClosed helpers.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import java.util.Map;

public abstract class AdapterBase {
    public interface AdapterListener {
        void onReceived();

        void onFailed();

        void onClosed();
    }

    private Map<String, String> param = null;
    private AdapterListener listener = null;

    public AdapterBase(final Map<String, String> param) {
        this.setParameters(param);
    }

    protected Map<String, String> getParameters() {
        return this.param;
    }

    private void setParameters(final Map<String, String> param) {
        this.param = param;
    }

    public void fetch(final Activity activity, final AdapterListener listener) {
        // Stored before the abstract fetch runs, so callbacks that the subclass fires
        // synchronously already reach this listener.
        this.listener = listener;
        this.fetch(activity);
    }

    protected abstract void fetch(Activity activity);

    protected void onRecived() {
        this.listener.onReceived();
    }

    protected void onFailed() {
        this.listener.onFailed();
    }

    protected void onClosed() {
        this.listener.onClosed();
    }
}
