package com.zalteza.zapr.videosdk;

import com.zalteza.zapr.videosdk.net.VideoAdResponse;

/**
 * Listener for tracking the life cycle events of Video Ad
 */
public interface ZaprVideoAdEventListener {

    /**
     * This method will be called when the video response is received after network call
     *
     * @param videoAdResponse the VideoAdResponse of the ad request
     */
    void onResponseReceived(VideoAdResponse videoAdResponse);

    /**
     * This method will be called when the video response is ready to display
     *
     * @param videoAdResponse   the VideoAdResponse of the ad request if any
     * @param cachedVideoFileUrl url of the locally cached video file ready to play
     */
    void onAdReady(VideoAdResponse videoAdResponse, String cachedVideoFileUrl);


    /**
     * This method will be called when the video ad starts playing
     */
    void onVideoAdStarted();


    /**
     * This method gets called when the complete video has been played successfully
     */
    void onVideoAdFinished();


    /**
     * This method gets called when video ad player is closed
     */
    void onVideoPlayerClosed();


    /**
     * This method will be called when there is a click on the ad
     */
    void onVideoAdClicked();


    /**
     * callback for all errors
     */
    void onVideoAdError(int errorCode, String errorDetails);

}
