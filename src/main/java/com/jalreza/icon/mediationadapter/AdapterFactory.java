/*
 * Creates mediation adapters by reflection from the med JSON's class field, returning null instead
 * of throwing on any failure.
 */
package com.jalreza.icon.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class AdapterFactory {

	public static AdapterBase getAdapter(JSONObject med) {
		AdapterBase adapter = null;
		try {
			// A class value of "Foo" loads com.jalreza.icon.mediationadapter.Foo; a missing field
			// is logged and gives null.
			String className = med.getString("class");
			adapter = getAdapter("com.jalreza.icon.mediationadapter." + className, med);
		} catch (Exception e) {
			Log.e(e);
		}
		return adapter;
	}

	/**
	 * 広告ネットワークのAdapterを取得する
	 */
	public static AdapterBase getAdapter(String classname, JSONObject med) {
		AdapterBase base = null;
		try {
			Class<AdapterBase> clas = getClass(classname);
			if (clas == null) {
				return base;
			}
			Constructor<AdapterBase> cons = clas.getConstructor(JSONObject.class);
			// Constructor failures, such as a missing id, surface as exceptions caught below,
			// returning null.
			base = cons.newInstance(med);
		} catch (Exception e) {
			Log.e(e);
		}
		return base;
	}

	/**
	 * Adapterクラスを取得する
	 */
	private static Class<AdapterBase> getClass(String classname) {
		Class<AdapterBase> baseClass = AdapterBase.class;
		Class<AdapterBase> clas = null;
		try {
			clas = (Class<AdapterBase>) Class.forName(classname);
			// Only AdapterBase subclasses with a public JSONObject constructor pass; otherwise
			// getConstructor throws and the class is rejected.
			if (!baseClass.isAssignableFrom(clas)) {
				return null;
			}
			clas.getConstructor(JSONObject.class);
		} catch (Exception e) {
			Log.i(e);
			return null;
		}
		return clas;
	}

}
