/*
 * Filters the SDK's log output against one global threshold before forwarding it to
 * android.util.Log under a fixed tag. Each method prints only when logLevel is at or below the
 * Android priority for its level, from VERBOSE (2) up to ERROR (6). The default of 4 equals INFO,
 * so debug and verbose messages are dropped. Calling setLogLevel(3) enables d while v stays off,
 * and any value above 6 silences every method.
 */
package com.jalreza.common;

public final class Log {
	private static final String TAG = "AdSdk";

	/**
	 * This static is shared across all threads and is changed only through setLogLevel.
	 */
	private static int logLevel = 4;

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int logLevel) {
		Log.logLevel = logLevel;
	}

	public static void d(String aMsg) {
		// デバッグ
		if (logLevel <= android.util.Log.DEBUG) {
			android.util.Log.d(TAG, aMsg);
		}
	}

	public static void d(String aMsg, Throwable aT) {
		// デバッグ
		if (logLevel <= android.util.Log.DEBUG) {
			android.util.Log.d(TAG, aMsg, aT);
		}
	}

	public static void d(Throwable aT) {
		// デバッグ
		if (logLevel <= android.util.Log.DEBUG) {
			android.util.Log.d(TAG, "", aT);
		}
	}

	public static void e(Throwable aT) {
		// エラー
		if (logLevel <= android.util.Log.ERROR) {
			android.util.Log.e(TAG, "", aT);
		}
	}

	public static void e(String aMsg) {
		// エラー
		if (logLevel <= android.util.Log.ERROR) {
			android.util.Log.e(TAG, aMsg);
		}
	}

	public static void e(String aMsg, Throwable aT) {
		// エラー
		if (logLevel <= android.util.Log.ERROR) {
			android.util.Log.e(TAG, aMsg, aT);
		}
	}

	public static void i(String aMsg) {
		// 情報
		if (logLevel <= android.util.Log.INFO) {
			android.util.Log.i(TAG, aMsg);
		}
	}

	public static void i(String aMsg, Throwable aT) {
		// 情報
		if (logLevel <= android.util.Log.INFO) {
			android.util.Log.i(TAG, aMsg, aT);
		}
	}

	public static void v(String aMsg) {
		// 全て
		if (logLevel <= android.util.Log.VERBOSE) {
			android.util.Log.v(TAG, aMsg);
		}
	}

	public static void v(String aMsg, Throwable aT) {
		// 全て
		if (logLevel <= android.util.Log.VERBOSE) {
			android.util.Log.v(TAG, aMsg, aT);
		}
	}

	public static void w(Throwable aT) {
		// ワーニング
		if (logLevel <= android.util.Log.WARN) {
			android.util.Log.w(TAG, aT);
		}
	}

	public static void w(String aMsg, Throwable aT) {
		// ワーニング
		if (logLevel <= android.util.Log.WARN) {
			android.util.Log.w(TAG, aMsg, aT);
		}
	}

	public static void w(String aMsg) {
		// ワーニング
		if (logLevel <= android.util.Log.WARN) {
			android.util.Log.w(TAG, aMsg);
		}
	}

	public static void i(Throwable aT) {
		// 情報
		if (logLevel <= android.util.Log.INFO) {
			android.util.Log.i(TAG, "", aT);
		}
	}

}
