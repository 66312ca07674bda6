/*
 * Mediation adapter backed by the AppLovin SDK's incentivized interstitial. The static init fills
 * sdkKeys from each config whose class name is AppLovin. fetch and resume then preload a rewarded
 * ad for the spot on the UI thread and report onLoad or onFailed. show plays the ad and turns the
 * SDK's reward, playback, display and click callbacks into the base class's events, choosing
 * between onReward and onRewardCanceled when the ad is hidden.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppLovin extends AdapterBase {
    private static final String NAME = "AppLovin";

    /**
     * Maps spot number to SDK key; it is shared by all AppLovin instances and written under its
     * own lock in init.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> sdkKeys = new HashMap<Integer, String>();

    /**
     * Taken from this instance's parameters each time an ad is received, then compared against the
     * key that init stored for the spot.
     */
    private String sdkKey;

    private AdstirVideoRewardResult result = new AdstirVideoRewardResult();

    protected AppLovinIncentivizedInterstitial rewardedAd;

    /**
     * Set by fetch and read by load's callbacks; the spot_no argument to show is only logged.
     */
    private int spot_no = 0;

    /**
     * The final reward decision, read in adHidden; isReward records whether the SDK verified the
     * reward.
     */
    boolean success = false;

    boolean isReward = false;

    // 付与ユーザのuuid
    private static String mediaUserId;

    @Override
    public void fetch(int spot_no) {
        this.spot_no = spot_no;
        Log.d(NAME + " fetch " + spot_no);
        load(activity);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume(Activity activity) {
        Log.d(NAME + "::resume");
        // The activity passed in is used for this load only; show keeps using the one stored by
        // fetch.
        load(activity);
    }

    @Override
    public void destroy() {

    }

    public static void init(final Activity activity, ArrayList<AdstirVideoRewardConfig> configs, String uuid) {
        try {
            synchronized (sdkKeys) {
                // This hides the base class's mediaUserId, so only the AppLovin copy is set here.
                AppLovin.mediaUserId = uuid;
                for (AdstirVideoRewardConfig config : configs) {
                    // A later spot with the same number overwrites the earlier key; any exception
                    // is logged and stops the remaining entries from being read.
                    if (config.getClassName().equals(NAME)) {
                        ArrayList<AdstirVideoRewardSpot> spots = config.getSpots();

                        for (AdstirVideoRewardSpot spot : spots) {
                            int spot_no = spot.getSpot();

                            AdstirVideoRewardParam param = spot.getParam();

                            sdkKeys.put(spot_no, param.getParameter("sdkKey"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void load(final Activity activity) {
        Log.d(NAME + "::load::Start");
        // SDK calls are made on the UI thread; a spot with no key fails at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(NAME + "::load::Run");
                String sdkKey = AppLovin.sdkKeys.get(spot_no);

                AppLovinSdkSettings settings = new AppLovinSdkSettings();

                if (sdkKey == null) {
                    onFailed(spot_no);
                } else {
                    AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, activity.getApplicationContext());
                    // Each load replaces rewardedAd with a fresh interstitial, so show works on
                    // the most recent preload.
                    rewardedAd = AppLovinIncentivizedInterstitial.create(sdk);
                    Log.d("mediaUserId::" + mediaUserId);
                    if (mediaUserId != null) {
                        rewardedAd.setUserIdentifier(mediaUserId);
                    }
                    rewardedAd
                            .preload(new AppLovinAdLoadListener() {

                                @Override
                                public void failedToReceiveAd(int errorCode) {
                                    Log.d(NAME + "::load::failed::errorCode->" + errorCode);
                                    onFailed(spot_no);
                                }

                                @Override
                                public void adReceived(AppLovinAd ad) {
                                    // Success also needs a distribution response set on this
                                    // adapter. onLoad fires only when this instance's sdkKey
                                    // parameter equals the key init stored for the spot; if the
                                    // keys differ or either is missing, neither onLoad nor
                                    // onFailed is called.
                                    if (rewardedAd.isAdReadyToDisplay() && getDistResponse() != null) {
                                        Log.d(NAME + "::adReceived::success");
                                        AppLovin.this.sdkKey = getParameters().get("sdkKey");
                                        String loadedSdkKey = sdkKeys.get(spot_no);
                                        if (loadedSdkKey != null && AppLovin.this.sdkKey != null
                                                && AppLovin.this.sdkKey.equals(loadedSdkKey)) {
                                            onLoad(spot_no);
                                        }
                                    } else {
                                        Log.d(NAME + "::adReceived::failed");
                                        onFailed(spot_no);
                                    }

                                }
                            });
                }
            }
        });
    }

    public static String getNowDate() {
        // Builds a new formatter on each call, in the default time zone; here it is used only in
        // log lines.
        final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    @Override
    public void show(int spot_no) {
        Log.d(NAME + " Show:" + spot_no);
        // Needs an earlier load to have created rewardedAd on this instance. An earlier show's
        // outcome is cleared first.
        isReward = false;
        success = false;
        rewardedAd.show(activity, new AppLovinAdRewardListener() {

            @Override
            public void validationRequestFailed(AppLovinAd ad, int errorCode) {
                success = false;
                Log.d(NAME + "::validationRequestFailed");
            }

            @Override
            public void userRewardVerified(AppLovinAd ad, Map response) {
                // Together with videoPlaybackEnded this sets the outcome read at hide, and the
                // order matters: a verification followed by a playback that isn't fully watched
                // ends false, while a verification that arrives after playback ends true.
                isReward = true;
                success = true;

                Log.d("リワード承認：：：：" + getNowDate());
            }

            @Override
            public void userRewardRejected(AppLovinAd ad, Map response) {
                success = false;
                Log.d(NAME + "::userRewardRejected");
            }

            @Override
            public void userOverQuota(AppLovinAd ad, Map response) {
                success = false;
                Log.d(NAME + "::userOverQuota");
            }

            @Override
            public void userDeclinedToViewAd(AppLovinAd ad) {
                success = false;
                Log.d(NAME + "::userDeclinedToViewAd");
                // Cancellation is reported immediately here, separately from the decision made in
                // adHidden.
                onRewardCanceled();
            }
        }, new AppLovinAdVideoPlaybackListener() {

            @Override
            public void videoPlaybackEnded(AppLovinAd ad, double percentViewed,
                    boolean fullyWatched) {
                Log.d(NAME + "::videoPlaybackEnded");

                Log.d("動画再生終了：：：：" + getNowDate());

                // Requires both a full view and a prior verification; with 60% viewed the result
                // is false even after verification.
                success = fullyWatched && isReward;
                // The same result object is passed on every show; nothing in this adapter sets
                // fields on it.
                onFinished(result);
            }

            @Override
            public void videoPlaybackBegan(AppLovinAd ad) {
                Log.d(NAME + "::videoPlaybackBegan");
                onStart();
            }
        }, new AppLovinAdDisplayListener() {

            @Override
            public void adHidden(AppLovinAd ad) {
                Log.d(NAME + "::adHidden");
                // Hiding is where the reward is decided, and onClose always follows the reward or
                // cancel event.
                if (success) {
                    onReward();
                } else {
                    onRewardCanceled();
                }
                onClose();
            }

            @Override
            public void adDisplayed(AppLovinAd ad) {
                Log.d(NAME + "::adDisplayed");
            }
        }, new AppLovinAdClickListener() {

            @Override
            public void adClicked(AppLovinAd ad) {
                Log.d(NAME + "::adClicked");
                onClicked();
            }
        });
    }

}
