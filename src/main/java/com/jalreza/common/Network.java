/*
 * Reports whether an active network is connected, answering false when the connectivity service or
 * the active network info is missing.
 */
package com.jalreza.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
	// インスタンス化禁止
	private Network() {
	}

	// ネットワークに接続しているか
	public static boolean isConnected(Context aContext) {
		final ConnectivityManager cm = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
