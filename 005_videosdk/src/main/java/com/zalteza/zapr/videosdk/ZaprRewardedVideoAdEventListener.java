package com.zalteza.zapr.videosdk;

/**
 * Listener for rewarded video ads: the video ad events plus the reward earned.
 */
public interface ZaprRewardedVideoAdEventListener extends ZaprVideoAdEventListener {

    /**
     * Called when the player closes, with the reward for the furthest progress the user watched.
     *
     * @param rewardType   the type of the reward, such as "currency"
     * @param rewardAmount the amount of the reward
     */
    void onVideoAdRewardGratified(String rewardType, double rewardAmount);
}
