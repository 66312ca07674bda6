package com.jalreza.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Dip {
	// インスタンス化禁止
	private Dip() {
	}

	/**
	 * DIP値をPX値に変換する
	 * 
	 * @param aActivity
	 *            Activity
	 * @param aDip
	 *            DIP値
	 * @return PX値
	 */
	public static int dipToPx(Activity aActivity, int aDip) {
		DisplayMetrics metrics = aActivity.getResources().getDisplayMetrics();

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				aDip, metrics);
	}

	/**
	 * PX値をDIP値に変換する
	 * 
	 * @param aActivity
	 *            Activity
	 * @param aPx
	 *            PX値
	 * @return DIP値
	 */
	public static int pxToDip(Activity aActivity, int aPx) {
		DisplayMetrics metrics = aActivity.getResources().getDisplayMetrics();

		// PX値をDIP値に変換
		final float dip = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1.0F, metrics);

		return (int) (aPx / dip);
	}
}
