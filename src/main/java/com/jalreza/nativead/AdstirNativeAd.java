/*
 * Requests one native ad per getAd call and hands the parsed result to the listener. getAd hops to
 * the main looper to read the user agent, waits for GooglePlayId to deliver an id, and then
 * performs the HTTP request on a new thread. The request URL comes from getURL, which combines the
 * constructor values with whatever optional settings were made beforehand, so the setters must run
 * before getAd to affect a request. Each response that parses is kept in destroyList so that
 * destroy can release all of them later.
 */
package com.jalreza.nativead;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.webview.MraidWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class AdstirNativeAd {
    /**
     * Modes 0, 1 and 2 pick the three hosts below; any other value makes getEndPoint return null.
     */
    private static int TEST = 0;

    /**
     * Passed to Http.getHttp on every request.
     */
    private static final int TIMEOUT = 10;

    private static void setEndPoint(final int mode) {
        TEST = mode;
    }

    private static String getEndPoint() {
        if (TEST == 0) {
            return "https://ad.adnetwork.example/nad";
        } else if (TEST == 1) {
            return "https://stage.adtag.adnetwork.example/nad";
        } else if (TEST == 2) {
            return "https://test.adnetwork.example/sdk/native.php2";
        } else {
            return null;
        }
    }

    private AdstirNativeAdListener listener = null;
    private final String mediaId;
    private final int spotNo;
    private final String origin;
    private final Context context;
    /**
     * Holds every response delivered to onReceive. It is guarded by its own monitor because
     * additions happen on a request thread.
     */
    private final ArrayList<AdstirNativeAdResponse> destroyList = new ArrayList<>();
    /**
     * A null value leaves the matching native_* parameter out of the request.
     */
    private String sponsoredText = null;
    private Integer titleLength = null;
    private Integer descriptionLength = null;
    private Integer ctaLength = null;
    /**
     * When true, adds the matching native_* flag with value 1.
     */
    private boolean image = false;
    private boolean icon = false;
    private boolean rating = false;
    private boolean landingPageUrl = false;
    private Location location;

    public AdstirNativeAd(final Context context, final String mediaId, final int spotNo) {
        this.context = context;
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        // The app's package name is sent as origin with every request.
        this.origin = context.getPackageName();
    }

    public void getAd() {
        try {
            // Http.getUA then runs on the main thread, whichever thread called getAd. getAd
            // returns at once without waiting for the result.
            Handler handler = new Handler(this.context.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        final String ua = Http.getUA(AdstirNativeAd.this.context);
                        GooglePlayId.getGooglePlayId(AdstirNativeAd.this.context,
                                new GooglePlayId.GooglePlayIdListenner() {
                                    public void returnGooglePlayId(final String gid) {
                                        try {
                                            // The network call runs on a fresh thread, so the
                                            // listener is invoked on that thread, not on the main
                                            // thread.
                                            final Thread t = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        String content = Http.getHttp(
                                                                getURL(gid),
                                                                AdstirNativeAd.TIMEOUT,
                                                                ua);
                                                        // A null or empty body, a response that
                                                        // getAdResponse cannot turn into an object, or any
                                                        // exception all fall through to onFailed. Only a
                                                        // parsed response returns early.
                                                        if (content != null
                                                                && content.length() > 0) {
                                                            AdstirNativeAdResponse res = AdstirNativeAdResponse
                                                                    .getAdResponse(context,
                                                                            content, ua);
                                                            if (res != null) {
                                                                onReceive(res);
                                                                return;
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e(e);
                                                    }
                                                    onFailed();
                                                }
                                            });
                                            t.start();
                                        } catch (Exception e) {
                                            // Failures before the request thread starts are only
                                            // logged, and the listener then hears nothing.
                                            Log.e(e);
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Builds the request query from the fields and the delivered id. Http.makeURL then joins it to
     * the endpoint that TEST selects at call time. Optional parameters are added only when set.
     */
    private String getURL(String googleid) {
        final HashMap<String, String> param = new HashMap<String, String>();
        param.put("platform", "webview");
        // A new random int on each call, so repeated requests differ in the ut value.
        param.put("ut", Integer.toString(new Random().nextInt()));
        param.put("origin", this.origin);
        param.put("app_id", this.mediaId);
        param.put("ad_spot_no", Integer.toString(this.spotNo));
        // Keeps the first two characters of the default locale's string; for example, en_US gives
        // en.
        param.put("locale", Locale.getDefault().toString().substring(0, 2));
        // uid and its id label are sent only when GooglePlayId delivered a non-null id.
        if (googleid != null) {
            param.put("id", "google");
            param.put("uid", googleid);
        }
        param.put("sdk_vendor", "adnetwork");
        param.put("sdk_version", Integer.toString(MraidWebView.SDK_VER));
        // Coordinates are sent only after setLocation received a non-null location.
        if (location != null) {
            param.put("lat", String.valueOf(location.getLatitude()));
            param.put("long", String.valueOf(location.getLongitude()));
            param.put("acc", String.valueOf(location.getAccuracy()));
        }
        param.put("model", Build.MODEL);
        param.put("osv", Build.VERSION.RELEASE);
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The operator code is split after three characters: 44010 gives mcc 440 and mnc 10,
            // and parseInt drops leading zeros, so 44001 gives mnc 1. A code of three characters
            // or fewer, or one with non-digits, makes parseInt or substring throw. The catch logs
            // it and the request goes on, possibly with mcc but no mnc.
            String mccmnc = telephonyManager.getSimOperator();
            if (mccmnc != null) {
                param.put("mcc", String.valueOf(Integer.parseInt(mccmnc.substring(0, 3))));
                param.put("mnc", String.valueOf(Integer.parseInt(mccmnc
                        .substring(3,mccmnc.length()))));
            }
        } catch (Exception e) {
            Log.d(e);
        }
        if (getSponsoredText() != null) {
            param.put("native_pr_text", getSponsoredText());
        }
        if (getTitleLength() != null) {
            param.put("native_title_l", getTitleLength().toString());
        }
        if (getDescriptionLength() != null) {
            param.put("native_desc_l", getDescriptionLength().toString());
        }
        if (getCtaLength() != null) {
            param.put("native_cta_l", getCtaLength().toString());
        }
        if (isImage()) {
            param.put("native_img", "1");
        }
        if (isIcon()) {
            param.put("native_icon", "1");
        }
        if (isRating()) {
            param.put("native_rate", "1");
        }
        if (isLandingPageUrl()) {
            param.put("native_lp", "1");
        }
        return Http.makeURL(AdstirNativeAd.getEndPoint(), param);
    }

    public AdstirNativeAdListener getListener() {
        return this.listener;
    }

    public void setListener(final AdstirNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Records the response for destroy before notifying, so it is released even if no listener is
     * set.
     */
    private void onReceive(final AdstirNativeAdResponse response) {
        synchronized (this.destroyList) {
            this.destroyList.add(response);
        }

        // The listener is read once, so a concurrent setListener(null) cannot null it between the
        // check and the call.
        AdstirNativeAdListener l = this.getListener();
        if (l != null) {
            l.onReceive(response);
        }
    }

    private void onFailed() {
        AdstirNativeAdListener l = this.getListener();
        if (l != null) {
            l.onFailed();
        }
    }

    /**
     * Destroys every response that this instance has received so far.
     */
    public void destroy() {
        synchronized (destroyList) {
            for (AdstirNativeAdResponse response : destroyList) {
                response.destroy();
            }
        }
    }

    public String getSponsoredText() {
        return sponsoredText;
    }

    public void setSponsoredText(String sponsoredText) {
        this.sponsoredText = sponsoredText;
    }

    public Integer getTitleLength() {
        return titleLength;
    }

    public void setTitleLength(Integer titleLength) {
        this.titleLength = titleLength;
    }

    public Integer getDescriptionLength() {
        return descriptionLength;
    }

    public void setDescriptionLength(Integer descriptionLength) {
        this.descriptionLength = descriptionLength;
    }

    public Integer getCtaLength() {
        return ctaLength;
    }

    public void setCtaLength(Integer ctaLength) {
        this.ctaLength = ctaLength;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public boolean isIcon() {
        return icon;
    }

    public void setIcon(boolean icon) {
        this.icon = icon;
    }

    public boolean isRating() {
        return rating;
    }

    public void setRating(boolean rating) {
        this.rating = rating;
    }

    public boolean isLandingPageUrl() {
        return landingPageUrl;
    }

    public void setLandingPageUrl(boolean landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
