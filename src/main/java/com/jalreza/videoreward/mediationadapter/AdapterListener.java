package com.jalreza.videoreward.mediationadapter;

import com.jalreza.videoreward.AdstirVideoRewardResult;

/**
 * 広告配信後, 広告ビューに対しての様々なイベントを通知されるリスナーです.
 */
public interface AdapterListener {

	/**
	 * 広告の読み込みが完了し, 表示の準備ができた時に呼び出されます.
	 */
	public void onLoad(int spot_no);

	/**
	 * 広告の読み込みができない時に呼び出されます.
	 */
	public void onFailed(int spot_no);
	
	/**
	 * 広告の再生が可能になったときに呼びだされます.
	 */
	public void onStart();
	
	/**
	 * 広告の再生が可能になる前にエラーが発生した場合に呼び出されます
	 */
	public void onStartFailed(int spot_no);
	
	/**
	 * ユーザーが広告をクリックした時に呼び出されます.
	 */
	public void onClicked();

	/**
	 * 広告動画が最後まで再生し終えた時に呼び出されます.
	 */
	public void onFinished(AdstirVideoRewardResult result);
	
	/**
     * 広告が閉じられた時に呼び出されます.
     */
	public void onClose();
	
	/**
     * 報酬を付与する.
     */
	public void onReward();

	/**
     * 報酬を付与しない.
     */
	public void onRewardCanceled();

}
