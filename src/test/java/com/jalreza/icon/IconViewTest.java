/*
 * Robolectric tests that drive IconView against the local AdServer. Each test builds a view,
 * routes the host of the URL that view would request, sets the answer and attaches the view so
 * that window visibility starts its requests, then waits with Idle.until for a page or adapter
 * view. The tests cover an HTML answer, a mediated adapter and its failure, the repeat schedule
 * when an adapter fails inside fetch, and a view built from attributes.
 */
package com.jalreza.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.jalreza.Idle;
import com.jalreza.icon.mediationadapter.FakeIconAdapter;

import java.net.URI;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconViewTest {
	/**
	 * An answer whose "html" string becomes the body of the shown page.
	 */
	private static final String HTML = "{\"html\":\"<b>icon</b>\"}";
	private AdServer server;
	private Activity activity;
	private String path;

	@Before
	public void setUp() throws Exception {
		server = AdServer.start();
		// Robolectric marks windows visible only when asked, and the view starts when its window is.
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.areWindowsMarkedVisible");
	}

	/** Routes the host the view asks (taken from its URL), answers its path and shows the view. */
	private IconView show(String answer) throws Exception {
		final IconView view = new IconView(activity, "media1", 3, 2);
		// getUrl(null) is called only to learn the host and path this view will request.
		final String url = view.getUrl(null);
		server.route(url);
		path = URI.create(url).getPath();
		server.answer(path, answer);
		activity.setContentView(view);
		return view;
	}

	private static FrameLayout layout(IconView view) {
		// The view's first child is the inner layout, whose own first child is the WebView that
		// page reads.
		return (FrameLayout) view.getChildAt(0);
	}

	private static String page(IconView view) {
		final WebView webView = (WebView) layout(view).getChildAt(0);
		// Null until loadDataWithBaseURL has run on the WebView, which the tests use as the sign
		// that an answer was shown.
		return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsHtmlAnswer() throws Exception {
		final IconView view = show(HTML);
		Idle.until(() -> page(view) != null);

		// The failure message is the page itself, so a mismatch prints what was loaded.
		assertTrue(page(view), page(view).contains("<body><b>icon</b></body>"));
		assertEquals(View.VISIBLE, layout(view).getChildAt(0).getVisibility());
		final AdServer.Request request = server.requests(path).get(0);
		assertEquals("media1", request.param("symbol"));
		assertEquals("3", request.param("space_no"));
		assertEquals("2", request.param("slot"));
		assertEquals(activity.getPackageName(), request.param("origin"));
	}

	@Test
	public void adapterShowsAndItsFailureExcludesItsNetwork() throws Exception {
		FakeIconAdapter.last = null;
		final IconView view = show("{\"adtype\":\"med\",\"med\":{\"class\":\"FakeIconAdapter\",\"id\":7}}");
		Idle.until(() -> FakeIconAdapter.last != null && FakeIconAdapter.last.getAdView() != null
				&& FakeIconAdapter.last.getAdView().getParent() != null);
		final FakeIconAdapter adapter = FakeIconAdapter.last;
		assertSame(layout(view), adapter.getAdView().getParent());
		// While the adapter's view is shown, the WebView is GONE.
		assertEquals(View.GONE, layout(view).getChildAt(0).getVisibility());
		// The first request excludes no network; after the failure, the next request must name the
		// adapter's id 7.
		assertNull(server.requests(path).get(0).param("exclude_network"));

		// The answer switches to HTML before the adapter fails, so the request that follows ends
		// in a page that Idle.until can wait for.
		server.answer(path, HTML);
		adapter.fail();
		Idle.until(() -> page(view) != null);
		assertEquals("7", server.requests(path).get(1).param("exclude_network"));
		// After the failure the adapter's view is taken out of the layout.
		assertNull(adapter.getAdView().getParent());
	}

	@Test
	public void adapterFailingInFetchLeavesOneChainOfRequests() throws Exception {
		FakeIconAdapter.failInFetch = true;
		show("{\"adtype\":\"med\",\"med\":{\"class\":\"FakeIconAdapter\",\"id\":7}}");
		for (int count = 2; count <= 5; count++) {
			// Waits until the last answer is shown and the next request is waiting for its time.
			Idle.until(() -> shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 60000);
			assertEquals(count, server.requests(path).size());
			// Moving the paused looper's clock on 60 s runs the delayed request.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		}
		// The second request is the one sent after the failure in fetch, so it names network 7.
		assertEquals("7", server.requests(path).get(1).param("exclude_network"));
	}

	@Test
	public void xmlWithoutMediaMakesNoRequest() throws Exception {
		// A view built from an attribute set with no media settings is attached first; it must
		// send nothing, so the server sees only the one request from the view shown next.
		activity.setContentView(new IconView(activity, Robolectric.buildAttributeSet().build()));
		final IconView view = show(HTML);
		Idle.until(() -> page(view) != null);
		assertEquals(1, server.requests().size());
	}
}
