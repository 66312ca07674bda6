/*
 * Creates mediation adapters by class name through reflection and caches one per name. It also
 * calls a named static initialiser on an adapter class, falling back to forceInit when that
 * signature is absent.
 */
package com.jalreza.videoreward.mediationadapter;

import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterFactory {
	/**
     * シングルトンインスタンスの管理用連想配列.
     */
	private static HashMap<String, AdapterBase> instances = new HashMap<String, AdapterBase>();
	
	/**
	 * Adapterのシングルトンインスタンス取得
	 * @param classname
	 * @return AdapterBase シングルトンインスタンス
	 */
	public static AdapterBase getInstance(String classname){
		// A failed creation stores null, which get still treats as absent, so the next call tries
		// again.
		AdapterBase adapter = instances.get(classname);
		if(adapter == null){
			adapter = getAdapter(classname);
			instances.put(classname, adapter);
		}
		return adapter;
	}
	
    /**
     * classnameからAdapterBaseを得る．
     * @param classname クラス名
     * @return classnameに対応したAdapterBaseのインスタンス．
     */
    public static AdapterBase getAdapter(String classname) {
        AdapterBase ret;
        try {
            // Every failure is logged and yields null: a class that isn't found, one that lacks a
            // public no-argument constructor, or one that isn't an AdapterBase (the unchecked cast
            // fails on assignment).
            Class<? extends AdapterBase> clas = (Class<? extends AdapterBase>) Class.forName(classname);
            if (clas == null) {
                ret = null;
            } else {
                Constructor<? extends AdapterBase> cons = clas.getConstructor();
                ret = cons.newInstance();
            }
        } catch (Exception e) {
            Log.e(e);
            ret = null;
        }
        return ret;
    }

	public static void runStaticMethod(String className, String methodName, Activity activity, ArrayList<AdstirVideoRewardConfig> configs, String mediaUserId) {
		try {
			Class<?> clazz = Class.forName(className);
			// Only a public static method with exactly (Activity, ArrayList, String) parameters
			// matches. Public statics inherited from AdapterBase count too, so a subclass without
			// its own init reaches AdapterBase.init, whose exception is caught below and logged
			// rather than reaching the fallback.
			Method method = clazz.getMethod(methodName, Activity.class, ArrayList.class, String.class);
			method.invoke(null, activity, configs, mediaUserId);
		} catch (NoSuchMethodException e) {
			Log.e(e);
			try {
				Class<?> clazz = Class.forName(className);
				// The fallback signature takes no activity.
				Method method = clazz.getMethod("forceInit", ArrayList.class, String.class);
				method.invoke(null, configs, mediaUserId);
			} catch (Exception _e) {
				Log.e(_e);
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
