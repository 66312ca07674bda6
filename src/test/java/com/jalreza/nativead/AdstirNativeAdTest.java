/*
 * Drives AdstirNativeAd under Robolectric against a local AdServer that answers the routed ad
 * host. Each test scripts answers by path and loads through the load helper, which sets a
 * listener, calls getAd and spins Idle.until until either callback fires. It then checks the
 * recorded request, the response fields, the tracking hits, the click intent and the WebView
 * content. getBytesByUrl is checked on its own as a static call.
 */
package com.jalreza.nativead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.webkit.WebView;

import adserver.AdServer;

import com.jalreza.Idle;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdstirNativeAdTest {
	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = AdServer.start();
		// Requests to this host go to the local server, which records them for server.requests.
		server.route("ad.adnetwork.example");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private AdstirNativeAd ad() {
		// Media id media1 and spot 3 come back as the app_id and ad_spot_no parameters checked
		// below.
		return new AdstirNativeAd(activity, "media1", 3);
	}

	/** Runs getAd and gives the response, or null after onFailed. */
	private AdstirNativeAdResponse load(AdstirNativeAd ad) {
		final AtomicReference<AdstirNativeAdResponse> received = new AtomicReference<AdstirNativeAdResponse>();
		final AtomicBoolean done = new AtomicBoolean();
		ad.setListener(new AdstirNativeAdListener() {
			@Override
			public void onReceive(AdstirNativeAdResponse response) {
				received.set(response);
				done.set(true);
			}

			@Override
			public void onFailed() {
				done.set(true);
			}
		});
		ad.getAd();
		// Blocks until either callback has set done; after onFailed the response stays null, which
		// the failure tests rely on.
		Idle.until(done::get);
		return received.get();
	}

	@Test
	public void getAdSendsOptionsAndTracksTheAnswer() {
		// The imp list has an empty middle entry between two real URLs, to check that impression
		// skips it.
		server.answer("/nad", "{\"crtv\":{\"title\":\"Title\",\"desc\":\"Desc\",\"cta\":\"Install\","
				+ "\"icon\":\"http://ad.adnetwork.example/icon.png\",\"img\":\"http://ad.adnetwork.example/img.png\","
				+ "\"rate\":4.5,\"lp\":\"http://lp.adnetwork.example/\","
				+ "\"imp\":[\"http://ad.adnetwork.example/imp1\",\"\",\"http://ad.adnetwork.example/imp2\"],"
				+ "\"cl\":\"http://ad.adnetwork.example/click\"}}");
		server.answer("/imp1", "ok");
		server.answer("/imp2", "ok");
		final AdstirNativeAd ad = ad();
		ad.setSponsoredText("PR");
		ad.setTitleLength(20);
		ad.setImage(true);
		ad.setRating(true);
		final Location location = new Location("gps");
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		ad.setLocation(location);

		final AdstirNativeAdResponse response = load(ad);

		// Only the options set above are sent: native_icon and native_desc_l were never set and
		// are absent, while true flags go out as 1.
		final AdServer.Request request = server.requests("/nad").get(0);
		assertTrue(request.https);
		assertEquals("media1", request.param("app_id"));
		assertEquals("3", request.param("ad_spot_no"));
		assertEquals("PR", request.param("native_pr_text"));
		assertEquals("20", request.param("native_title_l"));
		assertEquals("1", request.param("native_img"));
		assertEquals("1", request.param("native_rate"));
		assertNull(request.param("native_icon"));
		assertNull(request.param("native_desc_l"));
		assertEquals("35.5", request.param("lat"));
		assertEquals("139.25", request.param("long"));

		assertEquals("Title", response.getTitle());
		assertEquals("Desc", response.getDescription());
		assertEquals("Install", response.getCta());
		assertEquals("http://ad.adnetwork.example/icon.png", response.getIcon());
		assertEquals("http://ad.adnetwork.example/img.png", response.getImage());
		assertEquals("http://lp.adnetwork.example/", response.getLandingPageUrl());
		assertEquals(4.5, response.getRating(), 0);

		// Clears earlier logs so the check below sees only what impression() logged.
		ShadowLog.clear();
		response.impression();
		assertEquals(1, server.requests("/imp1").size());
		assertEquals(1, server.requests("/imp2").size());
		// The empty entry is skipped, so no failed request is logged for it.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("URL: ")));

		// With a plain creative, click opens the cl URL through an ACTION_VIEW intent on the
		// activity.
		response.click();
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://ad.adnetwork.example/click", started.getDataString());
	}

	@Test
	public void answersWithoutCreativeFail() {
		// A JSON object without crtv and an empty body must both end in onFailed, seen here as a
		// null response.
		server.answer("/nad", "{\"other\":{}}");
		assertNull(load(ad()));
		server.answer("/nad", "");
		assertNull(load(ad()));
	}

	@Test
	public void externalCreativeRunsInWebView() throws Exception {
		// A crtv with ext_h markup plus impression and click scripts, which end up running in a
		// WebView.
		server.answer("/nad", "{\"crtv\":{\"title\":\"T\",\"ext_h\":\"<div id='ad'></div>\","
				+ "\"ext_imp_js\":\"imp();\",\"ext_cl_js\":\"clk();\"}}");
		final AdstirNativeAdResponse response = load(ad());
		// A click before any impression has no WebView to run in, and is dropped.
		response.click();
		Idle.until(() -> true);

		response.impression();
		Idle.until(() -> true);
		// The WebView is reached by reflection through the response's tracker field and its
		// webView field, so these names must match those classes.
		final Object run = field(response, "tracker");
		final WebView webView = (WebView) field(run, "webView");
		final String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// The impression page holds the markup followed by the impression script in a script tag.
		assertTrue(page, page.contains("<div id='ad'></div><script>imp();</script>"));

		response.click();
		Idle.until(() -> true);
		// The click script then runs in the same WebView as a javascript: URL wrapped in
		// try/catch.
		assertEquals("javascript:try{clk();}catch(e){}", shadowOf(webView).getLastLoadedUrl());
	}

	/**
	 * Reads a field declared on the object's own class by name; inherited fields are not found by
	 * getDeclaredField.
	 */
	private static Object field(Object owner, String name) throws Exception {
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void getBytesByUrlReadsDataAndHttpUrls() {
		server.answer("/bytes", "served");
		// Base64 and plain data URLs must give the same bytes, an http URL gives the served body,
		// and an ftp URL gives null.
		assertArrayEquals("Hello".getBytes(StandardCharsets.UTF_8),
				AdstirNativeAdResponse.getBytesByUrl("data:text/plain;base64,SGVsbG8="));
		assertArrayEquals("Hello".getBytes(StandardCharsets.UTF_8),
				AdstirNativeAdResponse.getBytesByUrl("data:text/plain,Hello"));
		assertArrayEquals("served".getBytes(StandardCharsets.UTF_8),
				AdstirNativeAdResponse.getBytesByUrl("http://ad.adnetwork.example/bytes"));
		assertNull(AdstirNativeAdResponse.getBytesByUrl("ftp://ad.adnetwork.example/bytes"));
	}
}
