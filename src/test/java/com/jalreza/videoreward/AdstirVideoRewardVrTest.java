/*
 * Checks that a dist answer of type vr, with no mediation block, plays through
 * AdstirFullscreenActivity, the incentivized video player. The production endpoints are routed to
 * a local AdServer, static reward state is reset, init and load run, and showRewardVideo's intent
 * then builds the fullscreen activity, whose prepared and completion callbacks are fired by hand.
 */
package com.jalreza.videoreward;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import adserver.AdServer;

import com.jalreza.Idle;
import com.jalreza.videoincentive.AdstirFullscreenActivity;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdstirVideoRewardVrTest {
	@Test
	public void distAnswerOfTypeVrPlaysThroughTheIncentivizedVideo() throws Exception {
		final AdServer server = AdServer.start();
		// The real endpoint URLs are routed to the local server, so the test serves the very paths
		// the code requests.
		final AdstirVideoReward.ProductionEndPoint endPoint = new AdstirVideoReward.ProductionEndPoint();
		// The play hit's path is taken from the Impression URL rather than written out.
		final String play = URI.create(endPoint.Impression()).getPath();
		server.route(endPoint.Init());
		server.route(endPoint.Ad());
		server.route(endPoint.Impression());
		server.route("http://media.videoads.example");
		// A vr init answer listing only spot 1, with lid 1.
		server.answer(URI.create(endPoint.Init()).getPath(), "{\"type\":\"vr\",\"lid\":1,\"spot_nos\":[1]}");
		// The dist answer carries crtv in the form AdstirVideoParser reads, with one 720x1280
		// progressive mp4 and no tracking URLs.
		server.answer(URI.create(endPoint.Ad()).getPath(), "{\"enable\":true,\"type\":\"vr\",\"gid\":3,\"nid\":4,"
				+ "\"rid\":\"r\",\"trk\":\"t\",\"crtv\":{\"video\":{\"track\":{},\"media\":[{\"deliv\":\"progressive\","
				+ "\"type\":\"video/mp4\",\"src\":\"http://media.videoads.example/vr.mp4\",\"w\":720,\"h\":1280}]}}}");
		server.answer("/vr.mp4", "video");
		server.answer(play, "ok");

		// Static state that another test may have left behind.
		AdstirVideoReward.TEST = 0;
		AdstirVideoReward.initResponse = null;
		final Field playing = AdstirVideoReward.class.getDeclaredField("isPlaying");
		playing.setAccessible(true);
		playing.set(null, false);

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdstirVideoReward.init(activity, "media1", new int[] { 1 });
		// Waiting for initResponse makes sure load sees the init answer.
		Idle.until(() -> AdstirVideoReward.initResponse != null);

		final List<String> events = new ArrayList<String>();
		final AdstirVideoReward reward = new AdstirVideoReward(activity, "media1", 1);
		reward.setAdstirVideoRewardListener(new AdstirVideoRewardListener() {
			public void onLoad(int spot) { events.add("load " + spot); }
			public void onFailed(int spot) { events.add("failed " + spot); }
			public void onStart(int spot) { events.add("start " + spot); }
			public void onStartFailed(int spot) { events.add("startFailed " + spot); }
			public void onFinished(int spot) { events.add("finished " + spot); }
			public void onReward(int spot) { events.add("reward " + spot); }
			public void onRewardCanceled(int spot) { events.add("canceled " + spot); }
			public void onClose(int spot) { events.add("close " + spot); }
		});
		reward.load();
		Idle.until(() -> !events.isEmpty());
		assertEquals(Arrays.asList("load 1"), events);

		reward.showRewardVideo();
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		// For a vr ad, showRewardVideo starts the incentivized fullscreen activity, built here
		// from that intent.
		assertEquals(AdstirFullscreenActivity.class.getName(), intent.getComponent().getClassName());
		final ActivityController<AdstirFullscreenActivity> controller = Robolectric
				.buildActivity(AdstirFullscreenActivity.class, intent).setup();
		final ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content))
				.getChildAt(0);
		final ShadowVideoView video = shadowOf((VideoView) root.getChildAt(0));
		video.getOnPreparedListener().onPrepared(null);
		// Once prepared, the play hit carries gid 3 and nid 4 from the dist answer.
		Idle.until(() -> server.requests(play).size() == 1);
		final AdServer.Request impression = server.requests(play).get(0);
		assertEquals("3", impression.param("gid"));
		assertEquals("4", impression.param("nid"));
		// Completion and then destroying the activity give finished and reward before close.
		video.getOnCompletionListener().onCompletion(null);
		controller.pause().stop().destroy();
		Idle.until(() -> events.contains("close 1"));
		assertEquals(Arrays.asList("load 1", "start 1", "finished 1", "reward 1", "close 1"), events);
	}
}
