package com.zalteza.zapr.videosdk;

import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;
import com.zalteza.zapr.videosdk.vastplayer.ZaprVASTPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records every callback of the video, rewarded, status and VAST player listeners as a line.
 */
public class RecordingVideoListener implements ZaprRewardedVideoAdEventListener, AdStatusListener,
        ZaprVASTPlayer.VASTPlayerListener {

    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile String readyFile;

    public void onResponseReceived(VideoAdResponse videoAdResponse) {
        events.add("response");
    }

    public void onAdReady(VideoAdResponse videoAdResponse, String cachedVideoFileUrl) {
        readyFile = cachedVideoFileUrl;
        events.add("ready");
    }

    public void onVideoAdStarted() {
        events.add("started");
    }

    public void onVideoAdFinished() {
        events.add("finished");
    }

    public void onVideoPlayerClosed() {
        events.add("closed");
    }

    public void onVideoAdClicked() {
        events.add("clicked");
    }

    public void onVideoAdError(int errorCode, String errorDetails) {
        events.add("error " + errorCode);
    }

    public void onVideoAdRewardGratified(String rewardType, double rewardAmount) {
        events.add("reward " + rewardType + " " + rewardAmount);
    }

    public void adAlreadyLoaded() {
        events.add("already loaded");
    }

    public void adRequestBlocked(int seconds) {
        events.add("blocked " + seconds);
    }

    public void vastReady() {
        events.add("vastReady");
    }

    public void vastStarted() {
        events.add("vastStarted");
    }

    public void vastError(int error) {
        events.add("vastError " + error);
    }

    public void vastClick() {
        events.add("vastClick");
    }

    public void vastComplete() {
        events.add("vastComplete");
    }

    public void vastDismiss() {
        events.add("vastDismiss");
    }

    public void firstQuartile() {
        events.add("firstQuartile");
    }

    public void midPoint() {
        events.add("midPoint");
    }

    public void thirdQuartile() {
        events.add("thirdQuartile");
    }
}
