/*
 * Hosts rich-media ad markup in a WebView and bridges it to native actions. The page sends
 * commands by calling alert with a prefixed JSON message, which the chrome client parses on the UI
 * thread and dispatches to the resize, modal dialog, browser, video, reload, close and
 * native-adapter handlers. Calls from native code to the page go through a per-load queue of
 * script snippets, sent one at a time and only after the page has sent init and finished loading.
 * Each loadUrl or loadHtml resets the mraid, loading and init flags and replaces the queue, so
 * snippets still waiting from the previous page are dropped. Modal display moves this view, or a
 * second instance, into a full-screen dialog that locks screen orientation, and a
 * configuration-change receiver registered while the window is visible reports new device sizes to
 * the page.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;
import com.jalreza.webview.mediationadapter.AdapterBase;
import com.jalreza.webview.mediationadapter.AdapterFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one ad page at a time; the second instance made by openModalNewWebView has
 * no parent view of its own and reports back through modalWebViewListener.
 */
public class MraidWebView extends WebView {
	// ---------------------------------------------------------
	/** SDKバージョン */
	public final static int SDK_VER = 20603;
	/** SDKバージョンの文字列表現 */
	public final static String SDK_VER_STRING = "2.6.3";
	/** テストモード */
	public static boolean TEST = false;
	/**
	 * JSライブラリのパスを返します<br>
	 * テストモードではテスト用のパスを返します
	 */
	public static String gerMraidJS(){
		// The same address is used both for the script tag in the awakeNative wrapper page and as
		// the source when a request for mraid.js is intercepted, so TEST switches both together.
		return TEST ? "https://test.mraidhost.example/tmp/mraidjs_android.php2" :
			"https://js.mraidhost.example/js/mraid_android.js";
	}	
    /**
     * サポート機能一覧
     */
    public static final String SUPPORT_DEFAULT[] = new String[]{ 
        "init",
        "useMraid",
        "resize",
        "openModalThisWebView",
        "openModalNewWebView",
        "openBrowser",
        "openVideo",
        "closeWebView",
        "reload",
        "awakeNative",
    };
    /** サポートしている機能一覧 */
    public ArrayList<String> SUPPORT = null;
	/** SDKバージョン取得 */
	public static String getSDKVersion(){
		return SDK_VER_STRING;
	}
	// ---------------------------------------------------------
	// 生成
	// ---------------------------------------------------------
	/**	アクティビティ */
	private final Activity activity;
	/** 親となるView */
	private final AdstirMraidView adstir;
	/** コンストラクタ */
	private MraidWebView(final Context context) throws Exception{
		// A context-only instance cannot be built: the super call runs and then the throw always
		// follows, so the final fields never need values on this path.
		super(context);
		throw new Exception();
	}
	/**
	 * コンストラクタ<br>
	 * @param context コンテキスト
	 * @param adstir 親ビュー
	 * @param type WebViewのタイプ
	 * @param w 横幅(dp)
	 * @param h 縦幅(dp)
	 * @param button 閉じるボタン表示
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public MraidWebView(final Activity context,
			final AdstirMraidView adstir,
			final Type type, final int w, final int h, 
			final boolean button){
		super(context);
		this.activity = context;
		this.adstir = adstir;
      	// The starting size in dp is kept so that stop() can shrink the view back after the page
      	// has resized it or opened it in a modal.
      	this.defaultH = h;
    	this.defaultW = w;
    	size(w, h);
		// Seeding shown with the current visibility means onLayout reports only real changes, not
		// a first spurious event.
		this.shown = isShown();
		// ハードウェアレイヤー
		if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 16){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}else if(Build.VERSION.SDK_INT >= 17){
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		// 自動再生
        if(Build.VERSION.SDK_INT >= 17){
        	// Lets page video start without a user tap, which inline video ads need.
        	getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
		// サポート機能作成
        buildSupport();
        // mraid ready 構築
        String str = "ready({";
        // For example, with type inline1, button true and 320 by 50 dp, this builds
        // ready({sdk:"20603",type:"inline1",customCloseButton:true,defaultWidth:320,defaultHeight:50,deviceWidth:…,deviceHeight:…,supportFunctions:[…]}).
        str = str + "sdk:\"" + SDK_VER + "\",";
        str = str + "type:\"" + type.toString() + "\",";
        str = str + "customCloseButton:" + (button ? "true" : "false") + ","; 
        str = str + "defaultWidth:" + w + ",";
        str = str + "defaultHeight:" + h + ",";
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	// Display sizes are converted from pixels to dp, so every size passed to the page uses the
    	// same unit as the sizes the page sends back to resize.
    	str = str + "deviceWidth:" + pxDip(display.getWidth()) + ",";
    	str = str + "deviceHeight:" + pxDip(display.getHeight()) + ",";
        // The anonymous JSONArray fills itself from SUPPORT in an instance initializer, so
        // buildSupport must already have run or this throws a NullPointerException.
        str = str + "supportFunctions:" + new JSONArray(){{
        	for(String s : SUPPORT){
        		put(s);
        	}
        }}.toString();
        str = str + "})";
        // The string is only built here; it is sent to the page later, when the page calls init.
        this.readyString = str;
		// 設定
		getSettings().setJavaScriptEnabled(true);
        // Multiple-window support is what routes window.open and target=_blank through
        // onCreateWindow below.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setSupportZoom(true);
        getSettings().setAppCacheEnabled(true);
        // 1024 * 1024 gives an application cache limit of 1 MiB.
        getSettings().setAppCacheMaxSize(1024 * 1024);
        // クライアント設定
        if(Build.VERSION.SDK_INT >= 11){
        	// The API 11 client adds interception of mraid.js requests on top of the shared URL
        	// handling.
        	setWebViewClient(new WebViewClientAPI11(this));
        }else{
        	setWebViewClient(new WebViewClientAPI10(this));
        }        
        setWebChromeClient(mWebChromeClient);
	}
	/** dpから pixelへ */
	private int dipPx(final int dp){
		return Dip.dipToPx(activity, dp);
	}
	/** pixelから dpへ */
	private int pxDip(final int px){
		return Dip.pxToDip(activity, px);
	}
	/** サイズ変更 */
	private void size(final int w, final int h){
		// Width and height arrive in dp and are stored as pixel layout params, so callers never
		// pass pixels.
		setLayoutParams(new FrameLayout.LayoutParams(dipPx(w), dipPx(h)));
	}
	/** サポート機能一覧の取得 */
	private void buildSupport(){
		// The list is rebuilt from scratch on each call: the default entries in order, then
		// inlineVideo only when a hardware layer is active.
		SUPPORT = new ArrayList<String>();
        for(String a : SUPPORT_DEFAULT){
        	SUPPORT.add(a);
        }
        if(isVideoSupport()){
            SUPPORT.add("inlineVideo");
        }
	}
	// ---------------------------------------------------------
	// Layout
	// ---------------------------------------------------------
	/** Viewに表示されているか  */
    private boolean shown = false;
    /**
     * Layout処理<br>
     * ・表示状態の更新する
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a change in visibility is reported. If init has not yet arrived, the snippet waits
        // in the queue; before any load the queue is null and the snippet is dropped.
        if(shown != isShown()){
            shown = !shown;
            if(shown){
                queueJS("setViewable(true)");
            }else{
                queueJS("setViewable(false)");
            }
        }
    }   
	// ---------------------------------------------------------
	// JS
    /**
     * JSからの呼び出しとログを受けるクライアント
     */
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        /**
         * コンソールログ
         */
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        	// Page console output is forwarded to the SDK log along with its source and line.
        	Log.d(message + " -- From line " + lineNumber + " of " + sourceID);
        }
        /** 
         * SDKからの呼び出し用alertにメッセージを混入させて呼び出す
         */
        @Override
        public boolean onJsAlert(WebView view, final String url, String message, JsResult result) {
        	// Every alert, with or without the prefix, is cancelled and reported as handled, so
        	// the user never sees an alert dialog.
        	Log.d(message);
            final String mraidurl = message;
            if(mraidurl.startsWith("adstir://")){
            	// The command runs on the UI thread because most handlers change views, dialogs or
            	// the page.
            	activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
	                    // Drops the nine-character scheme prefix. For example, the prefix followed
	                    // by {"function":"resize","parameters":["320","250"]} leads to resize(320,
	                    // 250).
	                    String mraidjson = mraidurl.substring(9);
		    	    	try{
							JSONObject json = new JSONObject(mraidjson);
		                    String command = json.getString("function");
		                    // The parameters array is read for every command, so a message without
		                    // it throws JSONException and is only logged, even for commands that
		                    // take no arguments.
		                    JSONArray parameters = json.getJSONArray("parameters");  
		                    if("init".equals(command)){
		                    	init();
		                    }else if("useMraid".equals(command)){
		                    	useMraid();
		                    }else if("resize".equals(command)){
		                    	// Numbers arrive as strings and are parsed here; a value that is
		                    	// not an integer throws NumberFormatException, which the generic
		                    	// catch logs.
		                    	int w = Integer.parseInt(parameters.getString(0));
		                    	int h = Integer.parseInt(parameters.getString(1));
		                    	resize(w, h);
		                    }else if("openModalThisWebView".equals(command)){
		                    	int w = Integer.parseInt(parameters.getString(0));
		                    	int h = Integer.parseInt(parameters.getString(1));
		                    	openModalThisWebView(w, h);
		                    }else if("openModalNewWebView".equals(command)){
		                    	int w = Integer.parseInt(parameters.getString(0));
		                    	int h = Integer.parseInt(parameters.getString(1));
		                    	// The third parameter is "1" for true and anything else for false;
		                    	// the fourth is the URL to load in the new view.
		                    	boolean b = "1".equals(parameters.getString(2));
		                    	openModalNewWebView(w, h, b, parameters.getString(3));
		                    }else if("openBrowser".equals(command)){
		                        openBrowser(parameters.getString(0));
		                    }else if("openVideo".equals(command)){
		                        openVideo(parameters.getString(0));
		                    }else if("closeWebView".equals(command)){
		                    	closeWebView();
		                    }else if("reload".equals(command)){
		                    	reload(parameters.getString(0));
		                    }else if("awakeNative".equals(command)){
		                    	// The whole array is passed on: awakeNative reads index 0 as the
		                    	// reload parameter and index 1 as the adapter description.
		                    	awakeNative(parameters);
		                    }
		    	    	}catch(JSONException e){
		    	    		Log.e(e);		    	    		
		        	    }catch(Exception e){
		        	    	Log.e(e);
		        	    } 
					}
            	});
            }
            result.cancel();
            return true;
        }
        /**
         * 新しいWindowを作成する
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                Message resultMsg) {
        	// Gives a requested new window a hidden zero-size WebView whose only job is to catch
        	// its first navigation and send that URL to an external browser.
        	Log.d("onCreateWindow");
            boolean result = false;
            try{
                if(
                        resultMsg.obj!= null && 
                        resultMsg.obj instanceof WebView.WebViewTransport){
                    final WebView iframeView = new WebView(activity);
                    iframeView.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,
                                String url) {
                            boolean result = false;
                            try{
                            	Log.d("onCreateWindow->shouldOverrideUrlLoading");
                            	// On the first URL the helper view is stopped, detached from its
                            	// clients and destroyed, then the URL opens outside the app;
                            	// returning true stops the helper from loading it.
                            	iframeView.stopLoading();
	                            iframeView.setWebChromeClient(null);
	                            iframeView.setWebViewClient(null);
	                            removeView(iframeView);
	                            iframeView.destroy();
	                            openBrowser(url);
	                            result = true;
                            }catch(Throwable e){
                            	Log.e(e);
                            }
                            return result;
                        }
                    });
                    iframeView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0,0,0));
                    WebView.WebViewTransport trans = (WebView.WebViewTransport)resultMsg.obj;
                    trans.setWebView(iframeView);
                    // Handing the view back through the transport message completes window
                    // creation; if the message carries no transport, result stays false and no
                    // window is created.
                    resultMsg.sendToTarget();
                    result = true;
                }
            }catch(Throwable e){
            	Log.e(e);
            }
            return result;
        }
    };
	// ---------------------------------------------------------
	// JS用関数
	// ---------------------------------------------------------
    private boolean mraid = false;
    /**
     * loading is true from the start of a load until onPageFinished; injectJS sends nothing while
     * it is set.
     */
    private boolean loading = false;
    /** 送信JSキュー */
    private Queue<String> sendJSList = null;
    /** 初期化済か */
    private boolean init = false;
    /** ダイアログに表示する2つ目のWebView */
    private MraidWebView modalWebView = null;
    /** 2ページ目の動作をこちらへ反映するリスナー */
    private final Listener modalWebViewListener = new Listener(){
		// Forwards the modal page's openOther and openModal to this view's listener; the modal's
		// mraidInit and reload requests are ignored here.
		@Override
		public void openOther() {
			if(listener != null){
				listener.openOther();
			}
		}
		@Override
		public void openModal() {
			if(listener != null){
				listener.openModal();
			}
		}
		@Override
		public void returnApp() {
			// When the modal page returns to the app, this page is told through its own queue.
			queueJS("returnInline1WV()");
		}
		@Override
		public void mraidInit() {}
		@Override
		public void reload(final String reloadparam) {}
    };
    /** ダイアログのリスナー */
    private final Runnable dialogListener = new Runnable(){
		@Override
		public void run() {
			// Run by the dialog after a back press closes it, so the inline page learns that the
			// modal has gone.
			queueJS("returnInline1WV()");
		}
    };
    /** ダイアログ */
    private Dialog dialog = null;
    /** アダプター */
    private AdapterBase adapter;
	//-------
	// 外からのアクセス
	//-------
    /** リスナー */
    public interface Listener{
    	/** 他の動作 */
    	void openOther();
    	/** モーダルビューで開く */
    	void openModal();
    	/** MRAIDのinitオブジェクトが呼ばれたとき */
    	void mraidInit();
    	/** リロードする */
    	void reload(String reloadparam);
    	/** 帰還 */
    	void returnApp();
    }
    /** リスナー */
    public Listener listener = null;
    /**
     * Mraidに対応しているか<br>
     * SDKバージョンHoneycombから対応
     */
	public final static boolean mraidOn() {
		// Honeycomb is API level 11, the same level at which the interception client is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
		return false;
	}
    /**
     * JS送信を書き込むキューに書き込む<br>
     * 実行時にはキューから順番に呼び出される
     * @param js JS
     */
    public void queueJS(final String js){
    	// With no queue, which is the case before any page load, the snippet is dropped, but
    	// injectJS still runs to drain anything already queued.
    	if(sendJSList != null){
    		sendJSList.add(js);
    	}
    	injectJS();
    }
    /**
     * JSをインジェクションする<br>
     * 初期化済で読み込み中でなければ実行される
     */
    @SuppressWarnings("deprecation") 
    public void injectJS(){
    	// Each posted run sends at most one snippet and then posts another run, so the queue
    	// drains in order over successive UI-thread passes. It stops when the queue is empty, init
    	// has not arrived or a page is loading; init and onPageFinished start it again.
    	activity.runOnUiThread(new Runnable(){
            /**
             * Viewにインジェクションされる<br>
             * キューから順番に取り出される
             */
			@Override
			public void run() {
            	// インジェクション可能か
				if(sendJSList == null || init != true || loading == true){
					return;
				}
            	// 送信JS取り出し
				String js = sendJSList.poll();
            	if(js != null){
                	// 送信
            		Log.d(js);
            		// For example, setViewable(true) is sent as
            		// javascript:window.adstir_mraid_connector.setViewable(true); through loadJS,
            		// so that sending it does not reset state.
            		loadJS("javascript:window.adstir_mraid_connector." + js + ";");
                    injectJS();
                }
			}
    	});
    }
    /**
     * URLを読み込む
     */
    @Override
    public void loadUrl(String url)
    {
    	// Any native adapter view is removed and the WebView is shown again, because the new page
    	// replaces whatever the adapter had displayed.
    	clearAdapter();
    	setVisibility(View.VISIBLE);
        mraid = false;
        // loading is set before the load starts so nothing is injected until onPageFinished, and
        // the new queue discards snippets meant for the old page.
        loading = true;
        init = false;
        sendJSList = new LinkedBlockingQueue<String>();
        super.loadUrl(url);
    }

    /**
     * HTMLを読み込む
     */
    public void loadHtml(String baseUrl, final String html) {
    	clearAdapter();
    	setVisibility(View.VISIBLE);
        mraid = false;
        loading = true;
        init = false;
        sendJSList = new LinkedBlockingQueue<String>();
        // Same reset as loadUrl; the markup is loaded with the given base URL, declared encoding
        // UTF8 and an empty history URL.
        super.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF8", "");
    }
    /**
     * JSを読み込む
     */
    @SuppressWarnings("deprecation") 
    public void loadJS(final String js){
        // Calls the WebView loader directly instead of the overridden loadUrl, which would clear
        // the queue and flags on every script call.
        super.loadUrl(js);
    }
    /**
     * MRAIDを使う
     */
    private void useMraid(){
        // Once set, shouldOverrideUrlLoading lets ordinary links load inside the WebView instead
        // of sending them to an external browser.
        mraid = true;
    }
    /**
     * 動画処理が可能かどうか
     */
    @SuppressLint("NewApi") 
    public boolean isVideoSupport(){
    	// True only when a hardware layer is set, which the constructor does on SDK 17 and above.
    	if(Build.VERSION.SDK_INT >= 11 &&
    			getLayerType() == WebView.LAYER_TYPE_HARDWARE){
    		return true;
    	}
    	return false;
    }
    /** 横幅 */
    private final int defaultW;
    /** 縦幅 */
    private final int defaultH;
    /** サイズ変更 */
    private void resize(int w, int h){
        // Besides resizing, this returns the view to the inline parent when there is one, destroys
        // any second WebView and dismisses any dialog, so a resize also closes the modal. The view
        // is removed from its current parent first because a view can have only one parent.
        size(w, h);
        if(adstir != null){
	        ViewParent p = getParent();
	        if(p != null && p instanceof ViewGroup){
	        	((ViewGroup)p).removeView(this);
	        }
	        adstir.addView(this);
        }
        // The field is cleared before destroy so that nothing reaches the modal view after it is
        // torn down.
        if(modalWebView != null){
            MraidWebView modal = modalWebView;
            ViewParent p = modal.getParent();
            if(p != null && p instanceof ViewGroup){
                ((ViewGroup)p).removeView(modal);
            }
            modalWebView = null;
            modal.destroy();
        }
        // The listener is told the app has been returned to before the dialog is dismissed and
        // forgotten, and isDialog() then reports false.
        if(dialog != null){
        	if(listener != null){
        		listener.returnApp();
        	}
            dialog.dismiss();
            dialog = null;
        }
    }
    /**
     * ネイティブのアダプタを使う
     * @param parameters
     * @throws JSONException
     */
    private void awakeNative(final JSONArray parameters) throws JSONException {
    	// ラッパー 文字列	
		final String h = "<!DOCTYPE HTML><html lang=\"ja\"><head><meta charset=\"UTF-8\">" +
				"<meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1.0\">" +
		           	 "<style type='text/css'>html, body{ margin:0;padding:0;}" +
				"body{text-align: center;}</style></head>" +
				"<script type=\"text/javascript\" src=\"" + gerMraidJS() + "\"></script>%s</body></html>";
		// The wrapper above loads the script library and puts the fallback markup where %s stands;
		// the adapter's params object is copied key by key into a string map.
		final HashMap<String, String> params  = new HashMap<String, String>();
		JSONObject adapterJson = parameters.getJSONObject(1);
		JSONObject paramsJson = adapterJson.getJSONObject("params");    // Dictionaryを展開
        final Iterator<?> keys = paramsJson.keys();
        while (keys.hasNext()) {
            final String key = (String) keys.next();
            params.put(key, paramsJson.getString(key));
        }        
    	// The class name from the page is given the adapter package prefix; a null adapter means
    	// the fallback markup is shown instead.
    	adapter = AdapterFactory.getAdapter("com.jalreza.webview.mediationadapter." + adapterJson.getString("class"), params);
    	// optString gives an empty string rather than null when index 0 is missing, so a later
    	// reload request then carries an empty string.
    	final String reloadParam = parameters.optString(0);
    	try{
    		if(adapter == null){
    	    	final String fallback = adapterJson.getString("fallback");
    	        // loadHtml resets flags and the queue as for any new page, so the fallback must
    	        // send init again before snippets flow.
    	        loadHtml(null, String.format(h, fallback));
    		}else{
    	   		// When an ad arrives the WebView is hidden and only the native view remains; on
    	   		// failure the adapter is dropped, the WebView is shown and a reload is requested.
    	   		// The ad view is added straight after fetch starts, to the inline parent, or to
    	   		// the dialog parent for a modal instance.
    	   		adapter.fetch(activity, new AdapterBase.AdapterListener() {
					@Override
					public void onReceived() {
						setVisibility(View.GONE);
					}
					@Override
					public void onFailed() {
						clearAdapter();
						setVisibility(View.VISIBLE);
						if(reloadParam != null){
			                reload(reloadParam);
						}
					}
					@Override
					public void onClicked() {
				    	if(listener != null){
		                   	listener.openOther();
		                }
					}
				});
    			// モーダルの新しいWebViewには親ビューが無いので、ダイアログ内の親に置く
    			(adstir != null ? adstir : (ViewGroup) getParent()).addView(adapter.getAdView());
    		}
   		}catch(Exception e){
    		// Any failure here, such as a missing fallback key or a modal with no parent, ends in
    		// a reload request and is logged.
    		if(reloadParam != null){
                reload(reloadParam);
    		}
    		Log.e(e);
    	}
    }
    /**
     * 消す
     */
    private void clearAdapter(){
		// Does nothing without an adapter; otherwise the ad view is detached from its parent
		// before the adapter is released and forgotten.
		if(adapter != null){
			ViewParent p = adapter.getAdView().getParent();
			if(p != null && p instanceof ViewGroup){
				((ViewGroup)p).removeView(adapter.getAdView());
			}
        	adapter.destoryImple();
			adapter = null;
		}
    }
    /**
     * ダイアログが表示されているかどうか
     * @return
     */
    public boolean isDialog(){
    	return dialog != null;
    }
    /**
     * 開始
     */
    private void init(){
    	// The flag is set before queueing, so the ready string goes first, then the current
    	// visibility, in that order; the listener hears of init afterwards.
    	init = true;
        queueJS(readyString);
        if(shown){
            queueJS("setViewable(true)");
        }else{
            queueJS("setViewable(false)");
        }
        if(listener != null){
        	listener.mraidInit();
        }
    }

    /** ready文字列 */
    private final String readyString;
    /** ダイアログでモーダルビュー */
    private void openModalThisWebView(int w, int h){
    	// The dialog moves this same view into its centred layout; resize or stop later puts it
    	// back into the inline parent.
    	dialog = new MraidDialog(activity, this, dialogListener);
        size(w, h);
        dialog.show();
        if(listener != null){
        	listener.openModal();
        }
    }
	/**
	 * ActivityでBroadcastReceiverを使うため
	 */
	private BroadcastReceiver receiver = null;
	/** ActivityでBroadcastReceiverを登録する */
	private void registerReceiver(){
		// Any earlier receiver is unregistered first, so repeated visibility events never leave
		// two receivers registered on the activity.
		if(receiver != null){
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
		receiver = new BroadcastReceiver(){
			@SuppressWarnings("deprecation")
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(intent.getAction());
				// After a configuration change, such as a rotation, the new display size is sent
				// to the page in dp.
				if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)){
			    	Display display = activity.getWindowManager().getDefaultDisplay();
			    	queueJS("setDeviceWidth(" + pxDip(display.getWidth()) + ")");
			    	queueJS("setDeviceHeight(" + pxDip(display.getHeight()) + ")");
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		activity.registerReceiver(receiver, filter);
	}
	/** ActivityでBroadcastReceiverの登録を解除する */
	private void unregisterReceiver(){
		if(receiver != null){
			activity.unregisterReceiver(receiver);
		}
		receiver = null;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// The receiver is registered only while the window is visible, so the page gets size
		// updates only while it can be seen.
		if(visibility == View.VISIBLE){
			registerReceiver();
		}else{
			unregisterReceiver();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Unregistering on detach covers the case where the view leaves the window without a
		// visibility change first.
		unregisterReceiver();
		super.onDetachedFromWindow();
	}
	/**
     * 新しいWebViewを作成してダイアログ表示する
     */
    private void openModalNewWebView(final int w, final int h, final boolean button, final String url){
        // The second view has no inline parent and is of type inline2; it is given the forwarding
        // listener before loading, so its callbacks reach this view from the start.
        modalWebView = new MraidWebView(activity, null, MraidWebView.Type.inline2, w, h, button);
        dialog = new MraidDialog(activity, modalWebView, dialogListener);
        modalWebView.listener = modalWebViewListener;
        modalWebView.loadUrl(url);
        modalWebView.size(w, h);
        dialog.show();
        if(listener != null){
        	listener.openModal();
        }
    }
    /** 他のアプリで開く */
    private void sendIntent(String intent, String url, String type){
    	// With no type only the data URI is set; startActivity throws ActivityNotFoundException
    	// when nothing can handle it, and the callers catch and log that.
    	Intent i = new Intent(intent);
    	if(type == null){
	        i.setData(Uri.parse(url));
    	}else{
	        i.setDataAndType(Uri.parse(url), type);
    	}
        activity.startActivity(i);
        if(listener != null){
        	listener.openOther();
        }
    }
    /** 
     * 他のアプリでブラウザで開く
     */
    private void openBrowser(String url){
    	// Giving the type text/html makes the chooser offer browsers rather than any app that
    	// claims the URL.
    	sendIntent(Intent.ACTION_VIEW, url, "text/html");
    }
    /**
     * 他のアプリでビデオで開く
     */
    private void openVideo(String url){
    	sendIntent(Intent.ACTION_VIEW, url, "video/mp4");
    }
    /**
     * 帰還の準備
     */
    public void closeWebView(){
    	// ストップ
    	stop();
    	// The page is cleared and resized before the listener hears that control returns to the
    	// app.
    	if(listener != null){
        	listener.returnApp();
        }
    }
    /** リロード（MRAID） */
    public void reload(final String reloadparam){
    	// No reload happens here; the request only goes to the listener, and without a listener it
    	// is dropped.
    	if(listener != null){
        	listener.reload(reloadparam);
        }
    }
    /** ストップ */
    public void stop(){
    	// Loading about:blank through the overridden loadUrl also clears the adapter and the
    	// queue, and resize back to the default size dismisses any dialog or second view.
    	stopLoading();
		loadUrl("about:blank");
		resize(defaultW, defaultH);
		stopLoading();
    }	
        
    /**
     * モーダル表示用ダイアログ
     */
    private static class MraidDialog extends Dialog{
    	/** 親のアクティビティ */
    	private final Activity activity;
    	/** 全画面のレイアウト */
    	private final FrameLayout fullLayout;
    	/** 中央寄せのレイアウト */
    	private final FrameLayout centerLayout;
    	/** WebView */
    	private final MraidWebView wv;
    	/** リスナー */
    	private final Runnable backPressed;
    	/** 向きのロック */
    	private int orientation = -100;
    	/** コンストラクタ */
    	public MraidDialog(Activity activity, MraidWebView wv, Runnable backPressed) {
    		// Builds a full-screen layout holding a centred wrap-content layout, then moves the
    		// WebView out of its current parent into the centre.
    		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
            fullLayout = new FrameLayout(activity);
            this.wv = wv;
            this.backPressed = backPressed;
            this.activity = activity;
            setContentView(fullLayout);
            centerLayout = new FrameLayout(activity);
            centerLayout.setLayoutParams(new FrameLayout.LayoutParams(
            		ViewGroup.LayoutParams.WRAP_CONTENT,
            		ViewGroup.LayoutParams.WRAP_CONTENT,
            		Gravity.CENTER));
            fullLayout.addView(centerLayout);
            ViewParent p = this.wv.getParent();
            if(p != null && p instanceof ViewGroup){
            	((ViewGroup)p).removeView(this.wv);
            }
            centerLayout.addView(wv);
            setOwnerActivity(activity);
            // onStart is called directly so the orientation is locked as soon as the dialog is
            // built; the -100 sentinel keeps a second onStart from overwriting the saved
            // orientation.
            onStart();
    	}
    	/**
    	 * 画面の向きを固定する
    	 */
    	@Override
    	protected void onStart() {
    		lockOrientation();
    	}
    	/**
    	 * 画面の向きの固定を解除する
    	 */
    	@Override
    	protected void onStop() {
    		unlockOrientation();
    	}
    	/**
    	 * 戻るキー
    	 */
    	@Override
    	public void onBackPressed(){
    		// The base call closes the dialog first; the callback then tells the inline page it
    		// has returned.
    		super.onBackPressed();
    		if(backPressed != null){
	    		backPressed.run();
    		}
    	}
    	/**
    	 * 画面の向きを固定する
    	 **/
    	private void lockOrientation() {
    		// -100 means nothing is saved yet, so only the first lock records the activity's own
    		// requested orientation.
    		if(orientation == -100){
    			orientation = activity.getRequestedOrientation();
    		}
    		// API18以上の端末
    		if (Build.VERSION.SDK_INT >= 18) {
    			// From API 18 the current orientation can be locked directly.
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    		}else{
	    		// Before API 18 the current orientation and display rotation are mapped to a fixed
	    		// orientation; for example portrait at ROTATION_180 gives REVERSE_PORTRAIT, and
	    		// landscape at ROTATION_90 gives LANDSCAPE.
	    		int activityOrientation = activity.getResources().getConfiguration().orientation;
	    		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	    	
	    		if(activityOrientation == Configuration.ORIENTATION_LANDSCAPE 
	    				&& rotation == Surface.ROTATION_0){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    		}
	    		
	    		if(activityOrientation == Configuration.ORIENTATION_LANDSCAPE
	    				&& rotation == Surface.ROTATION_180){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    		}
	    		
	    		if(activityOrientation == Configuration.ORIENTATION_PORTRAIT
	    				&& rotation == Surface.ROTATION_90){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	    		}
	    		
	    		if(activityOrientation == Configuration.ORIENTATION_PORTRAIT
	    				&& rotation == Surface.ROTATION_270){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		}
	    		
	    		if(activityOrientation == Configuration.ORIENTATION_PORTRAIT
	    				&& rotation == Surface.ROTATION_0){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		}
	    		
	    		if(activityOrientation == Configuration.ORIENTATION_PORTRAIT 
	    				&& rotation == Surface.ROTATION_180){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	    		}
	    		
	    		if(activityOrientation == Configuration.ORIENTATION_LANDSCAPE
	    				&& rotation == Surface.ROTATION_90){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			}
	    		
	    		if(activityOrientation == Configuration.ORIENTATION_LANDSCAPE
	    				&& rotation == Surface.ROTATION_270){
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    		}
    		}
    	}

    	/**
    	 * 画面の向きの固定を解除する
    	 **/
    	private void unlockOrientation() {
    			// Puts back the orientation saved at lock time, then resets the sentinel so the
    			// next lock records it again.
    			if(orientation != -100){
        			activity.setRequestedOrientation(orientation);
    			}
    			orientation = -100;
    	}
    }
    /**
	 * WebViewのタイプ
	 */
	public static enum Type{
		/** Interstitial */
		interstitial,
		inline1,
		/**
		 * inline2 is the type given to the second WebView made for openModalNewWebView; enum names
		 * go into the ready string as written.
		 */
		inline2
	}
    
    /**
     * WebViewClient(API10用)
     */
    private static class WebViewClientAPI10 extends WebViewClient{
    	/** 対象のWebView */
        protected final MraidWebView wv;
    	/** コンストラクタ */
    	public WebViewClientAPI10(MraidWebView wv) {
    		// Being nested in MraidWebView, the client reads and writes the view's private flags
    		// directly.
    		this.wv = wv;
    	}
    	/** 読み込み開始 */
        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        	wv.loading = true;
        }
        /** 読み込み後 */
        @Override
        public void onPageFinished(WebView view, String url) {
        	// Clearing the flag and calling injectJS restarts delivery of snippets queued while
        	// the page loaded.
        	wv.loading = false;
        	Log.d("onPageFinished");
        	wv.injectJS();
        }
        /**
         * tel:は発信画面、mailto:とsms:は送信画面で開く<br>
         * それ以外はMRAIDを使っていなければブラウザで開く
         */
        @SuppressWarnings("deprecation") 
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// tel: opens the dialer and mailto: or sms: the compose screen; any other URL goes to
        	// an external browser unless the page has sent useMraid, in which case false lets it
        	// load in place.
        	boolean result = false;
            if(url != null){
            	try{
            		if(url.startsWith("tel:")){
            			result = true;
		                wv.sendIntent(Intent.ACTION_DIAL, url, null);
            	    }else if(url.startsWith("mailto:") || url.startsWith("sms:")){
            			result = true;
		                wv.sendIntent(Intent.ACTION_SENDTO, url, null);
            	    }else{
	            		if(!wv.mraid){
		            		wv.openBrowser(url);
		            		result = true;
		            	}
	        	    }
	            }catch(Throwable e){
	            	Log.e(e);
	            }
            }
            return result;
        }
    }
    /**
     * WebViewClient(API11用)
     */
    @TargetApi(11)
    private static class WebViewClientAPI11 extends WebViewClientAPI10{
    	/** コンストラクタ */
    	public WebViewClientAPI11(MraidWebView wv) {
    		super(wv);
    	}
        /** 
         * アクセスインターセプト<br>
         * mraid.jsへのリクエストはJSライブラリの内容を返す(最大3回試行)
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // Requests ending in /mraid.js are answered with the library fetched from
            // gerMraidJS(), with up to three tries; after three failures res stays null and the
            // WebView loads the original request itself.
            Log.d("shouldInterceptRequest" + url);
            WebResourceResponse res = null;
            if(url != null && url.endsWith("/mraid.js")){
                int count = 0;
                while(count < 3 && res == null){
                    count++;
                    try {
                        // This network fetch runs in the interception callback, which WebView
                        // calls off the UI thread.
                        res = new WebResourceResponse("text/javasctipt", "utf-8", (new URL(gerMraidJS())).openConnection().getInputStream());
                    } catch (MalformedURLException e) {
                        Log.e(e);
                    } catch (IOException e) {
                        Log.e(e);
                    }
                }
            }else{
                // Every other request is left to the default handling.
                res = super.shouldInterceptRequest(webView, url);
            }
            return res; 
        }
    }
}
