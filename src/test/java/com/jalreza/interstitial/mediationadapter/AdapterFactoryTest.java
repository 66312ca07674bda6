/*
 * Checks that AdapterFactory.getAdapter builds an adapter from a class name only when the class is
 * an AdapterBase with a Map constructor; a no-argument adapter, an unknown name and a non-adapter
 * class each give null.
 */
package com.jalreza.interstitial.mediationadapter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterFactoryTest {
	public static class WithMap extends AdapterBase {
		public WithMap(Map<String, String> param) {
			super(param);
		}

		@Override
		protected void fetch(Activity activity) {
		}
	}

	public static class WithoutMap extends AdapterBase {
		public WithoutMap() {
			super(null);
		}

		@Override
		protected void fetch(Activity activity) {
		}
	}

	@Test
	public void createsOnlyAdaptersWithAMapConstructor() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("key", "value");
		// assertSame shows the map reaches the adapter as the same instance, not a copy.
		assertSame(params, AdapterFactory.getAdapter(WithMap.class.getName(), params).getParameters());
		assertNull(AdapterFactory.getAdapter(WithoutMap.class.getName(), params));
		assertNull(AdapterFactory.getAdapter("com.jalreza.interstitial.mediationadapter.Missing", params));
		assertNull(AdapterFactory.getAdapter(HashMap.class.getName(), params));
	}
}
