/*
 * Checks AdapterBase.hitStoredTrackUrl, which resends tracking URLs stored one per line as a
 * count, a tab and the URL in adstir_reward_store_url.dat, rewrites the file with the failures
 * only and deletes it once none remain.
 */
package com.jalreza.videoreward.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import adserver.AdServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdapterBaseTest {
	@Test
	public void hitStoredTrackUrlKeepsFailuresAndDropsThosePastTen() throws Exception {
		final AdServer server = AdServer.start();
		server.route("tr.videoads.example");
		server.answer("/ok", "ok");
		final Context context = RuntimeEnvironment.getApplication();
		final File file = new File(context.getFilesDir(), "adstir_reward_store_url.dat");
		final String u = "http://tr.videoads.example/";
		// Of these, ok succeeds and is dropped, bad and bad10 fail and are kept with their count
		// raised by one, and old, stored at 11, is dropped without a request.
		Files.write(file.toPath(), ("1\t" + u + "ok\n3\t" + u + "bad\n10\t" + u + "bad10\n11\t" + u + "old\n")
				.getBytes(StandardCharsets.UTF_8));

		AdapterBase.hitStoredTrackUrl(context);
		assertEquals("4\t" + u + "bad\n11\t" + u + "bad10\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(1, server.requests("/ok").size());
		assertEquals(0, server.requests("/old").size());

		// Now /bad answers and bad10, stored as 11, is dropped unrequested: nothing is left.
		server.answer("/bad", "ok");
		AdapterBase.hitStoredTrackUrl(context);
		assertFalse(file.exists());
		// bad was requested on both runs, bad10 only on the first.
		assertEquals(2, server.requests("/bad").size());
		assertEquals(1, server.requests("/bad10").size());
	}
}
