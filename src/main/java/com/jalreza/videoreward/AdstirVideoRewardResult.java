package com.jalreza.videoreward;

/**
 * 再生結果. 再生終了時にアダプタから渡されます.
 */
public class AdstirVideoRewardResult {
}
