/*
 * Parses one ad creative from a JSON response into display fields and a tracker that fires
 * impressions and clicks, and loads icon or image bytes in the background. getAdResponse reads the
 * "crtv" object, copies the optional text fields, and picks one of two Run implementations: one
 * sends GET requests to impression URLs and opens a click URL, the other renders the supplied HTML
 * and scripts in a hidden WebView created on the main looper. The public click, impression and
 * destroy methods pass through to that tracker. getBytesByUrl fetches http, https or data URLs
 * into memory and backs both the ImageView binders and the listener-based byte loaders, which run
 * on new threads.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import net.iharder.Base64;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirNativeAdResponse{
    
    /**
     * Passed to Http.getHttp for each impression request; that method decides its unit.
     */
    private static final int IMPTIMEOUT = 60;
    /**
     * Seconds; getBytesByUrl multiplies by 1000 for the connect and read timeouts, giving 60000 ms
     * each.
     */
    private static final int IMAGETIMEOUT = 60;
    
    /**
     * Set only by getAdResponse, to one of its two Run implementations; click, impression and
     * destroy do nothing while it is null.
     */
    private Run tracker = null;
    
    /**
     * These stay null when the matching key is absent from "crtv", so callers must check each
     * getter's result.
     */
    private String icon = null;
    private String image = null;
    private String cta = null;
    private String landingPageUrl = null;
    private String title = null;
    private String description = null;
    /**
     * Stays 0 when "rate" is absent, so a zero rating and a missing one look the same.
     */
    private double rating = 0;
    
    /**
     * Private, so instances come only from getAdResponse.
     */
    private AdstirNativeAdResponse(){}
    
    /**
     * Builds a response from the "crtv" object. Returns null when "crtv" is missing, when neither
     * the tracking-URL fields nor the ext_ fields are present, or when the JSON is malformed. The
     * context and ua are kept by the tracker for later calls.
     */
    static AdstirNativeAdResponse getAdResponse(
            final Context context,
            String jsonstring,
            final String ua
    ) {
        try {
            JSONObject jsonall = new JSONObject(jsonstring);
            // A payload without "crtv" yields null rather than an empty response.
            if (!jsonall.has("crtv")) {
                return null;
            }
            JSONObject json = jsonall.getJSONObject("crtv");
            AdstirNativeAdResponse response = new AdstirNativeAdResponse();

            if (json.has("icon")) {
                response.icon = json.getString("icon");
            }
            if (json.has("img")) {
                response.image = json.getString("img");
            }
            if (json.has("lp")) {
                response.landingPageUrl = json.getString("lp");
            }
            if (json.has("title")) {
                response.title = json.getString("title");
            }
            if (json.has("desc")) {
                response.description = json.getString("desc");
            }
            if (json.has("cta")) {
                response.cta = json.getString("cta");
            }
            if (json.has("rate")) {
                response.rating = json.getDouble("rate");
            }

            // The tracking-URL form wins when both sets of keys are present. An empty "cl" falls
            // through to the ext_ check: with "imp" and "cl":"" plus all three ext_ keys the
            // WebView tracker is built, and without the ext_ keys the result is null.
            if (json.has("imp") && json.has("cl") && json.getString("cl").length() > 0) {
                final ArrayList<String> urllist = new ArrayList<String>();
                // getJSONArray and getString throw JSONException if "imp" is not an array, and the
                // outer catch turns that into a null result for the whole ad.
                final JSONArray impjson = json.getJSONArray("imp");
                for (int i=0; i<impjson.length(); i++) {
                    final String imp = impjson.getString(i);
                    urllist.add(imp);
                }
                final String[] implist = urllist.toArray(new String[0]);
                final String cl = json.getString("cl");
                response.tracker = new Run() {

                    @Override
                    public void imp() {
                        // Each call sends every non-empty URL again, so a second impression call
                        // repeats the requests. Empty entries are skipped: ["", "u"] sends one
                        // request.
                        for (String url: implist) {
                            if (!"".equals(url)) {
                                Http.getHttp(url, IMPTIMEOUT, ua);
                            }
                        }
                    }

                    @Override
                    public void click() {
                        // Opens cl as a view intent with a text/html type through the helper,
                        // using the context captured at parse time.
                        Intent.send(
                                context,
                                android.content.Intent.ACTION_VIEW,
                                cl,
                                "text/html"
                        );
                    }

                    @Override
                    public void destroy() {}

                };
            } else if (
                    json.has("ext_h") &&
                    json.has("ext_cl_js") &&
                    json.has("ext_imp_js")
            ) {
                final String html = json.getString("ext_h");
                final String cljs = json.getString("ext_cl_js");
                final String impjs = json.getString("ext_imp_js");
                response.tracker = new Run() {

                    // Read and written only inside runnables posted to the main looper, which
                    // keeps imp, click and destroy ordered against each other.
                    WebView webView = null;

                    @Override
                    public void imp() {
                        // WebView calls must run on the main thread, so creation is posted to the
                        // main looper. Each call destroys the WebView of an earlier call and builds
                        // a new one, so click() and destroy() reach the latest one.
                        new Handler(context.getMainLooper()).post(new Runnable(){
                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.destroy();
                                }
                                webView = new WebView(context);
                                // Navigations are not loaded in the ad WebView. Each URL is handed
                                // to Intent.send, and returning true stops the WebView from
                                // loading it. If sending throws, false lets the WebView load the
                                // URL itself.
                                webView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(
                                            WebView iframeView,
                                            String url
                                    ) {
                                        boolean result = true;
                                        try {
                                            Log.d(
                                                    "WebViewClient->shouldOverrideUrlLoading"
                                            );
                                            Intent.send(
                                                    context,
                                                    android.content.Intent.ACTION_VIEW,
                                                    url,
                                                    "text/html"
                                            );
                                        } catch (Throwable t) {
                                            Log.e(t);
                                            result = false;
                                        }
                                        return result;
                                    }
                                });
                                webView.setWebChromeClient(new WebChromeClient() {
                                    // Called when the page opens a new window, which the settings
                                    // below allow. Instead of showing that window, the code hands
                                    // back a throwaway WebView whose only job is to catch the new
                                    // window's first URL.
                                    public boolean onCreateWindow(
                                            WebView webview,
                                            boolean isDialog,
                                            boolean isUserGesture,
                                            Message resultMsg
                                    ) {
                                        boolean result = false;
                                        Log.d("onCreateWindow");
                                        try {
                                            if (
                                                    resultMsg.obj != null &&
                                                    resultMsg.obj instanceof WebView.WebViewTransport
                                            ) {
                                                final WebView iframeView = new WebView(
                                                        context
                                                );
                                                iframeView.setWebViewClient(
                                                        new WebViewClient() {
                                                            @Override
                                                            public boolean shouldOverrideUrlLoading(
                                                                    WebView iframeView,
                                                                    String url
                                                            ) {
                                                                boolean result = true;
                                                                try {
                                                                    Log.d(
                                                                            "onCreateWindow" + 
                                                                            "->shouldOverrideUrlLoading"
                                                                    );
                                                                    // The first navigation of the new window tears it
                                                                    // down before the URL is sent out: it is stopped,
                                                                    // both clients are unhooked, and it is destroyed, so
                                                                    // the window never shows content. Clearing the
                                                                    // clients before destroy keeps further callbacks
                                                                    // from reaching them.
                                                                    iframeView.stopLoading();
                                                                    iframeView.setWebChromeClient(
                                                                            null
                                                                    );
                                                                    iframeView.setWebViewClient(
                                                                            null
                                                                    );
                                                                    iframeView.destroy();
                                                                    Intent.send(
                                                                            context,
                                                                            android.content.Intent.ACTION_VIEW,
                                                                            url,
                                                                            "text/html"
                                                                    );
                                                                } catch (Throwable t) {
                                                                    Log.e(t);
                                                                    result = false;
                                                                }
                                                                return result;
                                                            }
                                                        }
                                                );
                                                // Zero size at origin 0,0; this code never adds it
                                                // to a layout.
                                                iframeView.setLayoutParams(
                                                        new AbsoluteLayout.LayoutParams(
                                                                0, 0, 0, 0
                                                        )
                                                );
                                                WebView.WebViewTransport transport = 
                                                        (WebView.WebViewTransport) resultMsg.obj;
                                                transport.setWebView(iframeView);
                                                // Delivering the message hands iframeView to the
                                                // WebView as the new window, and returning true says
                                                // a window was supplied. When obj is not a
                                                // WebViewTransport, result stays false and no window
                                                // is created.
                                                resultMsg.sendToTarget();
                                                result = true;
                                            } 
                                        } catch (Throwable t) {
                                            Log.e(t);
                                        }
                                        return result;
                                    }
                                });
                                // Scripting is needed for both impjs and the click script. The two
                                // window settings route window.open and similar calls into
                                // onCreateWindow above.
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                webView.getSettings().setSupportMultipleWindows(true);
                                // The impression script is placed after the creative's markup in
                                // the body, so it runs once that markup has been parsed.
                                // about:blank serves as the base URL, and no history URL is given.
                                webView.loadDataWithBaseURL(
                                        "about:blank",
                                        "<html><head></head><body>" +
                                        html +
                                        "<script>" +
                                        impjs +
                                        "</script></body></html>",
                                        "text/html",
                                        "UTF-8",
                                        null
                                );
                            }
                        });
                    }

                    @Override
                    public void click() {
                        new Handler(context.getMainLooper()).post(new Runnable(){
                            @Override
                            public void run() {
                                // This is posted to the same main looper as imp(), so if imp() ran
                                // first its WebView already exists; without one the click is
                                // dropped. The click script is wrapped in try/catch so a script
                                // error does not surface in the page.
                                if (webView != null) {
                                    webView.loadUrl("javascript:try{" + cljs + "}catch(e){}");
                                }
                            }
                        });
                    }

                    @Override
                    public void destroy() {
                        // Posted after any pending imp(), so the WebView it builds is the one
                        // destroyed. A second destroy() is a no-op; a later imp() builds a new
                        // WebView.
                        new Handler(context.getMainLooper()).post(new Runnable(){
                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.destroy();
                                }
                                webView = null;
                            }
                        });
                    }

                };
            } else {
                // Neither tracking form is present, so there is no ad.
                return null;
            }

            return response;
        } catch (JSONException e) {
            Log.e(e);
            return null;
        }
    }
    
    public String getIcon() {
        return icon;
    }
    
    /**
     * Loads the icon on a new thread and sets it on the UI thread; it returns before the image
     * arrives.
     */
    public void bindIconToImageView(Activity activity, ImageView imageView) {
        bindUrlToImageView(activity, imageView, getIcon());
    }
    
    public String getImage() {
        return image;
    }
    
    public void bindImageToImageView(Activity activity, ImageView imageView) {
        bindUrlToImageView(activity, imageView, getImage());
    }
    
    public String getCta() {
        return cta;
    }
    
    public String getLandingPageUrl() {
        return landingPageUrl;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getDescription() {
        return description;
    }
    
    public double getRating() {
        return rating;
    }
    
    /**
     * Every instance returned by getAdResponse has a tracker, so these checks only matter for
     * other construction paths.
     */
    public void click() {
        if (tracker != null) {
            tracker.click();
        }
    }
    
    public void impression() {
        if (tracker != null) {
            tracker.imp();
        }
    }
    
    public void destroy() {
        if (tracker != null) {
            tracker.destroy();
        }
    }
    
    /**
     * Download and decode run on a new thread, and only setImageBitmap is posted to the activity's
     * UI thread. If the download returns null, byteArray.length throws, the exception is logged
     * and the view is left unchanged. Bytes that cannot be decoded give a null bitmap from
     * BitmapFactory, which clears the view.
     */
    public static void bindUrlToImageView(
            final Activity activity,
            final ImageView img,
            final String url
    ) {
        new Thread(new Runnable(){
            
            @Override
            public void run() {
                try {
                    byte[] byteArray = getBytesByUrl(url);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(
                            byteArray, 
                            0, 
                            byteArray.length
                    );
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                // Any exception while setting the bitmap is ignored without
                                // logging.
                                img.setImageBitmap(bitmap);
                            } catch (Exception e) {}
                        }
                    });            
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }).start();
    }
    
    /**
     * Reads the whole body into memory and returns it, or returns null on any failure, which is
     * logged. data: URLs are decoded locally; any other URL must be http or https, or an
     * IOException is thrown and caught. A null url also ends in null, because new URI throws and
     * the general catch handles it.
     */
    public static byte[] getBytesByUrl(String url) {
        InputStream is = null;
        ByteArrayOutputStream out = null;
        
        try {
            URI uri = new URI(url);
            // The scheme match is case-sensitive, so only a lowercase "data" takes the local path.
            if (
                    uri.getScheme() != null && 
                    uri.getScheme().equals("data")
            ) {
                is = DataURLConnection.getInputStream(url);
            } else {
                URL target = new URL(url);
                String protocol = target.getProtocol();
                if (
                        !"http".equalsIgnoreCase(protocol) &&
                        !"https".equalsIgnoreCase(protocol)
                ) {
                    // For example, file: or ftp: URLs are refused before any connection is opened.
                    throw new IOException("Unsupported URL scheme: " + protocol);
                }
                URLConnection con = target.openConnection();
                con.setConnectTimeout(IMAGETIMEOUT * 1000);
                con.setReadTimeout(IMAGETIMEOUT * 1000);
                is = con.getInputStream();
            }
            out = new ByteArrayOutputStream();
            byte[] line = new byte[1024];
            // read returns -1 at end of stream and returns 0 only for an empty buffer, so with
            // this 1024-byte buffer the size > 0 test ends the loop exactly at the end of the
            // data.
            while (true) {
                int size = is.read(line);
                if (size > 0) {
                    out.write(line, 0, size);
                } else {
                    break;
                }
            }
            // The finally block still runs after this return and closes both streams.
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(e);
        } catch (URISyntaxException e) {
            Log.e(e);
        } catch (Exception e) {
            Log.e(e);
        } finally {
            try {
                if (is != null) is.close();
                if (out != null) out.close();
            } catch (Exception e) {}
        }
        return null;
    }
    
    /**
     * Turns a data URL string into a stream without any network access.
     */
    private static class DataURLConnection {
        
        /**
         * Returns null if the string is not a data URL or parsing fails. getBytesByUrl then fails
         * when it reads the null stream and returns null too.
         */
        public static InputStream getInputStream(String url) 
                throws IOException {
            try {
                URI uri = new URI(url);
                if (
                        uri.getScheme() != null && 
                        uri.getScheme().equals("data")
                ) {
                    // The raw part keeps percent-escapes, so "%20" in non-base64 data stays as
                    // three literal bytes. Example: "data:text/plain,hi" gives "text/plain,hi",
                    // start 10, paramstr "text/plain" and data "hi".
                    final String all = uri.getRawSchemeSpecificPart();
                    // With no comma, start is -1 and substring throws, which is caught below and
                    // gives null.
                    final int start = all.indexOf(",");
                    final String paramstr = all.substring(0, start);
                    final String data = all.substring(start + 1);
                    final String[] params = paramstr.split(";");
                    final String s = params[0];
                    boolean base64 = false;
                    for (String param: params) {
                        if (param.startsWith("charset=")) {
                            String charset = param.substring("charset=".length());
                            //fixme: handle charSet
                        }
                        // Any parameter beginning with base64 turns on decoding, whatever its
                        // position in the list.
                        if (param.startsWith("base64")) {
                            base64  = true;
                        }
                    }
                    // Invalid base64 makes Base64.decode throw, which is caught below and gives
                    // null. Non-base64 text is turned into bytes with the platform default
                    // charset.
                    if (base64) {
                        byte[] myByteArray = Base64.decode(data);
                        return new ByteArrayInputStream(myByteArray);
                    } else {
                        //fixme: handle charSet
                        return new ByteArrayInputStream(data.getBytes());
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
            return null;
        }       
    }

    /**
     * Both callbacks run on the background thread started by getIconAsBytes, not on the main
     * thread.
     */
    public interface AdstirLoadIconListener {
        void onLoad(byte[] bytes);
        void onFailed();
    }

    /**
     * Read when getIconAsBytes starts and again inside its thread when the result is reported.
     */
    private AdstirLoadIconListener loadIconListener = null;

    public void setOnLoadIconListener(AdstirLoadIconListener listener) {
        loadIconListener = listener;
    }

    /**
     * Does nothing unless a listener was set beforehand. Each request calls exactly one of onLoad
     * or onFailed. onFailed covers a missing icon URL as well as a failed download, since both
     * make getBytesByUrl return null.
     */
    public void getIconAsBytes() {
        if (loadIconListener != null) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    final byte[] bytes = getBytesByUrl(getIcon());
                    if (bytes != null) {
                        loadIconListener.onLoad(bytes);
                    } else {
                        loadIconListener.onFailed();
                    }
                }
            }).start();
        }
    }

    /**
     * Threading matches the icon listener: both callbacks run on the thread started by
     * getImageAsBytes.
     */
    public interface AdstirLoadImageListener {
        void onLoad(byte[] bytes);
        void onFailed();
    }

    private AdstirLoadImageListener loadImageListener = null;

    public void setOnLoadImageListener(AdstirLoadImageListener listener) {
        loadImageListener = listener;
    }

    /**
     * Works like getIconAsBytes but fetches the main image URL. It is a no-op without a listener.
     */
    public void getImageAsBytes() {
        if (loadImageListener != null) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    final byte[] bytes = getBytesByUrl(getImage());
                    if (bytes != null) {
                        loadImageListener.onLoad(bytes);
                    } else {
                        loadImageListener.onFailed();
                    }
                }
            }).start();
        }
    }

    /**
     * The per-ad tracking lifecycle behind the public click, impression and destroy methods.
     */
    interface Run{
        void imp();
        void click();
        void destroy();
    }
}
