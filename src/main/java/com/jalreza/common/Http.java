/*
 * Builds URLs and runs blocking HTTP GET and POST calls with a bounded wait. makeURL appends query
 * parameters encoded by encodeURIComponent. getHttp and getHttpPost run an HttpRunnable on a new
 * thread, wait for it with join up to the timeout, and then read whatever response the runnable
 * stored. A null result means the request failed, the wait ran out, or the calling thread was
 * interrupted. The TEST flag is shared mutable state that switches the URLs returned by the
 * report, config and interstitial methods.
 */
package com.jalreza.common;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class Http {
	// インスタンス化禁止
	private Http() {
	}

	/**
	 * The ADSTIR_* methods read this on every call, so changing it redirects later requests
	 * without rebuilding anything.
	 */
	public static boolean TEST = false;
	
	//設定取得
	public static final String ADSTIR_DOMAIN = "http://api.adsdk.example/";
	public static final String ADSTIR_TEST_DOMAIN = "http://test.adsdk.example/sdk/";
	public static final String ADSTIR_REPORT() {
		return TEST ?ADSTIR_TEST_DOMAIN + "report/" : ADSTIR_DOMAIN + "report/";
	}
	public static final String ADSTIR_SDKCONFIG() {
		return TEST ?ADSTIR_TEST_DOMAIN + "sc/" : ADSTIR_DOMAIN + "sc/";
	}
	public static final String ADSTIR_INTER() {
		return TEST ?ADSTIR_TEST_DOMAIN + "inter/" : ADSTIR_DOMAIN + "inter/";
	}
	
	//JavaScript encodeURIComponent 仕様
	public static String encodeURIComponent(String aString) {
		String result = null;
		try {
			// URLEncoder uses form encoding, so these replacements undo its escapes for ( ) ' ! ~
			// and turn spaces from + into %20. For example, "a b(c)" becomes "a%20b(c)". A literal
			// plus in the input is already %2B, so only spaces are affected.
			result = URLEncoder.encode(aString, "UTF-8")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\+", "%20")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support; if it were missing, the input
			// would be returned unencoded.
			result = aString;
		}
		return result;
	}

	//URL作成
	public static String makeURL(String aUrl, Map<String, String> aParam) {
		// ? が含まれていたら
		boolean initFd = true;
		if (aUrl.contains("?")) {
			initFd = false;
		}

		// SDKに渡されたURL作成
		StringBuilder urlStr = new StringBuilder();
		urlStr.append(aUrl);
		// Parameters appear in the map's iteration order, and an empty map returns the base URL
		// unchanged.
		for (Map.Entry<String, String> elem : aParam.entrySet()) {
			if (initFd) {
				urlStr.append("?");
				initFd = false;
			} else {
				urlStr.append("&");
			}
			urlStr.append(encodeURIComponent(elem.getKey()));
			urlStr.append("=");
			urlStr.append(encodeURIComponent(elem.getValue()));
		}
		return urlStr.toString();
	}

	/**
	 * Caches the user agent so that only the first getUA call pays for constructing a WebView.
	 */
	private static String uaString = null;
	public static String getUA(Context aContext) {
		//ユーザーエージェントの取得
		if (uaString == null) {
		    WebView webView = new WebView(aContext);
		    uaString =  webView.getSettings().getUserAgentString();
		}
		return uaString;
	}

	public static String getHttp(String aUrl, int aTimeoutSecond, String aUa) {
		//Http擬似通信
		//一応メインスレッドで処理しないために別スレッドで通信し、タイムアウトのうちまでウェイト
		//（タイムアウトになっても通信を完全に打ち切れるかは分からない。。）
		String response = null;
		try {
			HttpRunnable httpRun = new HttpRunnable(aUrl, aTimeoutSecond, aUa);
			Thread t = new Thread(httpRun);
			t.start();
			// A timeout of 0 makes join wait without limit, and 0 also disables the connect and
			// read timeouts. Otherwise, if the worker is still running when the wait ends,
			// getResponse returns null and the thread keeps going.
			t.join(aTimeoutSecond * 1000);
			response = httpRun.getResponse();
		} catch (InterruptedException e) {}
		return response;
	}

	public static String getHttpPost(String aUrl, int aTimeoutSecond, String aUa, String aData) {
		//Http擬似通信
		//一応メインスレッドで処理しないために別スレッドで通信し、タイムアウトのうちまでウェイト
		//（タイムアウトになっても通信を完全に打ち切れるかは分からない。。）
		String response = null;
		
		try {
			HttpRunnable httpRun = new HttpRunnable(aUrl, aTimeoutSecond, aUa, aData);
			
			Thread t = new Thread(httpRun);
			t.start();
			// This uses the same bounded wait as getHttp, so a slow POST may still complete after
			// this method has returned null.
			t.join(aTimeoutSecond * 1000);
			
			response = httpRun.getResponse();
			
		} catch (InterruptedException e) {}
		
		return response;
	}
	
	/**
	 * Performs one request; the constructor chosen fixes whether it is a GET or a form-encoded
	 * POST.
	 */
	private static class HttpRunnable implements Runnable {

		private final String url;
		private final int timeoutSecond;
		private final String ua;
		private final boolean post;
		private final String data;

		/**
		 * This is assigned only once, after reading ends, so callers see either null or the
		 * complete body.
		 */
		private String response;

		public HttpRunnable(String aUrl, int aTimeoutSecond, String aUa) {
			this.url = aUrl;
			this.timeoutSecond = aTimeoutSecond;
			this.ua = aUa;
			this.post = false;
			this.data = null;
		}

		public HttpRunnable(String aUrl, int aTimeoutSecond, String aUa, String aData) {
			this.url = aUrl;
			this.timeoutSecond = aTimeoutSecond;
			this.ua = aUa;
			this.post = true;
			this.data = aData;
		}

		@Override
		public void run() {
			String response = null;
			BufferedReader reader = null;

			try {
				URL urlValue = new URL(url);

				// urlに接続
				URLConnection conn = urlValue.openConnection();

				//タイムアウト設定
				conn.setConnectTimeout(timeoutSecond * 1000);
				conn.setReadTimeout(timeoutSecond * 1000);

				// Non-HTTP connections skip the user-agent and POST setup and are simply read.
				if (conn instanceof HttpURLConnection) {
					HttpURLConnection httpconn = (HttpURLConnection) conn;
					if (ua != null) {
						//User Agent　セット
						httpconn.setRequestProperty("User-Agent", ua);
					}
					
					// The body has to be written before getInputStream, because that call sends
					// the request.
					if (post) {
						//指定された時はPOST
						httpconn.setRequestMethod("POST");
						httpconn.setDoOutput(true);
						httpconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream os = httpconn.getOutputStream();
						OutputStreamWriter osw = new OutputStreamWriter(os);
						try {
							osw.write(data);
						} finally {
							osw.close();
							os.close();
						}
					}

				}

				// InputStreamReader
				//	InputStreamを文字列として読み取る
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuffer buf = new StringBuffer();
				String str;
				// readLine strips line terminators, so each line is ended again with \n. For
				// example, "a\r\nb" comes back as "a\nb\n".
				while ((str = reader.readLine()) != null) {
					buf.append(str);
					buf.append("\n");
				}
				response = buf.toString();

			} catch (Exception e) {
				Log.e("URL: " + url);
				Log.e(e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
			this.response = response;
		}

		public String getResponse() {
			return this.response;
		}
	}
}
