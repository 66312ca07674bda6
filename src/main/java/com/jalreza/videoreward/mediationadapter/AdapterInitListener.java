package com.jalreza.videoreward.mediationadapter;

/**
 * 広告SDKの初期化のための処理を行うアダプタが実装するリスナーです.
 */
public interface AdapterInitListener {

	/**
	 * 広告SDKの初期化が完了したことを通知します.
	 */
	public void onInit(int spot);

}
