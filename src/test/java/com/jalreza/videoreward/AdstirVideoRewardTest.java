/*
 * Tests AdstirVideoReward with the AppLovin mediation adapter, against a local AdServer serving
 * the init (bs), dist, play and fin paths. setUp inits spots 1 and 2 and waits until the adapter
 * has its key for spot 1; reward builds an instance whose listener appends "event spot" strings to
 * events. A load sends a dist request, hands the answer's mediation block to the named adapter and
 * ends in onLoad or onFailed, retrying with excluded ids when the adapter fails.
 */
package com.jalreza.videoreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import adserver.AdServer;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.jalreza.Idle;
import com.jalreza.videoreward.mediationadapter.AppLovin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdstirVideoRewardTest {
	private static final String DIST = "/video/reward/dist";
	/**
	 * A vrm answer naming the AppLovin adapter with sdkKey key1; gid, nid, rid and trk come back
	 * on tracking hits, currency and amount as the reward.
	 */
	private static final String DIST_ANSWER = "{\"enable\":true,\"type\":\"vrm\",\"gid\":11,\"nid\":22,"
			+ "\"rid\":\"r1\",\"trk\":\"t1\",\"currency\":\"coin\",\"amount\":\"5\","
			+ "\"mediation\":{\"class\":\"AppLovin\",\"params\":{\"sdkKey\":\"key1\"}}}";

	private AdServer server;
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	/** Inits spots 1 and 2 (only spot 1 has an AppLovin key) and waits for AppLovin.init. */
	@Before
	public void setUp() throws Exception {
		server = AdServer.start();
		server.route("ad.videoads.example");
		server.route("tr.videoads.example");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// sdkKeys is static, so clearing it keeps a key from an earlier test from ending the wait
		// below early.
		AppLovin.sdkKeys.clear();
		server.answer("/video/reward/bs", "{\"type\":\"vrm\",\"lid\":7,\"spot_nos\":[1,2],\"configs\":"
				+ "[{\"class\":\"AppLovin\",\"spots\":[{\"spot\":1,\"param\":{\"sdkKey\":\"key1\"}}]}]}");
		AdstirVideoReward.init(activity, "media1", new int[] { 1, 2 });
		Idle.until(() -> AppLovin.sdkKeys.containsKey(1));
	}

	private AdstirVideoReward reward(int spot) {
		final AdstirVideoReward reward = new AdstirVideoReward(activity, "media1", spot);
		reward.setAdstirVideoRewardListener(new AdstirVideoRewardListener() {
			public void onLoad(int s) { events.add("load " + s); }
			public void onFailed(int s) { events.add("failed " + s); }
			public void onStart(int s) { events.add("start " + s); }
			public void onStartFailed(int s) { events.add("startFailed " + s); }
			public void onFinished(int s) { events.add("finished " + s); }
			public void onReward(int s) { events.add("reward " + s); }
			public void onRewardCanceled(int s) { events.add("rewardCanceled " + s); }
			public void onClose(int s) { events.add("close " + s); }
		});
		return reward;
	}

	@Test
	public void mediatedVideoLoadsPlaysAndTracks() {
		final AdServer.Request init = server.requests("/video/reward/bs").get(0);
		assertTrue(init.https);
		assertEquals("media1", init.param("app_id"));
		assertEquals("1,2", init.param("spot_nos"));
		assertEquals("key1", AppLovin.sdkKeys.get(1));
		assertNull(AppLovin.sdkKeys.get(2));

		server.answer(DIST, DIST_ANSWER);
		server.answer("/video/reward/play", "ok");
		server.answer("/video/reward/fin", "ok");
		final AdstirVideoReward reward = reward(1);
		// load is asynchronous; the wait covers the dist request and the adapter's own load.
		reward.load();
		Idle.until(() -> !events.isEmpty());
		assertEquals(Arrays.asList("load 1"), events);
		final AdServer.Request dist = server.requests(DIST).get(0);
		assertTrue(dist.https);
		assertEquals("media1", dist.param("app_id"));
		assertEquals("1", dist.param("spot_no"));
		// locale_id carries the lid of 7 from the init answer.
		assertEquals("7", dist.param("locale_id"));
		// No excl_ids on a first attempt.
		assertNull(dist.param("excl_ids"));

		reward.showRewardVideo();
		// All five callbacks have arrived by the time showRewardVideo returns, in this order.
		assertEquals(Arrays.asList("load 1", "start 1", "finished 1", "reward 1", "close 1"), events);
		Idle.until(() -> server.requests("/video/reward/play").size() == 1
				&& server.requests("/video/reward/fin").size() == 1);
		for (String path : new String[] { "/video/reward/play", "/video/reward/fin" }) {
			final AdServer.Request track = server.requests(path).get(0);
			// play and fin go to the tracking host and carry the ids given in the dist answer.
			assertEquals("tr.videoads.example", track.host);
			assertEquals("11", track.param("gid"));
			assertEquals("22", track.param("nid"));
			assertEquals("r1", track.param("rid"));
			assertEquals("t1", track.param("trk"));
		}
		assertEquals("coin", reward.getRewardCurrency());
		assertEquals("5", reward.getRewardAmount());

		// Resumed, the same adapter loads again; a rejected reward is not turned into one.
		events.clear();
		reward.resume();
		Idle.until(() -> events.contains("load 1"));
		// rejectReward is reset in finally so a failing call cannot leak it into other tests.
		AppLovinIncentivizedInterstitial.rejectReward = true;
		try {
			reward.showRewardVideo();
		} finally {
			AppLovinIncentivizedInterstitial.rejectReward = false;
		}
		assertEquals(Arrays.asList("load 1", "start 1", "finished 1", "rewardCanceled 1", "close 1"), events);
	}

	@Test
	public void failedLoadsEndInOnFailed() {
		// A spot the init answer doesn't list fails without a dist request.
		reward(3).load();
		Idle.until(() -> !events.isEmpty());
		assertEquals(Arrays.asList("failed 3"), events);
		events.clear();

		// 204: onFailed at once. AsyncTasks run in turn, so a dist request for spot 3 would come first.
		server.answer(DIST, 204, "");
		reward(1).load();
		Idle.until(() -> !events.isEmpty());
		assertEquals(Arrays.asList("failed 1"), events);
		// Only spot 1's request was made: spot 3 never reached the dist path.
		assertEquals(1, server.requests(DIST).size());
		assertEquals("1", server.requests(DIST).get(0).param("spot_no"));

		// Spot 2 has no AppLovin key: the adapter fails, each retry excludes "nid|gid" once more.
		events.clear();
		server.answer(DIST, DIST_ANSWER);
		reward(2).load();
		Idle.until(() -> !events.isEmpty());
		assertEquals(Arrays.asList("failed 2"), events);
		final List<AdServer.Request> dist = server.requests(DIST);
		// Twelve requests: spot 1's, then spot 2's first try and ten retries, after which onFailed
		// comes.
		assertEquals(1 + 1 + 10, dist.size());
		assertNull(dist.get(1).param("excl_ids"));
		// With nid 22 and gid 11 the excluded id is 22|11; the last request holds ten copies
		// joined by commas.
		assertEquals("22|11", dist.get(2).param("excl_ids"));
		assertEquals(String.join(",", Collections.nCopies(10, "22|11")), dist.get(11).param("excl_ids"));
		assertTrue(dist.stream().skip(1).allMatch(r -> "2".equals(r.param("spot_no"))));
	}
}
