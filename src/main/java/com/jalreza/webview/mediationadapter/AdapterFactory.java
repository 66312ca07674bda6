package com.jalreza.webview.mediationadapter;

import com.jalreza.common.Log;

import java.util.Map;

public class AdapterFactory {
    /**
     * Returns null instead of throwing if the class is missing, not an AdapterBase, lacks a public
     * Map constructor, or its constructor throws. Each failure is logged.
     */
    public static AdapterBase getAdapter(final String classname, final Map<String, String> param) {
        try {
            return Class.forName(classname).asSubclass(AdapterBase.class)
                    .getConstructor(Map.class).newInstance(param);
        } catch (Exception e) {
            Log.i(e);
            return null;
        }
    }
}
