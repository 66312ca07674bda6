/*
 * Builds an adapter from a class name through reflection. getClass loads the name and accepts it
 * only if it extends AdapterBase and has a public Map constructor; getAdapter then calls that
 * constructor with the given map. Any failure yields null rather than an exception.
 */
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;
import java.util.Map;

public class AdapterFactory {
    public static AdapterBase getAdapter(final String classname, final Map<String, String> param) {
        AdapterBase adapter = null;

        try {
            Class<AdapterBase> clas = AdapterFactory.getClass(classname);
            if (clas == null) {
                adapter = null;
            } else {
                Constructor<AdapterBase> cons = clas.getConstructor(Map.class);
                adapter = cons.newInstance(param);
            }
        } catch (Exception e) {
            Log.e(e);
            adapter = null;
        }

        return adapter;
    }

    private static Class<AdapterBase> getClass(final String classname) {
        Class<AdapterBase> clas = null;

        try {
            clas = AdapterBase.class;
            Class<?> derived = Class.forName(classname);
            if (clas.isAssignableFrom(derived)) {
                // ensures the adapter offers a Map constructor
                derived.getConstructor(Map.class);
                // This unchecked cast holds because isAssignableFrom confirmed the subtype above.
                clas = (Class<AdapterBase>) derived;
            } else {
                clas = null;
            }
        } catch (Exception e) {
            // Lookup failures, such as an unknown class name, are logged at info level and
            // reported as null.
            Log.i(e);
            clas = null;
        }

        return clas;
    }
}
