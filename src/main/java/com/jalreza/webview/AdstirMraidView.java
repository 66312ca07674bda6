/*
 * Shows ads in an MRAID-capable web view held inside a FrameLayout, and reloads them on a timer.
 * Settings come from constructor arguments or layout XML attributes, and setRefreshInterval
 * normalizes the interval. When the window becomes visible, start creates the web view and fetches
 * the advertising id. Then load builds a page with createHTML, whose JSON parameters and script
 * tags request the ad, and schedules repeat loads. Hiding, detaching or screen-off calls stop,
 * which destroys the web view and the scheduler, so each later start builds fresh ones.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirMraidView extends FrameLayout {

	/**
	 * Selects the page template in createHTML: 0 is the production page, 1 to 4 are test pages,
	 * and any other value yields an empty page.
	 */
	public static int TEST = 0;

	// FULLSCREEN, 320x50, 320x100, 300x250, 300x100
	public static class AdSize {
		/**
		 * Sentinel for either dimension, meaning the display size is used, read at call time.
		 */
		private static final int FULL = -1;
		public static final AdSize Size320x50 = new AdSize(320, 50);
		public static final AdSize Size300x250 = new AdSize(300, 250);
		public static final AdSize Size320x100 = new AdSize(320, 100);
		public static final AdSize Size300x100 = new AdSize(300, 100);
		public static final AdSize SizeFullScreen = new AdSize(FULL, FULL);
		
		private final int width;
		private final int height;
		
		public AdSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		/**
		 * Returns the fixed width in dips; for FULL it converts the current display width from
		 * pixels with Dip.pxToDip, reading it again on every call.
		 */
		public int getWidth(Activity activity) {
			int w;
			if (this.width != FULL) {
				w = this.width;
			} else {
				final Display display = activity.getWindowManager().getDefaultDisplay();
				w = Dip.pxToDip(activity, display.getWidth());
			}
			return w;
		}
		
		public int getHeight(Activity activity) {
			int h;
			if (this.height != FULL) {
				h = this.height;
			} else {
				final Display display = activity.getWindowManager().getDefaultDisplay();
				h = Dip.pxToDip(activity, display.getHeight());
			}
			return h;
		}
		
		/**
		 * True only when both dimensions are FULL; a size like (FULL, 50) stays inline but still
		 * takes the display width.
		 */
		public boolean fullscreen() {
			return (this.height == FULL) && (this.width == FULL);
		}
	}

	/**
	 * Callback base class with empty bodies, so callers override only the events they need; load
	 * relays the web view's events to it.
	 */
	public static class Listener {
		public void onDismissAdScreen(AdstirMraidView adstirMraidView) {}
		public void onLeaveApplication(AdstirMraidView adstirMraidView) {}
		public void onPresentAdScreen(AdstirMraidView adstirMraidView) {}
		public void init(AdstirMraidView adstirMraidView) {}
	}

	
	private final Activity activity;
	private final AdstirMraidView.AdSize adsize;
	
	private final String origin;
	private final String baseUrl;
	private final String mediaId;
	private final int spotNo;
	
	private MraidWebView wv;
	
	private AdstirMraidView.Listener listener = null;
	private String appendUA = null;
	
	/**
	 * Keeps start from running twice while an ad is already showing; stop clears it.
	 */
	private boolean isStart;
	/**
	 * Set for the SSP interval of -1: the view then schedules no local reloads but tells the
	 * server an interval of MIN_INTERVAL.
	 */
	private boolean mAdmob = false;
	private BroadcastReceiver receiver;

	public static final long NO_INTERVAL = 0;
	public static final long SSP_INTERVAL = -1;
	public static final long MIN_INTERVAL = 30;
	public static final long DEFAULT_INTERVAL = 60;
	/**
	 * Seconds between reloads after normalization by setRefreshInterval; 0 disables the local
	 * scheduler.
	 */
	private long mRefreshInterval = DEFAULT_INTERVAL;
	private ScheduledExecutorService schedulerRote;
	
	private Location location;

	
	/**
	 * Layout-inflation constructor; the context must be an Activity or the cast throws
	 * ClassCastException.
	 */
	public AdstirMraidView(Context context, AttributeSet attrs) {
		this((Activity)context, attrs, null, 0, null, DEFAULT_INTERVAL);
	}

	public AdstirMraidView(Activity activity, String media, int spot, AdstirMraidView.AdSize adsize) {
		this(activity, null, media, spot, adsize, DEFAULT_INTERVAL);
	}

	public AdstirMraidView(Activity activity, String media, int spot, AdstirMraidView.AdSize adsize, long interval) {
		this(activity, null, media, spot, adsize, interval);
	}

	private AdstirMraidView(final Activity activity, AttributeSet attrs, String media,
			int spot, AdstirMraidView.AdSize adsize, long interval) {
		super(activity, attrs);

		// XML attributes replace the arguments: media, spot, adsize as "width,height" and
		// refresh_interval.
		if (attrs != null) {
			// refresh_interval 0:no_refresh, 30-:refresh_sec -1:SSP(AdMob)
			
			media = attrs.getAttributeValue(null, "media");
			String spotStr = attrs.getAttributeValue(null, "spot");
			String adsizeStr = attrs.getAttributeValue(null, "adsize");
			String intervalStr = attrs.getAttributeValue(null, "refresh_interval");
			
			if (intervalStr != null) {
				interval = Long.parseLong(intervalStr);
			}
			
			if (adsizeStr != null) {
				String[] sp = adsizeStr.split(",");
				// An adsize string that is not exactly two comma-separated parts leaves adsize
				// null, and start then refuses to run.
				if (sp.length == 2) {
					final int width = Integer.parseInt(sp[0]);
					final int height = Integer.parseInt(sp[1]);
					adsize = new AdstirMraidView.AdSize(width, height);
				}
			}
			// A missing or non-numeric spot attribute makes parseInt throw NumberFormatException,
			// so inflation fails.
			spot = Integer.parseInt(spotStr);
		}
		
		Log.i("init");
		Log.i("MEDIA-ID:" + media);
		Log.i("SPOT-NO:" + spot);
		
		this.adsize = adsize;

		this.baseUrl = "http://android.sdk.adnetwork.example/";
		this.mediaId = media;
		this.spotNo  = spot;
		this.activity = activity;
		this.origin = activity.getPackageName();
		
		setRefreshInterval(interval);

		this.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
		

		// Starts cookie syncing and accepts cookies so the web view keeps ad-server cookies;
		// expired ones are dropped here.
		CookieSyncManager.createInstance(activity);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
	}
	
	/**
	 * Builds the ad page: app, spot, interval, MRAID mode, supported functions and device
	 * attributes go into a JSON object, embedded as adstir_vars ahead of the ad script. Call it
	 * only while wv is non-null, since the supported-functions list is read from it. A
	 * JSONException stops filling param and keeps whatever keys were already set.
	 */
	@SuppressWarnings("serial")
	private String createHTML(final Activity activity, String mediaId, int spotNo, String pkgName, String googleId, Long interval, final boolean mraid_fullscreen, String reloadParam, boolean video) {

		final JSONObject param = new JSONObject();
		try {
			param.put("ver", "3.0"); // AdstirRTB api version
			param.put("platform", "webview");
			param.put("origin", pkgName);
			param.put("app_id", mediaId);
			param.put("ad_spot", spotNo);
			param.put("video_support", video?1:0);
			if (googleId != null) { // 取得できなくても渡さなければOK
				param.put("id", "google");
				param.put("uid", googleId);
			}
			if (interval != null) {
				param.put("interval", interval.longValue());
			}
			// mraid_type is sent only when MraidWebView.mraidOn is true; a fullscreen ad picks
			// portrait or landscape from the current configuration.
			if (MraidWebView.mraidOn()) {
				if (mraid_fullscreen) {
					final Configuration config = activity.getResources().getConfiguration();
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						param.put("mraid_type", "interstitial_portrait");
					} else {
						param.put("mraid_type", "interstitial_landscape");
					}
				} else {
					param.put("mraid_type", "inline");
				}
			}
			param.put("sdk_vendor", "adstir");
			param.put("sdk_version", Integer.toString(MraidWebView.SDK_VER));
			// Anonymous JSONArray subclass whose initializer copies each entry of wv.SUPPORT; the
			// serial warning suppressed above comes from this subclass.
			param.put("supported_functions", new JSONArray(){{
				for (String s : wv.SUPPORT) {
					put(s);
				}
			}});
			if (reloadParam != null) {
				param.put("reload_parameter", reloadParam);
			}

			final JSONObject attr = new JSONObject();
			{
				if (location != null) {
					attr.put("lat", location.getLatitude());
					attr.put("long", location.getLongitude());
					attr.put("acc", location.getAccuracy());
				}
			
				attr.put("model", Build.MODEL);
				attr.put("osv", Build.VERSION.RELEASE);
				try {
					final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
					final String mccmnc = telephonyManager.getSimOperator(); // mcc = first 3 chars (Mobile Country Code) and mnc = the rest (Mobile Network Code)
					if (mccmnc != null) {
						// For example, "44010" gives mcc 440 and mnc 10. An empty or short
						// operator string makes substring or parseInt throw; the catch below
						// swallows that, so mcc and mnc are just omitted.
						attr.put("mcc", Integer.parseInt(mccmnc.substring(0, 3)));
						attr.put("mnc", Integer.parseInt(mccmnc.substring(3, mccmnc.length())));
					}
				} catch (Exception e) {
					Log.d(e);
				}				
			}
			param.put("attr", attr);
			
		} catch (JSONException e) {
		}
		final StringBuilder html = new StringBuilder();

		if (TEST==0) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\">var adstir_vars = ").append(param.toString()).append(";</script>");
			html.append("<script type=\"text/javascript\" src=\"https://js.adnetwork.example/js/ad.js?20120726\"></script>");
			html.append("</body>\n</html>");
		}else if (TEST==1) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\">var adstir_vars = ").append(param.toString()).append(";</script>");
			html.append("<script type=\"text/javascript\">adstir_vars.debug={url:{adtag:\"//test.adnetwork.example/sdk/nend.php2\",float:\"//js.adnetwork.example/js/ad_float.js\"}};</script>");			
			html.append("<script type=\"text/javascript\" src=\"http://test.adnetwork.example/test/ad.js\"></script>");
			html.append("</body>\n</html>");
		}else if (TEST==2) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\" src=\"http://test.adnetwork.example/tmp/mraidad.php2\"></script>");
			html.append("</body>\n</html>");
		}else if (TEST==3) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("</head>\n<body>");
			html.append("<iframe src=\"http://ad.fout.jp/5163/?ra=1187333\" style=\"border: 0px;\" width=\"320\" height=\"50\" frameborder=\"0\" scrolling=\"no\"></iframe>");
			html.append("</body>\n</html>");
		}else if (TEST==4) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='user-scalable=no, width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body { margin:0; padding:0;}</style>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\" src=\"http://test.adnetwork.example/sdk/expand.php2\"></script>");
			html.append("</body>\n</html>");
		}
		// The whole page, including location and advertising id, is written to the debug log.
		Log.d(html.toString());
		return html.toString();
	}
	
	/**
	 * Visibility drives the ad lifecycle: VISIBLE registers the screen receiver and starts
	 * loading, and any other state unregisters it and tears down.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			registerReceiver();
			start();
		} else {
			unregisterReceiver();
			stop();
		}
	}
	
	/**
	 * Same teardown as hiding, done before the superclass detaches.
	 */
	@Override
	protected void onDetachedFromWindow() {
		unregisterReceiver();
		stop();
		super.onDetachedFromWindow();
	}
	
	
	/**
	 * Unregisters any earlier receiver first, because VISIBLE may be reported more than once and a
	 * second registration would leave the first one registered.
	 */
	private void registerReceiver() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(intent.getAction());
				// Screen off stops. Screen on restarts only when no keyguard blocks input;
				// otherwise the USER_PRESENT broadcast after unlock restarts it.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					stop();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					KeyguardManager keyguardmanager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					if (keyguardmanager != null && !keyguardmanager.inKeyguardRestrictedInputMode()) {
						start();
					}
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					start();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		activity.registerReceiver(receiver, filter);
	}
	
	private void unregisterReceiver() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
	}
	
	/**
	 * Runs at most once per stop: creates the web view if needed, asks GooglePlayId for the
	 * advertising id, and loads on the UI thread when the id arrives.
	 */
	private void start() {
		Log.d("start");
		// Example: AdSize(320, 50), spot 3 and a media id pass; spot 0, a null media id or a
		// non-positive size return without setting isStart.
		if (adsize == null || adsize.getWidth(activity) <= 0 || adsize.getHeight(activity) <= 0 || spotNo <= 0 || mediaId == null) {
			// サイズ・メディア・スポットが不正な場合は呼び出し不許可
			return;
		}
		if (isStart) {
			return;
		}
		isStart = true;
		Log.d("start OK");
		
		// wv is non-null only between start and stop, so each start after a stop builds a new web
		// view.
		if (wv == null) {
			if (adsize.fullscreen()) {
				this.wv = new MraidWebView(activity, this, MraidWebView.Type.interstitial, adsize.getWidth(activity), adsize.getHeight(activity), false);
			} else {
				this.wv = new MraidWebView(activity, this, MraidWebView.Type.inline1, adsize.getWidth(activity), adsize.getHeight(activity), false);
			}
			// appendUA is applied only here, so setAppendUA takes effect only if called before the
			// web view is created.
			if (appendUA != null) {
				wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString() + " " + appendUA);
			}
			this.addView(wv);
		}
		
		GooglePlayId.getGooglePlayId(activity, new GooglePlayId.GooglePlayIdListenner() {
			@Override
			public void returnGooglePlayId(final String id) {
				try {
					// The callback may arrive off the UI thread, and load touches views, so it is
					// posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								load(id, null);
							} catch (Exception e) {
								Log.e(e);
							}
						}
					});
				} catch (Exception e) {
					Log.e(e);
				}
			}
		});
		
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	private void load(final String googleId, String reloadParam) {
		Log.d("load");
		
		if (wv == null) {
			return;
		}

		// Rebuilt on each load so its reload callback keeps the current googleId; each event goes
		// to the caller's listener only if one is set.
		wv.listener = new MraidWebView.Listener() {
			public void returnApp(){
				if (listener != null) {
					listener.onDismissAdScreen(AdstirMraidView.this);
				}
			}
			public void openOther(){
				if (listener != null) {
					listener.onLeaveApplication(AdstirMraidView.this);
				}
			}
			public void openModal(){
				if (listener != null) {
					listener.onPresentAdScreen(AdstirMraidView.this);
				}
			}
			public void mraidInit(){
				if (listener != null) {
					listener.init(AdstirMraidView.this);
				}
			}
			public void reload(String param) {
				load(googleId, param);
			}
		};
		
		// While the web view reports isDialog, the current page is kept and not reloaded; the
		// scheduler below is still set up.
		if (! wv.isDialog()) {
			final ConnectivityManager cm = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no connection this load is skipped, and the next scheduled load tries again.
			if (isConnected(cm)) {
				wv.stop();
				final String html = createHTML(activity, mediaId, spotNo, origin, googleId, getRefreshIntervalParam(), adsize.fullscreen(), reloadParam, wv.isVideoSupport());
				wv.loadHtml(baseUrl, html);
			}
		}
		// Created once per start: later loads see a non-null scheduler, and stop shuts it down and
		// clears it. Because the delay is fixed, the first reload comes one interval after this
		// load, for example 60 seconds with the default.
		if (this.schedulerRote == null && getRefreshInterval() > 0) {
			this.schedulerRote = Executors.newScheduledThreadPool(1);
			this.schedulerRote.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							load(googleId, null);
						}
					});
				}
			}, getRefreshInterval(), getRefreshInterval(), TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Clears wv before destroying it so that load calls still queued on the UI thread find null
	 * and return.
	 */
	private void stop() {
		Log.d("stop");
		isStart = false;
		final MraidWebView del = wv;
		wv = null;
		if (del != null) {
			del.stop();
			final ViewParent p = del.getParent();
			if ((p != null) && (p == this)) {
				this.removeView(del);
			}
			del.destroy();
		}
	    if (schedulerRote != null && !schedulerRote.isShutdown()) {
	        // shutdownNow cancels the pending run; a reload already posted to the UI thread can
	        // still run, but it finds wv null.
	        schedulerRote.shutdownNow();
	        schedulerRote = null;
	    }
	}

	/**
	 * Returns false without a manager or an active network; if the query throws, it assumes a
	 * connection so the load is still tried.
	 */
	private boolean isConnected(ConnectivityManager cm) {
		if (cm == null) {
			return false;
		}
		try {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				return ni.isConnected();
			}
		} catch (Exception e) {
			Log.e(e);
			return true;
		}
		return false;
	}

	public AdstirMraidView.Listener getListener() {
		return listener;
	}
	public void setListener(AdstirMraidView.Listener listener) {
		this.listener = listener;
	}


	public void setAppendUA(String uastring) {
		this.appendUA = uastring;
	}
	
	private long getRefreshInterval() {
		return mRefreshInterval;
	}

	private Long getRefreshIntervalParam() {
		// SSP mode sends MIN_INTERVAL; no refresh sends null, so createHTML omits the interval
		// key; otherwise the normalized interval is sent.
		return mAdmob ? Long.valueOf(MIN_INTERVAL) : NO_INTERVAL == mRefreshInterval ? null : Long.valueOf(mRefreshInterval);
	}
	
	/**
	 * 広告をリフレッシュする間隔を設定する。
	 * @param sec 広告をリフレッシュする間隔。
	 */
	private void setRefreshInterval(long sec) {
		// Normalization: -1 sets SSP mode with no local refresh, 45 stays 45, 10 is raised to 30,
		// and 0 or -5 becomes NO_INTERVAL.
		if (SSP_INTERVAL == sec) {
			mAdmob = true;
			mRefreshInterval = NO_INTERVAL;
		} else if (MIN_INTERVAL <= sec) {
			mAdmob = false;
			mRefreshInterval = sec;
		} else if (0 < sec) {
			mAdmob = false;
			mRefreshInterval = MIN_INTERVAL;
		} else {
			mAdmob = false;
			mRefreshInterval = NO_INTERVAL;
		}
		Log.d("Set RefreshInterval = " + mRefreshInterval);
	}
	
	/**
	 * Read on every createHTML call, so a new location applies from the next load.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}
}
