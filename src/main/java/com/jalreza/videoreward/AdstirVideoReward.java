/*
 * Loads and shows rewarded video ads for one spot, using either a mediation adapter or a built-in
 * incentivized video player, depending on the type the server returns. Static init fetches the
 * Google Play ad ID, sends one initialization request and stores the parsed reply in a static
 * field shared by all instances, then runs each configured adapter class's static "init" on the UI
 * thread. Each instance's load starts a thread that waits for that shared reply, then requests a
 * distribution for its spot on the handler's thread, builds an adapter or player from it, and
 * forwards playback events to the listener. Failed distributions are retried with the failed
 * network excluded, and start, reward and click events send tracking GETs tagged with the
 * distribution's ids. The isPlaying flag is static, so one playing video blocks showRewardVideo on
 * every instance.
 */
package com.jalreza.videoreward;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideo;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;
import com.jalreza.videoreward.mediationadapter.AdapterBase;
import com.jalreza.videoreward.mediationadapter.AdapterFactory;
import com.jalreza.videoreward.mediationadapter.AdapterListener;
import com.jalreza.webview.MraidWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class AdstirVideoReward {
	
	/**
	 * Google Play ad ID set by initRequest's callback, shared by all instances; sent as "uid" with
	 * uid_type "google" only when non-null.
	 */
	static String adid;
	
	// for debug 
	public static int TEST = 0;

	/**
	 * Timeout passed to both HTTP helpers used here, for init, distribution and tracking requests
	 * alike.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * onFailed retries only while excludes holds fewer than this many entries, and each retry adds
	 * one entry, so one load call makes at most 10 reloads.
	 */
	private static final int MAX_RETRY_COUNT = 10;
	
	/**
	 * Type values compared against getType() of the init and distribution responses; both are also
	 * sent together in the "supports" parameter.
	 */
	private static final String VIDEO_REWARD_MEDIATION = "vrm"; 
	private static final String VIDEO_REWARD = "vr";
	
	/**
	 * Static, so setLocation or setAppVersion on any instance changes the parameters of every
	 * later request from all instances.
	 */
	private static Location location;
	private static String appVer;
	
	/**
	 * Static media user ID, sent as "muid" when set and passed to every adapter's static init.
	 */
	private static String userId = null;
	
	/**
	 * Set by init; it is the User-Agent header and the "ua" parameter of every request.
	 */
	static String userAgent;
	
	/**
	 * Null until init calls setEndPoint, so building any URL or tracking request needs init to
	 * have run first.
	 */
	private static EndPoint endPoint;

	/**
	 * One URL per server call: initialization, distribution, and the play, finish and click
	 * tracking hits.
	 */
	interface EndPoint {
		String Init();
		String Ad();
		String Impression();
		String Insentive();
		String Transition();
	}
	/**
	 * Chosen for any TEST value other than 2, 3 or 4, including the default 0.
	 */
	protected static class ProductionEndPoint implements EndPoint
	{
		
		public ProductionEndPoint()
		{
		}
		
		@Override
		public String Ad() {
			return "https://ad.videoads.example/video/reward/dist";
		}

		@Override
		public String Impression() {
			return "https://tr.videoads.example/video/reward/play";
		}

		@Override
		public String Insentive() {
			return "https://tr.videoads.example/video/reward/fin";
		}

		@Override
		public String Transition() {
			return "https://tr.videoads.example/video/reward/clk";
		} 
		@Override
		public String Init() {
			return "https://ad.videoads.example/video/reward/bs"; 
		}

	}
	/**
	 * Differs from production only in the distribution and init hosts; the three tracking URLs are
	 * the same.
	 */
	protected static class StageEndPoint implements EndPoint
	{
		
		public StageEndPoint()
		{
		}
		
		@Override
		public String Ad() {
			return "https://stage-ad.videoads.example/video/reward/dist";
		}

		@Override
		public String Impression() {
			return "https://tr.videoads.example/video/reward/play";
		}

		@Override
		public String Insentive() {
			return "https://tr.videoads.example/video/reward/fin";
		}

		@Override
		public String Transition() {
			return "https://tr.videoads.example/video/reward/clk";
		} 
		@Override
		public String Init() {
			return "https://stage-ad.videoads.example/video/reward/bs"; 
		}

	}
	
	/**
	 * Chosen when TEST is 3.
	 */
	protected static class TestEndPoint implements EndPoint
	{
		
		public TestEndPoint()
		{
		}
		@Override
		public String Ad() {
			return "https://test.videoads.example/test/video_reward/dist.php2";
		}

		@Override
		public String Impression() {
			return "https://test.videoads.example/test/video_reward/impl.php2";
		}

		@Override
		public String Insentive() {
			return "https://test.videoads.example/test/video_reward/inst.php2";
		}

		@Override
		public String Transition() {
			return "https://test.videoads.example/test/video_reward/trans.php2";
		}
		@Override
		public String Init() {
			return "https://test.videoads.example/test/video_reward/init.php2";
		}
		 
	}
	
	/**
	 * Chosen when TEST is 4; tracking goes to the stage tracking host while dist and init use the
	 * test host.
	 */
	protected static class MemberTestEndPoint implements EndPoint
	{

		public MemberTestEndPoint()
		{
		}
		
		@Override
		public String Ad() {
			return "https://test.videoads.example/test/video_reward/member_we.php2";
		}

		@Override
		public String Impression() {
			return "https://stage.tr.videoads.example/vr/play";
		}

		@Override
		public String Insentive() {
			return "https://stage.tr.videoads.example/vr/fin";
		}

		@Override
		public String Transition() {
			return "https://stage.tr.videoads.example/vr/clk";
		}
		@Override
		public String Init() {
			return "https://test.videoads.example/test/video_reward/member_init.php2";
		}
	}

	/**
	 * Replaced by resume(Activity) and pause(Activity), so later callbacks and requests use the
	 * most recent activity.
	 */
	private Activity activity;

	private String media_id;

	private int spot_no;

	private AdstirVideoRewardListener listener;

	private AdapterBase adapter;

	/**
	 * Last parsed distribution; its nid and gid form retry exclude entries and tracking query
	 * values, and the currency and amount getters read it.
	 */
	private AdstirVideoRewardDistResponse distResponse;
    
    /**
     * Entries of the form "nid|gid" for distributions that failed during the current load, sent
     * joined as excl_ids.
     */
    private ArrayList<String> excludes = new ArrayList<String>();

	private static boolean isPlaying = false;

	/**
	 * Created on the first VIDEO_REWARD distribution and reused by later ones; destroy releases it
	 * and sets it to null.
	 */
	private AdstirIncentivizedVideoAd incentivizedVideoAd;

	/**
	 * Written once per init by the HTTP callback and polled by each instance's runnable; null
	 * until init succeeds.
	 */
	static AdstirVideoRewardInitResponse initResponse;

	/**
	 * Makes no request; the static init must have run for load to get past its wait.
	 */
	public AdstirVideoReward(Activity activity, String media_id, int spot_no) {
        Log.d("Construct AdstirVideoReward");
		this.activity = activity;
		this.media_id = media_id;
		this.spot_no = spot_no;
	}
	
	/**
	 * Endpoint and user agent are set before the request because getInitializeUrl reads both.
	 */
	public static void init(Activity activity, String media_id, int[] spot_nos) {
		Log.d("AdstirVideoReward::init");
		setEndPoint();
		userAgent = Http.getUA(activity.getApplicationContext());
		initRequest( activity,  media_id,  spot_nos);
	}

	/**
	 * For example TEST = 3 gives TestEndPoint; any unlisted value falls back to production.
	 */
	private static void setEndPoint() {
		if(TEST == 2){
			endPoint = new StageEndPoint();
		}else if(TEST == 3){
			endPoint = new TestEndPoint();
		}else if(TEST == 4){
			endPoint = new MemberTestEndPoint();
		}else{
			endPoint = new ProductionEndPoint();
		}
	} 

	/**
	 * Resetting excludes gives each fresh load the full retry count; the runnable sleeps while
	 * polling, so it runs on its own thread.
	 */
	public void load() {
		excludes = new ArrayList<String>();
		Log.d("AdstirVideoReward::load");

		new Thread(runnable).start();
	}

	/**
	 * Unlike load, keeps excludes so the next distribution request skips every network that
	 * already failed.
	 */
	private void reload() {
		Log.d("AdstirVideoReward::reload");
		new Thread(runnable).start();
	}
	
	/**
	 *  初期化リクエストを送出します。
	 * @param activity アクティビティを設定します。
	 * @param media_id 広告配信を行う媒体IDを設定します。
	 * @param spot_nos	動画リワード広告を配信するスポット番号の集合を設定します。
	 */
	private static void initRequest(final Activity activity,
			final String media_id, final int[] spot_nos) 
	{
		// The request is built inside the ad-ID callback so the URL can carry the uid.
		GooglePlayId.getGooglePlayId(activity,new GooglePlayId.GooglePlayIdListenner(){
			@Override
			public void returnGooglePlayId(String adid) {
				AdstirVideoReward.adid = adid;
				
				String url = getInitializeUrl(activity, media_id, spot_nos);
				// With no URL, or later with a null response or a failed parse, initResponse stays
				// null and waiting instances fail when their poll times out.
				if (url != null) 
				{
					Log.d("url: " + url);
					
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("User-Agent", userAgent );			
					AdStirHttpClient http = new AdStirHttpClient(url, TIMEOUT,
							headers);
					AdStirHttpClient.AdStirHttpResponse response = http.get();

					if (response != null) {
						String result = response.getResponseBody();
						int code = response.getResponseCode();
						Log.d("AdstirVideoReward::init::GetOK");
						Log.d("AdstirVideoReward::init::adid->"+adid);
						// Only a 200 reply with a non-empty body is parsed; anything else is
						// logged.
						if (code == 200 && result != null
								&& result.length() > 0) {

							initResponse = AdstirVideoRewardInitResponse
									.getInitResponse(result);

							if (initResponse != null) 
							{								
								// Adapter initialization is posted to the UI thread.
								activity.runOnUiThread(new Runnable()
								{
									public void run() {
										AdstirVideoReward.initAdapter(activity,initResponse);
									}
								});
							} else {
								Log.e("Failed to initializing.");
							}
						} else {
							Log.e("Failed to initializing.");
						}
					}
				}
			
			}		
		});
	}

	/**
	 * Only for mediation responses: class names are collected as map keys to drop duplicates, so
	 * configs for A, A and B run A's and B's static init once each, each time with the full config
	 * list; the call order follows HashMap order.
	 */
	static void initAdapter(Activity activity,
			AdstirVideoRewardInitResponse initResponse) {
		if (initResponse.getType().equals(VIDEO_REWARD_MEDIATION)) 
		{
			ArrayList<AdstirVideoRewardConfig> configs = initResponse.getConfigs();
			
			Iterator<AdstirVideoRewardConfig> i = configs.iterator();
			HashMap<String,String>m = new HashMap<String, String>();
			while(i.hasNext())
			{
				AdstirVideoRewardConfig conf = i.next();				
				m.put(conf.getClassName(), null);
			}
			Set<String> keys = m.keySet();
			Iterator<String> j = keys.iterator();
			String method = "init";
			while(j.hasNext())
			{
				String className = j.next();
				Log.d("AdstirVideoReward::init::runStaticMethod::"+className);
				AdapterFactory.runStaticMethod("com.jalreza.videoreward.mediationadapter."+className, method,
						activity,configs,AdstirVideoReward.getMediaUserID());
			}
		}
	}

	/**
	 * The URL is built on the calling thread and the request runs in the AsyncTask background.
	 */
	private void getDist() {
		String url = getDistReceiveUrl(); 

		new AsyncTask<String, Void, AdStirHttpClient.AdStirHttpResponse>() {
			@Override
			protected AdStirHttpClient.AdStirHttpResponse doInBackground(
					String... params) {
				
				// Stored tracking URLs are sent first, on the background thread, before the
				// distribution request.
				AdapterBase.hitStoredTrackUrl(activity.getApplicationContext());
				
				Log.d(params[0]);
				Log.d("AdstirVideoReward::load::getDist");  
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", userAgent);
				AdStirHttpClient http = new AdStirHttpClient(params[0], TIMEOUT, headers);
				AdStirHttpClient.AdStirHttpResponse response = http.get();
				// A null response waits 1.5 s before onPostExecute calls onFailed, which spaces
				// out retries when the network is down.
				if(response == null) {
					try {
						Log.d("Wait 1500msec");
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						Log.e(e);
					}
				}
				return response;
			}

			@Override
			protected void onPostExecute(AdStirHttpClient.AdStirHttpResponse response) {
				if (response == null) {
					onFailed(spot_no);
				}else {
					String result = response.getResponseBody();
					int code = response.getResponseCode();
					AdstirVideoRewardListener c = getAdstirVideoRewardListener();

					// A 200 reply that parses to an enabled distribution goes to onReceive; an
					// unparseable or disabled one goes to onFailed and may retry, but other codes
					// such as 204 notify the listener directly with no retry.
					if (code == 200 && result != null && result.length() > 0) {

						Log.d("AdstirVideoReward::load::getDist::OK");

						distResponse = AdstirVideoRewardDistResponse.getDistResponse(activity, result);

						if (distResponse != null && distResponse.isEnable()) {
							onReceive(distResponse);

						} else {
							onFailed(spot_no);
						}
					} else {
						if (code == 204) {
							Log.d("AdstirVideoReward::load::getDist::NO_AD");
						} else {
							Log.d("AdstirVideoReward::load::getDist::SOMETHING_IS_WRONG");
						}
						if (c != null) {
							c.onFailed(spot_no);
						}
					}
					super.onPostExecute(response);
				}
			}
		}.execute(url);
	}

	/**
	 * Appends the current distribution's ids, e.g. ".../play" with gid 5, nid 7, rid "r", trk "t"
	 * becomes ".../play?gid=5&nid=7&rid=r&trk=t"; nothing is sent without a distribution, and the
	 * reply is only logged.
	 */
	private void sendRequest(String url) {
		if (distResponse != null) {
			url = String.format(Locale.getDefault(),
					"%s?gid=%d&nid=%d&rid=%s&trk=%s", url,
					distResponse.getGid(), distResponse.getNid(),
					distResponse.getRid(), distResponse.getTrk());

			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					Log.d(params[0]);
					return Http.getHttp(params[0], TIMEOUT, userAgent);
				}

				@Override
				protected void onPostExecute(String result) {
					if (result != null && result.length() > 0) {
						Log.i("Succeed to send.");
					} else {
						Log.e("Failed to send.");
					}
					super.onPostExecute(result);
				}
			}.execute(url);
		}
	}
	
	/**
	 * Joins the numbers with the separator and none after the last: ',' with {1, 2, 3} gives
	 * "1,2,3", and an empty array gives "".
	 */
	private static String implode(char s, int[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i != array.length - 1) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * A new random "cb" value on each call keeps every URL different; adid, userAgent, appVer and
	 * location are read from the static fields.
	 */
	static String getInitializeUrl(Activity activity, String media_id,
			int[] spot_nos) 
	{
		// set query params
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_id", media_id);
		params.put("spot_nos", implode(',', spot_nos));
		if (adid != null) {
			params.put("uid", adid);
			params.put("uid_type", "google");
		}

		params.put("sdk_ver", Integer.toString(MraidWebView.SDK_VER));
		params.put("osv", Build.VERSION.RELEASE);
		params.put("device", Build.MODEL);
		params.put("ua", userAgent);
		params.put("locale", Locale.getDefault().toString());
		params.put("cb", Integer.toString(new Random().nextInt()));
		params.put("supports", VIDEO_REWARD_MEDIATION + "," + VIDEO_REWARD);

		if (appVer != null) {
			params.put("app_ver", appVer);
		}

		if (location != null) {
			params.put("lat", String.valueOf(location.getLatitude()));
			params.put("long", String.valueOf(location.getLongitude()));
			params.put("acc", String.valueOf(location.getAccuracy()));
		}

		// The SIM operator string is split after three characters, e.g. "310026" gives mcc 310 and
		// mnc 26 because parseInt drops leading zeros; a short or non-numeric string throws, is
		// logged, and leaves mnc out.
		try {
			TelephonyManager tm = (TelephonyManager) activity
					.getApplicationContext().getSystemService(
							Activity.TELEPHONY_SERVICE);
			String opr = tm.getSimOperator();
			if (opr != null) {
				params.put("mcc",
						String.valueOf(Integer.parseInt(opr.substring(0, 3))));
				params.put("mnc", String.valueOf(Integer.parseInt(opr.substring(
						3, opr.length()))));
			}

		} catch (Exception e) {
			Log.d(e);
		}
		return Http.makeURL(endPoint.Init(), params);
	}

	/**
	 * Reads initResponse.getLid() without a null check; the runnable calls getDist only after
	 * seeing initResponse set.
	 */
	private String getDistReceiveUrl() {
		// set query params
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_id", media_id);
		params.put("spot_no", Integer.toString(spot_no));
		String muid = AdstirVideoReward.getMediaUserID();
		if (muid != null) {
			params.put("muid", AdstirVideoReward.getMediaUserID());
		}
		if (adid != null) {
			params.put("uid", adid);
			params.put("uid_type", "google");
		}

		params.put("sdk_ver", Integer.toString(MraidWebView.SDK_VER));
		
		// Excludes ["7|5", "9|2"] become "7|5,9|2"; with an empty list the parameter is left out.
		StringBuilder excl_ids_builder = new StringBuilder();
		for(String nid:excludes){
			excl_ids_builder.append(nid);
			excl_ids_builder.append(",");
		}
		String excl_ids = excl_ids_builder.toString();
		if(!excl_ids.isEmpty()){
			excl_ids = excl_ids.substring(0,excl_ids.length() - 1);//最後のカンマを除去
			params.put("excl_ids",excl_ids);
		}
		
		params.put("osv", Build.VERSION.RELEASE);
		params.put("device", Build.MODEL);
		params.put("ua", userAgent);
		params.put("locale", Locale.getDefault().toString());
		params.put("locale_id", String.valueOf(initResponse.getLid()));
		params.put("cb", Integer.toString(new Random().nextInt()));
		params.put("supports", VIDEO_REWARD_MEDIATION + "," + VIDEO_REWARD);

		if (appVer != null) {
			params.put("app_ver", appVer);
		}

		if (location != null) {
			params.put("lat", String.valueOf(location.getLatitude()));
			params.put("long", String.valueOf(location.getLongitude()));
			params.put("acc", String.valueOf(location.getAccuracy()));
		}

		try {
			TelephonyManager tm = (TelephonyManager) activity
					.getApplicationContext().getSystemService(
							Activity.TELEPHONY_SERVICE);
			String opr = tm.getSimOperator();
			if (opr != null) {
				params.put("mcc",
						String.valueOf(Integer.parseInt(opr.substring(0, 3))));
				params.put("mnc", String.valueOf(Integer.parseInt(opr.substring(
						3, opr.length()))));
			}

		} catch (Exception e) {
			Log.d(e);
		}

		return Http.makeURL(endPoint.Ad(), params);
	}

	public AdstirVideoRewardListener getAdstirVideoRewardListener() {
		return listener;
	}

	public void setAdstirVideoRewardListener(AdstirVideoRewardListener listener) {
		this.listener = listener;
	}

	/**
	 * The adapter is cleared first so showRewardVideo cannot play a previous distribution's
	 * adapter.
	 */
	private void onReceive(AdstirVideoRewardDistResponse distResponse) {
		adapter = null;

		if (distResponse.getType().equals(VIDEO_REWARD_MEDIATION)) 
		{
			// The adapter class is found by name in the mediation adapter package, then given
			// parameters, ad ID and the distribution before fetch.
			adapter = AdapterFactory
					.getAdapter("com.jalreza.videoreward.mediationadapter."
							+ distResponse.getMediationClassName());
			if (adapter != null) {

				adapter.setParameters(distResponse.getMediationParameters());
				adapter.setAdId(adid);
				adapter.setDistResponse(distResponse); //トラッキング用
				Log.d("AdstirVideoReward::load::getDist::onReceive::"+distResponse.getMediationClassName());
				adapter.fetch(activity, adapterListener, spot_no); 
			}

		} else if (distResponse.getType().equals(VIDEO_REWARD)) {
			// The listener is attached once and bound to this instance, so later distributions
			// reuse the same player and callbacks.
			if (incentivizedVideoAd == null) {
				incentivizedVideoAd = new AdstirIncentivizedVideoAd(activity);
				incentivizedVideoAd.setAdstirIncentivizedVideoAdListener(new AdstirIncentivizedVideoAdListener() {

					@Override
					public void onVideoStarted() {
						impression();
						AdstirVideoReward.this.onStart();
					}

					@Override
					public void onVideoCompleted() {
						AdstirVideoReward.this.onFinished(new AdstirVideoRewardResult());
					}

					@Override
					public void onShow() {
						resume();
					}

					@Override
					public void onIncentivized(boolean bSuccess) {// リワード取得
						if (bSuccess) {
							AdstirVideoReward.this.onReward();
						} else {
							AdstirVideoReward.this.onRewardCanceled();
						}
					}

					@Override
					public void onHide() {
						pause();
					}

					@Override
					public void onFetchedFailed(AdstirVideoIncentivizedError error) {
						AdstirVideoReward.this.onFailed(spot_no);
					}

					@Override
					public void onFetched(AdstirIncentivizedVideoAd ad) {
						AdstirVideoReward.this.onLoad(spot_no);
					}

					// Stored tracking URLs are sent on a new thread because this callback may run
					// on the UI thread, where network calls are not allowed.
					@Override
					public void onClose() {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								AdapterBase.hitStoredTrackUrl(activity.getApplicationContext());								
							}
						}).start();
						
						AdstirVideoReward.this.onClose();
					}
				});
			}

			// A VIDEO_REWARD distribution without a video goes down the retry path.
			AdstirVideo video = distResponse.getVideo();
			if (video != null) {
				incentivizedVideoAd.load(distResponse.getVideo());
			} else {
				onFailed(spot_no); 
			}

		}
	}

	/**
	 * With distResponse nid 7 and gid 5, the first failure adds "7|5" and reloads; once excludes
	 * holds 10 entries, or if no distribution was ever parsed, the listener gets onFailed instead.
	 */
	private void onFailed(int spot_no) {
		Log.d("AdstirVideoReward::onFailed::"+spot_no);
		if ( excludes.size() < MAX_RETRY_COUNT) {
			Log.d("AdstirVideoReward::RETRY::"+spot_no);
			if (distResponse != null) {
				excludes.add(distResponse.getNid()+ "|" + distResponse.getGid());
				reload();
				return;
			}
		}
		AdstirVideoRewardListener c = getAdstirVideoRewardListener();
		if (c != null) {
			c.onFailed(spot_no);
		}
	}

	/**
	 * Setting the static flag makes showRewardVideo ignore calls on every instance until finish,
	 * start failure, close or resume clears it.
	 */
	private void onStart() {
		isPlaying = true; 
		AdstirVideoRewardListener c = getAdstirVideoRewardListener();
		if (c != null) {
			c.onStart(spot_no);
		} 
	}

	private void onStartFailed(int spot_no) {
		isPlaying = false; 
		AdstirVideoRewardListener c = getAdstirVideoRewardListener();
		if (c != null) { 
			c.onStartFailed(spot_no);
		}
	}

	private void onFinished(AdstirVideoRewardResult result) {
		isPlaying = false;
		AdstirVideoRewardListener c = getAdstirVideoRewardListener();
		if (c != null) {
			c.onFinished(spot_no);
		}
	}

    /**
     * Only this callback is posted to the UI thread; the others call the listener on whatever
     * thread delivered the event.
     */
    private void onLoad(final int spot_no) {
        final AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
        if (listener != null) {
        		activity.runOnUiThread(new Runnable()
        		{
					
					@Override
					public void run() {
		            		listener.onLoad(spot_no);
					}
        		});
        }
    }

    private void onReward() {
    	AdstirVideoRewardListener c = getAdstirVideoRewardListener();
		if (c != null) { 
			c.onReward(spot_no);
		}
    }

    private void onRewardCanceled() {
    	AdstirVideoRewardListener c = getAdstirVideoRewardListener();
		if (c != null) {
			c.onRewardCanceled(spot_no); 
		}
    }

	private void onClose() {
		isPlaying = false;
		AdstirVideoRewardListener c = getAdstirVideoRewardListener();
		if (c != null) {
			c.onClose(spot_no); 
		}
	}

    private void impression() {
    	sendRequest(endPoint.Impression());
    }

    private void insentive() {
    	sendRequest(endPoint.Insentive());
    }

    private void transition() {
    	sendRequest(endPoint.Transition());
    } 

    /**
     * The adapter is preferred over the player; when a video is playing the call only logs.
     */
    public void showRewardVideo() {
        if(adapter != null && !isPlaying) {
        	Log.d("adapter:"+adapter +", isPlaying:"+isPlaying); 
        	adapter.show(spot_no);
        } else if(incentivizedVideoAd != null && !isPlaying) {
        	incentivizedVideoAd.show();
        } else {
        	Log.d("adapter:"+adapter +", isPlaying:"+isPlaying); 
        }
    }

    /**
     * Clears the shared isPlaying flag, so resuming any instance re-enables showRewardVideo
     * everywhere.
     */
    public void resume() {
    	AdstirVideoReward.isPlaying = false;
    	if (this.adapter != null)
    	{
    		adapter.resume(activity);
    	}
    }

    public void resume(Activity activity) {
    	this.activity = activity;
    	Log.d("AdstirVideoReward::resume");  

    	resume();
    }

    public void pause() {
        if(this.adapter != null)
        {
        	adapter.pause();
        }
    }

    public void pause(Activity activity) {
    	this.activity = activity;
    	Log.d("AdstirVideoReward::pause");  
        pause();
    }

    /**
     * Releases only the built-in player; a mediation adapter is left as it is.
     */
    public void destroy() {
        if(incentivizedVideoAd != null) {
            incentivizedVideoAd.destroy();
            incentivizedVideoAd = null;
        }
    }

    public void setLocation(Location location) {
		AdstirVideoReward.location = location;
	}

	public void setAppVersion(String app_ver) {
		AdstirVideoReward.appVer = app_ver;
	}
	
	public static void setMediaUserID(String muid) {
		userId = muid;
	} 
	public static String getMediaUserID() { 
		return userId;
	}
	
	/**
	 * Null before the first parsed distribution; afterwards it reflects the most recently parsed
	 * one.
	 */
	public String getRewardCurrency() {
		return distResponse == null ? null : distResponse.getCurrency();
	}
	
	public String getRewardAmount() {
		return distResponse == null ? null : distResponse.getAmount();
	} 
	
	/**
	 * Adds tracking before forwarding: start sends the impression, reward sends the finish hit,
	 * and a click sends the click hit.
	 */
	private AdapterListener adapterListener = new AdapterListener(){

		@Override
		public void onLoad(int spot_no) {
			AdstirVideoReward.this.onLoad(spot_no);
		}

		@Override
		public void onFailed(int spot_no) {
			AdstirVideoReward.this.onFailed(spot_no);
		}

		@Override
		public void onClicked() {
			AdstirVideoReward.this.transition();				
		}

		@Override
		public void onFinished(AdstirVideoRewardResult result) {
			AdstirVideoReward.this.onFinished(result); 
		}

		@Override
		public void onStart() {
			AdstirVideoReward.this.impression();
			AdstirVideoReward.this.onStart(); 
		}

		@Override
		public void onStartFailed(int spot_no) {
			AdstirVideoReward.this.onStartFailed(spot_no); 
		}
		
		@Override
		public void onReward() {
			AdstirVideoReward.this.insentive();
			AdstirVideoReward.this.onReward();
		}

		@Override
		public void onRewardCanceled() {
			AdstirVideoReward.this.onRewardCanceled();
		}

		@Override 
		public void onClose() {
			AdstirVideoReward.this.onClose();		}
		
	};

	/**
	 * Created with the constructing thread's Looper, so the instance must be built on a thread
	 * that has one; the code's comments expect the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Polls initResponse every 10 ms up to 1000 times, so a load waits about 10 s or more for init
	 * before reporting failure.
	 */
	private Runnable runnable = new Runnable(){ 

		// 初期化が無い、またはスポットが無い場合はonFailedを通知する
		private final Runnable failed = new Runnable() {
			public void run() {
				AdstirVideoRewardListener c = getAdstirVideoRewardListener();
				if (c != null) {
					c.onFailed(spot_no);
				}
			}
		};

		@Override
		public void run() {
			for(int i=0;i<1000;i++)
			{
				try {
					if(initResponse != null)
					{
						handler.post(new Runnable()
						{
							// UIスレッド動作となる
							public void run() {
								// A spot not listed in the init response fails at once without a
								// distribution request.
								if(initResponse.getSpotNos().contains(spot_no))
								{
									getDist();
								} else {
									failed.run();
								}
							}
						});
						return ;
					}
					Thread.sleep(10);
				} catch (InterruptedException e) { 
					Log.e(e);
				}
			}
			// Reached only when init never produced a response during the whole poll.
			handler.post(failed);
		}      
	}; 

}
