/*
 * onCreate reads the AdstirVideo and the class id from the starting intent, turns PROGRESS events
 * into timed entries, builds the views and starts playback. Once the player is prepared, tick
 * polls the position every TICK ms until complete() or onDestroy removes it. The started,
 * completed and paused flags link the lifecycle callbacks: they decide whether impressions fire,
 * whether pause and resume are tracked, and which reward result onDestroy sends. Tracking hits run
 * on worker threads, while broadcasts to the listening ad go out on the UI thread.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd.IncentivizedVideoAction;

import java.util.ArrayList;

/**
 * Plays the cached video full screen, hits its tracking URLs, shows the companion card after the
 * end and reports each step to the AdstirIncentivizedVideoAd that started it by broadcast.
 */
public class AdstirFullscreenActivity extends Activity
{
	private static final int TIMEOUT = 10;
	/** Milliseconds between checks of the playback position. */
	private static final int TICK = 250;
	/**
	 * Order matters: entry i fires once the position reaches (i+1)/4 of the duration, so the array
	 * must run first, mid, third.
	 */
	private static final MediaTrackEvent[] QUARTILES = {
			MediaTrackEvent.FIRST_QUARTILE, MediaTrackEvent.MID_POINT, MediaTrackEvent.THIRD_QUARTILE };

	private AdstirVideo video;
	private String classId;
	private FrameLayout root;
	private VideoView videoView;
	private Button muteButton;
	private MediaPlayer player;
	/**
	 * Set on the first prepare only, so a later prepare after a resume fires no impressions or
	 * START again.
	 */
	private boolean started = false;
	/**
	 * Set by complete(); afterwards onPause no longer pauses and onDestroy sends no negative
	 * reward.
	 */
	private boolean completed = false;
	/**
	 * True only while onPause stopped playback, so onResume restarts playback and tracks RESUME
	 * only then.
	 */
	private boolean paused = false;
	private boolean muted = false;
	/**
	 * One flag per QUARTILES entry, so each quartile is tracked at most once although tick runs
	 * over and over.
	 */
	private final boolean[] quartileDone = new boolean[QUARTILES.length];
	private final ArrayList<AdstirProgressEvent> progressEvents = new ArrayList<AdstirProgressEvent>();
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		video = (AdstirVideo) getIntent().getSerializableExtra(AdstirVideo.ADSTIR_VIDEO);
		classId = getIntent().getStringExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID);
		// Each PROGRESS event becomes an entry whose trigger second is its "offset" param, which
		// must hold an Integer for the cast.
		for (AdstirMediaEvent event : events(MediaTrackEvent.PROGRESS))
		{
			final AdstirProgressEvent progress = new AdstirProgressEvent();
			progress.setSecond((Integer) event.getParams().get("offset"));
			progress.setEvent(event);
			progressEvents.add(progress);
		}

		root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		root.addView(videoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Kept in a field so setMuted can relabel it and showCard can hide it.
		muteButton = addButton("Mute", Gravity.LEFT | Gravity.BOTTOM, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setMuted(!muted);
			}
		});
		addButton("Close", Gravity.RIGHT | Gravity.TOP, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		setContentView(root);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// The player is kept so setMuted can set the volume; setMuted(muted) reapplies the
				// stored state to a new player without tracking, since the value doesn't change.
				player = mp;
				setMuted(muted);
				if (!started)
				{
					started = true;
					hit(video.getImplessionUrls());
					track(MediaTrackEvent.START);
					send(IncentivizedVideoAction.STARTED);
				}
				// The tick chain starts on prepare and reposts itself every TICK ms.
				handler.post(tick);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				complete();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Returning true marks the error as handled, so VideoView shows no error dialog
				// and no completion callback follows; the reward then stays negative at onDestroy.
				Log.e("Video error: " + what + ", " + extra);
				hit(video.getErrorUrls());
				return true;
			}
		});
		videoView.setVideoPath(video.getMediaFile());
		videoView.start();
	}

	private Button addButton(String label, int gravity, View.OnClickListener listener)
	{
		final Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		root.addView(button, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
		return button;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// SHOW and HIDE are broadcast on every resume and pause, including the first resume after
		// onCreate.
		send(IncentivizedVideoAction.SHOW);
		if (paused)
		{
			paused = false;
			videoView.start();
			track(MediaTrackEvent.RESUME);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		send(IncentivizedVideoAction.HIDE);
		// Nothing is paused or tracked before playback starts, after the end, or while the
		// activity is closing, e.g. after Close calls finish().
		if (started && !completed && !isFinishing())
		{
			paused = true;
			videoView.pause();
			track(MediaTrackEvent.PAUSE);
		}
	}

	@Override
	protected void onDestroy()
	{
		// The tick is removed first so it can't run against the stopped VideoView.
		handler.removeCallbacks(tick);
		videoView.stopPlayback();
		// Closed before the end: no reward.
		if (!completed)
		{
			incentivized(false);
		}
		send(IncentivizedVideoAction.DESTORY);
		super.onDestroy();
	}

	/**
	 * Fires the quartiles and the progress events once each as the position passes them.
	 */
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			final int position = videoView.getCurrentPosition();
			final int duration = videoView.getDuration();
			for (int i = 0; i < QUARTILES.length; i++)
			{
				// Compares 4·position with duration·(i+1) in long arithmetic, avoiding division
				// and overflow; with a 20000 ms duration the quartiles fire at 5000, 10000 and
				// 15000 ms. A duration of 0 or less fires nothing.
				if (!quartileDone[i] && duration > 0 && 4L * position >= (long) duration * (i + 1))
				{
					quartileDone[i] = true;
					track(QUARTILES[i]);
				}
			}
			for (AdstirProgressEvent progress : progressEvents)
			{
				// getSecond() is in seconds, so an offset of 5 fires once the position reaches
				// 5000 ms.
				if (!progress.isExecuted() && position >= progress.getSecond() * 1000)
				{
					progress.setExecuted(true);
					hit(progress.getEvent().getUrls());
				}
			}
			handler.postDelayed(this, TICK);
		}
	};

	private void complete()
	{
		// Removing the tick here means any progress entries not yet passed stay unfired.
		completed = true;
		handler.removeCallbacks(tick);
		track(MediaTrackEvent.COMPLETED);
		send(IncentivizedVideoAction.COMPLETED);
		// The positive result is sent here; because completed is now true, onDestroy sends no
		// negative one.
		incentivized(true);
		if (video.hasCompanion())
		{
			showCard();
		}
	}

	/**
	 * The companion card covers the video; a link tapped in it is tracked and opened in the browser.
	 */
	private void showCard()
	{
		final WebView card = new WebView(this);
		card.getSettings().setJavaScriptEnabled(true);
		card.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				hitCard(CardTrackEvent.CLICK);
				com.jalreza.common.Intent.send(AdstirFullscreenActivity.this, Intent.ACTION_VIEW, url, null);
				return true;
			}
		});
		if (video.isCompanionUrl())
		{
			card.loadUrl(video.getCompanionUrl());
		}
		else
		{
			card.loadDataWithBaseURL(null, video.getCompanionHTML(), "text/html", "UTF-8", null);
		}
		// Index 1 puts the card above the VideoView at index 0 but below the two buttons added
		// after it, so Close stays usable.
		root.addView(card, 1, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		muteButton.setVisibility(View.GONE);
		hitCard(CardTrackEvent.CREATIVE_VIEW);
	}

	private void setMuted(boolean muted)
	{
		if (this.muted != muted)
		{
			// MUTED or UNMUTED is tracked only on a real change, so the call from onPrepared
			// tracks nothing.
			track(muted ? MediaTrackEvent.MUTED : MediaTrackEvent.UNMUTED);
		}
		this.muted = muted;
		muteButton.setText(muted ? "Unmute" : "Mute");
		if (player != null)
		{
			// Before prepare there is no player, so the state is only stored, and onPrepared
			// applies it.
			player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
		}
	}

	private ArrayList<AdstirMediaEvent> events(MediaTrackEvent name)
	{
		final AdstirMediaEventList events = video.getMediaEvents();
		// With no media event list an empty list comes back, so progress setup and track do
		// nothing.
		return events == null ? new ArrayList<AdstirMediaEvent>() : events.get(name);
	}

	private void track(MediaTrackEvent name)
	{
		for (AdstirMediaEvent event : events(name))
		{
			hit(event.getUrls());
		}
	}

	private void hitCard(CardTrackEvent name)
	{
		final AdstirCardEventList events = video.getCardEvents();
		if (events != null)
		{
			for (AdstirCardEvent event : events.get(name))
			{
				hit(event.getUrls());
			}
		}
	}

	/**
	 * Each URL is hit off the UI thread; one whose hit fails is stored, in the "count<TAB>URL"
	 * lines that the video reward adapters send again later.
	 */
	private void hit(final ArrayList<String> urls)
	{
		final String ua = Http.getUA(this);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (String url : urls)
				{
					// A null answer from getHttp is what marks a hit as failed, and its stored
					// line starts with a count of 1.
					if (Http.getHttp(url, TIMEOUT, ua) == null)
					{
						AdstirStoreTrackEvent.appendTrackUrl(getApplicationContext(), "1\t" + url + "\n");
					}
				}
			}
		}).start();
	}

	private Intent action(IncentivizedVideoAction action)
	{
		// Every broadcast carries the classId from the starting intent, and setPackage limits
		// delivery to this app.
		final Intent intent = new Intent(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID, classId);
		intent.putExtra(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION, action);
		return intent;
	}

	private void send(IncentivizedVideoAction action)
	{
		sendBroadcast(action(action));
	}

	/**
	 * INCENTIVIZED carries the reward result as a boolean extra: true from complete(), false from
	 * onDestroy when playback never completed.
	 */
	private void incentivized(boolean result)
	{
		final Intent intent = action(IncentivizedVideoAction.INCENTIVIZED);
		intent.putExtra(AdstirIncentivizedVideoAd.INCENTIVIZED_VIDEO_ACTION_RESULT, result);
		sendBroadcast(intent);
	}
}
