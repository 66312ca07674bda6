/*
 * Exercises AdstirIncentivizedVideoAd end to end under Robolectric. Answers built by media and
 * answer are parsed by AdstirVideoParser, load downloads the chosen media from the local AdServer,
 * and play calls show, builds AdstirFullscreenActivity from the started intent and fires the
 * VideoView's prepared callback. The listener set in setUp appends each callback to events, so
 * tests compare the exact order of callbacks and count tracking hits per path with hits. Failed
 * downloads, per-call AdstirVideoCache listeners, stored failed hits, the end card and parser
 * rejection are covered too.
 */
package com.jalreza.videoincentive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import adserver.AdServer;

import com.jalreza.Idle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdstirIncentivizedVideoAdTest {
	/**
	 * All media and tracking URLs use this host, which setUp routes to the local server.
	 */
	private static final String HOST = "http://media.videoads.example";
	/**
	 * Callback names in arrival order, appended by the listener; errors and reward flags are
	 * written into the string.
	 */
	private final List<String> events = new ArrayList<String>();
	private AdServer server;
	private Activity activity;
	private AdstirIncentivizedVideoAd ad;

	@Before
	public void setUp() throws Exception {
		server = AdServer.start();
		server.route(HOST);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad = new AdstirIncentivizedVideoAd(activity);
		ad.setAdstirIncentivizedVideoAdListener(new AdstirIncentivizedVideoAdListener() {
			public void onFetched(AdstirIncentivizedVideoAd video) { events.add("fetched"); }
			public void onClose() { events.add("close"); }
			public void onFetchedFailed(AdstirVideoIncentivizedError error) { events.add("failed " + error); }
			public void onVideoStarted() { events.add("started"); }
			public void onVideoCompleted() { events.add("completed"); }
			public void onShow() { events.add("show"); }
			public void onHide() { events.add("hide"); }
			public void onIncentivized(boolean success) { events.add("incentivized " + success); }
		});
	}

	/**
	 * Builds one progressive mp4 media entry as JSON with the given width and height.
	 */
	static String media(String src, int w, int h) {
		return "{\"deliv\":\"progressive\",\"type\":\"video/mp4\",\"src\":\"" + HOST + src + "\",\"w\":" + w
				+ ",\"h\":" + h + "}";
	}

	/** An answer with the media and a tracking URL HOST/name for each name. */
	static String answer(String media, String... names) {
		// Joins each name as "name":["HOST/name"], comma separated; with no names the track object
		// stays empty.
		final StringBuilder track = new StringBuilder();
		for (String name : names) {
			track.append(track.length() == 0 ? "" : ",").append('"').append(name).append("\":[\"")
					.append(HOST).append('/').append(name).append("\"]");
		}
		// The result always ends in }}}}, closing track, video, crtv and the root, which tests
		// replace to splice in progress entries or a card.
		return "{\"crtv\":{\"imp\":[\"" + HOST + "/imp\"],\"video\":{\"media\":[" + media + "],\"track\":{"
				+ track + "}}}}";
	}

	private AdstirVideo load(String answer) throws Exception {
		// Parses first, then waits until any listener callback, fetched or failed, has been
		// recorded.
		final AdstirVideo video = AdstirVideoParser.parse(activity, answer);
		ad.load(video);
		Idle.until(() -> !events.isEmpty());
		return video;
	}

	/** show() and the activity it starts, already prepared (playback started). */
	private ActivityController<AdstirFullscreenActivity> play() {
		ad.show();
		// show must have started the fullscreen activity from the caller's activity; its intent is
		// then used to build it under a controller.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdstirFullscreenActivity.class.getName(), intent.getComponent().getClassName());
		final ActivityController<AdstirFullscreenActivity> controller = Robolectric
				.buildActivity(AdstirFullscreenActivity.class, intent).setup();
		// Child 0 of the layout root is the VideoView; a 4000 ms duration puts the quartiles at
		// 1000, 2000 and 3000 ms.
		final ShadowVideoView video = shadowOf((VideoView) root(controller).getChildAt(0));
		video.setDuration(4000);
		// Invoking the prepared listener directly signals that the player is ready, which leads to
		// the started callback.
		video.getOnPreparedListener().onPrepared(null);
		Idle.until(() -> events.contains("started"));
		return controller;
	}

	static ViewGroup root(ActivityController<?> controller) {
		// The activity's layout root is the first child of the android.R.id.content frame.
		return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Counts the requests the server recorded for /name.
	 */
	private int hits(String name) {
		return server.requests("/" + name).size();
	}

	@Test
	public void loadShowAndWatchToTheEnd() throws Exception {
		server.answer("/wide.mp4", "wide");
		server.answer("/tall.mp4", "tall");
		server.answer("/square.mp4", "square");
		final String[] quartiles = { "firstQuartile", "midpoint", "thirdQuartile", "complete" };
		// Each tracking path, including the progress URL p2, is answered so its hit succeeds.
		for (String name : new String[] { "imp", "start", "firstQuartile", "midpoint", "thirdQuartile",
				"complete", "p2" }) {
			server.answer("/" + name, "ok");
		}
		// The default screen is 320x470: the 720x1280 media is nearest, between the other two.
		final String medias = media("/wide.mp4", 1280, 720) + "," + media("/tall.mp4", 720, 1280) + ","
				+ media("/square.mp4", 500, 500);
		// A progress entry at offset 2 with URL HOST/p2 is added inside track, after the named
		// events.
		final AdstirVideo video = load(answer(medias, "start", "firstQuartile", "midpoint", "thirdQuartile",
				"complete").replace("}}}}", ",\"progress\":[{\"offset\":2,\"url\":\"" + HOST + "/p2\"}]}}}}"));
		assertEquals(HOST + "/tall.mp4", video.getMediaUrl());
		assertEquals(Arrays.asList("fetched"), events);

		final ActivityController<AdstirFullscreenActivity> controller = play();
		final VideoView view = (VideoView) root(controller).getChildAt(0);
		final ShadowVideoView player = shadowOf(view);
		// The player gets a local file holding the downloaded tall body, so playback comes from
		// the cache, not the URL.
		assertEquals("tall", new String(Files.readAllBytes(new File(player.getVideoPath()).toPath()),
				StandardCharsets.UTF_8));
		Idle.until(() -> hits("imp") == 1 && hits("start") == 1);
		for (int i = 0; i < 3; i++) {
			// Seeking to 1000, 2000 and 3000 ms of 4000 reaches a quarter, half and three
			// quarters; idling the main looper by 250 ms lets delayed work posted on it run.
			view.seekTo(1000 * (i + 1));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			final String quartile = quartiles[i];
			Idle.until(() -> hits(quartile) == 1);
			Thread.sleep(200); // lets a wrongly early hit of the next one arrive
			// The next quartile must not have been hit yet, so each is sent only once its point is
			// passed.
			assertEquals(quartiles[i + 1], 0, hits(quartiles[i + 1]));
		}
		// Completion followed by destroying the activity gives completed and a true reward before
		// hide and close.
		player.getOnCompletionListener().onCompletion(null);
		controller.pause().stop().destroy();
		Idle.until(() -> events.contains("close") && hits("complete") == 1);
		assertEquals(Arrays.asList("fetched", "show", "started", "completed", "incentivized true", "hide", "close"),
				events);
		for (String name : new String[] { "imp", "start", "firstQuartile", "midpoint", "thirdQuartile", "p2" }) {
			assertEquals(name, 1, hits(name));
		}
	}

	@Test
	public void mediaThatFailsToDownloadLeavesNoCacheFile() throws Exception {
		// /missing.mp4 has no answer, so the download fails with NETWORK_ERROR and must leave the
		// cache folder empty.
		load(answer(media("/missing.mp4", 720, 1280)));
		assertEquals(Arrays.asList("failed NETWORK_ERROR"), events);
		assertEquals(0, new File(activity.getCacheDir(), "adstir_video_insentive_cache").list().length);
		// With no cached video, show starts no activity.
		ad.show();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void eachLoadAndCacheCallWaitsForItsOwnDownload() throws Exception {
		server.answer("/a.mp4", "a");
		server.answer("/b.mp4", "b");
		load(answer(media("/a.mp4", 720, 1280)));
		// The new video's download has not reported yet: the main looper is paused.
		ad.load(AdstirVideoParser.parse(activity, answer(media("/b.mp4", 720, 1280))));
		// While the newer load is still downloading, show starts nothing, even though the first
		// video was ready.
		ad.show();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The second fetched arrives; only then does show start the activity.
		Idle.until(() -> events.size() == 2);
		ad.show();
		assertNotNull(shadowOf(activity).getNextStartedActivity());

		events.clear();
		// Two cache calls run at once; each listener must get its own result, one success and one
		// NETWORK_ERROR, in either order.
		AdstirVideoCache.cache(activity, HOST + "/a.mp4", cacheListener("a"));
		AdstirVideoCache.cache(activity, HOST + "/missing.mp4", cacheListener("missing"));
		Idle.until(() -> events.size() == 2);
		assertTrue(events.toString(), events.contains("a completed") && events.contains("missing NETWORK_ERROR"));
	}

	private AdstirVideoCacheListener cacheListener(final String name) {
		return new AdstirVideoCacheListener() {
			public void cacheCompleted(String path) { events.add(name + " completed"); }
			public void cacheFailed(AdstirVideoIncentivizedError error) { events.add(name + " " + error); }
		};
	}

	@Test
	public void closingBeforeTheEndGivesNoRewardAndStoresFailedHits() throws Exception {
		server.answer("/v.mp4", "video");
		for (String name : new String[] { "imp", "pause", "resume", "mute" }) {
			server.answer("/" + name, "ok");
		}
		// "/start" is not answered, so its hit fails.
		load(answer(media("/v.mp4", 720, 1280), "start", "pause", "resume", "mute"));
		final ActivityController<AdstirFullscreenActivity> controller = play();
		// Pausing and resuming the activity while playing yields hide then show, plus one pause
		// and one resume hit.
		controller.pause().resume();
		// Child 1 is the mute button, whose text turns to Unmute after a click; child 2 closes the
		// activity before the end.
		final Button mute = (Button) root(controller).getChildAt(1);
		mute.performClick();
		assertEquals("Unmute", mute.getText().toString());
		root(controller).getChildAt(2).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		final File stored = new File(activity.getFilesDir(), "adstir_reward_store_url.dat");
		// Waiting for the trailing newline avoids reading the store file while it is half written.
		Idle.until(() -> events.contains("close") && hits("mute") == 1 && stored.exists()
				&& read(stored).endsWith("\n"));
		// Closing early gives incentivized false between hide and close, and no completed event.
		assertEquals(Arrays.asList("fetched", "show", "started", "hide", "show", "hide", "incentivized false",
				"close"), events);
		// Only the pause while playing is tracked, not the one on closing.
		assertEquals(1, hits("pause"));
		assertEquals(1, hits("resume"));
		// Each stored line is a number, a tab and the URL; the failed start hit is stored with 1.
		assertEquals("1\t" + HOST + "/start\n", read(stored));
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void cardAfterTheEndTracksItsViewAndClick() throws Exception {
		for (String name : new String[] { "imp", "view", "click" }) {
			server.answer("/" + name, "ok");
		}
		server.answer("/v.mp4", "video");
		// Adds an html card beside video inside crtv, with creativeView and click tracking URLs.
		load(answer(media("/v.mp4", 720, 1280)).replace("}}}}", "}},\"card\":{\"type\":\"html\",\"html\":\"<b>card</b>\","
				+ "\"track\":{\"creativeView\":[\"" + HOST + "/view\"],\"click\":[\"" + HOST + "/click\"]}}}}"));
		final ActivityController<AdstirFullscreenActivity> controller = play();
		// After completion the card WebView takes child 1 and shows the card html, which sends the
		// creativeView hit; click waits until a link is followed.
		shadowOf((VideoView) root(controller).getChildAt(0)).getOnCompletionListener().onCompletion(null);
		final WebView card = (WebView) root(controller).getChildAt(1);
		assertEquals("<b>card</b>", shadowOf(card).getLastLoadDataWithBaseURL().data);
		Idle.until(() -> hits("view") == 1);
		assertEquals(0, hits("click"));
		// Following a link in the card is taken over, returning true: the click URL is hit and the
		// landing page opens with ACTION_VIEW.
		assertTrue(shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "http://lp.example/"));
		Idle.until(() -> hits("click") == 1);
		final Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://lp.example/", browser.getDataString());
	}

	@Test
	public void parserRejectsAdsWithoutPlayableMediaOrWithNegativeOffset() throws Exception {
		final String tall = media("/v.mp4", 720, 1280);
		// Each entry differs from the playable tall one in a single field: streaming delivery,
		// webm type, width 5000 or height 0; with only these the parser throws.
		final String unplayable = tall.replace("progressive", "streaming") + ","
				+ tall.replace("video/mp4", "video/webm") + "," + media("/v.mp4", 5000, 1280) + ","
				+ media("/v.mp4", 720, 0);
		assertThrows(AdstirVideoParserException.class, () -> AdstirVideoParser.parse(activity, answer(unplayable)));
		// A progress offset of 0 parses, while -1 makes the parser throw.
		final String progress = answer(tall).replace("}}}}", "\"progress\":[{\"offset\":0,\"url\":\"u\"}]}}}}");
		assertNotNull(AdstirVideoParser.parse(activity, progress));
		assertThrows(AdstirVideoParserException.class,
				() -> AdstirVideoParser.parse(activity, progress.replace(":0,", ":-1,")));
	}
}
