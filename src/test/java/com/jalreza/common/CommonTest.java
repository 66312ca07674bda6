/*
 * Robolectric tests of the shared helpers: Http URL building and encoding, a POST through the
 * local AdServer, log-level filtering, and the Location parcel round trip. Each test stands alone,
 * and the log test restores the global level it changes.
 */
package com.jalreza.common;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Parcel;

import adserver.AdServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	@Test
	public void makeURLAppendsEncodedParameters() {
		// A LinkedHashMap keeps insertion order, which the expected query string depends on.
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a b", "x&y");
		params.put("c", "(it's)!~");
		// A space and & are percent-encoded, while ( ' ) ! ~ stay as they are.
		assertEquals("http://host.example/p?a%20b=x%26y&c=(it's)!~",
				Http.makeURL("http://host.example/p", params));
		// A URL that already has a query goes on with '&'.
		assertEquals("http://host.example/p?z=1&a%20b=x%26y&c=(it's)!~",
				Http.makeURL("http://host.example/p?z=1", params));
	}

	@Test
	public void encodeURIComponentFollowsJavaScript() {
		// Only letters, digits and - _ . ! ~ * ' ( ) stay unescaped, as with JavaScript's
		// encodeURIComponent; あ becomes the escapes of its three UTF-8 bytes.
		assertEquals("a%20b%2Bc%2F%3F%E3%81%82-_.!~*'()", Http.encodeURIComponent("a b+c/?あ-_.!~*'()"));
	}

	@Test
	public void getHttpPostSendsTheBodyAndReturnsTheAnswer() throws Exception {
		final AdServer server = AdServer.start();
		server.route("post.adsdk.example");
		server.answer("/p", "ok");
		assertEquals("ok\n", Http.getHttpPost("http://post.adsdk.example/p", 5, "ua", "x=1&y=2"));
		final AdServer.Request request = server.requests("/p").get(0);
		assertEquals("POST", request.method);
		assertEquals("x=1&y=2", request.body);
	}

	@Test
	public void logLevelFiltersEveryKind() {
		final int level = Log.getLogLevel();
		try {
			ShadowLog.clear();
			// At WARN the string and exception info calls and the debug call are dropped; only
			// warn and error reach the "AdSdk" tag, hence 2.
			Log.setLogLevel(android.util.Log.WARN);
			Log.i("info");
			Log.i(new Exception("info"));
			Log.d("debug");
			Log.w("warn");
			Log.e("error");
			assertEquals(2, ShadowLog.getLogsForTag("AdSdk").size());
		} finally {
			// The level is global, so it is restored even when the assertion fails, and other
			// tests keep their logging.
			Log.setLogLevel(level);
		}
	}

	@Test
	public void locationParcelableCarriesTheLocation() {
		final Location location = new Location("gps");
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		final Parcel parcel = Parcel.obtain();
		new LocationParcelable(location).writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before the written data can be read back.
		parcel.setDataPosition(0);
		final Location read = LocationParcelable.CREATOR.createFromParcel(parcel).location;
		// A delta of 0 demands exact equality, which works because 35.5 and 139.25 are exact in
		// binary.
		assertEquals(35.5, read.getLatitude(), 0);
		assertEquals(139.25, read.getLongitude(), 0);
		assertEquals("gps", read.getProvider());
	}
}
