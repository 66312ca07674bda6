/*
 * Drives one incentivized video ad. load() downloads the media through AdstirVideoCache with this
 * object as listener. cacheCompleted() stores the cached source on the video and reports
 * onFetched. show() then starts AdstirFullscreenActivity with the video and this instance's
 * toString() as an id. Playback arrives as ADSTIR_INCENTIVIZED_VIDEO_ACTION broadcasts carrying
 * that id, which the receiver registered in the constructor filters and turns into listener calls.
 * destroy() unregisters that receiver, after which no callbacks arrive.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalreza.common.Log;

public class AdstirIncentivizedVideoAd implements AdstirVideoCacheListener
{
	protected static final String THIS_CLASS_ID = "THIS_CLASS_ID";
	protected static final String ADSTIR_INCENTIVIZED_VIDEO_ACTION = "ADSTIR_INCENTIVIZED_VIDEO_ACTION";
	protected static final String INCENTIVIZED_VIDEO_ACTION_RESULT = "INCENTIVIZED_VIDEO_ACTION_RESULT";
	/**
	 * Static, so one value is shared by every instance in the process.
	 */
	private static String userIdentifier;

	protected enum IncentivizedVideoAction
	{
		STARTED, COMPLETED, SHOW, HIDE, INCENTIVIZED, DESTORY;
	}

	private AdstirVideo video;
	private Activity activity;
	/**
	 * show() launches only while cacheCompleted is true and isRunning is false. isDownloading
	 * blocks a second load() until the cache reports back.
	 */
	private boolean cacheCompleted = false;
	private boolean isRegistered = false;
	private boolean isDownloading = false;
	private boolean isRunning = false;
	private AdstirIncentivizedVideoAdListener adstirIncentivizedVideoAdListener;

	public AdstirIncentivizedVideoAd(final Activity activity)
	{
		Log.d("Construct AdstirIncentivizedVideoAd");

		this.activity = activity;
		// Always true for a new instance, so each object registers its receiver once. On API 33
		// and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		if (!isRegistered)
		{
			Log.d("Register the Broadcastreceiver.");
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
			if (Build.VERSION.SDK_INT >= 33)
			{
				activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				activity.registerReceiver(broadcastReceiver, filter);
			}
			isRegistered = true;
		}
	}

	/**
	 * Receives the playback actions broadcast for this instance and forwards them to the listener.
	 */

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("Action Received: ADSTIR_INCENTIVIZED_VIDEO_ACTION");
			if (intent.getAction().equals(ADSTIR_INCENTIVIZED_VIDEO_ACTION))
			{
				final String classId = intent.getStringExtra(THIS_CLASS_ID);
				// Every live instance receives each broadcast, so the id that show() put in the
				// intent selects the one that launched the ad. This class does not override
				// toString(), so the id is Object's class name plus hash form.
				if (AdstirIncentivizedVideoAd.this.toString().equals(classId))
				{
					Log.d("Class is matched: " + classId);
					final IncentivizedVideoAction action = (IncentivizedVideoAction) intent.getSerializableExtra(ADSTIR_INCENTIVIZED_VIDEO_ACTION);

					Log.d("Intent Received: " + action.toString());
					if (adstirIncentivizedVideoAdListener != null)
					{
						if (action == IncentivizedVideoAction.STARTED)
						{
							adstirIncentivizedVideoAdListener.onVideoStarted();
						}
						else if (action == IncentivizedVideoAction.COMPLETED)
						{
							adstirIncentivizedVideoAdListener.onVideoCompleted();
						}
						else if (action == IncentivizedVideoAction.SHOW)
						{
							adstirIncentivizedVideoAdListener.onShow();
						}
						else if (action == IncentivizedVideoAction.HIDE)
						{
							adstirIncentivizedVideoAdListener.onHide();
						}
						else if (action == IncentivizedVideoAction.INCENTIVIZED)
						{
							// A missing result extra counts as a failed incentive.
							final boolean success = intent.getBooleanExtra(INCENTIVIZED_VIDEO_ACTION_RESULT, false);
							adstirIncentivizedVideoAdListener.onIncentivized(success);
							Log.d("Incentivized: " + success);
						}
						else if (action == IncentivizedVideoAction.DESTORY)
						{
							adstirIncentivizedVideoAdListener.onClose();
							// DESTORY is the only action that clears isRunning, which lets show()
							// launch again.
							isRunning = false;
						}
					}
				}
				else
				{
					Log.d("Class is not matched: " + AdstirIncentivizedVideoAd.this.toString() + ":" + classId);
				}
			}
		}
	};

	public static void setUserIdentifier(final String userIdentifier)
	{
		AdstirIncentivizedVideoAd.userIdentifier = userIdentifier;
	}

	public static String getUserIdentifier()
	{
		return userIdentifier;
	}

	public void load(AdstirVideo video)
	{
		// A second load() during a download is ignored, including its video argument. A new
		// download makes show() wait for its own cache.
		if (!isDownloading)
		{
			isDownloading = true;
			cacheCompleted = false;
			this.video = video;

			// The cache answers through cacheCompleted() or cacheFailed(), and both clear
			// isDownloading.
			AdstirVideoCache.cache(activity, video.getMediaUrl(), this);
		}
	}

	public void show()
	{
		// A show() while an ad is already up only logs, the same as when the cache is not ready.
		if (cacheCompleted && !isRunning)
		{
			isRunning = true;
			try
			{
				// Start the ad
				final Intent intent = new Intent(activity.getApplicationContext(), AdstirFullscreenActivity.class);

				// belongs is refreshed just before the video goes into the intent, so has()
				// reflects the events present at launch.
				final AdstirMediaEventList mediaEvents = video.getMediaEvents();
				if (mediaEvents != null)
				{
					mediaEvents.updateBelongs();
				}
				final AdstirCardEventList cardEvents = video.getCardEvents();
				if (cardEvents != null)
				{
					cardEvents.updateBelongs();
				}
				intent.putExtra(AdstirVideo.ADSTIR_VIDEO, video);
				// This id ties later broadcasts to this instance; see the receiver's check.
				intent.putExtra(THIS_CLASS_ID, this.toString());
				activity.startActivity(intent);

			}
			catch (final ActivityNotFoundException e)
			{
				// Clears isRunning so that a later show() can try again.
				isRunning = false;
				Log.e("There has no definition of AdstirFullscreenActivity. Please update the AndroidManifest.xml.");
				Log.e(e);
			}
		}
		else
		{
			Log.d("Cache is not completed.");
		}
	}

	public void destroy()
	{
		// The guard keeps a second destroy() from calling unregisterReceiver on a receiver that is
		// not registered, which throws IllegalArgumentException.
		if (isRegistered)
		{
			Log.d("Unregister the Broadcastreceiver.");
			activity.unregisterReceiver(broadcastReceiver);
			isRegistered = false;
		}
	}

	public void setAdstirIncentivizedVideoAdListener(final AdstirIncentivizedVideoAdListener listener)
	{
		adstirIncentivizedVideoAdListener = listener;
	}

	/**
	 * AdstirVideoCacheListener
	 */

	@Override
	public void cacheCompleted(String src)
	{
		isDownloading = false;
		cacheCompleted = true;
		Log.d("cacheCompleted:" + src);
		// Stores the cache's src string on the video recorded by the matching load().
		video.setMediaFile(src);

		if (adstirIncentivizedVideoAdListener != null)
		{
			adstirIncentivizedVideoAdListener.onFetched(this);
		}
	}

	@Override
	public void cacheFailed(AdstirVideoIncentivizedError error)
	{
		// cacheCompleted stays false, so show() stays blocked until a later load() succeeds. Both
		// the file deletion and the failure callback run only while a listener is set.
		isDownloading = false;
		if (adstirIncentivizedVideoAdListener != null)
		{
			Log.d("Failed to cache. Delete cache");
			AdstirVideoCache.deleteFile(activity, video.getMediaUrl());
			adstirIncentivizedVideoAdListener.onFetchedFailed(error);
		}
	}

}
