package com.jalreza.videoreward;

/**
 * 動画リワード広告のイベントを受け取るリスナーです. 各イベントにはスポット番号が渡されます.
 */
public interface AdstirVideoRewardListener {
	/** 広告の読み込みが完了し, 再生の準備ができた時 */
	void onLoad(int spot_no);

	/** 広告を読み込めなかった時 */
	void onFailed(int spot_no);

	/** 再生が始まった時 */
	void onStart(int spot_no);

	/** 再生を始められなかった時 */
	void onStartFailed(int spot_no);

	/** 再生が終わった時 */
	void onFinished(int spot_no);

	/** 報酬を付与する時 */
	void onReward(int spot_no);

	/** 報酬を付与しない時 */
	void onRewardCanceled(int spot_no);

	/** 広告が閉じられた時 */
	void onClose(int spot_no);
}
