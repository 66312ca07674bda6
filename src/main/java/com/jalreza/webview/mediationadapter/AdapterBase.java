package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/**
 * A native network's ad shown in place of the page on the page's awakeNative command. Subclasses
 * need a public constructor taking a Map, because AdapterFactory creates adapters by reflection
 * through it.
 */
public abstract class AdapterBase {
    public interface AdapterListener {
        void onReceived();

        void onFailed();

        void onClicked();
    }

    private Map<String, String> param = null;
    private AdapterListener listener = null;

    public AdapterBase(final Map<String, String> param) {
        this.param = param;
    }

    protected Map<String, String> getParameters() {
        return this.param;
    }

    /**
     * The listener is stored before the subclass fetch runs, so callbacks raised during fetch
     * reach it.
     */
    public void fetch(final Activity activity, final AdapterListener listener) {
        this.listener = listener;
        this.fetch(activity);
    }

    /**
     * The listener is cleared before destroy, so callbacks fired during or after teardown are
     * dropped.
     */
    public void destoryImple() {
        this.listener = null;
        this.destroy();
    }

    protected abstract void fetch(Activity activity);

    protected abstract void destroy();

    public abstract View getAdView();

    protected void onReceived() {
        final AdapterListener l = this.listener;
        if (l != null) {
            l.onReceived();
        }
    }

    protected void onFailed() {
        final AdapterListener l = this.listener;
        if (l != null) {
            l.onFailed();
        }
    }

    protected void onClicked() {
        final AdapterListener l = this.listener;
        if (l != null) {
            l.onClicked();
        }
    }
}
