package com.zalteza.zapr.videosdk.net;

/**
 * Model class for rewarding user as per the event defined.
 * The default event for which incentive is to be awarded is
 * <ul>
 *     <li>complete</li> - Defined in the case user completes the video.
 * </ul>
 */

public class ZaprRewardedVideoAdDataModel {

    /**
     * Type for the reward.
     */
    public String rewardType;

    /**
     * How much reward has to be given on an event SUCCESS;
     */
    public double rewardAmount;

    /**
     * Event which has to defined as SUCCESS, on the completion of which the user is rewarded.
     */
    public String eventForRewardGratification;

    /**
     * The constructor copies these into the public fields, so every new model starts as
     * "currency", 0, "complete". The parser uses those values as fallbacks.
     */
    private String DEFAULT_REWARD_TYPE = "currency";
    private double DEFAULT_REWARD_AMOUNT = 0;
    private String DEFAULT_EVENT_FOR_REWARD_GRATIFICATION = "complete";

    public ZaprRewardedVideoAdDataModel() {
        this.rewardType = DEFAULT_REWARD_TYPE;
        this.rewardAmount = DEFAULT_REWARD_AMOUNT;
        this.eventForRewardGratification = DEFAULT_EVENT_FOR_REWARD_GRATIFICATION;
    }
}
