package com.jalreza.ad;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;

/**
 * Requests an ad while its window is visible and shows the HTML that makeHTML gives in a WebView.
 * Subclasses build the request URL and turn the answer into HTML; while started, a new request
 * follows every interval.
 */
public abstract class BaseAdView extends FrameLayout {
	private static final int TIMEOUT = 10;

	/** Holds the ad: the WebView, and the views that subclasses add. */
	protected final FrameLayout layout;
	/** Read by getUrl when set. */
	protected Location location;

	private final WebView webView;
	private boolean center = false;
	/** Seconds between requests; 0 requests once. */
	private long interval = 60;
	/**
	 * Counts starts and stops, so an answer that arrives after a stop or a restart is dropped and
	 * only one chain of requests runs.
	 */
	private int round = 0;
	private boolean started = false;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			request();
		}
	};

	public BaseAdView(Context context) {
		this(context, null);
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		layout = new FrameLayout(context);
		addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView = new WebView(context);
		webView.setBackgroundColor(0);
		// A link tapped in the ad opens in the browser, not inside the view.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent.send(getContext(), android.content.Intent.ACTION_VIEW, url, null);
				return true;
			}
		});
		webView.setVisibility(View.GONE);
		layout.addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			start();
		} else {
			stop();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	protected void start() {
		if (started || getWindowVisibility() != VISIBLE) {
			return;
		}
		started = true;
		round++;
		request();
	}

	protected void stop() {
		started = false;
		round++;
		removeCallbacks(next);
	}

	/**
	 * The id lookup and the request run off the UI thread; the answer is handed to makeHTML on it.
	 */
	private void request() {
		final int current = round;
		final String ua = Http.getUA(getContext());
		GooglePlayId.getGooglePlayId(getContext(), new GooglePlayId.GooglePlayIdListenner() {
			@Override
			public void returnGooglePlayId(String gid) {
				final String response = Http.getHttp(getUrl(gid), TIMEOUT, ua);
				post(new Runnable() {
					@Override
					public void run() {
						if (current != round) {
							return;
						}
						show(makeHTML(response));
						// makeHTML may have restarted the view, which began a chain of its own.
						if (interval > 0 && current == round) {
							postDelayed(next, interval * 1000);
						}
					}
				});
			}
		});
	}

	/**
	 * null shows nothing new; "" means an adapter shows the ad, so the WebView is hidden.
	 */
	private void show(String html) {
		if (html == null) {
			return;
		}
		if (html.length() == 0) {
			webView.setVisibility(View.GONE);
		} else {
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			webView.setVisibility(View.VISIBLE);
		}
	}

	protected abstract String getUrl(String gid);

	/**
	 * Wraps an HTML fragment in a page, centred when isCenter().
	 */
	protected String makeHTML(String response) {
		return "<!DOCTYPE HTML><html><head><meta charset='UTF-8'>"
				+ "<meta name='viewport' content='width=device-width, initial-scale=1.0'>"
				+ "<style type='text/css'>html, body{ margin:0; padding:0;}"
				+ (center ? " body{ text-align: center;}" : "") + "</style></head><body>"
				+ response + "</body></html>";
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setCenter(boolean center) {
		this.center = center;
	}

	public boolean isCenter() {
		return center;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
