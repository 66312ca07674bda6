// Stand-in for Google Play services' AdvertisingIdClient, which is not served here: one random
// advertising id for the process, ad tracking not limited. Only the members that the code calls.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info INFO = new Info(UUID.randomUUID().toString(), false);

	public static Info getAdvertisingIdInfo(Context context) {
		return INFO;
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
