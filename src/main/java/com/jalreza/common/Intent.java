/*
 * Starts an activity for the given action and URI, adding the MIME type when one is supplied, and
 * silently drops any failure, such as no activity matching.
 */
package com.jalreza.common;

import android.content.Context;
import android.net.Uri;

public class Intent {
	// インスタンス化禁止
	private Intent() {
	}

	// 指定アクションのIntentを送信する
	public static final void send(final Context aContext, final String aAction,
			final String aUrl, final String aMime) {
		try {
			final android.content.Intent viewIntent = new android.content.Intent(
					aAction);
			if (aMime == null) {
				viewIntent.setData(Uri.parse(aUrl));
			} else {
				viewIntent.setDataAndType(Uri.parse(aUrl), aMime);
			}
			aContext.startActivity(viewIntent);
		} catch (final Exception e) {
			// 何もしない
		}
	}
}
