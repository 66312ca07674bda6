/*
 * Performs one GET built from a URL, a timeout and a header map, and packs the status code and the
 * body text into an AdStirHttpResponse. The constructor only stores its arguments. get() opens the
 * connection, applies the timeout to connecting and to reading, copies every header, reads the
 * body chosen by the status code, and disconnects in finally whenever a connection was opened.
 */
package com.jalreza.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * GET with headers that keeps the status code. Call get() off the UI thread.
 */
public class AdStirHttpClient {
	private final String url;
	/**
	 * Milliseconds, set separately as the connect timeout and as the read timeout.
	 */
	private final int timeoutMillis;
	private final HashMap<String, String> headers;

	public AdStirHttpClient(String aUrl, int aTimeoutMillis, HashMap<String, String> aHeaders) {
		this.url = aUrl;
		this.timeoutMillis = aTimeoutMillis;
		this.headers = aHeaders;
	}

	/**
	 * Returns null when no answer came (connection or read failure).
	 */
	public AdStirHttpResponse get() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			// headers must not be null; iterating null throws, and the catch turns that into a
			// null result.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			final int code = conn.getResponseCode();
			// エラー時の本文はerrorStreamから読む（無い場合はnull）
			final InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				final byte[] buf = new byte[1024];
				int size;
				while ((size = in.read(buf)) != -1) {
					out.write(buf, 0, size);
				}
				in.close();
			}
			// The body is decoded as UTF-8 whatever charset the server names; with no stream to
			// read, the body is the empty string, not null.
			return new AdStirHttpResponse(code, out.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("URL: " + url);
			Log.e(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static class AdStirHttpResponse {
		private final int responseCode;
		private final String responseBody;

		AdStirHttpResponse(int aResponseCode, String aResponseBody) {
			this.responseCode = aResponseCode;
			this.responseBody = aResponseBody;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public String getResponseBody() {
			return responseBody;
		}
	}
}
