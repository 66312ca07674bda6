/*
 * Robolectric tests for AdstirMraidView and its mediation custom event. show() attaches a view
 * with a listener that records each callback in events, then waits until the view's first child
 * WebView has had page data loaded. vars() reads the adstir_vars JSON out of that page, and send()
 * feeds script commands in as alerts, so show() must come before either helper. Tests check the
 * page variables, command handling, native adapters with fallback, custom event parameter errors,
 * and refresh intervals.
 */
package com.jalreza.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.jalreza.Idle;
import com.jalreza.webview.mediationadapter.FakeNativeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdstirMraidViewTest {
	private static final AdstirMraidView.AdSize SIZE = AdstirMraidView.AdSize.Size320x50;
	/**
	 * Holds listener names as strings, plus Views and error codes from the custom event listener;
	 * tests index into it by arrival order, and JUnit gives each test a fresh, empty list.
	 */
	private final List<Object> events = new ArrayList<Object>();
	private Activity activity;

	@Before
	public void setUp() {
		// Robolectric marks windows visible only when asked, and the view loads while its window is.
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Detaching stops the view and its refresh timer.
		activity.setContentView(new FrameLayout(activity));
		System.clearProperty("robolectric.areWindowsMarkedVisible");
	}

	/** Shows the view in the activity and gives its WebView once the ad page is loaded. */
	private MraidWebView show(AdstirMraidView view) {
		view.setListener(new AdstirMraidView.Listener() {
			@Override
			public void init(AdstirMraidView v) {
				events.add("init");
			}

			@Override
			public void onLeaveApplication(AdstirMraidView v) {
				events.add("leave");
			}

			@Override
			public void onPresentAdScreen(AdstirMraidView v) {
				events.add("present");
			}

			@Override
			public void onDismissAdScreen(AdstirMraidView v) {
				events.add("dismiss");
			}
		});
		activity.setContentView(view);
		// Waits until the view has a first child whose last loadDataWithBaseURL is not null; the
		// cast assumes that child is a MraidWebView.
		Idle.until(() -> view.getChildCount() > 0 && page((MraidWebView) view.getChildAt(0)) != null);
		return (MraidWebView) view.getChildAt(0);
	}

	private static String page(MraidWebView wv) {
		// Null until data has been loaded, which keeps show()'s wait condition false until then.
		return shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	private static JSONObject vars(MraidWebView wv) throws Exception {
		final String page = page(wv);
		// 18 is the length of "var adstir_vars = ", so start lands on the JSON's first character;
		// if the marker is absent, indexOf gives -1 and start becomes 17, which breaks the parse.
		final int start = page.indexOf("var adstir_vars = ") + 18;
		// The JSON ends at the first ";</script>" after start, so its values must not contain that
		// sequence.
		return new JSONObject(page.substring(start, page.indexOf(";</script>", start)));
	}

	/** Sends an adstir:// command as the page's script does, through an alert. */
	private static void send(MraidWebView wv, String function, String parameters) {
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, "",
				"adstir://{\"function\":\"" + function + "\",\"parameters\":" + parameters + "}", new JsResult(r -> {
				}));
	}

	@Test
	public void loadsPageAndAnswersCommands() throws Exception {
		final AdstirMraidView view = new AdstirMraidView(activity, "media", 3, SIZE);
		final MraidWebView wv = show(view);
		final JSONObject vars = vars(wv);
		assertEquals("media", vars.getString("app_id"));
		assertEquals(3, vars.getInt("ad_spot"));
		// Built without an interval argument, the view gives the page 60.
		assertEquals(60, vars.getLong("interval"));

		send(wv, "init", "[]");
		assertEquals(Arrays.asList("init"), events);
		send(wv, "openBrowser", "[\"http://lp.adnetwork.example/\"]");
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://lp.adnetwork.example/", started.getDataString());
		// Order so far is init at 0, leave at 1, and present at 2 after the next command.
		assertEquals("leave", events.get(1));
		send(wv, "openModalThisWebView", "[\"300\",\"250\"]");
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("present", events.get(2));
		send(wv, "closeWebView", "[]");
		assertFalse(dialog.isShowing());
		// Closing the modal puts the same WebView back under the view.
		assertSame(view, wv.getParent());
		assertEquals("dismiss", events.get(events.size() - 1));
	}

	@Test
	public void awakeNativeUsesAdapterOrFallback() throws Exception {
		final AdstirMraidView view = new AdstirMraidView(activity, "media", 3, SIZE);
		final MraidWebView wv = show(view);
		// No adapter is found for the class named Missing, so the fallback markup is appended just
		// before </body>.
		send(wv, "awakeNative", "[\"r1\",{\"class\":\"Missing\",\"fallback\":\"<p id='fb'></p>\",\"params\":{}}]");
		assertTrue(page(wv), page(wv).contains("<p id='fb'></p></body>"));

		// Cleared so that an instance left from earlier cannot satisfy the asserts below.
		FakeNativeAdapter.last = null;
		send(wv, "awakeNative", "[\"r2\",{\"class\":\"FakeNativeAdapter\",\"params\":{\"unit\":\"u1\"}}]");
		final FakeNativeAdapter adapter = FakeNativeAdapter.last;
		assertEquals("u1", adapter.param("unit"));
		assertSame(view, adapter.getAdView().getParent());
		// While the adapter's view is shown, the WebView is hidden.
		assertEquals(View.GONE, wv.getVisibility());

		// A failing adapter is removed and the page is reloaded with the reload parameter.
		adapter.fail();
		assertNull(adapter.getAdView().getParent());
		assertEquals(View.VISIBLE, wv.getVisibility());
		// The reload carries the failed request's id, here r2.
		assertEquals("r2", vars(wv).getString("reload_parameter"));

		// In a modal new web view, which has no parent view, the adapter's view goes beside it.
		send(wv, "openModalNewWebView", "[\"300\",\"250\",\"0\",\"http://lp.adnetwork.example/\"]");
		// Inside the dialog's content, the first child's first child is the container that holds
		// the new WebView at index 0.
		final ViewGroup modal = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		final MraidWebView modalWebView = (MraidWebView) modal.getChildAt(0);
		send(modalWebView, "awakeNative", "[\"r3\",{\"class\":\"FakeNativeAdapter\",\"params\":{}}]");
		assertSame(modal, FakeNativeAdapter.last.getAdView().getParent());
		assertEquals(View.GONE, modalWebView.getVisibility());
		FakeNativeAdapter.last.fail();
		assertNull(FakeNativeAdapter.last.getAdView().getParent());
	}

	@Test
	public void customEventGivesViewOrErrorCode() throws Exception {
		final AdstirWebViewMediationAdapter adapter = new AdstirWebViewMediationAdapter();
		final CustomEventBannerListener listener = new CustomEventBannerListener() {
			@Override
			public void onAdLoaded(View view) {
				events.add(view);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				events.add(errorCode);
			}
		};
		final AdSize size = new AdSize(320, 50);
		// Valid parameters and an Activity, so the loaded view lands at events index 0.
		adapter.requestBannerAd(activity, listener, "media,3", size, null, null);
		// Without a spot after the comma, the request is invalid.
		adapter.requestBannerAd(activity, listener, "media", size, null, null);
		// The spot x is not a number, so the request is invalid.
		adapter.requestBannerAd(activity, listener, "media,x", size, null, null);
		// The application context is not an Activity, which gives an internal error.
		adapter.requestBannerAd(activity.getApplicationContext(), listener, "media,3", size, null, null);
		assertEquals(Arrays.asList(AdRequest.ERROR_CODE_INVALID_REQUEST, AdRequest.ERROR_CODE_INVALID_REQUEST,
				AdRequest.ERROR_CODE_INTERNAL_ERROR), events.subList(1, 4));

		// The view from the first request is shown like any other.
		final JSONObject vars = vars(show((AdstirMraidView) events.get(0)));
		assertEquals("media", vars.getString("app_id"));
		assertEquals(3, vars.getInt("ad_spot"));
		// The custom event asks for no refresh of the view's own.
		assertFalse(vars.has("interval"));
	}

	@Test
	public void refreshIntervalsShownToPage() throws Exception {
		// An interval of 10 reaches the page as 30.
		assertEquals(30, vars(show(new AdstirMraidView(activity, "media", 3, SIZE, 10))).getLong("interval"));
		// The SSP value sends the minimum to the page.
		assertEquals(30, vars(show(new AdstirMraidView(activity, "media", 3, SIZE, AdstirMraidView.SSP_INTERVAL)))
				.getLong("interval"));
	}
}
